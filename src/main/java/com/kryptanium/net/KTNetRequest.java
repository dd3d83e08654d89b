package com.kryptanium.net;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP request to the SDK's server. With method 1 it is a POST (form-urlencoded, or
 * multipart/form-data once files were added), otherwise a GET with a query string. It runs off the
 * main thread; the server answers {"code", "description", "data"}, code 0 meaning success. The
 * listener is then called on the main thread, unless the request was cancelled first.
 * <p>
 * On success the result is the success object, filled by its public
 * {@code fromJSON(JSONObject data, String deepName)}, a new instance of the success class filled
 * the same way, or else the data object itself. On failure the error is a JSONObject
 * {"code": int, "description": String}: the server's code, the HTTP status when it is not 200, or
 * {@link #ERROR_NETWORK} when the server could not be reached or answered what cannot be read.
 */
public class KTNetRequest {
	public static final int METHOD_POST = 1;
	public static final int ERROR_NETWORK = -1;

	/**
	 * Ids are shared by all requests in the process and start at 1.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);
	/**
	 * Guarded by its own lock. It holds only requests that have started and whose outcome has not
	 * yet reached the main thread.
	 */
	private static final Map<Integer, KTNetRequest> running = new HashMap<Integer, KTNetRequest>();
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final int id = nextId.getAndIncrement();
	private final String url;
	private final KTNetRequestListener listener;
	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final HashMap<String, Boolean> extras = new HashMap<String, Boolean>();
	private int httpMethod;
	private Object successObject;
	private Class<?> successClass;
	/**
	 * Volatile, since cancel may run on any thread while the main thread reads the flag.
	 */
	private volatile boolean cancelled;

	public KTNetRequest(String url, KTNetRequestListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The same name again replaces the value but keeps its first place in the order.
	 */
	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void addParameter(String name, int value) {
		parameters.put(name, String.valueOf(value));
	}

	public void addParameter(String name, long value) {
		parameters.put(name, String.valueOf(value));
	}

	public void addParameter(String name, double value) {
		parameters.put(name, String.valueOf(value));
	}

	public void addFile(String name, byte[] data) {
		files.put(name, data);
	}

	/**
	 * Any value other than METHOD_POST sends a GET.
	 */
	public void setHttpMethod(int method) {
		httpMethod = method;
	}

	public void setSuccessObject(Object object) {
		successObject = object;
	}

	public void setSuccessClass(Class<?> cls) {
		successClass = cls;
	}

	public void putExtra(String key, boolean value) {
		extras.put(key, value);
	}

	/**
	 * A key never put reads as false.
	 */
	public boolean getBooleanExtra(String key) {
		Boolean value = extras.get(key);
		return value != null && value;
	}

	/**
	 * Sends the request and returns its id, by which {@link #cancel(int)} finds it.
	 */
	public int start() {
		// Registered before the work is queued, so cancel(id) finds it as soon as start returns.
		synchronized (running) {
			running.put(id, this);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Object[] outcome = execute();
				main.post(new Runnable() {
					@Override
					public void run() {
						synchronized (running) {
							// Removed before the listener runs, so the listener cannot cancel its
							// own finished request by id.
							running.remove(id);
						}
						// Cancelling only drops this call; the HTTP exchange itself still runs to
						// its end.
						if (!cancelled && listener != null) {
							// Success is judged only by whether a result came back.
							listener.onNetRequestComplete(KTNetRequest.this, outcome[0] != null, outcome[0], outcome[1]);
						}
					}
				});
			}
		});
		return id;
	}

	/**
	 * After this the listener is not called.
	 */
	public void cancel() {
		cancelled = true;
		synchronized (running) {
			running.remove(id);
		}
	}

	/**
	 * An unknown, finished or already cancelled id does nothing.
	 */
	public static void cancel(int id) {
		KTNetRequest request;
		synchronized (running) {
			request = running.get(id);
		}
		if (request != null) {
			request.cancel();
		}
	}

	/**
	 * {result, null} or {null, error}.
	 */
	private Object[] execute() {
		try {
			boolean post = httpMethod == METHOD_POST;
			boolean multipart = post && !files.isEmpty();
			String query = encodeParameters();
			String target = url;
			if (!post && query.length() > 0) {
				// Example: url "/a?x=1" with b=2 becomes "/a?x=1&b=2"; url "/a" becomes "/a?b=2".
				target += (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			if (post) {
				// The id makes the boundary differ between requests.
				String boundary = "----KTNetRequest" + id;
				byte[] body = multipart ? multipartBody(boundary) : query.getBytes(StandardCharsets.UTF_8);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
						: "application/x-www-form-urlencoded; charset=UTF-8");
				// The body is built whole first, so its exact length is known and can be sent up
				// front.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// For a status other than 200, the body is not read.
				conn.disconnect();
				return failure(status, "HTTP " + status + " " + conn.getResponseMessage());
			}
			JSONObject envelope = new JSONObject(new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8));
			conn.disconnect();
			// An envelope without "code" counts as ERROR_NETWORK, not as success.
			int code = envelope.optInt("code", ERROR_NETWORK);
			if (code != 0) {
				return failure(code, envelope.optString("description"));
			}
			JSONObject data = envelope.optJSONObject("data");
			// A missing or non-object "data" becomes an empty object, so fromJSON always gets an
			// object.
			if (data == null) {
				data = new JSONObject();
			}
			Object result = successObject;
			// Needs a public no-argument constructor; otherwise the exception becomes an
			// ERROR_NETWORK failure.
			if (result == null && successClass != null) {
				result = successClass.getConstructor().newInstance();
			}
			if (result == null) {
				return new Object[] {data, null};
			}
			// deepName is always null here. A fromJSON that is missing or throws ends as
			// ERROR_NETWORK below.
			result.getClass().getMethod("fromJSON", JSONObject.class, String.class).invoke(result, data, null);
			return new Object[] {result, null};
		} catch (Exception e) {
			// This also catches unreadable JSON and reflection errors, and not only I/O errors.
			return failure(ERROR_NETWORK, String.valueOf(e));
		}
	}

	private static Object[] failure(int code, String description) {
		JSONObject error = new JSONObject();
		// put declares a checked JSONException; with an int and a String it is not expected here.
		try {
			error.put("code", code);
			error.put("description", description);
		} catch (Exception ignored) {
		}
		return new Object[] {null, error};
	}

	private String encodeParameters() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value is sent as empty. Example: {a:"x y", b:null} gives "a=x+y&b=".
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private byte[] multipartBody(String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Plain fields go first, then files, each in the order added.
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
					+ (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			// The field name doubles as the file name.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey()
					+ "\"; filename=\"" + f.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(f.getValue());
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary carries two trailing dashes.
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// A read of 0 cannot happen with a non-empty buffer, so the loop ends only at the end
			// of the stream (-1).
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
