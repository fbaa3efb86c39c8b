// Stand-in for the Unity engine's UnityPlayer, which no registry serves: only the field this plug-in reads.
package com.unity3d.player;

import android.app.Activity;

/**
 * Holds only currentActivity, which nothing here sets except the stub activity.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
