package com.elmetia.paging;

import android.widget.AbsListView;
import android.widget.AdapterView;

import com.elmetia.user.ContactsResponse;

/**
 * Pages a list: counts the items loaded so far, keeps the key of the first page, and asks its
 * callback for the next page when the list is scrolled to its end (or loadMore is called).
 */
public class Pager implements AbsListView.OnScrollListener {

	public interface Callback {
		/**
		 * Load the next page now.
		 */
		void onLoadMoreRequested();

		/**
		 * True once the last page has been loaded, false while more pages may follow.
		 */
		void onLoadStateChanged(boolean finished);
	}

	/**
	 * Where the paging stands: the number of items loaded and the key of the first page.
	 */
	public static class PageInfo {
		private int itemCount;

		private long pageKey;

		public int getItemCount() {
			return itemCount;
		}

		public long getPageKey() {
			return pageKey;
		}

		public void reset() {
			itemCount = 0;
			pageKey = 0;
		}
	}

	private AdapterView<?> adapterView;

	private Callback callback;

	private PageInfo pageInfo = new PageInfo();

	/**
	 * Starts true so the first loadMore runs.
	 */
	private boolean loadFinished = true;

	/**
	 * Off until setLoadMoreEnabled(true), so scrolling alone loads nothing before that.
	 */
	private boolean loadMoreEnabled;

	public Pager(AdapterView<?> adapterView, Callback callback) {
		this.adapterView = adapterView;
		this.callback = callback;
		if (adapterView instanceof AbsListView) {
			((AbsListView) adapterView).setOnScrollListener(this);
		}
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}

	public void setLoadFinished(boolean finished) {
		loadFinished = finished;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
	}

	/**
	 * Counts a loaded page; a page shorter than pageSize is the last one. A failed load (null)
	 * stops loading on scroll until the next page arrives.
	 */
	public void appendResult(ContactsResponse result, int pageSize) {
		// appendResult never sets loadFinished back; the owner calls setLoadFinished(true) before
		// the next loadMore can run.
		if (result == null) {
			loadMoreEnabled = false;
			return;
		}
		// The first page's queryTime is the key; later pages keep it until reset.
		if (pageInfo.itemCount == 0) {
			pageInfo.pageKey = result.queryTime;
		}
		pageInfo.itemCount += result.getItemCount();
		// With pageSize 20, 7 items end the list while 20 may have more. A full last page needs
		// one more empty load to finish.
		boolean finished = result.getItemCount() < pageSize;
		// &= can only turn it off; a page that is not the last never turns it on.
		loadMoreEnabled &= !finished;
		if (callback != null) {
			callback.onLoadStateChanged(finished);
		}
	}

	/**
	 * Asks for the next page, unless one is loading.
	 */
	public void loadMore() {
		if (loadFinished && callback != null) {
			loadFinished = false;
			callback.onLoadMoreRequested();
		}
	}

	public void release() {
		if (adapterView instanceof AbsListView) {
			((AbsListView) adapterView).setOnScrollListener(null);
		}
		adapterView = null;
		// After release, loadMore does nothing because callback is null.
		callback = null;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads when the last item is visible, e.g. 15 + 5 >= 20. An empty list never loads from
		// scrolling.
		if (loadMoreEnabled && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}
}
