/*
 * Carries out the transport over the native HotKnot calls. waitForPairing polls the mode and
 * enabled flags every poll interval, switching the native master or slave role to match, until the
 * native side reports pairing or the link is disabled. After pairing, setCallback builds the
 * outgoing packet, and sendData or receiveData runs one transfer inside transfer mode. A
 * TYPE_SENDER_MAC packet adds a reply exchanged with the fast connect handler. mode and enabled
 * are written by other threads and read under a lock on this object, while packet and uris pass
 * from setCallback to sendData on the calling thread.
 */
package com.mediatek.hotknot.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.mediatek.hotknot.IHotKnotCallback;
import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

public class HotKnotMessenger implements HotKnotTransport {
    
    private static final String TAG = "HotKnotMessenger";
    
    private int mode = MODE_RECV;
    
    private HotKnotPacket packet;
    
    /**
     * One receive buffer, sized to the largest chunk, is reused by both sendData and receiveData.
     */
    private byte[] buffer = new byte[HotKnotUtils.MAX_CHUNK_SIZE];
    
    private boolean enabled;
    
    private Uri[] uris;
    
    private HotKnotPacketHandler fastConnect;
    
    public HotKnotMessenger(Context context) {
        fastConnect = HotKnotUtils.createHandoverService(context);
    }
    
    private static String modeName(int mode) {
        return mode == MODE_SEND ?
                "SEND" :
                    mode == MODE_RECV ?
                        "RECV" :
                            "NONE";
    }
    
    @Override
    public int waitForPairing() {
        // newMode starts as RECV, so a first pass that finds mode RECV is not treated as a role
        // change.
        int newMode = MODE_RECV; 
        int result = MODE_NONE;
        try {
            Log.d(TAG, "waitForPairing ENTRY");
            boolean modeChanged = false;
            byte[] pairingBuffer = new byte[100];
            while (true) {
                synchronized (this) {
                    if (enabled) {
                        // newMode still holds the previous pass's mode here, so a change such as
                        // RECV to SEND sets modeChanged, leaves slave mode and then requires
                        // master mode.
                        modeChanged = newMode != mode;
                        newMode = mode;
                    } else {
                        // When disabled, both roles are left and the loop breaks, so the call
                        // returns MODE_NONE.
                        modeChanged = true;
                        newMode = MODE_NONE;
                    }
                }
                // Reset the pairing of each role that a mode change no longer asks for
                if (modeChanged && newMode != MODE_SEND) {
                    NativeHotKnotManager.leaveMasterMode();
                }
                if (modeChanged && newMode != MODE_RECV) {
                    NativeHotKnotManager.leaveSlaveMode();
                }
                if (newMode == MODE_RECV) {
                    NativeHotKnotManager.requireSlaveMode();                    
                } else if (newMode == MODE_SEND) {
                    NativeHotKnotManager.requireMasterMode();                    
                } else {
                    break;
                }
                // When this returns true the loop ends, and the role of the current pass becomes
                // the result.
                if (NativeHotKnotManager.checkPairingBlocked(pairingBuffer)) {
                    break;
                }
                NativeHotKnotManager.delay(HotKnotUtils.POLL_INTERVAL_MS);
            }
            // Reached only on a normal exit, so an exception leaves the result as MODE_NONE.
            result = newMode;
        } catch(Exception e) {
            e.printStackTrace();
            try {
                // The short pause after a failure keeps the caller's loop from retrying at once.
                Thread.sleep(500);
            } catch(Exception e1) {
            }
        } finally {
            // Releases whichever role the last pass held, whether the loop ended by pairing, by
            // disabling or by an exception.
            if (newMode == MODE_SEND) {
                NativeHotKnotManager.leaveMasterMode();
            } else if (newMode == MODE_RECV) {
                NativeHotKnotManager.leaveSlaveMode();
            }
            Log.d(TAG, "waitForPairing EXIT, mode = " + newMode);
        }
        return result;
    }
    
    @Override
    public int setCallback(IHotKnotCallback callback) {
        int clientId = -1;
        // Earlier values are cleared first, so a failure here leaves no packet from a previous
        // send.
        packet = null;
        uris = null;
        
        try {
            uris = callback.getUris();
            if (uris != null) {
                // if uris are available, use FastConnect to transfer uris
                packet = fastConnect.createSenderPacket();
            } else {
                packet = HotKnotPacket.createMimePacket(callback);
            }
            clientId = callback.getClientId();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null callback, yields -1, and the caller then skips the
            // send.
            clientId = -1;
        }
        
        return clientId;
    }
    
    @Override
    public void setMode(int mode) {
        synchronized (this) {
            this.mode = mode;
        }
        Log.d(TAG, "set mode to " + modeName(mode));
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        synchronized (this) {
            this.enabled = enabled;
        }
    }
    
    @Override
    public boolean sendData(HotKnotStateListener listener) {
        boolean success = false;
        
        try {
            listener.onPreSend();
            NativeHotKnotManager.requireTransferMode();
            
            if (packet == null) {
                // Even on this early return, finally still reports onSendComplete(false) and
                // leaves transfer mode.
                return false;
            }
            
            success = HotKnotPacket.sendPacket(packet);
    
            if (success == false) {
                Log.d(TAG, "send fail");
                return false;
            }
            
            if (packet.getType() == HotKnotUtils.TYPE_SENDER_MAC) {
                Log.d(TAG, "wait for a fast connect response");
                // For a fast connect packet the send counts as successful only if the peer's
                // response is accepted with the URIs.
                HotKnotPacket responsePacket = HotKnotPacket.receivePacket(buffer);
                success = fastConnect.receivePacket(responsePacket, uris);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            return false;
        } finally {
            listener.onSendComplete(success);
            NativeHotKnotManager.leaveTransferMode();
        }
        
        return success;
    }
    
    @Override
    public void waitForTermination() {
        boolean terminated = false;
        while (!terminated) {
            try {
                // Polls until the native side reports termination, and an exception ends the wait
                // early.
                terminated = NativeHotKnotManager.pollTermination();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }
    
    @Override
    public byte[] receiveData(HotKnotStateListener listener) {
        byte[] data = null;
        
        try {
            listener.onPreReceive();
            NativeHotKnotManager.requireTransferMode();

            HotKnotPacket packet = HotKnotPacket.receivePacket(buffer);

            if (packet.getType() == HotKnotUtils.TYPE_SENDER_MAC) {
                Log.d(TAG, "get a fast connect request packet");
                // The receiver answers a fast connect request before returning the request's own
                // data.
                HotKnotPacket responsePacket = fastConnect.handleRequest(packet);
                HotKnotPacket.sendPacket(responsePacket);
            }

            data = packet.getData();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The listener is notified on every path, getting null when receiving failed.
            listener.onMessageReceived(data);
            NativeHotKnotManager.leaveTransferMode();
        }
        
        return data;
    }
}
