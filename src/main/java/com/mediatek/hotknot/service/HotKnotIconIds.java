/*
 * Holds one integer constant named fileType and nothing else.
 */
package com.mediatek.hotknot.service;

public final class HotKnotIconIds {
    public static final int fileType = 2130968576;
}
