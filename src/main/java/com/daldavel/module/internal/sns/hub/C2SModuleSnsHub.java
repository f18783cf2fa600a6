/*
 * Carries out the social-network calls of C2SModuleSns through two channels. One is requests to
 * libPeppermint, whose JSON replies come back to FnHubCallbackWithJSON, FnHubFacebookCallback,
 * FnHubGoogleplusCallback or FnHubDialogCallback and are routed by the reply's "type" field. The
 * other is blocking login-center calls through C2SModuleNetwork, each run on a new thread. Login
 * state is shared through the activity's private preferences under six key constants, the
 * inherited sessionToken, and the vid2uid and uid2vid maps. Account login runs as a chain: auth
 * reply, then TryAuthLogin, then optionally a select step that ends in UpdateUser.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModule.C2SModuleCompletionHandlerList;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleNetwork.RequestNetworkCmd;
import com.daldavel.module.C2SModuleNetwork.ResponseGetuidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGetvidData;
import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLogoutData;
import com.daldavel.module.C2SModuleNetwork.ResponsePreloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseUpdateData;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each override here whose name ends in Internal and that returns a C2SModuleError answers at
 * once. An error with a message and Code means the call was refused or could not start. An empty
 * C2SModuleError() means the request started, and the real result reaches the completion handler
 * later. That result often arrives on a worker thread or from a library callback rather than on
 * the UI thread.
 */
public class C2SModuleSnsHub extends C2SModuleSns {
    /**
     * Preference key for the hub uid. It is written by the guest/create, guest/bind and auth
     * replies. TryAuthLogin, UpdateUser and the select paths read it. It is removed on auth
     * errors, on login-center errno 103, on block_action 2, when the select web view returns
     * nothing, and on logout.
     */
    private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";
    /**
     * Preference key for the hub session token. Only the "auth" reply writes it. TryAuthLogin and
     * UpdateUser send it as "token", and it is cleared together with LAST_HUB_UID in every wipe
     * path.
     */
    private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
    /**
     * Preference key for the account vid. It is written when TryAuthLogin or UpdateUser succeed
     * and removed by a successful guest login. While it holds a value, LoginInternal refuses guest
     * logins, and user, message, friends and logout payloads use it in place of the guest vid.
     */
    private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
    /**
     * Preference key for the account session key, stored next to LAST_AUTH_VID. Initialize reads
     * it to choose the "platform" autoLoginType. TryAuthLogin errno 10 removes only this key and
     * leaves the vid in place.
     */
    private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
    /**
     * Preference key for the guest vid. A successful guest login writes it. It is removed when an
     * account login or update succeeds and on logout. getGuestVidKey exposes the key name.
     */
    private static final String LAST_GUEST_VID = "adjlkefjlsdf";
    /**
     * Preference key for the guest session key. Guest login errno 10 removes it. At Initialize, a
     * stored value makes autoLoginType "guest", and this check wins over the account session.
     */
    private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";

    /**
     * Library handle that carries every hub, social, dialog and auth request in this class. It is
     * built once in the constructor; the activity callbacks below still check it for null before
     * forwarding.
     */
    private Peppermint libPeppermint = null;
    /**
     * Set while a login chain is running and cleared by whichever path ends that chain. Those
     * paths run on network threads, the UI thread or library callbacks, so the field is volatile:
     * a clear made on one thread is then seen by the next LoginInternal call on another.
     */
    private volatile boolean progressLogin = false;
    /**
     * Set by ShowInternal while a library dialog is open. FnHubDialogCallback clears it, and so
     * does a failed showDialog call, so only one dialog runs at a time.
     */
    private boolean progressShow = false;

    /**
     * The activity is taken from weakActivity at construction time, so it must already be set when
     * this module is created.
     */
    public C2SModuleSnsHub() {
        libPeppermint = new Peppermint(weakActivity.get());
    }

