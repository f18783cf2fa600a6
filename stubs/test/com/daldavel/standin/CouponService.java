// Stand-in for the coupon server (the `/ci/coupon_page/version2/submit` page that
// UserEngagementCoupon posts to). StandInServer registers it; it keeps its coupons in memory.
package com.daldavel.standin;

import com.daldavel.module.userengagement.UserEngagementCouponResult;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Takes the form POST (coupon, lang, platform, h = uid, k = vid, appid, did, etc, dummy) and
 * answers {"code":"<UserEngagementCouponResult code>","msg":..}. Each coupon may be used once per
 * vid; no k means no account.
 */
public class CouponService implements HttpHandler {

	/** coupon id -> what it gives */
	private static final Map<String, String> coupons = new HashMap<String, String>();
	/** "couponId vid" of every use */
	private static final Set<String> used = new HashSet<String>();

	static {
		addCoupon("WELCOME2024", "100 gems");
		addCoupon("CRUSHGIFT", "5 lives");
		addCoupon("BOOSTER3", "3 boosters");
	}

	public static synchronized void addCoupon(String couponId, String reward) {
		coupons.put(couponId, reward);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange.getRequestBody());
		JsonObject answer = consume(form.get("coupon"), form.get("k"));
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static synchronized JsonObject consume(String couponId, String vid) {
		UserEngagementCouponResult result;
		String msg;
		// A client without a login sends k=null (Uri.Builder writes a null value as "null").
		if (vid == null || vid.isEmpty() || vid.equals("null")) {
			result = UserEngagementCouponResult.UserEngagementCouponResultNeedLogin;
			msg = "Log in to use a coupon.";
		} else if (couponId == null || !coupons.containsKey(couponId)) {
			result = UserEngagementCouponResult.UserEngagementCouponResultInvalidCoupon;
			msg = "Coupon " + couponId + " does not exist.";
		} else if (!used.add(couponId + " " + vid)) {
			result = UserEngagementCouponResult.UserEngagementCouponResultAlreadyUsed;
			msg = "Coupon " + couponId + " was already used by this account.";
		} else {
			result = UserEngagementCouponResult.UserEngagementCouponResultSuccess;
			msg = "Coupon " + couponId + " used: " + coupons.get(couponId) + ".";
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("code", String.valueOf(result.toInteger()));
		answer.addProperty("msg", msg);
		return answer;
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
