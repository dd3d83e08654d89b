/*
 * Shows one message under a navigation bar that carries the given title and a horizontal back
 * button. The constructor only stores both strings; createHeaderView hands the title to
 * TabbarFactory.buildNavBar, and onViewCreated writes the message into the messageText view of the
 * messagePage layout.
 */
package com.elmetia.core.panel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

public class MessageView extends BaseController {

    private String   message       = null;
    private String   title         = null;

    public MessageView(Context context, String message, String title) {
        super(context, null);
        this.message = message;
        this.title = title;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.messagePage;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.title = title;
        // Only the horizontal back button is asked for; with no text and iconRes left at 0,
        // buildNavBar adds no action button.
        config.backHorizontal = true;
        return TabbarFactory.buildNavBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        TextView messageView = (TextView) contentView.findViewById(ResourceIds.messageText);
        messageView.setText(message);
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }

    @Override
    public void onDestroy(Context activity) {
        message = null;
        super.onDestroy(activity);
    }

}
