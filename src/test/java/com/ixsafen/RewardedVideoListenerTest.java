/*
 * Calls each listener callback once, in order, and compares the messages read from the engine's
 * log tag with the exact text expected. Map payloads arrive as JSON, and the error arrives as its
 * ordinal.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoListenerTest {
    @Test
    public void everyCallbackReachesTheEngineWithItsPayload() {
        RewardedVideoListener listener = new RewardedVideoListener();
        IMInterstitial ad = new IMInterstitial();

        listener.onInterstitialLoaded(ad);
        listener.onShowInterstitialScreen(ad);
        listener.onInterstitialInteraction(ad, Map.of("button", "skip"));
        // A HashMap because Map.of refuses null values, and the null here must come out as JSON
        // null. The key 1 must come out as "1".
        Map<Object, Object> reward = new HashMap<>(Map.of(1, "gold", "amount", 5));
        reward.put("bonus", null);
        listener.onIncentCompleted(ad, reward);
        listener.onDismissInterstitialScreen(ad);
        listener.onLeaveApplication(ad);
        listener.onInterstitialFailed(ad, IMErrorCode.NETWORK_ERROR);

        List<String> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
        // The list is compared in order, so each callback must send exactly one message.
        assertEquals(List.of(
                "InMobiAndroidManager.onRewardedVideoLoaded()",
                "InMobiAndroidManager.onShowRewardedVideoScreen()",
                "InMobiAndroidManager.onRewardedVideoInteraction({\"button\":\"skip\"})",
                "InMobiAndroidManager.onRewardedVideoIncentCompleted({\"1\":\"gold\",\"amount\":5,\"bonus\":null})",
                "InMobiAndroidManager.onDismissRewardedVideoScreen()",
                "InMobiAndroidManager.onRewardedVideoLeaveApplication()",
                "InMobiAndroidManager.onRewardedVideoFailed(" + IMErrorCode.NETWORK_ERROR.ordinal() + ")"), messages);
    }
}
