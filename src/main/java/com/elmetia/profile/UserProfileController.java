/*
 * Shows one user's profile and keeps it current. onViewCreated picks the buttons, draws the held
 * model through showUser, then fetches the fresh profile and, for another user seen while logged
 * in, the friendship. The profile callback and handleNotification both update the shared model
 * field and redraw through showUser, so every label follows that one object. onClick hands the
 * same model and own-profile flag to the pages it opens, and onResume reloads once whenever
 * needsRefresh is set.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendRequestResult;
import com.elmetia.user.FriendshipStatus;
import com.elmetia.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The profile page of a user: avatar, nickname, gender, and the way to their topics, the users who
 * liked them and their friends. One's own profile leads to the account settings; another user's
 * offers a friend request and a report.
 */
public class UserProfileController extends BaseController {

	/**
	 * Set by the pages opened from here when they changed what this page shows; it reloads when
	 * shown again.
	 */
	public static boolean needsRefresh;

	/**
	 * The user shown. It is merged with the server's answer, replaced by the logged-in user on
	 * account notifications for one's own profile, and passed to every page opened from here.
	 */
	private UserModel model;

	/**
	 * True only when the intent carries "is_myprofile". It picks the settings button and the nav
	 * bar's back style, and it gates the notification redraw and the saving of the fetched
	 * profile.
	 */
	private boolean isMyProfile;

