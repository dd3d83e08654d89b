/*
 * Decides which page the friend-actions entry opens first: a login prompt when the user is signed
 * out, otherwise a page chosen from the friend count fetched from the server. onStart starts the
 * check, and the network listener later replaces the content through setController, so the final
 * page appears only after the response. A loading indicator covers the wait and is hidden first on
 * every outcome.
 */
package com.elmetia.addfriends;

import android.content.Intent;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.RouteController;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.user.ContactsResponse;
import com.elmetia.widget.ControllerContainer;

/**
 * 添加朋友页面入口的route controller
 * 
 */
public class EntryRouteController extends RouteController
{

	public EntryRouteController(ControllerContainer mainContentManager, ControllerContainer secondaryContentManager)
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
			// Style 1 makes LoginPromptController show the friend-actions prompt text, while
			// FriendsRouteController passes 0 for the friends prompt.
			intent.putExtra("style", 1);
			BaseController promptController = new LoginPromptController(AppContext.getContext(), intent);
			setController(promptController, null, null, 1);
			return;
		}
		// step 2: 检查好友数量
		// 有好友则进入动态帖子列表， 无好友进入好友申请列表
		PanelManager.showLoading();
		int request = FriendApi.fetchFriends(new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object exception)
			{
				PanelManager.hideLoading();
				if (success)
				{
					ContactsResponse response = (ContactsResponse) result;
					// Only the server's total is checked. For example, a total of 3 opens the
					// topic list and a total of 0 opens the friend requests page.
					boolean hasFriend = response.getTotal() > 0;
					if (hasFriend)
					{
						// step 3: 有好友则进入动态帖子列表
						TopicListController page = new TopicListController(AppContext.getContext(), null, null);
						setController(page, null, null, 1);
					}
					else
					{
						// step 3: 无好友进入好友申请列表
						FriendRequestsPage page = new FriendRequestsPage(AppContext.getContext(), null);
						setController(page, null, null, 1);
					}
				}
				else
				{
					// A failed fetch falls back to the topic list, the same page a user with
					// friends gets.
					TopicListController page = new TopicListController(AppContext.getContext(), null, null);
					setController(page, null, null, 1);
				}
			}

		});
		addRequestTag(request);
	}

}
