// Stand-in for the Google Play services client (which needs the Play services app on the device):
// a geofence is only a record of what was asked for; nothing monitors it.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {

        private String requestId;

        private double latitude;

        private double longitude;

        private float radius;

        private int transitionTypes;

        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        /**
         * Unlike the Play services builder, which throws IllegalArgumentException when the request
         * id, the region or the transition types are unset, this builds with whatever was set.
         */
        public Geofence build() {
            final String text = "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                    + " transitions=" + transitionTypes + " expires=" + expirationDuration + "]";
            final String id = requestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
