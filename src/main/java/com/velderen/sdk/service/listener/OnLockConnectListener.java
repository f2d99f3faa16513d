package com.velderen.sdk.service.listener;

/**
 * Shared base of every lock callback here; each subinterface adds its own onResult.
 */
public interface OnLockConnectListener {
    /**
     * 连接锁的过程中调用
     *
     * @param state 当前连接阶段
     */
    void onConnecting(int state);
}
