/*
 * An immutable pair of ints, where getRow and getCol return the same values as getX and getY.
 * sameAs compares values and answers false for null. Since equals is not overridden, equals and ==
 * compare identity.
 */
package com.obbevel.common.util;

/**
 * A cell offset: x is the row, y the column.
 */
public class Point {

    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRow() {
        return x;
    }

    public int getCol() {
        return y;
    }

    public boolean sameAs(Point p) {
        return p != null && p.x == x && p.y == y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
