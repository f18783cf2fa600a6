/*
 * Sets up the game's session: it parses the JSON argument, stores the app and server settings, and
 * throws away the modules of any earlier call before building a new set. The InApp, HiveIAP and
 * promotion modules are initialized in that order, and the first failure ends the call. After that
 * the Sns hub initializes asynchronously, and its callback or the InApp licence check pops the
 * handler that was pushed under SocialInitialize. The returned error only reports whether that
 * synchronous chain succeeded, so the real result always arrives through the handler.
 */
package com.daldavel.module;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.manager.ModuleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Login state shared by the modules (C2SModule.social), and SocialInitialize, the game's first
 * call, which creates and initializes every module.
 */
public class C2SModuleSocial {

	/**
	 * Initted is set only by the hub callback when the hub succeeded and no asynchronous licence
	 * check took over; any other outcome leaves None.
	 */
	public enum C2SModuleSocialInitStatus {
		None,
		Initted,
	}

	/** Signed-in vid; null while nobody is signed in. */
	public String vid = null;
	public String uid = null;
	/** The device is authorized on the login center. */
	public boolean isAuthorized = false;
	/** "guest", "platform", "authorized" or "" from the stored sessions. */
	public String autoLoginType = null;
	public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;

	/** Modules made by the last SocialInitialize; a new one takes them out of the lifecycle. */
	private static final List<C2SModule> createdModules = new ArrayList<C2SModule>();

	/**
	 * Same as the two-argument form with no handler.
	 */
	public static C2SModuleError Initialize(String jsonArg) {
		return Initialize(jsonArg, null);
	}

	/**
	 * A null or empty string counts as an empty argument; text that is not JSON returns
	 * InvalidJsonFormat and nothing runs.
	 */
	public static C2SModuleError Initialize(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			// Any exception from parsing becomes InvalidJsonFormat carrying the exception's
			// message, before any setting or module is touched.
			arg = C2SModuleSns.parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Initialize(arg, handler);
	}

	public static C2SModuleError Initialize(C2SModuleArgument arg) {
		return Initialize(arg, null);
	}

	/**
	 * Needs the host activity (C2SModule.weakActivity). Reads "appId", "serverState" (live,
	 * staging or sandbox), "language" and "showLog", then each module's own keys. A module's
	 * initialize error is returned at once and the handler is not called. Otherwise the handler
	 * gets {isAuthorized, did, autoLoginType} when the Sns hub has initialized, or the InApp licence result
	 * (billing target 11).
	 */
	public static C2SModuleError Initialize(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		// A missing argument behaves as an empty one, so each key read below gets the argument's
		// default for a missing key.
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		handler = C2SModuleSns.defaultHandler(handler, C2SModuleApi.SocialInitialize);
		C2SModuleAppInfo.getInstance().setAppId(arg.getString("appId"));
		// serverStateOf falls back to live, so a missing or misspelled "serverState" silently
		// selects the live server.
		ModuleManager.getInstance().setServerState(serverStateOf(arg.getString("serverState")));
		ModuleManager.getInstance().setLanguage(arg.getString("language"));

		// The lock stops two SocialInitialize calls from interleaving, so one call's modules can't
		// be cleared or unregistered halfway through another call's setup.
		synchronized (createdModules) {
			for (C2SModule module : createdModules) {
				C2SModule.unregister(module);
			}
			createdModules.clear();

			C2SModule.social = new C2SModuleSocial();
			C2SModuleSns hub = new C2SModuleSnsHub();
			hub.isShowLog = arg.getBoolean("showLog");
			// Tracking is not added to createdModules, so a later SocialInitialize does not
			// unregister it but simply replaces the reference.
			C2SModule.tracking = new C2SModuleTracking();
			C2SModule.inapp = new C2SModuleInapp();
			C2SModuleHiveIAP hiveIAP = new C2SModuleHiveIAP();
			C2SModule.promotion = new C2SModulePromotion();
			C2SModule.engagement = new C2SModuleEngagement();
			createdModules.add(hub);
			createdModules.add(C2SModule.inapp);
			createdModules.add(hiveIAP);
			createdModules.add(C2SModule.promotion);
			createdModules.add(C2SModule.engagement);

			// Pushed first: the InApp licence check (target 11) pops it from inside initialize.
			final C2SModuleCompletionHandler initHandler = handler;
			C2SModule.completionHandlerList.Push(C2SModuleApi.SocialInitialize, initHandler);

			// Each step runs only if the earlier ones succeeded, so a promotion error means InApp
			// and HiveIAP have already initialized.
			C2SModuleError error = C2SModule.inapp.initialize(arg);
			if (C2SModuleSns.isSuccess(error)) {
				error = hiveIAP.initialize(arg);
			}
			if (C2SModuleSns.isSuccess(error)) {
				error = C2SModule.promotion.initialize(arg);
			}
			// The pushed handler is removed on failure so that no later Pop can call it for a call
			// that has already returned an error.
			if (!C2SModuleSns.isSuccess(error)) {
				C2SModule.completionHandlerList.Remove(C2SModuleApi.SocialInitialize, initHandler);
				return error;
			}

			// These instances are captured now so the callback reports into this call's social
			// object even if a later SocialInitialize replaces C2SModule.social.
			final C2SModuleInapp inapp = C2SModule.inapp;
			final C2SModuleSocial social = C2SModule.social;
			hub.Initialize(arg, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
				@Override
				public void onComplete(C2SModuleError error) {
					// With the licence check, its callback has already completed SocialInitialize.
					if (inapp.asyncInitialize) {
						return;
					}
					boolean ok = C2SModuleSns.isSuccess(error);
					// A failed hub leaves the status at None, but the handler is still popped with
					// the hub's error.
					social.initStatus = ok ? C2SModuleSocialInitStatus.Initted : C2SModuleSocialInitStatus.None;
					C2SModuleArgument result = new C2SModuleArgument();
					result.put("isAuthorized", social.isAuthorized);
					result.put("did", ActiveUser.getDID());
					result.put("autoLoginType", social.autoLoginType);
					// The error is passed as null on success, which is what marks the result as
					// successful for the popped handler.
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, result, ok ? null : error);
				}
			});
		}
		return new C2SModuleError();
	}

	/**
	 * "staging" and "sandbox"; anything else is live.
	 */
	private static ModuleManager.SERVER_STATE serverStateOf(String serverState) {
		// The match ignores case and a null input falls through, so "Sandbox" gives SANDBOX_SERVER
		// and null gives LIVE_SERVER.
		if ("staging".equalsIgnoreCase(serverState)) {
			return ModuleManager.SERVER_STATE.STAGING_SERVER;
		}
		if ("sandbox".equalsIgnoreCase(serverState)) {
			return ModuleManager.SERVER_STATE.SANDBOX_SERVER;
		}
		return ModuleManager.SERVER_STATE.LIVE_SERVER;
	}
}
