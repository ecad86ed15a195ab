/*
 * Runs the link loop of pairing, then one transfer, then the termination wait, until requestStop
 * sets terminated. HotKnotUtils is enabled before the loop and disabled after it, each under a
 * lock on the manager. At the end the thread posts MSG_TERMINATED so the manager can start a new
 * one.
 */
package com.mediatek.hotknot.service;

import android.util.Log;

import com.mediatek.hotknot.IHotKnotCallback;

class LinkControlThread extends Thread {
    volatile boolean terminated;
    final HotKnotLinkManager manager;
    
    LinkControlThread(HotKnotLinkManager manager) {
        this.manager = manager;
        // Each new thread starts in receive mode, even if a send was requested earlier.
        this.manager.messenger.setMode(HotKnotTransport.MODE_RECV);
    }
    
    private void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void requestStop() {
        this.terminated = true;
        // MODE_NONE makes the next pairing pass break out, so waitForPairing returns MODE_NONE and
        // the loop sees terminated.
        this.manager.messenger.setMode(HotKnotTransport.MODE_NONE);
    }
    
    public boolean isTerminated() {
        return terminated;
    }
    
    @Override
    public void run() {
        Log.d(TAG, "LinkControlThread started");
        synchronized (this.manager) {
            HotKnotUtils.enable();
        }
        while (!terminated) {
            int mode = manager.messenger.waitForPairing();
            if (mode == HotKnotTransport.MODE_RECV) {
                manager.messenger.receiveData(manager.listener);
            } else if (mode == HotKnotTransport.MODE_SEND) {
                IHotKnotCallback callback = null;
                synchronized (this.manager) {
                    callback = manager.callback;
                }
                int clientId = manager.messenger.setCallback(callback);
                // A negative id means setCallback failed, so nothing is sent and the callback is
                // not notified.
                if (clientId >= 0) {
                    boolean success = manager.messenger.sendData(manager.listener);
                    int result = success ? 
                            0 : 
                                -1;
                    try {
                        callback.onHotKnotComplete(clientId, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (mode == HotKnotTransport.MODE_NONE) {
                if (terminated) {
                    break;
                } else {
                    // MODE_NONE also comes back while the link is disabled, so the thread waits
                    // and pairs again instead of exiting.
                    pause(HotKnotLinkManager.POLL_INTERVAL_MS);
                }
            }
            // This runs after every pass that does not break, including a MODE_NONE pass.
            manager.messenger.waitForTermination();
        }
        synchronized (this.manager) {
            HotKnotUtils.disable();
        }
        // tell the link manager that this thread has terminated
        manager.handler.sendEmptyMessage(HotKnotLinkManager.MSG_TERMINATED);
    }
    
    private static final String TAG = "HotKnotLinkManager";
}
