package com.u8.sdk;

/**
 * Stand-in for the carrier-payment plug-in (billing, plug-in type 7). It takes every payment
 * request and answers it unpaid; nothing is ever charged.
 */
public class OperatorPayStandIn implements IOperatorPay {

	public static final String UNPAID = "unpaid";

	/** The last request and its answer, for a caller that wants to see them. */
	public static PayParams lastParams;
	public static String lastAnswer;
	public static boolean exited;

	@Override
	public boolean isSupportMethod(String methodName) {
		return "pay".equals(methodName) || "operatExit".equals(methodName);
	}

	@Override
	public void pay(PayParams params) {
		lastParams = params;
		lastAnswer = UNPAID;
		System.err.println("OperatorPayStandIn: pay answered " + UNPAID);
	}

	@Override
	public void operatExit() {
		exited = true;
		System.err.println("OperatorPayStandIn: operatExit");
	}
}
