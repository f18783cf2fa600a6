// Stand-in for the login-center server (the /login/* paths that C2SModuleNetwork posts to, and
// the vid select page that PostWebView opens). StandInServer registers it; it keeps its state in
// memory.
package com.daldavel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Takes a JSON body and answers JSON with an errno: 0 OK, 1 missing or wrong parameter, 10 the
 * vid's session key is not the current one, 103 no hub uid or hub token (any non-empty token is
 * taken as the hub's), 2000 the account is blocked (with block_title, block_message,
 * block_button and block_action).
 * A device ("appid did") has one guest vid until a hub login binds it to the hub uid; each
 * login gives the vid a new session key. When a hub uid has more than one vid, Login answers an
 * empty session key and the select page's url, and Update keeps only the chosen vid.
 */
public class LoginCenterService implements HttpHandler {

	/** "appid did" -> the device's guest vid, until a hub login binds it */
	private static final Map<String, String> guests = new HashMap<String, String>();
	/** "appid did" -> {vid, hub uid} of the device's hub login, until that vid logs out */
	private static final Map<String, String[]> authorized = new HashMap<String, String[]>();
	/** hub uid -> its vids, the first bound first */
	private static final Map<String, List<String>> bindings = new HashMap<String, List<String>>();
	/** vid -> hub uid */
	private static final Map<String, String> owners = new HashMap<String, String>();
	/** vid -> current session key */
	private static final Map<String, String> sessions = new HashMap<String, String>();
	/** vid -> block_action of a blocked account */
	private static final Map<String, Integer> blocked = new HashMap<String, Integer>();
	private static int lastVid = 1000000;

	/**
	 * Marks vid blocked: its next login answers errno 2000 with this block_action (1 finishes
	 * the app, 2 fails the login). Action 0 lifts the block.
	 */
	public static synchronized void block(String vid, int action) {
		if (action == 0) {
			blocked.remove(vid);
		} else {
			blocked.put(vid, action);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.equals("/login/select")) {
			String uid = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().replaceFirst("^uid=", "");
			send(exchange, 200, "text/html", selectPage(base, uid));
			return;
		}
		JSONObject answer;
		try {
			answer = answer(path, new JSONObject(body), base);
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
			return;
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.toString());
	}

	private static synchronized JSONObject answer(String path, JSONObject req, String base) throws JSONException {
		if (path.equals("/login/prelogin")) {
			return preLogin(req);
		} else if (path.equals("/login/guest")) {
			return guestLogin(req);
		} else if (path.equals("/login/auth")) {
			return login(req, base);
		} else if (path.equals("/login/update")) {
			return update(req);
		} else if (path.equals("/login/logout")) {
			return logout(req);
		} else if (path.equals("/login/getuid")) {
			return lookUp(req, "vid_list", "uid_list", false);
		}
		// /login/getvid
		return lookUp(req, "uid_list", "vid_list", true);
	}

	/** appid, did -> the device's hub login (vid, platform, uid), or no ids */
	private static JSONObject preLogin(JSONObject req) throws JSONException {
		String device = device(req);
		JSONObject res = reply(0, "");
		String[] login = authorized.get(device);
		if (login != null) {
			res.put("vid", login[0]);
			res.put("platform", "hub");
			res.put("uid", login[1]);
		}
		return res;
	}

	/** appid, did, [vid, sessionkey] -> the device's guest vid with a new session key */
	private static JSONObject guestLogin(JSONObject req) throws JSONException {
		String device = device(req);
		String sentVid = req.optString("vid");
		String sentKey = req.optString("sessionkey");
		if (!sentVid.isEmpty() && !sentKey.isEmpty() && !sentKey.equals(sessions.get(sentVid))) {
			return reply(10, "session invalid");
		}
		String vid = guests.get(device);
		if (vid == null) {
			vid = newVid();
			guests.put(device, vid);
		}
		return loggedIn(vid);
	}

	/**
	 * uid, token (hub), vid, sessionkey -> the vid bound to the hub uid. A guest vid proven by its
	 * session key is bound to the hub uid; a hub uid with no vid gets a new one.
	 */
	private static JSONObject login(JSONObject req, String base) throws JSONException {
		String device = device(req);
		String uid = req.optString("uid");
		if (uid.isEmpty() || req.optString("token").isEmpty()) {
			return reply(103, "hub session invalid");
		}
		String proven = proven(req);
		if (proven == null) {
			return reply(10, "session invalid");
		}
		List<String> vids = bindings.get(uid);
		if (vids == null) {
			vids = new ArrayList<String>();
			bindings.put(uid, vids);
		}
		if (!proven.isEmpty() && !owners.containsKey(proven)) {
			bind(uid, proven);
		}
		if (vids.isEmpty()) {
			bind(uid, newVid());
		}
		if (vids.size() > 1) {
			JSONObject res = reply(0, "");
			res.put("vid", vids.get(0));
			res.put("sessionkey", "");
			try {
				res.put("url", base + "/login/select?uid=" + URLEncoder.encode(uid, "UTF-8"));
			} catch (IOException e) {
				throw new JSONException(e.getMessage());
			}
			return res;
		}
		return hubLoggedIn(device, uid, vids.get(0));
	}

