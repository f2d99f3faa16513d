/*
 * Callback that receives a single success flag, plus the onConnecting updates inherited from
 * OnLockListener.
 */
package com.velderen.sdk.service;

public interface OnInitLockListener extends OnLockListener {

    void onResult(boolean success);
}
