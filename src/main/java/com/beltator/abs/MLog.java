/*
 * Sends each message to the Android debug log under the tag ABS; a null message prints as null.
 */
package com.beltator.abs;

import android.util.Log;

/**
 * The app's logger.
 */
public class MLog {
	public static void log(String msg) {
		Log.d("ABS", String.valueOf(msg));
	}
}
