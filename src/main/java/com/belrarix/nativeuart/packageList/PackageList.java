/*
 * Lists installed packages for a Unity front end and runs root-level package, data-folder and
 * launch commands through an external connector. initialize() must run first: it stores the
 * current Unity activity and builds the handler and connector. GetList or SearchContents then
 * loads the installed-application list into the shared static list and pm, and the index-based
 * methods (GetIcon, GetAPPInfo, RunApp(int), writeExternalStorage(int)) read positions in that
 * list. Most install, uninstall and launch methods build one shell line, quote each caller value
 * with shellQuote, strip newlines and pass the line to the connector, returning its result.
 * Failures are reported as "Fail" strings, handler message 22, or UnitySendMessage calls to named
 * Unity objects.
 */
package com.belrarix.nativeuart.packageList;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one package list, context and
 * connector.
 */
public class PackageList {
    /**
     * Set by GetList and SearchContents; SearchContents_Test and the index-based getters read it
     * and need one of those calls made first.
     */
    static PackageManager pm;
    /**
     * Replaced on each GetList or SearchContents call, so an index from an earlier call can point
     * at a different app afterwards.
     */
    static List<ApplicationInfo> list;
    /**
     * Taken from UnityPlayer.currentActivity in initialize(); AppQuit sets it to null, after which
     * restartApp does nothing.
     */
    static Activity mContext;

    /**
     * Receives message 22 with "Fail" when an install or launch helper throws; how 22 is handled
     * is decided by the handler.
     */
    static PackageListHandler mPackageListHandler;
    static PackageListConnector mPackageListConn;
    /**
     * Holds "." plus the last search text, so "abc" matches any package name containing ".abc",
     * including ".abcd".
     */
    static String filter = "";

    /**
     * Written by the install threads just before they build their commands; only
     * InstallAPK_Thread(String, boolean) reads it.
     */
    static int sdkVer = 0;
    private static final String ROOT_TAG = "RootPermission";

