/*
 * Holds ad requests back until the ads SDK has finished initializing, then replays them in arrival
 * order. checkSDK passes a request straight on once initialization is done; otherwise it queues
 * the request and starts initialization. The initialization callback sets the flag, signals
 * completion once, and then delivers and clears the queue. The starting and initialized flags make
 * sure MobileAds.initialize is called at most once per checker.
 */
package com.netease.ntunisdk;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AdMobSDKChecker {
    private static final String TAG = "AdMobSDKChecker";

    public interface IAfterAdMobSDKChecking {
        void onInitializationComplete();

        void onAfterChecking(JSONObject jsonObject);
    }

    private final IAfterAdMobSDKChecking listener;
    /**
     * Requests that arrived before initialization finished, kept in arrival order.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * Set when MobileAds.initialize has been called; it is never reset.
     */
    private boolean starting;
    private boolean initialized;

    public AdMobSDKChecker(IAfterAdMobSDKChecking listener) {
        this.listener = listener;
    }

    public void initSDK(Context context) {
        // Once initialization is done, later initSDK calls report completion at once and start
        // nothing.
        if (initialized) {
            listener.onInitializationComplete();
            return;
        }
        // While initialization is running, a second call returns without a callback of its own;
        // the single completion callback serves it.
        if (starting) {
            return;
        }
        starting = true;
        UniSdkUtils.i(TAG, "initSDK");
        MobileAds.initialize(context, status -> {
            initialized = true;
            listener.onInitializationComplete();
            // Queued requests are delivered only after onInitializationComplete, so the listener
            // sees completion first.
            for (JSONObject jsonObject : pending) {
                listener.onAfterChecking(jsonObject);
            }
            pending.clear();
        });
    }

    public void checkSDK(Context context, JSONObject jsonObject) {
        if (initialized) {
            listener.onAfterChecking(jsonObject);
        } else {
            pending.add(jsonObject);
            initSDK(context);
        }
    }
}
