/*
 * Wraps one Wi-Fi P2P peer and turns transfer requests into broadcasts: receiveFile and sendFile
 * send the RECV and SEND actions for another component to carry out, disconnect removes the P2P
 * group, and matchesDevice compares the peer's address with a HandoverTarget.
 */
package com.mediatek.hotknot.service.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class WifiP2pConnection {
  private static final String TAG = "HotKnotWifiFastConnectHandover";

  /**
   * May be null; receiveFile then omits the device name and matchesDevice always returns false.
   */
  private WifiP2pDevice device; 

  WifiP2pConnection(WifiP2pDevice device) {
    this.device = device;
  }

  void receiveFile(Context context) {
    Log.d(TAG, "receiveFile using CurrentConnection");
    Intent intent = new Intent(WifiFastConnectHandover.ACTION_RECV);
    if (device != null) {
      intent.putExtra(WifiFastConnectHandover.EXTRA_DEVICE_NAME, device.deviceName);
    } else {
      Log.d(TAG, "no device name to pack");
    }
    context.sendBroadcast(intent);
  }

  void disconnect(WifiP2pManager manager, WifiP2pManager.Channel channel) {
    Log.d(TAG, "disconnect from CurrentConnection");
    // The null listener means success is never reported here; the later group-removed broadcast is
    // what moves the handover out of STATE_DISCONNECTING.
    manager.removeGroup(channel,null);
  }

  void sendFile(String ipAddr, Uri[] uris, Context context) {
    Log.d(TAG, "sendFile using CurrentConnection, ip = " + ipAddr);
    Intent intent = new Intent(WifiFastConnectHandover.ACTION_SEND);
    intent.putExtra(WifiFastConnectHandover.EXTRA_IP, ipAddr);
    intent.putExtra(WifiFastConnectHandover.EXTRA_URIS, uris);
    context.sendBroadcast(intent);
  }
 
  boolean matchesDevice(HandoverTarget target)  {
    if (device != null) {
      return target.isSameAddress(device.deviceAddress);
    } else {
      return false;
    }
  }
}
