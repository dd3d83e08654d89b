/*
 * Shows a grid of users loaded as one page from offset 0. On wide layouts it also shows a second
 * grid of popular users. onViewCreated sizes the main grid and hides the liked section on narrow
 * layouts, then calls refreshContent, which starts both network requests. Each response callback
 * returns early once the page is destroyed. Taps on grid items come back through onAction and open
 * that user's profile. Two liked-content notifications reload the popular grid on wide layouts.
 */
package com.elmetia.addfriends;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chatview.LikedGridItem;
import com.elmetia.chatview.LikedItem;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.tools.Tools;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获赞会员
 */
public class LikedItemsPage extends PagedController implements ActionListener {
	/**
	 * Popular-users grid, looked up in refreshContent only when CoreConfig.isWideLayout is true,
	 * so on narrow layouts it stays null.
	 */
	private GridView likesGrid;
	/**
	 * Reset to 0 by every refreshContent before the request is sent.
	 */
	private int offset;
	private GridView mainGrid;
	/**
	 * Chosen once in onViewCreated: 7 in landscape, 5 otherwise.
	 */
	private int columnCount;

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.likedMore, };
	}

	public LikedItemsPage(Context context, Intent intent) {
		super(context, intent);
		setNavigationContentManager(PanelManager.getTabHost());

		// Both names are matched again in handleNotification, which reloads the popular grid.
		NotificationCenter.addObserver(this, "elmetia.notification.community.likedreply");
		NotificationCenter.addObserver(this, "elmetia.notification.community.likedtopic");
	}

	private void showItems(ArrayList<BaseEntry> entries) {
		// A null or empty list leaves likedItems null, so the adapter is built with null items.
		int size = (entries == null ? 0 : entries.size());
		ArrayList<ListItem> likedItems = null;

		if (size > 0) {
			likedItems = new ArrayList<ListItem>();
			for (int i = 0; i < size; i++) {
				UserModel model = (UserModel) entries.get(i);
				// Each item gets its position, so the third user gets index 2.
				likedItems.add(new LikedItem(this, model, i));
			}
		}

		// The popular grid is set to 5 columns in every orientation, unlike mainGrid, whose count
		// depends on orientation.
		likesGrid.setNumColumns(5);

		ItemAdapter gridAdapter = new ItemAdapter(getContext(), likesGrid, likedItems);
		likesGrid.setAdapter(gridAdapter);
	}

	private void appendItems(ArrayList<BaseEntry> entries, int from, int total) {
		int size = (entries == null ? 0 : entries.size());
		ArrayList<ListItem> items = null;

		if (size > 0) {
			items = new ArrayList<ListItem>();
			for (int i = 0; i < size; i++) {
				UserModel model = (UserModel) entries.get(i);
				items.add(new LikedGridItem(this, model));
			}
		}

		// The caller passes its page limit as from. When isEmpty(from) is false, the adapter
		// already on mainGrid is reused and its items are replaced; otherwise a new adapter is
		// bound. The cast requires that adapter to be an ItemAdapter.
		if (!isEmpty(from)) {
			ItemAdapter gridAdapter = (ItemAdapter) mainGrid.getAdapter();
			gridAdapter.setItems(items);
			gridAdapter.refresh();
		} else {
			ItemAdapter gridAdapter = new ItemAdapter(getContext(), mainGrid, items);
			mainGrid.setAdapter(gridAdapter);
		}
	}

	private void loadLikedItems() {
		// If the grid already has child views the method returns before any request, so a filled
		// popular grid is not fetched again, even when a notification asks for it.
		if (likesGrid != null) {
			PageUtils.clearChildFocus(likesGrid);
			if (likesGrid.getChildCount() > 0) {
				return;
			}
		}

		showLoading();

		KTNetRequestListener listener = new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean result, Object resObj, Object error) {
				// A response that arrives after destruction is dropped before any view is touched.
				if (isDestroyed()) {
					return;
				}

				hideLoading();
				if (result) {
					ContactsResponse pagination = (ContactsResponse) resObj;
					if (pagination != null) {
						ArrayList<BaseEntry> entries = pagination.getItems();
						showItems(entries);
					}
				} else {
					PageUtils.showErrorToast(error);
				}
			}
		};
		addRequestTag(TopicApi.listPopularUsers(listener));
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.likedItemsPage;
	}

	@Override
	protected void onViewCreated(Context context, View rootView) {
		super.onViewCreated(context, rootView);

		mainGrid = (GridView) rootView.findViewById(ResourceIds.mainGrid);

		// The orientation is read from the app context's resources only here. For example,
		// landscape at creation gives 7 columns until the view is created again.
		if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnCount = 7;
		} else {
			columnCount = 5;
		}

		mainGrid.setNumColumns(columnCount);

		bindAdapter(mainGrid);

		// On narrow layouts the liked section is hidden and the grid container's bottom margin
		// becomes 6 pixels. The cast requires the container's parent to be a FrameLayout.
		if (!CoreConfig.isWideLayout) {
			rootView.findViewById(ResourceIds.likedSection).setVisibility(View.GONE);

			View header = rootView.findViewById(ResourceIds.gridContainer);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) header.getLayoutParams();
			layoutParams.bottomMargin = 6;
			header.setLayoutParams(layoutParams);
		}

		// Loading starts only after mainGrid is found, sized and bound, because the response
		// handler writes into it.
		refreshContent();
	}

	@Override
	protected void updatePage(ContactsResponse pagination, boolean error,
			int offset) {
		super.updatePage(pagination, error, offset);

		// The loading indicator is hidden after the base class has processed the page result.
		hideLoading();
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.mainGrid, ResourceIds.likedGrid, };
	}

	@Override
	protected void refreshContent() {
		if (CoreConfig.isWideLayout) {
			likesGrid = (GridView) getView().findViewById(ResourceIds.likedGrid);
			loadLikedItems();
		}

		// Always loads from offset 0, and showLoadMoreFooter is false, so only a single page is ever
		// shown.
		final int limit = getItemCount();
		// The request size is getItemCount(), and the offset passed below is this 0.
		offset = 0;

		KTNetRequestListener listener = new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean result, Object resObj, Object error) {
				if (isDestroyed()) {
					return;
				}

				// Pull-to-refresh is stopped on success and on failure alike, before the result is
				// checked.
				getPullRefreshView().stopRefreshing();

				ContactsResponse pagination = null;

				if (result) {
					pagination = (ContactsResponse) resObj;
					if (pagination != null) {
						ArrayList<BaseEntry> entries = pagination.getItems();
						appendItems(entries, limit, pagination.getTotal());

						if (isEmpty(limit)) {
						}
					}
				} else {
					PageUtils.showErrorToast(error);
				}

				// Called on failure too, with null pagination and the error flag set. The one page
				// holds the whole list, so it is the last.
				updatePage(pagination, !result, Integer.MAX_VALUE);
			}
		};
		addRequestTag(TopicApi.listUsersDefault(
				limit, offset, getPageKey(), listener));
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
	protected void onBeforeRefresh() {
		super.onBeforeRefresh();
	}

	@Override
	protected void handleNotification(KTNotification notification) {
		super.handleNotification(notification);
		// Limited to wide layouts, because likesGrid exists only there.
		if (CoreConfig.isWideLayout && (notification.matches("elmetia.notification.community.likedreply")
				|| notification.matches("elmetia.notification.community.likedtopic"))) {
			loadLikedItems();
		}
	}

	@Override
	public void onAction(ListItem fromItem, int action, Object obj) {
		// obj is cast before the switch, so every caller must pass a UserModel or null, whatever
		// the action.
		UserModel model = (UserModel) obj;
		switch (action) {
		case 0:
		case 1:
			// Repeated taps that Tools.isFastClick reports as too fast are ignored, so only one
			// profile page is pushed.
			if (!Tools.isFastClick()) {
				HashMap<String, Object> pendingData = new HashMap<String, Object>();
				// The profile page receives the tapped user under the "model" key of its pending
				// data.
				pendingData.put("model", model);
				UserProfileController profPage = new UserProfileController(
						getContext(), null, pendingData);
				pushControllerInHorizontal(getContext(), profPage);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onDestroy(Context context) {
		// Adapters are detached and grid references dropped before super.onDestroy. likesGrid is
		// touched only on wide layouts, where it was assigned.
		if (mainGrid != null) {
			mainGrid.setAdapter(null);
			mainGrid = null;
		}

		if (CoreConfig.isWideLayout) {
			if (likesGrid != null) {
				likesGrid.setAdapter(null);
				likesGrid = null;
			}
		}
		super.onDestroy(context);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// reload() runs after the base refresh handling completes.
		reload();
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
}
