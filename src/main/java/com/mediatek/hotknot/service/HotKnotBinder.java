/*
 * Exposes the service's controls to callers: enabling, disabling, the enabled check, and starting
 * or cancelling a send. Each method that changes anything first checks the caller's permission
 * through the service, so a refused caller gets a SecurityException before the controller is
 * reached. isEnabled needs no permission and only compares the service's state field.
 */
package com.mediatek.hotknot.service;

import android.os.Binder;

import com.mediatek.hotknot.IHotKnotCallback;
import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

/**
 * The binder published as "hotknot_service": enable and disable need
 * WRITE_SECURE_SETTINGS, sending needs the HOTKNOT permission.
 */
public class HotKnotBinder extends Binder {
    private final HotKnotService mService;

    HotKnotBinder(HotKnotService service) {
        mService = service;
    }

    public void enable() {
        mService.enforceCallingOrSelfPermission(HotKnotService.PERMISSION_WRITE_SECURE_SETTINGS,
                HotKnotService.WRITE_SECURE_SETTINGS_REQUIRED);
        mService.mController.enable();
    }

    public void disable() {
        mService.enforceCallingOrSelfPermission(HotKnotService.PERMISSION_WRITE_SECURE_SETTINGS,
                HotKnotService.WRITE_SECURE_SETTINGS_REQUIRED);
        // The saved enable setting is cleared before the controller stops, so a later IPO boot,
        // which reads that setting, keeps HotKnot off.
        NativeHotKnotManager.setBooleanSetting(mService, "enable", false);
        mService.mController.stop();
    }

    public boolean isEnabled() {
        return mService.mState == HotKnotService.STATE_ENABLED;
    }

    /**
     * The callback's message (or its files, by Wi-Fi handover) goes to the next phone touched.
     */
    public void startSend(IHotKnotCallback callback) {
        mService.enforceCallingOrSelfPermission(HotKnotService.PERMISSION_HOTKNOT,
                HotKnotService.HOTKNOT_PERMISSION_REQUIRED);
        mService.mController.startSend(callback);
    }

    public void cancelSend() {
        mService.enforceCallingOrSelfPermission(HotKnotService.PERMISSION_HOTKNOT,
                HotKnotService.HOTKNOT_PERMISSION_REQUIRED);
        mService.mController.cancelSend();
    }
}
