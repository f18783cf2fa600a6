/*
 * Keeps an Activity and derives strings from this app's signing certificates and from SHA-256
 * digests, with helpers that convert between hex strings and bytes. GetSignature stores the
 * certificate count in mKeyCount, so GetKeys returns 0 until GetSignature has found a signature
 * array. The last four methods pass their arguments to JniLib1493098060 instead of computing in
 * Java.
 */
package com.dravarix.scbridge;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.rentevo.crush.android.google.global.normal.JniLib1493098060;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ScMiddleText {
	private Activity mActivity;
	/**
	 * Set only when GetSignature finds a signature array, and left unchanged otherwise.
	 */
	private int mKeyCount = 0;
	private String mError = "";	
	int	BYTE_SIZE = 256;
	
	public ScMiddleText(Activity activity) {
		mActivity = activity;
	}

	// Sum of the unsigned bytes of the SHA-256 digest of the text.
	private long GetHashValue(String txt) {
		byte[] byteData;
		long lResult = 0;
		try {
			MessageDigest sh = MessageDigest.getInstance("SHA-256");
			sh.update(txt.getBytes());
			byteData = sh.digest();
			// There are 32 digest bytes of 0 to 255 each, so the sum lies in 0 to 8160. A null txt
			// throws inside the try block and also yields 0.
			for (int i = 0; i < byteData.length; ++i)
				lResult += (byteData[i] & 0xFF);
		} catch (NoSuchAlgorithmException e) {
			lResult = 0;
		} catch (Exception e) {
			lResult = 0;
		}
		return lResult;
	}
	
	
	// XORs each byte of the hex string with a repeating mask table.
	private String GetMosaic(String org) {
		short m_Masks[] = { 62, 117, 31, 81, 42, 108, 90, 57, 254, 153, 99, 11, 42, 46, 231, 223 };
		final int MASK_LENGTH = m_Masks.length;
		int iN = 0;
		
		// Empty or odd-length input becomes an empty array, so the result is then "". Otherwise
		// "00" becomes "3e", and the byte at index 16 reuses the mask 62.
		byte[] bArray = HexStringToBytes(org);
		for (int i = 0; i < bArray.length; ++i) {
			iN = i % MASK_LENGTH;
			bArray[i] ^= m_Masks[iN];
		}
		return ToHexString(bArray);
	}
	
	public String Error(){ return mError; }
	
	// Concatenates the char strings of all signing certificates of this package.
	private String GetSignature() {
		String sResult = "";
		int nCount = 0;
		Signature[] sigs;
		PackageManager pm = mActivity.getPackageManager();
		String pkgname = mActivity.getPackageName(); 
		
		try {
			// mActivity must be non-null. If the package is not found, the error is only printed
			// and the method returns "".
			PackageInfo info = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
			if (info != null) {
				sigs = info.signatures;
				if (sigs != null) {
					nCount = sigs.length;
					mKeyCount = nCount;
					for (int i = 0; i < nCount; ++i) {
						String signStr = sigs[i].toCharsString();
						// Certificate strings are appended in array order with no separator.
						sResult += signStr;
					}
				} else {
					// Separates a missing signature array from a failed lookup, which returns "".
					sResult = "<<none>>";
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return sResult;
	}
	
	private byte[] HexStringToBytes(String hexstring) {
		byte[] bytes;
		// Returns an empty array for null, empty or odd-length input instead of throwing.
		if ((hexstring == null) || (hexstring.length() == 0) || (hexstring.length() % 2 == 1)) {
			bytes = new byte[0];
			return bytes;
		}
		
		int size = hexstring.length();
		int i2 = 0, tmp = 0;
		bytes = new byte[ size >> 1 ];
		// i2 is recomputed from i after each step, so byte k comes from characters 2k and 2k+1. It
		// is GetHexVal of the first shifted left four bits plus GetHexVal of the second, and the
		// cast keeps the low eight bits.
		for (int i = 0; i < size; i += 2, i2 = i >> 1) {
			tmp = ( GetHexVal(hexstring.codePointAt(i)) << 4)	+ GetHexVal(hexstring.codePointAt(i + 1));
			bytes[i2] = (byte) (tmp);
		}
		
		return bytes;
	}
	
	private String ToHexString( byte[] data ){
		char[] arHex = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		
		int pos = 0;
		int len = data.length;
		// Two lowercase digits per byte. Masking with 255 makes the byte unsigned, so (byte)-1
		// becomes "ff".
		char[] buff = new char[len << 1];
		
		for( int i = 0; i<len; ++i ){
			int uv = (data[i]&255);
			buff[pos++] = arHex[uv>>4];
			buff[pos++] = arHex[uv&0x0F];
		}
		return new String(buff, 0, buff.length);
	}

	
	public int GetKeys() {
		return mKeyCount;
	}
	
	/**
	 * These four methods pass the receiver, their arguments and the integers 11, 12, 13 and 10 to
	 * JniLib1493098060 and return its result.
	 */
	private int GetHexVal(int ch) { return JniLib1493098060.cI(this, ch, 11); }
	
	private String GetMosaicSignature(String alias, String signature) { return (String) JniLib1493098060.cL(this, alias, signature, 12); }
	
	private byte Rotate(byte c, int n){ return JniLib1493098060.cB(this, c, n, 13); }

	public String Test(String str, String dtsR) { return (String) JniLib1493098060.cL(this, str, dtsR, 10); };
	
}
