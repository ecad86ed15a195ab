/*
 * Callback that reports the outcome of a handover, identified by an id, as success or failure.
 */
package com.mediatek.hotknot.service;

public interface HandoverStateListener {
    void onHandoverResult(int id, boolean success);
}
