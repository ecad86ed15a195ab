/*
 * Stand-in for the screen's power behaviour that Robolectric lacks: the vendor goToSleepEx turns
 * the screen off, and a wake lock made with ACQUIRE_CAUSES_WAKEUP turns it on when acquired.
 */
package com.mediatek.hotknot.stubs;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(PowerManager.class)
public class Screen extends ShadowPowerManager {
    @Implementation
    protected void goToSleepEx(long time, int reason) {
        setIsInteractive(false);
    }

    @Implements(PowerManager.WakeLock.class)
    public static class WakingWakeLock extends ShadowPowerManager.ShadowWakeLock {
        @RealObject
        private PowerManager.WakeLock wakeLock;

        @Implementation
        @Override
        protected void acquire() {
            int flags = ReflectionHelpers.getField(wakeLock, "mFlags");
            if ((flags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0) {
                new Screen().setIsInteractive(true);
            }
            super.acquire();
        }
    }
}
