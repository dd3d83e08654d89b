/*
 * Drives a sign-in screen. The constructor registers for the login-or-register finish notification
 * and takes the login settings from the extra data. onViewCreated binds the account and password
 * validators to the sign-in button and wires the agreement link. A sign-in click checks the
 * password with Tools.checkPassword, then calls LoginManager.login; on success it pushes
 * ProfileEditController, and the phone button pushes PhoneLoginController, both with the same
 * settings. When the finish notification arrives, handleNotification leaves the screen
 * horizontally.
 */
package com.elmetia.account.accountflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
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
import com.elmetia.tools.Tools;
import com.elmetia.widget.KTLinkableTextView;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;

import java.util.HashMap;

public class AccountSignInController extends BaseController {
	private ButtonBinder inputForm;
	private LoginRequest loginSettings;

	public AccountSignInController(Context context, Intent intent,
			HashMap<String, Object> extraData) {
		super(context, intent, extraData);

		// Registered here rather than in onViewCreated, so handleNotification can react as soon as
		// the controller exists.
		NotificationCenter.addObserver(this,
				"com.elmetia.notification.account.loginorregister.finish");

		if (extraData != null) {
			// loginSettings stays null when extraData is null or lacks the key; it is forwarded
			// unchanged to every controller pushed from here.
			loginSettings = (LoginRequest) extraData.get("login_settings");
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.accountSignIn;
	}

	@Override
	protected int getExtraStyle() {
		return loginSettings.extraStyle;
	}

	@Override
	protected View createHeaderView(Context context) {
		NavConfig config = new NavConfig();
		config.backHorizontal = true;
		config.title = context.getString(StringIds.accountSignInTitle);

		return TabbarFactory.buildNavBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		final Activity activity = (Activity) context;

		// create button binder
		inputForm = new ButtonBinder(view.findViewById(ResourceIds.signInButton));

		// user
		InputValidator inputValidator = new InputValidator(
				(TextView) view.findViewById(ResourceIds.accountInput));
		// The account field gets the factory's default rule and then a length rule of 2 to 30, and
		// both are checked together through the binder.
		inputValidator.addRule(ValidatorFactory.defaultRule());

		// add length validator
		inputValidator.addRule(new LengthRule(2, 30));
		inputForm.addValidator(inputValidator);

		// password
		inputValidator = new InputValidator((TextView) view
				.findViewById(ResourceIds.signInPasswordInput));
		// Password rules are supplied by PageUtils.configureSettings instead of being listed here.
		PageUtils.configureSettings(inputValidator);
		inputForm.addValidator(inputValidator);

		// Runs only after both validators are registered, so the refresh covers both fields.
		inputForm.refresh();

		// linkable message
		final KTLinkableTextView linkView = (KTLinkableTextView) view
				.findViewById(ResourceIds.agreementTextView);
		String msg = activity
				.getString(StringIds.agreementText);
		final String linkMsg = activity
				.getString(StringIds.agreementLink);

		// Captures the root view, because the listener's own view parameter shadows the outer
		// name.
		final View clickTarget = view;
		linkView.addLink(linkMsg);
		linkView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
			@Override
			public void onLinkClick(View view, String msg) {
				// Only the agreement link text opens the agreement; clicks on any other link text
				// are ignored.
				if (linkMsg.equals(msg)) {
					ObserverRegistry.hideSoftInput(clickTarget);
					// The tag returned by openAgreement is registered with the base controller,
					// like the login request below.
					addRequestTag(PageUtils.openAgreement(getContext(),
							AccountSignInController.this));
					linkView.invalidate();
				}
			}
		});
		// The text is set after the link and listener are registered.
		linkView.setLinkText(msg);
	}

	@Override
	protected void handleNotification(KTNotification notification) {
		super.handleNotification(notification);
		if (notification
				.matches("com.elmetia.notification.account.loginorregister.finish")) {
			backInHorizontal(getContext());
		}
	}

	@Override
	protected int[] viewsHasClickEvent() {
		// Only these two ids are routed to onClick.
		return new int[] { ResourceIds.signInButton,
				ResourceIds.phoneLoginButton };
	}

	@Override
	protected void onViewReady(Context context, View view, int arg2) {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds.signInButton) {
			View view = getView();

			// name
			TextView textView = (TextView) view.findViewById(ResourceIds.accountInput);
			// The account name is trimmed, but the password below is passed exactly as typed.
			String userName = textView.getText().toString().trim();
			// password
			textView = (TextView) view.findViewById(ResourceIds.signInPasswordInput);
			String psw = textView.getText().toString();

			// When checkPassword rejects the password, no request is sent and no loading indicator
			// is shown.
			if (Tools.checkPassword(getContext(), psw)) {
				// do log in
				showLoading();
				addRequestTag(LoginManager.login(userName, psw,
						new KTAccountManager.KTLoginListener() {

							@Override
							public void onLoginResult(boolean successful,
									KTUser ktUser, KTError ktError) {
								// The loading indicator is hidden before branching, so it is
								// removed on both success and failure.
								hideLoading();
								if (successful) {
									HashMap<String, Object> hasSns = new HashMap<String, Object>();
									// The same settings object is forwarded, so the profile page
									// keeps the caller's style and options.
									hasSns.put("login_settings", loginSettings);
									ProfileEditController controller = new ProfileEditController(
											getContext(), null, hasSns);
									pushControllerInHorizontal(getContext(),
											controller);
								} else {
									PageUtils.showErrorToast(ktError);
								}

							}
						}));
			}
		} else if (id == ResourceIds.phoneLoginButton) {
			// go to mobile register page
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("login_settings", loginSettings);
			PhoneLoginController inputController = new PhoneLoginController(
					getContext(), null, data);
			pushControllerInHorizontal(getContext(), inputController);
		}

	}

	@Override
	public void onDestroy(Context context) {
		// inputForm is created in onViewCreated and released before the base teardown.
		inputForm.release();
		// The binder is released first, while this controller's state is still intact.
		super.onDestroy(context);
	}

}
