// Stand-in for the analytics and revenue-tracking library (com.daldavel.module.tracking).
// It sends nothing anywhere: it records each revenue event with the ref id set before it, for tests to read.
package com.daldavel.module.tracking;

import java.util.ArrayList;
import java.util.List;

public class C2STrackingManager {
    /** One revenue event as it was sent, with the ref id in force at that moment. */
    public static class SentEvent {
        public final C2SRevenueInfo info;
        public final String refId;

        SentEvent(C2SRevenueInfo info, String refId) {
            this.info = info;
            this.refId = refId;
        }
    }

    private static String refId = null;
    /** Every revenue event sent through any instance, oldest first. */
    public static final List<SentEvent> sent = new ArrayList<SentEvent>();

    private final List<C2SRevenueInfo> itemList = new ArrayList<C2SRevenueInfo>();

    /** Reference id (order id, purchase token or txid; null clears it) attached to the next events. */
    public static void SetRefId(String id) {
        refId = id;
    }

    public void SendRevenueEvent(C2SRevenueInfo info) {
        synchronized (sent) {
            sent.add(new SentEvent(info, refId));
        }
    }

    /** Product details that SendRevenueEventFromPid looks pids up in. */
    public void setItemList(List<C2SRevenueInfo> list) {
        itemList.clear();
        if (list != null) {
            itemList.addAll(list);
        }
    }

    /** Sends the stored product of this pid with one item; a pid not in the list is sent with the pid alone. */
    public void SendRevenueEventFromPid(String pid) {
        C2SRevenueInfo info = null;
        for (C2SRevenueInfo item : itemList) {
            if (item.pid != null && item.pid.equals(pid)) {
                info = item;
            }
        }
        C2SRevenueInfo event = new C2SRevenueInfo();
        event.pid = pid;
        event.itemCount = 1;
        if (info != null) {
            event.title = info.title;
            event.description = info.description;
            event.currency = info.currency;
            event.amountMicros = info.amountMicros;
            event.formattedString = info.formattedString;
            event.price = Double.toString(info.amountMicros / 1000000.0);
        }
        SendRevenueEvent(event);
    }
}
