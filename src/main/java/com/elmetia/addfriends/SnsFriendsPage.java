/*
 * Shows which of the user's contacts on a social network already have accounts here, and lets the
 * user send them friend requests or share an invite. The caller supplies the network's users, and
 * the network type comes in through the arguments. onViewCreated finds the views and hides sharing
 * if posting is unsupported, then sends the network user ids to fetchSnsFriends. The returned
 * accounts are matched back to network users by id and shown as SnsFriendCell rows. An empty or
 * failed result switches to the empty layout. Sending a request updates the cell and redraws
 * through the stored adapter.
 */
package com.elmetia.addfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.chatview.SnsFriendCell;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.LocaleInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.share.ShareParams;
import com.elmetia.share.SnsUtils;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;

public class SnsFriendsPage extends BaseController implements ActionListener {

    /**
     * Read from the "sns-type" extra. It is the network key used for the title, properties, id
     * matching and sharing.
     */
    private String snsType;

    private ListView listView;

    private ArrayList<KTSNSUser> snsUsers;

    private ArrayList<BaseEntry> friends;

    private final int pageSize = 20;

    private ItemAdapter adapter = null;

    /**
     * snsType and snsUsers are set only when arguments is non-null. Without arguments snsUsers
     * stays null, and requestFriends goes straight to the empty state.
     */
    public SnsFriendsPage(Context context, Intent arguments, ArrayList<KTSNSUser> snsUsers) {
        super(context, arguments);
        if (arguments != null) {
            this.snsType = arguments.getStringExtra("sns-type");
            this.snsUsers = snsUsers;
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.sns_friends_page;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.backHorizontal = true;
        String space = "";
        // A separator space is added only in word-spaced locales. There the title reads network
        // name, space, friends; elsewhere the two parts run together.
        if (LocaleInfo.isWordSpacedLocale()) {
            space = " ";
        }
        config.title = KTSNS.localizedName(context, snsType, null) + space
                + context.getResources().getString(StringIds.friends);
        return TabbarFactory.buildNavBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initData();
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] { ResourceIds.friends_list };
    }

    public void initViews() {
        listView = (ListView) getView().findViewById(ResourceIds.friends_list);
        // When the network does not support "postStatus", both share controls are hidden, so
        // onClick can only be reached on networks that allow posting.
        if (!KTSNS.isActionSupported(getContext(), snsType, "postStatus")) {
            View mainView = getView();
            mainView.findViewById(ResourceIds.share_button).setVisibility(View.GONE);
            mainView.findViewById(ResourceIds.share_bar).setVisibility(View.GONE);
        }
    }

    public void startLoading() {
        requestFriends();
    }

    private void showFriends(ArrayList<BaseEntry> friends) {
        // The list is stored in the field before the empty check, so a null or empty result also
        // replaces any earlier value.
        this.friends = friends;
        if (friends == null || friends.isEmpty()) {
            showEmptyState();
            return;
        }
        Context context = getContext();
        View view = getView();
        // The hint footer is added only when the network's "friends_hint_visibility" property
        // equals "visible". A missing or different value skips it.
        String visibility = (String) KTSNS.getProperty(context, snsType,
                "friends_hint_visibility");
        if (!TextUtils.isEmpty(visibility) && visibility.equals("visible")) {
            View footerView = ((Activity) getContext()).getLayoutInflater().inflate(
                    LayoutIds.sns_friends_footer, null);
            TextView textView = (TextView) footerView.findViewById(ResourceIds.footer_hint_text);
            textView.setText(context.getString(StringIds.friends_hint));
            listView.addFooterView(footerView);
        }
        // Hides the empty layout and shows the content, the reverse of showEmptyState.
        View container = view.findViewById(ResourceIds.empty_container);
        container.setVisibility(View.GONE);
        container = view.findViewById(ResourceIds.content_container);
        container.setVisibility(View.VISIBLE);
        // The header text is the localized format filled with this app's label from
        // getApplicationName, shown as a list header above the rows.
        String localizedText = context.getString(StringIds.friends_header_format);
        String keyValue = ToastUtil.convertFormat(localizedText);
        String emptyText = String.format(keyValue, getApplicationName(context));
        View emptyView = PageUtils.createEmptyView(context, emptyText, null);
        listView.addHeaderView(emptyView);

        bindAdapter(buildItems(this.friends), 0);
    }

    private void bindAdapter(ArrayList<ListItem> items, int pageIndex) {
        ListView listView = (ListView) getView().findViewById(ResourceIds.friends_adapter_list);
        // Each call makes a new adapter on the listView field and keeps it in adapter. onAction
        // reuses that adapter to redraw after a request is sent.
        adapter = new ItemAdapter(getContext(), this.listView, items);
        this.listView.setAdapter(adapter);
    }

