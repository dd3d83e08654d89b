/*
 * Checks the U8OperatorPay singleton without the Android runtime. Before init, isInited and
 * isSupport are false and pay and exit reach nothing. After init, calls go to the type-7 plug-in
 * from PluginFactory, whose static fields record the params, the unpaid answer and the exit. The
 * first assertions rely on the singleton not having been initialised earlier in the same JVM.
 */
package com.u8.sdk.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import com.u8.sdk.OperatorPayStandIn;
import com.u8.sdk.PayParams;

import org.junit.Test;

public class U8OperatorPayTest {

	@Test
	public void doesNothingBeforeInitThenReachesTheType7PlugIn() {
		U8OperatorPay pay = U8OperatorPay.getInstance();
		PayParams params = new PayParams();

		assertFalse(pay.isInited());
		assertFalse(pay.isSupport("pay"));
		pay.pay(params);
		pay.exit();
		assertNull(OperatorPayStandIn.lastParams);
		assertFalse(OperatorPayStandIn.exited);

		pay.init();
		assertTrue(pay.isInited());
		assertTrue(pay.isSupport("pay"));
		// The plug-in supports only pay and operatExit, so "refund" is false.
		assertFalse(pay.isSupport("refund"));
		pay.pay(params);
		assertSame(params, OperatorPayStandIn.lastParams);
		assertEquals(OperatorPayStandIn.UNPAID, OperatorPayStandIn.lastAnswer);
		pay.exit();
		assertTrue(OperatorPayStandIn.exited);
	}
}
