/*
 * Callback that receives an integer state and a success flag, plus the onConnecting updates
 * inherited from OnLockListener.
 */
package com.velderen.sdk.service;

public interface OnGetLockStateListener extends OnLockListener {

    void onResult(int state, boolean success);
}
