/*
 * The chat tab's screen for users who are not logged in. It shows a login button that opens the
 * app's login page. When the account login-or-register flow finishes, the tab host's controller is
 * replaced with the chat splash screen.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.view.View;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;

public class KTChatLoginController extends BaseController
{
  public static final String INTENT_KEY_STYLE = "style";
  public static final int    STYLE_FRIENDS = 0;
  public static final int    STYLE_FRIENDS_ACTIVITIES = 1;
  
  public KTChatLoginController(final Context context)
  {
    super(context);
    NotificationCenter.addObserver(this,
        "com.elmetia.notification.account.loginorregister.finish");
    // The tab host is set as this controller's navigation manager, so it works there even when
    // created outside a push, as KTChatRouter does.
    setNavigationContentManager(PanelManager.getTabHost());
  }
  
  @Override
  protected int getLayoutId()
  {
    return LayoutIds.chatLogin;
  }
  
  @Override
  protected View createHeaderView(final Context context)
  {
    final NavConfig c = new NavConfig();
    c.title = context.getString(StringIds.chatTitle);
    return TabbarFactory.buildNavBar(context, this, c);
  }
  
  @Override
  protected void onViewCreated(final Context context, final View view)
  {
    super.onViewCreated(context, view);
  }
  
  /**
   * Once the login or registration flow completes, the splash screen takes over the tab. This
   * screen does not check whether the login succeeded.
   */
  @Override
  protected void handleNotification(KTNotification noti) {
    if (noti.matches("com.elmetia.notification.account.loginorregister.finish")) {
        KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
        PanelManager.getTabHost().setController(AppContext.getContext(), controller, null, null);
    }
}


  
  @Override
  public void onClick(final View v)
  {
    // Only the login button is registered in viewsHasClickEvent, so clicks from any other view are
    // ignored.
    if (v.getId() == ResourceIds.loginButton)
    {
      PageUtils.showLoginPage(this);
    }
  }
  
  @Override
  public int[] viewsHasClickEvent()
  {
    return new int[]
    { ResourceIds.loginButton };
  }
}
