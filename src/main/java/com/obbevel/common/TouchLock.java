package com.obbevel.common;

import android.graphics.drawable.Drawable;

import com.obbevel.common.ui.TileBoard;
import com.obbevel.common.ui.TileType;

/**
 * Blocks touches on a board until the game unlocks it, and serves the cells' drawables from the
 * game.
 */
public class TouchLock implements TileImageSource {

    private final GameContext context;
    private TileBoard board;
    private boolean locked = true;

    public TouchLock(GameContext context, double delay) {
        this.context = context;
    }

    public void setBoard(TileBoard board) {
        this.board = board;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public Drawable getTileDrawable(TileType t) {
        return context.loadDrawable(t);
    }
}
