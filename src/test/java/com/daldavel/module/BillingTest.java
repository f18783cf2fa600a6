/*
 * Drives the billing entry points through C2SModule. setUp starts the app, installs a recording
 * delegate, clears the static list of sent tracking events, and runs SocialInitialize plus a guest
 * login. Handler results are consumed in order with call() or handler.await(). Delegate results
 * are picked out by api with next(), because several apis report through the one delegate and
 * their order is not fixed. Tests that need a purchase to succeed turn on the static paid
 * switches, and tearDown turns them off so later tests see unpaid purchases again.
 */
package com.daldavel.module;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.daldavel.TestSupport;
import com.daldavel.TestSupport.Recorder;
import com.daldavel.TestSupport.Result;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.tracking.C2STrackingManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Billing: HiveIAP (with the LEBI charge dialog), InApp and the revenue events both send, after
 * SocialInitialize and a guest login, against the unpaid billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Receives every C2SModule.delegate result. next() removes each entry it returns, so a
	 * repeated api is taken in arrival order.
	 */
	private final Recorder delegate = new Recorder();
	private final Recorder handler = new Recorder();
	/**
	 * The HiveIapInitialize result produced by setUp's own initialise.
	 */
	private Result hiveInit;

	@Before
	public void setUp() {
		TestSupport.startApp();
		C2SModule.delegate = delegate;
		// sent is static and outlives a test, so it is cleared first. Otherwise revenue assertions
		// could read events an earlier test sent.
		C2STrackingManager.sent.clear();
		// Tests that call start() again therefore initialise a second time, on top of this one.
		hiveInit = start(null, true);
	}

	@After
	public void tearDown() {
		// These switches are static, so they are reset after every test, even one that failed
		// mid-purchase.
		HiveIAP.setPaidForTest(false);
		InApp.setPaidForTest(false);
	}

	/** SocialInitialize with the config (changed by json), then a guest login; gives HiveIapInitialize. */
	private Result start(String json, boolean login) {
		// Only "target" and "pidList" are copied from json onto the config, and other keys are
		// ignored. For example, {"target":2} replaces the default 15 with 2.
		C2SModuleArgument config = TestSupport.config();
		C2SModuleArgument change = new C2SModuleArgument(json == null ? "{}" : json);
		for (String key : new String[] {"target", "pidList"}) {
			if (change.containsKey(key)) {
				config.put(key, change.get(key));
			}
		}
		// The returned code only says the call was accepted; the initialise outcome itself comes
		// later through the handler.
		assertEquals(Code.Success, C2SModuleSocial.Initialize(config, handler).getCode());
		assertNull(handler.await().error);
		// Every start() consumes one HiveIapInitialize, so a later next() of that api cannot
		// return this one.
		Result init = next(C2SModuleApi.HiveIapInitialize);
		if (login) {
			// Success is judged only by a non-null result argument and a vid now set on
			// C2SModule.social.
			C2SModuleSns.Login("{\"type\":\"guest\"}", handler);
			assertNotNull(handler.await().arg);
			assertNotNull(C2SModule.social.vid);
		}
		return init;
	}

	/** The next delegate result of api. */
	private Result next(C2SModuleApi api) {
		// On timeout find() still returns null, remove(null) changes nothing, and the caller gets
		// null.
		TestSupport.waitFor(() -> find(api) != null);
		Result found = find(api);
		delegate.results.remove(found);
		return found;
	}

	private Result find(C2SModuleApi api) {
		// Iterating a synchronized list needs its lock, because handlers may add to it from worker
		// threads during the loop.
		synchronized (delegate.results) {
			for (Result r : delegate.results) {
				if (r.api == api) {
					return r;
				}
			}
		}
		return null;
	}

	private Result call(C2SModuleError returned) {
		// First checks the call's synchronous acceptance, then waits for its handler result.
		assertEquals(Code.Success, returned.getCode());
		return handler.await();
	}

	private static C2SModuleArgument arg(String json) {
		return new C2SModuleArgument(json);
	}

	/** Shows the LEBI charge dialog, checks the balance in it and presses button. */
	private Result charge(String button) {
		C2SModuleHiveIAP.Show(arg("{\"type\":\"charge\"}"), handler);
		// Show builds the dialog through posted UI work, so the test waits until it is showing
		// before searching its views.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertNotNull(TestSupport.find(root, TextView.class, "乐币余额 : 0"));
		// The button is found by its exact text, and its click must dismiss the dialog before the
		// handler result is awaited.
		TestSupport.find(root, TextView.class, button).performClick();
		assertFalse(dialog.isShowing());
		return handler.await();
	}

	@Test
	public void hiveInitializeReportsTheMarket() {
		assertNull(hiveInit.error);
		// The single market id reported to the game equals the one the tracking module now holds.
		assertEquals("[2]", hiveInit.arg.getObject("marketIds").toString());
		assertEquals(2, C2SModule.tracking.getCurrentMarket());
	}

	@Test
	public void hiveShopInfoListsProducts() {
		Result r = call(C2SModuleHiveIAP.Info(arg("{\"type\":\"shopInfo\",\"locationCode\":\"main\"}"), handler));
		assertNull(r.error);
		assertEquals(0, r.arg.getInteger("balance"));
		assertEquals("main", r.arg.getString("locationCode"));
		List<?> products = (List<?>) r.arg.getObject("products");
		// Three products come back, with gem_100 in the second position.
		assertEquals(3, products.size());
		assertEquals("gem_100", ((C2SModuleArgument) products.get(1)).getString("pid"));
	}

	@Test
	public void hiveBadgeGoesOnceTheShopIsSeen() {
		// The badge is reported until a shopInfo call has been made, after which it is gone.
		assertTrue(call(C2SModuleHiveIAP.Info(arg("{\"type\":\"badge\"}"), handler)).arg.getBoolean("isBadgeExist"));
		call(C2SModuleHiveIAP.Info(arg("{\"type\":\"shopInfo\"}"), handler));
		assertFalse(call(C2SModuleHiveIAP.Info(arg("{\"type\":\"badge\"}"), handler)).arg.getBoolean("isBadgeExist"));
	}

	@Test
	public void hiveBalance() {
		Result r = call(C2SModuleHiveIAP.Info(arg("{\"type\":\"balance\"}"), handler));
		assertNull(r.error);
		// assertEquals(0, Object) boxes 0 to Integer, so the balance must be an Integer; a Long 0
		// would fail.
		assertEquals(0, r.arg.get("balance"));
	}

	@Test
	public void hiveShowPayment() {
		Result r = call(C2SModuleHiveIAP.Show(arg("{\"type\":\"payment\"}"), handler));
		assertNull(r.error);
		assertEquals("payment", r.arg.getString("type"));
	}

	@Test
	public void hiveChargeCancelOrUnpaid() {
		// With a zero balance, cancelling gives CancelOperation, while confirming fails as
		// PurchaseTransactionError.
		assertEquals(Code.CancelOperation, charge("取消").error.getCode());
		assertEquals(Code.PurchaseTransactionError, charge("确认").error.getCode());
	}

	@Test
	public void hivePurchaseUnpaidFails() {
		Result r = call(C2SModuleHiveIAP.Purchase(arg("{\"pid\":\"gem_100\"}"), handler));
		assertEquals(Code.PurchaseTransactionError, r.error.getCode());
		// A failed purchase must send no revenue event.
		assertTrue(C2STrackingManager.sent.isEmpty());
	}

	@Test
	public void hivePurchasePaidSendsRevenue() {
		HiveIAP.setPaidForTest(true);
		Result r = call(C2SModuleHiveIAP.Purchase(arg("{\"pid\":\"gem_100\"}"), handler));
		assertNull(r.error);
		// The revenue event is sent after the handler result, so the test waits for it before
		// reading it.
		TestSupport.waitFor(() -> !C2STrackingManager.sent.isEmpty());
		C2STrackingManager.SentEvent sent = C2STrackingManager.sent.get(0);
		assertEquals("8.99", sent.info.price);
		assertTrue(sent.refId.startsWith("GPA."));
	}

	@Test
	public void hiveRestoreNothing() {
		// The cast selects the overload taking a C2SModuleArgument, not the String entry.
		assertEquals(Code.RestoreNotOwnedItem, call(C2SModuleHiveIAP.Restore((C2SModuleArgument) null, handler)).error.getCode());
	}

	@Test
	public void purchaseBeforeLoginNeedsLogin() {
		// This re-initialises without logging in, so both purchase entries refuse synchronously
		// with NeedLogin.
		start(null, false);
		assertEquals(Code.NeedLogin, C2SModuleHiveIAP.Purchase(arg("{\"pid\":\"gem_100\"}"), handler).getCode());
		assertEquals(Code.NeedLogin, C2SModuleInapp.Purchase(arg("{\"pid\":\"gem_100\"}"), handler).getCode());
	}

	@Test
	public void inappInitializeListsItems() {
		// setUp's initialise reports the items in pidList order, so gem_500 is second.
		Result r = next(C2SModuleApi.InappDescription);
		Object[] list = (Object[]) r.arg.getObject("list");
		assertEquals(2, list.length);
		assertEquals("gem_500", ((C2SModuleArgument) list[1]).getString("pid"));
		assertEquals("USD", ((C2SModuleArgument) list[1]).getString("currencyCode"));
	}

	@Test
	public void inappInitializeErrors() {
		C2SModuleArgument noPids = TestSupport.config();
		noPids.remove("pidList");
		// A config missing pidList, or missing target, is rejected synchronously with InvalidArg.
		assertEquals(Code.InvalidArg, C2SModuleSocial.Initialize(noPids, handler).getCode());
		C2SModuleArgument noTarget = TestSupport.config();
		noTarget.remove("target");
		assertEquals(Code.InvalidArg, C2SModuleSocial.Initialize(noTarget, handler).getCode());
	}

	@Test
	public void inappTarget11LicenceRefused() {
		C2SModuleArgument config = TestSupport.config();
		// Target 11 is accepted synchronously, but its initialise then fails through the handler,
		// and the social init status drops back to None.
		config.put("target", 11);
		assertEquals(Code.Success, C2SModuleSocial.Initialize(config, handler).getCode());
		Result r = handler.await();
		assertEquals(Code.FailInitialization, r.error.getCode());
		assertEquals("AUTHORIZE_LICENSE_FAILED", r.error.getMessage());
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.None, C2SModule.social.initStatus);
	}

	@Test
	public void inappPurchaseWithoutPid() {
		assertEquals(Code.InvalidArg, C2SModuleInapp.Purchase(arg("{}"), handler).getCode());
	}

	@Test
	public void inappPurchaseUnpaidFails() {
		// Even on failure, the result argument echoes additionalInfo back to the game.
		Result r = call(C2SModuleInapp.Purchase(arg("{\"pid\":\"gem_100\",\"additionalInfo\":\"order-7\"}"), handler));
		assertEquals(Code.FailOperation, r.error.getCode());
		assertEquals("payment declined (-4: not paid)", r.error.getMessage());
		assertEquals("order-7", r.arg.getString("additionalInfo"));
	}

	@Test
	public void inappRestoreNothing() {
		Result r = call(C2SModuleInapp.Restore((C2SModuleArgument) null, handler));
		// Both a null argument and a null error mean there was nothing to restore.
		assertNull(r.arg);
		assertNull(r.error);
	}

	@Test
	public void inappFinish() {
		// Finishing with no purchase pending sends no revenue.
		Result r = call(C2SModuleInapp.Finish(arg("{\"isPurchaseSuccess\":true}"), handler));
		assertNull(r.error);
		assertTrue(C2STrackingManager.sent.isEmpty());
	}

	@Test
	public void inappGooglePlayReceiptRestoreAndRevenue() {
		InApp.setPaidForTest(true);
		// While this paid purchase is unfinished, a new Purchase returns OperationPending
		// synchronously, and Restore hands gem_500 back.
		Result bought = call(C2SModuleInapp.Purchase(arg("{\"pid\":\"gem_500\"}"), handler));
		assertNull(bought.error);
		String receipt = ((C2SModuleArgument) bought.arg.getObject("receipt")).getString("GOOGLEPLAY_RECEIPT");
		assertTrue(receipt.contains("\"orderId\":\"GPA.1\""));
		// Unfinished: a new purchase waits for Restore, which hands the purchase over again.
		assertEquals(Code.OperationPending, C2SModuleInapp.Purchase(arg("{\"pid\":\"gem_100\"}"), handler).getCode());
		assertEquals("gem_500", call(C2SModuleInapp.Restore((C2SModuleArgument) null, handler)).arg.getString("pid"));
		// Revenue is sent only once Finish reports success.
		call(C2SModuleInapp.Finish(arg("{\"isPurchaseSuccess\":true}"), handler));
		C2STrackingManager.SentEvent sent = C2STrackingManager.sent.get(0);
		assertEquals("gem_500", sent.info.pid);
		// Amounts are in micros (1,000,000 per currency unit), so 39990000 is 39.99.
		assertEquals(39990000L, sent.info.amountMicros);
		assertEquals("GPA.1", sent.refId);
		// After Finish, the pending purchase is cleared and a new Purchase succeeds.
		assertNull(call(C2SModuleInapp.Purchase(arg("{\"pid\":\"gem_100\"}"), handler)).error);
	}

	@Test
	public void inappTStoreReceiptAndRevenue() {
		// Target 2 switches the receipt key to TSTORE_TRANSACTION and the revenue currency to KRW.
		start("{\"target\":2}", true);
		InApp.setPaidForTest(true);
		Result bought = call(C2SModuleInapp.Purchase(arg("{\"pid\":\"gem_100\"}"), handler));
		assertTrue(((C2SModuleArgument) bought.arg.getObject("receipt")).getString("TSTORE_TRANSACTION").contains("\"txid\":\"TX1\""));
		call(C2SModuleInapp.Finish(arg("{\"isPurchaseSuccess\":true}"), handler));
		C2STrackingManager.SentEvent sent = C2STrackingManager.sent.get(0);
		assertEquals("KRW", sent.info.currency);
		assertEquals("TX1", sent.refId);
	}

	@Test
	public void inappRequestBalanceOnLebiOnly() {
		// Under the default target 15 this call is NotSupported; after a restart with target 99 it
		// succeeds with balance 0.
		assertEquals(Code.NotSupported, C2SModuleInapp.RequestBalance(arg("{\"uid\":\"u1\"}"), handler).getCode());
		start("{\"target\":99}", true);
		Result r = call(C2SModuleInapp.RequestBalance(arg("{\"uid\":\"u1\"}"), handler));
		assertEquals(0, r.arg.get("value"));
		// After starting with target 99, the library reports billing target 15.
		assertEquals(15, C2SModule.inapp.libInApp.getBillingTargetNumber());
	}

	@Test
	public void inappPrepareRetargetsToLebi() {
		start("{\"target\":99}", true);
		// Two InappDescription results are drained, one from setUp and one from this start(), so
		// the next one read is the retarget's.
		next(C2SModuleApi.InappDescription);
		next(C2SModuleApi.InappDescription);
		// Prepare is called twice: the first dialog is answered with the negative button, the
		// second with the positive one.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			assertEquals(Code.Success, C2SModuleInapp.Prepare(arg("{\"pidList\":[\"gem_500\"]}"), handler).getCode());
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		}
		// start() already consumed its own handler results, so the next handler result is the
		// first Prepare's, TargetIsNotLEBI.
		assertEquals(Code.TargetIsNotLEBI, handler.await().error.getCode());
		Object[] list = (Object[]) next(C2SModuleApi.InappDescription).arg.getObject("list");
		assertEquals("gem_500", ((C2SModuleArgument) list[0]).getString("pid"));
		// After the positive answer, the library's billing target becomes 8 and the description
		// lists only gem_500.
		assertEquals(8, C2SModule.inapp.libInApp.getBillingTargetNumber());
	}
}
