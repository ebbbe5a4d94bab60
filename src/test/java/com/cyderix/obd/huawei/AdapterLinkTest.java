/*
 * Each test starts the main activity and creates the data service, so that DataService.MDCore
 * holds the core under test. It then drives the core's connection calls and checks the status text
 * they write into text[0] and the bytes passing through the socket. The Bluetooth tests configure
 * Robolectric's adapter, device and socket shadows. The Wi-Fi tests point the core at a local
 * Elm327Adapter through changeConnectionSettings and the statically imported wifiManager. Fields
 * such as deviceConnection and btAdapterState are static, so setUp resets what later steps rely
 * on.
 */
package com.cyderix.obd.huawei;

import static com.cyderix.obd.huawei.MotordataCore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.SystemClock;

import elm327.Elm327Adapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The core's links to the ELM327 adapter: Bluetooth (Robolectric's shadows) and Wi-Fi (the TCP stand-in). */
@RunWith(AppTestRunner.class)
public class AdapterLinkTest {
    private MotordataELM activity;
    private MotordataCore core;
    private BluetoothAdapter bt;
    /**
     * One-element array that btConnect fills with its status message.
     */
    private final String[] text = new String[1];

    @Before
    public void setUp() {
        // enableRequestResult reads the enable request that this activity starts.
        activity = Host.startMain(new Intent(Intent.ACTION_MAIN));
        // A static counter keeps its value from test to test, so it is reset before the service is
        // created.
        DataService.loadCnr = 0;
        Robolectric.buildService(DataService.class).create();
        core = DataService.MDCore;
        // Static in the core; cleared so a connection flag left by another test does not carry
        // over.
        deviceConnection = false;
        bt = BluetoothAdapter.getDefaultAdapter();
    }

