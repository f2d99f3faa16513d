/*
 * Checks the frame helpers in this package. DataFrameCodec and SecretUtil must build
 * byte-identical frames: F5, length, cmd, menu byte, fields, XOR check, F5.
 * DataFrameCodec.parseFrame must read fields that sit behind others. PacketBuilder and
 * LockDataBuilder must split a 30-byte setup frame into BLE packets of 20 and 10 bytes. Every
 * builder and the parser must return null on bad input.
 */
package com.velderen.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velderen.sdk.protocol.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {
    /**
     * One flag per menu bit, high bit first, so flags 0 and 2 give 0x80 | 0x20 = A0. Each data
     * array pairs its entry i with flag i.
     */
    private static final byte[] OPEN_MENU = {1, 0, 1, 0, 0, 0, 0, 0};

    /**
     * Writes two uppercase hex digits and a space per byte, trailing space included. parseFrame
     * accepts this form as input.
     */
    private static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) sb.append(String.format("%02X ", b));
        return sb.toString();
    }

    @Test
    public void bothCodecsBuildTheSameFrameWithLengthAndXorCheck() {
        String[] data = {"5", "", "7", "", "", "", "", ""};
        byte[] frame = DataFrameCodec.buildFrame("0E", OPEN_MENU, data);
        // F5, length 14, cmd 0E, menu A0, sKey 5, lockId 7, XOR of the bytes after F5, F5.
        assertEquals("F5 0E 0E A0 00 00 00 05 00 00 00 07 A2 F5 ", hex(frame));
        assertArrayEquals(frame, SecretUtil.buildData("0E", OPEN_MENU, data));
        // A menu of low flags only still takes one byte: 02, then the code 01.
        byte[] low = {0, 0, 0, 0, 0, 0, 1, 0};
        String[] code = {"", "", "", "", "", "", "01", ""};
        byte[] codeFrame = DataFrameCodec.buildFrame("15", low, code);
        // Length 7 = F5, length, cmd, menu, one code byte, check, F5; check 07 ^ 15 ^ 02 ^ 01 =
        // 11.
        assertEquals("F5 07 15 02 01 11 F5 ", hex(codeFrame));
        assertArrayEquals(codeFrame, SecretUtil.buildData("15", low, code));
    }

    @Test
    public void parseFrameReadsCmdVersionAndCodeBehindTheOtherFields() {
        // Menu FA (bits 7,6,5,4,3,1), so version and code can only be read correctly after the
        // key, two numbers and the MAC are skipped at their widths.
        byte[] menu = {1, 1, 1, 1, 1, 0, 1, 0};
        String[] data = {"1-2-3", "4", "5", "AABBCCDDEEFF", "10", "", "01", ""};
        Frame frame = DataFrameCodec.parseFrame(hex(DataFrameCodec.buildFrame("0A", menu, data)));
        assertEquals("0A", frame.getCmd());
        assertEquals(10, frame.getDataMenu().getVersion());
        assertEquals(1, frame.getDataMenu().getCode());
    }

    @Test
    public void thirtyByteFramesSplitIntoTwentyAndTen() {
        ArrayList<byte[]> packets = PacketBuilder.buildSetupPackets("11", "22", "33", "44");
        ArrayList<byte[]> same = LockDataBuilder.buildBleInitData("11", "22", "33", "44");
        assertEquals(2, packets.size());
        assertEquals(20, packets.get(0).length);
        assertEquals(10, packets.get(1).length);
        // Byte 1 of the first packet is the length byte of the whole frame, 30 = 20 + 10.
        assertEquals(30, packets.get(0)[1]);
        // The first packet holds no timestamp, so both builders give it byte for byte.
        assertArrayEquals(packets.get(0), same.get(0));
        assertEquals(10, same.get(1).length);
    }

    @Test
    public void badInputGivesNull() {
        String[] data = {"5", "", "7", "", "", "", "", ""};
        // A flag other than 0 or 1, a negative number, a non-numeric value and a string that
        // doesn't start with F5 each make the call return null rather than throw.
        assertNull(DataFrameCodec.buildFrame("0E", new byte[]{2, 0, 1, 0, 0, 0, 0, 0}, data));
        assertNull(DataFrameCodec.buildFrame("0E", OPEN_MENU, new String[]{"-1", "", "7", "", "", "", "", ""}));
        assertNull(SecretUtil.buildData("0E", OPEN_MENU, new String[]{"x", "", "7", "", "", "", "", ""}));
        assertNull(PacketBuilder.buildOpenLockPackets("5", "abc"));
        assertNull(DataFrameCodec.parseFrame("0A 0E 0F 0A 01 F5 "));
    }
}
