/*
 * Static entry points called from Unity for serial devices, Wi-Fi and root-level device commands.
 * Connect must run first: it captures the current Unity activity, builds the listener, handler and
 * NativeuartConnector kept in static fields, loads kernel modules and starts a CheckSerialCount
 * watcher. Once a second, the watcher compares the number of /dev/ttyUSB* and /dev/ttyACM* paths
 * with the connector's open ports, and on a mismatch it closes them all and reopens every path
 * found. Wi-Fi results reach Unity through UnitySendMessage to the NativeInternaluart object, and
 * AppQuit tears everything down.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Nativeuart {

    /**
     * The watcher thread started most recently; Connect and StopCheckSerial(false) replace it
     * without stopping the previous one.
     */
    static CheckSerialCount serialCount;
    static Activity mContext;
    static NativeuartHandler mHandler;
    static NativeuartListener mListener;
    static NativeuartConnector mSerialConn;
    /**
     * stopWhile is set only by AppQuit and never cleared in this class, so any watcher started
     * after AppQuit leaves its loop at once.
     */
    static boolean setupFtdi = false, setupCDC = false, stopWhile = false;


    public static int GetSDKVer() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Keeps only /dev/ttyUSB* and /dev/ttyACM* paths and sorts them, so ports open in a stable
     * order; e.g. [/dev/ttyUSB1, /dev/tty0, /dev/ttyACM0] becomes [/dev/ttyACM0, /dev/ttyUSB1].
     */
    public static String[] FoundSerialPort() {
        UartFinder uartFinder = new UartFinder();
        String[] allDevicesPaths = uartFinder.getAllDevicesPath();

        List<String> filteredPaths = new ArrayList<>();
        for (String path : allDevicesPaths) {
            if (path.startsWith("/dev/ttyUSB") || path.startsWith("/dev/ttyACM")) {
                filteredPaths.add(path);

                // Each flag records that at least one path of that kind has been seen; once true
                // it stays true.
                if (path.startsWith("/dev/ttyUSB") && !setupFtdi) {
                    setupFtdi = true;
                } else if (path.startsWith("/dev/ttyACM") && !setupCDC) {
                    setupCDC = true;
                }
            }
        }

        String[] result = filteredPaths.toArray(new String[0]);
        Arrays.sort(result);

        return result;
    }

    /**
     * Must run before any method that uses mSerialConn or mContext, since both are null until
     * here. The 300 ms waits inside the two insmod calls finish before the watcher makes its first
     * scan.
     */
    public static void Connect() {
        mContext = UnityPlayer.currentActivity;
        mListener = new NativeuartListener("NativeInternaluart");
        mHandler = new NativeuartHandler("NativeInternaluart");
        mSerialConn = new NativeuartConnector(mContext, mListener, mHandler);

        mSerialConn.insmodFtdi();
        mSerialConn.insmodCDC();

        serialCount = new CheckSerialCount();
        serialCount.start();
    }

    /**
     * true interrupts the watcher, which then ends at its next sleep; false starts a new watcher
     * without stopping one that may still be running.
     */
    public static void StopCheckSerial(boolean isUnity) {
        if (isUnity) {
            if (serialCount != null) {
                serialCount.interrupt();
            }
        } else {
            serialCount = new CheckSerialCount();
            serialCount.start();
        }
    }

    /**
     * Requires Connect to have run, since mSerialConn is used without a null check.
     */
    public static void NativeuartDisconnect() throws IOException {
        mSerialConn.OnDisconnect();
    }

    /**
     * Appends one port per found path without closing existing ones, so callers close the ports
     * first, as the watcher does.
     */
    public static void NativeuartConnect() throws InterruptedException {
        String[] str = FoundSerialPort();

        for (String s : str) {
            mSerialConn.Connect(s);
        }
    }

    /**
     * serialType picks the first port that identified itself with that type (1 DEV, 2 ARCADE, 3
     * ExTarget-CAN, 4 ExTarget-MULTI; 0 while not yet identified). Nothing is sent before Connect.
     */
    public static void NativeuartSend(int serialType, String cmd) {
        if (mSerialConn != null) {
            mSerialConn.OnSendCommand(serialType, cmd);
        }
    }

    /**
     * Ports are closed before the activity finishes. stopWhile ends the watcher even if the
     * interrupt arrives outside a sleep, and the fields are cleared only once it has ended. Any
     * exception skips the remaining steps and is only logged.
     */
    public static void AppQuit() {
        try {
            NativeuartDisconnect();
            stopWhile = true;
            if (serialCount != null) {
                serialCount.interrupt();
                serialCount.join();
            }
            // finishAffinity closes the Unity activity together with the activities below it in
            // the same task.
            mContext.finishAffinity();

            mContext = null;
            mListener = null;
            mSerialConn = null;
            mHandler = null;
        } catch (Exception e) {
            Log.d("err", "AppQuit err");
            e.printStackTrace();
        }
    }

    /**
     * Sends a tap at fixed screen coordinates through a root shell; failures are only printed.
     */
    public static void FullScreenModeCheckCilck() {
        try {
            mSerialConn.fullScreenMode();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shutdown and Reboot pass a power command to a root shell; the connector ignores any error
     * from starting the shell.
     */
    public static void Shutdown() {
        mSerialConn.shutdown();
    }

    public static void Reboot() {
        mSerialConn.reboot();
    }

    /**
     * Returns the lines with each one ending in "\n", so a file "a\nb" gives "a\nb\n". A missing
     * file gives "", and an I/O error while reading returns the lines read so far.
     */
    public static String ReadFile(String filePath) {
        String result = "";

        try {
            File file = new File(filePath);
            FileReader fileReader = new FileReader(file);

            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // prints every line and keeps it, so result holds the file's lines once it was read
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    System.out.println(line);
                    result += line + "\n";
                }
            } finally {
                bufferedReader.close();
            }
            return result;
        } catch (FileNotFoundException e) {
            // missing file: return empty string
        } catch (IOException e) {
            System.out.println(e);
        }
        return result;
    }

    ///////////////////////////Wifi///////////////////////////
    private static WifiManager wifiManager;

    /**
     * Each Wi-Fi method fetches the WifiManager again from mContext, so Connect must have run;
     * only reconnectToPreviousWifi relies on the copy left in the field by an earlier call.
     */
    public static boolean GetWifiStatus() {
        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static void WifiOnOff(boolean active) {
        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(active);
    }

    public static void scanWifi() {
        // Wi-Fi 정보 가져오기
        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getScanResults gives the results of the last scan the system made; no new scan is
        // started here. Each network becomes one "SSID(capabilities)" line sent to Unity's Test
        // method.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        StringBuilder str = new StringBuilder();
        for (ScanResult result : scanResults) {
            str.append(result.SSID + "(" + result.capabilities + ")\n");
        }
        UnityPlayer.UnitySendMessage("NativeInternaluart", "Test", str.toString());
    }

    public static void ConnectWifi_Password(String networkSSID, String networkPassword) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID and a WPA passphrase wrapped in double quotes when
        // they are plain text.
        wifiConfig.SSID = "\"" + networkSSID + "\"";
        wifiConfig.preSharedKey = "\"" + networkPassword + "\"";

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.disconnect();
        // Disconnecting first and enabling with attemptConnect true, which disables the other
        // saved networks, makes the device switch to the new one; reconnect and "true" follow only
        // when enabling succeeds.
        boolean success = wifiManager.enableNetwork(netId, true);
        if (!success) {
            UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "false");
        } else {
            wifiManager.reconnect();
            UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "true");
        }
    }

    public static void ConnectWifi_NonPassword(String networkSSID) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + networkSSID + "\"";
        // KeyMgmt.NONE marks an open network that has no password.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.disconnect();
        boolean success = wifiManager.enableNetwork(netId, true);
        if (!success) {
            UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "false");
        } else {
            wifiManager.reconnect();
            UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "true");
        }
    }

    /**
     * Re-adds the network marked CURRENT and reconnects to it, using the manager stored by an
     * earlier Wi-Fi call; if no such network is found, nothing is changed.
     */
    static public void reconnectToPreviousWifi() {
        WifiConfiguration previousNetwork = getPreviousWifiConfiguration();

        if (previousNetwork != null) {

            int netId = wifiManager.addNetwork(previousNetwork);
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        }

    }

    /**
     * Returns the first saved network whose status is CURRENT. A null list and a list without a
     * CURRENT entry both send the same "configuredNetworks null" message.
     */
    private static WifiConfiguration getPreviousWifiConfiguration() {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (config.status == WifiConfiguration.Status.CURRENT) {
                    UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "config를 반환함");
                    return config; // 현재 연결된 Wi-Fi 설정
                }
            }
        }
        UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "configuredNetworks null");
        return null;
    }


    /**
     * Plugging in a second device gives 2 paths against 1 open port, so both ports are closed and
     * reopened after a 10 ms pause. Any interrupt or I/O error ends this thread for good, and only
     * a new CheckSerialCount resumes watching.
     */
    static class CheckSerialCount extends Thread {

        public void run() {
            try {
                while (!stopWhile) {
                    if (FoundSerialPort().length != mSerialConn.serialInfoList.size()) {
                        NativeuartDisconnect();
                        Thread.sleep(10);
                        NativeuartConnect();
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }
}
