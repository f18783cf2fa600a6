// Stand-in for the offerwall library (com.daldavel.module.offerwall.Offerwall). It reaches no server: its
// state (activated or not) lives in memory. Events through OfferwallCB, as
// C2SModulePromotion.FnOfferwallCB reads them: -11 opened, -12 closed, -14 activated, -15 deactivated (on
// setActivated); it has no network to lose, so it never reports -13. getOfferwallState answers -14 or -15.
// A deactivated offerwall does not open: show reports -12 at once.
package com.daldavel.module.offerwall;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Offerwall {

    public interface OfferwallCB {
        void offerwallCallBack(int type);
    }

    private static Offerwall instance = null;
    private static boolean activated = true;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OfferwallCB callBack = null;

    public Offerwall(Activity activity) {
        this.activity = activity;
        instance = this;
    }

    /** Turns the offerwall on or off (as its server would) and reports -14 / -15; for tests. */
    public static void setActivated(boolean on) {
        activated = on;
        if (instance != null) {
            instance.post(on ? -14 : -15);
        }
    }

    public void setLogged(boolean isLogged) {
    }

    public void initialize(String uid, boolean isTest, OfferwallCB callBack) {
        this.callBack = callBack;
    }

    public int getOfferwallState() {
        return activated ? -14 : -15;
    }

    public void show() {
        showEx(null);
    }

    public void showEx(final String additionalInfo) {
        if (!activated) {
            post(-12);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(Color.WHITE);
                addText(layout, "Offerwall");
                if (additionalInfo != null) {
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
                dialog.setContentView(layout);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        report(-12);
                    }
                });
                dialog.show();
                report(-11);
            }
        });
    }

    private void addText(LinearLayout layout, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(0x44, 0x44, 0x44));
        layout.addView(view);
    }

    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(type);
            }
        });
    }

    private void report(int type) {
        if (callBack != null) {
            callBack.offerwallCallBack(type);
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
