/*
 * Both methods pass their arguments and a trailing integer to JniLib1493098060.cL and cast the
 * result.
 */
package com.dravarix.scbridge;

import android.app.Activity;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScDTS {

	public static ScDTS Create() { return (ScDTS) JniLib1493098060.cL(3); }

	/**
	 * Passes the receiver, all five strings and integer 2.
	 */
	public String GST(Activity activity, String secret_key, String secret_iv, String gv_user_no, String device) { return (String) JniLib1493098060.cL(this, activity, secret_key, secret_iv, gv_user_no, device, 2); };

}
