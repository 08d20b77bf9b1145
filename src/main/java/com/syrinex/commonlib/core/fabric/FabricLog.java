package com.syrinex.commonlib.core.fabric;

import android.util.Log;

import com.syrinex.commonlib.core.utils.L;

/**
 * Writes exceptions to the log; the crash-report service that it is named for is not part of this library.
 */
public class FabricLog {

    public static void logException(Throwable throwable) {
        L.e(Log.getStackTraceString(throwable));
    }
}
