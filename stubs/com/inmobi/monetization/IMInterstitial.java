package com.inmobi.monetization;

/**
 * Stand-in for the ad SDK's rewarded-video interstitial: a type only, which the listener's
 * callbacks are handed.
 */
public class IMInterstitial {
}
