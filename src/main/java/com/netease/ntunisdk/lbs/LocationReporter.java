/*
 * Only logs a location report; it sends nothing anywhere. The field labelled "log" carries the
 * longitude.
 */
package com.netease.ntunisdk.lbs;

import com.netease.ntunisdk.base.UniSdkUtils;

public class LocationReporter {
    private static final String TAG = "UniSDK LocationReporter";

    public static void reportLocation(String source, String methodId, double longitude, double latitude, boolean valid) {
        UniSdkUtils.i(TAG, "reportLocation: source=" + source + ", methodId=" + methodId
                + ", log=" + longitude + ", lat=" + latitude + ", valid=" + valid);
    }
}
