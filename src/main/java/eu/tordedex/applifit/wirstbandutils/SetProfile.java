/*
 * Builds the profile command with sex, age and height in bytes 1 to 3; values above 255 keep only
 * their low eight bits, e.g. height 300 sends 44.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class SetProfile {

    public static byte[] setProfileValue(int sex, int age, int height) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_SET_PROFILE);
        value[1] = (byte)(sex);
        value[2] = (byte)(age);
        value[3] = (byte)(height);
        return value;
    }

}
