// Stand-in for the app's own server: the API host (Webservice.API_HOST, ONLY_HOST, WEB_HOST,
// MWEB_HOST), the photo upload (API_CARD_PROFILE_IMG) and the chat socket (PUSH_HOST), on
// loopback with ephemeral ports. The JDK's HTTP server carries GET queries and multipart POSTs to
// StandInState; netty-socketio carries /room/join, /message/send and /room/leave. Pushes go out
// through the GCM stand-in (com.google.android.gcm.GCMHost).
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.android.gcm.GCMHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

	private static HttpServer http;
	private static volatile SocketIOServer socket;
	private static volatile StandInState state;
	private static String seedText;
	// Kept across stop() and start(), since the app reads its hosts once.
	private static int httpPort, socketPort;

	private StandInServer() {
	}

	/** Starts both servers once and points the app's hosts at them (system properties). */
	public static synchronized void start() {
		if (http != null) return;
		try {
			seedText = readSeed();
			InetAddress lo = InetAddress.getLoopbackAddress();
			http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
			httpPort = http.getAddress().getPort();
			http.createContext("/", StandInServer::serve);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			state = new StandInState(baseUrl(), seedText);

			Configuration config = new Configuration();
			config.setHostname("127.0.0.1");
			if (socketPort == 0) socketPort = freePort(lo);
			config.setPort(socketPort);
			// the same port again right after a stop, while closed chat connections linger
			config.getSocketConfig().setReuseAddress(true);
			socket = new SocketIOServer(config);
			socket.addEventListener("/room/join", Map.class, (client, data, ack) -> join(client, data));
			socket.addEventListener("/room/leave", Map.class, (client, data, ack) -> client.leaveRoom(String.valueOf(data.get("roomKey"))));
			socket.addEventListener("/message/send", Map.class, (client, data, ack) -> send(client, data));
			socket.start();
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server: " + e, e);
		}
		System.setProperty("apphost.API_HOST", baseUrl() + "/v2");
		System.setProperty("apphost.ONLY_HOST", baseUrl());
		System.setProperty("apphost.WEB_HOST", baseUrl() + "/v2/embed");
		System.setProperty("apphost.MWEB_HOST", baseUrl() + "/v2/embed");
		System.setProperty("apphost.API_CARD_PROFILE_IMG", baseUrl() + "/appapi/changephoto.php");
		System.setProperty("apphost.PUSH_HOST", pushUrl());
		// twitter4j's OAuth addresses too: a sign-in then gets its tokens here, with no outside call
		for (String oauth : new String[] { "requestTokenURL", "authorizationURL", "accessTokenURL" }) {
			System.setProperty("twitter4j.oauth." + oauth, baseUrl() + "/oauth/" + oauth);
		}
	}

	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		socket.stop();
		http = null;
		socket = null;
		state = null;
	}

	/** Back to the seed: members, friends, groups, messages, sessions and all; no chat connections. */
	public static synchronized void reset() {
		if (http != null) state = new StandInState(baseUrl(), seedText);
		dropChatConnections();
	}

	/** http://127.0.0.1:PORT, the API host without /v2. */
	public static String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** http://127.0.0.1:SOCKETPORT, the chat socket. */
	public static String pushUrl() {
		return "http://127.0.0.1:" + socket.getConfiguration().getPort();
	}

	/** The only way a member becomes paid (mem_type "paid", paid menu links). */
	public static void makePaid(String loginId) {
		StandInState st = state();
		synchronized (st) {
			st.memberByLogin(loginId).paid = true;
		}
	}

	/** Sets the minimum version; a client_version below it gets obsoleted 1. */
	public static void setMinimumVersion(String version) {
		StandInState st = state();
		synchronized (st) {
			st.s.version.minimum = version;
		}
	}

	/** The chat server closes every socket connection, as when it restarts; clients are told. */
	public static void dropChatConnections() {
		SocketIOServer io = socket;
		if (io != null) for (SocketIOClient c : io.getAllClients()) c.disconnect();
	}

	/** Whether a chat socket has joined the channel's room; the app joins a second after it connects. */
	public static boolean inRoom(int channel) {
		return !socket.getRoomOperations("" + channel).getClients().isEmpty();
	}

	/** Publishes one more news item (the next news_id), with its page on the web host. */
	public static void addNews(String title, String subtitle) {
		StandInState st = state();
		synchronized (st) {
			StandInState.News n = new StandInState.News();
			for (StandInState.News x : st.s.news) n.news_id = Math.max(n.news_id, x.news_id + 1);
			n.title = title;
			n.subtitle = subtitle;
			n.link = baseUrl() + "/v2/embed/news?news_id=" + n.news_id;
			st.s.news.add(n);
		}
	}

	/** Logs a member in (seed password) with no device, and answers the session key. */
	public static String login(String loginId) {
		StandInState st = state();
		synchronized (st) {
			return st.loginSession(loginId).key;
		}
	}

	/** An answer of api(): HTTP status and JSON body. */
	public static final class Reply {
		public final int code;
		public final String body;

		Reply(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	/**
	 * Calls a path as the app would (e.g. "/messages/create" with session_key, channel_id, type,
	 * text), in process: for a test acting as another member. Emits and pushes follow as usual.
	 */
	public static Reply api(String path, Map<String, String> params) {
		StandInState st = state();
		StandInState.Reply r = st.handle(path.startsWith("/v2/") || path.startsWith("/appapi/") ? path : "/v2" + path,
				new HashMap<String, String>(params), new HashMap<String, StandInState.Upload>());
		deliver(st);
		return new Reply(r.code, r.text());
	}

	private static synchronized StandInState state() {
		if (state == null) throw new IllegalStateException("stand-in server not started");
		return state;
	}

	//==============================================================================================
	// HTTP
	//==============================================================================================

	private static void serve(HttpExchange ex) throws IOException {
		StandInState.Reply r;
		StandInState st = state;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			Map<String, StandInState.Upload> uploads = new HashMap<String, StandInState.Upload>();
			parseQuery(ex.getRequestURI().getRawQuery(), params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, params, uploads);
			else if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseQuery(new String(body, StandardCharsets.UTF_8), params);
			r = st.handle(ex.getRequestURI().getPath(), params, uploads);
		} catch (RuntimeException e) {
			e.printStackTrace();
			String message = String.valueOf(e).replace('"', '\'').replace('\\', '/');
			r = new StandInState.Reply(500, ("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body);
		}
		// emits and pushes go out once the answer is on its way
		deliver(st);
	}

	private static void parseQuery(String q, Map<String, String> into) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** multipart/form-data: text parts become params, parts with a filename become uploads. */
	static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, StandInState.Upload> uploads) {
		String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2); // CRLF before the boundary
			Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
			if (n.find()) {
				if (f.find()) {
					StandInState.Upload u = new StandInState.Upload();
					u.name = f.group(1);
					u.data = data;
					for (String line : head.split("\r\n")) if (line.toLowerCase().startsWith("content-type:")) u.type = line.substring(13).trim();
					uploads.put(n.group(1), u);
				} else {
					params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
		return os.toByteArray();
	}

	//==============================================================================================
	// Chat socket and push
	//==============================================================================================

	/** Joins the room of a channel that the connecting member (query userId) is in. */
	private static void join(SocketIOClient client, Map<?, ?> data) {
		String room = String.valueOf(data.get("roomKey"));
		StandInState st = state;
		boolean ok;
		synchronized (st) {
			StandInState.Channel c = st.channels.get(toInt(room));
			String user = client.getHandshakeData().getSingleUrlParam("userId");
			ok = false;
			if (c != null && !c.deleted) for (int id : c.members) ok |= st.member(id).account_id.equals(user);
		}
		if (ok) client.joinRoom(room);
		else client.sendEvent("message", StandInState.o("message", "Invalid subscription", "type", "", "message_id", 0));
	}

	/** Stores a message sent on the socket; the room gets it through deliver(). */
	private static void send(SocketIOClient client, Map<?, ?> data) {
		Map<String, String> p = new HashMap<String, String>();
		for (Map.Entry<?, ?> e : data.entrySet()) p.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		StandInState st = state;
		try {
			synchronized (st) {
				StandInState.Sess ss = st.sessions.get(p.get("session_key"));
				if (ss == null) throw new StandInState.Fail(401, "Your session has expired.");
				st.post(st.member(ss.member), toInt(p.get("channel_id")), p, null);
			}
		} catch (StandInState.Fail f) {
			client.sendEvent("message", StandInState.o("message", f.code == 406 ? "Invalid subscription" : f.getMessage(), "type", "", "message_id", 0));
		}
		deliver(st);
	}

	private static final Object DELIVERING = new Object();

	/**
	 * Carries out what the state queued: room emits and pushes, outside its lock. One thread at a
	 * time, so that a caller returns only after what its own request queued is out, even where
	 * another request's thread took it from the queue.
	 */
	private static void deliver(StandInState st) {
		synchronized (DELIVERING) {
			List<Object[]> todo;
			synchronized (st) {
				todo = new ArrayList<Object[]>(st.out);
				st.out.clear();
			}
			send(todo);
		}
	}

	private static void send(List<Object[]> todo) {
		for (Object[] t : todo) {
			try {
				if (t[0].equals("emit")) {
					SocketIOServer io = socket;
					if (io != null) io.getRoomOperations((String) t[1]).sendEvent("message", t[2]);
				} else {
					@SuppressWarnings("unchecked")
					Map<String, String> extras = (Map<String, String>) t[2];
					GCMHost.send((String) t[1], extras);
				}
			} catch (Throwable e) {
				System.err.println("stand-in: " + t[0] + " failed: " + e);
			}
		}
	}

	private static int toInt(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static int freePort(InetAddress lo) throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, lo)) {
			return s.getLocalPort();
		}
	}

	/** seed.json from the class path (next to this class), or from stubs/standin/ under the working directory. */
	private static String readSeed() throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
			if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
		}
		File f = new File(System.getProperty("user.dir"), "stubs/standin/seed.json");
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
