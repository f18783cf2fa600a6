/*
 * Stand-in for the Peppermint sign-in and social hub SDK (com.daldavel.peppermint), which the
 * project lacks. It is an in-memory hub: hub users and their profiles, sessions, messages, wall
 * posts, uploaded images, saved data per app, and the social accounts (facebook, googleplus,
 * sinaweibo, Play Games) each user has connected. Every hub path and social path that
 * C2SModuleSnsHub sends is answered from that state, in the reply shapes its callbacks read. As the
 * SDK does after its round trip, replies reach the PeppermintCallback later, on the UI thread, in
 * request order.
 *
 * Users: the first use creates three users (uids 100001, 100002, 100003, each with a facebook
 * account); addUser adds more. auth() signs in the user chosen by signInAs(uid), by default the
 * first one. A googleplus connect asks for the contacts permission with PeppermintLanguageResource's
 * texts.
 */
package com.daldavel.peppermint;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.peppermint.util.PeppermintLanguageResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Peppermint {
    private static final int ERROR_NOT_SIGNED_IN = 1000;
    private static final int ERROR_INVALID = 1400;
    private static final int ERROR_BAD_TOKEN = 1401;
    private static final int ERROR_UNKNOWN_USER = 1404;
    /** googleplus: permission refused (C2SModuleSnsHub reads 2004 as a cancel). */
    private static final int ERROR_GOOGLEPLUS_CANCEL = 2004;
    private static final int ERROR_NOT_CONNECTED = 2010;
    private static final int ERROR_SOCIAL_UNKNOWN_USER = 3404;

    private static final int PERMISSION_REQUEST = 0x5045;
    private static final String IMAGE_URL = "https://hub.example/image/";
    private static final String PICTURE_URL = "https://hub.example/profile/";

    /** Account ids a service gives a hub user: prefix + uid. */
    private static final Map<String, String> SERVICES = new HashMap<String, String>();
    static {
        SERVICES.put("facebook", "77");
        SERVICES.put("googleplus", "10");
        SERVICES.put("sinaweibo", "55");
    }

    /** The hub's state, guarded by HUB. */
    private static final Object HUB = new Object();
    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, String> socialTokens = new HashMap<String, String>();
    private static final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    private static int nextUid = 100001;
    private static boolean seeded;
    private static int nextId = 1;
    private static String signInUid;
    private static int isPGS = 0;

    /** One worker hands the replies to the UI thread, so they arrive in request order. */
    private static final ExecutorService replies = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "peppermint-replies");
            t.setDaemon(true);
            return t;
        }
    });

    private final Activity activity;
    private String appId;
    private User me;
    private User bound;
    private Dialog dialog;
    private Dialog permissionDialog;
    private PeppermintCallback pendingConnect;
    private JSONObject pendingReply;

    private static class User {
        String uid, id, name, country, comment, email, gender, birthday;
        final Map<String, String> social = new HashMap<String, String>();
        final Set<String> apps = new HashSet<String>();
        final List<JSONObject> inbox = new ArrayList<JSONObject>();
        final List<JSONObject> wall = new ArrayList<JSONObject>();
        final Map<String, List<JSONObject>> invites = new HashMap<String, List<JSONObject>>();
        final Set<String> seenFriends = new HashSet<String>();
        final Map<String, String[]> saved = new HashMap<String, String[]>();
    }

    public Peppermint(Activity activity) {
        this.activity = activity;
    }

    /** (app id, server 0 live / 1 sandbox / 2 staging): 0, or -1 without an app id. */
    public int initializeEx(String appid, int serverState) {
        if (TextUtils.isEmpty(appid)) {
            return -1;
        }
        appId = appid;
        return 0;
    }

    /** Chooses the hub user that the next auth() (and Play Games login) signs in. */
    public static void signInAs(String uid) {
        synchronized (HUB) {
            signInUid = uid;
        }
    }

    /**
     * Adds a hub user from {"id", "name", "country", "comment", "email", "gender", "birthday", "fbid"}
     * ("fbid" connects a facebook account); returns the new uid.
     */
    public static String addUser(String json) {
        synchronized (HUB) {
            seed();
            return create(json);
        }
    }

    /** Callers hold HUB. */
    private static String create(String json) {
        JSONObject p;
        try {
            p = new JSONObject(TextUtils.isEmpty(json) ? "{}" : json);
        } catch (JSONException e) {
            p = new JSONObject();
        }
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.id = p.optString("id", "user" + u.uid);
        u.name = p.optString("name", u.id);
        u.country = p.optString("country", "US");
        u.comment = p.optString("comment", "");
        u.email = p.optString("email", u.id + "@hub.example");
        u.gender = p.optString("gender", "");
        u.birthday = p.optString("birthday", null);
        if (p.has("fbid")) {
            u.social.put("facebook", p.optString("fbid"));
        }
        users.put(u.uid, u);
        return u.uid;
    }

    public static int getIsPGS() {
        return isPGS;
    }

    /** Signs in the chosen hub user: reply "auth" with uid and sessionkey. */
    public int auth(PeppermintCallback cb) {
        if (appId == null) {
            return -1;
        }
        JSONObject reply = reply("auth");
        synchronized (HUB) {
            User user = bound != null ? bound : chosen();
            bound = null;
            if (user == null) {
                error(reply, ERROR_UNKNOWN_USER, "unknown user " + signInUid);
            } else {
                me = user;
                user.apps.add(appId);
                put(reply, "uid", user.uid);
                put(reply, "sessionkey", UUID.randomUUID().toString());
            }
        }
        return answer(reply, cb);
    }

    /** Binds the guest account to the formal uid; the next auth() signs that uid in. */
    public int guestBind(String hubUid, String uid, PeppermintCallback cb) {
        if (appId == null) {
            return -1;
        }
        JSONObject reply = reply("guest/bind");
        synchronized (HUB) {
            seed();
            User user = users.get(uid);
            if (user == null) {
                error(reply, ERROR_UNKNOWN_USER, "unknown user " + uid);
            } else {
                bound = user;
                put(reply, "uid", uid);
            }
        }
        return answer(reply, cb);
    }

    public int logout(PeppermintCallback cb) {
        if (appId == null) {
            return -1;
        }
        synchronized (HUB) {
            me = null;
        }
        return answer(reply("logout"), cb);
    }

    /** Play Games sign-in of the device's player (the chosen hub user). */
    public int pgsLoginProc(PeppermintCallback cb) {
        if (appId == null) {
            return -1;
        }
        JSONObject reply = reply("pgs/login");
        synchronized (HUB) {
            User player = chosen();
            if (player == null) {
                error(reply, ERROR_UNKNOWN_USER, "no player");
                put(reply, "use_pgs", false);
            } else {
                String playerId = player.social.get("pgs");
                if (playerId == null) {
                    playerId = "g" + player.uid;
                    player.social.put("pgs", playerId);
                }
                isPGS = 1;
                put(reply, "didLogout", false);
                put(reply, "playername", player.name);
                put(reply, "playerid", playerId);
                put(reply, "error_msg", "");
                put(reply, "use_pgs", true);
            }
        }
        return answer(reply, cb);
    }

    /** A hub REST call; -1 when not initialized. */
    public int asyncRequest(String path, JSONObject body, PeppermintCallback cb) {
        if (appId == null) {
            return -1;
        }
        JSONObject reply = reply(path);
        synchronized (HUB) {
            seed();
            try {
                hubRequest(path, body == null ? new JSONObject() : body, reply);
            } catch (JSONException e) {
                error(reply, ERROR_INVALID, e.getMessage());
            }
        }
        return answer(reply, cb);
    }

    /** A request to a social service through the hub; -1 for an unknown service. */
    public int socialRequest(String service, String path, JSONObject body, PeppermintCallback cb) {
        if (appId == null || !SERVICES.containsKey(service)) {
            return -1;
        }
        JSONObject reply = reply(path);
        put(reply, "service", service);
        put(reply, "error_msg", "");
        synchronized (HUB) {
            seed();
            if (me == null) {
                error(reply, ERROR_NOT_SIGNED_IN, "not signed in");
            } else if ("social/connect".equals(path) && "googleplus".equals(service) && !me.social.containsKey(service)
                    && activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                pendingConnect = cb;
                pendingReply = reply;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        askContactsPermission();
                    }
                });
                return 0;
            } else {
                try {
                    socialAnswer(service, path, body == null ? new JSONObject() : body, reply);
                } catch (JSONException e) {
                    error(reply, ERROR_INVALID, e.getMessage());
                }
            }
        }
        return answer(reply, cb);
    }

    /**
     * Shows a hub view ("message", "message/view/<uid>", "wall", "profile", "friends") in a plain
     * dialog; cb gets reply "dialog" when it closes. -1 for another type or with nobody signed in.
     */
    public int showDialog(final String type, final PeppermintCallback cb) {
        if (appId == null) {
            return -1;
        }
        final String text;
        synchronized (HUB) {
            if (me == null) {
                return -1;
            }
            text = dialogText(type);
        }
        if (text == null) {
            return -1;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog view = new Dialog(activity);
                dialog = view;
                view.setTitle(type);
                view.setContentView(content(view, text, PeppermintLanguageResource.getBacktoGameText()));
                view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                        cb.run(reply("dialog"));
                    }
                });
                view.show();
            }
        });
        return 0;
    }

    /** The hub dialog shown, or the permission request a connect is waiting for; null otherwise. */
    public Object getDialog() {
        return dialog != null ? dialog : permissionDialog;
    }

    /** The stand-in starts no activities, so no result is its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Ends a googleplus connect that waits for the contacts permission. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST || pendingConnect == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        JSONObject reply = pendingReply;
        PeppermintCallback cb = pendingConnect;
        pendingConnect = null;
        pendingReply = null;
        permissionDialog = null;
        synchronized (HUB) {
            if (!granted) {
                error(reply, ERROR_GOOGLEPLUS_CANCEL, PeppermintLanguageResource.getPermissionRquestAllowText());
            } else if (me == null) {
                error(reply, ERROR_NOT_SIGNED_IN, "not signed in");
            } else {
                account(me, "googleplus");
            }
        }
        answer(reply, cb);
    }

    // hub

    private void hubRequest(String path, JSONObject body, JSONObject reply) throws JSONException {
        if ("guest/auth".equals(path)) {
            reply.put("is_auth", users.containsKey(body.optString("guest_uid")));
            return;
        }
        if (me == null) {
            error(reply, ERROR_NOT_SIGNED_IN, "not signed in");
            return;
        }
        if ("user/me/notifications".equals(path)) {
            int newFriends = 0;
            for (User u : users.values()) {
                if (u != me && !me.seenFriends.contains(u.uid)) {
                    newFriends++;
                }
            }
            reply.put("new_messages", unread(false));
            reply.put("new_friend_count", newFriends);
            reply.put("new_friend_request", unread(true));
        } else if ("user/me".equals(path)) {
            profile(me, reply);
        } else if (path.startsWith("user/")) {
            User u = users.get(path.substring("user/".length()));
            if (u == null) {
                error(reply, ERROR_UNKNOWN_USER, "unknown user");
            } else {
                profile(u, reply);
            }
        } else if ("users".equals(path)) {
            JSONArray uids = body.optJSONArray("uid_list");
            JSONArray list = new JSONArray();
            for (int i = 0; uids != null && i < uids.length(); i++) {
                User u = users.get(uids.optString(i));
                if (u != null) {
                    list.put(profile(u, new JSONObject()));
                }
            }
            reply.put("user_list", list);
        } else if ("message/noticount".equals(path)) {
            reply.put("data", new JSONObject().put("messages_count", unread(false)));
        } else if ("message/get_invitations".equals(path)) {
            int limit = body.optInt("limit", 50);
            JSONArray list = new JSONArray();
            for (int i = me.inbox.size() - 1; i >= 0 && list.length() < limit; i--) {
                JSONObject m = me.inbox.get(i);
                if (m.optBoolean("invite")) {
                    m.put("read", true);
                    list.put(new JSONObject(m.toString()));
                }
            }
            reply.put("messages", list);
        } else if ("message/write".equals(path)) {
            String text = body.optString("text", "");
            StringBuilder delivered = new StringBuilder();
            for (String uid : body.optString("uid", "").split(",")) {
                User to = users.get(uid.trim());
                if (to == null || text.isEmpty()) {
                    continue;
                }
                JSONObject m = new JSONObject();
                m.put("message_id", nextId++);
                m.put("uid", me.uid);
                m.put("id", me.id);
                m.put("name", me.name);
                m.put("text", text);
                m.put("picture", body.optString("picture", null));
                m.put("thumbnail", body.optString("thumbnail", null));
                m.put("push", body.optBoolean("push"));
                m.put("invite", body.optBoolean("invite"));
                m.put("time", System.currentTimeMillis() / 1000);
                m.put("read", false);
                to.inbox.add(m);
                delivered.append(delivered.length() > 0 ? "," : "").append(to.uid);
            }
            if (delivered.length() == 0) {
                error(reply, text.isEmpty() ? ERROR_INVALID : ERROR_UNKNOWN_USER, "no receiver");
            } else {
                reply.put("uid", delivered.toString());
            }
        } else if (path.equals("friends") || path.equals("friends/other") || path.equals("friends/game")) {
            JSONArray list = new JSONArray();
            for (User u : users.values()) {
                boolean plays = u.apps.contains(appId);
                if (u == me || ("friends/game".equals(path) && !plays) || ("friends/other".equals(path) && plays)) {
                    continue;
                }
                JSONObject f = profile(u, new JSONObject());
                f.put("game_friend", plays);
                f.put("is_facebook", u.social.containsKey("facebook"));
                f.put("is_hive", true);
                f.put("is_game", plays);
                f.put("is_contact", false);
                list.put(f);
                me.seenFriends.add(u.uid);
            }
            reply.put("friend_list", list);
        } else if ("friends/facebook".equals(path)) {
            if (!me.uid.equals(socialTokens.get(body.optString("access_token")))) {
                error(reply, ERROR_BAD_TOKEN, "invalid access token");
            } else {
                JSONArray list = new JSONArray();
                for (User u : users.values()) {
                    if (u != me && u.social.containsKey("facebook") && u.apps.contains(appId)) {
                        list.put(new JSONObject().put("uid", u.uid).put("app_scoped_id", u.social.get("facebook")));
                    }
                }
                reply.put("data", list);
            }
        } else if ("upload/image_with_json".equals(path)) {
            byte[] image = null;
            try {
                image = Base64.decode(body.optString("image", ""), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                image = null;
            }
            if (image == null || image.length == 0) {
                error(reply, ERROR_INVALID, "invalid image");
            } else {
                String url = IMAGE_URL + (nextId++) + ".png";
                images.put(url, image);
                reply.put("img_url", url);
            }
        } else if ("wall/write".equals(path)) {
            if (TextUtils.isEmpty(body.optString("text"))) {
                error(reply, ERROR_INVALID, "text is missing");
            } else {
                JSONObject post = new JSONObject();
                post.put("text", body.optString("text"));
                post.put("picture", body.optString("picture", null));
                me.wall.add(post);
            }
        } else if ("savedata/upload".equals(path)) {
            me.saved.put(appId, new String[] {body.optString("data"), body.optString("hash")});
        } else if ("savedata/download".equals(path)) {
            String[] saved = me.saved.get(appId);
            if (saved != null) {
                reply.put("data", saved[0]);
                reply.put("hash", saved[1]);
            }
        }
    }

    // social

    private void socialAnswer(String service, String path, JSONObject body, JSONObject reply) throws JSONException {
        if ("social/is_authorized".equals(path)) {
            reply.put("is_authorized", me.social.containsKey(service) ? 1 : 0);
            return;
        }
        if ("social/logout".equals(path)) {
            reply.put("result", me.social.remove(service) != null ? 1 : 0);
            return;
        }
        // facebook and sinaweibo sign in on first use; googleplus needs its connect first.
        if ("googleplus".equals(service) && !me.social.containsKey(service) && !"social/connect".equals(path)) {
            error(reply, ERROR_NOT_CONNECTED, "googleplus is not connected");
            return;
        }
        String account = account(me, service);
        if ("social/user_profile_image".equals(path)) {
            User u = byAccount(service, body.optString("user_id"));
            if (u == null) {
                error(reply, ERROR_SOCIAL_UNKNOWN_USER, "unknown user");
            } else {
                reply.put("url", PICTURE_URL + u.uid + ".png");
            }
        } else if ("social/request_user_profile".equals(path)) {
            reply.put("uid", account);
            reply.put("email", me.email);
            reply.put("gender", me.gender);
            reply.put("language", Locale.getDefault().getLanguage());
            reply.put("country", me.country);
            reply.put("screen_name", me.name);
            reply.put("username", me.id);
            reply.put("second_email", "");
            reply.put("about", me.comment);
        } else if ("social/received_invite".equals(path)) {
            int limit = body.optInt("limit", 1);
            List<JSONObject> received = invitesOf(me, service);
            JSONArray data = new JSONArray();
            for (int i = received.size() - 1; i >= 0 && data.length() < limit; i--) {
                data.put(received.get(i));
            }
            reply.put("data", data);
        } else if ("social/request_user_token".equals(path)) {
            String token = UUID.randomUUID().toString();
            socialTokens.put(token, me.uid);
            reply.put("access_token", token);
        } else if ("social/request_invitation_list".equals(path)) {
            JSONArray list = new JSONArray();
            for (User u : invitable(service)) {
                list.put(new JSONObject().put("uid", u.social.get(service)).put("name", u.name)
                        .put("country", u.country).put("picture", PICTURE_URL + u.uid + ".png"));
            }
            reply.put("users", list);
        } else if ("social/invite_dialog".equals(path) || "social/send_app_invitation".equals(path)) {
            List<String> to = new ArrayList<String>();
            if ("social/invite_dialog".equals(path)) {
                // The invite dialog's friends, all picked.
                for (User u : invitable(service)) {
                    to.add(u.social.get(service));
                }
            } else {
                to.addAll(Arrays.asList(body.optString("to", "").split(",")));
            }
            JSONArray receivers = new JSONArray();
            for (String id : to) {
                User u = byAccount(service, id.trim());
                if (u != null) {
                    invitesOf(u, service).add(new JSONObject().put("from", account).put("uid", me.uid)
                            .put("name", me.name).put("message", body.optString("message"))
                            .put("time", System.currentTimeMillis() / 1000));
                    receivers.put(id.trim());
                }
            }
            if (receivers.length() == 0 && "social/send_app_invitation".equals(path)) {
                error(reply, ERROR_SOCIAL_UNKNOWN_USER, "unknown receiver");
            } else {
                reply.put("receivers", receivers);
            }
        } else if ("social/share_app_activity".equals(path)) {
            JSONObject post = new JSONObject(body.toString());
            post.put("service", service);
            me.wall.add(post);
        }
    }

    private void askContactsPermission() {
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        final Dialog ask = new Dialog(activity);
        permissionDialog = ask;
        ask.setTitle(PeppermintLanguageResource.getPermissionRquestText());
        ask.setContentView(content(ask, PeppermintLanguageResource.getRequestContactsText(appName), PeppermintLanguageResource.getPermissionOkText()));
        ask.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onRequestPermissionsResult(PERMISSION_REQUEST, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PackageManager.PERMISSION_DENIED});
            }
        });
        ask.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The request stays open until its result arrives.
                if (pendingConnect != null) {
                    activity.requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST);
                }
            }
        });
        ask.show();
    }

    private View content(final Dialog owner, String text, String button) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        message.setText(text);
        layout.addView(message);
        Button close = new Button(activity);
        close.setText(button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.dismiss();
            }
        });
        layout.addView(close);
        return layout;
    }

    private String dialogText(String type) {
        StringBuilder text = new StringBuilder();
        if ("message".equals(type) || type.startsWith("message/view/")) {
            String from = type.startsWith("message/view/") ? type.substring("message/view/".length()) : null;
            if (from != null && !users.containsKey(from)) {
                return null;
            }
            for (int i = me.inbox.size() - 1; i >= 0; i--) {
                JSONObject m = me.inbox.get(i);
                if (from == null || from.equals(m.optString("uid"))) {
                    text.append(m.optString("name")).append(": ").append(m.optString("text")).append('\n');
                    try {
                        m.put("read", true);
                    } catch (JSONException e) {
                        // a boolean always fits
                    }
                }
            }
        } else if ("wall".equals(type)) {
            for (int i = me.wall.size() - 1; i >= 0; i--) {
                JSONObject post = me.wall.get(i);
                text.append(post.has("service") ? "[" + post.optString("service") + "] " : "")
                        .append(post.optString("text", post.optString("description"))).append('\n');
                String picture = post.optString("picture", null);
                if (picture != null) {
                    byte[] image = images.get(picture);
                    text.append("  ").append(picture).append(image != null ? " (" + image.length + " bytes)" : "").append('\n');
                }
            }
        } else if ("profile".equals(type)) {
            text.append(me.name).append(" (").append(me.id).append(", ").append(me.country).append(")\n").append(me.comment);
        } else if ("friends".equals(type)) {
            for (User u : users.values()) {
                if (u != me) {
                    text.append(u.name).append(u.apps.contains(appId) ? " (playing)" : "").append('\n');
                }
            }
        } else {
            return null;
        }
        return text.toString();
    }

    // state helpers (callers hold HUB)

    private static void seed() {
        if (!seeded) {
            seeded = true;
            create("{\"id\":\"mint\",\"name\":\"Mint\",\"country\":\"KR\",\"comment\":\"Hello from Mint\",\"gender\":\"female\",\"birthday\":\"19900401\",\"fbid\":\"77100001\"}");
            create("{\"id\":\"basil\",\"name\":\"Basil\",\"country\":\"US\",\"comment\":\"Basil here\",\"gender\":\"male\",\"fbid\":\"77100002\"}");
            create("{\"id\":\"sage\",\"name\":\"Sage\",\"country\":\"JP\",\"comment\":\"Sage says hi\",\"gender\":\"female\",\"fbid\":\"77100003\"}");
        }
    }

    private static User chosen() {
        seed();
        return signInUid != null ? users.get(signInUid) : users.values().iterator().next();
    }

    private int unread(boolean invitesOnly) {
        int count = 0;
        for (JSONObject m : me.inbox) {
            if (!m.optBoolean("read") && (!invitesOnly || m.optBoolean("invite"))) {
                count++;
            }
        }
        return count;
    }

    private static String account(User u, String service) {
        String id = u.social.get(service);
        if (id == null) {
            id = SERVICES.get(service) + u.uid;
            u.social.put(service, id);
        }
        return id;
    }

    private static User byAccount(String service, String id) {
        for (User u : users.values()) {
            if (id != null && id.equals(u.social.get(service))) {
                return u;
            }
        }
        return null;
    }

    private static List<JSONObject> invitesOf(User u, String service) {
        List<JSONObject> list = u.invites.get(service);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            u.invites.put(service, list);
        }
        return list;
    }

    /** Users of the service who do not play this app yet. */
    private List<User> invitable(String service) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (u != me && u.social.containsKey(service) && !u.apps.contains(appId)) {
                list.add(u);
            }
        }
        return list;
    }

    private static JSONObject profile(User u, JSONObject into) {
        put(into, "uid", u.uid);
        put(into, "id", u.id);
        put(into, "name", u.name);
        put(into, "picture", PICTURE_URL + u.uid + ".png");
        put(into, "country", u.country);
        put(into, "comment", u.comment);
        put(into, "birthday", u.birthday);
        put(into, "fbid", u.social.get("facebook"));
        put(into, "email", u.email);
        put(into, "gender", u.gender);
        return into;
    }

    // replies

    private static JSONObject reply(String type) {
        JSONObject reply = new JSONObject();
        put(reply, "type", type);
        put(reply, "error_code", 0);
        return reply;
    }

    private static void error(JSONObject reply, int code, String message) {
        put(reply, "error_code", code);
        put(reply, "error_msg", message);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only finite values are put
        }
    }

    private int answer(final JSONObject reply, final PeppermintCallback cb) {
        replies.execute(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cb.run(reply);
                    }
                });
            }
        });
        return 0;
    }
}
