// Stand-in for the channel framework (not served here): the base of every channel plug-in.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class SdkBase {
    protected Context myCtx;
    private final Map<String, Boolean> features = new HashMap<>();
    private final Map<String, String> configVals = new HashMap<>();

    public SdkBase(Context context) {
        myCtx = context;
    }

    public void setFeature(String name, boolean on) {
        features.put(name, on);
    }

    public String getPropStr(String key) {
        return getPropStr(key, "");
    }

    public String getPropStr(String key, String def) {
        String val = configVals.get(key);
        return val != null ? val : SdkMgr.getInst().getPropStr(key, def);
    }

    public void extendFuncCall(String json) {
        SdkMgr.getInst().onExtendFuncCall(json);
    }

    protected void doSepcialConfigVal(JSONObject product) {
    }

    protected void doConfigVal(JSONObject product, String key) {
        if (product.has(key)) {
            configVals.put(key, product.optString(key));
        }
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract void upLoadUserInfo();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public abstract void extendFunc(String json);

    public void sdkOnStop() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setFloatBtnVisible(boolean isShow) {
    }

    public void exit() {
    }
}
