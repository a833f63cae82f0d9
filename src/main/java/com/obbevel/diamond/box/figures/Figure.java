/*
 * Holds a figure as a list of cell points plus the tile type used to draw it, and creates random
 * figures sized by DataProvider's max count. createRandom picks a cell count and whether diagonal
 * growth is allowed, then delegates to RandomFigure.build. toSerialString and parse convert the
 * points to text and back. The point vector is returned live, so a caller who changes it changes
 * the figure.
 */
package com.obbevel.diamond.box.figures;

import com.obbevel.common.ui.TileType;
import com.obbevel.common.util.Point;
import com.obbevel.diamond.box.data.DataProvider;

import java.util.Random;
import java.util.Vector;

public abstract class Figure {

    Vector<Point> points = new Vector<Point>();
    
    protected abstract void resetPoints();
    
    TileType overrideBall;
    
    /**
     * resetPoints is abstract and called here, so an override runs before its own class's field
     * initializers and must not rely on them.
     */
    public Figure() {
        resetPoints();
    }

    /**
     * One generator is shared by every figure and every createRandom call.
     */
    static Random r = new Random();

    public Vector<Point> getPoints() {
        return points;
    }

    public Vector<Point> getPointList() {
        return points;
    }

    public int getPointCount() {
        return points.size();
    }

    public static Figure createRandom() {
        Figure ret;

        // Later branches allow more cells, and from 2000 up they also allow diagonal growth.
        // Example at 300: nextInt(4) gives a count of 3 to 6. A 3 becomes 4 when nextInt(100) is
        // 26 to 99, which happens 74 times in 100. A 5 or 6 becomes 5 at the same odds, so 6 stays
        // rare.
        if (DataProvider.getInstance().getMaxCount() < 10) {
            int count = r.nextInt(2) + 3;
            ret = RandomFigure.build(count, true);
        } else if (DataProvider.getInstance().getMaxCount() < 50) {
            int count = r.nextInt(3) + 3;
            ret = RandomFigure.build(count, true);
        } else if (DataProvider.getInstance().getMaxCount() < 150) {
            int count = r.nextInt(3) + 3;
            if (count > 4 && r.nextInt(10) > 1) {
                count = 5;
            }
            ret = RandomFigure.build(count, true);
        } else if (DataProvider.getInstance().getMaxCount() < 500) {
            int count = r.nextInt(4) + 3;
            if (count == 3 && r.nextInt(100) > 25) {
                count = 4;
            }
            if (count > 4 && r.nextInt(100) > 25) {
                count = 5;
            }
            ret = RandomFigure.build(count, true);
        } else if (DataProvider.getInstance().getMaxCount() < 1000) {
            int count = r.nextInt(5) + 3;
            if (count == 3 && r.nextInt(100) > 25) {
                count = 4;
            }
            if (count > 5 && r.nextInt(10) > 2) {
                count = 5;
            }
            ret = RandomFigure.build(count, true);
        } else if (DataProvider.getInstance().getMaxCount() < 2000) {
            int count = r.nextInt(6) + 3;
            if (count == 3 && r.nextInt(100) > 30) {
                count = 4;
            }
            if (count > 5 && r.nextInt(100) > 35) {
                count = 5;
            }
            ret = RandomFigure.build(count, true);
        } else if (DataProvider.getInstance().getMaxCount() < 5000) {
            int count = r.nextInt(6) + 3;
            if (count == 3 && r.nextInt(100) > 35) {
                count = 4;
            }
            if (count > 5 && r.nextInt(10) > 3) {

                count = 5;
            }
            ret = RandomFigure.build(count, r.nextInt(10) >= 2); // 80% orthogonal only
        } else if (DataProvider.getInstance().getMaxCount() < 10000) {
            int count = r.nextInt(6) + 3;
            if (count == 3 && r.nextInt(100) > 40) {
                count = 4;
            }
            if (count > 5 && r.nextInt(100) > 45) {
                count = 5;
            }
            // Growth is orthogonal only in 6 of 10 calls here, and in 5 of 10 in the last tier.
            ret = RandomFigure.build(count, r.nextInt(10) >= 4);
        } else {
            int count = r.nextInt(6) + 3;
            if (count == 3 && r.nextInt(100) > 40) {
                count = 4;
            }
            if (count > 5 && r.nextInt(10) > 4) {
                count = 5;
            }
            ret = RandomFigure.build(count, r.nextInt(10) >= 5);
        }
        return ret;
    }

    @Override
    public String toString() {
        return "Figure " + getPointCount() + " points=" + getPointList();
    }

    public TileType getDefaultBall() {
        return TileType.BALL_0;
    }

    /**
     * The override wins whenever it is set, and setOverrideBall(null) returns to getDefaultBall.
     */
    public TileType getBall() {
        TileType retVal;
        if(overrideBall != null) {
            retVal = overrideBall;
        } else {
            retVal = getDefaultBall();
        }
        return retVal;
    }

    public void setOverrideBall(TileType ball) {
        overrideBall = ball;
    }

    /**
     * Writes x.y; for each point in list order, so (1,2) then (2,1) gives "1.2;2.1;", and an empty
     * figure gives "".
     */
    public String toSerialString() {
        String retVal = "";
        for (Point p : points) {
            retVal += (p.getX() + "." + p.getY() + ";");
        }
        return retVal;
    }
    // 1.2;2.1;2.4;
    public static Figure parse(String serial) {
        // Trace for "1.2;2.1;": the first pass cuts "1.2", keeps "2.1;" and adds (1,2); the second
        // pass adds (2,1) and leaves "". Text after the last semicolon is ignored. A piece without
        // a dot, or with parts that are not numbers, throws.
        int nSemicolon = serial.indexOf(";");
        Vector<Point> parsedPoints = new Vector<Point>();
        
        while(nSemicolon > -1 && serial.length() > 1) {
            String str = serial.substring(0, nSemicolon);
            serial = serial.substring(serial.indexOf(";")+1);
            String x = str.substring(0, str.indexOf("."));
            String y = str.substring(str.indexOf(".") + 1);
            parsedPoints.add(new Point(Integer.parseInt(x), Integer.parseInt(y)));
            nSemicolon = serial.indexOf(";");
        }
        
        // The result is always a RandomFigure with no override ball, so getBall gives the default.
        RandomFigure ret = new RandomFigure();
        ret.setPoints(parsedPoints);
        
        return ret;
    }

    /**
     * Passes when the sizes are equal and every point here has a sameAs match in f, in any order.
     */
    public boolean sameShape(Figure f) {
        boolean retVal = false;
        if(points.size() == f.getPointList().size()) {
            for (Point p : points) {
                boolean found = false;
                for (Point other : f.getPointList()) {
                    if(p.sameAs(other)) {
                        found = true;
                    }
                }
                if(!found) {
                    return false;
                }
            }
            retVal = true;
        }
        return retVal;
    }
}
