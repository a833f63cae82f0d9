package com.obbevel.common.sound;

import static org.robolectric.Shadows.shadowOf;

/**
 * Reads what the game's sound and music players did, through Robolectric's shadows.
 */
public class SoundProbe {

    public static boolean wasPlayed(int rawRes) {
        return shadowOf(SoundManager.getInstance().soundPool).wasResourcePlayed(rawRes);
    }

    public static boolean musicPlaying() {
        MusicManager music = MusicManager.getInstance();
        return music.player != null && music.player.isPlaying();
    }
}
