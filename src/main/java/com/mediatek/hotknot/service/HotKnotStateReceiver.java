/*
 * Turns screen and IPO boot broadcasts into calls on the service's controller. Screen off and
 * screen on switch it through setEnabled. An IPO boot enables or stops it according to the saved
 * enable setting. Other actions are only logged.
 */
package com.mediatek.hotknot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

/**
 * Pairs only while the screen is on; an IPO boot puts the saved state back.
 */
class HotKnotStateReceiver extends BroadcastReceiver {
    private static final String TAG = "HotKnotStateReceiver";
    private final HotKnotService mService;

    HotKnotStateReceiver(HotKnotService service) {
        mService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, action);
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            mService.mController.setEnabled(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            mService.mController.setEnabled(true);
        } else if (HotKnotService.ACTION_BOOT_IPO.equals(action)) {
            // A missing setting counts as false, so a device that was never enabled stays stopped
            // after an IPO boot.
            if (NativeHotKnotManager.getBooleanSettingWithDefault(mService, "enable", false)) {
                mService.mController.enable();
            } else {
                mService.mController.stop();
            }
        }
    }
}
