package com.u8.sdk;

/**
 * 运营商支付接口
 */
public interface IOperatorPay extends IPlugin {	
	/**
	 * Type code identifying operator payment plugins.
	 */
	int PLUGIN_TYPE = 7;
	/**
	 * 开始支付
	 * @param params 支付基本信息
	 */
	void pay(PayParams params);
	/**
	 * 独占退出
	 */
	void operatExit();
}
