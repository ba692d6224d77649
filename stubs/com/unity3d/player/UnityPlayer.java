/*
 * Stand-in for the Unity engine's UnityPlayer: no engine runs here. It keeps the game's current
 * activity, and UnitySendMessage logs each message (tag "UnityPlayer") so that a run can read
 * what the game's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
