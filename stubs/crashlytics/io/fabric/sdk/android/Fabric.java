// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the crash reporting kits.
// Here it starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private Fabric() {
    }

    /**
     * Takes the kits and does nothing with them.
     */
    public static void with(Context context, Crashlytics... kits) {
    }
}
