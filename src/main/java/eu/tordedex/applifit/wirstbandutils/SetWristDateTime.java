/*
 * Encodes a Calendar's date and time into the set-date command, one field per byte from byte 1 to
 * byte 7.
 */
package eu.tordedex.applifit.wirstbandutils;

import java.util.Calendar;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class SetWristDateTime {

    public static byte[] setDateTimeValue(Calendar calendar) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // Because January is zero
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        value[0] = (byte)(COMMAND_SET_DATE);
        // The year does not fit one byte, so it is sent as year / 100 and year % 100;
        // GetActivityData.parseActivity rebuilds it as first * 100 + second.
        value[1] = (byte)(year / 100);
        value[2] = (byte)(year % 100);
        value[3] = (byte)(month);
        value[4] = (byte)(day);
        value[5] = (byte)(hour);
        value[6] = (byte)(minute);
        value[7] = (byte)(second);

        return value;
    }
}
