/*
 * Connects a module API to the HiveIAP library for shop info, badge and balance queries, the
 * payment and charge screens, purchases and restores. Each public operation has four overloads.
 * The JSON-string forms parse with gson and return InvalidJsonFormat straight away on failure; the
 * others go on to one argument-plus-handler form that fills in a missing argument or handler. That
 * core form starts the library call and returns a C2SModuleError at once, while the real result
 * comes later through the handler, posted to the activity's UI thread. All static calls share the
 * static libHiveIAP, which is assigned only in the constructor. Purchase and Restore also send
 * revenue events to the tracking module when the current market is 2 or 4.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPException;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.hiveiap.Shop;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The unqualified gson, delegate, weakActivity, tracking and social used below are not declared
 * here, so they come from C2SModule; the lifecycle overrides at the end are the C2SModule hooks.
 */
public class C2SModuleHiveIAP extends C2SModule {
    // API
    public static C2SModuleError Info(String jsonArg) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                // Any exception from gson, such as malformed JSON or a value of the wrong shape,
                // ends the call here, and no handler or delegate callback is made.
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(arg, null);
    }

    /**
     * Same parsing as the single-argument form. On a parse failure the given handler is never
     * called; the error exists only as the return value.
     */
    public static C2SModuleError Info(String jsonArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(arg, handler);
    }

    public static C2SModuleError Info(C2SModuleArgument arg) {
        return Info(arg, null);
    }

    /**
     * Picks the work from the "type" key: "shopInfo", "badge" or "balance" start an asynchronous
     * library call, and anything else, including a missing key, completes at once with InvalidArg
     * on the caller's thread. Every path returns a default-constructed C2SModuleError, whatever
     * the outcome.
     */
    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler _handler = null;
        // Without a caller handler, results go to delegate.C2SModuleResult tagged HiveIapInfo, so
        // a delegate must be set before the library answers.
        if (handler == null) {
            _handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapInfo, result, error);
                }
            };
        } else {
            _handler = handler;
        }
        // The anonymous listeners and Runnables below can only capture an effectively final local,
        // so the chosen handler is copied into a final variable.
        final C2SModuleCompletionHandler handlerForCompletion = _handler;

        final String type = arg.getString("type");

        if ("shopInfo".equals(type)) {
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                // The user is built from the login singleton's uid, vid and their session keys. If
                // the constructor throws HiveIAPException, the trace is printed and hiveuser stays
                // null, and that value is what the library call receives.
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            String locationCode = arg.getString("locationCode");
            String worldName = arg.getString("worldName");
            String gameLanguage = arg.getString("gameLanguage");
            // The listener may be called on a non-UI thread, so both branches repost to the
            // activity with runOnUiThread; the handler therefore always runs on the UI thread,
            // after this method has returned.
            libHiveIAP.shopInfo(hiveuser, locationCode, worldName, gameLanguage, new HiveIAPInterface.OnShopInfoListener() {
                @Override
                public void onShopInfoListener(final HiveIAPResult result, final int balance, final Shop shop) {
                    if (result.isSuccess()) {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The success payload is a new argument keyed "type" = "shopInfo",
                                // so one delegate callback can tell the Info sub-requests apart.
                                C2SModuleArgument arg = new C2SModuleArgument();
                                arg.putData("type", "shopInfo");
                                arg.putData("balance", balance);
                                arg.putData("locationCode", shop.getLocationCode());
                                arg.putData("isBadgeExist", shop.getBadgeExist());
                                // A null badge URL or shop type is sent as an empty string, so the
                                // consumer always finds a string under these keys.
                                arg.putData("badgeImageUrl", shop.getBadgeImgUrl() == null ? "" : shop.getBadgeImgUrl());
                                arg.putData("shopType", shop.getType() == null ? "" : shop.getType());

                                // Each Product becomes one nested argument in the order
                                // getProductList returns them. Every image URL gets the same
                                // null-to-empty-string rule as the shop fields.
                                Product[] pList = shop.getProductList();
                                ArrayList<C2SModuleArgument> productList = new ArrayList<C2SModuleArgument>();
                                for (Product productInfo : pList) {
                                    C2SModuleArgument productArg = new C2SModuleArgument();
                                    productArg.put("pid", productInfo.getPid());
                                    productArg.put("marketPid", productInfo.getMarketPid());
                                    productArg.put("price", productInfo.getPrice());
                                    productArg.put("displayPrice", productInfo.getDisplayPrice());
                                    productArg.put("currency", productInfo.getCurrency());
                                    productArg.put("title", productInfo.getTitle());
                                    productArg.put("description", productInfo.getDescription());
                                    productArg.put("badgeImageUrl", productInfo.getBadgeImgUrl() == null ? "" : productInfo.getBadgeImgUrl());
                                    productArg.put("productImageUrl", productInfo.getProductImgUrl() == null ? "" : productInfo.getProductImgUrl());
                                    productArg.put("titleLandscapeImageUrl", productInfo.getTitleLandscapeImgUrl() == null ? "" : productInfo.getTitleLandscapeImgUrl());
                                    productArg.put("titlePortraitImageUrl", productInfo.getTitlePortraitImgUrl() == null ? "" : productInfo.getTitlePortraitImgUrl());
                                    productArg.put("descLandscapeImageUrl", productInfo.getDescLandscapeImgUrl() == null ? "" : productInfo.getDescLandscapeImgUrl());
                                    productArg.put("descPortraitImageUrl", productInfo.getDescPortraitImgUrl() == null ? "" : productInfo.getDescPortraitImgUrl());

                                    productList.add(productArg);
                                }
                                arg.putData("products", productList);

                                handlerForCompletion.onComplete(arg, null);
                            }
                        });
                    } else {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failures join the library message and code and map the code. For
                                // example, message "timeout" with code -1007 gives
                                // "timeout(-1007)" with Code.NetworkError.
                                C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                                handlerForCompletion.onComplete(null, myError);
                            }
                        });
                    }
                }
            });
        } else if ("badge".equals(type)) {
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                // Same user construction as shopInfo; the badge request takes the same location,
                // world and language keys.
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            String locationCode = arg.getString("locationCode");
            String worldName = arg.getString("worldName");
            String gameLanguage = arg.getString("gameLanguage");
            libHiveIAP.badge(hiveuser, locationCode, worldName, gameLanguage, new HiveIAPInterface.OnBadgeInfoListener() {
                @Override
                public void onBadgeInfoListener(final HiveIAPResult result, final boolean isBadgeExist, final String badgeImgUrl) {
                    if (result.isSuccess()) {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The payload carries only the badge flag and URL, with a null URL
                                // sent as an empty string.
                                C2SModuleArgument arg = new C2SModuleArgument();
                                arg.putData("type", "badge");
                                arg.putData("isBadgeExist", isBadgeExist);
                                arg.putData("badgeImageUrl", badgeImgUrl == null ? "" : badgeImgUrl);
                                handlerForCompletion.onComplete(arg, null);
                            }
                        });
                    } else {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                                handlerForCompletion.onComplete(null, myError);
                            }
                        });
                    }
                }
            });
        } else if ("balance".equals(type)) {
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                // The balance request needs only the user, so no location, world or language keys
                // are read.
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            libHiveIAP.balance(hiveuser, new HiveIAPInterface.OnBalanceListener() {
                @Override
                public void onBalanceListener(final HiveIAPResult result, final int balance) {
                    if (result.isSuccess()) {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful reply carries just the integer balance under
                                // "balance", with type "balance".
                                C2SModuleArgument arg = new C2SModuleArgument();
                                arg.putData("type", "balance");
                                arg.putData("balance", balance);
                                handlerForCompletion.onComplete(arg, null);
                            }
                        });
                    } else {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                                handlerForCompletion.onComplete(null, myError);
                            }
                        });
                    }
                }
            });

        } else {
            // Error
            C2SModuleError error = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
            // This is the only Info outcome delivered on the caller's own thread, and it arrives
            // before the default C2SModuleError is returned.
            handlerForCompletion.onComplete(null, error);
        }
        return new C2SModuleError();
    }

    /**
     * JSON form of Show; it parses the same way as Info and falls back to the delegate for
     * results.
     */
    public static C2SModuleError Show(String jsonArg) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(arg, null);
    }

    public static C2SModuleError Show(String jsonArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(arg, handler);
    }

    public static C2SModuleError Show(C2SModuleArgument arg) {
        return Show(arg, null);
    }
    /**
     * Reassigned by every Show call to the handler that call uses (the caller's or the
     * delegate-forwarding default), so it always refers to the latest one.
     */
    public static C2SModuleCompletionHandler completionHandler = null;
    /**
     * Opens either the "payment" or the "charge" screen. Unlike Info, it overwrites the handler
     * parameter itself with the default. Results come through the handler, and the return value is
     * always a default-constructed C2SModuleError.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    // Default Show results are tagged HiveIapShow for the delegate.
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapShow, result, error);
                }
            };
        }
        completionHandler = handler;
        final C2SModuleCompletionHandler handlerForCompletion = handler;

        final String type = arg.getString("type");

        // The payment screen takes only the language, is called straight from the caller's thread,
        // and needs no user.
        if ("payment".equals(type)) {
            String gameLanguage = arg.getString("gameLanguage");
            // A successful payment result carries only type "payment"; a failure gets the same
            // message(code) error format as the other calls.
            libHiveIAP.showPayment(gameLanguage, new HiveIAPInterface.OnPaymentListener() {
                @Override
                public void onPaymentListener(final HiveIAPResult result) {
                    if (result.isSuccess()) {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                C2SModuleArgument arg = new C2SModuleArgument();
                                arg.putData("type", "payment");
                                handlerForCompletion.onComplete(arg, null);
                            }
                        });
                    } else {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                                handlerForCompletion.onComplete(null, myError);
                            }
                        });
                    }
                }
            });
        } else if ("charge".equals(type)) {
            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }

            final HiveIAPUser user = hiveuser;
            // The language is read with getObject and a String cast rather than getString, so a
            // non-string value stored under this key throws ClassCastException here, before
            // anything is shown.
            final String gameLanguage = (String) arg.getObject("gameLanguage");

            // Unlike the payment branch, showCharge itself is started inside runOnUiThread, and
            // its result is then posted to the UI thread a second time before the handler is
            // called.
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    libHiveIAP.showCharge(user, gameLanguage, new HiveIAPInterface.OnPaymentListener() {
                        @Override
                        public void onPaymentListener(final HiveIAPResult result) {
                            if (result.isSuccess())
                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleArgument arg = new C2SModuleArgument();
                                        // A successful charge gives only type "charge", with no
                                        // balance; a caller needing the new balance has to call
                                        // Info with type "balance".
                                        arg.putData("type", "charge");
                                        handlerForCompletion.onComplete(arg, null);
                                    }
                                });
                            else
                                weakActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                                        handlerForCompletion.onComplete(null, myError);
                                    }
                                });
                        }
                    });
                }
            });
        } else {
            // Error
            C2SModuleError error = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
            handlerForCompletion.onComplete(null, error);
        }
        return new C2SModuleError();
    }

    /**
     * JSON form of Purchase, with the same parse rules as the other entry points.
     */
    public static C2SModuleError Purchase(String jsonArg) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Purchase(arg, null);
    }

    public static C2SModuleError Purchase(String jsonArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Purchase(arg, handler);
    }

    public static C2SModuleError Purchase(C2SModuleArgument arg) {
        return Purchase(arg, null);
    }

    /**
     * Purchase is the only entry point that checks login first. While social.vid is null it
     * returns NeedLogin and starts nothing, and neither the handler nor the delegate is called.
     * Otherwise it starts the purchase and returns a default-constructed error.
     */
    public static C2SModuleError Purchase(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        C2SModuleError error = null;
        if (social.vid == null) {
            error = new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        } else {

            if (arg == null) {
                arg = new C2SModuleArgument();
            }

            C2SModuleCompletionHandler _handler = null;
            if (handler == null) {
                _handler = new C2SModuleCompletionHandler() {
                    @Override
                    public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                        // Default purchase results are tagged HiveIapPurchase for the delegate.
                        delegate.C2SModuleResult(C2SModuleApi.HiveIapPurchase, result, error);
                    }
                };
            } else {
                _handler = handler;
            }
            final C2SModuleCompletionHandler handlerForCompletion = _handler;

            C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
            HiveIAPUser hiveuser = null;
            try {
                hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
            } catch (HiveIAPException e) {
                e.printStackTrace();
            }
            // The product ID comes from the "pid" key and goes to the library as is.
            String pid = arg.getString("pid");
            libHiveIAP.purchase(hiveuser, pid, new HiveIAPInterface.OnPurchaseListener() {
                @Override
                public void onPurchaseListener(final HiveIAPResult result, final MarketProduct marketProduct) {
                    if (result.isSuccess()) {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the handler gets null for both result and error, so
                                // callers learn of success only from the null error. It is called
                                // before revenue tracking, so the completion is delivered even if
                                // the tracking code below throws.
                                handlerForCompletion.onComplete(null, null);

                                // revenue tracking only for markets 2 and 4
                                if (marketProduct != null && tracking != null && tracking.libTracking != null && (tracking.getCurrentMarket() == 2 ||
                                        tracking.getCurrentMarket() == 4)) {
                                    C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
                                    revenueInfo.currency = marketProduct.getMarketCurrency();
                                    revenueInfo.description = marketProduct.getMarketDescription();
                                    // The price is sent as text; for example, a market price of
                                    // 1000.0 becomes "1000.0".
                                    revenueInfo.price = Double.toString(marketProduct.getMarketPrice());
                                    // Each event counts one unit, because one purchase reports one
                                    // product.
                                    revenueInfo.itemCount = 1;
                                    // refID stays null when the receipt is empty, is not valid
                                    // JSON, or lacks the needed key, because the JSONException is
                                    // caught and logged; null is then passed to SetRefId.
                                    String refID = null;
                                    String receipt = marketProduct.getReceipt();
                                    if (tracking.getCurrentMarket() == 2) {
                                        try {
                                            if (!TextUtils.isEmpty(receipt)) {
                                                JSONObject receiptJson = new JSONObject(receipt);
                                                // isNull is true both for a missing key and for a
                                                // JSON null. So {"orderId":"A1","purchaseToken":"T"}
                                                // gives "A1", and {"purchaseToken":"T"} gives "T".
                                                if (receiptJson.isNull("orderId")) {
                                                    refID = receiptJson.getString("purchaseToken");
                                                } else {
                                                    refID = receiptJson.getString("orderId");
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (tracking.getCurrentMarket() == 4) {
                                        try {
                                            if (!TextUtils.isEmpty(receipt)) {
                                                JSONObject receiptJson = new JSONObject(receipt);
                                                // For market 4 only "txid" is read, and a receipt
                                                // without it leaves refID null through the catch
                                                // below.
                                                refID = receiptJson.getString("txid");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The reference ID goes through a static setter rather than
                                    // through revenueInfo, and it is set just before the event so
                                    // that event can pick it up.
                                    C2STrackingManager.SetRefId(refID);
                                    tracking.libTracking.SendRevenueEvent(revenueInfo);
                                }
                            }
                        });

                    } else {
                        weakActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed purchase gets the same message(code) format. For
                                // example, code -1006 maps to CancelOperation.
                                C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                                handlerForCompletion.onComplete(null, myError);
                            }
                        });
                    }
                }
            });

            // The NeedLogin error is built only in the other branch, so this default error is what
            // every started purchase returns.
            error = new C2SModuleError();
        }
        return error;
    }

    /**
     * JSON form of Restore, parsed the same way as the others.
     */
    public static C2SModuleError Restore(String jsonArg) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Restore(arg, null);
    }

    public static C2SModuleError Restore(String jsonArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty()) {
            try {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Restore(arg, handler);
    }

    public static C2SModuleError Restore(C2SModuleArgument arg) {
        return Restore(arg, null);
    }

    /**
     * Restores earlier purchases. Unlike Purchase, it does not check social.vid first. Results go
     * through the handler or the HiveIapRestore delegate route, and the return value is always a
     * default-constructed error.
     */
    public static C2SModuleError Restore(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        C2SModuleCompletionHandler _handler = null;
        if (handler == null) {
            _handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.HiveIapRestore, result, error);
                }
            };
        } else {
            _handler = handler;
        }
        final C2SModuleCompletionHandler handlerForCompletion = _handler;

        C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
        HiveIAPUser hiveuser = null;
        try {
            // A failed user build leaves hiveuser null, as in the other operations.
            hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
        } catch (HiveIAPException e) {
            e.printStackTrace();
        }
        libHiveIAP.restore(hiveuser, new HiveIAPInterface.OnRestoreListener() {
            @Override
            public void onRestoreListener(final HiveIAPResult result, final MarketProduct[] marketProductList) {
                if (result.isSuccess()) {
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            C2SModuleError error = null;
                            // result code 10: nothing to restore
                            if (result.getResultCode() == 10) {
                                error = new C2SModuleError("There is no item to restore.", C2SModuleError.Code.RestoreNotOwnedItem);
                            }
                            // The handler is notified once for the whole restore, before any
                            // revenue events are sent.
                            handlerForCompletion.onComplete(null, error);

                            // A null list skips tracking. Otherwise each restored product sends
                            // its own revenue event, with the same market checks, one-unit count
                            // and receipt rules as Purchase, so three products give three events.
                            if (marketProductList != null) {
                                for (MarketProduct marketProduct : marketProductList) {
                                    // The market check runs again for every product, but since
                                    // nothing here changes the market, the result is the same for
                                    // each item in one restore.
                                    if (tracking != null && tracking.libTracking != null && (tracking.getCurrentMarket() == 2 ||
                                            tracking.getCurrentMarket() == 4)) {
                                        C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
                                        revenueInfo.currency = marketProduct.getMarketCurrency();
                                        revenueInfo.description = marketProduct.getMarketDescription();
                                        revenueInfo.price = Double.toString(marketProduct.getMarketPrice());
                                        revenueInfo.itemCount = 1;
                                        String refID = null;
                                        String receipt = marketProduct.getReceipt();
                                        if (tracking.getCurrentMarket() == 2) {
                                            try {
                                                if (!TextUtils.isEmpty(receipt)) {
                                                    JSONObject receiptJson = new JSONObject(receipt);
                                                    if (receiptJson.isNull("orderId")) {
                                                        refID = receiptJson.getString("purchaseToken");
                                                    } else {
                                                        refID = receiptJson.getString("orderId");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else if (tracking.getCurrentMarket() == 4) {
                                            try {
                                                if (!TextUtils.isEmpty(receipt)) {
                                                    JSONObject receiptJson = new JSONObject(receipt);
                                                    refID = receiptJson.getString("txid");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The reference ID is reset before every event, so an item
                                        // whose receipt gives no ID sends null rather than the
                                        // previous item's ID.
                                        C2STrackingManager.SetRefId(refID);
                                        tracking.libTracking.SendRevenueEvent(revenueInfo);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed restore maps its code with getHiveIAPErrorCode, like the
                            // other operations.
                            C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode()));
                            handlerForCompletion.onComplete(null, myError);
                        }
                    });
                }
            }
        });

        return new C2SModuleError();
    }


    // C2S Module
    static HiveIAP libHiveIAP = null;
    public boolean asyncInitialize = false;

    /**
     * Takes the HiveIAP instance for the activity held at construction time; the lifecycle hooks
     * below use the same field.
     */
    public C2SModuleHiveIAP() {
        libHiveIAP = HiveIAP.getInstance(weakActivity.get());
    }

    /**
     * Needs a non-null argument, since getBoolean is called on it directly. The log flag is set
     * before the library starts. The result goes only to the delegate, tagged HiveIapInitialize,
     * because this call takes no handler.
     */
    public C2SModuleError initialize(C2SModuleArgument arg) {
        boolean showLog = arg.getBoolean("showLog");
        HiveIAP.setLogged(showLog);
        libHiveIAP.initialize(new HiveIAPInterface.OnMarketListener() {
            @Override
            public void onMarketListener(final HiveIAPResult result, final int... marketId) {
                if (result.isSuccess())
                    weakActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Copies the varargs market IDs into a list for the result payload; an
                            // empty array gives an empty list.
                            ArrayList<Integer> marketIds = new ArrayList<Integer>();
                            for (int i = 0; i < marketId.length; ++i)
                                marketIds.add(marketId[i]);

                            // The tracking market is set only when exactly one ID is reported.
                            // With [2] it becomes 2, while with [] or [2,4] it keeps its earlier
                            // value, which is what the revenue checks in Purchase and Restore
                            // read.
                            if (tracking != null && marketId.length == 1)
                                tracking.setCurrentMarket(marketId[0]);

                            C2SModuleArgument arg = new C2SModuleArgument();
                            arg.put("marketIds", marketIds);
                            delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, arg, null);
                        }
                    });
                else
                    weakActivity.get().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Initialization failures always use FailInitialization and do not map
                            // the library code the way the other calls do.
                            C2SModuleError myError = new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", C2SModuleError.Code.FailInitialization);
                            delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, null, myError);
                        }
                    });
            }
        });
        return new C2SModuleError();
    }


    // maps HiveIAP result codes to module error codes
    static C2SModuleError.Code getHiveIAPErrorCode(int rCode) {
        C2SModuleError.Code code;
        // Codes -1007 and -1008 both map to NetworkError, -1000 and any unlisted code map to
        // FailOperation, and positive 10 is the only non-negative code listed. For example, -1012
        // gives NeedInitialize and 5 gives FailOperation.
        switch (rCode) {
            case -1008:
            case -1007:
                code = C2SModuleError.Code.NetworkError;
                break;

            case -1009:
                code = C2SModuleError.Code.ServerResponseFail;
                break;

            case -1010:
                code = C2SModuleError.Code.PurchaseStateUnavilable;
                break;

            case -1011:
                code = C2SModuleError.Code.PurchaseTransactionError;
                break;

            case -1005:
                code = C2SModuleError.Code.NotSupported;
                break;

            case -1003:
                code = C2SModuleError.Code.NeedLogin;
                break;

            case -1004:
                code = C2SModuleError.Code.NeedRestore;
                break;

            case -1012:
                code = C2SModuleError.Code.NeedInitialize;
                break;

            // The same code that Restore turns into an error on its success path, so it maps to
            // RestoreNotOwnedItem wherever it appears.
            case 10:
                code = C2SModuleError.Code.RestoreNotOwnedItem;
                break;

            case -2000:
                code = C2SModuleError.Code.Unknown;
                break;

            case -1001:
                code = C2SModuleError.Code.InvalidArg;
                break;

            case -1002:
                code = C2SModuleError.Code.InvalidJsonFormat;
                break;

            case -1006:
                code = C2SModuleError.Code.CancelOperation;
                break;
            case -1000:
            default:
                code = C2SModuleError.Code.FailOperation;
        }

        return code;
    }

    /**
     * Resume, pause and destroy are passed on to the library. The null checks make these hooks do
     * nothing if libHiveIAP has not been assigned.
     */
    @Override
    public void onResumeInternal() {
        if (libHiveIAP != null) {
            libHiveIAP.resume();
        }
    }

    @Override
    public void onPauseInternal() {
        if (libHiveIAP != null) {
            libHiveIAP.pause();
        }
    }

    @Override
    public void onDestroyInternal() {
        // After destroy, libHiveIAP is not cleared, so later static calls still reach the same
        // library object.
        if (libHiveIAP != null) {
            libHiveIAP.destroy();
        }
    }

    /**
     * The remaining hooks do nothing, so activity results, intents and permission results are not
     * passed on to the library from this class.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onStartInternal() {}

    @Override
    public void onStopInternal() {}

    @Override
    public void onRestartInternal() {}

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {}

    @Override
    public void onNewIntentInternal(Intent intent) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {}
}
