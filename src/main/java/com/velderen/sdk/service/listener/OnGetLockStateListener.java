package com.velderen.sdk.service.listener;

/**
 * Extends the connect callback, so onConnecting progress is reported alongside onResult with both
 * states.
 */
public interface OnGetLockStateListener extends OnLockConnectListener {

    /**
     * 返回锁的状态信息
     *
     * @param hingeState 合页状态
     * @param lockState  门锁状态
     */
    void onResult(int hingeState, int lockState);
}
