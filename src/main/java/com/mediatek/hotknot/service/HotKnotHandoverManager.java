/*
 * Carries a Wi-Fi peer-to-peer fast-connect handover over HotKnot packets, acting as receiver or
 * sender through WifiFastConnectHandover. A peer's request carries its MAC. handleRequest asks the
 * connector for fast-connect info and answers with that info or with this device's MAC.
 * receivePacket takes those answers and starts the sender side with the transferred URIs. Status
 * from these methods and from onHandoverResult is posted to a HandoverMessageHandler, so the
 * notifier only runs on that handler's thread.
 */
package com.mediatek.hotknot.service;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.p2p.fastconnect.WifiP2pFastConnectInfo;
import android.os.Handler;
import android.util.Log;

import com.mediatek.hotknot.service.wifi.WifiFastConnectHandover;

class HotKnotHandoverManager implements HandoverStateListener, HotKnotPacketHandler {
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int HANDOVER_ID = 100;
    static final int MSG_CONNECTED = 0;
    static final int MSG_HANDOVERSTATECHANGE = 2;
    private static final int RESULT_PENDING = 1;
    static final int RESULT_SUCCESS = 0;
    private static final int SHOW_DURATION_MS = 600;
    static final int STATUS_DONE = 0;
    private static final int STATUS_FAILED = -1;
    final Context mContext;
    final NotificationManager mNotificationManager;
    final HandoverNotifier mNotifier;
    private final WifiFastConnectHandover mConnector;
    /**
     * Built during field initialisation, so it binds to the Looper of the thread that constructs
     * this manager.
     */
    private Handler mHandler = new HandoverMessageHandler(this);
    private int mStatus;

    HotKnotHandoverManager(Context context) {
        mContext = context;
        // Registers this manager as the connector's HandoverStateListener, tagged with
        // HANDOVER_ID.
        mConnector = new WifiFastConnectHandover(context, this, HANDOVER_ID);
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifier = new HandoverNotifier(this, HANDOVER_ID);
    }

    /** The fast-connect fields for the log, with the group passphrase (the seventh) masked. */
    private static String withoutPassphrase(String fields) {
        // Example: 1a,0,mac,ssid,auth,enc,secret,ip1,ip2 becomes
        // 1a,0,mac,ssid,auth,enc,***,ip1,ip2. A string with fewer than six commas comes back
        // unchanged.
        return fields.replaceFirst("^((?:[^,]*,){6})[^,]*", "$1***");
    }

    private static WifiP2pFastConnectInfo unpackFastConnectInfo(HotKnotPacket packet) {
        WifiP2pFastConnectInfo info = null;
        if (packet.getType() == HotKnotUtils.TYPE_FAST_CONNECT) {
            // Skips the type byte and the length byte and reads the rest as text, so the length
            // byte is not compared with the array size.
            String str = new String(packet.getData(), 2, packet.getData().length - 2);
            Log.d("HotKnotHandoverManager", "fromHotKnotPacket: " + withoutPassphrase(str));
            String[] substrs = str.split(",");
            // Nine fields are needed. String.split drops trailing empty fields, and a comma inside
            // a field adds one, so either case leaves info null.
            if (substrs.length == 9) {
                info = new WifiP2pFastConnectInfo();
                // The first two fields are hexadecimal, as packFastConnectInfo writes them. A bad
                // digit throws NumberFormatException to the caller.
                info.networkId = Integer.valueOf(substrs[0], 16);
                info.venderId = Integer.valueOf(substrs[1], 16);
                info.deviceAddress = substrs[2];
                info.ssid = substrs[3];
                info.authType = substrs[4];
                info.encrType = substrs[5];
                info.psk = substrs[6];
                info.goIpAddress = substrs[7];
                info.gcIpAddress = substrs[8];
            }
        }
        return info;
    }

