/*
 * Mode switches for slave, master and transfer come in pairs: require methods that throw
 * IOException when the native call fails, and leave methods that hand back the native boolean.
 * Enable, disable, pairing and raw send and receive calls pass straight through to native code,
 * some with logging. The library is loaded once, when the class is initialized.
 */
package com.mediatek.hotknot.service.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

/**
 * Static wrappers around the native "hotknot" library, plus a few helpers for
 * boolean settings stored in the "settings" shared preferences.
 */
public class NativeHotKnotManager {
    private static final String TAG = "NativeHotKnotManager";
    private static final int BUFFER_SIZE = 1024 * 1024;

    static {
        // A missing library is only logged, so the class still loads; any native method called
        // afterwards then fails with UnsatisfiedLinkError instead of this block.
        try {
            System.loadLibrary("hotknot");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Can't find file of .so." + e.toString());
        }
    }

    /**
     * Turns a false native result into an IOException, so a caller can treat a failed mode switch
     * as an I/O failure.
     */
    public static void requireSlaveMode() throws IOException {
        if (!enterSlaveMode()) {
            throw new IOException("cannot enter slave mode");
        }
    }

    public static void requireMasterMode() throws IOException {
        if (!enterMasterMode()) {
            throw new IOException("cannot enter master mode");
        }
    }

    private native static int GuitarReset();

    public static void requireTransferMode() throws IOException {
        if (!enterTransferMode()) {
            throw new IOException("cannot enter transfer mode");
        }
    }

    static public boolean leaveSlaveMode() {
        return exitSlaveMode();
    }

    private native static int I2CReadRegister(byte[] address, int register,
            int size);

    private native static int I2CWriteRegister(byte[] addr, int registor, int data);

    static public boolean leaveMasterMode() {
        return exitMasterMode();
    }

    /**
     * Unlike the other leave methods, this one runs checkState after the native exit; the exit's
     * own result is returned, whatever the probe finds.
     */
    static public boolean leaveTransferMode() {
        boolean ret = exitTransferMode();
        checkState();
        return ret;
    }

    public static void exitPairing() {
        Log.d(TAG, "exitPairing ENTRY");

        doExitFromPairing();

        Log.d(TAG, "exitPairing EXIT");
    }

    /**
     * Blocks the calling thread for about 3000 ms (3 s) and always returns true; an interrupt ends
     * the sleep early and is ignored.
     */
    public static boolean pause() {
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        return true;
    }

    // Occasionally probes the native state; a failed probe is only logged.
    private static void checkState() {
        if (Math.random() > 0.8) {
            Log.d(TAG, "perform regular state check");
            if (!sendData(null, 0, 0x7fff)) {
                int code = (int) (Math.random() * 10);
                Log.d(TAG, "incorrect state, err code = 0xfff" + code);
            }
        }
    }

    /**
     * All three settings helpers open the same "settings" file in private mode, so the getters
     * read what setBooleanSetting wrote; a missing key yields false here, or def in the variant
     * below.
     */
    public static boolean getBooleanSetting(Context context, String prefKey) {
        SharedPreferences settings = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        return settings.getBoolean(prefKey, false);
    }

    public static boolean getBooleanSettingWithDefault(Context context,
            String prefKey, boolean def) {
        SharedPreferences settings = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        return settings.getBoolean(prefKey, def);
    }

    public static void setBooleanSetting(Context context, String prefKey,
            boolean isTrue) {
        SharedPreferences settings = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(prefKey, isTrue);
        // commit writes synchronously and blocks until the value is stored; its success result is
        // not passed back to the caller.
        editor.commit();
    }

    private static native boolean checkCRC(byte[] inData, int len, byte checksum);

    private native static boolean clearPairBuf();

    /**
     * Reads the pair state from the native layer. The argument is not used.
     */
    public static boolean checkPairingBlocked(byte[] buffer) {
        Log.d(TAG, "tryPairingBlocked ENTRY");

        boolean ret = readPairState();
        Log.d(TAG, "tryPairingBlocked EXIT, ret " + ret);
        return ret;
    }

    public static native void delay(int ms);

    /**
     * Reads the chip's depart state: true once the peer has left the panel.
     */
    public static boolean pollTermination() {
        return doReadDepartState(0);
    }

    public static boolean disable() {
        Log.d(TAG, "disable");
        return doDisable();
    }

    private native static boolean doDisable();

    private native static boolean doEnable();

    private native static void doExitFromPairing();

    private native static boolean doReadDepartState(int state);

    private native static int downLinkCode();

    public static boolean enable() {
        Log.d(TAG, "enable");
        return doEnable();
    }

    private native static boolean enterMasterMode();

    private native static boolean enterSlaveMode();

    private native static boolean enterTransferMode();

    private native static boolean exitMasterMode();

    private native static boolean exitSlaveMode();

    private native static boolean exitTransferMode();

    private native static byte getCheckSm(byte[] inData, int len);

    /**
     * Any non-negative version counts as supported: a native result of -1 gives false, while 0 or
     * higher gives true.
     */
    public static boolean isSupported() {
        int version = queryVersion();
        Log.d(TAG, "version is " + version);
        return version >= 0;
    }

    private native static int queryVersion();

    private native static boolean readPairState();

    public native static int receiveData(byte[] readBuffer, int size);

    public native static boolean sendData(byte[] readBuffer, int size,
            int timeout);
}
