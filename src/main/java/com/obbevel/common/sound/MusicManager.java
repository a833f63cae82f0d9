/*
 * One process-wide MediaPlayer loops a single music resource. init and play create the player, and
 * stop releases it, so each play after stop builds a new one.
 */
package com.obbevel.common.sound;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The looping background music.
 */
public class MusicManager {

    private static final MusicManager instance = new MusicManager();

    private Context context;
    MediaPlayer player;
    private int playerRes;

    public static MusicManager getInstance() {
        return instance;
    }

    public void init(Context context, int res) {
        stop();
        // Keeps the application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        player = MediaPlayer.create(this.context, res);
        playerRes = res;
    }

    /**
     * Loops res; music that is already playing goes on without a restart.
     */
    public void play(int res) {
        // play has no effect until init has stored a context.
        if (context == null) {
            return;
        }
        // A player released by stop, or one made for a different resource, is replaced.
        if (player == null || playerRes != res) {
            stop();
            player = MediaPlayer.create(context, res);
            playerRes = res;
        }
        // MediaPlayer.create can return null, which leaves the music silent.
        if (player != null && !player.isPlaying()) {
            player.setLooping(true);
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
