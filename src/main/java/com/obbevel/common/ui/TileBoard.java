package com.obbevel.common.ui;

/**
 * The cells of a board, by row and column.
 */
public class TileBoard {

    private final BoardCell[][] cells;

    public TileBoard(int cols, int rows) {
        cells = new BoardCell[rows][cols];
    }

    public int getRowsCount() {
        return cells.length;
    }

    public int getColsCount() {
        return cells.length == 0 ? 0 : cells[0].length;
    }

    public BoardCell getCell(int row, int col) {
        return cells[row][col];
    }

    public void setCell(int row, int col, BoardCell cell) {
        cells[row][col] = cell;
    }

    /**
     * A cell is empty while it holds a free tile.
     */
    public boolean isEmpty(int row, int col) {
        return cells[row][col] != null && cells[row][col].isInteractive();
    }
}
