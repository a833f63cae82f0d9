/*
 * Reports whether a tile type is one of the five bonus types, BONUS_0 to BONUS_4; null gives
 * false.
 */
package com.obbevel.common.ui;

public class BonusTiles {

    public static boolean isBonus(TileType t) {
        return t == TileType.BONUS_0 || t == TileType.BONUS_1
                || t == TileType.BONUS_2 || t == TileType.BONUS_3
                || t == TileType.BONUS_4;
    }
}
