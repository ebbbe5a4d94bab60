package com.cyderix.obd.huawei;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/**
 * Robolectric's Wi-Fi P2P manager with peer discovery, which it lacks: the host reports the peers
 * in {@link #peers}, and the config of the last connect is kept. Registered for all tests in
 * robolectric.properties, so that the sandbox stays one.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {
    static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    static WifiP2pConfig connected;

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(new WifiP2pDeviceList(peers));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        connected = config;
        super.connect(channel, config, listener);
    }
}
