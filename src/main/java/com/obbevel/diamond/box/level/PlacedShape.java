/*
 * Pairs a figure with its LevelGenerator.Position, which buildGrid shifts in place, and converts
 * the pair to and from a shape:row.column text key.
 */
package com.obbevel.diamond.box.level;

import com.obbevel.diamond.box.figures.Figure;

public class PlacedShape {
    Figure shape;
    LevelGenerator.Position position;

    public PlacedShape(Figure shape, LevelGenerator.Position position) {
        this.shape = shape;
        this.position = position;
    }

    public Figure getShape() {
        return shape;
    }

    public LevelGenerator.Position getPosition() {
        return position;
    }

    public String toKey() {
        return shape.toSerialString() + ":" + position.toKey();
    }

    public static PlacedShape parse(String key) {
        // Splits at the first colon, so the key reads back only if the figure's serial text
        // contains no colon.
        String shapeStr = key.substring(0, key.indexOf(":"));
        String posStr = key.substring(key.indexOf(":") + 1);
        return new PlacedShape(Figure.parse(shapeStr), LevelGenerator.Position.parse(posStr));
    }
}
