/*
 * Holds one process-wide ScreenGrid, set by initInstance from display metrics, whose column width
 * is the screen width in pixels divided by seven; getInstance throws until initInstance has run.
 */
package com.obbevel.diamond.box.data;

import android.util.DisplayMetrics;

public class ScreenGrid {
	static ScreenGrid instance = null;
	private DisplayMetrics metrics;
	private int gridSize;

	private ScreenGrid(DisplayMetrics metrics, int gridSize) {
		this.metrics = metrics;
		this.gridSize = gridSize;
	}

	public static ScreenGrid getInstance() {
		if (instance == null)
			throw new IllegalStateException(
					"Screen grid not instanciated. Call initInstance from your main activity.");

		return instance;
	}

	public static void initInstance(DisplayMetrics metrics, int gridSize) {
		instance = new ScreenGrid(metrics, gridSize);
	}

	// The screen width is always split into seven columns.
	public int getColumnWidth() {
		// Integer division drops the remainder: a width of 1080 px gives 154, leaving 2 px unused.
		return metrics.widthPixels / 7;
	}

}
