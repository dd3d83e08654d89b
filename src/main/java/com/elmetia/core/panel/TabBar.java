/*
 * Holds an ordered list of TabItem objects, sizes their views evenly and marks one of them
 * selected at a time. addItem links each item back to this bar and adds its view to the container
 * only if one is already set, so setContainer must come first for views to be attached. selectById
 * and item clicks both end in selectItem, which updates every item's selected state and then opens
 * the chosen item's route.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.AppContext;
import com.elmetia.res.ids.DimenIds;

import java.util.ArrayList;

public class TabBar {
    private ArrayList<TabItem> items = new ArrayList<TabItem>();
    private ViewGroup container;

    public void clearItems() {
        for (TabItem item : this.items) {
            item.release();
        }
        items.clear();
    }

    public synchronized void selectById(int id) {
        TabItem item = findItem(id);
        if (item != null) {
            selectItem(item);
        }
    }

    public void layoutItems(Context activity) {
    	boolean isLand = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    	if(container != null){
    		ViewGroup.LayoutParams bar = container.getLayoutParams();
    		if(isLand){
    			bar.height = PageUtils.getPopupHeight();
    		}else{
    			bar.width = PageUtils.getPopupWidth();
    		}
    		container.setLayoutParams(bar);
    	}
    	Resources res = activity.getResources();
        // Example: a popup width of 720 px in portrait and a padding of 24 px give 720 - 48 = 672
        // px; with three items each gets 672 / 3 = 224 px, any remainder dropped.
        int totalSpace =(isLand?PageUtils.getPopupHeight():PageUtils.getPopupWidth())-2*res.getDimensionPixelSize(DimenIds.tabBarPadding);
        int availableSpace = 0;
        int count = items.size();
        // With no items the container is still resized, but the per-item loop and the division are
        // skipped.
        if (count <= 0) {
            return;
        }
        
        availableSpace = totalSpace/count;

        for (TabItem item: items) {
            View view = item.getView();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if(isLand){
            	params.height = availableSpace;

            }else{
            	params.width = availableSpace;
            }         
            view.setLayoutParams(params);
        }
    }

    public void setContainer(ViewGroup group) {
        container = group;
    }

    public synchronized void addItem(TabItem item) {
        // TabItem does not override equals, so contains checks identity and the same item is never
        // added twice.
        if (item != null && !items.contains(item)) {
            item.tabBar = this;
            items.add(item);
            if (container != null) {
                container.addView(item.getView());
            }
        }
    }

    public TabItem findItem(int id) {
        if (items != null) {
            for (TabItem item : items) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    public synchronized void selectItem(TabItem item) {
        for (TabItem v : items) {
            v.applySelected(item == v);
        }
        item.openRoute();
    }
}
