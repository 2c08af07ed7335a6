/*
 * A plain callback with no thread or looper of its own: each onReceive call sends its text
 * straight to the named Unity object on the calling thread.
 */
package com.belrarix.nativeuart.nativeuart;

import com.unity3d.player.UnityPlayer;

/**
 * Carries serial news (errors with what -1, the DEV flag with what 12) on to the Unity object it
 * was made with, on MsgReadData.
 */
public class NativeuartListener {
    private String mObjectName;

    public NativeuartListener(String objectName) {
        mObjectName = objectName;
    }

    public void onReceive(int what, int arg1, int arg2, String text, Object obj) {
        UnityPlayer.UnitySendMessage(mObjectName, "MsgReadData", text);
    }
}
