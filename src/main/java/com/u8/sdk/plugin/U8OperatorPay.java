/*
 * Wraps one operator-payment plugin from PluginFactory behind a single shared instance, created on
 * the first getInstance call. Callers run init first, and after that pay, isSupport and exit
 * forward to the plugin.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.IOperatorPay;
import com.u8.sdk.PayParams;
import com.u8.sdk.PluginFactory;

public class U8OperatorPay {

	private static U8OperatorPay instance;
	
	private IOperatorPay payPlugin;
	
	private U8OperatorPay(){
		
	}
	
	public static U8OperatorPay getInstance(){
		if(instance == null){
			instance = new U8OperatorPay();
		}
		
		return instance;
	}
	
	public void exit(){
		if(payPlugin != null){
			payPlugin.operatExit();
		}
	}
	
	public void init(){
		// Until this has run, payPlugin is null, so exit and pay do nothing and isSupport returns
		// false.
		payPlugin = (IOperatorPay) PluginFactory.getInstance().initPlugin(IOperatorPay.PLUGIN_TYPE);
	}
	
	public boolean isInited(){
		return payPlugin != null;
	}
	
	public boolean isSupport(String method){
		if(payPlugin == null)
			return false;
		return payPlugin.isSupportMethod(method);
	}
	
	public void pay(PayParams payParams){
		if(payPlugin != null){
			payPlugin.pay(payParams);
		}
	}
	
}
