/*
 * Builds outgoing lock protocol frames for four command codes and splits each into chunks of at
 * most 20 bytes. Each builder fixes a DataMenu pattern and places its arguments in the matching
 * slots of the eight-field array that DataFrameCodec.buildFrame expects, with empty strings for
 * unused slots. The resulting bytes go to splitIntoParts. Three of the builders stamp the frame
 * with the current Unix time in seconds. A null from buildFrame is returned as null instead of a
 * list.
 */
package com.velderen.sdk.utils;

import java.util.ArrayList;

/**
 * 协议数据包构建工具类
 *
 * <p>负责构建0x02、0x0E、0x15、0x29命令的协议数据帧并按20字节分片。</p>
 */
public final class PacketBuilder {

    /**
     * 构建0x02命令数据帧
     *
     * <p>DataMenu: {1,1,1,0,0,0,0,1} — sKey/pKey/aKey、seq、lockId、ttmp(currentUnixTime)。</p>
     *
     * @param pKey   pKey字段
     * @param aKey   aKey字段
     * @param seq    seq字段
     * @param lockId lockId字段
     * @return 分片后的TX数据包列表，构建失败返回null
     */
    public static ArrayList buildSetupPackets(String pKey, String aKey,
                                               String seq, String lockId) {
        // This menu gives a frame of 6 + 12 + 4 + 4 + 4 = 30 bytes, sent as parts of 20 and 10.
        byte[] dataMenu = new byte[]{1,1,1,0,0,0,0,1};
        // The leading 0 becomes a zero secret key. pKey and aKey must be decimal strings, or
        // buildFrame returns null.
        String sKey = "0-" + pKey + "-" + aKey;
        // These slots are empty and their flags are 0, so buildFrame ignores them.
        String mac = "";
        String vZf = "";
        String lockSr = "";
        String code = "";
        String ttmp = currentUnixTime() + "";
        byte[] frame = DataFrameCodec.buildFrame("02", dataMenu,
                new String[]{sKey, seq, lockId, mac, vZf, lockSr, code, ttmp});
        if (frame == null) return null;
        return splitIntoParts(frame);
    }

    /**
     * 构建0x0E命令数据帧
     *
     * <p>DataMenu: {1,0,1,0,0,0,0,0} — sKey + lockId。</p>
     *
     * @param sKey   sKey字段
     * @param lockId lockId字段
     * @return 分片后的TX数据包列表，构建失败返回null
     */
    public static ArrayList buildOpenLockPackets(String sKey, String lockId) {
        // sKey has no dash here, so only a 4-byte key is written: 6 + 4 + 4 = 14 bytes, which fits
        // in one part.
        byte[] dataMenu = new byte[]{1,0,1,0,0,0,0,0};
        byte[] frame = DataFrameCodec.buildFrame("0E", dataMenu,
                new String[]{sKey, "", lockId, "", "", "", "", ""});
        if (frame == null) return null;
        return splitIntoParts(frame);
    }

    /**
     * 构建0x15命令数据帧
     *
     * <p>DataMenu: {0,0,1,0,0,0,0,1} — lockId + ttmp(currentUnixTime)。</p>
     *
     * @param lockId lockId字段
     * @return 分片后的TX数据包列表，构建失败返回null
     */
    public static ArrayList buildLockStatusPackets(String lockId) {
            // The frame is 6 + 4 + 4 = 14 bytes, which fits in a single part.
            byte[] dataMenu = new byte[]{0,0,1,0,0,0,0,1};
            String ttmp=currentUnixTime() + "";
            byte[] frame = DataFrameCodec.buildFrame("15",dataMenu,
                    new String[]{"", "", lockId, "", "", "", "", ttmp});
            if (frame == null) return null;
            return splitIntoParts(frame);
    }

    /**
     * 构建0x29命令数据帧
     *
     * <p>DataMenu: {1,1,1,0,0,0,0,1} — sKey/pKey/aKey + seq + lockId + ttmp(currentUnixTime)。</p>
     *
     * @param lockId lockId字段
     * @param pKey   pKey字段
     * @param aKey   aKey字段
     * @param seq    seq字段
     * @return 分片后的TX数据包列表，构建失败返回null
     */
    public static ArrayList buildTimeSyncPackets(String lockId,
                                                    String pKey, String aKey,
                                                    String seq) {
            byte[] dataMenu = new byte[]{1,1,1,0,0,0,0,1};
            String ttmp = currentUnixTime() + "";
            // This uses the same key layout and size as buildSetupPackets (30 bytes in two parts);
            // only the command "29" and the parameter order differ.
            String sKey = "0-" + pKey + "-" + aKey;
            byte[] frame = DataFrameCodec.buildFrame("29", dataMenu,
                    new String[]{sKey, seq, lockId, "", "", "", "", ttmp});
            if (frame == null) return null;
            return splitIntoParts(frame);
    }

    /**
     * 20字节分片
     *
     * <p>将完整数据帧按20字节单位分片为ArrayList，最多分为三片，
     * 超过40字节的部分全部放入第三片。</p>
     */
    private static ArrayList splitIntoParts(byte[] data) {
        // Parts are new arrays except in the single-part case, where the frame array itself is the
        // only element. For example, 14 bytes give one part, 30 give 20 and 10, and 46 give 20, 20
        // and 6.
        ArrayList list = new ArrayList<>();
        int dataLength = data.length;
        if (dataLength > 40) {
            byte[] part1 = new byte[20];
            byte[] part2 = new byte[20];
            byte[] part3 = new byte[dataLength - 40];
            int j = 0;
            int k = 0;
            for (int i = 0; i < dataLength; i++) {
                if (i<20) {
                    part1[i] = data[i];
                }else if (i>=20&&i<40) {
                    part2[j] = data[i];
                    j++;
                } else {
                    part3[k] = data[i];
                    k++;
                }
            }
            list.add(part1);
            list.add(part2);
            list.add(part3);
        } else if (dataLength > 20) {
            byte[] part1 = new byte[20];
            byte[] part2 = new byte[dataLength - 20];
            int j = 0;
            for (int i = 0; i < dataLength; i++) {
                if (i<20) {
                    part1[i] = data[i];
                } else {
                    part2[j] = data[i];
                    j++;
                }
            }
            list.add(part1);
            list.add(part2);
        } else {
            list.add(data);
        }
        return list;
    }

    /**
     * 获取当前Unix时间戳（秒）
     *
     * @return 从1970-01-01 00:00:00 UTC到当前时间的秒数
     */
    private static int currentUnixTime() {
        // Milliseconds are divided by 1000 and cast to int. buildFrame reads this decimal string
        // back and writes it as 8 hex digits.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
