/*
 * Decodes a settings string into game, channel and Facebook identifiers, and reads AdWords values
 * from Android string resources. Construction must come first, because it fills the fields that
 * getConfigValue, getSDKUrl and getPostParameter later embed. getSDKUrl looks up a path resource
 * for each action and Base64-encodes a JSON object of the action and identifiers into the query.
 * Its map overload appends a second Base64 JSON argument. getMD5Hash salts its input with the hash
 * cut from the settings string.
 */
package com.rendanex.sdk;

import android.app.Activity;
import android.util.Base64;

import com.rendanex.sdk.util.MD5Wrapper;
import com.rendanex.sdk.util.ResourceHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JMFSDKConfig {
	
	
	private Activity _context;
	
	/**
	 * Holds the first 32 characters of the settings string, which getMD5Hash appends to every
	 * input before hashing.
	 */
	private String _sdkHash = "";
	private String _baseDomain = "";
	private String _packID = "";
	private String _gameID = "";
	private String _gameCode = "";
	private String _gameName = "";
	private String _channelCode = "";
	private String _vendorCode = "";
	private String _fbAppID = "";
	private String _fbAppNameSpace = "";
	private String _fbAppSecret = "";
	
	/**
	 * These defaults are always replaced in the constructor by values read from string resources.
	 */
	private String _AdWordsFlag = "F";
	private String _AdWordsConversionID = "";
	private String _AdWordsConversionCode = "";
	private String _AdWordsConversionValue = "";
	private String _AdWordsConversionRepeat = "F";
	
	// Settings string: 32-char hash, one separator char, then Base64-encoded JSON.
	public JMFSDKConfig(Activity context, String settingStr) {
		_context = context;
		// settingStr must be at least 33 characters long, or substring throws
		// StringIndexOutOfBoundsException. The character at index 32 is skipped.
		String sdkhash = settingStr.substring(0, 32);
		String base = settingStr.substring(33);
		String vs = new String(Base64.decode(base, Base64.DEFAULT));
		
		 String g = "";
		 String p = "";
		 String f = "";
		 String d = "";
		 
		_sdkHash = sdkhash;
		// getString throws when a key is missing, so a missing key leaves that field and every
		// later one empty. For example, without "A" neither F nor D is read.
		try {
			JSONObject json = new JSONObject(vs);
			g = json.getString("G");
			p = json.getString("P");
			json.getString("A");
			f = json.getString("F");
			d = json.getString("D");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An empty value keeps the field's default of "".
		if (!"".equalsIgnoreCase(g))
			_gameName = g;
		if (!"".equalsIgnoreCase(p)) {
			// P needs at least five dot-separated parts, or indexing throws
			// ArrayIndexOutOfBoundsException, and extra parts are ignored. For example,
			// "a.b.c.d.e" sets pack a, game ID b, game code c, channel d and vendor e.
			String[] p1 = p.split("\\.");
			_packID = p1[0];
			_gameID = p1[1];
			_gameCode = p1[2];
			_channelCode = p1[3];
			_vendorCode = p1[4];
		}
		if (!"".equalsIgnoreCase(f)) {
			// F needs at least three dot-separated parts: app ID, namespace and secret, in that
			// order.
			String[] f1 = f.split("\\.");
			_fbAppID = f1[0];
			_fbAppNameSpace = f1[1];
			_fbAppSecret = f1[2];
		}
		if (!"".equalsIgnoreCase(d))
			_baseDomain = d;
		
		// Each lookup goes through ResourceHelper by resource name, so the five jmfurl_ string
		// resources must exist in the app.
		_AdWordsFlag = getStringValue("jmfurl_enable_AdWords");
		_AdWordsConversionID = getStringValue("jmfurl_AdWordsConversionID");
		_AdWordsConversionCode = getStringValue("jmfurl_AdWordsConversionCode");
		_AdWordsConversionValue = getStringValue("jmfurl_AdWordsConversionValue");
		_AdWordsConversionRepeat = getStringValue("jmfurl_AdWordsConversionRepeat");
		
	}
	
	/**
	 * Returns "" only for the default branch. Switching on a null key throws NullPointerException.
	 */
	public String getConfigValue(ConfigKey key){
		String val = "";
		switch(key) {
			case PACK_ID:
				val = _packID;
				break;
			case GAME_ID:
				val = _gameID;
				break;
			case GAME_CODE:
				val = _gameCode;
				break;
			case GAME_NAME:
				val = _gameName;
				break;
			case CHANNEL_CODE:
				val = _channelCode;
				break;
			case VENDOR_CODE:
				val = _vendorCode;
				break;
			case FB_APP_ID:
				val = _fbAppID;
				break;
			case FB_SECRET:
				val = _fbAppSecret;
				break;
			case FB_NAME_SPACE:
				val = _fbAppNameSpace;
				break;
			case ADWORDS_FLAG:
				val = _AdWordsFlag;
				break;
			case ADWORDS_ID:
				val = _AdWordsConversionID;
				break;
			case ADWORDS_CODE:
				val = _AdWordsConversionCode;
				break;
			case ADWORDS_VALUE:
				val = _AdWordsConversionValue;
				break;
			case ADWORDS_REPEAT:
				val = _AdWordsConversionRepeat;
				break;
			default:
				break;
		}
		return val;
	}
	
	/**
	 * Keys are inserted without escaping, while values are quoted by JSONObject.quote, and entries
	 * follow HashMap iteration order. For example, {uid=7} gives {"debug":"0","uid":"7"}, which is
	 * then appended Base64-encoded as &params=.
	 */
	public String getSDKUrl(SDKUrl api, HashMap<String, String> map) {

		String url = getSDKUrl(api);
		String params = "\"debug\":\"0\"";
		
		for (Object key : map.keySet()) {
			params +=  ",\"" + key + "\":" + JSONObject.quote(map.get(key));
		}
		params = "{" + params  + "}";
		url += "&params=" + new String(Base64.encode(params.getBytes(), Base64.NO_WRAP));
		
		return url;
			
	}
	
	/**
	 * Several actions share the jmfurl_webpage path and differ only in the action name placed in
	 * the encoded query.
	 */
	public String getSDKUrl(SDKUrl api) {
		
		String k = "";
		String action = "";
		
		switch(api) {
		case ACC_SIGNIN:
			k = "jmfurl_acc_sign_in";
			action = "ACC_SIGNIN";
			break;
		case ACC_SIGNUP:
			k = "jmfurl_acc_sign_up";
			action = "ACC_SIGNUP";
			break;
		case FB_AUTH:
			k = "jmfurl_fb_auth";
			action = "FB_AUTH";
			break;
		case FB_SIGNIN:
			k = "jmfurl_fb_sign_in";
			action = "FB_SIGNIN";
			break;
		case GUEST_SIGNIN:
			k = "jmfurl_guest_sign_in";
			action = "GUEST_SIGNIN";
			break;
		case SET_ALIAS:
			k = "jmfurl_set_alias";
			action = "SET_ALIAS";
			break;
		case TOKEN_VERIFY:
			k = "jmfurl_token_verify";
			action = "TOKEN_VERIFY";
			break;
		case REPORT:
			k = "jmfurl_webpage";
			action = "REPORT";
			break;
		case GP_PURCHASE_VERIFY:
			k = "jmfurl_gp_verify";
			action = "GP_PURCHASE_VERIFY";
			break;
		case CHECK_ITEM_INFO:
			k = "jmfurl_item_check";
			action = "CHECK_ITEM_INFO";
			break;
		case SDK_PURCHASE:
			k = "jmfurl_sdk_purchase";
			action = "SDK_PURCHASE";
			break;
		case SDK_DEPOSIT:
			k = "jmfurl_webpage";
			action = "DEPOSIT";
			break;
		case EVENT_PAGE:
			k = "jmfurl_webpage";
			action = "EVENT";
			break;
		case LOG_TRACK:
			k = "jmfurl_log_track";
			action = "LOG_TRACK";
			break;
		case TRACK_EVENT:
			k = "jmfurl_track_event";
			action = "TRACK_EVENT";
			break;
		case TRACK_PURCHASE:
			k = "jmfurl_track_purchase";
			action = "TRACK_PURCHASE";
			break;
		case MEMBER_INFO:
			k = "jmfurl_webpage";
			action = "MEMBER_INFO";
			break;
		case GAME_NEWS:
			k = "jmfurl_webpage";
			action = "GAME_NEWS";
			break;
		case GAME_BONUS:
			k = "jmfurl_webpage";
			action = "GAME_BONUS";
			break;
		case QUERY_INVENTORY:
			k = "jmfurl_query_inventory";
			action = "QUERY_INVENTORY";
			break;
		case CONSUME_PURCHASE:
			k = "jmfurl_consume_purchase";
			action = "CONSUME_PURCHASE";
			break;
		case MYCARD_AUTH:
			k = "jmfurl_mycard_auth";
			action = "MYCARD_AUTH";
			break;
		case MYCARD_VERIFY:
			k = "jmfurl_mycard_verify";
			action = "MYCARD_VERIFY";
			break;
		default:
			break;
		}
		
		// The resource string is appended straight after the domain, with no separator added.
		String path = _context.getResources().getString(ResourceHelper.getResourceIdentifier(_context, "string", k));
		 	
		
		// Identifier fields are concatenated without escaping, so a quote inside one would break
		// the JSON.
		String params = "{\"action\":\"" + action + "\","  
				+ "\"pack\":\"" + _packID + "\","  
				+ "\"gameID\":\"" + _gameID + "\","  
				+ "\"gameCode\":\"" + _gameCode + "\","  
				+ "\"gameName\":\"" + _gameName + "\","  
				+ "\"channelCode\":\"" +  _channelCode + "\","
				+ "\"vendorCode\":\"" +  _vendorCode +  "\"}";

		return "https://" + _baseDomain + path + "?action=" + new String(Base64.encode(params.getBytes(), Base64.NO_WRAP));
	}
	
	public String getStringValue(String key) {
		return _context.getResources().getString(ResourceHelper.getResourceIdentifier(_context, "string", key));
	}
	
	/**
	 * Builds the same JSON as getSDKUrl's query but with no action or debug entry, and returns it
	 * Base64-encoded behind the pack ID and a dot.
	 */
	public String getPostParameter(HashMap<String, String> map) {
		
		String params = "\"pack\":\"" + _packID + "\","  
				+ "\"gameID\":\"" + _gameID + "\","  
				+ "\"gameCode\":\"" + _gameCode + "\","  
				+ "\"gameName\":\"" + _gameName + "\","  
				+ "\"channelCode\":\"" +  _channelCode + "\","
				+ "\"vendorCode\":\"" +  _vendorCode +  "\"";
		
		for (Object key : map.keySet()) {
			params +=  ",\"" + key + "\":" + JSONObject.quote(map.get(key));
		}
		
		params = "{" + params  + "}";
	
		return _packID + "." + new String(Base64.encode(params.getBytes(), Base64.NO_WRAP));
	}
	
	
	/**
	 * The salt is concatenated after the input, so the hashed string is str followed by the
	 * 32-character SDK hash.
	 */
	public String getMD5Hash(String str) {
		
		return MD5Wrapper.getHash(str + _sdkHash);
		
	}
	
	
	/**
	 * Selects which parsed or resource-loaded field getConfigValue returns.
	 */
	public enum ConfigKey {
		PACK_ID,
		GAME_ID,
		GAME_CODE,
		GAME_NAME,
		CHANNEL_CODE,
		VENDOR_CODE,
		FB_APP_ID,
		FB_SECRET,
		FB_NAME_SPACE,
		ADWORDS_FLAG,
		ADWORDS_ID,
		ADWORDS_CODE,
		ADWORDS_VALUE,
		ADWORDS_REPEAT
	}
	
	/**
	 * Selects the resource path key and action name that getSDKUrl places into the URL.
	 */
	public enum SDKUrl {
		ACC_SIGNIN,
		ACC_SIGNUP,
		FB_AUTH,
		FB_SIGNIN,
		GUEST_SIGNIN,
		SET_ALIAS,
		TOKEN_VERIFY,
		REPORT,
		GP_PURCHASE,
		GP_PURCHASE_VERIFY,
		CHECK_ITEM_INFO,
		SDK_PURCHASE,
		SDK_DEPOSIT,
		EVENT_PAGE,
		LOG_TRACK,
		TRACK_EVENT,	
		TRACK_PURCHASE,
		MEMBER_INFO,
		GAME_NEWS,
		GAME_BONUS,
		QUERY_INVENTORY,
		CONSUME_PURCHASE,
		MYCARD_AUTH,
		MYCARD_VERIFY
	}
	
}
