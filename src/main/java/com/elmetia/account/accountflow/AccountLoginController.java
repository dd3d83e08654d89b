/*
 * Runs a phone-number and password login screen on top of BasePhoneController, which validates the
 * fields, holds the selected country and handles the country picker. The constructor takes the
 * LoginRequest from extras and hands it on to the register screen and to
 * LoginManager.completeLogin. onViewCreated restores the last used country and phone number. The
 * login button calls LoginManager.loginWithPhone, and repeated failures with error code 150202
 * lead to a dialog offering phone registration.
 */
package com.elmetia.account.accountflow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;

public class AccountLoginController extends BasePhoneController {
    /**
     * Account text of the previous failure with error code 150202. The next such failure shows the
     * retry dialog only if its account equals this one; cleared in onDestroy.
     */
    private String lastAccount;
    /**
     * Counts every failure with error code 150202 since the retry dialog was last shown, across
     * accounts, and is reset only when the dialog opens.
     */
    private int failCount = 0;
    final boolean supportsApi12 = Build.VERSION.SDK_INT >= 12;

    public AccountLoginController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        // extras must be non-null and hold a LoginRequest under "login_settings".
        // createHeaderView, getExtraStyle and both register paths read loginSettings without a
        // null check.
        loginSettings = (LoginRequest) extras.get("login_settings");
        NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
    }

    private LoginRequest loginSettings;

    /**
     * Cancel only closes the dialog, while the positive button pushes PhoneRegisterController with
     * the same login settings, as the register entry click does.
     */
    private void showRetryDialog() {
        Context context = getContext();
        AlertDialogBuilder builder = new AlertDialogBuilder(context, LayoutIds.dialogAlert);
        builder.setMessage(context.getString(StringIds.loginFailedPrompt));
        builder.setNegativeButton(context.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(context.getString(StringIds.registerNow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //to phone register
                HashMap<String, Object> extra = new HashMap<String, Object>();
                extra.put("login_settings", loginSettings);
                PhoneRegisterController controller = new PhoneRegisterController(getContext(), null, extra);
                pushControllerInHorizontal(getContext(), controller);

            }
        });
        builder.show();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.phoneLogin;
    }

    @Override
    protected View createHeaderView(Context context) {
        // A nav bar with a horizontal back button is built when nobody is logged in or flowType is
        // 1; in every other case the header is null.
        boolean notMgr = !LoginManager.isLoggedIn() || loginSettings.flowType == 1;
        if (!notMgr) {
            return null;
        }

        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.backHorizontal = true;
        navConfig.title = context.getString(StringIds.phoneLoginTitle);
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        // The last used country and phone number are restored after super.onViewCreated. The restored
        // country replaces the locale one, and updateCountry clears the fields before the phone
        // number is filled back in.
        String countryCode = LoginManager.getLastCountry();
        // Nothing is restored when the stored country is null or empty. If CountryHelper.find
        // yields null, updateCountry leaves the label and fields unchanged.
        if (!TextUtils.isEmpty(countryCode)) {
            country = CountryHelper.find(context, countryCode);
            updateCountry();
        }

        String phone = LoginManager.getLastPhone();
        if (phone != null) {
            EditText accountField = (EditText) contentView.findViewById(ResourceIds.phoneInput);
            accountField.setText(phone);
            if (supportsApi12) {
            }
        }
    }

    @Override
    protected void onViewReady(Context context, View contentView, int style) {

    }

    @Override
    protected int getExtraStyle() {
        return loginSettings.extraStyle;
    }

    @Override
    protected int getSendCodeButtonId() {
        // 0 means this screen has no send-code button, so the base class builds no action group
        // and no countdown gate.
        return 0;
    }

    @Override
    protected int getNicknameFieldId() {
        return 0;
    }

    @Override
    protected int getCountryPickerId() {
        return ResourceIds.countryCodeButton;
    }

    @Override
    protected int getInputGroupViewId() {
        // The login button is the input-group view, so the phone and password validators together
        // decide whether it is enabled.
        return ResourceIds.loginButton;
    }

    @Override
    protected int getPhoneFieldId() {
        return ResourceIds.phoneInput;
    }

    @Override
    protected int getCodeFieldId() {
        // The password field fills the code-field slot: the base makes it visible, applies
        // PageUtils.configureSettings to its validator and binds it to the login button only.
        return ResourceIds.passwordInput;
    }

    @Override
    protected int getRequestMode() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first because the base class handles the country code button by
        // comparing the id against getCountryPickerId.
        super.onClick(v);
        int id = v.getId();
        if (id == ResourceIds.loginButton) {
            //登录按钮
            hideSoftInput();
            final View rootView = getView();
            // Both values are read as typed, with no trimming; only the bound validators decide
            // whether the login button can be pressed at all.
            String account = ((EditText) rootView.findViewById(ResourceIds.phoneInput)).getEditableText().toString();
            String pwd = ((EditText) rootView.findViewById(ResourceIds.passwordInput)).getEditableText().toString();
            // finalAccount lets the listener compare this attempt's account with lastAccount after
            // the request returns.
            final String finalAccount = account;
            // Every result path of the listener starts with hideLoading, so the loading state ends
            // whenever the callback runs.
            showLoading();
            LoginManager.loginWithPhone(country, account, pwd, new KTAccountManager.KTLoginListener() {
                @Override
                public void onLoginResult(boolean success, KTUser user, KTError error) {
                    hideLoading();
                    if (success) {
                        ToastUtil.showToast(StringIds.loginSuccess);
                        //进行完善完善
                        LoginManager.completeLogin(getContext(), loginSettings, AccountLoginController.this);
                    } else if (error.code == 150202) {
                        // Trace: account A fails, count 1, lastAccount becomes A, toast; A fails
                        // again, count 2 and the accounts match, so the count resets and the
                        // dialog shows. If A fails and then B fails, the count is 2 but B differs,
                        // so B is stored with a toast; one more B failure makes 3 and shows the
                        // dialog.
                        failCount++;
                        if (finalAccount.equals(lastAccount)) {
                            if (failCount >= 2) {
                                failCount = 0;
                                showRetryDialog();
                            } else {
                                ToastUtil.showToast(error.description);
                            }
                        } else {
                            lastAccount = finalAccount;
                            ToastUtil.showToast(error.description);
                        }
                    } else {
                        ToastUtil.showToast(error.description);
                    }
                }
            });
        } else if (id == ResourceIds.registerEntry) {
            HashMap<String, Object> extra = new HashMap<String, Object>();
            extra.put("login_settings", loginSettings);
            PhoneRegisterController controller = new PhoneRegisterController(getContext(), null, extra);
            pushControllerInHorizontal(getContext(), controller);
        } else if (id == ResourceIds.backButton) {
            backInHorizontal(getContext());
        }
    }

    @Override
    public void onDestroy(Context context) {
        lastAccount = null;
        super.onDestroy(context);
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // The country code button is listed so that its clicks reach onClick and pass on to
        // BasePhoneController.onClick, which opens the picker.
        return new int[]{ResourceIds.loginButton, ResourceIds.registerEntry, ResourceIds.backButton,ResourceIds.countryCodeButton};
    }
}
