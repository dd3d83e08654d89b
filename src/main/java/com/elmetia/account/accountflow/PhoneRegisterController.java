/*
 * Phone registration screen sharing BasePhoneController with the login screen; it differs in its
 * layout ids, the request mode value it returns and what submit does. Submit checks the
 * verification code and calls AccountApi.registerWithPhone with the picked country's dial code,
 * the phone number, the code and the nickname. A success moves back one page and shows a success
 * toast; a failure goes to PageUtils.showErrorToast.
 */
package com.elmetia.account.accountflow;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginRequest;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class PhoneRegisterController extends BasePhoneController {
    private LoginRequest     loginSettings;

    public PhoneRegisterController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        if (data != null) {
            // As on the login screen, a null data map leaves loginSettings null, and onViewCreated
            // and getExtraStyle then fail.
            loginSettings = (LoginRequest) data.get("login_settings");
        }

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.phone_register;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.backHorizontal = true;
        navConfig.title = context.getString(StringIds.phone_register_title);
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        // Layout type 1 centers the back link below a 20 dp top margin, the same rule the login
        // screen applies with 8 dp.
        if (loginSettings.layoutType == 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(0, ObserverRegistry.dpToPx(getContext(), 20.0F), 0, 0);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            View backView = rootView.findViewById(ResourceIds.phone_register_back);
            backView.setLayoutParams(params);
        }
    }

    @Override
    protected void onViewReady(Context context, View rootView, int style) {

    }

    @Override
    protected int getExtraStyle() {
        return loginSettings.extraStyle;
    }

    @Override
    protected int getCountryPickerId() {
        return ResourceIds.phone_register_country;
    }

    @Override
    protected int getNicknameFieldId() {
        return ResourceIds.phone_register_nickname;
    }

    @Override
    protected int getSendCodeButtonId() {
        return ResourceIds.phone_register_send_code;
    }

    @Override
    protected int getInputGroupViewId() {
        return ResourceIds.phone_register_submit;
    }

    @Override
    protected int getPhoneFieldId() {
        return ResourceIds.phone_register_phone;
    }

    @Override
    protected int getCodeFieldId() {
        return ResourceIds.phone_register_code;
    }

    @Override
    protected int getRequestMode() {
        return 2;
    }

    @Override
    public void onClick(View caller) {
        // super.onClick runs for every click first, so the inherited send-code and country
        // handling sees the same events.
        super.onClick(caller);
        int id = caller.getId();
        if (id == ResourceIds.phone_register_submit) {
            TextView phoneNumberText = (TextView) getView().findViewById(getPhoneFieldId());
            String phoneNumber = phoneNumberText.getText().toString();
            TextView verCodeText = (TextView) getView().findViewById(getCodeFieldId());
            String vCode = verCodeText.getText().toString();
            TextView nicknameText = (TextView) getView().findViewById(getNicknameFieldId());
            String nickname = nicknameText.getText().toString();
            // The request is sent only when Tools.checkVerifyCode accepts the code.
            if (Tools.checkVerifyCode(this.getContext(), vCode)) {
                // With no country picked the dial code is sent as null; the phone number goes as
                // typed, with no prefix removed. No loading indicator is shown while this request
                // runs.
                AccountApi.registerWithPhone(country == null ? null : country.dialCode, phoneNumber, vCode, nickname, new KTNetRequestListener() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object data,
                            Object error) {
                        if (success) {
                            // On success this page is popped first, then the success string is
                            // looked up and shown as a toast.
                            backInHorizontal(getContext());
                            String ok = getContext().getResources().getString(StringIds.phone_register_success);
                            ToastUtil.showToast(ok);
                        } else {
                            PageUtils.showErrorToast(error);
                        }
                    }
                });
            }
        } else if (id == ResourceIds.phone_register_back) {
            backInHorizontal(this.getContext());
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // The send-code and country ids are listed so their clicks also reach onClick and pass
        // through super.onClick.
        return new int[] { ResourceIds.phone_register_submit, ResourceIds.phone_register_back,
                ResourceIds.phone_register_send_code, ResourceIds.phone_register_country };
    }
}
