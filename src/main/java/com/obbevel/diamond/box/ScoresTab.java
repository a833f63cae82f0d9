/*
 * Shows a full-screen scores screen with one tab. onCreate registers this activity as that tab's
 * content factory, so the tab host calls createTabContent with the tag "total" to build the scores
 * view.
 */
package com.obbevel.diamond.box;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.common.scores.ScoresView;

public class ScoresTab extends TabActivity implements TabHost.TabContentFactory {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // display in fullscreen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final TabHost tabHost = getTabHost();

        String totalRes = getResources().getString(R.string.top_ten);
        tabHost.addTab(tabHost.newTabSpec("total").setIndicator(totalRes)
                .setContent(this));
        int scoresTabHeight = 60;

        // bigger horiz tabs
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = scoresTabHeight;
    }

    @Override
    public View createTabContent(String tag) {
        // Each call opens a new store, and the same name keys both the store and the scores view.
        PreferenceStore preferenceStore = new PreferenceStore(this, "diamondbox");

        return new ScoresView(this, "diamondbox", tag,
                preferenceStore.getScores(),
                getResources().getString(R.string.level_desc));
    }
}
