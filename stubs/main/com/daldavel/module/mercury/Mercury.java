// Stand-in for the Mercury promotion service library (com.daldavel.module.mercury.Mercury): badges,
// banner views and the review / more-games popups. It reaches no server: badges and views live in memory
// (seeded below, badges changed through setBadge) and every answer is computed from them.
// Events it reports through MercuryCB, as C2SModulePromotion.FnMercuryCB reads them:
//   banners: fullBanner (-11) 1 opened / 2 closed, notice and event (-12..-15) 3 / 4, noticeOnly (-16, -17) 5 / 6,
//   a custom view 7 / 8; a view it has no data for, or one hidden for today and not forced, is closed at once.
//   badges: the asked badge id when it holds a badge, -23 when it holds none.
//   review popup (the project's MercuryPopupDialog, type 0): "next" 11, "no" 12, "ok" 13 (opens the store page).
//   more-games popup (type 1): "close" 14 (finishApp 0), "cancel" 15 (finishApp -1), "more" 10 (opens the page).
package com.daldavel.module.mercury;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Mercury {

    public interface MercuryCB {
        void mercuryCallBack(int type);
    }

    public interface MercuryCBWithData {
        void mercuryCallBackWithData(int type, String data);
    }

    static final int BADGE_NEW = -25;
    static final int BADGE_READ = -24;
    static final int BADGE_NONE = -23;

    public static Mercury instance = null;
    public static boolean isPopupOpened = false;

    /** badge id (-20 fullBanner, -21 main, -22 noticeOnly or a custom view id) -> BADGE_NEW / BADGE_READ */
    private static final Map<Integer, Integer> badges = new HashMap<Integer, Integer>();
    /** view id (-11 fullBanner, -12 notice, -13 event, -16 noticeOnly or a custom id) -> view data (JSON) */
    private static final Map<Integer, String> views = new HashMap<Integer, String>();
    /** views the user hid for today; only a forced show opens them again */
    private static final Set<Integer> hiddenToday = new HashSet<Integer>();

    static {
        setBadge(-20, true);
        setBadge(-21, true);
        setBadge(-22, false);
        setBadge(1001, true);
        views.put(-11, "{\"title\":\"Full banner\",\"message\":\"Double gems all weekend\"}");
        views.put(-12, "{\"title\":\"Notice\",\"message\":\"Server maintenance on Monday\"}");
        views.put(-13, "{\"title\":\"Event\",\"message\":\"Crush 100 candies for a prize\"}");
        views.put(-16, "{\"title\":\"Notice only\",\"message\":\"New levels are out\"}");
        views.put(1001, "{\"title\":\"Custom view\",\"message\":\"Welcome back\"}");
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MercuryCB callBack = null;

    public Mercury(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    /** Sets (isNew) or marks read (!isNew) the badge of a badge id; for tests. */
    public static void setBadge(int badgeId, boolean isNew) {
        badges.put(badgeId, isNew ? BADGE_NEW : BADGE_READ);
    }

    public static void setUid(String newUid) {
    }

    public boolean isTablet() {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public void setIsUsingStaging(boolean isUsingStaging) {
    }

    public void setLogged(boolean isLogged) {
    }

    public void setCallBack(MercuryCB callBack) {
        this.callBack = callBack;
    }

    public void setUseHiveModule(boolean useHiveModule) {
    }

    public void mercuryGetBadge(final int badgeId) {
        final int answer = badges.containsKey(badgeId) ? badgeId : BADGE_NONE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(answer);
            }
        });
    }

    public int mercuryGetBadgeType(int badgeId) {
        Integer state = badges.get(badgeId);
        return state == null ? BADGE_NONE : state;
    }

    public void mercuryGetCustomViewInfo(String viewUid, int viewId, final MercuryCBWithData cb) {
        final String data = views.get(viewId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.mercuryCallBackWithData(data != null ? 0 : 1, data);
            }
        });
    }

    public void mercuryShowEx(String showUid, final int viewId, final String additionalInfo) {
        final int contentId = viewId == -14 ? -12 : viewId == -15 ? -13 : viewId == -17 ? -16 : viewId;
        final boolean forced = contentId != viewId;
        final int opened = viewId == -11 ? 1 : (viewId <= -12 && viewId >= -15) ? 3 : (viewId == -16 || viewId == -17) ? 5 : 7;
        final String data = views.get(contentId);
        if (data == null || (!forced && hiddenToday.contains(contentId))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report(opened + 1);
                }
            });
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBanner(contentId, data, additionalInfo, opened);
            }
        });
    }

    /** A plain banner: the view's title and message, the additional info, and Close / Hide today. */
    private void showBanner(final int contentId, String data, String additionalInfo, final int opened) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
            json = new JSONObject();
        }
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        addText(layout, json.optString("title"));
        addText(layout, json.optString("message"));
        if (additionalInfo != null && additionalInfo.length() > 0) {
            addText(layout, additionalInfo);
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close);
        Button hide = new Button(activity);
        hide.setText("Hide today");
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddenToday.add(contentId);
                dialog.dismiss();
            }
        });
        layout.addView(hide);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                report(opened + 1);
            }
        });
        // Opening a view reads its badge.
        int badgeId = contentId == -11 ? -20 : (contentId == -12 || contentId == -13) ? -21 : contentId == -16 ? -22 : contentId;
        if (badges.containsKey(badgeId)) {
            badges.put(badgeId, BADGE_READ);
        }
        dialog.show();
        report(opened);
    }

    private void addText(LinearLayout layout, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        layout.addView(view);
    }

    public void showReviewPopup(String popupUid, String vid, String did) {
        showPopup(MercuryPopupDialog.MERCURY_POPUP_REVIEW, "Enjoying the game?", "Tell us with a review in the store.",
                "Next time", "No thanks", "Rate now", "market://details?id=" + activity.getPackageName());
    }

    public void showMoregamesPopup(String popupUid, String vid, String did) {
        showPopup(MercuryPopupDialog.MERCURY_POPUP_MOREGAMES, "Leave the game?", "Find more games before you go.",
                "Quit", "Cancel", "More games", "https://games.example/more");
    }

    private void showPopup(final int popupType, String title, String subTitle, String btn1, String btn2, String btn3, String url) {
        final MercuryPopupDialog dialog = new MercuryPopupDialog(activity, popupType, title, subTitle, btn1, btn2, btn3);
        dialog.setStrUrl(url);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Back (no button) counts as "next" on the review popup and "cancel" on the other one.
                if (dialog.getUserSelected() < 0) {
                    dialog.setUserSelected(popupType == MercuryPopupDialog.MERCURY_POPUP_REVIEW ? 0 : 1);
                }
                String choice = dialog.getUserInput(popupType);
                if ("ok".equals(choice) || "more".equals(choice)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialog.getStrUrl())));
                }
                int[][] events = {{11, 12, 13}, {14, 15, 10}};
                report(events[popupType][dialog.getUserSelected()]);
            }
        });
        isPopupOpened = true;
        dialog.show();
    }

    private void report(int type) {
        if (callBack != null) {
            callBack.mercuryCallBack(type);
        }
    }

    public void onActivityResumed() {
    }

    public void onActivityPaused() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityStarted() {
    }

    public void onActivityStopped() {
    }

    public void onActivityRestarted() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityDestroyed() {
    }
}