    @Test
    public void enableRequestResult() throws Exception {
        shadowOf(bt).setEnabled(false);
        core.checkBTState(true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(200, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(btAdapterState);
        // Starting only records the service; running it is what produces the broadcast checked
        // below.
        Host.runStartedServices();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The list holds every broadcast sent so far, so the answer is taken from its end.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(DataService.ACTION_MOTORDATA_SERVICE_DATA, answer.getAction());
        assertEquals("{\"Name\":\"InterfaceEnter\",\"Params\":{}}", answer.getStringExtra(DataService.EXTRA_STRING));

        core.checkBTState(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(btAdapterState);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void adapterState() {
        shadowOf(bt).setEnabled(true);
        assertEquals("On", core.getBTState());
        core.btTurnOff();
        assertFalse(btAdapterState);
        assertFalse(bt.isEnabled());
        assertEquals("Off", core.getBTState());
        core.checkBTState(false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Disabled", core.getBTState());
        core.checkBTState(true);
        assertEquals(FATAL_ERROR + " - " + BLUETOOTH_IS_NOT_SUPPORTED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothLink() throws Exception {
        // With two bonded devices, the list holds a name and then an address for each, in no fixed
        // order, so the pairs are compared as a set.
        BluetoothDevice obd = bt.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice phone = bt.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(obd).setName("OBDII");
        shadowOf(phone).setName("Phone");
        shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(obd, phone)));
        assertEquals(2, core.getBTDeviceCount());
        String[] list = new String[4];
        core.getBTDeviceList(list);
        assertEquals(new HashSet<>(Arrays.asList("OBDII 00:11:22:33:44:55", "Phone 66:77:88:99:AA:BB")),
                new HashSet<>(Arrays.asList(list[0] + " " + list[1], list[2] + " " + list[3])));

        shadowOf(bt).setEnabled(false);
        // btConnect checks the state recorded by the last getBTState, so it is read again after
        // each switch.
        core.getBTState();
        assertFalse(core.btConnect(text));
        assertEquals(BLUETOOTH_ADAPTER_IS_SWITCHED_OFF, text[0]);
        shadowOf(bt).setEnabled(true);
        core.getBTState();
        assertFalse(core.btConnect(text));
        assertEquals(REMOTE_DEVICE_IS_NOT_CHOSEN, text[0]);

        // Choosing the first device by address lets btConnect open the shadow socket.
        core.deviceChange("00:11:22:33:44:55");
        assertTrue(core.btConnect(text));
        assertEquals(CONNECTION_TO_INTERFACE_ESTABLISHED, text[0]);
        core.WriteFile("ATZ\r".getBytes());
        byte[] buf = new byte[16];
        // The socket's output sink holds exactly the four bytes that WriteFile sent.
        assertEquals(4, shadowOf(core.btSocket).getOutputStreamSink().read(buf));
        assertEquals("ATZ\r", new String(buf, 0, 4));
        shadowOf(core.btSocket).getInputStreamFeeder().write("ELM327".getBytes());
        long start = SystemClock.elapsedRealtime();
        assertEquals(6, core.ReadFile(500, buf)); // no '>': ends at the timeout with what came
        assertTrue(SystemClock.elapsedRealtime() - start >= 500);

        // Switching to another device closes the open socket.
        core.deviceChange("66:77:88:99:AA:BB");
        assertFalse(core.btSocket.isConnected());
        shadowOf(bt).setEnabled(false); // off after its state was read: every attempt fails
        assertFalse(core.btConnect(text));
        // The failure text gives the name, three spaces and the address in parentheses, then an
        // HTML left-to-right mark entity.
        assertEquals(REMOTE_DEVICE + " Phone   (66:77:88:99:AA:BB)&lrm; " + CAN_NOT_BE_OPENED, text[0]);
    }

    @Test
    public void wifiLink() throws Exception {
        Elm327Adapter elm = new Elm327Adapter();
        core.changeConnectionSettings(2, "127.0.0.1:" + elm.getPort());
        wifiManager.setWifiEnabled(false);
        assertEquals("Off", core.getBTState());
        assertFalse(core.btConnect(text));
        assertEquals(WIFI_ADAPTER_IS_SWITCHED_OFF, text[0]);
        wifiManager.setWifiEnabled(true);
        assertEquals("On", core.getBTState());
        assertTrue(core.btConnect(text));
        assertEquals(CONNECTION_TO_INTERFACE_ESTABLISHED, text[0]);
        assertEquals(elm.getPort(), core.wifiSocket.getPort());
        // btDisconnect also closes the Wi-Fi socket.
        core.btDisconnect();
        assertTrue(core.wifiSocket.isClosed());

        elm.close();
        // Port 1: below the ephemeral range, so the socket cannot be connected to itself; nothing listens.
        core.changeConnectionSettings(2, "127.0.0.1:1");
        // The current SSID, in quotes, is appended to the error text.
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid("OBD".getBytes()).build());
        assertFalse(core.btConnect(text));
        assertEquals(NETWORK_CONNECTION_ERROR + " \"OBD\"", text[0]);
    }

    @Test
    public void exchange() throws Exception {
        try (Elm327Adapter elm = new Elm327Adapter()) {
            core.changeConnectionSettings(2, "127.0.0.1:" + elm.getPort());
            wifiManager.setWifiEnabled(true);
            core.getBTState();
            assertTrue(core.btConnect(text));
            assertEquals("ATZ\r>", ask("ATZ\r", 16));
            assertEquals("ATE", ask("ATE0\r", 3));
            assertEquals("0\r>", ask("", 16));

            // After btDisconnect, a WriteFile leaves core.wifiSocket open, and the next command
            // still gets back only its own echo and prompt.
            core.btDisconnect();
            core.WriteFile("ATZ\r".getBytes());
            assertFalse(core.wifiSocket.isClosed());
            assertEquals("ATI\r>", ask("ATI\r", 16));
        }
    }

    /** Writes cmd, waits (real time) until its echo and prompt are here, reads into a buffer of size bytes. */
    private String ask(String cmd, int size) throws Exception {
        // Waits up to 10 s of wall time for the echo plus one byte in the input buffer, so the
        // measured ReadFile time covers only reading; for cmd "" it waits for a single byte.
        core.WriteFile(cmd.getBytes());
        long end = System.currentTimeMillis() + 10000;
        while (core.inBuf.available() < cmd.length() + 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        byte[] buf = new byte[size];
        long start = SystemClock.elapsedRealtime();
        String reply = new String(buf, 0, core.ReadFile(1000, buf));
        assertTrue(SystemClock.elapsedRealtime() - start < 1000); // ended at '>' or a full buffer
        return reply;
    }
}
