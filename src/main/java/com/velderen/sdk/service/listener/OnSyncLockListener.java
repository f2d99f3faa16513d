/*
 * Callback contract reporting one integer status after a lock connection.
 */
package com.velderen.sdk.service.listener;

/**
 * 同步锁信息回调
 */
public interface OnSyncLockListener extends OnLockConnectListener{


    void onResult(int status);

}
