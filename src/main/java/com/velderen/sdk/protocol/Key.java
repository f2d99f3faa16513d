/*
 * Holds three integer keys that are set one at a time. None has a getter, so their values can be
 * read back only through toString.
 */
package com.velderen.sdk.protocol;

public final class Key {
    private int secretKey;
    private int privateKey;
    private int activeKey;

    public final void setSecretKey(int secretKey) {
        this.secretKey = secretKey;
    }

    public final void setPrivateKey(int privateKey) {
        this.privateKey = privateKey;
    }

    public final void setActiveKey(int activeKey) {
        this.activeKey = activeKey;
    }

    @Override
    public final String toString() {
        return "Key{" +
                "secretKey=" + secretKey +
                ", privateKey=" + privateKey +
                ", activeKey=" + activeKey +
                '}';
    }
}
