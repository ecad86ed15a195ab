/*
 * Declares an empty final class with no members.
 */
package com.mediatek.hotknot.service;

public final class HotKnotPlaceholder {
}
