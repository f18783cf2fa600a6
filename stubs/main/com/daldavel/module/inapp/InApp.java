// Stand-in for the InApp multi-store billing library (com.daldavel.module.inapp.InApp): an in-memory
// store with a product catalogue and unfinished purchases (bought, not yet finished).
// It answers UNPAID: a purchase is paid only after a test's own setPaidForTest(true). Its licence
// authorisation (target 11) always refuses. Store events reach the InAppCallback on a worker thread,
// as the real library's do; the licence and target selection answer on the UI thread.
package com.daldavel.module.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InApp {
    static final int TARGET_TSTORE = 2;
    static final int TARGET_LEBI = 8;
    static final int TARGET_GOOGLE_PLAY = 15;
    /** Length of a receipt; the last field (40) is Amazon's marketplace. */
    static final int RECEIPT_FIELDS = 41;

    private static boolean paid = false;

    /** A purchase the store has taken and that waits for iapBuyFinish. */
    private static class Purchase {
        final String pid;
        final int quantity;
        final String additionalInfo;
        final String[] receipt;

        Purchase(String pid, int quantity, String additionalInfo, String[] receipt) {
            this.pid = pid;
            this.quantity = quantity;
            this.additionalInfo = additionalInfo;
            this.receipt = receipt;
        }
    }

    private final Activity activity;
    private final InAppCallback callback;
    private final Map<String, InAppCallback.ItemList> catalogue = new LinkedHashMap<String, InAppCallback.ItemList>();
    private final List<Purchase> unfinished = new ArrayList<Purchase>();
    private List<String> listed = new ArrayList<String>();
    private int target = 0;
    private int orderCount = 0;

    public InApp(Activity activity, InAppCallback callback) {
        this.activity = activity;
        this.callback = callback;
        addProduct("gem_10", "10 gems", "A handful of gems", 990000L);
        addProduct("gem_100", "100 gems", "A bag of gems", 8990000L);
        addProduct("gem_500", "500 gems", "A chest of gems", 39990000L);
    }

    private void addProduct(String pid, String title, String description, long amountMicros) {
        InAppCallback.ItemList item = new InAppCallback.ItemList();
        item.productID = pid;
        item.localizedTitle = title;
        item.localizedDescription = description;
        item.amountMicros = amountMicros;
        catalogue.put(pid, item);
    }

    /** Test only: whether the store takes the payment of the next purchases. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /** The stand-in writes no log. */
    public void setLogged(boolean isLogged) {
    }

    /** The stand-in has no servers to choose between. */
    public void iapUseTestServer() {
    }

    /** Opens the store for target and lists the catalogue's products among pidList (GET_ITEM_LIST). */
    public void iapInitialize(int target, String[] pidList, String inappId, boolean autoVerify) {
        this.target = target;
        final List<InAppCallback.ItemList> items = new ArrayList<InAppCallback.ItemList>();
        listed = new ArrayList<String>();
        for (String pid : pidList) {
            InAppCallback.ItemList known = pid == null ? null : catalogue.get(pid);
            if (known != null) {
                items.add(listing(known));
                listed.add(pid);
            }
        }
        deliver(new Runnable() {
            public void run() {
                callback.GET_ITEM_LIST("", 0, "", "", items.toArray(new InAppCallback.ItemList[0]));
            }
        });
    }

    /** TStore lists no currency; the other stores list USD. */
    private InAppCallback.ItemList listing(InAppCallback.ItemList known) {
        InAppCallback.ItemList item = new InAppCallback.ItemList();
        item.productID = known.productID;
        item.localizedTitle = known.localizedTitle;
        item.localizedDescription = known.localizedDescription;
        item.amountMicros = known.amountMicros;
        item.currencyCode = target == TARGET_TSTORE ? "" : "USD";
        item.formattedString = String.format(Locale.US, "%s%.2f", target == TARGET_TSTORE ? "" : "$", known.amountMicros / 1000000.0);
        return item;
    }

    public void iapUninitialize() {
        target = 0;
    }

    public int getBillingTargetNumber() {
        return target;
    }

    /** The licence check of the KDDI store; no licence is ever granted here. */
    public void iapAuthorizeLicense(final LicenseCallback licenseCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                licenseCallback.AUTHORIZE_LICENSE_FAILED("licence refused");
            }
        });
    }

    /** Opening the store hands each unfinished purchase over again (RESTORE_SUCCESS). */
    public void iapStoreStart() {
        final List<Purchase> waiting;
        synchronized (unfinished) {
            waiting = new ArrayList<Purchase>(unfinished);
        }
        for (final Purchase purchase : waiting) {
            deliver(new Runnable() {
                public void run() {
                    callback.RESTORE_SUCCESS(purchase.pid, purchase.quantity, "", purchase.additionalInfo, purchase.receipt);
                }
            });
        }
    }

    public void iapStoreEnd() {
    }

    /** Unpaid, the store declines the payment (BUY_FAILED); paid, the purchase waits for iapBuyFinish. */
    public void iapBuyItem(final String pid, final int quantity, String uid, final String additionalInfo) {
        final InAppCallback.ErrorStateValue failure;
        final Purchase purchase;
        synchronized (unfinished) {
            if (!listed.contains(pid)) {
                failure = new InAppCallback.ErrorStateValue(-2, "item is not sold", pid);
            } else if (!paid) {
                failure = new InAppCallback.ErrorStateValue(-4, "payment declined", "not paid");
            } else {
                failure = null;
            }
            if (failure == null) {
                orderCount++;
                unfinished.add(new Purchase(pid, quantity, additionalInfo, receipt(pid, orderCount)));
            }
            purchase = failure == null ? unfinished.get(unfinished.size() - 1) : null;
        }
        deliver(new Runnable() {
            public void run() {
                if (failure != null) {
                    callback.BUY_FAILED(pid, quantity, "", additionalInfo, failure);
                } else {
                    callback.BUY_SUCCESS(pid, quantity, "", additionalInfo, purchase.receipt);
                }
            }
        });
    }

    /** The receipt fields of this store, the rest empty: [0] target, [4] TStore, [12] LEBI, [35]/[36] Google Play. */
    private String[] receipt(String pid, int order) {
        String[] receipt = new String[RECEIPT_FIELDS];
        Arrays.fill(receipt, "");
        receipt[0] = String.valueOf(target);
        if (target == TARGET_GOOGLE_PLAY) {
            receipt[35] = "{\"orderId\":\"GPA." + order + "\",\"purchaseToken\":\"token." + order + "\",\"productId\":\"" + pid + "\"}";
            receipt[36] = "signature." + order;
        } else if (target == TARGET_TSTORE) {
            receipt[4] = "{\"result\":{\"txid\":\"TX" + order + "\",\"product\":[{\"id\":\"" + pid + "\"}]}}";
        } else if (target == TARGET_LEBI) {
            receipt[12] = "LEBI" + order;
        }
        return receipt;
    }

    /** Hands over the unfinished purchases, or one RESTORE_SUCCESS with an empty pid when there is none. */
    public void iapRestoreItem(String vid) {
        final List<Purchase> waiting;
        synchronized (unfinished) {
            waiting = new ArrayList<Purchase>(unfinished);
        }
        deliver(new Runnable() {
            public void run() {
                if (waiting.isEmpty()) {
                    callback.RESTORE_SUCCESS("", 0, "", "", null);
                }
                for (Purchase purchase : waiting) {
                    callback.RESTORE_SUCCESS(purchase.pid, purchase.quantity, "", purchase.additionalInfo, purchase.receipt);
                }
            }
        });
    }

    /** Finishes (consumes) the oldest unfinished purchase. */
    public void iapBuyFinish() {
        synchronized (unfinished) {
            if (!unfinished.isEmpty()) {
                unfinished.remove(0);
            }
        }
    }

    /** Whether a bought purchase waits for iapBuyFinish. */
    public boolean iapHasUnfinishedPurchase() {
        synchronized (unfinished) {
            return !unfinished.isEmpty();
        }
    }

    /** LEBI balance of a user: 0, as nothing is ever charged to LEBI here (unpaid). */
    public int iapRequestBalance(String uid) {
        return 0;
    }

    /** Lets the user choose between Google Play (15) and LEBI (8); closing the choice fails. */
    public void iapSelectTarget(final SelectTargetCallback selectCallback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Select store")
                        .setNegativeButton("Google Play", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectCallback.TARGETING_SUCCESS(TARGET_GOOGLE_PLAY);
                            }
                        })
                        .setPositiveButton("LEBI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectCallback.TARGETING_SUCCESS(TARGET_LEBI);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                selectCallback.TARGETING_FAILED(-1);
                            }
                        })
                        .show();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onActivityResumed() {}
    public void onActivityPaused() {}
    public void onActivityStarted() {}
    public void onActivityStopped() {}
    public void onActivityRestarted() {}
    public void onWindowFocusChanged(boolean hasFocus) {}
    public void onNewIntent(Intent intent) {}
    public void onActivityDestroyed() {}

    private static void deliver(Runnable runnable) {
        new Thread(runnable, "InApp").start();
    }
}
