/*
 * Runs on the IntentService worker thread: onHandleIntent reads a game name and a target activity
 * class from the intent extras and, if push is enabled in that game's PreferenceStore,
 * requestCount sends the stored best score to the server. The reply handler parses the returned
 * number into the static pendingCount, adding one, or sets -1 on failure. showPushMessage then
 * compares pendingCount with the stored last position, saves the new value and posts a
 * notification that launches the target class. requestCount blocks on join until the reply
 * thread's looper quits, so the worker ends only after the reply is handled.
 */
package com.obbevel.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.obbevel.common.ResourceIds;
import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.common.net.RequestParams;
import com.obbevel.common.net.ServerRequest;
import com.obbevel.common.tracking.ResultLogger;
import com.obbevel.common.tracking.Tracker;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class NotificationService extends IntentService {

	/**
	 * Static, so the value outlives each intent; -1 marks no usable count.
	 */
	private static int pendingCount = -1;
	String gameName = null;
	Class targetClass = null;

	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		try {
			if (null != bundle) {
				gameName = (String) bundle.get("gamename");
				targetClass =Class.forName((String) bundle
						.get("classname"));
			}
			PreferenceStore storage = new PreferenceStore(this, gameName);

			// Both values are needed later: the notification intent is built from targetClass and
			// the notification id is gameName's hash.
			if (gameName != null && targetClass != null)
				if(storage.isPushEnabled())
					requestCount();

		} catch (Exception e) {
			// An unloadable class name, or the InterruptedException from requestCount, ends up
			// here after printing the trace.
			e.printStackTrace();
		}
	}

	private void showNotification(String msg, boolean record) {
		// The truncated time changes from call to call, so each notification gets its own
		// PendingIntent rather than updating an earlier one.
		int requestCode = (int) System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(getApplicationContext(), targetClass);
		// The extra tells the launched activity whether the record message or the plain one was
		// shown.
		if (record)
			intent.putExtra("PushRecord", true);
		else
			intent.putExtra("PushSimple", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, requestCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext())
				.setSmallIcon(ResourceIds.drawable.push_icon)
				.setContentTitle(
						getApplicationContext().getResources().getString(
								ResourceIds.string.app_name))
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(msg)).setContentText(msg)
				.setAutoCancel(true);

		builder.setContentIntent(contentIntent);

		// Keyed by gameName's hash, so a new notification for the same game replaces the previous
		// one.
		notificationManager.notify(gameName.hashCode(), builder.build());

		Tracker.init(this);
		ResultLogger
				.log(record ? Tracker.ActionResult.RECORD : Tracker.ActionResult.INFO);
	}

	public void requestCount() throws InterruptedException {

		PreferenceStore storage = new PreferenceStore(this, gameName);
		RequestParams params = new RequestParams(storage.getBestScore(), gameName,
				"classic");

		if (isNetworkAvailable()) {
			// request the contents from the server; the reply is handled on a thread of its own,
			// whose looper quits after it, so this service's worker thread goes on

			HandlerThread replyThread = new HandlerThread("NotificationReply");
			replyThread.start();
			new ServerRequest(new Handler(replyThread.getLooper()) {
				@Override
				public void handleMessage(Message message) {

					if (message.obj != null) {
						String countStr = message.obj.toString();
						try {
							pendingCount = Integer.parseInt(countStr);

							// A reply of 4 becomes 5; a negative reply such as -3 is kept as it is
							// and later yields the plain message.
							if (pendingCount >= 0)
								pendingCount += 1;

						} catch (Exception e) {
							pendingCount = -1;
						}
					} else {
						pendingCount = -1;
					}

					showPushMessage();

					Looper.myLooper().quit();
				}
			}, params).start();

			// Returns only after handleMessage has quit the reply thread's looper and that thread
			// has ended.
			replyThread.join();
		} else {
			// Here showPushMessage runs before the reset, so it reads whatever pendingCount a
			// previous run left, initially -1.
			showPushMessage();
			pendingCount = -1;
		}

	}

	public boolean isNetworkAvailable() {
		boolean result = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.isConnectedOrConnecting())
					result = true;
			}
		} catch (Exception e) {
		}

		// Any exception during the lookup leaves the result false, as if offline.
		return result;
	}

	public void showPushMessage() {

		PreferenceStore store = new PreferenceStore(this, gameName);

		int max = store.getLastPosition();

		if (pendingCount > 0) {
			String increase = "";

			// Show how many places were lost since the last stored value
			if (pendingCount > max) {
				// With a stored 3 and a count of 7, increase is " (-4)".
				increase = " (-" + (pendingCount - max) + ")";
			}

			// Saved before the message is chosen, so the next run compares against this count.
			store.setLastPosition(pendingCount);

			// max still holds the value from before the update, so a run with no stored position
			// above 0 gets the plain text.
			if (max > 0 && pendingCount > 0) {
				showNotification(
						String.format(getResources().getString(
								ResourceIds.string.push_record_text), pendingCount
								+ increase), true);

			} else {
				showNotification(
						getResources().getString(ResourceIds.string.push_text),
						false);
			}
		} else {
			// A count of 0 or less, including the -1 left by a failed request, falls back to the
			// plain message.
			showNotification(
					getResources().getString(ResourceIds.string.push_text),
					false);
		}

	}
}
