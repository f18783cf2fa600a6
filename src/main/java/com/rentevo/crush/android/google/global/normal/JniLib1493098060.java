/*
 * Loads a native library when the class initializes, declares native entry points that take a
 * varargs Object array, and provides Invoke helpers that call a reflected Method and unbox its
 * result to the named type. The static initializer first tries System.loadLibrary. If that throws
 * UnsatisfiedLinkError, it fetches the current Application through ActivityThread reflection and
 * calls tryLoadLibraryUsingWorkaround, which loads a copy kept in the app's private "lib"
 * directory. When that copy is missing or fails to load, unpackLibrariesOnce extracts it from the
 * APK zip, using the first entry that matches a supported ABI. unpackLibrariesOnce declines to run
 * while the static flag sLibrariesWereUnpacked is set.
 */
package com.rentevo.crush.android.google.global.normal;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JniLib1493098060 extends Application
{ 
    private static final String TAG = "LibraryLoaderHelper";  
      
    public static String PKGNAME = "com.rentevo.crush.android.google.global.normal" ;
  
    /**
     * Serves both as the name passed to getDir for the private extraction directory and as the
     * top-level folder of native libraries inside the APK zip.
     */
    private static final String LIB_DIR = "lib";   
     static{  
        try {  
            // Searches the app's standard native library path; if the library is not found there,
            // the catch below falls back to extracting it from the APK.
            System.loadLibrary("dexjni1493098060");  
        } catch (UnsatisfiedLinkError e) {  
        	
        	try {
        		// A static initializer has no Context, so one is taken from ActivityThread's
        		// current Application.
        		Application sApplication = getApplicationUsingReflection();
				// The boolean result is ignored and exceptions are only printed, so class
				// initialization completes even when no library was loaded.
				tryLoadLibraryUsingWorkaround(sApplication.getApplicationContext(),"dexjni1493098060");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }         
       sLibrariesWereUnpacked = false;       
    }  
      
       
    private static boolean sLibrariesWereUnpacked; 
    public native static void a(Class cls, int code);
    /**
     * The activities call these c-prefixed methods with their receiver, the callback's arguments
     * boxed into the array, and a trailing int.
     */
    public native static boolean cZ(Object... obj); 
    public native static byte cB(Object... obj); 
    public native static char cC(Object... obj); 
    public native static double cD(Object... obj); 
    public native static float cF(Object... obj); 
    public native static int cI(Object... obj); 
    public native static long cJ(Object... obj); 
    public native static Object cL(Object... obj); 
    public native static short cS(Object... obj); 
    public native static void cV(Object... obj); 
    
    /**
     * Expects obj[0] as the receiver (null for a static method), obj[1] as a Method and the rest
     * as call arguments. For example, {target, m, 5, "x"} copies 5 and "x" into a two-element args
     * array. An array shorter than two throws ArrayIndexOutOfBoundsException, and a null result
     * throws NullPointerException on unboxing.
     */
    public static boolean InvokeBoolean(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Boolean) inMethod.invoke(objInstance, args);
    }
    /**
     * Same layout as InvokeBoolean; the cast throws ClassCastException if the method returns a
     * different boxed type, because no widening or narrowing is done.
     */
    public static byte InvokeByte(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Byte) inMethod.invoke(objInstance, args);
    }
    public static char InvokeChar(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Character) inMethod.invoke(objInstance, args);
    }
    public static double InvokeDouble(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Double) inMethod.invoke(objInstance, args);
    }
    public static float InvokeFloat(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Float) inMethod.invoke(objInstance, args);
    }
    public static int InvokeInt(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Integer) inMethod.invoke(objInstance, args);
    }
    public static long InvokeLong(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Long) inMethod.invoke(objInstance, args);
    }
    /**
     * Returns the raw result without casting, so a void method yields null.
     */
    public static Object InvokeObject(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return inMethod.invoke(objInstance, args);
    }
    public static short InvokeShort(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	return (Short) inMethod.invoke(objInstance, args);
    }
    /**
     * Same argument layout; any return value is discarded.
     */
    public static void InvokeVoid(Object... obj) throws Exception{
    	Object objInstance = obj[0];
    	Method inMethod = (Method) obj[1];
    	Object[] args = new Object[obj.length - 2];
    	for( int i = 0 ; i < obj.length - 2 ; i++ ){
    		args[i] = obj[i+2];
    	}
    	inMethod.invoke(objInstance, args);
    }
    
    public static void b() {  
    }
    
    public static Application getApplicationUsingReflection() throws Exception {  
        // The class is looked up by name and currentApplication is a static method, hence the null
        // receiver.
        return (Application) Class.forName("android.app.ActivityThread")  
                .getMethod("currentApplication").invoke(null, (Object[]) null);  
    }
      
    public static File getWorkaroundLibDir(Context context) {    	
    	// getDir creates the directory if it does not exist; the directory is private to the app.
    	return context.getDir(LIB_DIR, MODE_PRIVATE);    
    }
    
	private static File getWorkaroundLibFile(Context context, String name) {
		// mapLibraryName adds the platform prefix and suffix; for example, "foo" becomes
		// "libfoo.so" on Android.
		String libName = System.mapLibraryName(name);
        return new File(getWorkaroundLibDir(context), libName);  
    }
	
	/**
	 * Reuses a library left by an earlier run; one that fails to load is extracted afresh, at most
	 * once per process. Returns false instead of throwing when the load fails.
	 */
	static boolean tryLoadLibraryUsingWorkaround(Context context, String name) {
		// Only checked when assertions are enabled.
		assert context != null;
		
    	boolean loaded = false; 
    	File libFile = getWorkaroundLibFile(context, name);
    	// A file left by an earlier run is tried first; only a missing file triggers extraction
    	// here.
    	if (libFile.exists() || unpackLibrariesOnce(context, name)) {  
            try {  
                System.load(libFile.getAbsolutePath());  
                loaded = true;  
            } catch (UnsatisfiedLinkError e2) {  
            	// A file that exists but fails to load is re-extracted and the load retried. The
            	// recursion stops because unpackLibrariesOnce has set its flag, so a second call
            	// returns false.
            	if (unpackLibrariesOnce(context, name)) {
            		return tryLoadLibraryUsingWorkaround(context, name);
            	}
            }  
        }  
    	return loaded;  
	}

    private static String getJniNameInApk(String name)  
    {  
        String abi = Build.CPU_ABI;  
        String libName = System.mapLibraryName(name);  
        return LIB_DIR + '/' + abi + '/' + libName;  
    }  
      
    /**
     * Returns ABIs in device preference order. Before Lollipop only CPU_ABI is available, so
     * 32-bit ARM devices search both armeabi flavours, with armeabi first.
     */
    private static String[] getSupportAbis()  
    {  
        String[] supportAbis = null;  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  
            && Build.SUPPORTED_ABIS.length > 0)  
        {  
            supportAbis = Build.SUPPORTED_ABIS;  
        }  
        else if (Build.CPU_ABI.equals("armeabi") || Build.CPU_ABI.equals("armeabi-v7a"))   
        {  
            supportAbis = new String[] {"armeabi", "armeabi-v7a"};  
        }  
        else {  
            supportAbis = new String[] {Build.CPU_ABI};  
        }  
        return supportAbis;  
    }
      

    /**
     * Deletes only direct children and then the directory itself; a non-empty subdirectory makes
     * both deletes fail, which is logged rather than thrown.
     */
    private static void deleteDirectorySync(File file) {  
    	try {  
      	    File files[] = file.listFiles();  
      	    if (files != null) {  
      	    	for (File f : files) {  
      	    		if (!f.delete()) {  
      	    			Log.e(TAG, "Failed to remove " + f.getAbsolutePath());  
      	    		}  
      	    	}  
            }  
            
      	    if (!file.delete()) {  
      	    	Log.w(TAG, "Failed to remove " + file.getAbsolutePath());  
      	    }  
        } catch (Exception e) {  
        	Log.e(TAG, "Failed to remove old libs, ", e);  
        }				
    }  
      
    /**
     * Tries each supported ABI in order and returns the first matching entry, or null if none
     * matches. For example, with ABIs {arm64-v8a, armeabi-v7a} and only lib/armeabi-v7a/libfoo.so
     * present, the second lookup returns that entry.
     */
    private static ZipEntry getZipEntry(ZipFile zipFile, String name)    {  
        String[] supportAbis = getSupportAbis();  
        ZipEntry zipEntry = null;  
        for (String abi : supportAbis) {  

            // File.separatorChar is '/' on Android, which matches the separator in zip entry
            // names.
            String libName = LIB_DIR + File.separatorChar + abi    + File.separatorChar + System.mapLibraryName(name);  
            zipEntry = zipFile.getEntry(libName);  
            if (zipEntry != null) {  
                break;  
            }
        }  
        return zipEntry;  
    }  
      
     /**
      * Returns true only after the library has been fully copied. A missing entry or an
      * IOException deletes the directory and returns false.
      */
     private static boolean unpackLibrariesOnce(Context context, String name) {  
         if (sLibrariesWereUnpacked) {  
             return false;  
         }  
      
         // The flag is set before any work, so a failed extraction still blocks a later attempt.
         sLibrariesWereUnpacked = true;  
         File libDir = getWorkaroundLibDir(context);  
         // Removes earlier copies, including the directory itself; getWorkaroundLibFile recreates
         // the directory when it calls getDir again.
         deleteDirectorySync(libDir);  
         try {  
             ApplicationInfo info = context.getApplicationInfo();  
             // sourceDir is the path of the installed base APK, opened as a zip.
             ZipFile zipFile = new ZipFile(new File(info.sourceDir), ZipFile.OPEN_READ);  
             // The do/while(false) lets the missing-entry case break out to the shared cleanup at
             // the end of the method.
             do  
             {  
                 ZipEntry zipEntry = getZipEntry(zipFile, name);  
                 if (zipEntry == null) {  
                     Log.e(TAG, info.sourceDir + " doesn't have file "     + System.mapLibraryName(name));  
                     zipFile.close();  
                     break;
                     }  
      
                 File outFile = getWorkaroundLibFile(context, name);  
                 Log.i(TAG,"Extracting native libraries into "    + outFile.getAbsolutePath());  
      
                 assert !outFile.exists();
      
                 try {  
                 // createNewFile returns false if the file already exists; throwing here routes
                 // that case to the catch below, which deletes the file.
                 if (!outFile.createNewFile()) {  
                     throw new IOException();  
                 }  
      
                 InputStream fileStream = null;  
                 FileOutputStream outStream = null;  
                 try {  
                    fileStream = zipFile.getInputStream(zipEntry);  
                    outStream = new FileOutputStream(outFile);  
                    // Copies in 16 KiB chunks until read returns -1 at end of stream.
                    final byte[] buf = new byte[16 * 1024];  
                    for (;;)  {  
                        final int got = fileStream.read(buf);  
                         if (got <= 0) {  
                      
                     break;
                                 }  
                        outStream.write(buf, 0, got);  
                        }  
      
                     } finally {  
                     // The nested finally closes the output stream even if closing the input
                     // stream throws.
                     try {  
                         if (fileStream != null)    
                         fileStream.close();  
                      } finally {  
                            if (outStream != null) {  
                           outStream.close();  
                      }  
                     }  
                 }
       
                 // Readable and executable by all users (ownerOnly is false); writable only by the
                 // owner.
                 outFile.setReadable(true, false);  
                 outFile.setExecutable(true, false);  
                 outFile.setWritable(true);  
                 } catch (IOException e) {  
                     // Drop the partly written library before reporting the failure
                     if (outFile.exists() && !outFile.delete()) {  
                         Log.e(TAG, "Failed to delete " + outFile.getAbsolutePath());  
                     }  
                     zipFile.close();  
                     // The exception is rethrown to the outer catch, which logs it and deletes the
                     // directory.
                     throw e;  
                 }  
                 zipFile.close();  
                 return true;  
             } while (false);  
        } catch (IOException e) {  
             Log.e(TAG, "Failed to unpack native libraries", e);  
        }  
         // Reached after a missing entry or an IOException.
         deleteDirectorySync(libDir);  
         return false;  
     }
}
