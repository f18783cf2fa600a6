/*
 * Keeps the base context handed to the application in a static field, so code with no activity can
 * still reach a Context through getContext.
 */
package com.daldavel.appinfo;

import android.app.Application;
import android.content.Context;

/**
 * Application base that keeps the application context for code that has no activity at hand.
 */
public class ApplicationContextProvider extends Application {

	private static Context context = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		context = base;
	}

	/**
	 * Null until the application is attached.
	 */
	public static Context getContext() {
		return context;
	}
}
