package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's engine class, which Unity brings at run time. It only logs each message
 * (object, method, message) under the tag "UnityPlayer"; it is compiled against, not packed into
 * the jar.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        // Only logs here; Unity's real call invokes the named method on the named object.
        Log.i("UnityPlayer", object + " " + method + " " + message);
    }
}
