/*
 * Drives the add-friends page: a list of suggested users with a search box, a menu of other ways
 * to find friends, and an invite button for the users the user has checked. On creation it
 * registers for login, invitation-sent and SNS-invitation notifications, and uses the region to
 * decide whether any SNS plugin makes sharing possible. Once the view exists, it finds the views
 * and adds three list headers, wires the search listeners, and loads the first page of users.
 * Typing in the search box removes the menu header, and tapping the search prompt switches to
 * search mode, where refreshContent queries the server. Checked cells collect in selectedItems,
 * which enables the invite button and is sent as one comma-separated id string.
 */
package com.elmetia.addfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.chatview.FriendCell;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.LocaleInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.share.ShareParams;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;
import com.elmetia.widget.SharePopup;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Page for users to add friends.
 */
public class AddFriendsController extends PagedController implements ActionListener {

    /**
     * Items last handed to showFriendItems, and the list the adapter shows.
     */
    ArrayList<ListItem> friendItems;

    private ListView listView;

    /**
     * Sent as the page size when loading users, and multiplied by ten (200) as the page size given
     * to updatePage in search mode.
     */
    private final int PAGE_SIZE = 20;

    /**
     * Raw entries from the last response; toFriendItems overwrites this on every load, including
     * with null.
     */
    private ArrayList<BaseEntry> contacts = null;

    /**
     * Third list header; it is kept after the menu header, so the headers stay in the order
     * search, menu, footer.
     */
    private View footerView;

    private EditText searchInput;

    private TextView searchAction;
    private ImageView clearButton;

    private ViewGroup searchHeader;
    private ViewGroup menuHeader;

    /**
     * Set by showFriendItems and null until the first response arrives; the header-changing
     * listeners set it on the list again after each header change.
     */
    private ItemAdapter adapter = null;

    // Store all currently selected friend cells
    private ArrayList<FriendCell> selectedItems;

    // If this page is currently in the search mode.
    private boolean searchMode;

    // if this page is currently paused
    private boolean paused = false;

    // flag indicates if menu header is added to the list
    private boolean menuHeaderAdded = false;
    /**
     * True when the region has at least one plugin for posting a status or for requesting friends;
     * it controls both the share button's visibility and whether a click opens the popup.
     */
    private boolean canShare;
    boolean isChina;

    public AddFriendsController(Context context, Intent intent) {
        super(context, intent);
        selectedItems = new ArrayList<FriendCell>();
        contacts = new ArrayList<BaseEntry>();
        searchMode = false;

        NotificationCenter.addObserver(this, "elmetia.notification.account.login");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.invitation.sent");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.sns.invitation");

