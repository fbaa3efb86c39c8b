/*
 * Runs one pass through the plug-in's life in a single Robolectric test and prints each stage
 * instead of asserting it. The stages are setNotification with the title, text and icon taken from
 * system properties, then the alarm firing, then a device reboot. Each stage reads the shadow
 * alarm manager's next alarm, so it depends on the stage before having armed one.
 */
package com.solvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * The start: does the Unity engine's part, in Robolectric, with the user's input.
 * mvn -q test -Dtest=Example -Dtitle="..." -Dtext="..." -Dicon=app_icon
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

        // The game starts, and calls the plug-in.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        AlarmReceiver.setNotification(System.getProperty("title"), System.getProperty("text"), System.getProperty("icon"));
        System.out.println("Alarm set for " + new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()));

        // The alarm fires.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets AlarmReceiver handle the fired broadcast before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        int icon = notification.icon;
        System.out.println("Notification shown: title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "\", text \"" + notification.extras.getString(Notification.EXTRA_TEXT)
                + "\", icon " + (icon == 0 ? "none" : context.getResources().getResourceEntryName(icon))
                + "; a tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the alarm has re-armed it, expected three days on at 19:30.
        System.out.println("Next alarm set for " + new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()));

        // The device restarts.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("After the reboot, alarm set for " + new Date(alarms.peekNextScheduledAlarm().getTriggerAtMs()));
    }
}
