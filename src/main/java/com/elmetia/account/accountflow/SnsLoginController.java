/*
 * Runs the entry login screen, which offers SNS sign-in, entries to the phone and account-settings
 * screens, and a resume button when a pending login exists. getLayoutId picks one of five layouts
 * from the login state, from whether Tools.currentPlatform() names a platform, and from whether
 * the region has authorize plugins; onViewCreated then fills whichever layout was chosen. SNS
 * logins start either from the single-platform button or from grid cells, which post a
 * notification that this controller observes and routes to performSnsLogin. A successful login
 * passes to LoginManager.completeLogin. Back handling and header buttons depend on
 * loginSettings.flowType and on whether a stored user exists. Destroying the screen posts a cancel
 * notification unless a login is in progress.
 */
package com.elmetia.account.accountflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.LocaleInfo;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.PendingLogin;
import com.elmetia.login.UserModelLoader;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.ProfileEntryPage;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SnsLoginController extends BaseController {
    public SnsLoginController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        // extras must hold the LoginRequest under "login_settings"; the header, back handling,
        // getExtraStyle and every completeLogin call read it.
        loginSettings = (LoginRequest) extras.get("login_settings");
        // These notifications arrive in handleNotification: an SNS request carries a platform name
        // and starts performSnsLogin.
        NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
        //处理走注册流程的登录
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
    }

    private LoginRequest loginSettings;

    /**
     * Starts a login for the named platform through LoginManager. On success the platform is
     * stored with the current channel in ChannelConfig before LoginManager.completeLogin runs; on
     * failure the message is chosen by error code.
     */
    private void performSnsLogin(Context context, final String platform) {
        LoginManager.loginWithSns(platform, new KTAccountManager.KTLoginListener() {
            @Override
            public void onLoginResult(boolean success, KTUser user, KTError error) {
                // The callback can arrive after the screen is gone, and then it returns before any
                // toast or completeLogin.
                if (isDestroyed()) {
                    return;
                }
                if (success) {
                    ToastUtil.showToast(StringIds.loginSuccess);
                    ChannelConfig.getInstance().setChannel(LoginManager.currentChannel(), platform);
                    //进行完善完善
                    LoginManager.completeLogin(getContext(), loginSettings, SnsLoginController.this);
                } else {
                    // Three codes get fixed messages, with 11001 formatting the platform's
                    // localized name into its template; any other code shows error.description.
                    switch (error.code) {
                        case 11001:
                            final String tmpl = ToastUtil.convertFormat(AppContext.getContext().getString(StringIds.alreadyLoggedInFormat));
                            String text = String.format(tmpl, KTSNS.localizedName(AppContext.getContext(), platform, null));
                            ToastUtil.showToast(text);
                            break;

                        case 11005:
                            ToastUtil.showToast(StringIds.alreadyBound);
                            break;

                        case 11009:
                            ToastUtil.showToast(StringIds.loginAborted);
                            break;

                        default:
                            ToastUtil.showToast(error.description);
                            break;
                    }
                }
            }
        });

    }

    @Override
    protected int getLayoutId() {
        // Layouts are chosen in this order. A logged-in user gets the pending or the logged-in
        // layout, depending on a stored PendingLogin. Otherwise a non-empty current platform gives
        // the single-SNS layout. Failing that, the grid layout is used if the region has authorize
        // plugins, and the default layout if not.
        if (LoginManager.isLoggedIn()) {
            PendingLogin pending = PendingLogin.find(AppContext.getContext());
            if (pending != null) {
                return LayoutIds.loginPending;
            } else {
                return LayoutIds.loginLoggedIn;
            }
        }

        boolean sns = !TextUtils.isEmpty(Tools.currentPlatform());
        if (sns) {
            return LayoutIds.loginSingleSns;
        } else {
            boolean hasPlatform = hasAuthorizePlugins();
            return hasPlatform ? LayoutIds.loginSnsGrid : LayoutIds.loginDefault;
        }
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();

        // A login with flowType 1, or a login with another flowType and a ProfileEntryPage router,
        // gets no horizontal back button. Otherwise the back buttons are set only when there is no
        // current platform: a stored user gives a horizontal back button, and without one the
        // showCloseButton setting becomes the vertical back.
        if (LoginManager.isLoggedIn() && loginSettings.flowType == 1) {
            navConfig.backHorizontal = false;
        } else if (LoginManager.isLoggedIn() && loginSettings.flowType != 1 && loginSettings.router != null && loginSettings.router instanceof ProfileEntryPage) {
            navConfig.backHorizontal = false;
        } else {
            boolean hasUser = UserModelLoader.load(context, true) != null;
            //针对普通的登录流程
            boolean sns = !TextUtils.isEmpty(Tools.currentPlatform());
            if (!sns) {
                if (hasUser) {
                    navConfig.backHorizontal = true;
                } else {
                    navConfig.backVertical = loginSettings.showCloseButton;
                }
            }
        }
        navConfig.hideLeading = true;
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);

        // The controller's context must be an Activity, because the window manager and plugin
        // lookups below use it.
        Activity activity = (Activity) context;
        if (LoginManager.isLoggedIn()) {
            View signIn = contentView.findViewById(ResourceIds.resumeLoginButton);
            TextView signInText = (TextView) contentView.findViewById(ResourceIds.resumeLoginText);
            PendingLogin pending = PendingLogin.find(activity);
            if (pending != null) {
                // Only state 4 reveals the resume button with its hint; other states leave the
                // layout as inflated.
                switch (pending.state) {
                    case 4:
                        signIn.setVisibility(View.VISIBLE);
                        signInText.setText(StringIds.resumeLoginHint);
                        break;
                }

            }
        } else {
            boolean sns = !TextUtils.isEmpty(Tools.currentPlatform());
            if (sns) {
                ImageView iconView = (ImageView) contentView.findViewById(ResourceIds.snsIcon);
                TextView nameView = (TextView) contentView.findViewById(ResourceIds.snsLoginButton);
                nameView.setOnTouchListener(new TouchListener());
                Drawable icon = KTSNS.localizedIcon(activity, Tools.currentPlatform(), "size_login", null);
                String name = KTSNS.localizedName(activity, Tools.currentPlatform(), null);
                iconView.setImageDrawable(icon);
                String template = ToastUtil.convertFormat(getContext().getString(StringIds.snsLoginFormat));
                nameView.setText(String.format(template, name));

            } else {

                //显示所有的现实sns
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

                // A display turned 90 or 270 degrees counts as landscape and gets tighter spacing
                // below.
                boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

                int region = LocaleInfo.getRegion();
                // Region 0 picks the "China" plugin set, and any other region picks
                // "International".
                boolean gcn = region == 0;
                ArrayList<KTPlugin> plugins =
                        KTSNS.pluginsWithActionSupported(activity, "authorize", gcn ? "China" : "International", true);
                if (plugins != null && !plugins.isEmpty()) {

                    GridView gridView = (GridView) contentView.findViewById(ResourceIds.snsGrid);
                    //不要显示selector
                    gridView.setSelector(new ColorDrawable(0));

                    // Columns are capped at 4, and further plugins wrap onto more rows.
                    int numColumns = Math.min(plugins.size(), 4);
                    gridView.setNumColumns(numColumns);

                    int iconSize = activity.getResources().getDimensionPixelSize(DimenIds.snsIconSize);
                    // Example with iconSize 90 px: in portrait the spacing is 60 and the padding
                    // is 22 (90/4 truncated); in landscape they are 45 and 15.
                    int horizontalSpace = landscape ? iconSize / 2 : (iconSize * 2 / 3);
                    int verticalPadding = landscape ? iconSize / 6 : iconSize / 4;
                    gridView.setVerticalSpacing(verticalPadding);
                    ((ViewGroup) gridView.getParent()).setPadding(0, verticalPadding, 0, verticalPadding);

                    // The width fits the columns with gaps only between them: 3 portrait columns
                    // of 90 px give (90+60)*3-60 = 390. A single column gets 90+60 = 150, keeping
                    // one gap's width.
                    int bodyWidth = numColumns > 1 ? (iconSize + horizontalSpace) * numColumns - horizontalSpace
                            : iconSize + horizontalSpace;
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(bodyWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.gravity = Gravity.CENTER;
                    gridView.setLayoutParams(param);
                    // The adapter holds the activity; onDestroy clears it from the grid.
                    gridView.setAdapter(new PluginAdapter(activity, plugins));
                }
            }
        }

    }

    /**
     * Must use the same region-to-set mapping as onViewCreated. Otherwise getLayoutId could pick the
     * grid layout for a region that has no plugins to fill it.
     */
    private boolean hasAuthorizePlugins() {
        int region = LocaleInfo.getRegion();
        boolean gcn = region == 0;
        ArrayList<KTPlugin> plugins =
                KTSNS.pluginsWithActionSupported(getContext(), "authorize", gcn ? "China" : "International", true);
        // A null or empty plugin list counts as none.
        return plugins != null && !plugins.isEmpty();
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return new int[]{ResourceIds.snsLoginButton, ResourceIds.phoneLoginEntry, ResourceIds.accountSettingsEntry, ResourceIds.resumeLoginButton};
    }

    @Override
    protected int getExtraStyle() {
        return loginSettings.extraStyle;
    }

    @Override
    protected void onViewReady(Context context, View contentView, int style) {

    }

    @Override
    public void handleNotification(KTNotification nt) {
        // The data is the platform name that a PluginAdapter cell posted.
        if (nt.matches("elmetia.notification.login.sns.request")) {
            performSnsLogin(getContext(), (String) nt.data);
        } else if (nt.matches("com.elmetia.notification.account.loginorregister.finish")) {
            // The login-or-register flow has finished, so this screen closes vertically.
            backInVertical(getContext());
        }
    }

    @Override
    public void onBackPressed(Context context) {
        // flowType 0 always closes the screen; flowType 1 closes it only when a stored user exists
        // and no current platform is set; any other flowType ignores the back press.
        if (loginSettings.flowType == 0) {
            backInVertical(context);
        } else if (loginSettings.flowType == 1) {
            //只有登录过后，才返回
            boolean logined = UserModelLoader.load(context, true) != null;
            if (logined && TextUtils.isEmpty(Tools.currentPlatform())) {
                //如果是平台，不回退
                backInVertical(context);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Assumes an Activity context, as onViewCreated does.
        Activity context = (Activity) getContext();
        int id = v.getId();
        if (id == ResourceIds.snsLoginButton) {//sns登录
            // With the single-SNS layout, this button starts a login for Tools.currentPlatform().
            performSnsLogin(context, Tools.currentPlatform());
        } else if (id == ResourceIds.phoneLoginEntry) {//显示手机登录
            HashMap<String, Object> extra = new HashMap<String, Object>();
            extra.put("login_settings", loginSettings);
            AccountSignInController controller = new AccountSignInController(context, null, extra);
            pushControllerInHorizontal(context, controller);
        } else if (id == ResourceIds.accountSettingsEntry) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // This controller receives the settings under the key "settings", not
            // "login_settings".
            data.put("settings", loginSettings);
            PasswordLoginController controller = new PasswordLoginController(getContext(), null, data);
            pushControllerInHorizontal(getContext(), controller);
        } else if (id == ResourceIds.resumeLoginButton) {
            // The pending login is looked up again at click time, and only state 4 retries, using
            // its stored token.
            PendingLogin pending = PendingLogin.find(context);
            if (pending != null) {
                switch (pending.state) {
                    case 4:
                        showLoading();
                        LoginManager.loginWithToken(pending.token, new KTAccountManager.KTGameUserLoginListener() {
                            @Override
                            public void onLoginResult(boolean success, String token, KTUser user, KTError error) {
                                // hideLoading runs first for both outcomes; on failure the KTError
                                // itself goes to PageUtils.showErrorToast.
                                hideLoading();
                                if (success) {
                                    ToastUtil.showToast(StringIds.loginSuccess);
                                    LoginManager.completeLogin(getContext(), loginSettings, SnsLoginController.this);
                                } else {
                                    PageUtils.showErrorToast(error);
                                }
                            }
                        });
                        break;
                }
            }
        }

    }


    @Override
    public void onDestroy(Context context) {
        // Leaving the screen while no login is running posts a login-cancel notification.
        if (!LoginManager.isLoggingIn()) {
            NotificationCenter.post("com.elmetia.notification.account.login.cancel");
        }
        final View rootView = getView();
        // The grid may be absent from the chosen layout, hence the null check. Detaching the
        // adapter drops the grid's link to the adapter's activity and plugin list.
        GridView gridView = (GridView) rootView.findViewById(ResourceIds.snsGrid);
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        super.onDestroy(context);
    }

    /**
     * Grid cells for the authorize plugins. Every click posts a
     * "elmetia.notification.login.sns.request" notification carrying the plugin name.
     */
    static class PluginAdapter extends BaseAdapter {
        /**
         * Must be an Activity, since getView inflates cells through its layout inflater.
         */
        Context context;
        ArrayList<KTPlugin> plugins;

        public PluginAdapter(Context context, ArrayList<KTPlugin> plugins) {
            this.context = context;
            this.plugins = plugins;
        }

        @Override
        public int getCount() {
            // A null list yields an empty grid.
            return plugins == null ? 0 : plugins.size();
        }

        @Override
        public Object getItem(int position) {
            return plugins == null ? null : plugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; new ones are inflated with no parent.
            KTPlugin plugin = plugins.get(position);
            final String name = plugin.getName(context);
            View cell = convertView;
            if (cell == null) {
                Activity activity = (Activity) context;
                cell = activity.getLayoutInflater().inflate(LayoutIds.snsGridItem, null);
            }
            ImageView iconBtn = (ImageView) cell.findViewById(ResourceIds.snsItemIcon);
            Drawable icon = KTSNS.localizedIcon(context, name, "medium", null);
            iconBtn.setImageDrawable(icon);
            // A fresh listener is set on every bind, replacing the one a recycled cell had for its
            // earlier position, so a tap posts the name of the plugin now shown.
            iconBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KTNotification nt = new KTNotification("elmetia.notification.login.sns.request");
                    nt.data = name;
                    NotificationCenter.post(nt);
                }
            });

            return cell;
        }
    }

}
