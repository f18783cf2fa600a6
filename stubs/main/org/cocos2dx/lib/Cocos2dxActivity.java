/*
 * Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (the engine is not in the
 * project). A plain Activity: C2SModuleCocos2dxActivity only needs the framework's lifecycle.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Adds nothing to Activity, unlike the Cocos2d-x class, whose onCreate builds its GL view.
 */
public class Cocos2dxActivity extends Activity {
}
