/*
 * Serves a location channel driven by JSON requests: extendFunc hands each request to a worker
 * thread, where workerExtendFunc validates it, stores its parameters and marks it pending in
 * mCachedMethodId. startLocReqUpdate then checks the location settings for the chosen accuracy
 * mode and starts updates from the fused client (when Play services is available) and from every
 * enabled platform provider, asking for permission when none is granted. The first of several
 * events answers the pending request through doAfterLocationReturn and innerReturn: a location
 * callback, the five-second timeout, the settings dialog's result, or the permission result.
 * innerReturn posts CODE_DO_IT, and doItDirectly dispatches by method id. That answer is a
 * location reply, a request-info reply, or a payload that the main handler sends to the location
 * server through ConnectServTask. Replies go back through extendFuncCall, and init must run before
 * any request is accepted.
 */
package com.netease.ntunisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.lbs.LocationReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Location
 *
 */

public class SdkGoogleLocationX extends SdkBase{

    /**
     * Reported both by getSDKVersion and by getUniSDKVersion.
     */
    private static final String SDK_VER = "2.2";
    private static final String CHANNEL = "google_location";

    private static final String TAG = "UniSDK GoogleLocation";
    private static final String TAG_LBS = "lbs";
    /**
     * Fallback server base for getReqUrl when neither SdkMgr nor this channel's own props set
     * UNISDK_LBS_URL.
     */
    private static final String URL_TEST = "https://location-service.example:8000/";
    private static final String SERV_API_VERSION = "v1";

    /**
     * Method ids a caller puts in the request's "methodId" field; each id is matched
     * case-insensitively by the helper that serves it.
     */
    private static final String METHOD_GET_LOCATION = "getLocation";
    private static final String METHOD_GET_NEARBY_REQ = "getNearbyReqInfo";
    private static final String METHOD_GET_REQ = "getReqInfo";
    private static final String METHOD_GET_NEARBY = "getNearby";
    private static final String METHOD_HAS_PERMISSION = "lbsAuthorization";

    /**
     * Indexes into mLocationRequests and mLocationSettingsRequests; init's switch maps 0 to high
     * accuracy, 2 to low power and everything else to balanced.
     */
    private static final int MODE_HIGH = 0, MODE_BALANCE = 1, MODE_LOW = 2;
    /**
     * Ids with dedicated handling; any other id is accepted only when the request's tag is "lbs",
     * and is then served by performOtherExtendMethod.
     */
    private static final Set<String> sMethodSet = new HashSet<>();

    static {
        sMethodSet.add(METHOD_GET_LOCATION);
        sMethodSet.add(METHOD_GET_NEARBY);
        sMethodSet.add(METHOD_GET_NEARBY_REQ);
        sMethodSet.add(METHOD_GET_REQ);
        sMethodSet.add(METHOD_HAS_PERMISSION);
    }

    /**
     * Upper bound on Location.getAccuracy(), in meters, that checkValid accepts.
     */
    private static final int MAX_VALID_ACCURACY = 5000;
    /**
     * Both location permissions; getRuntimePermissions narrows this to those the manifest
     * declares, and hasOneLbsPermission needs only one of them granted.
     */
    private static final String[] needPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Matched as substrings of the upper-cased build string in isBlackListDevices; on a matching
     * device below Android M, checkPermissions answers at once instead of requesting permissions.
     */
    private static final String[] DEVICE_BLACK_LIST = new String[]{
            "GIONEE"
    };
    /**
     * Codes 0, 4, 11 and 12 are handled by WorkerHandler and codes 6 and 8 by MainHandler; 10 is
     * the request code of the settings dialog.
     */
    private static final int CODE_EXTEND_FUNC = 0;
    private static final int CODE_GET_NEARBY = 6;
    private static final int CODE_DIRECT_GET_NEARBY = 4;
    private static final int CODE_PERFORM_OTHER_METHOD = 8;
    private static final int CODE_REQUEST_CHECK_SETTINGS = 10;
    private static final int CODE_CUT_REQ_UPDATE = 11;
    private static final int CODE_DO_IT = 12;
    /**
     * Derived from the tag's hash and reduced modulo 0xFFFF, so it stays below 65535 and fits a
     * 16-bit activity request code; handlePermissionExtendFunc compares the permission result's
     * requestCode against it.
     */
    private static final int CODE_REQ_PERMISSION = Math.abs(TAG.hashCode()) % 0xFFFF;

    /**
     * Cache filled on the first call to getRuntimePermissions and never reset.
     */
    private String[] runtimePermissions = null;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationManager mAndroidLocationManager;
    private LocationListener mAndroidLocationListener;
    private LocationCallback mLocationListener;
    /**
     * One request per accuracy mode, built in init; each has a matching settings request at the
     * same index.
     */
    private final LocationRequest[] mLocationRequests = new LocationRequest[3];
    private final LocationSettingsRequest[] mLocationSettingsRequests = new LocationSettingsRequest[3];
    /**
     * The worker handler runs on HandlerThreadUtil's worker looper and serializes request
     * handling; the main handler runs on the UI looper and starts the network tasks.
     */
    private Handler mWorkerHandler, mMainHandler;
    private boolean isGoogleAvailable = true;
    /**
     * Saved by startLocReqUpdate so sdkOnActivityResult can resume with the same arguments after
     * the settings dialog closes.
     */
    private boolean mCurrentNeedReq = true;
    private int mCurrentReqCode = 0;
    /**
     * Location used by the last nearby or request-info payload; reused instead of a fresh fix
     * whenever the request's cursor is nonzero.
     */
    private Location mPreNearbyLocation;
    // about neighbour
    private int mDistance, mPeriod, mLimit, mCursor;
    /**
     * mServerId defaults to "0", which getNearbyQueryParam also leaves out; mCachedMethodId is
     * empty while no request is pending.
     */
    private String mServerId, mCachedMethodId = "", mCachedGameId = null, mCachedServerName = null;
    /**
     * Extra request fields and "query" entries from readOtherParams; ConnectServTask consumes both
     * maps and clears them.
     */
    private final Map<String, Object> mOtherParams = new HashMap<>();
    private final Map<String, Object> mOtherQueryParams = new HashMap<>();

