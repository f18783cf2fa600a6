/*
 * Carries out engagement events for the game. The listener field turns each hive event into an
 * InterworkDelegate result at once. engagementAction reads only the first event and forwards its
 * path and query to the game as a move, or reports FailOperation when there is no path.
 */
package com.daldavel.module.engagement;

import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.manager.ModuleEngagement;

/**
 * Carries out what engagement events ask of the game: a `game` event's move (ProcessScheme with
 * autoMoveTarget) and the `hive` events, which are reported to the game under InterworkDelegate.
 */
public class C2SModuleEngagementManager {

	/**
	 * Takes the `hive` events of ProcessScheme and GetEvents.
	 */
	public interface OnProcessHiveEngagement {
		/**
		 * Reports the hive events still waiting.
		 */
		void onProcessHiveEngagement();

		/**
		 * eventsJson is {"events":[{"index":0,"event":{..}}]}; from is the ProcessScheme caller's
		 * "from", null for events found by GetEvents.
		 */
		void onProcessHiveEngagement(String from, String eventsJson);
	}

	/**
	 * The manager's OnProcessHiveEngagement, given to C2SModuleEngagement.setHiveEngagementListener
	 * (a class can't implement an interface nested in itself). Each hive event reaches the game as
	 * InterworkDelegate {"events":[..], "from":..} with Success as it arrives.
	 */
	public final OnProcessHiveEngagement hiveEngagementListener = new OnProcessHiveEngagement() {
		/**
		 * Nothing waits: each event is reported as it arrives.
		 */
		@Override
		public void onProcessHiveEngagement() {
		}

		// The events JSON is used as the argument itself, with "from" added next to "events" only
		// when a caller supplied one.
		@Override
		public void onProcessHiveEngagement(String from, String eventsJson) {
			C2SModuleArgument arg = new C2SModuleArgument(eventsJson);
			if (from != null) {
				arg.putData("from", from);
			}
			// Always reported with a fresh success error, since nothing here can fail.
			C2SModule.delegate.C2SModuleResult(C2SModuleApi.InterworkDelegate, arg, new C2SModuleError());
		}
	};

	/**
	 * Moves the game to the first event's target: {"target": path without its leading "/",
	 * "query": {..}} goes to the game through C2SModuleEngagement.sendDelegate, then handler gets
	 * arg with Success. With no target, handler gets arg with FailOperation and nothing is sent.
	 */
	public void engagementAction(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		// Only the first element of "events" is used, so the argument must hold at least one event
		// with an "event" object.
		C2SModuleArgument first = (C2SModuleArgument) ((Object[]) arg.getObject("events"))[0];
		C2SModuleArgument event = (C2SModuleArgument) first.getObject("event");

		String target = event.getString("path");
		// At most one leading slash is removed, so "/shop/item" becomes "shop/item" and "//x"
		// becomes "/x".
		if (target.startsWith("/")) {
			target = target.substring(1);
		}
		// A path of just "/" becomes empty here, so it fails the same way as an empty path.
		if (TextUtils.isEmpty(target)) {
			handler.onComplete(arg, new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
			return;
		}

		C2SModuleArgument move = new C2SModuleArgument();
		move.putData("target", target);
		// The query object is passed on as it is, including null when the event has none.
		move.putData("query", event.getObject("query"));
		C2SModuleEngagement.sendDelegate(move, new C2SModuleError());

		// The caller's handler gets back the argument it passed in, not the move that was sent.
		handler.onComplete(arg, new C2SModuleError());
	}
}
