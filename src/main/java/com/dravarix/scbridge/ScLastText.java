/*
 * Text passes the receiver, both strings and integer 9 to JniLib1493098060.cL.
 */
package com.dravarix.scbridge;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScLastText {
	public String Text (String ts, String rentevo_user_no){ return (String) JniLib1493098060.cL(this, ts, rentevo_user_no, 9); }; 
}
