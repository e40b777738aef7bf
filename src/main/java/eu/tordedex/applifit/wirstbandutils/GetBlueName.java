/*
 * Builds the COMMAND_GET_ZOON request and turns the reply into text.
 */
package eu.tordedex.applifit.wirstbandutils;

import java.util.Locale;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class GetBlueName {

    public static byte[] getBlueNameValue() {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        value[0] = (byte)(COMMAND_GET_ZOON);
        return value;
    }

    public static String parseBlueName(byte[] value) {
        int[] values = bytesToPositiveInts(value);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=2; i < 6; i++){
            // Bytes 2 to 5 each become two uppercase hex digits, zero-padded, e.g. 0x0A gives 0A,
            // so the result is always eight characters.
            String hexString = Integer.toHexString(values[i]);
            if(hexString.length()==1) hexString = "0" + hexString;
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString().toUpperCase(Locale.ENGLISH);
    }
}