    private static HotKnotPacket packFastConnectInfo(WifiP2pFastConnectInfo info) {
        // Fields go in the order unpackFastConnectInfo reads them, with networkId and venderId in
        // lowercase hex; for example, 26 becomes 1a.
        String str = Integer.toString(info.networkId, 16) + "," + Integer.toString(info.venderId,
                16) + "," + info.deviceAddress + "," + info.ssid + "," + info.authType + ","
                + info.encrType + "," + info.psk + "," + info.goIpAddress + "," + info.gcIpAddress;

        Log.d("HotKnotHandoverManager", "fromFastConnectInfo: " + withoutPassphrase(str));
        // Layout is the type byte, one length byte, then the text bytes in the platform default
        // charset.
        byte[] data = new byte[2 + str.getBytes().length];
        data[0] = HotKnotUtils.TYPE_FAST_CONNECT;
        data[1] = (byte) (str.getBytes().length);
        System.arraycopy(str.getBytes(), 0, data, 2, str.getBytes().length);
        return new HotKnotPacket(data);
    }

    @Override // HotKnotPacketHandler
    public HotKnotPacket createSenderPacket() {
        String thisDeviceMac = mConnector.getThisDeviceMac();
        Log.d("HotKnotHandoverManager", "packing handover sender, mac = " + thisDeviceMac);
        // One type byte plus the 17 characters of a MAC such as aa:bb:cc:dd:ee:ff, 18 bytes in
        // all.
        byte[] data = new byte[18];
        data[0] = HotKnotUtils.TYPE_SENDER_MAC;
        System.arraycopy(thisDeviceMac.getBytes(), 0, data, 1, 17);
        return new HotKnotPacket(data);
    }

    @Override // HotKnotPacketHandler
    public HotKnotPacket handleRequest(HotKnotPacket packet) {
        try {
            // Reads the peer MAC from bytes 1 to 17, the layout createSenderPacket writes.
            String targetMac = new String(packet.getData(), 1, 17);
            WifiP2pFastConnectInfo fastConnectInfo = mConnector.handoverAsReceiver(targetMac);
            HotKnotPacket hotKnotPacket;
            // With info, this side replies with it and posts a successful MSG_CONNECTED. Without
            // info, it replies TYPE_REQUEST_MAC with its own MAC, which makes the peer's
            // receivePacket call handoverAsSender with null info.
            if (fastConnectInfo != null) {
                hotKnotPacket = packFastConnectInfo(fastConnectInfo);
                mHandler.sendMessage(mHandler.obtainMessage(
                        MSG_CONNECTED, HANDOVER_ID, RESULT_SUCCESS, null));
            } else {
                String thisDeviceMac = mConnector.getThisDeviceMac();
                Log.d("HotKnotHandoverManager", "packing already requested packet, thisDeviceMac = "
                                + thisDeviceMac);
                byte[] data = new byte[18];
                data[0] = HotKnotUtils.TYPE_REQUEST_MAC;
                System.arraycopy(thisDeviceMac.getBytes(), 0, data, 1, 17);
                hotKnotPacket = new HotKnotPacket(data);
            }
            return hotKnotPacket;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override // HandoverStateListener
    public void onHandoverResult(int id, boolean success) {
        // Only posts a message, so the notifier is called on the handler thread whatever thread
        // reports the result.
        mHandler.sendMessage(mHandler.obtainMessage(
                MSG_HANDOVERSTATECHANGE, id, success ? STATUS_DONE : STATUS_FAILED, null));
    }

    @Override // HotKnotPacketHandler
    public boolean receivePacket(HotKnotPacket packet, Uri[] uris) {
        try {
            // A fast-connect reply starts the sender side and marks the connection pending.
            // unpackFastConnectInfo still passes null info when the text is malformed.
            if (packet.getType() == HotKnotUtils.TYPE_FAST_CONNECT) {
                WifiP2pFastConnectInfo info = unpackFastConnectInfo(packet);
                mConnector.handoverAsSender(info, uris);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECTED, HANDOVER_ID,
                        RESULT_PENDING, null));
            } else if (packet.getType() == HotKnotUtils.TYPE_REQUEST_MAC) {
                mConnector.handoverAsSender(null, uris);
            }
            // Packets of any other type are accepted without action and also return true.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
