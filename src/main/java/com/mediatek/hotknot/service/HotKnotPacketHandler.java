/*
 * Contract for building a sender packet, answering a request packet and consuming a received
 * packet together with its URIs.
 */
package com.mediatek.hotknot.service;

import android.net.Uri;

public interface HotKnotPacketHandler {
    HotKnotPacket handleRequest(HotKnotPacket packet);

    boolean receivePacket(HotKnotPacket packet, Uri[] uris);

    HotKnotPacket createSenderPacket();
}
