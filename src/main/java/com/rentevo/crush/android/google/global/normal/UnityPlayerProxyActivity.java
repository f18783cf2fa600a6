/*
 * Activity whose onCreate passes this and the saved state to the native cV with the int 42, with
 * no Java logic of its own.
 */
package com.rentevo.crush.android.google.global.normal;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity {

    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {    	
    	JniLib1493098060.cV(this, savedInstanceState, 42);
    }
}
