/*
 * Holds shared values: device ids, broadcast names, message codes, protocol header bytes, setting
 * and mode codes, and a lookup table built once in a static initializer.
 */
package com.welranix.piano.utils;

import java.util.LinkedHashMap;

/**
 * Welranix piano common definition.
 *
 */
public class Constants {

    public static final String UPGRADE_NAME = "SPPLEDemoLite_HW16_FW17_20151109.txt";

    // for device vender id setting
    public static final int VENDER_ID_DEMO1 = 51223;
    /**
     * Each VENDER_ID_ constant pairs with the PRODUCT_ID_ constant of the same suffix.
     */
    public static final int PRODUCT_ID_DEMO1 = 32752;

    public static final int VENDER_ID_WELRANIX = 3727; // WelraNix
    public static final int PRODUCT_ID_WELRANIX = 6;

    public static final int VENDER_ID_WORLDE = 536;
    public static final int PRODUCT_ID_WORLDE = 12545;

    public static final int PIANO_NUM = 12;

    /**
     * BluetoothDeviceFinder sends this action before each discovery, with
     * PIANO_CONNECT_BROADCAST_SENDER as the key of an extra holding its package name.
     */
    public static final String ACTION_PIANO_DISCONNECT = "com.welranix.piano.ACTION_PIANO_DISCONNECT";

    public static final String PIANO_CONNECT_BROADCAST_SENDER = "PIANO_CONNECT_BROADCAST_SENDER";

    public enum DeviceType {
        PIANO_WORLDE,
        PIANO_WELRANIX_STICK,
        PIANO_MIDI,

        UNKNOWN,
    }

    public static final String ACTION_USB_PERMISSION = "com.android.welranix.USB_PERMISSION";

    public static final int ADDRESS_LENGTH = 17;

    /**
     * USB codes use 1011 to 1015 and Bluetooth codes 1001 to 1006; the ranges do not overlap, so a
     * code alone identifies its transport.
     */
    public static final int CMD_USB_CONNECTED = 1011;
    public static final int CMD_USB_DISCONNECTED = 1012;
    public static final int CMD_USB_CONNECTFAILED = 1013;
    public static final int CMD_USB_READ = 1014;
    public static final int CMD_USB_WRITE = 1015;


    public static final int CMD_BLUETOOTH_CONNECTED = 1001;
    public static final int CMD_BLUETOOTH_DISCONNECTED = 1002;
    public static final int CMD_BLUETOOTH_CONNECTFAILED = 1003;
    public static final int CMD_BLUETOOTH_CONNECTING = 1004;
    public static final int CMD_BLUETOOTH_READ = 1005;
    public static final int CMD_BLUETOOTH_WRITE = 1006;

    /**
     * The casts are needed because 0xA5 (165) is above Byte.MAX_VALUE; stored as a signed byte it
     * is -91, while 0x5A (90) keeps its value.
     */
    public static final byte REQ_HEADER = (byte) 0xA5;
    public static final byte RESP_HEADER = (byte) 0x5A;

    public static final int INTERVEL_TIME = 20;

    // Package Ids
    public static final byte ID_NOTE = 0x00;
    public static final byte ID_LED = 0x01;
    public static final byte ID_MODE = 0x02;
    public static final byte ID_SYS = 0x03;

    // Setting types
    public static final int TYPE_NONE = 0x00;
    /**
     * Each type other than TYPE_NONE is a distinct single bit, from 0x01 up to 0x0800, so any set
     * of them ORs into one int without overlap.
     */
    public static final int TYPE_LED_BRIGHT = 0x01;
    public static final int TYPE_LED = 0x02;
    public static final int TYPE_MODE = 0x04;
    public static final int TYPE_POWER = 0x08;
    public static final int TYPE_PITCH = 0x10;
    public static final int TYPE_MODULATION = 0x20;
    public static final int TYPE_SELECT_BTN = 0x40;
    public static final int TYPE_MODE_BTN = 0x80;
    public static final int TYPE_KEYAMOUNT = 0x0100;
    public static final int TYPE_HARDWARE = 0x0200;
    public static final int TYPE_FIRMWARE = 0x0400;
    public static final int TYPE_DEVICE_ID = 0x0800;

    // Pianos working modes
    public static final int MODE_OFFLINE = 0x01;
    /**
     * Working modes run 1 to 6; MODE_NONSUPPORT sits outside that run at 0x10.
     */
    public static final int MODE_AUTO_PLAY = 0X02;
    public static final int MODE_FOLLOW_LED = 0x03;
    public static final int MODE_RAPID_DEBUG = 0x04;
    public static final int MODE_NORMAL_DEBUG = 0x05;
    public static final int MODE_UPGRADE = 0x06;
    public static final int MODE_NONSUPPORT = 0x10;

    /**
     * Filled in the static block below before any use of the class; being a LinkedHashMap, it
     * iterates in insertion order, which is ascending by key.
     */
    public static final LinkedHashMap<Integer, Integer> rateMapping = new LinkedHashMap<Integer, Integer>();

    /**
     * Standard MIDI note-on and note-off status values with channel bits zero.
     */
    public static final int NOTE_ON = 0x90;
    public static final int NOTE_OFF = 0x80;

    static {
        // Keys are unevenly spaced, while values rise from 0 to 100 in steps of 5; for example key
        // 0xB8 gives 50.
        rateMapping.put(0xA9, 0);
        rateMapping.put(0xAE, 5);
        rateMapping.put(0xB0, 10);
        rateMapping.put(0xB1, 15);
        rateMapping.put(0xB2, 20);
        rateMapping.put(0xB3, 25);
        rateMapping.put(0xB4, 30);
        rateMapping.put(0xB5, 35);
        rateMapping.put(0xB6, 40);
        rateMapping.put(0xB7, 45);
        rateMapping.put(0xB8, 50);
        rateMapping.put(0xBA, 55);
        rateMapping.put(0xBC, 60);
        rateMapping.put(0xBE, 65);
        rateMapping.put(0xC1, 70);
        rateMapping.put(0xC3, 75);
        rateMapping.put(0xC6, 80);
        rateMapping.put(0xC9, 85);
        rateMapping.put(0xCC, 90);
        rateMapping.put(0xD1, 95);
        rateMapping.put(0xFF, 100);
    }
}
