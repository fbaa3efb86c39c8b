/*
 * Robolectric tests that a boot-completed broadcast re-arms the AlarmReceiver alarm. The alarm
 * goes at the time stored under "next_alarm_time" when that time is still ahead, and otherwise
 * fifteen minutes after today's 19:30. The tests share the "MyPrefs" store and the alarm checks
 * with AlarmReceiverTest.
 */
package com.solvolor;

import static com.solvolor.AlarmReceiverTest.assertAlarmAt;
import static com.solvolor.AlarmReceiverTest.today1930;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmBootReceiverTest {

    static final long DAY = 24 * 60 * 60 * 1000L;

    final Context context = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    final SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    /**
     * Posting the broadcast only queues it on the main looper, so idling the looper runs the
     * receiver before anything is asserted.
     */
    void boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootReArmsTheAlarmAtTheStoredTime() {
        // This is tomorrow's 19:30, so the stored time is still in the future and should be used
        // as it is.
        long stored = today1930() + DAY;
        prefs.edit().putLong("next_alarm_time", stored).commit();
        boot();
        assertAlarmAt(alarms, stored);
    }

    @Test
    public void bootWithNoTimeStoredOrOneAlreadyPastArmsItFifteenMinutesAfterToday1930() {
        boot();
        assertAlarmAt(alarms, today1930() + 15 * 60 * 1000);

        // Yesterday's 19:30 is already past. Because assertAlarmAt demands exactly one scheduled
        // alarm, this second boot must replace the first alarm rather than add another.
        prefs.edit().putLong("next_alarm_time", today1930() - DAY).commit();
        boot();
        assertAlarmAt(alarms, today1930() + 15 * 60 * 1000);
    }
}
