package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's engine class (Unity is not rebuilt here): it holds the activity that Unity
 * runs in and logs each message a script would receive, as "object.method: text" under the tag
 * "Unity".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs; real Unity invokes that GameObject's script method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
