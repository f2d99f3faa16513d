/*
 * Encodes lock commands as hex frames and then bytes. buildDataString checks its inputs, turns the
 * eight flags into one flag byte, converts each flagged value to fixed-width hex, and joins start
 * marker, length, command, flags, fields in fixed slot order, an XOR check byte and end marker;
 * buildData turns that hex into bytes. Unflagged fields stay empty strings and add nothing to the
 * frame. Conversion failures are logged and yield null rather than an exception.
 */
package com.velderen.sdk.utils;

import android.util.Log;

/**
 * @ClassName: SecretUtil
 */
public class SecretUtil {
    private static final String TAG = "SecretUtil";

    /**
     * Start and end share one marker; the check byte skips only the leading start marker.
     */
    private static final String DATA_START = "F5";
    private static final String DATA_END = "F5";

    public static final String CMD_02 = "02";
    public static final String CMD_03 = "03";
    public static final String CMD_0E = "0E";
    public static final String CMD_0F = "0F";
    public static final String CMD_10 = "10";
    public static final String CMD_11 = "11";
    public static final String CMD_15 = "15";
    public static final String CMD_16 = "16";
    public static final String CMD_29 = "29";
    public static final String CMD_23 = "23";
    public static final String CMD_24 = "24";
    public static final String CMD_2A = "2A";


    /**
     * Returns null whenever buildDataString does, since hexStringToBytes maps null to null.
     */
    public static byte[] buildData(String cmd, byte[] dataMenu, String[] data) {
        return hexStringToBytes(buildDataString(cmd, dataMenu, data));
    }


    /**
     * Both arrays must have exactly 8 entries, and flag i decides whether data[i] is encoded.
     */
    public static String buildDataString(String cmd, byte[] dataMenu, String[] data) {
        if (cmd == null || "".equals(cmd)) {
            Log.e(TAG, "cmd is null!");
            return null;
        }
        if (dataMenu == null || dataMenu.length != 8) {
            Log.e(TAG, "dataMenu format error!");
            return null;
        }
        if (data == null || data.length != 8) {
            Log.e(TAG, "data is null!");
            return null;
        }
        StringBuilder dataMenuBuilder = new StringBuilder();
        for (byte menu : dataMenu) {
            dataMenuBuilder.append(menu);
        }

        String hexDataMenu = "";
        // The base of 6 counts the start, length, command, flag, check and end bytes that every
        // frame carries.
        int dataLength = 6;
        String sKey = "", pKey = "", aKey = "", seq = "", lockId = "", mac = "", vZf = "", lockSr = "";
        String code = "",ttmp="";
        try {
            // Flags are read as a binary number, e.g. {1,1,1,0,0,0,0,1} -> "11100001" -> "E1", and
            // kept two digits wide, e.g. {0,0,0,0,0,0,1,0} -> "02".
            hexDataMenu = fillZero(Integer.toHexString(Integer.parseInt(dataMenuBuilder.toString(), 2)), 2).toUpperCase();
        } catch (NumberFormatException e) {
            // A flag other than 0 or 1 puts a non-binary digit in the string, so parsing fails and
            // the frame is null.
            e.printStackTrace();
            Log.e(TAG, "build dataMenu error!");
            return null;
        }
        try {
            // With a dash the value must have at least three parts, else the index error is caught
            // below and null is returned; without one it fills only the first key.
            if (dataMenu[0] == 1) { //sKey, pKey, aKey
                if(data[0].contains("-")){
                    String[] keys=data[0].split("-");
                    sKey = toHexString(keys[0], 8, 0);
                    pKey = toHexString(keys[1], 8, 0);
                    aKey = toHexString(keys[2], 8, 0);
                    dataLength += 12;
                }else{
                    sKey = toHexString(data[0], 8, 0);
                    dataLength += 4;
                }

            }
            if (dataMenu[1] == 1) { //seq
                // The third argument is only the slot index reported in the error message.
                seq = toHexString(data[1], 8, 1);
                dataLength += 4;
            }
            if (dataMenu[2] == 1) {//lockId（门锁ID）
                lockId = toHexString(data[2], 8, 2);
                dataLength += 4;
            }
            if (dataMenu[3] == 1) {//mac
                // The mac is taken as hex digits, padded or cut to 24, that is 12 bytes.
                mac = fillZero(data[3], 24);
                dataLength += 12;
            }
            if (dataMenu[4] == 1) {
                // Only the last two hex digits stay: 300 is 12C, sent as 2C.
                vZf = toHexString(data[4], 2, 4);
                dataLength += 1;
            }
            if (dataMenu[5] == 1) {

                // The value is copied as hex text, not converted from decimal.
                lockSr = fillZero(data[5], 2);

                dataLength += 1;
            }
            if (dataMenu[6] == 1) {
                code = fillZero(data[6], 2);
                dataLength += 1;
            }
            if (dataMenu[7] == 1) {//时间戳 ttmp
                ttmp = toHexString(data[7], 8, 7);
                dataLength += 4;
            }
        } catch (Exception e) {
            // Any empty or non-numeric value turns the whole frame into null.
            e.printStackTrace();
            return null;
        }

        // Length in bytes as two hex digits; a 30-byte frame gives 1E.
        String dataLengthHexStr = fillZero(Integer.toHexString(dataLength), 2).toUpperCase();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DATA_START);
        stringBuilder.append(dataLengthHexStr);
        stringBuilder.append(cmd);
        stringBuilder.append(hexDataMenu);
        stringBuilder.append(sKey);
        stringBuilder.append(pKey);
        stringBuilder.append(aKey);
        stringBuilder.append(seq);
        stringBuilder.append(lockId);
        stringBuilder.append(mac);
        stringBuilder.append(vZf);
        stringBuilder.append(lockSr);
        stringBuilder.append(code);
        stringBuilder.append(ttmp);
        // The check covers everything built so far except the start marker, and is appended before
        // the end marker.
        String check = check(stringBuilder.toString());
        stringBuilder.append(check);
        stringBuilder.append(DATA_END);

