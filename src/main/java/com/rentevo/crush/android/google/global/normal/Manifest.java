/*
 * Holds the C2D_MESSAGE permission name, built from the package name plus the suffix
 * ".C2D_MESSAGE".
 */
package com.rentevo.crush.android.google.global.normal;

public final class Manifest 
{ 
    public static final class permission  
    {
    	public static final String C2D_MESSAGE = "com.rentevo.crush.android.google.global.normal.permission"+".C2D_MESSAGE";
    } 
}
