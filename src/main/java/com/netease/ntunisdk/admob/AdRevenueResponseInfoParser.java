/*
 * Turns an ad's paid value and its response info into small JSON objects, the revenueInfo and
 * responseInfo that AdMobTest finds in the impression pingback. A null input or a JSONException
 * gives null rather than an exception.
 */
package com.netease.ntunisdk.admob;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRevenueResponseInfoParser {
    public static JSONObject parseRevenue(AdValue value) {
        // Callers must allow for null here, since a missing value is not turned into an empty
        // object.
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject().put("valueMicros", value.getValueMicros())
                    .put("currencyCode", value.getCurrencyCode()).put("precisionType", value.getPrecisionType());
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject parseResponseInfo(ResponseInfo info) {
        if (info == null) {
            return null;
        }
        try {
            return new JSONObject().put("responseId", info.getResponseId())
                    .put("mediationAdapterClassName", info.getMediationAdapterClassName());
        } catch (JSONException e) {
            return null;
        }
    }
}
