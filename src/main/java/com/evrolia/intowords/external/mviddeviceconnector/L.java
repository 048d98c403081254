/*
 * Writes debug and error messages to the Android log under the tag "DeviceSecurity"; ALWAYS is a
 * true constant, so every call logs.
 */
package com.evrolia.intowords.external.mviddeviceconnector;

import android.util.Log;

/**
 * Class intended for logging the library messages to the android console.
 * 
 */
class L {
	private static final boolean ALWAYS = true;
	private static final boolean SHUT_UP = false;
   
	/**
	 * Placeholders in msg must match args, or String.format throws.
	 */
	public static void d(String msg, Object ... args ){
		if(ALWAYS){
			Log.d("DeviceSecurity", String.format(msg,args));
		}
	}

	public static void d(Object msg){
		if(ALWAYS){
			Log.d("DeviceSecurity", String.valueOf(msg));
		}
	}
	
	public static void e(Object error){
		if(ALWAYS){
			Log.e("DeviceSecurity", String.valueOf(error));
		}
	}
}
