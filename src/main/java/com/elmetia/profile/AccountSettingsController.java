/*
 * Builds the account settings page for the logged-in user. setupViews picks which rows appear from
 * the user's email, phone and password state and the CoreConfig flags, then fills the labels
 * through the refresh methods. The constructor subscribes to six account notifications, and
 * handleNotification sends each one to the refresh method for its row, so pages that edit the
 * account only need to post a notification. onClick sends row taps to edit pages, the photo
 * picker, the gender menu, the logout dialogs or cache clearing. Profile changes go to
 * AccountApi.updateProfile as a copy of the current user.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefsUtil;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbacks;
import com.elmetia.chat.ui.KTChatBlockedUsersController;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.LocaleInfo;
import com.elmetia.core.MainTabs;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.core.panel.PageUtils.MenuCallback;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.controller.BaseController;
import com.elmetia.addfriends.ContactFriendPage;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.res.R;
import com.elmetia.tools.SoundUtil;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.UserModel;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.ArrayList;

/**
 * Account Settings
 */

public class AccountSettingsController extends BaseController implements OnCheckedChangeListener {
	/**
	 * True from when the gender menu is shown until an item is picked or the menu is dismissed;
	 * showGenderDialog returns early while it is set, so repeated taps cannot open a second menu.
	 */
	private boolean	genderDialogShowing;
	private View	bindEmailRow, chatSettingsRow, blockedUsersRow;
	private View	passwordRow;
	private View	accountRow;
	/**
	 * Assigned in setupViews; refreshEmailRow and refreshPhoneRow make this row visible again once
	 * an email or phone exists, so setupViews must run before either of them.
	 */
	private View	phoneRow;
	/**
	 * Set only on the first setupViews call; later calls keep the first view.
	 */
	private View	rootView;

