/*
 * A placeholder chat screen with a title bar and an otherwise empty layout. It waits for a chat
 * login result. On success it replaces the tab's controller with the chat splash screen. On
 * failure it shows a toast.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;

public class KTChatIssueController extends BaseController
{
  public KTChatIssueController(final Context context, final Intent intent)
  {
    super(context, intent);
    // Both observers feed handleNotification. No other input changes this screen's state.
    NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.success");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.failed");
  }
  
  @Override
  protected int getLayoutId()
  {
    return LayoutIds.chatIssue;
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
    initViews();
  }
  
  @Override
  public void onClick(final View v)
  {
  }
  
  @Override
  public int[] viewsHasClickEvent()
  {
    return null;
  }
  
  @Override
  public void onResume(final Context context)
  {
    super.onResume(context);
  }
  
  // /////////////////////////
  // handle event
  // ////////////////////////
  private void initViews()
  {
    findViews();
  }
  
  private void findViews()
  {
  }
  
  @Override
  public void handleNotification(final KTNotification noti)
  {
    // On success the tab host's controller is replaced, not pushed on top, so this screen does not
    // stay on a back stack.
    if (noti.matches("elmetia.notification.chat.user.login.success"))
    {
      KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
      PanelManager.getTabHost().setController(AppContext.getContext(), controller, null, null);
    }
    else if (noti.matches("elmetia.notification.chat.user.login.failed"))
    {
      ToastUtil.showToast(StringIds.operationFailed);
    }
  }
}
