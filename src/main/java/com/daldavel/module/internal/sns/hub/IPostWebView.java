/*
 * Callback through which PostWebView reports the vid the user chose.
 */
package com.daldavel.module.internal.sns.hub;

/**
 * Receives the vid chosen on the page that PostWebView shows; an empty string when the user
 * closed the page without choosing.
 */
public interface IPostWebView {
    void onWebViewFinish(String select);
}
