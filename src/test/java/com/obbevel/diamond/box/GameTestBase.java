package com.obbevel.diamond.box;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.common.ui.TileView;
import com.obbevel.diamond.box.figures.FigureView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as a launcher would and reads what it shows.
 */
public abstract class GameTestBase {

    protected ActivityController<DiamondBox> controller;
    protected DiamondBox game;

    @Before
    public void clearStore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("diamondbox", 0).edit().clear().commit();
    }

    protected DiamondBox start(Intent intent) {
        controller = Robolectric.buildActivity(DiamondBox.class, intent).setup();
        game = controller.get();
        idle(1600);
        return game;
    }

    protected DiamondBox start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), DiamondBox.class));
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Texts of the top bar: stage label, stage, score label, score. */
    protected List<String> topBarTexts() {
        List<String> texts = new ArrayList<String>();
        collectTexts(game.mainLayout.getChildAt(0), texts);
        return texts;
    }

    protected String stageText() {
        return topBarTexts().get(1);
    }

    protected String scoreText() {
        return topBarTexts().get(3);
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    protected int piecesInBar() {
        int n = 0;
        for (FigureView v : game.pieceViews) {
            if (v.getVisibility() == View.VISIBLE) {
                n++;
            }
        }
        return n;
    }

    protected int freeCells() {
        int n = 0;
        for (int i = 0; i < game.boardLayout.getChildCount(); i++) {
            if (game.boardLayout.getChildAt(i) instanceof TileView) {
                n++;
            }
        }
        return n;
    }
}
