/*
 * Exercises C2SModulePromotion under Robolectric. setUp starts the app, installs a Recorder as the
 * module delegate and runs C2SModuleSocial.Initialize. Most tests then log in as a guest, because
 * Info, Show and invite Acquisition refuse to run without a virtual id. Each call returns a
 * C2SModuleError at once and delivers its data later to the handler Recorder, so tests check the
 * returned code first and then await the handler. UI cases drive the latest shadow dialog by
 * clicking views found by their text. Offerwall activation is static state that outlives a test,
 * which is why tearDown restores it.
 */
package com.daldavel.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.daldavel.TestSupport;
import com.daldavel.TestSupport.Recorder;
import com.daldavel.TestSupport.Result;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.mercury.MercuryPopupDialog;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.useracquisition.UserAcquisition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Promotion after SocialInitialize and a guest login: Mercury badges, views, banners and popups, offerwall, acquisition. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
	/**
	 * Receives what the module reports through C2SModule.delegate rather than through a call's
	 * handler; offerwallAndState reads the PromotionShow notice that follows a change of offerwall
	 * state from here.
	 */
	private final Recorder delegate = new Recorder();
	/**
	 * One recorder is passed to every call in a test, so each result is awaited before the next
	 * one is checked.
	 */
	private final Recorder handler = new Recorder();
	private Activity activity;

	@Before
	public void setUp() {
		activity = TestSupport.startApp();
		// The delegate is a static field; installing a fresh recorder per test keeps results from
		// earlier tests out of this one.
		C2SModule.delegate = delegate;
		// Initialize must both start (Success returned) and complete without error, or no later
		// call in the test can run.
		assertEquals(Code.Success, C2SModuleSocial.Initialize(TestSupport.config(), handler).getCode());
		assertNull(handler.await().error);
	}

	@After
	public void tearDown() {
		Offerwall.setActivated(true);
	}

	/**
	 * The non-null vid on C2SModule.social is what the promotion calls need; needsLogin shows them
	 * failing with "virtual id is missing" without it.
	 */
	private void login() {
		C2SModuleSns.Login("{\"type\":\"guest\"}", handler);
		assertNotNull(handler.await().arg);
		assertNotNull(C2SModule.social.vid);
	}

	/**
	 * Expected results are also built through this and compared by toString, so both sides pass
	 * through the same serialization.
	 */
	private static C2SModuleArgument arg(String json) {
		return new C2SModuleArgument(json);
	}

	/**
	 * Only proves the call started; the awaited result may still carry an error, as the viewId
	 * 4242 case in infoView shows. String.valueOf keeps a null message from breaking the assertion
	 * text.
	 */
	private Result call(C2SModuleError returned) {
		assertEquals(String.valueOf(returned.getMessage()), Code.Success, returned.getCode());
		Result r = handler.await();
		assertNotNull(r);
		return r;
	}

	/**
	 * For calls rejected on the spot: only the returned code and message are checked and the
	 * handler is not awaited.
	 */
	private static void fails(Code code, String message, C2SModuleError returned) {
		assertEquals(code, returned.getCode());
		assertEquals(message, returned.getMessage());
	}

	/** Presses the view showing text in the latest dialog, which must be showing. */
	private static Dialog click(String text) {
		// Running the main looper first lets a dialog posted by the call actually show before it
		// is looked up.
		TestSupport.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View view = TestSupport.find(dialog.getWindow().getDecorView(), TextView.class, text);
		assertNotNull(text, view);
		view.performClick();
		// Idling again lets the click's dismissal and result delivery run before the caller awaits
		// the handler.
		TestSupport.idle();
		return dialog;
	}

	@Test
	public void needsLogin() {
		// All three entry points check for a vid synchronously and refuse with NeedLogin before
		// queuing anything.
		fails(Code.NeedLogin, "virtual id is missing", C2SModulePromotion.Info(arg("{\"type\":\"badge\",\"viewId\":\"notice\"}"), handler));
		fails(Code.NeedLogin, "virtual id is missing", C2SModulePromotion.Show(arg("{\"type\":\"notice\"}"), handler));
		fails(Code.NeedLogin, "virtual id is missing", C2SModulePromotion.Acquisition(arg("{\"type\":\"invite\",\"gameWorld\":\"w1\"}"), handler));
	}

	@Test
	public void infoBadge() {
		login();
		// Badge flags are set on Mercury before the queries; 1001 is the only numeric view id set,
		// so 4242 is expected to report none.
		Mercury.setBadge(-20, true);
		Mercury.setBadge(-21, true);
		Mercury.setBadge(-22, false);
		Mercury.setBadge(1001, true);
		// Each case pairs the raw viewId JSON with the full expected result; for example asking
		// for "event" comes back with viewId "main" and badgeType "new", while "noticeOnly" comes
		// back "none".
		String[][] cases = {
				{"1001", "{\"type\":\"badge\",\"viewId\":1001,\"badgeType\":\"new\"}"},
				{"\"fullBanner\"", "{\"type\":\"badge\",\"viewId\":\"fullBanner\",\"badgeType\":\"new\"}"},
				{"\"event\"", "{\"type\":\"badge\",\"viewId\":\"main\",\"badgeType\":\"new\"}"},
				{"\"noticeOnly\"", "{\"type\":\"badge\",\"viewId\":\"noticeOnly\",\"badgeType\":\"none\"}"},
				{"4242", "{\"type\":\"badge\",\"viewId\":4242,\"badgeType\":\"none\"}"}};
		for (String[] c : cases) {
			// The viewId is spliced in unquoted, so numeric ids stay numbers and names bring their
			// own quotes from the case.
			Result r = call(C2SModulePromotion.Info(arg("{\"type\":\"badge\",\"viewId\":" + c[0] + "}"), handler));
			assertNull(r.error);
			assertEquals(arg(c[1]).toString(), r.arg.toString());
		}
		// An unknown view name is rejected at call time with "type is missing", not reported
		// through the handler.
		fails(Code.InvalidArg, "type is missing", C2SModulePromotion.Info(arg("{\"type\":\"badge\",\"viewId\":\"bogus\"}"), handler));
	}

	@Test
	public void infoView() {
		login();
		Result r = call(C2SModulePromotion.Info(arg("{\"type\":\"view\",\"viewId\":1001}"), handler));
		assertEquals(1001, r.arg.getInteger("viewId"));
		assertTrue(r.arg.getString("data").contains("Welcome back"));
		for (String name : new String[] {"fullBanner", "notice", "event", "noticeOnly"}) {
			r = call(C2SModulePromotion.Info(arg("{\"type\":\"view\",\"viewId\":\"" + name + "\"}"), handler));
			assertEquals("view", r.arg.getString("type"));
			assertEquals(name, r.arg.getString("viewId"));
			assertTrue(r.arg.getString("data").startsWith("{\"title\""));
		}
		// A numeric id passes the call-time check and fails only in the delivered result with
		// FailOperation, unlike "bogus" below, which is refused at once.
		r = call(C2SModulePromotion.Info(arg("{\"type\":\"view\",\"viewId\":4242}"), handler));
		assertEquals(Code.FailOperation, r.error.getCode());
		fails(Code.InvalidArg, "type is missing", C2SModulePromotion.Info(arg("{\"type\":\"view\",\"viewId\":\"bogus\"}"), handler));
	}

	/** Each banner type opens a dialog, closing which resolves the Show; noticeOnly hidden for today opens only forced. */
	@Test
	public void showBanners() {
		login();
		// Each entry is a type plus extra JSON fields; customWebview needs viewId 1001, and notice
		// and event are repeated with forced set.
		String[][] shows = {{"notice", ""}, {"event", ""}, {"fullBanner", ""}, {"customWebview", ",\"viewId\":1001"},
				{"notice", ",\"forced\":true"}, {"event", ",\"forced\":true"}};
		for (String[] show : shows) {
			String type = show[0];
			// additionalInfo is a string holding escaped JSON with a newline inside; the next line
			// expects the dialog to show it compacted as {"a":1}.
			assertEquals(Code.Success, C2SModulePromotion.Show(arg("{\"type\":\"" + type + "\"" + show[1] + ",\"additionalInfo\":\"{\\\"a\\\":\\n1}\"}"), handler).getCode());
			assertNotNull(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "{\"a\":1}"));
			Dialog dialog = click("Close");
			assertFalse(dialog.isShowing());
			Result r = handler.await();
			assertEquals(type, r.arg.getString("type"));
			// With the offerwall active every banner result carries offerwallState -14.
			assertEquals(-14, r.arg.getInteger("offerwallState"));
		}
		// Hidden for today (for the whole run, so forced first): the plain show closes at once, the forced one opens.
		C2SModulePromotion.Show(arg("{\"type\":\"noticeOnly\",\"forced\":true}"), handler);
		// Choosing "Hide today" on the forced show is what hides noticeOnly for the rest of the
		// run.
		click("Hide today");
		handler.await();
		// The latest dialog is remembered so the plain show can be proven to resolve without
		// opening a new one.
		Dialog last = ShadowDialog.getLatestDialog();
		assertEquals("noticeOnly", call(C2SModulePromotion.Show(arg("{\"type\":\"noticeOnly\"}"), handler)).arg.getString("type"));
		assertSame(last, ShadowDialog.getLatestDialog());
		C2SModulePromotion.Show(arg("{\"type\":\"noticeOnly\",\"forced\":true}"), handler);
		click("Close");
		assertEquals("noticeOnly", handler.await().arg.getString("type"));
		fails(Code.InvalidArg, "type is missing", C2SModulePromotion.Show(arg("{\"type\":\"bogus\"}"), handler));
	}

	/** A call rejected while a request is pending leaves that request's result to its handler. */
	@Test
	public void rejectedCallLeavesThePendingRequest() {
		login();
		// The badge Info is left pending while a bogus Info is refused; the awaited "new" badge
		// shows the refusal neither dropped nor replaced the pending handler.
		Mercury.setBadge(1001, true);
		assertEquals(Code.Success, C2SModulePromotion.Info(arg("{\"type\":\"badge\",\"viewId\":1001}"), handler).getCode());
		fails(Code.InvalidArg, "type is missing", C2SModulePromotion.Info(arg("{\"type\":\"badge\",\"viewId\":\"bogus\"}"), handler));
		assertEquals("new", handler.await().arg.getString("badgeType"));

		assertEquals(Code.Success, C2SModulePromotion.Info(arg("{\"type\":\"view\",\"viewId\":\"notice\"}"), handler).getCode());
		fails(Code.InvalidArg, "type is missing", C2SModulePromotion.Info(arg("{\"type\":\"view\",\"viewId\":\"bogus\"}"), handler));
		assertEquals("notice", handler.await().arg.getString("viewId"));

		// The same holds for Show: the notice dialog still resolves to the first request after a
		// refused bogus Show.
		assertEquals(Code.Success, C2SModulePromotion.Show(arg("{\"type\":\"notice\"}"), handler).getCode());
		fails(Code.InvalidArg, "type is missing", C2SModulePromotion.Show(arg("{\"type\":\"bogus\"}"), handler));
		click("Close");
		assertEquals("notice", handler.await().arg.getString("type"));
	}

	/** The review popup queues no handler: each button sets the choice, closes it and reports it to Mercury's callback. */
	@Test
	public void reviewButtons() {
		login();
		final List<Integer> events = new ArrayList<Integer>();
		// Mercury reports each popup button as an integer event here; the three buttons are
		// expected to produce 11, 12 and 13 in that order.
		C2SModule.promotion.libMercury.setCallBack(events::add);
		// The handler's result count before the popups lets the last assertion prove the review
		// popup never reports through the handler.
		int results = handler.results.size();
		String[][] buttons = {{"Next time", "next"}, {"No thanks", "no"}, {"Rate now", "ok"}};
		for (String[] b : buttons) {
			assertEquals(Code.Success, C2SModulePromotion.Show(arg("{\"type\":\"review\"}"), handler).getCode());
			TestSupport.idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof MercuryPopupDialog);
			// isPopupOpened is true while the popup is up and is cleared by any of its buttons.
			assertTrue(Mercury.isPopupOpened);
			click(b[0]);
			assertFalse(Mercury.isPopupOpened);
			// The chosen button's value is read back from the popup's first user input, for
			// example "no" after "No thanks".
			assertEquals(b[1], MercuryPopupDialog.instance.getUserInput(0));
		}
		assertEquals("[11, 12, 13]", events.toString());
		// One of the buttons starts a VIEW intent for the store page of this app's package.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertEquals(results, handler.results.size());
	}

	@Test
	public void moreGames() {
		login();
		// Each button's full expected result: Quit gives finishApp 0, Cancel gives finishApp -1,
		// and More games gives the offerwall state instead.
		String[][] buttons = {{"Quit", "{\"type\":\"moreGames\",\"finishApp\":0}"},
				{"Cancel", "{\"type\":\"moreGames\",\"finishApp\":-1}"},
				{"More games", "{\"type\":\"moreGames\",\"offerwallState\":-14}"}};
		for (String[] b : buttons) {
			assertEquals(Code.Success, C2SModulePromotion.Show(arg("{\"type\":\"moreGames\"}"), handler).getCode());
			click(b[0]);
			assertEquals(arg(b[1]).toString(), handler.await().arg.toString());
		}
		// One of the buttons also started a VIEW activity.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void offerwallAndState() {
		login();
		// GetOfferwallState answers synchronously; -14 is the value while the offerwall is active.
		assertEquals(-14, C2SModulePromotion.GetOfferwallState());
		assertEquals(Code.Success, C2SModulePromotion.Show(arg("{\"type\":\"offerwall\"}"), handler).getCode());
		assertNotNull(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Offerwall"));
		click("Close");
		assertEquals("{\"type\":\"offerwall\",\"offerwallState\":-14}", handler.await().arg.toString());
		// Deactivating pushes a PromotionShow notice to the delegate; the loop skips any other
		// delegate results until that one arrives.
		Offerwall.setActivated(false);
		Result r;
		do {
			r = delegate.await();
		} while (r.api != C2SModuleApi.PromotionShow);
		assertEquals(-15, r.arg.getInteger("offerwallState"));
		assertEquals(-15, C2SModulePromotion.GetOfferwallState());
		// With the offerwall inactive, Show offerwall resolves without any dialog to click and
		// reports -15.
		r = call(C2SModulePromotion.Show(arg("{\"type\":\"offerwall\",\"additionalInfo\":\"{}\"}"), handler));
		assertEquals(-15, r.arg.getInteger("offerwallState"));
	}

	@Test
	public void linkShare() {
		// linkShare needs neither login nor handler and completes synchronously by starting a
		// chooser that wraps a plain-text send intent.
		assertEquals(Code.Success, C2SModulePromotion.Acquisition(arg("{\"type\":\"linkShare\",\"url\":\"https://invite.example/w1\",\"title\":\"Crush\",\"message\":\"Join\"}")).getCode());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		// The shared text is the message, a newline, then the url.
		assertEquals("Join\nhttps://invite.example/w1", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Crush", send.getStringExtra(Intent.EXTRA_SUBJECT));
		fails(Code.InvalidArg, "invite link url is missing", C2SModulePromotion.Acquisition(arg("{\"type\":\"linkShare\"}")));
	}

	/** Invite data from the acquisition service, whose QR PNG is then saved and shared. */
	@Test
	public void inviteDataAndQrcode() {
		login();
		String vid = C2SModule.social.vid;
		// Registers one joined friend for this user, matching the "count":1 expected in the reward
		// entry below.
		UserAcquisition.addJoinedFriend(vid);
		Result r = call(C2SModulePromotion.Acquisition(arg("{\"type\":\"invite\",\"gameWorld\":\"w1\",\"gameLanguage\":\"en\"}"), handler));
		assertNull(r.error);
		// The common link joins the world's base path, the vid and a lang query taken from
		// gameLanguage.
		assertEquals("https://invite.example/w1/" + vid + "?lang=en", r.arg.getString("inviteCommonLink"));
		assertTrue(r.arg.getString("inviteHivemsgLink").contains(vid));
		assertTrue(r.arg.toString().contains("\"item\":{\"id\":\"gem\",\"quantity\":5},\"count\":1,\"limit\":10"));
		assertTrue(r.arg.toString().contains("\"stageCampaigns\":[{\"title\":\"Friends at level 20\""));
		String qrcode = r.arg.getString("qrcode");
		// The qrcode is a hex string checked only by its fixed prefix; it is reused as the data
		// for the save and share calls.
		assertTrue(qrcode.startsWith("89504e470d0a1a0a"));
		fails(Code.InvalidArg, "gameWorld value is missing", C2SModulePromotion.Acquisition(arg("{\"type\":\"invite\"}"), handler));

		String save = "{\"type\":\"qrcodeSave\",\"data\":\"" + qrcode + "\"}";
		String share = "{\"type\":\"qrcodeShare\",\"data\":\"" + qrcode + "\",\"title\":\"Crush\",\"message\":\"Scan me\"}";
		// Without the storage permission both save and share are refused at once, while a missing
		// data field is reported as InvalidArg regardless.
		fails(Code.PermissionDenied, "permission denied.", C2SModulePromotion.Acquisition(arg(save)));
		fails(Code.PermissionDenied, "permission denied.", C2SModulePromotion.Acquisition(arg(share)));
		fails(Code.InvalidArg, "qrcode data is missing", C2SModulePromotion.Acquisition(arg("{\"type\":\"qrcodeSave\"}")));
		fails(Code.InvalidArg, "qrcode data is missing", C2SModulePromotion.Acquisition(arg("{\"type\":\"qrcodeShare\"}")));
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		assertEquals(Code.Success, C2SModulePromotion.Acquisition(arg(save)).getCode());
		// Saving writes a fixed-name PNG to the public Pictures directory, and the first broadcast
		// carries that file's Uri.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hive_share_qrcode.png");
		assertTrue(saved.length() > 0);
		assertEquals(Uri.fromFile(saved), shadowOf(activity).getBroadcastIntents().get(0).getData());

		assertEquals(Code.Success, C2SModulePromotion.Acquisition(arg(share)).getCode());
		File shared = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hive_share_qrcode.png");
		assertTrue(shared.length() > 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Scan me", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
