/*
 * Turns the device's latest Wi-Fi scan results into a JSON array of ssid, mac (BSSID) and signal
 * level. It keeps the last array built in a static field for later readers through getArray.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiListUtil {
    /**
     * Starts as an empty array, so getArray never returns null, even before the first scan is
     * read.
     */
    private static JSONArray sArray = new JSONArray();

    public static JSONArray acquireSingleWifiList2(Context ctx) {
        final JSONArray array = new JSONArray();
        try {
            final WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getScanResults returns the results of the last scan without starting a new one; a
            // null list leaves the array empty.
            final List<ScanResult> results = wm.getScanResults();
            if (null != results) {
                for (ScanResult item : results) {
                    final JSONObject obj = new JSONObject();
                    obj.put("ssid", item.SSID);
                    obj.put("mac", item.BSSID);
                    obj.put("level", item.level);
                    array.put(obj);
                }
            }
        } catch (Exception e) {
            // On any failure, the entries added so far are still cached and returned; "" + guards
            // against a null message.
            UniSdkUtils.w("WifiListUtil", "" + e.getMessage());
        }
        sArray = array;
        return array;
    }

    public static JSONArray getArray() {
        return sArray;
    }
}
