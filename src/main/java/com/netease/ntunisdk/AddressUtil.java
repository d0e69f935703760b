/*
 * Turns a latitude and longitude into one address string, with an upper bound on how long it waits
 * for the geocoder. The lookup runs on a new thread named "lbs-geocoder", and the caller blocks up
 * to limitMs for it.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AddressUtil {
    public static String getAddressWithTimeLimit(final Context ctx, final double lat, final double lng, long limitMs) {
        final FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Only the best match is asked for; the result is "" when the geocoder returns
                // null or nothing.
                final List<Address> list = new Geocoder(ctx).getFromLocation(lat, lng, 1);
                if (null == list || list.isEmpty()) {
                    return "";
                }
                final Address address = list.get(0);
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
                    sb.append(i > 0 ? " " : "").append(address.getAddressLine(i));
                }
                return sb.toString();
            }
        });
        new Thread(task, "lbs-geocoder").start();
        try {
            // A limitMs of 0 or less gives up at once unless the task has already finished.
            return task.get(limitMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Timeout, interruption and any exception from the geocoder (wrapped as
            // ExecutionException) all give "". cancel(true) interrupts the geocoder thread so it
            // does not keep running after the caller has moved on.
            task.cancel(true);
            return "";
        }
    }
}
