/*
 * Holds three integer constants named end, error and start.
 */
package com.mediatek.hotknot.service;

public final class HotKnotSoundIds {
    public static final int end = 2130903040;
    public static final int error = 2130903041;
    public static final int start = 2130903042;
}
