/*
 * One process-wide instance records, in epoch milliseconds, when init or registerAction last ran.
 * Both overwrite the same field.
 */
package com.obbevel.common.session;

import android.content.Context;

/**
 * Keeps the time of the player's last action.
 */
public class GameSession {

    private static final GameSession instance = new GameSession();

    private long lastAction;

    public static GameSession getInstance() {
        return instance;
    }

    public void init(Context context) {
        lastAction = System.currentTimeMillis();
    }

    public void registerAction() {
        lastAction = System.currentTimeMillis();
    }
}
