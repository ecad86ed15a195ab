package com.mediatek.hotknot.service;

/**
 * Receives the payloads of completed HotKnot receives on the service's handler thread.
 */
public interface MessageListener {
    
    /**
     * Deliver a received message
     */
    void deliverMessage(byte[] message);
}
