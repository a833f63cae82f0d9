/*
 * Builds a random level whose shapes together form one edge-connected figure. generateAttempt gets
 * a shape count from Difficulty, picks a square board, makes figures that each carry a distinct
 * ball type, and packs them with placePieces: the first goes in the centre, and each later one
 * goes at a free spot touching the most occupied cells, with ties broken at random. Each board
 * cell counts how many shapes cover it. buildGrid turns that board into a transposed, trimmed
 * TileType grid and shifts the recorded placements to match.
 */
package com.obbevel.diamond.box.level;

import com.obbevel.common.ui.TileType;
import com.obbevel.common.util.Point;
import com.obbevel.diamond.box.data.DataProvider;
import com.obbevel.diamond.box.figures.Figure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class LevelGenerator {
    public static class Position {
        public int row = -1;
        public int column = -1;

        public Position(int row, int column) {
            this.row = row;
            this.column = column;
        }

        void setRow(int row) {
            this.row = row;
        }

        void setColumn(int column) {
            this.column = column;
        }

        public String toString() {
            return "X=" + row + ",Y=" + column;
        }

        /**
         * The key has the form row.column, so row 3, column 5 gives 3.5; parse splits at the first
         * dot to reverse this.
         */
        public String toKey() {
            return row + "." + column;
        }

        public static Position parse(String key) {
            String rowStr = key.substring(0, key.indexOf("."));
            String colStr = key.substring(key.indexOf(".") + 1);
            return new Position(Integer.parseInt(rowStr), Integer.parseInt(colStr));
        }
    }

    /**
     * Pool of eight types; createShapes takes one per shape without replacement, so no two shapes
     * in a level share a type.
     */
    public static Set<TileType> ballTypes = new HashSet<TileType>();

    static {
        ballTypes.add(TileType.BALL_1);
        ballTypes.add(TileType.BALL_2);
        ballTypes.add(TileType.BALL_3);
        ballTypes.add(TileType.BALL_4);
        ballTypes.add(TileType.BALL_5);
        ballTypes.add(TileType.BONUS_0);
        ballTypes.add(TileType.BONUS_1);
        ballTypes.add(TileType.BONUS_2);
    }

    public static LevelData generate() {
        LevelData ret;
        try {
            // Progress counts 0 and 1 get fixed levels from LevelCodec instead of random ones.
            if (DataProvider.getInstance().getCount() == 0) {
                ret = LevelCodec.createLevelOne();
            } else if (DataProvider.getInstance().getCount() == 1) {
                ret = LevelCodec.createLevelTwo();
            } else {
                ret = generateAttempt();
            }
        } catch (Exception e) {
            // Any exception, including the IllegalStateException from generateAttempt, leads to a
            // retry by recursion, which draws a fresh difficulty.
            ret = generate();
        }
        return ret;
    }

    /**
     * Three tiers: up to 100 tries at the chosen size, then 20 tries on 7x7 with fewer shapes
     * (minus 3 above seven, else minus 1), then one last 7x7 try with fewer still. A try succeeds
     * when placePieces has emptied the shape list; when all fail, this throws.
     */
    private static LevelData generateAttempt() {
        int shapeCount = Difficulty.getDifficulty();
        int size = chooseBoardSize(shapeCount);
        ArrayList<Figure> shapes = new ArrayList<Figure>();
        ArrayList<PlacedShape> placements = new ArrayList<PlacedShape>();
        int attempt = 0;
        ArrayList<Figure> originalShapes;
        do {
            shapes = createShapes(shapeCount);
            // placePieces removes each shape it places, so a full copy is kept for the level. An
            // empty list afterwards is the only sign of success, because a failed run returns
            // null.
            originalShapes = (ArrayList<Figure>) shapes.clone();
            int[][] placement = new int[size][size];
            placements = placePieces(placement, shapes, false);
            if (shapes.size() == 0) {
                return new LevelData(buildGrid(placement, placements), originalShapes, placements);
            }
            attempt++;
        } while (shapes.size() > 0 && attempt < 100);
        // Example: 8 shapes drop to 5 here and to 4 on the last try; 6 drop to 5 and then to 4.
        if (shapeCount > 7) {
            shapeCount -= 3;
            attempt = 0;
        } else {
            shapeCount--;
            attempt = 0;
        }
        do {
            shapes = createShapes(shapeCount);
            originalShapes = (ArrayList<Figure>) shapes.clone();
            int[][] placement = new int[7][7];
            placements = placePieces(placement, shapes, false);
            if (shapes.size() == 0) {
                return new LevelData(buildGrid(placement, placements), originalShapes, placements);
            }
            attempt++;
        } while (shapes.size() > 0 && attempt < 20);
        if (shapes.size() > 0) {
            if (shapeCount > 6) {
                shapeCount -= 2;
            } else {
                shapeCount--;
            }
            shapes = createShapes(shapeCount);
            originalShapes = (ArrayList<Figure>) shapes.clone();
            int[][] placement = new int[7][7];
            placements = placePieces(placement, shapes, false);
            if (shapes.size() == 0) {
                return new LevelData(buildGrid(placement, placements), originalShapes, placements);
            }
        }
        throw new IllegalStateException("Can't gen level");
    }

    private static ArrayList<PlacedShape> placePieces(int[][] placement, ArrayList<Figure> shapes, boolean debug) {
        ArrayList<PlacedShape> placements = new ArrayList<PlacedShape>();
        Position start = centerPlacement(placement, shapes.get(0));
        if (start.row < 0 || start.column < 0) {
            return null;
        } else {
            applyPlacement(placement, shapes.get(0), start);
            placements.add(new PlacedShape(shapes.get(0), start));
            shapes.remove(0);
        }
        // Shapes are placed from the last index down, so removing index i never shifts a shape
        // that is still waiting. A shape with no valid spot aborts with null and leaves itself and
        // all lower-indexed shapes in the list.
        for (int i = shapes.size() - 1; i >= 0; i--) {
            Position next = findPlacement(placement, shapes.get(i), debug);
            if (next == null || next.row < 0 || next.column < 0) {
                return null;
            }
            applyPlacement(placement, shapes.get(i), next);
            placements.add(new PlacedShape(shapes.get(i), next));
            shapes.remove(i);
        }
        return placements;
    }

    private static Position findPlacement(int[][] grid, Figure shape, boolean debug) {
        int highScore = -1;
        int score;
        Vector<Position> possibilities = new Vector<Position>();
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                score = scorePlacement(grid, row, col, shape, debug);
                // Only a spot that fits without overlap and touches at least one occupied cell
                // scores above 0, so each later shape joins the cluster. A higher score resets the
                // candidate list and an equal one is added to it; scores of 0 and -1 are never
                // kept.
                if (score > 0 && (score > highScore || highScore == -1)) {
                    possibilities.removeAllElements();
                    possibilities.add(new Position(row, col));
                    highScore = score;
                } else if (score == -1 || score != highScore) {
                    // ignore.
                } else {
                    possibilities.add(new Position(row, col));
                }
            }
        }
        // Math.random in [0,1) times the size, truncated, picks a uniform index among the tied
        // spots.
        return possibilities.size() == 0 ? null : possibilities.get((int) (possibilities.size() * Math.random()));
    }

    private static int scorePlacement(int[][] grid, int row, int col, Figure shape, boolean debug) {
        // Here Y offsets the row and X the column, and both bounds use grid.length, so the board
        // must be square. Each covered cell adds its occupied orthogonal neighbours, so a domino
        // laid along the side of a placed piece scores 2. A point off the board or on a taken cell
        // gives -1, while debug allows reuse of cells with a cover count up to 4.
        int score = 0;
        int edge = grid.length;
        for (Point point : shape.getPointList()) {
            if (point.getY() + row >= edge) {
                score = -1;
                break;
            }
            if (point.getX() + col >= edge) {
                score = -1;
                break;
            }
            if (debug && grid[point.getY() + row][point.getX() + col] > 4) {
                score = -1;
                break;
            } else if (!debug && grid[point.getY() + row][point.getX() + col] > 0) {
                score = -1;
                break;
            }
            score += countNeighbors(grid, point.getY() + row, point.getX() + col);
        }
        return score;
    }

    /**
     * Only shapes already placed count, since the shape being scored is not yet on the board.
     */
    private static int countNeighbors(int[][] grid, int row, int col) {
        int neighbors = 0;
        if (row - 1 >= 0) {
            neighbors += grid[row - 1][col] > 0 ? 1 : 0;
        }
        if (col - 1 >= 0) {
            neighbors += grid[row][col - 1] > 0 ? 1 : 0;
        }
        if (row + 1 < grid.length) {
            neighbors += grid[row + 1][col] > 0 ? 1 : 0;
        }
        if (col + 1 < grid.length) {
            neighbors += grid[row][col + 1] > 0 ? 1 : 0;
        }
        return neighbors;
    }

    private static void applyPlacement(int[][] grid, Figure shape, Position position) {
        for (Point point : shape.getPointList()) {
            // Increments rather than sets, so the value is the cover count that buildGrid maps to
            // LEVEL_0 through LEVEL_4.
            grid[position.row + point.getY()][position.column + point.getX()]++;
        }
    }

    private static Position centerPlacement(int[][] grid, Figure shape) {
        // The extent holds the largest Y and X offsets. Example: a shape spanning 2 rows and 3
        // columns on a 5x5 board has extent (1,2) and starts at (2,1).
        Position extent = getExtent(shape);
        return new Position((grid.length - extent.row) / 2, (grid[0].length - extent.column) / 2);
    }

    private static Position getExtent(Figure shape) {
        int w = 0;
        int h = 0;
        for (Point point : shape.getPointList()) {
            h = point.getY() > h ? point.getY() : h;
            w = point.getX() > w ? point.getX() : w;
        }
        return new Position(h, w);
    }

    private static ArrayList<ArrayList<TileType>> buildGrid(int[][] placement, ArrayList<PlacedShape> placements) {
        ArrayList<ArrayList<TileType>> grid = new ArrayList<ArrayList<TileType>>();
        boolean leadingRow = true;
        int topRows = 0;
        int bottomCols = 0;
        // Each placement column becomes one grid row, which transposes the board. An all-empty
        // column is dropped, but only those before the first occupied one add to topRows.
        for (int col = 0; col < placement.length; col++) {
            boolean emptyCol = true;
            ArrayList<TileType> gridcol = new ArrayList<TileType>();
            for (int row = 0; row < placement[col].length; row++) {
                // Non-debug packing leaves only 0 and 1; the values 2 to 5 map to the higher LEVEL
                // tiles, and anything else becomes SHADOW.
                if (placement[row][col] == 1) {
                    gridcol.add(TileType.LEVEL_0);
                } else if (placement[row][col] == 2) {
                    gridcol.add(TileType.LEVEL_1);
                } else if (placement[row][col] == 3) {
                    gridcol.add(TileType.LEVEL_2);
                } else if (placement[row][col] == 4) {
                    gridcol.add(TileType.LEVEL_3);
                } else if (placement[row][col] == 5) {
                    gridcol.add(TileType.LEVEL_4);
                } else {
                    gridcol.add(TileType.SHADOW);
                }
                if (placement[row][col] > 0) {
                    leadingRow = false;
                    emptyCol = false;
                }
            }
            if (!emptyCol) {
                grid.add(gridcol);
            } else if (leadingRow) {
                topRows++;
            }
        }
        if (grid.size() > 0) {
            boolean leadingCol = true;
            bottomCols = 0;
            int col = grid.get(0).size() - 1;
            // Scans right to left, so removing column col leaves the lower indices valid. Empty
            // columns to the right of the rightmost occupied one are removed without being
            // counted, and those to its left add to bottomCols. Example: occupied placement rows 2
            // to 4 on a 5x5 board remove grid columns 1 and 0, so bottomCols is 2.
            while (col > -1) {
                boolean emptyCol = true;
                for (int row = 0; row < grid.size(); row++) {
                    if (grid.get(row).get(col) != TileType.SHADOW) {
                        emptyCol = false;
                        leadingCol = false;
                        break;
                    }
                }
                if (emptyCol) {
                    for (int row = 0; row < grid.size(); row++) {
                        grid.get(row).remove(col);
                    }
                    if (!leadingCol) {
                        bottomCols++;
                    }
                }
                col--;
            }
        }
        // Swap row and column to match the grid's orientation.
        for (PlacedShape shape : placements) {
            int tmp = shape.getPosition().row;
            shape.getPosition().setRow(shape.getPosition().column);
            shape.getPosition().setColumn(tmp);
        }
        for (PlacedShape shape : placements) {
            // After the swap, X offsets the row and Y the column, as LevelCache.placeShape reads
            // them. Example: placement row 2, column 1 with topRows 1 and bottomCols 2 becomes
            // (1,2) and then (0,0).
            shape.getPosition().setRow(shape.getPosition().row - topRows);
            shape.getPosition().setColumn(shape.getPosition().column - bottomCols);
        }
        return grid;
    }

    private static ArrayList<Figure> createShapes(int shapeCount) {
        Vector<TileType> freeBalls = new Vector<TileType>();
        freeBalls.addAll(ballTypes);
        ArrayList<Figure> ret = new ArrayList<Figure>(shapeCount);
        // Each draw removes the type it picks; a ninth shape would call nextInt(0), which throws
        // IllegalArgumentException and so sends generate into a retry.
        Random random = new Random();
        for (int shape = 0; shape < shapeCount; shape++) {
            Figure nextShape = Figure.createRandom();
            nextShape.setOverrideBall(freeBalls.remove(random.nextInt(freeBalls.size())));
            ret.add(nextShape);
        }
        return ret;
    }

    private static int chooseBoardSize(int shapeCount) {
        int size = 0;
        // alt is a fair coin used only for five shapes: 4 or fewer shapes get 5, five get 5 or 6,
        // six get 7, and seven or more get 8.
        int alt = (int) (2 * Math.random());
        if (shapeCount <= 3 || shapeCount == 4) {
            size = 5;
        } else if (shapeCount == 5) {
            size = alt == 0 ? 5 : 6;
        } else if (shapeCount == 6) {
            size = 7;
        } else if (shapeCount == 7) {
            size = 8;
        } else if (shapeCount == 8) {
            size = 8;
        } else {
            size = 8;
        }
        return size;
    }
}
