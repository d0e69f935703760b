// Stand-in for the channel framework's ad module (not served here): routes loadAd/showAd to one AdUnit per ad unit id,
// builds the ad replies and confirms a finished ad from its unit's show and finish times.
package com.netease.ntunisdk.adv2;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvUtil {
    private static final String TAG = "AdvUtil";
    public static final List<String> TYPE_ALL = Arrays.asList("interstitial", "rewardedVideo", "rewardedInterstitial");
    private static final Map<String, AdUnit> units = new HashMap<>();

    public static void init(Context context) {
        units.clear();
    }

    public static void process(String json, SdkBase sdk, List<String> types, NewAdListener listener) {
        try {
            JSONObject call = new JSONObject(json);
            String methodId = call.optString("methodId");
            String adUnitId = call.optString("adUnitId");
            String type = call.optString("type");
            if (!types.contains(type)) {
                return;
            }
            AdUnit unit = units.get(adUnitId);
            if (unit == null) {
                AdCommonInterface adv = listener.newAdv(adUnitId, type);
                if (adv == null) {
                    return;
                }
                unit = new AdUnit(type, adv);
                units.put(adUnitId, unit);
            }
            if ("loadAd".equals(methodId)) {
                unit.adv.load(unit);
            } else if ("showAd".equals(methodId)) {
                unit.adv.show(unit);
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, sdk.getChannel() + " process: " + e);
        }
    }

    public static void onAdCallback(SdkBase sdk, String methodId, String adUnitId, AdUnit unit, int code, String msg, Object... kvs) {
        try {
            JSONObject reply = new JSONObject().put("methodId", methodId).put("adUnitId", adUnitId)
                    .put("type", unit.type).put("errorCode", code).put("errorMsg", msg);
            for (int i = 0; i + 1 < kvs.length; i += 2) {
                reply.put((String) kvs[i], kvs[i + 1]);
            }
            sdk.extendFuncCall(reply.toString());
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "onAdCallback: " + e);
        }
    }

    public static void confirmAdv(String channel, String adUnitId, AdUnit unit, AdvGas.AdvGasCallback callback, boolean needShowTime) {
        boolean ok = unit.finishTime > 0 && unit.finishTime >= unit.showTime && (unit.showTime > 0 || !needShowTime);
        callback.onResult(ok ? AdvGas.AdvGasCallbackResult.SUCCESS : AdvGas.AdvGasCallbackResult.FAIL,
                channel + "/" + adUnitId + (ok ? " confirmed" : " not finished"));
    }
}
