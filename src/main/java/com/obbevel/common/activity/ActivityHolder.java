/*
 * One static instance holds the GameContext and game name that init stores; other classes read
 * them back through getInstance.
 */
package com.obbevel.common.activity;

import com.obbevel.common.GameContext;

/**
 * Process-wide holder of the running game and its name.
 */
public class ActivityHolder {

    private static final ActivityHolder instance = new ActivityHolder();

    private GameContext gameContext;
    private String gameName;

    /**
     * Must run before DialogUtils or DialogHelper look up the activity. Calling it again replaces
     * both values.
     */
    public static void init(GameContext gameContext, String gameName) {
        instance.gameContext = gameContext;
        instance.gameName = gameName;
    }

    public static ActivityHolder getInstance() {
        return instance;
    }

    public GameContext getGameContext() {
        return gameContext;
    }

    public String getGameName() {
        return gameName;
    }
}
