/*
 * Reports each client of a Wi-Fi P2P group to the HandoverManager held by the receiver, with one
 * onP2pConnected call per client. With several clients, the last one becomes the active
 * connection. Any exception, such as one from a null group, is printed and swallowed.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class ClientGroupInfoListener implements WifiP2pManager.GroupInfoListener {

    final P2pStateReceiver receiver;

    ClientGroupInfoListener(P2pStateReceiver _receiver) {
        receiver = _receiver;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        try {
            for (WifiP2pDevice client : group.getClientList()) {
                Log.d(HandoverManager.LOG_TAG,
                        "onGroupInfoAvailable(), fist client is: " + HandoverManager.describeDevice(client));
                receiver.handover.onP2pConnected(client);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