	/** uid, token (hub), vid, sessionkey (guest), update_vid -> update_vid, the hub uid's only vid */
	private static JSONObject update(JSONObject req) throws JSONException {
		String device = device(req);
		String uid = req.optString("uid");
		if (uid.isEmpty() || req.optString("token").isEmpty()) {
			return reply(103, "hub session invalid");
		}
		if (proven(req) == null) {
			return reply(10, "session invalid");
		}
		String vid = req.optString("update_vid");
		List<String> vids = bindings.get(uid);
		if (vids == null || !vids.contains(vid)) {
			return reply(1, "vid " + vid + " is not bound to uid " + uid);
		}
		if (blocked.containsKey(vid)) {
			return blockedAnswer(vid);
		}
		for (String other : vids) {
			if (!other.equals(vid)) {
				owners.remove(other);
			}
		}
		vids.clear();
		vids.add(vid);
		return hubLoggedIn(device, uid, vid);
	}

	/** vid, sessionkey -> the session ends */
	private static JSONObject logout(JSONObject req) throws JSONException {
		String vid = req.optString("vid");
		String key = req.optString("sessionkey");
		if (key.isEmpty() || !key.equals(sessions.get(vid))) {
			return reply(10, "session invalid");
		}
		sessions.remove(vid);
		String device = device(req);
		String[] login = authorized.get(device);
		if (login != null && login[0].equals(vid)) {
			authorized.remove(device);
		}
		return reply(0, "");
	}

	/**
	 * vid, sessionkey, vid_list -> uid_list (or uid_list -> vid_list), aligned, "" where none is
	 * known.
	 */
	private static JSONObject lookUp(JSONObject req, String from, String to, boolean byUid) throws JSONException {
		String key = req.optString("sessionkey");
		if (key.isEmpty() || !key.equals(sessions.get(req.optString("vid")))) {
			return reply(10, "session invalid");
		}
		JSONArray ids = req.optJSONArray(from);
		if (ids == null) {
			return reply(1, from + " is required");
		}
		JSONArray found = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			String id = ids.optString(i);
			String other;
			if (byUid) {
				List<String> vids = bindings.get(id);
				other = vids == null || vids.isEmpty() ? "" : vids.get(0);
			} else {
				other = owners.containsKey(id) ? owners.get(id) : "";
			}
			found.put(other);
		}
		JSONObject res = reply(0, "");
		res.put(to, found);
		return res;
	}

	/** The vids bound to the hub uid, each a link to the done URL (PostWebView catches it unloaded); and a cancel link. */
	private static synchronized String selectPage(String base, String uid) {
		StringBuilder page = new StringBuilder("<html><body><h3>Choose the account to keep</h3><ul>");
		List<String> vids = bindings.get(uid);
		if (vids != null) {
			for (String vid : vids) {
				page.append("<li><a href=\"").append(base).append("/login/select/done?vid=").append(vid)
						.append("\">").append(vid).append("</a></li>");
			}
		}
		page.append("</ul><a href=\"").append(base).append("/login/select/done?vid=\">cancel</a></body></html>");
		return page.toString();
	}

	/** The sent vid when its session key is current, "" when none is sent, null when it is stale. */
	private static String proven(JSONObject req) {
		String vid = req.optString("vid");
		String key = req.optString("sessionkey");
		if (vid.isEmpty() || key.isEmpty()) {
			return "";
		}
		return key.equals(sessions.get(vid)) ? vid : null;
	}

	private static void bind(String uid, String vid) {
		bindings.get(uid).add(vid);
		owners.put(vid, uid);
		guests.values().remove(vid);
	}

	private static JSONObject hubLoggedIn(String device, String uid, String vid) throws JSONException {
		JSONObject res = loggedIn(vid);
		if (res.getInt("errno") == 0) {
			authorized.put(device, new String[] {vid, uid});
		}
		return res;
	}

	/** A new session key for vid, unless it is blocked. */
	private static JSONObject loggedIn(String vid) throws JSONException {
		if (blocked.containsKey(vid)) {
			return blockedAnswer(vid);
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(vid, key);
		JSONObject res = reply(0, "");
		res.put("vid", vid);
		res.put("sessionkey", key);
		return res;
	}

	private static JSONObject blockedAnswer(String vid) throws JSONException {
		JSONObject res = reply(2000, "account blocked");
		res.put("vid", vid);
		res.put("block_title", "Account suspended");
		res.put("block_message", "The account " + vid + " is suspended for breaking the terms of use.");
		res.put("block_button", "OK");
		res.put("block_action", blocked.get(vid));
		return res;
	}

	private static JSONObject reply(int errno, String error) throws JSONException {
		JSONObject res = new JSONObject();
		res.put("errno", errno);
		res.put("error", error);
		return res;
	}

	private static String device(JSONObject req) {
		return req.optString("appid") + " " + req.optString("did");
	}

	private static String newVid() {
		return String.valueOf(++lastVid);
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
