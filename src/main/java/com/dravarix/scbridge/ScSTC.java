/*
 * Text passes the receiver, its argument and 14 to JniLib1493098060.cL.
 */
package com.dravarix.scbridge;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScSTC {
	
	public String Text(String enctyped){  return 	(String) JniLib1493098060.cL( this, enctyped, 14); };
}
