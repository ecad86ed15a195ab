/*
 * Describes the connection HandoverManager is trying to reach: this device's role, the
 * fast-connect parameters, the remote address used as owner, a queue of file URIs to send once
 * connected, and a flag set when a receive request arrives while connecting. The role decides
 * which address matchesRemote checks and which IP getPeerIpAddress returns.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.Uri;
import android.net.wifi.p2p.fastconnect.WifiP2pFastConnectInfo;

import java.util.ArrayList;

class DesiredConnection {

    static final int ROLE_UNKNOWN   = 0;
    static final int ROLE_GO        = 1;
    static final int ROLE_GC        = 2;

    private int role;
    private WifiP2pFastConnectInfo connectInfo;
    private String remoteMac;
    /**
     * Raw list of Uri items; getUris copies it into a new array, so clearing the list afterwards
     * does not affect an array already handed out.
     */
    private ArrayList uris = new ArrayList();
    private boolean transferFinished;

    DesiredConnection(WifiP2pFastConnectInfo fastConnectInfo,
                             Uri[] _uris,
                             int _role,
                             String _remoteMac) {
        this.connectInfo    = fastConnectInfo;
        this.addUris(_uris);
        this.role           = _role;
        this.remoteMac      = _remoteMac;
    }

    void clearUris() {
        uris.clear();
    }

    void addUris(Uri[] _uris) {
        if (_uris != null) {
            for (Uri uri : _uris) {
                uris.add(uri);
            }
        }
    }

    /**
     * As GC, the remote is the owner named in connectInfo; as GO, it is the remoteMac given at
     * construction; ROLE_UNKNOWN never matches. The comparison ignores case.
     */
    boolean matchesRemote(String mac) {
        if (role == ROLE_GC) {
            return connectInfo.deviceAddress.equalsIgnoreCase(mac);
        } else if (role == ROLE_GO) {
            return remoteMac.equalsIgnoreCase(mac);
        } else {
            return false;
        }
    }

    int getRole() {
        return role;
    }

    WifiP2pFastConnectInfo getConnectInfo() {
        return connectInfo;
    }

    String getPeerIpAddress() {
        // GO reads the client's IP from connectInfo and GC reads the owner's IP, so for example a
        // ROLE_GC connection returns connectInfo.goIpAddress.
        return (role == ROLE_UNKNOWN) ? "unknown" : ((role == ROLE_GO) ? connectInfo.gcIpAddress : connectInfo.goIpAddress);
    }

    Uri[] getUris() {
        return (Uri[]) uris.toArray(new Uri[uris.size()]);
    }

    void markTransferFinished() {
        transferFinished = true;
    }

    boolean isTransferFinished() {
        return transferFinished;
    }
}
