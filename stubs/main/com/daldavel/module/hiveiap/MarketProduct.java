// Stand-in for the HiveIAP billing library's bought product (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

/** A product bought at the market, with the market's receipt (JSON text). */
public class MarketProduct {
    final Product product;
    private final String receipt;

    MarketProduct(Product product, String receipt) {
        this.product = product;
        this.receipt = receipt;
    }

    public String getMarketCurrency() { return product.getCurrency(); }
    public String getMarketDescription() { return product.getDescription(); }
    public double getMarketPrice() { return product.getPrice(); }
    public String getReceipt() { return receipt; }
}
