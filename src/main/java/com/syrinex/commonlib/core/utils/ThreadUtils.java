/*
 * Tells whether the caller runs on the main looper, and queues a task on that looper, always
 * posting rather than running it inline.
 */
package com.syrinex.commonlib.core.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void executeInMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
