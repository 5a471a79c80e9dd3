// Stand-in for the Wi-Fi Direct radio, which Robolectric lacks: a shadow of WifiP2pManager that
// discovers the peers in range and reports the group formed, both set by the world around the
// device (a test). connect and the rest stay Robolectric's.
package com.sytania.tingtingpos;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectRadio extends ShadowWifiP2pManager {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ArrayList<WifiP2pDevice> peersInRange = new ArrayList<>();
  private WifiP2pInfo group = new WifiP2pInfo();

  public void setPeersInRange(WifiP2pDevice... peers) {
    peersInRange = new ArrayList<>(Arrays.asList(peers));
  }

  public void formGroup(boolean isGroupOwner, InetAddress groupOwnerAddress) {
    group = new WifiP2pInfo();
    group.groupFormed = true;
    group.isGroupOwner = isGroupOwner;
    group.groupOwnerAddress = groupOwnerAddress;
  }

  @Implementation
  protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
    mainHandler.post(listener::onSuccess);
  }

  @Implementation
  protected void requestPeers(
      WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
    WifiP2pDeviceList peers = new WifiP2pDeviceList(peersInRange);
    mainHandler.post(() -> listener.onPeersAvailable(peers));
  }

  @Override
  @Implementation
  protected void requestConnectionInfo(
      WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
    WifiP2pInfo info = new WifiP2pInfo(group);
    mainHandler.post(() -> listener.onConnectionInfoAvailable(info));
  }
}
