package com.inmobi.monetization;

import java.util.Map;

/**
 * Stand-in for the ad SDK's interstitial listener: the callbacks that the SDK calls on an ad.
 */
public interface IMInterstitialListener {
    void onInterstitialFailed(IMInterstitial plugin, IMErrorCode iec);

    void onInterstitialLoaded(IMInterstitial plugin);

    void onShowInterstitialScreen(IMInterstitial plugin);

    void onDismissInterstitialScreen(IMInterstitial plugin);

    void onInterstitialInteraction(IMInterstitial plugin, Map<String, String> params);

    void onLeaveApplication(IMInterstitial plugin);
}
