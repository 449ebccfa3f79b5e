// Stand-in for Unity's player, the host program that loads this plug-in; not Unity's code.
// It holds only what the plug-in reads: the activity that Unity runs the game in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Stays null until a caller sets it, unlike Unity, which sets it when its player is created.
     */
    public static Activity currentActivity;
}
