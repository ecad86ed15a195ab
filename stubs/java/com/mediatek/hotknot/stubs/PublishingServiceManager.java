/*
 * Stand-in for the host's service registry: ServiceManager.addService keeps the binder and
 * getService hands it back, which Robolectric's own shadow does not do.
 */
package com.mediatek.hotknot.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class PublishingServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> published = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        published.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = published.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    public static void clear() {
        published.clear();
    }
}
