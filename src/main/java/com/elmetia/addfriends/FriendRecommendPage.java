/*
 * Shows a one-time list of recommended users, lets the user pick some, and sends them all friend
 * requests in one call. onViewCreated shows the loading state and requests up to pageSize users.
 * The response becomes FriendCell rows bound to the list. Cells report picks through onAction,
 * which keeps selectedIds and the submit button's enabled state in step. Submitting and the
 * header's skip button both post the recommend-complete notification and leave the page
 * vertically, but submit does so only after its request succeeds.
 */
package com.elmetia.addfriends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chatview.FriendCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;

public class FriendRecommendPage extends PagedController implements ActionListener
{
    /**
     * Ids of the picked users, in pick order. submitRecommend clears the list only after the
     * request succeeds, so a failed send keeps the picks for another try.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();

    /**
     * Passed as the count to fetchRecommendedUsers, in the single request this page starts from
     * onViewCreated.
     */
    private final int pageSize = 20;

    private ListView listView;

    public FriendRecommendPage(Context context, Intent arguments) {
        super(context, arguments);
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.friend_recommend_page;
    }

    @Override
    protected View createHeaderView(Context context)
    {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.title = context.getResources().getString(StringIds.recommend_title);
        config.text = context.getString(StringIds.recommend_skip);
        // Skip posts the same completion notification as a successful submit, so listeners see the
        // flow end whether or not any requests were sent.
        config.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View unused)
            {
                NotificationCenter.post(new KTNotification("com.elmetia.notification.friend.recommend.complete"));
                backInVertical(getContext());
            }
        };

        return TabbarFactory.buildNavBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View view)
    {
        super.onViewCreated(context, view);
        // The loading indicator stays up until the callback in requestRecommendations calls
        // hideLoading.
        showLoading();
        initLayout();
    }

    private void submitRecommend()
    {
        // Nothing is sent unless requireLogin returns true.
        if (PageUtils.requireLogin(this))
        {
            // Ids are joined with a trailing comma, which is then trimmed. Picks a and b give
            // "a,b," and then "a,b". With no picks, ids stays empty and the trim step is skipped.
            String ids = "";
            for (String s : selectedIds) {
                ids += s + ",";
            }
            if (ids.length() > 0)
            {
                ids = ids.substring(0, ids.length() - 1);
            }

            showLoading();
            int requestId = FriendApi.sendFriendRequest(ids,
                    new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request,
                        boolean success, Object result, Object error) {
                    hideLoading();
                    if (success) {
                        selectedIds.clear();
                        NotificationCenter.post(new KTNotification(
                                "com.elmetia.notification.friend.recommend.complete"));
                        backInVertical(getContext());
                    } else {
                        PageUtils.showErrorToast(error);
                    }
                }
            });
            addRequestTag(requestId);
        }
    }

    /**
     * Called from onAction for action 0. After each change the button is enabled exactly when at
     * least one id is held.
     */
    public void addSelected(FriendCell cell) {
        selectedIds.add(cell.user.userId);
        getView().findViewById(ResourceIds.submit_button).setEnabled(
                !selectedIds.isEmpty());
    }

    /**
     * ArrayList.remove(Object) drops the first equal id, and the button is disabled once the list
     * becomes empty.
     */
    public void removeSelected(FriendCell cell) {
        selectedIds.remove(cell.user.userId);
        getView().findViewById(ResourceIds.submit_button).setEnabled(
                !selectedIds.isEmpty());
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] { ResourceIds.recommend_list };
    }

    public void findListView(){
        listView = (ListView) getView().findViewById(ResourceIds.recommend_list);
    }


    private void initLayout()
    {
        findListView();
        loadInitial();
    }

    private void loadInitial()
    {
        requestRecommendations();
    }

    protected void requestRecommendations()
    {
        // The callback checks isDestroyed first, so a response that arrives after the page is gone
        // does not touch its views. A null response is ignored and leaves the list unbound.
        int requestId = FriendApi.fetchRecommendedUsers(pageSize, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseObject, Object attachment)
            {
                if (isDestroyed())
                {
                    return;
                }
                hideLoading();
                if (success)
                {
                    ContactsResponse resp = (ContactsResponse) responseObject;
                    if (resp != null)
                    {
                        ArrayList<BaseEntry> entries = resp.getItems();
                        bindAdapter(buildItems(entries), 0);
                    }
                }
                else
                {
                    PageUtils.showErrorToast(attachment);
                }
            }
        });
        addRequestTag(requestId);
    }

    private void bindAdapter(ArrayList<ListItem> items, int pageIndex)
    {
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
        listView.setAdapter(adapter);
    }

    /**
     * A null entries list yields an empty item list. Each entry is cast to UserModel and wrapped
     * in a FriendCell that is given this page and true.
     */
    private ArrayList<ListItem> buildItems(ArrayList<BaseEntry> entries)
    {
        int entrySize = entries == null ? 0 : entries.size();
        int i = 0;
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (i = 0; i < entrySize; i++)
        {
            UserModel model = (UserModel) entries.get(i);
            items.add(new FriendCell(this, model, true));
        }
        return items;
    }

    /**
     * This page does nothing on refresh and shows no load-more footer, so its list comes only from
     * the request made in onViewCreated.
     */
    @Override
    protected void refreshContent()
    {

    }

    @Override
    protected boolean showLoadMoreFooter()
    {
        return false;
    }

    @Override
    protected boolean hideLoadMoreFooter()
    {
        return false;
    }

    @Override
    public int[] viewsHasClickEvent()
    {
        return new int[] { ResourceIds.submit_button };
    }

    @Override
    public void onClick(View view)
    {
        // Only the submit button is listed in viewsHasClickEvent, so it is the only click handled
        // here.
        if (view.getId() == ResourceIds.submit_button)
        {
            submitRecommend();
        }
    }

    @Override
    public void onAction(ListItem item, int action, Object tag)
    {
        // Actions 0 and 1 carry the FriendCell as tag. Action 2 passes the tag to pushModelPage.
        switch (action)
        {
        case 0:
            addSelected((FriendCell) tag);
            break;
        case 1:
            removeSelected((FriendCell) tag);
            break;
        case 2:
            PageUtils.pushModelPage(this, tag);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy(Context context)
    {
        super.onDestroy(context);
    }
}
