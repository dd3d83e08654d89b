/*
 * Shows a login prompt inside the tab host, and its button sends the user to the login page. The
 * caller's style extra selects the prompt text: 0 for the friends tab and 1 for friend actions.
 * After a trip to the login page, onResume shows a loading indicator if the user is now signed in.
 */
package com.elmetia.addfriends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;

public class LoginPromptController extends BaseController
{
	/**
	 * Read once in the constructor. Values other than 0 and 1 keep the layout's own text.
	 */
	private int loginStyle;
	/**
	 * Set only by the login button, so onResume reacts to a return from the login page and to no
	 * other resume. It is cleared once the signed-in state is seen.
	 */
	private boolean returnFromLogin;

	public LoginPromptController(Context context, Intent intent)
	{
		super(context, intent);
		NotificationCenter.addObserver(this, "elmetia.notification.account.login");
		loginStyle = intent.getIntExtra("style", 0);
		setNavigationContentManager(PanelManager.getTabHost());
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutIds.loginPrompt;
	}

	@Override
	protected void onViewCreated(Context context, View view)
	{
		super.onViewCreated(context, view);
		TextView promptView = (TextView) view.findViewById(ResourceIds.promptText);
		switch (loginStyle)
		{
		case 0:
			promptView.setText(context.getResources().getString(StringIds.loginPromptFriends));
			break;
		case 1:
			promptView.setText(context.getResources().getString(StringIds.loginPromptFriendActions));
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleNotification(KTNotification notification)
	{
		if ("elmetia.notification.account.login".equals(notification.name))
		{

		}
	}

	@Override
	public int[] viewsHasClickEvent()
	{
		return new int[] { ResourceIds.loginButton };
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == ResourceIds.loginButton)
		{
			returnFromLogin = true;
			PageUtils.showLoginPage(this);
		}
	}

	@Override
	public void onResume(Context context)
	{
		super.onResume(context);
		if (returnFromLogin && LoginManager.isLoggedIn())
		{
			showLoading();
			returnFromLogin = false;
		}
	}

}
