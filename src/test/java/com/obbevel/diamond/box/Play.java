package com.obbevel.diamond.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.GameServer;

/**
 * Starts the game under Robolectric, with the game-server stand-in on this machine: prints the
 * stage, the score and the pieces in the bar, and writes target/screen.png. Run by the README's
 * start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play extends GameTestBase {

    @Test
    public void play() throws Exception {
        GameServer server = new GameServer(Integer.getInteger("port", 8080));
        System.setProperty("obbevel.server", server.getAddress());
        try {
            start();
            System.out.println("game server: " + server.getAddress());
            System.out.println("stage: " + stageText());
            System.out.println("score: " + scoreText());
            System.out.println("pieces in the bar: " + piecesInBar());
            System.out.println("free cells: " + freeCells());
            View screen = game.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
