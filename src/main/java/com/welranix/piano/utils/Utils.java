package com.welranix.piano.utils;

import java.util.Map;

/**
 * Byte, bit and battery helpers shared by the USB and Bluetooth devices.
 */
public class Utils {

    private Utils() {

    }

    /** Two lowercase hex digits, e.g. 0x0F gives "0f". */
    public static String toHexString(byte b) {
        return String.format("%02x", b & 0xff);
    }

    /** The given bytes in hex, separated by spaces, for the logs. */
    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                sb.append(' ');
            }
            sb.append(toHexString(data[i]));
        }
        return sb.toString();
    }

    /** The byte a string of '0' and '1' spells, first character the highest bit. */
    public static byte BitToByte(String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * Battery percentage of a raw reading: the value of the greatest key of
     * {@link Constants#rateMapping} not above it, 0 below the first key.
     */
    public static int getRate(int raw) {
        int rate = 0;
        for (Map.Entry<Integer, Integer> entry : Constants.rateMapping.entrySet()) {
            if (entry.getKey() > raw) {
                break;
            }
            rate = entry.getValue();
        }
        return rate;
    }
}
