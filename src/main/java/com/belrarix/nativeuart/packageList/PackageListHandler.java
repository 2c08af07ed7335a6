/*
 * A Handler whose only work is logging: each accepted message becomes one debug line, written on
 * the main thread.
 */
package com.belrarix.nativeuart.packageList;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Logs a root command's output (what 21) and failures (what 22, "Fail") under
 * PackageListConnector's tag. It runs on the main looper, as Unity calls initialize from a thread
 * without one.
 */
public class PackageListHandler extends Handler {

    public PackageListHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 21 || msg.what == 22) {
            // The cast needs obj to hold a String.
            Log.d(PackageListConnector.TAG, (String) msg.obj);
        }
    }
}
