/*
 * Shows a paged list of topics and replies for one category, with a search header above the list.
 * Loading runs through refreshContent into loadMoreTopics or searchTopics; each response is turned
 * into list items by convertToItems, drawn by applyItems (browsing) or showSearchResults (search),
 * and then handed to updatePage with its page size. The flags isSearching and isSearchPending
 * decide which request a refresh makes and whether a search reply is drawn, while latestPage keeps
 * browsed pages so that emptying the search box can redraw them without a request. categoryId is
 * static, so every instance shares it; the constructor sets it from the intent and
 * onCategorySelected changes it. Topic and reply notifications trigger reload, and onResume
 * schedules a check that may open the category picker.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.analytics.Analytics;
import com.elmetia.chatview.ReplyItem;
import com.elmetia.chatview.TopicItem;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PageUtils.MenuCallback;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.paging.Pager.PageInfo;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.Config.Category;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.ListEntry;
import com.elmetia.user.Reply;
import com.elmetia.user.TopicDetail;
import com.elmetia.open.KTError;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicListPage extends PagedController implements
		TextWatcher, ActionListener {
	/**
	 * Shared by all instances: the last constructor or category selection to write it wins, and a
	 * missing "category_id" extra gives 0.
	 */
	public static int categoryId = 0;
	/**
	 * Set to true when a search starts from the button or from a refresh in search mode. The
	 * search callback draws results only while it is still true and then clears it, so
	 * afterTextChanged setting it to false keeps a late reply from being drawn.
	 */
	private boolean isSearchPending;
	/**
	 * True once search results are on screen; applyItems and the reset methods set it back to
	 * false. refreshContent reads it to choose between searching and browsing.
	 */
	private boolean isSearching;
	/**
	 * The pager's PageInfo captured in onViewCreated; the search button resets it and puts it back
	 * on the pager before each search.
	 */
	private PageInfo searchHelper;
	/**
	 * Backs the browse adapter; applyItems replaces it with the first page and appends later pages
	 * to it.
	 */
	private ArrayList<ListItem> items;
	/**
	 * The browse responses received so far, merged in loadMoreTopics and redrawn by
	 * reloadCachedPage.
	 */
	private ContactsResponse latestPage;
	/**
	 * Runs on the main looper. onResume posts message 0 with a 300 ms delay, and the page can be
	 * destroyed within that delay, which is why isDestroyed is checked first.
	 */
	private Handler pickerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!isDestroyed())
				showPickerIfAllowed();
		};
	};
	private ViewGroup searchHeader;

	public TopicListPage(Context context, Intent intent,
			HashMap<String, Object> map) {
		// Six notifications are registered here and are dispatched in handleNotification.
		super(context, intent, map);

		categoryId = intent.getIntExtra("category_id", 0);

		String[] notificationTable = new String[] {
				"com.elmetia.notification.account.loginorregister.finish",
				"elmetia.notification.community.deletedtopic",
				"elmetia.notification.community.createdtopic",
				"com.elmetia.notification.account.login.cancel",
				"elmetia.notification.community.createdreply",
				"elmetia.notification.community.deletedreply" };

		for (String notification : notificationTable) {
			NotificationCenter.addObserver(this, notification);
		}

		setNavigationContentManager(PanelManager.getTabHost());
	}

	/**
	 * With nothing cached yet, this does nothing and the list stays as it is.
	 */
	private void reloadCachedPage() {
		if (latestPage != null) {
			showPage(latestPage);
		}
	}

	/**
	 * Casts each entry to ListEntry and wraps its payload: TopicDetail becomes a TopicItem and
	 * Reply becomes a ReplyItem that also gets its index in the input. Any other payload is
	 * skipped, so the output can be shorter; for example [topic, reply, other] gives [TopicItem,
	 * ReplyItem(1)]. A null input gives an empty list.
	 */
	private ArrayList<ListItem> convertToItems(ArrayList<BaseEntry> baseEntries) {
		int cnt = baseEntries == null ? 0 : baseEntries.size();
		ArrayList<ListItem> chatItems = new ArrayList<ListItem>();
		for (int i = 0; i < cnt; ++i) {
			ListEntry entry = (ListEntry) baseEntries.get(i);
			if (entry.entry instanceof TopicDetail) {
				chatItems.add(new TopicItem(TopicListPage.this,
						(TopicDetail) entry.entry));
			} else if (entry.entry instanceof Reply) {
				chatItems.add(new ReplyItem((Reply) entry.entry,
						TopicListPage.this, i));
			}

		}
		return chatItems;
	}

	/**
	 * Installs an adapter with no items, so the list has an adapter before the first response
	 * arrives.
	 */
	private void initTopicList(View rootView) {
		Activity activity = (Activity) getContext();
		{
			ListView listView = (ListView) rootView.findViewById(ResourceIds.topicList);
			ItemAdapter adp = new ItemAdapter(activity, listView, null);
			listView.setAdapter(adp);
		}
	}

	/**
	 * Always passes offset 0, so the cached page replaces whatever the list is showing.
	 */
	private void showPage(ContactsResponse page) {
		ArrayList<BaseEntry> table = page.getItems();
		ArrayList<ListItem> chatItems = convertToItems(table);
		applyItems(chatItems, 0);
	}

	/**
	 * from is the offset of the first new item. When isEmpty(from) holds, items is replaced and
	 * the list gets a new adapter. Otherwise each new item is attached to the existing adapter,
	 * appended to items, and the adapter is refreshed. The search header is added if the list has
	 * no header, or is made visible again, because createRootView hides it until data arrives.
	 */
	private void applyItems(ArrayList<ListItem> chatItems, int from) {
		isSearching = false;
		ListView contentListView = (ListView) getView().findViewById(
				ResourceIds.topicList);

		if (contentListView.getHeaderViewsCount() <= 0) {
			contentListView.addHeaderView(searchHeader, null, false);
		} else {
			searchHeader.setVisibility(View.VISIBLE);
		}

		if (contentListView != null) {
			if (isEmpty(from)) {
				items = chatItems;

				ItemAdapter adp = new ItemAdapter(getContext(), contentListView, items);
				contentListView.setAdapter(adp);
			} else {
				ItemAdapter adp = ItemAdapter.from(contentListView);
				int cnt = chatItems == null ? 0 : chatItems.size();
				for (int i = 0; i < cnt; ++i) {
					ListItem item = chatItems.get(i);
					item.attachAdapter(adp);
					items.add(item);
				}

				adp.refresh();
			}
		}
	}

	/**
	 * Shows the button with the search label, or hides it (GONE) and sets it back to the default
	 * label; it does nothing when the view is absent.
	 */
	private void showSearchButton(boolean visible) {
		Context context = getContext();
		TextView searchButton = (TextView) getView().findViewById(ResourceIds.searchButton);

		if (searchButton != null) {
			if (visible) {
				searchButton.setText(context.getString(StringIds.searchLabel));
				searchButton.setVisibility(View.VISIBLE);
			} else {
				searchButton.setText(context.getString(StringIds.searchDefaultLabel));
				searchButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets search mode first so that a later refreshContent repeats the search instead of
	 * browsing. Unlike applyItems, the second branch replaces the adapter's items instead of
	 * appending to them.
	 */
	private void showSearchResults(ArrayList<ListItem> searchResults, int from) {
		isSearching = true;

		ListView contentListView = (ListView) getView().findViewById(
				ResourceIds.topicList);

		if (isEmpty(from)) {
			ItemAdapter adp = new ItemAdapter(getContext(), contentListView,
					searchResults);
			contentListView.setAdapter(adp);
		} else {
			ItemAdapter adp = ItemAdapter.from(contentListView);
			adp.setItems(searchResults);
			adp.refresh();
		}
	}

	/**
	 * Sends the box's current text for the category, always asking for 20 results from offset 0,
	 * and tags the request through addRequestTag. The callback stops pull-refresh and loading in
	 * every case, but it only draws results or shows an error while isSearchPending is still set.
	 * Otherwise response stays null when it reaches updatePage.
	 */
	private void searchTopics(final int categoryId) {
		final long pageKey = getPageKey();
		EditText mySearchBar = (EditText) getView().findViewById(
				ResourceIds.searchInput);

		int pageSize = 20;
		final int from = 0;

		showLoading();

		String text = mySearchBar.getText().toString();
		addRequestTag(TopicApi.searchTopics(categoryId, text, from, pageSize, pageKey,
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest aRequest,
							boolean success, Object responseObj,
							Object errorInfoObj) {
						getPullRefreshView().stopRefreshing();
						hideLoading();

						ContactsResponse response = null;
						if (isSearchPending) {
							isSearchPending = false;

							if (success) {
								response = (ContactsResponse) responseObj;

								if (response != null) {
									// Keeps the display to one page of 20: for example, a total of
									// 35 is truncated to 20.
									if (response.getTotal() > 20) {
										response.truncate(20);
									}
									ArrayList<BaseEntry> table = response
											.getItems();
									if (table.size() == 0) {
										// An empty result still reaches showSearchResults, so the
										// list is cleared as well as the toast being shown.
										ToastUtil.showToast(StringIds.noSearchResults);
									}

									ArrayList<ListItem> searchResults = convertToItems(table);
									showSearchResults(searchResults, from);
								}
							} else {
								KTError error = (KTError) errorInfoObj;
								KTLog.d("YpTopicListPage",
										"postSearch failed, errorCode = "
												+ error.code);
								ToastUtil.showToast(error.description);
							}
						}

						// Called on every completion, with the failure flag and the same page size
						// of 20 that the request used.
						updatePage(response, !success, 20);
					}
				}));
	}

	private void bindSearchWatcher(View rootView) {
		EditText mySearchBar = (EditText) rootView.findViewById(ResourceIds.searchInput);

		// onDestroy removes this listener again.
		mySearchBar.addTextChangedListener(this);

	}

	/**
	 * Typing never sends a request; only the search button does. Empty text hides the clear icon
	 * and the search button, drops search state, redraws the cached browse page and clears focus.
	 * Non-empty text shows the clear icon, cancels any pending search so its reply is not drawn,
	 * and shows the search button.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (isDestroyed()) {
			return;
		}

		ImageView cancelIcon = (ImageView) getView().findViewById(
				ResourceIds.clearSearchIcon);
		if (s.toString().length() == 0) {
			cancelIcon.setVisibility(View.INVISIBLE);
			getView().findViewById(ResourceIds.searchButton)
					.setVisibility(View.GONE);
			resetAndReloadCached();
			ObserverRegistry.clearFocus(getView());
		} else {
			cancelIcon.setVisibility(View.VISIBLE);
			isSearchPending = false;
			isSearching = false;
			showSearchButton(true);
		}
	}

	@Override
	protected View createRootView(Context context) {
		View view = super.createRootView(context);
		// The header is inflated with the Activity returned by AppContext rather than with the
		// context passed in.
		searchHeader = (ViewGroup) ((Activity)AppContext.getContext()).getLayoutInflater().inflate(LayoutIds.topicListHeader, null);
		searchHeader.findViewById(ResourceIds.searchButton)
		.setVisibility(View.GONE);
		bindSearchWatcher(searchHeader);
		ListView contentListView = (ListView) view
				.findViewById(ResourceIds.topicList);
		PageUtils.clearFocusOnScroll(contentListView);
		// Added as a non-selectable header and then hidden, so it stays invisible until applyItems
		// shows it with the first browse data.
		contentListView.addHeaderView(searchHeader, null, false);
		searchHeader.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.topicListPage;
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.topicList, };
	}

	/**
	 * The click is logged every time, but a reload happens only when the id changes; choosing 3
	 * while 3 is current just logs.
	 */
	void onCategorySelected(int categoryId, String categoryName) {
		if (isDestroyed()) {
			return;
		}

		Analytics.logEvent(getContext(),
				"elmetia_community_topic_category_click",null);

		if (TopicListPage.categoryId != categoryId) {
			TopicListPage.categoryId = categoryId;
			resetAndReload();
		}
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		ListView listView = (ListView) view.findViewById(ResourceIds.topicList);

		initTopicList(view);
		bindAdapter(listView);

		// Captured here so that the search button can reuse and reset the same PageInfo.
		searchHelper = getPageInfo();

		isSearchPending = false;

		showLoading();

		refreshContent();
	}

	/**
	 * In search mode this marks the search as pending, so that its reply gets drawn, and repeats
	 * it. Otherwise it loads the next browse page.
	 */
	@Override
	protected void refreshContent() {
		if (isSearching) {
			isSearchPending = true;
			searchTopics(categoryId);
		} else {
			loadMoreTopics(categoryId);
		}
	}

	/**
	 * Adds the pager's load-more view (not the search header) as a list footer, which
	 * hideLoadMoreFooter removes once the last page has loaded; true tells that it is shown.
	 */
	@Override
	protected boolean showLoadMoreFooter() {
		View footer = this.getLoadMoreFooter();
		((ListView)getView().findViewById(ResourceIds.topicList)).addFooterView(footer);
		return true;
	}
	
	/**
	 * Removes the same load-more view that showLoadMoreFooter added.
	 */
	@Override
	protected boolean hideLoadMoreFooter() {
		((ListView)getView().findViewById(ResourceIds.topicList)).removeFooterView(getLoadMoreFooter());
		return true;
	}

	/**
	 * Each view is null-checked. loadMoreTopics uses this to lock the search controls while a
	 * browse request runs.
	 */
	private void setSearchEnabled(boolean enabled) {
		EditText mySearchBar = (EditText) getView().findViewById(
				ResourceIds.searchInput);

		if (mySearchBar != null) {
			mySearchBar.setEnabled(enabled);
		}

		TextView searchButton = (TextView) getView().findViewById(ResourceIds.searchButton);
		if (searchButton != null) {
			searchButton.setEnabled(enabled);
		}

		ImageView cancelIcon = (ImageView) getView().findViewById(
				ResourceIds.clearSearchIcon);
		if (cancelIcon != null) {
			cancelIcon.setEnabled(enabled);
		}
	}

	private void loadMoreTopics(final int categoryId) {
		Context context = getContext();

		setSearchEnabled(false);

		// The next page starts after the items already shown; for example, with 30 items shown the
		// request asks for 15 items from offset 30.
		final int from = getItemCount();
		int pageSize = 15;

		// The "more" event is logged only for pages after the first.
		if (from > 0 && items != null && !items.isEmpty()) {
			Analytics.logEvent(
					context, "elmetia_community_topic_more", null);
		}

		addRequestTag(TopicApi.listTopics(categoryId, from, pageSize, getPageKey(),
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest aRequest,
							boolean success, Object responseObj,
							Object errorInfoObj) {
						getPullRefreshView().stopRefreshing();
						// Search is unlocked on success and on failure alike.
						setSearchEnabled(true);

						ContactsResponse response = null;

						hideLoading();

						if (success) {
							response = (ContactsResponse) responseObj;
							// Cached so clearing the search box can redraw without a request; a
							// later page joins the ones before it. A null response also clears the
							// cache.
							if (from > 0 && latestPage != null && response != null) {
								latestPage.getItems().addAll(response.getItems());
							} else {
								latestPage = response;
							}

							if (response != null) {
								ArrayList<BaseEntry> table = response
										.getItems();

								ArrayList<ListItem> chatItems = convertToItems(table);

								applyItems(chatItems, from);
							}
						} else {
							KTError error = (KTError) errorInfoObj;
							KTLog.d("YpTopicListPage",
									"postRequestTopicData failed, errorCode = "
											+ error.code);
							ToastUtil.showToast(error.description);
						}

						// Page size 15 matches the request; a failure passes a null response.
						updatePage(response, !success, 15);
					}
				}));
	}

	private void showCategoryPicker() {
		// When login is required this returns at once and shows no menu.
		if (!PageUtils.requireLogin(this)) {
			return;
		}

		ObserverRegistry.clearFocus(getView());

		ArrayList<Config.Category> categories = Config.categories;
		Context context = getContext();
		PageUtils.showPopupMenu(context,
				context.getString(StringIds.chooseCategoryTitle), categories, 0,
				getView(), new MenuCallback() {
					@Override
					public String getItemTitle(Object object) {
						Category category = (Category) object;
						return category.name;
					}

					@Override
					public void onDismissed() {
						// Dismissing the menu resets PublishSource.
						PublishSource.reset();
					}

					@Override
					public void onItemSelected(int index, Object object) {
						Category category = (Category) object;
						Intent intent = new Intent();
						// The publish page receives the chosen id under "category-id", a different
						// key from the "category_id" this page reads.
						intent.putExtra(
								"category-id",
								category.id);
						TopicPublishPage page = new TopicPublishPage(getContext(),
								intent, null);
						pushControllerInHorizontal(getContext(), page);
					}
				});
	}

	@Override
	public void handleNotification(KTNotification notification) {
		// A finished login needs no reload. Topic and reply changes are passed on through
		// reload.
		if ("com.elmetia.notification.account.loginorregister.finish".equals(notification.name)) {
			// nothing to reload after login
		} else if ((notification.matches("elmetia.notification.community.deletedtopic"))
				|| (notification.matches("elmetia.notification.community.createdtopic"))
				|| (notification.matches("elmetia.notification.community.deletedreply"))
				|| (notification.matches("elmetia.notification.community.createdreply"))) {
			reload();
		} else if (notification.matches("com.elmetia.notification.account.login.cancel")) {
			// A cancelled login resets PublishSource only when it reports a picker or path source,
			// the same two states that make showPickerIfAllowed open the picker.
			if (PublishSource.isPickerSource() || PublishSource.isPathSource()) {
				PublishSource.reset();
			}
		}
	}

	/**
	 * Reached from pickerHandler after each resume.
	 */
	private void showPickerIfAllowed() {
		if (!this.isDestroyed() && (PublishSource.isPickerSource() || PublishSource.isPathSource())) {
			showCategoryPicker();
		}
	}

	/**
	 * Action 0 pushes a model page for userData. Action 1 opens TopicDetailPage with userData as
	 * "model" and logs a click. Actions 2 and 1001 treat userData as an image URL string. Any
	 * other action is ignored.
	 */
	@Override
	public void onAction(ListItem item, int action, Object userData) {
		switch (action) {
		case 0: {
			PageUtils.pushModelPage(this, userData);
			break;
		}
		case 1: {

			Intent intent = new Intent();
			intent.putExtra("from_topic_list", true);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", userData);

			TopicDetailPage topic = new TopicDetailPage(getContext(), intent, params);
			pushControllerInHorizontal(getContext(), topic);

			Analytics.logEvent(AppContext.getContext(),
					"elmetia_community_topic_detail_click", null);
			break;
		}
		case 2:
		case 1001: {
			String imageURL = (String) userData;
			PageUtils.showImageDataDialog(null, null, imageURL);
			break;
		}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.publishButton) {
			showCategoryPicker();
		} else if (id == ResourceIds.clearSearchIcon) {
			EditText mySearchBar = (EditText) getView().findViewById(
					ResourceIds.searchInput);
			// Emptying the text triggers afterTextChanged, which restores the cached browse list.
			mySearchBar.setText("");
			ObserverRegistry.clearFocus(getView());
		} else if (id == ResourceIds.searchButton) {
			isSearchPending = true;
			showSearchButton(false);

			// Resetting first makes each search from the button start from the beginning of the
			// results.
			searchHelper.reset();

			getPager().setPageInfo(searchHelper);
			searchTopics(categoryId);
		}
	}

	/**
	 * The text watcher is detached and references are dropped before the base class tears down.
	 */
	@Override
	public void onDestroy(Context context) {
		EditText mySearchBar = (EditText) getView().findViewById(
				ResourceIds.searchInput);
		ObserverRegistry.clearFocus(mySearchBar);
		mySearchBar.removeTextChangedListener(this);

		items = null;
		searchHelper = null;
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		ObserverRegistry.clearFocus(getView());
		super.onPause(context);
	}

	@Override
	public void onRefresh() {
		KTLog.v("YpTopicListPage", "TopicList refresh...");
		super.onRefresh();
		// Pull-to-refresh reloads whatever mode is active and then clears focus.
		reload();
		ObserverRegistry.clearFocus(getView());
	}

	/**
	 * Leaves search mode, hides the search button and resets the pager's page info, so that reload
	 * fetches from the first page over the network.
	 */
	private void resetAndReload() {
		isSearchPending = false;
		isSearching = false;

		if (isSearchPending) {
			this.getPullRefreshView().stopRefreshing();
		}

		showSearchButton(false);

		if (getPager() != null) {
			getPager().getPageInfo().reset();
		}

		reload();
	}

	/**
	 * Does the same as resetAndReload, but redraws latestPage instead of sending a request.
	 */
	private void resetAndReloadCached() {
		isSearchPending = false;
		isSearching = false;

		if (isSearchPending) {
			this.getPullRefreshView().stopRefreshing();
		}

		showSearchButton(false);

		if (getPager() != null) {
			getPager().getPageInfo().reset();
		}

		reloadCachedPage();
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The picker check is delayed by 300 ms after each resume.
		pickerHandler.sendEmptyMessageDelayed(0, 300);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * These ids are the views whose clicks are routed to onClick.
	 */
	@Override
	public int[] viewsHasClickEvent() {

		return new int[] { ResourceIds.publishButton, ResourceIds.headerActionButton, ResourceIds.clearSearchIcon,
				ResourceIds.searchButton, };
	}
}
