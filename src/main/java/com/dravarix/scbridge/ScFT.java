/*
 * Each method passes the receiver, its arguments and a distinct trailing integer from 4 to 7 to
 * JniLib1493098060.cL and casts the result to String. Text takes all three text builders, so a
 * caller needs an Activity first in order to build the ScMiddleText argument.
 */
package com.dravarix.scbridge;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

public class ScFT { 
	
	public String Text(String ts, String stc, String dts, String lang, ScFirstText _firsttext, ScMiddleText _mddletext, ScLastText _lasttext) { return (String) JniLib1493098060.cL(this, ts, stc, dts, lang, _firsttext, _mddletext, _lasttext, 4); }; 
	
	private String _get_ec(String ts,String stc,String dts,String lang,ScFirstText _firsttext, ScMiddleText _mddletext, ScLastText _lasttext){ return (String) JniLib1493098060.cL(this, ts,stc,dts,lang,_firsttext,_mddletext,_lasttext,5); };
	
	private String _get_hc(String secretKey, String encrypedString, ScMiddleText _mddletext){ return (String) JniLib1493098060.cL(this, secretKey,encrypedString,_mddletext,6); };
	
	private String _makeSecretKey(String stc, String mosaic_signature){ return (String) JniLib1493098060.cL(this, stc, mosaic_signature, 7); };
}
