/*
 * First page of the redeem dialog: a code field whose validator drives the submit button.
 * Submitting hides the keyboard, sends requestRedeemCheck and, on success, posts the returned
 * GameRewardsPagination to this controller's handler. handleMessage then pushes
 * RedemptionResultController with it, while a failed check only shows the error description as a
 * toast.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.open.KTError;
import com.elmetia.redeem.api.RedeemRequests;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.u.pagination.GameRewardsPagination;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.ValidatorFactory;

import java.util.HashMap;

public class RedeemCodeController extends BaseController {

	private ButtonBinder submitButtonBinder;

	
	private EditText codeInput;

	/**
	 * The map built by DialogManager, holding the "closedialog" callback; handleMessage adds
	 * "models" and passes it to the next page.
	 */
	private HashMap<String, Object> extraParams;
	
	public RedeemCodeController(Context context, Intent initParams,HashMap<String, Object> viewParams) {
		super(context);
		extraParams = viewParams;
	}
	
	private void initViews(View view) {
		// The input is looked up first because the submit button's validator is built on
		// codeInput; swapping the calls would give InputValidator a null field.
		findCodeInput(view);
		initSubmitButton(view);
	}
	
	private void initSubmitButton(View view) {
		submitButtonBinder = new ButtonBinder(view.findViewById(ResourceIds.redeemSubmitButton));
		InputValidator v = new InputValidator(codeInput);
		v.addRule(ValidatorFactory.defaultRule());
		submitButtonBinder.addValidator(v);
		submitButtonBinder.refresh();
	}
	
	private void findCodeInput(View view) {
		codeInput = (EditText) view.findViewById(ResourceIds.redeemCodeInput);
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.redeemCode;
	}
	
	@Override
	protected View createHeaderView(Context context) {
		NavConfig config = new NavConfig();
		config.title = getContext().getResources().getString(StringIds.redeemTitle);
		return TabbarFactory.buildNavBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		initViews(view);
	}
	
	//处理请求结果
	@Override
	public boolean handleMessage(Message msg) {
		// The message posted from onClick carries the check result in obj.
		extraParams.put("models", msg.obj);
		pushController(new RedemptionResultController(getContext(), null, extraParams));
		
		return super.handleMessage(msg);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.redeemSubmitButton };
	}

	@Override
	public void onClick(View v) {
		Activity activity = (Activity) getContext();
		
		if (v.getId() == ResourceIds.redeemSubmitButton) {
			hideSoftInput();
			showLoading();

			addRequestTag(RedeemRequests.requestRedeemCheck(codeInput.getText().toString(), new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
					hideLoading();

					if (success) {
						GameRewardsPagination models = (GameRewardsPagination) result;
						//转入下一步
						Message msg = new Message();
						// Going through the handler moves the page push out of the network
						// callback and into handleMessage.
						msg.what = 0;
						msg.obj = models;
						getHandler().sendMessage(msg);
						
					} else {
						// On failure the error is cast to KTError and its description shown, and
						// the page stays open for another try.
						ToastUtil.showToast(((KTError)error).description);
					}

				}
			}));
		}
		
	}
	
	
	/**
	 * The empty body skips the base class's back handling for this page.
	 */
	@Override
	public void onBackPressed(Context context) {
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
}
