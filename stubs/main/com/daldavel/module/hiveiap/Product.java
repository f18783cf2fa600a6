// Stand-in for the HiveIAP billing library's shop product (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

import java.util.Locale;

/** One product of the shop. Image URLs are not set by the stand-in's shop (null). */
public class Product {
    private final String pid;
    private final String title;
    private final String description;
    private final double price;
    private final String currency;

    Product(String pid, String title, String description, double price, String currency) {
        this.pid = pid;
        this.title = title;
        this.description = description;
        this.price = price;
        this.currency = currency;
    }

    public String getPid() { return pid; }
    public String getMarketPid() { return "market." + pid; }
    public double getPrice() { return price; }
    public String getDisplayPrice() { return String.format(Locale.US, "%s %.2f", currency, price); }
    public String getCurrency() { return currency; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getBadgeImgUrl() { return null; }
    public String getProductImgUrl() { return null; }
    public String getTitleLandscapeImgUrl() { return null; }
    public String getTitlePortraitImgUrl() { return null; }
    public String getDescLandscapeImgUrl() { return null; }
    public String getDescPortraitImgUrl() { return null; }
}
