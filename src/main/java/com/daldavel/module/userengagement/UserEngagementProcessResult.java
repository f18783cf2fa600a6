/*
 * Outcome of reading a scheme into a UserEngagementEvent; only OK comes with a JSON event.
 */
package com.daldavel.module.userengagement;

public enum UserEngagementProcessResult
{
	UserEngagementProcessResultOK,
	/** The string has no scheme or no host, e.g. "stage?id=3" or "mailto:a". */
	UserEngagementProcessResultInvalidScheme,
	/**
	 * Set when building the event's JSONObject throws JSONException.
	 */
	UserEngagementProcessResultInvalidJsonFormat,
}
