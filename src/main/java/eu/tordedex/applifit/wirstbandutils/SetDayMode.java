/*
 * Builds the day-mode command: code in byte 0, mode in byte 1, home in byte 2, the rest zero; each
 * int keeps only its low eight bits.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class SetDayMode {

    public static byte[] setDayModeValue(int mode, int home) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_SET_DAY_MODE);
        value[1] = (byte)(mode);
        value[2] = (byte)(home);
        return value;
    }

}
