/*
 * Plays the plug-in the way the game's scripting side would, printing each callback and result
 * instead of asserting. It starts the game activity, installs a printing listener, and runs init
 * on its own thread while the main looper is pumped. It then schedules a notification a minute
 * ahead and fires its alarm at once, shows a two-button alert and presses its positive button, and
 * prints a few device facts. Work posted to the main thread runs only when the looper is idled, so
 * each UI step is followed by idleMainLooper before its effect is read.
 */
package com.selvevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.selvevik.LocalNotification;
import com.selvevik.bitmangoext.NativeInterfaceListener;
import com.selvevik.bitmangoext.bitmangoext;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;

/**
 * Plays the game's C# side under Robolectric: starts the game's activity, hands in a listener
 * that prints each callback and calls a few plug-in methods as the game does. Not part of the test suite;
 * the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws InterruptedException {
        // setup() runs create, start and resume, so the game activity is running before any
        // plug-in call below.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Set before init and the alert so that every callback they raise reaches this printer.
        bitmangoext.setListener(new NativeInterfaceListener() {
            public void selectAlbumCanceled() { System.out.println("-> selectAlbumCanceled()"); }
            public void selectAlbumSucceeded(String path) { System.out.println("-> selectAlbumSucceeded(" + path + ")"); }
            public void takePhotoSucceeded(String path) { System.out.println("-> takePhotoSucceeded(" + path + ")"); }
            public void takePhotoCanceled() { System.out.println("-> takePhotoCanceled()"); }
            public void showShareClosed(boolean isShared) { System.out.println("-> showShareClosed(" + isShared + ")"); }
            public void alertButtonClicked(String label) { System.out.println("-> alertButtonClicked(" + label + ")"); }
            public void alertButtonCanceled() { System.out.println("-> alertButtonCanceled()"); }
            public void OnPermissionGranted(int result) { System.out.println("-> OnPermissionGranted(" + result + ")"); }
            public void numberInputClicked(int number) { System.out.println("-> numberInputClicked(" + number + ")"); }
            public void dateOfBirthSelected(int year, int month, int day) {
                System.out.println("-> dateOfBirthSelected(" + year + ", " + month + ", " + day + ")");
            }
        });

        // The game calls init from its own thread while the UI thread keeps running.
        final boolean[] ready = new boolean[1];
        // A one-element array lets the lambda hand back init's result, because a lambda may only
        // capture effectively final locals.
        Thread gameThread = new Thread(() -> ready[0] = bitmangoext.init());
        gameThread.start();
        // init waits on work done on the UI thread, and Robolectric runs that work only when the
        // main looper is idled, so each round pumps the looper and then waits at most 10 ms for
        // the game thread.
        while (gameThread.isAlive()) {
            ShadowLooper.idleMainLooper();
            gameThread.join(10);
        }
        System.out.println("init() = " + ready[0]);

        // Built in the MM/dd/yyyy HH:mm:ss form that registNotification parses, 60 000 ms ahead so
        // the date lies in the future; LocalNotificationTest shows that past dates are refused.
        String at = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(System.currentTimeMillis() + 60_000);
        boolean scheduled = LocalNotification.instance()
                .registNotification("Your lives are full!", "Lollipop", at, true, 1, true, null, null);
        System.out.println("registNotification(" + at + ") = " + scheduled);
        // Robolectric's alarm manager never fires on its own; firing the next alarm delivers its
        // broadcast at once, and the idle lets the receiver post the notification.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // get(0) expects the fired alarm to have posted this one notification and throws on an
        // empty list.
        Notification posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        System.out.println("posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT));

        // The dialog can be found only after the main looper has been idled.
        bitmangoext.showAlert("Bonus", "Take your daily bonus?", "Take", "Later");
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("alert shown: " + shadowOf(alert).getTitle());
        // This should print alertButtonClicked(Take); the idle lets the dialog's click handler
        // run.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // These read their facts at once and need no looper pumping; DeviceFactsTest expects 268
        // and "1" for the first two, and HasPermission answers 0, 1 or 2.
        System.out.println("GetBundleVersionCode() = " + bitmangoext.GetBundleVersionCode());
        System.out.println("GetUserLevel() = " + bitmangoext.GetUserLevel());
        System.out.println("HasPermission(POST_NOTIFICATIONS) = "
                + bitmangoext.HasPermission("android.permission.POST_NOTIFICATIONS"));
    }
}
