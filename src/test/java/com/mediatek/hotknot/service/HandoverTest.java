/*
 * Robolectric tests of sending files by Wi-Fi Direct handover, in both roles. As sender, the phone
 * sends its MAC in a sender-MAC packet and gets the peer's fast-connect answer. It then joins the
 * peer's group and broadcasts beam START and SEND intents with the owner's IP and the URIs. As
 * receiver, it answers with its own fast-connect fields and broadcasts RECV when the peer joins.
 * The tests also cover the notification, the connection timeout, group teardown after FINISH, and
 * that the passphrase never reaches the log.
 */
package com.mediatek.hotknot.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.mediatek.hotknot.stubs.TouchPanelChip;
import com.mediatek.hotknot.stubs.WifiDirectRadio;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Files by Wi-Fi handover, as sender and receiver, and its lifetime. */
public class HandoverTest extends HotKnotTestBase {
    private static final String PEER_MAC = "02:00:48:4b:00:99";
    private static final String OTHER_MAC = "02:00:48:4b:00:77";
    /**
     * The group owner IP carried in the fast-connect answer, which SEND must pass on.
     */
    private static final String PEER_GO_IP = "127.0.49.9";
    private static final Uri[] URIS = {Uri.parse("content://media/1"), Uri.parse("content://media/2")};

    /** The peer's answer as group owner: 0x13, length, the nine fast-connect fields. */
    private static byte[] fastConnectAnswer() {
        // Nine comma-separated fields: index 2 is the peer MAC, index 6 the passphrase and index 7
        // the group owner IP, the same positions receiveFilesAsGroupOwner reads from our own
        // answer.
        String fields = "1,0," + PEER_MAC + ",DIRECT-peer,WPA2-PSK,CCMP,secret," + PEER_GO_IP
                + ",127.0.49.10";
        // A space is packed in front of the fields to hold the length byte, which is then
        // overwritten with the length of the field text; this text is 77 characters long, so
        // data[1] becomes 77.
        byte[] data = packet(HotKnotUtils.TYPE_FAST_CONNECT, " " + fields);
        data[1] = (byte) fields.length();
        return data;
    }

