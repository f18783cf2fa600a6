package com.daldavel.module.engagement;

import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.manager.ModuleEngagement;

import java.util.LinkedList;
import java.util.Queue;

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
		 * Reports the hive events still waiting (received while no delegate was set).
		 */
		void onProcessHiveEngagement();

		/**
		 * eventsJson is {"events":[{"index":0,"event":{..}}]}; from is the ProcessScheme caller's
		 * "from", null for events found by GetEvents.
		 */
		void onProcessHiveEngagement(String from, String eventsJson);
	}

	private final Queue<C2SModuleArgument> hiveEventsToBeProcessed = new LinkedList<C2SModuleArgument>();

	/**
	 * The manager's OnProcessHiveEngagement, given to C2SModuleEngagement.setHiveEngagementListener
	 * (a class can't implement an interface nested in itself). Each hive event reaches the game as
	 * InterworkDelegate {"events":[..], "from":..} with Success, in arrival order.
	 */
	public final OnProcessHiveEngagement hiveEngagementListener = new OnProcessHiveEngagement() {
		@Override
		public void onProcessHiveEngagement() {
			processHiveEngagement();
		}

		@Override
		public void onProcessHiveEngagement(String from, String eventsJson) {
			C2SModuleArgument arg = new C2SModuleArgument(eventsJson);
			if (from != null) {
				arg.putData("from", from);
			}
			synchronized (hiveEventsToBeProcessed) {
				hiveEventsToBeProcessed.add(arg);
			}
			processHiveEngagement();
		}
	};

	private void processHiveEngagement() {
		while (C2SModule.delegate != null) {
			C2SModuleArgument arg;
			synchronized (hiveEventsToBeProcessed) {
				arg = hiveEventsToBeProcessed.poll();
			}
			if (arg == null) {
				return;
			}
			C2SModule.delegate.C2SModuleResult(C2SModuleApi.InterworkDelegate, arg, new C2SModuleError());
		}
	}

	/**
	 * Moves the game to the first event's target: {"target": path without its leading "/",
	 * "query": {..}} goes to the game through C2SModuleEngagement.sendDelegate, then handler gets
	 * arg with Success. With no target, or no game (delegate) to tell, handler gets arg with
	 * FailOperation and nothing is sent.
	 */
	public void engagementAction(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument event = null;
		Object events = arg.getObject("events");
		if (events instanceof Object[] && ((Object[]) events).length > 0 && ((Object[]) events)[0] instanceof C2SModuleArgument) {
			Object first = ((C2SModuleArgument) ((Object[]) events)[0]).getObject("event");
			event = (first instanceof C2SModuleArgument) ? (C2SModuleArgument) first : null;
		}

		String target = (event == null) ? null : event.getString("path");
		if (target != null && target.startsWith("/")) {
			target = target.substring(1);
		}
		if (TextUtils.isEmpty(target) || C2SModule.delegate == null) {
			handler.onComplete(arg, new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
			return;
		}

		C2SModuleArgument move = new C2SModuleArgument();
		move.putData("target", target);
		Object query = event.getObject("query");
		move.putData("query", (query instanceof C2SModuleArgument) ? query : new C2SModuleArgument());
		C2SModuleEngagement.sendDelegate(move, new C2SModuleError());

		handler.onComplete(arg, new C2SModuleError());
	}
}
