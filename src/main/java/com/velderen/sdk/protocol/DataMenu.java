/*
 * Mutable holder for one data block's values: a Key, a LockSr flag set, lock id, MAC, sequence,
 * version, code and timestamp. Only version and code have getters. The other fields are set and
 * then read back only through toString.
 */
package com.velderen.sdk.protocol;

public final class DataMenu {
    private Key key;
    private int seq;
    private int lockId;
    private String mac;
    private int version;
    private LockSr lockSr;
    private int code;
    private int timeStamp;

    public final void setKey(Key key) {
        this.key = key;
    }

    public final void setSeq(int seq) {
        this.seq = seq;
    }

    public final void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public final void setMac(String mac) {
        this.mac = mac;
    }

    public final int getVersion() {
        return version;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setLockSr(LockSr lockSr) {
        this.lockSr = lockSr;
    }

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Nested key and lockSr print through their own toString, or as null when unset. Version is
     * labelled v, timeStamp ttmp, and mac is quoted.
     */
    @Override
    public final String toString() {
        return "DataMenu{" +
                "key=" + key +
                ", seq=" + seq +
                ", lockId=" + lockId +
                ", mac='" + mac + '\'' +
                ", v=" + version +
                ", lockSr=" + lockSr +
                ", code=" + code +
                ", ttmp=" + timeStamp +
                '}';
    }
}
