/*
 * Eight boolean flags, d0 to d7, all starting false. Each setter can only switch its flag on, and
 * nothing clears one, so a set flag stays set for the object's life. Any number of flags can be
 * set, in any order.
 */
package com.velderen.sdk.protocol;

public final class LockSr {
    private boolean d0 = false;
    private boolean d1 = false;
    private boolean d2 = false;
    private boolean d3 = false;
    private boolean d4 = false;
    private boolean d5 = false;
    private boolean d6 = false;
    private boolean d7 = false;

    public final void setD0() {
        d0 = true;
    }

    public final void setD1() {
        d1 = true;
    }

    public final void setD2() {
        d2 = true;
    }

    public final void setD3() {
        d3 = true;
    }

    public final void setD4() {
        d4 = true;
    }

    public final void setD5() {
        d5 = true;
    }

    public final void setD6() {
        d6 = true;
    }

    public final void setD7() {
        d7 = true;
    }

    /**
     * Prints all eight flags in order, so the string shows exactly which setters have been called
     * on this object.
     */
    @Override
    public final String toString() {
        return "LockSr{" +
                "d0=" + d0 +
                ", d1=" + d1 +
                ", d2=" + d2 +
                ", d3=" + d3 +
                ", d4=" + d4 +
                ", d5=" + d5 +
                ", d6=" + d6 +
                ", d7=" + d7 +
                '}';
    }
}
