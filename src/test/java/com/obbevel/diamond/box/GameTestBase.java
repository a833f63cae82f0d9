package com.obbevel.diamond.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.obbevel.common.ObbevelActivity;
import com.obbevel.common.ui.BoardCell;
import com.obbevel.common.ui.TileView;
import com.obbevel.diamond.box.figures.Figure;
import com.obbevel.diamond.box.figures.FigureView;
import com.obbevel.diamond.box.level.PlacedShape;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as a launcher would and reads what it shows.
 */
public abstract class GameTestBase {

    protected ActivityController<DiamondBox> controller;
    protected DiamondBox game;

    /** A fresh player: the store, the process-wide ads state and the rewarded ad are reset. */
    @Before
    public void clearStore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("diamondbox", 0).edit().clear().commit();
        ObbevelActivity.adsRemoved = false;
        MobileAds.getRewardedVideoAdInstance(RuntimeEnvironment.getApplication()).destroy(RuntimeEnvironment.getApplication());
    }

    /** A player who has completed this many levels. */
    protected static void storeLevel(int level) {
        RuntimeEnvironment.getApplication().getSharedPreferences("diamondbox", 0).edit().putInt("level", level).commit();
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

    /** Waits, at most 5 s, for work on other threads: sleeps and lets the main looper run. */
    protected static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        return done.getAsBoolean();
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

    /**
     * Drags piece k of the bar (down, move, up) so that its anchor lands on board cell (row, col).
     * The looper is not idled after the drop: the falling tiles of a completed level would carry
     * the clock past the result banner.
     */
    protected void dragPiece(int k, int row, int col) {
        float[] at = hoverPiece(k, row, col);
        touch(game.pieceViews.get(k), MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /**
     * Touches piece k and moves it so that its anchor is over board cell (row, col), inverting the
     * screen-to-cell mapping of DiamondBox.moveDragPreview; returns the touch point.
     */
    protected float[] hoverPiece(int k, int row, int col) {
        FigureView slot = game.pieceViews.get(k);
        Figure figure = game.level.getShapes().get(k);
        touch(slot, MotionEvent.ACTION_DOWN, 0, 0);
        idle(10);
        int maxCol = 0;
        for (com.obbevel.common.util.Point p : figure.getPointList()) {
            maxCol = Math.max(maxCol, p.getCol() + 1);
        }
        int xs = game.level.getColumnCount() - maxCol;
        int bx = (row + col) * game.cellWidth;
        int by = (row - col + xs) * game.cellHeight;
        float h = slot.getLeft() - game.dragPiece.getWidth() / 2 - game.cellSpan / 5;
        float x = bx - game.originX + game.boardOffsetX + game.offsetX;
        float y = by - game.originY + game.offsetY + game.headerHeight + game.boardOffsetY;
        float[] at = {x - h, y - game.headerHeight - game.boardAreaSize + game.dragPiece.getHeight() / 3 + game.cellHeight};
        touch(slot, MotionEvent.ACTION_MOVE, at[0], at[1]);
        return at;
    }

    /** Drags piece k to the position its placement in the level's solution gives. */
    protected void placeAsSolved(int k) {
        Figure figure = game.level.getShapes().get(k);
        for (PlacedShape placed : game.level.getPlacements()) {
            if (placed.getShape() == figure) {
                dragPiece(k, placed.getPosition().row, placed.getPosition().column);
                return;
            }
        }
        throw new AssertionError("piece " + k + " has no placement");
    }

    /**
     * Drags every piece to a placement of the same shape, each placement used once: solves a
     * decoded level, whose placements hold figures of their own.
     */
    protected void placeAllByShape() {
        List<PlacedShape> free = new ArrayList<PlacedShape>(game.level.getPlacements());
        for (int k = 0; k < game.level.getShapes().size(); k++) {
            for (PlacedShape placed : free) {
                if (placed.getShape().sameShape(game.level.getShapes().get(k))) {
                    free.remove(placed);
                    dragPiece(k, placed.getPosition().row, placed.getPosition().column);
                    break;
                }
            }
        }
    }

    /** Taps the menu button; returns the titles of the options menu it opens. */
    protected List<String> openMenu() {
        game.menuButton.performClick();
        idle(10);
        Menu menu = shadowOf(game).getOptionsMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The text of the latest banner over the game (the result of a level). */
    protected String bannerText() {
        ViewGroup content = game.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : "";
    }

    /** Taps board cell (row, col). */
    protected void tapCell(int row, int col) {
        for (int i = 0; i < game.boardLayout.getChildCount(); i++) {
            View v = game.boardLayout.getChildAt(i);
            if (v instanceof BoardCell && ((BoardCell) v).getRow() == row && ((BoardCell) v).getCol() == col) {
                touch(v, MotionEvent.ACTION_DOWN, 1, 1);
                idle(10);
                return;
            }
        }
        throw new AssertionError("no cell " + row + "," + col);
    }

    protected static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
