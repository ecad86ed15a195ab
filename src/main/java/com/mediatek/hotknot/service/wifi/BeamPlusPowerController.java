/*
 * Keeps process-wide static state: appContext set by the handover's constructor and hotSpotEnabled
 * set by P2pStateReceiver under sLock. Both activate paths act only when Wi-Fi is off; they then
 * arm a 10 s monitor message on the handover's handler, which calls back here to deactivate once
 * the handover is idle.
 */
package com.mediatek.hotknot.service.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

/**
* Controls Wi-Fi power for Beam Plus transfers and broadcasts
* the activated / deactivated events.
*/
class BeamPlusPowerController {
  private static final String TAG = "HotKnotWifiFastConnectHandover";

  private static final String ACTION_BEAMPLUS_ACTIVATED = "com.mtk.beamplus.activated";

  private static final String ACTION_BEAMPLUS_DEACTIVATED = "com.mtk.beamplus.deactivated";

  private BeamPlusPowerController(){
    // static helpers only
  }

  static Context appContext;
  
  static boolean hotSpotEnabled;
  
  static Object sLock = new Object();

  static void activateBeamPlus(WifiManager wifiManager, Handler handler) {
    // With Wi-Fi already on, nothing is armed or broadcast, so this call leaves Wi-Fi power as it
    // found it.
    if (wifiManager.isWifiEnabled() == false) {
        Log.d(TAG, "Wi-Fi isn't enabled, start power monitoring");
		// Removing first keeps at most one monitor tick pending.
		schedulePowerMonitor(handler);
		Log.d(TAG, "Notify BEAM activated"); 
        appContext.sendBroadcast(new Intent(ACTION_BEAMPLUS_ACTIVATED));
    }
  }
  
  static void schedulePowerMonitor(Handler handler) {
    handler.removeMessages(WifiFastConnectHandover.MSG_WIFI_POWER_MONITOR);
    handler.sendEmptyMessageDelayed(WifiFastConnectHandover.MSG_WIFI_POWER_MONITOR,
        WifiFastConnectHandover.POWER_MONITOR_PERIOD_MS);
  }

  static void enableWifiForBeamPlus(WifiManager wifiManager, Handler handler) {
    if (wifiManager.isWifiEnabled() == false) {
        // The hotspot is turned off before Wi-Fi is enabled, and the flag is read under the same
        // lock setHotSpotEnabled uses.
        synchronized (sLock) {
            if (hotSpotEnabled) {
                Log.d(TAG, "disable HotSpot");
                wifiManager.setWifiApEnabled(null, false);
            }
        }
		schedulePowerMonitor(handler);
		Log.d(TAG, "Notify BEAM activated"); 
		appContext.sendBroadcast(new Intent(ACTION_BEAMPLUS_ACTIVATED));
        Log.d(TAG, "Wi-Fi is not enabled yet, enable it");
        wifiManager.setWifiEnabledDefaultDisconnected(true);
    }
  }

  static void deactivateBeamPlus(WifiManager wifiManager, Handler handler) {
    handler.removeMessages(WifiFastConnectHandover.MSG_WIFI_POWER_MONITOR);
    Log.d(TAG, "Notify BEAM finished"); 
    appContext.sendBroadcast(new Intent(ACTION_BEAMPLUS_DEACTIVATED));
    wifiManager.setWifiEnabledDefaultDisconnected(false);
  }

  static void setHotSpotEnabled(boolean enabled) {
      synchronized (sLock) {
          hotSpotEnabled = enabled;
      }
  }
}
