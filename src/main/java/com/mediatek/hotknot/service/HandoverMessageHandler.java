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
        // arg2 of 0 marks a completed connection or a successful handover
        if (msg.what == 0) {
            HandoverNotifier handoverNotifier = mOwner.mNotifier;
            handoverNotifier.show(msg.arg2 == 0);
        } else if (msg.what == 2) {
            HandoverNotifier handoverNotifier = mOwner.mNotifier;
            handoverNotifier.showHandoverResult(msg.arg2 == 0);
        }
    }
}
