/*
 * Holds process-wide settings in a single eagerly created instance. Access is synchronized on that
 * instance, both in its methods and in getDatas, so callers on any thread see SocialInitialize's
 * latest values.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.util.Locale;

/**
 * Settings the game gives in SocialInitialize ("serverState", "language") that modules outside
 * com.daldavel.module read.
 */
public class ModuleManager {

	public enum SERVER_STATE {
		LIVE_SERVER,
		STAGING_SERVER,
		SANDBOX_SERVER,
	}

	/**
	 * Language and country for texts and requests.
	 */
	public static class Datas {
		private final String language;
		private final String country;

		Datas(String language, String country) {
			this.language = language;
			this.country = country;
		}

		public String getLanguage() {
			return language;
		}

		public String getCountry() {
			return country;
		}
	}

	/**
	 * Created at class load, so getInstance never returns null and needs no locking.
	 */
	private static final ModuleManager instance = new ModuleManager();

	/**
	 * Live until SocialInitialize sets it.
	 */
	private SERVER_STATE serverState = SERVER_STATE.LIVE_SERVER;
	private String language = null;

	private ModuleManager() {
	}

	public static ModuleManager getInstance() {
		return instance;
	}

	/**
	 * Synchronized on the instance, like the setters and the block in getDatas.
	 */
	public synchronized SERVER_STATE getServerState() {
		return serverState;
	}

	/**
	 * Called by SocialInitialize.
	 */
	public synchronized void setServerState(SERVER_STATE serverState) {
		this.serverState = serverState;
	}

	/**
	 * Called by SocialInitialize; null falls back to the device's language.
	 */
	public synchronized void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * The configured language (else the context's locale language) and the locale's country.
	 */
	public static Datas getDatas(Context context) {
		// The locale is read on every call, so a device language change is picked up unless a
		// language was configured.
		Locale locale = context.getResources().getConfiguration().locale;
		String language;
		// Only the field read is locked; the locale lookup runs outside the lock.
		synchronized (instance) {
			language = instance.language;
		}
		if (language == null) {
			language = locale.getLanguage();
		}
		// The country always comes from the locale, even when the language was configured.
		return new Datas(language, locale.getCountry());
	}
}
