/*
 * Game analytics that only write to the Android log. Callers take the shared instance from
 * getInstance, and init should run first so each line carries the app's package name. Both track
 * overloads funnel into trackEvent, which formats category, action, label and value into one log
 * line tagged TAG.
 */
package com.obbevel.common.tracking;

import android.content.Context;
import android.util.Log;

/**
 * Game analytics, written to the Android log.
 */
public class Tracker {

    public enum ActionResult {RECORD, INFO, ACCEPT, REJECT}

    public enum FeatureType {FEATURE}

    public enum ReferAction {REFER, RATE}

    /**
     * Package-private so the other logging classes in this package write under the same tag.
     */
    static final String TAG = "Tracker";

    private static final Tracker instance = new Tracker();

    private static String packageName = "";

    public static Tracker getInstance() {
        return instance;
    }

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public void trackEvent(String category, String action, Object label, long value) {
        // The label is an Object, so string concatenation uses its toString, and a null label is
        // written as the text null.
        Log.i(TAG, packageName + " event " + category + "/" + action + "/" + label + "=" + value);
    }

    public void track(String category, String action, String label, long value) {
        trackEvent(category, action, label, value);
    }

    public void track(FeatureType feature, ReferAction action, ActionResult result, long value) {
        // Each enum is written by its constant name, so the line reads, for example,
        // FEATURE/RATE/ACCEPT=1.
        trackEvent(feature.name(), action.name(), result.name(), value);
    }
}
