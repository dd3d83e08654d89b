/*
 * Shows users near the device's current location and lets the user send friend requests to a
 * chosen set of them. Once the view exists, loading starts and login is required. A per-user
 * preference then decides whether a location consent dialog appears first or locateAndLoad runs
 * directly. locateAndLoad registers a location listener and starts a countdown timer; the first
 * fix unregisters the listener, stops the timer and fetches nearby users, while a timer finish
 * without a fix gives up with a toast. Row actions fill selectedItems, which drives the add button
 * and the comma-joined friend request.
 */
package com.elmetia.addfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.CountdownTimer;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.chatview.FriendCandidate;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.LocationHelper;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.NearbyUser;

import java.util.ArrayList;

/**
 * Implements CountdownTimer.Listener for the location timeout and ActionListener for the select,
 * deselect and open actions raised by FriendCandidate rows.
 */
public class NearbyFriendController extends PagedController implements CountdownTimer.Listener, ActionListener {

	private boolean paused = false;
	/**
	 * Number of users asked for in each nearby fetch, sent as the count parameter.
	 */
	private final int pageSize = 20;

	private View footerView;
	private ItemAdapter adapter = null;
	ArrayList<ListItem> items;
	private ArrayList<BaseEntry> nearbyUsers = null;
	private ListView listView;

	private CountdownTimer refreshTimer = null;
	/**
	 * Holds the latest fix; null means none has arrived for the current attempt, which is how
	 * onTimerFinish detects a timeout.
	 */
	private Location lastLocation = null;

	/**
	 * Candidates the user has ticked, in tick order; selectItem and deselectItem enable the add
	 * button only while this list is non-empty.
	 */
	private ArrayList<FriendCandidate> selectedItems = new ArrayList<FriendCandidate>();

	public NearbyFriendController(Context context, Intent intent) {
		super(context, intent);
		nearbyUsers = new ArrayList<BaseEntry>();

		// An activity resume triggers refreshContent, which asks for a new location fix and
		// reloads the list.
		NotificationCenter.addObserver(this, "elmetia.notification.core.activity.resume");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.invitation.sent");
	}

	private void initialize() {

		// Views are looked up first because later steps read listView and the add button.
		initViews();
		prepareData();
		startLoading();
	}

	/**
	 * 检测LBS权限
	 */
	private void checkLbsPermission() {
		// Without a logged-in user nothing is fetched, and the loading indicator shown by
		// startLoading is hidden here.
		if (!PageUtils.requireLogin(this)) {
			hideLoading();
		} else {
			// Each new load starts with no selection, so the add button stays disabled until a row
			// is ticked.
			selectedItems.clear();
			getView().findViewById(ResourceIds.addButton).setEnabled(false);

			// The flag is keyed by user id, so each account on the device sees the consent dialog
			// until its own flag reads true.
			boolean hasShow = PrefsUtil.getPreferences(getContext()).getBoolean("kt_comfirm_lbs_skip"
					+ LoginManager.getCurrentUser().userId, false);
			if (!hasShow) {
				DialogHelper.showLocationConsentDialog(((Activity) getContext()), this, LayoutIds.promptDialog, StringIds.lbsConfirmMessage,
						StringIds.dialogNegative, StringIds.lbsDialogPositive);
			} else {
				locateAndLoad();
			}
		}
	}

