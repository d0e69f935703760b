// Stand-in for the channel framework's ad module (not served here): the channel makes the implementation of an ad unit.
package com.netease.ntunisdk.adv2;

public interface NewAdListener {
    AdCommonInterface newAdv(String adUnitId, String adType);
}
