/*
 * Holds one frame: a command string, a DataMenu, a data length and a check string. The command and
 * DataMenu can be read back; the rest appears only in toString.
 */
package com.velderen.sdk.protocol;

public final class Frame {
    private DataMenu dataMenu;
    private String cmd;
    private int dataLength;

    private String check;

    public final DataMenu getDataMenu() {
        return dataMenu;
    }

    public final void setDataMenu(DataMenu dataMenu) {
        this.dataMenu = dataMenu;
    }

    public final String getCmd() {
        return cmd;
    }

    public final void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public final void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * The output is labelled Data, and the nested DataMenu prints through its own toString.
     */
    @Override
    public final String toString() {
        return "Data{" +
                "dataMenu=" + dataMenu +
                ", cmd='" + cmd + '\'' +
                ", dataLength=" + dataLength +
                ", check='" + check + '\'' +
                '}';
    }
}
