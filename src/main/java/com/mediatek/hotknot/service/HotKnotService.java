/*
 * Ties the HotKnot link to screen, sound, vibration and notifications. When native support exists,
 * onCreate publishes the binder as hotknot_service, listens for screen and boot broadcasts, and
 * restores the enabled state. Each onPreSend or onPreReceive turns the screen off, holds the
 * transfer wake lock and records the ringer mode. The matching completion callback vibrates, may
 * play a sound, wakes the screen and posts a message. handleMessage then passes received bytes to
 * the dispatcher and releases the transfer wake lock, while the enable and disable callbacks drive
 * the notification and the adapter-state broadcast.
 */
package com.mediatek.hotknot.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.mediatek.common.jpe.HotKnotNative;
import com.mediatek.hotknot.service.jni.NativeHotKnotManager;

public class HotKnotService extends Service implements
        Handler.Callback, HotKnotStateListener {
    /**
     * Vibrator pattern of off and on times in milliseconds: no delay, 100 ms of vibration, then 10
     * s off. It is passed with repeat -1, so it plays once.
     */
    private static final long[] VIBRATE_PATTERN = {0, 100, 10000};
    int mState;
    Context mContext;
    private static final int DEFAULT_DISABLED = 0;
    private static final int DEFAULT_ENABLED = 1;
    static final String ACTION_BOOT_IPO = "android.intent.action.ACTION_BOOT_IPO";
    private static final boolean DEBUG_ENABLED = false;
    private static final int MSG_MESSAGE_RECEIVED = 0;
    private static final int MSG_SEND_COMPLETE = 1;
    private static final int NOTIFICATION_ID = 13;
    private static final String PACKAGE_NAME = "com.mediatek.hotknot.service";
    static final String PERMISSION_WRITE_SECURE_SETTINGS =
            "android.permission.WRITE_SECURE_SETTINGS";
    static final String WRITE_SECURE_SETTINGS_REQUIRED =
            "WRITE_SECURE_SETTINGS permission required";
    static final String PERMISSION_HOTKNOT = "android.permission.HOTKNOT";
    static final String HOTKNOT_PERMISSION_REQUIRED = "HOTKNOT permission required";
    private static final int STATE_DISABLED = 0;
    static final int STATE_ENABLED = 1;
    private static final String TAG = "HotKnotService";
    private Handler mHandler;
    private MessageReceiver mMessageReceiver;
    private NotificationManager mNotificationManager;
    /**
     * Acquired repeatedly while the screen stays off after a transfer. Because it is not reference
     * counted, the single release afterwards frees it.
     */
    private PowerManager.WakeLock mBrightWakeLock;
    /**
     * Ringer mode saved before each transfer; completion sounds play only if it was
     * RINGER_MODE_NORMAL.
     */
    private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;
    private IBinder mBinder = new HotKnotBinder(this);
    private BroadcastReceiver mReceiver = new HotKnotStateReceiver(this);
    private AudioManager mAudioManager;
    HotKnotLinkManager mController;
    /**
     * Reference counted by default, so each acquire in onPreSend or onPreReceive needs the one
     * release in handleMessage.
     */
    private PowerManager.WakeLock mTransferWakeLock;
    private PowerManager mPowerManager;
    private HotKnotRingerController mRingerController;
    private Vibrator mVibrator;

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds through an intent; the binder is published through ServiceManager in
        // onCreate instead.
        return null;
    }

    @Override
    public void onPreReceive() {
        Log.d(TAG, "onPreReceived()");
        mTransferWakeLock.acquire();
        // Repeats until the screen reports off. An exception from goToSleepEx ends the loop, so
        // the ringer mode is still recorded.
        while (mPowerManager.isScreenOn()) {
            try {
                mPowerManager.goToSleepEx(SystemClock.uptimeMillis(), 3);
                Log.d(TAG, "screen is off");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        mRingerMode = mAudioManager.getRingerMode();
    }

    @Override
    public void onCreate() {
        new HotKnotNative().checkClassAvailable();
        super.onCreate();

        try {
            String version = getPackageManager().getPackageInfo(
                    PACKAGE_NAME, 0).versionName;
            Log.d(TAG, "version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "no version found");
        }
        // Without native support all setup below is skipped and the fields stay null. onDestroy
        // checks the same condition before it uses them.
        if (NativeHotKnotManager.isSupported()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(ACTION_BOOT_IPO);
            registerReceiver(mReceiver, filter);
            ServiceManager.addService("hotknot_service", mBinder);
            mController = new HotKnotLinkManager(this, this);
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mBrightWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "hotknot_bright");
            mBrightWakeLock.setReferenceCounted(false);
            mTransferWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "hotknot_transfer");
            mMessageReceiver = HotKnotDispatcherFactory.createDispatcher(this);
            // Created on the thread running onCreate, so handleMessage runs there for messages
            // posted from any thread.
            mHandler = new Handler(this);
            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            mContext = this;
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mRingerController = new HotKnotRingerController(this);
            // On the first start the stored firstBoot flag is cleared and the secure setting
            // decides: a hotknot.default.enable of 1 enables, and any other value or a missing
            // setting leaves the link off. Later starts restore the stored enable flag, which
            // defaults to false.
            if (NativeHotKnotManager.getBooleanSettingWithDefault(
                    this, "firstBoot", true)) {
                NativeHotKnotManager.setBooleanSetting(
                        this, "firstBoot", false);
                int shouldEnableFlag  = Settings.Secure.getInt(mContext.getContentResolver(),
                        "hotknot.default.enable", DEFAULT_DISABLED);
                Log.d(TAG, "First boot, shouldEnableFlag = " + shouldEnableFlag);
                if (shouldEnableFlag == DEFAULT_ENABLED) {
                    mController.enable();
                }
            } else if (NativeHotKnotManager.getBooleanSettingWithDefault(
                    this, "enable", false)) {
                // restore the saved enabled state
                mController.enable();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false after handling lets the Handler also run its own handleMessage, which
        // does nothing in a plain Handler. Unknown codes return true.
        if (msg.what == MSG_MESSAGE_RECEIVED) {
            byte[] bytes = (byte[]) msg.obj;
            mMessageReceiver.onBytesReceived(bytes);
            // Released only after the dispatcher has taken the bytes, so the device stays awake
            // through dispatch.
            mTransferWakeLock.release();
            return false;
        } else if (msg.what == MSG_SEND_COMPLETE) {
            mTransferWakeLock.release();
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (NativeHotKnotManager.isSupported()) {
            unregisterReceiver(mReceiver);
            // Uses the same isSupported check as onCreate, since the receiver and controller exist
            // only then.
            mController.stop();
            mController.destroy();
        }
    }

    @Override
    public void onHotKnotEnabled() {
        Log.d(TAG, "onHotKnotEnabled()");
        // Set before the broadcast, so mState already holds the new state when the intent goes
        // out.
        mState = STATE_ENABLED;
        showNotification();
        broadcastAdapterState(true);
    }

    @Override
    public void onHotKnotDisabled() {
        Log.d(TAG, "onHotKnotDisabled()");
        mState = STATE_DISABLED;
        hideNotification();
        broadcastAdapterState(false);
    }

    @Override
    public void onMessageReceived(byte[] bytes) {
        Log.d(TAG, "onMessageReceived");
        mVibrator.vibrate(VIBRATE_PATTERN, -1);
        if (mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Null bytes select the error sound and others the end sound. No sound plays unless
            // the ringer was normal at onPreReceive.
            mRingerController.playSound(bytes != null ? HotKnotRingerController.SOUND_END
                    : HotKnotRingerController.SOUND_ERROR);
        }
        // Acquires the bright lock until the screen is on, then releases it once; the lock serves
        // only to wake the screen.
        while (!mPowerManager.isScreenOn()) {
            mBrightWakeLock.acquire();
        }
        mBrightWakeLock.release();
        Log.d(TAG, "screen is on");
        // The bytes travel in msg.obj to handleMessage, which dispatches them and releases the
        // transfer wake lock.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_MESSAGE_RECEIVED, 0, 0, bytes));
    }

    @Override
    public void onPreSend() {
        Log.d(TAG, "onPreSend");
        mTransferWakeLock.acquire();
        while (mPowerManager.isScreenOn()) {
            try {
                mPowerManager.goToSleepEx(SystemClock.uptimeMillis(), 3);
                Log.d(TAG, "screen is off");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        mRingerMode = mAudioManager.getRingerMode();
    }

    @Override
    public void onSendComplete(boolean success) {
        Log.d(TAG, "onSendComplete");
        mVibrator.vibrate(VIBRATE_PATTERN, -1);
        if (mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            mRingerController.playSound(success ? HotKnotRingerController.SOUND_END
                    : HotKnotRingerController.SOUND_ERROR);
        }
        while (!mPowerManager.isScreenOn()) {
            mBrightWakeLock.acquire();
       }
        mBrightWakeLock.release();
        Log.d(TAG, "screen is on");
        // arg1 carries success as 1 or 0, but handleMessage only releases the wake lock for this
        // message.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_COMPLETE, success ? 1 : 0, 0, null));
    }

    final void broadcastAdapterState(boolean isOn) {
        Intent intent = new Intent("com.mediatek.hotknot.action.ADAPTER_STATE_CHANGED");
        // The extra is 2 for on and 1 for off.
        intent.putExtra("com.mediatek.hotknot.extra.ADAPTER_STATE", isOn ? 2 : 1);
        mContext.sendBroadcast(intent);
    }

    private Notification buildNotification(CharSequence title, CharSequence message,
            PendingIntent pIntent) {
        return new Notification.Builder(mContext).setContentTitle(title).setContentText(message)
                .setSmallIcon(R.drawable.ic_settings_hotknot).setContentIntent(pIntent).build();
    }

    private void hideNotification() {
        Log.d(TAG, "hideNotification");
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    final void showNotification() {
        Log.d(TAG, "showNotification");
        CharSequence title = mContext.getString(R.string.hotknot_ntf_title);
        CharSequence message = mContext.getString(R.string.mtk_notification_string);
        Intent intent = new Intent("mediatek.settings.HOTKNOT_SETTINGS");
        // FLAG_ACTIVITY_CLEAR_TASK clears any existing task of the settings activity when it is
        // opened from the notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification notification = buildNotification(title, message, pIntent);
        // FLAG_NO_CLEAR keeps the notification through a clear-all; hideNotification removes it by
        // NOTIFICATION_ID.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
