/*
 * Tests the admob channel through SdkMgr.ntExtendFunc with a real MainActivity, checking the
 * replies sent back to the game as parsed JSON. call() clears earlier replies, sends one request,
 * idles the main looper and returns the replies other than initSDK ones. Other checks read logs,
 * the static UniAdmobAdapter fields, the admob_gdpr preferences and the recorded AdSettings calls.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.facebook.ads.AdSettings;
import com.netease.messiah.MainActivity;
import com.netease.ntunisdk.adapter.UniAdmobAdapter;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest {
    private final List<JSONObject> replies = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // The app id is set before the activity is built, since the channel registered in its
        // onCreate finishes init according to it.
        SdkMgr.getInst().setPropStr("APPID", "ca-app-pub-1~1");
        SdkMgr.getInst().setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (JSONException e) {
                // A reply that is not JSON fails the test at once.
                throw new AssertionError(json, e);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<JSONObject> call(String json) {
        replies.clear();
        SdkMgr.getInst().ntExtendFunc(json);
        shadowOf(Looper.getMainLooper()).idle();
        // initSDK replies stay in replies but are left out of the returned list, so only the
        // call's own answers are compared.
        return replies.stream().filter(r -> !"initSDK".equals(r.optString("methodId"))).collect(Collectors.toList());
    }

    /**
     * extra is raw JSON text added after adUnitId, so it must start with a comma, or be empty.
     */
    private static String ad(String methodId, String type, String id, String extra) {
        return "{\"channel\":\"admob\",\"methodId\":\"" + methodId + "\",\"type\":\"" + type + "\",\"adUnitId\":\"" + id + "\"" + extra + "}";
    }

    private static String ids(List<JSONObject> replies) {
        return replies.stream().map(r -> r.optString("methodId")).collect(Collectors.joining(","));
    }

    private static List<String> logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void initFinishesByAppId() {
        SdkMgr.getInst().setPropStr("APPID", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The channel from setUp, built with an app id, finishes with 0; the second, built with an
        // empty id, finishes with 1.
        assertEquals(List.of("admob finishInit: 0", "admob finishInit: 1"), logs("UniSDK", "admob finishInit"));
    }

    @Test
    public void initSdkReplies() throws Exception {
        call("{\"channel\":\"admob\",\"methodId\":\"initSDK\"}");
        // Exactly one reply, flagged initialized, and named for the admob channel.
        assertEquals(1, replies.size());
        JSONObject r = replies.get(0);
        assertEquals("initSDK", r.getString("methodId"));
        assertTrue(r.getBoolean("initialized"));
        assertEquals("admob", r.getString("channel"));
    }

    @Test
    public void eachKindLoadsAndShows() throws Exception {
        String[] types = {"interstitial", "rewardedVideo", "rewardedInterstitial"};
        for (int i = 0; i < types.length; i++) {
            String id = "ca-app-pub-1/" + i;
            List<JSONObject> loaded = call(ad("loadAd", types[i], id, ""));
            assertEquals("onAdLoaded", ids(loaded));
            assertEquals(types[i], loaded.get(0).getString("type"));
            assertTrue(loaded.get(0).getBoolean("isLoaded"));
            List<JSONObject> shown = call(ad("showAd", types[i], id, ""));
            // The rewarded kinds add onAdRewarded between the impression pingback and the close;
            // an interstitial does not.
            assertEquals(i == 0 ? "onAdOpened,onAdImpression,onAdImpressionValuePingback,onAdClosed"
                    : "onAdOpened,onAdImpression,onAdImpressionValuePingback,onAdRewarded,onAdClosed", ids(shown));
            // The third reply is the pingback: errorCode -999, 1000 micros of revenue and the
            // adapter class name.
            JSONObject ping = shown.get(2);
            assertEquals(-999, ping.getInt("errorCode"));
            assertEquals(1000, ping.getJSONObject("revenueInfo").getLong("valueMicros"));
            assertEquals("com.google.ads.mediation.admob.AdMobAdapter",
                    ping.getJSONObject("responseInfo").getString("mediationAdapterClassName"));
            // The success log line for this unit must appear exactly once.
            assertEquals(List.of("onResult:SUCCESS/admob/" + id + " confirmed"), logs("SdkAdMob", "onResult:SUCCESS/admob/" + id));
        }
    }

    @Test
    public void failuresMapToGameIds() throws Exception {
        for (String type : new String[]{"interstitial", "rewardedVideo", "rewardedInterstitial"}) {
            // Units starting with "bad-" fail to load with errorCode 1 and an "Invalid ad unit ID"
            // message.
            JSONObject failed = call(ad("loadAd", type, "bad-" + type, "")).get(0);
            assertEquals("onAdFailedToLoad", failed.getString("methodId"));
            assertEquals(1, failed.getInt("errorCode"));
            assertEquals("Invalid ad unit ID: bad-" + type, failed.getString("errorMsg"));
            // Showing a unit that was never loaded answers onError with "ad not loaded".
            JSONObject notLoaded = call(ad("showAd", type, "ca-app-pub-2/" + type.length(), "")).get(0);
            assertEquals("onError", notLoaded.getString("methodId"));
            assertEquals("ad not loaded", notLoaded.getString("errorMsg"));
        }
    }

    @Test
    public void callsForOtherChannelsOrKindsGetNoReply() {
        SdkAdMob adMob = new SdkAdMob(activity);
        adMob.extendFunc(ad("loadAd", "interstitial", "ca-app-pub-1/1", "").replace("admob", "other"));
        adMob.extendFunc(ad("loadAd", "interstitial", "ca-app-pub-1/1", "").replace("\"channel\":\"admob\",", ""));
        // banner is not one of the handled kinds, so nothing is replied.
        call(ad("loadAd", "banner", "ca-app-pub-1/1", ""));
        assertEquals(List.of(), replies);
    }

    @Test
    public void npaAndTestDevicesReachRequest() {
        // The string "1" as npa becomes npa=1 in the request extras, and the test ids reach the
        // request, as logged under "GMA"; everything from " childDirected" on is cut off.
        call(ad("loadAd", "rewardedVideo", "ca-app-pub-1/5", ",\"npa\":\"1\",\"testDeviceIds\":[\"dev1\"]"));
        assertEquals(List.of("load ca-app-pub-1/5 extras=Bundle[{npa=1}] testDeviceIds=[dev1]"),
                logs("GMA", "load ca-app-pub-1/5").stream().map(m -> m.substring(0, m.indexOf(" childDirected"))).collect(Collectors.toList()));
        assertTrue(UniAdmobAdapter.npaRewarded);
        assertArrayEquals(new String[]{"dev1"}, UniAdmobAdapter.testDevicesForInterstitial);
    }

    @Test
    public void npaIsOnlyStringOneOrTrue() {
        // Only the string "1" and the boolean true turn npa on; the number 1, the string "true"
        // and false do not.
        String[] values = {"\"1\"", "true", "1", "\"true\"", "false"};
        boolean[] npa = {true, true, false, false, false};
        for (int i = 0; i < values.length; i++) {
            call(ad("loadAd", "interstitial", "ca-app-pub-1/6", ",\"npa\":" + values[i]));
            assertEquals(values[i], npa[i], UniAdmobAdapter.npaInterstitial);
            // The stored consent is always the opposite of npa. The default passed is npa itself,
            // so a missing preference fails the check.
            assertEquals(values[i], !npa[i], activity.getSharedPreferences("admob_gdpr", Context.MODE_PRIVATE).getBoolean("consent", npa[i]));
        }
        assertEquals(null, UniAdmobAdapter.testDevicesForInterstitial);
    }

    @Test
    public void lduSettingAppliedOncePerChange() {
        AdSettings.calls.clear();
        // ENABLE_LDU runs "", "1", "0", "0", "1". The empty value sets nothing, "1" sets LDU with
        // country 0 and state 0, the first "0" sets empty options, the repeated "0" sets nothing,
        // and the final "1" sets LDU again.
        for (String enable : new String[]{"", "1", "0", "0", "1"}) {
            SdkMgr.getInst().setPropStr("ENABLE_LDU", enable);
            call(ad("loadAd", "interstitial", "ca-app-pub-1/7", ""));
        }
        assertEquals(List.of("[LDU] 0 0", "[]", "[LDU] 0 0"), AdSettings.calls);
    }
}
