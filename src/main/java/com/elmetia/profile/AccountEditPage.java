/*
 * Single-field account editing page that works in one of four modes, taken from the intent's
 * "type" extra: change password, nickname, bind email or set password. findViews first hides every
 * input. initMode then runs the matching setup method, which shows the needed views and attaches a
 * submit handler, and validateFields binds the submit button to the visible fields. Each submit
 * handler validates with toasts and sends one AccountApi request registered through addRequestTag.
 * On success, the nickname, email and set-password handlers also copy the returned values into the
 * page's model and the stored login user, save it and post a notification before the page closes.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.UserModel;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.ValidatorFactory;

public class AccountEditPage extends BaseController {
    private EditText confirmField;
    private View confirmRow;
    private TextView hintView;
    private EditText inputField;
    /**
     * Mode code from the "type" extra, 0 when the extra is absent.
     */
    private int mode;
    private TextView submitButton;
    /**
     * The logged-in user read at construction. Handlers send copies of it, so a failed request
     * leaves it unchanged.
     */
    private UserModel userModel;

    private boolean isValidEmail(String email) {
        boolean isValid = false;
        if (ToastUtil.isEmpty(email)) {
            ToastUtil.showToast(StringIds.enter_email);
        } else if (email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
            isValid = true;
        } else {
            ToastUtil.showToast(StringIds.invalid_email);
        }
        return isValid;
    }

    // Enables the submit button only while the visible fields pass their checks.
    private void validateFields(int mode) {
        ButtonBinder binder = new ButtonBinder(this.submitButton);
        InputValidator inputValidator = new InputValidator(this.inputField);
        InputValidator confirmValidator = null;
        // A hidden confirm field gets no validator, and in mode 0 a null is then passed on.
        if (this.confirmField.getVisibility() == View.VISIBLE) {
            confirmValidator = new InputValidator(this.confirmField);
        }
        switch (mode) {
            case 0:
                PageUtils.configureSettings(inputValidator);
                PageUtils.configureSettings(confirmValidator);
                binder.addValidator(confirmValidator);
                break;
            case 1:
                // Matches the 1 to 128 range shown in the nickname hint.
                inputValidator.addRule(new LengthRule(1, 128));
                break;
            case 2:
                inputValidator.addRule(ValidatorFactory.createEmailRule());
                // In mode 2 the confirm field is visible only when the user's password is 0, so
                // its check is bound only then.
                if (confirmValidator != null) {
                    PageUtils.configureSettings(confirmValidator);
                    binder.addValidator(confirmValidator);
                    break;
                }
                break;
            case 3:
                // Mode 3 shows only the input field, so only that field is configured.
                PageUtils.configureSettings(inputValidator);
                break;
        }
        // The main input is bound in every mode.
        binder.addValidator(inputValidator);
        binder.refresh();
    }

    private boolean isNotEmpty(String input) {
        boolean isValid = true;
        if (ToastUtil.isEmpty(input)) {
            // Only emptiness is checked here. The 1 to 128 range is applied by the LengthRule on
            // the button binding.
            ToastUtil.showToast(StringIds.nickname_length);
            isValid = false;
        }
        return isValid;
    }

    private boolean isValidPassword(String text) {
        boolean isValid = false;
        Context context = getContext();
        // This branch covers empty input when there is no visible
        // confirm field. Otherwise an empty string fails the length check below with the same
        // message.
        if ((this.confirmField == null || this.confirmField.getVisibility() == View.GONE) && (text == null || text.length() < 1)) {
            ToastUtil.showToast(String.format(ToastUtil.convertFormat(context.getString(StringIds.password_length)), new Object[]{Integer.valueOf(6), Integer.valueOf(18)}));
        } else if (Tools.getTextLength(text) > 18 || Tools.getTextLength(text) < 6) {
            ToastUtil.showToast(String.format(ToastUtil.convertFormat(context.getString(StringIds.password_length)), new Object[]{Integer.valueOf(6), Integer.valueOf(18)}));
        } else if (text.matches("^[a-zA-Z0-9_]+$")) {
            isValid = true;
        } else {
            ToastUtil.showToast(StringIds.invalid_password_chars);
        }
        return isValid;
    }

    private void setTitleText(String title) {
    }

    // Modes: 0 change password, 1 nickname, 2 bind email, 3 set password.
    private void initMode() {
        if (this.mode == 0) {
            setupChangePasswordMode();
        } else if (this.mode == 1) {
            setupNicknameMode();
        } else if (this.mode == 2) {
            setupBindEmailMode();
        } else if (this.mode == 3) {
            setupSetPasswordMode();
        }
        // Runs after the setup method, so the validators see the field visibility that setup just
        // set.
        validateFields(this.mode);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.account_edit;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.backHorizontal = true;
        // Uses the same mode codes as initMode. Modes 0 and 3 share the password title, and any
        // other mode leaves the title unset.
        if (this.mode == 0) {
            navConfig.title = context.getString(StringIds.password_title);
        } else if (this.mode == 1) {
            navConfig.title = context.getString(StringIds.nickname_title);
        } else if (this.mode == 2) {
            navConfig.title = context.getString(StringIds.email_title);
        } else if (this.mode == 3) {
            navConfig.title = context.getString(StringIds.password_title);
        }
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Views must be found before initMode, which uses them.
        findViews(view);
        initMode();
    }

    public void findViews(View view) {
        this.inputField = (EditText) view.findViewById(ResourceIds.input_field);
        this.confirmField = (EditText) view.findViewById(ResourceIds.confirm_field);
        this.submitButton = (TextView) view.findViewById(ResourceIds.done_button);
        this.hintView = (TextView) view.findViewById(ResourceIds.hint_text);
        this.confirmRow = view.findViewById(ResourceIds.confirm_row);
        // Every view starts hidden and each setup method reveals only its own views, so a mode
        // outside 0 to 3 leaves an empty page.
        this.submitButton.setVisibility(View.GONE);
        this.confirmRow.setVisibility(View.GONE);
        this.hintView.setVisibility(View.GONE);
        this.inputField.setVisibility(View.GONE);
        this.confirmField.setVisibility(View.GONE);
    }

    @Override
    public void close(Context context, Animation inAni, Animation outAni) {
        // Hides the keyboard before the page closes.
        ObserverRegistry.hideSoftInput(this.inputField);
        super.close(context, inAni, outAni);
    }

    public void setupNicknameMode() {
        Context context = getContext();
        this.inputField.setVisibility(View.VISIBLE);
        this.hintView.setVisibility(View.VISIBLE);
        this.hintView.setText(StringIds.nickname_tip);
        setTitleText(context.getString(StringIds.nickname_title));
        String lengthError = ToastUtil.convertFormat(context.getString(StringIds.nickname_length));
        // The hint shows the 1 to 128 nickname bounds, filled into the converted format string.
        this.inputField.setHint(String.format(lengthError, new Object[]{Integer.valueOf(1), Integer.valueOf(128)}));
        this.inputField.setText(this.userModel.nickname);
        this.submitButton.setVisibility(View.VISIBLE);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = AccountEditPage.this.getContext();
                ObserverRegistry.hideSoftInput(AccountEditPage.this.inputField);
                // Empty input toasts and stops, and no request is sent.
                if (AccountEditPage.this.isNotEmpty(AccountEditPage.this.inputField.getText().toString())) {
                    // The edit goes on a copy, and userModel changes only after the server
                    // confirms.
                    UserModel model = AccountEditPage.this.userModel.copy();
                    model.nickname = AccountEditPage.this.inputField.getText().toString();
                    AccountEditPage.this.showLoading();
                    AccountEditPage.this.addRequestTag(AccountApi.updateProfile(model, null, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                            // The loading indicator is hidden first, on success and on failure.
                            AccountEditPage.this.hideLoading();
                            if (success) {
                                UserModel updated = (UserModel) result;
                                // Takes the nickname returned by the server, not the typed text.
                                AccountEditPage.this.userModel.nickname = updated.nickname;
                                UserModel cur = LoginManager.getCurrentUser();
                                // Saving and the nickname-changed notification happen only when a
                                // login user exists. The toast and the close happen either way.
                                if (cur != null) {
                                    cur.nickname = updated.nickname;
                                    LoginManager.saveCurrentUser(AccountEditPage.this.getContext());
                                    NotificationCenter.post("com.elmetia.notification.account.nickname.changed");
                                }
                                ToastUtil.showToast(StringIds.save_success);
                                AccountEditPage.this.close(AppContext.getContext(), null, null);
                                return;
                            }
                            PageUtils.showErrorToast(error);
                        }
                    }));
                }
            }
        });
    }

    public void setupChangePasswordMode() {
        // The cast requires the page's context to be an Activity.
        final Activity context = (Activity) getContext();
        setTitleText(context.getString(StringIds.password_title));
        this.inputField.setVisibility(View.VISIBLE);
        // Both fields are shown, the first for the old password and the second for the new one.
        this.confirmField.setVisibility(View.VISIBLE);
        this.confirmRow.setVisibility(View.VISIBLE);
        // 129 is the text input class combined with the password variation, so typed characters
        // are masked. The length filter caps entry at 18, the validator's upper bound.
        this.inputField.setInputType(129);
        this.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        this.inputField.setHint(context.getString(StringIds.old_password_hint));
        this.confirmField.setHint(context.getString(StringIds.new_password_hint));
        this.submitButton.setVisibility(View.VISIBLE);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObserverRegistry.hideSoftInput(AccountEditPage.this.getView());
                String text = AccountEditPage.this.inputField.getText().toString();
                String confirm = AccountEditPage.this.confirmField.getText().toString();
                // Old and new passwords pass the same local rules. Because && short-circuits, a
                // failing old password toasts and the new one is not checked.
                if (AccountEditPage.this.isValidPassword(text) && AccountEditPage.this.isValidPassword(confirm)) {
                    // An unchanged password is rejected locally, before any request.
                    if (confirm.equals(text)) {
                        ToastUtil.showToast(StringIds.same_password);
                    } else {
                        // Sends the old password first and the new one second, matching the field
                        // hints.
                        AccountEditPage.this.addRequestTag(AccountApi.changePassword(text, confirm, new KTNetRequestListener() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                                if (success) {
                                    ToastUtil.showToast(StringIds.save_success);
                                    AccountEditPage.this.close(AppContext.getContext(), null, null);
                                    return;
                                }
                                PageUtils.showErrorToast(error);
                            }
                        }));
                    }
                }
            }
        });
    }

    public void setupBindEmailMode() {
        final Activity context = (Activity) getContext();
        setTitleText(context.getString(StringIds.bind_email));
        this.inputField.setVisibility(View.VISIBLE);
        this.hintView.setVisibility(View.VISIBLE);
        // The tip text differs when Tools.getDeviceAccount returns an account.
        if (Tools.getDeviceAccount() != null) {
            this.hintView.setText(StringIds.bind_email_tip_with_account);
        } else {
            this.hintView.setText(StringIds.bind_email_tip);
        }
        this.inputField.setHint(context.getString(StringIds.enter_email));
        // When the user model's password is 0, a second field is shown for setting a password
        // along with the email.
        if (this.userModel.password == 0) {
            this.confirmField.setVisibility(View.VISIBLE);
            this.confirmRow.setVisibility(View.VISIBLE);
            this.confirmField.setHint(context.getString(StringIds.set_password_hint));
        }
        this.submitButton.setVisibility(View.VISIBLE);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when a view in the activity has focus.
                if (context.getCurrentFocus() != null) {
                    ObserverRegistry.hideSoftInput(AccountEditPage.this.inputField);
                }
                String email = AccountEditPage.this.inputField.getText().toString();
                if (AccountEditPage.this.isValidEmail(email)) {
                    // Stays null when the user's password is not 0, so updateAccount then gets no
                    // password.
                    String password = null;
                    if (AccountEditPage.this.userModel.password == 0) {
                        // An invalid new password ends the submit after its toast.
                        if (!AccountEditPage.this.isValidPassword(AccountEditPage.this.confirmField.getText().toString())) {
                            return;
                        }
                        password = AccountEditPage.this.confirmField.getText().toString();
                    }
                    UserModel model = AccountEditPage.this.userModel.copy();
                    model.email = AccountEditPage.this.inputField.getText().toString();
                    AccountEditPage.this.addRequestTag(AccountApi.updateAccount(model, password, new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                            if (success) {
                                UserModel userResult = (UserModel) result;
                                UserModel cur = LoginManager.getCurrentUser();
                                // The stored login user is updated and saved only when one exists.
                                if (cur != null) {
                                    cur.email = userResult.email;
                                    // Email and password state both come from the response, so a
                                    // password set here is recorded too.
                                    cur.password = userResult.password;
                                    LoginManager.saveCurrentUser(context);
                                    NotificationCenter.post(new KTNotification("elmetia.notification.account.email.bind"));
                                }
                                ToastUtil.showToast(StringIds.save_success);
                                AccountEditPage.this.close(AppContext.getContext(), null, null);
                            } else if (error instanceof KTError) {
                                PageUtils.showErrorToast(error);
                            }
                        }
                    }));
                }
            }
        });
    }

    public void setupSetPasswordMode() {
        final Activity context = (Activity) getContext();
        setTitleText(context.getString(StringIds.password_title));
        this.inputField.setVisibility(View.VISIBLE);
        this.inputField.setHint(context.getString(StringIds.new_password_hint));
        this.inputField.setInputType(129);
        this.inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        this.submitButton.setVisibility(View.VISIBLE);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context.getCurrentFocus() != null) {
                    ObserverRegistry.hideSoftInput(AccountEditPage.this.inputField);
                }
                String text = AccountEditPage.this.inputField.getText().toString();
                if (AccountEditPage.this.isValidPassword(text)) {
                    // Sends an unmodified copy of the user with the typed text as the new
                    // password.
                    AccountEditPage.this.addRequestTag(AccountApi.updateAccount(AccountEditPage.this.userModel.copy(), AccountEditPage.this.inputField.getText().toString(), new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                            if (success) {
                                UserModel res = (UserModel) result;
                                // The returned password state updates the page model and, when one
                                // exists, the stored login user.
                                AccountEditPage.this.userModel.password = res.password;
                                UserModel cur = LoginManager.getCurrentUser();
                                if (cur != null) {
                                    cur.password = res.password;
                                    LoginManager.saveCurrentUser(AccountEditPage.this.getContext());
                                    NotificationCenter.post("com.elmetia.notification.account.password.set");
                                }
                                ToastUtil.showToast(StringIds.save_success);
                                AccountEditPage.this.close(AppContext.getContext(), null, null);
                                return;
                            }
                            PageUtils.showErrorToast(error);
                        }
                    }));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[0];
    }

    /**
     * The mode is read before any view exists. The nickname, email and set-password setups use
     * userModel, so those modes need a logged-in user.
     */
    public AccountEditPage(Context context, Intent intent) {
        super(context, true);
        this.mode = intent.getIntExtra("type", 0);
        this.userModel = LoginManager.getCurrentUser();
    }
}
