/*
 * Shows the friends' activity feed as a paged list. onViewCreated finds the list and empty views,
 * installs an empty adapter, then calls refreshContent, which runs loadTopics. toTopicItems turns
 * each response into FriendActivityItem rows, and showTopics either replaces the rows for the
 * first page or appends them for later pages. updatePage passes every result, success or not, back
 * to the PagedController base, and the two footer overrides add and remove the load-more footer.
 * Row taps come back through onAction, which opens a user profile or a topic detail page.
 */
package com.elmetia.addfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.chatview.FriendActivityItem;
import com.elmetia.community.topic.TopicDetailPage;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.u.pagination.FriendsActionPagination;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.ActionItem;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.TopicDetail;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * 帖子列表的controller
 * 
 */
public class TopicListController extends PagedController implements ActionListener
{
	/**
	 * Rows currently in the list. The first page replaces it and later pages append to it, so its
	 * size is the cursor for the next fetch.
	 */
	private ArrayList<ListItem> topics;
	/**
	 * Checked by onRefresh: while it is false, a pull to refresh calls reload(), otherwise it only
	 * stops the spinner.
	 */
	private boolean needReload;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Rows requested per fetch.
	 */
	private final int pageSize = 30;

	public TopicListController(Context context, Intent intent, HashMap<String, Object> viewData)
	{
		super(context, intent, viewData);
		NotificationCenter.addObserver(this, "elmetia.notification.account.loginstatuschanged");
		setNavigationContentManager(PanelManager.getTabHost());
	}

