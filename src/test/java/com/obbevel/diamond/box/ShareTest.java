/*
 * Shares levels through LevelShare with ServerTestBase's local server and opens the share links in
 * the game. Each test checks what the server stores, which level is played and what stays in the
 * player's store. A link is the server address, then /diamondbox/, then the code, and a shared
 * level shows "#" plus its code as the stage. onCodeShared hands the code back, and the field code
 * keeps it for the later steps of a test.
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obbevel.common.share.LevelShare;
import com.obbevel.common.share.ShareListener;
import com.obbevel.diamond.box.level.LevelCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ServerTestBase {

    /**
     * Holds the code the server gave for the latest share.
     */
    private String code;

    /** Shares a level text as DiamondBox's share button does; returns the sent intent. */
    private Intent share(String levelText) throws Exception {
        new LevelShare(new ShareListener() {
            public void onCodeReceived(Object level, String c) {
            }

            public void onCodeShared(String c) {
                code = c;
            }
        }, game.prefs, "diamondbox", levelText).share(game);
        // The share finishes off the main thread, so the test waits until the game has started the
        // send activity, then takes that intent.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return shadowOf(game).getNextStartedActivity();
    }

    private Intent link(String c) {
        // An explicit VIEW intent to DiamondBox whose data is the share link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.getAddress() + "/diamondbox/" + c),
                RuntimeEnvironment.getApplication(), DiamondBox.class);
    }

    @Test
    public void sharingStoresTheLevelAndSendsItsLink() throws Exception {
        start();
        String text = LevelCodec.encodeLevel(game.level);
        Intent sent = share(text);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The sent text ends with a space and the link. The server's /level query for the code
        // returns exactly the shared text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + server.getAddress() + "/diamondbox/" + code));
        URL stored = new URL(server.getAddress() + "/level?game=diamondbox&code=" + code);
        assertEquals(text, new String(stored.openStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void linkPlaysTheSharedLevelWhilePlayingAndAtStart() throws Exception {
        start();
        String text = LevelCodec.encodeLevel(game.level);
        share(text);
        // Delivered to the running activity; the level loads off the main thread, hence the wait
        // for a stage that starts with "#".
        controller.newIntent(link(code));
        waitFor(() -> stageText().startsWith("#"));
        assertEquals("#" + code, stageText());
        assertEquals(text, LevelCodec.encodeLevel(game.level));

        // The same link as a fresh activity's starting intent gives the same level, with level
        // one's two pieces in the bar.
        start(link(code));
        waitFor(() -> game.level != null);
        assertEquals("#" + code, stageText());
        assertEquals(text, LevelCodec.encodeLevel(game.level));
        assertEquals(2, piecesInBar());
    }

    @Test
    public void unknownOrBrokenCodeKeepsTheRegularLevel() throws Exception {
        // An unknown code leaves the regular stage 1 in play.
        start(link("unknown"));
        waitFor(() -> game.level != null);
        assertEquals("1", stageText());

        // The server stores any text, so this code points to text that is not a level: stage 1
        // stays, and an alert naming the code is shown.
        share("not a level");
        start(link(code));
        waitFor(() -> game.level != null);
        assertEquals("1", stageText());
        assertEquals(game.getString(R.string.level_loading_fail, code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void completingASharedLevelKeepsTheRegularOne() throws Exception {
        ShadowChoreographer.setPaused(true); // frames take clock time: the banner stays its 2620 ms
        start();
        // The regular level as saved before the share, compared after each round.
        String regular = game.prefs.getString("BoxBlocks.LevelString", null);
        share(LevelCodec.encodeLevel(game.level));
        // The shared level is played twice. Only the first completion gives a point, and "code="
        // plus the code is then set true. Each time, after the banner, stage 1, stored level 0 and
        // the saved regular level are back.
        for (int round = 0; round < 2; round++) {
            controller.newIntent(link(code));
            waitFor(() -> stageText().startsWith("#"));
            idle(100); // the new board is laid out before the drags
            placeAllByShape();
            assertTrue(bannerText().contains("#" + code));
            assertEquals(round == 0, bannerText().contains("point"));
            assertTrue(game.prefs.getBoolean("code=" + code, false));
            idle(2700);
            assertEquals("1", stageText());
            assertEquals(0, game.prefs.getLevel());
            assertEquals(regular, game.prefs.getString("BoxBlocks.LevelString", null));
        }
    }
}
