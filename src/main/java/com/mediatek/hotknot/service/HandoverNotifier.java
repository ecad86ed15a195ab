package com.mediatek.hotknot.service;

import android.app.Notification;
import android.content.Context;

/**
 * Shows a Wi-Fi handover under one notification: while it is set up, then its result.
 */
class HandoverNotifier {
    private final HotKnotHandoverManager mOwner;
    private final int mNotificationId;

    HandoverNotifier(HotKnotHandoverManager owner, int notificationId) {
        mOwner = owner;
        mNotificationId = notificationId;
    }

    /**
     * connected: our group is up and waits for the peer (receiving); else we are joining the
     * peer's group (sending).
     */
    void show(boolean connected) {
        notify(connected ? R.drawable.stat_sys_download : R.drawable.stat_sys_upload,
                connected ? R.string.hotknot_handover_connected
                        : R.string.hotknot_handover_connecting, true);
    }

    void showHandoverResult(boolean success) {
        notify(success ? R.drawable.link : R.drawable.ic_hotknot_fail,
                success ? R.string.hotknot_handover_success : R.string.hotknot_handover_failed,
                false);
    }

    private void notify(int icon, int text, boolean ongoing) {
        Context context = mOwner.mContext;
        Notification notification = new Notification.Builder(context).setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.hotknot_ntf_title))
                .setContentText(context.getString(text)).setOngoing(ongoing)
                .setAutoCancel(!ongoing).build();
        mOwner.mNotificationManager.notify(mNotificationId, notification);
    }
}
