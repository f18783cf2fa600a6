// Stand-in for the offerwall library's user data holder (com.daldavel.module.offerwall.OfferwallData).
// The stand-in's offerwall lists no offers for anyone, so it keeps no uid.
package com.daldavel.module.offerwall;

public class OfferwallData {

    public static void setUID(String newUid) {
    }
}
