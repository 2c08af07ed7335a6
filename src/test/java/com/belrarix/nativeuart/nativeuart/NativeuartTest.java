/*
 * Drives the static Nativeuart API under Robolectric against SerialDevice ptys and Host's state
 * directory. It checks what reaches Unity, the devices and the device log. Each test starts from
 * empty device state and a fresh Unity activity. @After stops the watcher, disconnects, closes the
 * devices and clears stopWhile, so static state from one test does not reach the next.
 */
package com.belrarix.nativeuart.nativeuart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belrarix.nativeuart.Host;
import com.belrarix.nativeuart.SerialDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeuartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<SerialDevice> devices = new ArrayList<>();
    private Activity activity;

    @Before
    public void startUnity() {
        Host.resetDevice();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stopSerial() throws Exception {
        // The watcher stops first and is joined for up to 5 s. It reopens ports when their count
        // changes, and closing the devices while it still ran would change that count.
        Nativeuart.StopCheckSerial(true);
        if (Nativeuart.serialCount != null) {
            Nativeuart.serialCount.join(5000);
        }
        if (Nativeuart.mSerialConn != null) {
            Nativeuart.NativeuartDisconnect();
        }
        // The ptys close last, after the library has let go of the ports.
        for (SerialDevice device : devices) {
            device.close();
        }
        // AppQuit leaves stopWhile set for the life of the process; the next test starts anew.
        Nativeuart.stopWhile = false;
    }

    private SerialDevice device(String node, String name) throws Exception {
        SerialDevice device = new SerialDevice(node, name);
        devices.add(device);
        return device;
    }

    private static boolean heard(String text) {
        // Matches one whole message to NativeInternaluart's MsgReadData, not a substring.
        return Host.unity().contains("NativeInternaluart.MsgReadData: " + text);
    }

    @Test
    public void foundSerialPortKeepsUsbAndAcmNodesSorted() throws Exception {
        device("ttyUSB90", "DEV");
        device("ttyACM90", "ARCADE");

        // Only the two tty nodes are expected, in string order: "/dev/ttyACM90" sorts before
        // "/dev/ttyUSB90" because 'A' comes before 'U'.
        assertArrayEquals(new String[]{"/dev/ttyACM90", "/dev/ttyUSB90"}, Nativeuart.FoundSerialPort());
    }

    @Test
    public void connectIdentifiesTheDevicesAndPassesTheirFramesToUnity() throws Exception {
        SerialDevice dev = device("ttyUSB90", "DEV");
        SerialDevice can = device("ttyUSB91", "ExTarget-CAN");

        Nativeuart.Connect();

        // Connect should load these two kernel modules, which show up as lines in the device log.
        Host.await(() -> Host.log().containsAll(Arrays.asList("insmod /system/lib/modules/ftdi_sio.ko",
                "insmod /vendor/lib/modules/cdc_ether.ko")));
        // A device that answers "{ExTarget-CAN}" is reported as "EXTarget Connect".
        Host.await(() -> heard("DEV Connect") && heard("EXTarget Connect"));
        dev.send("{T1}");
        can.send("{T2}");
        // DEV frames reach Unity unchanged. Frames from the ExTarget-CAN device are prefixed with
        // its name and an underscore, so "{T2}" arrives as "ExTarget-CAN_{T2}".
        Host.await(() -> heard("{T1}") && heard("ExTarget-CAN_{T2}"));
    }

    @Test
    public void sendReachesTheDeviceOfThatTypeOnly() throws Exception {
        SerialDevice dev = device("ttyUSB90", "DEV");
        SerialDevice arcade = device("ttyUSB91", "ARCADE");
        Nativeuart.Connect();
        Host.await(() -> heard("DEV Connect") && heard("ARCADE Connect"));

        // Type 2 must reach ARCADE. Type 4 matches neither device here, so "{LED2}" must go
        // nowhere.
        Nativeuart.NativeuartSend(2, "{LED1}\n");
        Nativeuart.NativeuartSend(4, "{LED2}\n");

        Host.await(() -> arcade.received().contains("{LED1}"));
        // The extra 300 ms gives a wrongly routed write time to land before its absence is
        // checked.
        Thread.sleep(300);
        assertFalse(dev.received().contains("{LED"));
        assertFalse(arcade.received().contains("{LED2}"));
    }

    @Test
    public void watcherReopensThePortsWhenTheirNumberChangesUntilStopped() throws Exception {
        device("ttyUSB90", "DEV");
        Nativeuart.Connect();
        Host.await(() -> heard("DEV Connect"));

        // A second device changes the number of ports, which should make the watcher reopen all of
        // them.
        device("ttyUSB91", "ARCADE");

        // DEV reconnecting on that reopen is what makes its Connect message appear twice.
        Host.await(() -> heard("ARCADE Connect")
                && Collections.frequency(Host.unity(), "NativeInternaluart.MsgReadData: DEV Connect") == 2);
        Nativeuart.StopCheckSerial(true);
        Nativeuart.serialCount.join(3000);
        assertFalse(Nativeuart.serialCount.isAlive());
    }

    @Test
    public void appQuitClosesThePortsStopsTheWatcherAndFinishes() throws Exception {
        device("ttyUSB90", "DEV");
        Nativeuart.Connect();
        Host.await(() -> heard("DEV Connect"));
        // The thread is kept before AppQuit so that the join below waits on the thread that was
        // running, whatever AppQuit does to the field.
        Thread watcher = Nativeuart.serialCount;

        Nativeuart.AppQuit();

        // The activity must already be finishing when AppQuit returns, while the read thread's
        // exit message comes later.
        assertTrue(activity.isFinishing());
        Host.await(() -> heard("Read Thread Exit"));
        watcher.join(3000);
        assertFalse(watcher.isAlive());
    }

    @Test
    public void readFileReturnsTheLinesOrEmptyForAMissingFile() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "first\nsecond\n".getBytes());

        // The text comes back whole, trailing newline included. A missing file gives an empty
        // string, not an exception.
        assertEquals("first\nsecond\n", Nativeuart.ReadFile(file.getPath()));
        assertEquals("", Nativeuart.ReadFile(file.getPath() + ".missing"));
    }

    @Test
    public void wifiSwitchesAndScans() throws Exception {
        Nativeuart.Connect();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("Home", "[WPA2-PSK]"), scanResult("Cafe", "[ESS]")));

        Nativeuart.WifiOnOff(false);
        assertFalse(Nativeuart.GetWifiStatus());
        Nativeuart.WifiOnOff(true);
        assertTrue(Nativeuart.GetWifiStatus());
        Nativeuart.scanWifi();

        // scanWifi reports one "SSID(capabilities)" line per result to NativeInternaluart.Test, in
        // scan order, for example "Home([WPA2-PSK])\n".
        assertTrue(Host.unity().contains("NativeInternaluart.Test: Home([WPA2-PSK])\nCafe([ESS])\n"));
    }

    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void wifiConnectsAndReconnectsToTheCurrentNetwork() throws Exception {
        Nativeuart.Connect();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Nativeuart.GetWifiStatus();

        Nativeuart.reconnectToPreviousWifi();
        // With no saved networks, reconnecting only reports "configuredNetworks null" and adds
        // nothing.
        assertTrue(Host.unity().contains("NativeInternaluart.MsgWifiConnect: configuredNetworks null"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        Nativeuart.ConnectWifi_Password("Home", "secret");
        Nativeuart.ConnectWifi_NonPassword("Cafe");
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        // SSID and key are stored wrapped in double quotes, so "Home" becomes "\"Home\"".
        assertEquals("\"Home\"", networks.get(0).SSID);
        assertEquals("\"secret\"", networks.get(0).preSharedKey);
        assertEquals("\"Cafe\"", networks.get(1).SSID);
        // An open network gets key management NONE instead of a key.
        assertTrue(networks.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(2, Collections.frequency(Host.unity(), "NativeInternaluart.MsgWifiConnect: true"));

        // Marks the saved Home network as current. Reconnecting should then append a third
        // configuration for Home at index 2.
        networks.get(0).status = WifiConfiguration.Status.CURRENT;
        Nativeuart.reconnectToPreviousWifi();
        assertEquals(3, wifi.getConfiguredNetworks().size());
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(2).SSID);
    }

    @Test
    public void deviceActionsReachTheRootShellStandIns() throws Exception {
        assertEquals(35, Nativeuart.GetSDKVer());
        Nativeuart.Connect();

        Nativeuart.FullScreenModeCheckCilck();
        Nativeuart.Shutdown();
        Nativeuart.Reboot();

        // Each action appears twice in the log, once as "# LINE" from su and once as the command
        // that line ran, so both forms are awaited.
        Host.await(() -> Host.log().containsAll(Arrays.asList("# input tap 656 146", "input tap 656 146",
                "# svc power shutdown", "svc power shutdown", "# reboot", "reboot")));
    }
}
