/*
 * Receives group info after this device joined as a client and passes the group owner to
 * onP2pConnected; any exception, such as from a null group, is printed and dropped, so no connect
 * event is delivered.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class GroupOwnerListener implements WifiP2pManager.GroupInfoListener {
  private static final String TAG = "HotKnotWifiFastConnectHandover";

  final P2pStateReceiver receiver;

  GroupOwnerListener(P2pStateReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
    try { 
      WifiP2pDevice owner = wifiP2pGroup.getOwner();
      Log.d(TAG, "onGroupInfoAvailable(), group owner: " + WifiFastConnectHandover.describeDevice(owner));
      receiver.handover.onP2pConnected(owner);
    } catch(Exception e) {
	  e.printStackTrace();
	}
  }
}
