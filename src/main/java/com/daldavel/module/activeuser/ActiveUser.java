package com.daldavel.module.activeuser;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.daldavel.appinfo.ApplicationContextProvider;
import com.daldavel.module.C2SModule;

import java.util.UUID;

/**
 * The device id ("did") sent with every request: the device's ANDROID_ID, else a random id made
 * once and kept in the application's preferences (read on each call, so it lives as long as they
 * do).
 */
public class ActiveUser {

	private static final String PREFS = "com.daldavel.module.activeuser";
	private static final String KEY_DID = "did";

	/** Made while no context was at hand; stored once one is. */
	private static String unsavedDid = null;

	private ActiveUser() {
	}

	public static synchronized String getDID() {
		Context context = ApplicationContextProvider.getContext();
		if (context == null && C2SModule.weakActivity != null) {
			context = C2SModule.weakActivity.get();
		}
		if (context == null) {
			if (unsavedDid == null) {
				unsavedDid = UUID.randomUUID().toString();
			}
			return unsavedDid;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && !androidId.isEmpty()) {
			return androidId;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = pref.getString(KEY_DID, null);
		if (stored == null) {
			stored = (unsavedDid != null) ? unsavedDid : UUID.randomUUID().toString();
			pref.edit().putString(KEY_DID, stored).commit();
		}
		return stored;
	}
}
