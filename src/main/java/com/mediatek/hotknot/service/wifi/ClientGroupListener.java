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

import java.util.Collection;
import java.util.Iterator;

class ClientGroupListener implements WifiP2pManager.GroupInfoListener {
    ClientGroupListener(P2pStateReceiver o) {
        owner = o;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        try {
            Collection c = group.getClientList();
            Iterator it = c.iterator();
            while (it.hasNext()) {
                WifiP2pDevice first = (WifiP2pDevice) it.next();
                Log.d("HotKnotWifiFastConnectHandover", "onGroupInfoAvailable(), " +
                        "fist client is: " + WifiFastConnectHandover.describeDevice(first));
                owner.handover.onP2pConnected(first);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final P2pStateReceiver owner;
}
