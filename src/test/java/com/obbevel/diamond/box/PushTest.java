/*
 * Drives NotificationService, the alarm that starts it and the notification it posts, with
 * ServerTestBase's local game server running for each test. The text that is posted changes with
 * the stored coins and with the last stored position, which the service reads and updates.
 * PushTest writes those values through its own PreferenceStore on the "diamondbox" preferences,
 * the same name the service intent passes as gamename. runService sends one start command and
 * waits until the service stops itself before it reads the notification.
 */
package com.obbevel.diamond.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.notification.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The name matches the gamename extra, so values set here are the ones the service sees.
     */
    private final PreferenceStore store = new PreferenceStore(app, "diamondbox");
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The game's alarm must carry these same two extras, as the alarm test checks.
     */
    private Intent serviceIntent() {
        return new Intent(app, NotificationService.class)
                .putExtra("gamename", "diamondbox").putExtra("classname", DiamondBox.class.getName());
    }

    /** Runs the service as the alarm starts it; returns the notification it posted, or null. */
    private Notification runService() throws InterruptedException {
        // Leaves only this run's notification in the list, so get(0) is the one just posted.
        notifications.cancelAll();
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, serviceIntent()).create().startCommand(0, 1);
        // The service works off the main thread, and waitFor polls for up to 5 s; the test fails
        // if the service has not stopped itself by then.
        assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        // Null means nothing was posted, as happens when push is turned off.
        return shadowOf(notifications).getAllNotifications().isEmpty() ? null
                : shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void oneServiceHandlesEachIntentItIsSent() throws Exception {
        // One created service receives start ids 1 and 2; the list is emptied before each, so each
        // command must post a notification of its own.
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class, serviceIntent()).create();
        for (int id = 1; id <= 2; id++) {
            notifications.cancelAll();
            service.startCommand(0, id);
            assertTrue(waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        }
    }

    private static String text(Notification n) {
        return shadowOf(n).getContentText().toString();
    }

    @Test
    public void stoppingTheGameSetsAnAlarmForTheServiceOneDayLater() {
        start();
        controller.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; the trigger must lie within 60 s of now
        // plus that.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - day) < 60000);
        // Earlier starts are cleared, so the next started service is the one the alarm's intent
        // starts.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("diamondbox", started.getStringExtra("gamename"));
        assertEquals(DiamondBox.class.getName(), started.getStringExtra("classname"));
    }

    @Test
    public void recordTextShowsThePositionAndItsDrop() throws Exception {
        // With no position stored, the first run posts the plain text and stores position 1. Coins
        // 50 then give position 2, shown as "2 (-1)", one place down from the stored 1. Coins 300
        // give 1 again, shown with no change.
        store.setCoins(100);
        assertEquals(app.getString(R.string.push_text), text(runService()));
        assertEquals(1, store.getLastPosition());
        store.setCoins(50);
        assertEquals(app.getString(R.string.push_record_text, "2 (-1)"), text(runService()));
        assertEquals(2, store.getLastPosition());
        store.setCoins(300);
        assertEquals(app.getString(R.string.push_record_text, "1"), text(runService()));
        assertEquals(1, store.getLastPosition());
    }

    @Test
    public void plainTextWhenOfflineAndNothingWhenPushIsOff() throws Exception {
        // With pushenabled false nothing is posted. With the server stopped, and again with no
        // active network, the plain text is posted and the stored position stays 1.
        store.setLastPosition(1);
        store.putBoolean("pushenabled", false);
        assertNull(runService());
        store.putBoolean("pushenabled", true);
        server.stop();
        assertEquals(app.getString(R.string.push_text), text(runService()));
        // A new server runs again, so the last case fails only for the missing network.
        startServer();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.push_text), text(runService()));
        assertEquals(1, store.getLastPosition());
    }

    @Test
    public void tappingTheRecordOpensTheScores() throws Exception {
        store.setLastPosition(1);
        // The content intent starts the game. Starting the activity with that intent must open
        // ScoresTab right away and show no dialog.
        runService().contentIntent.send();
        start(shadowOf(app).getNextStartedActivity());
        assertEquals(ScoresTab.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
