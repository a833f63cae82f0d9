package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends GameTestBase {

    @Test
    public void fillingLevelOneCompletesIt() {
        start();
        placeAsSolved(0);
        assertEquals(4, freeCells());
        assertEquals(1, piecesInBar());
        placeAsSolved(1);
        idle(3000);
        assertEquals(1, game.prefs.getLevel());
        assertEquals("2", stageText());
        assertEquals(3, piecesInBar());
    }
}
