/*
 * Forwards each lifecycle callback of the hosting activity to C2SModule's static dispatchers,
 * which reach every live module. Start-side callbacks call super first and then the modules.
 * Stop-side callbacks and onActivityResult notify the modules before super.
 */
package com.daldavel.module.activity;

import android.app.Activity;
import android.content.Intent;

import com.daldavel.module.C2SModule;

import java.lang.ref.WeakReference;

/**
 * Host activity of the Unity path, the sibling of C2SModuleCocos2dxActivity: it passes the
 * activity's lifecycle to every live module. It extends Activity rather than NativeActivity, which
 * Robolectric cannot start.
 */
public class C2SModuleNativeActivity extends Activity {

    /**
     * The activity is registered at construction, before onCreate, so modules can reach it as soon
     * as it exists. The weak reference means the static field doesn't keep a destroyed activity
     * alive.
     */
    public C2SModuleNativeActivity() {
        C2SModule.weakActivity = new WeakReference<>(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		C2SModule.onResume();
	}

	@Override
	protected void onPause() {
		// Teardown callbacks notify the module before super, setup callbacks after.
		C2SModule.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Modules see the result before super, the same order as the teardown callbacks.
		C2SModule.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		C2SModule.onStart();
	}

	@Override
	protected void onStop() {
		C2SModule.onStop();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		C2SModule.onRestart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		C2SModule.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		C2SModule.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Modules release their resources while the activity is still valid, before super finishes
		// destroying it.
		C2SModule.onDestroy();
		super.onDestroy();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// The module's argument order: permissions, grantResults, then requestCode.
    	C2SModule.onRequestPermissionsResult(permissions, grantResults, requestCode);
    }
}
