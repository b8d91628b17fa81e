/*
 * Covers how LocalNotification schedules alarms through AlarmManager and how AlarmReceiver posts
 * the notification when an alarm fires. Tests register notifications through each overload and
 * then inspect Robolectric's scheduled alarms and the intents saved in their PendingIntents. fire
 * hands an alarm to the receiver, idles the main looper, and reads back the posted notification.
 * Dates are passed as MM/dd/yyyy HH:mm:ss strings, so trigger times are whole seconds.
 */
package com.selvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvevik.go.lollipoplinkmatch.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        // Started so the game is running; only the application context is kept for the tests.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Formats in the default time zone with the same pattern that registNotification parses.
     */
    private static String date(long millis) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(millis);
    }

    private static long inAnHour() {
        // Rounded down to a whole second before the hour is added, because the date string carries
        // no milliseconds; the alarm's trigger time can then equal this value exactly.
        return (System.currentTimeMillis() / 1000 + 3600) * 1000;
    }

    private Notification fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification is read under the fixed id 6002; the tests expect each fire to
        // replace the previous one, so the newest is returned.
        return shadowOf(nm).getNotification(6002);
    }

    @Test
    public void schedulesAtDateInEachForm() {
        long at = inAnHour();
        LocalNotification ln = LocalNotification.instance();
        // Each overload must schedule one RTC_WAKEUP alarm at exactly the given time.
        assertTrue(ln.registNotification("ticker", "title", date(at), true, 1, true, "app_icon", "app_icon"));
        assertTrue(ln.registNotification("title", "text", date(at), "app_icon", 2, false));
        assertTrue(ln.registNotification("ticker", "title", date(at), false, 3));

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(at, alarm.getTriggerAtMs());
        }
        // The alarm's PendingIntent targets AlarmReceiver and carries the notification's fields as
        // extras; with the first overload, the ticker also serves as the content text.
        Intent first = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), first.getComponent().getClassName());
        assertEquals("ticker", first.getStringExtra("tickerText"));
        assertEquals("title", first.getStringExtra("contentTitle"));
        assertEquals("ticker", first.getStringExtra("contentText"));
        assertTrue(first.getBooleanExtra("bigText", false));
        assertEquals("app_icon", first.getStringExtra("pictureName"));
        assertEquals("app_icon", first.getStringExtra("background"));
        Intent second = shadowOf(scheduled.get(1).operation).getSavedIntent();
        assertEquals("text", second.getStringExtra("contentText"));
        assertEquals("app_icon", second.getStringExtra("pictureName"));
    }

    @Test
    public void schedulesAfterDelay() {
        long before = System.currentTimeMillis();
        // The delay is in seconds: 60 puts the trigger 60 000 ms after the call, within bounds
        // taken just before and just after it.
        LocalNotification.instance().registNotification("ticker", "title", "text", 60, true);
        long trigger = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + 60_000 && trigger <= System.currentTimeMillis() + 60_000);
    }

    @Test
    public void cancelsScheduledIds() {
        LocalNotification ln = LocalNotification.instance();
        for (int id = 1; id <= 3; id++) {
            ln.registNotification("ticker", "title", date(inAnHour()), false, id);
        }
        // unregistNotification answers true for a scheduled id; unregistAllNotification takes a
        // comma-separated list of ids.
        assertTrue(ln.unregistNotification(3));
        ln.unregistAllNotification("1,2");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void refusesBadAndPastDatesAndUnknownIds() {
        LocalNotification ln = LocalNotification.instance();
        // A date in the wrong form and a date a minute in the past are both refused and schedule
        // nothing; an id that was never scheduled cannot be cancelled.
        assertFalse(ln.registNotification("ticker", "title", "2030-12-31 09:00", false, 1));
        assertFalse(ln.registNotification("ticker", "title", date(System.currentTimeMillis() - 60_000), false, 2));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(ln.unregistNotification(4));
    }

    @Test
    public void postsNotificationWhenAlarmFiresWithSoundOnlyIfAsked() {
        LocalNotification.instance().registNotification("ticker", "title", date(inAnHour()), true, 5);
        Notification n = fire(alarms.peekNextScheduledAlarm());

        // Posted on the selvevik channel with the title as title and the ticker as text; tapping
        // it starts UnityPlayerActivity.
        assertEquals("selvevik", n.getChannelId());
        assertEquals("title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ticker", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ticker", n.tickerText.toString());
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        // On Android 8 and later the channel plays the sound; a notification alerts unless held back.
        assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());

        LocalNotification.instance().registNotification("ticker", "quiet", date(inAnHour()), false, 6);
        Notification quiet = fire(alarms.peekNextScheduledAlarm());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, quiet.getGroupAlertBehavior());
    }

    @Test
    public void postsEachStyle() {
        LocalNotification ln = LocalNotification.instance();
        // The arguments choose the style: the big-text flag gives BigTextStyle with the ticker as
        // big text, a picture name gives BigPictureStyle, and a background alone gives the
        // custom_noti layout.
        ln.registNotification("ticker", "big", date(inAnHour()), false, 1, true, null, null);
        Notification big = fire(alarms.peekNextScheduledAlarm());
        assertEquals(Notification.BigTextStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("ticker", big.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        ln.registNotification("ticker", "picture", date(inAnHour()), false, 2, false, "app_icon", null);
        Notification picture = fire(alarms.peekNextScheduledAlarm());
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));

        ln.registNotification("ticker", "custom", date(inAnHour()), false, 3, false, null, "app_icon");
        Notification custom = fire(alarms.peekNextScheduledAlarm());
        assertEquals(R.layout.custom_noti, custom.contentView.getLayoutId());
        // Inflating the RemoteViews is how the test reads the text the custom layout shows.
        View view = custom.contentView.apply(context, null);
        assertEquals("custom", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
    }
}