    /**
     * Accuracy mode of the current request, clamped to 0..2 in workerExtendFunc before it is used
     * as an array index.
     */
    private int mModeSelected = MODE_BALANCE;
    private boolean mInBlackList = false;
    /**
     * Set by sdkOnStop and cleared by sdkOnResume; while set, WorkerHandler drops every message.
     */
    private boolean mInBackground = false;
    /**
     * When true, startLocReqUpdate skips the settings check and never shows the settings dialog.
     */
    private boolean mIgnoreReqSettingsDialog = false;
    /**
     * Hands the chosen location from innerReturn to the CODE_DO_IT message on the worker thread;
     * written before that message is sent.
     */
    private Location mDoItLocation;

    /**
     * Marks this channel with the second-channel and no-pay features.
     */
    public SdkGoogleLocationX(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(final OnFinishInitListener initCb) {
        UniSdkUtils.i(TAG, "init");
        // Until these handlers exist, extendFunc drops every request.
        mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getWorkerThread().getLooper(), this);
        mMainHandler = new MainHandler(Looper.getMainLooper(), this);

        // check device is in black list
        mInBlackList = isBlackListDevices();
        UniSdkUtils.i(TAG, "this devices is in black-list? - " + mInBlackList);

        // initial google api
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(myCtx);
        // android location manager
        mAndroidLocationManager = (LocationManager) myCtx.getSystemService(Context.LOCATION_SERVICE);
        // Any throwable from the availability check counts as unavailable; every fused-client call
        // below is guarded by this flag.
        try {
            isGoogleAvailable = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(myCtx) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            e.printStackTrace();
            isGoogleAvailable = false;
        }
        UniSdkUtils.i(TAG, "isGoogleAvailable: " + isGoogleAvailable);

        // Builds three requests that each ask for a fix every 2000 ms, differing only in priority,
        // and wraps each one in its own settings request for checkLocationSettings.
        int priority = 0;
        for (int i = 0; i != 3; ++i) {
            mLocationRequests[i] = new LocationRequest();
            mLocationRequests[i].setInterval(2000);
            mLocationRequests[i].setFastestInterval(2000);

            switch (i) {
                case MODE_HIGH:
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    break;
                case MODE_LOW:
                    priority = LocationRequest.PRIORITY_LOW_POWER;
                    break;
                default:
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
            }

            mLocationRequests[i].setPriority(priority);

            final LocationSettingsRequest.Builder builder =
                    new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequests[i]);
            mLocationSettingsRequests[i] = builder.build();
        }

