/*
 * Robolectric tests of the MotordataELM activity, each started from a different intent: a launcher
 * start, the shortcut that mails the log, the purchase action, and a plain main start followed by
 * Wi-Fi Direct pairing. Three tests start the activity with Host.startMain, which runs its full
 * setup, while the shortcut test runs onCreate alone. setUp points logFile at Debug/logcat.txt
 * under the app's files directory. Results are read from Robolectric shadows and from the static
 * fields of ShadowWifiP2pPeers.
 */
package com.cyderix.obd.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import wifidirect.ShadowWifiP2pPeers;

@RunWith(AppTestRunner.class)
public class MotordataELMTest {
    private Application app;
    private File logFile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        logFile = new File(app.getFilesDir(), "Debug/logcat.txt");
    }

    @Test
    public void launcherStartLoadsTheUiAndClearsTheOldLog() throws Exception {
        // The log is created before the start, so the later assertFalse shows that a launcher
        // start deletes an existing log rather than merely writing none.
        logFile.getParentFile().mkdirs();
        logFile.createNewFile();

        MotordataELM activity = Host.startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        assertSame(activity, MotordataCore.MainActivity);
        assertTrue(MotordataCore.interfaceState);
        assertFalse(logFile.exists());
        assertEquals("id1", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
    }

    @Test
    public void sendLogShortcutOffersTheLogByMail() throws Exception {
        Intent shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        // Only create() runs here, so the mail offer and the finish checked below must both happen
        // in onCreate.
        MotordataELM activity = Robolectric.buildActivity(MotordataELM.class, shortcut).create().get();

        assertTrue(logFile.exists());
        // The started activity is a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Logcat 1.0 HGA", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new JSONObject(mail.getStringExtra(Intent.EXTRA_TEXT)).has("MODEL"));
        Uri uri = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content://com.cyderix.obd.huawei.fileprovider/logs/logcat.txt", uri.toString());
        // Reading the URI back through the content resolver checks that the provider serves the
        // same bytes as the log file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(logFile.toPath()), in.readAllBytes());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseStartShowsThePluginsPage() {
        final List<String> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra(DataService.EXTRA_STRING));
            }
        }, new IntentFilter(DataService.ACTION_MOTORDATA_SERVICE_DATA));

        Host.startMain(new Intent(DataService.ACTION_PURCHASE));
        // Idling the main looper runs the queued work, including delivery of the broadcast, before
        // received is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Comparing with a one-element list requires that exactly one such broadcast, with this
        // exact JSON, reached the receiver.
        assertEquals(List.of("{\"Name\":\"showPage\",\"Params\":{\"sysname\":\"Plugins\"}}"), received);
        // Android hands a broadcast addressed to a component to that component alone.
        assertNull(shadowOf(app).getBroadcastIntents().get(0).getComponent());
    }

    @Test
    public void wifiDirectFindsPeersAndConnectsToTheFirst() {
        Host.startMain(new Intent(Intent.ACTION_MAIN));
        MotordataCore core = new MotordataCore();
        // No discovery has run yet, and the test requires wifiConnect to throw
        // IndexOutOfBoundsException at this point; fail catches a normal return.
        try {
            core.wifiConnect();
            fail("no peers reported yet");
        } catch (IndexOutOfBoundsException expected) {
        }

        // peers is a static field of the shadow, kept for every test in the same sandbox, so it is
        // emptied before the two peers are added.
        ShadowWifiP2pPeers.peers.clear();
        for (String address : new String[] {"02:00:00:00:00:01", "02:00:00:00:00:02"}) {
            WifiP2pDevice peer = new WifiP2pDevice();
            peer.deviceAddress = address;
            ShadowWifiP2pPeers.peers.add(peer);
        }
        // Discovery must come before the connect, since the shadow reports discovery success at
        // once and hands over the peers only through requestPeers.
        core.discoverPeers();
        core.wifiConnect();

        shadowOf(Looper.getMainLooper()).idle();

        // The first peer in the order that the host's list gives them.
        WifiP2pDevice first = new WifiP2pDeviceList(ShadowWifiP2pPeers.peers).getDeviceList().iterator().next();
        assertEquals(first.deviceAddress, ShadowWifiP2pPeers.connected.deviceAddress);
    }
}
