package com.inmobi.monetization;

import java.util.Map;

/**
 * Stand-in for the ad SDK's incentivised listener: called when the user has earned the reward.
 */
public interface IMIncentivisedListener {
    void onIncentCompleted(IMInterstitial plugin, Map<Object, Object> params);
}
