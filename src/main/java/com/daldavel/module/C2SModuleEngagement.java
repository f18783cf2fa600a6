/*
 * Exposes static entry points that a game calls to process engagement schemes, fetch received
 * events and consume coupons. Each entry point takes either a JSON string or a parsed
 * C2SModuleArgument, plus an optional completion handler. Input is validated synchronously and a
 * C2SModuleError is returned at once, while the later result is delivered by pushing the handler
 * onto C2SModule.completionHandlerList under an API key and popping it on the UI thread. Schemes
 * that arrive before the single instance is constructed wait in two parallel queues, and the
 * constructor replays them. Events whose host is "hive" go to engagementListener instead of the
 * game.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.engagement.C2SModuleEngagementManager;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.userengagement.UserEngagement;
import com.daldavel.module.userengagement.UserEngagementCoupon;
import com.daldavel.module.userengagement.UserEngagementCouponCB;
import com.daldavel.module.userengagement.UserEngagementCouponPlatformType;
import com.daldavel.module.userengagement.UserEngagementCouponResult;
import com.daldavel.module.userengagement.UserEngagementEventCB;
import com.daldavel.module.userengagement.UserEngagementNetwork;
import com.daldavel.module.userengagement.UserEngagementProcessResult;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides interface to make various event campaign.
 */

public class C2SModuleEngagement extends C2SModule {

	private static Logger	logger					= LoggerGroup.createLogger("ModuleManager");

	/**
	 * Parallel queues: the n-th scheme belongs to the n-th handler, so both must be filled
	 * together through storeSchemeAndHandler.
	 */
	private static Queue<C2SModuleArgument> schemesToBeProcessed		= new LinkedList<C2SModuleArgument>();
	private static Queue<C2SModuleCompletionHandler> handlersToBeProcessed	= new LinkedList<C2SModuleCompletionHandler>();
	/**
	 * Set by the constructor; while it is null, ProcessScheme queues work instead of running it.
	 */
	private static C2SModuleEngagement instance = null; //Singleton

	public static UserEngagement				libEngagement			= null;
	public static C2SModuleEngagementManager	engagementManager		= null;

	/**
	 * Receives "hive"-hosted events from ProcessScheme and GetEvents; it stays null until the
	 * constructor registers the manager's listener, so those paths rely on construction having
	 * happened.
	 */
	static C2SModuleEngagementManager.OnProcessHiveEngagement engagementListener = null;

	private static void storeSchemeAndHandler(C2SModuleArgument scheme, C2SModuleCompletionHandler handler) {
		schemesToBeProcessed.add(scheme);
		handlersToBeProcessed.add(handler);
	}

	/**
	 * Replays queued schemes in arrival order, pairing each with its handler; the loop stops when
	 * either queue runs out. It runs after instance is set, so the replayed calls are processed
	 * rather than queued again.
	 */
	private void handleScheme()
	{
		Iterator<C2SModuleArgument> itrScheme = schemesToBeProcessed.iterator();
		Iterator<C2SModuleCompletionHandler> itrHandler = handlersToBeProcessed.iterator();
		while(itrScheme.hasNext() && itrHandler.hasNext())
		{
			ProcessScheme(itrScheme.next(), itrHandler.next());
		}
	}

	public static void setHiveEngagementListener(C2SModuleEngagementManager.OnProcessHiveEngagement callback){
		logger.d("[processHiveInterwork] setHiveEngagementListener");
		engagementListener = callback;
	}

	/**
	 * Shared parser for every String overload; the registered deserializer turns the JSON text
	 * into a C2SModuleArgument.
	 */
	public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();


	/**
	 * Order matters: instance must be set before handleScheme, and libEngagement and
	 * engagementListener must exist before replayed schemes use them. The UserEngagement is bound
	 * to the activity currently held by weakActivity.
	 */
	public C2SModuleEngagement() {
		instance = this;
		libEngagement = UserEngagement.getInstance(C2SModuleEngagement.weakActivity.get());
		engagementManager = new C2SModuleEngagementManager();
		setHiveEngagementListener(engagementManager.hiveEngagementListener);

		handleScheme();
	}

	/**
	 * The lifecycle hooks below take no action for this module.
	 */
	@Override
	public void onResumeInternal() {

	}

