package com.mediatek.hotknot.service;

import com.mediatek.hotknot.IHotKnotCallback;

public interface HotKnotTransport {
    /**
     * Modes exchanged by setMode and waitForPairing, where MODE_NONE stops pairing.
     */
    int MODE_NONE = -1;
    int MODE_RECV = 0;
    int MODE_SEND = 1;
    
    /**
     * Wait for pairing, which determines which mode the HotKnot link should use,
     * sending or receiving
     * @return send/receive mode, or MODE_NONE
     */
    int waitForPairing();
    
    /**
     * Prepares the packet to be sent for the given callback
     * @param callback the callback providing the message to be sent
     * @return the callback's client id, or -1 on failure
     */
    int setCallback(IHotKnotCallback callback);
    
    /**
     * While disabled, waitForPairing returns MODE_NONE.
     */
    void setEnabled(boolean enabled);
    
    /**
     * Set send/receive mode
     * @param mode
     */
    void setMode(int mode);
    
    /**
     * Send the prepared packet
     * @param listener notified before and after sending
     * @return sent status
     */
    boolean sendData(HotKnotStateListener listener);
    
    /**
     * Wait for the termination handshake to finish the task, sending or receiving
     */
    void waitForTermination();
    
    /**
     * Receive data from the peer
     * @return received data
     */
    byte[] receiveData(HotKnotStateListener listener);
}
