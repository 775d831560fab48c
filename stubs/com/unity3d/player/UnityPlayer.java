package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the game engine's player: each message that the plugin sends to the engine is
 * logged under one tag, so that a run and a test can read what reached the engine.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs the call instead of delivering the message to a game object, as Unity does.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
