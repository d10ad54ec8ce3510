// Stand-in for Google Play services' com.google.android.gms.common.api.Api (Play services is not
// present here): an API added to a GoogleApiClient, which keeps none of them.
package com.google.android.gms.common.api;

public final class Api {
}
