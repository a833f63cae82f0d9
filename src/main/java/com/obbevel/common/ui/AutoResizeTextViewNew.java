/*
 * A TextView that finds the largest text size, up to the size last set on it, at which the text
 * fits its content box. Each setTextSize, text change and layout calls resizeText. That method
 * steps the size down one pixel at a time, laying the text out at each step until both height and
 * width fit. The resulting size is applied through the superclass so that the upper bound is kept.
 */
package com.obbevel.common.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size set on it, until the text fits its box.
 */
public class AutoResizeTextViewNew extends TextView {

    /**
     * The upper bound in pixels for the search, taken from getTextSize at construction and after
     * every setTextSize call on this view.
     */
    private float maxTextSize;

    public AutoResizeTextViewNew(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoResizeTextViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Captured after the super call so that it holds the size converted to pixels, whatever
        // unit the caller used.
        maxTextSize = getTextSize();
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resizeText(right - left, bottom - top);
    }

    private void resizeText(int width, int height) {
        // The compound paddings are subtracted so that the text is fitted only to the area left
        // after padding and any compound drawables.
        int w = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int h = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // Nothing is resized before the view has a positive size, for empty text, or when there is
        // no upper bound. This lets the calls made from the constructors' setTextSize and from
        // early text changes pass harmlessly.
        if (w <= 0 || h <= 0 || text == null || text.length() == 0 || maxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // The size is tried downwards from the bound in steps of 1 px. For example, with a bound
        // of 40 and text that first fits at 32, nine layouts are built. If no size fits, the loop
        // ends once size reaches 1 or less.
        while (size > 1) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, w, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            // The width test on the longest word is needed because StaticLayout breaks a word
            // wider than w across lines, which the height alone would not catch.
            if (layout.getHeight() <= h && paint.measureText(longestWord(text)) <= w) {
                break;
            }
            size -= 1;
        }
        if (size != getTextSize()) {
            // This calls super so that maxTextSize is not overwritten. Calling the override would
            // reset the bound to the shrunk size and prevent the text from growing back.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Splits on runs of whitespace and keeps the first word of greatest length.
     */
    private static String longestWord(CharSequence text) {
        String longest = "";
        for (String word : text.toString().split("\\s+")) {
            if (word.length() > longest.length()) {
                longest = word;
            }
        }
        return longest;
    }
}
