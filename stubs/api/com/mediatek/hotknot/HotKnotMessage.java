/*
 * Stand-in for the vendor framework's message class: a MIME type and its bytes.
 */
package com.mediatek.hotknot;

public class HotKnotMessage {
    private final String mMimeType;
    private final byte[] mData;

    public HotKnotMessage(String mimeType, byte[] data) {
        mMimeType = mimeType;
        mData = data;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public byte[] getData() {
        return mData;
    }
}
