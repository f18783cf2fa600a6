// Stand-in for the analytics library's revenue record (com.daldavel.module.tracking): a plain data holder.
package com.daldavel.module.tracking;

/**
 * One revenue event: filled by the billing modules, sent through C2STrackingManager.
 */
public class C2SRevenueInfo {
    public String pid;
    public String title;
    public String description;
    public String currency;
    public String price;
    public String formattedString;
    public long amountMicros;
    public int itemCount;
}
