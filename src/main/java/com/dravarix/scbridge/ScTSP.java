/*
 * NUTCT passes the receiver and integer 15 to JniLib1493098060.cL, returning its String.
 */
package com.dravarix.scbridge;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScTSP {
	
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ssZ";
	
	public String NUTCT(){ return (String) JniLib1493098060.cL( this,15); };
}
