/*
 * Drives a password login screen. The constructor reads the login settings and registers for the
 * SNS login request notification, and onViewCreated binds the username and password validators to
 * the login button and prefills the last username. A login click checks the password length, then
 * calls LoginManager.login. On success it shows a toast and hands off to
 * LoginManager.completeLogin. A failure with code 150202 is counted, and repeated failures for the
 * same username open a dialog offering the email input page. The other two buttons push
 * EmailInputController or AccountLoginController, passing the settings under "login_settings".
 */
package com.elmetia.account.accountflow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.ValidatorFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.widget.AlertDialogBuilder;
import com.kryptanium.notification.NotificationCenter;

import java.util.HashMap;

public class PasswordLoginController extends BaseController {

	private ButtonBinder inputForm;
	private String lastUsername;
	/**
	 * Counts failures with error code 150202 across usernames; it is reset only after the
	 * failed-login dialog is shown.
	 */
	private int failedLoginCount = 0;
	private LoginRequest loginSettings;

	public PasswordLoginController(Context context, Intent intent,
			HashMap<String, Object> extraData) {
		super(context, intent, extraData);

		// Reads the key "settings", while controllers pushed from here receive the same object
		// under "login_settings".
		loginSettings = (LoginRequest) extraData.get("settings");
		NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
	}

	private boolean validateInput(Context context, String username,
			String password) {
		// validator
		Activity activity = (Activity) context;
		boolean validated = true;

		// psw
		if (Tools.getTextLength(password) > 18 || Tools.getTextLength(password) < 6) {
			String msg = activity
					.getString(StringIds.passwordLengthError);
			// The message is passed through convertFormat before String.format fills in the two
			// bounds, 6 and 18.
			msg = String.format(ToastUtil.convertFormat(msg), 6, 18);
			ToastUtil.showToast(msg);
			validated = false;
		}

		return validated;
	}

	private void showLoginFailedDialog() {
		Context context = this.getContext();
		AlertDialogBuilder dialog = new AlertDialogBuilder(context,
				LayoutIds.alertDialog);
		// The login-failed message is used as the dialog's only text; no title is set.
		String title = context.getString(StringIds.loginFailedDialogMessage);
		dialog.setMessage(title);

		// neg
		String neg = context.getString(StringIds.cancel);
		dialog.setNegativeButton(neg, new DialogInterface.OnClickListener() {

			// The cancel handler does nothing itself.
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		// positive
		String pos = context.getString(StringIds.confirm);
		dialog.setPositiveButton(pos, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming opens the email input page with the current settings, the same target
				// as the email register button.
				HashMap<String, Object> data = new HashMap();
				data.put("login_settings", loginSettings);
				EmailInputController inputController = new EmailInputController(
						getContext(), null, data);
				pushControllerInHorizontal(getContext(), inputController);
			}
		});

		dialog.show();
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.passwordLogin;
	}

	@Override
	protected View createHeaderView(Context context) {
		View view = null;

		// The nav bar is built unless SNS login is enabled and flowType is not 1; in that case
		// the header is null.
		boolean disabledSNSLogin = (LoginManager.isSnsLoginEnabled() && loginSettings.flowType != 1);
		if (!disabledSNSLogin) {
			NavConfig navConfig = new NavConfig();
			navConfig.backHorizontal = true;
			navConfig.title = context.getString(StringIds.loginTitle);

			view = TabbarFactory.buildNavBar(context, this, navConfig);
		}

		return view;
	}

