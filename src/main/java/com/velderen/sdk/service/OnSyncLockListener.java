/*
 * Same methods as OnInitLockListener: one success flag plus the onConnecting updates inherited
 * from OnLockListener.
 */
package com.velderen.sdk.service;

public interface OnSyncLockListener extends OnLockListener {

    void onResult(boolean success);
}
