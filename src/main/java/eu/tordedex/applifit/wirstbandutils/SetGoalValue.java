/*
 * Builds the step-goal command, splitting the goal into a high byte and a low byte.
 */
package eu.tordedex.applifit.wirstbandutils;

import static eu.tordedex.applifit.wirstbandutils.CommonUtils.*;

public class SetGoalValue {

    public static byte[] setGoalValue(int step) {
        byte[] value = new byte[COMMAND_HANDLE_LENGTH];
        String binaryStr = Integer.toBinaryString(step);
        int diff = 16 - binaryStr.length();
        if(diff>0){
            for(int i=0;i<diff;i++){
                binaryStr="0"+binaryStr;
            }
        }
        // After padding to 16 binary digits, 10000 gives 00100111 and 00010000, that is bytes 0x27
        // and 0x10; goals up to 65535 fit.
        String high_str = binaryStr.substring(0, 8);
        String low_str = binaryStr.substring(8, 16);
        value[0] = (byte)(COMMAND_SET_GOAL);
        value[1] = (byte)1;
        value[2] = (byte)Integer.parseInt(high_str, 2);
        value[3] = (byte)Integer.parseInt(low_str, 2);
        return value;
    }
}
