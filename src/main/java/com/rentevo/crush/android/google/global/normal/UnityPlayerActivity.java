/*
 * Activity whose every override forwards to native methods of JniLib1493098060. Void callbacks go
 * to cV and boolean ones to cZ, each passing this, the callback's arguments and a trailing int
 * unique to that override (17 to 27). No override calls its super method in Java.
 */
package com.rentevo.crush.android.google.global.normal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity 
	extends 
		Activity
{
    /**
     * No Java method in this class assigns this field.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// The boolean from cZ becomes the handled-or-not result that Android's event dispatch
    	// expects.
    	return JniLib1493098060.cZ(this, event, 17);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
        JniLib1493098060.cV(this, newConfig, 18);
    }
    
    
    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        JniLib1493098060.cV(this, savedInstanceState, 19);
    }
    
    @Override
    protected void onDestroy()
    {
        // Only the activity and the int are passed, because onDestroy takes no arguments.
        JniLib1493098060.cV(this, 20);
    }
    
    @Override
	public boolean onGenericMotionEvent(MotionEvent event)
    {
    	return JniLib1493098060.cZ(this, event, 21);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// keyCode is autoboxed to Integer and placed before the KeyEvent in the varargs array.
    	return JniLib1493098060.cZ(this, keyCode, event, 22);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	return JniLib1493098060.cZ(this, keyCode, event, 23);
    }
    
    @Override 
    protected void onPause()
    {
        JniLib1493098060.cV(this, 24);
    }
    
    @Override 
    protected void onResume()
    {
        JniLib1493098060.cV(this, 25);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
    	return JniLib1493098060.cZ(this, event, 26);
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus)
    {
        JniLib1493098060.cV(this, hasFocus, 27);
    }
}
