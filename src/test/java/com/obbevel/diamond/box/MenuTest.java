/*
 * Robolectric tests of the menu button and the dialogs that follow level completions. Player state
 * is seeded in the diamondbox preferences before start, and solve places every piece at its
 * solution and then idles. The tests cover the welcome dialog, the menu badge and items, the
 * scores screen, the remove-ads offer, and the rate and share dialogs with the intents they start.
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.obbevel.common.prefs.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.UnpaidBillingService;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends GameTestBase {

    // Robolectric's TabActivity, TabHost and TabSpec shadows make a tab host without tab widget;
    // these empty shadows let Android's own code run.
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Opens the same preferences file that clearStore empties, so anything written here before
     * start seeds the player.
     */
    private static PreferenceStore store() {
        return new PreferenceStore(RuntimeEnvironment.getApplication(), "diamondbox");
    }

    private int badge() {
        // The resource id the menu button's background was created from: b_menu_ad while the badge
        // shows, otherwise b_menu.
        return shadowOf(game.menuButton.getBackground()).getCreatedFromResId();
    }

    private void solve() {
        for (int k = 0; k < game.level.getShapes().size(); k++) {
            placeAsSolved(k);
        }
        // Three seconds lets completion animations run and any dialog that follows them appear.
        idle(3000);
    }

    private static int header(Dialog dialog, int id) {
        return shadowOf(dialog.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void welcomeShowsOnFirstStartOnly() {
        start();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(game.getString(R.string.welcome), shadowOf(welcome).getTitle().toString());
        assertEquals(game.getString(R.string.help_content), shadowOf(welcome).getMessage().toString());
        start();
        // The second start shows no new dialog, so the latest one is still the first welcome.
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuButtonOpensMenuAndLosesItsBadge() {
        start();
        assertEquals(R.drawable.b_menu_ad, badge());
        assertEquals(Arrays.asList("Scores", "Remove ads"), openMenu());
        // Opening the menu clears the badge.
        assertEquals(R.drawable.b_menu, badge());
        game.closeOptionsMenu();
        solve();
        assertEquals("2", stageText());
        // The badge stays cleared after the next stage.
        assertEquals(R.drawable.b_menu, badge());
    }

    /**
     * These shadows apply only to this test; the other tests keep Robolectric's default ones.
     */
    @Test
    @Config(shadows = {RealTabActivity.class, RealTabHost.class, RealTabSpec.class})
    public void scoresItemShowsTopTenBestFirst() {
        start();
        for (String score : new String[]{"3 Ann", "7 Bob", "1 Ann"}) {
            game.prefs.setLevel(Integer.parseInt(score.split(" ")[0]));
            game.prefs.setScoreName(score.split(" ")[1]);
        }
        game.prefs.setLevel(5);
        int item = openMenu().indexOf("Scores");
        Menu menu = shadowOf(game).getOptionsMenu();
        menu.performIdentifierAction(menu.getItem(item).getItemId(), 0);
        // Robolectric only records started activities, so ScoresTab is built here from the
        // recorded intent.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(ScoresTab.class.getName(), next.getComponent().getClassName());
        ScoresTab scores = Robolectric.buildActivity(ScoresTab.class, next).setup().get();
        assertEquals(1, scores.getTabWidget().getTabCount());
        ViewGroup rows = (ViewGroup) ((ViewGroup) scores.getTabHost().getCurrentView()).getChildAt(0);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        // Three rows are expected, best first: Ann's level 1 does not appear, while the current
        // level 5 appears under the name Player.
        assertEquals(Arrays.asList("1. Bob  Level 7", "2. Player  Level 5", "3. Ann  Level 3"), texts);
    }

    @Test
    public void levelTypeElevenOffersRemoveAds() throws Exception {
        UnpaidBillingService billing = new UnpaidBillingService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // Seeds level 9 so that solving the level on screen is expected to bring up the remove-ads
        // offer.
        store().setLevel(9);
        start();
        // The result is not asserted; this only gives the restore time to run.
        waitFor(() -> game.prefs.isPurchasesRestored());
        solve();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.menu_remove_ads), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The offer's positive button is expected to send a single buy request for no_ads.
        assertEquals(Arrays.asList("no_ads"), billing.buyRequests);
    }

    @Test
    public void withoutAdsNoOfferNoBadgeNoMenuItem() {
        store().setNoAds(true);
        store().setLevel(9);
        start();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.b_menu, badge());
        assertEquals(Arrays.asList("Scores"), openMenu());
        game.closeOptionsMenu();
        solve();
        // With ads removed, solving shows no offer, so the latest dialog is still the one from
        // start.
        assertSame(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateDialogAfterSeventhAndFourteenthCompletion() {
        // A play count of 6 makes the solve below the seventh completion, which is expected to
        // show the rate dialog.
        store().putInt("playcount", 6);
        start();
        solve();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.header_rate, header(rate, R.id.rate_title));
        rate.findViewById(R.id.rate_close).performClick();
        assertFalse(rate.isShowing());

        // Set through the running game's prefs so that the next solve is the fourteenth
        // completion.
        game.prefs.putInt("playcount", 13);
        solve();
        rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.rate_ok).performClick();
        assertFalse(rate.isShowing());
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The OK button is expected to open a view intent for the store page of this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + game.getPackageName(), page.getDataString());
    }

    @Test
    public void shareDialogAfterFiftyFifthCompletion() {
        // A play count of 54 makes the solve the fifty-fifth completion, which is expected to show
        // the share dialog.
        store().putInt("playcount", 54);
        start();
        solve();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertEquals(R.drawable.bg_header_menu1x, header(share, R.id.share_title));
        share.findViewById(R.id.share_ok).performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. Its text is built from the app name,
        // 1 and the package name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(game.getString(R.string.send_text, game.getString(R.string.app_name), 1, game.getPackageName()),
                send.getStringExtra(Intent.EXTRA_TEXT));
        share.findViewById(R.id.share_close).performClick();
        assertFalse(share.isShowing());
    }
}
