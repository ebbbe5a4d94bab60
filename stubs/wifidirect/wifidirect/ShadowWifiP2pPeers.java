// Stand-in for the host's Wi-Fi Direct peer discovery, which Robolectric's WifiP2pManager shadow
// lacks (there is no Wi-Fi Direct radio here): the peers that the host would find are set by the
// caller, and the config of the last connect is kept.
package wifidirect;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/**
 * Robolectric's Wi-Fi P2P manager with peer discovery: the host reports the peers in
 * {@link #peers}. Registered for all tests in robolectric.properties, so that the sandbox stays one.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {
    public static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    public static WifiP2pConfig connected;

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
