// Stand-in for Fabric's SDK entry point: does nothing, since the Fabric crash-report service is not available.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
