/*
 * Computes the button size and margin once from the screen width and caches them in static fields.
 * Both getters build identical, new centred LayoutParams from those values. If prepare was not
 * called first, the first getter fills the values from the metrics it is given.
 */
package com.obbevel.common.util;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Sizes of the OK and close buttons of the prompt dialogs, from the screen width.
 */
public class LayoutHelper {

    private static int buttonWidth;
    private static int buttonHeight;
    private static int margin;

    public static void prepare(DisplayMetrics dm) {
        // Multiplying before dividing keeps integer division from truncating 3/7 to zero. For
        // example, a width of 1080 gives a width of 462, a height of 135 and a margin of 27.
        buttonWidth = dm.widthPixels * 3 / 7;
        buttonHeight = dm.widthPixels / 8;
        margin = dm.widthPixels / 40;
    }

    public static LinearLayout.LayoutParams getOkLayoutParams(DisplayMetrics dm) {
        return buttonParams(dm);
    }

    public static LinearLayout.LayoutParams getCloseLayoutParams(DisplayMetrics dm) {
        return buttonParams(dm);
    }

    private static LinearLayout.LayoutParams buttonParams(DisplayMetrics dm) {
        // A width of zero means the values were never prepared, so later calls with other metrics
        // reuse the first values unless prepare is called again.
        if (buttonWidth == 0) {
            prepare(dm);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        params.gravity = Gravity.CENTER;
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
