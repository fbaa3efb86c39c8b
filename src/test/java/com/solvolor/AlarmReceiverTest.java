/*
 * Robolectric tests of AlarmReceiver. setNotification stores the title, content and icon name in
 * "MyPrefs" and arms an exact, waking alarm three days on at 19:30. Firing that alarm shows a
 * notification built from the stored values, which opens the Unity activity, and re-arms the
 * alarm. Tests that call setNotification first build the stub activity so that
 * UnityPlayer.currentActivity is set. The static helpers today1930 and assertAlarmAt are also used
 * by AlarmBootReceiverTest.
 */
package com.solvolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * This is 259,200,000 ms.
     */
    static final long THREE_DAYS = 3 * 24 * 60 * 60 * 1000L;

    final Context context = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    final SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    /** Today at 19:30, with the seconds of now, as the receivers take it. */
    static long today1930() {
        // Only the hour and minute are set, so the seconds and milliseconds of now remain. For
        // example, 10:15:42.300 becomes today at 19:30:42.300.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 19);
        cal.set(Calendar.MINUTE, 30);
        return cal.getTimeInMillis();
    }

    /** The one alarm set, at the expected time, exact and waking, for AlarmReceiver. */
    static ScheduledAlarm assertAlarmAt(ShadowAlarmManager alarms, long expected) {
        // Exactly one alarm must be scheduled, so each re-arm has to replace the alarm before it
        // rather than queue a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The 2000 ms tolerance absorbs the time that passes between the receiver reading the
        // clock and this test reading it.
        assertEquals(expected, alarm.getTriggerAtMs(), 2000);
        // The alarm's PendingIntent must target AlarmReceiver, so firing it reaches that receiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /**
     * Idling the main looper lets the receiver run and post its notification, which is then read
     * back by id 0.
     */
    Notification shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void setNotificationStoresTheReminderAndSetsTheAlarmThreeDaysOnAt1930() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AlarmReceiver.setNotification("Come back", "Your crops are ready", "app_icon");

        ScheduledAlarm alarm = assertAlarmAt(alarms, today1930() + THREE_DAYS);
        // The stored time must equal the scheduled trigger exactly, because the boot receiver
        // re-arms from this stored value.
        assertEquals(alarm.getTriggerAtMs(), prefs.getLong("next_alarm_time", 0));
        assertEquals("Come back", prefs.getString("MyTitle", null));
        assertEquals("Your crops are ready", prefs.getString("MyContent", null));
        assertEquals("app_icon", prefs.getString("icon_path", null));
    }

    @Test
    public void theAlarmShowsTheStoredReminderAndReArmsItself() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AlarmReceiver.setNotification("Come back", "Your crops are ready", "app_icon");

        // fireAlarm sends the alarm's PendingIntent, which delivers the broadcast to
        // AlarmReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Notification notification = shown();
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // The stored icon name "app_icon" must resolve to the matching drawable resource id.
        assertEquals(R.drawable.app_icon, notification.icon);
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        ScheduledAlarm next = assertAlarmAt(alarms, today1930() + THREE_DAYS);
        // A tolerance is needed here because the re-armed time was computed when the alarm fired,
        // not when setNotification ran.
        assertEquals(next.getTriggerAtMs(), prefs.getLong("next_alarm_time", 0), 2000);
    }

    @Test
    public void anAlarmWithNothingScheduledShowsTheDefaults() {
        // Nothing has been stored and no activity has been built, so the receiver has only the
        // default values to use.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        Notification notification = shown();
        assertEquals("NotificationTitle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("NotificationContent", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, notification.icon);
    }
}
