/*
 * Receives the Wi-Fi P2P group info requested by its owning P2pStateReceiver and reports every
 * client in the group to the owner's handover through onP2pConnected, one call per client in list
 * order. Any exception, including one from a null group, is only printed and stops the loop.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class ClientGroupListener implements WifiP2pManager.GroupInfoListener {
    ClientGroupListener(P2pStateReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        try {
            for (WifiP2pDevice client : group.getClientList()) {
                Log.d("HotKnotWifiFastConnectHandover", "onGroupInfoAvailable(), " +
                        "fist client is: " + WifiFastConnectHandover.describeDevice(client));
                owner.handover.onP2pConnected(client);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final P2pStateReceiver owner;
}
