/*
 * Static flags and test device ids from the last ad request, shared process-wide; AdMobTest reads
 * them after a load.
 */
package com.netease.ntunisdk.adapter;

public class UniAdmobAdapter {
    public static boolean npaInterstitial;
    public static boolean npaRewarded;
    public static String[] testDevicesForInterstitial;
}
