/*
 * Both methods pass their arguments and a trailing integer to JniLib1493098060.cL and cast what it
 * returns; GetInstance, being static, passes no receiver.
 */
package com.dravarix.scbridge;

import android.content.Context;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScClipboard {
	static ScClipboard mInstance = null;
	public static ScClipboard GetInstance() { return (ScClipboard) JniLib1493098060.cL(1); }

	public String CopyToClipboard(Context context, String text) { return (String) JniLib1493098060.cL(this, context, text, 0); };
}
