/*
 * A single SoundPool holds one loaded sound per SoundType, and play picks a sound by the type's
 * ordinal.
 */
package com.obbevel.common.sound;

import android.media.AudioManager;
import android.media.SoundPool;

import com.obbevel.common.GameContext;

/**
 * Short sounds, loaded once from the game's sound resources.
 */
public class SoundManager {

    private static final SoundManager instance = new SoundManager();

    SoundPool soundPool;
    /**
     * Indexed by SoundType ordinal; 0 marks a type that has no sound loaded.
     */
    private final int[] soundIds = new int[SoundType.values().length];

    public static SoundManager getInstance() {
        return instance;
    }

    public void init(GameContext context) {
        // Calling init again releases the old pool and reloads every sound.
        if (soundPool != null) {
            soundPool.release();
        }
        // At most 4 sounds play at the same time.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        for (SoundType t : SoundType.values()) {
            int res = context.loadCellSound(t);
            soundIds[t.ordinal()] = res != 0 ? soundPool.load(context.getActivity(), res, 1) : 0;
        }
    }

    /**
     * Plays SoundType.values()[n]; a sound the game has none for stays silent.
     */
    public void play(int n) {
        if (soundPool != null && n >= 0 && n < soundIds.length && soundIds[n] != 0) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            soundPool.play(soundIds[n], 1f, 1f, 1, 0, 1f);
        }
    }
}