	/**
	 * 将动态数据转换为列表项，并根据数量显示或隐藏空视图
	 * 
	 * @param topicItems 动态数据
	 * @return 列表项
	 */
	private ArrayList<ListItem> toTopicItems(ArrayList<BaseEntry> topicItems)
	{
		// A null list counts as empty: the empty view shows and an empty row list is returned.
		int length = topicItems == null ? 0 : topicItems.size();
		if (length > 0)
		{
			emptyView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		ArrayList<ListItem> listItems = new ArrayList<ListItem>();
		for (int i = 0; i < length; i++)
		{
			// Each entry is cast to ActionItem, so the response must hold only action items.
			ActionItem actionItem = (ActionItem) topicItems.get(i);
			FriendActivityItem topicItem = new FriendActivityItem(this, actionItem);
			listItems.add(topicItem);
		}
		return listItems;
	}

	private void setEmptyAdapter(View view)
	{
		// 先挂上一个临时的头部视图再设置adapter，之后移除
		Activity activity = (Activity) getContext();
		ItemAdapter adapter = new ItemAdapter(activity, listView, null);
		View header = new View(AppContext.getContext());
		// The header is added before the first setAdapter and removed after it, and then the same
		// adapter is set again with no header. The list holds this empty adapter until showTopics
		// installs one with rows.
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		listView.removeHeaderView(header);
		listView.setAdapter(adapter);
	}

	private void showTopics(ArrayList<ListItem> newTopics, int page)
	{
		// Cleared on every successful page, so a later pull to refresh reloads through
		// reload() again.
		this.needReload = false;
		if (listView != null)
		{
			// On the first page, the fetched rows become the list and a new adapter is built on
			// them.
			if (isEmpty(page))
			{
				topics = newTopics;
				ItemAdapter adapter = new ItemAdapter(getContext(), listView, topics);
				listView.setAdapter(adapter);
			}
			else
			{
				// On later pages, each row is attached to the existing adapter and appended to
				// topics, the list that adapter was built on. One refresh then redraws the list.
				ItemAdapter adapter = ItemAdapter.from(listView);
				int len = newTopics == null ? 0 : newTopics.size();
				for (int i = 0; i < len; i += 1)
				{
					ListItem item = newTopics.get(i);
					item.attachAdapter(adapter);
					topics.add(item);
				}
				adapter.refresh();
			}
		}
	}

	/**
	 * 加载主帖信息
	 */
	private void loadTopics()
	{
		final Activity activity = (Activity) getContext();
		// No item counted by the pager means the first page; a later page starts after the rows
		// shown.
		final int page = getItemCount();
		// For example, with 30 rows shown the next call asks for 30 rows from cursor 30. The first
		// page starts at cursor 0.
		int cursor = isEmpty(page) ? 0 : topics.size();
		if (page > 0 && topics != null && !topics.isEmpty())
		{
			// The load-more event is logged only for a later page while rows are already shown.
			Analytics.logEvent(activity, "elmetia_community_topic_more", null);
		}
		int request = FriendApi.fetchActions(cursor, pageSize, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseModel, Object arg)
			{
				// The pull spinner and loading indicator are stopped before anything else, so they
				// also end on failure.
				getPullRefreshView().stopRefreshing();
				hideLoading();
				FriendsActionPagination pagination = null;
				if (success)
				{
					pagination = (FriendsActionPagination) responseModel;
					if (pagination != null)
					{
						ArrayList<BaseEntry> actionList = pagination.getItems();
						ArrayList<ListItem> actionItems = toTopicItems(actionList);
						showTopics(actionItems, page);
					}
				}
				else
				{
					KTError error = (KTError) arg;
					// On failure, arg is cast to KTError and its description is shown as a toast.
					// The rows already shown stay in the list.
					ToastUtil.showToast(error.description);
				}
				boolean hasError = !success;
				// Runs even on failure or a null pagination, so the pager can update its state.
				updatePage(pagination, hasError, pageSize);
			}
		});
		addRequestTag(request);
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutIds.friendActionList;
	}

	@Override
	protected void onViewCreated(Context context, View anchor)
	{
		super.onViewCreated(context, anchor);
		// Views are looked up before refreshContent, because toTopicItems and showTopics use
		// emptyView and listView when the response arrives.
		listView = (ListView) anchor.findViewById(ResourceIds.actionList);
		emptyView = (TextView) anchor.findViewById(ResourceIds.emptyText);
		setEmptyAdapter(anchor);
		bindAdapter(listView);
		showLoading();
		refreshContent();
	}

	@Override
	public int[] adapterViewIds()
	{
		return new int[] { ResourceIds.actionList };
	}

	@Override
	protected void refreshContent()
	{
		loadTopics();
	}

	@Override
	protected boolean showLoadMoreFooter()
	{
		// Adds the base class's load-more footer below the rows and reports it as shown.
		listView.addFooterView(getLoadMoreFooter());
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter()
	{
		listView.removeFooterView(getLoadMoreFooter());
		return true;
	}

	// //////////////////////////////////////////////////////////////
	// ActionListener
	// //////////////////////////////////////////////////////////////

	@Override
	public void onAction(ListItem aItem, int actionId, Object data)
	{
		switch (actionId)
		{
		// Action 0: data is the user's UserModel, passed as the model of a new profile page.
		case 0:
		{
			UserModel userInfo = (UserModel) data;
			HashMap<String, Object> controllerView = new HashMap<String, Object>();
			controllerView.put("model", userInfo);
			Context context = getContext();
			UserProfileController userPage = new UserProfileController(context, null, controllerView);
			pushControllerInHorizontal(context, userPage);
		}
			break;

		// Action 1: data is a TopicDetail. A null topic opens nothing and logs no click event.
		case 1:
		{

			TopicDetail topic = (TopicDetail) data;
			if (data != null)
			{
				HashMap<String, Object> controllerView = new HashMap<String, Object>();
				controllerView.put("model", topic);
				Context context = AppContext.getContext();
				TopicDetailPage topicPage = new TopicDetailPage(context, null, controllerView);
				pushControllerInHorizontal(getContext(), topicPage);
				Analytics.logEvent(AppContext.getContext(), "elmetia_community_topic_detail_click", null);
			}
		}
			break;
		default:
			break;
		}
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
	public void update(Observable observer, Object arg)
	{
		if (arg != null && arg instanceof KTNotification)
		{
			KTNotification notification = (KTNotification) arg;
			String name = notification.name;
			if ("elmetia.notification.account.loginstatuschanged".equals(name))
			{

			}

		}
	}

	@Override
	public void onResume(Context context)
	{
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context)
	{
		topics = null;
		super.onDestroy(context);
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();
		// While needReload is false, the base class's refresh is followed by reload(). Otherwise
		// only the pull spinner is stopped.
		if (!needReload)
		{
			reload();
		}
		else
		{
			getPullRefreshView().stopRefreshing();
		}
	}

}
