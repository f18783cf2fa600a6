/*
 * Holds the tracking library object and two values that live between calls: the market that
 * HiveIAP initialize sets and the pid of the purchase waiting for Finish. The item list is passed
 * straight to the library rather than kept here.
 */
package com.daldavel.module;

import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import java.util.ArrayList;

/**
 * Revenue tracking shared by the two billing modules (the type of C2SModule.tracking). HiveIAP
 * initialize sets the market; InApp stores its product list and the pid of the purchase awaiting
 * Finish, whose revenue event is then sent from that list.
 */
public class C2SModuleTracking {
    /**
     * Created once with this object, so replacing C2SModule.tracking also replaces the library
     * instance and any item list it holds.
     */
    public C2STrackingManager libTracking;
    /**
     * 0 until setCurrentMarket is called.
     */
    private int currentMarket = 0;
    /**
     * Null until a purchase sets it.
     */
    private String itemPid = null;

    public C2SModuleTracking() {
        libTracking = new C2STrackingManager();
    }

    public int getCurrentMarket() {
        return currentMarket;
    }

    public void setCurrentMarket(int market) {
        currentMarket = market;
    }

    /** Product details for later SendRevenueEventFromPid calls. */
    public void setItemList(ArrayList<C2SRevenueInfo> list) {
        libTracking.setItemList(list);
    }

    public void setItemPid(String pid) {
        itemPid = pid;
    }

    public String getItemPid() {
        return itemPid;
    }
}
