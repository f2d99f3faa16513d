package com.velderen.sdk.service.listener;

/**
 * 开锁回调
 */
public interface OnOpenLockListener extends OnLockConnectListener {
    /**
     * 返回开锁结果
     *
     * @param status 执行结果
     */
    void onResult(int status, int hingeState, int lockState);




}
