package com.obbevel.common;

import android.app.Activity;

import com.obbevel.common.prefs.PreferenceStore;

public abstract class ObbevelBaseActivity extends Activity {

    /**
     * The game's stored state; the game sets it in its onCreate.
     */
    public PreferenceStore prefs;
}
