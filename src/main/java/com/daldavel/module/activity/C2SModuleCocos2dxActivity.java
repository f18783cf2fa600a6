/*
 * Cocos2d-x activity that registers itself in C2SModule.weakActivity when constructed and forwards
 * its lifecycle callbacks, activity results, focus changes, new intents and permission results to
 * static C2SModule hooks. On start-up callbacks (onStart, onRestart, onResume) and on focus,
 * intent and permission callbacks, super runs first and the module afterwards. On teardown
 * callbacks (onPause, onStop, onDestroy) and on onActivityResult, the module runs before super.
 */
package com.daldavel.module.activity;

import android.content.Intent;

import com.daldavel.module.C2SModule;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class C2SModuleCocos2dxActivity extends Cocos2dxActivity {

    public C2SModuleCocos2dxActivity() {
        // Assigned in the constructor, before onCreate runs, and held weakly so the static field
        // does not keep a destroyed activity reachable.
        C2SModule.weakActivity = new WeakReference<>(this); 
    }

	@Override
	protected void onResume() {
		super.onResume();
		C2SModule.onResume();
	}
	
	@Override
	protected void onPause() {
		C2SModule.onPause();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
		C2SModule.onDestroy();
		super.onDestroy();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// The module takes the arguments in a different order from the callback, with requestCode
    	// last.
    	C2SModule.onRequestPermissionsResult(permissions, grantResults, requestCode);
    } 
}
