/*
 * Pins down Utils' hex formatting and bit-string parsing, its rate lookup, and both CRC16 routines
 * against fixed inputs.
 */
package com.welranix.piano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void hexOfOneByteIsTwoLowercaseDigits() {
        assertEquals("01", Utils.toHexString((byte) 0x01));
        // 0xF5 and 0x82 are negative as bytes, so these catch sign extension, which would give
        // text such as ffffff82.
        assertEquals("f5", Utils.toHexString((byte) 0xF5));
        assertEquals("82", Utils.toHexString((byte) 0x82));
        assertEquals(0xF5, Integer.parseInt(Utils.toHexString((byte) 0xF5), 16));
    }

    @Test
    public void hexOfARangeHoldsOnlyThoseBytes() {
        byte[] data = {0x09, (byte) 0x90, 0x3C, 0x64, 0x00};
        // The last two arguments are start and count: from index 1, three bytes, space-separated;
        // a count of 0 gives an empty string.
        assertEquals("90 3c 64", Utils.toHexString(data, 1, 3));
        assertEquals("", Utils.toHexString(data, 0, 0));
    }

    @Test
    public void bitsSpellAByteHighestFirst() {
        assertEquals(0, Utils.BitToByte("0000"));
        assertEquals(1, Utils.BitToByte("00000001"));
        assertEquals((byte) 0x80, Utils.BitToByte("10000000"));
        // A short string is read as the low bits, so 1010 gives 10.
        assertEquals(0x0A, Utils.BitToByte("1010"));
    }

    @Test
    public void rateIsTheValueOfTheGreatestKeyNotAbove() {
        assertEquals(0, Utils.getRate(0x10));
        assertEquals(0, Utils.getRate(0xA9));
        assertEquals(0, Utils.getRate(0xAD));
        assertEquals(35, Utils.getRate(0xB5));
        assertEquals(50, Utils.getRate(0xB9));
        assertEquals(100, Utils.getRate(0xFF));
    }

    @Test
    public void crcSumsOfTheCheckString() {
        byte[] data = "123456789".getBytes();
        // CRC-16/ARC
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x3D}, CRC16.getValue(data, data.length));
        // CRC-16/MODBUS
        byte[] crc = new byte[2];
        // get_crc16 writes the two CRC bytes into crc from offset 0, its last argument.
        CRC16.get_crc16(data, data.length, crc, 0);
        assertArrayEquals(new byte[]{0x4B, 0x37}, crc);
    }
}
