/*
 * Builds the byte packets sent to a lock over BLE for four requests: initialisation, opening,
 * status query and time sync. Each public method fills an 8-entry flag array and an 8-entry value
 * array in the same slot order, passes them with a command code to SecretUtil.buildData, then cuts
 * the resulting frame into chunks of at most 20 bytes with splitData. Any null from the frame
 * builder is passed straight back to the caller instead of a packet list.
 */
package com.velderen.sdk.utils;

import java.util.ArrayList;

/**
 * @ClassName: LockDataBuilder
 */
public class LockDataBuilder {
 
    private LockDataBuilder() {
    }

    /**
     * 设备初始化
     *
     * @param privateKey 私钥
     * @param activeKey  终端激活码
     * @param seq        序列号
     * @param lockId     锁ID
     * @return 分包后的数据，构建失败时为 null
     */
    public static ArrayList<byte[]> buildBleInitData(String privateKey, String activeKey, String seq, String lockId) {
        // Flags E1 select keys, seq, lockId and timestamp: 6 fixed bytes + 12 key bytes + 4 + 4 +
        // 4 gives a 30-byte frame, split into 20 + 10.
        byte[] dataMenu = new byte[]{1, 1, 1, 0, 0, 0, 0, 1};
        // The dashes make buildDataString split the value into three 4-byte keys, so the leading
        // "0" becomes an all-zero first key.
        String key = "0-" + privateKey + "-" + activeKey;
        // Epoch seconds as a decimal string; the frame builder turns it into 8 hex digits.
        String ttmp = getCurrentTimeSeconds() + "";
        String[] menuData = new String[]{key, seq, lockId, "", "", "", "", ttmp};
        byte[] data = SecretUtil.buildData(SecretUtil.CMD_02, dataMenu, menuData);
        // Null means some value was empty or not a decimal number, or the frame could not be
        // built.
        if(data==null){
            return null;
        }
        return splitData(data);
    }

    public static ArrayList<byte[]> buildBleOpenLockData(String pwd, String lockId) {
        // Flags A0: a password without dashes fills one 4-byte key, plus lockId, giving 6 + 4 + 4
        // = 14 bytes in a single packet.
        byte[] dataMenu = new byte[]{1, 0, 1, 0, 0, 0, 0, 0};
        String[] menuData = new String[]{pwd, "", lockId, "", "", "", "", ""};
        byte[] data = SecretUtil.buildData(SecretUtil.CMD_0E, dataMenu, menuData);
        if(data==null){
            return null;
        }
        return splitData(data);
    }

    public static ArrayList<byte[]> buildBleLockStatus(String lockId) {
        // Flags 21: lockId plus timestamp, 6 + 4 + 4 = 14 bytes, so one packet.
        byte[] dataMenu = new byte[]{0, 0, 1, 0, 0, 0, 0, 1};
        String ttmp = getCurrentTimeSeconds() + "";
        String[] menuData = new String[]{"", "", lockId, "", "", "", "", ttmp};
        byte[] data = SecretUtil.buildData(SecretUtil.CMD_15, dataMenu, menuData);
        if(data==null){
            return null;
        }
        return splitData(data);
    }

    public static ArrayList<byte[]> buildBleLockTimeSync(String lockId, String privateKey, String activeKey, String seq) {
        // Same layout and values as initialisation; only the command code differs.
        byte[] dataMenu = new byte[]{1, 1, 1, 0, 0, 0, 0, 1};
        String key = "0-" + privateKey + "-" + activeKey;
        String ttmp = getCurrentTimeSeconds() + "";
        String[] menuData = new String[]{key, seq, lockId, "", "", "", "", ttmp};
        byte[] data = SecretUtil.buildData(SecretUtil.CMD_29, dataMenu, menuData);
        if(data==null){
            return null;
        }
        return splitData(data);
    }

    /**
     * 分割发送的长度大于20的数据
     *
     * @param data
     * @return
     */
    private static ArrayList<byte[]> splitData(byte[] data) {
        // Chunks keep frame order: bytes 0-19, then 20-39, then everything from byte 40 on in one
        // third chunk whatever its size.
        ArrayList<byte[]> datas = new ArrayList<>();
        int dataLength = data.length;
        byte[] data1 = null, data2 = null, data3 = null;
        if (dataLength > 40) {
            data1 = new byte[20];
            data2 = new byte[20];
            data3 = new byte[dataLength - 40];

            int j = 0, z = 0;
            for (int i = 0; i < dataLength; i++) {

                if (i < 20) {

                    data1[i] = data[i];

                } else if (i >= 20 && i < 40) {

                    data2[j++] = data[i];

                } else {

                    data3[z++] = data[i];
                }
            }
            datas.add(data1);
            datas.add(data2);
            datas.add(data3);
        } else if (dataLength > 20) {
            data1 = new byte[20];
            data2 = new byte[dataLength - 20];

            int j = 0;
            for (int i = 0; i < dataLength; i++) {

                if (i < 20) {

                    data1[i] = data[i];


                } else {

                    data2[j++] = data[i];

                }
            }
            datas.add(data1);
            datas.add(data2);
        } else {
            // A frame of 20 bytes or fewer is added as the same array, not a copy.
            datas.add(data);
        }

        return datas;
    }

    /**
     * 获取当前时间秒值
     *
     * @return
     */
    private static int getCurrentTimeSeconds() {
        // Whole seconds since the epoch, narrowed to int.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
