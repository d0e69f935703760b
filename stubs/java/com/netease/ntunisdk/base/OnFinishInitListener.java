// Stand-in for the channel framework (not served here): told when a channel has finished init.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
