/*
 * Phone-binding page built on BasePhoneController. The overrides supply the layout, the view ids
 * the base class works with, and the bind handler. Users without a password get an extra visible
 * field, and its text, checked by Tools.checkPassword, is sent as the new password. A successful
 * bindPhone request sets the stored user's password to 1, copies the returned phone number and
 * region code, saves the user, posts a phone-bind notification and goes back. Every method here
 * that reads LoginManager.getCurrentUser expects a logged-in user.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.account.accountflow.BasePhoneController;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.UserModel;

import java.util.HashMap;

public class PhoneBindPage extends BasePhoneController {
    @Override
    protected int getLayoutId() {
        return LayoutIds.phone_bind;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.backHorizontal = true;
        navConfig.title = context.getString(StringIds.bind_phone);
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Uses the same hasPassword test as getCodeFieldId, so findViewById is only called here
        // when that id is nonzero.
        if (!LoginManager.getCurrentUser().hasPassword()) {
            view.findViewById(getCodeFieldId()).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onViewReady(Context context, View view, int style) {
    }

    @Override
    protected int getExtraStyle() {
        return 0;
    }

    @Override
    protected int getSendCodeButtonId() {
        return ResourceIds.send_code_button;
    }

    @Override
    protected int getNicknameFieldId() {
        // onClick reads the verification code from the view with this id.
        return ResourceIds.region_field;
    }

    @Override
    protected int getCountryPickerId() {
        return ResourceIds.country_view;
    }

    @Override
    protected int getInputGroupViewId() {
        // This id is the bind button that onClick handles.
        return ResourceIds.bind_button;
    }

    @Override
    protected int getPhoneFieldId() {
        return ResourceIds.phone_field;
    }

    // Users who already have a password get no extra field.
    @Override
    protected int getCodeFieldId() {
        if (LoginManager.getCurrentUser().hasPassword()) {
            return 0;
        }
        return ResourceIds.code_field;
    }

    @Override
    protected int getRequestMode() {
        return 1;
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs for every click, and this override acts only on bind_button.
        super.onClick(v);
        if (v.getId() == ResourceIds.bind_button) {
            final String phoneNumber = ((TextView) getView().findViewById(getPhoneFieldId())).getText().toString();
            final String verifyCode = ((TextView) getView().findViewById(getNicknameFieldId())).getText().toString();
            UserModel model = LoginManager.getCurrentUser();
            String password = null;
            if (!model.hasPassword()) {
                // For users without a password, this field supplies the new password. It is not
                // read otherwise, so the 0 id is never looked up.
                password = ((TextView) getView().findViewById(getCodeFieldId())).getText().toString();
            }
            boolean canSubmit = false;
            if (!model.hasPassword()) {
                // A new password must pass Tools.checkPassword before submitting. Users who
                // already have one can always submit.
                if (Tools.checkPassword(getContext(), password)) {
                    canSubmit = true;
                }
            } else {
                canSubmit = true;
            }
            if (canSubmit) {
                // When country is null, no dial code is sent.
                AccountApi.bindPhone(country == null ? null : country.dialCode, phoneNumber, password, verifyCode, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                        if (success) {
                            // The password flag becomes 1 locally once the bind succeeds.
                            LoginManager.getCurrentUser().password = 1;
                            UserModel model = (UserModel) result;
                            UserModel cur = LoginManager.getCurrentUser();
                            // Only the phone number and region code are copied from the response,
                            // and the other fields of the stored user stay as they were.
                            cur.phoneNumber = model.phoneNumber;
                            cur.phoneRegionCode = model.phoneRegionCode;
                            LoginManager.saveCurrentUser(PhoneBindPage.this.getContext());
                            ToastUtil.showToast(StringIds.save_success);
                            NotificationCenter.post(new KTNotification("elmetia.notification.account.phone.bind"));
                            PhoneBindPage.this.backInHorizontal(PhoneBindPage.this.getContext());
                            return;
                        }
                        PageUtils.showErrorToast(error);
                    }
                });
            }
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return new int[]{ResourceIds.bind_button, ResourceIds.country_view, ResourceIds.send_code_button};
    }

    public PhoneBindPage(Context context, Intent intent, HashMap<String, Object> archorValues) {
        super(context, intent, archorValues);
    }
}
