/*
 * Declares the social module that implementations fill in, along with the static entries the game
 * calls. Each entry has four overloads that all end in the argument-and-handler form. Strings are
 * parsed with parse, a missing handler is replaced by defaultHandler, and the call goes to the
 * matching Internal method on the static sns. Login and Logout also wrap the handler, so a
 * successful result updates social.vid/uid and C2SModuleLoginUserInfo before the caller hears of
 * it.
 */
package com.daldavel.module;

import android.text.TextUtils;

import com.daldavel.module.C2SModuleError.Code;

import java.util.HashMap;

/**
 * Base of the social module (sign-in, session, user, friends, messages, posts, dialogs, saved
 * data) and the game's static entry to it. Each entry takes a JSON string or an argument, with or
 * without a handler: a string that is not JSON returns InvalidJsonFormat and nothing runs; a null
 * or empty string, or a null argument, counts as an empty argument; a call without a handler
 * reports to the delegate under the entry's C2SModuleApi value. The returned error is the
 * immediate one; the result arrives through the handler.
 */
public abstract class C2SModuleSns extends C2SModule {

	public static String TAG = "C2SModuleSns";

	/** The live social module, used by the static entries. */
	protected static C2SModuleSns sns = null;

	protected boolean isShowLog = false;
	/** Current login-center session token. */
	protected String sessionToken = null;
	protected String formalVid = null;
	/** The page TryAuthLogin got for a "select" login. */
	protected String selectUrl = null;
	protected String usedVid_userid = null;
	protected int newMessageCount = 0;
	protected int newFriendCount = 0;
	protected int newRequestCount = 0;
	/** vid -> uid and uid -> vid caches; both are used under the lock of vid2uid. */
	protected HashMap<String, String> vid2uid = new HashMap<String, String>();
	protected HashMap<String, String> uid2vid = new HashMap<String, String>();

	/**
	 * Result of Initialize.
	 */
	public interface C2SModuleSnsInitCompletionHandler {
		/**
		 * Initialize reports only an error, with no result argument.
		 */
		void onComplete(C2SModuleError error);
	}

	public C2SModuleSns() {
		// Each newly built social module replaces sns, so the static entries always reach the last
		// one constructed. The base constructor has already added it to the lifecycle calls.
		sns = this;
	}