	@Override
	public void onPauseInternal() {

	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onStartInternal() {

	}

	@Override
	public void onStopInternal() {

	}

	@Override
	public void onRestartInternal() {

	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {

	}

	@Override
	public void onNewIntentInternal(Intent intent) {

	}

	@Override
	public void onDestroyInternal() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

	}

	/**
	 * process scheme for event campaign
	 */
	public static C2SModuleError ProcessScheme(String jsonArg) {
		// A null or empty string leaves arg null, which the main overload rejects with InvalidArg;
		// unparseable text returns InvalidJsonFormat without calling any handler, and results
		// otherwise go to the default delegate handler.
		C2SModuleArgument arg = null;
		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleEngagement.ProcessScheme(arg, null);
	}

	/**
	 * Same as the one-argument form but forwards the caller's handler; on a parse failure that
	 * handler is never called and only the returned error reports it.
	 */
	public static C2SModuleError ProcessScheme(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleEngagement.ProcessScheme(arg, handler);
	}

	public static C2SModuleError ProcessScheme(C2SModuleArgument arg) {
		return ProcessScheme(arg, null);
	}

	/**
	 * Validates the argument, then either queues it while the module is not yet constructed or
	 * hands the scheme to libEngagement. Early returns happen before the handler is pushed, so a
	 * rejected call leaves no entry in completionHandlerList. With "immediately" true the outcome
	 * reaches the handler through the event callback; otherwise processing is synchronous.
	 * Example: {"scheme":""} returns InvalidArg, and {"scheme":"x"} before construction returns
	 * Success and waits in the queue.
	 */
	public static C2SModuleError ProcessScheme(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		final String scheme, from;
		final boolean immediately;
		// Final alias so the anonymous callbacks below can capture the argument.
		final C2SModuleArgument argCopy = arg;

		// Without a caller handler, results go to the module delegate tagged
		// EngagementProcessScheme.
		if(handler == null)
		{
			handler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, arg, error);
				}
			};
		}

		if(arg == null)
		{
			return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
		}
		else
		{
			scheme		= arg.getString("scheme");
			immediately	= arg.getBoolean("immediately");
			from		= arg.getString("from");

			// A null or empty scheme is rejected alike.
			if(TextUtils.isEmpty(scheme)){
				return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
			}

			// not initialized yet: queue the scheme until the constructor runs
			if( instance == null ) {
				// Queued calls report Success now; their handler runs only once the constructor
				// replays them.
				storeSchemeAndHandler(arg, handler);
				return new C2SModuleError();
			}
		}

		// Every path after this point ends in a Pop for the same API key, posted to the UI thread.
		C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementProcessScheme, handler);

		if(immediately) {
			engagement.libEngagement.processEngagementScheme(scheme,
					new UserEngagementEventCB(){

						@Override
						public void onReceiveEvent(final String jsonData) {
							try {
								JSONObject jsonObj = new JSONObject(jsonData);
								JSONArray jsonArrayEvents = jsonObj.getJSONArray("events");
								// Only the first entry of "events" decides the route; a missing
								// key or an empty array throws JSONException and ends in the
								// FailOperation branch below.
								JSONObject jsonObjEventsSub = jsonArrayEvents.getJSONObject(0);
								jsonObjEventsSub = jsonObjEventsSub.getJSONObject("event");

								String host = jsonObjEventsSub.getString("host");
								// For "game" the raw callback JSON becomes the result; with
								// autoMoveTarget set, the manager acts on it first and the result
								// it passes back is popped instead.
								if (TextUtils.equals(host, "game")) {
									weakActivity.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											C2SModuleArgument delegateArg = new C2SModuleArgument(jsonData);
											if(argCopy.getBoolean("autoMoveTarget"))
											{
												engagement.engagementManager.engagementAction(delegateArg, new C2SModuleCompletionHandler() {
													@Override
													public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
														C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, arg, error);
													}
												});
											}
											else
											{
												C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, delegateArg, new C2SModuleError());
											}
										}
									});
								} else if (TextUtils.equals(host, "hive")) {
									// For "hive" the game's handler gets its own argument back
									// with Success, and the event JSON plus the caller's "from"
									// value go to engagementListener.
									weakActivity.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, argCopy, new C2SModuleError());
										}
									});

									engagementListener.onProcessHiveEngagement(from, jsonData);
								} else {
									// Any other host is reported as FailOperation.
									weakActivity.get().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, argCopy,
													new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
										}
									});
								}
							} catch(JSONException e) {
								e.printStackTrace();
								weakActivity.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, argCopy,
												new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
									}
								});
							}
						}

						@Override
						public void onFailedWithScheme(UserEngagementProcessResult result) {
							weakActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, argCopy,
											new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation));
								}
							});
						}
					});
			// Success here only means the scheme was handed off; the real outcome arrives through
			// the popped handler.
			return new C2SModuleError();
		} else {
			// Synchronous path: the handler is popped with Success and the original argument,
			// while the returned error carries the boolean outcome, FailOperation when it is
			// false.
			boolean result = engagement.libEngagement.processEngagementScheme(scheme);
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, argCopy, new C2SModuleError());
				}
			});


			if(result == true) {
				return new C2SModuleError();
			} else {
				return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation);
			}
		}
	}


	/**
	 * Parse failures here report the exception's own message rather than the fixed
	 * INVALID_JSON_FORMAT text.
	 */
	public static C2SModuleError GetEvents(String jsonArg) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return C2SModuleEngagement.GetEvents(arg, null);
	}

	public static C2SModuleError GetEvents(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return C2SModuleEngagement.GetEvents(arg, handler);
	}

	public static C2SModuleError GetEvents(C2SModuleArgument arg) {
		return C2SModuleEngagement.GetEvents(arg, null);
	}

	/**
	 * Unlike ProcessScheme, a null argument is replaced by an empty one instead of being rejected.
	 * The received events are fetched synchronously and then split on the UI thread: each "hive"
	 * event is sent alone to engagementListener, and the rest are renumbered and popped to the
	 * handler as {"events":[...]}. The method itself always returns Success.
	 */
	public static C2SModuleError GetEvents(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if(handler == null)
		{
			handler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.EngagementGetEvents, arg, error);
				}
			};
		}

		if(arg == null)
		{
			arg = new C2SModuleArgument();
		}

		final C2SModuleArgument argCopy = arg;

		C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementGetEvents, handler);
		final String events = engagement.libEngagement.getReceivedEvents();
		weakActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObjFrom = new JSONObject(events);
					JSONArray jsonArrayFrom = jsonObjFrom.getJSONArray("events");
					JSONObject jsonObjToGame = new JSONObject();
					JSONArray jsonArrayToGame = new JSONArray();
					int idxArrayForGame = 0;

					// hive events go to the listener one by one, the rest is returned to the game
					for(int i = 0; i < jsonArrayFrom.length(); i++) {
						JSONObject jsonObjFromSub	= jsonArrayFrom.getJSONObject(i);
						jsonObjFromSub				= jsonObjFromSub.getJSONObject("event");

						// Example: hosts [game, hive, game] give the listener one call whose
						// single event has index 0, and give the game an array with indices 0 and
						// 1 that leaves the hive event out.
						if(jsonObjFromSub.getString("host").equals("hive")) {
							JSONObject jsonObjToHiveSingle = new JSONObject();
							jsonObjToHiveSingle.put("index", 0);
							jsonObjToHiveSingle.put("event", jsonObjFromSub);

							JSONArray jsonArrayToHiveSingle = new JSONArray();
							jsonArrayToHiveSingle.put(jsonObjToHiveSingle);

							JSONObject jsonObjToHive = new JSONObject();
							jsonObjToHive.put("events", jsonArrayToHiveSingle);

							// No "from" value exists on this path, so null is passed.
							engagementListener.onProcessHiveEngagement(null, jsonObjToHive.toString());
						} else {
							JSONObject jsonObjToGameSingle = new JSONObject();
							jsonObjToGameSingle.put("index", idxArrayForGame++);
							jsonObjToGameSingle.put("event", jsonObjFromSub);
							jsonArrayToGame.put(jsonObjToGameSingle);
						}
					}

					jsonObjToGame.put("events", jsonArrayToGame);
					C2SModuleArgument delegateArg = new C2SModuleArgument(jsonObjToGame);
					C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementGetEvents, delegateArg, new C2SModuleError());
				} catch (JSONException e) {
					// On a parse error, listener calls already made are not undone; the handler
					// gets the incoming argument with InvalidJsonFormat.
					e.printStackTrace();
					C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementGetEvents, argCopy,
							new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat));
				}
			}
		});


		return new C2SModuleError();
	}

	public static C2SModuleError ConsumeCoupon(String jsonArg) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleEngagement.ConsumeCoupon(arg, null);
	}

	public static C2SModuleError ConsumeCoupon(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleEngagement.ConsumeCoupon(arg, handler);
	}

	public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg) {
		return ConsumeCoupon(arg, null);
	}

	/**
	 * Requires non-empty "couponId" and "language", while "additionalInfo" is optional; validation
	 * failures return InvalidArg before the handler is pushed. The coupon is built from the
	 * module's vid and uid, the active user's DID, the current server, a millisecond timestamp and
	 * the app package name. The returned error reflects whether consumeCoupon accepted the
	 * request.
	 */
	public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if(handler == null)
		{
			handler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.EngagementConsumeCoupon, arg, error);
				}
			};
		}

		if(arg == null)
		{
			return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
		}

		String couponId		= arg.getString("couponId");
		String language		= arg.getString("language");
		String addtionalInfo= arg.getString("additionalInfo");

		if(TextUtils.isEmpty(couponId) || TextUtils.isEmpty(language)) {
			return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(), C2SModuleError.Code.InvalidArg);
		}

		C2SModule.completionHandlerList.Push(C2SModuleApi.EngagementConsumeCoupon, handler);

		String did = ActiveUser.getDID();
		UserEngagementNetwork.UserEngagementServerType serverType = UserEngagementNetwork.UserEngagementServerType.Live;
		// Maps the module's server state to the coupon server; any state not listed keeps the Live
		// default.
		switch (ModuleManager.getInstance().getServerState()) {
			case LIVE_SERVER:
				serverType = UserEngagementNetwork.UserEngagementServerType.Live;
				break;
			case STAGING_SERVER:
				serverType = UserEngagementNetwork.UserEngagementServerType.Staging;
				break;
			case SANDBOX_SERVER:
				serverType = UserEngagementNetwork.UserEngagementServerType.Sandbox;
				break;
		}

		UserEngagementCouponPlatformType platformType = UserEngagementCouponPlatformType.UserEngagementCouponPlatformTypeK;
		String vid = social.vid;
		String uid = social.uid;
		// Milliseconds since the epoch, sent as decimal text.
		String timestamp = String.valueOf(System.currentTimeMillis());
		String packageName = C2SModuleEngagement.engagement.libEngagement.getActivity().getPackageName();


		UserEngagementCoupon coupon = new UserEngagementCoupon(platformType, serverType, couponId, language, vid, uid, did, addtionalInfo, timestamp, packageName);
		boolean resultConsumeCoupon = engagement.libEngagement.consumeCoupon(coupon, new UserEngagementCouponCB() {
			@Override
			public void onConsumeCouponCompleted(final UserEngagementCouponResult userEngagementCouponResult, final String message) {
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						// The coupon outcome travels in the argument's "code" and "message"; the
						// error passed with it is Success.
						delegateArg.putData("code", userEngagementCouponResult.toInteger());
						delegateArg.putData("message", message);
						C2SModule.completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon, delegateArg, new C2SModuleError());
					}
				});
			}
		});

		// Reports only whether the request was started; the result arrives later through the
		// popped handler.
		if(resultConsumeCoupon) {
			return new C2SModuleError();
		} else {
			return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation);
		}
	}

	/**
	 * Calls the listener's no-argument form; engagementListener must already have been set by the
	 * constructor.
	 */
	public static void tryToProcessHiveEngagement() {
		engagementListener.onProcessHiveEngagement();
	}

	/**
	 * Sends straight to the delegate under the ProcessScheme key, bypassing completionHandlerList.
	 */
	public static void sendDelegate(C2SModuleArgument arg, C2SModuleError error) {
		delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, arg, error);
	}
}