    private String handoverText() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(100);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TEXT);
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock so that delayed timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Client sendFiles() {
        // Starts a file send and waits for send pairing, then has the peer touch as receiver with
        // its fast-connect answer; it returns once the client has a result and a SEND broadcast
        // has gone out.
        Client client = new Client("text/plain", new byte[0], URIS);
        binder.startSend(client);
        await(TouchPanelChip::isSendPairing, "send pairing");
        TouchPanelChip.touchAsReceiver(TouchPanelChip.frame(fastConnectAnswer()));
        await(() -> !client.results.isEmpty(), "request sent and answered");
        await(() -> !broadcasts("com.mediatek.hotknotbeam.SEND").isEmpty(), "SEND");
        return client;
    }

    /** The passphrase shows in no log line, as text or as a dump of its bytes. */
    private static void assertNotLogged(String passphrase) {
        // Builds the same bytes as a hex dump, e.g. "ab" becomes "0x61 0x62", so that a logged
        // byte dump of the passphrase is caught too.
        StringBuilder dump = new StringBuilder();
        for (byte b : passphrase.getBytes()) {
            dump.append(String.format("0x%02X ", b));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(passphrase)
                    || item.msg.contains(dump.toString().trim()));
        }
    }

    private String[] requestFromPeer() {
        return requestFromPeer(PEER_MAC);
    }

    /** The peer touches with its sender-MAC request; returns our answer. */
    private String[] requestFromPeer(String mac) {
        TouchPanelChip.touchAsSender(TouchPanelChip.frame(
                packet(HotKnotUtils.TYPE_SENDER_MAC, mac)));
        await(() -> !TouchPanelChip.received().isEmpty(), "answer sent");
        byte[] answer = TouchPanelChip.receivedPacket();
        // Splits the answer into its type byte, as a decimal string, and the remaining bytes, as
        // text.
        return new String[] {Integer.toString(answer[0]), new String(answer, 1, answer.length - 1)};
    }

    @Test
    public void sendFilesByJoiningThePeersGroup() {
        start();
        enable();
        Client client = sendFiles();
        assertEquals(List.of(0), client.results);
        byte[] request = TouchPanelChip.receivedPacket();
        // The request is one type byte followed by this device's 17-character MAC, 18 bytes in
        // all.
        assertEquals(18, request.length);
        assertEquals(HotKnotUtils.TYPE_SENDER_MAC, request[0]);
        assertEquals(WifiDirectRadio.THIS_DEVICE_MAC, new String(request, 1, 17));
        assertFalse(WifiDirectRadio.group().isGroupOwner());
        assertEquals(PEER_MAC, WifiDirectRadio.group().getOwner().deviceAddress);
        assertEquals(1, broadcasts("com.mediatek.hotknotbeam.START").size());
        Intent send = broadcasts("com.mediatek.hotknotbeam.SEND").get(0);
        assertEquals(PEER_GO_IP, send.getStringExtra("ip"));
        assertArrayEquals(URIS, send.getParcelableArrayExtra("uris"));
        await(() -> app.getString(R.string.hotknot_handover_success).equals(handoverText()),
                "result shown");
        assertNotLogged("secret");

        // the peer answers "already requested" on the next touch: the files go over this link
        TouchPanelChip.depart();
        await(TouchPanelChip::isSendPairing, "send pairing again");
        // New URIs are set on the same client so that the second SEND can be told apart from the
        // first.
        client.uris = new Uri[] {Uri.parse("content://media/3")};
        TouchPanelChip.touchAsReceiver(TouchPanelChip.frame(
                packet(HotKnotUtils.TYPE_REQUEST_MAC, PEER_MAC)));
        await(() -> client.results.size() == 2, "second send");
        await(() -> broadcasts("com.mediatek.hotknotbeam.SEND").size() == 2, "second SEND");
        send = broadcasts("com.mediatek.hotknotbeam.SEND").get(1);
        assertEquals(PEER_GO_IP, send.getStringExtra("ip"));
        assertArrayEquals(client.uris, send.getParcelableArrayExtra("uris"));
        assertEquals(List.of(0, 0), client.results);
    }

    @Test
    public void receiveFilesAsGroupOwner() {
        start();
        enable();
        String[] answer = requestFromPeer();
        // 19 is the fast-connect answer type (0x13) that fastConnectAnswer also builds; a repeat
        // request from the same peer gets 20 instead.
        assertEquals("19", answer[0]);
        // substring(1) drops the leading length byte and leaves the nine fields.
        String[] fields = answer[1].substring(1).split(",");
        assertEquals(9, fields.length);
        assertEquals(WifiDirectRadio.THIS_DEVICE_MAC, fields[2]);
        assertNotLogged(fields[6]);
        idle();
        assertNull("a handover request is no message for apps",
                shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.hotknot_handover_connected), handoverText());

        // the same peer again while it is still awaited: "already requested" with our MAC
        lift();
        answer = requestFromPeer();
        assertEquals("20", answer[0]);
        assertEquals(WifiDirectRadio.THIS_DEVICE_MAC, answer[1]);

        assertTrue(WifiDirectRadio.peerJoins(PEER_MAC, "Peer phone"));
        await(() -> !broadcasts("com.mediatek.hotknotbeam.RECV").isEmpty(), "RECV");
        assertEquals("Peer phone",
                broadcasts("com.mediatek.hotknotbeam.RECV").get(0).getStringExtra("devicename"));
        assertEquals(app.getString(R.string.hotknot_handover_success), handoverText());

        // finished: after the guard time the group goes
        app.sendBroadcast(new Intent("com.mediatek.hotknotbeam.FINISH"));
        // FINISH starts a guard delay: the group is still there after 9 seconds and gone by 11.
        idleFor(9);
        assertTrue(WifiDirectRadio.group() != null);
        idleFor(2);
        assertNull(WifiDirectRadio.group());
    }

    @Test
    public void anotherPeerInTheGuardTimeGetsAGroupThatStays() {
        start();
        enable();
        requestFromPeer();
        assertTrue(WifiDirectRadio.peerJoins(PEER_MAC, "Peer phone"));
        await(() -> !broadcasts("com.mediatek.hotknotbeam.RECV").isEmpty(), "RECV");
        app.sendBroadcast(new Intent("com.mediatek.hotknotbeam.FINISH"));
        // Only 2 seconds after FINISH, well inside the guard time, a different peer makes its
        // request.
        idleFor(2);

        lift();
        assertEquals("19", requestFromPeer(OTHER_MAC)[0]);
        idle();
        assertTrue("the old group made way", WifiDirectRadio.peerJoins(OTHER_MAC, "Other phone"));
        await(() -> broadcasts("com.mediatek.hotknotbeam.RECV").size() == 2, "second RECV");
        // Past the old guard deadline, the group that now serves the second peer must still
        // remain.
        idleFor(9);
        assertEquals(OTHER_MAC, WifiDirectRadio.group().getClientList().iterator().next()
                .deviceAddress);
    }

    @Test
    public void noConnectionInThirtySecondsFailsAndWifiGoesOffOnceIdle() {
        start();
        enable();
        requestFromPeer();
        assertTrue(WifiDirectRadio.isWifiOn());
        // At 29 seconds the notification still reads connected; by 31 seconds the wait has failed.
        idleFor(29);
        assertEquals(app.getString(R.string.hotknot_handover_connected), handoverText());
        idleFor(2);
        assertEquals(app.getString(R.string.hotknot_handover_failed), handoverText());
        // Ten more seconds without a handover let Wi-Fi be switched off.
        idleFor(10);
        assertFalse("the power monitor turns Wi-Fi off", WifiDirectRadio.isWifiOn());

        // idle again: the same peer gets a new group, not "already requested"
        lift();
        assertEquals("19", requestFromPeer()[0]);
    }

    @Test
    public void aRunningHotspotIsTurnedOffBeforeWifiComesOn() {
        start();
        enable();
        // A hotspot is switched on through WifiManager before the send, and the send must end with
        // the hotspot off and Wi-Fi on.
        app.getSystemService(WifiManager.class).setWifiApEnabled(null, true);
        idle();
        sendFiles();
        assertFalse(WifiDirectRadio.isHotspotOn());
        assertTrue(WifiDirectRadio.isWifiOn());
    }
}