	/**
	 * Reports exactly once to completionHandler.
	 */
	public abstract void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler);

	/**
	 * completionHandler is the loginHandler wrapper, so the sign-in bookkeeping happens only when
	 * the result is delivered through it.
	 */
	protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	/**
	 * completionHandler is the logoutHandler wrapper, so the sign-out bookkeeping happens only
	 * when the result is delivered through it.
	 */
	protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	/**
	 * Through the static entries, completionHandler is never null: it is either the caller's
	 * handler or a forwarder to the delegate.
	 */
	protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError ConnectInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	protected abstract C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	// API

	public static C2SModuleError Login(String jsonArg) {
		// A null handler sends the result to the delegate as SnsLogin.
		return Login(jsonArg, null);
	}

	public static C2SModuleError Login(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			// The parser's message becomes the error text. Nothing is queued and neither a handler
			// nor the delegate is called, so the returned error is the only report.
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		// parse returns null for empty text, and the argument overload turns that null into an
		// empty argument.
		return Login(arg, handler);
	}

	public static C2SModuleError Login(C2SModuleArgument arg) {
		return Login(arg, null);
	}

	/**
	 * Signs in: "type" guest, select, customSelect or a platform (hub auth). A successful result sets
	 * social.vid/uid and C2SModuleLoginUserInfo before the handler runs.
	 */
	public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		// The null argument is replaced rather than rejected, so implementations can read keys
		// without a null check; a missing key reads as null, false or 0.
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// Order matters: defaultHandler first supplies a non-null target, then loginHandler wraps
		// it, so the bookkeeping happens before either the caller's handler or the delegate sees
		// the result.
		return sns.LoginInternal(arg, loginHandler(defaultHandler(handler, C2SModuleApi.SnsLogin)));
	}

	public static C2SModuleError Logout(String jsonArg) {
		return Logout(jsonArg, null);
	}

	public static C2SModuleError Logout(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Logout(arg, handler);
	}

	public static C2SModuleError Logout(C2SModuleArgument arg) {
		return Logout(arg, null);
	}

	/**
	 * Signs out ("service" facebook only disconnects Facebook). A successful login-center logout
	 * clears social.vid/uid and C2SModuleLoginUserInfo before the handler runs.
	 */
	public static C2SModuleError Logout(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// logoutHandler reads "service" now, from the caller's argument rather than from the
		// result. The default handler sits inside the wrapper, so it still receives the result.
		return sns.LogoutInternal(arg, logoutHandler(arg, defaultHandler(handler, C2SModuleApi.SnsLogout)));
	}

	public static C2SModuleError Session(String jsonArg) {
		return Session(jsonArg, null);
	}

	public static C2SModuleError Session(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Session(arg, handler);
	}

	public static C2SModuleError Session(C2SModuleArgument arg) {
		return Session(arg, null);
	}
	public static C2SModuleError Session(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// Plain pass-through; a session result changes no shared login state here.
		return sns.SessionInternal(arg, defaultHandler(handler, C2SModuleApi.SnsSession));
	}

	public static C2SModuleError Unregister(String jsonArg) {
		return Unregister(jsonArg, null);
	}

	public static C2SModuleError Unregister(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Unregister(arg, handler);
	}

	public static C2SModuleError Unregister(C2SModuleArgument arg) {
		return Unregister(arg, null);
	}
	public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// Unlike Logout, this is not wrapped, so social.vid/uid and C2SModuleLoginUserInfo stay as
		// they were unless the implementation changes them.
		return sns.UnregisterInternal(arg, defaultHandler(handler, C2SModuleApi.SnsUnregister));
	}

	public static C2SModuleError User(String jsonArg) {
		return User(jsonArg, null);
	}

	public static C2SModuleError User(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return User(arg, handler);
	}

	public static C2SModuleError User(C2SModuleArgument arg) {
		return User(arg, null);
	}
	public static C2SModuleError User(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// Plain pass-through; the stored login is left untouched.
		return sns.UserInternal(arg, defaultHandler(handler, C2SModuleApi.SnsUser));
	}

	public static C2SModuleError Friends(String jsonArg) {
		return Friends(jsonArg, null);
	}

	public static C2SModuleError Friends(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Friends(arg, handler);
	}

	public static C2SModuleError Friends(C2SModuleArgument arg) {
		return Friends(arg, null);
	}
	public static C2SModuleError Friends(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// A handler-less call reports as SnsFriends.
		return sns.FriendsInternal(arg, defaultHandler(handler, C2SModuleApi.SnsFriends));
	}

	public static C2SModuleError Message(String jsonArg) {
		return Message(jsonArg, null);
	}

	public static C2SModuleError Message(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Message(arg, handler);
	}

	public static C2SModuleError Message(C2SModuleArgument arg) {
		return Message(arg, null);
	}
	public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// A handler-less call reports as SnsMessage.
		return sns.MessageInternal(arg, defaultHandler(handler, C2SModuleApi.SnsMessage));
	}

	public static C2SModuleError Post(String jsonArg) {
		return Post(jsonArg, null);
	}

	public static C2SModuleError Post(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Post(arg, handler);
	}

	public static C2SModuleError Post(C2SModuleArgument arg) {
		return Post(arg, null);
	}
	public static C2SModuleError Post(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// A handler-less call reports as SnsPost, the same value SaveData uses.
		return sns.PostInternal(arg, defaultHandler(handler, C2SModuleApi.SnsPost));
	}

	public static C2SModuleError Show(String jsonArg) {
		return Show(jsonArg, null);
	}

	public static C2SModuleError Show(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Show(arg, handler);
	}

	public static C2SModuleError Show(C2SModuleArgument arg) {
		return Show(arg, null);
	}
	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// A handler-less call reports as SnsShow.
		return sns.ShowInternal(arg, defaultHandler(handler, C2SModuleApi.SnsShow));
	}

	public static C2SModuleError Connect(String jsonArg) {
		return Connect(jsonArg, null);
	}

	public static C2SModuleError Connect(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return Connect(arg, handler);
	}

	public static C2SModuleError Connect(C2SModuleArgument arg) {
		return Connect(arg, null);
	}
	public static C2SModuleError Connect(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// A handler-less call reports as SnsConnect; the stored login is not updated here.
		return sns.ConnectInternal(arg, defaultHandler(handler, C2SModuleApi.SnsConnect));
	}

	public static C2SModuleError SaveData(String jsonArg) {
		return SaveData(jsonArg, null);
	}

	public static C2SModuleError SaveData(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return SaveData(arg, handler);
	}

	public static C2SModuleError SaveData(C2SModuleArgument arg) {
		return SaveData(arg, null);
	}

	/**
	 * C2SModuleApi has no value of its own for SaveData: a handler-less call reports as SnsPost (an
	 * upload, like Post).
	 */
	public static C2SModuleError SaveData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// Because SaveData shares SnsPost, the delegate cannot tell a SaveData result from a Post
		// result by api alone.
		return sns.SaveDataInternal(arg, defaultHandler(handler, C2SModuleApi.SnsPost));
	}

	public static C2SModuleError LoadData(String jsonArg) {
		return LoadData(jsonArg, null);
	}

	public static C2SModuleError LoadData(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return LoadData(arg, handler);
	}

	public static C2SModuleError LoadData(C2SModuleArgument arg) {
		return LoadData(arg, null);
	}

	/**
	 * C2SModuleApi has no value of its own for LoadData: a handler-less call reports as SnsUser (the
	 * user's stored data).
	 */
	public static C2SModuleError LoadData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// Because LoadData shares SnsUser, the delegate cannot tell a LoadData result from a User
		// result by api alone.
		return sns.LoadDataInternal(arg, defaultHandler(handler, C2SModuleApi.SnsUser));
	}

	public static C2SModuleError PGSLoginProc(String jsonArg) {
		return PGSLoginProc(jsonArg, null);
	}

	public static C2SModuleError PGSLoginProc(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg;
		try {
			arg = parse(jsonArg);
		} catch (Exception e) {
			return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
		}
		return PGSLoginProc(arg, handler);
	}

	public static C2SModuleError PGSLoginProc(C2SModuleArgument arg) {
		return PGSLoginProc(arg, null);
	}
	public static C2SModuleError PGSLoginProc(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		// A handler-less call reports as SnsPGSLoginProc. Its result is not wrapped, so it updates
		// no stored login here.
		return sns.PGSLoginProcInternal(arg, defaultHandler(handler, C2SModuleApi.SnsPGSLoginProc));
	}

	// helpers

	/**
	 * Null for a null or empty string; throws when the text is not a JSON object.
	 */
	/** Shared with SocialInitialize. */
	static C2SModuleArgument parse(String jsonArg) {
		if (jsonArg == null || jsonArg.isEmpty()) {
			return null;
		}
		// Runs C2SModuleArgumentDeserializer through the registered adapter. Valid JSON that is
		// not an object, such as [1,2] or 7, throws JsonParseException.
		return gson.fromJson(jsonArg, C2SModuleArgument.class);
	}

	static C2SModuleCompletionHandler defaultHandler(C2SModuleCompletionHandler handler, final C2SModuleApi api) {
		if (handler != null) {
			// A caller's handler is returned unchanged, so it alone receives the result and the
			// delegate does not.
			return handler;
		}
		return new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				// delegate is read when the result arrives, not when the call starts, so whichever
				// delegate is set at that moment receives it.
				delegate.C2SModuleResult(api, arg, error);
			}
		};
	}

	static boolean isSuccess(C2SModuleError error) {
		// Both null and Code.Success count as success; every other code is a failure.
		return error == null || error.getCode() == Code.Success;
	}

	/**
	 * A login result that carries a vid and a session token (guest, platform, select, customSelect;
	 * not the "select" question) signs the user in.
	 */
	private static C2SModuleCompletionHandler loginHandler(final C2SModuleCompletionHandler handler) {
		return new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				// An error or a null result skips the bookkeeping but still reaches handler.
				if (isSuccess(error) && arg != null) {
					String vid = arg.getString("vid");
					String token = arg.getString("sessionToken");
					// Both must be non-empty: a reply with vid "a" and an empty sessionToken
					// leaves the stored login unchanged.
					if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(token)) {
						// uid and uidSession may be absent, in which case they are stored as null,
						// while vid and the token are known to be non-empty.
						String uid = arg.getString("uid");
						// These writes happen on whatever thread delivers the result.
						social.vid = vid;
						social.uid = uid;
						C2SModuleLoginUserInfo.getInstance().set(vid, token, uid, arg.getString("uidSession"));
					}
				}
				// Called on every path, success or failure, with the same arg and error the
				// implementation gave.
				handler.onComplete(arg, error);
			}
		};
	}

	/**
	 * A Facebook logout only disconnects Facebook; any other successful logout signs the user out.
	 */
	private static C2SModuleCompletionHandler logoutHandler(C2SModuleArgument logoutArg, final C2SModuleCompletionHandler handler) {
		// The comparison is exact and case-sensitive: "Facebook" or a missing service counts as a
		// full sign-out.
		final boolean facebook = "facebook".equals(logoutArg.getString("service"));
		return new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				// A failed logout keeps the stored login, so the user stays signed in as far as
				// this code is concerned.
				if (!facebook && isSuccess(error)) {
					social.vid = null;
					social.uid = null;
					C2SModuleLoginUserInfo.getInstance().clear();
				}
				// Called on every path, after any clearing, with the implementation's arg and
				// error unchanged.
				handler.onComplete(arg, error);
			}
		};
	}
}
