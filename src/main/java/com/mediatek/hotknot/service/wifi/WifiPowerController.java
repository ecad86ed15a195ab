/*
 * Turns Wi-Fi on and off for the handover and drives the power monitor message on the manager's
 * Handler. Enabling starts the monitor only when Wi-Fi was off, and each schedule removes the
 * pending monitor first, so at most one is queued. The monitor calls back into HandoverManager,
 * which either reschedules it or calls disableWifi.
 */
package com.mediatek.hotknot.service.wifi;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

class WifiPowerController {

    private WifiPowerController() {

    }

    static void enableWifiIfNeeded(WifiManager wifiManager, Handler handler) {
        if (!wifiManager.isWifiEnabled()) {
            // The monitor is armed before Wi-Fi is switched on, so it runs even if enabling never
            // completes.
            handler.removeMessages(HandoverManager.MSG_WIFI_POWER_MONITOR);
            handler.sendEmptyMessageDelayed(HandoverManager.MSG_WIFI_POWER_MONITOR, HandoverManager.POWER_MONITOR_DELAY_MS);
            Log.d(HandoverManager.LOG_TAG, "Wi-Fi is not enabled yet, enable it");
            wifiManager.setWifiEnabled(true);
        }
    }

    static void scheduleWifiPowerMonitor(Handler handler) {
        handler.removeMessages(HandoverManager.MSG_WIFI_POWER_MONITOR);
        handler.sendEmptyMessageDelayed(HandoverManager.MSG_WIFI_POWER_MONITOR, HandoverManager.POWER_MONITOR_DELAY_MS);
    }

    static void disableWifi(WifiManager wifiManager, Handler handler) {
        // Removing the pending monitor ends the chain that onPowerMonitor keeps rescheduling.
        handler.removeMessages(HandoverManager.MSG_WIFI_POWER_MONITOR);
        wifiManager.setWifiEnabled(false);
    }
}
