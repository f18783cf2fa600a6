/*
 * Shared base of the modules: it keeps process-wide static state and passes the host activity's
 * lifecycle calls on to every module instance. Constructing any subclass registers it in a private
 * list. Each static lifecycle method takes a snapshot of that list and calls the matching abstract
 * hook on every module, in construction order. Calls that answer later park their handlers in
 * completionHandlerList, keyed by API, and the code that receives the result pops the oldest one.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of every module. Holds what the modules share (the host activity, the game's delegate, the
 * pending handlers and the live module instances) and passes the host activity's lifecycle calls
 * to every live module.
 */
public abstract class C2SModule {

	/** Set by the host activity in its constructor. */
	public static WeakReference<Activity>		weakActivity			= null;
	/** Set by the game; receives results of calls made without a handler. */
	public static C2SModuleDelegate				delegate				= null;
	/**
	 * One instance for the whole process, so every module shares the same queues.
	 */
	public static C2SModuleCompletionHandlerList	completionHandlerList	= new C2SModuleCompletionHandlerList();
	/**
	 * The registered adapter is what lets gson.fromJson turn text straight into a
	 * C2SModuleArgument, and C2SModuleSns.parse relies on it.
	 */
	public static Gson							gson					= new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();

	/** Set by SocialInitialize (C2SModuleSocial.Initialize). */
	public static C2SModuleSocial				social					= null;
	/**
	 * These stay null until something assigns them; nothing in this base sets them.
	 */
	public static C2SModuleEngagement			engagement				= null;
	public static C2SModuleInapp				inapp					= null;
	public static C2SModulePromotion			promotion				= null;
	public static C2SModuleTracking				tracking				= null;

	/** Every module constructed so far, in construction order. */
	private static final List<C2SModule>		modules					= new ArrayList<C2SModule>();

	/**
	 * Registration runs in the base constructor, before the subclass constructor's body, so every
	 * subclass instance joins the lifecycle calls without opting in.
	 */
	public C2SModule() {
		synchronized (modules) {
			modules.add(this);
		}
	}

	/**
	 * A copy, so a module created or dropped during a call does not disturb the loop.
	 */
	private static List<C2SModule> liveModules() {
		synchronized (modules) {
			// The copy is taken under the lock and the loop runs after the lock is released, so a
			// hook can construct or unregister a module without deadlock. A module unregistered
			// partway through a loop still gets the current call if it sits later in the snapshot.
			return new ArrayList<C2SModule>(modules);
		}
	}

	/**
	 * Takes a module out of the lifecycle fan-out (a SocialInitialize called again replaces the
	 * modules of the first one).
	 */
	static void unregister(C2SModule module) {
		synchronized (modules) {
			// remove matches by equals, which is identity unless a module overrides it. Removing a
			// module that is not in the list does nothing.
			modules.remove(module);
		}
	}

	// Activity lifecycle, called by the host activity

	public static void onResume() {
		// Hooks run on the caller's thread, one after another. An exception from one hook ends the
		// loop, and the modules after it miss that call.
		for (C2SModule module : liveModules()) {
			module.onResumeInternal();
		}
	}

	public static void onPause() {
		for (C2SModule module : liveModules()) {
			module.onPauseInternal();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (C2SModule module : liveModules()) {
			module.onActivityResultInternal(requestCode, resultCode, data);
		}
	}

	public static void onStart() {
		for (C2SModule module : liveModules()) {
			module.onStartInternal();
		}
	}

	public static void onStop() {
		for (C2SModule module : liveModules()) {
			module.onStopInternal();
		}
	}

	public static void onRestart() {
		for (C2SModule module : liveModules()) {
			module.onRestartInternal();
		}
	}

	public static void onWindowFocusChanged(boolean hasFocus) {
		for (C2SModule module : liveModules()) {
			module.onWindowFocusChangedInternal(hasFocus);
		}
	}

	public static void onNewIntent(Intent intent) {
		for (C2SModule module : liveModules()) {
			module.onNewIntentInternal(intent);
		}
	}

	public static void onDestroy() {
		for (C2SModule module : liveModules()) {
			module.onDestroyInternal();
		}
	}

	/**
	 * Argument order as the host passes it; each module gets the framework's order.
	 */
	public static void onRequestPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
		for (C2SModule module : liveModules()) {
			module.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public abstract void onResumeInternal();

	public abstract void onPauseInternal();

	public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);

	public abstract void onStartInternal();

	public abstract void onStopInternal();

	public abstract void onRestartInternal();

	public abstract void onWindowFocusChangedInternal(boolean hasFocus);

	public abstract void onNewIntentInternal(Intent intent);

	public abstract void onDestroyInternal();

	public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	/**
	 * Handlers waiting for an asynchronous result, one FIFO queue per API. Safe to use from any
	 * thread; a handler runs on the thread that pops it.
	 */
	public static class C2SModuleCompletionHandlerList {

		private final Map<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>> queues = new HashMap<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>>();

		public void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
			// The queue for an API is created on its first push and kept afterwards, even when it
			// becomes empty.
			synchronized (queues) {
				LinkedList<C2SModuleCompletionHandler> queue = queues.get(api);
				if (queue == null) {
					queue = new LinkedList<C2SModuleCompletionHandler>();
					queues.put(api, queue);
				}
				queue.add(handler);
			}
		}

		/**
		 * Calls the oldest handler pushed for api; does nothing when none is waiting.
		 */
		public void Pop(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
			C2SModuleCompletionHandler handler;
			synchronized (queues) {
				LinkedList<C2SModuleCompletionHandler> queue = queues.get(api);
				if (queue == null || queue.isEmpty()) {
					return;
				}
				// poll takes from the head, so results pair with handlers in push order: push A,
				// then B, for one API, and the first Pop calls A.
				handler = queue.poll();
			}
			// The handler runs after the lock is released, so a slow handler does not block other
			// threads, and the handler can itself push a new handler.
			Run(handler, arg, error);
		}

		/**
		 * Drops handler from the queue of api without calling it (a call that fails before its
		 * request starts). True when it was queued.
		 */
		boolean Remove(C2SModuleApi api, C2SModuleCompletionHandler handler) {
			synchronized (queues) {
				LinkedList<C2SModuleCompletionHandler> queue = queues.get(api);
				// LinkedList.remove drops only the first equal entry; an anonymous handler equals
				// only itself.
				return queue != null && queue.remove(handler);
			}
		}

		/**
		 * Calls handler on the current thread; a null handler is skipped.
		 */
		public static void Run(C2SModuleCompletionHandler handler, C2SModuleArgument arg, C2SModuleError error) {
			if (handler != null) {
				handler.onComplete(arg, error);
			}
		}
	}
}