	private void addSelectedFriends() {
		if (!PageUtils.requireLogin(this)) {
			return;
		}
		if (!selectedItems.isEmpty()) {
			// Ids are joined with commas and the trailing one is trimmed: selected ids 7 and 9
			// build "7,9," and the trim leaves "7,9".
			String ids = "";
			for (FriendCandidate item : selectedItems) {
				ids += item.user.userId + ",";
			}
			if (ids.length() > 0) {
				ids = ids.substring(0, ids.length() - 1);
			}
			showLoading();
			// All selected ids go in one request, and its id is handed to addRequestTag from the
			// base class.
			addRequestTag(FriendApi.sendFriendRequest(ids, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest kRequest, boolean success, Object response,
						Object error) {
					hideLoading();
					if (success) {
						// After a success each sent candidate is updated and the selection is
						// emptied, so the button is disabled again before adapter.refresh redraws
						// the rows.
						getView().findViewById(ResourceIds.addButton).setEnabled(false);
						ToastUtil.showToast(StringIds.friendRequestSent);
						for (FriendCandidate item : selectedItems) {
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
	}

	private ArrayList<ListItem> toItems(ArrayList<BaseEntry> entries) {
		// Replaces the stored entries with this response, and a null list yields an empty item
		// list. Each entry must be a NearbyUser, or the cast throws ClassCastException.
		nearbyUsers = entries;
		int size = entries == null ? 0 : entries.size();

		ArrayList<ListItem> rv = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			NearbyUser nearbyUser = (NearbyUser) entries.get(i);
			FriendCandidate itemFriendCandidate = new FriendCandidate(
					this, nearbyUser, false);
			rv.add(itemFriendCandidate);
		}
		return rv;
	}

	private void showItems(ArrayList<ListItem> allItems, int pageFrom) {
		items = allItems;
		ListView convertView = (ListView) getView().findViewById(ResourceIds.listView);
		// When isEmpty(pageFrom) is true, a new ItemAdapter is attached to listView. Otherwise the
		// adapter already on the list view gets the new items and is refreshed.
		if (isEmpty(pageFrom)) {
			adapter = new ItemAdapter(getContext(), listView, allItems);
			listView.setAdapter(adapter);
		} else {
			adapter = ItemAdapter.from(convertView);
			adapter.setItems(allItems);
			adapter.refresh();
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.nearbyFriendPage;
	}

	@Override
	protected View createHeaderView(Context context) {
		TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
		navConfig.backHorizontal = true;
		navConfig.title = getContext().getResources().getString(StringIds.nearbyTitle);
		return TabbarFactory.buildNavBar(context, this, navConfig);
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);
		initialize();
	}

	@Override
	protected void bindAdapter(AdapterView listView) {
		super.bindAdapter(listView);
	}

	@Override
	protected boolean showLoadMoreFooter() {
		return false;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		return false;
	}

	@Override
	public void handleNotification(KTNotification notification) {
		super.handleNotification(notification);
		if (notification.matches("elmetia.notification.core.activity.resume")) {
			refreshContent();
		} else if (notification.matches("com.elmetia.notification.friend.invitation.sent")) {
		}
	}

	@Override
	public void onAction(ListItem item, int action, Object data) {
		// Action codes come from the rows: 0 adds the candidate in data to the selection, 1
		// removes it, and 2 opens a page for data through PageUtils.pushModelPage.
		switch (action) {
		case 0: {
			selectItem((FriendCandidate) data);
		}
			break;
		case 1: {
			deselectItem((FriendCandidate) data);
		}
			break;
		case 2: {
			PageUtils.pushModelPage(this, data);
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceIds.addButton) {
			addSelectedFriends();
		}
	}

	@Override
	public void onDestroy(Context context) {
		// The timer is stopped and detached so onTimerFinish cannot fire after teardown, and
		// location updates are unregistered before the base class cleans up.
		selectedItems.clear();
		selectedItems = null;
		if (refreshTimer != null) {
			if (refreshTimer.isRunning()) {
				refreshTimer.stop();
			}
			refreshTimer.setListener(null);
			refreshTimer = null;
		}
		LocationHelper.removeUpdates(locationListener);
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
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
		return new int[] { ResourceIds.addButton };
	}

	@Override
	public void onTimerStart(CountdownTimer timer) {
	}

	@Override
	public void onTimerTick(CountdownTimer timer, int tick) {
	}

	@Override
	public void onTimerFinish(CountdownTimer timer) {
		// Only a timeout with no fix gives up. If a fix came first, the listener has already
		// stopped updates and started the fetch.
		if (lastLocation == null) {
			hideLoading();
			LocationHelper.removeUpdates(locationListener);
			ToastUtil.showToast(StringIds.locationUnavailable);
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.listView };
	}

	/**
	 * initViews : looks up the list view and inflates the footer.
	 * 
	 */

	public void initViews() {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

		listView = (ListView) getView().findViewById(ResourceIds.listView);
		footerView = (ViewGroup) inflater.inflate(
				LayoutIds.listFooter,
				null);
		selectedItems.clear();
	}

	/**
	 * startLoading : 之后就是弹出加载框了
	 */
	public void startLoading() {
		// Shows the indicator before the login and consent checks run.
		showLoading();

		checkLbsPermission();
	}

	public void prepareData() {
	}

	/**
	 * Handles one locate attempt: the first non-null fix ends the wait and starts the nearby
	 * fetch. The provider status callbacks do nothing.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				lastLocation = location;

				// Stopping the timer and unregistering here means later fixes from the same
				// provider do not start a second fetch for this attempt.
				if (refreshTimer != null && refreshTimer.isRunning()) {
					refreshTimer.stop();
				}
				LocationHelper.removeUpdates(locationListener);

				showLoading();

				int requestId = FriendApi.fetchNearbyUsers(
						location.getLongitude(), location.getLatitude(),
						pageSize, new KTNetRequestListener() {

							@Override
							public void onNetRequestComplete(KTNetRequest kRequest, boolean success, Object response,
									Object error) {

								// The response can arrive after the page is destroyed; in that
								// case views and the adapter are left alone.
								if (!isDestroyed()) {
									hideLoading();

									ContactsResponse contactsResponse = null;
									if (success) {
										contactsResponse = (ContactsResponse) response;
										if (contactsResponse != null) {
											ArrayList<BaseEntry> friendItems = contactsResponse.getItems();

											// toItems replaces nearbyUsers, and showItems is
											// always called with page 0 from this fetch.
											ArrayList<ListItem> listItems = toItems(friendItems);
											showItems(listItems, 0);

										}
									} else {
										PageUtils.showErrorToast(error);
									}
									// updatePage runs for both outcomes; on failure it gets a null
									// response with the error flag set.
									updatePage(contactsResponse, !success,
											15);

								}
							}
						});
				addRequestTag(requestId);
			}
		}
	};

	public void locateAndLoad() {
		// There are three outcomes. If location is off, the location dialog is shown. If there is
		// no usable provider, loading is hidden with a toast. Otherwise updates are requested and
		// the timeout restarts.
		if (LocationHelper.isLocationEnabled()) {
			String locationProvider = LocationHelper.getProvider();
			if (!TextUtils.isEmpty(locationProvider)) {
				// Each attempt waits for a fix of its own, so the timeout below sees this one's.
				lastLocation = null;
				LocationHelper.requestUpdates(locationProvider, locationListener);

				// The timer is built once with arguments 20 and 1 and then reused; a running
				// countdown is stopped so each attempt starts a full count.
				if (refreshTimer == null) {
					refreshTimer = new CountdownTimer(
							20, 1);
					refreshTimer.setListener(this);
				}
				if (refreshTimer.isRunning()) {
					refreshTimer.stop();
				}
				refreshTimer.start();
			} else {
				hideLoading();
				ToastUtil.showToast(StringIds.noLocationProvider);
			}
		} else {
			KTLog.w("KTFriendAddFromNearByController", "Location is not opened");
			DialogHelper.showLocationDialog((Activity) getContext(), this, LayoutIds.promptDialog,
					StringIds.locationUnavailable, StringIds.dialogNegative, StringIds.locationDialogPositive);
		}
	}

	public void selectItem(FriendCandidate item) {
		// ArrayList allows duplicates, so a candidate selected twice needs two deselects, because
		// remove drops only the first match.
		selectedItems.add(item);
		getView().findViewById(ResourceIds.addButton).setEnabled(!selectedItems.isEmpty());
	}

	public void deselectItem(FriendCandidate item) {
		selectedItems.remove(item);
		getView().findViewById(ResourceIds.addButton).setEnabled(!selectedItems.isEmpty());
	}

	/* updata data */
	@Override
	protected void refreshContent() {
		// A refresh always goes through a fresh location fix rather than reusing lastLocation.
		locateAndLoad();
	}

}
