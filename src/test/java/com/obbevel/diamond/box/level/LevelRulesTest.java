/*
 * Tests the level rules without the game screen: LevelCodec's text form and what it rejects,
 * Figure parsing and RandomFigure's bounds, LevelCache.isPlayable, and how Difficulty follows
 * stored results. Before each test, DataProvider is set up with a fresh PreferenceStore named
 * "rules". The difficulty test writes stored level and results into that store and then reads
 * Difficulty's answers.
 */
package com.obbevel.diamond.box.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.common.ui.TileType;
import com.obbevel.common.util.Point;
import com.obbevel.diamond.box.data.DataProvider;
import com.obbevel.diamond.box.figures.Figure;
import com.obbevel.diamond.box.figures.RandomFigure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

    private PreferenceStore store;

    @Before
    public void freshStore() {
        store = new PreferenceStore(RuntimeEnvironment.getApplication(), "rules");
        DataProvider.initInstance(store, RuntimeEnvironment.getApplication());
    }

    @Test
    public void codecRoundTripKeepsGridPiecesAndPlacements() {
        // Encoding level two, decoding it and encoding again gives the same text, and its three
        // placements survive.
        String encoded = LevelCodec.encodeLevel(LevelCodec.createLevelTwo());
        LevelData decoded = LevelCodec.decodeLevel(encoded);
        assertEquals(encoded, LevelCodec.encodeLevel(decoded));
        assertEquals(3, decoded.getPlacements().size());
    }

    @Test
    public void codecRejectsBadInput() {
        // Each input must decode to null: plain text, a negative first field, level one with its
        // first SHADOW replaced by LEVEL_0, and level one cut in half.
        assertNull(LevelCodec.decodeLevel("garbage"));
        assertNull(LevelCodec.decodeLevel("-1,3,2,"));
        String levelOne = LevelCodec.encodeLevel(LevelCodec.createLevelOne());
        assertNull(LevelCodec.decodeLevel(levelOne.replaceFirst("SHADOW", "LEVEL_0")));
        assertNull(LevelCodec.decodeLevel(levelOne.substring(0, levelOne.length() / 2)));
        // A bad placement section drops only the placements.
        LevelData noPlacements = LevelCodec.decodeLevel(levelOne.substring(0, levelOne.lastIndexOf(",") + 1) + "2,bad^");
        assertNotNull(noPlacements);
        assertNull(noPlacements.getPlacements());
        // A stored level that does not decode gives way to a generated one.
        store.putString("BoxBlocks.LevelString", "garbage");
        // loadLevel must return a playable level even when the stored text is garbage.
        assertTrue(LevelCache.isPlayable(LevelCodec.loadLevel(store)));
    }

    @Test
    public void figuresParseEntriesOfAnyLengthAndGrowWithinFiveCells() {
        // The figure read from "0.10;0.9;1.0" serializes as "0.10;0.9;": the trailing entry with
        // no semicolon does not come back.
        assertEquals("0.10;0.9;", Figure.parse("0.10;0.9;1.0").toSerialString());
        // 200 figures built with 8 and alternating flags; every point must stay below 5 on both
        // axes.
        for (int i = 0; i < 200; i++) {
            // build shifts the figure so that its smallest x and y are 0.
            for (Point p : RandomFigure.build(8, i % 2 == 0).getPointList()) {
                assertTrue(p.getX() < 5 && p.getY() < 5);
            }
        }
    }

    @Test
    public void playableOnlyWhenThePiecesExactlyCoverTheFreeCells() {
        LevelData level = LevelCodec.createLevelOne();
        assertTrue(LevelCache.isPlayable(level));
        // Turning grid entry (0, 2) from SHADOW into LEVEL_0 makes the level unplayable, and so
        // does restoring it but removing piece 1.
        level.getGrid().get(0).set(2, TileType.LEVEL_0);
        assertFalse(LevelCache.isPlayable(level));
        level.getGrid().get(0).set(2, TileType.SHADOW);
        level.getShapes().remove(1);
        assertFalse(LevelCache.isPlayable(level));
    }

    @Test
    public void difficultyFollowsTheStoredResultsFromLevelTen() {
        // From stored level 10, five results of 0 give 4 or 5 and five results of 2 give exactly
        // 3, checked over 30 calls.
        store.setLevel(10);
        storeResults(0);
        for (int i = 0; i < 30; i++) {
            int d = Difficulty.getDifficulty();
            assertTrue("easy results raise the count: " + d, d == 4 || d == 5);
        }
        storeResults(2);
        for (int i = 0; i < 30; i++) {
            assertEquals(3, Difficulty.getDifficulty());
        }
        // After saveProc(1) and one getDifficulty call, proc.-1 holds 1 and proc.-2 holds 2, the
        // value proc.-1 had before: the results have moved back one step.
        Difficulty.saveProc(1);
        Difficulty.getDifficulty();
        assertEquals(1, store.getInt("proc.-1", -1));
        assertEquals(2, store.getInt("proc.-2", -1));
        // At level 9, results of 0 give only 3 or 4.
        store.setLevel(9);
        storeResults(0);
        for (int i = 0; i < 30; i++) {
            int d = Difficulty.getDifficulty();
            assertTrue("no change below level ten: " + d, d == 3 || d == 4);
        }
    }

    /**
     * Writes the same value to all five result keys, proc.0 through proc.-4.
     */
    private void storeResults(int value) {
        for (String key : new String[]{"proc.0", "proc.-1", "proc.-2", "proc.-3", "proc.-4"}) {
            store.putInt(key, value);
        }
    }
}