    /**
     * Starts the library for the chosen server and then decides whether the user counts as
     * authorized. A cached true flag finishes at once from stored sessions; otherwise a prelogin
     * call to the login center decides. Each outcome reaches the init handler through
     * runOnUiThread.
     */
    @Override
    public void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler) {
        final C2SModuleSnsInitCompletionHandler fCompletionHandler = completionHandler;
        String appid = C2SModuleAppInfo.getInstance().getAppId();
        boolean useStaging = arg.getBoolean("useStaging");

        // The sandbox server state wins over the staging flag. Example: server state
        // SANDBOX_SERVER with useStaging true gives 1, not 2. A non-sandbox state with useStaging
        // false gives 0.
        int serverState;
        if (ModuleManager.getInstance().getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
            serverState = 1;
        } else if (useStaging) {
            serverState = 2;
        } else {
            serverState = 0;
        }

        int ret = libPeppermint.initializeEx(appid, serverState);
        // Any nonzero result from initializeEx counts as failure. The code is shown in the message
        // and reported as FailInitialization; the prelogin step is never reached.
        if (ret != 0) {
            final int resRet = ret;
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    C2SModuleError error = new C2SModuleError("initialize error("+resRet+")", Code.FailInitialization);
                    fCompletionHandler.onComplete(error);
                }
            });
        } else {
            // The prelogin body holds only appid and the device id. It is built before the
            // cached-flag check, but only the network branch below sends it.
            final JSONObject sendData = new JSONObject();
            String prologin_appid = C2SModuleAppInfo.getInstance().getAppId();
            String prologin_did = ActiveUser.getDID();
            try {
                sendData.put("appid", prologin_appid);
                sendData.put("did", prologin_did);
            } catch (JSONException e) {
                e.printStackTrace();
                final C2SModuleError error = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", Code.FailConvertToJsonFormat);
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fCompletionHandler.onComplete(error);
                    }
                });
                return;
            }

            // Social Login Async
            final SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
            // This boolean caches the outcome of an earlier prelogin; it is written in the
            // prelogin success path below. When it is true, the network call is skipped and the
            // module completes from the stored session keys alone.
            final boolean isPrefAuthorized = pref.getBoolean("akfiekslfkeifjalgr", false);
            final String prefGuestSession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
            final String prefAuthSession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

            // The auto-login type is chosen in a fixed priority. A stored guest session gives
            // "guest", otherwise a stored account session gives "platform", otherwise the
            // authorized state decides. Example: with both sessions stored, the result is "guest".
            if (isPrefAuthorized) {
                social.isAuthorized = true;
                if (!TextUtils.isEmpty(prefGuestSession) ) {
                    social.autoLoginType = "guest";
                } else if (!TextUtils.isEmpty(prefAuthSession)) {
                    social.autoLoginType = "platform";
                } else {
                    // In this branch isAuthorized was set true just above, so the expression
                    // always yields "authorized" here.
                    social.autoLoginType = social.isAuthorized?"authorized":"";
                }
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fCompletionHandler.onComplete(new C2SModuleError());
                    }
                });
            } else {
                // processNetworkTask is called synchronously and its result is used on the next
                // line, so the prelogin runs on its own thread. Its outcome is posted back to the
                // UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        ResponsePreloginData responsePreLogin = (ResponsePreloginData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_preLogin, sendData);
                        // A null result means the login center gave no usable response, and it is
                        // reported as FailOperation.
                        if (responsePreLogin == null) {
                            final C2SModuleError error = new C2SModuleError("logincenter prelogin error(response nothing)", Code.FailOperation);
                            weakActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fCompletionHandler.onComplete(error);
                                }
                            });
                        } else {
                            switch (responsePreLogin.errno) {
                                case 0:
                                    String vid_social = responsePreLogin.vid;
                                    String vid_authentication = responsePreLogin.platform;
                                    String uid = responsePreLogin.uid;
                                    // The user counts as authorized only when the social vid, the
                                    // platform value and the uid are all non-empty. Example: vid
                                    // and platform present but uid empty gives false.
                                    social.isAuthorized = TextUtils.isEmpty(vid_social) || TextUtils.isEmpty(vid_authentication) || TextUtils.isEmpty(uid) ? false : true;

                                    SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                                    String prefGuestSession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
                                    String prefAuthSession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);

                                    // The result is cached with commit, even when it is false. A
                                    // false flag means the next Initialize calls prelogin again;
                                    // only a true result lets a later start skip the network.
                                    SharedPreferences.Editor modifier = pref.edit();
                                    modifier.putBoolean("akfiekslfkeifjalgr",social.isAuthorized);
                                    modifier.commit();

                                    // Same priority as the cached branch: a guest session first,
                                    // then an account session, then the authorized state from this
                                    // prelogin.
                                    if (!TextUtils.isEmpty(prefGuestSession) ) {
                                        social.autoLoginType = "guest";
                                    } else if (!TextUtils.isEmpty(prefAuthSession)) {
                                        social.autoLoginType = "platform";
                                    } else {
                                        social.autoLoginType = social.isAuthorized?"authorized":"";
                                    }

                                    weakActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fCompletionHandler.onComplete(new C2SModuleError());
                                        }
                                    });
                                    break;
                                // Any errno other than 0 is reported with its number in the
                                // message. Neither the flag nor autoLoginType changes in this
                                // case.
                                default:
                                    final C2SModuleError error = new C2SModuleError("logincenter prelogin error("+responsePreLogin.errno+")", Code.FailOperation);
                                    weakActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fCompletionHandler.onComplete(error);
                                        }
                                    });
                                    break;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Starts the library's PGS login. The reply goes to FnPGSCallbackWithJSON together with the
     * same argument object, which fills in the PGS fields and pops the SocialInitialize handler. A
     * negative start result is returned as FailOperation.
     */
    @Override
    protected C2SModuleError PGSLoginProcInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        int ret = libPeppermint.pgsLoginProc(new PeppermintCallback() {
            @Override
            public void run(JSONObject jsonObject) {
                FnPGSCallbackWithJSON(arg, jsonObject, completionHandler);
            }
        });

        if (ret < 0) {
            return new C2SModuleError("PGSLoginProc error(" + ret + ")", Code.FailOperation);
        }
        return new C2SModuleError();
    }

    /**
     * For "facebook", asks the library whether the social account is authorized; the reply goes to
     * FnHubFacebookCallback. Any other service answers at once from the in-memory sessionToken
     * without a network call.
     */
    @Override
    protected C2SModuleError SessionInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        String service = arg.getString("service");

        if ("facebook".equals(service)) {
            // Requests to the "facebook" service are refused below API level 15
            // (ICE_CREAM_SANDWICH_MR1). The same check appears in every facebook path of this
            // class.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", Code.NotSupported);
            }
            
            libPeppermint.socialRequest("facebook", "social/is_authorized", null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }
            });
        } else {
            // sessionToken is the inherited field set by a successful guest login, TryAuthLogin or
            // UpdateUser. Without it the caller gets NeedLogin and the handler is not run.
            if (sessionToken == null) {
                return new C2SModuleError("session token is missing", Code.NeedLogin);
            } else {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("sessionToken", sessionToken);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
            }
        }

        return new C2SModuleError();
    }

    /**
     * Only "googleplus" starts a request. Any other service returns the empty error without
     * sending anything and without running the handler.
     */
    @Override
    protected C2SModuleError ConnectInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        String service = arg.getString("service");

        if ("googleplus".equals(service)) {
            libPeppermint.socialRequest("googleplus", "social/connect", null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubGoogleplusCallback(jsonObject, completionHandler);
                }
            });
        }

        return new C2SModuleError();
    }

    /**
     * Dispatches on "type". "guest" logs in on the login center as a guest. "select" and
     * "customSelect" choose a vid after an account login. Any other value starts the hub auth
     * chain through TryHubLogin.
     */
    @Override
    protected C2SModuleError LoginInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {

        // A login already in progress makes this call return OperationPending; the handler is not
        // run for the refused call.
        if (progressLogin) {
            C2SModuleError e = new C2SModuleError("login proceed", Code.OperationPending);
            return e;
        }

        // Set before dispatch. The paths below that end a login clear it again, and they do so
        // before running the handler, so the handler can start a new login.
        progressLogin = true;

        String type = arg.getString("type");
        // Guest login posts appid, device id, country, language and any stored guest vid and
        // session key to the login center on a worker thread.
        if ("guest".equals(type)) {
            final JSONObject sendData = new JSONObject();
            final SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
            final String prefAuthVID = pref.getString(LAST_AUTH_VID, null);

            // A stored account vid blocks guest login. The NeedLogin error is passed to the
            // handler with type "guest" and also returned.
            if (!TextUtils.isEmpty(prefAuthVID)) {
                progressLogin = false;
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                final C2SModuleError error = new C2SModuleError("logincenter error(need auth login)", Code.NeedLogin);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                return error;
            }

            // The stored guest vid and session key are added only when non-empty. On a first guest
            // login neither is stored, so only appid, did, country and language are sent.
            try {
                final String guestVID = pref.getString(LAST_GUEST_VID, null);
                final String guestSessionKey = pref.getString(LAST_GUEST_SESSION_TOKEN, null);

                sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                sendData.put("did", ActiveUser.getDID());
                sendData.put("country", ModuleManager.getDatas(weakActivity.get()).getCountry());
                sendData.put("language", ModuleManager.getDatas(weakActivity.get()).getLanguage());
                if (!TextUtils.isEmpty(guestVID)) {
                    sendData.put("vid", guestVID);
                }
                if (!TextUtils.isEmpty(guestSessionKey)) {
                    sendData.put("sessionkey", guestSessionKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressLogin = false;
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                final C2SModuleError error = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", Code.FailOperation);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                return error;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This is a blocking call on this worker thread. Replies are told apart by
                    // errno: 0 success, 2000 blocked, 10 bad session, anything else failure.
                    ResponseGuestloginData responseGuestLogin = (ResponseGuestloginData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GuestLogin, sendData);
                    if (responseGuestLogin == null) {
                        progressLogin = false;
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "guest");
                        final C2SModuleError error = new C2SModuleError("logincenter error(guestlogin response nothing)", Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                    } else {
                        final SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                        switch (responseGuestLogin.errno) {
                            case 0:
                                // sessionToken is assigned before the UI-thread runnable below is
                                // posted. That runnable reads the field when it runs, not a
                                // captured copy.
                                sessionToken = responseGuestLogin.sessionkey;

                                // A guest success removes the account vid and session and stores
                                // the guest pair. This is the reverse of what TryAuthLogin does on
                                // success, so only one identity is kept at a time.
                                SharedPreferences.Editor editor = pref.edit();
                                editor.remove(LAST_AUTH_VID);
                                editor.remove(LAST_AUTH_SESSION_TOKEN);
                                editor.putString(LAST_GUEST_VID, responseGuestLogin.vid);
                                editor.putString(LAST_GUEST_SESSION_TOKEN, sessionToken);
                                editor.commit();
                                // The new session is reported to C2SModule.delegate as an
                                // SnsSession result on the UI thread. The login handler itself is
                                // run below, directly on this worker thread.
                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleArgument sessionArg = new C2SModuleArgument();
                                        sessionArg.put("sessionToken", sessionToken);
                                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, sessionArg, null);
                                    }
                                });

                                // Cleared before the handler runs, so a handler that starts
                                // another login is not refused with OperationPending.
                                progressLogin = false;
                                C2SModuleArgument delegateArg0 = new C2SModuleArgument();
                                delegateArg0.put("type", "guest");
                                delegateArg0.put("vid", responseGuestLogin.vid);
                                delegateArg0.put("sessionToken", sessionToken);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg0, null);
                                break;
                            // Errno 2000 carries a block dialog built from the reply. With
                            // block_action 1 the failure is reported at once. With block_action 2
                            // it is reported only when the dialog's finish listener fires.
                            case 2000:
                                if (responseGuestLogin.block_action == 1) {
                                    weakActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            C2SModuleSnsHubDialog hubDialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseGuestLogin);
                                            hubDialog.show();
                                        }
                                    });
                                    // The dialog finishes the app; the login ends as failed now.
                                    progressLogin = false;
                                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                                    delegateArg.put("type", "guest");
                                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, new C2SModuleError("logincenter error(guestlogin " + responseGuestLogin.error + ")", Code.FailOperation));
                                } else if (responseGuestLogin.block_action == 2) {
                                    weakActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            C2SModuleSnsHubDialog hubDialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseGuestLogin);
                                            hubDialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
                                                @Override
                                                public void onFinish() {
                                                    progressLogin = false;
                                                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                                                    delegateArg.put("type", "guest");
                                                    final C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + responseGuestLogin.error + ")", Code.FailOperation);
                                                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                                                }
                                            });
                                            hubDialog.show();
                                        }
                                    });
                                }
                                break;
                            // Errno 10 removes only the stored guest session key. The next guest
                            // login then sends the guest vid without "sessionkey". The case then
                            // falls through to the common failure report.
                            case 10:
                                SharedPreferences.Editor modifier = pref.edit();
                                modifier.remove(LAST_GUEST_SESSION_TOKEN);
                                modifier.commit();
                                // falls through to default
                            default:
                                progressLogin = false;
                                C2SModuleArgument delegateArg1 = new C2SModuleArgument();
                                delegateArg1.put("type", "guest");
                                final C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + responseGuestLogin.error + ")", Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg1, error);
                                break;
                        }
                    }
                }
            }).start();

        } else if ("select".equals(type)) {
            // "select" needs the hub uid and session plus the guest vid and session from
            // preferences. It reads the hub user, then opens a web view at selectUrl so the user
            // can pick a vid, and hands the choice to UpdateUser.
            SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
            final String hub_uid = pref.getString(LAST_HUB_UID, null);
            final String hub_sessionkey = pref.getString(LAST_HUB_SESSION_TOKEN, null);
            final String vid = pref.getString(LAST_GUEST_VID, null);
            final String vid_session = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
            // All four stored values must be non-empty. Example: if errno 10 removed the guest
            // session key, the result is InvalidArg, returned without running the handler.
            if (TextUtils.isEmpty(hub_uid) || TextUtils.isEmpty(hub_sessionkey) || TextUtils.isEmpty(vid) || TextUtils.isEmpty(vid_session)) {
                progressLogin = false;
                return new C2SModuleError("invalid arg", Code.InvalidArg);
            }

            final C2SModuleArgument iArg = arg;

            // Requests "user/<hub uid>". The reply arrives in this callback rather than in
            // FnHubCallbackWithJSON.
            int ret = libPeppermint.asyncRequest("user/" + hub_uid, null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    // A reply without "error_code" reads as -1, so it takes the failure branch
                    // below.
                    int errno = jsonObject.optInt("error_code", -1);
                    if( errno == 0) {
                        // The hub user's id is kept in the inherited usedVid_userid field. It is
                        // added below as "userid" in the official_account part of the post body.
                        usedVid_userid = jsonObject.optString("id");

                        // The web view reports one select string when it finishes, and both
                        // outcomes go through UpdateUser. UpdateUser either ends the login with an
                        // error or posts the update to the login center.
                        PostWebView updateWebView = new PostWebView(weakActivity.get(), new IPostWebView() {

                            @Override
                            public void onWebViewFinish(String select) {
                                // An empty selection removes the stored hub uid and session, logs
                                // out of the library with an empty callback, and ends the login
                                // with InvalidArg through UpdateUser.
                                if (TextUtils.isEmpty(select)) {
                                    SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                                    SharedPreferences.Editor modifier = pref.edit();
                                    modifier.remove(LAST_HUB_UID);
                                    modifier.remove(LAST_HUB_SESSION_TOKEN);
                                    modifier.commit();
                                    libPeppermint.logout(new PeppermintCallback() {
                                        @Override
                                        public void run(JSONObject jsonObject) {}
                                    });
                                    C2SModuleError error = new C2SModuleError("webView select error(select : " + select + ")", Code.InvalidArg);
                                    UpdateUser(iArg, error, completionHandler);
                                } else {
                                    // The chosen vid is stored in the caller's argument as
                                    // "select", which UpdateUser sends as "update_vid".
                                    iArg.put("select", select);
                                    UpdateUser(iArg, null, completionHandler);
                                }
                            }
                        });

                        // The body has three parts: "appid", "guest_account" built from
                        // "currentVidData", and "official_account" built from "usedVidData" plus
                        // "userid". Both data entries must be C2SModuleArgument values.
                        JSONObject jsonPostData = new JSONObject();
                        try {
                            C2SModuleArgument currentArg = (C2SModuleArgument)iArg.getObject("currentVidData");
                            C2SModuleArgument usedArg = (C2SModuleArgument)iArg.getObject("usedVidData");

                            JSONObject current_vid_data = currentArg.toJSONObject();
                            JSONObject used_vid_data = usedArg.toJSONObject();
                            // A missing JSON form is turned into a JSONException here, so it is
                            // handled by the same catch as a bad cast or a missing entry.
                            if(current_vid_data == null || used_vid_data == null)
                            {
                                throw new JSONException("Vid data is null");
                            }

                            jsonPostData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                            jsonPostData.put("guest_account", current_vid_data);

                            used_vid_data.put("userid", usedVid_userid);
                            jsonPostData.put("official_account", used_vid_data);
                        } catch (Exception e) {
                            progressLogin = false;
                            C2SModuleError error = new C2SModuleError("invalid post data", Code.FailConvertToJsonFormat);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            return;
                        }

                        String postBody = jsonPostData.toString();
                        // selectUrl is the inherited field that TryAuthLogin filled from the
                        // login-center reply when no session key came back.
                        updateWebView.launchView(selectUrl, postBody);
                    } else {
                        progressLogin = false;
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("select user error(" + errno + ")", Code.FailOperation));
                    }
                }
            });

            // A negative return means the "user/<hub uid>" request did not start. The login ends,
            // and the error is both passed to the handler and returned.
            if (ret < 0) {
                progressLogin = false;
                C2SModuleError e = new C2SModuleError("select user/me error(" + ret + ")", Code.FailOperation);
                C2SModuleCompletionHandlerList.Run(completionHandler, null, e);
                return e;
            }
        } else if ("customSelect".equals(type)) {
            SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
            final String hub_uid = pref.getString(LAST_HUB_UID, null);
            final String hub_sessionkey = pref.getString(LAST_HUB_SESSION_TOKEN, null);
            final String vid = pref.getString(LAST_GUEST_VID, null);
            final String vid_session = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
            if (TextUtils.isEmpty(hub_uid) || TextUtils.isEmpty(hub_sessionkey) || TextUtils.isEmpty(vid) || TextUtils.isEmpty(vid_session)) {
                progressLogin = false;
                return new C2SModuleError("invalid arg", Code.InvalidArg);
            }

            // An empty or missing "selectVid" ends the login with InvalidArg, returned without
            // running the handler.
            String select_vid = arg.getString("selectVid");

            if (TextUtils.isEmpty(select_vid)) {
                progressLogin = false;
                return new C2SModuleError("invalid arg", Code.InvalidArg);
            }

            // The caller's argument object gets "select" put into it before UpdateUser reads it
            // back.
            arg.put("select", select_vid);
            UpdateUser(arg, null, completionHandler);

        } else {
            // Any other type starts library auth. Its "auth" reply stores the hub session in
            // FnHubCallbackWithJSON, which then calls TryAuthLogin. If auth cannot start, the
            // error is returned and progressLogin is cleared.
            return TryHubLogin(null, completionHandler);
        }

        return new C2SModuleError();
    }

    /**
     * "facebook" logs out of the social service only. Any other service logs out of the library,
     * and its reply (type "logout") leads to TryAuthLogout, which clears local keys and logs out
     * on the login center.
     */
    @Override
    protected C2SModuleError LogoutInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        String service = arg.getString("service");
        if ("facebook".equals(service)) {
            libPeppermint.socialRequest("facebook", "social/logout", null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }
            });
        } else {
            // The library reply is routed through FnHubCallbackWithJSON, whose "logout" branch
            // calls TryAuthLogout with the reply's own argument object.
            int ret = libPeppermint.logout(new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });
            // When the library logout cannot start, TryAuthLogout is called at once with the
            // caller's argument, so local keys are still cleared and the login center is still
            // told.
            if (ret < 0) {
                TryAuthLogout(arg, completionHandler);
            }
        }

        return new C2SModuleError();
    }

    /**
     * Always refused with NotSupported; the handler is not run.
     */
    @Override
    protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        return new C2SModuleError("deprecated", Code.NotSupported);
    }

    /**
     * Branches in this order: "vid" (resolved to uids on the login center, then user data from the
     * hub), "facebookId" (profile image), type "facebook" (profile), type "message" (notice
     * count), and otherwise the user's own notifications followed by user/me.
     */
    @Override
    protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        Object vid = arg.getObject("vid");
        Object facebookId = arg.getObject("facebookId");
        String type = arg.getString("type");

        if (vid != null) {
            JSONArray vid_arr = new JSONArray();
            // Each array element is cast to String. A non-String element throws, and the exception
            // is reported as InvalidArg. Example: {"v1", 5} gives InvalidArg.
            if (vid instanceof Object[]) {

                try {
                    Object vids[] = (Object[]) vid;
                    for (Object namedVid : vids) {
                        vid_arr.put((String) namedVid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new C2SModuleError("InvalidArg Exception", Code.InvalidArg);
                }
            } else {
                try {
                    // A single vid is added as it is, with no cast to String.
                    vid_arr.put(vid);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new C2SModuleError("InvalidArg Exception", Code.InvalidArg);
                }
            }

            final JSONArray uid_vids = vid_arr;
            final JSONObject sendData = new JSONObject();
            // The account vid and session are used only when both are non-empty. Otherwise the
            // guest pair is sent. The same fallback appears in the message, friends and logout
            // paths.
            SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
            String vid_authenticate = pref.getString(LAST_AUTH_VID, null);
            String vid_authsession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
            if (TextUtils.isEmpty(vid_authenticate) || TextUtils.isEmpty(vid_authsession)) {
                vid_authenticate = pref.getString(LAST_GUEST_VID, null);
                vid_authsession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
            }
            try {
                sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                sendData.put("did", ActiveUser.getDID());
                sendData.put("vid", vid_authenticate);
                sendData.put("sessionkey", vid_authsession);
                sendData.put("platform", "hub");
                sendData.put("vid_list", uid_vids);
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("logincenter user error(user sendData JSONException)", Code.FailConvertToJsonFormat);
            }

            final C2SModuleArgument userArg = arg;
            // GetUid is a blocking login-center call, so it runs on a worker thread. The handler
            // results below are produced on that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ResponseGetuidData responseGetUid = (ResponseGetuidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetUid, sendData);
                    if (responseGetUid == null) {
                        progressLogin = false;
                        final C2SModuleError error = new C2SModuleError("logincenter user error(response nothing)", Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                    } else {
                        switch (responseGetUid.errno) {
                            case 0:
                                final JSONArray uids = responseGetUid.uid_list;
                                // uids are paired with vids by index, so both lists must be the
                                // same length. Example: vids ["a","b"] with uid_list ["10","20"]
                                // store 10→a and 20→b; three uids for two vids give Unknown
                                // instead.
                                if (uid_vids.length() != uids.length()) {
                                    final C2SModuleError error = new C2SModuleError("logincenter user error(unknown error)", Code.Unknown);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                } else {
                                    synchronized (vid2uid) {
                                        for (int i = 0; i < uids.length(); i++) {
                                            // Entries missing from either array are mapped as "0".
                                            String uid = uids.optString(i, "0");
                                            String vid = uid_vids.optString(i, "0");
                                            uid2vid.put(uid, vid);
                                            vid2uid.put(vid, uid);
                                        }
                                    }
                                    // call async/user
                                    if (uids.length() > 1) {
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("uid_list", uids);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            final C2SModuleError error = new C2SModuleError("logincenter user error(JSONException)", Code.FailConvertToJsonFormat);
                                            C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                            break;
                                        }

                                        int ret = libPeppermint.asyncRequest("users", json, new PeppermintCallback() {
                                            @Override
                                            public void run(JSONObject jsonObject) {
                                                FnHubCallbackWithJSON(jsonObject, completionHandler);
                                            }
                                        });

                                        if (ret < 0) {
                                            final C2SModuleError error = new C2SModuleError("user asyncRequest error(" + ret + ")", Code.FailOperation);
                                            C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                        }

                                    } else { 
                                        // optString(0) on an empty array gives an empty string, so
                                        // zero uids end here with Fail.
                                        String uid = uids.optString(0);
                                        if (TextUtils.isEmpty(uid)) {
                                            final C2SModuleError error = new C2SModuleError("logincenter user error(not exist uid)", Code.Fail);
                                            C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                        } else {
                                            int ret = libPeppermint.asyncRequest("user/" + uid, null, new PeppermintCallback() {
                                                @Override
                                                public void run(JSONObject jsonObject) {
                                                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                                                }
                                            });
                                            if (ret < 0) {
                                                final C2SModuleError error = new C2SModuleError("user asyncRequest error(" + ret + ")", Code.FailOperation);
                                                C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                final C2SModuleError error = new C2SModuleError("logincenter user error(" + responseGetUid.errno + ")", Code.Unknown);
                                C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                break;
                        }
                    }
                }
            }).start();

        } else if (facebookId != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", Code.NotSupported);
            }

            // The facebook id goes out as "user_id" to social/user_profile_image.
            // FnHubFacebookCallback returns the reply's "url".
            JSONObject json = new JSONObject();
            try {
                json.put("user_id", facebookId);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            int ret = libPeppermint.socialRequest("facebook", "social/user_profile_image", json, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }
            });
            if (ret < 0) {
                return new C2SModuleError("user profile image error(" + ret + ")", Code.FailOperation);
            }
        } else if ("facebook".equals(type)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", Code.NotSupported);
            }

            // Asks the social service for the signed-in user's profile. FnHubFacebookCallback
            // copies fields such as uid, e-mail, gender and screen_name from the raw reply.
            int ret = libPeppermint.socialRequest("facebook", "social/request_user_profile", null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }
            });
            if (ret < 0) {
                return new C2SModuleError("user profile image error(" + ret + ")", Code.FailOperation);
            }
        } else if ("message".equals(type) ) {
            // The reply's "data.messages_count" becomes "messageCount" in the message/noticount
            // branch of FnHubCallbackWithJSON.
            int ret = libPeppermint.asyncRequest("message/noticount", null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });
            if (ret < 0) {
                return new C2SModuleError("notification error(" + ret + ")", Code.FailOperation);
            }
        } else {
            // The default branch is two requests long. The notifications reply stores three counts
            // and then requests user/me, and the user/me reply adds those counts to the user
            // entry.
            int ret = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });
            if (ret < 0) {
                return new C2SModuleError("user error(" + ret + ")", Code.FailOperation);
            }
        }

        return new C2SModuleError();
    }

    /**
     * With no service, asks the hub for friends, other friends, game friends or invitations. With
     * "facebook", "googleplus" or "sinaweibo", makes a social request. Any other service returns
     * the empty error without sending anything.
     */
    @Override
    protected C2SModuleError FriendsInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        String service = arg.getString("service");
        String type = arg.getString("type");

        if (service == null) {
            String tail = "friends";
            JSONObject json = null;
            // A missing type or "all" maps to "friends". "other" maps to "friends/other", "game"
            // to "friends/game" and "getInvitations" to "message/get_invitations". Any other type
            // is InvalidArg.
            if (type == null || "all".equals(type)) {
                tail = "friends";
            } else if ("other".equals(type)) {
                tail = "friends/other";
            } else if ("game".equals(type)) {
                tail = "friends/game";
            } else if ("getInvitations".equals(type)) {
                tail = "message/get_invitations";

                // A zero or negative limit becomes 50 for invitations. Example: limit -3 sends
                // {"limit":50}.
                int limit = arg.getInteger("limit");
                if (limit <= 0) {
                    limit = 50;
                }

                json = new JSONObject();
                try {
                    json.put("limit", limit);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("get_invitation error(JSONException)", Code.FailConvertToJsonFormat);
                }
            } else {
                return new C2SModuleError("invalid type", Code.InvalidArg);
            }

            int ret = libPeppermint.asyncRequest(tail, json, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });
            if (ret < 0) {
                return new C2SModuleError("friends error(" + ret + ")", Code.FailOperation);
            }
        } else if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            // Only "facebook" has the API-level check; "googleplus" and "sinaweibo" go ahead on
            // any level.
            if ("facebook".equals(service) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", Code.NotSupported);
            }

            if ("receivedInvite".equals(type)) {
                // For received invites a zero or negative limit becomes 1, not the 50 used for hub
                // invitations.
                int limit = arg.getInteger("limit");
                if (limit <= 0) {
                    limit = 1;
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("limit", limit);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                }

                int ret = libPeppermint.socialRequest(service, "social/received_invite", json, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubFacebookCallback(jsonObject, completionHandler);
                    }
                });
                if (ret < 0) {
                    return new C2SModuleError("received invite error(" + ret + ")", Code.FailOperation);
                }
            } else if ("friendsList".equals(type)) {
                // The body always names "facebook" as its service and asks for the "friends"
                // permission, while the request itself is sent to the chosen service. A successful
                // reply is forwarded to "friends/facebook" in FnHubCallbackWithJSON.
                JSONObject json = new JSONObject();
                JSONArray requestPermissions = new JSONArray();
                try {
                    requestPermissions.put("friends");
                    json.put("service", "facebook");
                    json.put("requestPermission", requestPermissions);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                }

                int ret = libPeppermint.socialRequest(service, "social/request_user_token", json, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubFacebookCallback(jsonObject, completionHandler);
                    }
                });
                if (ret < 0) {
                    return new C2SModuleError("facebook get friends list error(" + ret + ")", Code.FailOperation);
                }
            } else {
                // Any other social type asks for the invitation list. The reply becomes "other"
                // friend entries keyed by facebookId.
                int ret = libPeppermint.socialRequest(service, "social/request_invitation_list", null, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubFacebookCallback(jsonObject, completionHandler);
                    }
                });
                if (ret < 0) {
                    return new C2SModuleError("friends error(" + ret + ")", Code.FailOperation);
                }
            }
        }

        return new C2SModuleError();
    }

    /**
     * Three modes. With no vid or uid and no social id, only a facebook "inviteDialog" is allowed.
     * With one social id, an app invitation goes to that service. With vid or uid, a hub
     * "message/write" is built on a worker thread after vids are turned into uids.
     */
    @Override
    protected C2SModuleError MessageInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        Object vid = arg.getObject("vid");
        Object uid = arg.getObject("uid");
        String facebook_id = arg.getString("facebookId");
        String googleplus_id = arg.getString("googleplusId");
        String sinaweibo_id = arg.getString("sinaweiboId");
        String service = arg.getString("service");
        String type = arg.getString("type");
        final boolean invite = arg.getBoolean("invite");

        boolean linkShare = arg.getBoolean("linkShare");
        final String linkUrl = arg.getString("linkShareURL");

        // A vid or uid, even if only one of them is given, selects the hub message mode in the
        // outer else below.
        if (vid == null && uid == null) {
            if (facebook_id == null && googleplus_id == null && sinaweibo_id == null) {
                if ("facebook".equals(service)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        return new C2SModuleError("Not Supported API.", Code.NotSupported);
                    }

                    // The invite dialog needs a non-null "message". Any other facebook type is
                    // InvalidArg.
                    if ("inviteDialog".equals(type)) {
                        String message = arg.getString("message");
                        if (message == null) {
                            return new C2SModuleError("invalid argument", Code.InvalidArg);
                        }

                        JSONObject json = new JSONObject();
                        try {
                            json.put("message", message);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                        }

                        int ret = libPeppermint.socialRequest("facebook", "social/invite_dialog", json, new PeppermintCallback() {
                            @Override
                            public void run(JSONObject jsonObject) {
                                FnHubFacebookCallback(jsonObject, completionHandler);
                            }
                        });
                        if (ret < 0) {
                            return new C2SModuleError("invite dialog call error(" + ret + ")", Code.FailOperation);
                        }

                    } else {
                        return new C2SModuleError("invalid argument (service:facebook)", Code.InvalidArg);
                    }
                } else {
                    return new C2SModuleError("invalid argument", Code.InvalidArg);
                }
            } else {
                String message = null;
                String service_tmp = null;
                Object id = null;

                // At most one of the three social id arguments may be set. Example: both
                // "facebookId" and "googleplusId" give count 2, refused as "service detection".
                int count = 0;
                if (facebook_id != null) count++;
                if (googleplus_id != null) count++;
                if (sinaweibo_id != null) count++;
                if (1 < count) {
                    return new C2SModuleError("service detection", Code.InvalidArg);
                }

                message = arg.getString("message");
                if (message == null) {
                    return new C2SModuleError("invalid argument", Code.InvalidArg);
                }

                JSONObject json = new JSONObject();
                // The id that was set decides the service. When neither facebook nor googleplus
                // ids are set, "sinaweibo" is used.
                if (facebook_id != null) {
                    id = facebook_id;
                    service_tmp = "facebook";

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        return new C2SModuleError("Not Supported API.", Code.NotSupported);
                    }

                } else if (googleplus_id != null) {
                    id = googleplus_id;
                    service_tmp = "googleplus";
                } else {
                    id = sinaweibo_id;
                    service_tmp = "sinaweibo";
                }

                // An id array is joined with commas. Example: {"111","222"} becomes "111,222"; a
                // single String id is sent unchanged.
                if (id instanceof Object[]) {
                    String ids = "";
                    boolean comma = false;
                    for (Object i : (Object[]) id) {
                        if (comma) {
                            ids += ",";
                        }
                        ids += i;
                        if (!comma) {
                            comma = true;
                        }
                    }
                    id = ids;
                }

                try {
                    json.put("message", message);
                    json.put("to", id);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                }

                // The reply's "receivers" come back as "facebookId" in FnHubFacebookCallback,
                // whatever the service.
                int ret = libPeppermint.socialRequest(service_tmp, "social/send_app_invitation", json, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubFacebookCallback(jsonObject, completionHandler);
                    }
                });
                if (ret < 0) {
                    return new C2SModuleError("message write error(" + ret + ")", Code.FailOperation);
                }
            }
        } else {
            // The hub message text is required in this mode, and linkShare also needs a non-empty
            // URL.
            final String text = arg.getString("message");

            if (vid != null && uid != null) {
                // vid and uid is 0
                if(vid.equals("0") && uid.equals("0")) {
                    return new C2SModuleError("invalid argument", Code.InvalidArg);
                }
            }

            if (text == null) {
                return new C2SModuleError("invalid argument", Code.InvalidArg);
            }

            // Example: linkShare true with an empty "linkShareURL" returns InvalidArg before any
            // thread starts.
            if(linkShare && TextUtils.isEmpty(linkUrl)) {
                return new C2SModuleError("invalid argument", Code.InvalidArg);
            }

            // The thread runs the blocking GetUid lookup when vids are given and then the
            // message/write request. Each failure reaches the handler with a null argument.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        if (linkShare && !invite) {
                            json.put("text", text + "\n" + "<a href='c2shub://openbrowser?url=" + linkUrl + "'>" + linkUrl + "</a>");
                        } else {
                            json.put("text", text);
                        }
                        String uidString = "";
                        ArrayList<String> uid_list = new ArrayList<String>();
                        // Vids are first resolved through GetUid, and the pairs are stored in
                        // vid2uid, so the lookup below can find a uid for each vid.
                        if (vid != null) {
                            JSONArray vid_arr = new JSONArray();
                            if (vid instanceof Object[]) {
                                try {
                                    Object vids[] = (Object[]) vid;
                                    for (Object namedVid : vids) {
                                        vid_arr.put((String) namedVid);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    final C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 1)", Code.InvalidArg);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                    return;
                                }
                            } else {
                                try {
                                    vid_arr.put(vid);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    final C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 2)", Code.InvalidArg);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                    return;
                                }
                            }

                            JSONObject sendData = new JSONObject();
                            SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                            String vid_authenticate = pref.getString(LAST_AUTH_VID, null);
                            String vid_authsession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
                            // Same identity rule as UserInternal: the account pair when both
                            // values are set, otherwise the guest pair.
                            if (TextUtils.isEmpty(vid_authenticate) || TextUtils.isEmpty(vid_authsession)) {
                                vid_authenticate = pref.getString(LAST_GUEST_VID, null);
                                vid_authsession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
                            }
                            try {
                                sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                                sendData.put("did", ActiveUser.getDID());
                                sendData.put("vid", vid_authenticate);
                                sendData.put("sessionkey", vid_authsession);
                                sendData.put("platform", "hub");
                                sendData.put("vid_list", vid_arr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                final C2SModuleError error = new C2SModuleError("logincenter message error(sendData JSONException)", Code.FailConvertToJsonFormat);
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                return;
                            }

                            ResponseGetuidData responseGetUid = (ResponseGetuidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetUid, sendData);
                            if (responseGetUid == null) {
                                progressLogin = false;
                                final C2SModuleError error = new C2SModuleError("logincenter message error(response nothing)", Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                return;
                            } else {
                                switch (responseGetUid.errno) {
                                    case 0:
                                        final JSONArray uids = responseGetUid.uid_list;
                                        // Pairs are matched by index, so a count mismatch is
                                        // reported as Unknown and nothing is sent.
                                        if (vid_arr.length() != uids.length()) {
                                            final C2SModuleError error = new C2SModuleError("logincenter message error(unknown error)", Code.Unknown);
                                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                            return;
                                        } else {
                                            synchronized (vid2uid) {
                                                for (int i = 0; i < uids.length(); i++) {
                                                    // Here each uid is read as a number and turned back
                                                    // into text, unlike UserInternal, which reads
                                                    // strings. Example: 12 or "12" gives "12", and a
                                                    // non-numeric entry gives "0".
                                                    String uid = String.valueOf(uids.optInt(i, 0));
                                                    String vid = vid_arr.optString(i, "0");
                                                    uid2vid.put(uid, vid);
                                                    vid2uid.put(vid, uid);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        final C2SModuleError error = new C2SModuleError("logincenter message error(" + responseGetUid.errno + ")", Code.Unknown);
                                        C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                        return;
                                }

                            }
                        }

                        // Each vid is turned into its uid through vid2uid. A vid with no mapping
                        // adds a null entry, which the multi-entry join below skips.
                        if (vid instanceof Object[]) {
                            synchronized (vid2uid) {
                                for (Object namedVid : (Object[]) vid) {
                                    String tmpId = vid2uid.get((String) namedVid);
                                    uid_list.add(tmpId);
                                }
                            }
                        } else {
                            String strVID = (String) vid;
                            if(!TextUtils.isEmpty(strVID)) {
                                uid_list.add(vid2uid.get(vid));
                            }
                        }

                        // Uids given directly are appended after the resolved ones and must be
                        // Strings.
                        if (uid instanceof Object[]) {
                            for (Object namedID : (Object[]) uid) {
                                uid_list.add((String) namedID);
                            }
                        } else {
                            String strID = (String) uid;
                            if(!TextUtils.isEmpty(strID)) {
                                uid_list.add((String) uid);
                            }
                        }

                        // A single entry is used as it is. Several entries are joined with commas,
                        // skipping empty or null ones. Example: ["10", null, "30"] becomes
                        // "10,30".
                        if (uid_list != null && uid_list.size() > 0) {
                            if (uid_list.size() == 1) {
                                uidString = uid_list.get(0);
                            } else {
                                boolean commaUid = false;
                                for (String idItor : uid_list) {
                                    if(!TextUtils.isEmpty(idItor)) {
                                        if (commaUid) {
                                            uidString += ",";
                                        }
                                        uidString += idItor;
                                        if (!commaUid) {
                                            commaUid = true;
                                        }
                                    }
                                }
                            }

                            json.put("uid", uidString);

                            // The picture and thumbnail URLs are added only when non-empty.
                            String image = arg.getString("imageURL");
                            if (!TextUtils.isEmpty(image)) {
                                json.put("picture", image);
                            }

                            String thumbnail = arg.getString("thumbnailURL");
                            if (!TextUtils.isEmpty(thumbnail)) {
                                json.put("thumbnail", thumbnail);
                            }

                            // "push" and "invite" are always sent. A missing flag goes out as the
                            // value getBoolean returns for it.
                            boolean usePush = arg.getBoolean("usePush");
                            json.put("push", usePush);

                            boolean invite = arg.getBoolean("invite");
                            json.put("invite", invite);


                            // The message/write reply is split back into uid and vid arrays in
                            // FnHubCallbackWithJSON.
                            int ret = libPeppermint.asyncRequest("message/write", json, new PeppermintCallback() {
                                @Override
                                public void run(JSONObject jsonObject) {
                                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                                }
                            });
                            if (ret < 0) {
                                final C2SModuleError error = new C2SModuleError("message write error(" + ret + ")", Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            }
                        } else {
                            // No uid could be collected from vid or uid, so nothing is sent and
                            // the handler gets InvalidArg.
                            final C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 3)", Code.InvalidArg);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            return;
                        }
                    } catch (JSONException e) {
                        // Any JSONException while building the message ends here with
                        // FailConvertToJsonFormat.
                        e.printStackTrace();
                        final C2SModuleError error = new C2SModuleError("logincenter message error(JSONException)", Code.FailConvertToJsonFormat);
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                    }
                }
            }).start();
        }

        return new C2SModuleError();
    }

    /**
     * Validates the arguments, then posts in one of two ways. With an "image", it uploads first
     * and continues in PostInternalNext with the returned URL. Without one, it goes straight to
     * PostInternalNext.
     */
    @Override
    protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        String message = arg.getString("message");
        if (message == null) {
            return new C2SModuleError("invalid argument", Code.InvalidArg);
        }

        String service = arg.getString("service");
        // "facebook" and "sinaweibo" posts need a title, an image and an app link URL in addition
        // to the message.
        if ("facebook".equals(service) || "sinaweibo".equals(service)) {
            String title = arg.getString("title");
            String image = arg.getString("image");
            String appLinkURL = arg.getString("appLinkURL");
            if (title == null || image == null || appLinkURL == null) {
                return new C2SModuleError("invalid argument", Code.InvalidArg);
            }
        }

        service = arg.getString("service");
        if ("facebook".equals(service)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", Code.NotSupported);
            }
        }

        // process image (bitmap, byte[], or base64 string)
        String base64encodedStrImage = null;
        // A Bitmap is compressed to PNG and Base64-encoded, and a byte[] is Base64-encoded. A
        // String is taken as already encoded. Any other type is InvalidArg.
        Object object = arg.getObject("image");
        if (object != null) {
            if (object instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) object;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG compression is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, byteArrayOutputStream);
                byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
                base64encodedStrImage = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            } else if (object instanceof byte[]) {
                byte[] bitmapBytes = (byte[]) object;
                base64encodedStrImage = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            } else if (object instanceof String) {
                base64encodedStrImage = (String) object;
            } else {
                return new C2SModuleError("invalid argument", Code.InvalidArg);
            }
        }

        if (base64encodedStrImage != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("image", base64encodedStrImage);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            // The original argument and handler ride along with the upload. The upload branch of
            // FnHubCallbackWithJSON casts param back to this holder to continue the post.
            C2SModuleSnsImageUploadParameter param = new C2SModuleSnsImageUploadParameter();
            param.arg = arg;
            param.completionHandler = completionHandler;
            int ret = libPeppermint.asyncRequest("upload/image_with_json", json, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, param);
                }
            });

            if (ret < 0) {
                return new C2SModuleError("post error(" + ret + ")", Code.FailOperation);
            }
        } else {
            // Without an image, the post goes straight to the service step.
            return PostInternalNext(arg, completionHandler);
        }

        return new C2SModuleError();
    }

    /**
     * Builds and sends the post itself. Social services get share_app_activity: "googleplus" only
     * the text, the others name, description, picture and link. Any other service writes to the
     * hub wall with text and optional video link and picture.
     */
    private C2SModuleError PostInternalNext(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        String message = arg.getString("message");
        String service = arg.getString("service");

        if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            JSONObject json = new JSONObject();
            try {
                // Example: service "googleplus" with message "Hi" sends {"text":"Hi"}; title,
                // imageURL and appLinkURL are not used.
                if ("googleplus".equals(service)) {
                    json.put("text", message);
                } else {
                    json.put("name", arg.getString("title"));
                    json.put("description", message);
                    json.put("picture", arg.getString("imageURL"));
                    json.put("link", arg.getString("appLinkURL"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            int ret = libPeppermint.socialRequest(service, "social/share_app_activity", json, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubFacebookCallback(jsonObject, completionHandler);
                }
            });

            if (ret < 0) {
                return new C2SModuleError("post error(" + ret + ")", Code.FailOperation);
            }
        } else {
            // The video and image URLs are added only when not null; an empty string is still
            // sent.
            String videoURL = arg.getString("videoURL");
            String imageURL = arg.getString("imageURL");

            JSONObject json = new JSONObject();

            try {
                json.put("text", message);
                if (videoURL != null) {
                    json.put("video_link", videoURL);
                }
                if (imageURL != null) {
                    json.put("picture", imageURL);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
            }

            int ret = libPeppermint.asyncRequest("wall/write", json, new PeppermintCallback() {
                @Override
                public void run(JSONObject jsonObject) {
                    FnHubCallbackWithJSON(jsonObject, completionHandler);
                }
            });

            if (ret < 0) {
                return new C2SModuleError("post error(" + ret + ")", Code.FailOperation);
            }
        }

        return new C2SModuleError();
    }

    /**
     * Opens a library dialog of the given type. The dialog callback clears progressShow and runs
     * the handler with no argument and no error.
     */
    @Override
    protected C2SModuleError ShowInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {

        String type = arg.getString("type");
        String uid = arg.getString("uid");

        if (type == null) {
            return new C2SModuleError("invalid type", Code.InvalidArg);
        }

        // A dialog already open returns OperationPending. The flag is set only after the type
        // checks pass.
        if (progressShow) {
            return new C2SModuleError("show proceed", Code.OperationPending);
        }

        // Example: type "message" with uid "42" opens "message/view/42". An empty uid leaves
        // "message" unchanged.
        if( "message".equals(type) && !TextUtils.isEmpty(uid) ) {
            type = "message/view/" + uid;
        }

        progressShow = true;

        int ret = libPeppermint.showDialog(type, new PeppermintCallback() {
            @Override
            public void run(JSONObject jsonObject) {
                FnHubDialogCallback(jsonObject, completionHandler);
            }
        });
        // When the dialog cannot open, the flag is cleared at once because no callback will follow
        // for it.
        if (ret < 0) {
            progressShow = false;
            return new C2SModuleError("show dialog error(" + ret + ")", Code.FailOperation);
        }

        return new C2SModuleError();
    }

    /**
     * Both "data" and "hash" are required. The upload reply's error, or null, is passed straight
     * to the handler.
     */
    @Override
    protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {

        String data = arg.getString("data");
        String hash = arg.getString("hash");

        if (data == null || hash == null) {
            return new C2SModuleError("invalid arg", Code.InvalidArg);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("data", data);
            json.put("hash", hash);
        } catch (JSONException e) {
            e.printStackTrace();
            return new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
        }

        int ret = libPeppermint.asyncRequest("savedata/upload", json, new PeppermintCallback() {
            @Override
            public void run(JSONObject jsonObject) {
                FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
        });

        if (ret < 0) {
            return new C2SModuleError("save data error(" + ret + ")", Code.FailOperation);
        }

        return new C2SModuleError();
    }

    /**
     * The download reply may ask for a retry, which is reported as OperationPending with the
     * message "retry". Otherwise data and hash come back, with a missing value given as an empty
     * string.
     */
    @Override
    protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        int ret = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
            @Override
            public void run(JSONObject jsonObject) {
                FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
        });

        if (ret < 0) {
            return new C2SModuleError("load data error(" + ret + ")", Code.FailOperation);
        }

        return new C2SModuleError();
    }

    // functions

    private void FnPGSCallbackWithJSON(final C2SModuleArgument delegateArg, JSONObject jsonObject, Object param) {
        // Handles the pgsLoginProc reply by copying its PGS fields into the argument given to
        // PGSLoginProcInternal. It then resolves the pending SocialInitialize entry. The raw reply
        // is logged only when isShowLog is set.
        if (isShowLog) {
            Log.e("hub PGS log", jsonObject.toString());
        }

        C2SModuleArgument arg = null;
        C2SModuleError error = null;
        try {
            arg = new C2SModuleArgument(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", Code.InvalidJsonFormat);
        }

        boolean didLogout = arg.getBoolean("didLogout");
        String playername = arg.getString("playername");
        String playerid = arg.getString("playerid");
        int error_code = arg.getInteger("error_code");
        String error_msg = arg.getString("error_msg");
        boolean isPGS = arg.getBoolean("use_pgs");

        if (error_code != 0)
            error = new C2SModuleError("hub PGS error(" + error_code + ") " + error_msg, Code.FailOperation);

        C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

        // When the library reports PGS as active (1), "autoLoginType" is set to "platform" whether
        // or not the login succeeded.
        if(Peppermint.getIsPGS() == 1)
        {
            delegateArg.put("autoLoginType", "platform");
        }

        // Both branches pass null as the last argument to Pop, so a failure shows only through
        // isPGSLogin being false. Example: error_code 7 gives isPGSLogin false and no playername
        // or playerid.
        if (error != null) {
            delegateArg.put("isPGSLogin", false);
            C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
        } else {
            delegateArg.put("isPGSLogin", true);
            delegateArg.put("playername", playername);
            delegateArg.put("playerid", playerid);
            C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
        }
    }

    /**
     * Routes every library reply for hub requests by its "type" field and turns a nonzero
     * "error_code" into FailOperation. Several branches start the next request in a chain and pass
     * the same param on, so a later reply returns here with the original handler.
     */
    private void FnHubCallbackWithJSON(JSONObject jsonObject, Object param) {
        LogE(jsonObject.toString());

        C2SModuleArgument arg = null;
        C2SModuleError error = null;
        try {
            arg = new C2SModuleArgument(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", Code.InvalidJsonFormat);
        }

        // Branches are tested in order. The user branch below matches any type starting with
        // "user/", so "user/me/notifications" must stay tested before it.
        String type = arg.getString("type");
        int error_code = arg.getInteger("error_code");
        if (error_code != 0) {
            error = new C2SModuleError("hub error(" + error_code + ")", Code.FailOperation);
        }

        // A created guest's uid is stored as the hub uid, and guest/auth is then requested with
        // the same param, so its reply comes back to the guest/auth branch below.
        if ("guest/create".equals(type)) {
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                progressLogin = false;
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                String uid = arg.getString("guest_uid");

                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(LAST_HUB_UID, uid);
                editor.commit();

                // guest auth
                JSONObject json = new JSONObject();
                try {
                    json.put("guest_uid", uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressLogin = false;
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("type", "guest");
                    error = new C2SModuleError("JSONException", Code.FailConvertToJsonFormat);
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                    return;
                }

                // A negative start ends the login with "fail guest auth". The stored hub uid is
                // kept.
                int ret = libPeppermint.asyncRequest("guest/auth", json, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubCallbackWithJSON(jsonObject, param);
                    }
                });
                if (ret < 0) {
                    progressLogin = false;
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("type", "guest");
                    error = new C2SModuleError("fail guest auth", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                }
            }
        } else if ("guest/auth".equals(type)) {
            // Guest auth always ends the login, successful or not.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            progressLogin = false;
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                // is_auth false is reported as Unknown, but the stored hub uid is still returned
                // as "vid" with the error.
                boolean is_auth = arg.getBoolean("is_auth");
                if (!is_auth) {
                    error = new C2SModuleError("is auth:false", Code.Unknown);
                }

                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                String hub_uid = pref.getString(LAST_HUB_UID, null);

                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "guest");
                delegateArg.put("vid", hub_uid);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("auth".equals(type)) {
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            // On error every hub and auth value is removed, so the next login starts from nothing.
            // On success the new hub session and uid are stored before TryAuthLogin reads them
            // back from preferences; TryAuthLogin ends the login and clears progressLogin.
            if (error != null) {
                progressLogin = false;
                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.remove(LAST_HUB_SESSION_TOKEN);
                editor.remove(LAST_HUB_UID);
                editor.remove(LAST_AUTH_SESSION_TOKEN);
                editor.remove(LAST_AUTH_VID);
                editor.commit();
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                String hub_sessionkey = arg.getString("sessionkey");
                String hub_uid = arg.getString("uid");

                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putString(LAST_HUB_SESSION_TOKEN, hub_sessionkey);
                editor.putString(LAST_HUB_UID, hub_uid);
                editor.commit();

                // recursive is false, so a login-center errno 103 ends with an error instead of
                // starting library auth again.
                TryAuthLogin(completionHandler, false);
            }
        } else if ("user/me/notifications".equals(type)) {
            // The notifications reply stores three counts and then requests user/me. The user/me
            // reply below reads those counts, so they must be stored before that request goes out.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                // The counts are kept in inherited fields until the user/me reply arrives.
                newMessageCount = arg.getInteger("new_messages");
                newFriendCount = arg.getInteger("new_friend_count");
                newRequestCount = arg.getInteger("new_friend_request");

                // The same param is passed on, so the user/me reply reaches the user branch with
                // this handler.
                int ret = libPeppermint.asyncRequest("user/me", null, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubCallbackWithJSON(jsonObject, param);
                    }
                });

                if (ret < 0) {
                    error = new C2SModuleError("user error(" + ret + ")", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                }
            }
        } else if ("user/me".equals(type) || "users".equals(type) || "user".equals(type) || type.startsWith("user/")) {
            // Covers replies to "users", "user/me" and "user/<uid>". User data is converted to the
            // module's keys, and vids are added from uid2vid.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                // A "user_list" marks a multi-user reply. Without it, the reply itself is one
                // user.
                Object[] arrUser = (Object[]) arg.getObject("user_list");
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                // Every write to either map in this class holds the vid2uid lock, so lookups are
                // done inside it here.
                synchronized (vid2uid) {
                    if (arrUser != null) {
                        // users without a known vid leave an empty slot in the list
                        Object[] serObject = new Object[arrUser.length];
                        int index = 0;
                        for (Object userItor : arrUser) {
                            C2SModuleArgument convertArg = ConvertUserInfoToDictionary((C2SModuleArgument)userItor);

                            String value = uid2vid.get(convertArg.get("uid"));
                            if (!TextUtils.isEmpty(value)) {
                                convertArg.put("vid", value);
                                serObject[index] = convertArg;
                            }
                            index++;
                        }

                        delegateArg.put("list", serObject);
                    } else {
                        ArrayList<C2SModuleArgument> arrUserArg = new ArrayList<C2SModuleArgument>();
                        C2SModuleArgument convertArg = ConvertUserInfoToDictionary(arg);
                        // Only user/me gets the message, friend and request counts stored by the
                        // notifications step.
                        if( "user/me".equals(type))
                        {
                            convertArg.put("newMessageCount", newMessageCount);
                            convertArg.put("newFriendCount", newFriendCount);
                            convertArg.put("newRequestCount", newRequestCount);
                        }

                        // The vid may be null when this uid was never mapped; it is still put on
                        // the single entry.
                        String value = uid2vid.get(convertArg.get("uid"));
                        convertArg.put("vid", value);

                        arrUserArg.add(convertArg);
                        Object[] serObject = arrUserArg.toArray(new Object[arrUserArg.size()]);
                        delegateArg.put("list", serObject);
                    }
                }

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {
            // The reply's friend uids are resolved to vids through the login center, and the
            // friends are then split into game and other lists.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            // On error, the groups asked for are returned as empty arrays. Example:
            // "friends/other" gives only "other": [].
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                if ("friends".equals(type)) {
                    delegateArg.put("game", new Object[0]);
                    delegateArg.put("other", new Object[0]);
                } else if ("friends/other".equals(type)) {
                    delegateArg.put("other", new Object[0]);
                } else {
                    delegateArg.put("game", new Object[0]);
                }

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                // The friends' uids are collected and sent as "uid_list" to GetVid.
                JSONArray uid_vids = new JSONArray();
                Object[] friendList = (Object[]) arg.getObject("friend_list");
                for (Object obj : friendList) {
                    C2SModuleArgument item = (C2SModuleArgument) obj;
                    uid_vids.put(item.getString("uid"));
                }

                final C2SModuleArgument userArg = arg;
                final JSONObject sendData = new JSONObject();
                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                String vid_authenticate = pref.getString(LAST_AUTH_VID, null);
                String vid_authsession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
                if (TextUtils.isEmpty(vid_authenticate) || TextUtils.isEmpty(vid_authsession)) {
                    vid_authenticate = pref.getString(LAST_GUEST_VID, null);
                    vid_authsession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
                }
                try {
                    sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                    sendData.put("did", ActiveUser.getDID());
                    sendData.put("vid", vid_authenticate);
                    sendData.put("sessionkey", vid_authsession);
                    sendData.put("platform", "hub");
                    sendData.put("uid_list", uid_vids);
                } catch (JSONException e) {
                    e.printStackTrace();
                    final C2SModuleError error1 = new C2SModuleError("logincenter friends error(friends sendData JSONException)", Code.FailConvertToJsonFormat);
                    C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error1);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A blocking login-center call on a worker thread. Its vids come back in
                        // the same order as the uids sent.
                        ResponseGetvidData responseGetVid = (ResponseGetvidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetVid, sendData);
                        if (responseGetVid == null) {
                            progressLogin = false;
                            final C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(response nothing)", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                        } else {
                            switch (responseGetVid.errno) {
                                case 0:
                                    // "friends/other" fills only the other list and "friends/game"
                                    // only the game list; "friends" fills both.
                                    boolean getOther = false;
                                    boolean getGame = false;
                                    if ("friends/other".equals(type)) {
                                        getOther = true;
                                    } else if ("friends/game".equals(type)) {
                                        getGame = true;
                                    } else {
                                        getOther = true;
                                        getGame = true;
                                    }
                                    LinkedList<C2SModuleArgument> cont_game = new LinkedList<C2SModuleArgument>();
                                    LinkedList<C2SModuleArgument> cont_other = new LinkedList<C2SModuleArgument>();
                                    final JSONArray vids = responseGetVid.vid_list;
                                    // Pairs are matched by index, so a length mismatch reports
                                    // Unknown and no lists.
                                    if (uid_vids.length() != vids.length()) {
                                        final C2SModuleError error = new C2SModuleError("logincenter friends error(unknown error)", Code.Unknown);
                                        C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                    } else {
                                        synchronized (vid2uid) {
                                            for (int i = 0; i < uid_vids.length(); i++) {
                                                String uid = uid_vids.optString(i, "0");
                                                String vid = vids.optString(i, "0");
                                                uid2vid.put(uid, vid);
                                                vid2uid.put(vid, uid);
                                            }
                                            for (Object objArg : friendList) {
                                                C2SModuleArgument arg = (C2SModuleArgument) objArg;
                                                String uid = arg.getString("uid");
                                                String vid = uid2vid.get(uid);
                                                // A friend with no known vid gets "0".
                                                if(TextUtils.isEmpty(vid)) {
                                                    vid = "0";
                                                }
                                                String nickName = arg.getString("id");
                                                String alias = arg.getString("name");
                                                String facebookId = arg.getString("fbid");
                                                String profileImageURL = arg.getString("picture");
                                                String country = arg.getString("country");
                                                Object isGame = arg.getObject("game_friend");
                                                boolean isFacebook = arg.getBoolean("is_facebook");
                                                boolean isHive = arg.getBoolean("is_hive");
                                                boolean isGameCenter = arg.getBoolean("is_game");
                                                boolean isContact = arg.getBoolean("is_contact");

                                                LinkedList<C2SModuleArgument> retArr = null;
                                                // A "game_friend" value in the entry decides the
                                                // list. Without it the entry goes to other when
                                                // other is requested, otherwise to game. Example:
                                                // "friends/game" with no game_friend puts the entry
                                                // in game.
                                                if (isGame != null) {
                                                    if ((Boolean) isGame) {
                                                        retArr = cont_game;
                                                    } else {
                                                        retArr = cont_other;
                                                    }
                                                } else if (getOther) {
                                                    retArr = cont_other;
                                                } else if (getGame) {
                                                    retArr = cont_game;
                                                }
                                                C2SModuleArgument setArg = new C2SModuleArgument();
                                                setArg.put("vid", vid);
                                                setArg.put("uid", uid);
                                                setArg.put("nickName", nickName);
                                                setArg.put("alias", alias);
                                                setArg.put("facebookId", facebookId);
                                                setArg.put("profileImageURL", profileImageURL);
                                                setArg.put("country", country);
                                                // "messageBlocked" is always false in these entries.
                                                setArg.put("messageBlocked", false);
                                                setArg.put("isFacebook", isFacebook);
                                                setArg.put("isHive", isHive);
                                                setArg.put("isGame", isGameCenter);
                                                setArg.put("isContact", isContact);
                                                retArr.add(setArg);
                                            }
                                        }
                                        // Only the requested groups are put in the result, so
                                        // "friends/game" returns no "other" key.
                                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                                        if (getGame) {
                                            Object[] serObject = cont_game.toArray(new Object[cont_game.size()]);
                                            delegateArg.put("game", serObject);
                                        }
                                        if (getOther) {
                                            Object[] serObject = cont_other.toArray(new Object[cont_other.size()]);
                                            delegateArg.put("other", serObject);
                                        }
                                        C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
                                    }
                                    break;
                                default:
                                    final C2SModuleError error = new C2SModuleError("logincenter friends getvid error(" + responseGetVid.errno + ")", Code.FailOperation);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                    break;

                            }
                        }
                    }
                }).start();
            }
        } else if ("logout".equals(type)) {
            // The library logout reply leads to the login-center logout, which also clears the
            // stored keys.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            TryAuthLogout(arg, completionHandler);
        } else if ("guest/acquire_uid".equals(type)) {
            // The acquired uid is kept in formalVid. After one second, the library binds it to the
            // stored hub uid on the UI thread, and that reply continues in the guest/bind branch.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error_code != 0) {
                progressLogin = false;
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                final String uid = arg.getString("uid");
                formalVid = uid;

                // wait a second before binding
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            // An interrupted wait is only logged, and the bind still runs.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // guest/bind
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                                // guestBind takes the stored hub uid and the newly acquired uid. A
                                // negative start ends the login with FailOperation.
                                String hub_uid = pref.getString(LAST_HUB_UID, null);
                                int ret = libPeppermint.guestBind(hub_uid, uid, new PeppermintCallback() {
                                    @Override
                                    public void run(JSONObject jsonObject) {
                                        FnHubCallbackWithJSON(jsonObject, param);
                                    }
                                });
                                if (ret < 0) {
                                    progressLogin = false;
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("guest bind error(" + ret + ")", Code.FailOperation));
                                }
                            }
                        });
                    }
                }).start();
            }
            
        } else if ("guest/bind".equals(type)) {
            // A bind reply stores its uid as the hub uid. After one second, library auth runs on
            // the UI thread, and its "auth" reply leads to TryAuthLogin.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                progressLogin = false;
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                final String uid = arg.getString("uid");

                if (uid == null) {
                    progressLogin = false;
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("vid is missing", Code.FailOperation));
                } else {
                    SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Stored before auth so that TryAuthLogin reads the bound uid from
                    // preferences.
                    editor.putString(LAST_HUB_UID, uid);
                    editor.commit();

                    // wait a second before auth
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // auth
                            weakActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The auth reply comes back to the "auth" branch with the same
                                    // param.
                                    int ret = libPeppermint.auth(new PeppermintCallback() {
                                        @Override
                                        public void run(JSONObject jsonObject) {
                                            FnHubCallbackWithJSON(jsonObject, param);
                                        }
                                    });

                                    if (ret < 0) {
                                        progressLogin = false;
                                        C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("auth error(" + ret + ")", Code.FailOperation));
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        } else if ("message/write".equals(type)) {
            // The sent uids are returned as an array, with the vids known for them.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                Object obj = arg.getObject("uid");
                if (obj == null) {
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("vid or uid is missing", Code.FailOperation));
                } else {
                    String uid = null;
                    // Uids come back as one comma-separated string. Only uids with a known vid add
                    // to the vid array. Example: "10,30" with only 10→a mapped gives uid
                    // ["10","30"] and vid ["a"].
                    StringTokenizer st = new StringTokenizer((String)obj, ",");
                    String str[] = new String[st.countTokens()];
                    ArrayList<String> vids = new ArrayList<String>();
                    for (int i = 0; st.hasMoreElements(); i++) {
                        uid = st.nextToken();
                        str[i] = uid;
                        String vid = uid2vid.get(uid);
                        if (!TextUtils.isEmpty(vid)) {
                            vids.add(vid);
                        }
                    }

                    String[] arrVid = new String[vids.size()];
                    for (int i = 0; i < arrVid.length; i++) {
                        arrVid[i] = vids.get(i);
                    }

                    Object[] idList = null;
                    if( obj instanceof Object[]) {
                        idList = (Object[])obj;
                    } else {
                        String idStr = (String)obj;
                        idList = new Object[1];
                        idList[0] = idStr;
                    }

                    // The uid and vid arrays can differ in length when some uids have no mapping.
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("uid", str);
                    delegateArg.put("vid", arrVid);
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                }
            }
        } else if ("wall/write".equals(type) || "wall/write_by_user".equals(type)) {
            // The wall reply's error, or null, goes straight to the handler with no argument.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
        } else if ("upload/image_with_json".equals(type)) {
            // The upload reply's "img_url" replaces the image. The original arguments are copied
            // so the caller's object keeps its "image".
            C2SModuleSnsImageUploadParameter pkParameter = (C2SModuleSnsImageUploadParameter) param;
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) pkParameter.completionHandler;

            if (error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                String url = arg.getString("img_url");
                C2SModuleArgument arg1 = (C2SModuleArgument) pkParameter.arg;
                // The copy drops "image" and adds "imageURL", which PostInternalNext reads for
                // "picture".
                C2SModuleArgument newArg = new C2SModuleArgument(arg1);
                newArg.remove("image");
                newArg.put("imageURL", url);
                PostInternalNext(newArg, completionHandler);
            }
        } else if ("device/registered".equals(type)) {

            // A device registration reply sets the authorized state: false on any error, otherwise
            // the reply's "is_registered".
            if (error != null) {
                social.isAuthorized = false;
            } else {
                boolean is_registered = arg.getBoolean("is_registered");
                social.isAuthorized = is_registered;
            }

            // Here param is an init handler rather than a completion handler, and it is called
            // directly on the reply's thread.
            final C2SModuleSnsInitCompletionHandler completionHandler = (C2SModuleSnsInitCompletionHandler) param;

            completionHandler.onComplete(error);
        } else if ("savedata/upload".equals(type)) {
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
        } else if ("savedata/download".equals(type)) {
            // A reply with "retry_required" is reported as OperationPending. Otherwise the data
            // and hash are returned.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            } else {
                boolean retry = arg.getBoolean("retry_required");
                if (retry) {
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("retry", Code.OperationPending));
                } else {
                    String data = arg.getString("data");
                    String hash = arg.getString("hash");

                    // A missing data or hash value is returned as an empty string rather than
                    // omitted.
                    if (data == null) {
                        data = "";
                    }
                    if (hash == null) {
                        hash = "";
                    }

                    arg = new C2SModuleArgument();
                    arg.putData("data", data);
                    arg.putData("hash", hash);
                    C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
                }
            }
        } else if ("message/get_invitations".equals(type)) {
            // Invitations are returned under "messages" with type "getInvitations". A failed cast
            // leaves the empty array.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "getInvitations");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                // If getObject itself returns null, that null replaces the empty array.
                Object[] objList = new Object[0];
                try {
                    objList = (Object[])arg.getObject("messages");
                } catch(Exception e) {
                    e.printStackTrace();
                }

                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "getInvitations");
                delegateArg.put("messages", objList);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("message/noticount".equals(type)) {
            // The count is read from "data.messages_count". Any exception or missing data is
            // reported as "messages data is null.".
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "message");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                try {
                    // Example: a reply without "data" makes dataArg null, the next call throws,
                    // and the catch reports FailOperation.
                    C2SModuleArgument dataArg = (C2SModuleArgument)arg.getObject("data");
                    JSONObject json = dataArg.toJSONObject();
                    if(json != null) {
                        int noticount = json.getInt("messages_count");

                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "message");
                        delegateArg.put("messageCount", noticount);
                        C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
                    } else {
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("messages data is null.", Code.FailOperation));
                    }
                } catch (Exception e) {
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("messages data is null.", Code.FailOperation));
                }
            }
        } else if ("friends/facebook".equals(type)) {
            // Reached from the request_user_token reply in FnHubFacebookCallback. The social
            // friends' uids are resolved to vids, and vid, uid and app-scoped id come back for
            // each friend.
            C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", "facebook");
                delegateArg.put("type", "friendsList");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                // 페이스북 친구 목록
                JSONArray uid_vids = new JSONArray();
                // Friends are read from "data". Each uid is sent to GetVid in the reply's order.
                Object[] friendList = (Object[]) arg.getObject("data");
                for (Object obj : friendList) {
                    C2SModuleArgument item = (C2SModuleArgument) obj;
                    uid_vids.put(item.getString("uid"));
                }

                SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                String vid_authenticate = pref.getString(LAST_AUTH_VID, null);
                String vid_authsession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
                if (TextUtils.isEmpty(vid_authenticate) || TextUtils.isEmpty(vid_authsession)) {
                    vid_authenticate = pref.getString(LAST_GUEST_VID, null);
                    vid_authsession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
                }

                final C2SModuleArgument userArg = arg;
                final JSONObject sendData = new JSONObject();
                try {
                    sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                    sendData.put("did", ActiveUser.getDID());
                    sendData.put("vid", vid_authenticate);
                    sendData.put("sessionkey", vid_authsession);
                    sendData.put("platform", "hub");
                    sendData.put("uid_list", uid_vids);
                } catch (JSONException e) {
                    e.printStackTrace();
                    final C2SModuleError error1 = new C2SModuleError("logincenter facebook friends error(friends sendData JSONException)", Code.FailConvertToJsonFormat);
                    C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error1);
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResponseGetvidData responseGetVid = (ResponseGetvidData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_GetVid, sendData);
                        if (responseGetVid == null) {
                            progressLogin = false;
                            final C2SModuleError error = new C2SModuleError("logincenter facebook friends error(response nothing)", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                        } else {
                            switch (responseGetVid.errno) {
                                case 0:
                                    LinkedList<C2SModuleArgument> cont_facebook = new LinkedList<C2SModuleArgument>();
                                    final JSONArray vids = responseGetVid.vid_list;
                                    if (uid_vids.length() != vids.length()) {
                                        final C2SModuleError error = new C2SModuleError("logincenter friends error(unknown error)", Code.Unknown);
                                        C2SModuleCompletionHandlerList.Run(completionHandler, userArg, error);
                                    } else {
                                        synchronized (vid2uid) {
                                            for (int i = 0; i < uid_vids.length(); i++) {
                                                String uid = uid_vids.optString(i, "0");
                                                String vid = vids.optString(i, "0");
                                                uid2vid.put(uid, vid);
                                                vid2uid.put(vid, uid);
                                            }
                                            for (Object objArg : friendList) {
                                                C2SModuleArgument arg = (C2SModuleArgument) objArg;
                                                String uid = arg.getString("uid");
                                                String vid = uid2vid.get(uid);
                                                if(TextUtils.isEmpty(vid)) {
                                                    vid = "0";
                                                }
                                                // Each entry carries vid ("0" when unmapped), uid
                                                // and appScopedId only.
                                                String app_scoped_id = arg.getString("app_scoped_id");

                                                C2SModuleArgument setArg = new C2SModuleArgument();
                                                setArg.put("vid", vid);
                                                setArg.put("uid", uid);
                                                setArg.put("appScopedId", app_scoped_id);
                                                cont_facebook.add(setArg);
                                            }
                                        }
                                        // Results carry service "facebook" and type "friendsList"
                                        // under "list".
                                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                                        delegateArg.put("service", "facebook");
                                        delegateArg.put("type", "friendsList");
                                        Object[] serObject = cont_facebook.toArray(new Object[cont_facebook.size()]);
                                        delegateArg.put("list", serObject);
                                        C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
                                    }
                                    break;
                                default:
                                    final C2SModuleError error = new C2SModuleError("logincenter friends getvid error(" + responseGetVid.errno + ")", Code.FailOperation);
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                    break;

                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Handles social/connect replies. A nonzero error_code becomes CancelOperation for 2004 and
     * FailOperation otherwise. Connect results carry the reply's service and type "connect".
     */
    private void FnHubGoogleplusCallback(JSONObject jsonObject, Object param) {
        LogE(jsonObject.toString());

        C2SModuleArgument arg = null;
        C2SModuleError error = null;
        try {
            arg = new C2SModuleArgument(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", Code.InvalidJsonFormat);
        }

        String service = arg.getString("service");
        String type = arg.getString("type");
        int error_code = arg.getInteger("error_code");
        String error_msg = arg.getString("error_msg");

        if (error_code != 0) {
            if (2004 == error_code)
                error = new C2SModuleError("hub error(" + error_code + "), "+error_msg, Code.CancelOperation);
            else
                error = new C2SModuleError("hub error(" + error_code + "), "+error_msg, Code.FailOperation);
        }

        if ("social/connect".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            // Error 1300 on connect starts C2SModuleSns.PGSLoginProc with a null argument, and the
            // connect handler is not run on this path.
            if (error_code == 1300) {
                C2SModuleSns.PGSLoginProc((C2SModuleArgument)null );
            } else if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("type", "connect");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("type", "connect");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        }
    }

    /**
     * Routes replies of social requests by "type". A nonzero error_code becomes CancelOperation
     * for 3000 and FailOperation otherwise. Each result carries the reply's "service".
     */
    private void FnHubFacebookCallback(JSONObject jsonObject, Object param) {
        LogE(jsonObject.toString());

        C2SModuleArgument arg = null;
        C2SModuleError error = null;
        try {
            arg = new C2SModuleArgument(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", Code.InvalidJsonFormat);
        }

        String service = arg.getString("service");
        String type = arg.getString("type");
        int error_code = arg.getInteger("error_code");
        String error_msg = arg.getString("error_msg");

        if (error_code != 0) {
            if (3000 == error_code)
                error = new C2SModuleError("hub error(" + error_code + "), "+error_msg, Code.CancelOperation);
            else
                error = new C2SModuleError("hub error(" + error_code + "), "+error_msg, Code.FailOperation);
        }

        // The invitation list becomes "other" entries with facebookId, nickName, country (only
        // when present) and profileImageURL. "game" is an empty C2SModuleArgument.
        if ("social/request_invitation_list".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error == null) {
                // Each user's "uid" is placed under "facebookId", whatever the service.
                final Object[] users = (Object[]) arg.getObject("users");
                final LinkedList<C2SModuleArgument> cont_other = new LinkedList<C2SModuleArgument>();
                for (int i = 0; i < users.length; i++) {
                    C2SModuleArgument item = (C2SModuleArgument) users[i];
                    C2SModuleArgument friendArg = new C2SModuleArgument();
                    friendArg.put("facebookId", item.getString("uid"));
                    friendArg.put("nickName", item.getString("name"));
                    if( item.getString("country") != null ) {
                        friendArg.put("country", item.getString("country"));
                    }
                    friendArg.put("profileImageURL", item.getString("picture"));
                    cont_other.add(friendArg);
                }

                final C2SModuleArgument facebookArg = new C2SModuleArgument();
                facebookArg.put("game", new C2SModuleArgument());
                facebookArg.put("other", cont_other.toArray(new Object[cont_other.size()]));
                facebookArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, facebookArg, error);
            } else {
                // On error, both "other" and "game" are empty C2SModuleArgument values, not
                // arrays.
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("other", new C2SModuleArgument());
                delegateArg.put("game", new C2SModuleArgument());
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("social/send_app_invitation".equals(type) || "social/invite_dialog".equals(type)) {

            // Invitation and invite-dialog replies return their "receivers" under "facebookId"; a
            // failed cast leaves an empty array.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                Object[] objList = new Object[0];
                try {
                 objList = (Object[])arg.getObject("receivers");
                } catch(Exception e) {
                    e.printStackTrace();
                }

                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("facebookId", objList);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("social/received_invite".equals(type)) {

            // The reply's "data" is passed unchanged under "receivedInvite".
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("type", "receivedInvite");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("receivedInvite", arg.getObject("data"));
                delegateArg.put("service", service);
                delegateArg.put("type", "receivedInvite");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("social/user_profile_image".equals(type)) {

            // The reply's "url" is passed as it is.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("url", arg.getObject("url"));
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }
        } else if ("social/request_user_profile".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {

                C2SModuleArgument delegateArg = new C2SModuleArgument();

                // Fields are read from the raw reply, and any missing one throws. The error is
                // then set while the fields already copied stay in delegateArg. Example: a reply
                // without "gender" keeps uid and e-mail.
                try {
                    delegateArg.put("uid", jsonObject.get("uid"));
                    delegateArg.put("e-mail", jsonObject.getString("email"));
                    delegateArg.put("gender", jsonObject.getString("gender"));
                    delegateArg.put("language", jsonObject.getString("language"));
                    delegateArg.put("country", jsonObject.getString("country"));
                    delegateArg.put("screen_name", jsonObject.getString("screen_name"));
                    delegateArg.put("username", jsonObject.getString("username"));
                    delegateArg.put("second_email", jsonObject.getString("second_email"));
                    delegateArg.put("about", jsonObject.getString("about"));
                    delegateArg.put("service", service);
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("request user profile error", Code.FailOperation);
                }

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }

        } else if ("social/logout".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {

                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);

                try {
                    // "result" 1 means true and any other number false. A missing result is
                    // reported as FailOperation.
                    int result = jsonObject.getInt("result");

                    if (result == 1) {
                        delegateArg.putData("result", true);
                    } else {
                        delegateArg.putData("result", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("facebook request error. (logout)", Code.FailOperation);
                }

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }

        } else if ("social/is_authorized".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {

                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);

                try {
                    // "is_authorized" 1 means true and any other number false. A missing value is
                    // reported as FailOperation.
                    int result = jsonObject.getInt("is_authorized");

                    if (result == 1) {
                        delegateArg.putData("isAuthorized", true);
                    } else {
                        delegateArg.putData("isAuthorized", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("facebook request error. (authorized)", Code.FailOperation);
                }

                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }

        } else if ("social/share_app_activity".equals(type)) {

            // Both outcomes return only the service; the error tells them apart.
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            }

        } else if ("social/request_user_token".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;

            if (error != null) {
                C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("service", service);
                delegateArg.put("type", "friendsList");
                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
            } else {
                // The whole token reply is forwarded as the body of "friends/facebook", whose
                // reply is resolved to vids in FnHubCallbackWithJSON.
                int ret = libPeppermint.asyncRequest("friends/facebook", jsonObject, new PeppermintCallback() {
                    @Override
                    public void run(JSONObject jsonObject) {
                        FnHubCallbackWithJSON(jsonObject, completionHandler);
                    }
                });

                if (ret < 0) {
                    final C2SModuleError asyncError = new C2SModuleError("friends/facebook asyncRequest error(" + ret + ")", Code.FailOperation);
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.put("service", service);
                    delegateArg.put("type", "friendsList");
                    C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, asyncError);
                }

            }

        }
    }

    /**
     * The reply's content is ignored: the dialog flag is cleared, and the handler always gets a
     * null argument and a null error.
     */
    private void FnHubDialogCallback(JSONObject jsonObject, Object param) {
        progressShow = false;

        C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param;
        C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
    }

    /**
     * Maps hub user keys to module keys: uid, id→nickName, name→alias, picture→profileImageURL,
     * country and comment always, then birthDay, facebookId, e-mail and gender only when present.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument arg) {
        C2SModuleArgument ret = new C2SModuleArgument();
        ret.put("uid", arg.getObject("uid"));
        ret.put("nickName", arg.getObject("id"));
        ret.put("alias", arg.getObject("name"));
        ret.put("profileImageURL", arg.getObject("picture"));
        ret.put("country", arg.getObject("country"));
        ret.put("comment", arg.getObject("comment"));

        String birthday = arg.getString("birthday");
        if (birthday != null) {
            ret.put("birthDay", birthday);
        }

        String facebookId = arg.getString("fbid");
        if (facebookId != null) {
            ret.put("facebookId", facebookId);
        }

        String email = arg.getString("email");
        if (email != null) {
            ret.put("e-mail", email);
        }

        String gender = arg.getString("gender");
        if (gender != null) {
            ret.put("gender", gender);
        }

        return ret;
    }

    /**
     * Logs in on the login center with the stored hub uid and session and the current vid and
     * session. The result is a finished login, a "select" step, or a failure. recursive lets errno
     * 103 start library auth again; the only caller in this class passes false.
     */
    private C2SModuleError TryAuthLogin(final C2SModuleCompletionHandler completionHandler, final boolean recursive) {
        final JSONObject sendData = new JSONObject();
        SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
        final String hubSession = pref.getString(LAST_HUB_SESSION_TOKEN, null);
        final String hubUid = pref.getString(LAST_HUB_UID, null);

        // Missing hub values end the login at once. The handler gets the error and it is also
        // returned.
        if (TextUtils.isEmpty(hubSession) || TextUtils.isEmpty(hubUid)) {
            progressLogin = false;
            final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(hubSessionToken or hubUID is Empty)", Code.FailOperation);
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            return error;
        }

        String prologin_appid = C2SModuleAppInfo.getInstance().getAppId();
        String prologin_did = ActiveUser.getDID();
        String platform = "hub";
        String vid_authenticate = pref.getString(LAST_AUTH_VID, null);
        String vid_authsession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
        String vid_guest = pref.getString(LAST_GUEST_VID, null);
        String vid_guestSession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
        try {
            sendData.put("appid", prologin_appid);
            sendData.put("did", prologin_did);
            sendData.put("platform", platform);
            sendData.put("uid", hubUid);
            sendData.put("token", hubSession);
            // Only the account vid is tested. Example: a stored account vid "a" sends vid "a" with
            // its session, and without one the guest pair is sent.
            if (!TextUtils.isEmpty(vid_authenticate)) {
                sendData.put("vid", vid_authenticate);
                sendData.put("sessionkey", vid_authsession);
            } else {
                sendData.put("vid", vid_guest);
                sendData.put("sessionkey", vid_guestSession);
            }
            sendData.put("country", ModuleManager.getDatas(weakActivity.get()).getCountry());
            sendData.put("language", ModuleManager.getDatas(weakActivity.get()).getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
            progressLogin = false;
            final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth sendData JSONException)", Code.FailConvertToJsonFormat);
            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
            return error;
        }

        // The guest vid is kept so a successful login can drop its vid2uid entry.
        final String vid_guest_temp = vid_guest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseLoginData responseLogin = (ResponseLoginData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Login, sendData);
                if (responseLogin == null) {
                    progressLogin = false;
                    final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(response nothing)", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                } else {
                    SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
                    switch (responseLogin.errno) {
                        case 0:
                            String result_vid = responseLogin.vid;
                            sessionToken = responseLogin.sessionkey;

                            // An empty session key means a vid must be chosen first. selectUrl is
                            // kept for the "select" login type, and currentVid and usedVid go to
                            // the handler with no error.
                            if (TextUtils.isEmpty(responseLogin.sessionkey)) {

                                selectUrl = responseLogin.url;

                                progressLogin = false;
                                C2SModuleArgument delegateArg = new C2SModuleArgument();
                                delegateArg.put("type", "select");
                                delegateArg.put("currentVid", vid_guest_temp);
                                delegateArg.put("usedVid", result_vid);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
                            } else {
                                // The guest vid's mapping is replaced by the account vid, mapped
                                // both ways to the hub uid.
                                synchronized (vid2uid) {
                                    vid2uid.remove(vid_guest_temp);
                                    vid2uid.put(result_vid, hubUid);
                                    uid2vid.put(hubUid, result_vid);
                                }
                                // The guest keys are removed and the account vid and session
                                // stored, so Initialize later picks "platform".
                                SharedPreferences.Editor editor = pref.edit();
                                editor.remove(LAST_GUEST_VID);
                                editor.remove(LAST_GUEST_SESSION_TOKEN);
                                editor.putString(LAST_AUTH_VID, result_vid);
                                editor.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
                                editor.commit();

                                progressLogin = false;

                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleArgument sessionArg = new C2SModuleArgument();
                                        sessionArg.put("sessionToken", sessionToken);
                                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, sessionArg, null);
                                    }
                                });

                                C2SModuleArgument delegateArg = new C2SModuleArgument();
                                delegateArg.put("vid", result_vid);
                                delegateArg.put("uid", hubUid);
                                delegateArg.put("sessionToken", sessionToken);
                                // "uidSession" is the hub session token read back from
                                // preferences.
                                String hubSession = pref.getString(LAST_HUB_SESSION_TOKEN, null);
                                delegateArg.put("uidSession", hubSession);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
                            }
                            break;
                        // Errno 10 removes only the account session. The next login sends the
                        // stored vid with no "sessionkey", because org.json's put with a null
                        // value leaves the key out.
                        case 10: {
                            SharedPreferences.Editor modifier = pref.edit();
                            modifier.remove(LAST_AUTH_SESSION_TOKEN);
                            modifier.commit();
                            progressLogin = false;
                            final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(" + responseLogin.errno + ")", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            break;
                        }
                        // Errno 103 removes the hub and account keys and logs out of the library.
                        // With recursive set, library auth starts again instead of reporting the
                        // error.
                        case 103: {
                            SharedPreferences.Editor modifier = pref.edit();
                            modifier.remove(LAST_HUB_SESSION_TOKEN);
                            modifier.remove(LAST_HUB_UID);
                            modifier.remove(LAST_AUTH_SESSION_TOKEN);
                            modifier.remove(LAST_AUTH_VID);
                            modifier.commit();
                            libPeppermint.logout(new PeppermintCallback() {
                                @Override
                                public void run(JSONObject jsonObject) {}
                            });
                            if (recursive) {
                                TryHubLogin(null, completionHandler);
                                break;
                            }
                            progressLogin = false;
                            final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(" + responseLogin.errno + ")", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            break;
                        }
                        case 2000:
                            // With block_action 1, the dialog is shown and the failure is reported
                            // at once, with the stored keys left untouched.
                            if (responseLogin.block_action == 1) {
                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleSnsHubDialog hubDialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseLogin);
                                        hubDialog.show();
                                    }
                                });
                                // The dialog finishes the app; the login ends as failed now.
                                progressLogin = false;
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("logincenter TryAuthLogin error(auth " + responseLogin.errno + ")", Code.FailOperation));
                            } else if (responseLogin.block_action == 2) {
                                // With block_action 2, the hub and account keys are wiped and the
                                // library logs out before the dialog opens. The failure is
                                // reported when the dialog finishes.
                                SharedPreferences.Editor modifier = pref.edit();
                                modifier.remove(LAST_HUB_SESSION_TOKEN);
                                modifier.remove(LAST_HUB_UID);
                                modifier.remove(LAST_AUTH_SESSION_TOKEN);
                                modifier.remove(LAST_AUTH_VID);
                                modifier.commit();
                                libPeppermint.logout(new PeppermintCallback() {
                                    @Override
                                    public void run(JSONObject jsonObject) {}
                                });

                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleSnsHubDialog hubDialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseLogin);
                                        hubDialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
                                            @Override
                                            public void onFinish() {
                                                progressLogin = false;
                                                final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth " + responseLogin.errno + ")", Code.FailOperation);
                                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                            }
                                        });
                                        hubDialog.show();
                                    }
                                });
                            }
                            break;
                        default:
                            // Any other errno ends the login with its number in the message and
                            // leaves the stored keys alone.
                            progressLogin = false;
                            final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth " + responseLogin.errno + ")", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                            break;
                    }
                }
            }
        }).start();

        // The empty error means only that the login thread started.
        return new C2SModuleError();
    }

    /**
     * Starts library auth. Its "auth" reply continues in FnHubCallbackWithJSON. On a failed start
     * the handler is not run; the login ends, and the given error (or a new one when null) is
     * returned.
     */
    private C2SModuleError TryHubLogin(C2SModuleError error, final C2SModuleCompletionHandler completionHandler) {
        int ret = libPeppermint.auth(new PeppermintCallback() {
            @Override
            public void run(JSONObject jsonObject) {
                FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
        });
        if (ret < 0) {
            progressLogin = false;
            // Both callers in this class pass null, so a failed start returns "auth(<ret>)".
            if (error == null) {
                C2SModuleError e = new C2SModuleError("auth(" + ret + ")", Code.FailOperation);
                return e;
            } else {
                return error;
            }
        }
        return new C2SModuleError();
    }

    /**
     * Finishes a select step. A given error ends the login and is reported with the argument.
     * Otherwise the login center is asked to move the guest to the selected vid, and success
     * stores the same state as TryAuthLogin.
     */
    private void UpdateUser(final C2SModuleArgument arg,  C2SModuleError error, final C2SModuleCompletionHandler completionHandler) {
        if (error != null) {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
        } else {
            
            // The hub and guest values are read from preferences again here, not taken from the
            // caller's checks.
            SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);

            final String hubUID = pref.getString(LAST_HUB_UID, null);
            final String hubSessionToken = pref.getString(LAST_HUB_SESSION_TOKEN, null);
            final String vid_guest = pref.getString(LAST_GUEST_VID, null);
            final String vid_guestSession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);

            final JSONObject sendData = new JSONObject();
            String appid = C2SModuleAppInfo.getInstance().getAppId();
            String did = ActiveUser.getDID();
            // The request names the current guest vid and session, the hub uid and token, and the
            // vid chosen as "update_vid".
            String vid = vid_guest; // Guest Vid
            String sessionkey = vid_guestSession; // Guest SessionToken
            String platform = "hub";
            String uid = hubUID; // Hub UID
            String token = hubSessionToken; // Hub SessionToken
            String update_vid = arg.getString("select"); // Select Vid
            try {
                sendData.put("appid", appid);
                sendData.put("did", did);
                sendData.put("vid", vid);
                sendData.put("sessionkey", sessionkey);
                sendData.put("platform", platform);
                sendData.put("uid", uid);
                sendData.put("token", token);
                sendData.put("update_vid", update_vid);
                sendData.put("country", ModuleManager.getDatas(weakActivity.get()).getCountry());
                sendData.put("language", ModuleManager.getDatas(weakActivity.get()).getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
                progressLogin = false;
                final C2SModuleError error1 = new C2SModuleError("logincenter UpdateUser error(UpdateUser sendData JSONException)", Code.FailConvertToJsonFormat);
                C2SModuleCompletionHandlerList.Run(completionHandler, null, error1);
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ResponseUpdateData responseUpdate = (ResponseUpdateData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Update, sendData);
                    if (responseUpdate == null) {
                        progressLogin = false;
                        C2SModuleError error1 = new C2SModuleError("logincenter UpdateUser error(response nothing)", Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, error1);
                    } else {

                        SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);

                        switch (responseUpdate.errno) {
                            case 0: {
                                // Success maps the new vid to the hub uid, drops the guest vid's
                                // mapping, and swaps the guest keys for the account keys, as
                                // TryAuthLogin does.
                                String result_vid = responseUpdate.vid;
                                sessionToken = responseUpdate.sessionkey;
                                synchronized (vid2uid) {
                                    vid2uid.remove(vid_guest);
                                    vid2uid.put(result_vid, hubUID);
                                    uid2vid.put(hubUID, result_vid);
                                }

                                SharedPreferences.Editor editor = pref.edit();
                                editor.remove(LAST_GUEST_VID);
                                editor.remove(LAST_GUEST_SESSION_TOKEN);
                                editor.putString(LAST_AUTH_VID, result_vid);
                                editor.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
                                editor.commit();

                                progressLogin = false;

                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleArgument arg = new C2SModuleArgument();
                                        arg.put("sessionToken", sessionToken);
                                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
                                    }
                                });

                                C2SModuleArgument delegateArg = new C2SModuleArgument();
                                delegateArg.put("vid", result_vid);
                                delegateArg.put("uid", hubUID);
                                delegateArg.put("sessionToken", sessionToken);
                                String hub_sessionkey = pref.getString(LAST_HUB_SESSION_TOKEN, null);
                                delegateArg.put("uidSession", hub_sessionkey);
                                C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
                                break;
                            }
                            case 2000:
                            {
                                // The block dialog is built from a ResponseLoginData elsewhere in
                                // this class, so the update reply's fields are copied into one
                                // first.
                                ResponseLoginData responseLogin = convertResponseUpdateDataToResponseLoginData(responseUpdate);

                                if (responseLogin.block_action == 1) {
                                    weakActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            C2SModuleSnsHubDialog hubDialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseLogin);
                                            hubDialog.show();
                                        }
                                    });
                                    // The dialog finishes the app; the login ends as failed now.
                                    progressLogin = false;
                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("logincenter UpdateUser error(auth " + responseLogin.errno + ")", Code.FailOperation));
                                } else if (responseLogin.block_action == 2) {
                                    // block_action 2 wipes the hub and account keys and logs out
                                    // before the dialog opens, as in TryAuthLogin.
                                    SharedPreferences.Editor modifier = pref.edit();
                                    modifier.remove(LAST_HUB_SESSION_TOKEN);
                                    modifier.remove(LAST_HUB_UID);
                                    modifier.remove(LAST_AUTH_SESSION_TOKEN);
                                    modifier.remove(LAST_AUTH_VID);
                                    modifier.commit();
                                    libPeppermint.logout(new PeppermintCallback() {
                                        @Override
                                        public void run(JSONObject jsonObject) {}
                                    });

                                    weakActivity.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            C2SModuleSnsHubDialog hubDialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseLogin);
                                            hubDialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
                                                @Override
                                                public void onFinish() {
                                                    progressLogin = false;
                                                    final C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth " + responseLogin.errno + ")", Code.FailOperation);
                                                    C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                                }
                                            });
                                            hubDialog.show();
                                        }
                                    });
                                }
                            }
                            break;
                            default:
                                progressLogin = false;
                                final C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(auth " + responseUpdate.errno + ")", Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
                                break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Copies errno, vid, sessionkey and the four block fields. Other fields of the new object keep
     * their defaults.
     */
    private ResponseLoginData convertResponseUpdateDataToResponseLoginData(ResponseUpdateData responseUpdate) {
        ResponseLoginData responseLogin = new ResponseLoginData();
        responseLogin.errno = responseUpdate.errno;
        responseLogin.vid = responseUpdate.vid;
        responseLogin.sessionkey = responseUpdate.sessionkey;
        responseLogin.block_title = responseUpdate.block_title;
        responseLogin.block_message = responseUpdate.block_message;
        responseLogin.block_button = responseUpdate.block_button;
        responseLogin.block_action = responseUpdate.block_action;

        return responseLogin;
    }

    /**
     * Logs out on the login center. The identity to send is read first, and only then are all six
     * keys removed; reading after the removal would find nothing. The keys stay removed even when
     * the network call fails.
     */
    private void TryAuthLogout(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        SharedPreferences pref = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
        String vid_authenticate = pref.getString(LAST_AUTH_VID, null);
        String vid_authsession = pref.getString(LAST_AUTH_SESSION_TOKEN, null);
        if (TextUtils.isEmpty(vid_authenticate) || TextUtils.isEmpty(vid_authsession)) {
            vid_authenticate = pref.getString(LAST_GUEST_VID, null);
            vid_authsession = pref.getString(LAST_GUEST_SESSION_TOKEN, null);
        }

        // local pref delete.
        SharedPreferences.Editor modifier = pref.edit();
        // Removed with commit before the network call, so local state is already signed out when
        // the handler runs.
        modifier.remove(LAST_HUB_UID);
        modifier.remove(LAST_HUB_SESSION_TOKEN);
        modifier.remove(LAST_AUTH_VID);
        modifier.remove(LAST_AUTH_SESSION_TOKEN);
        modifier.remove(LAST_GUEST_VID);
        modifier.remove(LAST_GUEST_SESSION_TOKEN);
        modifier.commit();

        final JSONObject sendData = new JSONObject();
        try {
            sendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
            sendData.put("did", ActiveUser.getDID());
            sendData.put("vid", vid_authenticate);
            sendData.put("sessionkey", vid_authsession);
        } catch (JSONException e) {
            e.printStackTrace();
            final C2SModuleError error = new C2SModuleError("logincenter logout error(logout sendData JSONException)", Code.FailConvertToJsonFormat);
            C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
            return;
        }

        final C2SModuleArgument logoutArg = arg;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A blocking call on a worker thread. Errno 0 and 10 both count as success.
                ResponseLogoutData responseLogout = (ResponseLogoutData) C2SModuleNetwork.processNetworkTask(weakActivity.get(), RequestNetworkCmd.LoginCenter_Logout, sendData);
                if (responseLogout == null) {
                    final C2SModuleError error = new C2SModuleError("logincenter logout error(response nothing)", Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, error);
                } else {
                    switch (responseLogout.errno) {
                        case 0:
                            C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, null);
                            break;
                        // Errno 10 still succeeds, but "isDuplicateLogin" true is put on the
                        // caller's argument object.
                        case 10:
                            logoutArg.putData("isDuplicateLogin", true);
                            C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, null);
                            break;
                        default:
                            final C2SModuleError error = new C2SModuleError("logincenter logout error(response " + responseLogout.error + ")", Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, error);
                            break;
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the preference key name for the guest vid, not the stored vid.
     */
    public static String getGuestVidKey() {
        return LAST_GUEST_VID;
    }

    /**
     * Returns the preference key name for the guest session key, not the stored key.
     */
    public static String getGuestVidSessionKey() {
        return LAST_GUEST_SESSION_TOKEN;
    }
    // Activity

    @Override
    public void onResumeInternal() {

    }

    /**
     * The pause, resume, start, stop, restart, focus, new-intent and destroy hooks do nothing for
     * this module.
     */
    @Override
    public void onPauseInternal() {
    }

    /**
     * Activity results are passed to the library so its own flows can finish.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        if (libPeppermint != null) {
            libPeppermint.onActivityResult(requestCode, resultCode, data);
        }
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

    /**
     * Permission results are forwarded only while the library has a dialog open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (libPeppermint != null && libPeppermint.getDialog() != null) {
            libPeppermint.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // log

    private void LogE(String msg) {
        // Logging happens only when isShowLog is set, under the inherited TAG.
        if (isShowLog) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Carries the post's arguments and handler through the image upload. Both fields are typed
     * Object and are cast back in the upload branch of FnHubCallbackWithJSON.
     */
    private class C2SModuleSnsImageUploadParameter {
        public Object arg;
        public Object completionHandler;
    }
}
