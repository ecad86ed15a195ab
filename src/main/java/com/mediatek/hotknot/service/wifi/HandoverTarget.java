/*
 * Holds one handover destination: its fast-connect info, a growing list of URIs, a type saying
 * whether the remote side is a client or a peer, and a done flag. The type decides which address
 * is matched and which IP is returned, so it must agree with the fields those methods read.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.Uri;
import android.net.wifi.p2p.fastconnect.WifiP2pFastConnectInfo;

import java.util.ArrayList;

class HandoverTarget {
    static final int TYPE_NONE = 0;
    static final int TYPE_CLIENT = 1;
    static final int TYPE_PEER = 2;

    HandoverTarget(WifiP2pFastConnectInfo info, Uri[] uris, int type, String remoteMac) {
        fastConnectInfo = info;
        uriList = new ArrayList<>();
        addUris(uris);
        this.type = type;
        remoteAddress = remoteMac;
    }

    /**
     * A null array is ignored; entries, including nulls and duplicates, are appended in order
     * after any already held.
     */
    void addUris(Uri[] uris) {
        if (uris != null) {
            for (Uri u : uris) {
                uriList.add(u);
            }
        }
    }

    /**
     * Peers match on the fast-connect device address, clients on the remoteAddress given to the
     * constructor, both case-insensitively; TYPE_NONE never matches.
     */
    boolean isSameAddress(String macAddr) {
        if (type == TYPE_PEER) {
            return fastConnectInfo.deviceAddress.equalsIgnoreCase(macAddr);
        }
        if (type == TYPE_CLIENT) {
            return remoteAddress.equalsIgnoreCase(macAddr);
        }
        else {
            return false;
        }
    }

    Uri[] getUris() {
        return uriList.toArray(new Uri[uriList.size()]);
    }

    void clearUris() {
        uriList.clear();
    }

    int getType() {
        return type;
    }

    WifiP2pFastConnectInfo getFastConnectInfo() {
        return fastConnectInfo;
    }

    /**
     * TYPE_CLIENT returns gcIpAddress and any other non-zero type returns goIpAddress, so an
     * unexpected value such as 3 falls through to goIpAddress.
     */
    String getIpAddress() {
        if (type == TYPE_NONE) {
            return "unknown";
        }
        if (type == TYPE_CLIENT) {
            return fastConnectInfo.gcIpAddress;
        }
        else {
            return fastConnectInfo.goIpAddress;
        }
    }

    void markDone() {
        done = true;
    }

    boolean isDone() {
        return done;
    }

    private WifiP2pFastConnectInfo fastConnectInfo;
    private ArrayList<Uri> uriList;
    private boolean done;
    private int type;
    private String remoteAddress;
}
