/*
 * Binder returned by BleService.onBind; it hands a bound client the service instance it wraps.
 */
package com.velderen.sdk.service;

import android.os.Binder;

/**
 * IBinder接口 提供一个获取当前Service对象
 */
public class BleServiceBinder extends Binder {

    private BleService service;

    public BleServiceBinder(BleService service) {
        this.service = service;
    }

    /**
     * 获取当前Service对象
     */
    public BleService getService() {
        return this.service;
    }

}
