package com.obbevel.common.net;

import android.net.Uri;

/**
 * A position request: the player's score in a game and mode.
 */
public class RequestParams {

    private final int score;
    private final String game;
    private final String mode;

    public RequestParams(int score, String game, String mode) {
        this.score = score;
        this.game = game;
        this.mode = mode;
    }

    String toPath() {
        return "position?game=" + Uri.encode(game) + "&mode=" + Uri.encode(mode) + "&score=" + score;
    }
}
