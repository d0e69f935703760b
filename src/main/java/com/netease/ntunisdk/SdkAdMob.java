/*
 * Connects the AdMob ads library to the SdkBase plugin model, where every request and every result
 * travels as a JSON string: extendFunc parses requests and answers go back through extendFuncCall.
 * Consent (UMP) calls go straight to GoogleMobileAdsConsentManager. loadAd and showAd requests
 * first pass to adMobSDKChecker, which holds this instance as its IAfterAdMobSDKChecking; the
 * onAfterChecking override then applies test devices, the npa flag and Facebook data options
 * before handing the request to AdvUtil.process. AdvUtil gets this class as NewAdListener, and
 * newAdv builds one wrapper per ad format; each wrapper keeps its loaded ad and reports library
 * events through onAdMobAdCallback. The npa field is shared state, so the latest onAfterChecking
 * decides what the next load sends, and the consent manager exists only after init.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.netease.ntunisdk.adapter.UniAdmobAdapter;
import com.netease.ntunisdk.admob.AdRevenueResponseInfoParser;
import com.netease.ntunisdk.adv2.AdCommonInterface;
import com.netease.ntunisdk.adv2.AdUnit;
import com.netease.ntunisdk.adv2.AdvGas;
import com.netease.ntunisdk.adv2.AdvUtil;
import com.netease.ntunisdk.adv2.NewAdListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAdMob extends SdkBase implements NewAdListener, AdMobSDKChecker.IAfterAdMobSDKChecking {
    private static final String CHANNEL = "admob";
    /**
     * Built with this instance so the checker can report back through the IAfterAdMobSDKChecking
     * methods, onInitializationComplete and onAfterChecking; field initialisers run after
     * super(context), so the SdkBase part already exists when it is created.
     */
    private final AdMobSDKChecker adMobSDKChecker = new AdMobSDKChecker(this);
    /**
     * Fixed string reported by getSDKVersion and, with a suffix, by getUniSDKVersion; it is not
     * read from the linked ads library.
     */
    private static final String VER = "22.2.0";
    private static final String TAG = "SdkAdMob";
    /**
     * Reset to false at the start of every onAfterChecking and read later by each wrapper's load,
     * so a request that omits npa turns non-personalized ads back off.
     */
    private boolean npa; // Non-personalized Ad
    /**
     * Assigned only in init; every UMP handler dereferences it, and a NullPointerException from
     * calling them earlier is caught and printed by the surrounding catch blocks.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    public SdkAdMob(Context context) {
        super(context);
        // Both feature flags are set in the constructor, so they are already in place before init
        // or any extendFunc call.
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    protected String getUniSDKVersion() {
        // Example: VER 22.2.0 gives 22.2.0(2).
        return getSDKVersion() + "(2)";
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        // Created here and nowhere else, so the UMP methods below can only succeed after init.
        this.googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(this.myCtx);
        AdvUtil.init(this.myCtx);

        // Only the presence of APPID is checked in this method; the value is logged but not passed
        // to the ads library here.
        String appId = this.getPropStr("APPID");
        UniSdkUtils.i(TAG, "admob appid=" + appId);

        if (listener != null) {
            // Example: a missing or empty APPID yields code 1 (failure), and any non-empty value
            // yields 0; the listener is told at once, without waiting for the ads library to
            // start.
            int code = TextUtils.isEmpty(appId) ? 1 : 0; // code=1时表示失败
            listener.finishInit(code);
        }
    }

    /**
     * Login, logout, manager, user-info and order hooks are no-ops here, and getLoginUid and
     * getLoginSession return null, so callers get no account data from this channel.
     */
    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    /**
     * Three-state cache of the last LDU setting sent to Facebook: null means it has never been
     * applied, so the first loadAd always attempts the reflective call.
     */
    private Boolean enableLDU;

    /**
     * 设置 Facebook 广告联盟的数据处理参数
     */
    private void setFacebookDataProcessingOptions() {
        // ENABLE_LDU defaults to 1, so LDU is on unless the property holds some other integer, for
        // example 0.
        boolean enable = SdkMgr.getInst().getPropInt("ENABLE_LDU", 1) == 1;
        UniSdkUtils.d(TAG, "setFacebookDataProcessingOptions -> enable: " + enable + "  , enableLDU: " + enableLDU);

        // Skips the reflective call when the setting has not changed since the last loadAd.
        if (enableLDU != null && enableLDU == enable) {
            return;
        }

        // The cache is updated before the call, so if the reflection below fails, for example
        // because the Facebook classes are absent, the same setting is not tried again until
        // ENABLE_LDU changes.
        enableLDU = enable;

        try {
            // Looked up by name, so this class runs without the Facebook ads library on the
            // classpath; a missing class lands in the catch and is ignored.
            Class<?> adSettings = Class.forName("com.facebook.ads.AdSettings");
            if (enableLDU) {
                // Static three-parameter overload, called with a null receiver, the single option
                // LDU and both int arguments set to 0.
                Method method = adSettings.getDeclaredMethod("setDataProcessingOptions", new Class[]{String[].class, int.class, int.class});
                method.invoke(null, new String[]{"LDU"}, 0, 0);
                UniSdkUtils.d(TAG, "setFacebookDataProcessingOptions -> enable LDU");
            } else {
                Method method = adSettings.getDeclaredMethod("setDataProcessingOptions", new Class[]{String[].class});
                // The cast passes the empty String[] as one argument; without it invoke would take
                // the array as its whole argument list, see zero arguments and throw for the
                // one-parameter method.
                method.invoke(null, (Object)new String[0]);
                UniSdkUtils.d(TAG, "setFacebookDataProcessingOptions -> disable LDU");
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Entry point for JSON commands; the route depends on methodId and, for most branches, on
     * channel, and any exception, including malformed JSON, is printed with no reply sent.
     */
    @Override
    public void extendFunc(String arg) {
        UniSdkUtils.i(TAG, "extendFunc: " + arg);

        try {
            JSONObject jsonObject = new JSONObject(arg);

            String methodId = jsonObject.optString("methodId");
            String type = jsonObject.optString("type");
            String adChannel = jsonObject.optString("channel");// 广告渠道

            // The first three branches require channel to equal admob ignoring case; other
            // requests fall through to the loadAd/showAd branch or are ignored.
            if (getChannel().equalsIgnoreCase(adChannel)
                    && "initSDK".equals(methodId)) {
                // 初始化 sdk
                adMobSDKChecker.initSDK(myCtx);
            } else if (getChannel().equalsIgnoreCase(adChannel)
                    && "setConfig".equals(methodId)) {
                // Passes this instance and the whole request to AdMobPrivacyConfig; no reply is
                // sent from this method.
                AdMobPrivacyConfig.setConfig(this, jsonObject, myCtx);
            } else if (getChannel().equalsIgnoreCase(adChannel)
                    && GoogleMobileAdsConsentManager.MethodIds.contains(methodId)) {
                // Any methodId listed in GoogleMobileAdsConsentManager.MethodIds is dispatched by
                // name in handleUMPMethod.
                handleUMPMethod(jsonObject);
            } else if ("loadAd".equals(methodId) || "showAd".equals(methodId)) {
                // Ad types outside AdvUtil.TYPE_ALL are dropped here, before the channel check, so
                // not even an error is logged for them.
                if (!AdvUtil.TYPE_ALL.contains(type)) {
                    return;
                }

                // Unlike the branches above, loadAd and showAd reach this point for any channel
                // and are rejected here with a log line but no callback.
                if (TextUtils.isEmpty(adChannel) || !getChannel().equalsIgnoreCase(adChannel)) {
                    UniSdkUtils.e(TAG, "invalid ad channel");
                    return;
                }

                // Nothing loads or shows here; in this class that work happens only in
                // onAfterChecking, which the checker can reach because it was built with this
                // instance.
                adMobSDKChecker.checkSDK(myCtx, jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理Google UMP
     *
     * @param in in
     */
    private void handleUMPMethod(JSONObject in) {
        try {
            String methodId = in.optString("methodId");
            // optString gives an empty string, not null, for a missing methodId, so the switch
            // cannot throw on it; unknown ids match no case and produce no reply.
            switch (methodId) {
                case "requestConsentInfoUpdate":
                    requestConsentInfoUpdate(in);
                    break;
                case "loadAndPresentIfRequired":
                    loadAndPresentIfRequired(in);
                    break;
                case "canRequestAds":
                    canRequestAds(in);
                    break;
                case "presentPrivacyOptionsForm":
                    presentPrivacyOptionsForm(in);
                    break;
                case "privacyOptionsRequirementStatus":
                    privacyOptionsRequirementStatus(in);
                    break;
                case "getIABTCFValue":
                    getIABTCFValue(in);
                    break;
                case "resetUMP":
                    resetUMP(in);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求UMP
     *
     * @param out out
     */
    private void requestConsentInfoUpdate(JSONObject out) {
        try {
            // A missing tagForUnderAgeOfConsent reads as false and a missing geography as an empty
            // string.
            boolean tagForUnderAgeOfConsent = out.optBoolean("tagForUnderAgeOfConsent");
            String geography = out.optString("geography");
            // Only the string 1 turns this on; a JSON boolean true is read by optString as the
            // text true and so counts as off.
            boolean needLoadAndPresent = "1".equals(out.optString("needLoadAndPresent"));
            // Stays null when the key is absent, not an array, or empty, so the manager receives
            // null rather than a zero-length array.
            String[] testDeviceIds = null;
            if (out.has("testDeviceIds")) {
                JSONArray testDeviceIdsArray = out.optJSONArray("testDeviceIds");
                if (testDeviceIdsArray != null && testDeviceIdsArray.length() > 0) {
                    testDeviceIds = new String[testDeviceIdsArray.length()];
                    for (int i = 0; i != testDeviceIdsArray.length(); i++) {
                        testDeviceIds[i] = testDeviceIdsArray.optString(i);
                    }
                }
            }
            // The request object itself becomes the reply: result fields are added to it and it is
            // sent back whole, so the caller's methodId and channel are echoed. A non-Activity
            // context fails this cast and is caught below.
            this.googleMobileAdsConsentManager.gatherConsent((Activity)this.myCtx, tagForUnderAgeOfConsent, geography, needLoadAndPresent, testDeviceIds, (error) -> {
                if (error != null) {
                    try {
                        // 10000 marks failure, and the consent error's code and message are copied
                        // next to it.
                        out.put("respCode", 10000);
                        out.put("respMsg", "fail");
                        out.put("errorCode", error.getErrorCode());
                        out.put("errorMsg", error.getMessage());
                        UniSdkUtils.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                        this.extendFuncCall(out.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        out.put("respCode", 0);
                        out.put("respMsg", "success");
                        // canRequestAds and privacyOptionsRequirementStatus are added only when
                        // needLoadAndPresent was 1; otherwise a success reply carries just
                        // respCode and respMsg.
                        if (needLoadAndPresent) {
                            out.put("canRequestAds", this.googleMobileAdsConsentManager.canRequestAds());
                            out.put("privacyOptionsRequirementStatus", this.googleMobileAdsConsentManager.isPrivacyOptionsRequired());
                        }
                        this.extendFuncCall(out.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载同意表单并在需要时展示
     *
     * @param out out
     */
    private void loadAndPresentIfRequired(JSONObject out) {
        // There is no local try block: a cast failure or a null manager goes up to
        // handleUMPMethod, which prints it, and no reply is sent.
        this.googleMobileAdsConsentManager.loadAndShowConsentFormIfRequired((Activity) this.myCtx, (error) -> {
            if (error != null) {
                try {
                    out.put("respCode", 10000);
                    out.put("respMsg", "fail");
                    out.put("errorCode", error.getErrorCode());
                    out.put("errorMsg", error.getMessage());
                    UniSdkUtils.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                    this.extendFuncCall(out.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    out.put("respCode", 0);
                    out.put("respMsg", "success");
                    // Unlike requestConsentInfoUpdate, a success here always reports both consent
                    // flags.
                    out.put("canRequestAds", this.googleMobileAdsConsentManager.canRequestAds());
                    out.put("privacyOptionsRequirementStatus", this.googleMobileAdsConsentManager.isPrivacyOptionsRequired());
                    this.extendFuncCall(out.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 判断能否展示广告
     *
     * @param out out参数
     */
    private void canRequestAds(JSONObject out) {
        try {
            // Synchronous query: the answer goes back in result within the same call, reusing the
            // request object as the reply.
            out.put("respCode", 0);
            out.put("respMsg", "success");
            out.put("result", this.googleMobileAdsConsentManager.canRequestAds());
            this.extendFuncCall(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 展示GDPR隐私政策更新页面
     *
     * @param out out
     */
    private void presentPrivacyOptionsForm(JSONObject out) {
        try {
            // The reply is sent only when the form callback fires; on success it carries only
            // respCode 0 and respMsg.
            this.googleMobileAdsConsentManager.showPrivacyOptionsForm((Activity) this.myCtx, (error) -> {
                if (error != null) {
                    try {
                        out.put("respCode", 10000);
                        out.put("respMsg", "fail");
                        out.put("errorCode", error.getErrorCode());
                        out.put("errorMsg", error.getMessage());
                        UniSdkUtils.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                        this.extendFuncCall(out.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        out.put("respCode", 0);
                        out.put("respMsg", "success");
                        this.extendFuncCall(out.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取GDPR状态
     *
     * @param out out
     */
    private void privacyOptionsRequirementStatus(JSONObject out) {
        try {
            out.put("respCode", 0);
            out.put("respMsg", "success");
            // Same synchronous pattern as canRequestAds, with the manager's
            // isPrivacyOptionsRequired value in result.
            out.put("result", this.googleMobileAdsConsentManager.isPrivacyOptionsRequired());
            this.extendFuncCall(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取GDPR数据
     * @param out out
     */
    private void getIABTCFValue(JSONObject out) {
        try {
            String key = out.optString("key");
            String value = this.googleMobileAdsConsentManager.getIABTCFValue(key);
            // When the manager returns the key itself, the key is treated as invalid. Example:
            // asking for key K and getting K back yields respCode 2 with an empty result, while
            // any other value yields respCode 0 with that value.
            if (key.equals(value)) {
                out.put("respCode", 2);
                out.put("respMsg", "参数错误（是否必填、类型错误）");
                out.put("result", "");
            } else {
                out.put("respCode", 0);
                out.put("respMsg", "success");
                out.put("result", value);
            }
            this.extendFuncCall(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置UMP
     *
     * @param out out
     */
    private void resetUMP(JSONObject out) {
        try {
            // The reset runs before the reply is built; if it throws, the catch prints the error
            // and no reply is sent.
            this.googleMobileAdsConsentManager.resetUMP();
            out.put("respCode", 0);
            out.put("respMsg", "success");
            this.extendFuncCall(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new reply rather than reusing a request, reporting initSDK with initialized true on
     * the admob channel.
     */
    @Override
    public void onInitializationComplete() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel", getChannel());
            jsonObject.put("methodId", "initSDK");
            jsonObject.put("initialized", true);
            extendFuncCall(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs each loadAd or showAd request after the checker: it applies per-request settings in
     * order and only then passes the request to AdvUtil.process, so those settings are in force
     * when the wrappers load.
     */
    @Override
    public void onAfterChecking(JSONObject jsonObject) {
        try {
            String methodId = jsonObject.optString("methodId");
            UniSdkUtils.d(TAG, "onAfterChecking -> methodId=" + methodId);

            // Facebook data options are refreshed only for loadAd, so showAd never changes them.
            if ("loadAd".equalsIgnoreCase(methodId)) {
                setFacebookDataProcessingOptions();
            }

            String adUnitId = jsonObject.optString("adUnitId");// 广告ID

            // Without an adUnitId the request stops here with only a log line; no failure callback
            // reaches the caller.
            if (TextUtils.isEmpty(adUnitId)) {
                UniSdkUtils.e(TAG, "invalid ad adUnitId");
                return;
            }

            String[] testDeviceIds = null;
            if (jsonObject.has("testDeviceIds")) {
                JSONArray testDeviceIdsArray = jsonObject.optJSONArray("testDeviceIds");
                if (testDeviceIdsArray != null && testDeviceIdsArray.length() > 0) {
                    testDeviceIds = new String[testDeviceIdsArray.length()];
                    for (int i = 0; i != testDeviceIdsArray.length(); i++) {
                        testDeviceIds[i] = testDeviceIdsArray.optString(i);
                    }
                }
            }

            // The global MobileAds request configuration is replaced only when at least one id is
            // given, so an empty or missing list leaves any earlier test devices in place.
            if (testDeviceIds != null && testDeviceIds.length > 0) {
                List<String> testDeviceIdList = Arrays.asList(testDeviceIds);
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIdList).build();
                MobileAds.setRequestConfiguration(configuration);
            }
            // Unlike the global configuration, this static field is always overwritten, with null
            // when no ids were sent.
            UniAdmobAdapter.testDevicesForInterstitial = testDeviceIds;
            // Reset before parsing so each request states npa again.
            this.npa = false;
            Object npaObj = jsonObject.opt("npa");
            // Accepted forms: the string 1 gives true and any other string false; a JSON boolean
            // is used as it is; other types, such as the number 1, leave it false.
            if (npaObj != null) {
                try {
                    if (npaObj instanceof String) {
                        this.npa = "1".equals(npaObj);
                    } else if (npaObj instanceof Boolean) {
                        this.npa = (boolean) npaObj;
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }
            // GdprUtils receives the inverse of npa; for example, npa 1 passes false.
            GdprUtils.set(this.myCtx, !npa);
            // Hands the request to AdvUtil with this instance as both the SdkBase and the
            // NewAdListener, whose newAdv supplies the per-format wrappers.
            AdvUtil.process(jsonObject.toString(), this, AdvUtil.TYPE_ALL, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps loadAd to onAdFailedToLoad and showAd to onAdFailedToShow, then rewrites the request in
     * place with errorCode -10 and sends it back; any other methodId produces no reply.
     */
    private void callbackNotInit(String methodId, JSONObject jsonObject) {
        String callbackMethodId = null;
        if ("loadAd".equalsIgnoreCase(methodId)) {
            callbackMethodId = "onAdFailedToLoad";
        } else if ("showAd".equalsIgnoreCase(methodId)) {
            callbackMethodId = "onAdFailedToShow";
        }

        if (!TextUtils.isEmpty(callbackMethodId)) {
            try {
                jsonObject.putOpt("methodId", callbackMethodId);
                jsonObject.putOpt("errorCode", -10);
                jsonObject.putOpt("errorMessage", "admob sdk not init");
                extendFuncCall(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AdCommonInterface newAdv(String adUnitId, String adType) {
        // Exact, case-sensitive matches; any other type, including a different letter case, yields
        // null, although onAdMobAdCallback compares types ignoring case.
        if ("interstitial".equals(adType)) {
            return new InterstitialImpl(adUnitId);
        } else if ("rewardedVideo".equals(adType)) {
            return new RewardedAdImpl(adUnitId);
        } else if ("rewardedInterstitial".equals(adType)) {
            return new RewardedInterstitialImpl(adUnitId);
        }
        return null;
    }

    /**
     * Wraps one interstitial unit id; the loaded ad is kept in a field so show can reach it, and
     * the field stays null until a load succeeds.
     */
    private class InterstitialImpl implements AdCommonInterface {
        private InterstitialAd interstitialAd;
        private final String adUnitId;

        InterstitialImpl(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void load(AdUnit adUnit) {
            // npa is read when load runs, so the latest onAfterChecking decides whether this
            // request carries the npa=1 extras bundle.
            AdRequest.Builder builder = new AdRequest.Builder();
            if (npa) {
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            // Copies the same flag into UniAdmobAdapter's static field before the request is sent.
            UniAdmobAdapter.npaInterstitial = npa;
            InterstitialAd.load(myCtx, adUnitId, builder.build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    interstitialAd = ad;
                    UniSdkUtils.i(TAG, "onAdLoaded: " + getAdString(interstitialAd));
                    onAdMobAdCallback("onAdLoaded", adUnit, interstitialAd, adUnitId);

                    // The paid listener is attached after the load is reported and forwards each
                    // revenue event together with this ad's response info.
                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue value) {
                            handlePaidEvent(value, ad.getResponseInfo(), adUnitId, adUnit);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    UniSdkUtils.w(TAG, "onAdFailedToLoad: " + getAdString(interstitialAd));
                    // The failure carries the library's error code and message instead of the -999
                    // default.
                    onAdMobAdCallback("onAdFailedToLoad", adUnit, interstitialAd, adUnitId, adError.getCode(), adError.getMessage());
                }
            });
        }

        @Override
        public boolean show(AdUnit adUnit) {
            // Calling show before a successful load reports onError with code -1 and returns
            // false; getCallbackMethodId leaves onError unchanged.
            if (interstitialAd == null) {
                AdvUtil.onAdCallback(SdkAdMob.this, getCallbackMethodId("onError"), adUnitId, adUnit, -1, "ad not loaded");
                return false;
            } else {
                // The content callback is attached before show is called, so events raised during
                // this display reach it.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        UniSdkUtils.i(TAG, "onAdFailedToShowFullScreenContent: " + adError.getCode() + ", " + adError.getMessage());
                        onAdMobAdCallback("onAdFailedToShowFullScreenContent", adUnit, interstitialAd, adUnitId, adError.getCode(), adError.getMessage());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        UniSdkUtils.i(TAG, "onAdShowedFullScreenContent: " + getAdString(interstitialAd));
                        onAdMobAdCallback("onAdShowedFullScreenContent", adUnit, interstitialAd, adUnitId);
                        // Interstitials are confirmed as soon as the ad opens; the rewarded
                        // formats confirm only when the reward is earned.
                        confirmAdv(getChannel(), adUnitId, adUnit);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        UniSdkUtils.i(TAG, "onAdDismissedFullScreenContent: " + getAdString(interstitialAd));
                        onAdMobAdCallback("onAdDismissedFullScreenContent", adUnit, interstitialAd, adUnitId);
                    }

                    @Override
                    public void onAdImpression() {
                        UniSdkUtils.i(TAG, "onAdImpression: " + getAdString(interstitialAd));
                        onAdMobAdCallback("onAdImpression", adUnit, interstitialAd, adUnitId);
                    }
                });
                // Throws ClassCastException if the context is not an Activity; nothing in show
                // catches it.
                interstitialAd.show((Activity) myCtx);
                return true;
            }
        }
    }

    /**
     * Same lifecycle as the interstitial wrapper, but reward-driven: it records the show time when
     * the ad opens and confirms only when the user earns the reward.
     */
    private class RewardedAdImpl implements AdCommonInterface {
        private RewardedAd rewardedAd;
        private final String adUnitId;

        RewardedAdImpl(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void load(AdUnit adUnit) {
            AdRequest.Builder builder = new AdRequest.Builder();
            if (npa) {
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            // Copies npa into UniAdmobAdapter.npaRewarded; the rewarded-interstitial wrapper
            // writes the same field.
            UniAdmobAdapter.npaRewarded = npa;
            RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    rewardedAd = ad;
                    UniSdkUtils.i(TAG, "onAdLoaded: " + getAdString(rewardedAd));
                    onAdMobAdCallback("onAdLoaded", adUnit, rewardedAd, adUnitId);

                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue value) {
                            handlePaidEvent(value, ad.getResponseInfo(), adUnitId, adUnit);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    UniSdkUtils.w(TAG, "onAdFailedToLoad: " + getAdString(rewardedAd) + ", " + adError);
                    onAdMobAdCallback("onAdFailedToLoad", adUnit, rewardedAd, adUnitId, adError.getCode(), adError.getMessage());
                }
            };
            RewardedAd.load(myCtx, adUnitId, builder.build(), callback);
        }

        @Override
        public boolean show(AdUnit adUnit) {
            if (rewardedAd == null) {
                AdvUtil.onAdCallback(SdkAdMob.this, getCallbackMethodId("onError"), adUnitId, adUnit, -1, "ad not loaded");
                return false;
            }

            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    UniSdkUtils.i(TAG, "onAdFailedToShowFullScreenContent: " + adError.getCode() + ", " + adError.getMessage());
                    onAdMobAdCallback("onAdFailedToShowFullScreenContent", adUnit, rewardedAd, adUnitId, adError.getCode(), adError.getMessage());
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    UniSdkUtils.i(TAG, "onAdShowedFullScreenContent: " + getAdString(rewardedAd));
                    // Stamps the start time on the shared AdUnit; confirmAdv stamps the finish
                    // time later, when the reward is earned.
                    adUnit.markShowTime();
                    onAdMobAdCallback("onAdShowedFullScreenContent", adUnit, rewardedAd, adUnitId);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    UniSdkUtils.i(TAG, "onAdDismissedFullScreenContent: " + getAdString(rewardedAd));
                    onAdMobAdCallback("onAdDismissedFullScreenContent", adUnit, rewardedAd, adUnitId);
                }

                @Override
                public void onAdImpression() {
                    UniSdkUtils.i(TAG, "onAdImpression: " + getAdString(rewardedAd));
                    onAdMobAdCallback("onAdImpression", adUnit, rewardedAd, adUnitId);
                }
            });
            // The reward listener goes in with show; its onUserEarnedReward sends the onAdRewarded
            // callback and then the confirmation.
            rewardedAd.show((Activity) myCtx, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    UniSdkUtils.i(TAG, "onUserEarnedReward: " + getAdString(rewardedAd));
                    onAdMobAdCallback("onUserEarnedReward", adUnit, rewardedAd, adUnitId);
                    confirmAdv(getChannel(), adUnitId, adUnit);
                }
            });
            return true;
        }
    }

    /**
     * Rewarded-interstitial wrapper; it reports load results under its own ids, which
     * getCallbackMethodId maps back to onAdLoaded and onAdFailedToLoad.
     */
    private class RewardedInterstitialImpl implements AdCommonInterface {
        private RewardedInterstitialAd rewardedInterstitialAd;
        private final String adUnitId;

        RewardedInterstitialImpl(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void load(AdUnit adUnit) {
            AdRequest.Builder builder = new AdRequest.Builder();
            if (npa) {
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            UniAdmobAdapter.npaRewarded = npa;
            RewardedInterstitialAdLoadCallback callback = new RewardedInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                    rewardedInterstitialAd = ad;
                    UniSdkUtils.i(TAG, "onRewardedInterstitialAdLoaded: " + getAdString(rewardedInterstitialAd));
                    // Sent as onRewardedInterstitialAdLoaded and turned into onAdLoaded before it
                    // leaves this class.
                    onAdMobAdCallback("onRewardedInterstitialAdLoaded", adUnit, rewardedInterstitialAd, adUnitId);

                    ad.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(@NonNull AdValue value) {
                            handlePaidEvent(value, ad.getResponseInfo(), adUnitId, adUnit);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    UniSdkUtils.w(TAG, "onRewardedInterstitialAdFailedToLoad: " + getAdString(rewardedInterstitialAd) + ", " + adError);
                    onAdMobAdCallback("onRewardedInterstitialAdFailedToLoad", adUnit, rewardedInterstitialAd, adUnitId, adError.getCode(), adError.getMessage());
                }
            };
            RewardedInterstitialAd.load(myCtx, adUnitId, builder.build(), callback);
        }

        @Override
        public boolean show(AdUnit adUnit) {
            // Same not-loaded handling as the other wrappers: onError with -1 and a false return,
            // plus a log line.
            if (rewardedInterstitialAd == null) {
                AdvUtil.onAdCallback(SdkAdMob.this, getCallbackMethodId("onError"), adUnitId, adUnit, -1, "ad not loaded");
                UniSdkUtils.i(TAG, "show: rewardedInterstitialAd is null, No execution onRewardedInterstitialAdLoaded");
                return false;
            }

            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    UniSdkUtils.i(TAG, "onAdFailedToShowFullScreenContent: " + adError.getCode() + ", " + adError.getMessage());
                    onAdMobAdCallback("onAdFailedToShowFullScreenContent", adUnit, rewardedInterstitialAd, adUnitId, adError.getCode(), adError.getMessage());
                }

                // No markShowTime call here, unlike the rewarded wrapper, so only confirmAdv's
                // finish time is stamped on the AdUnit.
                @Override
                public void onAdShowedFullScreenContent() {
                    UniSdkUtils.i(TAG, "onAdShowedFullScreenContent: " + getAdString(rewardedInterstitialAd));
                    onAdMobAdCallback("onAdShowedFullScreenContent", adUnit, rewardedInterstitialAd, adUnitId);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    UniSdkUtils.i(TAG, "onAdDismissedFullScreenContent: " + getAdString(rewardedInterstitialAd));
                    onAdMobAdCallback("onAdDismissedFullScreenContent", adUnit, rewardedInterstitialAd, adUnitId);
                }

                @Override
                public void onAdImpression() {
                    UniSdkUtils.i(TAG, "onAdImpression: " + getAdString(rewardedInterstitialAd));
                    onAdMobAdCallback("onAdImpression", adUnit, rewardedInterstitialAd, adUnitId);
                }
            });

            rewardedInterstitialAd.show((Activity) myCtx, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Logs the reward type and amount; neither value is forwarded in the callback.
                    UniSdkUtils.i(TAG, "onUserEarnedReward: " + getAdString(rewardedInterstitialAd) + ", " + rewardItem.getType() + ", " + rewardItem.getAmount());
                    onAdMobAdCallback("onUserEarnedReward", adUnit, rewardedInterstitialAd, adUnitId);
                    confirmAdv(getChannel(), adUnitId, adUnit);
                }
            });
            return true;
        }
    }

    /**
     * 广告确认
     *
     * @param channel  渠道
     * @param adUnitId 广告ID
     * @param adUnit   广告单元实例
     */
    private static void confirmAdv(String channel, final String adUnitId, AdUnit adUnit) {
        // Shared by all three wrappers, which call it on open for interstitials or on reward for
        // the rewarded formats.
        UniSdkUtils.i(TAG, "confirm_adv_rw call");
        // The finish time is stamped before AdvUtil.confirmAdv is called; the confirmation result
        // is only logged and never returned to the caller.
        adUnit.markFinishTime();
        AdvUtil.confirmAdv(channel, adUnitId, adUnit, new AdvGas.AdvGasCallback() {
            @Override
            public void onResult(AdvGas.AdvGasCallbackResult result, String msg) {
                UniSdkUtils.i(TAG, "onResult:" + result + "/" + msg);
            }
        }, false);
    }


    /**
     * Non-error events use -999 and an empty message as the error fields.
     */
    private void onAdMobAdCallback(String admobCallbackMethodId, AdUnit unit, Object ad, String adUnitId) {
        onAdMobAdCallback(admobCallbackMethodId, unit, ad, adUnitId, -999, "");
    }

    private void onAdMobAdCallback(String admobCallbackMethodId, AdUnit unit, Object ad, String adUnitId, int errorCode, String errorMsg) {
        InterstitialAd interstitialAd = null;
        RewardedInterstitialAd rewardedInterstitialAd = null;
        RewardedAd rewardedAd = null;
        // A null ad, for example after a failed first load, skips the casts and leaves all three
        // null, so the callback reports isLoaded false and an empty adapter.
        if (ad == null) {
            // ad is null
        } else {
            // The cast follows the AdUnit's type, compared ignoring case; a non-null ad with any
            // other type is logged and gets no callback.
            if (unit.type.equalsIgnoreCase("interstitial")) {
                interstitialAd = (InterstitialAd) ad;
            } else if (unit.type.equalsIgnoreCase("rewardedVideo")) {
                rewardedAd = (RewardedAd) ad;
            } else if (unit.type.equalsIgnoreCase("rewardedInterstitial")) {
                rewardedInterstitialAd = (RewardedInterstitialAd) ad;
            } else {
                UniSdkUtils.e(TAG, "error happened(1)");
                return;
            }
        }

        // UNI callback method id
        String callbackMethodId = getCallbackMethodId(admobCallbackMethodId);

        // adapter is the mediation adapter class name from the ad's response info, or empty when
        // there is no ad or no response info.
        String adapter = "";
        boolean isLoaded = false;
        if (interstitialAd != null) {
            isLoaded = true;
            adapter = interstitialAd.getResponseInfo() != null
                    ? interstitialAd.getResponseInfo().getMediationAdapterClassName()
                    : "";
        } else if (rewardedInterstitialAd != null) {
            isLoaded = true;
            adapter = rewardedInterstitialAd.getResponseInfo() != null
                    ? rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName()
                    : "";
        } else if (rewardedAd != null) {
            isLoaded = true;
            adapter = rewardedAd.getResponseInfo() != null ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : "";
        }
        // Keys and values alternate, and isLoaded goes out under two keys. Example: a held
        // rewarded ad served through adapter A gives adapter A, isLoaded true and isAdLoaded true,
        // even on a show failure, because isLoaded only means an ad object is held.
        Object[] kvs = new Object[]{"adapter", adapter, "isLoaded", isLoaded, "isAdLoaded", isLoaded};
        AdvUtil.onAdCallback(this, callbackMethodId, adUnitId, unit, errorCode, errorMsg, kvs);
    }

    /**
     * 将 admob callback id 转成 uni callback id
     *
     * @param admobCallbackMethodId eg. onRewardedVideoStarted
     * @return uni callback id
     */
    private static String getCallbackMethodId(String admobCallbackMethodId) {
        // The comparison ignores case, but unmatched ids pass through with their original
        // spelling. Example: onUserEarnedReward becomes onAdRewarded, onAdImpression passes
        // through unchanged, and null or empty becomes an empty string.
        String callbackMethodId;
        if (TextUtils.isEmpty(admobCallbackMethodId)) {
            callbackMethodId = "";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onUserEarnedReward")) {
            callbackMethodId = "onAdRewarded";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onRewardedInterstitialAdLoaded")) {
            callbackMethodId = "onAdLoaded";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onAdShowedFullScreenContent")) {
            callbackMethodId = "onAdOpened";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onRewardedVideoStarted")) {
            callbackMethodId = "onVideoStarted";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onAdDismissedFullScreenContent")) {
            callbackMethodId = "onAdClosed";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onRewardedInterstitialAdFailedToLoad")) {
            callbackMethodId = "onAdFailedToLoad";
        } else if (admobCallbackMethodId.equalsIgnoreCase("onAdFailedToShowFullScreenContent")) {
            callbackMethodId = "onAdFailedToShow";
        } else {
            callbackMethodId = admobCallbackMethodId;
        }
        return callbackMethodId;
    }

    /**
     * Builds ad text(metadata,adapter) for logs; a null ad gives an empty string, and the comma
     * and adapter part appear only when response info exists.
     */
    private static String getAdString(RewardedInterstitialAd rewardedInterstitialAd) {
        if (rewardedInterstitialAd == null) {
            return "";
        }

        StringBuilder adString = new StringBuilder();
        adString.append(rewardedInterstitialAd);
        adString.append("(");
        adString.append(rewardedInterstitialAd.getAdMetadata());
        if (rewardedInterstitialAd.getResponseInfo() != null) {
            adString.append(",");
            adString.append(rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName());
        }
        adString.append(")");
        return adString.toString();
    }

    /**
     * Same format as the rewarded-interstitial overload, using the rewarded ad's metadata.
     */
    private static String getAdString(RewardedAd rewardedAd) {
        if (rewardedAd == null) {
            return "";
        }

        StringBuilder adString = new StringBuilder();
        adString.append(rewardedAd);
        adString.append("(");
        adString.append(rewardedAd.getAdMetadata());
        if (rewardedAd.getResponseInfo() != null) {
            adString.append(",");
            adString.append(rewardedAd.getResponseInfo().getMediationAdapterClassName());
        }
        adString.append(")");
        return adString.toString();
    }

    /**
     * There is no metadata part, so with response info the comma follows the opening parenthesis
     * directly, and without it the output ends in ().
     */
    private static String getAdString(InterstitialAd interstitialAd) {
        if (interstitialAd == null) {
            return "";
        }

        StringBuilder adString = new StringBuilder();
        adString.append(interstitialAd);
        adString.append("(");
        if (interstitialAd.getResponseInfo() != null) {
            adString.append(",");
            adString.append(interstitialAd.getResponseInfo().getMediationAdapterClassName());
        }
        adString.append(")");
        return adString.toString();
    }

    private void handlePaidEvent(AdValue value, ResponseInfo responseInfo, String adUnitId, AdUnit adUnit) {
        UniSdkUtils.d(TAG, "handlePaidEvent -> adUnitId: " + adUnitId);

        // parse revenue info
        JSONObject jsonRevenueInfo = AdRevenueResponseInfoParser.parseRevenue(value);

        // parse response info
        JSONObject jsonResponseInfo = AdRevenueResponseInfoParser.parseResponseInfo(responseInfo);

        // -999 marks a successful parse, matching onAdMobAdCallback's no-error default; -1 is used
        // when either parser returns null.
        int code = -999;
        String msg = null;
        if (jsonRevenueInfo != null && jsonResponseInfo != null) {
            // do nothing
        } else {
            code = -1;
            msg = "failed to parse revenue or response info";
        }

        // do call back
        Object[] kvs = new Object[]{
                "revenueInfo", jsonRevenueInfo,
                "responseInfo", jsonResponseInfo
        };
        // Sent as onAdImpressionValuePingback directly, without getCallbackMethodId; the parsed
        // objects go out as revenueInfo and responseInfo, and either can be null when parsing
        // failed.
        AdvUtil.onAdCallback(this, "onAdImpressionValuePingback", adUnitId, adUnit, code, msg, kvs);
    }

}
