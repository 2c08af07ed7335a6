/*
 * Exercises the static PackageList API under Robolectric. Packages installed in the shadow
 * PackageManager feed the list, search, info and icon calls. Installs, uninstalls, grants and app
 * starts go through the device commands and are checked in Host's log and packages directory. Each
 * test starts with a fresh Unity activity and empty device state, and ends with AppQuit.
 */
package com.belrarix.nativeuart.packageList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;

import com.belrarix.nativeuart.Host;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PackageListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The resource id given to every test package's icon; the icon test registers its drawables
     * under this id.
     */
    private static final int ICON = 0x7f990001;

    private PackageManager pm;

    @Before
    public void startUnity() {
        Host.resetDevice();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        pm = RuntimeEnvironment.getApplication().getPackageManager();
    }

    @After
    public void quit() {
        // Runs after every test. The last test shows that AppQuit kills the process and leaves
        // RunApp returning false.
        PackageList.AppQuit();
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // For label "One" the versionName becomes "One 1.0". GetAPPInfo reports it as "ver" and
        // reports the label as "name".
        info.versionName = label + " 1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = ICON;
        shadowOf(pm).installPackage(info);
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void listsAndSearchesTheContentPackages() throws Exception {
        install("com.belrarix.game1", "One");
        install("com.other.game2", "Two");
        install("com.other.tool", "Tool");
        PackageList.initialize();

        // GetList returns positions in the library's list, not names; each position is turned back
        // into a package through GetAPPInfo.
        int[] positions = PackageList.GetList("game");
        Set<String> listed = new HashSet<>();
        for (int position : positions) {
            listed.add(new JSONObject(PackageList.GetAPPInfo(position)).getString("package"));
        }
        // Of the three packages, only the two whose names contain "game" match. The results are
        // compared as sets, so order is not checked.
        assertEquals(2, positions.length);
        assertEquals(set("com.belrarix.game1", "com.other.game2"), listed);
        assertEquals(set("com.belrarix.game1", "com.other.game2"), set(PackageList.SearchContents("game")));
        Set<String> infos = new HashSet<>();
        // SearchContents_Test gives one JSON string per match, with the same package, name and ver
        // keys as GetAPPInfo.
        for (String info : PackageList.SearchContents_Test("game")) {
            JSONObject json = new JSONObject(info);
            infos.add(json.getString("package") + "|" + json.getString("name") + "|" + json.getString("ver"));
        }
        assertEquals(set("com.belrarix.game1|One|One 1.0", "com.other.game2|Two|Two 1.0"), infos);
    }

    @Test
    public void givesTheInfoAndIconOfAListedPackage() throws Exception {
        install("com.belrarix.game1", "One");
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The drawable is registered both by resource id and as the application icon, so either
        // lookup finds it.
        shadowOf(pm).addDrawableResolution("com.belrarix.game1", ICON, drawable);
        shadowOf(pm).setApplicationIcon("com.belrarix.game1", drawable);
        PackageList.initialize();
        int index = PackageList.GetList("game")[0];

        JSONObject info = new JSONObject(PackageList.GetAPPInfo(index));
        assertEquals("com.belrarix.game1", info.getString("package"));
        assertEquals("One", info.getString("name"));
        assertEquals("One 1.0", info.getString("ver"));
        byte[] icon = PackageList.GetIcon(index);
        // The icon comes back as PNG bytes: the first four are the PNG signature, 0x89 'P' 'N'
        // 'G'.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));

        ApplicationInfo app = pm.getApplicationInfo("com.belrarix.game1", 0);
        PackageList packageList = new PackageList();
        // The instance method on an ApplicationInfo must give the same bytes as the static call by
        // position.
        assertArrayEquals(icon, packageList.getIcon(pm, app));
        // An AdaptiveIconDrawable with the bitmap as both layers must also come out as PNG.
        AdaptiveIconDrawable adaptive = new AdaptiveIconDrawable(drawable, drawable);
        shadowOf(pm).addDrawableResolution("com.belrarix.game1", ICON, adaptive);
        shadowOf(pm).setApplicationIcon("com.belrarix.game1", adaptive);
        assertArrayEquals(Arrays.copyOf(icon, 4), Arrays.copyOf(PackageList.GetIcon(index), 4));
        assertArrayEquals(Arrays.copyOf(icon, 4), Arrays.copyOf(packageList.getIcon(pm, app), 4));
        assertFalse(packageList.isSystem(app));
        // isSystem follows the FLAG_SYSTEM bit of the application flags.
        app.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertTrue(packageList.isSystem(app));
    }

    @Test
    public void runAppStartsTheUnityActivityOfThePackage() throws Exception {
        install("com.belrarix.game1", "One");
        // Before initialize, RunApp gives false.
        assertFalse(PackageList.RunApp("com.belrarix.game1"));
        PackageList.initialize();

        // By position, the am command has no launcher category. By name, it adds "-c
        // android.intent.category.LAUNCHER". A second argument replaces the Unity activity, so
        // "/.Main" gives "game3/.Main".
        assertTrue(PackageList.RunApp(PackageList.GetList("game")[0]));
        // game2 and game3 are not installed, yet RunApp reports true; only the am command it
        // issues is checked.
        assertTrue(PackageList.RunApp("com.belrarix.game2"));
        assertTrue(PackageList.RunApp("com.belrarix.game3", "/.Main"));

        assertTrue(Host.log().containsAll(Arrays.asList(
                "am start -a android.intent.action.MAIN -n com.belrarix.game1/com.unity3d.player.UnityPlayerActivity",
                "am start -a android.intent.action.MAIN -n com.belrarix.game2/com.unity3d.player.UnityPlayerActivity"
                        + " -c android.intent.category.LAUNCHER",
                "am start -a android.intent.action.MAIN -n com.belrarix.game3/.Main -c android.intent.category.LAUNCHER")));
    }

    @Test
    public void deleteApkThreadUninstallsAndTellsUnity() throws Exception {
        // Marks the package installed in Host's packages directory, for pm on the device side, not
        // in PackageManager.
        Host.install("com.belrarix.game1");
        PackageList.initialize();

        PackageList.DeleteApk_Thread("com.belrarix.game1");

        // Completion is reported to UpdateStartPage.DeleteApkComplete with empty text.
        Host.await(() -> Host.unity().contains("UpdateStartPage.DeleteApkComplete: "));
        assertFalse(Host.installed("com.belrarix.game1"));
    }

    @Test
    public void installsApksAndMovesTheDataBack() throws Exception {
        PackageList.initialize();
        File apk = tmp.newFile("com.belrarix.game5.apk");

        // The package name comes from the file name without ".apk", and the file is deleted after
        // the install.
        PackageList.InstallAPK(apk.getPath());
        assertTrue(Host.installed("com.belrarix.game5"));
        assertFalse(apk.exists());

        // LauncherInstall uninstalls smt only when smt is installed: not on the first call, but on
        // the second, after Host.install.
        PackageList.LauncherInstall(tmp.newFile("launcher.apk").getPath());
        assertFalse(Host.log().contains("pm uninstall com.belrarix.smt"));
        Host.install("com.belrarix.smt");
        PackageList.LauncherInstall(tmp.newFile("launcher2.apk").getPath());
        assertTrue(Host.log().contains("pm uninstall com.belrarix.smt"));
        assertFalse(Host.installed("com.belrarix.smt"));

        // With autostart not installed, InstallStart must not uninstall it.
        PackageList.InstallStart("smt.apk", "installer.apk");
        assertFalse(Host.log().contains("pm uninstall com.belrarix.autostart"));

        // MoveData("game5") expects the folder under ATS/Temp and moves it to Android/data. Both
        // folders carry the full package name, built from the short name.
        File parked = new File("/storage/emulated/0/ATS/Temp/com.belrarix.game5");
        File data = new File("/storage/emulated/0/Android/data/com.belrarix.game5");
        assertTrue(parked.mkdirs());
        try {
            PackageList.MoveData("game5");
            assertTrue(data.isDirectory());
            assertFalse(parked.exists());
        } finally {
            parked.delete();
            data.delete();
        }
    }

    @Test
    public void grantsStoragePermissionsThroughTheRootShell() throws Exception {
        Host.install("com.belrarix.smt");
        PackageList.initialize();

        // CheckPermissions should grant both storage permissions to smt.
        PackageList.CheckPermissions();
        Host.await(() -> Host.log().containsAll(Arrays.asList(
                "pm grant com.belrarix.smt android.permission.WRITE_EXTERNAL_STORAGE",
                "pm grant com.belrarix.smt android.permission.READ_EXTERNAL_STORAGE")));

        // A grant for the installed smt reports true. A root command granting to a package that is
        // not installed reports false.
        assertTrue(PackageList.grantStoragePermissions("com.belrarix.smt"));
        assertTrue(PackageList.isRootAvailable());
        assertFalse(PackageList.executeRootCommand("pm grant com.belrarix.none android.permission.READ_EXTERNAL_STORAGE"));
    }

    @Test
    public void launcherUpkeepReachesTheDevice() throws Exception {
        PackageList.initialize();

        PackageList.InstallerRun();
        PackageList.GoToHome();
        PackageList.InstallerClose();
        PackageList.OldUpdaterDelete();
        PackageList.FactoryResetRun();
        PackageList.CleanRam();
        PackageList.RemoveConfig();

        Host.await(() -> Host.log().containsAll(Arrays.asList(
                "am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity",
                "input keyevent 3",
                "am force-stop com.belrarix.autostart",
                "pm uninstall com.belrarix.updater",
                "am start -a android.intent.action.MAIN -n com.belrarix.FactoryReset/com.unity3d.player.UnityPlayerActivity"
                        + " -c android.intent.category.LAUNCHER",
                "# echo 3 > /proc/sys/vm/drop_caches",
                "# rm -r /sdcard/Android/data/com.belrarix.smt/Output/",
                "# rm -r /sdcard/Android/data/com.belrarix.smt/Icon/")));
        // RunProcess returns the command's output, here "ready\n".
        assertEquals("ready\n", PackageList.mPackageListConn.RunProcess("echo ready"));
        // The handler gets all of the output, whichever stream ends first.
        PackageList.mPackageListConn.RunIsProcess("exec 2>/dev/null; sleep 0.5; echo out");
        // The line above sends stderr to /dev/null at once, so that stream ends while "out"
        // arrives on stdout 0.5 s later. This line does the reverse.
        PackageList.mPackageListConn.RunIsProcess("exec 1>/dev/null; sleep 0.5; echo err >&2");
        // Both texts must reach the connector's log tag, each with its newline.
        Host.await(() -> ShadowLog.getLogsForTag("BELRARIX").stream().map(item -> item.msg)
                .collect(Collectors.toList()).containsAll(Arrays.asList("out\n", "err\n")));
    }

    @Test
    public void getFileNameWithoutExtensionKeepsLeadingDotsAndInnerDots() {
        // Only the directory and the last extension are dropped. "/a/b/app.v2.apk" gives "app.v2",
        // a name that only starts with a dot keeps it, and a path ending in "/" gives an empty
        // string.
        assertEquals("app.v2", PackageList.getFileNameWithoutExtension("/a/b/app.v2.apk"));
        assertEquals(".hidden", PackageList.getFileNameWithoutExtension(".hidden"));
        assertEquals("", PackageList.getFileNameWithoutExtension("dir/"));
    }

    @Test
    public void appQuitDropsTheConnectorAndEndsTheProcess() {
        PackageList.initialize();

        PackageList.AppQuit();

        // AppQuit kills the current process, as ShadowProcess shows, and RunApp then gives false.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(PackageList.RunApp("com.belrarix.game1"));
    }
}
