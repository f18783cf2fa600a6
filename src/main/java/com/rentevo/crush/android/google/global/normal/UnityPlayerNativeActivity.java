/*
 * Activity based on C2SModuleNativeActivity that forwards each override to JniLib1493098060. Void
 * callbacks go to cV and boolean ones to cZ, each tagged with its own trailing int (28 to 41).
 * Compared with UnityPlayerActivity, it also forwards onNewIntent, onRequestPermissionsResult and
 * the private doProcessScheme.
 */
package com.rentevo.crush.android.google.global.normal;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.daldavel.module.activity.C2SModuleNativeActivity;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity 
	extends 
		C2SModuleNativeActivity
{

    /**
     * No Java method in this class assigns this field.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
    	return JniLib1493098060.cZ(this, event, 28);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
        JniLib1493098060.cV(this, newConfig, 29);
    }
    
    /**
     * Private, but forwarded like the overrides, so cV receives the scheme string with the int 41.
     */
    private void doProcessScheme(String scheme)
    {
        JniLib1493098060.cV(this, scheme, 41);
    }
    
    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {    	
        JniLib1493098060.cV(this, savedInstanceState, 30);
    }
    
    @Override
    protected void onDestroy()
    {
        JniLib1493098060.cV(this, 31);
    }
    
    @Override
	public boolean onGenericMotionEvent(MotionEvent event)
    {
    	return JniLib1493098060.cZ(this, event, 32);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// keyCode is autoboxed to Integer and precedes the KeyEvent in the varargs array.
    	return JniLib1493098060.cZ(this, keyCode, event, 33);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	return JniLib1493098060.cZ(this, keyCode, event, 34);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// The Intent is forwarded as is; no Java code here calls setIntent.
    	JniLib1493098060.cV(this, intent, 35);
    }
    
    @Override 
    protected void onPause()
    {
        JniLib1493098060.cV(this, 36);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
    	// Each array travels as a single varargs element, so cV receives five objects: this, the
    	// boxed requestCode, the two arrays and the int 37.
    	JniLib1493098060.cV(this, requestCode, permissions, grantResults, 37);
    }
    
    @Override 
    protected void onResume()
    {
        JniLib1493098060.cV(this, 38);
    }

    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
    	return JniLib1493098060.cZ(this, event, 39);
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus)
    {
        JniLib1493098060.cV(this, hasFocus, 40);
    }
}
