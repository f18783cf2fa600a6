// Stand-in for the HiveIAP billing library's shop (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

/** A shop at one location: its products in display order and its badge. */
public class Shop {
    private final String locationCode;
    private final Product[] products;
    private final boolean badgeExist;

    Shop(String locationCode, Product[] products, boolean badgeExist) {
        this.locationCode = locationCode;
        this.products = products;
        this.badgeExist = badgeExist;
    }

    public String getLocationCode() { return locationCode; }
    public Product[] getProductList() { return products; }
    public boolean getBadgeExist() { return badgeExist; }
    public String getBadgeImgUrl() { return null; }
    public String getType() { return "lebi"; }
}
