/*
 * Puts a centred text strip over the activity's content root and removes it again after a delay.
 */
package com.obbevel.common.banner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A text shown over a view, that goes away after a while.
 */
public class MessageBanner {

    public static void show(Activity activity, View over, String text, int color, float textSize,
            int durationMs, Typeface typeface, int offsetY) {
        // android.R.id.content is the activity's root content container, so the banner is drawn
        // over the whole layout.
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        final TextView banner = new TextView(activity);
        banner.setText(text);
        banner.setTextColor(color);
        // setTextSize with a single argument treats the value as sp.
        banner.setTextSize(textSize);
        banner.setTypeface(typeface);
        banner.setGravity(Gravity.CENTER);
        // Alpha 0xC0 is 192 out of 255, about 75 % opaque black.
        banner.setBackgroundColor(Color.argb(0xC0, 0, 0, 0));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Gravity.CENTER centres the strip vertically, and the top margin shifts it by offsetY
        // pixels.
        params.topMargin = offsetY;
        content.addView(banner, params);
        // Runs on the banner's message queue after durationMs milliseconds and removes the strip
        // from the same container.
        banner.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(banner);
            }
        }, durationMs);
    }
}
