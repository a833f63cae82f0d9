/*
 * Abstract base for a game's main activity that also acts as its GameContext. onCreate reads the
 * display metrics and sets the default typeface before the superclass runs, and the helpers here
 * turn those metrics into pixel sizes, scaled bitmaps and text sizes that fit. Ads depend on the
 * static adsRemoved flag, which also decides whether the options menu offers the no-ads purchase.
 * Music follows the resume and pause cycle through MusicManager, and each onStop moves the push
 * notification service to one day ahead.
 */
package com.obbevel.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.obbevel.common.activity.ActivityHolder;
import com.obbevel.common.billing.ObbevelBillingActivity;
import com.obbevel.common.dialog.DialogHelper;
import com.obbevel.common.sound.MusicManager;
import com.obbevel.notification.NotificationService;

/**
 * The base of a game's main activity: screen metrics, ads, menu, music and the daily push alarm.
 */
public abstract class ObbevelActivity extends ObbevelBillingActivity implements GameContext {

    private static final int MENU_SCORES = 1;
    private static final int MENU_REMOVE_ADS = 2;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day, computed as a long.
     */
    private static final long PUSH_DELAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Static, so every instance in the process shares it; PurchaseListener's constructor sets it
     * from the stored no-ads flag, and showLevelAd and the options menu read it.
     */
    public static boolean adsRemoved = false;

    public DisplayMetrics displayMetrics;
    public Typeface typeface;
    protected DialogHelper dialogHelper;
    protected RewardedVideoAd rewardedAd;
    protected boolean welcomeShown = false;

    protected abstract int getMusicRes();

    protected abstract int getMenuResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate so the metrics and typeface are already set while the
        // superclass's onCreate runs.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        typeface = Typeface.DEFAULT;
        super.onCreate(savedInstanceState);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public String getDeveloperPayload() {
        return getGameKey();
    }

    /**
     * Pixel height of the 50 dp banner row.
     */
    public int getHeaderHeight() {
        // For example, density 1.5 gives 75 px and 2.0 gives 100 px; the cast drops any fraction.
        return (int) (50 * displayMetrics.density);
    }

    public Drawable loadScaledDrawable(int res, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
        // Math.max keeps both sizes at 1 px or more, because createScaledBitmap rejects a width or
        // height of zero or less.
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Math.max(1, width),
                Math.max(1, height), true));
    }

    public void loadRewardedVideo(String unitId) {
        // Does nothing until a subclass assigns rewardedAd.
        if (rewardedAd != null) {
            rewardedAd.loadAd(unitId, buildAdRequest());
        }
    }

    public void showRewardedVideo() {
        // An ad that has not finished loading is skipped, not queued.
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    public void showLevelAd() {
        if (!adsRemoved) {
            purchaseListener.showInterstitial();
        }
    }

    /**
     * The largest text size (in sp) whose text fits the button's width.
     */
    public float measureTextSize(Button button) {
        // Before layout the button's width is 0, so the width from its layout params is used
        // instead.
        int width = button.getWidth() > 0 ? button.getWidth() : button.getLayoutParams().width;
        int available = width - button.getPaddingLeft() - button.getPaddingRight();
        // A copy, so trying sizes does not change the paint the button draws with.
        Paint paint = new Paint(button.getPaint());
        String text = button.getText().toString();
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, displayMetrics);
        float size = 100;
        // Steps down 1 sp at a time from 100. If the text first fits at 18 sp, the loop tries 100
        // down to 18 and returns 18. If nothing down to 2 fits, it returns 1 without measuring.
        while (size > 1) {
            paint.setTextSize(size * scale);
            if (paint.measureText(text) <= available) {
                break;
            }
            size--;
        }
        return size;
    }

    public boolean hasMenuBadge() {
        // True until the options menu has been opened once, because onMenuOpened stores the flag.
        return !prefs.getBoolean("menuopened", false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it is prepared, so the remove-ads item disappears as soon
        // as adsRemoved turns true.
        menu.clear();
        menu.add(Menu.NONE, MENU_SCORES, Menu.NONE, ResourceIds.string.menu_scores);
        if (!adsRemoved) {
            menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, ResourceIds.string.menu_remove_ads);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        prefs.putBoolean("menuopened", true);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SCORES) {
            openScores(getString(ResourceIds.string.player), false);
            return true;
        }
        if (item.getItemId() == MENU_REMOVE_ADS) {
            launchNoAdsPurchase();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tap on the record notification opens the scores instead of the welcome text.
     */
    public void onSplashDone() {
        // PushRecord is an extra on the launching intent; without it this method does nothing.
        if (getIntent().getBooleanExtra("PushRecord", false)) {
            welcomeShown = true;
            openScores(getString(ResourceIds.string.player), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop also releases the player, so onResume creates a new one.
        MusicManager.getInstance().stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        MusicManager.getInstance().play(getMusicRes());
    }

    /**
     * Starts the push service one day later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra("gamename", ActivityHolder.getInstance().getGameName());
        intent.putExtra("classname", getClass().getName());
        // Request code 0 with FLAG_UPDATE_CURRENT gives every stop the same PendingIntent, so
        // AlarmManager.set replaces the alarm set earlier and only the latest stop's time counts.
        // FLAG_IMMUTABLE supplies the mutability flag that newer Android versions require.
        PendingIntent pending = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device; the service starts once the device is awake after
        // the time has passed.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + PUSH_DELAY_MS, pending);
    }
}
