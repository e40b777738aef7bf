/*
 * Builds the heart-rate mode command with the mode in byte 1, and reads the rate from byte 1 of a
 * reply as an unsigned value from 0 to 255.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class GetHeartRate {

    public static byte[] setHeartRateModeValue(int mode) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_SET_HEARTRATE_MODE);
        value[1] = (byte)(mode);
        return value;
    }

    public static int parseHeartRate(byte[] value) {
        int[] values = bytesToPositiveInts(value);
        return values[1];
    }

}
