package com.mediatek.hotknot.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the end sound after a transfer that succeeded and the error sound after one that failed.
 */
class HotKnotRingerController {
    static final int SOUND_END = 1;
    static final int SOUND_ERROR = 2;
    private final SoundPool mSoundPool;
    private final int mEndSound;
    private final int mErrorSound;

    HotKnotRingerController(Context context) {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mEndSound = mSoundPool.load(context, R.raw.end, 1);
        mErrorSound = mSoundPool.load(context, R.raw.error, 1);
    }

    void playSound(int sound) {
        mSoundPool.play(sound == SOUND_END ? mEndSound : mErrorSound, 1.0f, 1.0f, 0, 0, 1.0f);
    }
}
