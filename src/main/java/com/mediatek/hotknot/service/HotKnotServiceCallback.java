package com.mediatek.hotknot.service;

public interface HotKnotServiceCallback {
    void onHotKnotEnabled2();

    void onHotKnotDisabled2();

    void onPreSend();

    void onPreReceive();

    void onSendComplete(boolean success);

    void onMessageReceived(byte[] bytes);
}
