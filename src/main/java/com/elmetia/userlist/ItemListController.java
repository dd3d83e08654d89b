/*
 * Loads store entries page by page from GameApi.getStoreContent and shows them as list rows.
 * onViewCreated binds the list to the paging base, sets a tap handler and starts the first load,
 * while pull-to-refresh calls reload. Each response passes through buildItems and showItems and is
 * then reported to updatePage. The first page replaces the adapter and keeps its list in items;
 * later pages attach each new row to the existing adapter and append it to that same list.
 */
package com.elmetia.userlist;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.chatview.GameListItem;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.GameItem;

import java.util.ArrayList;

/**
 * Shows the store content in pages of 15 and builds one GameListItem per entry.
 */
public class ItemListController extends PagedController {

	/**
	 * The list given to the adapter on the first page; later pages append to it, and onDestroy
	 * drops it.
	 */
	private ArrayList<ListItem> items;

	public ItemListController(Context context, Intent intent) {
		super(context, intent);
	}

	private ArrayList<ListItem> buildItems(ArrayList<BaseEntry> models) {
		int count = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (int i = 0; i < count; i++) {
			// Entries are cast to GameItem, and the tap handler reads the same GameItem back
			// through getData.
			GameItem model = (GameItem) models.get(i);
			items.add(new GameListItem(model));
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> items, int offset) {
		ListView listView = (ListView) getView().findViewById(ResourceIds.listView);

		if (isEmpty(offset)) {
			this.items = items;
			ItemAdapter adapter = new ItemAdapter(getContext(), listView, this.items);
			listView.setAdapter(adapter);
		} else {
			// append mode
			ItemAdapter adapter = ItemAdapter.from(listView);
			int count = items == null ? 0 : items.size();
			for (int i = 0; i < count; i++) {
				ListItem item = items.get(i);
				// Each appended row is attached to the current adapter before joining the list,
				// and one refresh follows the whole batch.
				item.attachAdapter(adapter);
				this.items.add(item);
			}
			adapter.refresh();
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.itemList;
	}

	@Override
	protected View createHeaderView(Context context) {
		NavConfig config = new NavConfig();
		config.backVertical = true;
		config.title = context.getString(StringIds.itemListTitle);
		return TabbarFactory.buildNavBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(ResourceIds.listView);
		bindAdapter(listView);
		// A tap opens the game's link, as the hot page's games row does.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition yields the ListItem row, whose data is the GameItem whose open
				// URL goes to ToastUtil.openUrl.
				ToastUtil.openUrl(((GameItem) ((ListItem) parent.getItemAtPosition(position)).getData()).getOpenUrl());
			}
		});
		showLoading();
		refreshContent();
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onBackPressed(Context context) {
		// Back leaves vertically, the direction named by the header's backVertical flag.
		backInVertical(context);
	}

	@Override
	public void onDestroy(Context context) {
		items = null;
		super.onDestroy(context);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		reload();
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.listView };
	}

	@Override
	protected void refreshContent() {
		// The current item count is the offset sent with the request.
		int requestId = GameApi.getStoreContent(getItemCount(), new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A response arriving after destruction is ignored before any view is touched.
				if (isDestroyed()) {
					return;
				}
				// Read before showItems adds anything, so isEmpty sees the count the request
				// started from unless another load landed first.
				final int offset = getItemCount();
				hideLoading();
				getPullRefreshView().stopRefreshing();

				ContactsResponse response = null;
				if (success) {
					response = (ContactsResponse) result;
					if (response != null) {
						ArrayList<BaseEntry> items = response.getItems();
						showItems(buildItems(items), offset);
					}
				} else {
					PageUtils.showErrorToast(error);
				}

				// Called on failure and on a null response too, so paging records every result.
				updatePage(response, !success, 15);
			}
		});
		addRequestTag(requestId);
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		return true;
	}

	@Override
	protected boolean showLoadMoreFooter() {
		return true;
	}
}
