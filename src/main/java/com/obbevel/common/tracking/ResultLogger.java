package com.obbevel.common.tracking;

import android.util.Log;

/**
 * Logs the result of a push or prompt.
 */
public class ResultLogger {

    public static void log(Tracker.ActionResult result) {
        Log.i(Tracker.TAG, "result " + result.name());
    }
}
