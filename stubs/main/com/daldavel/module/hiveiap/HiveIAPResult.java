// Stand-in for the HiveIAP billing library's result (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

/**
 * Result of one HiveIAP request. Codes 0 and up are successes (10: nothing to restore); failures
 * are negative (-1001 invalid argument, -1003 need login, -1006 cancelled, -1011 purchase
 * transaction error, -1012 need initialize).
 */
public class HiveIAPResult {
    private final int code;
    private final String message;

    HiveIAPResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code >= 0;
    }

    public int getResultCode() {
        return code;
    }

    public String getResultMsg() {
        return message;
    }
}
