/*
 * Builds the alarm command with hour, minute and number in bytes 1 to 3, and separately formats a
 * day-repeat pattern as a binary string, which setAlarmValue does not use.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class SetAlarm {

    public static byte[] setAlarmValue(int hour, int minute, int number) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_SET_ALARM);
        value[1] = (byte)(hour);
        value[2] = (byte)(minute);
        value[3] = (byte)(number);
        return value;
    }

    public static String setRepeatDateBinary(int monday, int tuesday, int wednessday, int thurday,
                                             int friday, int saturday, int sunday) {
        StringBuffer bf = new StringBuffer();
        bf.append("0");
        // After a leading 0 the days run Sunday down to Monday. A day passed as 0 is written as 1
        // and any other value as 0, so monday = 1 with the rest 0 gives 01111110.
        if (sunday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        if (saturday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        if (friday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        if (thurday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        if (wednessday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        if (tuesday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        if (monday == 0) {
            bf.append(1);
        }else {
            bf.append(0);
        }
        return bf.toString();
    }
}
