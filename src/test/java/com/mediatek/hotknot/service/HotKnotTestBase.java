package com.mediatek.hotknot.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ServiceManager;

import com.mediatek.hotknot.HotKnotMessage;
import com.mediatek.hotknot.IHotKnotCallback;
import com.mediatek.hotknot.stubs.PublishingServiceManager;
import com.mediatek.hotknot.stubs.TouchPanelChip;
import com.mediatek.hotknot.stubs.WifiDirectRadio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Starts the service as the host does and drives it through its binder and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class HotKnotTestBase {
    static final String WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS";
    static final String HOTKNOT = "android.permission.HOTKNOT";

    Application app;
    HotKnotService service;
    HotKnotBinder binder;

    @Before
    public void resetStandIns() {
        TouchPanelChip.reset();
        WifiDirectRadio.reset();
        PublishingServiceManager.clear();
        ShadowPowerManager.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_SECURE_SETTINGS, HOTKNOT);
    }

    @After
    public void stopLink() {
        TouchPanelChip.depart();
        // Only a test that called start has a controller to stop, and waiting for the chip to go
        // off keeps one test's link thread from running into the next test's reset.
        if (service != null && service.mController != null) {
            service.mController.stop();
            await(() -> !TouchPanelChip.isEnabled(), "link thread ends");
        }
    }

    /** The host's start: the application asked for the service; create it. */
    void start() {
        // The next started service is the one the application requested; building the service from
        // that intent follows the host's start, and the binder is then read from the service
        // manager under hotknot_service.
        Intent asked = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(HotKnotService.class, asked).create().get();
        binder = (HotKnotBinder) ServiceManager.getService("hotknot_service");
        idle();
    }

    void enable() {
        binder.enable();
        await(() -> binder.isEnabled() && TouchPanelChip.isReceivePairing(), "link pairs");
    }

    /** The peer lifts off; the link pairs again before the next touch. */
    static void lift() {
        TouchPanelChip.depart();
        await(TouchPanelChip::isReceivePairing, "pairing after the peer left");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; the link thread runs meanwhile. */
    static void await(BooleanSupplier condition, String what) {
        // Polls up to 1000 times at 10 ms intervals, about ten seconds in all, and idles the main
        // looper before each check so that posted work runs.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out: " + what);
    }

    /** The peer's packets: the data of HotKnotPacket, which the peer frames itself. */
    static byte[] packet(byte type, String text) {
        // The result is the type byte followed by the text bytes; e.g. type t with "ab" gives {t,
        // 'a', 'b'}.
        byte[] body = text.getBytes();
        byte[] data = new byte[1 + body.length];
        data[0] = type;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    static byte[] mimePacket(String mime, byte[] content) {
        // Layout is type byte, MIME length byte, MIME, then content; e.g. "text/plain" with 3
        // bytes gives 15 bytes, with 10 at index 1. The length comes from mime.length(), so the
        // MIME must use single-byte characters and be shorter than 256.
        byte[] data = new byte[2 + mime.length() + content.length];
        data[0] = HotKnotUtils.TYPE_MIME;
        data[1] = (byte) mime.length();
        System.arraycopy(mime.getBytes(), 0, data, 2, mime.length());
        System.arraycopy(content, 0, data, 2 + mime.length(), content.length);
        return data;
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new CopyOnWriteArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A sharing app's callback; results holds what onHotKnotComplete reported. */
    static class Client implements IHotKnotCallback {
        final List<Integer> results = new CopyOnWriteArrayList<>();
        final String mime;
        final byte[] data;
        /**
         * volatile, so that a URI change made during a test is seen by whichever thread later
         * calls getUris.
         */
        volatile Uri[] uris;

        Client(String mime, byte[] data, Uri... uris) {
            this.mime = mime;
            this.data = data;
            // With no URIs, getUris returns null rather than an empty array.
            this.uris = uris.length == 0 ? null : uris;
        }

        @Override
        public int getClientId() {
            return 7;
        }

        @Override
        public HotKnotMessage createMessage() {
            return new HotKnotMessage(mime, data);
        }

        @Override
        public Uri[] getUris() {
            return uris;
        }

        @Override
        public void onHotKnotComplete(int clientId, int result) {
            // A wrong client id is recorded as 99, so tests that expect 0 or -1 catch it.
            results.add(clientId == 7 ? result : 99);
        }
    }
}
