/*
 * Holds one generated level: rows of TileType tiles, the shapes to fit, and where the generator
 * placed each one, along with derived dimensions, a type key and a score multiplier.
 */
package com.obbevel.diamond.box.level;

import com.obbevel.common.ui.TileType;
import com.obbevel.diamond.box.data.DataProvider;
import com.obbevel.diamond.box.figures.Figure;

import java.util.ArrayList;

public class LevelData {
    ArrayList<ArrayList<TileType>> grid = null;
    ArrayList<Figure> shapes = null;
    ArrayList<PlacedShape> placements = null;

    public LevelData(ArrayList<ArrayList<TileType>> grid, ArrayList<Figure> shapes,
                     ArrayList<PlacedShape> placements) {
        this.grid = grid;
        this.shapes = shapes;
        this.placements = placements;
    }

    public ArrayList<ArrayList<TileType>> getGrid() {
        return grid;
    }

    public ArrayList<Figure> getShapes() {
        return shapes;
    }

    public ArrayList<PlacedShape> getPlacements() {
        return placements;
    }

    public int getRowCount() {
        return grid.size();
    }

    /**
     * Reads the first row, so the grid needs at least one row and rows of equal length, which is
     * what buildGrid produces.
     */
    public int getColumnCount() {
        return grid.get(0).size();
    }

    /**
     * Derived from the current progress count rather than stored, so getTypeKey on an older level
     * reports the count at the time of the call.
     */
    public static int getLevelType() {
        return DataProvider.getInstance().getCount() + 1;
    }

    public int getScoreMultiplier() {
        return computeScoreMultiplier();
    }

    /**
     * Rises steeply with shape count: 3 shapes give 2, 5 give 7, 7 give 35, 10 or more give 400.
     */
    private int computeScoreMultiplier() {
        // The other steps: 2 or fewer shapes give 1, 4 give 3, 6 give 15, 8 give 80 and 9 give
        // 180.
        if (shapes.size() <= 2) {
            return 1;
        } else if (shapes.size() <= 3) {
            return 2;
        } else if (shapes.size() < 5) {
            return 3;
        } else if (shapes.size() < 6) {
            return 7;
        } else if (shapes.size() < 7) {
            return 15;
        } else if (shapes.size() < 8) {
            return 35;
        } else if (shapes.size() < 9) {
            return 80;
        } else if (shapes.size() < 10) {
            return 180;
        } else {
            return 400;
        }
    }

    public int getTypeKey() {
        return getLevelType();
    }
}
