/*
 * Builds a permission request JSON (channel, requestCode, permissions as an array, optional tips)
 * and hands it to SdkMgr.requestPermission. The grant results come back through the activity's
 * onRequestPermissionsResult, which passes them to SdkMgr.
 */
package com.netease.ntunisdk;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LbsPermissionUtil {
    public static void toReqPermissionWithPermissionKit(String channel, Activity activity, int requestCode,
                                                        String[] permissions) throws JSONException {
        final JSONObject req = new JSONObject();
        req.put("channel", channel);
        req.put("requestCode", requestCode);
        final JSONArray array = new JSONArray();
        for (String item : permissions) {
            array.put(item);
        }
        req.put("permissions", array);
        // Tips are added only when ENABLE_UNISDK_PERMISSION_TIPS is exactly 1; when the property
        // is missing it defaults to 0, so no tips are sent.
        if (1 == SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0)) {
            req.put("tips", SdkMgr.getInst().getPropStr("UNISDK_LBS_PERMISSION_TIPS"));
        }
        SdkMgr.getInst().requestPermission(activity, req);
    }
}
