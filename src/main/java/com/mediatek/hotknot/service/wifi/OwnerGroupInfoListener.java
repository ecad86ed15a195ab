/*
 * Reports the owner of a Wi-Fi P2P group to the HandoverManager held by the receiver as the
 * connected peer, through one onP2pConnected call. Any exception, such as one from a null group,
 * is printed and swallowed.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class OwnerGroupInfoListener implements WifiP2pManager.GroupInfoListener {

    final P2pStateReceiver receiver;

    OwnerGroupInfoListener(P2pStateReceiver _receiver) {
        receiver = _receiver;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        try {
            WifiP2pDevice owner = group.getOwner();
            Log.d(HandoverManager.LOG_TAG,
                    "onGroupInfoAvailable(), group owner: " + HandoverManager.describeDevice(owner));
            receiver.handover.onP2pConnected(owner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
