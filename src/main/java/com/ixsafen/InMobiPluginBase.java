package com.ixsafen;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the plugin's events on to the game engine
 *
 */
public class InMobiPluginBase
{
	/**
	 * Sends a message to a method of a game object in the engine
	 */
	public void UnitySendMessage( String gameObject, String method, String message )
	{
		// Passes the call straight on, with no check of its arguments.
		UnityPlayer.UnitySendMessage( gameObject, method, message );
	}


	/**
	 * Turns the map into one JSON object's text
	 */
	public String mapToJSON( Map<String,String> map )
	{
		return new JSONObject( map ).toString();
	}


	/**
	 * Turns the map into one JSON object's text, each entry under its key's text, since
	 * JSONObject( Map ) takes every key for a String
	 */
	public String mapToJSONObject( Map<Object,Object> map )
	{
		// Keys are turned into text with String.valueOf, so a null key becomes "null", and keys 1
		// and "1" both become "1", leaving one entry, the later in HashMap order.
		Map<String,Object> byText = new HashMap<String,Object>();
		for( Map.Entry<Object,Object> entry : map.entrySet() )
			byText.put( String.valueOf( entry.getKey() ), entry.getValue() );

		return new JSONObject( byText ).toString();
	}
}
