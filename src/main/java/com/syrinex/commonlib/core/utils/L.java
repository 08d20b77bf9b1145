/*
 * Writes debug, info and error messages to the Android log, each under the one tag commonlib.
 */
package com.syrinex.commonlib.core.utils;

import android.util.Log;

public class L {

    private static final String TAG = "commonlib";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
