/*
 * Starts the service through the test base's start() and checks the published binder and the stub
 * chip. It covers four cases: off on a plain first boot, on when the secure default asks for it,
 * the saved enable flag deciding once firstBoot is false, and nothing published when the chip
 * reports version -1.
 */
package com.mediatek.hotknot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.mediatek.hotknot.service.jni.NativeHotKnotManager;
import com.mediatek.hotknot.stubs.TouchPanelChip;

import org.junit.Test;

/** Application -> service -> published binder, and the start's branches. */
public class ServiceStartTest extends HotKnotTestBase {
    @Test
    public void startPublishesTheBinderAndStaysOffOnAPlainFirstBoot() {
        start();
        assertTrue(binder != null);
        assertFalse(binder.isEnabled());
        assertFalse(TouchPanelChip.isEnabled());
        // Checks that the generated R ids agree with the constants in DrawableIds and
        // HotKnotSoundIds.
        assertEquals(R.drawable.ic_settings_hotknot, DrawableIds.ic_settings_hotknot);
        assertEquals(R.raw.end, HotKnotSoundIds.end);
    }

    @Test
    public void firstBootEnablesWhenTheDefaultSaysSo() {
        Settings.Secure.putInt(app.getContentResolver(), "hotknot.default.enable", 1);
        start();
        // The condition is awaited rather than asserted at once, and it holds only when the chip
        // is also pairing as receiver.
        await(() -> binder.isEnabled() && TouchPanelChip.isReceivePairing(), "enabled at start");
        assertTrue(NativeHotKnotManager.getBooleanSetting(app, "enable"));
    }

    @Test
    public void laterStartsRestoreTheSavedState() {
        Settings.Secure.putInt(app.getContentResolver(), "hotknot.default.enable", 1);
        NativeHotKnotManager.setBooleanSetting(app, "firstBoot", false);
        start();
        // With firstBoot false, the default of 1 is not applied and the saved state decides.
        assertFalse("saved off wins over the default", binder.isEnabled());
        // Destroys the first instance so that the second start() builds a new service, which reads
        // the enable flag set next.
        service.onDestroy();
        NativeHotKnotManager.setBooleanSetting(app, "enable", true);
        start();
        await(() -> binder.isEnabled(), "restored");
    }

    @Test
    public void aChipThatIsNotThereGetsNothingPublished() {
        // queryVersion now returns -1, the chip-absent case.
        TouchPanelChip.setVersion(-1);
        start();
        assertNull(binder);
        assertNull(service.mController);
    }
}
