/*
 * Robolectric tests of the "google_location" channel: permission checks and prompts, location
 * fixes with reverse geocoding from GeocoderShadow, nearby-player queries against a local
 * LbsServer, request-URL building, and ignoring requests while the activity is in the background.
 * The SdkMgr singleton carries props from test to test, so setUp points it at a fresh server and
 * blanks the optional keys before building the activity. send() issues a request and drains the
 * worker looper once; reply() polls both loopers for the first answer; ask() also advances the
 * worker clock five seconds so timed waits run out before polling.
 */
package com.netease.ntunisdk;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.netease.messiah.MainActivity;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.lbs.server.LbsServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Replies can arrive from the worker or main thread while the test thread polls, hence a
     * copy-on-write list.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * A singleton: props set here stay for later tests unless overwritten.
     */
    private final SdkMgr mgr = SdkMgr.getInst();
    /**
     * A new local server per test; start() returns its base URL and tearDown stops it.
     */
    private final LbsServer server = new LbsServer();
    private ActivityController<MainActivity> ctl;
    private LocationManager lm;
    /**
     * The channel's work runs on this looper, which the tests drain by hand through its shadow.
     */
    private Looper worker;

    @Before
    public void setUp() throws Exception {
        mgr.setExtendFuncListener(s -> replies.add(s));
        mgr.setPropStr("UNISDK_LBS_URL", server.start());
        // Blank values count as unset; queryStringAndGameIdOrder sets YY_GAMEID and JF_GAMEID, and
        // blanking them keeps that from leaking into other tests.
        for (String k : new String[]{"X-LBS-TOKEN", "YY_GAMEID", "JF_GAMEID", "ENABLE_UNISDK_PERMISSION_TIPS"}) mgr.setPropStr(k, "");
        // l7CommonReqReachesServerName expects this value back as the body's user uid.
        mgr.setPropStr("UIN", "me");
        // Built after the props are set; l1InitFinishes checks for the init log this startup
        // writes.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        worker = HandlerThreadUtil.getWorkerThread().getLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * "log" is the longitude, named as in the channel's JSON; the time is set to now so each fix
     * carries a current timestamp.
     */
    private static Location loc(double lat, double log, float acc) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(log);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void grant(boolean on, String... p) {
        if (on) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(p);
    }

    /**
     * Only queues and starts the request; it does not wait for the answer.
     */
    private void send(String fields) {
        replies.clear();
        mgr.ntExtendFunc("{\"channel\":\"google_location\"," + fields + "}");
        shadowOf(worker).idle();
    }

    /**
     * Polls up to 300 times with 10 ms sleeps (about 3 s), draining the worker and main loopers
     * each round, and returns the first reply or null.
     */
    private JSONObject reply() throws Exception {
        for (int i = 0; i < 300 && replies.isEmpty(); i++) {
            shadowOf(worker).idle();
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Takes the first reply, and the list is not cleared here, so a second reply() call
        // returns the same object.
        return replies.isEmpty() ? null : new JSONObject(replies.get(0));
    }

    private JSONObject ask(String fields) throws Exception {
        send(fields);
        // Advancing the worker clock five seconds lets a getLocation with no fix run out and
        // answer respCode 1000, as in l3.
        shadowOf(worker).idleFor(Duration.ofSeconds(5));
        return reply();
    }

    private JSONObject android(JSONObject r) throws Exception {
        return r.getJSONObject("location").getJSONObject("android");
    }

    @Test
    public void l1InitFinishes() {
        assertTrue(ShadowLog.getLogsForTag("UniSDK").stream().anyMatch(l -> l.msg.equals("google_location finishInit: 0")));
        assertTrue(HandlerThreadUtil.getWorkerThread().isAlive());
    }

    @Test
    public void l2AuthorizationFollowsPermissions() throws Exception {
        send("\"methodId\":\"lbsAuthorization\"");
        // Without a location permission the answer is 0; coarse alone is enough to make it 1.
        assertEquals(0, reply().getInt("isLBSAuthorization"));
        grant(true, ACCESS_COARSE_LOCATION);
        send("\"methodId\":\"lbsAuthorization\"");
        assertTrue(reply().getBoolean("result"));
        assertEquals(1, reply().getInt("isLBSAuthorization"));
    }

    @Test
    public void l3GetLocationWithFixOrTimeout() throws Exception {
        grant(true, ACCESS_FINE_LOCATION);
        // Fine permission but no fix: after the five-second advance the answer is respCode 1000.
        assertEquals(1000, ask("\"methodId\":\"getLocation\"").getInt("respCode"));
        GeocoderShadow.address = "1 West Lake Rd";
        send("\"methodId\":\"getLocation\"");
        // The fix arrives after the request is waiting; the shadow geocoder's address then shows
        // in both the android block and the top-level location.
        shadowOf(lm).simulateLocation(loc(30.25, 120.17, 20));
        JSONObject r = reply(), a = android(r);
        assertEquals(0, r.getInt("respCode"));
        assertEquals(30.25, a.getDouble("lat"), 1e-9);
        assertEquals(120.17, r.getJSONObject("location").getDouble("log"), 1e-9);
        assertEquals("gps", a.getString("provider"));
        assertEquals("1 West Lake Rd", a.getString("addr"));
        assertEquals("1 West Lake Rd", r.getJSONObject("location").getString("addr"));
    }

    @Test
    public void l4PermissionKitAsksThenGrantedOrDenied() throws Exception {
        // With no permission, getLocation asks for coarse and fine together and logs the request
        // with its tips text.
        send("\"methodId\":\"getLocation\",\"tips\":\"to find friends\"");
        PermissionsRequest req = shadowOf(ctl.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), Arrays.asList(req.requestedPermissions));
        assertTrue(ShadowLog.getLogsForTag("UniSDK").stream().anyMatch(l -> l.msg.contains("\"tips\":\"to find friends\"")));
        // Denying both (-1 each) makes the pending request answer 1000.
        ctl.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1, -1});
        assertEquals(1000, reply().getInt("respCode"));
        send("\"methodId\":\"getLocation\"");
        // The permission is granted before the result is delivered, so the grant in the result
        // matches what the application shadow reports.
        grant(true, ACCESS_FINE_LOCATION);
        ctl.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0, 0});
        shadowOf(getMainLooper()).idle();
        shadowOf(lm).simulateLocation(loc(30.25, 120.17, 20));
        assertEquals(30.25, android(reply()).getDouble("lat"), 1e-9);
    }

    /**
     * Registers a player at (lat, log) with token "t" straight through the local server's neighbor
     * endpoint.
     */
    private void player(String uid, double lat, double log) throws Exception {
        HttpReqUtil.doHttpReq(server.getUrl() + "/v1/neighbor?gameid=g1&lat=" + lat + "&log=" + log, "t",
                "{\"user\":{\"uid\":\"" + uid + "\"}}");
    }

    @Test
    public void l5GetNearbyWithDistancesAndPaging() throws Exception {
        grant(true, ACCESS_FINE_LOCATION);
        player("near", 30.25, 120.18);
        player("far", 30.30, 120.17);
        shadowOf(lm).setLastKnownLocation("gps", loc(30.25, 120.17, 20));
        // Without a token the reply object has exactly two fields.
        assertEquals(2, ask("\"methodId\":\"getNearby\",\"gameid\":\"g1\"").length());
        // Within 2000 m: "near" is 0.01° of longitude away, about 111.3 km × cos(30.25°) × 0.01 ≈
        // 960 m; "far" is 0.05° of latitude, about 5.5 km, so only "near" comes back.
        JSONArray res = ask("\"methodId\":\"getNearby\",\"gameid\":\"g1\",\"token\":\"t\",\"distance\":2000").getJSONArray("results");
        assertEquals(1, res.length());
        assertEquals("near", res.getJSONObject(0).getJSONObject("user").getString("uid"));
        float[] d = new float[1];
        Location.distanceBetween(30.25, 120.17, 30.25, 120.18, d);
        assertEquals(d[0], res.getJSONObject(0).getDouble("distance"), 1);
        // The fix moves to (10, 10), yet the distance below is still measured from (30.25,
        // 120.17), so this paged request does not use the new last-known fix.
        shadowOf(lm).setLastKnownLocation("gps", loc(10, 10, 20));
        // With no distance limit, cursor 1 and limit 1 return the second player, "far".
        send("\"methodId\":\"getNearby\",\"gameid\":\"g1\",\"limit\":1,\"cursor\":1");
        res = reply().getJSONArray("results");
        assertEquals("far", res.getJSONObject(0).getJSONObject("user").getString("uid"));
        Location.distanceBetween(30.25, 120.17, 30.30, 120.17, d);
        assertEquals(d[0], res.getJSONObject(0).getDouble("distance"), 1);
    }

    @Test
    public void l6ReqInfoWithMaskedPath() throws Exception {
        grant(true, ACCESS_FINE_LOCATION);
        // One scanned access point, whose MAC must appear in the reply's wifi list.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "01:02:03:04:05:06", "", -50, 2412)));
        shadowOf(lm).setLastKnownLocation("gps", loc(30.25, 120.17, 20));
        // USERINFO_UID shows up as the user's roleid in the request info.
        mgr.setPropStr("USERINFO_UID", "r1");
        JSONObject r = ask("\"methodId\":\"getNearbyReqInfo\",\"gameid\":\"g1\",\"distance\":500");
        assertEquals("01:02:03:04:05:06", r.getJSONArray("wifi").getJSONObject(0).getString("mac"));
        assertEquals("r1", r.getJSONObject("user").getString("roleid"));
        // Query order is distance, then lat, log and gameid last.
        assertEquals(server.getUrl() + "/v1/neighbor?distance=500&lat=30.25&log=120.17&gameid=g1", r.getString("reqUrl"));
        r = ask("\"methodId\":\"getReqInfo\",\"gameid\":\"g1\",\"distance\":500");
        // getReqInfo gives the same query but masks the path segment as "xxxxxx".
        assertEquals(server.getUrl() + "/v1/xxxxxx?distance=500&lat=30.25&log=120.17&gameid=g1", r.getString("reqUrl"));
    }

    @Test
    public void l7CommonReqReachesServerName() throws Exception {
        grant(true, ACCESS_FINE_LOCATION);
        shadowOf(lm).setLastKnownLocation("gps", loc(30.25, 120.17, 20));
        // The server echoes the serverName, the query values as strings ("2") and a body whose
        // user uid comes from the UIN prop.
        JSONObject r = ask("\"methodId\":\"lbsCommonReq\",\"tag\":\"lbs\",\"serverName\":\"rank\",\"query\":{\"page\":2}");
        assertEquals(0, r.getInt("respCode"));
        assertEquals("rank", r.getString("name"));
        assertEquals("2", r.getJSONObject("query").getString("page"));
        assertEquals("me", r.getJSONObject("body").getJSONObject("user").getString("uid"));
    }

    @Test
    public void l8IgnoredInBackgroundAndResumedAfterSettings() throws Exception {
        // Paused and stopped, the activity is in the background, and requests there get no reply
        // at all.
        ctl.pause().stop();
        send("\"methodId\":\"lbsAuthorization\"");
        shadowOf(getMainLooper()).idle();
        assertTrue(replies.isEmpty());
        ctl.restart().resume();
        send("\"methodId\":\"getLocation\"");
        assertNotNull(shadowOf(ctl.get()).getLastRequestedPermission());
        grant(true, ACCESS_FINE_LOCATION);
        // A RESULT_OK activity result for request code 10, after the grant, lets the pending
        // getLocation go on to a fix.
        shadowOf(ctl.get()).callOnActivityResult(10, Activity.RESULT_OK, null);
        shadowOf(lm).simulateLocation(loc(30.25, 120.17, 20));
        assertEquals(0, reply().getInt("respCode"));
    }

    @Test
    public void fixValidity() throws Exception {
        grant(true, ACCESS_FINE_LOCATION);
        // Rejected fixes: accuracy 0, accuracy 5001, latitude 0, longitude 0; each answers 1000,
        // while accuracy 5000 below is accepted.
        for (Location l : new Location[]{loc(30, 120, 0), loc(30, 120, 5001), loc(0, 120, 10), loc(30, 0, 10)}) {
            shadowOf(lm).setLastKnownLocation("gps", l);
            assertEquals(1000, ask("\"methodId\":\"getLocation\"").getInt("respCode"));
        }
        shadowOf(lm).setLastKnownLocation("gps", loc(30, 120, 5000));
        assertEquals(0, ask("\"methodId\":\"getLocation\"").getInt("respCode"));
    }

    private String reqUrl(String fields) throws Exception {
        return ask("\"methodId\":\"getNearbyReqInfo\"," + fields).getString("reqUrl");
    }

    @Test
    public void queryStringAndGameIdOrder() throws Exception {
        grant(true, ACCESS_FINE_LOCATION);
        shadowOf(lm).setLastKnownLocation("gps", loc(30.25, 120.17, 20));
        mgr.setPropStr("YY_GAMEID", "yy");
        mgr.setPropStr("JF_GAMEID", "jf");
        // Zero or "0" values (period 0, cursor 0, serverid "0") are dropped; an explicit gameid
        // beats YY_GAMEID.
        assertTrue(reqUrl("\"distance\":500,\"period\":0,\"limit\":20,\"cursor\":0,\"serverid\":\"0\",\"gameid\":\"g\"")
                .endsWith("/neighbor?distance=500&limit=20&lat=30.25&log=120.17&gameid=g"));
        // Without a gameid, YY_GAMEID is used; once it is blanked, JF_GAMEID follows.
        assertTrue(reqUrl("\"period\":60,\"serverid\":\"7\"").endsWith("?period=60&serverid=7&lat=30.25&log=120.17&gameid=yy"));
        mgr.setPropStr("YY_GAMEID", "");
        assertTrue(reqUrl("\"serverid\":\"7\"").endsWith("&gameid=jf"));
        assertTrue(reqUrl("\"gameid\":\"g\"").endsWith("/neighbor?lat=30.25&log=120.17&gameid=g"));
    }

    @Test
    public void blacklistedOldDeviceAnswersWithoutAsking() throws Exception {
        // A new activity is built after the manufacturer is set; with SDK level 22 this device
        // answers 1000 and never asks for a permission.
        ShadowBuild.setManufacturer("GIONEE");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            send("\"methodId\":\"getLocation\"");
            assertEquals(1000, reply().getInt("respCode"));
            assertNull(shadowOf(c.get()).getLastRequestedPermission());
        } finally {
            // Restored in finally so later tests see the real level even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
