/*
 * Re-arms the alarm that delivers to AlarmReceiver, using the next alarm time AlarmReceiver stores
 * in the MyPrefs preferences under next_alarm_time. It builds the same broadcast PendingIntent as
 * AlarmReceiver, with request code 42 and the same target class, so each set call here replaces
 * any alarm already held for it and only the last call counts. The time kept is either the stored
 * one or 15 minutes after 19:30 today.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class AlarmBootReceiver extends BroadcastReceiver {

    private SharedPreferences myPrefs;
    public static SharedPreferences share;

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context , Intent intent) {

        Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 42, alarmIntent, 0);
        myPrefs = context.getSharedPreferences("MyPrefs", context.MODE_PRIVATE);
        // The default 99999999 is smaller than any present-day epoch-millisecond time, so with
        // nothing stored the past-time branch below is taken.
        long alarm_time_long = myPrefs.getLong("next_alarm_time", 99999999);
        AlarmManager manager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Calendar cur_cal = Calendar.getInstance();
        cur_cal.setTimeInMillis(System.currentTimeMillis());
        // Only hour and minute are replaced; the date, seconds and milliseconds stay from now,
        // e.g. 08:12:45.300 becomes 19:30:45.300 today.
        cur_cal.set(Calendar.HOUR_OF_DAY, 19);
        cur_cal.set(Calendar.MINUTE, 30);

        // add 3 days: (3d * 24h * 60m * 60s * 1000ms)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This three-day alarm is overwritten by whichever set call the branch below makes,
            // because both use the same PendingIntent.
            manager.setExact(AlarmManager.RTC_WAKEUP, (cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000), pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000, pendingIntent);
        }

        // A stored alarm time already past fires 15 minutes after today's 19:30 instead
        if (alarm_time_long < cur_cal.getTimeInMillis()) {
            // The comparison is against today's 19:30, not the present moment: booting at 09:00
            // with 17:00 today stored still yields an alarm at 19:45.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, (cur_cal.getTimeInMillis() +  15 * 60 * 1000), pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis() + 15 * 60 * 1000, pendingIntent);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, alarm_time_long, pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, alarm_time_long, pendingIntent);
            }
        }
    }
}
