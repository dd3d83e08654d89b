/*
 * Picks the chat tab's first controller by login state. Logged-in users get the splash screen and
 * others get the login screen. It listens for chat login results and, on either success or
 * failure, runs the route again. That way the screen shown always matches the current login state.
 */
package com.elmetia.chat.ui;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.RouteController;
import com.elmetia.login.LoginManager;
import com.elmetia.widget.ControllerContainer;

import java.util.Observable;
import java.util.Observer;

public class KTChatRouter extends RouteController implements Observer
{
	/**
	 * Observers are registered in the constructor, so login results reach update even before the
	 * first route starts.
	 */
	public KTChatRouter(ControllerContainer routable) {
            super(routable);
            NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.success");
            NotificationCenter.addObserver(this, "elmetia.notification.chat.user.login.failed");
        }

  @Override
  protected void onStart()
  {
      // The decision reads LoginManager at start time, so each startRoute call checks the login
      // state again rather than trusting an earlier result.
      if (LoginManager.isLoggedIn()) {
          BaseController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
          this.setController(controller, null, null);
      } else {
          BaseController controller = new KTChatLoginController(AppContext.getContext());
          this.setController(controller, null, null);
      }
  }

  @Override
  public void onPause()
  {
      super.onPause();
  }

  //////////////////////////
  // Handle Notification
  //////////////////////////
  @Override
  public void update(Observable observable, Object data)
  {
      // Only KTNotification payloads are handled; both login success and failure re-run startRoute
      // so the starting screen matches the new state.
      if (data != null && data instanceof KTNotification)
      {
          KTNotification noti = (KTNotification) data;
      if (noti.matches("elmetia.notification.chat.user.login.success")
          || noti.matches("elmetia.notification.chat.user.login.failed"))
      {
          startRoute();
      }
      }
  }
}
