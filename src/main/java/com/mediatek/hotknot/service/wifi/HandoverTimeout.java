/*
 * Keeps at most one pending timeout message (what 2) on a given Handler: scheduling first drops
 * any pending one, so every call restarts the full 30000 ms (30 s) wait.
 */
package com.mediatek.hotknot.service.wifi;

import android.os.Handler;

class HandoverTimeout {
    private HandoverTimeout() {
    }

    static void scheduleTimeout(Handler handler) {
        handler.removeMessages(MSG_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIME_OUT_DURATION);
    }

    static void cancelTimeout(Handler handler) {
        handler.removeMessages(MSG_TIMEOUT);
    }

    private static final int MSG_TIMEOUT = 2;
    private static final int TIME_OUT_DURATION = 30000;
}
