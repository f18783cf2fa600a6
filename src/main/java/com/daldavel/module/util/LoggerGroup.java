/*
 * Static factory for Logger with a private constructor; each call returns a new Logger, even when
 * given the same name.
 */
package com.daldavel.module.util;

/**
 * Makes named loggers.
 */
public class LoggerGroup {

	private LoggerGroup() {
	}

	public static Logger createLogger(String name) {
		return new Logger(name);
	}
}
