/*
 * Stand-in for the Wi-Fi Direct radio and the vendor fast-connect members of the framework.
 * Wi-Fi coming on reports P2P enabled and this device's MAC; fastConnectAsGo sets up our group
 * for one peer, fastConnectAsGc joins the peer's group, removeGroup ends a group; each change
 * is broadcast as the platform does. Its peer side lets the other phone join our group.
 */
package com.mediatek.hotknot.stubs;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.fastconnect.WifiP2pFastConnectInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class WifiDirectRadio extends ShadowWifiP2pManager {
    public static final String THIS_DEVICE_MAC = "02:00:48:4b:00:01";
    /** Addresses the radio hands out in a group: on this machine, so nothing leaves it. */
    static final String GROUP_OWNER_IP = "127.0.49.1";
    static final String GROUP_CLIENT_IP = "127.0.49.2";

    private static boolean wifiOn;
    private static boolean hotspotOn;
    private static int networks;
    /** The peer our group waits for, after fastConnectAsGo; null when we own no group. */
    private static String awaitedClient;
    private static WifiP2pGroup group;

    @Implementation
    protected WifiP2pFastConnectInfo fastConnectAsGo(WifiP2pFastConnectInfo remote) {
        synchronized (WifiDirectRadio.class) {
            // the framework brings the radio up for a fast connect
            if (!wifiOn) {
                setWifi(true);
            }
            awaitedClient = remote.deviceAddress;
            WifiP2pFastConnectInfo info = new WifiP2pFastConnectInfo();
            info.networkId = ++networks;
            info.venderId = 0;
            info.deviceAddress = THIS_DEVICE_MAC;
            info.ssid = "DIRECT-" + networks + "-HK";
            info.authType = "WPA2-PSK";
            info.encrType = "CCMP";
            info.psk = Long.toHexString(new Random().nextLong() | Long.MIN_VALUE);
            info.goIpAddress = GROUP_OWNER_IP;
            info.gcIpAddress = GROUP_CLIENT_IP;
            return info;
        }
    }

    @Implementation
    protected void fastConnectAsGc(WifiP2pManager.Channel channel, WifiP2pFastConnectInfo info,
            WifiP2pManager.ActionListener listener) {
        synchronized (WifiDirectRadio.class) {
            group = new WifiP2pGroup();
            group.setIsGroupOwner(false);
            group.setOwner(device(info.deviceAddress, "Peer phone"));
            group.setNetworkName(info.ssid);
            group.setPassphrase(info.psk);
            awaitedClient = null;
        }
        broadcastConnection(true, false);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel,
            WifiP2pManager.ActionListener listener) {
        synchronized (WifiDirectRadio.class) {
            group = null;
        }
        broadcastConnection(false, false);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel,
            WifiP2pManager.GroupInfoListener listener) {
        WifiP2pGroup current;
        synchronized (WifiDirectRadio.class) {
            current = group;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onGroupInfoAvailable(current));
    }

    // ---- the peer side ----

    /**
     * The other phone joins the group we set up for it; false when we set up none for it, or
     * while another group is still up: the radio holds one group at a time.
     */
    public static boolean peerJoins(String mac, String name) {
        synchronized (WifiDirectRadio.class) {
            if (awaitedClient == null || !awaitedClient.equalsIgnoreCase(mac) || group != null) {
                return false;
            }
            awaitedClient = null;
            group = new WifiP2pGroup();
            group.setIsGroupOwner(true);
            group.setOwner(device(THIS_DEVICE_MAC, "This phone"));
            group.addClient(device(mac, name));
        }
        broadcastConnection(true, true);
        return true;
    }

    public static synchronized boolean isWifiOn() {
        return wifiOn;
    }

    public static synchronized boolean isHotspotOn() {
        return hotspotOn;
    }

    public static synchronized WifiP2pGroup group() {
        return group;
    }

    public static synchronized void reset() {
        wifiOn = hotspotOn = false;
        awaitedClient = null;
        group = null;
    }

    private static WifiP2pDevice device(String mac, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = mac;
        device.deviceName = name;
        device.status = WifiP2pDevice.CONNECTED;
        return device;
    }

    private static void setWifi(boolean on) {
        wifiOn = on;
        Intent state = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        state.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, on
                ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        broadcast(state);
        if (on) {
            Intent thisDevice = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            thisDevice.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE,
                    device(THIS_DEVICE_MAC, "This phone"));
            broadcast(thisDevice);
        } else {
            group = null;
            awaitedClient = null;
        }
    }

    private static void broadcastConnection(boolean formed, boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = formed;
        info.isGroupOwner = owner;
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        broadcast(intent);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Wi-Fi power and the hotspot, with the vendor's setWifiEnabledDefaultDisconnected. */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean isWifiEnabled() {
            synchronized (WifiDirectRadio.class) {
                return wifiOn;
            }
        }

        @Implementation
        protected boolean setWifiEnabledDefaultDisconnected(boolean enabled) {
            synchronized (WifiDirectRadio.class) {
                if (enabled != wifiOn) {
                    setWifi(enabled);
                }
            }
            return true;
        }

        @Implementation
        protected boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            synchronized (WifiDirectRadio.class) {
                hotspotOn = enabled;
            }
            Intent intent = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, enabled
                    ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED);
            broadcast(intent);
            return true;
        }
    }
}
