/*
 * Checks that the app shell's activities run a full Robolectric lifecycle and pass each lifecycle
 * call on to a live C2SModule. The first test looks only at the activities themselves: each
 * reaches resumed, consumes the Back key and ends destroyed. The other two build a
 * RecordingModule, drive an activity through a fixed order of lifecycle steps and compare that
 * order with the calls the module records.
 */
package com.rentevo.crush.android.google.global.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.daldavel.module.C2SModule;
import com.daldavel.module.activity.C2SModuleCocos2dxActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	/** A live module that records the lifecycle calls it receives. */
	static class RecordingModule extends C2SModule {
		/**
		 * Callback names in the order they arrived; the tests compare the whole list, so a
		 * missing, extra or reordered call fails.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override public void onResumeInternal() { calls.add("resume"); }
		@Override public void onPauseInternal() { calls.add("pause"); }
		@Override public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { calls.add("result"); }
		@Override public void onStartInternal() { calls.add("start"); }
		@Override public void onStopInternal() { calls.add("stop"); }
		@Override public void onRestartInternal() { calls.add("restart"); }
		@Override public void onWindowFocusChangedInternal(boolean hasFocus) { calls.add("focus"); }
		@Override public void onNewIntentInternal(Intent intent) { calls.add("intent"); }
		@Override public void onDestroyInternal() { calls.add("destroy"); }
		@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions"); }
	}

	@Test
	public void appShellRunsItsLifecycleThroughTheProtector() {
		CrushApplication app = (CrushApplication) RuntimeEnvironment.getApplication();
		// The application is the app's CrushApplication, with its base context already attached.
		assertNotNull(app.getBaseContext());
		for (Class<? extends Activity> type : Arrays.asList(UnityPlayerProxyActivity.class, UnityPlayerActivity.class, UnityPlayerNativeActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity activity = controller.get();
			assertTrue(activity.isResumed());
			// Each activity consumes Back key down, while an ordinary key such as A is passed on
			// (false).
			assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
			controller.pause().stop().destroy();
			assertTrue(activity.isDestroyed());
		}
	}

	@Test
	public void nativeActivityLifecycleReachesLiveModule() {
		RecordingModule module = new RecordingModule();
		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class);
		// The activity is held in C2SModule.weakActivity as soon as it is built, before any
		// lifecycle call.
		assertSame(controller.get(), C2SModule.weakActivity.get());
		controller.setup().windowFocusChanged(true).newIntent(new Intent());
		controller.get().onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
		controller.pause().stop().destroy();
		// onCreate is not recorded, so the list begins at start; no activity result or restart
		// happens in this run, and none may appear.
		assertEquals(Arrays.asList("start", "resume", "focus", "intent", "permissions", "pause", "stop", "destroy"), module.calls);
	}

	@Test
	public void cocosLifecycleReachesLiveModule() {
		RecordingModule module = new RecordingModule();
		ActivityController<C2SModuleCocos2dxActivity> controller = Robolectric.buildActivity(C2SModuleCocos2dxActivity.class);
		assertSame(controller.get(), C2SModule.weakActivity.get());
		controller.setup().pause().stop().restart().destroy();
		// restart is followed by a second start, as Android calls onStart after onRestart; no
		// focus, intent or permissions call is expected here.
		assertEquals(Arrays.asList("start", "resume", "pause", "stop", "restart", "start", "destroy"), module.calls);
	}
}
