/*
 * Shows the outcome of an account check on one of two layouts, chosen by the "secure_result"
 * intent flag; the failed layout also shows how many tries remain. Its buttons start the login
 * again with the stored settings, go back one page, or return to the page held in loginSettings
 * while posting sso.failure. The back key acts like cancel. Pages that observe sso.failure, this
 * one among them, move back when it arrives.
 */
package com.elmetia.account.accountflow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.LoginUserModel;

import java.util.HashMap;

public class LoginRetryController extends BaseController {
    /**
     * False when the intent or the extra is missing, so the failed layout is the default.
     */
    private boolean  secureResult;
    private LoginUserModel userModel;
    LoginRequest     loginSettings;
    private int      failedCount;

    public LoginRetryController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);
        if (intent != null) {
            secureResult = intent.getBooleanExtra("secure_result", false);
            // The failures before this attempt, as AccountPickerController passes them.
            failedCount = intent.getIntExtra("faile_numbers", 0);
        }

        if (data != null) {
            userModel = (LoginUserModel) data.get("login_usermodel");
            loginSettings = (LoginRequest) data.get("login_settings");
        }
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(this, "com.elmetia.notification.login.sso.failure");
    }

    @Override
    protected int getLayoutId() {
        return secureResult ? LayoutIds.login_verify_success : LayoutIds.login_verify_failed;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.title = this.getContext().getResources().getString(StringIds.account_verify_title);
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        TextView textView = (TextView) rootView.findViewById(ResourceIds.login_verify_message);
        TextView retryLogin = (TextView) rootView.findViewById(ResourceIds.login_verify_retry);
        LinearLayout bottom = (LinearLayout) rootView.findViewById(ResourceIds.login_verify_bottom);
        // Only the failed layout is changed here; the success layout is shown as inflated.
        if (!secureResult) {
            // remaining attempts out of 2
            String format = ToastUtil.convertFormat(textView.getText().toString());
            // The message text from the layout is used as the format and filled with the remaining
            // tries and the total. With failedCount 0 it reads 2 of 2 and only the retry button
            // shows; with 1 it reads 1 of 2 and the bottom bar shows instead.
            textView.setText(String.format(format, (2 - failedCount), 2));
            if (2 - failedCount == 2) {
                retryLogin.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.GONE);
            } else {
                bottom.setVisibility(View.VISIBLE);
                retryLogin.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void handleNotification(KTNotification notification) {
        super.handleNotification(notification);
        if (notification.matches("com.elmetia.notification.account.loginorregister.finish")
                || notification.matches("com.elmetia.notification.login.sso.failure")) {
            backInHorizontal(getContext());
        }

    }

    @Override
    public void onBackPressed(Context context) {
        // Returns to the page stored in loginSettings.controller, then posts sso.failure so pages
        // observing it, including AccountPickerController, move back too.
        this.backToController(loginSettings.controller);
        NotificationCenter.post(new KTNotification("com.elmetia.notification.login.sso.failure"));
    }

    @Override
    public void onClick(View caller) {
        int id = caller.getId();
        if (id == ResourceIds.login_verify_relogin) {
            // Ends the login with the session of the passed check (or starts a new one with the
            // same settings), then closes this page.
            LoginManager.startLogin(this.getContext(), loginSettings, this);
            ToastUtil.showToast(StringIds.login_again_hint);
            // The page closes right after the login is started and the hint toast is shown.
            close(getContext(), null, null);
        } else if (id == ResourceIds.login_verify_back) {
            backInHorizontal(getContext());
        } else if (id == ResourceIds.login_verify_cancel || id == ResourceIds.login_verify_retry) {
            this.backToController(loginSettings.controller);
            NotificationCenter.post(new KTNotification("com.elmetia.notification.login.sso.failure"));
        }
    }

    @Override
    public void onDestroy(Context context) {

        super.onDestroy(context);
    }

    @Override
    protected int[] viewsHasClickEvent() {

        return new int[] { ResourceIds.login_verify_relogin, ResourceIds.login_verify_back,
                ResourceIds.login_verify_cancel, ResourceIds.login_verify_retry };
    }
}
