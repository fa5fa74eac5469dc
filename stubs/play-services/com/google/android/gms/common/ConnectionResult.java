// Stand-in for the Google Play services client (which needs the Play services app on the device):
// the stand-in client never fails to connect, so this result type carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
