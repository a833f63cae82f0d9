/*
 * An empty board cell that shows a background image: the SHADOW tile by default, or a drawable the
 * caller supplies, with an optional transparent flag. Each constructor marks the cell type EMPTY
 * after the parent constructor runs.
 */
package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obbevel.common.TileImageSource;

public class ShadowTileView extends BoardCell {

    boolean transparent = false;

    public ShadowTileView(Context context, TileImageSource imageSource, int x, int y) {
        super(context, imageSource, x, y);
        backgroundDrawable = imageSource.getTileDrawable(TileType.SHADOW);
        type = TileType.EMPTY;
    }

    public ShadowTileView(Context context, TileImageSource imageSource, int x, int y,
            Drawable d, boolean transparent) {
        super(context, imageSource, x, y);
        this.transparent = transparent;
        backgroundDrawable = d;
        type = TileType.EMPTY;
    }

    public ShadowTileView(Context context, TileImageSource imageSource, int x, int y,
            Drawable d) {
        // The transparent flag defaults to false.
        this(context, imageSource, x, y, d, false);
    }
}
