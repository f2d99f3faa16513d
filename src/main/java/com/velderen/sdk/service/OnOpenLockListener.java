/*
 * Callback that receives an open-method code, a success flag and a state, plus the inherited
 * onConnecting updates.
 */
package com.velderen.sdk.service;

public interface OnOpenLockListener extends OnLockListener {

    void onResult(int openMethod, boolean success, int state);
}
