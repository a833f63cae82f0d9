/*
 * Plays the game under Robolectric through GameTestBase's touch helpers, then checks the board,
 * the piece bar, sounds, music, banners and stored progress. Each test starts a fresh activity on
 * a store cleared by GameTestBase. A new player's level one has eight free cells and two pieces of
 * four cells each, so 8 free cells falling to 4 and 2 pieces falling to 1 mean one piece was
 * placed. Results and level changes show up only after the main looper is idled: idle(2700) passes
 * the result banner, idle(1600) passes a failure.
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obbevel.common.sound.SoundProbe;
import com.obbevel.common.ui.GhostTileView;
import com.obbevel.common.ui.TileView;
import com.obbevel.diamond.box.level.LevelCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameTestBase {

    /**
     * Gives every media source a 60000 ms duration and no preparation delay, so the shadow player
     * can prepare and play the game's music, which musicPlaying reads.
     */
    @Before
    public void playableMusic() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void dragHighlightsFreeCellsAndPlacesThePiece() {
        start();
        // With piece 0's anchor over (0,0), the preview puts an image on cell (2,0), one of the
        // cells the piece would fill.
        float[] at = hoverPiece(0, 0, 0);
        TileView highlighted = (TileView) cellAt(2, 0);
        assertNotNull(highlighted.getImage());
        // Drops at the hover point, so the piece lands where it was previewed: its cells turn into
        // ghost tiles and four of the eight stay free.
        touch(game.pieceViews.get(0), android.view.MotionEvent.ACTION_UP, at[0], at[1]);
        assertTrue(cellAt(2, 0) instanceof GhostTileView);
        assertEquals(4, freeCells());
        assertEquals(1, piecesInBar());
        assertTrue(SoundProbe.wasPlayed(R.raw.blow));
    }

    @Test
    public void dropWhereThePieceDoesNotFitReturnsIt() {
        start();
        // Piece 0 does not fit with its anchor on (1,1), so all eight cells stay free and both
        // pieces go back to the bar.
        dragPiece(0, 1, 1);
        assertEquals(8, freeCells());
        assertEquals(2, piecesInBar());
    }

    @Test
    public void tapOnFilledCellTakesThePieceBack() {
        start();
        // The solution's place for piece 0 covers cell (1,0); tapping that filled cell returns the
        // piece and turns the cell back into a free TileView.
        placeAsSolved(0);
        tapCell(1, 0);
        assertEquals(8, freeCells());
        assertEquals(2, piecesInBar());
        assertTrue(cellAt(1, 0) instanceof TileView);
    }

    @Test
    public void fillingLevelOneCompletesItAndStartsLevelTwo() {
        start();
        assertTrue(SoundProbe.musicPlaying());
        // dragPiece does not idle after a drop, so the banner is still up for the checks that
        // follow.
        placeAsSolved(0);
        placeAsSolved(1);
        assertFalse(SoundProbe.musicPlaying());
        assertTrue(SoundProbe.wasPlayed(R.raw.level_ok));
        assertTrue(bannerText().contains("Stage 1 complete!"));
        assertTrue(bannerText().contains("+1 point"));
        // After the banner, level 1 is stored and level two shows: stage 2, score 1, three pieces
        // on a 3-row, 4-column grid.
        idle(2700);
        assertEquals(1, game.prefs.getLevel());
        assertEquals("2", stageText());
        assertEquals("1", scoreText());
        assertEquals(3, piecesInBar());
        assertEquals(3, game.level.getRowCount());
        assertEquals(4, game.level.getColumnCount());
    }

    @Test
    public void boardWithNoRoomLeftFailsAndTakesTheLastPieceBack() {
        start();
        // Piece 1 on (0,0) leaves four cells where piece 0 cannot fit, so the level fails; after
        // idle(1600) piece 1 comes back and the stored level stays 0.
        dragPiece(1, 0, 0);
        assertEquals(4, freeCells());
        assertTrue(SoundProbe.wasPlayed(R.raw.level_bad));
        assertTrue(bannerText().contains(game.getString(R.string.level_failure)));
        idle(1600);
        assertEquals(8, freeCells());
        assertEquals(2, piecesInBar());
        assertEquals(0, game.prefs.getLevel());
    }

    @Test
    public void generatedLevelsArePlayable() {
        for (int stored : new int[]{2, 12, 60, 300}) {
            // @Before runs once per test method, so the store is reset here for each stored level.
            // For example, stored 12 shows stage 13 and stores 13 once every piece is placed.
            clearStore();
            storeLevel(stored);
            start();
            assertEquals(String.valueOf(stored + 1), stageText());
            for (int k = 0; k < game.level.getShapes().size(); k++) {
                placeAsSolved(k);
            }
            assertEquals(0, freeCells());
            idle(2700);
            assertEquals(stored + 1, game.prefs.getLevel());
        }
    }

    @Test
    public void levelInPlayIsShownAgainAfterARestart() {
        storeLevel(4);
        start();
        String shown = LevelCodec.encodeLevel(game.level);
        // The destroyed activity is replaced by a new one; the level it shows must encode to the
        // same text rather than being generated anew.
        controller.pause().stop().destroy();
        start();
        assertEquals(shown, LevelCodec.encodeLevel(game.level));
    }

    /**
     * Finds the board view for (row, col); its class, TileView or GhostTileView, tells whether the
     * cell is free or filled. It throws when no child has those coordinates.
     */
    private View cellAt(int row, int col) {
        for (int i = 0; i < game.boardLayout.getChildCount(); i++) {
            View v = game.boardLayout.getChildAt(i);
            if (v instanceof com.obbevel.common.ui.BoardCell && ((com.obbevel.common.ui.BoardCell) v).getRow() == row
                    && ((com.obbevel.common.ui.BoardCell) v).getCol() == col) {
                return v;
            }
        }
        throw new AssertionError("no cell " + row + "," + col);
    }
}