        // Init reports success with code 0 whether or not Play services is available.
        if (null != initCb) {
            initCb.finishInit(0);
        }
    }

    /**
     * Remembers the arguments, then checks that device settings satisfy the selected mode's
     * request; success starts updates, a resolvable failure shows the settings dialog, and any
     * other failure answers the pending request at once.
     */
    private void startLocReqUpdate(final boolean needReq, final int reqCode) {
        UniSdkUtils.i(TAG, "startLocReqUpdate: " + needReq + "/" + reqCode);
        mCurrentNeedReq = needReq;
        mCurrentReqCode = reqCode;
        // With the settings check skipped or Play services missing, updates start straight away
        // without any dialog.
        if (!mIgnoreReqSettingsDialog && isGoogleAvailable) {
            SettingsClient client = LocationServices.getSettingsClient(myCtx);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(getLocationSettingsRequest());
            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // All location settings are satisfied. The client can initialize
                    // location requests here.
                    UniSdkUtils.i(TAG, "All location settings are satisfied.");
                    startLocReqUpdateInner(needReq, reqCode);
                }
            });

            // A ResolvableApiException shows the settings dialog, whose result comes back through
            // sdkOnActivityResult. Where no dialog can be shown, the pending request is answered
            // with the last location, as when the dialog is cancelled.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult((Activity) myCtx,
                                    CODE_REQUEST_CHECK_SETTINGS);
                            return;
                        } catch (IntentSender.SendIntentException sendEx) {
                            // No dialog: answered below.
                        }
                    }
                    doAfterLocationReturn();
                }
            });
        } else {
            UniSdkUtils.w(TAG, "ignore google location request settings");
            startLocReqUpdateInner(needReq, reqCode);
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocReqUpdateInner(final boolean needReq, final int reqCode) {
        // Both listeners are created once and reused, so stopLocation can remove the same
        // instances that were registered.
        if (null == mLocationListener) {
            mLocationListener = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    UniSdkUtils.i(TAG, "onLocationResult:" + locationResult.getLocations());
                    UniSdkUtils.i(TAG, "onLocationResult:" + locationResult.getLastLocation());
                    // The delivered locations are only logged; doAfterLocationReturn reads the
                    // fused client's last location again and answers the pending request, stopping
                    // updates.
                    doAfterLocationReturn();
                }
            };
        }

        if (null == mAndroidLocationListener) {
            mAndroidLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    UniSdkUtils.i(TAG, "other-onLocationChanged:" + location);
                    // The platform listener answers only when Play services is missing; otherwise
                    // the fused callback or the timeout answers.
                    if (!isGoogleAvailable) {
                        doAfterLocationReturn();
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                    UniSdkUtils.i(TAG, "other-onStatusChanged:" + s + ", " + i + ", " + bundle);
                }

                @Override
                public void onProviderEnabled(String s) {
                    UniSdkUtils.i(TAG, "other-onProviderEnabled: " + s);
                }

                @Override
                public void onProviderDisabled(String s) {
                    UniSdkUtils.i(TAG, "other-onProviderDisabled: " + s);
                }
            };
        }

        // One granted permission, coarse or fine, is enough to start updates.
        final boolean hasPermission = hasOneLbsPermission();
        UniSdkUtils.i(TAG, "hasPermission=" + hasPermission);
        if (hasPermission) {
            try {
                // Request location updates
                if (isGoogleAvailable) {
                    mFusedLocationClient.requestLocationUpdates(getLocationRequest(),
                            mLocationListener, null);
                }

                // Only enabled providers are registered, each with a 1 ms minimum interval and a 1
                // m minimum distance.
                List<String> providers = mAndroidLocationManager.getProviders(true);
                UniSdkUtils.i(TAG, "getProviders(1):" + providers);
                if (!providers.isEmpty()) {
                    for (String provider : providers) {
                        mAndroidLocationManager.requestLocationUpdates(
                                provider, 1, 1, mAndroidLocationListener);
                    }
                }

                // A pending request is answered after five seconds at the latest:
                // CODE_CUT_REQ_UPDATE calls doAfterLocationReturn(true) with whatever last
                // location exists.
                if (needReq) {
                    // 5s
                    mWorkerHandler.sendEmptyMessageDelayed(CODE_CUT_REQ_UPDATE, 5 * 1000L);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else if (needReq) {
            checkPermissions(reqCode, getRuntimePermissions());
        }
    }

    /**
     * Removes both listeners; called from sdkOnStop and from innerReturn when updates should end.
     */
    private void stopLocation() {
        if (null != mFusedLocationClient && null != mLocationListener && isGoogleAvailable) {
            mFusedLocationClient.removeLocationUpdates(mLocationListener);
        }

        if (null != mAndroidLocationManager && null != mAndroidLocationListener) {
            mAndroidLocationManager.removeUpdates(mAndroidLocationListener);
        }
    }

    private void destroyLocation() {
        UniSdkUtils.i(TAG, "destroyLocation");
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void openManager() {
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void sdkOnStop() {
        // Stopping updates here and setting the flag means no pending request is answered while
        // the app stays in the background.
        UniSdkUtils.i(TAG, "onStop, all lbs function call will stop");
        mInBackground = true;
        stopLocation();
    }

    @Override
    public void sdkOnResume() {
        mInBackground = false;
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public String getLoginSession() {
        return "not_login";
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void setFloatBtnVisible(boolean isShow) {
    }

    // append channel info.
    @Override
    public void extendFuncCall(String funName) {
        try {
            JSONObject data = new JSONObject(funName);
            data.putOpt("channel", getChannel());

            funName = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.extendFuncCall(funName);
    }

    /**
     * The argument is ignored; the pending request is answered with no fused location, so
     * innerReturn falls back to platform last-known locations, and updates keep running.
     */
    private void doWhenNoPermissionReturn(String[] permission) {
        innerReturn(null, false);
    }

    @Override
    public void exit() {
        destroyLocation();
        super.exit();
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    /**
     * RESULT_OK resumes updates with the remembered arguments, RESULT_CANCELED answers only when a
     * request was pending, and any other result code is ignored.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent intent) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == CODE_REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    UniSdkUtils.i(TAG, "User agreed to make required location settings changes.");
                    startLocReqUpdateInner(mCurrentNeedReq, mCurrentReqCode);
                    break;
                case Activity.RESULT_CANCELED:
                    UniSdkUtils.i(TAG, "User chose not to make required location settings changes.");
                    if (mCurrentNeedReq) {
                        doAfterLocationReturn();
                    }
                    break;
            }
        }
    }

    /**
     * Every top-level key except "query", including methodId, tag and token, goes into
     * mOtherParams, and the entries of the "query" object go into mOtherQueryParams; both maps are
     * cleared first, so each request replaces the previous one's extras.
     */
    private void readOtherParams(JSONObject data) {
        mOtherParams.clear();
        final Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            if (!TextUtils.equals("query", key)) {
                mOtherParams.put(key, data.opt(key));
            }
        }

        mOtherQueryParams.clear();
        final JSONObject query = data.optJSONObject("query");
        if (null != query) {
            final Iterator<String> queryKeys = query.keys();
            while (queryKeys.hasNext()) {
                final String key = queryKeys.next();
                mOtherQueryParams.put(key, query.opt(key));
            }
        }
    }

    /**
     * Parsing and all further work happen on the worker thread, so requests are handled one at a
     * time in arrival order.
     */
    @Override
    public void extendFunc(String data) {
        UniSdkUtils.i(TAG, "extendFunc: " + data);
        if (null == mWorkerHandler) {
            UniSdkUtils.w(TAG, "not init yet");
            return;
        }

        final Message msg = Message.obtain(mWorkerHandler, CODE_EXTEND_FUNC, data);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Consumes any "requestPermission" call for this channel, even one whose request code is not
     * CODE_REQ_PERMISSION, which is then ignored. A matching one restarts updates when a
     * permission is now granted, and otherwise answers with the fallback location.
     */
    private boolean handlePermissionExtendFunc(String channel, String methodId, final JSONObject data) {
        boolean consumed = false;
        if (CHANNEL.equals(channel) && "requestPermission".equals(methodId)) {
            ((Activity) myCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int reqCode = data.optInt("requestCode");
                    if (CODE_REQ_PERMISSION == reqCode) {
                        if (hasOneLbsPermission()) {
                            startLocReqUpdateInner(false, 0);
                        } else {
                            doWhenNoPermissionReturn(null);
                        }
                    }
                }
            });

            consumed = true;
        }

        return consumed;
    }

    /**
     * Checks run in order: permission result, non-empty methodId, known method or "lbs" tag,
     * authorization query, foreground. Only then are the request's parameters stored and a
     * location fix started.
     */
    private void workerExtendFunc(String strJsonData) {
        try {
            JSONObject data = new JSONObject(strJsonData);
            String methodId = data.optString("methodId");
            //permission check
            boolean consumed = handlePermissionExtendFunc(data.optString("channel"), methodId, data);
            if (consumed) {
                return;
            }
            //method check
            String tag = data.optString("tag");
            if (TextUtils.isEmpty(methodId)) {
                UniSdkUtils.i(TAG, "invalid methodId");
                return;
            }

            // Example: methodId "foo" passes only with tag "lbs" or "LBS"; "getLocation" passes
            // with any tag or none.
            if ((TextUtils.isEmpty(tag) || !TAG_LBS.equalsIgnoreCase(tag)) &&
                    !sMethodSet.contains(methodId)) {
                UniSdkUtils.i(TAG, "invalid method tag");
                return;
            }

            // Answered synchronously by echoing the request with permission fields added; no
            // location fix is started.
            if (METHOD_HAS_PERMISSION.equalsIgnoreCase(methodId)) {
                returnPermissionEnable(data);
                return;
            }

            if (mInBackground) {
                UniSdkUtils.w(TAG, "app not in foreground, lbs function will not work");
                return;
            }

            // ConnectServTask reads this token from SdkMgr when it is constructed.
            String token = data.optString("token");
            if (!TextUtils.isEmpty(token)) {
                SdkMgr.getInst().setPropStr("X-LBS-TOKEN", token);
            }

            String tips = data.optString("tips");
            if (!TextUtils.isEmpty(tips)) {
                SdkMgr.getInst().setPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 1);
                SdkMgr.getInst().setPropStr("UNISDK_LBS_PERMISSION_TIPS", tips);
            }

            // neighbour params
            mDistance = data.optInt("distance");
            mPeriod = data.optInt("period");
            mLimit = data.optInt("limit");
            mCursor = data.optInt("cursor");
            mServerId = data.optString("serverid", "0");
            mCachedServerName = data.optString("serverName");
            // Null when absent, so getMyInnerGameId falls back to the SDK game id props.
            mCachedGameId = data.optString("gameid", null);

            // get in inner setting, mode is 0 - 2
            mModeSelected = data.optInt("googleAccuracyMode", MODE_BALANCE);
            // more setting
            mIgnoreReqSettingsDialog = data.optBoolean("googleIgnoreSettings");

            // Example: googleAccuracyMode 7 or -1 becomes 1, balanced.
            if (mModeSelected < MODE_HIGH || mModeSelected > MODE_LOW) {
                mModeSelected = MODE_BALANCE;
            }

            // read other params
            readOtherParams(data);
            // A nonzero cursor on getNearby reuses the stored nearby location and skips a new fix.
            if (mCursor != 0 && null != mPreNearbyLocation && METHOD_GET_NEARBY.equalsIgnoreCase(methodId)) {
                UniSdkUtils.i(TAG, "directly GET_NEARBY");
                final Message m = Message.obtain();
                m.what = CODE_DIRECT_GET_NEARBY;
                m.obj = methodId;
                mWorkerHandler.sendMessage(m);
                return;
            }

            // A non-empty mCachedMethodId marks a pending request. A new call overwrites an
            // unanswered one, and innerReturn clears it after answering. The write takes
            // innerReturn's lock so that its clear cannot drop this request.
            synchronized (SdkGoogleLocationX.class) {
                mCachedMethodId = methodId;
            }
            // needReq true makes startLocReqUpdateInner queue the five-second timeout, or request
            // permissions when none is granted.
            startLocReqUpdate(true, CODE_REQ_PERMISSION);
        } catch (JSONException e) {
            // Malformed JSON is logged and the request is dropped without any reply.
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
    }

    /**
     * Example: a manifest declaring only coarse location yields just that permission; a manifest
     * declaring neither, no declared permissions, or a failed lookup yields both.
     */
    private String[] getRuntimePermissions() {
        if (null == runtimePermissions) {
            try {
                final PackageInfo packageInfo = myCtx.getPackageManager()
                        .getPackageInfo(myCtx.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (null == packageInfo.requestedPermissions) {
                    runtimePermissions = needPermissions;
                } else {
                    final Set<String> set = new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
                    final LinkedList<String> list = new LinkedList<>();
                    for (String item : needPermissions) {
                        if (set.contains(item)) {
                            list.add(item);
                        }
                    }

                    if (list.size() == 0) {
                        runtimePermissions = needPermissions;
                    } else {
                        runtimePermissions = list.toArray(new String[0]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null == runtimePermissions) {
            runtimePermissions = needPermissions;
        }

        return runtimePermissions;
    }

    /**
     * Returns false as soon as any permission is not granted or Android would show a rationale for
     * it.
     */
    private boolean verifyPermissions(String[] requestedPermission) {
        UniSdkUtils.i(TAG, "verifyPermissions: " + Arrays.toString(requestedPermission));
        for (String s : requestedPermission) {
            if (ActivityCompat.checkSelfPermission(myCtx, s) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same test as verifyPermissions, but collects every permission that fails it.
     */
    private List<String> findDeniedPermissions(String[] requestedPermission) {
        UniSdkUtils.i(TAG, "findDeniedPermissions");
        List<String> list = new ArrayList<>();
        for (String s : requestedPermission) {
            if (ActivityCompat.checkSelfPermission(myCtx, s) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, s)) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * On a listed device below Android M the request is answered at once with the last location;
     * elsewhere only the denied permissions are requested, with CODE_REQ_PERMISSION as the request
     * code.
     */
    private void checkPermissions(int reqCode, String... requestedPermission) {
        UniSdkUtils.i(TAG, "checkPermissions");
        List<String> permissionList = findDeniedPermissions(requestedPermission);
        UniSdkUtils.i(TAG, "checkPermissions: " + permissionList);
        if (mInBlackList && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            doAfterLocationReturn();
        } else {
            if (permissionList.size() > 0) {
                try {
                    LbsPermissionUtil.toReqPermissionWithPermissionKit(getChannel(), (Activity) myCtx, CODE_REQ_PERMISSION, permissionList.toArray(new String[0]));
                } catch (JSONException e) {
                    UniSdkUtils.e(TAG, "checkPermissions -> e: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Each helper checks methodId itself, so only the one matching the request acts; the report
     * then records zero coordinates when location is null.
     */
    private void doItDirectly(Location location, String methodId) {
        UniSdkUtils.i(TAG, "doItDirectly: " + location + ", " + methodId);
        returnLocation(location, methodId);
        getNearby(location, methodId);
        getNearbyReqInfo(location, methodId);
        performOtherExtendMethod(location, methodId);

        LocationReporter.reportLocation("LocationManager.getLastKnownLocation & google",
                methodId, null == location ? 0 : location.getLongitude(),
                null == location ? 0 : location.getLatitude(),
                checkValid(location));
    }

    /**
     * The default ends location updates once the pending request is answered.
     */
    private void doAfterLocationReturn() {
        doAfterLocationReturn(true);
    }

    /**
     * Asks the fused client for its last location; a failed task or a null result passes null, so
     * innerReturn falls back to the platform providers, and without Play services the fallback is
     * used directly.
     */
    private void doAfterLocationReturn(final boolean needStopUpdate) {
        try {
            if (isGoogleAvailable) {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        UniSdkUtils.i(TAG, "onComplete: " + task);
                        if (task.isSuccessful() && null != task.getResult()) {
                            final Location location = task.getResult();
                            UniSdkUtils.i(TAG, "onComplete: " + location);
                            innerReturn(location, needStopUpdate);
                        } else {
                            UniSdkUtils.e(TAG, "No location detected. Make sure location is enabled on the device.");
                            innerReturn(null, needStopUpdate);
                        }
                    }
                });
            } else {
                innerReturn(null, needStopUpdate);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The outer check skips the lock when nothing is pending. The inner check under the class lock
     * lets only the first of several concurrent callers answer, since it clears mCachedMethodId
     * before releasing the lock.
     */
    private void innerReturn(Location location, boolean stopUpdate) {
        if (stopUpdate) {
            stopLocation();
        }

        if (!TextUtils.isEmpty(mCachedMethodId)) {
            synchronized (SdkGoogleLocationX.class) {
                if (!TextUtils.isEmpty(mCachedMethodId)) {
                    UniSdkUtils.i(TAG, "this is method task");

                    // without a location, fall back to the last known locations of the android providers
                    mDoItLocation = location;
                    if (null == mDoItLocation) {
                        try {
                            // getProviders(false) lists disabled providers too, so a last fix from
                            // a provider that is now off can still be used.
                            List<String> providers = mAndroidLocationManager.getProviders(false);
                            UniSdkUtils.i(TAG, "getProviders(2):" + providers);
                            if (!providers.isEmpty()) {
                                for (String provider : providers) {
                                    Location providerResult = mAndroidLocationManager.getLastKnownLocation(provider);
                                    UniSdkUtils.i(TAG, "others-provider-result: " + providerResult);
                                    // The first valid fix is kept; a later one replaces it only
                                    // when both are within 200 ms and the later is more accurate.
                                    // Example: gps at t=1000 with accuracy 30 and network at
                                    // t=1100 with accuracy 15 gives network; network at t=1500
                                    // keeps gps.
                                    if (checkValid(providerResult)) {
                                        if (null == mDoItLocation) {
                                            mDoItLocation = providerResult;
                                        } else {
                                            // near to 200ms & accuracy better
                                            if ((Math.abs(mDoItLocation.getTime() - providerResult.getTime()) < 200)
                                                    && (mDoItLocation.getAccuracy() > providerResult.getAccuracy())) {
                                                mDoItLocation = providerResult;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    // The message carries only the method id; the location travels in
                    // mDoItLocation, which is already set.
                    Message.obtain(mWorkerHandler, CODE_DO_IT, mCachedMethodId).sendToTarget();
                    mCachedMethodId = "";
                }
            }
        }
    }

    /**
     * isMac selects WifiListUtil.acquireSingleWifiList2 instead of WifiListUtil.getArray; every
     * caller passes true.
     */
    private void appendWifiList(JSONObject baseObj, boolean isMac) {
        try {
            if (isMac) {
                baseObj.put("wifi", WifiListUtil.acquireSingleWifiList2(myCtx));
            } else {
                baseObj.put("wifi", WifiListUtil.getArray());
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendWifiList: " + baseObj);
    }

    /**
     * Adds account and role props from SdkMgr, the platform name and a "manufacturer#brand#model"
     * string.
     */
    private void appendOtherInfo(JSONObject baseObj) {
        try {
            JSONObject userObj = new JSONObject();
            userObj.put("username", SdkMgr.getInst().getPropStr("FULL_UIN"));
            userObj.put("udid", SdkMgr.getInst().getUdid());
            userObj.put("uid", SdkMgr.getInst().getPropStr("UIN"));
            userObj.put("roleid", SdkMgr.getInst().getPropStr("USERINFO_UID"));
            userObj.put("rolename", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
            userObj.put("rolelevel", SdkMgr.getInst().getPropStr("USERINFO_GRADE"));
            baseObj.put("user", userObj);

            JSONObject sysObj = new JSONObject();
            sysObj.put("platform", "android");
            baseObj.put("system", sysObj);

            baseObj.put("model", Build.MANUFACTURER + "#" + Build.BRAND + "#" + Build.MODEL);
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendOtherInfo: " + baseObj);
    }

    /**
     * Builds base/v1/neighbor, then the neighbour query, the location's lat and log, and a game
     * id. Example: distance 500 and limit 20, with everything else 0, gives
     * base/v1/neighbor?distance=500&limit=20&lat=..&log=..&gameid=G.
     */
    private void appendReqUrl(JSONObject baseObj, String relateMethodId) {
        try {
            String reqUrl = getReqUrl();
            reqUrl = reqUrl + "/" + "neighbor";
            reqUrl = reqUrl + getNearbyQueryParam();

            JSONObject prevLoc = baseObj.optJSONObject("location");

            final String tag = getLocTag(prevLoc);
            if (!TextUtils.isEmpty(tag)) {
                // The tag is non-empty only when the payload has location.android, so objLoc
                // exists here.
                JSONObject objLoc = prevLoc.optJSONObject(tag);

                reqUrl += (reqUrl.contains("?") ? "&" : "?") + "lat=" + objLoc.optDouble("lat") +
                        "&log=" + objLoc.optDouble("log");
            }

            // append game id
            reqUrl += (reqUrl.contains("?") ? "&" : "?") + "gameid=" + getMyInnerGameId(mCachedGameId);

            // mask the path for getReqInfo
            if (METHOD_GET_REQ.equalsIgnoreCase(relateMethodId)) {
                // Only the path segment changes; the query string is the same as for
                // getNearbyReqInfo.
                reqUrl = reqUrl.replace("/neighbor", "/xxxxxx");
            }
            baseObj.put("reqUrl", reqUrl);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendReqUrl: " + baseObj);
    }

    /**
     * A valid location gives location.android with coordinates, address, accuracy and provider,
     * plus top-level copies when geoAlwaysValid is set, and respCode 0. An invalid or null one
     * gives no "location" key and respCode 1000.
     */
    private JSONObject acquireBaseLocationObject(Location location, boolean geoAlwaysValid) {
        UniSdkUtils.i(TAG, "acquireBaseLocationObject");
        // create base object
        JSONObject baseObj = new JSONObject();

        JSONObject locObj = new JSONObject();
        boolean locValid = checkValid(location);
        if (locValid) {
            try {
                // The address lookup is limited to 1000 ms.
                String address = AddressUtil.getAddressWithTimeLimit(myCtx, location.getLatitude(),
                        location.getLongitude(), 1000L);

                JSONObject objAndroid = new JSONObject();
                objAndroid.put("lat", location.getLatitude());
                objAndroid.put("log", location.getLongitude());
                objAndroid.put("addr", address);
                objAndroid.put("accuracy", location.getAccuracy());
                objAndroid.put("provider", location.getProvider());
                locObj.put("android", objAndroid);

                if (geoAlwaysValid) {
                    locObj.put("lat", location.getLatitude());
                    locObj.put("log", location.getLongitude());
                    locObj.put("addr", address);
                    locObj.put("accuracy", location.getAccuracy());
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
        }

        try {
            if (locValid) {
                baseObj.putOpt("location", locObj);
                baseObj.putOpt("respCode", 0);
                baseObj.putOpt("respMsg", "suc");
            } else {
                baseObj.putOpt("respCode", 1000);
                baseObj.putOpt("respMsg", "未获取到有效定位信息");
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }

        UniSdkUtils.i(TAG, "base loc: " + baseObj);
        return baseObj;
    }

    /**
     * Acts only for getLocation, which is the one reply that carries top-level coordinates; it is
     * answered directly and never contacts the server.
     */
    private void returnLocation(Location location, String methodId) {
        if (METHOD_GET_LOCATION.equalsIgnoreCase(methodId)) {
            UniSdkUtils.i(TAG, "returnLocation: " + location);
            JSONObject baseObj = acquireBaseLocationObject(location, true);
            try {
                baseObj.put("methodId", METHOD_GET_LOCATION);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + baseObj);
            extendFuncCall(baseObj.toString());
        }
    }

    /**
     * Walks name/value pairs and skips values equal to "0". Example: distance 1000, period 0,
     * limit 10, cursor 0 and serverid "0" give "?distance=1000&limit=10"; all zeros give an empty
     * string.
     */
    private String getNearbyQueryParam() {
        final String[] ps = new String[]{
                "distance", "" + mDistance,
                "period", "" + mPeriod,
                "limit", "" + mLimit,
                "cursor", "" + mCursor,
                "serverid", "" + mServerId
        };
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < ps.length; i += 2) {
            if ("0".equals(ps[i + 1])) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(ps[i]).append("=").append(ps[i + 1]);
        }
        String s = sb.toString();
        if (sb.length() > 0) {
            s = "?" + s;
        }

        return s;
    }

    /**
     * A nonzero cursor pages through results around the stored location, so the previous location
     * replaces the new one. The payload goes to the main handler, which posts it to the neighbor
     * endpoint.
     */
    private void getNearby(Location location, String methodId) {
        if (METHOD_GET_NEARBY.equalsIgnoreCase(methodId)) {
            if (0 != mCursor && null != mPreNearbyLocation) {
                location = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getNearby: " + location);
            JSONObject baseObj = acquireBaseLocationObject(location, false);
            appendWifiList(baseObj, true);
            appendOtherInfo(baseObj);
            // Stored even when invalid, so a later paged request uses the same point.
            mPreNearbyLocation = location;

            final Message message = Message.obtain(mMainHandler, CODE_GET_NEARBY, baseObj);
            mMainHandler.sendMessage(message);
        }
    }

    /**
     * Returns the prepared payload and reqUrl to the caller without contacting the server. The
     * wifi list, user info, URL and stored location are added only when the location is valid.
     */
    private void getNearbyReqInfo(Location location, String methodId) {
        if (METHOD_GET_NEARBY_REQ.equalsIgnoreCase(methodId) || METHOD_GET_REQ.equalsIgnoreCase(methodId)) {
            if (0 != mCursor && null != mPreNearbyLocation) {
                location = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getReqInfo: " + location);
            JSONObject baseObj = acquireBaseLocationObject(location, false);
            if (baseObj.has("location")) {
                appendWifiList(baseObj, true);
                appendOtherInfo(baseObj);
                appendReqUrl(baseObj, methodId);
                mPreNearbyLocation = location;
            }
            try {
                baseObj.put("methodId", methodId);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + baseObj);
            extendFuncCall(baseObj.toString());
        }
    }

    /**
     * Serves ids outside sMethodSet; "lbsCommonReq" is replaced by the request's serverName, which
     * becomes both the URL path segment in MainHandler and the reply's methodId.
     */
    private void performOtherExtendMethod(Location location, String methodId) {
        if (!TextUtils.isEmpty(methodId) && !sMethodSet.contains(methodId)) {
            UniSdkUtils.i(TAG, "performOtherExtendMethod: " + location);
            JSONObject baseObj = acquireBaseLocationObject(location, false);

            appendWifiList(baseObj, true);
            appendOtherInfo(baseObj);
            appendReqUrl(baseObj, methodId);

            try {
                baseObj.putOpt("methodId", "lbsCommonReq".equals(methodId) ?
                        mCachedServerName : methodId);
                UniSdkUtils.d(TAG, "performOtherExtendMethod -> jsonObject: " + baseObj);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }

            final Message message = Message.obtain(mMainHandler, CODE_PERFORM_OTHER_METHOD, baseObj);
            mMainHandler.sendMessage(message);
        }
    }

    /**
     * Looks first at SdkMgr's prop, then at this channel's prop, then at the fallback. One
     * trailing slash is removed before "/v1" is appended, so "h/" and "h" both give "h/v1".
     */
    private String getReqUrl() {
        String url = SdkMgr.getInst().getPropStr("UNISDK_LBS_URL", getPropStr("UNISDK_LBS_URL", URL_TEST));
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        url += "/" + SERV_API_VERSION;
        return url;
    }

    @Override
    protected void doSepcialConfigVal(JSONObject product) {
        doConfigVal(product, "UNISDK_LBS_URL");
    }

    /**
     * Example: accuracy 0 or 6000 is invalid and exactly 5000 is valid; a latitude or longitude of
     * exactly 0 is also invalid.
     */
    private static boolean checkValid(Location location) {
        return (null != location
                && 0 != location.getAccuracy() && MAX_VALID_ACCURACY >= location.getAccuracy()
                && 0 != location.getLatitude() && 0 != location.getLongitude());
    }

    /**
     * Joins five build fields with "#" and upper-cases them, so each listed entry matches
     * anywhere, whatever its case in the build values.
     */
    private static boolean isBlackListDevices() {
        String defineName = Build.DEVICE + "#" + Build.MANUFACTURER + "#" + Build.BRAND + "#" + Build.BOARD + "#" + Build.MODEL;
        defineName = defineName.toUpperCase();

        for (String item : DEVICE_BLACK_LIST) {
            if (defineName.contains(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The order is request gameid, then YY_GAMEID, then JF_GAMEID; the last one is returned
     * whatever it holds.
     */
    private static String getMyInnerGameId(String gameId) {
        if (!TextUtils.isEmpty(gameId)) {
            return gameId;
        }

        String yyGameId = SdkMgr.getInst().getPropStr("YY_GAMEID");
        if (!TextUtils.isEmpty(yyGameId)) {
            return yyGameId;
        } else {
            return SdkMgr.getInst().getPropStr("JF_GAMEID");
        }
    }

    /**
     * Only the "android" sub-object is recognised; any other shape returns null, and callers then
     * skip coordinates.
     */
    private static String getLocTag(JSONObject object) {
        if (null == object) {
            return null;
        }

        if (object.has("android")) {
            return "android";
        }

        return null;
    }

    /**
     * Safe as an index only because workerExtendFunc clamps mModeSelected to 0..2; it starts as
     * MODE_BALANCE.
     */
    private LocationSettingsRequest getLocationSettingsRequest() {
        return mLocationSettingsRequests[mModeSelected];
    }

    private LocationRequest getLocationRequest() {
        return mLocationRequests[mModeSelected];
    }

    /**
     * Adds the fields to the caller's own request object, so every field the caller sent comes
     * back in the reply; exceptions are swallowed and no reply is sent.
     */
    private void returnPermissionEnable(JSONObject baseObj) {
        try {
            final boolean enable = hasOneLbsPermission();
            final int res = enable ? 1 : 0;

            baseObj.putOpt("result", enable);
            baseObj.putOpt("isLBSAuthorization", res);
            baseObj.putOpt("respCode", 0);
            baseObj.putOpt("respMsg", "suc");
            extendFuncCall(baseObj.toString());
        } catch (Exception ignore) {

        }
    }

    /**
     * True when any runtime permission is granted, so coarse location alone counts as permission.
     */
    private boolean hasOneLbsPermission() {
        for (String item : getRuntimePermissions()) {
            if (ActivityCompat.checkSelfPermission(myCtx, item) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the instance weakly so queued messages do not keep it alive. While in the background
     * it drops every message, including the timeout and CODE_DO_IT.
     */
    private static class WorkerHandler extends Handler {
        private final WeakReference<SdkGoogleLocationX> mRef;

        WorkerHandler(android.os.Looper looper, SdkGoogleLocationX inst) {
            super(looper);

            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            final SdkGoogleLocationX inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }

            if (inst.mInBackground) {
                UniSdkUtils.w(TAG, "app not in foreground, lbs function will not work");
                return;
            }

            switch (msg.what) {
                case CODE_EXTEND_FUNC:
                    inst.workerExtendFunc((String) msg.obj);
                    break;
                case CODE_DIRECT_GET_NEARBY:
                    // Passes the stored nearby location; getNearby and getNearbyReqInfo would swap
                    // it in anyway for a nonzero cursor.
                    inst.doItDirectly(inst.mPreNearbyLocation, (String) msg.obj);
                    break;
                case CODE_CUT_REQ_UPDATE:
                    inst.doAfterLocationReturn(true);
                    break;
                case CODE_DO_IT:
                    inst.doItDirectly(inst.mDoItLocation, (String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Starts ConnectServTask from the UI looper, since AsyncTask.execute must be called on the
     * main thread.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<SdkGoogleLocationX> mRef;

        MainHandler(android.os.Looper looper, SdkGoogleLocationX inst) {
            super(looper);

            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            final SdkGoogleLocationX inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }

            switch (msg.what) {
                case CODE_GET_NEARBY: {
                    // The URL is rebuilt from the current neighbour parameters at send time, not
                    // from those stored in the payload.
                    new ConnectServTask(inst, inst.getReqUrl() + "/" + "neighbor" +
                            inst.getNearbyQueryParam(), METHOD_GET_NEARBY).
                            execute((JSONObject) msg.obj);
                    break;
                }

                case CODE_PERFORM_OTHER_METHOD: {
                    final JSONObject obj = (JSONObject) msg.obj;
                    String methodId = obj.optString("methodId");
                    // The methodId in the payload becomes the last path segment, so "lbsCommonReq"
                    // is sent to the path of the request's serverName.
                    new ConnectServTask(inst, inst.getReqUrl() + "/" + methodId, methodId).
                            execute(obj);
                    break;
                }
            }
        }
    }

    /**
     * Sends one payload to the server in the background, adds distances to the parsed reply and
     * delivers it on the main thread through extendFuncCall.
     */
    private static class ConnectServTask extends AsyncTask<JSONObject, Integer, JSONObject> {
        private final WeakReference<SdkGoogleLocationX> mRef;
        private String mUrl;
        private final String mToken;
        private final String mMethodId;

        ConnectServTask(SdkGoogleLocationX inst, String url, String methodId) {
            UniSdkUtils.i(TAG, "ConnectServTask init");
            mRef = new WeakReference<>(inst);

            // Example: base/v1/foo becomes base/v1/foo?gameid=G; a URL that already has a query
            // gets &gameid=G instead.
            this.mUrl = url + ((url.contains("?")) ? "&" : "?") + "gameid=" + getMyInnerGameId(inst.mCachedGameId);
            // The token is captured now, so a later request's token does not affect this task.
            this.mToken = SdkMgr.getInst().getPropStr("X-LBS-TOKEN");
            this.mMethodId = methodId;
        }

        /**
         * Request extras are added only where the payload lacks the key, so built fields win; the
         * map is cleared after use, so a later task does not reuse it.
         */
        private void appendOtherParams(JSONObject config) throws JSONException {
            final SdkGoogleLocationX inst = mRef.get();
            if (null != inst) {
                for (Map.Entry<String, Object> item : inst.mOtherParams.entrySet()) {
                    if (!config.has(item.getKey())) {
                        config.put(item.getKey(), item.getValue());
                    }
                }
                inst.mOtherParams.clear();
            }
        }

        /**
         * Each entry is prefixed with "&" because mUrl already holds "?gameid=" from the
         * constructor.
         */
        private String getOtherQueryParams() {
            final StringBuilder sb = new StringBuilder();
            final SdkGoogleLocationX inst = mRef.get();
            if (null != inst) {
                for (Map.Entry<String, Object> item : inst.mOtherQueryParams.entrySet()) {
                    sb.append("&").append(item.getKey()).append("=").append(item.getValue());
                }
                inst.mOtherQueryParams.clear();
            }
            return sb.toString();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            UniSdkUtils.i(TAG, "ConnectServTask doInBackground");
            JSONObject result = new JSONObject();
            if (null == jsonObjects || 0 == jsonObjects.length) {
                UniSdkUtils.e(TAG, "no valid json object passed.");
                return result;
            }

            // getNearby needs a token; without one an empty object is returned, which
            // onPostExecute still tags with the methodId and delivers.
            if (TextUtils.isEmpty(mToken) && METHOD_GET_NEARBY.equalsIgnoreCase(mMethodId)) {
                UniSdkUtils.e(TAG, "no valid X_LBS_TOKEN.");
                return result;
            }

            JSONObject config = jsonObjects[0];
            final SdkGoogleLocationX inst = mRef.get();

            // A payload without a valid location, a collected instance, or no network gives
            // respCode 1000 without any request.
            if (!config.has("location") || null == inst ||
                    !UniSdkUtils.isNetworkAvailable(inst.myCtx)) {
                try {
                    result.putOpt("respCode", 1000);
                    result.putOpt("respMsg", "未获取到有效定位信息");
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }
                return result;
            }

            try {
                appendOtherParams(config);
                // re-change url as lat & lng
                final JSONObject jsonLoc = config.optJSONObject("location");
                String tag = getLocTag(jsonLoc);
                if (!TextUtils.isEmpty(tag)) {
                    final JSONObject jsonObjLoc = jsonLoc.optJSONObject(tag);
                    mUrl += "&lat=" + jsonObjLoc.optDouble("lat")
                            + "&log=" + jsonObjLoc.optDouble("log")
                            + getOtherQueryParams();
                }

                // The payload is sent as the body with the captured token. A reply that is not a
                // JSON object leaves result empty; if the distance step fails, result keeps the
                // parsed reply.
                String res = HttpReqUtil.doHttpReq(mUrl, mToken, config.toString());
                result = new JSONObject(res);
                calculateDistances(config, result);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            return result;
        }

        /**
         * Runs on the main thread; a task without a methodId delivers nothing.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            UniSdkUtils.i(TAG, "post, config=" + jsonObject);
            if (!TextUtils.isEmpty(mMethodId)) {
                try {
                    jsonObject.put("methodId", mMethodId);
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }

                final SdkGoogleLocationX inst = mRef.get();
                if (null != inst) {
                    inst.extendFuncCall(jsonObject.toString());
                }
            }
        }

        /**
         * Gives each item in "results" a "distance", in meters, from the request's own point to
         * the item's location.lat and location.log; a reply without "results" or a payload without
         * location.android is left unchanged.
         */
        private void calculateDistances(final JSONObject config, JSONObject response) throws Exception {
            if (null == response || !response.has("results")) {
                UniSdkUtils.w(TAG, "no calculate dist");
                return;
            }

            final JSONObject jsonLoc = config.optJSONObject("location");
            final String tag = getLocTag(jsonLoc);
            if (TextUtils.isEmpty(tag)) {
                UniSdkUtils.w(TAG, "not found src location tag");
                return;
            }

            final JSONObject jsonObjLoc = jsonLoc.optJSONObject(tag);
            final Location src = new Location(tag);
            src.setLatitude(jsonObjLoc.optDouble("lat"));
            src.setLongitude(jsonObjLoc.optDouble("log"));

            final JSONArray results = response.optJSONArray("results");
            for (int i = 0; i != results.length(); ++i) {
                final JSONObject item = results.optJSONObject(i);
                final JSONObject loc = item.optJSONObject("location");
                final Location u = new Location("server");
                u.setLatitude(loc.optDouble("lat"));
                u.setLongitude(loc.optDouble("log"));
                item.put("distance", src.distanceTo(u));
            }

        }
    }
}
