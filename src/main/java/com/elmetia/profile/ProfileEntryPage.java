/*
 * Root route that swaps its single child controller between the user's own profile and a login
 * page, depending on login state. The constructor subscribes to the logout and
 * login-or-register-finish notifications, and the route is restarted when either arrives.
 */
package com.elmetia.profile;

import android.content.Intent;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.RouteController;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.widget.ControllerContainer;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ProfileEntryPage extends RouteController implements Observer {
    public ProfileEntryPage(ControllerContainer container) {
        super(container);
        NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
    }

    // Shows the own profile when logged in, otherwise the login flow.
    @Override
    protected void onStart() {
        if (LoginManager.isLoggedIn()) {
            Intent request = new Intent();
            // The is_myprofile extra and the "model" attachment carry the current user to
            // UserProfileController.
            request.putExtra("is_myprofile", true);
            HashMap<String, Object> attach = new HashMap<>();
            attach.put("model", LoginManager.getCurrentUser());
            setController(new UserProfileController(AppContext.getContext(), request, attach), null, null);
            return;
        }
        LoginRequest options = new LoginRequest();
        // The login page has no close button and uses this page as its router.
        options.showCloseButton = false;
        options.router = this;
        setController(PageUtils.createLoginController(options), null, null);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg1 != null && arg1 instanceof KTNotification) {
            KTNotification notification = (KTNotification) arg1;
            // These names must match the constructor's registrations exactly, including their
            // different prefixes.
            if (notification.matches("com.elmetia.notification.account.loginorregister.finish")
                    || notification.matches("elmetia.notification.account.logout")) {
                startRoute();
            }
        }
    }
}
