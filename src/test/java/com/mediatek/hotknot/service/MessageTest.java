package com.mediatek.hotknot.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.PowerManager;
import android.os.Vibrator;

import com.mediatek.hotknot.service.jni.NativeHotKnotManager;
import com.mediatek.hotknot.stubs.TouchPanelChip;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Send and receive a message by touch. */
public class MessageTest extends HotKnotTestBase {
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeating pattern (0, 7, 14, ...) wrapped to a byte, so misplaced bytes in a
            // reassembled packet show up as mismatches.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    private ShadowSoundPool sounds() {
        // The sound pool is reached by reflection through the service's ringer field, so that the
        // sounds actually played can be checked.
        Object ringer = ReflectionHelpers.getField(service, "mRingerController");
        SoundPool pool = ReflectionHelpers.getField(ringer, "mSoundPool");
        return shadowOf(pool);
    }

    private Intent dispatched() {
        // Each call takes the next started activity, so a dispatched intent is used up once it has
        // been read.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sendAMessageInChunks() {
        start();
        enable();
        Client client = new Client("text/plain", bytes(600));
        binder.startSend(client);
        await(TouchPanelChip::isSendPairing, "send pairing");
        TouchPanelChip.touchAsReceiver();
        await(() -> !client.results.isEmpty(), "send completes");

        assertEquals(List.of(0), client.results);
        // The whole packet the peer got equals the MIME packet: type, length, type text and the
        // 600 bytes.
        assertArrayEquals(mimePacket("text/plain", bytes(600)), TouchPanelChip.receivedPacket());
        List<byte[]> chunks = TouchPanelChip.received();
        assertEquals(3, chunks.size());
        assertEquals(252, chunks.get(0).length);
        assertEquals('H', chunks.get(0)[0]);
        // Bytes 2 and 3 of the first chunk are read big-endian as high byte times 256 plus low
        // byte; e.g. 0x02 0x68 gives 616.
        assertEquals(616, ((chunks.get(0)[2] & 0xFF) << 8) + (chunks.get(0)[3] & 0xFF));
        assertTrue(sounds().wasResourcePlayed(R.raw.end));
        assertNotNull(shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        assertTrue(app.getSystemService(PowerManager.class).isInteractive());
        // The wake lock taken for the transfer must be released once the transfer ends.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), "transfer lock released");

        // one touch, one send: the link waits for the peer to lift off
        sleep(300);
        // After 300 ms there are still three chunks and one result: with the peer still touching,
        // no second send happens.
        assertEquals(3, TouchPanelChip.received().size());
        assertEquals(1, client.results.size());
    }

    @Test
    public void sendingNeedsTheHotKnotPermission() {
        shadowOf(app).denyPermissions(HOTKNOT);
        start();
        try {
            binder.startSend(new Client("text/plain", bytes(1)));
            fail("sent without the permission");
        } catch (SecurityException e) {
            assertTrue(e.getMessage().startsWith("HOTKNOT permission required"));
        }
    }

    @Test
    public void aPeerLeavingMidTransferFailsTheSendWithTheErrorSound() {
        start();
        enable();
        Client client = new Client("text/plain", bytes(600));
        binder.startSend(client);
        // TouchPanelChip.leaveAfter(1) arms the peer to leave partway, before the touch starts, so
        // the 600-byte send is cut off and reports -1.
        TouchPanelChip.leaveAfter(1);
        TouchPanelChip.touchAsReceiver();
        await(() -> !client.results.isEmpty(), "send ends");
        assertEquals(List.of(-1), client.results);
        assertTrue(sounds().wasResourcePlayed(R.raw.error));
        assertFalse(sounds().wasResourcePlayed(R.raw.end));
    }

    @Test
    public void aFailedStateProbeDoesNotFailLeavingTransferMode() {
        // the chip is off, so the probe that leaving transfer mode makes now and then fails
        for (int i = 0; i < 60; i++) {
            // Sixty calls give the occasional probe room to run, and every call must still report
            // success.
            assertTrue(NativeHotKnotManager.leaveTransferMode());
        }
    }

    @Test
    public void aSilentRingerPlaysNoSound() {
        start();
        enable();
        // With the ringer silent the send still succeeds, but the end sound is not played.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Client client = new Client("text/plain", bytes(3));
        binder.startSend(client);
        TouchPanelChip.touchAsReceiver();
        await(() -> !client.results.isEmpty(), "send completes");
        assertEquals(List.of(0), client.results);
        assertFalse(sounds().wasResourcePlayed(R.raw.end));
    }

    @Test
    public void receiveAMessageInChunks() {
        start();
        enable();
        // 500 bytes take more than one 252-byte chunk, so the receiver must put the chunks back
        // together before dispatching.
        byte[] message = mimePacket("application/x-test", bytes(500));
        TouchPanelChip.touchAsSender(TouchPanelChip.frame(message));
        await(() -> sounds().wasResourcePlayed(R.raw.end), "received");
        Intent[] found = new Intent[1];
        // found is a one-element array so that the lambda can keep the intent it used up.
        await(() -> (found[0] = dispatched()) != null, "dispatched");
        Intent intent = found[0];
        assertEquals(MessageDispatcherImpl.ACTION_MESSAGE_DISCOVERED, intent.getAction());
        assertEquals("application/x-test", intent.getType());
        assertArrayEquals(bytes(500), intent.getByteArrayExtra(MessageDispatcherImpl.EXTRA_DATA));
    }

    @Test
    public void badFramesDeliverNothingAndTheLinkGoesOn() {
        start();
        enable();
        // The second magic byte of the first chunk is changed, so the frame header no longer
        // matches.
        byte[] wrongMagic = TouchPanelChip.frame(mimePacket("text/plain", bytes(4)))[0];
        wrongMagic[1] = 'X';
        TouchPanelChip.touchAsSender(wrongMagic);
        await(() -> sounds().wasResourcePlayed(R.raw.error), "bad frame read");
        lift();
        // Played sounds are cleared between cases so that each error check sees only its own
        // frame.
        sounds().clearPlayed();
        // A three-byte frame: the magic 'H' 'N' and one more byte, too short for a header.
        TouchPanelChip.touchAsSender(new byte[] {'H', 'N', 0});
        await(() -> sounds().wasResourcePlayed(R.raw.error), "short frame read");
        lift();
        sounds().clearPlayed();
        // a frame that claims more than comes
        byte[][] chunks = TouchPanelChip.frame(mimePacket("text/plain", bytes(400)));
        // Only the first chunk is sent, so the frame stays incomplete and is read as an error.
        TouchPanelChip.touchAsSender(chunks[0]);
        await(() -> sounds().wasResourcePlayed(R.raw.error), "cut frame read");
        lift();
        assertNull(dispatched());

        TouchPanelChip.touchAsSender(TouchPanelChip.frame(mimePacket("text/plain", bytes(4))));
        await(() -> sounds().wasResourcePlayed(R.raw.end), "good frame read");
        await(() -> dispatched() != null, "delivered");
    }

    @Test
    public void cancellingASendGoesBackToReceiving() {
        start();
        enable();
        Client client = new Client("text/plain", bytes(3));
        binder.startSend(client);
        await(TouchPanelChip::isSendPairing, "send pairing");
        // Cancelling before any touch returns the link to receive pairing, and the client gets no
        // result.
        binder.cancelSend();
        await(TouchPanelChip::isReceivePairing, "receive pairing");
        TouchPanelChip.touchAsSender(TouchPanelChip.frame(mimePacket("text/plain", bytes(4))));
        await(() -> dispatched() != null, "received after cancel");
        assertTrue(client.results.isEmpty());
    }
}
