/*
 * Paged friend list for one user, taken from the "model" attachment, with its own title when the
 * "is_myprofile" extra is true. loadItems asks FriendApi for pages of 10, passing the current item
 * count. The callback reports each page to PagedController, then either installs a new adapter on
 * a first load or appends to the existing one. A refresh calls resetPage before loading, and
 * destroying the page flags UserProfileController for a refresh.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.listitem.UserItem;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileListPage extends PagedController implements ActionListener {
    private ArrayList<ListItem> items;
    private ListView listView;
    private UserModel userModel;
    private boolean isMyProfile;

    private ArrayList<ListItem> toItems(ArrayList<BaseEntry> model) {
        // A null list gives an empty result. Every entry is cast to UserModel.
        int len = model == null ? 0 : model.size();
        ArrayList<ListItem> items = new ArrayList<>();
        for (int index = 0; index < len; index++) {
            items.add(new UserItem(this, (UserModel) model.get(index)));
        }
        return items;
    }

    private void showItems(ArrayList<ListItem> items, int pageIndex) {
        ItemAdapter adapter;
        // A first load replaces the item list and the adapter, and later pages are appended to the
        // adapter set earlier.
        if (isEmpty(pageIndex)) {
            this.items = items;
            adapter = new ItemAdapter(getContext(), this.listView, this.items);
            this.listView.setAdapter(adapter);
        } else {
            adapter = (ItemAdapter) this.listView.getAdapter();
            adapter.addItems(items);
            adapter.refresh();
        }
    }

    private void loadItems() {
        // Captured before the request, so the callback uses the count as it was when the request
        // was sent.
        final int pageIndex = getItemCount();
        addRequestTag(FriendApi.fetchFriendsBy(this.userModel.getId(), pageIndex, 10, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                ProfileListPage.this.hideLoading();
                // The loading and pull-to-refresh indicators stop on success and on failure.
                ProfileListPage.this.getPullRefreshView().stopRefreshing();
                // Pages of 10; a shorter one is the last.
                ProfileListPage.this.updatePage(success ? (ContactsResponse) result : null, !success, 10);
                // On failure updatePage gets null and the failure flag, and the error toast below
                // runs.
                if (success) {
                    ContactsResponse response = (ContactsResponse) result;
                    ArrayList<BaseEntry> model = response.getItems();
                    ProfileListPage.this.showItems(ProfileListPage.this.toItems(model), pageIndex);
                    // The empty view changes only on a first load: it is shown when the server
                    // total is 0 or less and hidden otherwise.
                    if (!ProfileListPage.this.isEmpty(pageIndex)) {
                        return;
                    }
                    if (response.getTotal() <= 0) {
                        ProfileListPage.this.getView().findViewById(ResourceIds.empty_view).setVisibility(View.VISIBLE);
                        return;
                    } else {
                        ProfileListPage.this.getView().findViewById(ResourceIds.empty_view).setVisibility(View.GONE);
                        return;
                    }
                }
                PageUtils.showErrorToast(error);
            }
        }));
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.friend_list;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.backHorizontal = true;
        if (this.isMyProfile) {
            navConfig.title = context.getString(StringIds.my_friends);
        } else {
            navConfig.title = context.getString(StringIds.friends);
        }
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        this.listView = (ListView) view.findViewById(ResourceIds.list_view);
        bindAdapter(this.listView);
        showLoading();
        // The loading shown here is cleared by hideLoading in the request callback.
        refreshContent();
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{ResourceIds.list_view};
    }

    @Override
    protected void refreshContent() {
        loadItems();
    }

    @Override
    protected boolean showLoadMoreFooter() {
        return true;
    }

    @Override
    protected boolean hideLoadMoreFooter() {
        return true;
    }

    @Override
    public void onAction(ListItem item, int action, Object info) {
        switch (action) {
            case 1:
                // Action 1 opens the page for the info object, and other actions are ignored.
                PageUtils.pushModelPage(this, info);
                return;
            default:
                return;
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDestroy(Context context) {
        this.userModel = null;
        // Leaving the list sets the profile page's needsRefresh flag.
        UserProfileController.needsRefresh = true;
        this.items = null;
        super.onDestroy(context);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // resetPage runs before loadItems, which reads getItemCount for both its request argument
        // and its first-load check.
        resetPage();
        loadItems();
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    public ProfileListPage(Context context, Intent intent, HashMap<String, Object> archorValues) {
        super(context, intent);
        // archorValues must hold a UserModel under "model", because loadItems uses it.
        this.userModel = (UserModel) archorValues.get("model");
        this.isMyProfile = intent.getBooleanExtra("is_myprofile", false);
    }
}
