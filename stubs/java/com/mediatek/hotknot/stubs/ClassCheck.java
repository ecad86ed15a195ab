/*
 * Stand-in for libhotknot_utils: HotKnotNative's class check, with no .so. It really looks up
 * the vendor class the service needs and answers non-zero when it is missing.
 */
package com.mediatek.hotknot.stubs;

import com.mediatek.common.jpe.HotKnotNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HotKnotNative.class, isInAndroidSdk = false)
public class ClassCheck {
    static final String REQUIRED_CLASS = "com.mediatek.hotknot.IHotKnotCallback";

    @Implementation
    protected int aa() {
        try {
            Class.forName(REQUIRED_CLASS, false, HotKnotNative.class.getClassLoader());
            return 0;
        } catch (ClassNotFoundException e) {
            return 1;
        }
    }
}
