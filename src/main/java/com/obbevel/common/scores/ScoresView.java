/*
 * Lays out one TextView row per map entry in a vertical list inside a ScrollView, numbered in the
 * map's iteration order.
 */
package com.obbevel.common.scores;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

/**
 * A game's top scores, one row a score, best first.
 */
public class ScoresView extends ScrollView {

    public ScoresView(Context context, String game, String tag, Map<String, Integer> scores, String desc) {
        super(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Places count from 1 in iteration order, so a LinkedHashMap from getScores lists the best
        // score first.
        int place = 1;
        for (Map.Entry<String, Integer> score : scores.entrySet()) {
            TextView row = new TextView(context);
            row.setTextSize(20);
            row.setPadding(24, 12, 24, 12);
            // With desc "pts", the first entry Ann at 5 reads "1. Ann  pts 5".
            row.setText(place++ + ". " + score.getKey() + "  " + desc + " " + score.getValue());
            rows.addView(row);
        }
        addView(rows);
    }
}
