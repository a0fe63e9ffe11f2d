package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;

/**
 * Stand-in for the app's API server and its picture-upload server, which can't be had here.
 * It keeps posts, likes, check-ins and uploads in memory and answers {"status":"200","data":...}
 * as the app reads it; wrong credentials or unknown ids answer another status.
 * Alone: java stubs/ApiServer.java [port]   (8089 by default, as the app's setting melvovio.server)
 */
public class ApiServer {

	static final String SALT = "YOUR_SALT_HERE";

	/** The accounts it knows: login -> password, userid, attendeeid, firstname, name */
	public static final Map<String, String[]> USERS = Map.of(
			"anna", new String[]{"anna2014", "11", "21", "Anna", "Peeters"},
			"ben", new String[]{"ben2014", "12", "22", "Ben", "Claes"});

	static final List<Map<String, String>> posts = new ArrayList<>();
	static final Map<String, Set<String>> likes = new HashMap<>();
	public static final Map<String, Map<String, String>> checkins = new HashMap<>();
	static final Map<String, byte[]> files = new HashMap<>();
	static int nextId = 1;
	public static HttpServer server;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server once; where the port is taken, one already runs there. */
	public static synchronized void start(int port) throws IOException {
		if(server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			System.out.println("Port " + port + " is taken: using the server that runs there");
			return;
		}
		server.createContext("/", ApiServer::handle);
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		byte[] answer;
		int code = 200;
		synchronized (ApiServer.class) {
			if(!path.contains("/activity_feed/")){
				answer = api(path.substring(1), form(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
			} else if(ex.getRequestMethod().equals("GET")){
				answer = files.getOrDefault(path, new byte[0]);
				code = files.containsKey(path) ? 200 : 404;
			} else {
				// the multipart part "file": its bytes lie between its headers and the next boundary
				String s = new String(body, StandardCharsets.ISO_8859_1);
				String boundary = "\r\n--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
				int part = s.indexOf("name=\"file\"");
				int start = s.indexOf("\r\n\r\n", part) + 4;
				if(part < 0 || s.indexOf(boundary, start) < 0){
					answer = "no file".getBytes();
					code = 400;
				} else {
					String name = path + (nextId++);
					files.put(name, s.substring(start, s.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
					answer = ("http://" + ex.getRequestHeaders().getFirst("Host") + name).getBytes();
				}
			}
		}
		ex.sendResponseHeaders(code, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	static String api(String path, Map<String, String> f) {
		String login = signedIn(f);
		if(f.containsKey("login") && login == null)
			return answer("401", null);

		switch(path){
		case "activity/getPosts": {
			String parent = f.get("parentpostid"), session = f.get("sessionid");
			if(parent != null && post(parent) == null)
				return answer("404", null);
			StringJoiner data = new StringJoiner(",", "[", "]");
			for(int i = posts.size() - 1; i >= 0; i--){
				Map<String, String> p = posts.get(i);
				boolean shown = parent != null ? parent.equals(p.get("parentpostid"))
						: p.get("parentpostid") == null && p.get("eventid").equals(f.get("eventid")) && Objects.equals(session, p.get("sessionid"));
				if(shown)
					data.add(json(p, login));
			}
			return answer("200", data.toString());
		}
		case "activity/getPostDetail": {
			Map<String, String> p = post(f.get("parentpostid"));
			return p == null ? answer("404", null) : answer("200", json(p, login));
		}
		case "activity/addPost": {
			if(login == null)
				return answer("401", null);
			if(f.get("parentpostid") != null && post(f.get("parentpostid")) == null)
				return answer("404", null);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Map<String, String> p = new HashMap<>();
			p.put("postid", "" + nextId++);
			for(String key : new String[]{"eventid", "sessionid", "parentpostid", "type", "text", "url"})
				p.put(key, f.get(key));
			p.put("timestampcreated", sdf.format(new Date()));
			p.put("login", login);
			posts.add(p);
			return answer("200", "{\"postid\":" + quote(p.get("postid")) + "}");
		}
		case "activity/addLike":
		case "activity/removeLike": {
			if(login == null || post(f.get("postid")) == null)
				return answer(login == null ? "401" : "404", null);
			Set<String> liked = likes.computeIfAbsent(f.get("postid"), k -> new HashSet<>());
			if(path.endsWith("addLike"))
				liked.add(login);
			else
				liked.remove(login);
			return answer("200", "{}");
		}
		case "activity/getLeaderBoard": {
			// a point for each post or reply in the event, and one for each like it got
			Map<String, Integer> scores = new HashMap<>();
			for(Map<String, String> p : posts){
				if(p.get("eventid").equals(f.get("eventid")))
					scores.merge(p.get("login"), 1 + likes.getOrDefault(p.get("postid"), Set.of()).size(), Integer::sum);
			}
			StringJoiner data = new StringJoiner(",", "[", "]");
			scores.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e ->
					data.add(author(e.getKey()).replaceFirst("\\{", "{\"score\":\"" + e.getValue() + "\",")));
			return answer("200", data.toString());
		}
		case "checkin/checkinAttendee":
		case "checkin/checkoutAttendee": {
			if(attendee(f.get("attendeeid")) == null)
				return answer("404", null);
			Map<String, String> c = new HashMap<>(f);
			c.put("id", "" + nextId++);
			c.put("ischeckin", path.endsWith("checkinAttendee") ? "1" : "0");
			checkins.put(c.get("id"), c);
			return answer("200", "{\"id\":" + quote(c.get("id")) + "}");
		}
		case "checkin/delete": {
			Map<String, String> c = checkins.get(f.get("id"));
			if(c == null || !c.get("attendeeid").equals(f.get("attendeeid")))
				return answer("404", null);
			checkins.remove(f.get("id"));
			return answer("200", "{}");
		}
		default:
			return answer("404", null);
		}
	}

	/** @return the login, when the hash is the one the app makes from it and the password */
	static String signedIn(Map<String, String> f) {
		String[] user = USERS.get(f.getOrDefault("login", ""));
		if(user == null)
			return null;
		String hash = md5(f.get("login") + f.get("timestamp") + md5(user[0] + SALT) + SALT);
		return hash.equals(f.get("hash")) ? f.get("login") : null;
	}

	static String json(Map<String, String> p, String login) {
		StringJoiner json = new StringJoiner(",", "{", "}");
		for(String key : new String[]{"postid", "eventid", "sessionid", "parentpostid", "type", "timestampcreated", "url", "text"})
			json.add(quote(key) + ":" + quote(p.get(key)));
		Set<String> liked = likes.getOrDefault(p.get("postid"), Set.of());
		long replies = posts.stream().filter(r -> p.get("postid").equals(r.get("parentpostid"))).count();
		json.add("\"numberoflikes\":\"" + liked.size() + "\",\"numberofcomments\":\"" + replies + "\"");
		json.add("\"liked\":\"" + (login != null && liked.contains(login) ? 1 : 0) + "\",\"author\":" + author(p.get("login")));
		return json.toString();
	}

	static String author(String login) {
		String[] u = USERS.get(login);
		return "{\"username\":" + quote(login) + ",\"attendeeid\":" + quote(u[2]) + ",\"firstname\":" + quote(u[3]) + ",\"name\":" + quote(u[4]) + ",\"imageurl\":null}";
	}

	static Map<String, String> post(String postid) {
		for(Map<String, String> p : posts){
			if(p.get("postid").equals(postid))
				return p;
		}
		return null;
	}

	static String[] attendee(String attendeeid) {
		for(String[] u : USERS.values()){
			if(u[2].equals(attendeeid))
				return u;
		}
		return null;
	}

	static String answer(String status, String data) {
		return "{\"status\":\"" + status + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for(String pair : body.split("&")){
			String[] kv = pair.split("=", 2);
			if(kv.length == 2)
				f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return f;
	}

	/** @return the text as a JSON string, or null */
	static String quote(String s) {
		if(s == null)
			return "null";
		StringBuilder b = new StringBuilder("\"");
		for(char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new java.math.BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
