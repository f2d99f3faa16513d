package com.velderen.sdk.service.listener;

/**
 * 锁初始化回调
 */
public interface OnInitLockListener extends OnLockConnectListener{

    /**
     * 返回锁函数执行结果
     *
     * @param status 执行结果
     */
    void onResult(int status);

}