	@Override
	protected int getExtraStyle() {
		return loginSettings.extraStyle;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		// create button binder
		inputForm = new ButtonBinder(
				view.findViewById(ResourceIds.loginButton));

		// user-name
		InputValidator inputValidator = new InputValidator(
				(TextView) view.findViewById(ResourceIds.usernameInput));
		inputValidator.addRule(ValidatorFactory.defaultRule());

		// add length validator
		inputValidator.addRule(new LengthRule(2, 30));

		// add to binder
		inputForm.addValidator(inputValidator);

		// password
		inputValidator = new InputValidator((TextView) view
				.findViewById(ResourceIds.passwordInput));
		PageUtils.configureSettings(inputValidator);
		inputForm.addValidator(inputValidator);

		// load last filled username
		EditText textView = (EditText) view
				.findViewById(ResourceIds.usernameInput);
		// Guards against a layout without the username field.
		if (textView != null) {
			String text = LoginManager.getLastUsername();
			// An empty stored username leaves the field as the layout defines it.
			if (!TextUtils.isEmpty(text)) {
				textView.setText(text);
			}
		}

		// Refresh runs after the prefill, so a restored username is included in the button's
		// validation state.
		inputForm.refresh();
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.loginButton,
				ResourceIds.emailRegisterButton,
				ResourceIds.accountLoginButton };
	}

	@Override
	protected void onViewReady(Context context, View view, int style) {

	}

	@Override
	public void onClick(View v) {
		Activity activity = (Activity) getContext();
		int id = v.getId();
		if (id == ResourceIds.loginButton) {
			// The keyboard is hidden before the fields are read and the request starts.
			hideSoftInput();
			View view = getView();
			EditText editText = (EditText) view
					.findViewById(ResourceIds.usernameInput);
			// Username and password are read untrimmed and sent exactly as typed.
			final String username = editText.getEditableText().toString();
			editText = (EditText) view.findViewById(ResourceIds.passwordInput);
			final String password = editText.getEditableText().toString();
			if (validateInput(activity, username, password)) {
				// do log in
				showLoading();
				addRequestTag(LoginManager.login(username, password,
						new KTAccountManager.KTLoginListener() {

							@Override
							public void onLoginResult(
									boolean successful,
									KTUser ktUser, KTError ktError) {

								hideLoading();
								if (successful) {
									ToastUtil
											.showToast(StringIds.loginSucceeded);
									// Login completion receives the settings and this controller
									// and is left to LoginManager.
									LoginManager
											.completeLogin(getContext(),
													loginSettings,
													PasswordLoginController.this);
								} else {
									// Only code 150202 feeds the failure counter; any other error
									// just shows its description.
									if (ktError.code == 150202) {
										// increase failed login counter
										failedLoginCount++;
										// Trace: user A fails (count 1; lastUsername was not A, so
										// it becomes A), then A fails again (count 2, same name,
										// so the dialog shows). The counter is kept when the name
										// changes: A fails (1), B fails (2, last becomes B), B
										// fails (3, so the dialog shows).
										if (username.equals(lastUsername)) {
											// after repeated failures for the
											// same user, show the dialog
											if (failedLoginCount >= 2) {
												showLoginFailedDialog();
												// After the dialog the count restarts, so two more
												// counted failures are needed before it shows again.
												failedLoginCount = 0;
											} else {
												ToastUtil
														.showToast(ktError.description);
											}
										} else {
											// a different user, remember the
											// name
											lastUsername = username;
											ToastUtil
													.showToast(ktError.description);
										}
									} else {
										// other errors
										ToastUtil
												.showToast(ktError.description);
									}

								}
							}
						}));
			}
		} else if (id == ResourceIds.emailRegisterButton) {
			// register with email
			// go to email register page
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("login_settings", loginSettings);
			EmailInputController inputController = new EmailInputController(
					getContext(), null, data);
			pushControllerInHorizontal(getContext(), inputController);
		} else if (id == ResourceIds.accountLoginButton) {
			// login with account
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("login_settings", loginSettings);
			AccountLoginController accountloginController = new AccountLoginController(
					getContext(), null, data);
			pushControllerInHorizontal(getContext(), accountloginController);
		}
	}

	@Override
	public void onDestroy(Context context) {
		// Only the remembered username is cleared here; failedLoginCount is left as it is.
		lastUsername = null;
		super.onDestroy(context);
	}
}
