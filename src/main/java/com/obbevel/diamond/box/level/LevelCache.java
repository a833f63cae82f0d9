/*
 * Hands out playable levels and keeps one ready level in a volatile static that background threads
 * refill. getLevel either generates on the caller's thread or returns the cached level, and in
 * both cases prepareNext starts another generation. A level counts as playable when its shapes can
 * exactly cover all of its LEVEL_0 tiles, and a depth-first search over every anchor cell decides
 * this.
 */
package com.obbevel.diamond.box.level;

import com.obbevel.common.tracking.Tracker;
import com.obbevel.common.ui.TileType;
import com.obbevel.diamond.box.data.DataProvider;
import com.obbevel.diamond.box.figures.Figure;
import com.obbevel.common.util.Point;

import java.util.ArrayList;
import java.util.Vector;

public class LevelCache {

    private static volatile LevelData cached = null;

    /**
     * The first call and early levels (count below 4) generate on the caller's thread until a
     * level is playable. Every call, even a failing one, starts a background generation. cached
     * is never cleared, so calling again before that thread finishes returns the same level.
     */
    public static LevelData getLevel() {
        LevelData ret = null;
        if (cached == null || DataProvider.getInstance().getCount() < 4) {
            try {
                do {
                    ret = LevelGenerator.generate();
                } while (!isPlayable(ret));
            } finally {
                prepareNext();
            }
        } else {
            synchronized (cached) {
                try {
                    ret = cached;
                } finally {
                    prepareNext();
                }
            }
        }
        return ret;
    }

    public static void prepareNext() {
        generateInBackground();
    }

    public static void generateInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LevelData level = LevelGenerator.generate();
                // An unplayable result is tracked with its type key and then replaced by a fresh
                // thread, until one passes. Several threads can run at once, and whichever
                // finishes last sets cached.
                if (isPlayable(level)) {
                    cached = level;
                } else {
                    Tracker.getInstance().track("LevelGen", "Failed", level.getTypeKey() + "", 0L);
                    prepareNext();
                }
            }
        }).start();
    }

    protected static boolean isPlayable(LevelData level) {
        ArrayList<Figure> shapes = level.getShapes();
        ArrayList<ArrayList<TileType>> grid = level.getGrid();
        // A cell is 1 where the tile is LEVEL_0 and must be covered, and 0 for every other tile
        // type.
        Integer[][] board = new Integer[level.getRowCount()][level.getColumnCount()];
        for (int row = 0; row < level.getRowCount(); row++) {
            ArrayList<TileType> gridrow = grid.get(row);
            for (int col = 0; col < level.getColumnCount(); col++) {
                board[row][col] = gridrow.get(col) == TileType.LEVEL_0 ? 1 : 0;
            }
        }
        Vector<Figure> remaining = new Vector<Figure>();
        remaining.addAll(shapes);
        return fillRecursive(remaining, board);
    }

    private static boolean fillRecursive(Vector<Figure> remaining, Integer[][] board) {
        boolean ret = false;
        boolean isFilled = isFilled(board);
        // Returns false both when cells are still left after the shapes run out and when the
        // remaining shapes fit nowhere.
        if (remaining.size() == 0 && isFilled) {
            // Success.
            ret = true;
        } else if (remaining.size() != 0) {
            // Shapes are tried from the end of the list. Each anchor that fits recurses on a
            // copied board and list, so a dead end needs no undo; at every depth up to rows times
            // columns anchors are tried.
            Figure shape = remaining.lastElement();
            Integer[][] newBoard = null;
            for (int row = 0; row < board.length; row++) {
                for (int col = 0; col < board[0].length; col++) {
                    newBoard = placeShape(shape, board, row, col);
                    if (newBoard != null) {
                        Vector<Figure> newRemaining = new Vector<Figure>();
                        newRemaining.addAll(remaining);
                        // remove drops the first element equal to shape from the copy, so the list
                        // the caller holds stays intact for its later anchors.
                        newRemaining.remove(shape);
                        if (fillRecursive(newRemaining, newBoard)) {
                            return true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    private static Integer[][] placeShape(Figure shape, Integer[][] board, int row, int col) {
        // Works on a copy so that the caller's board survives a rejected anchor. Point X offsets
        // the row and Y the column. A target cell that is already 0, or that lies past the last
        // row or column, yields null. Example: points (0,0) and (1,0) at anchor (3,2) on a 4-row
        // board need row 4, so the result is null.
        Integer[][] ret = new Integer[board.length][board[0].length];
        for (int r = 0; r < ret.length; r++) {
            for (int c = 0; c < ret[0].length; c++) {
                ret[r][c] = board[r][c];
            }
        }
        for (Point point : shape.getPointList()) {
            if (point.getX() + row >= ret.length || point.getY() + col >= ret[0].length) {
                ret = null;
                break;
            }
            if (ret[point.getX() + row][point.getY() + col] != 1) {
                ret = null;
                break;
            }
            ret[point.getX() + row][point.getY() + col] = 0;
        }
        return ret;
    }

    private static boolean isFilled(Integer[][] board) {
        for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
                if (board[row][col] == 1) {
                    return false;
                }
            }
        }
        return true;
    }

}
