/*
 * Encodes lock protocol frames from eight optional text fields and decodes space-separated hex
 * frames back into Frame objects. buildFrame validates the command and menu, turns each flagged
 * field into fixed-width hex, totals the byte length, appends an XOR checksum, and converts the
 * hex to bytes. parseFrame walks the flagged fields in the same bit order (key, seq, lock id, mac,
 * version, lock state, code, timestamp) with a moving token index. The private helpers do the
 * decimal-to-hex, zero-padding, hex-to-byte and checksum work, and no state is kept between calls.
 */
package com.velderen.sdk.utils;

import android.util.Log;

import com.velderen.sdk.protocol.DataMenu;
import com.velderen.sdk.protocol.Frame;
import com.velderen.sdk.protocol.Key;
import com.velderen.sdk.protocol.LockSr;

/**
 * 数据帧编解码工具类（对象层 ↔ 十六进制字符串帧）
 *
 * <p>数据帧格式：</p>
 * <pre>
 * 偏移量  长度    字段            说明
 * 0       1字节   DATA_START      固定0xF5
 * 1       1字节   DATA_LENGTH     整帧字节数
 * 2       1字节   CMD             命令类型（如"02"、"0E"、"15"、"29"）
 * 3       1字节   DATA_MENU       8位标志位（决定哪些可选字段被填充）
 * 4+      可变    VAR_DATA        可选数据域
 * -2      1字节   CHECK           校验和（DATA_START之后所有字节的异或）
 * -1      1字节   DATA_END        固定0xF5
 * </pre>
 *
 * <p>DATA_MENU使用8位标志位：</p>
 * <ul>
 *   <li>bit7: KEY (sKey 4字节，或sKey/pKey/aKey共12字节)</li>
 *   <li>bit6: SEQ (4字节)</li>
 *   <li>bit5: LOCK_ID (4字节)</li>
 *   <li>bit4: MAC (12字节)</li>
 *   <li>bit3: VERSION (1字节)</li>
 *   <li>bit2: LOCK_SR (1字节)</li>
 *   <li>bit1: CODE (1字节)</li>
 *   <li>bit0: TIME_STAMP (4字节)</li>
 * </ul>
 *
 * <p>本类的{@link #buildFrame}构建帧，{@link #parseFrame}解析帧。</p>
 */
public final class DataFrameCodec {

    /**
     * 构建数据帧，返回字节数组形式
     *
     * @param cmd     命令类型（如"02"、"0E"、"15"、"29"）
     * @param dataMenu 数据菜单，8个byte，每个byte为1表示对应字段存在
     * @param data    数据域，8个String，对应dataMenu中为1的位置，依次填入各字段值
     * @return 完整的协议数据帧字节数组，构建失败返回null
     */
    public static byte[] buildFrame(String cmd, byte[] dataMenu, String[] data) {
        // Any validation or encoding failure in buildFrameHex yields null, and hexToBytes returns
        // null for null input, so callers get null rather than an exception.
        return hexToBytes(buildFrameHex(cmd, dataMenu, data));
    }

