/*
 * Schedules a repeating reminder and posts it as a notification. setNotification saves the title,
 * text and icon name in the MyPrefs preferences and arms an alarm for three days after 19:30
 * today. When that alarm arrives, onReceive arms the next one three days on, records that time
 * under next_alarm_time for AlarmBootReceiver, and shows a notification built from the saved
 * strings. Every schedule uses a broadcast PendingIntent to this class with request code 42, so
 * each new alarm replaces the previous one.
 */
package com.solvolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Calendar;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Shared by both methods, but each reassigns it from its own context before use, so neither
     * relies on the other having run.
     */
    public static SharedPreferences myPrefs;

    public static final String MY_PREFERENCES = "MyPrefs";
    public static final String MY_COUNTER = "Counter";
    public static final String MY_CONTENT = "MyContent";
    public static final String MY_TITLE = "MyTitle";
    public static final String MY_ICON_PATH = "icon_path";
    public static final String MY_PREFERENCES_TIME = "next_alarm_time";

    @SuppressLint("NewApi")
    public static void setNotification(String NotificationTitle, String NotificationContentText, String Icon_path) {

        // Needs UnityPlayer.currentActivity to be set; its application context is used for the
        // intent, the PendingIntent and the alarm service.
        Activity wrapperObject = UnityPlayer.currentActivity;
        Intent alarmIntent = new Intent(wrapperObject.getApplicationContext(), com.solvolor.AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(wrapperObject.getApplicationContext(), 42, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) wrapperObject.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Calendar cur_cal = Calendar.getInstance();
        cur_cal.setTimeInMillis(System.currentTimeMillis());
        cur_cal.set(Calendar.HOUR_OF_DAY, 19);
        cur_cal.set(Calendar.MINUTE, 30);

        myPrefs = wrapperObject.getSharedPreferences(MY_PREFERENCES, wrapperObject.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms and still fits in an int; a call at 10:05:20
        // on day D stores 19:30:20 on day D+3.
        editor.putLong(MY_PREFERENCES_TIME, cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000);
        editor.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000, pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000, pendingIntent);
        }
        // These strings are only read when the alarm fires, so what is passed now appears on the
        // next notification, not at once.
        editor = myPrefs.edit();
        editor.putString(MY_TITLE, NotificationTitle);
        editor.putString(MY_CONTENT, NotificationContentText);
        editor.putString(MY_ICON_PATH, Icon_path);
        editor.commit();
    }

    @Override
    public void onReceive(Context context , Intent intent) {

        // Tapping the notification opens UnityPlayerNativeActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 42,
                new Intent(context, UnityPlayerNativeActivity.class), 0);
        Notification notification;

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 42, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Re-arming on every delivery keeps the reminder repeating: each one schedules the next
        // for three days after 19:30 today, replacing the alarm that just fired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Calendar cur_cal = Calendar.getInstance();
            cur_cal.setTimeInMillis(System.currentTimeMillis());
            cur_cal.set(Calendar.HOUR_OF_DAY, 19);
            cur_cal.set(Calendar.MINUTE, 30);
            manager.setExact(AlarmManager.RTC_WAKEUP, (cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000), pendingIntent);
        } else {
            Calendar cur_cal = Calendar.getInstance();
            cur_cal.setTimeInMillis(System.currentTimeMillis());
            cur_cal.set(Calendar.HOUR_OF_DAY, 19);
            cur_cal.set(Calendar.MINUTE, 30);
            manager.set(AlarmManager.RTC_WAKEUP, cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000, pendingIntent);
        }

        // Stored as the time just scheduled, so AlarmBootReceiver can reschedule the same time.
        Calendar cur_cal = Calendar.getInstance();
        cur_cal.set(Calendar.HOUR_OF_DAY, 19);
        cur_cal.set(Calendar.MINUTE, 30);
        myPrefs = context.getSharedPreferences(MY_PREFERENCES, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putLong(MY_PREFERENCES_TIME, cur_cal.getTimeInMillis() + 3 * 24 * 60 * 60 * 1000);
        editor.commit();

        // Get Data from Preferences
        // These defaults apply when setNotification has never run; the icon falls back to app_icon.
        String NotificationTitle = myPrefs.getString(MY_TITLE, "NotificationTitle");
        String NotificationContentText = myPrefs.getString(MY_CONTENT, "NotificationContent");
        String Icon_path = myPrefs.getString(MY_ICON_PATH, "app_icon");

        // Three builds by API level: before HONEYCOMB the legacy constructor with
        // setLatestEventInfo, then Notification.Builder finished with getNotification up to
        // JELLY_BEAN_MR1, and build() from then on. Each sets title, text, icon, sound, vibration,
        // a blue light and auto-cancel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {


            // getIdentifier looks up the saved icon name among this package's drawables and
            // returns 0 when no drawable has that name.
            notification = new Notification(context.getResources().getIdentifier(Icon_path, "drawable", context.getPackageName())
                    , NotificationContentText, System.currentTimeMillis());
            notification.setLatestEventInfo(context, NotificationTitle, NotificationContentText, contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notification.ledARGB = Color.BLUE;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // The vibration pattern starts at once, vibrates 100 ms, pauses 300 ms, then vibrates
            // 300 ms; the light blinks 3000 ms on and 3000 ms off.
            notification = new Notification.Builder(context)
                    .setContentTitle(NotificationTitle)
                    .setContentText(NotificationContentText).setSmallIcon(context.getResources().getIdentifier(Icon_path, "drawable", context.getPackageName()))

                    .setVibrate(new long[]{0, 100, 300, 300}).
                            setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setAutoCancel(true)
                    .setLights(Color.BLUE, 3000, 3000).setContentIntent(contentIntent).
                            setAutoCancel(true).getNotification();


        } else {


            notification = new Notification.Builder(context)
                    .setContentTitle(NotificationTitle)
                    .setContentText(NotificationContentText).setSmallIcon(context.getResources().getIdentifier(Icon_path, "drawable", context.getPackageName()))
                    .setVibrate(new long[]{0, 100, 300, 300}).
                            setSound(Settings.System.DEFAULT_NOTIFICATION_URI).
                            setLights(Color.BLUE, 3000, 3000).setAutoCancel(true)
                    .setContentIntent(contentIntent).setAutoCancel(true).build();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed id 0, each new notification replaces one still shown instead of adding
        // another.
        notificationManager.notify(0, notification);

    }

}
