/*
 * Holds package-private constants for the internal package: request timeout and retry count, the
 * platform name, relative API paths, the default protocol and host, and default values for session
 * length and for the log, location-log, push and geofencing switches.
 */
package com.dorbevex.android.internal;

/*package*/class DorbeVexSettings {

    /**
     * In milliseconds.
     */
    static final int REQUEST_TIMEOUT = 25000;
    static final int REQUEST_RETRY_VALUE = 10;
    static final String DORBEVEX_SDK_PLATFORM = "Android";

    /**
     * Each path starts with a slash, so it is meant to be appended to a base address rather than
     * used on its own.
     */
    static final String SEND_ATTRIBUTE_PROD = "/api/attribute_values";
    static final String CAMPAIGNS_PROD = "/api/campaigns";
    static final String SEND_LOGS_PROD = "/api/logs";
    static final String NOTIFICATION_PROD = "/api/notification";
    static final String SERVICE_ID_PROD = "/api/sessionId";
    static final String SERVICE_DOMAIN_PROD = "/api/deployment";

    static final String DEFAULT_PROTOCOL = "https";
    static final String DEFAULT_HOST = ".analytics-vendor.example";
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * In seconds: two minutes.
     */
    static final int DEFAULT_SESSION_DURATION = 2 * 60;
    /**
     * By default, log collection and push are on, while location log collection and geofencing are
     * off.
     */
    static final boolean DEFAULT_COLLECT_LOGS_AUTHORIZATION = true;
    static final boolean DEFAULT_COLLECT_LOCATION_LOGS_AUTHORIZATION = false;
    static final boolean DEFAULT_PUSH_AUTHORIZATION = true;
    static final boolean DEFAULT_USE_GEOFENCING = false;


}
