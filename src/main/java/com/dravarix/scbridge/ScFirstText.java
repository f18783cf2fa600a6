/*
 * Text passes the receiver, both strings and integer 8 to JniLib1493098060.cL.
 */
package com.dravarix.scbridge;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScFirstText {
	public String Text(String x, String rentevo_user_no) { return (String) JniLib1493098060.cL(this, x, rentevo_user_no, 8); }; 
}
