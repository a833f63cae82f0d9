/*
 * A single board cell drawn as a View. The background is stretched over the whole cell, and the
 * optional image is drawn on top, inset by a padding. Every setter stores its value and calls
 * invalidate so onDraw repaints with it. Subclasses can change isInteractive and the image alpha
 * through the two hooks, and TileBoard relies on isInteractive to decide what counts as empty.
 */
package com.obbevel.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obbevel.common.TileImageSource;

/**
 * One cell of a tile board: a background and an image drawn inside the padding.
 */
public class BoardCell extends View {

    protected TileImageSource tileImages;
    protected TileType type;
    protected Drawable backgroundDrawable;
    protected boolean active = true;
    protected boolean pending = false;

    private final int row;
    private final int col;
    private Drawable image;
    private double paddingPx = 0.0;
    private double paddingFraction = 0.0;

    public BoardCell(Context context, TileImageSource tileImages, int row, int col) {
        super(context);
        this.tileImages = tileImages;
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public void setImage(Drawable image) {
        this.image = image;
        invalidate();
    }

    public Drawable getImage() {
        return image;
    }

    public void setBGImage(Drawable d) {
        backgroundDrawable = d;
        invalidate();
    }

    public void setPadding(double px) {
        paddingPx = px;
        invalidate();
    }

    public void setPaddingProc(double fraction) {
        paddingFraction = fraction;
        invalidate();
    }

    /**
     * Only free tiles take a piece.
     */
    public boolean isInteractive() {
        // The base cell always answers false here.
        return false;
    }

    public boolean isPlaced() {
        // A cell counts as placed exactly while an image is set, whatever that image is.
        return image != null;
    }

    protected int getCustomAlpha() {
        return 255;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, w, h);
            // The background is drawn fully opaque, whatever alpha the drawable held before.
            backgroundDrawable.setAlpha(255);
            backgroundDrawable.draw(canvas);
        }
        if (image != null) {
            // The inset is the larger of the fixed padding and the fraction of the shorter side.
            // For example, with w=100, h=80, padding 5 and a fraction of 0.1, the inset is max(5,
            // 8) = 8, so the image bounds become (8, 8, 92, 72).
            int pad = (int) Math.max(paddingPx, paddingFraction * Math.min(w, h));
            image.setBounds(pad, pad, w - pad, h - pad);
            // Uses the alpha hook, which is 255 here unless a subclass overrides it.
            image.setAlpha(getCustomAlpha());
            image.draw(canvas);
        }
    }
}
