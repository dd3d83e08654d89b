/*
 * Builds two kinds of header views from layout resources. buildTabs wraps each caller tab in a
 * fixed-width FrameLayout, puts one-pixel dividers between them, marks the initial selection and
 * routes clicks to a TabListener as select, reselect and deselect events. buildNavBar inflates the
 * navBar layout and fills its ViewStub slots with back buttons, an icon or text action and a
 * subtitle as a NavConfig asks. clearClickListeners undoes the click wiring that buildTabs puts on
 * a tab strip.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.util.KTLog;
import com.elmetia.controller.BaseController;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.widget.TouchListener;

/**
 * tab bar
 */
public class TabbarFactory {

    /**
     * Each callback gets the tab index and the caller's own tab view, not the FrameLayout that
     * wraps it.
     */
    public interface TabListener {
        void onTabSelected(int index, View tab);

        void onTabReselected(int index, View tab);

        void onTabDeselected(int index, View tab);
    }

    /**
     * Builds a row of equally wide tabs separated by dividers.
     */
    public static View buildTabs(final Context context, final TabListener listener, int selectedIndex, final View... tabs) {
        View view = null;
        if (context != null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(LayoutIds.tabBar, null);
            ViewGroup viewGroup = (ViewGroup) view.findViewById(ResourceIds.tabContainer);
            int size = tabs.length;
            // Example: a popup width of 720 with three tabs gives 240 each, and the two dividers
            // add 1 px each on top; a width of 700 would give 233 with the remainder dropped.
            int width = PageUtils.getPopupWidth() / size;
            final View[] layouts = new View[size];
            int index = 0;
            for (View v : tabs) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                FrameLayout layout = new FrameLayout(context);
                layout.setLayoutParams(params);
                viewGroup.addView(layout);
                layout.addView(v);
                layouts[index] = layout;
                index++;

                // After the last tab, index equals size, so dividers fall only between tabs.
                if (index < size) {
                    View divider = new View(context);
                    divider.setBackgroundColor(context.getResources().getColor(ColorIds.tabDivider));
                    divider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                    viewGroup.addView(divider);
                }
            }   
            // Without a listener selectedIndex is ignored: no tab is marked selected and no clicks
            // are wired.
            if (listener != null) {
                index = 0;
                for (View tab : layouts) {
                    final int tabIndex = index++;
                    KTLog.v("KTTabbarFactory", "onTabSetListener;index=" + tabIndex);
                    // An index outside 0..size-1 matches nothing, so no tab starts selected.
                    if (tabIndex == selectedIndex) {
                        // Both the wrapper and the inner tab view are marked, so selector states
                        // in either show the selection.
                        tab.setSelected(true);
                        tabs[tabIndex].setSelected(true);
                        listener.onTabSelected(tabIndex, tabs[tabIndex]);
                    }
                    tab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KTLog.v("KTTabbarFactory", "onTabViewClicked;index=" + tabIndex);
                            // v is the wrapping FrameLayout; its selected flag, set together with
                            // the inner view's, decides between reselect and select.
                            if (v.isSelected()) {
                                listener.onTabReselected(tabIndex, tabs[tabIndex]);
                            } else {
                                // Every other tab gets a deselect event, even if it was not
                                // selected, and all of them come before the new select event.
                                int index = 0;
                                for (View tab : layouts) {
                                    if (index != tabIndex) {
                                        tab.setSelected(false);
                                        tabs[index].setSelected(false);
                                        listener.onTabDeselected(index, tabs[index]);
                                    }
                                    index++;
                                }
                                v.setSelected(true);
                                tabs[tabIndex].setSelected(true);
                                listener.onTabSelected(tabIndex, tabs[tabIndex]);
                            }
                        }
                    });
                }
            }
        }
        return view;
    }

    /**
     * Plain settings read once by buildNavBar; changing a NavConfig afterwards has no effect on a
     * bar already built.
     */
    public static class NavConfig {

        public boolean backHorizontal;
        public boolean backVertical;
        public int iconRes;
        public int iconStyle = 0;
        public String text;
        public String title;
        public String subtitle;
        public boolean hideLeading;
        public View.OnClickListener clickListener;

    }

    /**
     * Builds a navigation bar from the given config.
     */
    public static View buildNavBar(final Context context, final BaseController controller, NavConfig config) {
        // Any missing argument gives null, which MessageView.createHeaderView returns as is.
        if (context == null || controller == null || config == null) {
            return null;
        }
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(LayoutIds.navBar, null);
        if (config.hideLeading) {
            view.findViewById(ResourceIds.navLeading).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(config.title)) {
            TextView title = (TextView) view.findViewById(ResourceIds.navTitle);
            title.setText(config.title);
        }
        // Text that is not null counts as an action even when iconRes is set; the icon then wins
        // below.
        boolean hasAction = config.text != null || config.iconRes != 0;
        // The back buttons take the first and second slots; the ids are copied from the stubs so
        // later lookups by slot id find the inflated view. With the vertical back button and an
        // action, the action takes the first slot instead, as both back buttons only close the page.
        if (config.backHorizontal && !(config.backVertical && hasAction)) {
            ViewStub backLayoutStub = (ViewStub) view.findViewById(ResourceIds.navFirstSlot);
            backLayoutStub.setLayoutResource(LayoutIds.navBackHorizontal);
            View layout = backLayoutStub.inflate();
            layout.setId(ResourceIds.navFirstSlot);
            layout.setOnTouchListener(new TouchListener());
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.backInHorizontal(context);
                }
            });
        }
                
        // Example: backHorizontal, backVertical and an icon together leave out the horizontal
        // button, put the vertical one in the second slot and the icon in the first.
        if (config.backVertical) {
            ViewStub backLayoutStub = (ViewStub) view.findViewById(ResourceIds.navSecondSlot);
            backLayoutStub.setLayoutResource(LayoutIds.navBackVertical);
            View layout = backLayoutStub.inflate();
            layout.setId(ResourceIds.navSecondSlot);
            layout.setOnTouchListener(new TouchListener());
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.backInVertical(context);
                }
            });
        }

        // The action button uses whichever slot the vertical back button leaves free.
        if (hasAction) {            
            // The slot choice mirrors the horizontal-button condition, so the stub found here has
            // not been inflated yet; an inflated slot carries the same id and would fail the
            // ViewStub cast.
            ViewStub viewStub = (ViewStub) view.findViewById(config.backVertical   ? ResourceIds.navFirstSlot : ResourceIds.navSecondSlot);
            
            int id = config.backVertical?   ResourceIds.navFirstSlot : ResourceIds.navSecondSlot;
            View actionView = null;
            if (config.iconRes != 0) {
            	viewStub.setLayoutResource(LayoutIds.navIconButton);
            	actionView = viewStub.inflate();
                actionView.setId(id);
                ((ImageView) actionView).setImageResource(config.iconRes);
                int bgId = 0;
                // Style 1 picks the alternate background and 0 the default; any other value leaves
                // bgId at 0, keeping the layout's own background.
                switch (config.iconStyle) {
                    case 1:
                        bgId = DrawableIds.navIconBackgroundAlternate;
                        break;
                    case 0:
                        bgId = DrawableIds.navIconBackgroundDefault;
                        break;
                }
                if (bgId != 0) {
                    actionView.setBackgroundResource(bgId);
                }
            }
            else {            
            	viewStub.setLayoutResource(LayoutIds.navTextButton);
            	actionView = viewStub.inflate();
            	actionView.setId(id);
            	((TextView) actionView).setText(config.text);
            }
            
             
            // Without clickListener the action is display only; the same listener is also given to
            // the subtitle below.
            if (config.clickListener != null) {
                actionView.setOnTouchListener(new TouchListener());
                actionView.setOnClickListener(config.clickListener);
            }
            
        }

        // A null or empty subtitle leaves the stub uninflated.
        if (!TextUtils.isEmpty(config.subtitle)) {
            ViewStub subtitleStub = (ViewStub) view.findViewById(ResourceIds.navSubtitleSlot);
            subtitleStub.setLayoutResource(LayoutIds.navSubtitle);
            View layout = subtitleStub.inflate();
            layout.setId(ResourceIds.navSubtitleSlot);
            ((TextView) layout).setText(config.subtitle);
            if (config.clickListener != null) {
                layout.setOnTouchListener(new TouchListener());
                layout.setOnClickListener(config.clickListener);
            }
        }
        return view;
    }

    /**
     * Only the direct children of tabContainer are cleared, which for a buildTabs strip are the
     * FrameLayout wrappers and dividers; listeners on the caller's inner tab views stay. A view
     * without that container is left as is.
     */
    public static void clearClickListeners(View v) {
        ViewGroup viewGroup = (ViewGroup) v.findViewById(ResourceIds.tabContainer);
        if (viewGroup != null) {
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                viewGroup.getChildAt(i).setOnClickListener(null);
            }
        }
    }

}
