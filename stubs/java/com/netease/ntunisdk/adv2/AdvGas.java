// Stand-in for the channel framework's ad module (not served here): the answer of an ad confirmation.
package com.netease.ntunisdk.adv2;

public class AdvGas {
    public enum AdvGasCallbackResult { SUCCESS, FAIL }

    public interface AdvGasCallback {
        void onResult(AdvGasCallbackResult result, String msg);
    }
}
