/*
 * Returns a device id, preferring the system ANDROID_ID. When that is null it reads a stored
 * random UUID, or creates and stores one.
 */
package com.daldavel.module.activeuser;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.daldavel.appinfo.ApplicationContextProvider;

import java.util.UUID;

/**
 * The device id ("did") sent with every request: the device's ANDROID_ID, else a random id made
 * once and kept in the application's preferences (read on each call, so it lives as long as they
 * do).
 */
public class ActiveUser {

	private static final String PREFS = "com.daldavel.module.activeuser";
	private static final String KEY_DID = "did";

	private ActiveUser() {
	}

	/**
	 * Synchronized so that two threads finding no stored id cannot each write a different UUID.
	 */
	public static synchronized String getDID() {
		Context context = ApplicationContextProvider.getContext();
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A non-null ANDROID_ID is returned without touching the preferences.
		if (androidId != null) {
			return androidId;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = pref.getString(KEY_DID, null);
		if (stored == null) {
			stored = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is returned and the next
			// call reads the same value.
			pref.edit().putString(KEY_DID, stored).commit();
		}
		return stored;
	}
}