	/**
	 * extras: "model", the user (a userId is enough); intent extra "is_myprofile".
	 */
	public UserProfileController(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// extras must hold "model": the view setup and loadProfile read its fields with no null
		// check.
		model = (UserModel) extras.get("model");
		isMyProfile = intent != null && intent.getBooleanExtra("is_myprofile", false);
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.nickname.changed");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.gender.changed");
		NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.userProfile;
	}

	@Override
	protected View createHeaderView(Context context) {
		TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
		config.title = context.getString(StringIds.profileTitle);
		// One's own profile is the profile tab's first page.
		config.backHorizontal = !isMyProfile;
		return TabbarFactory.buildNavBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// Another user's page. A profile opened without the flag whose model is the current user
		// counts as neither case, so none of the three buttons shows.
		boolean other = !isMyProfile && !model.isCurrentUser();
		view.findViewById(ResourceIds.profileSettingsButton).setVisibility(isMyProfile ? View.VISIBLE : View.GONE);
		// A logged-in user is offered a friend request only once the server says they are not friends.
		view.findViewById(ResourceIds.profileFriendButton)
				.setVisibility(other && !LoginManager.isLoggedIn() ? View.VISIBLE : View.GONE);
		// Report shows for another user whether or not anyone is logged in; onClick asks for the
		// login.
		view.findViewById(ResourceIds.profileReportButton).setVisibility(other ? View.VISIBLE : View.GONE);
		showUser();
		loadProfile();
		if (other && LoginManager.isLoggedIn()) {
			loadFriendship();
		}
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.profileTopicsRow, ResourceIds.profileLikesRow, ResourceIds.profileFriendsRow,
				ResourceIds.profileSettingsButton, ResourceIds.profileFriendButton, ResourceIds.profileReportButton };
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// needsRefresh is static and shared by every profile page, so the first page to resume
		// clears it and reloads, and other open profile pages do not.
		if (needsRefresh) {
			needsRefresh = false;
			loadProfile();
		}
	}

	@Override
	protected void handleNotification(KTNotification notification) {
		// The notification's name is not read. Any of the three redraws from the logged-in user,
		// but only on one's own profile while logged in.
		if (isMyProfile && LoginManager.isLoggedIn()) {
			model = LoginManager.getCurrentUser();
			showUser();
		}
	}

	/**
	 * Fetches the user's current profile; one's own is kept as the logged-in user.
	 */
	private void loadProfile() {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(model.userId);
		addRequestTag(AccountApi.fetchUserProfiles(ids, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				if (!success) {
					PageUtils.showErrorToast(error);
					return;
				}
				model.merge((UserModel) ((ContactsResponse) result).getItems().get(0));
				if (isMyProfile) {
					LoginManager.saveCurrentUser(getContext());
				}
				showUser();
			}
		}));
	}

	private void loadFriendship() {
		// This is reached only when logged in, so getCurrentUser has a user here.
		addRequestTag(FriendApi.fetchFriendship(LoginManager.getCurrentUser().userId, model.userId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A failed request leaves the friend button hidden.
				if (success && ((FriendshipStatus) result).relation != 1) {
					getView().findViewById(ResourceIds.profileFriendButton).setVisibility(View.VISIBLE);
				}
			}
		}));
	}

	/**
	 * Redraws every label from the model. Gender 1 shows the male text, 2 the female one, and any
	 * other value blanks the line; the three rows format the topic, liked and friend counts into
	 * their strings.
	 */
	private void showUser() {
		View view = getView();
		Context context = getContext();
		((TextView) view.findViewById(ResourceIds.profileName)).setText(model.nickname);
		((TextView) view.findViewById(ResourceIds.profileInfo)).setText(model.gender == 1 ? context.getString(StringIds.male)
				: model.gender == 2 ? context.getString(StringIds.female) : null);
		((TextView) view.findViewById(ResourceIds.profileTopicsRow)).setText(context.getString(StringIds.profileTopics, model.topicCount));
		((TextView) view.findViewById(ResourceIds.profileLikesRow)).setText(context.getString(StringIds.profileLikes, model.beLikedCount));
		((TextView) view.findViewById(ResourceIds.profileFriendsRow)).setText(context.getString(StringIds.profileFriends, model.friendCount));
		// With no avatar URL the view keeps its current image.
		if (!TextUtils.isEmpty(model.headUrl)) {
			ImageCacheManager.getThumbnailCache().load(model.headUrl, new BitmapLoadListener() {
				@Override
				public void onLoaded(Bitmap bitmap) {
					// The page may be destroyed before the thumbnail arrives, so its view is then
					// left alone; a null bitmap keeps the old image.
					if (bitmap != null && !isDestroyed()) {
						((ImageView) getView().findViewById(ResourceIds.profileAvatar)).setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		int id = v.getId();
		// Each page opened from here gets the same model object and the own-profile flag.
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("model", model);
		Intent intent = new Intent();
		intent.putExtra("is_myprofile", isMyProfile);
		if (id == ResourceIds.profileTopicsRow) {
			pushControllerInHorizontal(context, new ProfileTopicsController(context, intent, extras));
		} else if (id == ResourceIds.profileLikesRow) {
			pushControllerInHorizontal(context, new UserLikesController(context, intent, extras));
		} else if (id == ResourceIds.profileFriendsRow) {
			pushControllerInHorizontal(context, new ProfileListPage(context, intent, extras));
		} else if (id == ResourceIds.profileSettingsButton) {
			pushControllerInHorizontal(context, new AccountSettingsController(context, null));
		} else if (id == ResourceIds.profileFriendButton) {
			// requireLogin gates both the friend request and the report; the action runs only when
			// it returns true.
			if (PageUtils.requireLogin(this)) {
				sendFriendRequest(v);
			}
		} else if (id == ResourceIds.profileReportButton) {
			if (PageUtils.requireLogin(this)) {
				showReportReasons();
			}
		}
	}

	private void sendFriendRequest(final View button) {
		// Disabled until the answer comes, to stop repeat requests. It is enabled again only on
		// failure, so a sent request leaves it off with the sent text.
		button.setEnabled(false);
		addRequestTag(FriendApi.sendFriendRequest(model.userId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A count of 0: nobody was asked.
				if (success && ((FriendRequestResult) result).count > 0) {
					((TextView) button).setText(StringIds.profileRequestSent);
				} else {
					button.setEnabled(true);
					// A successful call that reached nobody gets its own toast; a failed call
					// shows the server's error.
					if (success) {
						ToastUtil.showToast(StringIds.addFriendFailed);
					} else {
						PageUtils.showErrorToast(error);
					}
				}
			}
		}));
	}

	private void showReportReasons() {
		Context context = getContext();
		// The report reasons from Config are offered in a popup anchored to the page.
		PageUtils.showPopupMenu(context, context.getString(StringIds.profileReportTitle), Config.reportReasons, -1,
				getView(), new PageUtils.MenuCallback() {
					@Override
					public String getItemTitle(Object item) {
						return ((Config.ReportReasonEntity) item).title;
					}

					@Override
					public void onItemSelected(int index, Object item) {
						String reason = ((Config.ReportReasonEntity) item).id;
						// userId is parsed as a long, so a non-numeric id throws here before any
						// request.
						addRequestTag(TopicApi.reportUser(Long.parseLong(model.userId), reason, new KTNetRequestListener() {
							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
								if (success) {
									ToastUtil.showToast(StringIds.profileReported);
								} else {
									PageUtils.showErrorToast(error);
								}
							}
						}));
					}

					@Override
					public void onDismissed() {
					}
				});
	}
}
