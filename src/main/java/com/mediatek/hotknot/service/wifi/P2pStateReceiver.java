/*
 * Turns Wi-Fi, P2P and transfer-finished broadcasts into calls on the owning
 * WifiFastConnectHandover, on the main thread since it is registered without a handler. P2P state
 * sets the enabled flag, this-device changes store the MAC in preferences, connection changes
 * either report a disconnect or request group info whose listener reports the peer, and hotspot
 * changes go to BeamPlusPowerController.
 */
package com.mediatek.hotknot.service.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class P2pStateReceiver extends BroadcastReceiver {
  private static final String TAG = "HotKnotWifiFastConnectHandover";

  final WifiFastConnectHandover handover;
    
  P2pStateReceiver(WifiFastConnectHandover handover) {
	this.handover = handover;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.d(TAG, action);
    if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
		int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
        // Any state but enabled, including a missing extra read as -1, counts as disabled and
        // resets the handover.
        handover.wifiP2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		Log.d(TAG, "WIFI_P2P_STATE_ENABLED: " + handover.wifiP2pEnabled);
        if (handover.wifiP2pEnabled == true) {
          handover.onP2pEnabled();
        } else {
          handover.onP2pDisabled();
        }
    } else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
        WifiP2pDevice device = intent.getParcelableExtra(
          WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        Log.d(TAG, "THIS_DEVICE " + WifiFastConnectHandover.describeDevice(device));
        handover.thisDeviceMac = device.deviceAddress;
        // This is the value getDeviceMac and waitForThisDeviceMac poll; apply updates the
        // in-memory preferences at once and writes to disk later.
        handover.prefs.edit().putString(WifiFastConnectHandover.WIFI_MAC_KEY, handover.thisDeviceMac).apply();
	} else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
        WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(
          WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        // For a formed group the peer is only known once requestGroupInfo calls back, so
        // onP2pConnected runs later from the listener.
        if (wifiP2pInfo.groupFormed == false) {
          Log.d(TAG, "Group removed");
          handover.onP2pDisconnected();
        } else if (wifiP2pInfo.isGroupOwner == true) {
          Log.d(TAG, "Group Formed, we're GO, requesting group info");
          handover.p2pManager.requestGroupInfo(handover.p2pChannel, new ClientGroupListener(this));
        } else {
          Log.d(TAG, "Group Formed, we're GC, requesting group info");
          handover.p2pManager.requestGroupInfo(handover.p2pChannel, new GroupOwnerListener(this));
        }
	} else if (action.equals(WifiFastConnectHandover.ACTION_FINISH)) {
        handover.onTransferFinished();
    } else if (action.equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)) {
      // A missing extra defaults to disabled, so any other reported state, including enabling or
      // failed, marks the hotspot as on.
      int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_DISABLED);
      boolean hotSpotEnabled = state != WifiManager.WIFI_AP_STATE_DISABLED;
      Log.d(TAG, "WIFI_AP_STATE_CHANGED_ACTION, is HotSpot enabled ?" + hotSpotEnabled);
      BeamPlusPowerController.setHotSpotEnabled(hotSpotEnabled);
	}
  }
}
