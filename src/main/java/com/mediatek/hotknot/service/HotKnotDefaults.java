/*
 * Declares an empty final class with no members or behavior.
 */
package com.mediatek.hotknot.service;

public final class HotKnotDefaults {
}
