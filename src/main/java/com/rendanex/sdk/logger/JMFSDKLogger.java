/*
 * Lazily created singleton that sends analytics events as POST requests and, when configured,
 * reports an ad conversion on game entry. init must run before any Track method, because it builds
 * the config from the SDK key and caches the pack ID, tracking URL and ad-conversion settings used
 * later. Every public Track method funnels into TrackEvent, which posts a fixed set of eight form
 * fields and ignores both the response and I/O errors.
 */
package com.rendanex.sdk.logger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

public class JMFSDKLogger {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static JMFSDKLogger _instance = null;
	
	private Activity _context			= null;
	private JMFSDKConfig _sdkConfig		= null;
	private String _gameID				= "";
	private String _gameCode			= "";
	private String _packID				= "";
	private String _trackEventUrl		= "";
	
	/**
	 * Set only when the ADWORDS_FLAG config value is "T"; the ad-conversion settings below stay
	 * empty otherwise.
	 */
	private boolean isEnableAdWords				= false;
	private String _AdWordsConversionID			= "";
	private String _AdWordsConversionCode		= "";
	private String _AdWordsConversionValue		= "";
	private boolean _AdWordsConversionRepeat	= false;
	
	private JMFSDKLogger() {
		Log.d("JMFSDKLogger", "JMFSDKLogger()");
	}
	
	public static JMFSDKLogger getInstance() {
		Log.d("JMFSDKLogger", "getInstance()");
		
		if (_instance == null)
			_instance = new JMFSDKLogger();
		
		return _instance;		
	}
	
	public void init(Activity context, String SDKKey) {
		_context = context;
		_sdkConfig = new JMFSDKConfig(_context, SDKKey);
		
		_gameID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_ID);
		_gameCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_CODE);
		_packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		_trackEventUrl = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.LOG_TRACK);
		
		String isAdWords = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_FLAG);
		// Exact, case-sensitive match on "T"; any other value, including null, leaves
		// ad-conversion reporting off.
		if ("T".equals(isAdWords)) {
			isEnableAdWords = true;
			_AdWordsConversionID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_ID);
			_AdWordsConversionCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_CODE);
			_AdWordsConversionValue = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_VALUE);
			
			String adwordsRepeat = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.ADWORDS_REPEAT);
			// Repeat reporting accepts either "T" or "t".
			if (adwordsRepeat.equalsIgnoreCase("T"))				
				_AdWordsConversionRepeat = true;
		}
				
	}
	
	/**
	 * Every event sends all eight fields, with unused ones as empty strings. The listener discards
	 * the reply and any IOException, so failures are not passed back to callers.
	 */
	private void TrackEvent(final String eventName
			, final String serverID
			,final String sdkUID
			, final String gameUID
			, final String eventItem
			, final String eventValue
			, final String currency) {
		HttpParameters p = new HttpParameters();
		p.add("pack", _packID);
		p.add("suid", sdkUID);
		p.add("serverID", serverID);
		p.add("guid", gameUID);
		p.add("eventName", eventName);
		p.add("eventItem", eventItem);
		p.add("eventValue", eventValue);
		p.add("currency", currency);
				
		HttpAsyncRunner.request(_trackEventUrl, p, "POST", new HttpRequestListener() {
			public void onComplete(String response) { }
			public void onIOException(IOException e) { }
		});

	}
	
	
	@SuppressWarnings("unused")
	public void onActivityStart(Context context) {
		
	}
	
	@SuppressWarnings("unused")
	public void onActivityStop(Context context) {
		
	}
	
	public void TrackSignIn(String sdkUID) {
		TrackEvent("SignIn", "", sdkUID, "", "", "", "");
	}
	
	public void TrackNewGameUID(String sdkUID, String gameUID) {
		TrackEvent("GameUID", "", sdkUID, gameUID, "", "", "");
	}
	
	public void TrackRoleCreated(String sdkUID, String serverID, String gameUID) {
		TrackEvent("RoleCreated", serverID, sdkUID, gameUID, "", "", "");
	}
	
	public void TrackEntryGame(String sdkUID, String serverID, String gameUID)
    {
		TrackEvent("EntryGame", serverID, sdkUID, gameUID, "", "", "");
		
		// Entering the game is the only event that triggers the conversion report, using the
		// settings cached by init.
		if (isEnableAdWords)
			AdWordsConversionReporter.reportWithConversionId(_context, _AdWordsConversionID, _AdWordsConversionCode, _AdWordsConversionValue, _AdWordsConversionRepeat);
    }
	
	public void TrackPurchase(String sdkUID, String serverID, String gameUID, String productID, float price, String currency) {
		// The price is sent in its float string form, e.g. 0.99f becomes "0.99".
		TrackEvent("IAP", serverID, sdkUID, gameUID, productID, String.valueOf(price), currency);
	}
	
	public void TrackSpend(String sdkUID, String serverID, String gameUID, String category, String itemName, int itemValue) {
		// Category and item name are joined with a hyphen, e.g. "gem" and "sword" with value 5
		// send eventItem "gem-sword" and eventValue "5".
		TrackEvent("Spend", serverID, sdkUID, gameUID, category + "-" + itemName, String.valueOf(itemValue), "");
	}
	
	/**
	 * Public passthrough that lets callers send a custom event name with the same eight fields.
	 */
	public void TrackAction(final String eventName
			, final String serverID
			,final String sdkUID
			, final String gameUID
			, final String eventItem
			, final String eventValue
			, final String currency) {
		TrackEvent(eventName, serverID, sdkUID, gameUID, eventItem, eventValue, currency);
	}
}
