/*
 * Checks a new player's first screen once the splash has passed: stage 1, score 0, two pieces in
 * the bar and eight free cells.
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {

    @Test
    public void newPlayerSeesLevelOneAfterSplash() {
        start();
        assertEquals("1", stageText());
        assertEquals("0", scoreText());
        assertEquals(2, piecesInBar());
        assertEquals(8, freeCells());
    }
}
