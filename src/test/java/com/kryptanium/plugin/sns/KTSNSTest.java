/*
 * Drives KTSNS by platform name against the plug-in named "standin". outcome[0] holds whatever the
 * last callback gave, a result or a KTPluginError, and each check reads it right after the call.
 * With no account set, the plug-in is not listed for authorize and authorize fails with
 * APP_NOT_INSTALLED. Once an account and a friend list are set, authorize, requestFriends and
 * postStatus reach it, and an unknown name fails with UNKNOWN_PLUGIN.
 */
package com.kryptanium.plugin.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sns.StandInSnsPlugin;

@RunWith(RobolectricTestRunner.class)
public class KTSNSTest {
	private final Object[] outcome = new Object[1];
	private final KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {
		@Override
		public void onExecutionSuccess(Object result) {
			outcome[0] = result;
		}

		@Override
		public void onExecutionFailure(KTPluginError error) {
			outcome[0] = error;
		}
	};

	@Test
	public void actionsByPlatformNameReachTheRegisteredPluginAndUnknownOnesFail() {
		Context context = RuntimeEnvironment.getApplication();
		// This empty query and the non-empty one below differ both in account state and in region
		// argument.
		assertTrue(KTSNS.pluginsWithActionSupported(context, "authorize", "China", true).isEmpty());
		KTSNS.authorize(context, "standin", callback);
		assertEquals(KTPluginError.APP_NOT_INSTALLED, ((KTPluginError) outcome[0]).code);

		StandInSnsPlugin.setAccount(new KTSNSUser("sns-1", "Ann"),
				new ArrayList<KTSNSUser>(Arrays.asList(new KTSNSUser("sns-2", "Bob"))));
		assertEquals("standin", KTSNS.pluginsWithActionSupported(context, "authorize", "International", true)
				.get(0).getName(context));
		KTSNS.authorize(context, "standin", callback);
		assertEquals("Ann", ((KTSNSUser) outcome[0]).getNickname());
		KTSNS.requestFriends(context, "standin", callback);
		// Yields the friend's id only when exactly one friend came back; otherwise null, which
		// fails the assertion.
		assertEquals("sns-2", ((ArrayList<?>) outcome[0]).size() == 1
				? ((KTSNSUser) ((ArrayList<?>) outcome[0]).get(0)).getUserId() : null);
		KTSNS.postStatus(context, "standin", "photo", "key", "I scored 100", "http://img", "NinjaRun", callback);
		// The plug-in records each posted status as a map; the text is the fourth string argument.
		assertEquals("I scored 100", StandInSnsPlugin.posts.get(0).get("text"));

		KTSNS.requestFriends(context, "nosuch", callback);
		assertEquals(KTPluginError.UNKNOWN_PLUGIN, ((KTPluginError) outcome[0]).code);
		// An unknown plug-in name gives back the default passed in.
		assertEquals("fallback", KTSNS.localizedName(context, "nosuch", "fallback"));
		// The account is static on the plug-in, so it is cleared to leave later tests without one.
		StandInSnsPlugin.setAccount(null, null);
	}
}
