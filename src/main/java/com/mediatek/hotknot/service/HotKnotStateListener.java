/*
 * Callbacks for enable, disable, the start of a send or receive, the send outcome and received
 * message bytes.
 */
package com.mediatek.hotknot.service;

public interface HotKnotStateListener {
    void onHotKnotEnabled();

    void onHotKnotDisabled();

    void onPreSend();

    void onPreReceive();

    void onSendComplete(boolean success);

    void onMessageReceived(byte[] bytes);
}