    /**
     * Each UserModel's id under snsType is looked up by linear search in snsUsers. Entries with no
     * such id, or with no matching network user, are dropped, so three accounts of which one has
     * no match give two rows. The work grows with the number of accounts times the number of
     * network users.
     */
    private ArrayList<ListItem> buildItems(ArrayList<BaseEntry> entries) {
        int entrySize = entries == null ? 0 : entries.size();
        int i = 0;
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (i = 0; i < entrySize; i++) {
            UserModel model = (UserModel) entries.get(i);
            KTSNSUser user = null;
            String userIdString = model.getSns(snsType);
            if (userIdString != null) {
                for (KTSNSUser u : snsUsers) {
                    if (userIdString.equals(u.getUserId())) {
                        user = u;
                        break;
                    }
                }
                if (user != null) {
                    items.add(new SnsFriendCell(SnsFriendsPage.this, model, user));
                }
            }
        }
        return items;
    }

    private String getApplicationName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        return (String) packageManager.getApplicationLabel(context.getApplicationInfo());
    }

    private void initData() {
        initViews();
        prepareData();
        startLoading();
    }

    //sns互动
    private void requestFriends() {
        if (snsUsers == null || snsUsers.isEmpty()) {
            showEmptyState();
            return;
        }

        // Ids are joined with commas and no trailing separator, so users a, b and c give "a,b,c".
        // i tracks the position so the last id gets no comma.
        StringBuffer uidsBuffer = new StringBuffer();
        int length = snsUsers.size();
        int i = 0;

        for (KTSNSUser u : snsUsers) {
            uidsBuffer.append(u.getUserId());
            if (i != length - 1) {
                uidsBuffer.append(",");
            }
            i++;
        }
        showLoading();
        // On failure the page shows the empty state, not an error toast.
        int requestId = FriendApi.fetchSnsFriends(snsType,uidsBuffer.toString(), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseObject, Object attachment) {
                hideLoading();
                if (success) {
                    ContactsResponse response = (ContactsResponse) responseObject;
                    showFriends(response.getItems());
                } else {
                    showEmptyState();
                }
            }
        });
        addRequestTag(requestId);
    }

    private void showEmptyState() {
        Context context = getContext();
        // The empty hint is the format with the network's localized name filled in. The hint
        // container follows the same "visible" property check that showFriends uses for its
        // footer.
        String s = ToastUtil.convertFormat(context.getString(StringIds.friends_empty_format));
        String emptyHint = String.format(s, KTSNS.localizedName(context, snsType, null));
        View view = getView();
        String visibility = (String) KTSNS.getProperty(context, snsType,
                "friends_hint_visibility");
        if (!TextUtils.isEmpty(visibility) && visibility.equals("visible")) {
            View moreContainer = view.findViewById(ResourceIds.hint_container);
            moreContainer.setVisibility(View.VISIBLE);
        } else {
            View moreContainer = view.findViewById(ResourceIds.hint_container);
            moreContainer.setVisibility(View.GONE);
        }
        view.findViewById(ResourceIds.empty_container).setVisibility(View.VISIBLE);
        view.findViewById(ResourceIds.content_container).setVisibility(View.GONE);
        ((TextView) view.findViewById(ResourceIds.empty_hint_text)).setText(emptyHint);
    }

    public void prepareData() {

    }

    @Override
    public void handleNotification(KTNotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public void onAction(ListItem item, int action, Object tag) {
        switch (action) {
            // Action 1 sends a friend request to the user in tag. On success the cell is told to
            // update through update(1, 0, null) and the adapter redraws.
            case 1:
                UserModel model = (UserModel) tag;
                showLoading();
                int requestId = FriendApi.sendFriendRequest(model.getId(), new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request,
                            boolean success, Object result, Object error) {
                        hideLoading();
                        if (success) {
                            ToastUtil.showToast(StringIds.friend_request_sent);
                            item.update(1, 0, null);
                            adapter.refresh();
                        } else {
                            PageUtils.showErrorToast(error);
                        }
                    }
                });
                addRequestTag(requestId);
                break;
            // Action 2 passes the tagged model to pushModelPage.
            case 2:
                PageUtils.pushModelPage(this, tag);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both share controls take the same path. The text is the format filled with
        // Config.applicationName and the current user's nickname, and snsType is passed as both of
        // the first two arguments to shareToSns.
        if (id == ResourceIds.share_button || id == ResourceIds.share_bar) {
            ShareParams param = new ShareParams();
            String format = ToastUtil.convertFormat(AppContext.getContext().getString(StringIds.share_text_format));
            String appName = Config.applicationName;
            String currentUserName = LoginManager.getCurrentUser().nickname;
            param.text = String.format(format, appName, currentUserName);
            param.clickEvent = "elmetia_sns_share_click";
            param.successEvent = "elmetia_sns_share_from_addfriends_success";
            SnsUtils.shareToSns(snsType, snsType, null, param);
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[] {
                ResourceIds.share_button,
                ResourceIds.share_bar
        };
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        // The keyboard is hidden before the base pause runs.
        ObserverRegistry.hideSoftInput(getView());
        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }
}
