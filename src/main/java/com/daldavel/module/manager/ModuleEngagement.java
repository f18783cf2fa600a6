/*
 * Fixed error texts of the engagement module, which are turned into strings when errors are built.
 */
package com.daldavel.module.manager;

/**
 * Texts of the engagement module's errors.
 */
public class ModuleEngagement {

	public enum ERROR_MESSAGE {
		INVALID_JSON_FORMAT("invalid json format"),
		INVALID_ARGUMENT("invalid argument"),
		FAILED_OPERATION("failed operation");

		private final String message;

		ERROR_MESSAGE(String message) {
			this.message = message;
		}

		/**
		 * Returns the text rather than the constant name, so FAILED_OPERATION.toString() gives
		 * "failed operation".
		 */
		@Override
		public String toString() {
			return message;
		}
	}
}
