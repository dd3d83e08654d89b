/*
 * Checks KTNetRequest end to end against a local SdkServer with one route, test/echo. That route
 * echoes the form fields and uploaded files back as JSON, or throws a coded failure when a fail
 * field is sent. Each test builds a request and starts it. awaitMainLooper then waits for the
 * completion to be posted to the main looper and runs it, and the test reads what the listener
 * stored in heard. The server is created and started before each test and stopped after it, so no
 * server state carries between tests.
 */
package com.kryptanium.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.server.SdkServer;

/** Requests against the stand-in server, the way the SDK's API classes build them. */
@RunWith(RobolectricTestRunner.class)
public class KTNetRequestTest {
	private SdkServer server;
	/**
	 * Slots are 0 request, 1 success flag, 2 result and 3 error. Each listener call overwrites all
	 * four, so a test sees only the latest completion, and every slot stays null until a call
	 * arrives.
	 */
	private final Object[] heard = new Object[4];

	/** A success class as the API classes give them: filled by its public fromJSON. */
	public static class Echo {
		public JSONObject data;

		/**
		 * deepName is ignored; the whole object is kept so a test can read any echoed field.
		 */
		public void fromJSON(JSONObject data, String deepName) {
			this.data = data;
		}
	}

	private final KTNetRequestListener listener = new KTNetRequestListener() {
		@Override
		public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
			heard[0] = request;
			heard[1] = success;
			heard[2] = result;
			heard[3] = error;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new SdkServer();
		server.route("test/echo", new SdkServer.Handler() {
			@Override
			public JSONObject handle(SdkServer.Request request) throws Exception {
				// Any value of fail becomes a Failure with code 150109 and that value in its
				// message; the error test reads both back as code and description.
				if (request.param("fail") != null) {
					throw new SdkServer.Failure(150109, "refused " + request.param("fail"));
				}
				// The tests compare every echoed field as a string, so the int 2 reads back as "2"
				// and the long as "12345678901".
				JSONObject data = new JSONObject(request.params);
				for (String name : request.files.keySet()) {
					// Each file part is echoed under "file:" plus its part name, decoded as UTF-8;
					// "images0" holding "picture bytes" reads back as file:images0.
					data.put("file:" + name, new String(request.files.get(name), "UTF-8"));
				}
				return data;
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Waits for background work to post to the paused main looper, then runs what it posted. */
	public static void awaitMainLooper() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Polls at most 500 times at 10 ms (about 5 seconds), stopping as soon as anything is
		// queued. The assertion fails on timeout, and idle() then runs the queued work on the test
		// thread, which is where the listener fires.
		for (int i = 0; i < 500 && looper.isIdle(); i++) {
			Thread.sleep(10);
		}
		assertFalse("nothing was posted to the main looper", looper.isIdle());
		looper.idle();
	}

	@Test
	public void multipartPostReachesTheServerAndTheParsedResultTheListener() throws Exception {
		KTNetRequest request = new KTNetRequest(server.getUrl() + "/test/echo", listener);
		request.addParameter("content", "héllo & more");
		request.addParameter("type", 2);
		request.addParameter("topic_id", 12345678901L);
		request.addFile("images0", "picture bytes".getBytes("UTF-8"));
		request.setHttpMethod(KTNetRequest.METHOD_POST);
		request.setSuccessClass(Echo.class);
		// start returns the request's id, the value cancel takes in the last test.
		assertEquals(request.getId(), request.start());
		awaitMainLooper();

		assertEquals(request, heard[0]);
		assertEquals(true, heard[1]);
		JSONObject data = ((Echo) heard[2]).data;
		// The accented letter and the ampersand must come through the multipart encoding
		// unchanged.
		assertEquals("héllo & more", data.getString("content"));
		assertEquals("2", data.getString("type"));
		assertEquals("12345678901", data.getString("topic_id"));
		assertEquals("picture bytes", data.getString("file:images0"));
		assertNull(heard[3]);

		// No method is set this time. setSuccessObject hands in a ready Echo, and the listener
		// must receive that same instance, filled, rather than a new one.
		Echo pre = new Echo();
		request = new KTNetRequest(server.getUrl() + "/test/echo", listener);
		request.addParameter("last_msg_id", "7");
		request.setSuccessObject(pre);
		request.start();
		awaitMainLooper();
		assertEquals(pre, heard[2]);
		assertEquals("7", pre.data.getString("last_msg_id"));
	}

	@Test
	public void serverErrorAndUnreachableServerAreFailuresWithCodeAndDescription() throws Exception {
		KTNetRequest request = new KTNetRequest(server.getUrl() + "/test/echo", listener);
		request.addParameter("fail", "this");
		request.start();
		awaitMainLooper();
		assertEquals(false, heard[1]);
		assertNull(heard[2]);
		assertEquals(150109, ((JSONObject) heard[3]).getInt("code"));
		assertEquals("refused this", ((JSONObject) heard[3]).getString("description"));

		// A path with no route fails with the HTTP status 404 as its code.
		new KTNetRequest(server.getUrl() + "/no/such/path", listener).start();
		awaitMainLooper();
		assertEquals(false, heard[1]);
		assertEquals(404, ((JSONObject) heard[3]).getInt("code"));

		String url = server.getUrl() + "/test/echo";
		// With the server stopped, the connection fails and is reported as ERROR_NETWORK with a
		// non-empty description. The restart afterwards leaves tearDown a started server to stop.
		server.stop();
		new KTNetRequest(url, listener).start();
		awaitMainLooper();
		assertEquals(false, heard[1]);
		assertEquals(KTNetRequest.ERROR_NETWORK, ((JSONObject) heard[3]).getInt("code"));
		assertFalse(((JSONObject) heard[3]).getString("description").isEmpty());
		server.start();
	}

	@Test
	public void cancelledRequestCallsNoListener() throws Exception {
		// The test passes only if the cancelled request still posts something to the main looper,
		// as awaitMainLooper requires, yet never reaches the listener.
		KTNetRequest.cancel(new KTNetRequest(server.getUrl() + "/test/echo", listener).start());
		awaitMainLooper();
		assertNull(heard[0]);
	}
}
