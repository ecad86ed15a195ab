/*
 * Package-private empty class with no members or behavior.
 */
package com.mediatek.hotknot.service;

class PlaceholderHolder {
}
