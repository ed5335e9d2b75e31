// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): messages to the game are only logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.d(TAG, "UnitySendMessage " + obj + "." + method + "(" + msg + ")");
    }
}
