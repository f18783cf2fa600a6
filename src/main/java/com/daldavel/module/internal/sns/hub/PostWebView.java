/*
 * Shows a page, loaded by POST, in a full-screen dialog and watches the links the page follows. A
 * link whose last path segment is "done" ends the flow with its vid. The back key ends it with an
 * empty string. Both ways dismiss the dialog before the listener is told.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

/**
 * Opens a page with a POST body in a full-screen dialog and reports the vid chosen there. The
 * page ends the choice with a link to a URL whose last path segment is "done", carrying the chosen
 * vid as its "vid" parameter (e.g. <url>/done?vid=123). A missing or empty vid, or closing the
 * dialog with the back key, reports an empty choice. The listener hears on the UI thread.
 */
public class PostWebView {
    private final Activity activity;
    private final IPostWebView listener;
    /**
     * Set on the UI thread by launchView, and used by finish to dismiss.
     */
    private Dialog dialog = null;

    public PostWebView(Activity activity, IPostWebView listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * May be called from any thread; the view is built on the UI thread.
     */
    public void launchView(final String url, final String postBody) {
        // All view work is posted to the UI thread, so launchView returns before the page starts
        // loading.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                // A link to the done URL is caught before it loads.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return checkChoice(url);
                    }
                });

                // A fresh dialog is made on each launch and replaces the field.
                dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(webView);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish("");
                    }
                });
                // Shown before the load starts, so the page renders inside the already visible
                // dialog.
                dialog.show();

                // The body is sent as UTF-8 bytes.
                webView.postUrl(url, postBody.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Returns true (the URL is not loaded) when url is the done URL.
     */
    private boolean checkChoice(String url) {
        Uri uri = Uri.parse(url);
        // Only the last segment is checked, so ".../choose?vid=7" loads normally and reports
        // nothing, while "done" under any path ends the flow.
        if (!"done".equals(uri.getLastPathSegment())) {
            return false;
        }
        String vid = uri.getQueryParameter("vid");
        // A done link without a vid reports an empty string, the same as the back key.
        finish(vid == null ? "" : vid);
        return true;
    }

    private void finish(String select) {
        // Dismissed first, so the listener runs after the dialog is gone.
        dialog.dismiss();
        listener.onWebViewFinish(select);
    }
}
