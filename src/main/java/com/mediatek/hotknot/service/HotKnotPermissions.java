/*
 * Holds a single permission name string as a public constant.
 */
package com.mediatek.hotknot.service;

public final class HotKnotPermissions {
    public static final String PERMISSION_HOTKNOT = "android.permission.HOTKNOT";
}
