/*
 * Builds one view per cell of a level's grid and stores it in a TileBoard at the same row and
 * column. fillBoard walks the grid row by row and hands each tile type to createCell. createCell
 * delegates the choice of view class to createTile and then zeroes the padding. SHADOW and EMPTY
 * cells get a ShadowTileView, and every other type gets a TileView that carries the type.
 */
package com.obbevel.diamond.box.level;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obbevel.common.TileImageSource;
import com.obbevel.common.ui.BoardCell;
import com.obbevel.common.ui.TileBoard;
import com.obbevel.common.ui.ShadowTileView;
import com.obbevel.common.ui.TileType;
import com.obbevel.common.ui.TileView;

import java.util.ArrayList;

/**
 * Fills a TileBoard with one tile view per cell of a level's grid.
 */
public class BoardRenderer {
	public static void fillBoard(Context context, TileImageSource drawables, TileBoard target, LevelData level) {
		ArrayList<ArrayList<TileType>> typemap = level.getGrid();
		
		// The loops are bounded by getRowCount and getColumnCount, not by the list sizes, so the
		// grid must hold at least that many rows with that many entries each, or get throws
		// IndexOutOfBoundsException.
		for(int i = 0; i < level.getRowCount(); i++) {
			ArrayList<TileType> row = typemap.get(i);
			for(int j = 0; j < level.getColumnCount(); j++) {
				// Passing a null background sends every shadow or empty cell through the
				// ShadowTileView constructor that takes no background.
				target.setCell(i, j, createCell(row.get(j), context, drawables, i, j, null));
			}
		}
	}
	
	public static BoardCell createCell(TileType type, Context context, TileImageSource drawables, int i, int j, Drawable background) {
		BoardCell cell = createTile(type, context, drawables, i, j, background);
		// Both padding values are cleared after construction, so cells leave here with zero
		// padding whichever view class built them.
		cell.setPadding(0.0);
		cell.setPaddingProc(0.0);
		return cell;
	}
	
	private static BoardCell createTile(TileType type, Context context, TileImageSource drawables, int i, int j, Drawable background) {
		BoardCell cell;
		switch(type) {
			case SHADOW:
			case EMPTY:
				//shadow and empty cells use the shadow view, with the background if one is given
				if(background != null) {
					cell = new ShadowTileView(context, drawables, i, j, background);
				} else {
					cell = new ShadowTileView(context, drawables, i, j);
				}
				break;
			default:
				cell = new TileView(context, drawables, i, j, type, 0);
				break;
		}
		return cell;
	}
}
