/*
 * Drives the SNS login module end to end under Robolectric: each test initializes the social
 * module, then makes Login, Logout or Session calls and checks what arrives on the handler
 * recorder. Each call is checked twice: once on the error it returns at once, and once on the
 * result delivered later. The init and login helpers pair these two checks. A new hub user is
 * created and signed in before every test, so the uid a platform login returns can be compared
 * with hubUid. The select flow needs a hub uid that already owns one vid while the device holds
 * another, and toSelect builds that up step by step.
 */
package com.daldavel.module.internal.sns.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.TestSupport;
import com.daldavel.TestSupport.Recorder;
import com.daldavel.TestSupport.Result;
import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.standin.LoginCenterService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** SocialInitialize and sign-in through the hub stand-in and the login-center stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Receives what the module reports through C2SModule.delegate, including the SnsSession
	 * reports that sessionSent looks for; it is never passed to an API call itself.
	 */
	private final Recorder delegate = new Recorder();
	/**
	 * Passed as the callback of every Initialize, Login, Logout and Session call; the tests call
	 * await() once after each call that answers through it.
	 */
	private final Recorder handler = new Recorder();
	private Activity activity;
	/**
	 * Uid of the hub user made in start(); platform and select logins are expected to return it as
	 * their uid.
	 */
	private String hubUid;

	@Before
	public void start() {
		activity = TestSupport.startApp();
		C2SModule.delegate = delegate;
		// A new hub user for each test, signed in before any login so that a platform login has a
		// hub account to bind the device's vid to.
		hubUid = Peppermint.addUser(null);
		Peppermint.signInAs(hubUid);
	}

	@After
	public void stop() {
		Peppermint.signInAs(null);
	}

	private Result init() {
		// Initialize may answer null or Success at once; its real outcome comes through the
		// handler, and that is what init() returns.
		ok(C2SModuleSocial.Initialize(TestSupport.config(), handler));
		return handler.await();
	}

	private Result login(String json) {
		ok(C2SModuleSns.Login(json, handler));
		Result r = handler.await();
		// Fails here if no answer came, rather than with a NullPointerException in a caller
		// reading r.arg or r.error.
		assertNotNull(r);
		return r;
	}

	private boolean sessionSent(String token) {
		// Holds the lock on delegate.results for the whole loop, because the list is read while
		// the module may still be reporting.
		synchronized (delegate.results) {
			for (Result r : delegate.results) {
				if (r.api == C2SModuleApi.SnsSession && token.equals(r.arg.getString("sessionToken"))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void ok(C2SModuleError error) {
		// A null error counts as success; the message is String.valueOf(error), so a failure
		// prints the error that came back.
		assertTrue(String.valueOf(error), error == null || error.getCode() == Code.Success);
	}

	/** Guest, platform (binds the guest vid to the hub uid), logout, a new guest, platform: select. */
	private Result toSelect() {
		init();
		// Gives the device a guest vid, say A; the platform login below binds A to hubUid.
		login("{\"type\":\"guest\"}");
		ok(login("{\"type\":\"platform\"}").error);
		// Logout clears the device's vid (see logoutEndsTheSession), so the next guest login makes
		// a second vid, B.
		C2SModuleSns.Logout("{}", handler);
		ok(handler.await().error);
		login("{\"type\":\"guest\"}");
		// hubUid is now bound to A while the device holds B, so the platform login answers type
		// select with usedVid A and currentVid B instead of signing in.
		Result r = login("{\"type\":\"platform\"}");
		assertEquals("select", r.arg.getString("type"));
		return r;
	}

	@Test
	public void initialize() {
		Result r = init();
		ok(r.error);
		// Before any login on the device nothing is authorized and autoLoginType is empty, but a
		// device id already exists.
		assertFalse(r.arg.getBoolean("isAuthorized"));
		assertFalse(r.arg.getString("did").isEmpty());
		assertEquals("", r.arg.getString("autoLoginType"));
		login("{\"type\":\"guest\"}");
		// A second Initialize after a guest login reports guest as the type to log in with
		// automatically.
		assertEquals("guest", init().arg.getString("autoLoginType"));
	}

	@Test
	public void platformLoginFailsWhenHubAuthCannotStart() {
		// without an appId the hub library does not initialize, so auth() can't start
		C2SModuleArgument config = TestSupport.config();
		config.remove("appId");
		ok(C2SModuleSocial.Initialize(config, handler));
		// Initialize itself is accepted; the failure shows only in the handler's result.
		assertEquals(Code.FailInitialization, handler.await().error.getCode());
		// This Login fails synchronously with FailOperation, so no handler result is awaited.
		assertEquals(Code.FailOperation, C2SModuleSns.Login("{\"type\":\"platform\"}", handler).getCode());
	}

	@Test
	public void guestLoginKeepsTheDevicesVid() {
		init();
		Result first = login("{\"type\":\"guest\"}");
		ok(first.error);
		String token = first.arg.getString("sessionToken");
		assertNotNull(first.arg.getString("vid"));
		// The outcome of waitFor is not checked, so the assertTrue below is what fails the test if
		// no SnsSession report with this token arrives.
		TestSupport.waitFor(() -> sessionSent(token));
		assertTrue(sessionSent(token));
		assertEquals(first.arg.getString("vid"), C2SModule.social.vid);

		Result second = login("{\"type\":\"guest\"}");
		assertEquals(first.arg.getString("vid"), second.arg.getString("vid"));
		// A second guest login on the device keeps the same vid but gets a new session token.
		assertNotEquals(token, second.arg.getString("sessionToken"));
	}

	@Test
	public void platformLoginBindsTheGuestVid() {
		init();
		String guestVid = login("{\"type\":\"guest\"}").arg.getString("vid");
		Result r = login("{\"type\":\"platform\"}");
		ok(r.error);
		// The platform login keeps the guest's vid and adds the hub uid and a uid session to it.
		assertEquals(guestVid, r.arg.getString("vid"));
		assertEquals(hubUid, r.arg.getString("uid"));
		assertNotNull(r.arg.getString("sessionToken"));
		assertNotNull(r.arg.getString("uidSession"));
		assertEquals(hubUid, C2SModule.social.uid);
		// the login center now knows the device's hub login
		assertTrue(init().arg.getBoolean("isAuthorized"));
	}

	@Test
	public void customSelectKeepsTheChosenVid() {
		Result question = toSelect();
		String used = question.arg.getString("usedVid");
		assertNotEquals(used, question.arg.getString("currentVid"));
		// customSelect answers the select question directly with the vid to keep, here the older
		// vid bound to hubUid.
		Result r = login("{\"type\":\"customSelect\",\"selectVid\":\"" + used + "\"}");
		ok(r.error);
		assertEquals(used, r.arg.getString("vid"));
		assertEquals(hubUid, r.arg.getString("uid"));
		// the hub uid now has one vid: the next platform login signs in at once
		C2SModuleSns.Logout("{}", handler);
		handler.await();
		assertEquals(used, login("{\"type\":\"platform\"}").arg.getString("vid"));
	}

	@Test
	public void selectPageChoosesTheVid() throws Exception {
		Result question = toSelect();
		String current = question.arg.getString("currentVid");
		// This select login opens a dialog holding a WebView instead of answering at once; the
		// result comes only after the page's link is followed.
		ok(C2SModuleSns.Login("{\"type\":\"select\",\"currentVidData\":{\"vid\":\"" + current
				+ "\"},\"usedVidData\":{\"vid\":\"" + question.arg.getString("usedVid") + "\"}}", handler));
		// find() returns null while no dialog exists, so this lambda can be polled before the
		// dialog is shown.
		TestSupport.waitFor(() -> find(ShadowDialog.getLatestDialog(), WebView.class) != null);
		WebView webView = find(ShadowDialog.getLatestDialog(), WebView.class);
		// the page the login center serves links each vid of the hub uid to <select>/done?vid=
		String page = new String(new java.net.URL(System.getProperty("daldavel.server") + "/login/select?uid=" + hubUid)
				.openStream().readAllBytes(), "UTF-8");
		// Keeps the whole href of the currentVid link so it can be handed to the WebView as the
		// page would.
		Matcher link = Pattern.compile("href=\"([^\"]*done\\?vid=" + current + ")\"").matcher(page);
		assertTrue(page, link.find());
		// The WebView client must claim the done URL (return true) and turn it into the login
		// result for the vid in its query.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
		Result r = handler.await();
		ok(r.error);
		assertEquals(current, r.arg.getString("vid"));
	}

	@Test
	public void logoutEndsTheSession() {
		init();
		login("{\"type\":\"guest\"}");
		C2SModuleSns.Logout("{}", handler);
		Result r = handler.await();
		ok(r.error);
		assertFalse(r.arg.getBoolean("isDuplicateLogin"));
		assertNull(C2SModule.social.vid);
	}

	@Test
	public void sessionGivesTheTokenOrNeedLogin() {
		init();
		// With no login yet, Session fails at once with NeedLogin and sends nothing to await.
		assertEquals(Code.NeedLogin, C2SModuleSns.Session("{}", handler).getCode());
		String token = login("{\"type\":\"guest\"}").arg.getString("sessionToken");
		ok(C2SModuleSns.Session("{}", handler));
		assertEquals(token, handler.await().arg.getString("sessionToken"));
	}

	@Test
	public void blockedAccountFailsAfterTheDialog() {
		init();
		String vid = login("{\"type\":\"guest\"}").arg.getString("vid");
		// The finally block below lifts the block even when an assertion fails.
		LoginCenterService.block(vid, 2);
		try {
			// Not login(): that helper would await the result before the dialog's button is
			// pressed.
			ok(C2SModuleSns.Login("{\"type\":\"guest\"}", handler));
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof C2SModuleSnsHubDialog);
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView button = find(dialog, TextView.class, "OK");
			long now = SystemClock.uptimeMillis();
			// A single ACTION_DOWN at (1, 1) inside the button is enough to press it; no ACTION_UP
			// is sent.
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Result r = handler.await();
			assertEquals(Code.FailOperation, r.error.getCode());
			// The press both fails the login with FailOperation and closes the dialog.
			assertFalse(dialog.isShowing());
		} finally {
			LoginCenterService.block(vid, 0);
		}
	}

	/** block_action 1 (the dialog ends the app): each login path fails at once and frees the next login. */
	@Test
	public void blockThatEndsTheAppFailsTheLoginAtOnce() {
		init();
		String vid = login("{\"type\":\"guest\"}").arg.getString("vid");
		LoginCenterService.block(vid, 1);
		try {
			// At level 1 the handler answers FailOperation without any press, while the dialog
			// stays on screen.
			assertEquals(Code.FailOperation, login("{\"type\":\"guest\"}").error.getCode());
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof C2SModuleSnsHubDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(Code.FailOperation, login("{\"type\":\"platform\"}").error.getCode());
		} finally {
			LoginCenterService.block(vid, 0);
		}
		// toSelect builds the select state again with nothing blocked; then the older, used vid is
		// blocked to test the customSelect path.
		String used = toSelect().arg.getString("usedVid");
		LoginCenterService.block(used, 1);
		try {
			assertEquals(Code.FailOperation, login("{\"type\":\"customSelect\",\"selectVid\":\"" + used + "\"}").error.getCode());
		} finally {
			LoginCenterService.block(used, 0);
		}
		// The same customSelect succeeds once the block is lifted, so the failed attempt left no
		// login in the way.
		ok(login("{\"type\":\"customSelect\",\"selectVid\":\"" + used + "\"}").error);
	}

	@Test
	public void selectFailsWhenTheHubUserCannotBeRead() {
		Result question = toSelect();
		// a new start: the hub library is not signed in, so user/<hub uid> answers an error
		init();
		Result r = login("{\"type\":\"select\",\"currentVidData\":{\"vid\":\"" + question.arg.getString("currentVid")
				+ "\"},\"usedVidData\":{\"vid\":\"" + question.arg.getString("usedVid") + "\"}}");
		assertEquals(Code.FailOperation, r.error.getCode());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void tabletDialogPressesWithThePadImage() {
		// A login answer with block_action 2 and a button text is enough to build the dialog
		// directly, with no login.
		ResponseLoginData blocked = new ResponseLoginData();
		blocked.block_button = "OK";
		blocked.block_action = 2;
		C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(activity, blocked);
		// The Config qualifiers give an 800dp by 1280dp screen, and that size selects the pad
		// image for the pressed state.
		ImageView pressed = dialog.getWindow().getDecorView().findViewWithTag("ivBottomBtnClicked");
		Bitmap image = ((BitmapDrawable) pressed.getDrawable()).getBitmap();
		// popup_box_pad_1_touch.png is dark green; the phone's is grey
		assertEquals(0xFF2E7D32, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
	}

	private static <T extends View> T find(Dialog dialog, Class<T> type) {
		// Passes no text to match, and gives null when no dialog has been shown yet.
		return dialog == null ? null : TestSupport.find(dialog.getWindow().getDecorView(), type, null);
	}

	private static <T extends View> T find(Dialog dialog, Class<T> type, String text) {
		return TestSupport.find(dialog.getWindow().getDecorView(), type, text);
	}
}
