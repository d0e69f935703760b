// Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAd, not served here.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedInterstitialAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        load(adUnitId, request, callback, RewardedInterstitialAd::new);
    }

    public Bundle getAdMetadata() {
        return new Bundle();
    }

    /**
     * The activity is ignored here, while the SDK presents the ad over it.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        play(listener);
    }
}
