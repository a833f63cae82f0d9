package com.obbevel.common;

import android.graphics.drawable.Drawable;

import com.obbevel.common.ui.TileType;

/**
 * Hands a board cell the drawable of its tile type.
 */
public interface TileImageSource {
    Drawable getTileDrawable(TileType t);
}
