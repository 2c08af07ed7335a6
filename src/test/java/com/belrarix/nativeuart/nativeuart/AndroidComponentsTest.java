/*
 * Checks two Android components under Robolectric: MainActivity's layout and action bar, and
 * DelayedStartService. The helper writes the service's startup file, starts the service and polls
 * until the service stops itself. It then returns the activity that was started, or null if none
 * was.
 */
package com.belrarix.nativeuart.nativeuart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidComponentsTest {
    private static final File STARTUP = new File("/storage/emulated/0/Android/data/test.txt");

    @After
    public void removeStartupFile() {
        STARTUP.delete();
    }

    @Test
    public void mainActivityShowsActivityMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        assertNotNull(activity.getSupportActionBar());
    }

    /** Starts the service as Android does and waits for its check, 15 s later. */
    private Intent startedAfterDelayedStart(String firstLine) throws Exception {
        STARTUP.getParentFile().mkdirs();
        // The given text becomes the first line and is followed by one more line, so only the
        // first line differs between cases.
        Files.write(STARTUP.toPath(), (firstLine + "\nother\n").getBytes());
        DelayedStartService service = Robolectric.buildService(DelayedStartService.class).create().startCommand(0, 1).get();
        // Polls up to 200 × 100 ms = 20 s, which leaves room past the service's 15 s delay.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // getNextStartedActivity removes what it returns and gives null when nothing was started.
        // The second call in a test therefore sees only its own service.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void delayedStartOpensUnityForThisPackagesGameOnly() throws Exception {
        Intent started = startedAfterDelayedStart("startup:");
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());

        // A first line naming game3 must start no activity.
        assertNull(startedAfterDelayedStart("startup: game3"));
    }
}
