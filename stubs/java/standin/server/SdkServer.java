package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's HTTP server (a game's server, outside this project): a plain HTTP server
 * on 127.0.0.1 on a free port, holding everything in memory. It reads GET query strings, POST
 * forms and multipart/form-data (parameters and files), routes the path to a handler, and answers
 * HTTP 200 with {"code": 0, "description": "", "data": {...}}, or with the failure's code and
 * description. Uploaded files are kept with {@link #storeFile} and served back under /files/.
 * Users (JSONObjects in the shape UserModel.fromJSON reads, by user_id) and sessions (user_token to
 * user_id) are shared by all areas. It holds only what was created through the API or by a test's
 * or the start's own setup calls.
 * <p>
 * Adding endpoints: write {@code standin/server/<Area>Endpoints.java} with
 * <pre>
 * public static void register(final SdkServer server) {
 *     server.route("friendlist/friends/list_by", new SdkServer.Handler() {
 *         public JSONObject handle(SdkServer.Request request) throws Exception {
 *             JSONObject me = server.userFor(request);
 *             if (me == null) {
 *                 throw new SdkServer.Failure(CODE, "not logged in");
 *             }
 *             return new JSONObject().put("friends", ...);   // becomes "data"
 *         }
 *     });
 * }
 * </pre>
 * and add its register line to {@link #registerEndpoints()}. The path is the part after the server
 * URL and "/" (ApiUrls.buildUrl's argument). Handlers run one at a time, holding this server's lock.
 */
public class SdkServer {

	public interface Handler {
		/** Returns the response's data (null for an empty one), or throws a Failure. */
		JSONObject handle(Request request) throws Exception;
	}

	/** A handled call that failed: it reaches the client as its code and description. */
	public static class Failure extends Exception {
		public final int code;

		public Failure(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** One call: its path, its parameters (query and body) and its uploaded files, by name. */
	public static class Request {
		public final String path;
		public final HashMap<String, String> params = new HashMap<String, String>();
		public final HashMap<String, byte[]> files = new HashMap<String, byte[]>();

		Request(String path) {
			this.path = path;
		}

		public String param(String name) {
			return params.get(name);
		}
	}

	/** Users by user_id. */
	public final LinkedHashMap<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** Sessions: user_token to user_id. */
	public final HashMap<String, String> sessions = new HashMap<String, String>();

	private final HashMap<String, Handler> routes = new HashMap<String, Handler>();
	private final ArrayList<byte[]> storedFiles = new ArrayList<byte[]>();
	private HttpServer http;
	private ExecutorService executor;

	public SdkServer() {
		registerEndpoints();
	}

	/** Each area's endpoints class adds one line here: {@code XxxEndpoints.register(this);} */
	private void registerEndpoints() {
		FriendEndpoints.register(this);
		GameEndpoints.register(this);
		TopicEndpoints.register(this);
		ChatEndpoints.register(this);
		AccountEndpoints.register(this);
		LeaderboardEndpoints.register(this);
		MessageEndpoints.register(this);
	}

	public void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	public synchronized void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	public synchronized void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** http://127.0.0.1:port, without a trailing slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Keeps the bytes and returns the absolute URL that serves them. */
	public synchronized String storeFile(byte[] data) {
		storedFiles.add(data);
		return getUrl() + "/files/" + (storedFiles.size() - 1);
	}

	/** Adds (or replaces) a user under its user_id and returns it. */
	public synchronized JSONObject addUser(JSONObject user) {
		users.put(user.optString("user_id"), user);
		return user;
	}

	/** Opens a session for the user and returns its user_token. */
	public synchronized String createSession(String userId) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, userId);
		return token;
	}

	/** The user whose user_token the request carries, or null. */
	public synchronized JSONObject userFor(Request request) {
		String userId = sessions.get(request.param("user_token"));
		return userId == null ? null : users.get(userId);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			if (path.startsWith("files/")) {
				byte[] data = null;
				synchronized (this) {
					int index = Integer.parseInt(path.substring(6));
					if (index >= 0 && index < storedFiles.size()) {
						data = storedFiles.get(index);
					}
				}
				respond(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
				return;
			}
			Handler handler = routes.get(path);
			if (handler == null) {
				respond(exchange, 404, ("no endpoint " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
				return;
			}
			Request request = new Request(path);
			parseForm(exchange.getRequestURI().getRawQuery(), request);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), request);
			}
			JSONObject envelope = new JSONObject();
			try {
				JSONObject data;
				synchronized (this) {
					data = handler.handle(request);
				}
				envelope.put("code", 0).put("description", "").put("data", data == null ? new JSONObject() : data);
			} catch (Failure f) {
				envelope.put("code", f.code).put("description", f.getMessage());
			}
			respond(exchange, 200, envelope.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			respond(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private static void respond(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parseForm(String form, Request request) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			request.params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Each part is a file when its Content-Disposition names a filename, else a parameter. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, crlf2, start);
			int next = indexOf(body, delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int contentStart = headersEnd + 4;
			byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, next - 2));
			String name = attribute(headers, "name");
			if (attribute(headers, "filename") != null) {
				request.files.put(name, content);
			} else {
				request.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		if (from < 0) {
			return -1;
		}
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
