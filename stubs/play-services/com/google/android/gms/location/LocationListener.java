// Stand-in for the Google Play services client (which needs the Play services app on the device):
// receives the locations that FusedLocationProviderApi forwards from the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
