/*
 * Robolectric tests that enable each detector with a shared ProtectionCore and a listener that
 * records "type:on" strings. Each test then drives the detector through broadcasts, shadowed
 * system services, a real child process or moved files, and checks the recorded sequence.
 * Broadcast delivery is made synchronous by idling the main looper; detectors that poll on their
 * own threads are awaited instead.
 */
package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.FileObserver;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each detector, driven by the broadcast or system service it watches, reports "slot:state". */
@RunWith(RobolectricTestRunner.class)
public class DetectorEventsTest {
    /**
     * JUnit makes a new test instance for each test method, so these fields, and the events list
     * above all, start fresh in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ProtectionCore core = new ProtectionCore();
    /**
     * A copy-on-write list, because detectors that poll on background threads add events while the
     * test thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Only the first two arguments are kept, so each event reads like "3:true"; the other five are
     * ignored.
     */
    private final ProtectConfig listener = (t, on, a, b, c, d, n) -> events.add(t + ":" + on);

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the intent; idling the main looper runs the receivers before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String event) throws InterruptedException {
        // This polls every 100 ms up to 100 times, about ten seconds; the failure message lists
        // what did arrive.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(100);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private static NetworkInfo net(int type, boolean connected) {
        // connected picks CONNECTED for both the detailed and the plain state, otherwise
        // DISCONNECTED; the subtype is 0 and the network is marked available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void processes(String... names) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (String name : names) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = name;
            list.add(info);
        }
        // This replaces the shadow's whole running-process list, so a later call drops names from
        // an earlier one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    @Test
    public void rootFoundOnEnable() {
        new RootProtect(app, core, listener, false).enable();
        // No broadcast is sent, so the event must come from enable itself.
        assertEquals("1:true", events.get(0));
    }

    @Test
    public void hdmiPlugAndHdmiAudioUnplug() {
        new HdmiProtect(app, core, listener, false).enable();
        send(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        // An audio plug state of 0 means unplugged, which clears the HDMI flag set by the plug
        // above.
        send(new Intent("android.media.action.HDMI_AUDIO_PLUG").putExtra("android.media.extra.AUDIO_PLUG_STATE", 0));
        assertEquals(Arrays.asList("3:true", "3:false"), events);
    }

    @Test
    public void miracastP2pConnection() {
        MiracastProtect miracast = new MiracastProtect(app, core, listener, false);
        miracast.enable();
        send(new Intent("android.net.wifi.p2p.CONNECTION_STATE_CHANGE").putExtra("networkInfo", net(13, true)));
        assertEquals(Arrays.asList("4:true"), events);
    }

    @Test
    public void usbConnectIgnoredWhileHdmiCable() {
        new UsbDetector(app, core, listener, false).enable();
        send(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        send(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        send(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
        // Plugging an HDMI cable withdraws the USB report (5:false), and unplugging it restores
        // 5:true because USB is still connected.
        assertEquals(Arrays.asList("5:true", "5:false", "5:true"), events);
    }

    @Test
    public void noNfcHardwareNothingReported() {
        // Without the NFC feature or hardware, enable reports nothing at all, not even a false
        // state.
        new NfcProtect(app, core, listener, false).enable();
        assertTrue(events.isEmpty());
    }

    @Test
    public void nfcOnThenTurningOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The system feature, the hardware and an enabled adapter are all set, so that enable
        // reports 7:true.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        new NfcProtect(app, core, listener, false).enable();
        // STATE_TURNING_OFF already counts as off and gives 7:false.
        send(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_OFF));
        assertEquals(Arrays.asList("7:true", "7:false"), events);
    }

    @Test
    public void wifiOutsideWhitelistFlaggedAndClearedOnDisconnect() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, true));
        WifiConnectionMonitor monitor = new WifiConnectionMonitor(app, core, listener, false);
        monitor.enable();
        // The list is replaced after enable, and its entry carries quotes like the stored SSID.
        monitor.networkList = new ArrayList<>(Collections.singletonList("\"home\""));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The current SSID is on the list, so nothing is reported.
        assertTrue(events.isEmpty());

        monitor.networkList = new ArrayList<>(Collections.singletonList("\"office\""));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, false));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Dropping "home" from the list flags the connection (10:true), and the later disconnect
        // clears it (10:false).
        assertEquals(Arrays.asList("10:true", "10:false"), events);
    }

    @Test
    public void captureAppProcessReportedOnceAndWatched() throws Exception {
        ProcessGuard guard = new ProcessGuard(app, core, listener, false);
        guard.enable();
        processes("com.example.other", "com.ms.screencast");
        assertEquals(105, guard.checkProcess());
        assertEquals(105, guard.checkProcess());
        // Both calls return 105, but the ReportSender tag shows a single log line, so the report
        // goes out only once.
        assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("ReportSender").size());

        processes("com.example.other");
        guard.checkEnabled = false;
        // The watch task runs on its own thread, so its reports are awaited: first 12:false once
        // the capture process is gone, then 12:true when another one appears.
        new Thread(new ProcessWatchTask(guard)).start();
        await("12:false");
        processes("com.fanfa.screenrecord");
        await("12:true");
        guard.disable();
    }

    @Test
    public void remoteControlAppRunning() throws Exception {
        // The process list is set before enable, so RemoteProtect finds the app by itself.
        processes("com.teamviewer.teamviewer.market.mobile");
        RemoteProtect remote = new RemoteProtect(app, core, listener, false);
        remote.enable();
        await("13:true");
        remote.disable();
    }

    @Test
    public void psShowsScreenRecorder() throws Exception {
        File dir = Files.createTempDirectory("ps").toFile();
        File tool = new File(dir, "screenrecord");
        // A copy of /bin/sleep named screenrecord gives a real process of that name for the module
        // to see; the host must provide /bin/sleep.
        Files.copy(new File("/bin/sleep").toPath(), tool.toPath());
        tool.setExecutable(true);
        ProcessGuardModule module = new ProcessGuardModule(app, core, listener, false);
        module.enable();
        // Thirty seconds outlasts the ten-second wait, and the finally block kills the process
        // even when the wait fails.
        Process recorder = new ProcessBuilder(tool.getPath(), "30").start();
        try {
            await("15:true");
        } finally {
            recorder.destroy();
        }
        // Once the process is gone the module reports 15:false.
        await("15:false");
        module.disable();
    }

    @Test
    public void homeKeyAndSms() {
        new HomeKeyProtect(app, core, listener, false).enable();
        new SmsDetector(app, core, listener, false).enable();
        send(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // The events follow the order the broadcasts were sent.
        assertEquals(Arrays.asList("19:true", "20:true"), events);
    }

    @Test
    public void screenshotFileDeletedAndReported() throws Exception {
        ShortKeyDetector shortKey = new ShortKeyDetector(app, core, listener, false);
        shortKey.enable();
        File shot = File.createTempFile("Screenshot_", ".png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        shot.setLastModified(System.currentTimeMillis() + 2000);
        File target = new File(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                "Screenshots/" + shot.getName());
        // The file is moved in with its content already written, so it appears in
        // Pictures/Screenshots complete at once; the detector deletes it and reports 14:true.
        Files.move(shot.toPath(), target.toPath());
        await("14:true");
        assertFalse(target.exists());
        shortKey.pause();
    }

    /**
     * The file is written elsewhere and moved into dir, and the new path is returned.
     */
    private static File screenshotInto(File dir) throws IOException {
        File shot = File.createTempFile("Screenshot_", ".png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        return Files.move(shot.toPath(), new File(dir, shot.getName()).toPath()).toFile();
    }

    @Test
    public void listedSubdirectoryWatchedUntilStopped() throws Exception {
        File root = Files.createTempDirectory("shots").toFile();
        File sub = new File(root, "sub");
        sub.mkdir();
        FileWatchManager manager = new FileWatchManager(new ShortKeyDetector(app, core, listener, false),
                root.getPath(), new ArrayList<>(Arrays.asList(root.getPath(), sub.getPath())), 0L);
        // A directory create as a device reports it (IN_ISDIR | CREATE); the watcher here sends no IN_ISDIR.
        new DirectoryObserver(manager, root.getPath()).onEvent(0x40000000 | FileObserver.CREATE, "sub");
        // This screenshot must vanish within about ten seconds, which shows that the new
        // subdirectory is being watched.
        File shot = screenshotInto(sub);
        for (int i = 0; i < 100 && shot.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(shot.exists());

        // After stopObservers a screenshot in the same subdirectory must survive a full second.
        manager.stopObservers();
        shot = screenshotInto(sub);
        Thread.sleep(1000);
        assertTrue(shot.exists());
    }

    @Test
    public void emulatorBuild() {
        new EmulatorDetector(app, core, listener, false).enable();
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        new EmulatorDetector(app, core, listener, false).enable();
        // The first enable under the default Robolectric build reports nothing; only the detector
        // created after the emulator fingerprint is set reports 2:true.
        assertEquals(Arrays.asList("2:true"), events);
    }

    @Test
    public void bluetoothTetheringCallAudio() {
        new BluetoothDetector(app, core, listener, false).enable();
        new TetheringDetector(app, core, listener, false).enable();
        new CallDetector(app, core, listener, false).enable();
        new AudioRecodeDetector(app, core, listener, false).enable();
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        send(new Intent("android.net.conn.TETHER_STATE_CHANGED")
                .putStringArrayListExtra("tetherArray", new ArrayList<>(Collections.singletonList("wlan0"))));
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setActiveRecordingConfigurations(Collections.singletonList(
                shadowOf(am).createActiveRecordingConfiguration(0, 1, "com.example.recorder")), true);
        // The active recording change is delivered through the main looper, so it is idled once
        // more before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth on gives 6:true, tethering on wlan0 gives 9:true, off-hook then idle gives
        // 18:true and 18:false, and another package's recording gives 17:true.
        assertEquals(Arrays.asList("6:true", "9:true", "18:true", "18:false", "17:true"), events);
    }

    @Test
    public void mobileDataAndGps() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With no Wi-Fi, mobile data down and GPS off, neither enable reports anything.
        new DataNetDetector(app, core, listener, false).enable();
        new GpsDetector(app, core, listener, false).enable();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, true));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Only the two changes are reported: mobile data connecting (8:true) and GPS turning on
        // (11:true).
        assertEquals(Arrays.asList("8:true", "11:true"), events);
    }
}