        MyLog.i("DATA_START:" + DATA_START);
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
        MyLog.i("DATA_END:" + DATA_END);

        String dataHexString = stringBuilder.toString().trim();
        MyLog.i("hex data length:" + dataHexString.length());
        return dataHexString;
    }

    public static void parseData() {
    }


    /**
     * Parses decimal text and writes it as upper-case hex, zero-padded or cut to len digits; 16
     * with len 8 gives 00000010.
     */
    private static String toHexString(String strInt, int len, int index) throws Exception {
        int temp = stringToInt(strInt);
        if (temp == -1) {
            Log.e(TAG, "data switch error!");
            throw new Exception("data switch error! index: " + index + "strInt:" + strInt);
        }
        String hexString = Integer.toHexString(temp).toUpperCase();
        hexString = fillZero(hexString, len);
        return hexString;
    }


    /**
     * Returns -1 for null, empty or non-numeric text, so a real input of -1 is rejected by
     * toHexString as well.
     */
    private static int stringToInt(String intStr) {
        int result = -1;
        if (intStr == null || "".equals(intStr)) return result;
        try {
            result = Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 补位  len对应hexString.length()
     *
     * @return
     */
    private static String fillZero(String hexString, int len) {
        // Always returns exactly len characters, except for null or empty input, which gives an
        // empty string; longer input keeps its last len characters.
        if (hexString == null || "".equals(hexString)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int length = hexString.length();
        if (length < len) {
            int count = len - length;
            for (int i = 0; i < count; i++) {
                builder.append("0");
            }
            builder.append(hexString);
        } else {
            builder.append(hexString);
        }
        String string = builder.toString();
        return string.substring(string.length() - len);
    }

    /**
     * 十六进制字符串转byte[]
     *
     * @param hexString
     * @return
     */
    private static byte[] hexStringToBytes(String hexString) {
        // Each pair of hex digits becomes one byte; any non-hex pair makes the result null.
        if (hexString == null || "".equals(hexString)) {
            return null;
        }
        int len = hexString.length() / 2;
        byte[] b = new byte[len];

        try {

            for (int i = 0, j = 0; i < hexString.length(); i += 2, j++) {
                String temp = hexString.substring(i, i + 2);
                b[j] = (byte) Integer.parseInt(temp, 16);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, "hexStringToBytes error!" + hexString);
            return null;
        }

        return b;
    }

    /**
     * 异或校验
     *
     * @param dataHexString
     * @return
     */
    private static String check(String dataHexString) {
        // XORs all bytes after the start marker: for bytes 0E, 02, 1E the running value is 0E, 0C,
        // 12.
        if (dataHexString == null || "".equals(dataHexString) || dataHexString.length() <= 2)
            return "";
        String data = dataHexString.substring(2);//去掉首位的数据起始位
        byte[] byteData = hexStringToBytes(data);
        byte temp = 0;
        for (int i = 0; i < byteData.length; i++) {
            if (i == 0) {
                temp = byteData[i];
            } else {
                temp ^= byteData[i];
            }
        }

        String checkHex = "";
        try {
            // A negative byte widens to eight hex digits, e.g. ffffff9a; fillZero then keeps the
            // last two, giving 9A.
            checkHex = Integer.toHexString(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkHex = fillZero(checkHex, 2).toUpperCase();
        return checkHex;
    }

}
