/*
 * Robolectric tests of in-app billing. Before each test, a billing service is bound under the
 * store's bind intent. The service records buy requests and can be given owned purchases through
 * addPurchase. The tests start the game, wait for the restore of purchases, and check the ad
 * banner count, the menu items and the hint totals from purchase activity results.
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;

import com.obbevel.common.ObbevelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.UnpaidBillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends GameTestBase {

    /**
     * Created per test, so buyRequests and added purchases do not carry over between tests.
     */
    private final UnpaidBillingService billing = new UnpaidBillingService();

    /** The store app hands in its billing binder. */
    @Before
    public void registerStore() {
        // Registered in @Before so the game's bindService with this intent reaches the billing
        // service during start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private void startAndRestore() throws InterruptedException {
        start();
        // The restore runs off the main thread, so waitFor polls until the game's prefs mark it
        // done.
        assertTrue(waitFor(() -> game.prefs.isPurchasesRestored()));
    }

    private int banners() {
        // The number of children in the ad container: 1 while ads are shown and 0 once they are
        // removed.
        return ((ViewGroup) game.findViewById(R.id.adLayout)).getChildCount();
    }

    private void clickMenu(String title) {
        Menu menu = shadowOf(game).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                game.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void startBindsTheStoreAndRestoresNothing() throws Exception {
        startAndRestore();
        assertFalse(ObbevelActivity.adsRemoved);
        assertEquals(1, banners());
    }

    @Test
    public void removeAdsAsksTheStoreWhichGivesNoBuyIntent() throws Exception {
        startAndRestore();
        openMenu();
        clickMenu("Remove ads");
        idle(100);
        // The tap should produce exactly one request, for no_ads. Because no buy intent comes
        // back, no activity is started for a result and ads stay on.
        assertEquals(List.of("no_ads"), billing.buyRequests);
        assertFalse(ObbevelActivity.adsRemoved);
        assertEquals(1, banners());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void restoredNoAdsRemovesTheBannerAndOutlivesARestart() throws Exception {
        billing.addPurchase("no_ads");
        startAndRestore();
        assertTrue(waitFor(() -> banners() == 0));
        assertEquals(List.of("Scores"), openMenu());
        controller.pause().stop().destroy();
        // The static flag outlives the destroyed activity in this JVM. Clearing it makes the
        // second start depend on the noAds value kept in prefs.
        ObbevelActivity.adsRemoved = false; // a new process
        start();
        assertTrue(game.prefs.isNoAds());
        assertEquals(0, banners());
        assertEquals(List.of("Scores"), openMenu());
    }

    @Test
    public void boughtHintPacksAddHintsAndPromoAddsTen() {
        start();
        int[] packs = {10, 20, 25}; // requests 1002, 1003 (also no ads), 1004
        int hints = 0;
        for (int promo = 0; promo <= 1; promo++) {
            game.promoActive = promo;
            for (int k = 0; k < 3; k++) {
                shadowOf(game).callOnActivityResult(1002 + k, Activity.RESULT_OK, new Intent());
                // The expected totals are 10, 30 and 55 without the promo. With promo 1, each pack
                // gives 10 more, so the totals become 75, 105 and 140.
                hints += packs[k] + 10 * promo;
                assertEquals(hints, game.prefs.getHintsCount());
                // The flag is expected false only after the first result (1002 without the promo)
                // and true for every result after that.
                assertEquals(promo + k > 0, ObbevelActivity.adsRemoved);
            }
        }
        // Lets posted UI work run so that the banner removal is visible before counting.
        idle(10);
        assertTrue(game.prefs.isNoAds());
        assertEquals(0, banners());
    }
}
