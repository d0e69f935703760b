// Stand-in for the Google Mobile Ads SDK, not served here: the part its full-screen formats share. A load answers on
// the main thread (an ad for a well-formed ad unit id, else a LoadAdError) and logs what it received; show plays
// showed, impression, paid event, reward (rewarded formats), dismissed on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.UUID;
import java.util.function.Supplier;

public abstract class FullScreenAd {
    private final ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString(), AdMobAdapter.class.getName());
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    protected static <T> void load(String adUnitId, AdRequest request, AdLoadCallback<T> callback, Supplier<T> ad) {
        RequestConfiguration c = MobileAds.getRequestConfiguration();
        Log.i("GMA", "load " + adUnitId + " extras=" + request.getNetworkExtrasBundle(AdMobAdapter.class)
                + " testDeviceIds=" + c.getTestDeviceIds() + " childDirected=" + c.getTagForChildDirectedTreatment()
                + " underAge=" + c.getTagForUnderAgeOfConsent() + " maxRating=" + c.getMaxAdContentRating());
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any id shaped like ca-app-pub-digits/digits loads here with no network call; the
            // real SDK fetches an ad from its servers.
            if (adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+")) {
                callback.onAdLoaded(ad.get());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit ID: " + adUnitId));
            }
        });
    }

    protected void play(OnUserEarnedRewardListener rewardListener) {
        // All callbacks fire in one main-thread task right after show; the real SDK reports them
        // as the ad is seen and closed.
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback c = fullScreenContentCallback;
            if (c != null) {
                c.onAdShowedFullScreenContent();
                c.onAdImpression();
            }
            if (onPaidEventListener != null) {
                // The revenue is fixed here; the real SDK reports the impression's own value.
                onPaidEventListener.onPaidEvent(new AdValue(1, "USD", 1000));
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() {
                        return 1;
                    }

                    public String getType() {
                        return "reward";
                    }
                });
            }
            if (c != null) {
                c.onAdDismissedFullScreenContent();
            }
        });
    }
}
