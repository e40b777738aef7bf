/*
 * Builds the two activity request commands and reads their replies. A count reply carries its
 * number in byte 2, and getActivityValue asks for one record by count and number. parseActivity
 * decodes a record with a date and hour followed by six two-byte values, one per hour, and only
 * prints them.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class GetActivityData {

    public static byte[] getActivityCount() {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_GET_ACTIVITY_COUNT);
        return value;
    }

    public static int parseActivityCount(byte[] value) {
        int[] positiveValue = bytesToPositiveInts(value);
        return positiveValue[2];
    }

    public static byte[] getActivityValue(int count, int number) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_GET_ACTIVITY_VALUE);
        value[1] = (byte)(count);
        value[2] = (byte)(number);
        return value;
    }

    public static void parseActivity(byte[] value) {
        int[] positiveValue = bytesToPositiveInts(value);

        // If positiveValue[1] or positiveValue[2] is 255, the data is treated as empty
        if (positiveValue[1] != 255 && positiveValue[2] != 255) {
            // The date and hour are in bytes 1 to 5
            int year = positiveValue[1]*100 + positiveValue[2];
            int month = positiveValue[3];
            int day = positiveValue[4];
            int hour = positiveValue[5];

            // We loop 6 times: once per remaining couple of value
            for (int i = 0; i < 6; i++) {
                // Pair i sits at bytes 6+2i and 7+2i, high byte first; joining the two eight-digit
                // binary strings equals (high << 8) | low, e.g. 0x01 and 0x2C give 300.
                String concatenedValue = byteToBinaryString(positiveValue[6 + (i*2)]) + byteToBinaryString(positiveValue[7 + (i*2)]);
                int minuteValue = Integer.parseInt(concatenedValue, 2);
                System.out.println("**************");
                System.out.println("YEAR : " + year);
                System.out.println("MONTH : " + month);
                System.out.println("DAY : " + day);
                System.out.println("HOUR : " + (hour+i));
                // Below 0xFF00 the value is printed as steps; above it the excess is printed as
                // sleep, e.g. 0xFF10 prints 16; exactly 0xFF00 counts as empty.
                if(minuteValue < STEP_SLEEP_BOUNDARY){
                    System.out.println("STEP : " + minuteValue);
                } else if(minuteValue > STEP_SLEEP_BOUNDARY){
                    System.out.println("SLEEP : " + (minuteValue - STEP_SLEEP_BOUNDARY));
                } else {
                    System.out.println("VALUE EMPTY");
                }
            }
        }
    }

}
