/*
 * Delivers handover status messages on the thread that created this handler and turns each one
 * into a call on the owning manager's HandoverNotifier.
 */
package com.mediatek.hotknot.service;

import android.os.Handler;
import android.os.Message;

class HandoverMessageHandler extends Handler {
    final HotKnotHandoverManager mOwner;

    HandoverMessageHandler(HotKnotHandoverManager owner) {
        mOwner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == HotKnotHandoverManager.MSG_CONNECTED) {
            // A pending result also compares unequal, so only RESULT_SUCCESS in arg2 passes true.
            mOwner.mNotifier.show(msg.arg2 == HotKnotHandoverManager.RESULT_SUCCESS);
        } else if (msg.what == HotKnotHandoverManager.MSG_HANDOVERSTATECHANGE) {
            mOwner.mNotifier.showHandoverResult(msg.arg2 == HotKnotHandoverManager.STATUS_DONE);
        }
    }
}
