/*
 * An interactive board cell that shows the image of its tile type. Its alpha depends on its state:
 * dimmed when inactive, faded while pending and unplaced, and otherwise a settable value.
 */
package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obbevel.common.TileImageSource;

public class TileView extends BoardCell {

    private int customAlpha = 255;

    public TileView(Context context, TileImageSource imageSource, int x, int y,
            TileType t) {
        super(context, imageSource, x, y);
        type = t;
        // applyType can be overridden and runs inside this constructor, so an override runs before
        // subclass field initializers.
        applyType(t);
    }

    public TileView(Context context, TileImageSource imageSource, int x, int y,
            TileType t, int padding) {
        this(context, imageSource, x, y, t);
        setPadding(padding);
    }

    protected void applyType(TileType t) {
        setImage(typeDrawable(t));
    }

    protected Drawable typeDrawable(TileType t) {
        return tileImages.getTileDrawable(t);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    public void setCustomAlpha(int alphaVal) {
        customAlpha = alphaVal;
    }

    @Override
    protected int getCustomAlpha() {
        // Alphas are on a 0 to 255 scale, and 90 wins over the pending check, so an inactive
        // pending tile still returns 90.
        if (!active) {
            return 90;
        }
        return (pending && !isPlaced()) ? 140 : customAlpha;
    }
}
