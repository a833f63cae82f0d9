package com.obbevel.common.sound;

/**
 * The game's sounds; SoundManager.play(n) plays the n-th.
 */
public enum SoundType {
    SOUND_STARTUP,
    SOUND_BLOW_ELEM,
    SOUND_APPEAR_NEW,
    SOUND_WIN,
    SOUND_GAME_OVER
}
