/*
 * Stores the ad consent flag under "consent" in the private "admob_gdpr" preferences, written with
 * apply(), so the write is asynchronous.
 */
package com.netease.ntunisdk;

import android.content.Context;

public class GdprUtils {
    public static void set(Context context, boolean consent) {
        context.getSharedPreferences("admob_gdpr", Context.MODE_PRIVATE).edit().putBoolean("consent", consent).apply();
    }
}
