/*
 * Phone number login screen built on BasePhoneController, which gets this layout's field, button
 * and country picker ids through the getter overrides. When the view is created, the phone field
 * is filled from the device number with the SIM country's dial code removed, and a link inside the
 * tip text opens the agreement page. Submit checks the verification code, logs in with the picked
 * country, phone, code and nickname, and on success pushes ProfileEditController with the same
 * login settings; a failure shows the error's description. The loginorregister.finish notification
 * pops this page.
 */
package com.elmetia.account.accountflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.SysUtils;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Country;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

public class PhoneLoginController extends BasePhoneController {
    /**
     * Its layoutType and extraStyle shape this screen, and it is passed on unchanged to
     * ProfileEditController after a successful login.
     */
    private LoginRequest     loginSettings;

    public PhoneLoginController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");

        if (data != null) {
            // loginSettings stays null when data is null. onViewCreated and getExtraStyle read it
            // without a null check, so callers must always pass "login_settings".
            loginSettings = (LoginRequest) data.get("login_settings");
        }

    }

    private void refreshView() {
        getView();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.phone_login;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.backHorizontal = true;
        navConfig.title = context.getString(StringIds.phone_login_title);
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, final View rootView) {
        super.onViewCreated(context, rootView);
        // The context must be an Activity, since it is cast without a check.
        final Activity rootActivity = (Activity) context;

        // layout type 1 centers the back link below a top margin
        if (loginSettings.layoutType == 1) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(0, ObserverRegistry.dpToPx(getContext(), 8.0F), 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            View backView = rootView.findViewById(ResourceIds.phone_login_back);
            backView.setLayoutParams(params);
        }
        // The field is filled only when both a device number and a country found for the SIM's ISO
        // code are present; otherwise it keeps what the layout holds.
        String phoneNumber = SysUtils.getPhoneNumber(context);
        String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        Country simCountry = CountryHelper.find(context, iso);
        if (simCountry != null && !TextUtils.isEmpty(phoneNumber)) {
            String cc = "+" + simCountry.dialCode;

            // E.g. with dial code 44 and the number "+441234567" the field gets "1234567"; a
            // number stored without the plus sign is left as it is, because the search text
            // includes "+".
            if (phoneNumber.contains(cc)) {
                // remove country code in phone number
                phoneNumber = phoneNumber.replace(cc, "");
            }
            final TextView phoneNumberText = (TextView) rootView.findViewById(ResourceIds.phone_login_phone);
            phoneNumberText.setText(phoneNumber);
        }


        getInputGroup().refresh();
        final KTLinkableTextView linkView = (KTLinkableTextView) rootView.findViewById(ResourceIds.phone_login_link_text);
        String tip = rootActivity.getString(StringIds.phone_login_tip);
        final String linkTarget = rootActivity.getString(StringIds.phone_login_link);
        // The link target string is registered before setLinkText, and the click handler compares
        // the clicked url with that same string, so only that link opens the agreement.
        linkView.addLink(linkTarget);
        linkView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {

            @Override
            public void onLinkClick(View v, String url) {
                if (linkTarget.equals(url)) {
                    // The keyboard is hidden before the agreement page opens, and the id returned
                    // by openAgreement is registered with addRequestTag.
                    ObserverRegistry.hideSoftInput(rootView);
                    addRequestTag(PageUtils.openAgreement(getContext(), PhoneLoginController.this));
                    linkView.invalidate();
                }
            }
        });

        linkView.setLinkText(tip);
    }

    @Override
    protected void onViewReady(final Context context, final View rootView, int style) {
    }

    @Override
    protected int getExtraStyle() {
        return loginSettings.extraStyle;
    }

    @Override
    protected int getCountryPickerId() {
        return ResourceIds.phone_login_country;
    }

    @Override
    protected int getNicknameFieldId() {
        return ResourceIds.phone_login_nickname;
    }

    @Override
    protected int getSendCodeButtonId() {
        return ResourceIds.phone_login_send_code;
    }

    @Override
    protected int getInputGroupViewId() {
        return ResourceIds.phone_login_submit;
    }

    @Override
    protected void handleNotification(KTNotification notification) {
        super.handleNotification(notification);
        if (notification.matches("com.elmetia.notification.account.loginorregister.finish")) {
            backInHorizontal(this.getContext());
        }
    }

    @Override
    protected int getPhoneFieldId() {
        return ResourceIds.phone_login_phone;
    }

    @Override
    protected int getCodeFieldId() {
        return ResourceIds.phone_login_code;
    }

    @Override
    protected int getRequestMode() {
        return 0;
    }

    @Override
    public void onClick(View caller) {
        // super.onClick runs for every click before the ids below are checked.
        super.onClick(caller);
        int id = caller.getId();
        if (id == ResourceIds.phone_login_submit) {

            refreshView();
            TextView phoneNumberText = (TextView) getView().findViewById(getPhoneFieldId());
            String phone = phoneNumberText.getText().toString();
            TextView nicknameText = (TextView) getView().findViewById(getNicknameFieldId());
            String nickname = nicknameText.getText().toString();
            TextView verCodeText = (TextView) getView().findViewById(getCodeFieldId());
            String vCode = verCodeText.getText().toString();
            // Nothing is sent unless Tools.checkVerifyCode accepts the code; the phone and
            // nickname are sent as typed, and the nickname may be empty.
            if (Tools.checkVerifyCode(this.getContext(), vCode)) {
                showLoading();
                // country is the field inherited from BasePhoneController that holds the picked
                // country.
                KTNetRequest request = LoginManager.loginWithPhone(country, phone, vCode, nickname,
                        new KTAccountManager.KTLoginListener() {
                            @Override
                            public void onLoginResult(boolean success, KTUser user, KTError error) {
                                hideLoading();
                                // hideLoading runs on both outcomes; on success the next page
                                // receives only the login settings, not the user.
                                if (success) {
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("login_settings", loginSettings);
                                    ProfileEditController profileEditController = new ProfileEditController(
                                            getContext(), null, data);
                                    pushControllerInHorizontal(getContext(), profileEditController);

                                } else {
                                    ToastUtil.showToast(error.description);
                                }
                            }
                        });
                addRequestTag(request.getId());
            }
        } else if (id == ResourceIds.phone_login_back) {
            backInHorizontal(this.getContext());
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // The send-code and country ids are listed so their clicks also reach onClick and pass
        // through super.onClick.
        return new int[] { ResourceIds.phone_login_submit, ResourceIds.phone_login_send_code,
                ResourceIds.phone_login_country, ResourceIds.phone_login_back, };
    }
}
