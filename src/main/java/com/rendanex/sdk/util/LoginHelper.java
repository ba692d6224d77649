/*
 * Keeps one signed-in session in memory and mirrors its raw sign-in JSON into private
 * SharedPreferences, so the constructor can restore it. setSignInData stores and parses new JSON,
 * and parseSignInJSON copies fields only when code is "1". checkToken posts the token to the
 * verify URL. It calls clear when the reply is null, has code "0" or cannot be parsed, or when the
 * request fails with an IOException. It then hands control back to the proxy when asked to. Flags
 * are held as "T"/"F" strings.
 */
package com.rendanex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {

	private String _SDKToken				= "";
	private String _UID						= "";
	private String _UIDType					= "";
	private String _PublishKey				= "";
	
	private String _isNewUID				= "F";
	private String _hasAlias				= "F";
	
	private Activity _context				= null;
	private String _SPKey					= "";
	
	private JMFSDKProxy _SDKProxy;		

	public LoginHelper(Activity context) {
		this._context		= context;
		_SDKProxy 		= JMFSDKProxy.getInstance();
		
		// For package com.example.app this gives com_example_app_cache; the same name is used by
		// every read, write and remove below.
		this._SPKey 		= this._context.getPackageName().replace('.', '_') + "_cache";	
		
		// Restoring here makes the getters return the last cached session right after
		// construction.
		this.loadSignInDataFromCache();
	}

	public String getUID() {
		return _UID;
	}

	public String getSDKToken() {
		return this._SDKToken;
	}

	public String getPublishKey() {
		return _PublishKey;
	}

	public String getUIDType() {
		return _UIDType;
	}

	/**
	 * Only "T" in either case counts as true; any other stored text reads as false.
	 */
	public Boolean hasAlias() {
		return _hasAlias.equalsIgnoreCase("T");
	}

	public Boolean isNewUID() {
		return _isNewUID.equalsIgnoreCase("T");
	}	

	public void checkToken(final Boolean needCallback){
		// With no token there is nothing to verify, so only the optional callback runs.
		if (!_SDKToken.equals("")) {
			String tokenVerifyUrl = _SDKProxy.getSDKConfig().getSDKUrl(JMFSDKConfig.SDKUrl.TOKEN_VERIFY);
			
			HttpParameters parameter = new HttpParameters();
			parameter.add("token", this._SDKToken);

			HttpAsyncRunner.request(tokenVerifyUrl, parameter, "POST",
					new HttpRequestListener() {
						@Override
						public void onComplete(String result) {
							// A null result clears the session like a rejected token.
							if (result == null) {
								clear();
								
								//try callback
								if(needCallback){
									_SDKProxy.loginAfterCheckToken();
								}
							} else {
								Log.d("checkToken", result);
								
								String output = JMFSDKUtil.decodeBase64(result);
								// Defaults to "0", so a reply whose decoded text is not JSON or
								// lacks code is treated as rejected.
								String code = "0";
								try {
									JSONObject json = new JSONObject(output);
									
									code = json.getString("code");
									
								} catch (JSONException e) {
								}
								
								// Any code other than "0" keeps the current session.
								if( "0".equals(code)){
									clear();
								}
								
								Log.d("checkToken onComplete", needCallback.toString());
								
								//try callback
								if(needCallback){
									_SDKProxy.loginAfterCheckToken();
								}
							}
						}

						@Override
						public void onIOException(IOException e) {
							// A network failure also drops the session, so a token that could not
							// be verified is not kept.
							clear();
							
							//try callback
							if(needCallback){
								_SDKProxy.loginAfterCheckToken();
							}
						}
					});
			
		}else{
			if(needCallback){
				_SDKProxy.loginAfterCheckToken();
			}
		}
		
	}
	
	/**
	 * Based on UID alone; the token is not checked.
	 */
	public Boolean hasData(){
		if(!"".equalsIgnoreCase(this._UID)){
			return true;
		}else{
			return false;
		}
	}

	public void loadSignInDataFromCache(){
		
		// Without an activity there are no preferences to read, so the fields keep their defaults.
		if(this._context == null ){
			return;
		}
		
		SharedPreferences signInData = this._context.getSharedPreferences(this._SPKey, Context.MODE_PRIVATE);
		
		String cacheData = signInData.getString("SignInCache", "");
		// the cache holds the session token, so only its size is logged
		Log.d("cacheData", String.valueOf(cacheData.length()));
		if(!cacheData.equals("")){
			this.parseSignInJSON(cacheData);
		}
	}
	
	public void setSignInData(String data){

		if(this._context != null ){
			SharedPreferences signInData = this._context.getApplicationContext().getSharedPreferences(this._SPKey, Context.MODE_PRIVATE);
			// The raw text is cached before parsing, so it is stored even when its code is not
			// "1"; commit writes synchronously.
			signInData.edit().putString("SignInCache", data).commit();			
		}
		
		parseSignInJSON(data);
	}
	
	public void clear(){
		
		if(this._context != null ){
			SharedPreferences signInData = this._context.getApplicationContext().getSharedPreferences(this._SPKey, Context.MODE_PRIVATE);
			signInData.edit().remove("SignInCache").commit();
		}
		
		//clear data
		this._SDKToken				= "";
		this._UID					= "";
		this._UIDType				= "";
		this._PublishKey			= "";
		
		this._hasAlias				= "F";
		this._isNewUID				= "F";
	}
	
	/**
	 * Fields are assigned in order, so if a later key is missing the JSONException leaves earlier
	 * ones already updated; with any code other than "1" nothing changes.
	 */
	private void parseSignInJSON(String data){
		try {
			JSONObject json = new JSONObject(data);
			
			String code = json.getString("code");
			
			if("1".equals(code)){
				this._SDKToken		= json.getString("SDKToken");
				this._UID			= json.getString("UID");
				this._UIDType		= json.getString("UIDType");
				this._hasAlias		= json.getString("hasAlias");
				this._isNewUID		= json.getString("isNewUID");
				
				this._PublishKey	= json.getString("pk");
				// pk arrives Base64-encoded; the decoded bytes become a string in the platform
				// default charset.
				this._PublishKey	= new String(Base64.decode(this._PublishKey, Base64.DEFAULT));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