    // 앱 정보로 아이콘을 구하는 코드
    public byte[] getIcon(PackageManager PM , ApplicationInfo app) {
        // Returns null when any step throws.
        byte[] Icon = null;
        try {//try catch문 필수
            Drawable icon = PM.getApplicationIcon(app);// Drawable형태로 View형태로 받아올 수 있음
            Bitmap bt = toBitmap(icon);// Drawable을 Bitmap형태로 변환
            ByteArrayOutputStream stream = new ByteArrayOutputStream();// stream 생성
            bt.compress(Bitmap.CompressFormat.PNG, 100, stream);// 이미지 압축
            Icon = stream.toByteArray();// 바이트 배열
        } catch (Exception e) { }
        return Icon;
    }
    /**
     * Same PNG encoding as the public overload, for a Drawable already in hand; returns null if
     * conversion or compression throws.
     */
    private byte[] getIcon(Drawable draw) {
        byte[] Icon = null;
        try {//try catch문 필수
            Bitmap bt = toBitmap(draw);// Drawable을 Bitmap형태로 변환
            ByteArrayOutputStream stream = new ByteArrayOutputStream();// stream 생성
            bt.compress(Bitmap.CompressFormat.PNG, 100, stream);// 이미지 압축
            Icon = stream.toByteArray();// 바이트 배열
        } catch (Exception e) { }
        return Icon;
    }
    /**
     * A BitmapDrawable gives its own bitmap; any other icon, such as an adaptive one, is drawn into
     * a bitmap of its size.
     */
    private static Bitmap toBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        Bitmap bt = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bt);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bt;
    }
    // 시스템 앱인지 판별하는 코드
    public boolean isSystem(ApplicationInfo app) {
        // FLAG_SYSTEM is one bit in flags, so masking it and testing for non-zero ignores every
        // other flag.
        return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    // list에서 위치를 넘겨받아 아이콘을 구하는 코드
    public static byte[] GetIcon(int index){
        // Reads the shared list, so index must come from the latest GetList call; an out-of-range
        // index or a missing pm is caught and gives null.
        byte[] Icon = null;
        try {//try catch문 필수
            // loadIcon uses the pm set by GetList or SearchContents; a null pm throws here and the
            // method returns null.
            Drawable icon = list.get(index).loadIcon(pm);// Drawable형태로 View형태로 받아올 수 있음
            Bitmap bt = toBitmap(icon);// Drawable을 Bitmap형태로 변환
            ByteArrayOutputStream stream = new ByteArrayOutputStream();// stream 생성
            bt.compress(Bitmap.CompressFormat.PNG, 100, stream);// 이미지 압축
            Icon = stream.toByteArray();// 바이트 배열
        } catch (Exception e) { }
        return Icon;
    }
    /**
     * Returns a JSON object string for the app at index in the shared list; any failure before the
     * puts leaves it as "{}".
     */
    public static String GetAPPInfo(int index){
        JSONObject json = new JSONObject();
        try {
            String Package = list.get(index).packageName;
            // Concatenating with "" turns the CharSequence label into a String.
            String Name = "" + list.get(index).loadLabel(pm);
            // Each of these lookups throws NameNotFoundException if the package was removed since
            // the list was loaded; the outer catch then returns "{}" because no put has run yet.
            String Ver = pm.getPackageInfo(Package, 0).versionName;
            // className and manageSpaceActivityName are null for many apps; org.json's put with a
            // null value removes the key, so those keys are simply absent from the result.
            String ClassName = pm.getPackageInfo(Package, 0).applicationInfo.className;
            String Activity = pm.getPackageInfo(Package, 0).applicationInfo.manageSpaceActivityName;
            String ActivityName = pm.getPackageInfo(Package, 0).applicationInfo.name;
            try {
                json.put("package", Package);
                json.put("name", Name);
                json.put("ver", Ver);
                json.put("className", ClassName);
                json.put("activity", Activity);
                json.put("activityName", ActivityName);
            } catch (JSONException e) {
            }
        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Builds the handler and connector only once; later calls return true without touching
     * existing state.
     */
    public static boolean initialize() {
        if(mPackageListConn == null) {
            mContext = UnityPlayer.currentActivity;
            mPackageListHandler = new PackageListHandler();
            mPackageListConn = new PackageListConnector(mContext, mPackageListHandler);
        }
        return true;
    }
    /**
     * Returns the positions in the fresh list whose package name contains "." + com; those
     * positions are the index arguments the other methods expect.
     */
    public static int[] GetList(String com){
        filter = "." + com;
        pm = mContext.getPackageManager();
        if(list != null)
            list.clear();
        list = null;
        // Flags 0 requests the plain list, with no extra metadata.
        list = pm.getInstalledApplications(0);
        List<Integer> mContentsPos = new ArrayList<Integer>();
        // Example: with com "abc" and names [a.abc, b.x, c.abcd], indices 0 and 2 are returned.
        for(int i = 0 ; i < list.size() ; i++) {
            if (list.get(i).packageName.contains(filter)) {
                mContentsPos.add(i);
            }
        }
        // Copies into an int array so the caller receives a primitive array instead of a List of
        // boxed Integers.
        int[] ContentsPos = new int[mContentsPos.size()];
        for (int i = 0; i < ContentsPos.length; i++)
            ContentsPos[i] = mContentsPos.get(i);
        mContentsPos.clear();
        return ContentsPos;
    }
    /**
     * Same filter as GetList, but returns matching package names instead of positions; it still
     * replaces the shared list and pm, so earlier indices become stale.
     */
    public static String[] SearchContents(String com){
        filter = "."+com;
        List<String> mContentsPos = new ArrayList<String>();
        pm = mContext.getPackageManager();
        if(list != null)
            list.clear();
        list = null;
        list = pm.getInstalledApplications(0);
        for(int i = 0 ; i < list.size() ; i++) {
            String sName =  list.get(i).packageName;
            if (sName.contains(filter)) {
                mContentsPos.add(sName);
            }
        }
        String[] ContentsPos = new String[mContentsPos.size()];
        for (int i = 0; i < ContentsPos.length; i++)
            ContentsPos[i] = mContentsPos.get(i);
        mContentsPos.clear();
        return ContentsPos;
    }
    /**
     * Returns one JSON string per matching package; it reuses pm and needs GetList or
     * SearchContents called first.
     */
    public static String[] SearchContents_Test(String com){
        // Local filter shadows the static one, so this search leaves the static filter unchanged.
        String filter = "."+com;
        List<String> mContentsPos = new ArrayList<String>();
        List<String> mContentsInfo = new ArrayList<String>();
        list = pm.getInstalledApplications(0);
        Runnable contents = new Runnable() {
            @Override
            public void run() {
                for(ApplicationInfo info : list) {
                    String sName = info.packageName;
                    if (sName.contains(filter)) {
                        synchronized (mContentsPos) {
                            mContentsPos.add(sName);
                        }
                    }
                }
            }
        };
        // The thread is joined at once, so the second pass starts only after every match is
        // collected; the two passes run one after the other, not in parallel.
        Thread contentsThread = new Thread(contents);
        contentsThread.start();
        try {
            contentsThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Packages that throw NameNotFoundException or JSONException are logged and left out, so
        // the result can be shorter than the match list.
        Runnable contentsInfo = new Runnable() {
            @Override
            public void run() {
                for(String Package : mContentsPos) {
                    try {
                        JSONObject json = new JSONObject();
                        // getApplicationLabel plus "" gives the display label as a String.
                        String Name = pm.getApplicationLabel(pm.getApplicationInfo(Package, 0)) + "";
                        String Ver = pm.getPackageInfo(Package, 0).versionName;
                        String ClassName = pm.getPackageInfo(Package, 0).applicationInfo.className;
                        String Activity = pm.getPackageInfo(Package, 0).applicationInfo.manageSpaceActivityName;
                        String ActivityName = pm.getPackageInfo(Package, 0).applicationInfo.name;
                        json.put("package", Package);
                        json.put("name", Name);
                        json.put("ver", Ver);
                        json.put("className", ClassName);
                        json.put("activity", Activity);
                        json.put("activityName", ActivityName);
                        synchronized (mContentsInfo) {
                            mContentsInfo.add(json.toString());
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread contentsInfoThread = new Thread(contentsInfo);
        contentsInfoThread.start();
        try {
            contentsInfoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Both threads have ended here, so the list holds its final set of entries when copied.
        return mContentsInfo.toArray(new String[mContentsInfo.size()]);
    }

    /**
     * Launches the app at index through its Unity player activity; it returns false when the
     * connector is missing, the index is out of range or AppRun throws.
     */
    public static boolean RunApp(int index){
        boolean isComplete = false;
        try {
            if(mPackageListConn != null){
                StringBuffer CMD = new StringBuffer();
                CMD.append("am start -a android.intent.action.MAIN -n ");
                // Quoting package and activity together keeps the component one shell argument
                // even if the name has spaces or quotes.
                CMD.append(shellQuote(list.get(index).packageName + "/com.unity3d.player.UnityPlayerActivity"));

                // Removing newlines keeps the command on one shell line, so no text after a
                // newline can run as a second command.
                String cmd = CMD.toString().replace("\n", "");
                isComplete = mPackageListConn.AppRun(cmd);
            }
        } catch (Exception e) {
            isComplete = false;
        }
        return isComplete;
    }
    /**
     * Same launch as RunApp(int) but for a named package, and it adds the launcher category.
     */
    public static boolean RunApp(String PackageName) {
        boolean isComplete = false;
        try {
            if(mPackageListConn != null){
                StringBuffer CMD = new StringBuffer();
                CMD.append("am start -a android.intent.action.MAIN -n ");
                CMD.append(shellQuote(PackageName + "/com.unity3d.player.UnityPlayerActivity"));
                CMD.append(" -c android.intent.category.LAUNCHER");
                String cmd = CMD.toString().replace("\n", "");
                isComplete = mPackageListConn.AppRun(cmd);
            }
        } catch (Exception e) {
            isComplete = false;
        }
        return isComplete;
    }
    /**
     * Package and Activity are joined with no separator, so Activity must begin with "/" for am to
     * read the result as package/class.
     */
    public static boolean RunApp(String PackageName, String Activity) {
        boolean isComplete = false;
        try {
            if(mPackageListConn != null){
                StringBuffer CMD = new StringBuffer();
                CMD.append("am start -a android.intent.action.MAIN -n ");
                CMD.append(shellQuote(PackageName + Activity));
                CMD.append(" -c android.intent.category.LAUNCHER");
                String cmd = CMD.toString().replace("\n", "");
                isComplete = mPackageListConn.AppRun(cmd);
            }
        } catch (Exception e) {
            isComplete = false;
        }
        return isComplete;
    }
    /**
     * Delegates to the connector's SetPermission; returns false when initialize() has not run.
     */
    public static boolean writeExternalStorage(String Package) {
        boolean isComplete = false;
        if(mPackageListConn != null) {
            isComplete = mPackageListConn.SetPermission(Package);
        }
        return isComplete;
    }
    /**
     * Delegates to the connector's SetReadPermission; false without a connector.
     */
    public static boolean ReadExternalStorage(String Package) {
        boolean isComplete = false;
        if(mPackageListConn != null) {
            isComplete = mPackageListConn.SetReadPermission(Package);
        }
        return isComplete;
    }
    /**
     * Resolves the package from the shared list, so an index from an outdated list targets a
     * different app.
     */
    public static boolean writeExternalStorage(int index) {
        boolean isComplete = false;
        if(mPackageListConn != null) {
            isComplete = mPackageListConn.SetPermission(list.get(index).packageName);
        }
        return isComplete;
    }
    /**
     * Moves the app's data folder to a temp folder, then uninstalls; MoveData moves the folder
     * back later.
     */
    public static void DeleteApk(String Package) {
        try {
            if(mPackageListConn != null){
                StringBuffer CMD = new StringBuffer();
                // substring(17) keeps the characters after the first 17; a 20-character name adds
                // its last 3 to the path, a 17-character name adds nothing, and a shorter name
                // throws and is caught so no command runs.
                String path = "/storage/emulated/0/Android/data/com.belrarix.game" + Package.substring(17);
                File file = new File(path);
                // The move is added only when the folder exists; with && the uninstall then runs
                // only if the move succeeds.
                if(file.exists()){
                    CMD.append("mv ");
                    CMD.append(shellQuote(path));
                    CMD.append(" /storage/emulated/0/ATS/Temp && ");
                }
                CMD.append("pm uninstall ");
                CMD.append(shellQuote(Package));
                String cmd = CMD.toString().replace("\n", "");

                // The connector's result is dropped; DeleteApkComplete builds the same command and
                // returns it.
                mPackageListConn.AppRun(cmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same command as DeleteApk, returning the connector's boolean; any exception, including a
     * short name at substring(17), gives false.
     */
    public static boolean DeleteApkComplete(String Package) {
        boolean isComplate = false;
        try {
            if(mPackageListConn != null){
                StringBuffer CMD = new StringBuffer();
                String path = "/storage/emulated/0/Android/data/com.belrarix.game" + Package.substring(17);
                File file = new File(path);
                if(file.exists()){
                    CMD.append("mv ");
                    CMD.append(shellQuote(path));
                    CMD.append(" /storage/emulated/0/ATS/Temp && ");
                }
                CMD.append("pm uninstall ");
                CMD.append(shellQuote(Package));
                String cmd = CMD.toString().replace("\n", "");

                isComplate = mPackageListConn.AppRun(cmd);
            }
        } catch (Exception e) {
            isComplate = false;
        }
        return isComplate;
    }
    /**
     * Forwards to the connector and logs any exception without rethrowing.
     */
    public static void RemoveConfig(){
        try {
            if(mPackageListConn != null){
                mPackageListConn.RemoveConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs uninstall, uninstall, install, install and launch joined by &&, so the chain stops at
     * the first step that fails, including an uninstall of a package that is not installed.
     */
    public static String InstallStart(String smt, String installer) {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("pm uninstall com.belrarix.smt");
            CMD.append(" && pm uninstall com.belrarix.autostart");
            CMD.append(" && pm install ");
            // The path has no leading "/", so it is resolved against the shell's current
            // directory.
            CMD.append(shellQuote("storage/usb3host/" + smt));
            CMD.append(" && pm install ");
            CMD.append(shellQuote("storage/usb3host/" + installer));
            CMD.append(" && am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity");
            String cmd = CMD.toString().replace("\n", "");
            // mPackageListConn is not checked; a null connector throws here, sends message 22 and
            // returns "Fail".
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Replaces the two fixed packages with apkFile and deletes the file; the steps differ by
     * Android version.
     */
    public static String LauncherInstall( String apkFile) {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            // Below Android 9 the steps are joined with ";", so each one runs even when an earlier
            // uninstall fails because the package is absent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                CMD.append("pm uninstall com.belrarix.smt");
                CMD.append(" ; pm uninstall com.belrarix.autostart");
                CMD.append(" ; pm install ");
                CMD.append(shellQuote(apkFile));
                CMD.append(" ; rm ");
                CMD.append(shellQuote(apkFile));
            } else {
                // From Android 9 on, each uninstall runs only when pm list shows a match; grep
                // matches any listed name containing the text, so a longer name with the same
                // prefix also counts.
                String versionCheck = mPackageListConn.RunIsProcessTest("pm list packages | grep com.belrarix.smt");
                if (versionCheck != null && !versionCheck.isEmpty()) {
                    String uninstallCMD = "pm uninstall com.belrarix.smt";
                    mPackageListConn.RunIsProcess(uninstallCMD);
                }
                String versionCheckAutoStart = mPackageListConn.RunIsProcessTest("pm list packages | grep com.belrarix.autostart");
                if (versionCheckAutoStart != null && !versionCheckAutoStart.isEmpty()) {
                    String uninstallCMD = "pm uninstall com.belrarix.autostart";
                    mPackageListConn.RunIsProcess(uninstallCMD);
                }
                // The install and rm still use ";", so the file is removed even when the install
                // fails.
                CMD.append("pm install ");
                CMD.append(shellQuote(apkFile));
                CMD.append(" ; rm ");
                CMD.append(shellQuote(apkFile));
            }
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Same && chain as InstallStart without the launch step, for a single apk file.
     */
    public static String LauncherUpdaterInstall( String apkFile) {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("pm uninstall com.belrarix.smt");
            CMD.append(" && pm uninstall com.belrarix.autostart");
            CMD.append(" && pm install ");
            CMD.append(shellQuote(apkFile));
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Drops everything up to the last "/", then the last extension; "/a/b/app.v2.apk" gives
     * "app.v2".
     */
    public static String getFileNameWithoutExtension(String filePath) {
        int lastSlashIndex = filePath.lastIndexOf('/');
        if (lastSlashIndex >= 0) {
            filePath = filePath.substring(lastSlashIndex + 1);
        }

        int lastDot = filePath.lastIndexOf('.');
        // A dot at position 0 is kept, so ".hidden" is returned unchanged, as is any name without
        // a dot.
        if (lastDot > 0) {
            return filePath.substring(0, lastDot);
        }
        return filePath;
    }
    /**
     * Installs the apk at appName and removes it; returns the connector's result, or "Fail" with
     * message 22 when the connector is missing or throws.
     */
    public static String InstallAPK(String appName) {
        String isComplate = "Fail";

        try {
            if (mPackageListConn == null) {
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
                return "Fail";
            }

            // 초기화 제거(실패 무시) 후 설치, 설치 성공 시 파일 삭제
            String quotedAppName = shellQuote(appName);
            // The uninstall is wrapped in "|| true" so its failure never stops the chain, while rm
            // runs only after a successful install.
            String installCMD = "(pm uninstall com.belrarix.smt_beta >/dev/null 2>&1 || true); pm install " + quotedAppName + " && rm " + quotedAppName;
            String installCmd = installCMD.replace("\n", "");

            isComplate = mPackageListConn.RunIsProcess(installCmd);

        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Reverses the move made by DeleteApk: the folder in the temp directory goes back under
     * Android/data.
     */
    public static String MoveData(String Package) {
        String isComplate = "Fail";
        if(mPackageListConn != null){
            try {
                StringBuffer CMD = new StringBuffer();
                // Package is appended after the fixed prefix, so callers pass only the part that
                // follows it.
                String path = "/storage/emulated/0/ATS/Temp/com.belrarix." + Package;
                CMD.append("mv ");
                CMD.append(shellQuote(path));
                CMD.append(" ");
                CMD.append("/storage/emulated/0/Android/data");
                String cmd = CMD.toString().replace("\n", "");
                isComplate = mPackageListConn.RunIsProcess(cmd);
            } catch (Exception e) {
                Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                mPackageListHandler.sendMessage(msg);
            }
        }else {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Clears the shared references and then kills this process; code after killProcess does not
     * run when the kill succeeds.
     */
    public static void AppQuit(){
        try {
            mContext = null;
            mPackageListConn = null;
            pm = null;
            System.runFinalization();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Relaunches this app's launch activity in a new task, then exits the current process.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void restartApp() {
        if(mContext != null) {
            // getLaunchIntentForPackage returns null when the app has no launcher entry, so this
            // line needs one to exist.
            Intent mStartActivity = Intent.makeRestartActivityTask(mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()).getComponent());
            mContext.startActivity(mStartActivity);
            System.exit(0);
        }
    }
    /**
     * Forwards to the connector; with no connector nothing happens.
     */
    public static void CleanRam(){
        try {
            if(mPackageListConn != null)
                mPackageListConn.DropCaches();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the fixed installer activity; result or "Fail" comes back as in the other launch
     * helpers.
     */
    public static String InstallerRun() {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("am start -a android.intent.action.MAIN -n com.belrarix.autostart/com.belrarix.autostart.MainActivity");
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Launches a fixed package's Unity player activity with the launcher category.
     */
    public static String FactoryResetRun() {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("am start -a android.intent.action.MAIN -n com.belrarix.FactoryReset/com.unity3d.player.UnityPlayerActivity -c android.intent.category.LAUNCHER");
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Key event 3 is the Android HOME key code, so this returns the device to the home screen.
     */
    public static String GoToHome() {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("input keyevent 3");
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Force-stops the installer package started by InstallerRun or InstallStart.
     */
    public static String InstallerClose() {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("am force-stop com.belrarix.autostart");
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Uninstalls one fixed package; the connector's result string is returned as is.
     */
    public static String OldUpdaterDelete() {
        String isComplate = "Fail";
        try {
            StringBuffer CMD = new StringBuffer();
            CMD.append("pm uninstall com.belrarix.updater");
            String cmd = CMD.toString().replace("\n", "");
            isComplate = mPackageListConn.RunIsProcess(cmd);
        } catch (Exception e) {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
        }
        return isComplate;
    }
    /**
     * Reports each step to a Unity object as it checks storage permissions for this app, then asks
     * the connector to grant them to a fixed package.
     */
    public static void CheckPermissions(){
        //퍼미션 체크 -> 권한 설정

        try {
            UnityPlayer.UnitySendMessage("FileManager", "Test", "첫번째 퍼미션 확인");
            UnityPlayer.UnitySendMessage("FileManager", "Test", Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1); the
            // raw number is sent to Unity next.
            int writePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            UnityPlayer.UnitySendMessage("FileManager", "Test", writePermission + "");
            int readPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
            UnityPlayer.UnitySendMessage("FileManager", "Test", Manifest.permission.READ_EXTERNAL_STORAGE);
            UnityPlayer.UnitySendMessage("FileManager", "Test", readPermission + "");

            // Runs when either one is missing; both grant calls are made even if only one was
            // denied.
            if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                writeExternalStorage("com.belrarix.smt");
                ReadExternalStorage("com.belrarix.smt");
            }
        } catch (Exception e) {
            // Any exception, such as a null mContext before initialize(), is sent to Unity as its
            // message text.
            UnityPlayer.UnitySendMessage("FileManager", "Test", e.getMessage());
        }
    }

    /**
     * Runs the move-and-uninstall of DeleteApk on a new thread and reports the result to a Unity
     * object, so the caller does not block.
     */
    public static void DeleteApk_Thread(String sPackage){
        if(mPackageListConn != null){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer CMD = new StringBuffer();
                        // Unlike DeleteApk, short names skip the data move here instead of
                        // throwing, so the uninstall still runs.
                        if(sPackage.length() > 17 ) {
                            String path = "/storage/emulated/0/Android/data/com.belrarix.game" + sPackage.substring(17);
                            File file = new File(path);
                            if (file.exists()) {
                                CMD.append("mv ");
                                CMD.append(shellQuote(path));
                                CMD.append(" /storage/emulated/0/ATS/Temp && ");
                            }
                        }
                        CMD.append("pm uninstall ");
                        CMD.append(shellQuote(sPackage));

                        String cmd = CMD.toString().replace("\n", "");

                        String isComplete = mPackageListConn.RunIsProcess(cmd);
                        // UnitySendMessage carries only a string, so the result is passed as the
                        // connector's text; a failure is sent as "Fail : " plus the exception.
                        UnityPlayer.UnitySendMessage("UpdateStartPage", "DeleteApkComplete", isComplete);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UnityPlayer.UnitySendMessage("UpdateStartPage", "DeleteApkComplete", "Fail : " + e.toString());
                    }
                }
            });
            thread.start();
        }else {
            UnityPlayer.UnitySendMessage("UpdateStartPage", "DeleteApkComplete", "Fail");
        }
    }

    /**
     * Installs and deletes the apk on a background thread, then tells three Unity objects the
     * result.
     */
    public static void InstallAPK_Thread(String apk){
            if(mPackageListConn != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stores the SDK level in the shared field, which this overload never
                            // reads back.
                            sdkVer = Build.VERSION.SDK_INT;
                            StringBuffer CMD = new StringBuffer();
                            CMD.append("pm install ");
                            CMD.append(shellQuote(apk));
                            CMD.append(" && rm ");
                            CMD.append(shellQuote(apk));
                            String cmd = CMD.toString().replace("\n", "");

                            String isComplate = mPackageListConn.RunIsProcess(cmd);
                            UnityPlayer.UnitySendMessage("Packages", "ApkDownloadCompleteMethod", isComplate);
                            UnityPlayer.UnitySendMessage("Setting Panel", "ApkDownloadCompleteMethod", isComplate);
                            UnityPlayer.UnitySendMessage("SMTInfo", "ApkDownloadCompleteMethod", isComplate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            UnityPlayer.UnitySendMessage("Packages", "ApkDownloadCompleteMethod", "Fail");
                            UnityPlayer.UnitySendMessage("Setting Panel", "ApkDownloadCompleteMethod", "Fail");
                            UnityPlayer.UnitySendMessage("SMTInfo", "ApkDownloadCompleteMethod", "Fail");
                        }
                    }
                });
                thread.start();
            }else {
                // With no connector the failure goes to a different Unity object than the ones
                // told on success.
                UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", "Fail");
            }
    }
    /**
     * When notContents is false the apk is treated as content: its data folder is moved away first
     * and, below Android 7, the old package is uninstalled before the install.
     */
    public static void InstallAPK_Thread(String apk, boolean notContents){
        if(mPackageListConn != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sdkVer = Build.VERSION.SDK_INT;
                        StringBuffer CMD = new StringBuffer();
                        if (!notContents) {
                            // substring(33) keeps the file name after a 33-character path prefix;
                            // a shorter path throws, which is caught and reported as "Fail".
                            String apkName = apk.substring(33);
                            // replace removes every ".apk" in the name, not only a trailing one.
                            String product = apkName.replace(".apk", "");
                            String path = "/storage/emulated/0/Android/data/com.belrarix.game" + product;
                            File file = new File(path);
                            if(file.exists()){
                                CMD.append("mv ");
                                CMD.append(shellQuote(path));
                                CMD.append(" /storage/emulated/0/ATS/Temp && ");
                            }
                            // Below Android 7 the old package is uninstalled first; from Android 7
                            // on, pm install runs directly.
                            if (sdkVer < Build.VERSION_CODES.N) {
                                CMD.append("pm uninstall " + shellQuote("com.belrarix.game" + product));
                                CMD.append(" && pm install ");
                                CMD.append(shellQuote(apk));
                                CMD.append(" && rm ");
                                CMD.append(shellQuote(apk));
                            } else {
                                CMD.append("pm install ");
                                CMD.append(shellQuote(apk));
                                CMD.append(" && rm ");
                                CMD.append(shellQuote(apk));
                            }
                        } else {
                            // The leading space before pm has no effect on the shell.
                            CMD.append(" pm install ");
                            CMD.append(shellQuote(apk));
                            CMD.append(" && rm ");
                            CMD.append(shellQuote(apk));
                        }
                        String cmd = CMD.toString().replace("\n", "");

                        String isComplate =  mPackageListConn.RunIsProcess(cmd);
                        UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", isComplate);
                    } catch (Exception e) {
                        Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
                        mPackageListHandler.sendMessage(msg);
                        UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", "Fail");
                    }
                }
            });
            thread.start();
        }else {
            Message msg = mPackageListHandler.obtainMessage(22, 0, 0, "Fail");
            mPackageListHandler.sendMessage(msg);
            UnityPlayer.UnitySendMessage("ContentsManager", "ApkDownloadComplete", "Fail");
        }
    }
    /**
     * Grants both storage permissions, then sets three app-op modes, each through its own root
     * shell.
     */
    public static boolean grantStoragePermissions(String packageName) {
        boolean result = true;

        String quotedPackage = shellQuote(packageName);
        String grantRead = "pm grant " + quotedPackage + " android.permission.READ_EXTERNAL_STORAGE";
        // result reflects only the two pm grant calls; the appops results are ignored, so an
        // appops failure still returns true.
        result &= executeRootCommand(grantRead);
        String grantWrite = "pm grant " + quotedPackage + " android.permission.WRITE_EXTERNAL_STORAGE";
        result &= executeRootCommand(grantWrite);
        String appOpsRead = "appops set " + quotedPackage + " READ_EXTERNAL_STORAGE allow";
        executeRootCommand(appOpsRead);
        String appOpsWrite = "appops set " + quotedPackage + " WRITE_EXTERNAL_STORAGE allow";
        executeRootCommand(appOpsWrite);
        String appOpsLegacy = "appops set " + quotedPackage + " android:legacy_storage allow";
        executeRootCommand(appOpsLegacy);

        Log.d(ROOT_TAG, "Storage permissions grant completed. Success: " + result);
        return result;
    }
    /**
     * "id" is used only for its exit status: true when su starts and runs the command.
     */
    public static boolean isRootAvailable() {
        return executeRootCommand("id");
    }
    // su 셸에서 명령을 실행하고 종료 코드가 0이면 true
    public static boolean executeRootCommand(String command) {
        Process process = null;
        DataOutputStream outputStream = null;

        try {
            // Starts "su" and writes the command to its stdin, instead of passing it as an
            // argument.
            process = Runtime.getRuntime().exec("su");
            outputStream = new DataOutputStream(process.getOutputStream());

            outputStream.writeBytes(command + "\n");
            // "exit" after the command makes the shell end and return the last command's status as
            // its exit code.
            outputStream.writeBytes("exit\n");
            outputStream.flush();

            // Blocks the calling thread until the shell ends; callers on the UI thread wait for
            // the whole command.
            int exitCode = process.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            reader.close();

            // Standard output is read and then left unused; only the error text is logged on
            // failure.
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder errorOutput = new StringBuilder();
            while ((line = errorReader.readLine()) != null) {
                errorOutput.append(line).append("\n");
            }
            errorReader.close();

            // Exit code 0 is the only success; a missing su binary throws at exec and returns
            // false in the catch.
            if (exitCode == 0) {
                Log.d(ROOT_TAG, "Command success: " + command);
                return true;
            } else {
                Log.w(ROOT_TAG, "Command failed: " + command + " | Error: " + errorOutput.toString());
                return false;
            }

        } catch (Exception e) {
            Log.e(ROOT_TAG, "Exception executing root command: " + e.getMessage());
            return false;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                // destroy() ends the su process if it is still alive; closing the stream first
                // releases its stdin.
                if (process != null) process.destroy();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Always returns "fail" without running a command.
     */
    public static String UninstallAPK() {
        return "fail";
    }
    // 셸 명령의 단일 인자로 전달되도록 작은따옴표로 감싼다
    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens, so "a'b" becomes 'a'\''b' and the
        // shell reads it back as the single argument a'b.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
