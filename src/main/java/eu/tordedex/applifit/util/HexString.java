package eu.tordedex.applifit.util;

import eu.tordedex.applifit.wirstbandutils.CommonUtils;

public class HexString {

    /**
     * The same uppercase hex string as CommonUtils.bytesToHexString: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        return CommonUtils.bytesToHexString(bytes);
    }
}
