package com.obbevel.diamond.box;

import org.junit.After;
import org.junit.Before;

import standin.GameServer;

/**
 * Runs the game-server stand-in on a free local port and points the game at it.
 */
public abstract class ServerTestBase extends GameTestBase {

    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        System.setProperty("obbevel.server", server.getAddress());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("obbevel.server");
    }
}
