/*
 * Stand-in for the brigade's server, which can't be had here. It keeps one department, its firemen
 * and messages (seeded from seed.json beside it) in memory and answers the app's form-encoded POST
 * requests with JSON {"error": bool, "msg": string, "data": ...}, as the app's data/Response*
 * classes read it. The app finds it through R.string.url_base.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=brigade.BrigadeServer
 */
package brigade;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BrigadeServer {

	public static final int DEFAULT_PORT = 8089;
	public static final String DEFAULT_SEED = "stubs/server/brigade/seed.json";

	public static class Department {
		public int id;
		public String name;
		public double lat;
		public double lon;
		public String[] alert_numbers;
	}

	public static class Fireman {
		public int id;
		public String name;
		public String lastname;
		public String login;
		public String password;
		public String group;
		public int rank;
		public String is_available;
		public String status_text;
		public int alert_taker;
		public String device_id;
		public String gcm;
	}

	public static class Message {
		public long id;
		public String title;
		public String content;
		public long date;
		public String is_alert;
	}

	/** The whole state, as seed.json holds it. */
	public static class State {
		public Department department;
		public List<Fireman> firemen;
		public List<Message> messages;
	}

	private final Gson mGson = new Gson();
	private final State mState;
	private final Map<String, Fireman> mTokens = new HashMap<>();
	private final HttpServer mServer;

	public BrigadeServer(int pPort, String pSeedPath) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(pSeedPath), StandardCharsets.UTF_8)) {
			mState = mGson.fromJson(reader, State.class);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new BrigadeServer(port, args.length > 1 ? args[1] : DEFAULT_SEED);
		System.out.println("Brigade stand-in server on http://127.0.0.1:" + port + "/");
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized State state() {
		return mState;
	}

	public synchronized Fireman fireman(int pId) {
		for (Fireman f : mState.firemen) {
			if (f.id == pId) {
				return f;
			}
		}
		return null;
	}

	private void handle(HttpExchange pExchange) throws IOException {
		Map<String, Object> answer;
		try (Reader body = new InputStreamReader(pExchange.getRequestBody(), StandardCharsets.UTF_8)) {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			for (int read; (read = body.read(buffer)) > 0; ) {
				sb.append(buffer, 0, read);
			}
			String path = pExchange.getRequestURI().getPath().substring(1);
			answer = answer(path, parseForm(sb.toString()));
		}
		if (answer == null) {
			pExchange.sendResponseHeaders(404, -1);
			pExchange.close();
			return;
		}
		byte[] bytes = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		pExchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String pBody) {
		Map<String, String> params = new HashMap<>();
		for (String pair : pBody.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The answer to one request, or null for an unknown path. */
	private synchronized Map<String, Object> answer(String pPath, Map<String, String> pParams) {
		if (pPath.equals("sign_in")) {
			for (Fireman f : mState.firemen) {
				if (f.login != null && f.login.equals(pParams.get("login")) && f.password.equals(pParams.get("password"))) {
					String token = UUID.randomUUID().toString();
					mTokens.put(token, f);
					return ok(signInData(token, f));
				}
			}
			return error("Nieprawidłowy login lub hasło.");
		}
		Fireman me = mTokens.get(pParams.get("token"));
		if (me == null) {
			return pPath.matches("firemen_list|messages|send_status|register_gcm|osp_position|osp_alert")
				? error("Sesja wygasła, zaloguj się ponownie.") : null;
		}
		switch (pPath) {
			case "firemen_list":
				return ok(mState.firemen.stream().map(this::publicFireman).toArray());
			case "messages":
				return ok(mState.messages);
			case "send_status":
				me.is_available = pParams.get("status");
				if (pParams.containsKey("status_text")) {
					me.status_text = pParams.get("status_text");
				}
				if ("true".equals(pParams.get("alert_taker"))) {
					me.alert_taker = 1;
				} else if ("2".equals(me.is_available)) {
					me.alert_taker = 0;
				}
				return ok(null);
			case "register_gcm":
				me.device_id = pParams.get("id");
				me.gcm = pParams.get("gcm");
				return ok(null);
			case "osp_position":
				mState.department.lat = Double.parseDouble(pParams.get("lat"));
				mState.department.lon = Double.parseDouble(pParams.get("lon"));
				return ok(null);
			case "osp_alert":
				me.alert_taker = "1".equals(pParams.get("alert")) ? 1 : 0;
				return ok(null);
			default:
				return null;
		}
	}

	private Map<String, Object> signInData(String pToken, Fireman pFireman) {
		Department d = mState.department;
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("token", pToken);
		data.put("user_id", pFireman.id);
		data.put("name", pFireman.name);
		data.put("lastname", pFireman.lastname);
		data.put("department_id", d.id);
		data.put("department_name", d.name);
		data.put("lat", d.lat);
		data.put("lon", d.lon);
		for (int i = 0; i < d.alert_numbers.length; i++) {
			data.put(i == 0 ? "alert_number" : "alert_number" + (i + 1), d.alert_numbers[i]);
		}
		return data;
	}

	/** A fireman as the list shows him, without his login data. */
	private Map<String, Object> publicFireman(Fireman pFireman) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", pFireman.id);
		row.put("name", pFireman.name);
		row.put("lastname", pFireman.lastname);
		row.put("status_text", pFireman.status_text);
		row.put("is_available", pFireman.is_available);
		row.put("group", pFireman.group);
		row.put("rank", pFireman.rank);
		row.put("alert_taker", pFireman.alert_taker);
		return row;
	}

	private static Map<String, Object> ok(Object pData) {
		return reply(false, "", pData);
	}

	private static Map<String, Object> error(String pMessage) {
		return reply(true, pMessage, null);
	}

	private static Map<String, Object> reply(boolean pError, String pMessage, Object pData) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("error", pError);
		answer.put("msg", pMessage);
		answer.put("data", pData);
		return answer;
	}
}
