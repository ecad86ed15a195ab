/*
 * Turns a received byte packet into an activity launch. A MIME packet is split into its type and
 * its payload and sent as a MESSAGE_DISCOVERED intent typed with that MIME. Anything else is
 * dropped with a log line.
 */
package com.mediatek.hotknot.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Hands a received MIME message to the app that takes its type.
 */
class MessageDispatcherImpl implements MessageReceiver {
    static final String ACTION_MESSAGE_DISCOVERED = "com.mediatek.hotknot.action.MESSAGE_DISCOVERED";
    static final String EXTRA_DATA = "com.mediatek.hotknot.extra.DATA";
    private static final String TAG = "HotKnotMessageDispatcher";
    private final Context mContext;

    MessageDispatcherImpl(Context context) {
        mContext = context;
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
        // type, MIME length, MIME type, data; anything else (a handover request) is not a message
        if (bytes == null || bytes.length < 2 || bytes[0] != HotKnotUtils.TYPE_MIME
                || bytes.length < 2 + (bytes[1] & 0xFF)) {
            Log.d(TAG, "no message to dispatch");
            return;
        }
        // The length byte is read unsigned, so a type can be up to 255 bytes long; e.g. 0x0A gives
        // 10, and the type then spans bytes 2 to 11.
        int mimeSize = bytes[1] & 0xFF;
        String mime = new String(bytes, 2, mimeSize);
        Intent intent = new Intent(ACTION_MESSAGE_DISCOVERED);
        intent.setType(mime);
        // The payload is the rest of the packet after the type, and it is empty when nothing
        // follows the type.
        intent.putExtra(EXTRA_DATA, Arrays.copyOfRange(bytes, 2 + mimeSize, bytes.length));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "no app takes " + mime);
        }
    }
}
