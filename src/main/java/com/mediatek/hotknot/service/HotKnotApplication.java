/*
 * Starts HotKnotService when the application is created, then keeps the application object in a
 * static field for code that has no context of its own.
 */
package com.mediatek.hotknot.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HotKnotApplication extends Application {
    private static final String TAG = "HotKnotApplication";
    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "start Hot Knot service");
        startService(new Intent(this, HotKnotService.class));
        sContext = this;
    }
}
