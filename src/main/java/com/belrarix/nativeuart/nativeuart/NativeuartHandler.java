/*
 * Passes frame text from Messages to Unity. The constructor binds the handler to the main looper
 * and keeps the target object name. handleMessage forwards only messages with what 22 and ignores
 * every other message.
 */
package com.belrarix.nativeuart.nativeuart;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

/**
 * Hands each frame (what 22, the text in obj) to the Unity object it was made with, on
 * MsgReadData. It runs on the main looper, as Unity calls Connect from a thread without one.
 */
public class NativeuartHandler extends Handler {
    private String mObjectName;

    public NativeuartHandler(String objectName) {
        super(Looper.getMainLooper());
        mObjectName = objectName;
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast needs obj to hold a String; any other type throws ClassCastException.
        if (msg.what == 22) {
            UnityPlayer.UnitySendMessage(mObjectName, "MsgReadData", (String) msg.obj);
        }
    }
}
