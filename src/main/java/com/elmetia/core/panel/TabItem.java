/*
 * Represents one tab: a view inflated from the tabItem layout with an icon and a highlight marker,
 * tied to a RouteController. The view is built in the constructor through ensureView, which needs
 * AppContext's context to be an Activity. A click asks the owning TabBar to select this item;
 * applySelected then resumes the route of the selected item and pauses it for the rest. release
 * detaches the view listener, cancels the route and unlinks the bar.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

public class TabItem implements View.OnClickListener {
    private RouteController route;
    private View itemView;
    private int itemId;
    private int iconRes;
    /**
     * Set by TabBar.addItem; until then clicks are ignored.
     */
    TabBar tabBar;
    boolean highlighted;

    public TabItem(int drawable, RouteController route) {
        iconRes = drawable;
        this.route = route;
        ensureView();
    }

    protected void onSelected() {
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
        if (itemView != null) {
            itemView.setId(this.itemId);
        }
    }



    public void setHighlighted(boolean value) {

        highlighted = value;
        if(itemView != null) {
            View tip = itemView.findViewById(ResourceIds.tabHighlight);
            tip.setVisibility(highlighted? View.VISIBLE : View.GONE);
        }

    }

    public void openRoute() {
        if (route != null) {
            route.startRoute();
        }
    }

    void applySelected(boolean value) {
        // True only for a change from unselected to selected: a second applySelected(true) on an
        // already selected view skips onSelected, while without a view every true call counts.
        boolean justSelected = value && (itemView == null || !itemView.isSelected());
        if (justSelected) {
            onSelected();
        }
        if (itemView != null) {
            itemView.setSelected(value);
        }
        if (route != null) {
            if (value) {
                route.resume();
            } else {
                route.pause();
            }
        }
    }

    View ensureView() {
        if (itemView == null) {
            LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
            itemView = inflater.inflate(LayoutIds.tabItem, null);
            // An iconRes of 0 keeps whatever image the layout itself defines.
            if (iconRes != 0) {
                ImageView imageView = (ImageView) itemView.findViewById(ResourceIds.tabIcon);
                imageView.setImageResource(iconRes);
            }
            itemView.setOnClickListener(this);
        }
        return itemView;
    }

    View getView() {
        return itemView;
    }
    

    
    public ImageView getIconView(){
        ImageView i = null;
        if(itemView != null){
        	i = (ImageView)itemView.findViewById(ResourceIds.tabIcon);
        }
        return i;
    }

    public void release() {
        if (itemView != null) {
            itemView.setOnClickListener(null);
            itemView = null;
        }

        if (route != null) {
            route.cancel();
            route = null;
        }

        tabBar = null;
    }

    public boolean isSelected() {
        return itemView.isSelected();
    }

    public int getId() {
        return itemId;
    }

    @Override
    public void onClick(View v) {
        // Taps on an already selected tab do nothing, so the route is not reopened.
        if (v == itemView && !isSelected() && tabBar != null) {
            tabBar.selectItem(this);
        }
    }
}
