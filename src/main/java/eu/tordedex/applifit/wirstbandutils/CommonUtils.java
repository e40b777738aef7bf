/*
 * Shared constants and byte helpers for the wristband command classes in this package. Each
 * command is a fixed-length byte array whose first byte is a command code. Replies are read
 * through bytesToPositiveInts, and two-byte values are joined with byteToBinaryString. The two hex
 * string converters undo each other for even-length strings.
 */
package eu.tordedex.applifit.wirstbandutils;

import java.util.UUID;

public class CommonUtils {

    public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_CHARACTERISTIC_COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final String HANDLE_CHARACTERISTIC_WRITE_COMMAND = "0x002a";
    public static final UUID UUID_CHARACTERISTIC_NOTIF_REPLY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final String HANDLE_CHARACTERISTIC_NOTIF_REPLY = "0x002e";
    public static final UUID UUID_CHARACTERISTIC_NOTIF_KEYPRESS = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final String HANDLE_CHARACTERISTIC_NOTIF_KEYPRESS = "0x0026";
    public static final UUID UUID_DESCRIPTOR_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Length of every command array the builders allocate; bytesToPositiveInts reads exactly this
     * many bytes, though its 20 is written as a literal.
     */
    public static final int COMMAND_HANDLE_LENGTH = 20;

    public static final int COMMAND_SET_DATE = 0x01;
    public static final int COMMAND_SET_DAY_MODE = 0x02;
    public static final int COMMAND_SET_ALARM = 0x03;
    public static final int COMMAND_SET_GOAL = 0x0B;
    public static final int COMMAND_SET_PROFILE = 0x0C;
    public final static int COMMAND_SET_LOST_FLAG = 0x43;
    public static final int COMMAND_SET_HEARTRATE_MODE = 0x31;
    public static final int COMMAND_SET_SEDENTARY_FLAG = 0x70;
    public static final int COMMAND_GET_ACTIVITY_COUNT = 0x10;
    public static final int COMMAND_GET_ACTIVITY_VALUE = 0x13;
    public static final int COMMAND_GET_ZOON = 0x41;

    /**
     * Each reply code except the heart-rate one is its command code plus 0x80, e.g. 0x0B gives
     * 0x8B and 0x43 gives 0xC3.
     */
    public final static int COMMAND_REPLY_SET_DATE = 0x81;
    public final static int COMMAND_REPLY_SET_DAY_MODE = 0x82;
    public final static int COMMAND_REPLY_SET_ALARM = 0x83;
    public final static int COMMAND_REPLY_SET_GOAL = 0x8B;
    public final static int COMMAND_REPLY_SET_PROFILE = 0x8C;
    public final static int COMMAND_REPLY_SET_LOST_FLAG = 0xC3;
    public final static int COMMAND_REPLY_GET_HEARTRATE = 0xB2;
    public final static int COMMAND_REPLY_SET_SEDENTARY_FLAG = 0xF0;
    public final static int COMMAND_REPLY_GET_ACTIVITY_COUNT = 0x90;
    public final static int COMMAND_REPLY_GET_ACTIVITY = 0x93;
    public final static int COMMAND_REPLY_GET_ZOON = 0xC1;

    // A step value higher than 0xFF00 indicates that the minute from which it corresponds represents
    // steps of time spent sleeping.
    public final static int STEP_SLEEP_BOUNDARY = 0xFF00;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] inBytes) {
        char[] hexChars = new char[inBytes.length * 2];
        for (int j = 0; j < inBytes.length; j++) {
            // Masking turns the signed byte into 0..255 before it is split into two hex digits,
            // e.g. (byte) 0xF3 gives F then 3.
            int v = inBytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToBytes(String s) {
        // Whitespace is removed first so spaced input such as "01 0A" parses; the rest must have
        // an even number of hex digits, or the last charAt throws.
        s = s.replaceAll("\\s+","");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static int[] bytesToPositiveInts(byte[] value) {
        // Needs at least 20 bytes or the loop throws; later bytes are ignored. Adding 256 to a
        // negative byte gives the same as value[i] & 0xFF, e.g. -1 becomes 255.
        int[] positiveInts = new int[20];
        for (int i=0; i < 20; i++) {
            if (value[i] >= 0){
                positiveInts[i] = value[i];
            } else {
                positiveInts[i] = value[i] + 256;
            }
        }
        return positiveInts;
    }

    public static String byteToBinaryString(int n) {
        String binary = Integer.toBinaryString(n);
        // Left-pads to eight digits, e.g. 5 gives 00000101; values above 255 come back longer and
        // unpadded.
        int diff = 8 - binary.length();
        if(diff>0){
            for(int i=0;i<diff;i++){
                binary="0"+binary;
            }
        }
        return binary;
    }

}
