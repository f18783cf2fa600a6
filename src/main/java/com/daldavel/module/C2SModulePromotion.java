/*
 * Exposes static promotion entry points that parse a JSON or argument request, check login, queue
 * a completion handler under an API key and start work in Mercury, Offerwall or UserAcquisition,
 * returning an error object at once. Results arrive later through FnMercuryCB,
 * FnMercuryCBWithData, FnOfferwallCB or the UA data listener, which build a result argument and
 * pop the handler queued for the same API. Info and Show record the request's call type, view name
 * and view code in static fields that the Mercury callbacks read, so a callback only sees the
 * context of the latest accepted call. An instance owns the Mercury and Offerwall objects: the
 * constructor builds them, initialize configures them and registers their callbacks, and the
 * lifecycle hooks forward activity events to both.
 */
package com.daldavel.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.daldavel.appinfo.ApplicationContextProvider;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.offerwall.OfferwallData;
import com.daldavel.module.useracquisition.Campaign;
import com.daldavel.module.useracquisition.UAData;
import com.daldavel.module.useracquisition.UAResult;
import com.daldavel.module.useracquisition.UserAcquisition;
import com.daldavel.module.useracquisition.UserAcquisitionInterface;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class C2SModulePromotion extends C2SModule {
    /**
     * Both libraries receive whatever activity weakActivity holds at construction time; they get
     * their settings and callbacks only later, in initialize.
     */
    public C2SModulePromotion() {
        libMercury = new Mercury(weakActivity.get());
        libOfferwall = new Offerwall(weakActivity.get());
    }

    /**
     * Values stored in callType; each callback compares callType with one of these to decide
     * whether an event answers the request it handles.
     */
    private static final String CALL_TYPE_SHOW = "show";
    private static final String CALL_TYPE_BADGE_INFO = "badgeInfo";
    private static final String CALL_TYPE_VIEW_INFO = "viewInfo";

    /**
     * These three statics hold the state of a single outstanding request, and the Mercury
     * callbacks read them. Each accepted Info or Show call overwrites them, so a result that
     * arrives after a newer call is reported with the newer call's type and view.
     */
    private static String callType;
    /**
     * Name echoed back as the result's viewId; the value "customWebview" means the numeric
     * badgeType is echoed instead.
     */
    private static String showType;
    /**
     * Event code that the badge branch of FnMercuryCB must match; for a custom view it is the
     * caller's own viewId.
     */
    private static int badgeType;
    private static Logger logger = LoggerGroup.createLogger("HiveSDK");

    /**
     * Reads the state from the shared promotion instance, or returns -15 when that instance or its
     * Offerwall is absent; -15 is also the code that getStringOfferwallResult labels a
     * deactivation.
     */
    public static int GetOfferwallState() {
        return promotion != null && promotion.libOfferwall != null ? promotion.libOfferwall.getOfferwallState() : -15;
    }

    public static C2SModuleError Info(String arg) {
        return Info(arg, null);
    }

    /**
     * Null or empty text skips parsing and leads to an empty default argument downstream;
     * malformed JSON returns InvalidJsonFormat with the parser's message and queues nothing.
     */
    public static C2SModuleError Info(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument args = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                args = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }
        return Info(args, completionHandler);
    }

    public static C2SModuleError Info(C2SModuleArgument arg) {
        return Info(arg, null);
    }

    /**
     * Requests badge or view info and returns at once; badge results come through FnMercuryCB and
     * view results through FnMercuryCBWithData, both popping the PromotionInfo handler pushed
     * here.
     */
    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        // Without a caller handler, the result is forwarded to delegate under PromotionInfo.
        if (completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.PromotionInfo, arg, error);
                }
            };
        }

        // The login check runs before any shared state is written, so a logged-out call changes
        // nothing.
        if (social.vid == null) {
            return new C2SModuleError("virtual id is missing", Code.NeedLogin);
        }

        // A type other than badge or view matches no branch and returns the same empty error as an
        // accepted call, without queueing a handler.
        String type = arg.getString("type");
        // A rejected call queues nothing, so it puts back the state of a request still pending.
        String pendingCallType = callType;
        if ("badge".equals(type)) {
            callType = CALL_TYPE_BADGE_INFO;
            // A nonzero numeric viewId selects a custom view; a result of 0 sends the call to the
            // named-view lookup below.
            int viewId = arg.getInteger("viewId");
            if(viewId != 0) {
                // Pushing before the request means the handler is already queued even if Mercury
                // answers during the call.
                completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                showType = "customWebview";
                badgeType = viewId;
                promotion.libMercury.mercuryGetBadge(viewId);
            }else {
                String viewIdStr = arg.getString("viewId");
                // Each name sets the showType echoed back and a fixed badge code; notice and event
                // take the same mapping as main, so their result reports viewId "main" and waits
                // for -21.
                if("fullBanner".equals(viewIdStr)) {
                    showType = "fullBanner";
                    badgeType = -20;
                } else if("main".equals(viewIdStr)) {
                    showType = "main";
                    badgeType = -21;
                } else if("notice".equals(viewIdStr)) {
                    showType = "main";
                    badgeType = -21;
                } else if("event".equals(viewIdStr)) {
                    showType = "main";
                    badgeType = -21;
                } else if("noticeOnly".equals(viewIdStr)) {
                    showType = "noticeOnly";
                    badgeType = -22;
                }else {
                    // An unknown name puts the call type back before rejecting; badgeType is not
                    // yet touched, and nothing has been queued.
                    callType = pendingCallType;

                    return new C2SModuleError("type is missing", Code.InvalidArg);
                }
                // Push and request happen once after the name branch, using the badgeType just
                // chosen.
                completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                promotion.libMercury.mercuryGetBadge(badgeType);
            }

        } else if ("view".equals(type)) {
            // View info hands each request a fresh FnMercuryCBWithData instead of the registered
            // callback; named views leave badgeType as an earlier call set it, which that callback
            // ignores because it echoes showType for them.
            callType = CALL_TYPE_VIEW_INFO;
            String uid = social.uid;
            int viewId = arg.getInteger("viewId");
            if(viewId != 0){
                showType = "customWebview";
                badgeType = viewId;
                completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId, new FnMercuryCBWithData());
            }else {
                String viewIdStr = arg.getString("viewId");
                // Each named view passes its own fixed negative code to mercuryGetCustomViewInfo,
                // while showType keeps the name for the result.
                if ("fullBanner".equals(viewIdStr)) {
                    showType = "fullBanner";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -11, new FnMercuryCBWithData());
                } else if ("notice".equals(viewIdStr)) {
                    showType = "notice";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -12, new FnMercuryCBWithData());
                } else if ("event".equals(viewIdStr)) {
                    showType = "event";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -13, new FnMercuryCBWithData());
                } else if ("noticeOnly".equals(viewIdStr)) {
                    showType = "noticeOnly";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completionHandler);
                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -16, new FnMercuryCBWithData());
                } else {
                    // Restores the previous call type as the badge branch does; showType and
                    // badgeType are untouched on this path too.
                    callType = pendingCallType;
                    return new C2SModuleError("type is missing", Code.InvalidArg);
                }
            }
        }
        // Reached once a request is in flight, or when the type was neither badge nor view.
        return new C2SModuleError();
    }

    public static C2SModuleError Show(String arg) {
        return Show(arg, null);
    }

    /**
     * Same parsing rules as the Info overload: empty text becomes a default argument, bad JSON
     * returns InvalidJsonFormat.
     */
    public static C2SModuleError Show(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument args = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                args = gson.fromJson(arg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return Show(args, completionHandler);
    }

    public static C2SModuleError Show(C2SModuleArgument arg) {
        return Show(arg, null);
    }

    /**
     * Opens a promotion view; Mercury views report through FnMercuryCB and the offerwall through
     * FnOfferwallCB, both popping the PromotionShow handler pushed here.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.PromotionShow, arg, error);
                }
            };
        }

        if (social.vid == null) {
            return new C2SModuleError("virtual id is missing", Code.NeedLogin);
        }

        String type = arg.getString("type");
        // forced swaps a view's usual code for a separate one, for notice, event and noticeOnly
        // only.
        boolean forced = arg.getBoolean("forced");
        String additionalInfo = arg.getString("additionalInfo");
        arg.getString("fullBanner");

        // drop line breaks that lie outside quoted strings
        if(additionalInfo != null && additionalInfo.contains("\n")) {
            StringBuffer buf = new StringBuffer(additionalInfo);
            StringBuffer re = new StringBuffer();
            int count = 0;
            // count holds the quotes seen so far, including the current character, and a newline
            // is kept only while count is odd. Example: {"a":\n"b\nc"} drops the first newline
            // (count 2) and keeps the one inside "b\nc" (count 3), giving {"a":"b\nc"}.
            for(int i = 0; i<buf.length(); i++) {
                if(buf.toString().substring(i,i+1).equals("\"")){
                    count++;
                }
                boolean isNextLine = false;
                if(buf.toString().substring(i,i+1).equals("\n")){
                    isNextLine = true;
                }
                // Characters other than newlines are always kept.
                if(count%2 != 0 || isNextLine == false){
                    re.append(buf.charAt(i));
                }
            }
            additionalInfo = re.toString();
        }

        // Saved so the final else can undo the switch to CALL_TYPE_SHOW for an unknown type.
        String pendingCallType = callType;
        // Set before dispatch so every Mercury event until the next Info or Show call is read as a
        // Show result.
        callType = CALL_TYPE_SHOW;

        if("notice".equals(type)) {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            // The uid is set on Mercury globally and also passed with the show call.
            Mercury.setUid(social.uid);
            showType = "notice";
            if(forced)
            {
                promotion.libMercury.mercuryShowEx(social.uid, -14, additionalInfo);
            }else {
                promotion.libMercury.mercuryShowEx(social.uid, -12, additionalInfo);
            }
        }else if("event".equals(type)) {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            Mercury.setUid(social.uid);
            showType = "event";
            if(forced)
            {
                promotion.libMercury.mercuryShowEx(social.uid, -15, additionalInfo);
            }else {
                promotion.libMercury.mercuryShowEx(social.uid, -13, additionalInfo);
            }
        }else if("fullBanner".equals(type)) {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            Mercury.setUid(social.uid);
            showType = "fullBanner";
            promotion.libMercury.mercuryShowEx(social.uid, -11, additionalInfo);
        }else if("noticeOnly".equals(type)) {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            Mercury.setUid(social.uid);
            showType = "noticeOnly";
            if(forced)
            {
                promotion.libMercury.mercuryShowEx(social.uid, -17, additionalInfo);
            }else {
                promotion.libMercury.mercuryShowEx(social.uid, -16, additionalInfo);
            }
        }else if("customWebview".equals(type)) {
            // The caller's viewId is used unchanged as the view code.
            int viewId = arg.getInteger("viewId");
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            Mercury.setUid(social.uid);
            showType = "customWebview";
            promotion.libMercury.mercuryShowEx(social.uid, viewId, additionalInfo);
        }else if("review".equals(type)) {
            final String uid = social.uid;
            final String vid = social.vid;
            final String did = ActiveUser.getDID();
            showType = "review";
            // Popups run on the UI thread; uid, vid and did are copied into finals first, so the
            // runnable uses the values from call time.
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    promotion.libMercury.showReviewPopup(uid, vid, did);
                }
            });
        }else if("moreGames".equals(type)) {
            // Unlike review, moreGames queues a handler, which the close events in FnMercuryCB
            // pop.
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            final String uid = social.uid;
            final String vid = social.vid;
            final String did = ActiveUser.getDID();
            showType = "moreGames";
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run() 
                {
                    promotion.libMercury.showMoregamesPopup(uid, vid, did);
                }
            });
        }else if("offerwall".equals( type) ) {
            // The offerwall leaves showType as it was; FnOfferwallCB reports with the fixed type
            // "offerwall" instead.
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
            OfferwallData.setUID(social.uid);
            // Empty additionalInfo opens the default offerwall, anything else goes to showEx after
            // the newline cleanup above.
            if(TextUtils.isEmpty(additionalInfo)) {
                promotion.libOfferwall.show();
            }else {
                promotion.libOfferwall.showEx(additionalInfo);
            }
        }else {
            // Restoring callType keeps a pending request's results routed to its own callback
            // branch.
            callType = pendingCallType;
            return new C2SModuleError("type is missing", Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    public static C2SModuleError Acquisition(String arg) {
        return Acquisition(arg, null);
    }

    /**
     * Same parsing rules as the Info and Show overloads.
     */
    public static C2SModuleError Acquisition(String arg, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument args = null;
        if (arg != null && !arg.isEmpty()) {
            try {
                args = gson.fromJson(arg, C2SModuleArgument.class);
            }
            catch (Exception e) {
                return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            }
        }

        return Acquisition(args, completionHandler);
    }

    public static C2SModuleError Acquisition(C2SModuleArgument arg) {
        return Acquisition(arg, null);
    }

    /**
     * linkShare, qrcodeSave and qrcodeShare need no login and queue no handler, so the returned
     * error is their only outcome; every other type requests UA data and reports through the
     * listener below.
     */
    public static C2SModuleError Acquisition(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        String type = arg.getString("type");

        if ("linkShare".equals(type)) {

            String url = (String) arg.getObject("url");
            if (TextUtils.isEmpty(url)) {

                return new C2SModuleError("invite link url is missing", Code.InvalidArg);
            }
            
            String title = arg.getString("title");
            String message = arg.getString("message");

            // Message and URL are joined by a newline, and without a message the text is the URL
            // alone; message "Join" with url u gives "Join\nu".
            StringBuffer buf = new StringBuffer();
            if (!TextUtils.isEmpty(message)) {
                buf.append(message).append("\n");
            }
            buf.append(url);
            String shareMessage = buf.toString();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            
            if (!TextUtils.isEmpty(title)) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            
            sendIntent.setType("text/plain");
            weakActivity.get().startActivity(Intent.createChooser(sendIntent, "Share"));

        } else if ("qrcodeSave".equals(type)) {
            // data is hex text, decoded to bytes for BitmapFactory.
            String imageStr = arg.getString("data");
            byte[] imageData = hexToByteArray(imageStr);
            if (TextUtils.isEmpty(imageStr)) {
                
                return new C2SModuleError("qrcode data is missing", Code.InvalidArg);
            }
            // API 23 and later use checkSelfPermission, older releases
            // checkCallingOrSelfPermission; a missing permission returns PermissionDenied without
            // asking the user.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ApplicationContextProvider.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return new C2SModuleError("permission denied.", Code.PermissionDenied);
                }
            }else {
                if (ApplicationContextProvider.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return new C2SModuleError("permission denied.", Code.PermissionDenied);
                }
            }
            Bitmap qrcode = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // Writes to the shared Pictures directory under a fixed name, so each save replaces
            // the previous file.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(folder, "hive_share_qrcode.png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                qrcode.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                return new C2SModuleError("qrcode save fail.", Code.FailOperation);
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                        // The media scanner broadcast makes the saved file visible to gallery
                        // apps.
                        weakActivity.get().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new C2SModuleError("qrcode save fail.", Code.FailOperation);
                    }
                }
            }
        } else if ("qrcodeShare".equals(type)) {
            String imageStr = arg.getString("data");
            byte[] imageData = hexToByteArray(imageStr);
            if (TextUtils.isEmpty(imageStr)) {
                
                return new C2SModuleError("qrcode data is missing", Code.InvalidArg);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                if (ApplicationContextProvider.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return new C2SModuleError("permission denied.", Code.PermissionDenied);
                }
            }else {
                if (ApplicationContextProvider.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return new C2SModuleError("permission denied.", Code.PermissionDenied);
                }
            }
            Bitmap qrcode = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // Sharing writes to the app's own external Pictures directory rather than the public
            // one, under the same fixed name.
            File folder = weakActivity.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = new File(folder, "hive_share_qrcode.png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                qrcode.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                return new C2SModuleError("qrcode share fail.", Code.FailOperation);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new C2SModuleError("qrcode share fail.", Code.FailOperation);
                    }
                }
            }
            // The file URI goes out as EXTRA_STREAM; title and message are added only when
            // non-empty.
            Uri savedImageUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            
            String title = arg.getString("title");
            String message = arg.getString("message");
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            if (!TextUtils.isEmpty(message)) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            intent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
            weakActivity.get().startActivity(Intent.createChooser(intent, "Share"));
        } else {
            // Only this path uses the completion handler and the login check.
            if (completionHandler == null) {
                completionHandler = new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        delegate.C2SModuleResult(C2SModuleApi.PromotionAcquisition, arg, error);
                    }
                };
            }

            if (social.vid == null) {
                return new C2SModuleError("virtual id is missing", Code.NeedLogin);
            }

            String vid = social.vid;
            String uid = social.uid;
            String did = ActiveUser.getDID();
            String world = arg.getString("gameWorld");
            // gameWorld is required, while gameLanguage may be empty.
            if (TextUtils.isEmpty(world)) {
                return new C2SModuleError("gameWorld value is missing", Code.InvalidArg);
            }
            String language = arg.getString("gameLanguage");
            // Pushed only after every check passes, so a rejected call leaves the queue untouched.
            completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, completionHandler);

            UserAcquisition uaController = UserAcquisition.getInstance(weakActivity.get());
            // On success the listener converts UAData into a result argument; on failure it pops
            // an error made of the result message followed by the code in parentheses, so message
            // "msg" with code 3 gives "msg(3)".
            uaController.requestUAData(vid, uid, did, world, language, new UserAcquisitionInterface.OnRequestUADataListener() {

                @Override
                public void onRequestUADataListener(UAResult resultCode, UAData uaData) {
                    if (resultCode.isSuccess()) {
                        C2SModuleArgument arg = new C2SModuleArgument();
                        arg.put("inviteCommonLink", uaData.getInviteCommonLink());
                        arg.put("inviteHivemsgLink", uaData.getInviteHivemsgLink());
                        // QR code bytes go back as lowercase hex, or null when the data is null or
                        // empty.
                        arg.put("qrcode", byteArrayToHex(uaData.getQrcode()));
                        LinkedList<C2SModuleArgument> eachCampaignList = new LinkedList<C2SModuleArgument>();
                        Campaign[] eachCampaign = uaData.getEachCampaignList();
                        // Each campaign becomes an argument whose item object is copied key by
                        // key; a campaign without an item gets an empty string instead.
                        for (Campaign campaign : eachCampaign) {
                            C2SModuleArgument eachArg = new C2SModuleArgument();
                            eachArg.put("title", campaign.getTitle());
                            eachArg.put("desc", campaign.getDesc());
                            eachArg.put("imgURL", campaign.getImgUrl());

                            C2SModuleArgument item = new C2SModuleArgument();
                            JSONObject jsonObj = campaign.getItem();
                            if (jsonObj != null) {
                                Iterator<String> iter = jsonObj.keys();
                                // A JSONException stops copying at that key, but keys copied so
                                // far stay and the item is still attached.
                                try {
                                    for (; iter.hasNext(); ) {
                                        String key = iter.next();
                                        item.put(key, jsonObj.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                eachArg.put("item", item);
                            } else {
                                eachArg.put("item", "");
                            }
                            eachArg.put("count", campaign.getCount());
                            eachArg.put("limit", campaign.getLimit());
                            eachCampaignList.add(eachArg);
                        }
                        arg.put("eachCampaigns", eachCampaignList);
                        LinkedList<C2SModuleArgument> stageCampaignList = new LinkedList<C2SModuleArgument>();
                        Campaign[] stageCampaign = uaData.getStageCampaignList();
                        // Stage campaigns go through the same conversion as the each-campaign
                        // list.
                        for(Campaign campaign : stageCampaign) {
                            C2SModuleArgument stageArg = new C2SModuleArgument();
                            stageArg.put("title", campaign.getTitle());
                            stageArg.put("desc", campaign.getDesc());
                            stageArg.put("imgURL", campaign.getImgUrl());

                            C2SModuleArgument item = new C2SModuleArgument();
                            JSONObject jsonObj = campaign.getItem();
                            if (jsonObj != null ) {
                                Iterator<String> iter = jsonObj.keys();
                                try {
                                    for(; iter.hasNext();) {
                                        String key = iter.next();
                                        item.put(key, jsonObj.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                stageArg.put("item", item);
                            }else {
                                stageArg.put("item", "");
                            }
                            stageArg.put("count", campaign.getCount());
                            stageArg.put("limit", campaign.getLimit());
                            stageCampaignList.add(stageArg);
                        }
                        arg.put("stageCampaigns", stageCampaignList);
                        completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, arg, null);
                    } else {
                        completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, null, new C2SModuleError(resultCode.getResultMsg() + "(" + resultCode.getResultCode() + ")", Code.FailOperation));
                    }
                }
            });
        }
        // Returned for every accepted type before the UA listener has run.
        return new C2SModuleError();
    }

    /**
     * Decodes two hex digits per byte, high digit first; odd-length text gets a leading 0, so
     * "abc" becomes "0abc" and yields 0x0a, 0xbc. Null or empty text returns null, as does any
     * exception during decoding.
     */
    static byte[] hexToByteArray(String hex) {
        byte[] bytes;
        if (hex == null || hex.length() == 0) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        try {
            bytes = new byte[hex.length() / 2]; // 2hex = 1byte
            for (int i = 0, j = 0; j < hex.length(); i++) {
                // The high digit is shifted four bits and the low digit added as a byte; for "ff"
                // that is (byte)240 = -16, plus 15, giving -1, which is 0xff.
                bytes[i] = (byte)(Character.digit(hex.charAt(j++), 16) << 4);
                bytes[i] += (byte)Character.digit(hex.charAt(j++), 16);
            }
        } catch (Exception e) {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Masking with 0xff makes negative bytes print as two hex digits, and keeping the last two
     * characters of "0"+hex pads single digits; -1 gives "ff" and 10 gives "0a". Null or empty
     * input returns null.
     */
    static String byteArrayToHex(byte[] ba) {
        String result = null;
        if (ba == null || ba.length == 0) {
            return result;
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for(int x = 0; x < ba.length; x++){
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    /**
     * The = null initializers run before the constructor body, so the constructor's assignments
     * are the values that remain.
     */
    public Mercury libMercury = null;
    public Offerwall libOfferwall = null;

    final String SOCIAL_LOGIN = "social_login";
    final String SOCIAL_CAFE = "social_cafe";
    final String SOCIAL_INQUERY = "social_inquery";
    final String MERCURY_SHOW = "mercury_show";
    final String OFFERWALL_SHOW = "offerwall_show";

    final String SOCIAL_MESSAGE = "social_message";
    final String SOCIAL_INVITATION = "social_invitation";
    final String SOCIAL_SELECT = "social_select";

    final String GAME_ = "game_";
    final String GAME_IAPSTORE = "game_iapstore";
    final String GAME_POSTBOX = "game_postbox";

    /**
     * Reads useStaging and showLog, then configures both libraries; FnMercuryCB and FnOfferwallCB
     * are registered only here, and the Offerwall receives the uid current at this moment.
     */
    public C2SModuleError initialize(C2SModuleArgument arguments) {
        boolean isTest         = arguments.getBoolean("useStaging");
        boolean isLogged       = arguments.getBoolean("showLog");

        libMercury.setIsUsingStaging(isTest);
        libMercury.setLogged(isLogged);
        libMercury.setCallBack(new FnMercuryCB());
        libMercury.setUseHiveModule(true);

        libOfferwall.setLogged(isLogged);
        libOfferwall.initialize(social.uid, isTest, new FnOfferwallCB());

        // The UserAcquisition singleton gets the same logging flag.
        UserAcquisition.getInstance(weakActivity.get()).setLogged(isLogged);
        return new C2SModuleError();
    }

    /**
     * Each lifecycle hook forwards to Mercury first, then Offerwall, skipping either one that is
     * null.
     */
    @Override
    public void onResumeInternal() {
        if (libMercury!=null) {
            libMercury.onActivityResumed();
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityResumed();
        }
    }

    @Override
    public void onPauseInternal() {
        if (libMercury!=null) {
            libMercury.onActivityPaused();
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityPaused();
        }
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        if (libMercury!=null) {
            libMercury.onActivityResult(requestCode, resultCode, data);
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStartInternal() {
        if (libMercury!=null) {
            libMercury.onActivityStarted();
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityStarted();
        }
    }

    @Override
    public void onStopInternal() {
        if (libMercury!=null) {
            libMercury.onActivityStopped();
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityStopped();
        }
    }

    @Override
    public void onRestartInternal() {
        if (libMercury!=null) {
            libMercury.onActivityRestarted();
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityRestarted();
        }
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
        if (libMercury!=null) {
            libMercury.onWindowFocusChanged(hasFocus);
        }
        if (libOfferwall!=null) {
            libOfferwall.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
        if (libMercury!=null) {
            libMercury.onNewIntent(intent);
        }
        if (libOfferwall!=null) {
            libOfferwall.onNewIntent(intent);
        }
    }

    @Override
    public void onDestroyInternal() {
        if (libMercury!=null) {
            libMercury.onActivityDestroyed();
        }
        if (libOfferwall!=null) {
            libOfferwall.onActivityDestroyed();
        }
    }

    /**
     * Permission results are not forwarded to either library.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Registered in initialize; turns Mercury event codes into PromotionShow or PromotionInfo
     * results depending on callType, and ignores events while callType is a view Info.
     */
    private class FnMercuryCB implements Mercury.MercuryCB {
        @Override
        public void mercuryCallBack(int type) {
          // callType decides how a Mercury event is reported. It is set before every request, put
          // back when the type argument is rejected, and null before the first request.
          if(CALL_TYPE_SHOW.equals(callType)) {
              // Codes that getStringMercuryResult names as opened (1, 3, 5, 7) produce no result;
              // the closed codes 2, 4, 6, 8 and also 10 pop the Show handler on the UI thread.
              switch (type) {
                  case 7:
                  case 3:
                  case 1:
                  case 5:
                      break;
                  case 8:
                  case 4:
                  case 2:
                  case 6:
                  case 10:
                      // showType and the offerwall state are read when the runnable runs, so a
                      // newer call can change showType first.
                      weakActivity.get().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              C2SModuleArgument arg = new C2SModuleArgument();
                              arg.put("type", showType);
                              if (promotion != null && promotion.libOfferwall != null) {
                                  arg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                              }
                              completionHandlerList.Pop(C2SModuleApi.PromotionShow, arg, null);
                          }
                      });
                      break;
                  // 15 and 14 report finishApp -1 and 0 respectively, and they pop on the calling
                  // thread, unlike the close events.
                  case 15: {
                      C2SModuleArgument arg = new C2SModuleArgument();
                      arg.put("type", showType);
                      if (promotion != null && promotion.libMercury != null) {
                          arg.put("finishApp", -1);
                      }
                      completionHandlerList.Pop(C2SModuleApi.PromotionShow, arg, null);
                      break;
                  }
                  case 14: {
                      C2SModuleArgument arg = new C2SModuleArgument();
                      arg.put("type", showType);
                      if (promotion != null && promotion.libMercury != null) {
                          arg.put("finishApp", 0);
                      }
                      completionHandlerList.Pop(C2SModuleApi.PromotionShow, arg, null);
                      break;
                  }
                  // 16 is named a network disconnect; it pops a FailOperation error except while
                  // showType is "review".
                  case 16:
                      if (!showType.equals("review")) {
                          completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", Code.FailOperation));
                      }
                      break;
              }
          } else if(CALL_TYPE_BADGE_INFO.equals(callType)) {
              // The event must equal the requested code; a main request sets -21, so only event
              // -21 answers it, and other codes are ignored apart from -23.
              if(badgeType == type) {
                  C2SModuleArgument arg = new C2SModuleArgument();
                  arg.put("type", "badge");
                  if(showType.equals("customWebview")) {
                      arg.put("viewId", badgeType);
                  }else {
                      arg.put("viewId", showType);
                  }
                  if (promotion != null && promotion.libMercury != null) {
                      // A badge type of -25 is reported as "new" and any other value as "none".
                      arg.put("badgeType", promotion.libMercury.mercuryGetBadgeType(type) == -25?"new":"none");
                  }
                  completionHandlerList.Pop(C2SModuleApi.PromotionInfo, arg, null);
              }else if(type == -23) {
                  C2SModuleArgument arg = new C2SModuleArgument();
                  arg.put("type", "badge");
                  if(showType.equals("customWebview")) {
                      arg.put("viewId", badgeType);
                  }else {
                      arg.put("viewId", showType);
                  }
                  if (promotion != null && promotion.libMercury != null) {
                      arg.put("badgeType", "none");
                  }
                  completionHandlerList.Pop(C2SModuleApi.PromotionInfo, arg, null);
              }
          }
        }
    }

    /**
     * Created for each view Info request; it reads only the static fields, so it needs no outer
     * instance.
     */
    private static class FnMercuryCBWithData implements Mercury.MercuryCBWithData {
        @Override
        public void mercuryCallBackWithData(int type, String data) {
            // Ignored unless the latest call was a view Info; type 0 yields a result, any other
            // type pops a data error.
            if(CALL_TYPE_VIEW_INFO.equals(callType)) {
                if(type == 0) {
                    C2SModuleArgument arg = new C2SModuleArgument();
                    arg.put("type", "view");
                    if(showType.equals("customWebview")) {
                        arg.put("viewId", badgeType);
                    }else {
                        arg.put("viewId", showType);
                    }
                    // data is parsed and serialized again; if parsing fails the result is still
                    // popped, only without a data key.
                    try {
                        JSONObject jsData = new JSONObject(data);
                        arg.put("data", jsData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    completionHandlerList.Pop(C2SModuleApi.PromotionInfo, arg, null);
                }else {
                    completionHandlerList.Pop(C2SModuleApi.PromotionInfo, null, new C2SModuleError("Mercury data error.", Code.FailOperation));
                }
            }
        }
    }

    /**
     * Maps Mercury event codes to names; codes without a case, among them 10, 14 and 15, give an
     * empty string.
     */
    private String getStringMercuryResult(int code) {
        String result;
        switch (code) {
            case 1:     result = "MERCURY_FULL_BANNER_OPENED";  break;
            case 2:     result = "MERCURY_FULL_BANNER_CLOSED";  break;
            case 3:     result = "MERCURY_MAIN_PAGE_OPENED";    break;
            case 4:     result = "MERCURY_MAIN_PAGE_CLOSED";    break;
            case 5:     result = "MERCURY_NOTICE_ONLY_OPENED"; break;
            case 6:     result = "MERCURY_NOTICE_ONLY_CLOSED"; break;
            case 7:     result = "MERCURY_CUSTOM_OPENED"; break;
            case 8:     result = "MERCURY_CUSTOM_CLOSED"; break;
            case 16:    result = "MERCURY_NETWORK_DISCONNECTED"; break;
            default: result = ""; break;
        }
        return result;
    }

    /**
     * -11 is ignored; -12 pops the Show result with type "offerwall" on the UI thread; -13 pops a
     * network error; -14 and -15 pop nothing and send a PromotionShow result straight to delegate,
     * bypassing any caller handler.
     */
    private class FnOfferwallCB implements Offerwall.OfferwallCB {
        @Override
        public void offerwallCallBack(int type) {
            switch (type) {
                case -11:
                    break;
                case -12:
             weakActivity.get().runOnUiThread(new Runnable() {
             @Override
            public void run() {
                C2SModuleArgument arg = new C2SModuleArgument();
                arg.put("type", "offerwall");
                if (promotion != null && promotion.libOfferwall != null) {
                    arg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                }
                completionHandlerList.Pop(C2SModuleApi.PromotionShow, arg, null);
            }
        });
                     break;
                case -13:
                    completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", Code.FailOperation));
                    break;
                case -14:
                case -15: {
                    // The final copy lets the runnable carry the state code it reports.
                    final int offerwallState = type;
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            C2SModuleArgument arg = new C2SModuleArgument();
                            arg.put("offerwallState", offerwallState);
                            delegate.C2SModuleResult(C2SModuleApi.PromotionShow, arg, null);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Names offerwall event codes; any code without a case gives an empty string.
     */
    private String getStringOfferwallResult(int code) {
        String result;
        switch (code) {
            case -11:     result = "OFFERWALL_OPEN";              break;
            case -12:     result = "OFFERWALL_CLOSE";             break;
            case -14:     result = "OFFERWALL_ACTIVATION";        break;
            case -15:     result = "OFFERWALL_DEACTIVATION";      break;
            case -13:     result = "OFFERWALL_NETWORK_DISCONNECT";  break;
            default: result = ""; break;
        }
        return result;
    }
}
