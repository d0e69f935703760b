// Stand-in for the channel framework's ad module (not served here): one ad unit, its kind and its show/finish times.
package com.netease.ntunisdk.adv2;

public class AdUnit {
    public final String type;
    final AdCommonInterface adv;
    long showTime;
    long finishTime;

    AdUnit(String type, AdCommonInterface adv) {
        this.type = type;
        this.adv = adv;
    }

    public void markShowTime() {
        showTime = System.currentTimeMillis();
    }

    public void markFinishTime() {
        finishTime = System.currentTimeMillis();
    }
}
