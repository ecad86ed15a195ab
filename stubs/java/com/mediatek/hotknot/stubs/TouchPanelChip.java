/*
 * Stand-in for the touch-panel chip behind libhotknot: the natives of NativeHotKnotManager that
 * the service calls, with no .so. Its peer side plays the other phone: it touches as sender or
 * receiver, hands in its frames, reads what we sent, and departs.
 */
package com.mediatek.hotknot.stubs;

import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeHotKnotManager.class, isInAndroidSdk = false)
public class TouchPanelChip {
    static final int PEER_NONE = 0;
    static final int PEER_SENDER = 1;
    static final int PEER_RECEIVER = 2;
    /** The chip's own limit, as the service's chunking assumes. */
    static final int MAX_CHUNK = 252;

    private static int version = 1;
    private static boolean enabled;
    private static boolean slave;
    private static boolean master;
    private static boolean transfer;
    private static int peer = PEER_NONE;
    private static int pairingRequests;
    private static int chunksUntilPeerLeaves = -1;
    private static final LinkedBlockingQueue<byte[]> fromPeer = new LinkedBlockingQueue<>();
    private static final List<byte[]> toPeer = new ArrayList<>();

    @Implementation
    protected static synchronized int queryVersion() {
        return version;
    }

    @Implementation
    protected static synchronized boolean doEnable() {
        enabled = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean doDisable() {
        enabled = slave = master = transfer = false;
        return true;
    }

    /** The chip pairs in one role at a time: entering one leaves the other. */
    @Implementation
    protected static synchronized boolean enterSlaveMode() {
        pairingRequests++;
        slave = enabled;
        master = false;
        return enabled;
    }

    @Implementation
    protected static synchronized boolean exitSlaveMode() {
        slave = false;
        return true;
    }

    @Implementation
    protected static synchronized boolean enterMasterMode() {
        pairingRequests++;
        master = enabled;
        slave = false;
        return enabled;
    }

    @Implementation
    protected static synchronized boolean exitMasterMode() {
        master = false;
        return true;
    }

    /** Paired when the peer plays the other role: it sends while we receive, or the reverse. */
    @Implementation
    protected static synchronized boolean readPairState() {
        return (slave && peer == PEER_SENDER) || (master && peer == PEER_RECEIVER);
    }

    @Implementation
    protected static synchronized boolean enterTransferMode() {
        transfer = enabled && peer != PEER_NONE;
        return transfer;
    }

    @Implementation
    protected static synchronized boolean exitTransferMode() {
        transfer = false;
        return true;
    }

    /** A null buffer is the service's state probe; else one chunk goes to the peer, if present. */
    @Implementation
    protected static synchronized boolean sendData(byte[] buffer, int size, int timeout) {
        if (buffer == null) {
            return enabled;
        }
        if (!transfer || peer == PEER_NONE || size > MAX_CHUNK) {
            return false;
        }
        byte[] chunk = new byte[size];
        System.arraycopy(buffer, 0, chunk, 0, size);
        toPeer.add(chunk);
        if (chunksUntilPeerLeaves > 0 && --chunksUntilPeerLeaves == 0) {
            depart();
        }
        return true;
    }

    /** The service passes a wait in ms as the second argument; -1 when nothing comes in time. */
    @Implementation
    protected static int receiveData(byte[] buffer, int waitMs) throws InterruptedException {
        synchronized (TouchPanelChip.class) {
            if (!transfer) {
                return -1;
            }
        }
        byte[] chunk = fromPeer.poll(waitMs, TimeUnit.MILLISECONDS);
        if (chunk == null) {
            return -1;
        }
        int n = Math.min(chunk.length, buffer.length);
        System.arraycopy(chunk, 0, buffer, 0, n);
        return n;
    }

    /** A read of the chip's state register takes a few ms on the bus. */
    @Implementation
    protected static boolean doReadDepartState(int state) throws InterruptedException {
        Thread.sleep(5);
        synchronized (TouchPanelChip.class) {
            return peer == PEER_NONE;
        }
    }

    @Implementation
    protected static void delay(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    // ---- the peer side: the other phone ----

    /** The peer's framing of a packet: "HN", total length, data, in chunks of the chip's size. */
    public static byte[][] frame(byte[] packet) {
        int total = packet.length + 4;
        byte[] bytes = new byte[total];
        bytes[0] = 'H';
        bytes[1] = 'N';
        bytes[2] = (byte) (total >> 8);
        bytes[3] = (byte) total;
        System.arraycopy(packet, 0, bytes, 4, packet.length);
        byte[][] chunks = new byte[(total + MAX_CHUNK - 1) / MAX_CHUNK][];
        for (int i = 0; i < chunks.length; i++) {
            int from = i * MAX_CHUNK;
            chunks[i] = java.util.Arrays.copyOfRange(bytes, from, Math.min(total, from + MAX_CHUNK));
        }
        return chunks;
    }

    /** The peer touches in its send mode, with the chunks it will hand in. */
    public static synchronized void touchAsSender(byte[]... chunks) {
        touch(PEER_SENDER, chunks);
    }

    /** The peer touches in its receive mode; chunks are its answer, if it has one. */
    public static synchronized void touchAsReceiver(byte[]... chunks) {
        touch(PEER_RECEIVER, chunks);
    }

    private static void touch(int role, byte[][] chunks) {
        fromPeer.clear();
        toPeer.clear();
        for (byte[] chunk : chunks) {
            fromPeer.add(chunk);
        }
        peer = role;
    }

    /** The peer lifts off after reading this many of our chunks. */
    public static synchronized void leaveAfter(int chunks) {
        chunksUntilPeerLeaves = chunks;
    }

    public static synchronized void depart() {
        peer = PEER_NONE;
        chunksUntilPeerLeaves = -1;
        fromPeer.clear();
    }

    /** The chunks the peer has read from us during this touch. */
    public static synchronized List<byte[]> received() {
        return new ArrayList<>(toPeer);
    }

    /** What the peer read, with our framing taken off. */
    public static synchronized byte[] receivedPacket() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : toPeer) {
            out.write(chunk, 0, chunk.length);
        }
        byte[] bytes = out.toByteArray();
        return bytes.length < 4 ? null : java.util.Arrays.copyOfRange(bytes, 4, bytes.length);
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /** True while the service asks the chip to pair as receiver. */
    public static synchronized boolean isReceivePairing() {
        return slave;
    }

    public static synchronized boolean isSendPairing() {
        return master;
    }

    /** How often the service has asked the chip to pair, in either role. */
    public static synchronized int pairingRequests() {
        return pairingRequests;
    }

    public static synchronized void setVersion(int chipVersion) {
        version = chipVersion;
    }

    public static synchronized void reset() {
        version = 1;
        pairingRequests = 0;
        enabled = slave = master = transfer = false;
        depart();
        toPeer.clear();
    }
}
