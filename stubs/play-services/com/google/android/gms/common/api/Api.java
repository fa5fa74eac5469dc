// Stand-in for the Google Play services client (which needs the Play services app on the device):
// only a marker passed to GoogleApiClient.Builder.addApi; the stand-in client ignores it.
package com.google.android.gms.common.api;

public class Api {
}
