/*
 * Stand-in for the code protector's native library libdexjni1493098060, which carries the bodies
 * of JniLib1493098060's natives and is not in the project. A Robolectric shadow (registered in
 * robolectric.properties): for each call code of the app shell it makes the framework super call
 * that the calling method's comment says the native side owes, and the boolean ones return the
 * super result. Every other native call (scbridge 0-15, doProcessScheme 41) gets the type's
 * default from Robolectric, which also skips the class's System.loadLibrary. It decodes nothing.
 */
package com.rentevo.crush.android.google.global.normal;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Not instrumented, although robolectric.properties instruments the app package it sits in. */
@DoNotInstrument
@Implements(JniLib1493098060.class)
public class ShadowJniLib1493098060 {

    /** The overridden method behind codes 16 to 42, by code - 16; null: no super call owed. */
    private static final String[] SUPER_CALLS = {
        "attachBaseContext",
        "dispatchKeyEvent", "onConfigurationChanged", "onCreate", "onDestroy", "onGenericMotionEvent",
        "onKeyDown", "onKeyUp", "onPause", "onResume", "onTouchEvent", "onWindowFocusChanged",
        "dispatchKeyEvent", "onConfigurationChanged", "onCreate", "onDestroy", "onGenericMotionEvent",
        "onKeyDown", "onKeyUp", "onNewIntent", "onPause", "onRequestPermissionsResult", "onResume",
        "onTouchEvent", "onWindowFocusChanged",
        null,
        "onCreate",
    };

    @Implementation
    protected static void cV(Object... obj) {
        superCall(obj);
    }

    @Implementation
    protected static boolean cZ(Object... obj) {
        Object result = superCall(obj);
        return result instanceof Boolean && (Boolean) result;
    }

    /** The class whose method passes the code. */
    private static Class<?> caller(int code) {
        if (code == 16) {
            return CrushApplication.class;
        }
        if (code <= 27) {
            return UnityPlayerActivity.class;
        }
        return code <= 41 ? UnityPlayerNativeActivity.class : UnityPlayerProxyActivity.class;
    }

    /**
     * obj is (receiver, the method's arguments, code). Calls the caller's super method on the
     * receiver, as super.name(args) in the caller would; null when the code owes none.
     */
    private static Object superCall(Object[] obj) {
        int code = (Integer) obj[obj.length - 1];
        String name = code >= 16 && code <= 42 ? SUPER_CALLS[code - 16] : null;
        if (name == null) {
            return null;
        }
        Class<?> caller = caller(code);
        try {
            Method m = null;
            for (Method declared : caller.getDeclaredMethods()) {
                if (declared.getName().equals(name)) {
                    m = declared;
                }
            }
            MethodHandle handle = MethodHandles.privateLookupIn(caller, MethodHandles.lookup())
                    .findSpecial(caller.getSuperclass(), name,
                            MethodType.methodType(m.getReturnType(), m.getParameterTypes()), caller);
            return handle.invokeWithArguments(Arrays.asList(obj).subList(0, obj.length - 1));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
