/*
 * Wraps the peer of a current Wi-Fi P2P connection for HandoverManager. It starts sending and
 * receiving by broadcasting intents to other components, tears the group down through
 * WifiP2pManager, and checks whether its peer is the one a DesiredConnection asks for.
 */
package com.mediatek.hotknot.service.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class ActiveConnection {

    /**
     * Recorded at connection time and may be null, in which case matchesDesired returns false.
     */
    private WifiP2pDevice peer;

    /**
     * Create an ActiveConnection object for the connected peer device
     */
    ActiveConnection(WifiP2pDevice _peer) {
        this.peer = _peer;
    }

    /**
     * ask the beam service to receive files over this connection
     */
    void receiveFile(Context context) {
        Log.d(HandoverManager.LOG_TAG, "receiveFile using CurrentConnection");

        Intent intent = new Intent(HandoverManager.ACTION_RECV);
        context.sendBroadcast(intent);
    }


    void disconnect(WifiP2pManager p2pManager, WifiP2pManager.Channel p2pChannel) {
        Log.d(HandoverManager.LOG_TAG, "disconnect from CurrentConnection");
        // A null listener means the outcome of removeGroup is not reported back to the caller.
        p2pManager.removeGroup(p2pChannel, null);
    }

    void sendFile(String peerIpAddress, Uri[] uris, Context context) {
        Log.d(HandoverManager.LOG_TAG, "sendFile using CurrentConnection, ip = " + peerIpAddress);
        Intent intent = new Intent(HandoverManager.ACTION_SEND);
        intent.putExtra(HandoverManager.EXTRA_IP, peerIpAddress);
        intent.putExtra(HandoverManager.EXTRA_URIS, uris);
        context.sendBroadcast(intent);
    }

    boolean matchesDesired(DesiredConnection desiredConnection) {
        // Compares by device address; which remote address counts is chosen by the desired
        // connection's role.
        return (peer != null) && desiredConnection.matchesRemote(peer.deviceAddress);
    }
}
