// Stand-in for the Fabric kit base type (Crashlytics, Answers): the library is not served.
package io.fabric.sdk.android;

/**
 * Unlike the library's Kit, this stub declares no abstract members such as getVersion or
 * getIdentifier.
 */
public abstract class Kit {
}
