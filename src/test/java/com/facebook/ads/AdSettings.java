package com.facebook.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test double of the Facebook ads settings that SdkAdMob reaches by reflection: records each call. */
public class AdSettings {
    public static final List<String> calls = new ArrayList<>();

    public static void setDataProcessingOptions(String[] options) {
        calls.add(Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        calls.add(Arrays.toString(options) + " " + country + " " + state);
    }
}
