/*
 * Runs one session in the order a game would. It builds the Unity activity, initializes the
 * package list, connects serial and queries ports and contents. It then starts a game, waits for
 * the device to connect, exchanges one frame each way and quits. Each wait goes through
 * Host.await, which idles the main looper so the library's handlers reach Unity.
 */
package com.belrarix.nativeuart;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.belrarix.nativeuart.nativeuart.Nativeuart;
import com.belrarix.nativeuart.packageList.PackageList;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The start, not a test: plays a Unity game's part against the library under Robolectric, with a
 * DEV serial device on /dev/ttyUSB90 and the root-shell stand-ins, and prints what the calls
 * returned and what Unity was told. README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        Host.resetDevice();
        // The game goes into Robolectric's package manager, which is where SearchContents("game")
        // finds it.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.belrarix.game1";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);

        try (SerialDevice device = new SerialDevice("ttyUSB90", "DEV")) {
            // The Unity activity is set up before any library call, as in every test of these
            // classes.
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            System.out.println("PackageList.initialize() -> " + PackageList.initialize());
            Nativeuart.Connect();
            System.out.println("Nativeuart.FoundSerialPort() -> " + Arrays.toString(Nativeuart.FoundSerialPort()));
            System.out.println("PackageList.SearchContents(\"game\") -> "
                    + Arrays.toString(PackageList.SearchContents("game")));
            System.out.println("PackageList.RunApp(\"com.belrarix.game1\") -> "
                    + PackageList.RunApp("com.belrarix.game1"));

            // Serial traffic runs on other threads, so each step waits until Unity has been told
            // before moving on.
            Host.await(() -> Host.unity().contains("NativeInternaluart.MsgReadData: DEV Connect"));
            Nativeuart.NativeuartSend(1, "{LED ON}\n");
            // A frame written on the device side should reach Unity under MsgReadData as "{T1}".
            device.send("{T1}");
            Host.await(() -> Host.unity().contains("NativeInternaluart.MsgReadData: {T1}"));
            Nativeuart.AppQuit();
            Host.await(() -> Host.unity().contains("NativeInternaluart.MsgReadData: Read Thread Exit"));

            // Newlines are shown as \n so that each entry prints on one line.
            System.out.println("The device received: " + device.received().replace("\n", "\\n"));
            System.out.println("The device log (\"# \" marks a line su ran):");
            for (String line : Host.log()) {
                System.out.println("  " + line);
            }
            System.out.println("Unity was told:");
            for (String message : Host.unity()) {
                System.out.println("  " + message.replace("\n", "\\n"));
            }
        }
    }
}
