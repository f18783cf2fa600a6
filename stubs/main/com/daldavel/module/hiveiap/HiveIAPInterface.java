// Stand-in for the HiveIAP billing library's listener interfaces (com.daldavel.module.hiveiap).
package com.daldavel.module.hiveiap;

public interface HiveIAPInterface {
    interface OnMarketListener {
        void onMarketListener(HiveIAPResult result, int... marketId);
    }

    interface OnShopInfoListener {
        void onShopInfoListener(HiveIAPResult result, int balance, Shop shop);
    }

    interface OnBadgeInfoListener {
        void onBadgeInfoListener(HiveIAPResult result, boolean isBadgeExist, String badgeImgUrl);
    }

    interface OnBalanceListener {
        void onBalanceListener(HiveIAPResult result, int balance);
    }

    interface OnPaymentListener {
        void onPaymentListener(HiveIAPResult result);
    }

    interface OnPurchaseListener {
        void onPurchaseListener(HiveIAPResult result, MarketProduct marketProduct);
    }

    interface OnRestoreListener {
        void onRestoreListener(HiveIAPResult result, MarketProduct[] marketProductList);
    }
}
