/*
 * Application subclass whose only override passes this and the base context to the native cV, with
 * the int 16.
 */
package com.rentevo.crush.android.google.global.normal;

import android.content.Context;

import com.daldavel.appinfo.ApplicationContextProvider;

public class CrushApplication extends ApplicationContextProvider {
	@Override
	protected void attachBaseContext(Context base) {
		JniLib1493098060.cV(this, base, 16);
	}
}
