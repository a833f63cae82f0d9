/*
 * Creates the banner and interstitial ads for an ObbevelActivity and skips every ad step while
 * ObbevelActivity.adsRemoved is true. Ad requests come from the activity's buildAdRequest.
 */
package com.obbevel.common.ads;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obbevel.common.ObbevelActivity;

/**
 * The game's banner and interstitial ads, which leave once "no ads" is bought.
 */
public class PurchaseListener {

    private final ObbevelActivity activity;
    private final String bannerUnitId;
    private final InterstitialAd interstitial;
    private AdView banner;

    public PurchaseListener(ObbevelActivity activity, String bannerUnitId, String interstitialUnitId) {
        this.activity = activity;
        this.bannerUnitId = bannerUnitId;
        // Reads activity.prefs, so the activity must have set prefs before this constructor runs.
        ObbevelActivity.adsRemoved = activity.prefs.isNoAds();
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(interstitialUnitId);
    }

    public void setAdUnitId(String interstitialUnitId) {
        interstitial.setAdUnitId(interstitialUnitId);
    }

    public void attachBanner(RelativeLayout layout) {
        // With ads removed, no AdView is created and banner stays null.
        if (isPremium()) {
            return;
        }
        banner = new AdView(activity);
        banner.setAdUnitId(bannerUnitId);
        layout.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        banner.loadAd(activity.buildAdRequest());
    }

    public void loadInterstitial() {
        // An interstitial that is already loaded is kept rather than requested again.
        if (!isPremium() && !interstitial.isLoaded()) {
            interstitial.loadAd(activity.buildAdRequest());
        }
    }

    public void showInterstitial() {
        if (!isPremium() && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public boolean isPremium() {
        return ObbevelActivity.adsRemoved;
    }

    /**
     * Only removes the banner from its RelativeLayout parent. isPremium reads
     * ObbevelActivity.adsRemoved, which this method leaves unchanged.
     */
    public void onNoAdsPurchased() {
        if (banner != null && banner.getParent() instanceof RelativeLayout) {
            ((RelativeLayout) banner.getParent()).removeView(banner);
        }
        banner = null;
    }
}
