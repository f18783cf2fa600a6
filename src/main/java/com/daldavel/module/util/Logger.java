/*
 * Writes debug messages to Android's log, using a fixed name as the tag. Its constructor is
 * package-private, so instances come from LoggerGroup.
 */
package com.daldavel.module.util;

import android.util.Log;

/**
 * Named debug log; the name is the log tag.
 */
public class Logger {

	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public void d(String msg) {
		Log.d(name, msg);
	}
}
