/*
 * Connects the app's in-app purchase calls to the InApp billing library and delivers each outcome
 * back to the app. The instance method initialize must run first. It builds the helper, picks a
 * billing target number and initializes the library. After that, the static entry points Prepare,
 * Restore, Purchase, Finish and RequestBalance can start work through the shared inapp instance.
 * Library events arrive in FnIapCB, which packs them into C2SModuleArgument maps and posts them to
 * the UI thread. There they go to the static completionHandler when one is set, otherwise to
 * delegate. The item list, purchased pid and reference id handed to tracking by these callbacks
 * are used later by Finish to send a revenue event.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.inapp.LicenseCallback;
import com.daldavel.module.inapp.SelectTargetCallback;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static entry points work on the instance reached through inapp, so Restore and Purchase need
 * inapp.helper, which exists only once initialize has run on that instance.
 */
public class C2SModuleInapp extends C2SModule {

	/**
	 * Receives every event from libInApp. Each method builds its result on the thread that called
	 * it, then hands delivery to the UI thread through runOnUiThread.
	 */
	private class FnIapCB implements InAppCallback {
		/**
		 * stateValue must be an ItemList array. When it is empty, InvalidArg goes to delegate and
		 * tracking is left untouched.
		 */
		public void GET_ITEM_LIST(String uid, int errorCode,
				String errorValue, String errorMsg, final Object stateValue) {
			InAppCallback.ItemList []itemList = (InAppCallback.ItemList [])stateValue;
			final int count = itemList.length;
			if ( count == 0 ) {
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, null, new C2SModuleError("item list is empty", C2SModuleError.Code.InvalidArg));
					}
				});
			} else {
				// Each product becomes one argument with the same six keys, kept in the library's
				// order.
				final ArrayList<C2SModuleArgument> list = new ArrayList<C2SModuleArgument>();
				for ( int i = 0; i < count; i++ ) {
					C2SModuleArgument listArg = new C2SModuleArgument();
					listArg.put("pid", itemList[i].productID);
					listArg.put("formattedString", itemList[i].formattedString);
					listArg.put("localizedDescription", itemList[i].localizedDescription);
					listArg.put("localizedTitle", itemList[i].localizedTitle);
					listArg.put("currencyCode", itemList[i].currencyCode);
					listArg.put("amountMicros", itemList[i].amountMicros);
					list.add(listArg);
				}
				
				// Revenue data is handed to tracking only when a tracking module exists and the
				// billing target is 15 or 2. Other targets still get the item list delivered
				// below.
				if ( tracking != null ) {
					if ( inapp.libInApp.getBillingTargetNumber() == 15 || inapp.libInApp.getBillingTargetNumber() == 2 ) {
						ArrayList<C2SRevenueInfo> revenueList = new ArrayList<C2SRevenueInfo>();
						for ( int i = 0; i < count; i++ ) {
							C2SRevenueInfo info = new C2SRevenueInfo();
							info.pid = itemList[i].productID;
							info.title = itemList[i].localizedTitle;
							info.description = itemList[i].localizedDescription;
							info.currency = itemList[i].currencyCode;
							// An empty or null currency becomes "KRW" only for target 2. A blank
							// currency under target 15 is passed on as it is.
							if ( ((info.currency == null || info.currency.equals(""))) && inapp.libInApp.getBillingTargetNumber() == 2 ) {
								info.currency = "KRW";
							}
							info.amountMicros = itemList[i].amountMicros;
							info.formattedString = itemList[i].formattedString;
							revenueList.add(info);
						}
						tracking.setItemList(revenueList);
					}
				}
			
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				// The argument list is stored as a plain Object array, so the receiver gets an
				// array of maps rather than an ArrayList.
				delegateArg.put("list", list.toArray(new Object[count]));
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, delegateArg, null);
					}
				});
			}
		}
		/**
		 * Reports a completed purchase together with a receipt map whose keys depend on the
		 * billing target in stateValue.
		 */
		public void BUY_SUCCESS(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", uid);
			// The int parameter is reported as quantity, and errorMsg fills both additionalInfo
			// and transactionId.
			delegateArg.put("quantity", errorCode);
			delegateArg.put("additionalInfo", errorMsg);
			delegateArg.put("transactionId", errorMsg);
			
			final C2SModuleArgument receiptArg = new C2SModuleArgument();
			
			// stateValue must be a String array whose first entry is a decimal number. parseInt
			// throws on anything else, and nothing here catches it. The array must also reach the
			// highest index the chosen case reads, for example at least 41 entries when the first
			// entry is "10".
			String [] stateValueString = (String[])stateValue;
			switch (Integer.parseInt(stateValueString[0])) {
				case 2: {
					receiptArg.put("TSTORE_TRANSACTION", stateValueString[4]);
				} break;
				case 3: {
					receiptArg.put("OLLEHMARKET_TRANSACTIONID", stateValueString[6]);
					receiptArg.put("OLLEHMARKET_DATELOCAL", stateValueString[7]);
				} break;
				case 4: {
					receiptArg.put("OZSTORE_DATELOCAL", stateValueString[8]);
				} break;
				case 5: {
					receiptArg.put("THIRDPARTY_ADDITIONALINFO", stateValueString[9]);
				} break;
				case 6: {
					receiptArg.put("QIIP_DATELOCAL", stateValueString[10]);
				} break;
				case 7: {
					receiptArg.put("HAMI_DATELOCAL", stateValueString[11]);
				} break;
				case 8: {
					receiptArg.put("LEBI_BILLINGNUM", stateValueString[12]);
				} break;
				case 9: {
					receiptArg.put("PLASMA_PAYMENTID", stateValueString[13]);
					receiptArg.put("PLASMA_PURCHASEID", stateValueString[14]);
					receiptArg.put("PLASMA_ITEMID", stateValueString[15]);
					receiptArg.put("PLASMA_VERIFYURL", stateValueString[16]);
					receiptArg.put("PLASMA_PARAM1", stateValueString[17]);
					receiptArg.put("PLASMA_PARAM2", stateValueString[18]);
					receiptArg.put("PLASMA_PARAM3", stateValueString[19]);
					receiptArg.put("PLASMA_PURCHASEDATE", stateValueString[20]);
				} break;
				case 10: {
					receiptArg.put("AMAZON_PRODUCTID", stateValueString[21]);
					receiptArg.put("AMAZON_USERID", stateValueString[22]);
					receiptArg.put("AMAZON_RECEIPTID", stateValueString[23]);
					receiptArg.put("AMAZON_REQUESTID", stateValueString[24]);
					receiptArg.put("AMAZON_MARKETPLACE", stateValueString[40]);
				} break;
				case 11: {
					receiptArg.put("KDDI_TRANSACTION", stateValueString[25]);
					receiptArg.put("KDDI_SIGNATURE", stateValueString[26]);
				} break;
				case 12: {
					receiptArg.put("MM_ORDERID", stateValueString[27]);
					receiptArg.put("MM_PURCHASEDATE", stateValueString[28]);
				} break;
				case 13: {
					receiptArg.put("MBIZ_EMONEY", stateValueString[29]);
					receiptArg.put("MBIZ_PURCHASEDATE", stateValueString[30]);
				} break;
				case 15: {
					receiptArg.put("GOOGLEPLAY_RECEIPT", stateValueString[35]);
					receiptArg.put("GOOGLEPLAY_SIGNATURE", stateValueString[36]);
				} break;
				// Numbers without a case, such as 14, leave the receipt map empty, but it is still
				// attached under "receipt".
				default: break;
			}
			
			delegateArg.put("receipt", receiptArg);
			
			// Only targets 15 and 2 have a receipt parsed as JSON to find a reference id for
			// tracking.
			if ( Integer.parseInt(stateValueString[0]) == 15 ) {
				try {
					String receiptJson = (String)receiptArg.getObject("GOOGLEPLAY_RECEIPT");
					if ( !TextUtils.isEmpty(receiptJson) ) {
						JSONObject jsonObj = new JSONObject(receiptJson);
						String refId;
						// isNull is true when orderId is missing or JSON null. For example,
						// {"purchaseToken":"t1"} gives the reference id "t1", and
						// {"orderId":"o1","purchaseToken":"t1"} gives "o1".
						if ( jsonObj.isNull("orderId") ) {
							refId = jsonObj.getString("purchaseToken");
						} else {
							refId = jsonObj.getString("orderId");
						}
						if ( tracking != null ) {
							C2STrackingManager.SetRefId(refId);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ( Integer.parseInt(stateValueString[0]) == 2 ) {
				try {
					String receiptJson = (String)receiptArg.getObject("TSTORE_TRANSACTION");
					if ( !TextUtils.isEmpty(receiptJson) ) {
						// The ref id is read from result.txid. A receipt without a result object,
						// or without txid inside it, throws JSONException, and the catch below
						// handles it.
						String txid = new JSONObject(receiptJson).getJSONObject("result").getString("txid");
						if ( tracking != null ) {
							C2STrackingManager.SetRefId(txid);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The pid is remembered so that Finish can later send a revenue event for it and then
			// clear it.
			if ( tracking != null ) {
				tracking.setItemPid(uid);
			}
			// The static completionHandler set by Purchase or Restore takes priority. delegate is
			// used only when no handler has ever been stored.
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( completionHandler != null ) {
						completionHandler.onComplete(delegateArg, null);
					} else {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, null);
					}
				}
			});
		}
		/**
		 * A cancelled purchase still returns the pid and info fields, so the caller can match the
		 * cancellation to its request.
		 */
		public void BUY_CANCELED(String uid, int errorCode, String errorValue, String errorMsg, final Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", uid);
			delegateArg.put("quantity", errorCode);
			delegateArg.put("additionalInfo", errorMsg);
			delegateArg.put("transactionId", errorMsg);
			
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// stateValue is joined through string concatenation, so a null becomes the
					// text "BUY_CANCELED : null".
					final C2SModuleError error = new C2SModuleError("BUY_CANCELED : " + stateValue, C2SModuleError.Code.CancelOperation);
					if ( completionHandler != null ) {
						completionHandler.onComplete(delegateArg, error);
					} else {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, error);
					}
				}
			});
		}
		public void BUY_FAILED(String uid, int errorCode, String errorValue, String errorMsg, final Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", uid);
			delegateArg.put("quantity", errorCode);
			delegateArg.put("additionalInfo", errorMsg);
			delegateArg.put("transactionId", errorMsg);
			
			// stateValue must be an ErrorStateValue here. Its fields, not the method parameters,
			// build the error text.
			final ErrorStateValue errorState = (ErrorStateValue)stateValue;
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// For example, errorMsg "denied", errorCode 3 and errorValue "x" give the
					// message "denied (3: x)".
					final C2SModuleError error = new C2SModuleError(errorState.errorMsg +" (" + errorState.errorCode + ": " + errorState.errorValue + ")", C2SModuleError.Code.FailOperation);
					if ( completionHandler != null ) {
						completionHandler.onComplete(delegateArg, error);
					} else {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, error);
					}
				}
			});
		}
		/**
		 * Handles each restored item, using the same receipt layout and tracking steps as
		 * BUY_SUCCESS but the InappRestore API.
		 */
		public void RESTORE_SUCCESS(String uid, int errorCode, String errorValue, String errorMsg, Object stateValue) {
			// An empty uid completes the restore with neither an argument nor an error.
			if ( TextUtils.isEmpty(uid) ) {
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ( completionHandler != null ) {
							completionHandler.onComplete(null, null);
						} else {
							delegate.C2SModuleResult(C2SModuleApi.InappRestore, null, null);
						}
					}
				});
			} else {
				final C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("pid", uid);
				delegateArg.put("quantity", errorCode);
				delegateArg.put("additionalInfo", errorMsg);
				delegateArg.put("transactionId", errorMsg);
				
				final C2SModuleArgument receiptArg = new C2SModuleArgument();
				
				// The same String array layout and index requirements as in BUY_SUCCESS apply.
				String [] stateValueString = (String[])stateValue;
				switch (Integer.parseInt(stateValueString[0])) {
					case 2: {
						receiptArg.put("TSTORE_TRANSACTION", stateValueString[4]);
					} break;
					case 3: {
						receiptArg.put("OLLEHMARKET_TRANSACTIONID", stateValueString[6]);
						receiptArg.put("OLLEHMARKET_DATELOCAL", stateValueString[7]);
					} break;
					case 4: {
						receiptArg.put("OZSTORE_DATELOCAL", stateValueString[8]);
					} break;
					case 5: {
						receiptArg.put("THIRDPARTY_ADDITIONALINFO", stateValueString[9]);
					} break;
					case 6: {
						receiptArg.put("QIIP_DATELOCAL", stateValueString[10]);
					} break;
					case 7: {
						receiptArg.put("HAMI_DATELOCAL", stateValueString[11]);
					} break;
					case 8: {
						receiptArg.put("LEBI_BILLINGNUM", stateValueString[12]);
					} break;
					case 9: {
						receiptArg.put("PLASMA_PAYMENTID", stateValueString[13]);
						receiptArg.put("PLASMA_PURCHASEID", stateValueString[14]);
						receiptArg.put("PLASMA_ITEMID", stateValueString[15]);
						receiptArg.put("PLASMA_VERIFYURL", stateValueString[16]);
						receiptArg.put("PLASMA_PARAM1", stateValueString[17]);
						receiptArg.put("PLASMA_PARAM2", stateValueString[18]);
						receiptArg.put("PLASMA_PARAM3", stateValueString[19]);
						receiptArg.put("PLASMA_PURCHASEDATE", stateValueString[20]);
					} break;
					case 10: {
						receiptArg.put("AMAZON_PRODUCTID", stateValueString[21]);
						receiptArg.put("AMAZON_USERID", stateValueString[22]);
						receiptArg.put("AMAZON_RECEIPTID", stateValueString[23]);
						receiptArg.put("AMAZON_REQUESTID", stateValueString[24]);
						receiptArg.put("AMAZON_MARKETPLACE", stateValueString[40]);
					} break;
					case 11: {
						receiptArg.put("KDDI_TRANSACTION", stateValueString[25]);
						receiptArg.put("KDDI_SIGNATURE", stateValueString[26]);
					} break;
					case 12: {
						receiptArg.put("MM_ORDERID", stateValueString[27]);
						receiptArg.put("MM_PURCHASEDATE", stateValueString[28]);
					} break;
					case 13: {
						receiptArg.put("MBIZ_EMONEY", stateValueString[29]);
						receiptArg.put("MBIZ_PURCHASEDATE", stateValueString[30]);
					} break;
					case 15: {
						receiptArg.put("GOOGLEPLAY_RECEIPT", stateValueString[35]);
						receiptArg.put("GOOGLEPLAY_SIGNATURE", stateValueString[36]);
					} break;
					default: break;
				}
				
				delegateArg.put("receipt", receiptArg);

				// The reference id is extracted exactly as for a purchase, so a restored item can
				// also feed the revenue event in Finish.
				if ( Integer.parseInt(stateValueString[0]) == 15 ) {
					try {
						String receiptJson = (String)receiptArg.getObject("GOOGLEPLAY_RECEIPT");
						if ( !TextUtils.isEmpty(receiptJson) ) {
							JSONObject jsonObj = new JSONObject(receiptJson);
							String refId;
							if ( jsonObj.isNull("orderId") ) {
								refId = jsonObj.getString("purchaseToken");
							} else {
								refId = jsonObj.getString("orderId");
							}
							if ( tracking != null ) {
								C2STrackingManager.SetRefId(refId);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ( Integer.parseInt(stateValueString[0]) == 2 ) {
					try {
						String receiptJson = (String)receiptArg.getObject("TSTORE_TRANSACTION");
						if ( !TextUtils.isEmpty(receiptJson) ) {
							String txid = new JSONObject(receiptJson).getJSONObject("result").getString("txid");
							if ( tracking != null ) {
								C2STrackingManager.SetRefId(txid);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// This overwrites any pid stored by an earlier purchase that Finish has not yet
				// consumed.
				if ( tracking != null ) {
					tracking.setItemPid(uid);
				}
				
				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ( completionHandler != null ) {
							completionHandler.onComplete(delegateArg, null);
						} else {
							delegate.C2SModuleResult(C2SModuleApi.InappRestore, delegateArg, null);
						}
					}
				});
			}
		}
		/**
		 * Updates always go to delegate under InappUpdated. They ignore completionHandler and
		 * carry no receipt.
		 */
		public void PURCHASE_UPDATED(String uid, int errorCode,	String errorValue, String errorMsg, final Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", uid);
			delegateArg.put("quantity", errorCode);
			delegateArg.put("additionalInfo", errorMsg);
			delegateArg.put("transactionId", errorMsg);
			
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					delegate.C2SModuleResult(C2SModuleApi.InappUpdated, delegateArg, null);
				}
			});
		}
	}

	/**
	 * Created in initialize and null before it. Restore and Purchase read it to check for pending
	 * restore data.
	 */
	C2SModuleInappHelper helper;
	public InApp libInApp = null;
	/**
	 * Set to true only when initialize chooses target 11, where the result arrives through the
	 * license callback.
	 */
	public boolean asyncInitialize = false;
	/**
	 * Set only when helper picks target 99. RequestBalance and Prepare refuse to run unless this
	 * is true.
	 */
	public boolean googlePlay_Lebi = false;
	/**
	 * Shared by every instance. Prepare, Restore and Purchase overwrite it, and nothing in this
	 * class resets it, so a handler keeps receiving later purchase and restore events until it is
	 * replaced.
	 */
	public static C2SModuleCompletionHandler completionHandler = null;
	/**
	 * Binds the billing library to the activity held in weakActivity at construction and routes
	 * all of its events to one FnIapCB.
	 */
	public C2SModuleInapp() {
    	super();
    	libInApp = new InApp(weakActivity.get(), new FnIapCB());
	}

	/**
	 * Returns a default C2SModuleError once the library has been told to initialize. Failures come
	 * back either as a returned error or, for target 11, through completionHandlerList.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		C2SModuleAppInfo appInfo = C2SModuleAppInfo.getInstance();
		String inappId = appInfo.getAppId();
		
		// The app id from C2SModuleAppInfo is the default, and an "inappId" entry overrides it.
		if ( arg.containsKey("inappId") ) {
			inappId = arg.getString("inappId");
		}
		
		boolean showLog =  arg.getBoolean("showLog");
		boolean useStaging = arg.getBoolean("useStaging");
		boolean autoVerify = arg.getBoolean("autoVerify");
		
		// pidList is copied up to the first entry that is not a String. The rest stays null, so
		// ["a", 3, "b"] becomes {"a", null, null}.
		Object[] pidListObject = (Object[])arg.getObject("pidList");
		String[] pidList = null;
		if ( pidListObject != null ) {
			pidList = new String[pidListObject.length];
			int i = 0;
			for ( Object pidObject : pidListObject ) {
				if ( pidObject instanceof String ) {
					pidList[i++] = (String)pidObject;
				} else {
					break;
				}
			}
		}
		
		// Only a missing pidList fails here. An empty array yields a zero-length list that passes
		// the check.
		if ( pidList == null ) {
			return new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
		}

		libInApp.setLogged(showLog);
		if ( useStaging == true ) {
			libInApp.iapUseTestServer();
		}
		
		helper = new C2SModuleInappHelper(arg);
		
		C2SModuleError error = new C2SModuleError();
		// getTarget writes into error when it returns -1, and that filled error is what gets
		// returned.
		int target = helper.getTarget(error);
		
		Log.e("Social init ", "target : " + target);
		if ( -1 == target ) {
			return error;
		}
		
		// 99 selects Google Play (15) with LEBI support
		if ( 99 == target ) {
			googlePlay_Lebi = true;
			target = 15;
			inapp.helper.setInappTarget(target);
		}
		
		if ( 11 == target ) {
			asyncInitialize = true;
			// Under target 11 the license result finishes the pending SocialInitialize request.
			// Success marks social as initialized and returns isAuthorized and the device id.
			libInApp.iapAuthorizeLicense(new LicenseCallback() {

				@Override
				public void AUTHORIZE_LICENSE_FAILED(Object arg) {
					social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("AUTHORIZE_LICENSE_FAILED", C2SModuleError.Code.FailInitialization));
				}

				@Override
				public void AUTHORIZE_LICENSE_SUCCESS(Object arg) {
					social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.Initted;
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("isAuthorized", social.isAuthorized);
					delegateArg.put("did", ActiveUser.getDID());
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
				}
			});
		} else {
			asyncInitialize = false;
		}
		
		// The library is initialized for every target, including target 11 while license
		// authorization may still be pending.
		libInApp.iapInitialize(target, pidList, inappId, autoVerify);
		return new C2SModuleError();
	}
	
	/**
	 * Ends any running store session before starting a new one, so each purchase or restore starts
	 * from the same point.
	 */
	public void StoreStart() {
		libInApp.iapStoreEnd();
		libInApp.iapStoreStart();
	}
	/**
	 * Null or empty JSON is treated as an empty argument, not as an error.
	 */
	public static C2SModuleError RequestBalance(String jsonArg) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				// Any parse failure returns InvalidJsonFormat immediately, and the handler is
				// never called.
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return RequestBalance(arg, null);
	}
	
	public static C2SModuleError RequestBalance(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return RequestBalance(arg, handler);
	}
	
	public static C2SModuleError RequestBalance(C2SModuleArgument arg) {
		return RequestBalance(arg, null);
	}
	
	/**
	 * Works only in LEBI mode. It starts its own thread and returns at once, and the balance
	 * arrives later as "value" in the handler's argument.
	 */
	public static C2SModuleError RequestBalance(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if ( arg == null ) {
			arg = new C2SModuleArgument();
		}
		
		// Without a handler, the result goes to delegate under InappRequestBalance.
		if ( handler == null ) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappRequestBalance, arg, error);
				}
			};
		}

		final C2SModuleArgument userArg = arg;
		final C2SModuleCompletionHandler handlerForCompletion = handler;
		C2SModuleError result;
		if ( inapp.googlePlay_Lebi == true ) {
			final String uid = userArg.getString("uid"); 
			// The blocking balance call runs on a new thread. The handler is invoked on that
			// thread, not posted to the UI thread like the other results.
			new Thread(new Runnable() {
				public void run() {
					try {
						int retVal = inapp.libInApp.iapRequestBalance(uid);
						userArg.putData("value", retVal);
						handlerForCompletion.onComplete(userArg, null);
					} catch ( Exception e ) {
						e.printStackTrace();
						// Any exception from the balance call is reported as FailOperation,
						// together with the caller's original argument.
						handlerForCompletion.onComplete(userArg, new C2SModuleError(e.getMessage(), C2SModuleError.Code.FailOperation));
					}
				}
			}).start();
			result = new C2SModuleError();
		} else {
			result = new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
		}
		return result;
	}
	
	public static C2SModuleError Prepare(String jsonArg) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Prepare(arg, null);
	}
	
	public static C2SModuleError Prepare(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Prepare(arg, handler);
	}
	
	public static C2SModuleError Prepare(C2SModuleArgument arg) {
		return Prepare(arg, null);
	}
	
	/**
	 * In LEBI mode, asks the library to select a target. Only a selected target of 8
	 * re-initializes the library with target 8, using the options given to Prepare.
	 */
	public static C2SModuleError Prepare(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if ( arg == null ) {
			arg = new C2SModuleArgument();
		}
		
		if ( handler == null ) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappPrepare, arg, error);
				}
			};
		}

		// Stored before targeting, so purchase events after re-initialization also reach this
		// handler.
		completionHandler = handler;
		
		final C2SModuleArgument targetingArg = arg;
		final C2SModuleCompletionHandler handlerForCompletion = handler;
		C2SModuleError result;
		if ( inapp.googlePlay_Lebi == true ) {
			inapp.libInApp.iapSelectTarget(new SelectTargetCallback() {

				@Override
				public void TARGETING_SUCCESS(int target) {
					// Any target other than 8 completes with TargetIsNotLEBI and leaves the Google
					// Play initialization in place.
					if ( target == 8 ) {
						// The current session is uninitialized and the helper switched to target 8
						// before the new initialize call, so later restore checks use the new
						// target.
						inapp.libInApp.iapUninitialize();
						inapp.helper.setInappTarget(target);
						
						boolean showLog = targetingArg.getBoolean("showLog");
						boolean autoVerify = targetingArg.getBoolean("autoVerify");
						C2SModuleAppInfo appInfo = C2SModuleAppInfo.getInstance();
						String prepareAppId = appInfo.getAppId();
						if ( targetingArg.containsKey("inappId") ) {
							prepareAppId = targetingArg.getString("inappId");
						}						
						// The pid list follows the same copy-until-non-String rule as in
						// initialize.
						Object[] pidListObject = (Object[])targetingArg.getObject("pidList");
						String[] pidList = null;
						if ( pidListObject != null ) {
							pidList = new String[pidListObject.length];
							int i = 0;
							for ( Object pidObject : pidListObject ) {
								if ( pidObject instanceof String ) {
									pidList[i++] = (String)pidObject;
								} else {
									break;
								}
							}
						}
						
						if ( pidList == null ) {
							weakActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									handlerForCompletion.onComplete(targetingArg, new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg));
								}
							});
						} else {
							// On this path nothing calls the handler here. Prepare reports only
							// its failures directly.
							inapp.libInApp.setLogged(showLog);
							inapp.libInApp.iapInitialize(target, pidList, prepareAppId, autoVerify);
						}
					} else {
						weakActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handlerForCompletion.onComplete(targetingArg, new C2SModuleError("target is not LEBI", C2SModuleError.Code.TargetIsNotLEBI));
							}
						});
					}
				}

				@Override
				public void TARGETING_FAILED(final int error) {
					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handlerForCompletion.onComplete(targetingArg, new C2SModuleError("TARGETING_FAILED : target " + error, C2SModuleError.Code.FailTargeting));
						}
					});
				}});
			result = new C2SModuleError();
		} else {
			result = new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
		}
		return result;
	}
	
	public static C2SModuleError Restore(String jsonArg) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Restore(arg, null);
	}
	
	public static C2SModuleError Restore(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Restore(arg, handler);
	}
	
	public static C2SModuleError Restore(C2SModuleArgument arg) {
		return Restore(arg, null);
	}
	
	/**
	 * Always returns success at once. The restored items arrive through RESTORE_SUCCESS.
	 */
	public static C2SModuleError Restore(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if ( arg == null ) {
			arg = new C2SModuleArgument();
		}
		
		if ( handler == null ) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappRestore, arg, error);
				}
			};
		}

		completionHandler = handler;
		// When restore data is already pending, only the store session is restarted. The restore
		// request is sent only when none is pending.
		boolean restore = inapp.helper.isExistRestoreData();
		if ( true == restore ) {
			inapp.StoreStart();
		} else {
			inapp.StoreStart();
			inapp.libInApp.iapRestoreItem(social.vid);
		}
		
		return new C2SModuleError();
	}
	
	public static C2SModuleError Purchase(String jsonArg) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Purchase(arg, null);
	}
	
	public static C2SModuleError Purchase(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Purchase(arg, handler);
	}
	
	public static C2SModuleError Purchase(C2SModuleArgument arg) {
		return Purchase(arg, null);
	}
	
	/**
	 * Starts a purchase. It returns a validation error straight away, or success once the buy
	 * request has been sent, and the outcome arrives through the BUY_ callbacks.
	 */
	public static C2SModuleError Purchase(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		C2SModuleError error = null;
		
		// Without a logged-in user, the call returns NeedLogin before the handler is stored, so
		// earlier handlers stay in place.
		if ( social.vid == null ) {
			error = new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
		} else {
			if ( arg == null ) {
				arg = new C2SModuleArgument();
			}
			
			if ( handler == null ) {
				handler = new C2SModuleCompletionHandler() {
					@Override
					public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, arg, error);
					}
				};
			}

			String pid = arg.getString("pid");
			if ( pid == null ) {
				error = new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
			} else {
				// Pending restore data blocks new purchases with OperationPending until a restore
				// has been done.
				boolean restore = inapp.helper.isExistRestoreData();
				if ( true == restore ) {
					error = new C2SModuleError("need restore", C2SModuleError.Code.OperationPending);
				} else {
					// The handler is stored only once every check has passed, right before the
					// store session starts.
					completionHandler = handler;
					inapp.StoreStart();
					
					String additionalInfo;
					// additionalInfo is used first, then transactionId, then the current time in
					// milliseconds. For example, a time of 1234567890123 gives "1234567890123".
					if ( TextUtils.isEmpty(arg.getString("additionalInfo")) ) {
						additionalInfo = arg.getString("transactionId");
					} else {
						additionalInfo = arg.getString("additionalInfo");
					}
					
					if ( TextUtils.isEmpty(additionalInfo) ) {
						additionalInfo = String.valueOf(System.currentTimeMillis());
					}
	
					// Quantity defaults to 1 when the key is absent.
					int quantity = 1;
					if ( arg.containsKey("quantity") ) {
						quantity = arg.getInteger("quantity");
					}
					
					// social.uid is passed here, while the login check above tests social.vid.
					inapp.libInApp.iapBuyItem(pid, quantity, social.uid, additionalInfo);
					error = new C2SModuleError();
				}
			}
		}
		
		return error;
	}
	
	public static C2SModuleError Finish(String jsonArg) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Finish(arg, null);
	}
	
	public static C2SModuleError Finish(String jsonArg, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if ( jsonArg != null && !jsonArg.isEmpty() ) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch ( Exception e ) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return Finish(arg, handler);
	}
	
	public static C2SModuleError Finish(C2SModuleArgument arg) {
		return Finish(arg, null);
	}
	
	/**
	 * Always completes with no argument and no error on the UI thread, after telling the library
	 * the purchase flow is finished.
	 */
	public static C2SModuleError Finish(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if ( arg == null ) {
			arg = new C2SModuleArgument();
		}
		
		if ( handler == null ) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappFinish, arg, error);
				}
			};
		}

		inapp.libInApp.iapBuyFinish();
		boolean isPurchaseSuccess = arg.getBoolean("isPurchaseSuccess");
		
		// Needs a tracking module and a pid stored by BUY_SUCCESS or RESTORE_SUCCESS. Without
		// both, no revenue event is sent.
		if ( tracking != null && tracking.libTracking != null && tracking.getItemPid() != null ) {
			// The revenue event goes out only for targets 15 or 2 when the caller passes
			// isPurchaseSuccess true. Otherwise the stored pid and reference id are kept for a
			// later Finish.
			if ( ( inapp.libInApp.getBillingTargetNumber() == 15 || inapp.libInApp.getBillingTargetNumber() == 2 ) && isPurchaseSuccess == true ) {
				tracking.libTracking.SendRevenueEventFromPid(tracking.getItemPid());
				// Clearing the pid and reference id after sending stops the same purchase from
				// producing a second revenue event.
				tracking.setItemPid(null);
				C2STrackingManager.SetRefId(null);
			}
		}
		final C2SModuleCompletionHandler handlerForCompletion = handler;
		weakActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handlerForCompletion.onComplete(null, null);
			}
		});
	
		return new C2SModuleError();
	}
	
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if ( libInApp != null ) {
			libInApp.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onResumeInternal() {
		if ( libInApp != null ) {
			libInApp.onActivityResumed();
		}
	}
	
	@Override
	public void onPauseInternal() {
		if ( libInApp != null ) {
			libInApp.onActivityPaused();
		}
	}
	
	@Override
	public void onStartInternal() {
		if ( libInApp != null ) {
			libInApp.onActivityStarted();
		}
	}
	
	@Override
	public void onStopInternal() {
		if ( libInApp != null ) {
			libInApp.onActivityStopped();
		}
	}
	
	@Override
	public void onRestartInternal() {
		if ( libInApp != null ) {
			libInApp.onActivityRestarted();
		}
	}
	
	@Override
	public void onWindowFocusChangedInternal(boolean hasWindowFocus) {
		if ( libInApp != null ) {
			libInApp.onWindowFocusChanged(hasWindowFocus);
		}
	}
	
	@Override
	public void onNewIntentInternal(Intent intent) {
		if ( libInApp != null ) {
			libInApp.onNewIntent(intent);
		}
	}
	
	@Override
	public void onDestroyInternal() {
		if ( libInApp != null ) {
			libInApp.onActivityDestroyed();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
