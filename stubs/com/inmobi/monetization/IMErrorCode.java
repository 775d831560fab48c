package com.inmobi.monetization;

/**
 * Stand-in for the ad SDK's error codes: only the values that the example and the tests name.
 */
public enum IMErrorCode {
    NO_FILL,
    NETWORK_ERROR
}
