/*
 * Stand-in for the vendor framework's client callback: what a sharing app hands to the service.
 * Only the members the service calls; no checked exceptions, as its callers show.
 */
package com.mediatek.hotknot;

import android.net.Uri;

public interface IHotKnotCallback {
    int getClientId();

    HotKnotMessage createMessage();

    /** Files to hand over by Wi-Fi Direct, or null to send the message itself. */
    Uri[] getUris();

    /** result: 0 on success, -1 on failure. */
    void onHotKnotComplete(int clientId, int result);
}
