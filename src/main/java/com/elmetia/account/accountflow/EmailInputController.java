/*
 * Collects an email address and submits it. onViewCreated ties the submit button to a validator on
 * the email field through ButtonBinder. onClick checks the address locally, shows loading, and
 * sends it with AccountApi.submitEmail. On success a non-cancelable dialog appears whose OK button
 * goes back horizontally; on failure an error toast is shown. The phone-registration link opens
 * PhoneRegisterController with only the login settings.
 */
package com.elmetia.account.accountflow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginRequest;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.ValidatorFactory;
import com.elmetia.widget.AlertDialogBuilder;

import java.util.HashMap;

/**
 * 输入用户邮箱账户的页面
 */
public class EmailInputController extends BaseController
{
	private ButtonBinder	emailForm;

	private LoginRequest	loginSettings;
	
	public EmailInputController(Context context, Intent intent, HashMap<String, Object> arguments)
	{
		super(context, intent, arguments);
		
		if (arguments != null)
		{
			loginSettings = (LoginRequest) arguments.get("login_settings");
		}
	}
	
	private boolean isValidEmail(Context context, String email)
	{
		boolean ok = false;
		if (email == null || email.length() < 1)
		{
			ToastUtil.showToast(StringIds.emptyEmail);
		}
		else if (!email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$"))
		{
			ToastUtil.showToast(StringIds.invalidEmail);
		}
		else
		{
			ok = true;
		}
		return ok;
	}
	
	@Override
	protected int getLayoutId() 
	{
		return LayoutIds.emailInput;
	}
	
	@Override
	protected View createHeaderView(Context context) 
	{
		TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
		config.backHorizontal = true;
		config.title = context.getString(StringIds.emailInputTitle);
		return TabbarFactory.buildNavBar(context, this, config);
	}
	
	@Override
	protected void onViewCreated(Context context, View contentView) 
	{
		super.onViewCreated(context, contentView);

		// The validator is attached before refresh, so the first refresh already applies the
		// default rule to the field.
		emailForm = new ButtonBinder(contentView.findViewById(ResourceIds.emailSubmit));
		InputValidator emailValidator = new InputValidator((TextView) contentView.findViewById(ResourceIds.emailEdit));
		emailValidator.addRule(ValidatorFactory.defaultRule());
		emailForm.addValidator(emailValidator);

		emailForm.refresh();
	}
	
	@Override
    protected void onViewReady(Context context, View contentView, int style)
    {
		
    }
	
	@Override
	protected int getExtraStyle()
	{
		return loginSettings.extraStyle;
	}
	
	@Override
	public void onClick(View view) 
	{
		int vId = view.getId();
		// Kept final so the request callback and the dialog button can use it after onClick
		// returns.
		final Activity activity = (Activity) getContext();
		if (vId == ResourceIds.emailSubmit)
		{
			ObserverRegistry.hideSoftInput(view);
			
			final String email = ((EditText) getView().findViewById(ResourceIds.emailEdit)).getEditableText().toString();
			if (isValidEmail(activity, email))
			{
				showLoading();
				// The request object returned by submitEmail is registered through addRequestTag.
				addRequestTag(AccountApi.submitEmail(email, new KTNetRequestListener()
				{
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean isOk, Object data, Object error)
					{
						hideLoading();
						if (isOk)
						{
							AlertDialogBuilder dialog = new AlertDialogBuilder(activity, LayoutIds.alertDialog);
							
							// The localized template is converted by convertFormat and then filled
							// with the submitted email.
							dialog.setMessage(String.format(ToastUtil.convertFormat(activity.getString(StringIds.emailSentMessage)), email));
							
							dialog.setPositiveButton(activity.getString(StringIds.ok), new DialogInterface.OnClickListener()
							{
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									backInHorizontal(activity);
								}
							});
							// With cancel disabled, the OK button is the only way out of the
							// dialog, and it always goes back.
							dialog.setCancelable(false);
							dialog.show();
						}
						else
						{
							PageUtils.showErrorToast(error);
						}
					}
				}));
				
			}
		}
		else if(vId ==ResourceIds.phoneRegisterLink)
		{
			// A new map, so the phone page receives only the login settings.
			HashMap<String, Object> arguments = new HashMap<String, Object>();
			arguments.put("login_settings", loginSettings);
			PhoneRegisterController controller = new PhoneRegisterController(getContext(), null, arguments);
			pushControllerInHorizontal(getContext(), controller);
		}
		
	}
	
	@Override
	protected int[] viewsHasClickEvent() 
	{
		return new int[]{
				ResourceIds.emailSubmit,
				ResourceIds.phoneRegisterLink
			};
	}

	
}
