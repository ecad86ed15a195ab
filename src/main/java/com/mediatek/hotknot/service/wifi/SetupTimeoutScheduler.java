/*
 * Arms and cancels the handover setup timeout on the manager's Handler. Scheduling first removes
 * any pending timeout, so only the latest one counts, and it fires SETUP_TIMEOUT_MS (30 s) after
 * that call.
 */
package com.mediatek.hotknot.service.wifi;

import android.os.Handler;

class SetupTimeoutScheduler {

    private SetupTimeoutScheduler() {

    }

    static void scheduleSetupTimeout(Handler handler) {
        handler.removeMessages(HandoverManager.MSG_CONNECTION_SETUP_TIMEOUT);
        handler.sendEmptyMessageDelayed(HandoverManager.MSG_CONNECTION_SETUP_TIMEOUT, HandoverManager.SETUP_TIMEOUT_MS);
    }

    static void cancelSetupTimeout(Handler handler) {
        handler.removeMessages(HandoverManager.MSG_CONNECTION_SETUP_TIMEOUT);
    }
}
