/*
 * Lets the user pick a chat-enabled friend and open a chat with them. onViewCreated runs initViews
 * (findSubView, then setValue, then setEvent) and then adds a list footer. setValue calls
 * loadFriends, which fetches friends and posts the response as message 0; handleMessage then
 * filters and sorts the friends into friendData and toggles the list, layout and empty views.
 * Typing only toggles the clear and search buttons; tapping search filters the stored friends by
 * nickname into a separate map. Choosing a friend (action 2) opens KTChatController and closes
 * this page, and a logout notification pushes the login page.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chatview.FriendItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;
import com.elmetia.widget.TouchListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * @class KTChatSelectFriendController
 *         <p/>
 *         好友控制器
 */
public class KTChatSelectFriendController extends BaseController implements
        TextWatcher, ActionListener {

    private ListView listView;
    /**
     * Holds the sorted chat-active friends under friendListKey; loadFriends replaces it with an
     * empty map on each load and onDestroy sets it to null.
     */
    private HashMap<String, ArrayList<BaseEntry>> friendData;
    private TextView searchButton;
    private ImageView clearButton;
    private EditText searchInput;
    private LinearLayout friendLayout;
    private LinearLayout emptyLayout;
    private ImageView hintImage;
    /**
     * Map keys; search results are kept in a separate map under searchListKey, so filtering never
     * overwrites the full friend list.
     */
    private final String friendListKey = "friendlist";
    private final String searchListKey = "searchlist";

    public KTChatSelectFriendController(Context context, Intent extras) {
        super(context, extras);
        // handleNotification acts only on the logout name, so these three registrations reach it
        // without any effect here.
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.ui.clear.newrequests");
        NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
        NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
        setNavigationContentManager(PanelManager.getTabHost());

        //listen the user logout notification
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
    }

    /**
     * Picks the list under searchListKey or friendListKey according to isSearch and wraps each
     * entry, cast to UserModel, in a FriendItem; a missing or empty list yields an empty item
     * list.
     */
    private ArrayList<ListItem> buildItems(HashMap<String, ArrayList<BaseEntry>> data, boolean isSearch) {
        if (getView() == null) {
            // Null is returned once the view is gone, and refreshAdapter passes it straight to the
            // ItemAdapter.
            return null;
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        if (isSearch) {
            ArrayList<BaseEntry> searchResults = data.get(searchListKey);
            if (searchResults == null || searchResults.size() == 0) {
                return items;
            }
            for (BaseEntry entry : searchResults) {
                items.add(new FriendItem(this, (UserModel) entry));
            }

        } else {
            ArrayList<BaseEntry> friendListInfo = data.get(friendListKey);
            if (friendListInfo == null || friendListInfo.size() == 0) {
                return items;
            }
            for (BaseEntry entry : friendListInfo) {
                items.add(new FriendItem(this, (UserModel) entry));
            }
        }

        return items;
    }

    /**
     * Keeps only profiles with chatActive set, sorts them and stores them; for example, 5 entries
     * of which 2 are chatActive store a sorted list of 2. With no entries, or none active,
     * friendData is left as loadFriends created it.
     */
    private void updateFriendList(ContactsResponse response) {
        KTLog.v("KTChatSelectFriendController", "updateView4FriendList");

        // get friend list
        ArrayList<BaseEntry> entries = response.getItems();
        if (entries == null || entries.isEmpty()) {
            return;
        }

        ArrayList<BaseEntry> chatFriends = new ArrayList<BaseEntry>();
        for (BaseEntry entry : entries) {
            UserModel profile = (UserModel) entry;
            if (profile.chatActive) {
                chatFriends.add(profile);
            }
        }

        if (chatFriends == null || chatFriends.isEmpty()) {
            return;
        }

        // sort by name
        sortByName(chatFriends);

        if (chatFriends != null) {
            // save to local data
            friendData.put(friendListKey, chatFriends);
        }

    }

    /**
     * Reads searchInput rather than the Editable argument. Searching never runs on a keystroke,
     * only from the search button; clearing the text restores the full list and hides the
     * keyboard.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String searchText = searchInput.getText().toString();
        int searchLength = searchText.length();
        if (searchLength == 0) {
            clearButton.setVisibility(View.INVISIBLE);
            searchButton.setVisibility(View.GONE);
            showFriendList();
            ObserverRegistry.hideSoftInput(getView());
        } else {
            clearButton.setVisibility(View.VISIBLE);
            // Sets the search label and makes the button visible, because findSubView hid it.
            showSearchButton(true);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Must run after findSubView, because every listener is attached to a field that findSubView
     * assigns.
     */
    public void setEvent() {
        final Activity activity = (Activity) getContext();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The window token comes from the focused view, so the keyboard is hidden only
                // when some view has focus.
                if (activity.getCurrentFocus() != null) {
                    // hidden softkeyboard
                    ((InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(activity.getCurrentFocus()
                                    .getWindowToken(), 0);
                }
                String searchText = searchInput.getText().toString();
                searchFriends(searchText);
            }
        });

        searchButton.setOnTouchListener(new TouchListener());

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which hides both buttons and shows
                // the full friend list again.
                searchInput.setText("");
                ObserverRegistry.hideSoftInput(getView());
            }
        });
        searchInput.addTextChangedListener(this);

    }

    /**
     * When visible is true the button shows the search label and becomes visible; when false it
     * gets the default label but stays hidden.
     */
    private void showSearchButton(boolean visible) {
        Context context = getContext();
        if (searchButton == null) {
            return;
        }
        if (visible) {
            String searchText = context.getString(StringIds.search);
            searchButton.setText(searchText);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            String searchText = context.getString(StringIds.searchDefault);
            searchButton.setText(searchText);
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Case-sensitive substring match on nickname via indexOf; for example, "an" matches "Dan" but
     * not "Anna". Results go into a new map, so friendData is untouched.
     */
    private void searchFriends(String searchText) {
        HashMap<String, ArrayList<BaseEntry>> datas = new HashMap<String, ArrayList<BaseEntry>>();
        ArrayList<BaseEntry> searchEntries = new ArrayList<BaseEntry>();
        if (friendData.get(friendListKey) != null) {
            for (BaseEntry entry : friendData.get(friendListKey)) {
                UserModel profile = (UserModel) entry;
                int index = profile.nickname.indexOf(searchText);
                if (index != -1) {
                    searchEntries.add(entry);
                }
            }
        }
        // The toast is extra: the empty result list is still passed to refreshAdapter and shown.
        if (searchEntries.size() == 0) {
            //show no match tip 
            ToastUtil.showToast(StringIds.noMatchedFriend);
        }
        datas.put(searchListKey, searchEntries);
        refreshAdapter(datas, true);
    }

    /**
     * Builds a new adapter on each call rather than updating the existing one.
     */
    private void refreshAdapter(HashMap<String, ArrayList<BaseEntry>> datas, boolean isSearch) {
        ItemAdapter adapter = new ItemAdapter(getContext(), listView, buildItems(datas, isSearch));
        listView.setAdapter(adapter);
    }

    // 按昵称排序
    private void sortByName(ArrayList<BaseEntry> entries) {
        // Compares the toPinyin form of each nickname with the default-locale Collator, falling
        // back to the raw nickname when toPinyin returns null; the conversion is repeated on every
        // comparison.
        final Collator collator = Collator.getInstance();
        Collections.sort(entries, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                UserModel lProfile = (UserModel) lhs;
                UserModel rProfile = (UserModel) rhs;

                String leftPinyin = StringUtils.toPinyin(lProfile.nickname);
                String rightPinyin = StringUtils.toPinyin(rProfile.nickname);

                leftPinyin = (leftPinyin == null) ? lProfile.nickname
                        : leftPinyin;
                rightPinyin = (rightPinyin == null) ? rProfile.nickname
                        : rightPinyin;

                return collator.compare(leftPinyin, rightPinyin);
            }

        });
    }

    /**
     * findSubView must come first: setEvent, and the later handleMessage call, use the view fields
     * it assigns.
     */
    private void initViews() {
        findSubView();
        setValue();
        setEvent();
    }

    private void showFriendList() {
        refreshAdapter(friendData, false);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.chatSelectFriend;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.title = context.getString(StringIds.selectFriendTitle);
        config.backHorizontal = true;
        return TabbarFactory.buildNavBar(context, this, config);
    }

    /**
     * The footer is added after initViews because listView is assigned inside findSubView; it is
     * inflated with no parent.
     */
    @Override
    protected void onViewCreated(Context context, View controllerRoot) {
        super.onViewCreated(context, controllerRoot);
        initViews();

        View footerView = ((Activity) getContext()).getLayoutInflater().inflate(LayoutIds.listFooter, null);
        TextView footerText = (TextView) footerView.findViewById(ResourceIds.footerText);
        footerText.setText(context.getString(StringIds.friendListFooter));
        listView.addFooterView(footerView);
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{ResourceIds.friendList};
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * True only when friendData exists and its friend list is non-empty; after onDestroy it is
     * always false.
     */
    protected boolean hasFriendData() {
        if (friendData != null) {
            ArrayList<BaseEntry> list = friendData.get(friendListKey);
            return list != null && !list.isEmpty();
        }
        return false;
    }

    public void setValue() {
        loadFriends();
    }

    /**
     * friendData is reset before the login check, so the map exists even when requireLogin returns
     * false and no request is sent.
     */
    protected void loadFriends() {

        //first, check to login
        friendData = new HashMap<String, ArrayList<BaseEntry>>();
        if (PageUtils.requireLogin(this)) {
            KTLog.v("KTChatSelectFriendController", "getListData");
            showLoading();
            // addRequestTag receives the tag returned by fetchFriends.
            addRequestTag(FriendApi.fetchFriends(new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object arg1, Object arg2) {
                    // The callback can arrive after the page is destroyed, so all UI work is
                    // skipped in that case.
                    if (!isDestroyed()) {
                        hideLoading();
                        Handler handler = getHandler();

                        if (success) {
                            ContactsResponse result = (ContactsResponse) arg1;
                            // The response travels as message 0 to handleMessage, where case 0
                            // performs the list update.
                            handler.sendMessage(handler.obtainMessage(0, result));
                        } else {
                            // On failure only an error toast is shown, and the list and layouts
                            // keep their current state.
                            PageUtils.showErrorToast(arg2);
                        }

                    }
                }
            }));
        }

    }

    /**
     * find subview
     */
    public void findSubView() {
        listView = (ListView) getView().findViewById(ResourceIds.friendList);
        PageUtils.clearFocusOnScroll(listView);
        searchButton = (TextView) getView().findViewById(ResourceIds.searchButton);
        clearButton = (ImageView) getView().findViewById(ResourceIds.clearButton);
        searchInput = (EditText) getView().findViewById(ResourceIds.searchInput);
        // Sets the search label, then hides the button until afterTextChanged sees text.
        showSearchButton(true);
        searchButton.setVisibility(View.GONE);
        friendLayout = (LinearLayout) getView().findViewById(ResourceIds.friendLayout);
        emptyLayout = (LinearLayout) getView().findViewById(
                ResourceIds.emptyLayout);
        hintImage = (ImageView) getView().findViewById(ResourceIds.hintImage);
    }

    /**
     * When destroyed, nothing is handled and false is returned; otherwise super.handleMessage
     * decides the result for every message.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean result = false;
        if (!isDestroyed()) {
            switch (message.what) {
                case 0:
                    updateFriendList((ContactsResponse) message.obj);
                    // Each hasFriendData call rechecks friendData after updateFriendList, so the
                    // list, friend layout and hint are shown together, while the empty layout
                    // takes the opposite state.
                    listView.setVisibility(hasFriendData() ? View.VISIBLE : View.GONE);
                    refreshAdapter(friendData, false);
                    friendLayout.setVisibility(hasFriendData() ? View.VISIBLE : View.GONE);
                    emptyLayout.setVisibility(hasFriendData() ? View.GONE : View.VISIBLE);
                    hintImage.setVisibility(hasFriendData() ? View.VISIBLE : View.GONE);
                    break;

                default:
                    break;
            }
            result = super.handleMessage(message);
        }
        return result;
    }

    @Override
    public void onAction(ListItem item, int action, Object extras) {
        // Action 1 opens the model page for extras; action 2 treats extras as a UserModel, copies
        // it into a KTChatUser passed as "target" to KTChatController, and closes this page.
        switch (action) {
            case 1:
                PageUtils.pushModelPage(this, extras);
                break;
            case 2:
                HashMap<String, Object> params = new HashMap<String, Object>();
                UserModel profile = (UserModel) extras;
                KTChatUser user = new KTChatUser();
                KTChatHelper.copyProfileToChatUser(profile, user);
                params.put("target", user);
                pushController(new KTChatController(getContext(), null, params));
                close(getContext(), null, null);
                break;

            default:
                break;
        }

    }

    /**
     * android life circle invoke the method onDestroy()
     */
    @Override
    public void onDestroy(Context context) {
        // The watcher is removed before searchInput is set to null, while the reference is still
        // valid.
        searchInput.removeTextChangedListener(this);
        clearButton = null;
        friendData = null;
        listView = null;
        searchButton = null;
        searchInput = null;
        hintImage = null;
        super.onDestroy(context);
    }

    /**
     * android life circle invoke the method onResume()
     */
    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    protected void handleNotification(KTNotification notice) {
        // Only the logout notification is acted on; it opens the login page with a horizontal
        // push.
        if (notice.matches("elmetia.notification.chat.user.logout.success")) {
            KTChatLoginController loginController = new KTChatLoginController(getContext());
            this.pushControllerInHorizontal(getContext(), loginController);
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }
}
