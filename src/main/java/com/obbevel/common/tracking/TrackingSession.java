package com.obbevel.common.tracking;

import android.util.Log;

import com.obbevel.common.prefs.PreferenceStore;

/**
 * Logs where a tracked session starts and stops, with the player's level.
 */
public class TrackingSession {

    public static void start(PreferenceStore prefs) {
        Log.i(Tracker.TAG, "session start, level " + prefs.getLevel());
    }

    public static void stop(PreferenceStore prefs) {
        Log.i(Tracker.TAG, "session stop, level " + prefs.getLevel());
    }
}
