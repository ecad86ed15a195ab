package com.mediatek.hotknot.service;

public interface MessageReceiver {

    /**
     * Handle bytes received.
     */
    void onBytesReceived(byte[] bytes);
}
