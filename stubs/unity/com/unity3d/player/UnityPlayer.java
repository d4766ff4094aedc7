package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine provides at run time. It holds only what
 * this plug-in reads: the activity that Unity runs in, set by the host (the example or a test).
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
