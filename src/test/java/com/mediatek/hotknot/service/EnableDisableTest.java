package com.mediatek.hotknot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.mediatek.hotknot.service.jni.NativeHotKnotManager;
import com.mediatek.hotknot.stubs.TouchPanelChip;

import java.util.List;

import org.junit.Test;

/** Enable, disable and state through the binder; screen and IPO boot. */
public class EnableDisableTest extends HotKnotTestBase {
    private static final String STATE_CHANGED = "com.mediatek.hotknot.action.ADAPTER_STATE_CHANGED";

    /**
     * Returns the notification posted under id 13, or null once it has been cancelled.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(13);
    }

    @Test
    public void enableThenDisable() {
        start();
        enable();
        assertTrue(TouchPanelChip.isEnabled());
        assertTrue(NativeHotKnotManager.getBooleanSetting(app, "enable"));
        Notification shown = notification();
        assertEquals(app.getString(R.string.hotknot_ntf_title),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.mtk_notification_string),
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_settings_hotknot, shown.getSmallIcon().getResId());
        List<Intent> states = broadcasts(STATE_CHANGED);
        // The first state broadcast, sent on enabling, must carry adapter state 2.
        assertEquals(2, states.get(0).getIntExtra("com.mediatek.hotknot.extra.ADAPTER_STATE", 0));

        binder.disable();
        await(() -> !binder.isEnabled() && !TouchPanelChip.isEnabled(), "disabled");
        assertNull(notification());
        states = broadcasts(STATE_CHANGED);
        // Disabling adds a second broadcast with state 1 and clears the saved setting.
        assertEquals(1, states.get(1).getIntExtra("com.mediatek.hotknot.extra.ADAPTER_STATE", 0));
        assertFalse(NativeHotKnotManager.getBooleanSetting(app, "enable"));
        // enabled again after a disable: a new link thread
        enable();
    }

    @Test
    public void enableAndDisableNeedWriteSecureSettings() {
        // Both permissions are refused before start, so both binder calls throw; the checks after
        // idle confirm that neither call reached the controller or the setting.
        shadowOf(app).denyPermissions(WRITE_SECURE_SETTINGS);
        start();
        try {
            binder.enable();
            fail("enable without the permission");
        } catch (SecurityException e) {
            assertTrue(e.getMessage().startsWith("WRITE_SECURE_SETTINGS permission required"));
        }
        try {
            binder.disable();
            fail("disable without the permission");
        } catch (SecurityException e) {
            assertTrue(e.getMessage().startsWith("WRITE_SECURE_SETTINGS permission required"));
        }
        idle();
        assertFalse(binder.isEnabled());
        assertFalse(TouchPanelChip.isEnabled());
        assertFalse(NativeHotKnotManager.getBooleanSetting(app, "enable"));
    }

    @Test
    public void pairingOnlyWhileTheScreenIsOn() {
        start();
        enable();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Two 300 ms windows: the first lets receive pairing stop, and the second shows that no
        // pairing request goes out while the screen is off.
        sleep(300);
        assertFalse("receive pairing is left", TouchPanelChip.isReceivePairing());
        int requests = TouchPanelChip.pairingRequests();
        sleep(300);
        assertEquals("no pairing with the screen off", requests, TouchPanelChip.pairingRequests());
        // Screen off pauses pairing but leaves HotKnot enabled.
        assertTrue(binder.isEnabled());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> TouchPanelChip.pairingRequests() > requests, "pairing resumes");
    }

    @Test
    public void enablingWithTheScreenOffWaitsForTheScreen() {
        start();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // With the screen off, enabling still turns the chip on and reports enabled, but it makes
        // no pairing request.
        binder.enable();
        await(() -> binder.isEnabled() && TouchPanelChip.isEnabled(), "enabled");
        assertEquals(0, TouchPanelChip.pairingRequests());
    }

    @Test
    public void ipoBootPutsTheSavedStateBack() {
        start();
        enable();
        // Stopping the controller directly leaves the saved setting on, as an IPO shutdown would,
        // so the IPO boot broadcast turns HotKnot back on.
        service.mController.stop();
        await(() -> !binder.isEnabled(), "shut down for IPO");
        app.sendBroadcast(new Intent("android.intent.action.ACTION_BOOT_IPO"));
        await(() -> binder.isEnabled() && TouchPanelChip.isReceivePairing(), "back on");
        binder.disable();
        await(() -> !binder.isEnabled(), "disabled");
        // After a binder disable the setting is off, so a second IPO boot must leave HotKnot off.
        app.sendBroadcast(new Intent("android.intent.action.ACTION_BOOT_IPO"));
        idle();
        assertFalse(binder.isEnabled());
    }
}
