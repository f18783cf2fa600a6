/*
 * Exercises the engagement entry points end to end. Before each test, the app is started and
 * initialised with a throwaway delegate, queued events are drained, and then the recording
 * delegate is installed, so tests see only their own delegate results. ProcessScheme either
 * answers the handler with the parsed event at once or queues it for GetEvents. Schemes with host
 * "hive" go to the delegate as InterworkDelegate instead of the game's event list. ConsumeCoupon
 * asks CouponService, which the app start brings up, and the answer arrives as "code" and
 * "message" in the handler argument.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldavel.TestSupport;
import com.daldavel.TestSupport.Recorder;
import com.daldavel.TestSupport.Result;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.standin.CouponService;

import com.daldavel.module.userengagement.UserEngagement;
import com.daldavel.module.userengagement.UserEngagementCoupon;
import com.daldavel.module.userengagement.UserEngagementCouponPlatformType;
import com.daldavel.module.userengagement.UserEngagementCouponResult;
import com.daldavel.module.userengagement.UserEngagementNetwork;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ProcessScheme, GetEvents and ConsumeCoupon (coupon stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class EngagementTest {

	private final Recorder delegate = new Recorder();
	private final Recorder handler = new Recorder();

	@Before
	public void start() {
		TestSupport.startApp();
		// A throwaway recorder absorbs the delegate results that initialisation produces, so they
		// never reach delegate.
		C2SModule.delegate = new Recorder();
		init();
		// drop events an earlier test left queued
		C2SModuleEngagement.GetEvents("{}", new Recorder());
		TestSupport.idle();
		C2SModule.delegate = delegate;
	}

	private void init() {
		ok(C2SModuleSocial.Initialize(TestSupport.config(), handler));
		ok(handler.await().error);
	}

	private static void ok(C2SModuleError error) {
		// The error's text is the assertion message, so a failure shows the code; a null error and
		// Success both pass.
		assertTrue(String.valueOf(error), error == null || error.getCode() == Code.Success);
	}

	/** Event i of {"events":[{"index":i,"event":{..}}]}. */
	private static C2SModuleArgument event(C2SModuleArgument arg, int i) {
		// "events" is an array of entries, and each entry's "index" must match its position.
		C2SModuleArgument entry = (C2SModuleArgument) ((Object[]) arg.getObject("events"))[i];
		assertEquals(i, entry.getInteger("index"));
		return (C2SModuleArgument) entry.getObject("event");
	}

	private static C2SModuleArgument query(C2SModuleArgument event) {
		return (C2SModuleArgument) event.getObject("query");
	}

	@Test
	public void processSchemeImmediatelyGivesTheGameEvent() {
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"crush://game/stage?id=3&mode=hard\",\"immediately\":true}", handler));
		Result r = handler.await();
		ok(r.error);
		C2SModuleArgument e = event(r.arg, 0);
		assertEquals("crush", e.getString("scheme"));
		assertEquals("game", e.getString("host"));
		assertEquals("/stage", e.getString("path"));
		assertEquals("3", query(e).getString("id"));
		assertEquals("hard", query(e).getString("mode"));
	}

	@Test
	public void processSchemeLaterQueuesTheEvent() {
		String json = "{\"scheme\":\"crush://game/stage?id=4\",\"immediately\":false}";
		// With immediately false, the handler only gets the scheme string back, and the event
		// waits for GetEvents.
		ok(C2SModuleEngagement.ProcessScheme(json, handler));
		Result r = handler.await();
		ok(r.error);
		assertEquals("crush://game/stage?id=4", r.arg.getString("scheme"));

		C2SModuleEngagement.GetEvents("{}", handler);
		assertEquals("4", query(event(handler.await().arg, 0)).getString("id"));
	}

	@Test
	public void processSchemeOfNoSchemeFails() {
		// "no scheme" is accepted synchronously and then fails through the handler. "stage?id=3"
		// without immediately is refused synchronously with FailOperation.
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"no scheme\",\"immediately\":true}", handler));
		assertEquals(Code.FailOperation, handler.await().error.getCode());
		assertEquals(Code.FailOperation, C2SModuleEngagement.ProcessScheme("{\"scheme\":\"stage?id=3\"}", handler).getCode());
	}

	@Test
	public void processSchemeWithAutoMoveTargetMovesTheGame() {
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"crush://game/shop/gems?item=gem_100\",\"immediately\":true,\"autoMoveTarget\":true}", handler));
		Result r = handler.await();
		ok(r.error);
		assertEquals("/shop/gems", event(r.arg, 0).getString("path"));

		// autoMoveTarget also sends the delegate EngagementProcessScheme, with the path minus its
		// leading slash as target. For example, "/shop/gems" becomes "shop/gems".
		Result move = delegate.await();
		assertEquals(C2SModuleApi.EngagementProcessScheme, move.api);
		assertEquals("shop/gems", move.arg.getString("target"));
		assertEquals("gem_100", ((C2SModuleArgument) move.arg.getObject("query")).getString("item"));
	}

	@Test
	public void processSchemeWithAutoMoveTargetAndNoPathFails() {
		// A scheme with no path has no target to move to, so the handler gets FailOperation and
		// the delegate gets nothing.
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"crush://game\",\"immediately\":true,\"autoMoveTarget\":true}", handler));
		assertEquals(Code.FailOperation, handler.await().error.getCode());
		assertTrue(delegate.results.isEmpty());
	}

	@Test
	public void processSchemeOfHiveGoesToTheHiveListener() {
		// The "from" value is echoed both in the handler result and in the InterworkDelegate
		// result.
		String json = "{\"scheme\":\"crush://hive/event?campaign=7\",\"immediately\":true,\"from\":\"push\"}";
		ok(C2SModuleEngagement.ProcessScheme(json, handler));
		Result r = handler.await();
		ok(r.error);
		assertEquals("push", r.arg.getString("from"));

		Result hive = delegate.await();
		assertEquals(C2SModuleApi.InterworkDelegate, hive.api);
		assertEquals("push", hive.arg.getString("from"));
		assertEquals("7", query(event(hive.arg, 0)).getString("campaign"));
	}

	@Test
	public void getEventsSplitsGameAndHiveEvents() {
		// Both events are queued, and GetEvents returns only the game event, with id 5. The hive
		// event goes to the delegate, without a "from".
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"crush://hive/event?campaign=8\"}", new Recorder()));
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"crush://game/stage?id=5\"}", new Recorder()));
		ok(C2SModuleEngagement.GetEvents("{}", handler));

		Result r = handler.await();
		ok(r.error);
		assertEquals(1, ((Object[]) r.arg.getObject("events")).length);
		assertEquals("5", query(event(r.arg, 0)).getString("id"));

		Result hive = delegate.await();
		assertEquals(C2SModuleApi.InterworkDelegate, hive.api);
		assertNull(hive.arg.getString("from"));
		assertEquals("8", query(event(hive.arg, 0)).getString("campaign"));
	}

	@Test
	public void emptySchemeIsInvalidArg() {
		Recorder rejected = new Recorder();
		// An empty scheme is refused synchronously, and after an idle nothing has reached either
		// the handler or the delegate.
		assertEquals(Code.InvalidArg, C2SModuleEngagement.ProcessScheme("{\"scheme\":\"\",\"immediately\":true}", rejected).getCode());
		TestSupport.idle();
		assertTrue(rejected.results.isEmpty() && delegate.results.isEmpty());
	}

	@Test
	public void processSchemeBeforeTheModuleIsReplayedWhenItIsCreated() throws Exception {
		// as before SocialInitialize: no engagement module yet
		Field instance = C2SModuleEngagement.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		Recorder early = new Recorder();
		// The call still returns ok, but its handler gets nothing until init() creates the module
		// and the held scheme is processed.
		ok(C2SModuleEngagement.ProcessScheme("{\"scheme\":\"crush://game/stage?id=6\",\"immediately\":true}", early));
		TestSupport.idle();
		assertTrue(early.results.isEmpty());

		init();
		Result r = early.await();
		ok(r.error);
		assertEquals("6", query(event(r.arg, 0)).getString("id"));
	}

	private Result coupon(String couponId) {
		// The coupon id is pasted into the JSON unescaped, so ids must not contain quotes or
		// backslashes.
		ok(C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"" + couponId + "\",\"language\":\"en\"}", handler));
		Result r = handler.await();
		ok(r.error);
		return r;
	}

	private void login() {
		ok(C2SModuleSns.Login("{\"type\":\"guest\"}", handler));
		ok(handler.await().error);
		// A coupon needs an account (vid); without one the answer is 103.
		assertTrue(C2SModule.social.vid != null);
	}

	@Test
	public void consumeCouponOncePerAccount() {
		login();
		// nanoTime makes the id unique, because CouponService keeps used coupons between tests.
		String id = "GIFT" + System.nanoTime();
		CouponService.addCoupon(id, "10 gems");

		Result r = coupon(id);
		// The first use answers 100 with the message, a second use answers 102, and an unknown id
		// answers 101.
		assertEquals(100, r.arg.getInteger("code"));
		assertEquals("Coupon " + id + " used: 10 gems.", r.arg.getString("message"));
		assertEquals(102, coupon(id).arg.getInteger("code"));
		assertEquals(101, coupon("NOSUCH" + id).arg.getInteger("code"));
	}

	@Test
	public void couponNetworkErrorComesOnTheUiThread() {
		login();
		// System properties are JVM-wide, so the old server value is put back in finally for later
		// tests.
		String server = System.getProperty("daldavel.server");
		// nothing listens on port 1: the request fails
		System.setProperty("daldavel.server", "http://127.0.0.1:1");
		try {
			Result r = coupon("GIFT");
			// A failed request is still a handler result, carrying code -1 rather than an error.
			assertEquals(UserEngagementCouponResult.UserEngagementCouponResultNetworkError.toInteger(), r.arg.getInteger("code"));
			final List<Thread> on = new ArrayList<Thread>();
			// UserEngagement is called directly, with a callback that records the thread it runs
			// on.
			UserEngagement.getInstance(C2SModule.weakActivity.get()).consumeCoupon(new UserEngagementCoupon(
					UserEngagementCouponPlatformType.UserEngagementCouponPlatformTypeK, UserEngagementNetwork.UserEngagementServerType.Sandbox,
					"GIFT", "en", C2SModule.social.vid, C2SModule.social.uid, "did", "", "0", "app"),
					(result, message) -> on.add(Thread.currentThread()));
			TestSupport.waitFor(() -> !on.isEmpty());
			// The network-error callback is delivered on the main looper's thread.
			assertEquals(Looper.getMainLooper().getThread(), on.get(0));
		} finally {
			System.setProperty("daldavel.server", server);
		}
	}

	@Test
	public void consumeCouponWithEmptyIdIsInvalidArgAndLeavesNoHandler() {
		login();
		Recorder rejected = new Recorder();
		// Handlers are queued first-in, first-out per api. If the rejected call had left a
		// handler, that handler would take the following coupon answer. rejected staying empty
		// shows that no handler was queued.
		assertEquals(Code.InvalidArg, C2SModuleEngagement.ConsumeCoupon("{\"couponId\":\"\",\"language\":\"en\"}", rejected).getCode());
		assertEquals(101, coupon("NOSUCH").arg.getInteger("code"));
		assertTrue(rejected.results.isEmpty());
	}
}
