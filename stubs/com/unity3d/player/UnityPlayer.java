// Stand-in for the Unity engine's player (the engine is not built here): the activity that the
// engine runs in, which the bridge reads by reflection.
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {
    public static Activity currentActivity;

    private UnityPlayer() {
    }
}
