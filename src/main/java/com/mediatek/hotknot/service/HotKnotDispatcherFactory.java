/*
 * Creates the MessageReceiver for received bytes, always a new MessageDispatcherImpl for the given
 * context.
 */
package com.mediatek.hotknot.service;

import android.content.Context;

public class HotKnotDispatcherFactory {
    private static final String TAG = "HotKnotMessageDispatcher";

    public static MessageReceiver createDispatcher(Context context) {
        return new MessageDispatcherImpl(context);
    }
}
