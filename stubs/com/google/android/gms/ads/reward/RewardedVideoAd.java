// Stand-in for Google Mobile Ads (RewardedVideoAd): no video is played. A load reports
// onRewardedVideoAdLoaded later on the main thread; a load while one is loaded or loading does
// nothing. show() runs opened, started, completed, rewarded, closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loading;
    private boolean loaded;
    private int generation;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (loading || loaded) {
            return;
        }
        loading = true;
        final int load = generation;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (load != generation) {
                    return;
                }
                loading = false;
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        }, 100);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        RewardedVideoAdListener l = listener;
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        l.onRewardedVideoCompleted();
        l.onRewarded(new RewardItem() {
        });
        l.onRewardedVideoAdClosed();
    }

    /**
     * Drops the loaded or loading ad.
     */
    public void destroy(Context context) {
        generation++;
        loading = false;
        loaded = false;
    }
}
