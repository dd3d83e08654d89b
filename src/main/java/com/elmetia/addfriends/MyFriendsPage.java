/*
 * Shows the signed-in user's friend list with local nickname search, plus a banner and an avatar
 * gallery for incoming friend requests. Loading follows a fixed chain through the page handler.
 * loadData fetches friends, or reuses a pagination passed in pendingData, and posts message 0.
 * That message stores the friends in dataMap and then fetches requests. Their response posts
 * message 2, which builds the list, badge and gallery, while message 4 hides the loading
 * indicator. When there are neither friends nor requests the page pushes FriendRequestsPage
 * instead, and a request count saved on opening the request list drives both the badge and the
 * reload check in onResume.
 */
package com.elmetia.addfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.chatview.FriendItem;
import com.elmetia.chatview.RequestItem;
import com.elmetia.chatview.SectionHeaderItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.friend.FriendSettings;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendEntry;
import com.elmetia.user.UserModel;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 好友页
 */
public class MyFriendsPage extends BaseController
		implements TextWatcher, ActionListener {
	/**
	 * Key in dataMap for the full friend list. Search results go under searchKey in a separate map
	 * built for each search, so dataMap keeps the unfiltered list.
	 */
	private final String friendListKey = "friendlist";
	private final String searchKey = "search";

	private ListView listView;
	/**
	 * Items from the latest friend-request response, read by hasFriendRequests.
	 */
	private ArrayList<BaseEntry> friendRequests;
	/**
	 * Recreated empty by each loadData and set to null in onDestroy, so updateFriendList depends
	 * on loadData having run first.
	 */
	private HashMap<String, ArrayList<BaseEntry>> dataMap;

	/**
	 * Server total of friend requests. openRequestList saves it as the seen count, and onResume
	 * compares it with the saved value.
	 */
	private int requestCount;
	/**
	 * Pagination handed in through pendingData. loadData consumes it once and sets it to null, so
	 * later reloads go to the network.
	 */
	private ContactsResponse pagination;
	private TextView searchButton;
	private ImageView clearButton;
	private EditText searchInput;
	private LinearLayout friendsFooter;

	private RelativeLayout requestBanner;

	private TextView badgeText;

	/**
	 * Maximum number of avatars in the request gallery.
	 */
	private int galleryLimit;

	private ItemAdapter requestGallery;

	private LinearLayout contentLayout;

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.requestButton, };
	}

	public MyFriendsPage(Context context, Intent intent,
			HashMap<String, Object> pendingData) {
		super(context, intent);
		NotificationCenter.addObserver(this,
				"com.elmetia.notification.friend.ui.clear.newrequests");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");

		// A passed-in pagination is ignored while a pending flag is set, because onResume then
		// redirects to the add-friends page.
		if (!FriendSettings.hasPending()) {
			if (pendingData != null) {
				pagination = (ContactsResponse) pendingData.get("pagination");
			}
		}

		// This cast requires the application context to be an Activity.
		final Activity activity = (Activity) AppContext.getContext();
		boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// 是否是竖屏
		if (portrait) {
		} else {
		}

		galleryLimit = 5;

		setNavigationContentManager(PanelManager.getTabHost());
	}

	/**
	 * Returns null when the view is gone. In search mode it returns an empty list when there are
	 * no matches, or a result header followed by the matches; otherwise a title that includes the
	 * app name, followed by every friend.
	 */
	private ArrayList<ListItem> buildListItems(
			HashMap<String, ArrayList<BaseEntry>> map, boolean isSearchMode) {
		if (getView() == null) {
			return null;
		}

		ArrayList<ListItem> list = new ArrayList<ListItem>();

		if (isSearchMode) {
			ArrayList<BaseEntry> entries = map.get(searchKey);

			if ((entries == null) || (entries.size() == 0)) {
				return list;
			}

			String title = getContext().getResources().getString(
					StringIds.searchResultTitle);
			list.add(new SectionHeaderItem(title));
			for (BaseEntry entry : entries) {
				list.add(new FriendItem(this, (UserModel) entry));
			}
		} else {
			ArrayList<BaseEntry> entries = map.get(friendListKey);
			if ((entries == null) || (entries.size() == 0)) {
				// With no friends, "0" is written to a per-user cached entry keyed by the current
				// user's id before returning. This needs LoginManager.getCurrentUser() to be
				// non-null at this point.
				PrefsUtil.putString(getContext(),
						"rms_community_datacache_type",
						"rms_community_datacache_name_friendship_request_count"
								+ LoginManager.getCurrentUser().userId, "0");
				return list;
			}

			if ((entries == null) || (entries.size() == 0)) {
				return list;
			}

			// The localized title is passed through ToastUtil.convertFormat and then filled with
			// the app label from getApplicationName.
			String title = String.format(ToastUtil
					.convertFormat(getContext().getResources().getString(
							StringIds.friendListTitle)), getApplicationName(getContext()));

			list.add(new SectionHeaderItem(title));
			for (BaseEntry entry : entries) {
				list.add(new FriendItem(this, (UserModel) entry));
			}
		}

		return list;
	}

	private void updateFriendList(ContactsResponse pagination) {
		KTLog.v("YpMyFirendsPage", "updateView4FriendList");
		// Requires dataMap to exist, so loadData must have created it before message 0 is handled.
		dataMap.put(friendListKey, pagination.getItems());
	}

	private void searchFriends(String nickname) {
		HashMap<String, ArrayList<BaseEntry>> map = new HashMap<String, ArrayList<BaseEntry>>();
		ArrayList<BaseEntry> searchResults = new ArrayList<BaseEntry>();

		if (dataMap.get(friendListKey) != null) {
			for (BaseEntry originFriendList : dataMap.get(friendListKey)) {
				// This is a case-sensitive substring match: "an" matches "Jan" but not "Anna", and
				// an empty query matches every friend.
				if (((UserModel) originFriendList).nickname.indexOf(nickname) != -1) {
					searchResults.add(originFriendList);
				}
			}
		}

		// When nothing matches, a toast is shown, and the list below is still refreshed with an
		// empty result, which clears the visible list.
		if (searchResults.size() == 0) {
			ToastUtil.showToast(
					StringIds.noSearchResult);
		}

		map.put(searchKey, searchResults);

		this.refreshList(map, true);
	}

	private void showRequestGallery(ArrayList<UserModel> requestList) {
		if (getView() == null) {
			return;
		}

		ArrayList<ListItem> gallery = new ArrayList<ListItem>();
		// The count is clamped to galleryLimit: 8 requests give 5 avatars, 3 give 3, and a null
		// list gives 0.
		final int total = (requestList == null ? 0 : requestList.size()) > galleryLimit ? galleryLimit
				: (requestList == null ? 0 : requestList.size());

		for (int i = 0; i < total; i++) {
			gallery.add(new RequestItem(requestList.get(i)));
		}

		HorizontalListView galleryList = (HorizontalListView) getView()
				.findViewById(ResourceIds.requestGallery);

		// A fresh adapter is built on each call and replaces the previous gallery contents.
		requestGallery = new ItemAdapter(getContext(), galleryList,
				gallery);

		galleryList.setAdapter(requestGallery);
		galleryList.setSelection(0);
		requestGallery.notifyDataSetChanged();
		requestGallery.refresh();

		KTLog.d("YpMyFirendsPage", "setFriendRequestGallery size=" + requestList.size());
	}

	/**
	 * true shows the search action label on searchButton; false sets the idle hint and hides it.
	 */
	private void setSearchButtonVisible(boolean result) {
		Context context = getContext();

		if (searchButton == null) {
			return;
		}

		if (result) {
			String title = context.getString(StringIds.searchAction);
			searchButton.setText(title);
			searchButton.setVisibility(View.VISIBLE);
		} else {
			String hint = context.getString(StringIds.searchIdle);
			searchButton.setText(hint);
			searchButton.setVisibility(View.GONE);
		}
	}

	private void updateFriendRequests(ContactsResponse pagination) {
		KTLog.v("YpMyFirendsPage", "updateView4FriendRequests");

		// friendRequests must be assigned before hasNoFriendData, which reads it.
		friendRequests = pagination.getItems();

		// With no friends and no requests, FriendRequestsPage is pushed through the manager and
		// the list, badge and footer are left untouched.
		if (hasNoFriendData()) {
			if (isDestroyed()) {
				return;
			}

			FriendRequestsPage frPage = new FriendRequestsPage(AppContext.getContext(),
					new Intent());
			this.getManager().push(getContext(), frPage, null, null);
			return;
		}

		this.refreshList(dataMap, false);

		requestCount = pagination.getTotal();

		// The badge counts requests not yet seen. For example, 12 total with 9 saved shows "3". If
		// the saved count is higher, as with 5 total and 9 saved, the difference is negative and
		// the full 5 is shown.
		if (requestCount > 0) {
			int originCount = Tools.getRequestCount(getContext());

			if (requestCount != originCount) {
				String bubbleText = String
						.valueOf(requestCount - originCount < 0 ? requestCount
								: requestCount - originCount);

				// A server total of 100 or more replaces the number with "N".
				if (pagination.getTotal() >= 100) {
					bubbleText = "N";
				}

				badgeText.setText(bubbleText);
				requestBanner.setVisibility(View.VISIBLE);

				int galleryCount = 0;
				// The gallery takes the first min(total, galleryLimit) entries. With 12 total and
				// 9 saved, total is 3, so the loop breaks after 3 avatars; it also stops early if
				// the response holds fewer items.
				int total = (requestCount - originCount >= 0) ? (requestCount - originCount)
						: requestCount;
				ArrayList<BaseEntry> entries = pagination.getItems();
				ArrayList<UserModel> userList = new ArrayList<UserModel>();

				for (BaseEntry entry : entries) {
					UserModel user = new UserModel();
					// Only the avatar URL is copied into a fresh UserModel for the gallery; each
					// entry must be a FriendEntry.
					user.headUrl = ((FriendEntry) entry).user.headUrl;

					userList.add(user);
					galleryCount++;

					int max = total >= galleryLimit ? galleryLimit : total;
					if (galleryCount >= max) {
						break;
					}
				}
				showRequestGallery(userList);

			} else {
				requestBanner.setVisibility(View.GONE);

				if (getView() == null) {
					return;
				}

				getView().findViewById(ResourceIds.requestEntry).setVisibility(
						View.VISIBLE);
				getView().findViewById(ResourceIds.requestEntry)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								FriendRequestPage frPage = new FriendRequestPage(AppContext.getContext(),
										new Intent());
								MyFriendsPage.this.pushControllerInHorizontal(AppContext.getContext(), frPage);
							}
						});

				getView().findViewById(ResourceIds.requestEntry)
						.setOnTouchListener(new TouchListener());
			}
		} else {
			// With no requests, both the banner and the request entry are hidden.
			requestBanner.setVisibility(View.GONE);

			if (getView() == null) {
				return;
			}

			getView().findViewById(ResourceIds.requestEntry).setVisibility(
					View.GONE);
		}

		// The footer depends only on whether the friend list is non-empty, not on requests.
		friendsFooter.setVisibility(hasData() ? View.VISIBLE : View.GONE);
	}

	private void refreshList(
			HashMap<String, ArrayList<BaseEntry>> originfriendsMap,
			boolean searchMode) {
		ArrayList<ListItem> list = buildListItems(originfriendsMap, searchMode);

		// A new adapter is bound on every refresh. buildListItems may return null if the view is
		// already gone.
		ItemAdapter mAdapter = new ItemAdapter(getContext(), listView, list);
		listView.setAdapter(mAdapter);
	}

	private void setBannerVisible(boolean result) {
		// The banner is hidden whatever the argument is. true hides the request entry and false
		// shows it.
		requestBanner.setVisibility(View.GONE);
		getView().findViewById(ResourceIds.requestEntry).setVisibility(
				result ? View.GONE : View.VISIBLE);
	}

	private String getApplicationName(Context context) {
		PackageManager pm = context.getApplicationContext()
				.getPackageManager();
		ApplicationInfo info = context.getApplicationInfo();
		return (String) pm.getApplicationLabel(info);
	}

	/**
	 * The pending flag is cleared before redirecting, so a later resume does not redirect a second
	 * time.
	 */
	private boolean redirectIfPending() {
		if (FriendSettings.hasPending()) {
			FriendSettings.clearPending();
			AddFriendsController afPage = new AddFriendsController(AppContext.getContext(),
					new Intent());
			this.pushController(afPage);
			return true;
		}

		return false;
	}

	private boolean hasNoFriendData() {
		return !hasData() && !hasFriendRequests();
	}

	/**
	 * The order matters: findViews caches the views that the load handlers and bindListeners use.
	 */
	private void setupViews() {
		findViews();
		reloadData();
		bindListeners();
	}

	private void openRequestList() {
		// Saving the current total here means later badges count only requests that arrive after
		// this visit.
		Tools.saveRequestCount(getContext(), requestCount);
		FriendRequestPage requestPage = new FriendRequestPage(AppContext.getContext(), new Intent());
		this.pushControllerInHorizontal(AppContext.getContext(), requestPage);
	}

	private void reloadFriendList() {
		this.refreshList(dataMap, false);
	}

	private void requestFriendRequests() {
		KTNetRequestListener requestListener = new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean result, Object response, Object error) {
				Handler handler = getHandler();

				// Message 4 is queued before the isDestroyed check, and handleMessage drops it if
				// the page is gone. The 2 ms delay against 10 ms for message 2 puts the loading
				// hide first.
				handler.sendEmptyMessageDelayed(4, 2);

				KTLog.v("YpMyFirendsPage", "get friendrequest complete");

				if (isDestroyed()) {
					return;
				}

				if (result) {
					KTLog.v("YpMyFirendsPage", "get friendrequest success");
					handler.sendMessageDelayed(handler.obtainMessage(
							2,
							response), 10);
				} else {
					PageUtils.showErrorToast(error);
				}
			}
		};

		addRequestTag(FriendApi.fetchFriendRequests(
				0, 20, 0L, requestListener));
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.myFriendsPage;
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		setupViews();
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.friendList, };
	}

	@Override
	protected void handleNotification(KTNotification notification) {
		super.handleNotification(notification);

		if (notification
				.matches("com.elmetia.notification.friend.ui.clear.newrequests")) {
			// A positive count hides the request entry through setBannerVisible.
			setBannerVisible(notification.count > 0);

		} else if (notification.matches("com.elmetia.newmsgstatus.changed") && notification.count == 4) {
			if (notification.extra > 0) {
			}

		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages that arrive after destruction are ignored and return false without reaching the
		// base handler.
		if (isDestroyed()) {
			return false;
		}

		switch (msg.what) {
			case 0:
				updateFriendList((ContactsResponse) msg.obj);

				// Requests are fetched only without a pending flag, because onResume redirects
				// away in that case.
				if (!FriendSettings.hasPending()) {
					requestFriendRequests();
				}

				break;
			case 2:
				updateFriendRequests((ContactsResponse) msg.obj);
				break;
			case 4:
				hideLoading();
				break;
		}

		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (ResourceIds.requestButton == id) {
			openRequestList();
		}
	}

	/**
	 * Looks up and caches the page's child views.
	 */
	public void findViews() {
		listView = (ListView) getView().findViewById(
				ResourceIds.friendList);

		PageUtils.clearFocusOnScroll(listView);

		contentLayout = (LinearLayout) getView().findViewById(ResourceIds.contentLayout);
		requestBanner = (RelativeLayout) getView().findViewById(
				ResourceIds.requestBanner);
		badgeText = (TextView) getView().findViewById(
				ResourceIds.requestBadge);
		searchButton = (TextView) getView().findViewById(
				ResourceIds.searchButton);
		clearButton = (ImageView) getView().findViewById(
				ResourceIds.clearButton);
		searchInput = (EditText) getView().findViewById(
				ResourceIds.searchInput);

		// The action label is set first and then hidden; afterTextChanged shows it once the box
		// has text.
		setSearchButtonVisible(true);
		searchButton.setVisibility(View.GONE);

		friendsFooter = (LinearLayout) getView().findViewById(ResourceIds.friendsFooter);
	}

	public void reloadData() {
		loadData();
	}

	public void bindListeners() {
		// This cast requires the page context to be an Activity.
		final Activity activity = (Activity) getContext();
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRequestList();
			}
		};

		getView().findViewById(ResourceIds.requestEntry)
				.setOnClickListener(clickListener);
		requestBanner.setOnClickListener(clickListener);
		requestBanner.setOnTouchListener(new TouchListener());

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is dismissed from the focused view, if any, before the search runs
				// on the current text.
				if (activity.getCurrentFocus() != null) {
					((InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(activity.getCurrentFocus()
									.getWindowToken(), 0);
				}
				String nickname = searchInput.getText().toString();
				searchFriends(nickname);
			}
		});

		searchButton.setOnTouchListener(new TouchListener());

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which restores the full friend list.
				searchInput.setText("");
				ObserverRegistry.hideSoftInput(getView());
			}
		});

		searchInput.addTextChangedListener(this);
	}

	protected void loadData() {
		dataMap = new HashMap<String, ArrayList<BaseEntry>>();

		// The pendingData path posts message 0 directly, with no login check and no network
		// request.
		if (pagination != null) {
			getHandler().obtainMessage(0,
					pagination).sendToTarget();
			pagination = null;
			return;
		} else if (!PageUtils.requireLogin(this)) {
			return;
		}

		KTLog.v("YpMyFirendsPage", "getListData");

		showLoading();

		addRequestTag(FriendApi.fetchFriends(
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean result, Object response, Object error) {
						if (isDestroyed()) {
							return;
						}

						hideLoading();

						Handler handler = getHandler();

						if (result) {
							handler.sendMessage(handler.obtainMessage(
									0,
									response));

						} else {
							PageUtils.showErrorToast(error);
						}
					}
				}));

	}

	@Override
	public void onAction(ListItem fromItem, int action, Object obj) {

		switch (action) {
			case 1:
			case 2:
				// Actions 1 and 2 open the item's model page; any other action is ignored.
				PageUtils.pushModelPage(this, obj);
				break;
		}
	}

	protected boolean hasData() {
		boolean hasData = false;

		if (dataMap != null) {
			ArrayList<BaseEntry> friends = dataMap.get(friendListKey);

			if ((friends != null) && !friends.isEmpty()) {
				hasData = true;
			}
		}

		return hasData;
	}

	protected boolean hasFriendRequests() {
		boolean hasFriendRequest = false;

		if ((friendRequests != null) && !friendRequests.isEmpty()) {
			hasFriendRequest = true;
		}

		return hasFriendRequest;
	}

	@Override
	public void onDestroy(Context context) {
		// The text watcher is removed before searchInput is set to null.
		searchInput.removeTextChangedListener(this);

		pagination = null;
		clearButton = null;
		requestGallery = null;
		friendRequests = null;
		dataMap = null;
		listView = null;
		contentLayout = null;
		requestBanner = null;
		badgeText = null;
		searchButton = null;
		searchInput = null;

		// The pending flag is cleared so it does not outlive this page.
		FriendSettings.clearPending();

		super.onDestroy(context);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = searchInput.getText().toString();
		// An empty box hides the clear and search controls, rebuilds the unfiltered list and hides
		// the keyboard.
		if (text.length() == 0) {
			clearButton.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.GONE);
			reloadFriendList();
			ObserverRegistry.hideSoftInput(getView());
		} else {
			clearButton.setVisibility(View.VISIBLE);
			setSearchButtonVisible(true);
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);

		if (redirectIfPending()) {
			return;
		}

		// This is skipped while requestCount is 0, for example before any request response or when
		// there are none.
		if (requestCount != 0) {
			int size = Tools.getRequestCount(context);

			// A saved count that differs from the current one, such as 6 against 4, replaces
			// requestCount and reruns the whole load chain.
			if (requestCount != size) {
				requestCount = size;
				reloadData();
			}
		}
	}
}
