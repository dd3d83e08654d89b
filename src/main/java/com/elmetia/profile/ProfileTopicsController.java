/*
 * Shows a paged list of the topics a user follows, fetched ten at a time through
 * TopicApi.listTopicFollowsDefault for the user in the "model" view parameter. onViewCreated
 * installs a placeholder adapter, binds the list to the paging base and loads the first page.
 * onRefresh resets paging before loading, while refreshContent continues from the current
 * position. Each response goes through buildTopicItems into showTopics, which replaces the adapter
 * for a first page and appends otherwise. On the viewer's own profile a last query time is kept in
 * preferences and handed to every TopicItem, and a deleted-topic notification reloads the list.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.chatview.TopicItem;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.community.topic.TopicDetailPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserLastReply;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileTopicsController extends PagedController implements ActionListener {

	private UserModel model;
	private ListView listView;
	private boolean isMyProfile;

	/**
	 * Only cleared in onDestroy; the loaded rows live in the list adapter, not here.
	 */
	ArrayList<ListItem> topics;

	public ProfileTopicsController(Context context, Intent initParams, HashMap<String, Object> viewParams) {
		super(context, initParams);
		model = (UserModel) viewParams.get("model");
		// An absent extra counts as another user's profile, which skips the stored query time and
		// uses the other empty-list text.
		isMyProfile = initParams.getBooleanExtra("is_myprofile", false);
		// Registered here so that a topic deleted anywhere reaches handleNotification and reloads
		// this list.
		NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
	}

	private void loadTopics() {
		// Both values are captured before the request, so the callback works with the offset this
		// page was asked for even if paging moves before the response arrives.
		final int requestCount = getItemCount();
		final long timeStamp = getPageKey();
		showLoading();
		// Passes the current item count and a page size of 10, the same 10 later given to
		// updatePage; the returned id is handed to addRequestTag below.
		int requestId = TopicApi.listTopicFollowsDefault(model.userId, requestCount, 10, timeStamp, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				hideLoading();

				ContactsResponse response = null;
				if (success) {
					response = (ContactsResponse) result;
					ArrayList<BaseEntry> usertopics = response.getItems();
					// Rows are built before the new query time is saved, so each TopicItem gets
					// the time stored by the previous load, or 0 on the first visit because
					// getLong defaults to 0.
					showTopics(buildTopicItems(usertopics), requestCount);
					if (isMyProfile) {
						SharedPreferences.Editor editor = PrefsUtil.getEditor(getContext());
						// The key is the fixed prefix plus model.userId; for user 42 it is
						// "kt_query_user_topics42".
						editor.putLong("kt_query_user_topics" + model.userId, response.queryTime);
						PrefsUtil.commit(editor);
					}
					if (isEmpty(requestCount)) {
					}
				} else {
					PageUtils.showErrorToast(error);
				}

				// Runs on failure too, with a null response and the error flag set, so the paging
				// state hears about every outcome.
				updatePage(response,!success,10);
				getPullRefreshView().stopRefreshing();
			}
		});

		addRequestTag(requestId);
	}

	private ArrayList<ListItem> buildTopicItems(ArrayList<BaseEntry> topics) {
		// A null list counts as zero entries, and showTopics turns an empty first page into the
		// empty-state text.
		int count = topics == null ? 0 : topics.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		long lastQueryTime = 0;

		if (isMyProfile) {
			// Read under the logged-in user's id, while loadTopics writes under model.userId;
			// other profiles keep 0.
			lastQueryTime = PrefsUtil.getPreferences(getContext()).getLong("kt_query_user_topics" + LoginManager.getCurrentUser().userId, 0);
		}

		for (int i = 0; i < count; i++) {
			// Each entry is cast to UserLastReply, and this controller, an ActionListener, is
			// passed in so item actions arrive at onAction.
			items.add(new TopicItem((UserLastReply) topics.get(i), this, lastQueryTime, isMyProfile));
		}

		return items;
	}

	private void showTopics(ArrayList<ListItem> items, int offset) {
		// isEmpty(offset) separates a first page, which rebuilds the adapter, from a later page,
		// which appends to the adapter already on the list.
		if (isEmpty(offset)) {
			int emptyStrId = isMyProfile ? (StringIds.myTopicsEmpty) : (StringIds.userTopicsEmpty);

			// With no rows the empty text is shown and the old adapter is cleared, yet a fresh
			// empty adapter still replaces it below.
			if (items == null || items.size() == 0) {
				TextView emptyView = ((TextView) getView().findViewById(ResourceIds.emptyText));
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(emptyStrId);

				ItemAdapter adapter = ItemAdapter.from(listView);
				if (adapter != null) {
					adapter.clearItems();
					adapter.refresh();
				}
			} else {
				getView().findViewById(ResourceIds.emptyText).setVisibility(View.GONE);
			}

			// Reached in both first-page cases, so a first page replaces whatever adapter the list
			// held, including the placeholder from setEmptyAdapter.
			ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
			listView.setAdapter(adapter);
		} else {
			// Appending relies on an adapter already being bound, which setEmptyAdapter provides
			// before the first request.
			ItemAdapter adapter = ItemAdapter.from(listView);
			adapter.addItems(items);
			adapter.refresh();
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.profileTopics;
	}

	@Override
	protected View createHeaderView(Context context) {
		NavConfig config = new NavConfig();
		config.backHorizontal = true;
		if (isMyProfile) {
			config.title = AppContext.getContext().getString(StringIds.topicsTitle);
		} else {
			config.title = AppContext.getContext().getString(StringIds.topicsTitle);
		}
		return TabbarFactory.buildNavBar(AppContext.getContext(), this, config);
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		findViews();
		initListeners();
		setupContent();
	}

	private void findViews() {
		listView = (ListView) getView().findViewById(ResourceIds.listView);
	}

	private void initListeners() {
	}

	private void setupContent() {
		// The placeholder adapter exists before bindAdapter and before any response, and resetPage
		// runs before the first request so it starts at the beginning.
		setEmptyAdapter();
		bindAdapter(listView);
		resetPage();
		loadTopics();
	}

	private void setEmptyAdapter() {
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, null);
		listView.setAdapter(adapter);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDestroy(Context context) {
		listView = null;
		model = null;
		topics = null;
		// On the own profile, leaving also clears that ExperimentUtil status and raises the static
		// UserProfileController.needsRefresh flag.
		if (isMyProfile) {
			ExperimentUtil.setNewStatus(8, false);
			UserProfileController.needsRefresh = true;
		}
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onAction(ListItem item, int action, Object actionData) {
		switch (action) {
		// Action 1 opens the topic: actionData becomes the "model" parameter of a TopicDetailPage
		// pushed horizontally; every other action is ignored.
		case 1: {
			// push detail
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", actionData);
			TopicDetailPage controller = new TopicDetailPage(AppContext.getContext(), new Intent(), params);
			pushControllerInHorizontal(AppContext.getContext(), controller);
		}
			break;

		default:
			break;
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.listView };
	}

	@Override
	protected void refreshContent() {
		// No resetPage here, so the load continues from the current item count and page key.
		loadTopics();
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		return true;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh resets paging first, so the list restarts from its first page and
		// showTopics replaces the adapter.
		super.onRefresh();
		resetPage();
		loadTopics();
	}

	@Override
	protected boolean showLoadMoreFooter() {
		return true;
	}

	@Override
	protected void handleNotification(KTNotification notification) {

		// The same name registered in the constructor; reload comes from the paging base class.
		if (notification.matches("elmetia.notification.community.deletedtopic")) {
			reload();
		}
	}
}
