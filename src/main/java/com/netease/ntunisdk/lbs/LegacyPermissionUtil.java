package com.netease.ntunisdk.lbs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class LegacyPermissionUtil {
    public static int checkSelfPermission(Context ctx, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ctx.checkSelfPermission(permission);
        }
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }
}
