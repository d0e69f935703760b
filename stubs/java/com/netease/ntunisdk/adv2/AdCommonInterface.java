// Stand-in for the channel framework's ad module (not served here): one ad unit's implementation in a channel.
package com.netease.ntunisdk.adv2;

public interface AdCommonInterface {
    void load(AdUnit adUnit);

    boolean show(AdUnit adUnit);
}
