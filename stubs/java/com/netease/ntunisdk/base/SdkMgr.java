// Stand-in for the channel framework's host (not served here): properties, the registered channels,
// the game's calls and replies, config values and the permission kit.
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SdkMgr {
    private static final String TAG = "UniSDK";
    private static final SdkMgr inst = new SdkMgr();

    public interface ExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    private final Map<String, String> props = new ConcurrentHashMap<>();
    private final Map<String, SdkBase> channels = new ConcurrentHashMap<>();
    private final Map<Integer, String> permissionRequests = new ConcurrentHashMap<>();
    private ExtendFuncListener listener;

    public static SdkMgr getInst() {
        return inst;
    }

    public String getPropStr(String key) {
        return getPropStr(key, "");
    }

    public String getPropStr(String key, String def) {
        String val = props.get(key);
        return val != null ? val : def;
    }

    public int getPropInt(String key, int def) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public String getUdid() {
        SdkBase any = channels.values().stream().findFirst().orElse(null);
        return any == null ? "" : Settings.Secure.getString(any.myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void regSdk(final SdkBase sdk) {
        channels.put(sdk.getChannel(), sdk);
        sdk.init(code -> UniSdkUtils.i(TAG, sdk.getChannel() + " finishInit: " + code));
    }

    public void setConfig(JSONObject product) {
        for (SdkBase sdk : channels.values()) {
            sdk.doSepcialConfigVal(product);
        }
    }

    public void setExtendFuncListener(ExtendFuncListener l) {
        listener = l;
    }

    public void ntExtendFunc(String json) {
        try {
            SdkBase sdk = channels.get(new JSONObject(json).optString("channel"));
            if (sdk != null) {
                sdk.extendFunc(json);
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "ntExtendFunc: " + e.getMessage());
        }
    }

    void onExtendFuncCall(String json) {
        UniSdkUtils.i(TAG, "extendFuncCall: " + json);
        if (listener != null) {
            listener.onExtendFuncCall(json);
        }
    }

    public void requestPermission(Activity activity, JSONObject req) {
        int requestCode = req.optInt("requestCode");
        JSONArray list = req.optJSONArray("permissions");
        String[] permissions = new String[list == null ? 0 : list.length()];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = list.optString(i);
        }
        UniSdkUtils.i(TAG, "requestPermission: " + req);
        permissionRequests.put(requestCode, req.optString("channel"));
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String channel = permissionRequests.remove(requestCode);
        SdkBase sdk = channel == null ? null : channels.get(channel);
        if (sdk != null) {
            try {
                sdk.extendFunc(new JSONObject().put("channel", channel)
                        .put("methodId", "requestPermission").put("requestCode", requestCode).toString());
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "onRequestPermissionsResult: " + e.getMessage());
            }
        }
    }
}
