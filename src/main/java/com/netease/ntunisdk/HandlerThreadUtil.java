/*
 * Creates and starts one shared HandlerThread named "lbs-worker" on first use and returns that
 * same thread on every later call; the lock keeps two first callers from each starting one.
 */
package com.netease.ntunisdk;

import android.os.HandlerThread;

public class HandlerThreadUtil {
    private static HandlerThread sWorkerThread;

    public static synchronized HandlerThread getWorkerThread() {
        if (null == sWorkerThread) {
            sWorkerThread = new HandlerThread("lbs-worker");
            sWorkerThread.start();
        }
        return sWorkerThread;
    }
}
