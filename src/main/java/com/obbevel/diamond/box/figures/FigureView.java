/*
 * A RelativeLayout that keeps the width passed to its constructor and returns it unchanged from
 * getFigureWidth.
 */
package com.obbevel.diamond.box.figures;

import android.content.Context;
import android.widget.RelativeLayout;

public class FigureView extends RelativeLayout {

    int figureWidth;

    public FigureView(Context context, int relWidth) {
        super(context);
        figureWidth = relWidth;
    }

    public int getFigureWidth() {
        return figureWidth;
    }
}
