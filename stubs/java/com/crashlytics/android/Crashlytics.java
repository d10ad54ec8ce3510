// Stand-in for the Crashlytics kit: crash reports cannot be sent from here and the library is not
// served.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
