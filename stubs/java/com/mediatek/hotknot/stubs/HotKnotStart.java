/*
 * The service's start under Robolectric, which stands in for the host: Robolectric creates
 * HotKnotApplication from the manifest, whose onCreate asks for HotKnotService. This does only
 * the host's part that Robolectric skips, creating the service asked for, and then runs the main
 * looper a while (-Dhotknot.seconds, default 5) so the service's log shows. See the README.
 */
package com.mediatek.hotknot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mediatek.hotknot.service.HotKnotService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotKnotStart {
    @Test
    public void start() {
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(HotKnotService.class, asked).create();
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofSeconds(Long.getLong("hotknot.seconds", 5)));
    }
}
