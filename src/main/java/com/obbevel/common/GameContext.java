/*
 * Interface through which the shared code reaches the running game: its activity and typeface,
 * tile drawables, sound resources, level loading, scores screen, ad hooks and back handling.
 * ActivityHolder keeps one registered instance, and DialogUtils and DialogHelper find the activity
 * through it.
 */
package com.obbevel.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdRequest;
import com.obbevel.common.promo.AdHelper;
import com.obbevel.common.sound.SoundType;
import com.obbevel.common.ui.BoardCell;
import com.obbevel.common.ui.TileType;

/**
 * What the common part asks of the running game.
 */
public interface GameContext {
    Activity getActivity();

    Typeface getTypeface();

    Drawable loadDrawable(TileType t);

    /**
     * SoundManager calls this once for each SoundType and treats a returned 0 as no sound for that
     * type.
     */
    int loadCellSound(SoundType s);

    String getGameKey();

    void loadNextLevel(boolean fromShared);

    AdRequest buildAdRequest();

    void invalidateViews();

    void openScores(String name, boolean forResult);

    boolean onBackAction(boolean isHidden);

    Context getActivityContext();

    boolean shouldHandleTouch(BoardCell cell, BoardCell cell2);

    void onRewardGranted(int reward);

    boolean isAdShowing();

    boolean isBannerShown();

    boolean canShowAd(BoardCell from);

    void onAdClosed();

    void onLoadFailed(int errorCode);

    AdHelper getAdHelper();
}