    /**
     * 构建数据帧，返回十六进制字符串形式
     *
     * <p>根据dataMenu中每个bit的值，依次将data数组中对应位置的字段编码到帧中。</p>
     *
     * @param cmd     命令类型
     * @param dataMenu 数据菜单，8个byte
     * @param data    数据域，8个String
     * @return 完整的协议数据帧十六进制字符串（含帧头帧尾校验和），构建失败返回null
     */
    private static String buildFrameHex(String cmd, byte[] dataMenu, String[] data) {
        // Each guard returns null before any work is done. cmd is appended verbatim later, and the
        // length count gives it one byte, so cmd is assumed to be exactly two hex digits.
        if (cmd == null || "".equals(cmd)) {
            Log.e("SecretUtil", "cmd is null!");
            return null;
        }
        if (dataMenu == null || dataMenu.length != 8) {
            Log.e("SecretUtil", "dataMenu format error!");
            return null;
        }
        if (data == null || data.length != 8) {
            Log.e("SecretUtil", "data is null!");
            return null;
        }
        // Each flag byte is appended as its decimal digit, giving an eight-character binary
        // string. dataMenu[0] becomes the most significant bit, which matches bit7 = key in the
        // parser.
        StringBuilder dataMenuStrBuilder = new StringBuilder();
        for (byte b : dataMenu) {
            dataMenuStrBuilder.append(b);
        }
        String hexDataMenu;
        try {
            // Each flag must be 0 or 1; any other digit makes parseInt with radix 2 throw, and the
            // frame is null. For example, {1,0,1,0,0,0,0,0} gives "10100000", then 160, then "A0";
            // a menu below 16 is padded to two digits, so {0,0,0,0,0,0,1,0} gives "02".
            hexDataMenu = padLeft(Integer.toHexString(Integer.parseInt(dataMenuStrBuilder.toString(), 2)), 2).toUpperCase();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("SecretUtil", "build dataMenu error!");
            return null;
        }
        // The count starts at 6 for the fixed bytes: start, length, command, menu, checksum and
        // end. Each present field adds its byte size, so the menu {1,0,1,0,0,0,0,0} with a single
        // key gives 6 + 4 + 4 = 14, written as "0E".
        int dataLength = 6;
        String sKey = "";
        String pKey = "";
        String aKey = "";
        String seq = "";
        String lockId = "";
        String mac = "";
        String vZf = "";
        String lockSr = "";
        String code = "";
        String ttmp = "";
        // A field that fails to convert throws from toPaddedHexField, and a bad key split fails on
        // an array index. The catch turns either case into a null frame.
        try {
            if (dataMenu[0] == 1) {
                // A dash-joined value holds three decimal keys, written as secret, private and
                // active in that order, for 12 bytes in total. A plain value writes only the
                // 4-byte secret key.
                if (data[0].contains("-")) {
                    String[] arr = data[0].split("-");
                    sKey = toPaddedHexField(arr[0], 8, 0);
                    pKey = toPaddedHexField(arr[1], 8, 0);
                    aKey = toPaddedHexField(arr[2], 8, 0);
                    dataLength += 12;
                } else {
                    sKey = toPaddedHexField(data[0], 8, 0);
                    dataLength += 4;
                }
            }
            if (dataMenu[1] == 1) {
                seq = toPaddedHexField(data[1], 8, 1);
                dataLength += 4;
            }
            if (dataMenu[2] == 1) {
                lockId = toPaddedHexField(data[2], 8, 2);
                dataLength += 4;
            }
            if (dataMenu[3] == 1) {
                // MAC, lock state and code pass only through padLeft, so they must already be hex
                // text: 24 characters for the MAC and 2 for each of the others.
                mac = padLeft(data[3], 24);
                dataLength += 12;
            }
            if (dataMenu[4] == 1) {
                // Version is a decimal converted to a single hex byte. A value over 255 keeps only
                // its low byte, so "300" (hex 12C) becomes "2C".
                vZf = toPaddedHexField(data[4], 2, 4);
                dataLength += 1;
            }
            if (dataMenu[5] == 1) {
                lockSr = padLeft(data[5], 2);
                dataLength += 1;
            }
            if (dataMenu[6] == 1) {
                code = padLeft(data[6], 2);
                dataLength += 1;
            }
            if (dataMenu[7] == 1) {
                // The timestamp, like seq and lock id, is a decimal number written as 8 hex
                // digits; for example, "4096" becomes "00001000".
                ttmp = toPaddedHexField(data[7], 8, 7);
                dataLength += 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // The length byte counts bytes, not hex characters, so 30 becomes "1E". A total over 255
        // would keep only its last two hex digits.
        String dataLengthHexStr = padLeft(Integer.toHexString(dataLength), 2).toUpperCase();
        StringBuilder sb = new StringBuilder();
        String dataStart = "F5";
        String dataEnd = "F5";
        // The field order is fixed and matches the order in which parseFrame reads fields. A field
        // left as an empty string adds nothing.
        sb.append(dataStart);
        sb.append(dataLengthHexStr);
        sb.append(cmd);
        sb.append(hexDataMenu);
        sb.append(sKey);
        sb.append(pKey);
        sb.append(aKey);
        sb.append(seq);
        sb.append(lockId);
        sb.append(mac);
        sb.append(vZf);
        sb.append(lockSr);
        sb.append(code);
        sb.append(ttmp);
        // The checksum covers the frame built so far, before the checksum itself and the end
        // marker are appended.
        String check = computeXorChecksum(sb.toString());
        sb.append(check);
        sb.append(dataEnd);
        MyLog.i("DATA_START:" + dataStart);
        MyLog.i("dataLengthHexStr:" + dataLengthHexStr);
        MyLog.i("cmd:" + cmd);
        MyLog.i("hexDataMenu:" + hexDataMenu);
        MyLog.i("seq:" + seq);
        MyLog.i("lockId:" + lockId);
        MyLog.i("mac:" + mac);
        MyLog.i("vZf:" + vZf);
        MyLog.i("lockSr:" + lockSr);
        MyLog.i("code:" + code);
        MyLog.i("ttmp:" + ttmp);
        MyLog.i("check:" + check);
        MyLog.i("DATA_END:" + dataEnd);
        String fullHexData = sb.toString().trim();
        MyLog.i("hex data length:" + fullHexData.length());
        return fullHexData;
    }

    /**
     * 解析数据帧，从十六进制字符串中提取DataMenu
     *
     * <p>按空格分割十六进制字符串，解析帧头（长度/命令/菜单）和
     * 可选数据域（密钥/seq/lockId/mac/version/lockSr/code/timestamp），
     * 构建完整的Frame对象。</p>
     *
     * @param hexStringData 十六进制字符串数据（空格分隔，如"F5 0E 00 0A 00 19 02 3F..."）
     * @return 解析后的Frame对象，解析失败返回null
     * @see #buildFrame
     */
    public static Frame parseFrame(String hexStringData) {
        // Input must be uppercase hex bytes separated by single spaces and starting with "F5". A
        // frame with no space at all is rejected even if it starts correctly.
        if (hexStringData == null || hexStringData.equals("")) {
            MyLog.e("hexStringData is null");
            return null;
        }
        if (!hexStringData.startsWith("F5")) {
            MyLog.e("dirty data");
            return null;
        }
        if (!hexStringData.contains(" ")) {
            MyLog.e("hexStringData format wrong");
            return null;
        }
        Frame frame = new Frame();
        DataMenu dataMenu = new DataMenu();
        frame.setDataMenu(dataMenu);
        // split[0] is the start byte and is not read further; split[1] to split[3] are length,
        // command and menu. The stored length, the checksum and the end byte are never compared
        // with the data.
        String[] split = hexStringData.split(" ");
        try {
            frame.setDataLength(Integer.parseInt(split[1], 16));
            frame.setCmd(split[2]);
            int menuFlags = Integer.parseInt(split[3], 16);
            // 可选数据域从下标4开始
            int index = 4;
            // When bit7 is set, 12 bytes are always read as three 4-byte keys: secret, then
            // private, then active. Each 4-byte field joins four tokens into 8 hex digits for
            // parseInt. A value with its top bit set, such as "FF FF FF FF", is out of int range
            // and makes the whole parse return null.
            if ((menuFlags >>> 7 & 0x1) == 1) {
                Key key = new Key();
                int par = Integer.parseInt(split[index++] + split[index++] + split[index++] + split[index++], 16);
                key.setSecretKey(par);
                par = Integer.parseInt(split[index++] + split[index++] + split[index++] + split[index++], 16);
                key.setPrivateKey(par);
                par = Integer.parseInt(split[index++] + split[index++] + split[index++] + split[index++], 16);
                key.setActiveKey(par);
                dataMenu.setKey(key);
            }
            if ((menuFlags >>> 6 & 0x1) == 1) {
                int par = Integer.parseInt(split[index++] + split[index++] + split[index++] + split[index++], 16);
                dataMenu.setSeq(par);
            }
            if ((menuFlags >>> 5 & 0x1) == 1) {
                int par = Integer.parseInt(split[index++] + split[index++] + split[index++] + split[index++], 16);
                dataMenu.setLockId(par);
            }
            // The MAC is kept as text, made by joining the twelve tokens without spaces.
            if ((menuFlags >>> 4 & 0x1) == 1) {
                String mac = "";
                for (int count = 0; count < 12; count++) {
                    mac = mac + split[index++];
                }
                dataMenu.setMac(mac);
            }
            if ((menuFlags >>> 3 & 0x1) == 1) {
                int par = Integer.parseInt(split[index++], 16);
                dataMenu.setVersion(par);
            }
            // Each set bit of the lock state byte calls its matching setter, so 0x81 calls only
            // setD7 and setD0.
            if ((menuFlags >>> 2 & 0x1) == 1) {
                int par = Integer.parseInt(split[index++], 16);
                LockSr lockSr = new LockSr();
                if ((par >>> 7 & 0x1) == 1) lockSr.setD7();
                if ((par >>> 6 & 0x1) == 1) lockSr.setD6();
                if ((par >>> 5 & 0x1) == 1) lockSr.setD5();
                if ((par >>> 4 & 0x1) == 1) lockSr.setD4();
                if ((par >>> 3 & 0x1) == 1) lockSr.setD3();
                if ((par >>> 2 & 0x1) == 1) lockSr.setD2();
                if ((par >>> 1 & 0x1) == 1) lockSr.setD1();
                if ((par & 0x1) == 1) lockSr.setD0();
                dataMenu.setLockSr(lockSr);
            }
            if ((menuFlags >>> 1 & 0x1) == 1) {
                int par = Integer.parseInt(split[index++], 16);
                dataMenu.setCode(par);
            }
            if ((menuFlags & 0x1) == 1) {
                int par = Integer.parseInt(split[index++] + split[index++] + split[index++] + split[index++], 16);
                dataMenu.setTimeStamp(par);
            }
            // If there are too few tokens for the flagged fields, an index error is raised, and
            // the catch turns it into null just as it does for a bad hex token.
            return frame;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将整数转换为固定宽度的十六进制字符串字段
     *
     * <p>用于帧构建时将十进制的密钥ID、序列号等字段转为十六进制，
     * 再左侧补零到指定宽度。</p>
     *
     * @param data    十进制数字字符串
     * @param width   目标十六进制字段宽度（如密钥字段=8，版本=2，序列号=4字节=8字符）
     * @param segment 字段索引（用于异常信息定位）
     * @return 大写十六进制字符串，左侧补零到width宽度
     */
    private static String toPaddedHexField(String data, int width, int segment) throws Exception {
        // The decimal input is converted to uppercase hex, then left-padded with zeros to width or
        // cut to its last width characters; ("255", 8) gives "000000FF". Empty, non-numeric or
        // "-1" input produces the -1 sentinel and throws, with segment naming the data slot.
        int value;
        if ((value = parseDecimalOrNegative(data)) != -1) {
            StringBuilder builder = new StringBuilder();
            String hex;
            int padCount;
            if ((hex = Integer.toHexString(value).toUpperCase()).length() < width) {
                padCount = width - hex.length();
                for (int count = 0; count < padCount; count++) {
                    builder.append("0");
                }
                builder.append(hex);
                return builder.toString();
            } else {
                builder.append(hex);
                return builder.toString().substring(builder.toString().length() - width);
            }
        } else {
            Log.e("SecretUtil", "data switch error!");
            throw new Exception("data switch error! index: "+segment + "strInt:" + data);
        }
    }

    /**
     * 尝试将字符串解析为十进制整数，非法时返回-1
     *
     * @param data 待解析的字符串
     * @return 十进制整数值，解析失败返回-1
     */
    private static int parseDecimalOrNegative(String data) {
        // The method returns -1 both for null or empty input and when parseInt fails, so a literal
        // "-1" can't be told apart from bad input.
        int result = -1;
        if (data == null || "".equals(data)) {
            return -1;
        }
        try {
            result = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 左侧补零到指定宽度，并截取末尾width位
     *
     * <p>用于十六进制字段格式化，如将"F"补齐为"0000000F"。</p>
     *
     * @param data     十六进制字符串
     * @param width    目标宽度（取末尾该宽度的字符）
     * @return 左侧补零后的字符串，不足部分用"0"填充，输入为null/空时返回空串
     */
    private static String padLeft(String data, int width) {
        // Null or empty input returns "" without padding, so an absent field adds no characters to
        // the frame.
        if (data == null || "".equals(data)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int length = data.length();
        if (length < width) {
            int padCount = width - length;
            for (int i = 0; i < padCount; i++) {
                builder.append("0");
            }
            builder.append(data);
        } else {
            builder.append(data);
        }
        // Longer input keeps only its last width characters; for example, ("ABC", 2) gives "BC".
        return builder.toString().substring(builder.toString().length() - width);
    }

    /**
     * 十六进制字符串转字节数组
     *
     * <p>每2个十六进制字符转换为1个字节，如"0A3F"→byte[]{0x0A,0x3F}。</p>
     *
     * @param hexString 十六进制字符串（偶数长度）
     * @return 转换后的字节数组，输入为null/空或解析失败时返回null
     */
    private static byte[] hexToBytes(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            return null;
        }
        // Each pair of characters becomes one byte, so the input is expected to have an even
        // length.
        int size = hexString.length();
        byte[] byteArray = new byte[size / 2];
        try {
            int charIndex = 0;
            for (int byteIndex = 0; charIndex < size; ++byteIndex) {
                byteArray[byteIndex] = (byte) Integer.parseInt(hexString.substring(charIndex, charIndex + 2), 16);
                charIndex += 2;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("SecretUtil", "hexStringToBytes error!" + hexString);
            return null;
        }
        return byteArray;
    }

    /**
     * 计算XOR校验和
     *
     * <p>对DATA_START之后到目前为止的所有字节做异或运算。</p>
     *
     * @param hexString 十六进制字符串数据
     * @return XOR校验码（大写十六进制，左侧补零到2位）
     */
    private static String computeXorChecksum(String hexString) {
        // Input of two characters or fewer has no bytes after the start marker, so the checksum is
        // empty.
        if (hexString == null || "".equals(hexString) || hexString.length() <= 2) {
            return "";
        }
        // substring(2) drops the leading "F5" start byte, so the XOR covers the length, command,
        // menu and data bytes; bytes 06, 15, 00 give 0x13.
        byte[] bytes = hexToBytes(hexString.substring(2));
        byte xorResult = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (i == 0) {
                xorResult = bytes[i];
            } else {
                xorResult ^= bytes[i];
            }
        }
        String hexResult = "";
        try {
            // A byte with its top bit set is sign-extended, so 0xA0 becomes "ffffffa0". padLeft
            // then keeps the last two characters, and toUpperCase yields "A0".
            hexResult = Integer.toHexString(xorResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hexResult = padLeft(hexResult, 2).toUpperCase();
        return hexResult;
    }
}
