/*
 * Helpers that tests use in a fixed order. startApp() comes first; config() supplies the
 * SocialInitialize argument; then waitFor(), idle() or Recorder.await() pump the UI looper until
 * results from worker threads arrive. find() walks a view tree depth-first to locate widgets to
 * check or click. Recorder collects handler and delegate results in one synchronized list that
 * await() reads in arrival order.
 */
package com.daldavel;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleDelegate;
import com.daldavel.module.C2SModuleError;
import com.daldavel.standin.StandInServer;
import com.rentevo.crush.android.google.global.normal.UnityPlayerNativeActivity;
import com.rentevo.crush.android.google.global.normal.UnityPlayerProxyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * What tests and the start example share: starting the app, the game's config, and waiting for
 * results that worker threads post to the UI looper.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Starts the stand-in server, then the launcher and the Unity native activity (which sets
	 * C2SModule.weakActivity), both resumed. As in a new process, no handler of an earlier run
	 * waits (Robolectric keeps statics from test to test).
	 */
	public static UnityPlayerNativeActivity startApp() {
		StandInServer.start();
		C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
		Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup();
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	/** A SocialInitialize argument: the game's config. */
	public static C2SModuleArgument config() {
		return new C2SModuleArgument("{\"appId\":\"com.rentevo.crush.android.google.global.normal\","
				+ "\"serverState\":\"sandbox\",\"language\":\"en\",\"showLog\":false,\"useStaging\":false,"
				+ "\"target\":15,\"pidList\":[\"gem_100\",\"gem_500\"]}");
	}

	/** Runs the UI looper (its clock following real time) until done, at most 10 s. */
	public static void waitFor(BooleanSupplier done) {
		// Returns silently when the 10 s deadline passes. Callers must check their condition
		// again, as Recorder.await() does when it returns null.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
		}
	}

	/** Runs what is due on the UI looper, lets its clock and worker threads move on 20 ms. */
	public static void idle() {
		// idleMainLooper advances the looper clock by 20 ms and runs the tasks now due. The real
		// sleep then gives worker threads the same 20 ms. This keeps delayed posts roughly in step
		// with wall-clock work.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The first view under root of type whose text (when text is not null) is text; null if none. */
	public static <T extends View> T find(View root, Class<T> type, String text) {
		// The root is tested before its children (pre-order). When text is given, the cast assumes
		// type is TextView or a subclass; another type would throw ClassCastException. With text
		// null, any View type works.
		if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText())))) {
			return type.cast(root);
		}
		// The loop re-checks instanceof ViewGroup on every pass, so a leaf view skips it and falls
		// through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** One result: api is null for a handler's result. */
	public static class Result {
		public final C2SModuleApi api;
		public final C2SModuleArgument arg;
		public final C2SModuleError error;

		Result(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
			this.api = api;
			this.arg = arg;
			this.error = error;
		}
	}

	/** Records every handler and delegate result, from any thread. */
	public static class Recorder implements C2SModuleCompletionHandler, C2SModuleDelegate {
		/**
		 * The list is synchronized because handlers and delegates add to it from other threads.
		 * Iterating it still needs the list's own lock, as BillingTest.find takes.
		 */
		public final List<Result> results = Collections.synchronizedList(new ArrayList<Result>());
		/**
		 * Index of the next result await() returns; entries are kept in the list, and only this
		 * index moves.
		 */
		private int taken;

		@Override
		public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
			results.add(new Result(null, arg, error));
		}

		@Override
		public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
			results.add(new Result(api, arg, error));
		}

		/** The next result not yet taken; null when none came within 10 s. */
		public Result await() {
			waitFor(() -> results.size() > taken);
			// taken advances only when a result exists, so an await() that times out does not skip
			// a result that arrives later.
			return results.size() > taken ? results.get(taken++) : null;
		}
	}
}
