/*
 * Decides what the chat tab shows. On each resume, a login status other than 1 replaces the tab
 * content with KTChatIssueController; otherwise it requests the session list. Session-list
 * notifications then either show the empty tip or swap in KTChatListController, and a received or
 * fetched message also swaps in KTChatListController. The nav icon and the new-chat button both
 * push KTChatSelectFriendController.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;

import java.util.List;

public class KTChatSplashscreenController extends BaseController {

    /**
     * Hidden when found and shown only after an empty or failed session-list result.
     */
    private LinearLayout emptyTip;

    public KTChatSplashscreenController(Context context, Intent extras) {
        super(context, extras);
        // These four names are the ones handleNotification checks.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");
        setNavigationContentManager(PanelManager.getTabHost());
    }

    private void initViews() {
        findEmptyTip();
    }

    private void findEmptyTip() {
        emptyTip = (LinearLayout) getView().findViewById(ResourceIds.emptyTip);
        emptyTip.setVisibility(View.GONE);
    }

    private void requestSessions() {
        KTChat.requestSessionList(getContext());
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.chatSplashscreen;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.title = context.getString(StringIds.chatTitle);
        config.iconRes = DrawableIds.newChatIcon;
        config.iconStyle = 1;

        // Unlike onClick, this icon listener pushes the friend selector without calling
        // requireLogin first.
        config.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                KTChatSelectFriendController controller = new KTChatSelectFriendController(AppContext.getContext(),
                        new Intent());
                pushControllerInHorizontal(AppContext.getContext(), controller);
            }
        };
        return TabbarFactory.buildNavBar(context, this, config);
    }

    @Override
    protected void onViewCreated(Context context, View controllerRoot) {
        super.onViewCreated(context, controllerRoot);
        initViews();
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{ResourceIds.newChatButton};
    }

    @Override
    public void onResume(Context context) {

        super.onResume(context);
        // Any status other than 1 sends the tab to KTChatIssueController; a status of 1 requests
        // sessions, and the outcome arrives later as a notification.
        if (KTChat.loginStatus(context) != 1) {
            KTChatIssueController issueController = new KTChatIssueController(context, null);
            PanelManager.getTabHost().setController(context, issueController, null, null);
        } else {

            requestSessions();
        }
    }

    @Override
    public void handleNotification(KTNotification notice) {
        // Sessions that are null or empty show the tip; any other list replaces this screen with
        // the chat list.
        if (notice.matches("elmetia.notification.chat.sessionlist.get.success")) {
            List<?> sessions = (List<?>) notice.data;
            if (sessions == null || (sessions != null && sessions.isEmpty())) {
                emptyTip.setVisibility(View.VISIBLE);
            } else {
                KTChatListController chatListController = new KTChatListController(AppContext.getContext(), null);
                PanelManager.getTabHost().setController(AppContext.getContext(), chatListController, null, null);
            }
        } else if (notice.matches("elmetia.notification.chat.sessionlist.get.failed")) {
            emptyTip.setVisibility(View.VISIBLE);
        } else if (notice.matches("elmetia.notification.chat.message.receive_success")
                || notice.matches("elmetia.notification.chat.messages.get.success")) {
            KTChatListController chatListController = new KTChatListController(AppContext.getContext(), null);
            PanelManager.getTabHost().setController(AppContext.getContext(), chatListController, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.newChatButton) {
            // The selector is pushed only when requireLogin returns true.
            if (PageUtils.requireLogin(this)) {
                KTChatSelectFriendController controller = new KTChatSelectFriendController(AppContext.getContext(),
                        new Intent());
                pushControllerInHorizontal(AppContext.getContext(), controller);
            }
        }
    }
}