	public AccountSettingsController(Context context, Intent intent) {
		super(context, intent);
		// The refresh methods that handleNotification calls use getView() and the row fields, so a
		// notification is only handled correctly after onViewCreated has run setupViews.
		NotificationCenter.addObserver(this, "elmetia.notification.account.email.bind");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.gender.changed");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.nickname.changed");
		NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.password.set");
		NotificationCenter.addObserver(this, "elmetia.notification.account.phone.bind");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kt_account_settings;
	}

	@Override
	protected View createHeaderView(Context context) {
		NavConfig cfg = new NavConfig();
		cfg.backHorizontal = true;
		cfg.title = context.getString(R.string.kt_t_account);
		return TabbarFactory.buildNavBar(context, this, cfg);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		setupViews(view, true);
	}

	private void setupViews(View view, boolean firstTime) {

		// save reference to root view
		if (rootView == null) {
			rootView = view;
		}
		View rlUsername = view.findViewById(R.id.rl_username);
		phoneRow = view.findViewById(R.id.setting_phone_row);
		// The phone row hides only when the user has no email, no phone and no password; for
		// example, an account with only a phone keeps it. refreshEmailRow and refreshPhoneRow can
		// show it again later.
		if (!hasEmail() && !hasPhone() && !isPasswordSet()) {
			phoneRow.setVisibility(View.GONE);
		}
		accountRow = view.findViewById(R.id.setting_account_row);
		// Hides only when all four are false: binding disabled, no email, no phone and no
		// password. Any one of them keeps the account row visible.
		if (!CoreConfig.accountBindingEnabled && !hasEmail() && !hasPhone() && !isPasswordSet()) {
			accountRow.setVisibility(View.GONE);
		}
		// refreshNicknameLabel fills the nickname label, refreshGenderLabel the gender label and
		// refreshPasswordLabel the password label, each only when logged in.
		refreshNicknameLabel();
		// setupViews expects a current user, because userModel.username is read here without a
		// null check, even though the refresh methods test isLoggedIn.
		UserModel userModel = LoginManager.getCurrentUser();
		View include_username = view.findViewById(R.id.include_username);
		// The username block is optional in the layout; when it is present, it and its divider
		// show only for a non-empty username.
		if (include_username != null) {
			boolean hasUsername = !TextUtils.isEmpty(userModel.username);
			include_username.setVisibility(hasUsername ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.username_divider).setVisibility(hasUsername ? View.VISIBLE : View.GONE);
			if (hasUsername) {
				TextView usernameView = (TextView) view.findViewById(R.id.kt_username_off);
				if (usernameView != null) {
					usernameView.setText(userModel.username);
				}
			}
		}
		refreshGenderLabel();
		refreshPasswordLabel();
		// Both of these read the phoneRow field, so they must stay after that field is looked up
		// above.
		refreshEmailRow();
		refreshPhoneRow();
		refreshAvatar();
		// The listener is attached before setChecked, so restoring a saved value that differs from
		// the layout's initial state also calls onCheckedChanged, which writes the same value
		// back.
		CheckBox receiveNotify = (CheckBox) view.findViewById(R.id.cb_receive_new_status);
		receiveNotify.setOnCheckedChangeListener(this);
		boolean defaultValue = true;
		// The default is true, so a user with no stored value has the box checked.
		boolean receiveEnabled = PrefsUtil.getPreferences(AppContext.getContext()).getBoolean("kt_receive_new_status", defaultValue);
		receiveNotify.setChecked(receiveEnabled);
		CheckBox enableSound = (CheckBox) view.findViewById(R.id.cb_sound);
		enableSound.setOnCheckedChangeListener(this);
		enableSound.setChecked(PrefsUtil.getPreferences(AppContext.getContext()).getBoolean("kt_sound", true));
		// For third-party logins both username views hide, and the phone row shows only if the
		// user has a password; this replaces the visibility chosen for the phone row above.
		if (LoginManager.isThirdPartyLogin()) {
			include_username.setVisibility(View.GONE);
			rlUsername.setVisibility(View.GONE);
			phoneRow.setVisibility(LoginManager.getCurrentUser().hasPassword() ? View.VISIBLE : View.GONE);
		}
		chatSettingsRow = view.findViewById(R.id.chat_settings_row);
		blockedUsersRow = view.findViewById(R.id.blocked_users_row);
		// The chat rows are only ever made visible here; with chat disabled they keep the
		// visibility the layout gives them.
		if (CoreConfig.chatEnabled) {
			chatSettingsRow.setVisibility(View.VISIBLE);
			blockedUsersRow.setVisibility(View.VISIBLE);
		}
		bindEmailRow = view.findViewById(R.id.bind_email_row);
		passwordRow = view.findViewById(R.id.password_row);
		// With binding disabled, the email and password rows hide whatever the user's data is.
		if (!CoreConfig.accountBindingEnabled) {
			bindEmailRow.setVisibility(View.GONE);
			passwordRow.setVisibility(View.GONE);
		}
		View clear_cache_row = view.findViewById(R.id.clear_cache_row);
		// The clear-cache row and its separator show when either chat or the cache setting is
		// enabled.
		boolean showClearCache = CoreConfig.chatEnabled || CoreConfig.cacheSettingEnabled;
		clear_cache_row.setVisibility(showClearCache ? View.VISIBLE : View.GONE);
		View separator = view.findViewById(R.id.clear_cache_separator);
		separator.setVisibility(showClearCache ? View.VISIBLE : View.GONE);
	}

	@Override
	public void handleNotification(KTNotification notification) {

		// Each name maps to exactly one refresh method, and unmatched names are ignored. Some
		// names carry a com. prefix and some do not, so they must match the strings registered in
		// the constructor exactly.
		if (notification.matches("elmetia.notification.account.email.bind")) {
			refreshEmailRow();
		} else if (notification.matches("com.elmetia.notification.account.nickname.changed")) {
			refreshNicknameLabel();
		} else if (notification.matches("com.elmetia.notification.account.password.set")) {
			refreshPasswordLabel();
		} else if (notification.matches("com.elmetia.notification.account.gender.changed")) {
			refreshGenderLabel();
		} else if (notification.matches("elmetia.notification.account.useravatarchanged")) {
			refreshAvatar();
		} else if (notification.matches("elmetia.notification.account.phone.bind")) {
			refreshPhoneRow();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// The receive box is stored under kt_receive_new_status, the key setupViews reads. The
		// sound box goes to SoundUtil.setEnabled, while setupViews reads the kt_sound preference.
		int buttonId = buttonView.getId();

		if (buttonId == R.id.cb_receive_new_status) {
			PrefsUtil.setBoolean(AppContext.getContext(), "kt_receive_new_status", isChecked);
		} else if (buttonId == R.id.cb_sound) {
			SoundUtil.setEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// getContext() is cast to Activity, so this controller needs an Activity context for the
		// photo picker and the dialogs.
		final Activity activity = (Activity) getContext();
		// Captured at tap time; the avatar callback later copies this same user object.
		final UserModel model = LoginManager.getCurrentUser();

		// avatar
		if (viewId == R.id.setting_avatar_row) {
			Intent intent = new Intent();
			intent.setClass(activity, GetPhotoActivity.class);
			intent.putExtra("need_crop", true);
			// Assigned to the static PhotoCallbacks.callback before the picker starts; a later tap
			// replaces any earlier callback.
			PhotoCallbacks.callback = new PhotoCallback() {
				@Override
				public void onPhotoPicked(Bitmap bm, Uri rawUri) {

					// A null bitmap sends nothing.
					if (bm != null) {
						// A copy is sent so the current user stays unchanged until the server
						// confirms. The image goes as JPEG bytes.
						UserModel copy = model.copy();
						byte[] avatarData = BitmapUtil.bitmapToJpeg(bm);
						AccountApi.updateProfile(copy, avatarData, new KTNetRequestListener() {

							@Override
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseObject, Object error) {

								// The page may close, or the user log out, before the response
								// arrives; the rest is then skipped.
								if (isDestroyed() || !LoginManager.isLoggedIn()) {
									return;
								}

								// On success, only the head URL from the server's UserModel goes
								// into the current user, which is then saved.
								if (success) {
									LoginManager.updateHeadUrl(((UserModel) responseObject).headUrl);
									LoginManager.saveCurrentUser(getContext());
									ToastUtil.showToast(R.string.kt_update_succ);
								} else {
									PageUtils.showErrorToast(error);
								}
							}
						});
					}
				}
			};
			activity.startActivity(intent);
		} else if (viewId == R.id.setting_phone_row) {
			Intent intent = new Intent();
			boolean hasPassword = isPasswordSet();

			// The "type" extra selects the AccountEditPage mode: 0 here (3, setting a first
			// password, without one), 1 for username and 2 for email.
			int enumIdx = hasPassword ? 0 : 3;
			intent.putExtra("type", enumIdx);
			AccountEditPage accountEditController = new AccountEditPage(AppContext.getContext(), intent);
			// These edit pages are built with the application context from AppContext, while the
			// dialog buttons below build theirs with the activity.
			pushControllerInHorizontal(AppContext.getContext(), accountEditController);
		}

		// bind email
		else if (viewId == R.id.bind_email_row) {
			boolean hasEmail = hasEmail();

			// When an email is already bound, tapping this row does nothing.
			if (!hasEmail) {
				Intent intent = new Intent();
				int enumIdx = 2;
				intent.putExtra("type", enumIdx);
				AccountEditPage accountEditController = new AccountEditPage(AppContext.getContext(), intent);
				pushControllerInHorizontal(AppContext.getContext(), accountEditController);
			}
		}

		// password
		else if (viewId == R.id.password_row) {
			// The password row opens PhoneBindPage with null arguments, the same page the phone
			// dialog below opens.
			PhoneBindPage page = new PhoneBindPage(getContext(), null, null);
			pushControllerInHorizontal(getContext(), page);
		}

		// logout
		else if (viewId == R.id.rl_username) {
			// Before logging out, the user may be asked to bind the contact that matches the
			// locale. Phone-first locales check for a missing email and others check for a missing
			// phone, and only when binding is enabled. For example, a phone-first locale with no
			// email and binding enabled shows the email dialog; any other case logs out at once.
			boolean isFromPhoneNumber = LocaleInfo.isPhoneFirst();
			ArrayList<String> bindingSnsArray = LoginManager.getCurrentUser().getSnsKeys();
			// True when the user has at least one SNS key. It changes only the dialog message and
			// button label, not where the positive button leads.
			boolean bindingOnly = bindingSnsArray != null && bindingSnsArray.size() > 0;

			if (isFromPhoneNumber && !hasEmail() && CoreConfig.accountBindingEnabled) {

				final AlertDialogBuilder dialog = new AlertDialogBuilder(activity, R.layout.kt_confirm_dialog);

				if (bindingOnly) {
					dialog.setMessage(activity.getString(R.string.kt_third_party_bind_first));
					dialog.setPositiveButton(activity.getString(R.string.kt_bind_now), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int enumIdx = 2;
							Intent intent = new Intent();
							intent.putExtra("type", enumIdx);
							AccountEditPage accountEditController = new AccountEditPage(activity, intent);
							pushControllerInHorizontal(activity, accountEditController);
						}
					});
				} else {
					dialog.setMessage(activity.getString(R.string.kt_change_email_confirm));
					dialog.setPositiveButton(activity.getString(R.string.kt_change), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int enumIdx = 2;
							Intent intent = new Intent();
							intent.putExtra("type", enumIdx);
							AccountEditPage accountEditController = new AccountEditPage(activity, intent);
							pushControllerInHorizontal(activity, accountEditController);
						}
					});// end click change button
				}

				// The negative button logs out, so each dialog offers binding or leaving.
				dialog.setNegativeButton(activity.getString(R.string.kt_logout), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});// end click logout button
				dialog.show();
			} else if (!isFromPhoneNumber && !hasPhone() && CoreConfig.accountBindingEnabled) {
				final AlertDialogBuilder dialog = new AlertDialogBuilder(activity, R.layout.kt_confirm_dialog);

				if (bindingOnly) {
					dialog.setMessage(activity.getString(R.string.kt_third_party_bind_first));
					dialog.setPositiveButton(activity.getString(R.string.kt_bind_now), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoneBindPage phoneController = new PhoneBindPage(activity, null, null);
							pushControllerInHorizontal(activity, phoneController);
						}
					});
				} else {
					dialog.setMessage(activity.getString(R.string.kt_change_phone_confirm));
					dialog.setPositiveButton(activity.getString(R.string.kt_change), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PhoneBindPage phoneController = new PhoneBindPage(activity, null, null);
							pushControllerInHorizontal(activity, phoneController);
						}
					});// end click change button
				}

				dialog.setNegativeButton(activity.getString(R.string.kt_logout), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});// end click logout button
				dialog.show();
			} else {
				logout();
			}
		}

		else if (viewId == R.id.setting_gender_row) {
			showGenderDialog();
		} else if (viewId == R.id.more_settings_row) {
			// The tag that openAgreement returns is recorded with addRequestTag.
			addRequestTag(PageUtils.openAgreement(getContext(), this));
		}

		// Bind uesr name after registered
		else if (viewId == R.id.setting_username_register) {
			Intent intent = new Intent();
			int enumIdx = 1;
			intent.putExtra("type", enumIdx);
			AccountEditPage accountEditController = new AccountEditPage(AppContext.getContext(), intent);
			pushControllerInHorizontal(AppContext.getContext(), accountEditController);
		}
		// blocked-list button
		else if (viewId == R.id.blocked_users_row) {
			KTChatBlockedUsersController blockedController = new KTChatBlockedUsersController(getContext(), null);
			pushControllerInHorizontal(getContext(), blockedController);
		}
		// clear the cached images
		else if (viewId == R.id.clear_cache_row) {
			// Clears both the thumbnail cache and the main image cache instance; the toast reuses
			// the update-success string.
			ImageCacheManager.getThumbnailCache().clear();
			ImageCacheManager.getInstance().destroy();
			ToastUtil.showToast(R.string.kt_update_succ);
		}
	}

	@Override
	public int[] viewsHasClickEvent() {
		// setting_username_register receives clicks only when feature 65536L is present; the other
		// list holds the remaining IDs.
		return KryptaniumFeatureManager.hasFeature(65536L) ? new int[] { R.id.setting_avatar_row, R.id.setting_phone_row,
				R.id.bind_email_row, R.id.password_row, R.id.rl_username, R.id.setting_gender_row, R.id.more_settings_row,
				R.id.blocked_users_row, R.id.setting_username_register, R.id.clear_cache_row }
				: new int[] { R.id.setting_avatar_row, R.id.setting_phone_row, R.id.bind_email_row, R.id.password_row,
						R.id.rl_username, R.id.setting_gender_row, R.id.blocked_users_row, R.id.more_settings_row,
						R.id.clear_cache_row };
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// Refreshed on every resume, so returning from a pushed edit page shows the current
		// password state even without the password notification.
		refreshPasswordLabel();
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	// Refresh the password label
	private void refreshPasswordLabel() {
		if (LoginManager.isLoggedIn()) {
			Context context = getContext();
			// isPasswordSet tests password > 0, so a value of 0 or less shows the not-set text.
			TextView passwordIndicator = (TextView) getView().findViewById(R.id.setting_set_password);
			String changePassword = null;
			boolean hasPassword = isPasswordSet();

			if (hasPassword) {
				changePassword = context.getString(R.string.kt_setting_edit_password);
			} else {
				changePassword = context.getString(R.string.kt_setting_not_set);
			}
			passwordIndicator.setText(changePassword);
		}
	}

	// Refresh the gender label
	private void refreshGenderLabel() {
		// Refresh ui if logged in.
		if (LoginManager.isLoggedIn()) {
			UserModel currentUser = LoginManager.getCurrentUser();
			View rootView = getView();
			TextView genderView = (TextView) rootView.findViewById(R.id.kt_gender);
			int genderNameResId;

			// 1 shows male and 2 shows female; any other value, including 0, shows the prompt to
			// set a gender.
			switch (currentUser.gender) {
			case 1:
				genderNameResId = R.string.kt_gender_male;
				break;

			case 2:
				genderNameResId = R.string.kt_gender_female;
				break;

			default:
				genderNameResId = R.string.kt_setting_set_gender;
				break;
			}
			genderView.setText(genderNameResId);
		}

	}

	private void refreshAvatar() {
		// Refresh ui if logged in.
		if (LoginManager.isLoggedIn()) {
			UserModel userModel = LoginManager.getCurrentUser();
			View view = getView();
			ImageView avatar = (ImageView) view.findViewById(R.id.setting_avatar_kt_setting_avatar_iv);
			Bitmap bitmap = userModel.getAvatar();

			// A cached bitmap wins. With no bitmap but a non-empty head URL, the ImageView is left
			// unchanged, and only when both are missing is the placeholder drawable set.
			if (bitmap != null) {
				avatar.setImageBitmap(bitmap);
			} else if (!TextUtils.isEmpty(userModel.headUrl)) {
			} else {
				avatar.setImageResource(R.drawable.kt_lots_400x400_notloadpic);
			}
		}

	}

	private void refreshEmailRow() {
		// Unlike the label refreshes, this runs without an isLoggedIn check and reads the current
		// user through hasEmail.
		View view = getView();
		Context context = getContext();
		TextView emailIndicator = (TextView) view.findViewById(R.id.setting_bind_email);

		// A bound email makes the phone row visible, even if setupViews hid it; the divider below
		// the email row hides and the button reads change instead of bind.
		if (hasEmail()) {
			phoneRow.setVisibility(View.VISIBLE);
			view.findViewById(R.id.kt_line_below_bind_email).setVisibility(View.GONE);
			String email = LoginManager.getCurrentUser().email;
			emailIndicator.setText(email);
			TextView bindBtn = (TextView) view.findViewById(R.id.bind_email_btn);
			bindBtn.setText(context.getString(R.string.kt_setting_change_email));
		} else {
			view.findViewById(R.id.kt_line_below_bind_email).setVisibility(View.VISIBLE);
			emailIndicator.setText(context.getString(R.string.kt_setting_not_set));
			TextView bindBtn = (TextView) view.findViewById(R.id.bind_email_btn);
			if (Tools.getForeground() != null) {
				bindBtn.setText(context.getString(R.string.kt_bind));
			} else {
				bindBtn.setText(context.getString(R.string.kt_bind));
			}
		}
	}

	private void refreshPhoneRow() {
		View view = getView();
		Context context = getContext();
		TextView phoneIndicator = (TextView) view.findViewById(R.id.setting_bind_phone);
		UserModel userModel = LoginManager.getCurrentUser();
		// This local phoneRow is the password row, while this.phoneRow is the phone row field;
		// when a phone number is bound, the password row's click and touch listeners are cleared.
		View phoneRow = view.findViewById(R.id.password_row);

		if (!TextUtils.isEmpty(userModel.phoneNumber)) {
			this.phoneRow.setVisibility(View.VISIBLE);
			view.findViewById(R.id.kt_line_below_bind_phone).setVisibility(View.GONE);
			phoneIndicator.setText(userModel.phoneNumber);
			phoneRow.setOnClickListener(null);
			phoneRow.setOnTouchListener(null);
		} else {
			view.findViewById(R.id.kt_line_below_bind_phone).setVisibility(View.VISIBLE);
			phoneIndicator.setText(context.getString(R.string.kt_setting_not_set));
		}

		// refresh the password label
		refreshPasswordLabel();
	}

	private boolean hasEmail() {
		return !TextUtils.isEmpty(LoginManager.getCurrentUser().email);
	}

	private boolean hasPhone() {
		return !TextUtils.isEmpty(LoginManager.getCurrentUser().phoneNumber);
	}

	private boolean isPasswordSet() {
		// Compared as a number: any value above 0 counts as set.
		return LoginManager.getCurrentUser().password > 0;
	}

	// log out and leave the page
	private void logout() {
		// Sets the static needsLoad flag on ContactFriendPage, logs out, pops this page, then
		// disables MainTabs.
		ContactFriendPage.needsLoad = true;
		LoginManager.logout();
		backInHorizontal(getContext());
		MainTabs.instance().setEnabled(false);
	}

	private void showGenderDialog() {
		if (genderDialogShowing) {
			return;
		}

		// This check runs before the flag is set, so a failed login check never leaves
		// genderDialogShowing stuck at true.
		if (!PageUtils.requireLogin(this)) {
			return;
		}

		final UserModel model = LoginManager.getCurrentUser();
		genderDialogShowing = true;
		// The user's current gender is passed to the menu; getItemTitle returns null for every
		// item.
		PageUtils.showDefaultPopupMenu(getContext(), model.gender, getView(), new MenuCallback() {

			@Override
			public String getItemTitle(Object item) {
				return null;
			}

			@Override
			public void onItemSelected(int position, Object item) {
				genderDialogShowing = false;
				// Position 0 maps to 1 and any other position maps to 2, matching
				// refreshGenderLabel. A request is sent only when the value changes.
				int gender = position == 0 ? 1 : 2;

				if (model.gender != gender) {
					changeGender(gender);
				}
			}

			@Override
			public void onDismissed() {
				genderDialogShowing = false;
			}
		});
	}

	private void refreshNicknameLabel() {
		if (LoginManager.isLoggedIn()) {
			View view = getView();
			TextView nicknameView = (TextView) view.findViewById(R.id.kt_nickname_off);
			nicknameView.setText(LoginManager.getCurrentUser().nickname);
		}
	}

	private void changeGender(final int gender) {
		showLoading();
		final UserModel currentUser = LoginManager.getCurrentUser();
		// The copy has headUrl cleared and the new gender set, and no image bytes are sent, unlike
		// the avatar update, which sends JPEG bytes.
		UserModel copy = currentUser.copy();
		copy.headUrl = null;
		copy.gender = gender;
		AccountApi.updateProfile(copy, null, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object responseObject, Object error) {
				// Runs first on both success and failure, matching the showLoading call before the
				// request.
				hideLoading();

				if (success) {
					// Both the captured user and the present current user, if still logged in, get
					// the new gender. The notification then refreshes the label through
					// handleNotification.
					currentUser.gender = gender;
					if (LoginManager.getCurrentUser() != null) {
						LoginManager.getCurrentUser().gender = gender;
						LoginManager.saveCurrentUser(getContext());
					}
					ToastUtil.showToast(R.string.kt_update_succ);
					NotificationCenter.post("com.elmetia.notification.account.gender.changed");
				} else {
					// The error is cast to KTError, so a failure must deliver one; its code is
					// logged and its description shown as a toast.
					KTError err = (KTError) error;
					KTLog.d("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + err.code);
					ToastUtil.showToast(err.description);
				}
			}
		});
	}
}
