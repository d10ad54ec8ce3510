// Stand-in for Fabric: the analytics services cannot be reached from here and the library is not
// served, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * This stub returns nothing, whereas the library's with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
    }
}
