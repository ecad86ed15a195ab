/*
 * Controls the lifetime of one LinkControlThread through messages handled on the Handler's looper
 * thread. start and stop only post MSG_START or MSG_STOP, and the thread posts MSG_TERMINATED when
 * its loop ends, so linkThread is only read or replaced on that one thread. startSend and
 * cancelSend store the client callback and switch the messenger's mode, and the running thread
 * picks these up on its next pairing pass.
 */
package com.mediatek.hotknot.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.mediatek.hotknot.IHotKnotCallback;
import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

public class HotKnotLinkManager implements Handler.Callback {
    
    private static final String TAG = "HotKnotLinkManager";
    
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    
    /**
     * Package-visible because LinkControlThread posts it through handler when its run loop ends.
     */
    static final int MSG_TERMINATED = 2;
    
    private static final int RETRY_DELAY_MS = 1000;
    /**
     * Sleep used by LinkControlThread between pairing attempts that came back with no mode.
     */
    static final int POLL_INTERVAL_MS = 200;
    
    private Context context;
    private LinkControlThread linkThread = null;
    HotKnotTransport messenger;
    HotKnotStateListener listener;
    /**
     * Read by LinkControlThread under a lock on this manager once pairing resolves to send mode.
     */
    IHotKnotCallback callback;
    Handler handler;
        
    public HotKnotLinkManager(Context context, HotKnotStateListener listener) {
        this.context = context;
        this.listener = listener; 
        // Handler(Callback) binds to the constructing thread's Looper, so the manager must be
        // built on a thread that has one.
        handler = new Handler(this);
        messenger = new HotKnotMessenger(context);
    }
    
    public void start() {
        handler.sendEmptyMessage(MSG_START);
    }
    
    public void startSend(IHotKnotCallback callback) {
        // The callback is stored before the mode switch, so it is already set when the thread sees
        // send mode.
        this.callback = callback;
        messenger.setMode(HotKnotTransport.MODE_SEND);
    }
    
    public void setEnabled(boolean enabled) {
        messenger.setEnabled(enabled);
    }
    
    public void stop() {
        handler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Starts the link and saves the state; pairing runs only while the screen is on.
     */
    public void enable() {
        NativeHotKnotManager.setBooleanSetting(context, "enable", true);
        setEnabled(((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn());
        start();
    }

    /**
     * Drops a pending start retry, so a link stopped for good is not started again.
     */
    public void destroy() {
        handler.removeMessages(MSG_START);
    }
    
    public void cancelSend() {
        callback = null;
        messenger.setMode(HotKnotTransport.MODE_RECV);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_START) {
            // A start while a thread is still running and not stopping does nothing, so repeated
            // starts are harmless.
            if (linkThread == null) {
                linkThread = new LinkControlThread(this);
                linkThread.start();
                this.listener.onHotKnotEnabled();
            } else if (linkThread.isTerminated()) {
                // The old thread is still winding down, so the start is retried every
                // RETRY_DELAY_MS until MSG_TERMINATED clears linkThread.
                Log.d(TAG, "wait for terminating...post a delayed message");
                handler.sendEmptyMessageDelayed(MSG_START, RETRY_DELAY_MS);
            }
        } else if (msg.what == MSG_STOP) {
            if (linkThread != null) {
                linkThread.requestStop();
            }
        } else if (msg.what == MSG_TERMINATED) {
            // Clearing the reference is what lets a queued or retried MSG_START create a fresh
            // thread.
            linkThread = null;
            this.listener.onHotKnotDisabled();
        } else { 
            return false;
        }
        return true;
    }
}
