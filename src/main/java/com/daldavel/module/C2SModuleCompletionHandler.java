/*
 * Callback contract for the asynchronous result of one module call.
 */
package com.daldavel.module;

/**
 * Receives the result of one module API call. A null or Success error means the call worked.
 */
public interface C2SModuleCompletionHandler {
	void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
