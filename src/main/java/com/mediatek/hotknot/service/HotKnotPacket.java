/*
 * Wraps a payload whose first byte is its type and moves it over the native link inside a
 * four-byte frame. Each frame starts with the two MAGIC bytes, then a big-endian 16-bit length
 * that includes the header. sendPacket frames a payload and writes it in MAX_CHUNK_SIZE pieces.
 * receivePacket reads the first piece into the caller's buffer, checks the magic and length, and
 * reads on until the payload is complete. createMimePacket builds a MIME payload from a callback's
 * message.
 */
package com.mediatek.hotknot.service;

import android.util.Log;

import com.mediatek.hotknot.HotKnotMessage;
import com.mediatek.hotknot.IHotKnotCallback;
import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

public class HotKnotPacket {
    private static final String TAG = "HotKnotPacket";
    private byte[] mData;

    /**
     * Keeps the given array without copying; getData returns that same array.
     */
    public HotKnotPacket(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public byte getType() {
        // An empty payload makes this throw ArrayIndexOutOfBoundsException.
        return mData[0];
    }

    public static HotKnotPacket createMimePacket(IHotKnotCallback callback) {
        HotKnotMessage message = callback.createMessage();
        byte[] dataBytes;
        String mime = message.getMimeType();
        int mimeSize = mime.getBytes().length;

        byte[] messageData;
        // A null data array is sent as an empty one, so the packet still carries the MIME type.
        if (message.getData() != null) {
            messageData = message.getData();
        } else {
            messageData = new byte[0];
        }
        int messageDataSize = messageData.length;
        // Layout is TYPE_MIME, one byte of MIME length, the MIME bytes, then the data; for
        // example, text/plain with 5 data bytes gives 2 + 10 + 5 = 17 bytes.
        dataBytes = new byte[(2 + mimeSize) + messageDataSize];
        dataBytes[0] = HotKnotUtils.TYPE_MIME;
        dataBytes[1] = (byte) mimeSize;
        System.arraycopy(mime.getBytes(), 0, dataBytes, 2, mimeSize);
        System.arraycopy(messageData, 0, dataBytes, 2 + mimeSize, messageDataSize);
        return new HotKnotPacket(dataBytes);
    }

    public static HotKnotPacket receivePacket(byte[] internalBuffer) {
        byte[] retBytes = null;
        int recvSize = NativeHotKnotManager.receiveData(internalBuffer, 500);
        Log.d(TAG, "RX first recv data: " + recvSize);
        if (recvSize >= HotKnotUtils.HEADER_SIZE) {
            if (!(internalBuffer[0] == HotKnotUtils.MAGIC[0] &&
                  internalBuffer[1] == (HotKnotUtils.MAGIC[1]))) {
                retBytes = null;
            } else {
                // Example: length bytes 0x01 0x04 give a total of 260, so 256 payload bytes are
                // expected.
                int totalBytes = ((internalBuffer[2] & 0x00FF) << 8)
                        + (internalBuffer[3] & 0x00FF) - HotKnotUtils.HEADER_SIZE;
                int bytesReceived = recvSize - HotKnotUtils.HEADER_SIZE;

                Log.d(TAG, "RX: " + bytesReceived + "/" + totalBytes);
                // A length below HEADER_SIZE cannot cover even the header, so the frame is
                // rejected.
                if (totalBytes < 0) {
                    Log.d(TAG, "RX: invalid packet length");
                    HotKnotUtils.logBytes(TAG, "RX bytes", null);
                    return null;
                }
                // Bytes past the declared length in the first read are dropped.
                if (bytesReceived > totalBytes) {
                    bytesReceived = totalBytes;
                }
                retBytes = new byte[totalBytes];
                System.arraycopy(internalBuffer,
                        HotKnotUtils.HEADER_SIZE, retBytes, 0, bytesReceived);
                while (bytesReceived < totalBytes) {
                    recvSize = NativeHotKnotManager.receiveData(internalBuffer, 500);
                    Log.d(TAG, "RX: " + (bytesReceived + recvSize) + "/" + totalBytes);
                    // A zero or negative read part way through discards everything, so callers
                    // never get a partial packet.
                    if (recvSize <= 0) {
                        Log.d(TAG, "RX: recv fail");
                        retBytes = null;
                        break;
                    } else {
                        if (bytesReceived + recvSize > totalBytes) {
                            recvSize = totalBytes - bytesReceived;
                        }
                        System.arraycopy(internalBuffer, 0, retBytes, bytesReceived, recvSize);
                    }
                    bytesReceived += recvSize;
                }
                Log.d(TAG, "RX is done");
            }
        } else {
            Log.d(TAG, "RX: first packet data fail");
            retBytes = null;
        }
        HotKnotUtils.logBytes(TAG, "RX bytes", retBytes);
        return retBytes != null ? new HotKnotPacket(retBytes): null;
    }

    public static boolean sendPacket(HotKnotPacket packet) {
        boolean result = false;
        int totalSize = HotKnotUtils.HEADER_SIZE + packet.mData.length;
        // The length travels in two bytes, so at most 0xFFFF bytes including the header, or 65531
        // payload bytes, can be sent.
        if (totalSize > 0xFFFF) {
            // the header's two length bytes cannot carry it
            return result;
        }
        byte[] bytes = new byte[totalSize];
        HotKnotUtils.logBytes(TAG, "TX bytes", packet.mData);
        bytes[0] = HotKnotUtils.MAGIC[0];
        bytes[1] = HotKnotUtils.MAGIC[1];
        bytes[2] = (byte) ((totalSize >> 8) & 0x00FF);
        bytes[3] = (byte) (totalSize & 0x00FF);
        System.arraycopy(packet.mData, 0, bytes, HotKnotUtils.HEADER_SIZE, packet.mData.length);
        byte[] newBytes = new byte[HotKnotUtils.MAX_CHUNK_SIZE];
        int bytesSend = 0;
        Log.d(TAG, "TX: totalBytes: " + totalSize);
        // Example: a 600-byte payload makes a 604-byte frame, sent as 252, 252 and 100 bytes. The
        // first failed chunk returns false.
        while (bytesSend < totalSize) {
            int bytesToSend = Math.min(HotKnotUtils.MAX_CHUNK_SIZE, totalSize - bytesSend);
            System.arraycopy(bytes, bytesSend, newBytes, 0, bytesToSend);
            bytesSend += bytesToSend;
            Log.d(TAG, "TX: " + bytesSend + "/" + totalSize);
            if (!NativeHotKnotManager.sendData(newBytes, bytesToSend, 500)) {
                return result;
            }
        }
        if (bytesSend == totalSize) {
            result = true;
        }
        return result;
    }
}
