package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.paging.Pager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.ContactsResponse;

import java.util.HashMap;

/**
 * Base for controllers that page through an AdapterView with a Pager; subclasses supply
 * refreshContent, showLoadMoreFooter and hideLoadMoreFooter, and must call bindAdapter before any
 * method that dereferences pager directly.
 */
abstract public class PagedController extends BaseController {
    protected Pager pager;
    protected boolean loadMoreFooterShown;
    private View loadMoreFooter;

    public PagedController(Context context, Intent intent) {
        super(context, intent);
    }

    public PagedController(Context context, Intent intent, HashMap<String, Object> info) {
        super(context, intent, info);
    }

    protected void bindAdapter(AdapterView adapterView) {
        // Replaces any earlier pager without releasing it, so call this once per adapter view.
        pager = new Pager(adapterView, new Pager.Callback() {
            @Override
            public void onLoadMoreRequested() {
                PagedController.this.loadNextPage();
            }

            @Override
            public void onLoadStateChanged(boolean finished) {
                // loadMoreFooterShown is cleared only when hideLoadMoreFooter reports success; a
                // false return keeps it set for the next finished load.
                if (finished) {
                    if (loadMoreFooterShown) {
                        if (hideLoadMoreFooter()) {
                            loadMoreFooterShown = false;
                        }
                    }
                } else {
                    // Set only while more pages may follow, and only when the subclass shows a
                    // footer.
                    if (!loadMoreFooterShown && showLoadMoreFooter()) {
                        loadMoreFooterShown = true;
                    }
                }
            }
        });
    }

    /**
     * Marks the load finished first, then adjusts the footer hint before the result is appended,
     * so the hint reflects the count before this page is added.
     */
    protected void updatePage(ContactsResponse result, boolean clearRecords, int total) {
        if (pager != null) {
            pager.setLoadFinished(true);
        }
        if (clearRecords) {
            hideLoadingHint();
        } else {
            // getItemCount is read before appendResult, so on the first page this is usually 0 and
            // the loading hint shows.
            if (this.isEmpty(this.getItemCount())) {
                showLoadingHint();
            }
            if (pager != null) {
                // Always true here because this branch runs only when clearRecords is false.
                pager.setLoadMoreEnabled(!clearRecords);
            }
        }
        if (pager != null) {
            pager.appendResult(result, total);
        }
    }

    /**
     * Treats negative counts as empty too, so 0 and -1 both return true.
     */
    protected boolean isEmpty(int len) {
        return len <= 0;
    }

    abstract protected void refreshContent();

    /**
     * Throws NullPointerException if bindAdapter was never called or after onDestroy, as does
     * getPageInfo.
     */
    public void changePageInfo(Pager.PageInfo pi) {
        pager.setPageInfo(pi);
    }

    abstract protected boolean showLoadMoreFooter();

    abstract protected boolean hideLoadMoreFooter();

    /**
     * Resets paging before refreshContent so the refresh starts from the first page rather than
     * appending.
     */
    protected void reload() {
        if (pager != null) {
            pager.getPageInfo().reset();
        }
        refreshContent();
    }

    /**
     * Runs the onBeforeRefresh hook ahead of refreshContent; this is what a load-more request
     * from the pager ends up calling.
     */
    protected void loadNextPage() {
        onBeforeRefresh();
        refreshContent();
    }

    protected void onBeforeRefresh() {
    }

    protected int getItemCount() {
        // Returns 0 when no pager is bound, which isEmpty counts as empty.
        return pager != null ? pager.getPageInfo().getItemCount() : 0;
    }

    protected long getPageKey() {
        return pager != null ? pager.getPageInfo().getPageKey() : 0;
    }

    protected void resetPage() {
        if (pager != null) {
            pager.getPageInfo().reset();
        }
    }

    @Override
    public void onDestroy(Context activity) {
        // Release and null the pager before the base teardown so later callbacks hit the null
        // checks instead of a released pager.
        if (pager != null) {
            pager.release();
            pager = null;
        }

        // Drops the click listener so the anonymous listener no longer references this controller.
        if (loadMoreFooter != null) {
            loadMoreFooter.setOnClickListener(null);
            loadMoreFooter = null;
        }

        super.onDestroy(activity);
    }

    @Override
    public void onRefresh() {
        if (pager != null) {
            // Clears the finished flag so the pager treats the refresh as a load in progress until
            // updatePage sets it again.
            pager.setLoadFinished(false);
        }
    }

    protected Pager.PageInfo getPageInfo() {
        return pager.getPageInfo();
    }

    protected Pager getPager() {
        return pager;
    }

    /**
     * Lazily inflates the footer once; calling showLoadingHint here is safe because
     * loadMoreFooter is already assigned when the recursion reaches getLoadMoreFooter.
     */
    protected View getLoadMoreFooter() {
        if (loadMoreFooter == null) {
            loadMoreFooter = inflateLoadMoreFooter();
            loadMoreFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tapping the footer retries loading the next page
                    if (pager != null) {
                        showLoadingHint();
                        pager.loadMore();
                    }
                }
            });
            showLoadingHint();
        }
        return loadMoreFooter;
    }

    protected View inflateLoadMoreFooter() {
        // Requires getContext to be an Activity, otherwise the cast throws ClassCastException.
        return ((Activity) getContext()).getLayoutInflater().inflate(LayoutIds.pagedListHeader, null);
    }

    protected void showLoadingHint() {
        Context context = getContext();
        View footer = getLoadMoreFooter();
        View tips = footer.findViewById(ResourceIds.loadingIndicator);
        if (tips != null) {
            tips.setVisibility(View.VISIBLE);
        }
        TextView textView = (TextView) footer.findViewById(ResourceIds.loadingText);
        String text = context.getString(StringIds.loadingMore);
        if (textView != null) {
            textView.setText(text);
        }
    }

    protected void hideLoadingHint() {
        Context context = getContext();
        View footer = getLoadMoreFooter();
        View tips = footer.findViewById(ResourceIds.loadingIndicator);
        if (tips != null) {
            tips.setVisibility(View.INVISIBLE);
        }

        TextView textView = (TextView) footer.findViewById(ResourceIds.loadingText);
        String text = context.getString(StringIds.loadMoreIdle);
        if (textView != null) {
            textView.setText(text);
        }
    }
}
