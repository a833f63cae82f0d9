/*
 * Builds random connected figures. It starts from one cell at the origin, repeatedly adds a free
 * neighbouring cell chosen from grow's candidates, then shifts every cell so the smallest x and y
 * become zero. Diagonal neighbours count only when orthogonal-only is off. The bounding box stops
 * widening at five cells per axis, so no figure spans more than five.
 */
package com.obbevel.diamond.box.figures;

import com.obbevel.common.util.Point;

import java.util.Random;
import java.util.Vector;

public class RandomFigure extends Figure {

    @Override
    protected void resetPoints() {
        points = new Vector<Point>();
    }
    
    /**
     * Copies the given points into this figure's own vector, so later changes to pts do not reach
     * the figure.
     */
    public void setPoints(Vector<Point> pts) {
        points.clear();
        points.addAll(pts);
    }

    public static Figure build(int count, boolean orthOnly) {
        Vector<Point> available = new Vector<Point>();
        Point p = new Point(0, 0);
        Random r = new Random();
        available.add(p);
        for (int i = 1; i < count; i++) {
            // A free cell next to two placed cells is listed twice, so cells touching more of the
            // figure are likelier picks. A count of 1 or less yields just the origin.
            Vector<Point> locations = grow(available, orthOnly);
            int nLocation = r.nextInt(locations.size());
            available.add(locations.get(nLocation));
        }

        // find min x and y
        int min_x = 0;
        int min_y = 0;
        // Both minimums start at 0 because the origin is always present, so the shift is never
        // negative. Example: (0,0), (-1,0), (-1,1) become (1,0), (0,0), (0,1).
        for (Point pAdd : available) {
            if (pAdd.getY() < min_y) {
                min_y = pAdd.getY();
            }
            if (pAdd.getX() < min_x) {
                min_x = pAdd.getX();
            }
        }
        // align all points to top left axis
        Vector<Point> newAvailable = new Vector<Point>();
        for (Point pAdd : available) {
            newAvailable.add(new Point(pAdd.getX() + min_x * -1, pAdd.getY()
                    + min_y * -1));
        }
        
        RandomFigure ret = new RandomFigure();
        ret.setPoints(newAvailable);
        return ret;
    }

    private static Vector<Point> grow(Vector<Point> current, boolean orthogonal) {
        int min_x = 0;
        int min_y = 0;
        int max_x = 0;
        int max_y = 0;
        for (Point p : current) {
            if (p.getX() < min_x) {
                min_x = p.getX();
            }
            if (p.getX() > max_x) {
                max_x = p.getX();
            }
            if (p.getY() < min_y) {
                min_y = p.getY();
            }
            if (p.getY() > max_y) {
                max_y = p.getY();
            }
        }
        // An axis narrower than five cells widens by one on each side. Example: x from -2 to 1
        // lets candidates use -3 to 2; once -3 is taken the span is 5, and x stays within -3 to 1.
        if (max_x - min_x + 1 < 5) {
            min_x -= 1;
            max_x += 1;
        }
        if (max_y - min_y + 1 < 5) {
            min_y -= 1;
            max_y += 1;
        }

        Vector<Point> newPoints = new Vector<Point>();
        for (Point p : current) { // just add available slots
            if (p.getY() - 1 >= min_y) {
                newPoints.add(new Point(p.getX(), p.getY() - 1));
            }
            if (p.getX() - 1 >= min_x) {
                newPoints.add(new Point(p.getX() - 1, p.getY()));
            }
            if (p.getY() + 1 <= max_y) {
                newPoints.add(new Point(p.getX(), p.getY() + 1));
            }
            if (p.getX() + 1 <= max_x) {
                newPoints.add(new Point(p.getX() + 1, p.getY()));
            }

            if (!orthogonal) {
                // diag
                if (p.getY() - 1 >= min_y && p.getX() - 1 >= min_x) {
                    newPoints.add(new Point(p.getX() - 1, p.getY() - 1));
                }
                if (p.getX() - 1 >= min_x && p.getY() + 1 <= max_y) {
                    newPoints.add(new Point(p.getX() - 1, p.getY() + 1));
                }
                if (p.getY() + 1 <= max_y && p.getX() + 1 <= max_x) {
                    newPoints.add(new Point(p.getX() + 1, p.getY() + 1));
                }
                if (p.getX() + 1 <= max_x && p.getY() - 1 >= min_y) {
                    newPoints.add(new Point(p.getX() + 1, p.getY() - 1));
                }
            }
        }

        // Drops candidates that land on occupied cells; free cells listed more than once stay in
        // the list.
        Vector<Point> toRemove = new Vector<Point>();
        for (Point checked : newPoints) {
            for (Point available : current) {
                if (checked.getY() == available.getY()
                        && checked.getX() == available.getX()) {
                    toRemove.add(checked);
                }
            }
        }
        newPoints.removeAll(toRemove);

        return newPoints;
    }
}
