// Stand-in for the HiveIAP billing library (com.daldavel.module.hiveiap.HiveIAP): an in-memory
// market (Google Play, market id 2), one instance per activity, with one shop and LEBI balances per vid.
// It answers UNPAID: a purchase or a LEBI charge is paid only after a test's own
// setPaidForTest(true). Listeners are called on a worker thread, as the real library does; the
// charge dialog's answers come on the UI thread.
package com.daldavel.module.hiveiap;

import android.app.Activity;

import com.daldavel.module.hiveiap.lebi.LebiChargeDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class HiveIAP {
    static final int MARKET_GOOGLE_PLAY = 2;
    /** LEBI added to the balance by one paid charge. */
    static final int CHARGE_UNIT = 100;

    private static HiveIAP instance = null;
    private static boolean paid = false;

    private Activity activity;
    private boolean initialized = false;
    private int orderCount = 0;
    private final Map<String, Product> shop = new LinkedHashMap<String, Product>();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Set<String> badgeSeen = Collections.synchronizedSet(new HashSet<String>());

    private HiveIAP() {
        addProduct(new Product("gem_10", "10 gems", "A handful of gems", 0.99, "USD"));
        addProduct(new Product("gem_100", "100 gems", "A bag of gems", 8.99, "USD"));
        addProduct(new Product("gem_500", "500 gems", "A chest of gems", 39.99, "USD"));
    }

    private void addProduct(Product product) {
        shop.put(product.getPid(), product);
    }

    /** The instance of this activity; another activity gets a new one (with a new shop). */
    public static HiveIAP getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new HiveIAP();
            instance.activity = activity;
        }
        return instance;
    }

    /** The stand-in writes no log. */
    public static void setLogged(boolean isLogged) {
    }

    /** Test only: whether the market takes the payment of the next purchases and charges. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public void initialize(final HiveIAPInterface.OnMarketListener listener) {
        initialized = activity != null;
        deliver(new Runnable() {
            public void run() {
                if (initialized) {
                    listener.onMarketListener(new HiveIAPResult(0, "market found"), MARKET_GOOGLE_PLAY);
                } else {
                    listener.onMarketListener(new HiveIAPResult(-1012, "no activity"));
                }
            }
        });
    }

    public void shopInfo(final HiveIAPUser user, final String locationCode, String worldName, String gameLanguage, final HiveIAPInterface.OnShopInfoListener listener) {
        final HiveIAPResult check = check(user);
        deliver(new Runnable() {
            public void run() {
                if (check != null) {
                    listener.onShopInfoListener(check, 0, null);
                    return;
                }
                boolean badge = badgeSeen.add(user.vid);
                Shop result = new Shop(locationCode, shop.values().toArray(new Product[0]), badge);
                listener.onShopInfoListener(new HiveIAPResult(0, "shop info"), balanceOf(user), result);
            }
        });
    }

    /** The badge shows until the user has opened the shop once (shopInfo). */
    public void badge(final HiveIAPUser user, String locationCode, String worldName, String gameLanguage, final HiveIAPInterface.OnBadgeInfoListener listener) {
        final HiveIAPResult check = check(user);
        deliver(new Runnable() {
            public void run() {
                if (check != null) {
                    listener.onBadgeInfoListener(check, false, null);
                } else {
                    listener.onBadgeInfoListener(new HiveIAPResult(0, "badge"), !badgeSeen.contains(user.vid), null);
                }
            }
        });
    }

    public void balance(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
        final HiveIAPResult check = check(user);
        deliver(new Runnable() {
            public void run() {
                listener.onBalanceListener(check != null ? check : new HiveIAPResult(0, "balance"), check != null ? 0 : balanceOf(user));
            }
        });
    }

    /** The market's payment page; it is closed at once and takes no payment. */
    public void showPayment(String gameLanguage, final HiveIAPInterface.OnPaymentListener listener) {
        final boolean ready = initialized;
        deliver(new Runnable() {
            public void run() {
                listener.onPaymentListener(ready ? new HiveIAPResult(0, "payment page closed") : new HiveIAPResult(-1012, "need initialize"));
            }
        });
    }

    /** Shows LebiChargeDialog with the user's balance: Cancel cancels, Charge goes to the market. */
    public void showCharge(final HiveIAPUser user, String gameLanguage, final HiveIAPInterface.OnPaymentListener listener) {
        final HiveIAPResult check = check(user);
        if (check != null) {
            deliver(new Runnable() {
                public void run() {
                    listener.onPaymentListener(check);
                }
            });
            return;
        }
        new LebiChargeDialog(activity, balanceOf(user), new LebiChargeDialog.LebiChargeDialogListener() {
            @Override
            public void onCancel() {
                listener.onPaymentListener(new HiveIAPResult(-1006, "charge cancelled"));
            }

            @Override
            public void onCharge() {
                if (!paid) {
                    listener.onPaymentListener(new HiveIAPResult(-1011, "charge not paid"));
                    return;
                }
                synchronized (balances) {
                    balances.put(user.vid, balanceOf(user) + CHARGE_UNIT);
                }
                listener.onPaymentListener(new HiveIAPResult(0, "charged"));
            }
        }).show();
    }

    /** Unpaid, the market declines the payment; a paid purchase is delivered at once. */
    public void purchase(final HiveIAPUser user, final String pid, final HiveIAPInterface.OnPurchaseListener listener) {
        final HiveIAPResult check = check(user);
        deliver(new Runnable() {
            public void run() {
                Product product = shop.get(pid);
                if (check != null) {
                    listener.onPurchaseListener(check, null);
                } else if (product == null) {
                    listener.onPurchaseListener(new HiveIAPResult(-1001, "unknown pid " + pid), null);
                } else if (!paid) {
                    listener.onPurchaseListener(new HiveIAPResult(-1011, "payment declined (not paid)"), null);
                } else {
                    MarketProduct bought;
                    synchronized (HiveIAP.this) {
                        orderCount++;
                        bought = new MarketProduct(product, "{\"orderId\":\"GPA." + orderCount + "\",\"purchaseToken\":\"token." + user.vid + "." + orderCount
                                + "\",\"productId\":\"" + product.getMarketPid() + "\"}");
                    }
                    listener.onPurchaseListener(new HiveIAPResult(0, "purchased"), bought);
                }
            }
        });
    }

    /** Every paid purchase is delivered at once, so none waits: code 10, nothing to restore. */
    public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
        final HiveIAPResult check = check(user);
        deliver(new Runnable() {
            public void run() {
                listener.onRestoreListener(check != null ? check : new HiveIAPResult(10, "no item to restore"), null);
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        initialized = false;
        activity = null;
    }

    /** Null when the request may go on, else the failure to answer. */
    private HiveIAPResult check(HiveIAPUser user) {
        if (!initialized) {
            return new HiveIAPResult(-1012, "need initialize");
        }
        if (user == null) {
            return new HiveIAPResult(-1003, "need login");
        }
        return null;
    }

    private int balanceOf(HiveIAPUser user) {
        synchronized (balances) {
            Integer balance = balances.get(user.vid);
            return balance == null ? 0 : balance;
        }
    }

    private static void deliver(Runnable runnable) {
        new Thread(runnable, "HiveIAP").start();
    }
}
