/*
 * Robolectric tests that send JSON requests for the "admob" channel through the SdkMgr
 * extend-function entry point and check the JSON replies it hands back to a listener. call() tags
 * each request with the channel, runs whatever it posted to the main looper, and returns the
 * newest reply. The setConfig tests check that settings reach the request configuration that the
 * stub MobileAds logs at load time. The consent tests check how geography decides whether a
 * consent form is needed, and that resetUMP clears the stored IABTCF values.
 */
package com.netease.ntunisdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.netease.messiah.MainActivity;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Replies in arrival order; call() clears it first, so it holds only the replies to that one
     * request.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the SDK is running
        // before the first call.
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkMgr.getInst().setExtendFuncListener(replies::add);
        // The stub MobileAds keeps its configuration in a static field, so it is reset here;
        // otherwise one test's setConfig would carry into the next.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
    }

    private JSONObject call(String json) throws Exception {
        replies.clear();
        // org.json reads the tests' single-quoted, unquoted-key input leniently; the added
        // "channel" routes the request to the admob handler.
        SdkMgr.getInst().ntExtendFunc(new JSONObject(json).put("channel", "admob").toString());
        // Replies may be posted to the main looper, so it is drained before reading; with no reply
        // at all, get(-1) throws IndexOutOfBoundsException.
        shadowOf(getMainLooper()).idle();
        return new JSONObject(replies.get(replies.size() - 1));
    }

    @Test
    public void setConfigReachesNextAdRequest() throws Exception {
        JSONObject r = call("{methodId:'setConfig',tagForChildDirectedTreatment:1,tagForUnderAgeOfConsent:0,maxAdContentRating:'T'}");
        assertEquals(0, r.getInt("respCode"));
        // Clearing first makes get(0) the log of the loadAd below, not an earlier one.
        ShadowLog.clear();
        call("{methodId:'loadAd',type:'interstitial',adUnitId:'ca-app-pub-1/2'}");
        // The stub logs each load as "... childDirected=X underAge=Y maxRating=Z", so this proves
        // the setConfig values 1, 0 and T are in force at the next load.
        assertTrue(ShadowLog.getLogsForTag("GMA").get(0).msg.endsWith("childDirected=1 underAge=0 maxRating=T"));
    }

    @Test
    public void consentInEea() throws Exception {
        // An EEA request with needLoadAndPresent 1 runs the form flow right away, so the reply
        // already reports consent and privacy-option state.
        JSONObject r = call("{methodId:'requestConsentInfoUpdate',geography:'EEA',needLoadAndPresent:1,testDeviceIds:['d1']}");
        assertEquals(0, r.getInt("respCode"));
        assertTrue(r.getBoolean("canRequestAds"));
        assertTrue(r.getBoolean("privacyOptionsRequirementStatus"));
        assertTrue(call("{methodId:'canRequestAds'}").getBoolean("result"));
        assertTrue(call("{methodId:'privacyOptionsRequirementStatus'}").getBoolean("result"));
        assertEquals(0, call("{methodId:'presentPrivacyOptionsForm'}").getInt("respCode"));
        assertEquals("1", call("{methodId:'getIABTCFValue',key:'IABTCF_gdprApplies'}").getString("result"));
        // A key with no stored value answers respCode 2 with an empty result, not a missing field.
        r = call("{methodId:'getIABTCFValue',key:'IABTCF_unknown'}");
        assertEquals(2, r.getInt("respCode"));
        assertEquals("", r.getString("result"));
        // After resetUMP, consent and stored IABTCF keys are gone: canRequestAds turns false and
        // the known key now gives respCode 2.
        assertEquals(0, call("{methodId:'resetUMP'}").getInt("respCode"));
        assertFalse(call("{methodId:'canRequestAds'}").getBoolean("result"));
        assertEquals(2, call("{methodId:'getIABTCFValue',key:'IABTCF_gdprApplies'}").getInt("respCode"));
    }

    @Test
    public void consentRequiredOnlyForEeaGeography() throws Exception {
        // Both "NOT_EEA" and an empty string count as outside the EEA: no consent fields in the
        // reply, ads allowed, and the privacy form refused with respCode 10000 and errorCode 3.
        for (String geography : new String[]{"NOT_EEA", ""}) {
            JSONObject r = call("{methodId:'requestConsentInfoUpdate',geography:'" + geography + "'}");
            assertEquals(0, r.getInt("respCode"));
            assertFalse(r.has("canRequestAds"));
            assertTrue(call("{methodId:'canRequestAds'}").getBoolean("result"));
            r = call("{methodId:'presentPrivacyOptionsForm'}");
            assertEquals(10000, r.getInt("respCode"));
            assertEquals(3, r.getInt("errorCode"));
            assertFalse(r.getString("errorMsg").isEmpty());
            r = call("{methodId:'loadAndPresentIfRequired'}");
            assertTrue(r.getBoolean("canRequestAds"));
            assertFalse(r.getBoolean("privacyOptionsRequirementStatus"));
        }
        // needLoadAndPresent counts only as "1": true gathers without showing the form.
        JSONObject r = call("{methodId:'requestConsentInfoUpdate',geography:'eea',needLoadAndPresent:true}");
        // Lowercase "eea" still counts as EEA: ads are blocked until loadAndPresentIfRequired
        // runs, after which privacy options are required.
        assertFalse(r.has("canRequestAds"));
        assertFalse(call("{methodId:'canRequestAds'}").getBoolean("result"));
        r = call("{methodId:'loadAndPresentIfRequired'}");
        assertTrue(r.getBoolean("canRequestAds"));
        assertTrue(r.getBoolean("privacyOptionsRequirementStatus"));
    }

    @Test
    public void setConfigKeepsWhatTheCallLeavesOut() throws Exception {
        // Seeds a test device and child-directed 1; a setConfig that names only the rating must
        // keep both and leave under-age at -1 (unspecified).
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Collections.singletonList("d1")).setTagForChildDirectedTreatment(1).build());
        call("{methodId:'setConfig',maxAdContentRating:'MA'}");
        RequestConfiguration c = MobileAds.getRequestConfiguration();
        assertEquals(Collections.singletonList("d1"), c.getTestDeviceIds());
        assertEquals(1, c.getTagForChildDirectedTreatment());
        assertEquals(-1, c.getTagForUnderAgeOfConsent());
        assertEquals("MA", c.getMaxAdContentRating());
    }
}
