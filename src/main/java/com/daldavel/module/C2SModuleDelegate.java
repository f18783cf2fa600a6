/*
 * Fallback listener; C2SModuleSns.defaultHandler forwards to it when a call has no handler.
 */
package com.daldavel.module;

/**
 * The game's listener. Every API called without a handler reports here, with the API it belongs
 * to, the result argument (or null) and the error (null or Success on success).
 */
public interface C2SModuleDelegate {
	void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
}
