/*
 * A shadow-style board cell drawn with the TRANS tile image, whose alpha is set from outside and
 * stays 255 until changed.
 */
package com.obbevel.common.ui;

import android.content.Context;

import com.obbevel.common.TileImageSource;

public class GhostTileView extends ShadowTileView {

    public GhostTileView(Context context, TileImageSource imageSource, int x, int y) {
        super(context, imageSource, x, y);

        // Replaces the SHADOW image set by the parent constructor.
        backgroundDrawable = imageSource.getTileDrawable(TileType.TRANS);
    }

    private int customAlpha = 255;

    public void setCustomAlpha(int alpha) {
        customAlpha = alpha;
    }

    @Override
    protected int getCustomAlpha() {
        return customAlpha;
    }
}
