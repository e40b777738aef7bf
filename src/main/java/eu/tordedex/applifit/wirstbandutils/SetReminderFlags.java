/*
 * Builds the sedentary and lost reminder commands, each a 20-byte array with the command code in
 * byte 0 and the given flag in byte 1, all other bytes zero.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class SetReminderFlags {

    public static byte[] setSedentaryReminderValue(int set) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_SET_SEDENTARY_FLAG);
        value[1] = (byte)(set);
        return value;
    }

    public static byte[] setLostReminderValue(int set) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_SET_LOST_FLAG);
        value[1] = (byte)(set);
        return value;
    }

}
