/*
 * Waits 15 seconds on a background thread, then reads the first line of a fixed text file in
 * shared storage and launches the Unity player activity when that line, after a "startup:" prefix,
 * equals this app's package suffix. The suffix is the last dot-separated part of the package name
 * and is kept only when it starts with "game"; otherwise it becomes empty. The service stops
 * itself once this single check has run, whether or not it launched anything.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DelayedStartService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DelayedStartService", "Service started");

        // The wait and the file read run on a new thread so onStartCommand returns at once instead
        // of blocking the main thread for 15 seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("DelayedStartService", "Waiting 15 seconds...");
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the wait short; the file check still runs afterwards.
                    Log.e("DelayedStartService", "Sleep interrupted", e);
                }

                String startupTarget = null;

                try {
                    File file = new File("/storage/emulated/0/Android/data/test.txt");
                    Log.d("DelayedStartService", "Checking file: " + file.getAbsolutePath());

                    if (file.exists()) {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        String line;
                        try {
                            line = reader.readLine(); // read first line
                        } finally {
                            reader.close();
                        }

                        Log.d("DelayedStartService", "Read line: " + line);

                        if (line != null && line.startsWith("startup:")) {
                            // 8 is the length of "startup:", so a first line "startup: game3 "
                            // yields the target "game3".
                            startupTarget = line.substring(8).trim();
                            Log.d("DelayedStartService", "Parsed startup target: " + startupTarget);
                        }
                    } else {
                        Log.w("DelayedStartService", "File not found");
                    }
                } catch (Exception e) {
                    Log.e("DelayedStartService", "File read failed", e);
                }

                // 자기 자신 정보 확인
                String myGame = "";
                // For a package a.b.game3 the last part is "game3", which is kept; for a.b.demo it
                // is "demo", which is cleared to "".
                String[] parts = getPackageName().split("\\.");
                if (parts.length > 0) {
                    myGame = parts[parts.length - 1];
                    Log.d("DelayedStartService", "Extracted game string: " + myGame);
                    if (!myGame.startsWith("game")) {
                        myGame = "";
                    }
                }

                Log.d("DelayedStartService", "startupTarget=" + startupTarget + ", myGame=" + myGame);

                // The comparison is exact and case-sensitive; a missing file or a first line
                // without the prefix leaves the target null and goes to the else branch.
                if (startupTarget != null && startupTarget.equals(myGame)) {
                    Log.i("DelayedStartService", "Matched! Launching UnityPlayerActivity.");
                    Intent launchIntent = new Intent(getApplicationContext(), UnityPlayerActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, which has no task of its own.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                } else {
                    Log.i("DelayedStartService", "Not matched. Not launching activity.");
                }

                // stopSelf is called from the worker thread after the single check, so the service
                // ends whether or not it launched anything.
                stopSelf();
                Log.d("DelayedStartService", "Service finished");
            }
        }).start();

        // START_NOT_STICKY means that if the process is killed during the wait, the service is not
        // recreated and the check does not happen.
        return START_NOT_STICKY;
    }
}
