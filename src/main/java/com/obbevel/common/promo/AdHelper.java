package com.obbevel.common.promo;

/**
 * A game's own promotion helper; a game without one returns null.
 */
public interface AdHelper {
}
