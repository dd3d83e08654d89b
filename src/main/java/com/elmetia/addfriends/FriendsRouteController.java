/*
 * Chooses the page shown in the friends tab. Signed-out users get the login prompt. Signed-in
 * users go straight to the friends list unless FriendSettings asks for a friend check. In that
 * case the friend list is fetched, and its total together with the phone's contact count selects
 * between the friends list and the recommendation page.
 */
package com.elmetia.addfriends;

import android.content.Intent;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.RouteController;
import com.elmetia.friend.FriendSettings;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.tools.Tools;
import com.elmetia.user.ContactsResponse;
import com.elmetia.widget.ControllerContainer;

import java.util.HashMap;

/**
 * 好友模块的route controller
 * 
 */
public class FriendsRouteController extends RouteController
{

	public FriendsRouteController(ControllerContainer mainContentManager, ControllerContainer secondaryContentManager)
	{
		super(mainContentManager, secondaryContentManager);
	}

	@Override
	protected void onStart()
	{

		// step 1: 如果未登录
		if (!LoginManager.isLoggedIn())
		{
			Intent intent = new Intent();
			intent.putExtra("style", 0);
			BaseController promptController = new LoginPromptController(AppContext.getContext(), intent);
			setController(promptController, null, null, 1);
			return;
		}

		// step 2:如果登录了，检查本地设置是否需要检查好友
		if (FriendSettings.shouldCheckFriends())
		{
			// The flag is cleared before the request is sent, so only the first start after it is
			// set does the network check, even if that request fails.
			FriendSettings.setShouldCheckFriends(false);
			PanelManager.showLoading();
			int request = FriendApi.fetchFriends(new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object exception)
				{
					PanelManager.hideLoading();
					boolean hasFriend = false;
					boolean hasPhoneNum = false;
					ContactsResponse response = null;
					if (success)
					{
						response = (ContactsResponse) result;
						hasFriend = response.getTotal() > 0;
						if (!hasFriend)
						{
							// step 3:检查用户的手机通讯录
							int totalCount = Tools.getContactCount(AppContext.getContext());
							hasPhoneNum = (totalCount > 0);
						}
						// For example, 0 friends, 0 contacts and no pending type-4 status lead to
						// recommendations, while 0 friends and 5 contacts open the friends list.
						if (hasFriend || hasPhoneNum || ExperimentUtil.hasNewStatus(4))
						{
							// step 4: 上面的两项有任意一项满足，或 ExperimentUtil.hasNewStatus(4) 命中，进入“朋友列表”页面
							HashMap<String, Object> config = new HashMap<String, Object>();
							// The fetched response is handed to the page under the pagination key.
							// The failure and no-check branches pass no config.
							config.put("pagination", response);
							MyFriendsPage page = new MyFriendsPage(AppContext.getContext(), new Intent(), config);
							setController(page, null, null, 1);
						}
						else
						{
							// step 5:否则推荐好友, 并压入到栈中
							FriendRecommendPage page = new FriendRecommendPage(AppContext.getContext(), null);
							// The recommendation page is pushed onto the stack instead of
							// replacing the content. FriendsController swaps in the friends list
							// when the recommend-complete notification arrives.
							pushController(page, null, null);
						}
					}
					else
					{
						MyFriendsPage page = new MyFriendsPage(AppContext.getContext(), new Intent(), null);
						setController(page, null, null, 1);
					}

				}
			});
			addRequestTag(request);
		}
		else
		{
			BaseController page = new MyFriendsPage(AppContext.getContext(), new Intent(), null);
			setController(page, null, null, 1);
		}
	}
}
