/*
 * Empty final class with no members, state or behavior.
 */
package com.mediatek.hotknot.service;

public final class ResourceStub {
}
