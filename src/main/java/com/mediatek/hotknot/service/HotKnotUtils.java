/*
 * Holds the frame constants and payload type codes shared by the packet code. It also wraps the
 * native enable and disable calls and provides the byte logger, which keeps fast-connect payloads
 * out of the log.
 */
package com.mediatek.hotknot.service;

import android.content.Context;
import android.util.Log;

import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

public class HotKnotUtils {
    public static final int HEADER_SIZE = 4;
    public static final byte[] MAGIC = new byte[]{'H', 'N'};
    public static final int MAX_CHUNK_SIZE = 252;
    public static final int POLL_INTERVAL_MS = 100;
    public static final int RETRY_DELAY_MS = 100;

    public static final byte TYPE_MIME = 0x11;
    public static final byte TYPE_SENDER_MAC = 0x12;
    public static final byte TYPE_FAST_CONNECT = 0x13;
    public static final byte TYPE_REQUEST_MAC = 0x14;

    public static boolean disable() {
        return NativeHotKnotManager.disable();
    }

    public static boolean enable() {
        // leaveMasterMode is called only after a successful enable; a failed enable returns false
        // with no further call.
        boolean result = NativeHotKnotManager.enable();
        if (result) {
            NativeHotKnotManager.leaveMasterMode();
        }
        return result;
    }

    public static HotKnotPacketHandler createHandoverService(Context context) {
        return new HotKnotHandoverManager(context);
    }

    static void logBytes(String tag, String message, byte[] dataBytes) {
        if (dataBytes != null && dataBytes.length > 0 && dataBytes[0] == TYPE_FAST_CONNECT) {
            // fast-connect info holds the Wi-Fi group passphrase, so its bytes stay out of the log
            Log.d(tag, message + ": fast connect info, " + dataBytes.length + " bytes");
        } else if (dataBytes != null) {
            String text = "";

            for (byte b : dataBytes) {
                // Each byte is printed as two uppercase hex digits, for example 26 as 0x1A. An
                // empty array logs nothing after the colon.
                text += String.format("0x%02X ", b & 0x00FF);
            }
            Log.d(tag, message + ": " + text);
        } else {
            Log.d(tag, message + ": " + "is null");
        }
    }
}
