/*
 * Base callback for the other four listeners, which inherit its onConnecting method for integer
 * connection-state updates.
 */
package com.velderen.sdk.service;

public interface OnLockListener {

    void onConnecting(int connectionState);
}
