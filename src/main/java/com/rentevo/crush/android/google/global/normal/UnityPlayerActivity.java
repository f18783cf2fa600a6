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
    protected UnityPlayer mUnityPlayer;

    /**
     * Every override forwards this, its arguments and a fixed code to native code. No Java body
     * calls super, so the super calls that Activity checks have to be made on the native side.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent v)
    {
    	return JniLib1493098060.cZ(this, v, 17);
    }
    
    @Override
	public void onConfigurationChanged(Configuration v)
    {
        JniLib1493098060.cV(this, v, 18);
    }
    
    
    @Override 
    protected void onCreate(Bundle v)
    {
        JniLib1493098060.cV(this, v, 19);
    }
    
    @Override
    protected void onDestroy()
    {
        JniLib1493098060.cV(this, 20);
    }
    
    @Override
	public boolean onGenericMotionEvent(MotionEvent v)
    {
    	return JniLib1493098060.cZ(this, v, 21);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent v)
    {
    	// keyCode is autoboxed to Integer inside the varargs array.
    	return JniLib1493098060.cZ(this, keyCode, v, 22);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent v)
    {
    	return JniLib1493098060.cZ(this, keyCode, v, 23);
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
	public boolean onTouchEvent(MotionEvent v)
    {
    	return JniLib1493098060.cZ(this, v, 26);
    }
    
    @Override
	public void onWindowFocusChanged(boolean v)
    {
        JniLib1493098060.cV(this, v, 27);
    }
}
