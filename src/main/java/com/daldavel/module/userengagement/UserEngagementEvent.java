/*
 * Reads one scheme string with Android's Uri into a JSON event, which the constructor builds once.
 * The parse outcome is kept as a UserEngagementProcessResult. Callers check getUEPR() first and
 * read getJSON() only when it is OK, because every failure path leaves the JSON null.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One engagement scheme, e.g. crush://game/stage?id=3, read into the event JSON
 * {"scheme":"crush","host":"game","path":"/stage","query":{"id":"3"}}. The query holds each
 * parameter once (its first value); path is "" when the scheme has none.
 */
public class UserEngagementEvent
{
	private JSONObject json = null;
	private UserEngagementProcessResult uepr;

	public UserEngagementEvent(Activity activity, String scheme)
	{
		// Uri.parse does not reject malformed input, so a missing scheme or host has to be
		// detected by the check that follows.
		Uri uri = Uri.parse(scheme);
		// A string like "no scheme" parses with no scheme, so the constructor returns here with
		// the result set and json left null.
		if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost()))
		{
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidScheme;
			return;
		}

		try
		{
			JSONObject query = new JSONObject();
			// Parameter names come back distinct, and getQueryParameter returns the first value,
			// so "?a=1&a=2" yields {"a":"1"}.
			for (String name : uri.getQueryParameterNames())
				query.put(name, uri.getQueryParameter(name));

			JSONObject event = new JSONObject();
			event.put("scheme", uri.getScheme());
			event.put("host", uri.getHost());
			event.put("path", uri.getPath());
			event.put("query", query);
			// json is assigned only after every put has succeeded, so a JSONException part-way
			// through never leaves a half-built event visible.
			json = event;
			uepr = UserEngagementProcessResult.UserEngagementProcessResultOK;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// The exception is printed and turned into a result, so the constructor itself never
			// throws for JSON errors.
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat;
		}
	}

	/**
	 * Null unless getUEPR() is OK.
	 */
	public JSONObject getJSON()
	{
		return json;
	}

	public UserEngagementProcessResult getUEPR()
	{
		return uepr;
	}
}
