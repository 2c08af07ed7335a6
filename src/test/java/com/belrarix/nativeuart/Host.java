/*
 * Test state lives in the directory named by DEVICE_STATE_DIR: a log file the device commands
 * append to, and a packages directory holding one empty file per installed package. Unity messages
 * are read back from Robolectric's log. await drives the main looper so that handler messages
 * posted there are delivered while a test waits.
 */
package com.belrarix.nativeuart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: what Unity was told, and the state of the device stand-ins in stubs/bin.
 */
public final class Host {
    /**
     * If DEVICE_STATE_DIR is unset, getenv returns null and new File(null) throws
     * NullPointerException when the class loads.
     */
    public static final File STATE = new File(System.getenv("DEVICE_STATE_DIR"));
    public static final File LOG = new File(STATE, "log");
    public static final File PACKAGES = new File(STATE, "packages");

    /** Empties the device log and uninstalls every package from the pm stand-in. */
    public static void resetDevice() {
        LOG.delete();
        // mkdirs runs first so that listFiles below has a directory to list on a fresh state
        // directory.
        PACKAGES.mkdirs();
        for (File file : PACKAGES.listFiles()) {
            file.delete();
        }
    }

    public static void install(String packageName) throws IOException {
        new File(PACKAGES, packageName).createNewFile();
    }

    public static boolean installed(String packageName) {
        return new File(PACKAGES, packageName).exists();
    }

    /** The lines that reached the device: "# LINE" from su, "COMMAND ARGS" from the commands. */
    public static List<String> log() {
        try {
            return LOG.exists() ? Files.readAllLines(LOG.toPath()) : new ArrayList<>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The messages Unity received, as "object.method: text". */
    public static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms make the 15 s. Each round idles the main looper so that messages the
        // library posted there are handled before the condition is checked again.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last check after the loop fails the test with an assertion when time ran out.
        assertTrue(condition.getAsBoolean());
    }
}
