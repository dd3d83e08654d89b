/*
 * Shared base for phone-number screens: it binds a subclass's input fields to validators that
 * enable buttons, keeps the selected country and sends verification-code requests. Subclasses
 * supply view ids through the abstract getters, and an id of 0 makes onViewCreated skip that
 * view's setup. When a send-code button exists, its binder is gated on the countdown from
 * ToastUtil.getCountdown(), and this controller listens to that countdown to refresh the gate and
 * relabel the button. updateCountry needs the phone validator and the view, so it runs only after
 * onViewCreated; onDestroy detaches the listener and releases the binders.
 */
package com.elmetia.account.accountflow;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.CountdownTimer;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Country;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.CountryLengthRule;
import com.elmetia.validation.Gate;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.MaxLengthFilter;
import com.elmetia.validation.ValidatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class BasePhoneController extends BaseController implements CountdownTimer.Listener {
    /**
     * Selected country, null until a lookup or a picker choice sets it. Subclasses may assign it
     * and then call updateCountry.
     */
    protected Country country;
    /**
     * Passes only while the shared countdown is not running. It exists only when there is a
     * send-code button.
     */
    private Gate enabledGuard;
    /**
     * Created on the first CN selection and kept, so removeRule later receives the same instance
     * that addRule added.
     */
    private Gate.Rule countryLengthFilter;
    /**
     * Always set by onViewCreated, even without a button, because the validators and onDestroy use
     * it without null checks.
     */
    private ButtonBinder inputGroup;
    /**
     * Null when getSendCodeButtonId returns 0.
     */
    private ButtonBinder actionGroup;
    private InputValidator phoneField;
    private InputValidator codeField;
    private InputValidator extraField;

    public BasePhoneController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
    }

    @Override
    public void onTimerStart(CountdownTimer source) {
        // Re-evaluates the gate so the send-code button turns off as soon as counting begins.
        enabledGuard.refresh();
    }

    @Override
    public void onTimerTick(CountdownTimer source, int remains) {
        // The button id comes from getSendCodeButtonId(). A subclass that returns 0 has no button
        // and must not start the shared countdown.
        TextView vcodeBtn = (TextView) getView().findViewById(getSendCodeButtonId());
        // Example: with remains 42, the converted template gets 42 in its placeholder, and this
        // repeats on every tick.
        final String tmpl = ToastUtil.convertFormat(getContext().getString(StringIds.resendCountdownFormat));
        String text = String.format(tmpl, remains);
        vcodeBtn.setText(text);
    }

    @Override
    public void onTimerFinish(CountdownTimer source) {
        // The gate passes again once counting stops; whether the button enables still depends on
        // the phone validator bound to actionGroup.
        enabledGuard.refresh();
        TextView vcodeBtn = (TextView) getView().findViewById(getSendCodeButtonId());
        vcodeBtn.setText(getContext().getString(StringIds.getVerifyCode));
    }

    @Override
    protected void onViewCreated(Context context, View contentView) {
        super.onViewCreated(context, contentView);
        int inputGroupId = getInputGroupViewId();
        //设置输入框监听
        if (inputGroupId != 0) {
            inputGroup = new ButtonBinder(contentView.findViewById(inputGroupId));
        } else {
            // Id 0: a binder with no button, so the fields below bind to it and enable nothing.
            inputGroup = new ButtonBinder(null);
        }
        int actionId = getSendCodeButtonId();
        //验证码
        if (actionId != 0) {
            actionGroup = new ButtonBinder(contentView.findViewById(actionId));
            // One countdown is shared across screens through ToastUtil.getCountdown(), so a
            // countdown started on another screen also blocks this button.
            final CountdownTimer countdown = ToastUtil.getCountdown();
            countdown.setListener(BasePhoneController.this);
            enabledGuard = new Gate() {
                @Override
                public boolean isSatisfied() {
                    return !countdown.isRunning();
                }
            };
            actionGroup.bindGate(enabledGuard);
        }
        int phoneFieldId = getPhoneFieldId();
        //手机号
        if (phoneFieldId != 0) {
            // updateCountry later adds or removes the CN length rule on this same validator, on
            // top of the MaxLengthFilter added here.
            phoneField = new InputValidator((TextView) contentView.findViewById(phoneFieldId));
            phoneField.setFormat(ValidatorFactory.defaultFormat());
            phoneField.addRule(new MaxLengthFilter(2));
            //同时绑定到inputGroup和vcodeGroup
            inputGroup.addValidator(phoneField);
            if (actionGroup != null) {
                actionGroup.addValidator(phoneField);
            }
        }
        int ccodeId = getCodeFieldId();
        //验证码
        if (ccodeId != 0) {
            // The view is forced visible, and its validator joins only inputGroup, so sending a
            // code does not require this field to be filled.
            TextView codeTextView = (TextView) contentView.findViewById(ccodeId);
            codeTextView.setVisibility(View.VISIBLE);
            codeField = new InputValidator(codeTextView);
            PageUtils.configureSettings(codeField);
            inputGroup.addValidator(codeField);
        }
        int ackId = getNicknameFieldId();
        if (ackId != 0) {
            extraField = new InputValidator(((TextView) contentView.findViewById(ackId)));
            extraField.setFormat(ValidatorFactory.defaultFormat());
            extraField.addRule(new MaxLengthFilter(2));
            inputGroup.addValidator(extraField);
        }

        // The locale country is only a starting value. Subclasses may set country again after
        // super.onViewCreated.
        if (getCountryPickerId() != 0) {
            Locale cl = context.getResources().getConfiguration().locale;
            String code = cl.getCountry();
            if (code != null) {
                country = CountryHelper.find(context, code);
                updateCountry();
            }
        }

        // Refreshed only after every validator is bound, so the buttons start in the state that
        // matches the initial field text.
        if (actionGroup != null) {
            actionGroup.refresh();
        }
        inputGroup.refresh();
    }

    /**
     * Does nothing while country is null. Otherwise the picker label shows the ISO and dial codes,
     * for example "CN" and "86" give "CN+86"; the CN length rule is added or removed on the phone
     * validator; and every present phone, code and nickname field is cleared. Requires a non-zero
     * phone field id, since phoneField is used unchecked.
     */
    protected void updateCountry() {
        if (country != null) {
            TextView btn = (TextView) getView().findViewById(getCountryPickerId());
            btn.setText(country.isoCode + "+" + country.dialCode);
            //针对中国，手机号码用户只允许11位
            if ("CN".equalsIgnoreCase(country.isoCode)) {
                if (countryLengthFilter == null) {
                    countryLengthFilter = new CountryLengthRule(11);
                }
                phoneField.addRule(countryLengthFilter);
                // Re-validates the current text against the changed rules before the fields are
                // emptied below.
                phoneField.refresh();
            } else {
                phoneField.removeRule(countryLengthFilter);
                phoneField.refresh();
            }

            // Clearing keeps a number typed for the previous dial code from being sent with the
            // new one.
            int ptid = getPhoneFieldId();
            if (ptid != 0) {
                ((EditText) getView().findViewById(ptid)).setText("");
            }
            int ccid = getCodeFieldId();
            if (ccid != 0) {
                ((EditText) getView().findViewById(ccid)).setText("");
            }

            int ackid = getNicknameFieldId();
            if (ackid != 0) {
                EditText ack = ((EditText) getView().findViewById(ackid));
                ack.setText("");
            }
        }
    }

    /**
     * Null before onViewCreated has run.
     */
    protected ButtonBinder getInputGroup() {
        return inputGroup;
    }

    /**
     * Abstract view-id getters: each returns a view id in the content view, or 0 when the screen
     * has no such view.
     */
    protected abstract int getSendCodeButtonId();
    protected abstract int getNicknameFieldId();
    protected abstract int getCountryPickerId();
    protected abstract int getInputGroupViewId();

    protected abstract int getPhoneFieldId();

    protected abstract int getCodeFieldId();
    /**
     * Forwarded unchanged as the mode argument of AccountApi.sendVerifyCode.
     */
    protected abstract int getRequestMode();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == getSendCodeButtonId()) {
            // The request sends the dial code, not the ISO code; with no country set it is empty.
            String dialCode = country == null ? null : country.dialCode;
            // The phone field is looked up by id, so a send-code button also needs a non-zero
            // phone field id.
            final TextView phoneField = (TextView) getView().findViewById(getPhoneFieldId());
            String phoneNum = phoneField.getText().toString();
            final View self = v;
            // Disabled at once to stop repeat taps. On success it stays off and the countdown gate
            // takes over; on failure it is re-enabled below.
            self.setEnabled(false);
            KTNetRequest request = AccountApi.sendVerifyCode(dialCode, phoneNum, getRequestMode(), new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest source, boolean success, Object responseData, Object userData) {
                    if (success) {
                        CountdownTimer countdown = ToastUtil.getCountdown();
                        // The shared countdown is started only if idle, so a second success while
                        // counting does not restart it.
                        if (!countdown.isRunning()) {
                            countdown.start();
                        }
                        ToastUtil.showToast(StringIds.verifyCodeSent);
                    } else {
                        self.setEnabled(true);
                        PageUtils.showErrorToast(userData);
                    }
                }
            });
            addRequestTag(request.getId());
        } else if (id == getCountryPickerId()) {
            //弹出菜单
            final Context context = getContext();
            ObserverRegistry.hideSoftInput(getView());

            // Preselects the current country, falling back to the locale's country when none is
            // set. indexOf yields -1 if no entry of CountryHelper.all equals the lookup result,
            // and that index is passed as current.
            Country cr = null;
            if (country != null) {
                cr = CountryHelper.find(getContext(), country.isoCode);
            } else {
                Locale cl = getContext().getResources().getConfiguration().locale;
                String code = cl.getCountry();
                cr = CountryHelper.find(getContext(), code);
            }
            ArrayList<Country> countries = CountryHelper.all(context);
            int current = countries.indexOf(cr);
            PageUtils.showPopupMenu(context, context.getString(StringIds.selectCountry), countries, current, getView(), new PageUtils.MenuCallback() {
                @Override
                public void onDismissed() {

                }

                @Override
                public void onItemSelected(int selectedIndex, Object item) {
                    Country cr = (Country) item;
                    // Choices are compared by name, so picking the current country again leaves
                    // the fields untouched.
                    if (country == null || !country.name.equals(cr.name)) {
                        country = cr;
                        updateCountry();
                    }
                }

                @Override
                public String getItemTitle(Object o) {
                    Country c = (Country) o;
                    // Example: name "France" with dial code "33" gives "France( +33 )".
                    final String template = c.name + "( +" + c.dialCode + " )";
                    return template;
                }
            });
        }
    }

    @Override
    public void onDestroy(Context context) {
        // Detaches from the shared countdown first so later ticks do not reach this destroyed
        // screen. inputGroup is released unchecked, so onViewCreated must have run.
        ToastUtil.getCountdown().setListener(null);
        inputGroup.release();
        if (actionGroup != null) {
            actionGroup.release();
        }
        super.onDestroy(context);
    }
}
