package com.obbevel.common.net;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET on the game server; the handler gets the reply body, or null, as message.obj.
 */
public class ServerRequest extends Thread {

    /**
     * The game server's address, a setting; by default this machine.
     */
    public static String getServer() {
        // Read from the system property obbevel.server on every call, so a change takes effect for
        // the next request.
        return System.getProperty("obbevel.server", "http://localhost:8080");
    }

    private final Handler handler;
    private final String path;

    public ServerRequest(Handler handler, RequestParams params) {
        this(handler, params.toPath());
    }

    public ServerRequest(Handler handler, String path) {
        this.handler = handler;
        this.path = path;
    }

    @Override
    public void run() {
        // Taken from the handler so sendMessage delivers it to that handler.
        Message message = handler.obtainMessage();
        message.obj = get(getServer() + "/" + path);
        handler.sendMessage(message);
    }

    private static String get(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and reading may each take up to 5 seconds before an exception ends the
            // request.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                // Any status other than 200 gives a null body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
