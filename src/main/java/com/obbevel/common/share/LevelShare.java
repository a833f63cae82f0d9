/*
 * Sends requests to the game server through ServerRequest threads and handles the replies on the
 * main looper. share stores levelData and, when it gets a code, tells the listener and opens a
 * send chooser with the level link. sendShareIntent asks for the level of a code and passes the
 * reply to the listener.
 */
package com.obbevel.common.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obbevel.common.ResourceIds;
import com.obbevel.common.net.ServerRequest;
import com.obbevel.common.prefs.PreferenceStore;

/**
 * Carries a level through the game server: share stores it and sends its link, sendShareIntent
 * fetches the level of a code.
 */
public class LevelShare {

    private final ShareListener listener;
    private final String game;
    private final String levelData;

    public LevelShare(ShareListener listener, PreferenceStore prefs, String game, String levelData) {
        this.listener = listener;
        this.game = game;
        this.levelData = levelData;
    }

    public void share(final Activity activity) {
        // The handler runs on the main looper, so its callback can start an activity.
        request("share?game=" + Uri.encode(game) + "&level=" + Uri.encode(levelData), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // When the request fails, share stops here and the listener is not told.
                if (message.obj == null) {
                    return;
                }
                String code = message.obj.toString();
                listener.onCodeShared(code);
                String link = ServerRequest.getServer() + "/" + game + "/" + code;
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, activity.getString(ResourceIds.string.share_level,
                        activity.getString(ResourceIds.string.app_name), link));
                activity.startActivity(send);
            }
        });
    }

    public void sendShareIntent(Activity activity, final String code) {
        request("level?game=" + Uri.encode(game) + "&code=" + Uri.encode(code), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Unlike share, this passes the reply even when it is null after a failure, so
                // onCodeReceived must accept a null level.
                listener.onCodeReceived(message.obj, code);
            }
        });
    }

    private void request(String path, Handler handler) {
        // Each request runs on a new thread.
        new ServerRequest(handler, path).start();
    }
}
