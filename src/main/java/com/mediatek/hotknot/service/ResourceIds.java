/*
 * Holds three consecutive int constants named end, error and start.
 */
package com.mediatek.hotknot.service;

public final class ResourceIds {
    public static final int end = 0x7f030000;    
    public static final int error = 0x7f030001;    
    public static final int start = 0x7f030002;    
}
