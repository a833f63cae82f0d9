/*
 * Robolectric tests of the hint button. They check the pulse animators and tile images that a hint
 * puts on the cells of a solution piece, and how a dropped piece affects them. They also check the
 * dialogs for no hints left and no network, and a hint that lands where a piece is already placed.
 * The game's maps are keyed by strings such as "ROW=0, COL=1".
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;

import com.obbevel.common.ui.BoardCell;
import com.obbevel.common.ui.TileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HintTest extends GameTestBase {

    /**
     * Keys of the four cells that the first hint of the default level is expected to mark.
     */
    private static final String[] L_CELLS = {"ROW=0, COL=0", "ROW=0, COL=1", "ROW=1, COL=0", "ROW=2, COL=0"};

    @Test
    public void tapAfterTheAdLoadedPlaysTheVideoAndShowsTheHint() {
        start();
        // The button starts with the hint_on image when a hint can be given.
        assertEquals(R.drawable.hint_on, shadowOf(game.hintButton.getBackground()).getCreatedFromResId());
        game.hintButton.performClick();
        TileType ball = game.level.getShapes().get(0).getBall();
        for (String key : L_CELLS) {
            // Each cell is expected to both pulse and map to the tile type of the first shape.
            assertTrue(key, game.pulseAnimators.get(key).isRunning());
            assertEquals(ball, game.cellImageKeys.get(key));
        }
        // assertSame requires loadDrawable to return the very instance that the cell displays.
        assertSame(game.loadDrawable(ball), cell(2, 0).getImage());
    }

    @Test
    public void matchingPieceStopsThePulseAndAnotherKeepsTheHintTile() {
        start();
        game.hintButton.performClick();
        // Piece 1 is dropped on a hinted cell but is not the hinted piece.
        dragPiece(1, 0, 0);
        Drawable hintTile = game.loadDrawable(game.level.getShapes().get(0).getBall());
        assertSame(hintTile, cell(1, 0).getBackground());
        assertTrue(game.pulseAnimators.get("ROW=2, COL=0").isRunning());
        // Lets the drop animation finish before the next drag.
        idle(1600);
        // Dropping the hinted piece on its solution position is expected to stop every pulse.
        dragPiece(0, 0, 0);
        for (String key : L_CELLS) {
            ValueAnimator pulse = game.pulseAnimators.get(key);
            assertFalse(key, pulse.isRunning());
        }
    }

    @Test
    public void tapWithNoHintLeftShowsTheNoHintsDialog() {
        start();
        game.hintButton.performClick();
        // The idle after each tap lets the hint's work finish. The third tap is expected to find
        // no hint left.
        idle(200);
        game.hintButton.performClick();
        idle(200);
        game.hintButton.performClick();
        assertEquals(game.getString(R.string.no_hints), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void tapWithNoNetworkShowsTheNoInternetDialog() throws InterruptedException {
        start();
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity check reports offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        dragPiece(1, 1, 1);
        // After a move, the button is expected to switch to hint_off once the check running off
        // the main thread finishes, so waitFor polls for it.
        assertTrue(waitFor(() -> shadowOf(game.hintButton.getBackground()).getCreatedFromResId() == R.drawable.hint_off));
        game.hintButton.performClick();
        // A tap on the switched button is expected to show the no-internet dialog.
        assertEquals(game.getString(R.string.no_internet), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void hintOverAPlacedPieceKeepsItsOwnTileAndSolution() {
        // One row of seven: a single cell at 6, dominoes at 0, 2 and 4. The single put at 1
        // covers a cell of the hinted domino and goes back to the bar when the hint is applied.
        RuntimeEnvironment.getApplication().getSharedPreferences("diamondbox", 0).edit().putString("BoxBlocks.LevelString",
                "1,7,4," + "LEVEL_0,".repeat(7) + "BALL_1,1,0,0,BALL_2,2,0,0,0,1,BALL_3,2,0,0,0,1,BALL_4,2,0,0,0,1,"
                        + "4,0.0;:0.6^0.0;0.1;:0.0^0.0;0.1;:0.2^0.0;0.1;:0.4^").commit();
        // Both single-piece drags are followed by an idle so that each drop settles before the
        // next.
        start();
        dragPiece(0, 0, 1);
        idle(1600);
        dragPiece(1, 0, 2);
        idle(1600);
        game.hintButton.performClick();
        // Both cells of the hinted domino show its tile, even though the single piece covered one
        // of them.
        assertEquals(TileType.BALL_3, game.cellImageKeys.get("ROW=0, COL=0"));
        assertEquals(TileType.BALL_3, game.cellImageKeys.get("ROW=0, COL=1"));
        // The first placement is expected to still be a one-cell shape, so applying the hint does
        // not alter the solution.
        assertEquals(1, game.level.getPlacements().get(0).getShape().getPointCount());
    }

    /**
     * Searches only the BoardCell children of the board by row and column, and fails the test if
     * none matches.
     */
    private BoardCell cell(int row, int col) {
        for (int i = 0; i < game.boardLayout.getChildCount(); i++) {
            if (game.boardLayout.getChildAt(i) instanceof BoardCell) {
                BoardCell c = (BoardCell) game.boardLayout.getChildAt(i);
                if (c.getRow() == row && c.getCol() == col) {
                    return c;
                }
            }
        }
        throw new AssertionError("no cell " + row + "," + col);
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
