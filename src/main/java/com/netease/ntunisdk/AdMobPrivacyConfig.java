package com.netease.ntunisdk;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setConfig: the call's tagForChildDirectedTreatment (int -1/0/1), tagForUnderAgeOfConsent (int -1/0/1) and
 * maxAdContentRating ("G", "PG", "T", "MA") go into the ads SDK's request configuration; settings absent from
 * the call keep their current values.
 */
public class AdMobPrivacyConfig {
    public static void setConfig(SdkAdMob sdk, JSONObject in, Context context) {
        RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();
        if (in.has("tagForChildDirectedTreatment")) {
            builder.setTagForChildDirectedTreatment(in.optInt("tagForChildDirectedTreatment"));
        }
        if (in.has("tagForUnderAgeOfConsent")) {
            builder.setTagForUnderAgeOfConsent(in.optInt("tagForUnderAgeOfConsent"));
        }
        if (in.has("maxAdContentRating")) {
            builder.setMaxAdContentRating(in.optString("maxAdContentRating"));
        }
        MobileAds.setRequestConfiguration(builder.build());
        try {
            in.put("respCode", 0);
            in.put("respMsg", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sdk.extendFuncCall(in.toString());
    }
}
