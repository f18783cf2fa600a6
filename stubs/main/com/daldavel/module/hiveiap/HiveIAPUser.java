// Stand-in for the HiveIAP billing library's user (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

import android.text.TextUtils;

/** The logged-in account a request is made for; a user needs a vid and its session key. */
public class HiveIAPUser {
    final String vid;

    public HiveIAPUser(String uid, String uidSessionKey, String vid, String vidSessionKey) throws HiveIAPException {
        if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(vidSessionKey)) {
            throw new HiveIAPException("vid and vid session key are needed");
        }
        this.vid = vid;
    }
}
