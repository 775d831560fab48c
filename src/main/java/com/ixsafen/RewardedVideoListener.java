package com.ixsafen;

import android.util.Log;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

/**
 * Recieve events from rewarded videos
 *
 */
public class RewardedVideoListener extends InMobiPluginBase implements IMInterstitialListener, IMIncentivisedListener
{
	/**
	 * Notifies the ad load has failed
	 * 
	 * @param 	plugin		The rewarded video interstitial.
	 * @param	iec			An enum with the detail of the error.
	 */
	@Override
	public void onInterstitialFailed( IMInterstitial plugin, IMErrorCode iec )
	{
        Log.d( "Prime31.InMobiPlugin", "onRewardedVideoFailed callback called" );
		// The error is sent to Unity as its enum ordinal. The Unity side must map the number back
		// using the same enum order.
		UnitySendMessage( "InMobiAndroidManager", "onRewardedVideoFailed", String.valueOf( iec.ordinal() ) );
	}


	/**
	 * Notifies Unity that the ad has loaded
	 * 
	 * @param 	plugin		The rewarded video interstitial.
	 */
	@Override
	public void onInterstitialLoaded( IMInterstitial plugin )
	{
        Log.d( "Prime31.InMobiPlugin", "onRewardedVideoLoaded callback called" );
		// An empty string is sent because this event carries no data.
		UnitySendMessage( "InMobiAndroidManager", "onRewardedVideoLoaded", "" );
	}


	/**
	 * Notifies Unity that the ad is being presented full screen
	 * 
	 * @param 	plugin		The rewarded video interstitial.
	 */
	@Override
	public void onShowInterstitialScreen( IMInterstitial plugin )
	{
        Log.d( "Prime31.InMobiPlugin", "onShowRewardedVideoScreen callback called" );
		UnitySendMessage( "InMobiAndroidManager", "onShowRewardedVideoScreen", "" );
	}

	/**
	 * Notifies Unity that the ad was dismissed
	 * 
	 * @param 	plugin		The rewarded video interstitial.
	 */
	@Override
	public void onDismissInterstitialScreen( IMInterstitial plugin )
	{
        Log.d( "Prime31.InMobiPlugin", "onDismissRewardedVideoScreen callback called" );
		UnitySendMessage( "InMobiAndroidManager", "onDismissRewardedVideoScreen", "" );
	}


	/**
	 * Sends the interaction parameters to Unity as JSON.
	 */
	@Override
	public void onInterstitialInteraction( IMInterstitial plugin, Map<String,String> params )
	{
        Log.d( "Prime31.InMobiPlugin", "onRewardedVideoInteraction callback called" );
		// The interaction parameters are passed to Unity as one JSON string.
		UnitySendMessage( "InMobiAndroidManager", "onRewardedVideoInteraction", mapToJSON( params ) );
	}


	/**
	 * Notifies Unity that the user is leaving the application
	 * 
	 * @param 	plugin		The rewarded video interstitial.
	 */
	@Override
	public void onLeaveApplication( IMInterstitial plugin )
	{
        Log.d( "Prime31.InMobiPlugin", "onRewardedVideoLeaveApplication callback called" );
		UnitySendMessage( "InMobiAndroidManager", "onRewardedVideoLeaveApplication", "" );
	}


	/**
	 * Notifies Unity that an incentivised interaction has been completed and logs the reward parameters
	 */
	@Override
	public void onIncentCompleted( IMInterstitial plugin, Map<Object,Object> params )
	{
        Log.d( "Prime31.InMobiPlugin", "onRewardedVideoIncentCompleted callback called" );

		// The reward parameters go to Unity before the logging loop runs, so Unity gets them even
		// if logging throws.
		UnitySendMessage( "InMobiAndroidManager", "onRewardedVideoIncentCompleted", mapToJSONObject( params ) );
		
        for( Object o : params.keySet() )
        {
            String key = o.toString();
            // Each value is looked up by the key itself and then turned to text for the
            // debug log.
            String value = String.valueOf( params.get( o ) );
            
            Log.d( "onIncentCompleted", key + ":" + value );
        }
	}
}
