/*
 * Lists incoming friend requests and lets the user accept or deny each one, deny all of them, or
 * open a requester's profile. onViewCreated finds the list and calls refreshContent, which fetches
 * requests after a login check. The results become FriendRequestCell rows, bound by bindAdapter.
 * Accepting or denying a request decrements the stored request count and removes its row through
 * removeRequest, which leaves the page once the list is empty. Deny all resets the count to zero
 * and closes the page. On destroy, the page posts a notification whose count says whether any rows
 * were left, then drops its list reference.
 */
package com.elmetia.addfriends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppState;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.chatview.FriendRequestCell;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.user.AcceptResult;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendEntry;
import com.elmetia.profile.UserProfileController;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendRequestPage extends PagedController implements ActionListener
{
    private ListView listView;

    /**
     * Passed as the cursor argument of every fetchFriendRequests call.
     */
    private long cursor;

    public FriendRequestPage(Context context, Intent arguments)
    {
        super(context, arguments);

        // Clears status 4 through ExperimentUtil as soon as the page is built, before its view
        // exists.
        ExperimentUtil.setNewStatus(4, false);
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.friend_request_page;
    }

    @Override
    protected View createHeaderView(Context context)
    {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.backHorizontal = true;
        config.title = AppContext.getContext().getResources().getString(StringIds.friend_requests_title);
        config.iconRes = DrawableIds.deny_all_icon;
        // The nav bar icon opens a confirm dialog. The deny-all request starts only from the OK
        // callback, and only after a passing login check.
        config.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View unused)
            {
                Context context = getContext();
                DialogHelper.showConfirmDialog(context, null, context.getString(StringIds.deny_all_confirm),
                        StringIds.dialog_ok, StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (PageUtils.requireLogin(FriendRequestPage.this))
                                {
                                    showLoading();
                                    int requestId = FriendApi.denyAllRequests(new KTNetRequestListener() {
                                        @Override
                                        public void onNetRequestComplete(KTNetRequest request,
                                                boolean success, Object result, Object error)
                                        {
                                            hideLoading();
                                            if (success)
                                            {
                                                // On success the stored request count is set to 0 to
                                                // match an empty list, and the page closes instead
                                                // of removing rows one at a time.
                                                Context context = AppContext.getContext();
                                                Tools.saveRequestCount(context, 0);
                                                FriendRequestPage.this.close(context, null,
                                                        null);
                                            } else
                                            {
                                                // This failure path casts the error to KTError and
                                                // toasts its description, while the single-row
                                                // actions use showErrorToast.
                                                KTError ktError = (KTError) error;
                                                ToastUtil.showToast(ktError.description);
                                            }
                                        }
                                    });
                                    addRequestTag(requestId);
                                }
                            }
                        }, true);
            }
        };

        return TabbarFactory.buildNavBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View view)
    {
        super.onViewCreated(context, view);
        // The list reference must be set before refresh, because the request callback binds its
        // rows into listView.
        findListView();
        refresh();
    }

    private void findListView()
    {
        listView = (ListView) getView().findViewById(ResourceIds.request_list);
    }

    /**
     * Returns early once onDestroy has cleared listView, so a late accept or deny response leaves
     * the list alone. Otherwise the row with the entry's id is removed. When the last row goes,
     * for example after accepting the only remaining request, the count reaches 0 and the page
     * goes back horizontally.
     */
    public void removeRequest(FriendEntry entry)
    {
        if (listView == null || entry.getId() == null)
        {
            return;
        }
        ItemAdapter adapter = ItemAdapter.from(listView);
        adapter.removeAt(adapter.indexOfId(entry.getId()));
        adapter.refresh();
        if (adapter.getCount() <= 0)
        {
            backInHorizontal(getContext());
        }
    }

    @Override
    public int[] adapterViewIds()
    {
        return new int[] { ResourceIds.request_list };
    }

    @Override
    public void onRefresh()
    {
        // The pull-to-refresh spinner is stopped right after the base refresh, without waiting for
        // any request.
        super.onRefresh();
        getPullRefreshView().stopRefreshing();
    }

    @Override
    protected void refreshContent()
    {
        // When requireLogin returns false no request is made, and the list keeps whatever it
        // already shows.
        if (PageUtils.requireLogin(this))
        {
            requestPage();
        }
    }

    @Override
    protected boolean showLoadMoreFooter()
    {
        return true;
    }

    @Override
    protected boolean hideLoadMoreFooter()
    {
        return true;
    }

    @Override
    public int[] viewsHasClickEvent()
    {
        return null;
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    public void onAction(ListItem item, int action, Object tag)
    {
        switch (action)
        {
        // Actions 1 and 2 carry the FriendEntry as tag. Action 3 logs an analytics event and opens
        // UserProfileController with the tag stored under the "model" key.
        case 1:
            acceptRequest((FriendEntry) tag);
            break;
        case 2:
            rejectRequest((FriendEntry) tag);
            break;
        case 3:
        {
            HashMap<String, Object> extras = new HashMap<String, Object>();
            Analytics.logEvent(AppContext.getContext(), "elmetia_cross_active_users_main", null);
            extras.put("model", tag);
            UserProfileController next = new UserProfileController(AppContext.getContext(), null, extras);
            pushControllerInHorizontal(AppContext.getContext(), next);
        }
            break;
        default:
            break;
        }
    }

    private void rejectRequest(final FriendEntry entry)
    {
        if (PageUtils.requireLogin(this))
        {
            showLoading();
            int requestId = FriendApi.denyRequest(entry.id, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                        Object result, Object error)
                {
                    hideLoading();
                    if (success)
                    {
                        Context context = AppContext.getContext();
                        // The stored count is read and saved minus one, so 3 becomes 2, before the
                        // row is removed.
                        Tools.saveRequestCount(context, Tools.getRequestCount(context) - 1);
                        removeRequest(entry);
                    } else
                    {
                        PageUtils.showErrorToast(error);
                    }
                }
            });
            addRequestTag(requestId);
        }
    }

    private void acceptRequest(final FriendEntry entry)
    {
        if (PageUtils.requireLogin(this))
        {
            showLoading();
            int requestId = FriendApi.acceptRequest(entry.id, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                        Object result, Object error)
                {
                    hideLoading();
                    if (success)
                    {
                        // Same decrement as a denial. After that the row is removed and a toast
                        // confirms. The server's AcceptResult is then given the requester's
                        // nickname from entry.user and posted as the data of the accepted
                        // notification.
                        Context context = getContext();
                        Tools.saveRequestCount(context, Tools.getRequestCount(context) - 1);

                        removeRequest(entry);
                        ToastUtil.showToast(StringIds.friend_request_accepted);
                        KTNotification notification = new KTNotification("com.elmetia.notification.friend.request.accepted");
                        AcceptResult acceptResult = (AcceptResult) result;
                        acceptResult.nickname = entry.user.nickname;
                        notification.data = acceptResult;
                        NotificationCenter.post(notification);
                    } else
                    {
                        PageUtils.showErrorToast(error);
                    }
                }
            });
            addRequestTag(requestId);
        }
    }

    /**
     * A null entries list gives no items. Each entry is cast to FriendEntry and wrapped in a
     * FriendRequestCell, with this page passed in.
     */
    private ArrayList<ListItem> buildItems(ArrayList<BaseEntry> entries)
    {
        int entrySize = entries == null ? 0 : entries.size();
        int i = 0;
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (i = 0; i < entrySize; i++)
        {
            FriendEntry model = (FriendEntry) entries.get(i);
            items.add(new FriendRequestCell(model, this));
        }
        return items;
    }

    private void bindAdapter(ArrayList<ListItem> items, int pageIndex)
    {
        // Page index 0 (empty) builds a new adapter. Later pages are appended to the existing
        // adapter.
        if (isEmpty(pageIndex))
        {
            ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
            listView.setAdapter(adapter);
        } else
        {
            ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
            adapter.addItems(items);
            adapter.refresh();
        }
    }

    private void refresh()
    {
        refreshContent();
    }

    private void requestPage()
    {
        // The item count at send time is captured as page, so the callback binds with the size the
        // request was made for. The first load sends 0.
        final int page = getItemCount();
        showLoading();
        // The value 200 is sent with the request and passed again to updatePage along with the
        // response.
        int requestId = FriendApi.fetchFriendRequests(page, 200, cursor, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                    Object responseObject, Object attachment)
            {
                // hideLoading runs before the isDestroyed check, so the indicator is cleared even
                // when the page is already gone.
                hideLoading();
                if (isDestroyed())
                {
                    return;
                }

                // response stays null on failure. updatePage is called on both paths, with
                // !success marking the failed case.
                ContactsResponse response = null;
                if (success)
                {
                    response = (ContactsResponse) responseObject;
                    ArrayList<BaseEntry> entries = response.getItems();
                    bindAdapter(buildItems(entries), page);
                } else
                {
                    KTError ktError = (KTError) attachment;
                    ToastUtil.showToast(ktError.description);
                }
                updatePage(response, !success, 200);
            }
        });
        addRequestTag(requestId);
    }

    @Override
    public void onDestroy(Context context)
    {
        // The adapter is read before listView is cleared. The posted count is 1 when there is no
        // adapter or no rows are left, and 0 when rows remain. Leaving with two unhandled
        // requests, for example, posts 0.
        ItemAdapter adapter = ItemAdapter.from(listView);
        boolean hasAllVisited = (adapter == null || adapter.getCount() == 0);
        KTNotification clearRequests = new KTNotification("com.elmetia.notification.friend.ui.clear.newrequests");
        clearRequests.count = hasAllVisited ? 1 : 0;
        NotificationCenter.post(clearRequests);
        this.listView = null;
        // AppState is marked inactive before the base teardown runs.
        AppState.getInstance().setActive(false);
        super.onDestroy(context);
    }
}