        // A region code of 0 picks the "China" plugin set, and any other code picks
        // "International".
        isChina = LocaleInfo.getRegion() == 0;
        ArrayList<KTPlugin> postPlugins = KTSNS.pluginsWithActionSupported(getContext(), "postStatus", isChina ? "China" : "International");
        ArrayList<KTPlugin> friendPlugins = KTSNS.pluginsWithActionSupported(getContext(), "requestFriends", isChina ? "China" : "International");
        if ((postPlugins != null && !postPlugins.isEmpty()) || (friendPlugins != null && !friendPlugins.isEmpty())) {
            canShare = true;
        } else {
            canShare = false;
        }
    }

    /**
     * Add the header views to the list.
     */
    private void addHeaders() {
        // Header positions are fixed here as search, menu, footer; the search listeners treat a
        // count of 3 as menu shown and 2 as menu removed.
        listView.addHeaderView(searchHeader);
        menuHeaderAdded = true;
        listView.addHeaderView(menuHeader);
        listView.addHeaderView(footerView);
    }

    /**
     * Show all contacts.
     */
    private void showContacts() {
        // Clears the paging state before the mode flag changes, so the next load starts from the
        // first page.
        this.resetPage();
        this.searchMode = false;
        loadContacts();
    }

    /**
     * Turn on search mode.
     */
    private void startSearch() {
        // refreshContent reads searchMode, so the flag must be set before it is called.
        this.resetPage();
        this.searchMode = true;
        this.refreshContent();
    }

    /**
     * Load all contacts from the server.
     */
    private void loadContacts() {
        // Returns without a request when no user is logged in; the login notification later calls
        // refreshContent, which comes back here.
        if (!PageUtils.requireLogin(this))
            return;

        if(isDestroyed())
            return;

        // Any earlier selection is dropped because the cells are rebuilt from the response, so the
        // invite button is disabled until the user checks a cell again.
        selectedItems.clear();
        getView().findViewById(ResourceIds.send_invite_button).setEnabled(false);

        showLoading();

        String size = "" + PAGE_SIZE;
        // 加载全部用户
        addRequestTag(FriendApi.fetchSpecifiedUsers(size, null, null, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean result, Object object, Object error) {
                // The page can be destroyed before the response arrives; touching views after that
                // point is avoided.
                if(isDestroyed())
                    return;

                hideLoading();
                ContactsResponse ctt = null;
                if (result) {
                    ctt = (ContactsResponse) object;
                    if (ctt != null) {
                        ArrayList<BaseEntry> myFriends = ctt.getItems();

                        ArrayList<ListItem> items = toFriendItems(myFriends);
                        showFriendItems(items, 0);
                    }
                } else {
                    PageUtils.showErrorToast(error);
                }
                // updatePage runs on success and on failure alike, with ctt null when the request
                // failed or returned no body.
                updatePage(ctt, !result, 15);
            }
        }));
    }

    private void submitInvites() {
        if (!PageUtils.requireLogin(this))
            return;

        // Nothing is sent for an empty selection, so the join below always has at least one id.
        if (selectedItems.isEmpty())
            return;

        // For selected users with ids 12 and 34, the loop builds "12,34," and the trailing comma
        // is cut, giving "12,34".
        String uids = "";
        for (FriendCell item : selectedItems) {
            uids += item.user.userId + ",";
        }

        if (uids.length() > 0) {
            uids = uids.substring(0, uids.length() - 1);
        }

        showLoading();
        addRequestTag(FriendApi.sendFriendRequest(uids, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean result, Object object, Object error) {
                hideLoading();
                if (result) {
                    getView().findViewById(ResourceIds.send_invite_button).setEnabled(false);
                    ToastUtil.showToast(StringIds.invitation_sent);
                    for (Iterator<FriendCell> iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                        FriendCell item = iterator.next();
                        // Marks each invited cell with the same update that the invitation-sent
                        // notification applies, before the selection is cleared.
                        item.update(1, 0, null);
                    }

                    selectedItems.clear();
                    adapter.refresh();
                } else {
                    PageUtils.showErrorToast(error);
                }
            }
        }));
    }

    /**
     * Generate a list of {@link FriendCell} with a list of user entries.
     *
     * @param userList :
     *            A list of user entries.
     * @return A list of {@link FriendCell} with @{link userList} being their
     *         model.
     */
    private ArrayList<ListItem> toFriendItems(ArrayList<BaseEntry> userList) {
        // Also stores the list in contacts as a side effect. A null list gives an empty result,
        // and an entry that is not a UserModel throws ClassCastException on the cast.
        this.contacts = userList;

        int size = userList == null ? 0 : userList.size();

        ArrayList<ListItem> result = new ArrayList<ListItem>();
        for (int i = 0; i < size; i++) {
            UserModel user = (UserModel) userList.get(i);
            FriendCell cell = new FriendCell(this, user, false);
            result.add(cell);
        }

        return result;
    }

    /**
     * Show a list of friend cells in the list.
     *
     * @param listItems
     *            : a list of friend cells
     * @param offset
     *            : the offset
     */
    private void showFriendItems(ArrayList<ListItem> listItems, int offset) {
        // Chooses between a fresh adapter and the existing one by isEmpty(offset). The fresh
        // adapter is attached to the listView field, while the other branch takes the adapter
        // already attached to the list found by id and swaps in the new items.
        this.friendItems = listItems;
        ListView listView = (ListView) this.getView().findViewById(ResourceIds.friend_list);
        if (isEmpty(offset)) {
            adapter = new ItemAdapter(getContext(), this.listView, friendItems);
            this.listView.setAdapter(adapter);
        } else {
            adapter = ItemAdapter.from(listView);
            adapter.setItems(friendItems);
            adapter.refresh();
        }
    }

    /**
     * Sets the prompt text to match the state: shown with the active text, or hidden with the
     * inactive text.
     */
    private void setSearchActionVisible(boolean result) {
        Context context = getContext();
        if (searchAction != null) {
            if (result) {
                String emptyMsg = context.getString(StringIds.search_prompt_active);
                searchAction.setText(emptyMsg);
                searchAction.setVisibility(View.VISIBLE);
            } else {
                String emptyMsg = context.getString(StringIds.search_prompt_inactive);
                searchAction.setText(emptyMsg);
                searchAction.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order matters: bindListeners needs the views that findViews looks up, and the first load
     * runs only after both are done.
     */
    private void initViews() {
        this.findViews();
        this.bindListeners();
        this.reloadContacts();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.add_friends_page;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig cfg = new TabbarFactory.NavConfig();
        cfg.backHorizontal = true;
        cfg.title = getContext().getResources().getString(StringIds.add_friends_title);
        cfg.text = getContext().getResources().getString(StringIds.add_friends_nav_text);
        // Clearing a non-empty search box fires the text watcher, which restores the menu header
        // and reloads the user list before the page goes back.
        cfg.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = searchInput.getText().toString();
                ObserverRegistry.hideSoftInput(getView());
                if(input!=null && !input.equals("")) {
                    searchInput.setText("");
                }
                backInHorizontal(getContext());
            };
        };
        return TabbarFactory.buildNavBar(context, this, cfg);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initViews();
    }

    @Override
    protected void bindAdapter(AdapterView adapterView) {
        super.bindAdapter(adapterView);
    }

    /**
     * Add a FriendCell to the selection.
     * @param c FriendCell
     */
    public void addSelection(FriendCell c) {
        // ArrayList allows duplicates, so adding the same cell twice stores it twice; the button
        // is enabled while any entry remains.
        selectedItems.add(c);
        getView().findViewById(ResourceIds.send_invite_button).setEnabled(!selectedItems.isEmpty());
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] { ResourceIds.friend_list };
    }

    /**
     * Remove a FriendCell from the selection.
     * @param c FriendCell
     */
    public void removeSelection(FriendCell c) {
        // Removes only the first matching entry, then enables the button only if something is
        // still selected.
        selectedItems.remove(c);
        getView().findViewById(ResourceIds.send_invite_button).setEnabled(!selectedItems.isEmpty());
    }

    @Override
    protected void refreshContent() {
        // 搜索模式以用户的maxPageKey作为当前页的保存
        if (searchMode) {
            // In search mode the offset is the number of items already shown, so a first search
            // sends 0 and uses the fresh-adapter path in showFriendItems.
            final int offset = getItemCount();
            final long maxPageKey = getPageKey();

            showLoading();
            addRequestTag(FriendApi.searchUsers(searchInput.getText().toString(), "" + offset, "200", String.valueOf(maxPageKey), new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean result, Object object, Object error) {
                    if(isDestroyed())
                        return;

                    hideLoading();
                    ContactsResponse ctt = null;
                    if (result) {
                        ctt = (ContactsResponse) object;
                        if (ctt != null) {
                            // Only an empty first page counts as no results; an empty later page
                            // adds nothing and shows no toast.
                            if (isEmpty(offset) && ctt.getItems().size() == 0) {
                                getView().findViewById(ResourceIds.send_invite_button).setEnabled(false);
                                ToastUtil.showToast(StringIds.no_search_results);
                            }

                            ArrayList<BaseEntry> myFriends = ctt.getItems();

                            ArrayList<ListItem> items = toFriendItems(myFriends);
                            showFriendItems(items, offset);
                        }
                    } else {
                        PageUtils.showErrorToast(error);
                    }
                    updatePage(ctt, !result, PAGE_SIZE * 10);
                }
            }));
        } else {
            // Outside search mode, a refresh reloads the first page of users.
            loadContacts();
        }
    }

    @Override
    protected boolean showLoadMoreFooter() {
        return false;
    }

    @Override
    protected boolean hideLoadMoreFooter() {
        return false;
    }

    /**
     * Each notification registered in the constructor arrives here; the base class handles it
     * first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handleNotification(KTNotification noti) {
        super.handleNotification(noti);
        if (noti.matches("elmetia.notification.account.login")) {
            refreshContent();
        } else if (noti.matches("com.elmetia.notification.friend.invitation.sent")) {
            UserModel user = (UserModel) noti.data;
            if (user == null)
                return;

            // The notification can arrive before findViews has run or before any adapter exists;
            // both cases are ignored.
            if (listView == null)
                return;

            ItemAdapter adapter = ItemAdapter.from(listView);
            if (adapter == null) {
                return;
            }
            ListItem cell = adapter.findItemById(user.userId);
            if (cell != null) {
                cell.update(1, 0, null);
                // The cell is also dropped from the selection so it is not invited a second time,
                // and the invite button state is updated.
                removeSelection((FriendCell) cell);
                adapter.refresh();
            }
        }
        // Request the friends of the given SNS plugin
        else if (noti.matches("com.elmetia.notification.friend.sns.invitation")) {

            showLoading();

            // noti.data holds the SNS plugin name; it is used for the request, the pushed page's
            // "sns-type" extra and the localized name in the wifi hint.
            KTSNS.requestFriends(getContext(), (String) noti.data, new KTPluginExecutor.Callback() {

                @Override
                public void onExecutionSuccess(Object object) {
                    hideLoading();
                    Intent intent = new Intent();
                    intent.putExtra("sns-type", (String) noti.data);
                    // The plugin result is passed on as an untyped list of friends for
                    // SnsFriendsPage to show.
                    ArrayList user = (ArrayList) object;
                    pushControllerInHorizontal(getContext(), new SnsFriendsPage(getContext(), intent, user));
                }

                @Override
                public void onExecutionFailure(KTPluginError pluginError) {
                    hideLoading();
                    // Error code 11005 shows nothing, and codes 11009, 11008 and 11001 each show
                    // their own toast. Any other code still opens SnsFriendsPage, with a null
                    // friend list.
                    switch (pluginError.code) {
                        case 11005:
                            break;
                        case 11009:
                            ToastUtil.showToast(StringIds.network_failed);
                            break;
                        case 11008:
                            ToastUtil.showToast(StringIds.sns_limited_friends);
                            break;
                        case 11001:
                            final String plugin = (String) noti.data;
                            String hint = String.format(ToastUtil.convertFormat(getContext().getString(StringIds.sns_only_update_on_wifi)), KTSNS.localizedName(getContext(), plugin, null));
                            ToastUtil.showToast(hint);
                            break;
                        default: {
                            Intent intent = new Intent();
                            intent.putExtra("sns-type", (String) noti.data);
                            pushControllerInHorizontal(getContext(), new SnsFriendsPage(getContext(), intent, null));
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAction(ListItem cell, int actionType, Object extra) {
        // Action 2 opens the page for the extra object, 0 adds the cell to the selection and 1
        // removes it; other types are ignored.
        switch (actionType) {
            case 2: {
                PageUtils.pushModelPage(this, extra);
            }
            break;
            case 0: {
                FriendCell item = (FriendCell) extra;
                addSelection(item);
            }
            break;
            case 1: {
                FriendCell item = (FriendCell) extra;
                removeSelection(item);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.send_invite_button) {
            submitInvites();
        } else if (id == ResourceIds.share_button) {
            // isFastClick filters rapid repeated taps so that only one popup opens.
            if (canShare && !Tools.isFastClick()) {
                int width = getContext().getResources().getDimensionPixelSize(DimenIds.share_popup_size);
                int height = getContext().getResources().getDimensionPixelSize(DimenIds.share_button_height);
                Activity activity = (Activity) AppContext.getContext();
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Double the offset in portrait mode
                    height +=height;
                }
                View rootView = this.getView();
                ShareParams p = new ShareParams();
                String name = Config.applicationName;
                // The invite text is formatted with the application name first and the current
                // user's nickname second.
                p.text = String.format(ToastUtil.convertFormat(AppContext.getContext().getString(StringIds.share_invite_text)), name, LoginManager.getCurrentUser().nickname);
                p.clickEvent = "elmetia_sns_share_click";
                p.successEvent = "elmetia_sns_share_from_addfriends_success";
                p.reportEvents = true;
                // rootView is dereferenced here before the null check on the next line, so that
                // fallback only takes effect if rootView is non-null at this point.
                SharePopup popup = SharePopup.create(getContext(), rootView.getWidth() + 1, width, p);
                View parentView = rootView != null ? rootView : ((Activity) getContext()).getWindow().getDecorView();
                // In portrait the popup sits just above the anchor view's bottom edge. In
                // landscape it is raised by one more share-button height, so a 300px popup with a
                // 48px button is shown at a y offset of -348.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    popup.showAsDropDown(parentView, 0, -popup.getHeight());
                }
                else {
                    popup.showAsDropDown(parentView, 0, -popup.getHeight() - height);
                }
            }
        }
        else if (id == ResourceIds.nearby_button) {
            // Opens without an intent, as does the contacts page below.
            NearbyFriendController controller = new NearbyFriendController(getContext(), null);
            pushControllerInHorizontal(getContext(), controller);
        }
        else if (id == ResourceIds.contacts_button) {
            ContactFriendPage page = new ContactFriendPage(getContext(), null);
            pushControllerInHorizontal(getContext(), page);
        }
    }

    @Override
    public void onDestroy(Context context) {
        // The selection is dropped before the base class tears the page down; the load and search
        // callbacks check isDestroyed before using the page.
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        // The keyboard is hidden while the view is still attached; the paused flag is set only
        // after the base class has paused.
        ObserverRegistry.hideSoftInput(getView());
        super.onPause(context);
        paused = true;
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        paused = false;
    }

    @Override
    public int[] viewsHasClickEvent() {
        // onClick dispatches on these same four ids.
        return new int[] {ResourceIds.send_invite_button, ResourceIds.share_button, ResourceIds.nearby_button, ResourceIds.contacts_button};
    }

    public void findViews() {
        // The headers are inflated with no parent because addHeaders attaches them to the list
        // later.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

        listView = (ListView) getView().findViewById(ResourceIds.friend_list);

        PageUtils.clearFocusOnScroll(listView);

        searchHeader = (ViewGroup) inflater.inflate(LayoutIds.add_friends_search_header, null);

        menuHeader = (ViewGroup)inflater.inflate(LayoutIds.add_friends_menu_header, null);

        footerView = (ViewGroup) inflater.inflate(LayoutIds.add_friends_footer, null);

        // The menu buttons live inside the menu header rather than in the page layout, so their
        // listeners are set here directly.
        View menuBtn = menuHeader.findViewById(ResourceIds.share_button);
        menuBtn.setOnClickListener(this);
        if (canShare) {
            menuBtn.setVisibility(View.VISIBLE);
        } else {
            menuBtn.setVisibility(View.GONE);
        }
        View nearbyButton = menuHeader.findViewById(ResourceIds.nearby_button);
        // A disabled feature hides its button and gets no click listener.
        if (CoreConfig.nearbyEnabled) {
            nearbyButton.setOnClickListener(this);
        } else {
            nearbyButton.setVisibility(View.GONE);
        }
        View addressBookButton = menuHeader.findViewById(ResourceIds.contacts_button);
        if (CoreConfig.contactsEnabled) {
            addressBookButton.setOnClickListener(this);
        } else {
            addressBookButton.setVisibility(View.GONE);
        }

        searchAction = (TextView) searchHeader.findViewById(ResourceIds.search_action_text);
        clearButton = (ImageView) searchHeader.findViewById(ResourceIds.search_clear_button);

        searchInput = (EditText) searchHeader.findViewById(ResourceIds.search_input);

        // Sets the active prompt text and then hides the prompt, so it stays hidden until the user
        // types something.
        this.setSearchActionVisible(true);
        searchAction.setVisibility(View.GONE);

        // A new view starts with an empty selection, which matches the invite button being
        // disabled by loadContacts.
        selectedItems.clear();

        // Must run last, after all three headers are inflated and listView is found.
        this.addHeaders();
    }

    public void reloadContacts() {
        this.resetPage();
        loadContacts();
    }

    public void bindListeners() {
        // A search runs only when the prompt is tapped; typing alone only changes the headers and
        // shows the prompt.
        searchAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObserverRegistry.hideSoftInput(getView());
                startSearch();
            }
        });
        searchAction.setOnTouchListener(new TouchListener());

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which restores the headers and
                // reloads the user list.
                searchInput.setText("");
                ObserverRegistry.hideSoftInput(getView());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = searchInput.getText().toString();
                if (content.length() == 0) {
                    // 清空之前，当前页面属于搜索状态，所以这里特殊处理
                    if (listView.getHeaderViewsCount() == 2) {
                        listView.removeHeaderView(footerView);
                        if (menuHeaderAdded)
                            listView.addHeaderView(menuHeader);
                        listView.addHeaderView(footerView);
                        // The adapter is set on the list again after the header change, as it is
                        // in the search branch below.
                        listView.setAdapter(adapter);
                    }
                    clearButton.setVisibility(View.INVISIBLE);
                    searchAction.setVisibility(View.GONE);
                    // Leaves search mode and loads the first page of users again.
                    showContacts();
                    // Hide keyboard
                    ObserverRegistry.hideSoftInput(getView());
                } else {
                    // 是搜索状态
                    if (listView.getHeaderViewsCount() == 3) {
                        listView.removeHeaderView(menuHeader);
                        listView.setAdapter(adapter);
                    }
                    clearButton.setVisibility(View.VISIBLE);
                    setSearchActionVisible(true);
                }
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Make sure the search input takes the focus
                if (hasFocus) {
                    // Focusability is set again before focus is requested, so the search box keeps
                    // focus in touch mode.
                    searchInput.setFocusable(true);
                    searchInput.setFocusableInTouchMode(true);
                    searchInput.requestFocus();
                    searchInput.requestFocusFromTouch();
                }
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the search box removes the menu header even before any text is typed.
                if (listView.getHeaderViewsCount() == 3) {
                    listView.removeHeaderView(menuHeader);
                    listView.setAdapter(adapter);
                }
                // Returning false lets the EditText still handle the touch itself, to take focus
                // and place the cursor.
                return false;
            }
        });
    }
}
