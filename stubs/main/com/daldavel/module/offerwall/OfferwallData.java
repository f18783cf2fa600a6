// Stand-in for the offerwall library's user data holder (com.daldavel.module.offerwall.OfferwallData):
// the uid the next offerwall display is for.
package com.daldavel.module.offerwall;

public class OfferwallData {

    private static String uid = null;

    public static void setUID(String newUid) {
        uid = newUid;
    }

    static String getUID() {
        return uid;
    }
}
