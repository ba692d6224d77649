/*
 * Holds one shared SDK proxy that keeps the configuration, login helper, game and server
 * identifiers, and the callbacks supplied by game code. init must run first, because it creates
 * the config and login helper that almost every other method reads. Each UI entry point stores its
 * arguments and callback, then starts an SDK activity through an Intent. The matching
 * on...Finished methods later pass results to the stored callback. The two purchase queries post
 * signed form fields over HTTP and always answer the callback, either with the decoded response or
 * with a fixed JSON error string.
 */
package com.rendanex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rendanex.sdk.ui.CustomerReportActivity;
import com.rendanex.sdk.ui.EventPageActivity;
import com.rendanex.sdk.ui.GPPurchaseItemActivity;
import com.rendanex.sdk.ui.GameBonusPageActivity;
import com.rendanex.sdk.ui.GameNewsPageActivity;
import com.rendanex.sdk.ui.LoginEntryActivity;
import com.rendanex.sdk.ui.MemberInfoPageActivity;
import com.rendanex.sdk.ui.MycardPurchaseActivity;
import com.rendanex.sdk.ui.SDKQuickButton;
import com.rendanex.sdk.ui.SetAliasAccountActivity;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

public class JMFSDKProxy{
	/**
	 * Created on the first getInstance call and then reused, so all callers share the fields
	 * below.
	 */
	private static JMFSDKProxy _instance = null;
	
	/* for API */
	private String _gameID = "";
	private String _gameCode = "";
	/**
	 * Overwritten by setAvatarInfo, customerReport, every show...Page method and both purchase
	 * entry points, so the latest caller's server ID is the one used in queryUnconsumedPurchases.
	 */
	private String _serverID = "";
	/**
	 * Kept Base64-encoded with NO_WRAP; getAvatarName reverses the encoding.
	 */
	private String _avatarName = "";
	/* for API */
	
	/* members */
	private Activity _context = null;
	/**
	 * Null until init runs; any method that reads the config or login helper before then throws a
	 * NullPointerException.
	 */
	private JMFSDKConfig _sdkConfig = null;
	private LoginHelper _loginHelper = null;
	/**
	 * Assigned only in showFloatButton, so the hide and panel methods must be called after it.
	 */
	private SDKQuickButton _quickButton;
	
	/* Callbacks */
	private Boolean _isInternalSwitch = false;
	
	/**
	 * Records the caller's activity, but intents are still started from _context.
	 */
	private Activity _callbackContext = null;
	/**
	 * Each callback field is replaced on every call of its entry point, so only the most recent
	 * callback receives a result, and a null callback is skipped.
	 */
	private IJMFSDKProxyCallback _loginCallback = null;
	private IJMFSDKProxyCallback _uiCloseCallback = null;
	private IJMFSDKProxyCallback _GPPurchaseItemCallback = null;
	private IJMFSDKProxyCallback _MycardPurchaseCallback = null;
	private IJMFSDKProxyCallback _webPageCallback = null;
	/* members */

	// === Public ===
	public JMFSDKConfig getSDKConfig(){
		return _sdkConfig;
	}
	
	public LoginHelper getLoginHelper(){
		return _loginHelper;
	}
	
	public Activity getContext(){
		return _context;
	}

	public String getGameID(){
		return _gameID;
	}

    public String getGameCode(){
        return _gameCode;
    }
	
	public String getServerID(){
		return _serverID;
	}
	
	public String getAvatarName(){
		// Decodes with the platform default charset, matching the getBytes call used when
		// encoding.
		return new String(Base64.decode(_avatarName, Base64.NO_WRAP));
	}
	// === Public ===

	public static JMFSDKProxy getInstance() {
		Log.d("JMFSDKProxy", "getInstance()");

		if(_instance == null){
			_instance = new JMFSDKProxy();
		}
		
		return _instance;
	}
	
	private JMFSDKProxy() {
		Log.d("JMFSDKProxy", "JMFSDKProxy()");
	}

	/**
	 * Order matters here: the config must exist before the game ID and code are read from it. The
	 * login helper is then created, and it checks the stored token with false, while login passes
	 * true.
	 */
	public void init(Activity context, String SDKKey){
		_context = context;

		_sdkConfig = new JMFSDKConfig(_context, SDKKey);
		_gameID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_ID);
        _gameCode = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.GAME_CODE);

		_loginHelper = new LoginHelper(_context);
		Log.d("JMFSDKProxy", "_loginHelper:" + _loginHelper.toString());

		Log.d("JMFSDKProxy", "_loginHelper.checkToken()");
		_loginHelper.checkToken(false);
	}
	
	public void setSDKUICloseCallback(IJMFSDKProxyCallback callback){
		_uiCloseCallback = callback;
	}
	
	public void showFloatButton(){
		// Passes the full screen size in pixels to the button so it can place itself.
		DisplayMetrics dm = new DisplayMetrics(); 		
        _context.getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int vWidth = dm.widthPixels;
        int vHeight = dm.heightPixels;
		
		// Each call builds a new button and drops the reference to the previous one, so
		// hideFloatButton acts only on the newest button.
		_quickButton = new SDKQuickButton(_context);		
		_quickButton.show(_context, vWidth, vHeight);
	}

	public void hideFloatButton(){
		_quickButton.hide();
	}

	public void showQuickPanel(){
		_quickButton.showQuickPanel();
	}
	
	public void hideQuickPanel(){
		_quickButton.hideQuickPanel();
	}
	
	public void login(Activity context, IJMFSDKProxyCallback callback){
		Log.d("JMFSDKProxy", "login()");

		_callbackContext = context;
		_loginCallback = callback;

		// login returns at once. The UID arrives later through onLoginFinished, called directly or
		// from loginAfterCheckToken.
		_isInternalSwitch = true;

		Log.d("JMFSDKProxy", "_loginHelper.checkToken()");
		_loginHelper.checkToken(true);
	}
	
	public void loginAfterCheckToken(){
		// A stored login reports the UID at once; without one, the login screen opens from
		// _context, which may be the activity last set by a show...Page or Mycard call.
		if(_loginHelper.hasData()){
			onLoginFinished();
		}
		else{
			_context.startActivity(new Intent(_context, LoginEntryActivity.class));
		}
	}
	
	public void onLoginFinished(){
		if(_loginCallback != null){
			// Does nothing if login was never called, because no callback is stored.
			_loginCallback.onFinished(_loginHelper.getUID());
		}
	}
	
	public void logout(){
		// Clears only the login data; callbacks, server ID and avatar name stay set.
		_loginHelper.clear();
	}
	
	public void setAvatarInfo(String serverID, String avatarName){
		_serverID = serverID; 
		// For example, "Bob" has the bytes 0x42 0x6F 0x62, which encode to "Qm9i"; NO_WRAP keeps
		// the result on one line with no trailing newline.
		_avatarName = new String(Base64.encode(avatarName.getBytes(),Base64.NO_WRAP));  
	}
	
	public void setAliasAccount(Activity context){
		// Without stored login data, the call returns silently and starts nothing.
		if(_loginHelper.hasData()){
			_callbackContext = context;
			_isInternalSwitch = true;
			_context.startActivity(new Intent(_context, SetAliasAccountActivity.class));
		}
	}
	
	public void customerReport(Activity context, String serverID, String avatar){
		_callbackContext = context;
		_serverID = serverID; 
		_avatarName = new String(Base64.encode(avatar.getBytes(),Base64.NO_WRAP));
		
		_isInternalSwitch = true;
		Intent intent = new Intent(_context, CustomerReportActivity.class);
		intent.putExtra("serverID", serverID);
		// The intent carries the encoded avatar but the raw server ID.
		intent.putExtra("avatar", _avatarName);
		
		_context.startActivity(intent);
	}
	
	public void showEventPage(Activity context, String serverID){
		// Unlike login and GPPurchaseItem, this replaces _context itself, so later calls such as
		// showFloatButton or loginAfterCheckToken use this activity.
		_context = context;
        _serverID = serverID;
		_isInternalSwitch = true;

        Intent intent = new Intent(_context, EventPageActivity.class);
		intent.putExtra("serverID", serverID);
		_context.startActivity(intent);
	}
	
	public void showGameNewsPage(Activity context, String serverID){
		_context = context;
        _serverID = serverID;
		_isInternalSwitch = true;

        Intent intent = new Intent(_context, GameNewsPageActivity.class);
		intent.putExtra("serverID", serverID);
		_context.startActivity(intent);
	}
	
	public void showGameBonusPage(Activity context, String serverID){
		_context = context;
        _serverID = serverID;
		_isInternalSwitch = true;

        Intent intent = new Intent(_context, GameBonusPageActivity.class);
		intent.putExtra("serverID", serverID);
		_context.startActivity(intent);
	}
	
	public void showMemberInfoPage(Activity context, String serverID){
		_context = context;
        _serverID = serverID;
		_isInternalSwitch = true;

        Intent intent = new Intent(_context, MemberInfoPageActivity.class);
		intent.putExtra("serverID", serverID);
		
		_context.startActivity(intent);
	}
	
	public void GPPurchaseItem(Activity context, IJMFSDKProxyCallback callback, String serverID, String itemID, String itemName, String payload){
		_callbackContext = context;
		_GPPurchaseItemCallback = callback;
        _serverID = serverID;
        _isInternalSwitch = true;
        
		// The intent is started from _context, not from the activity just stored in
		// _callbackContext.
		Intent intent = new Intent(_context, GPPurchaseItemActivity.class);
		intent.putExtra("serverID", serverID);
        intent.putExtra("itemID", itemID);
        intent.putExtra("itemName", itemName);
        intent.putExtra("payload", payload);
		_context.startActivity(intent);
	}

	public void onGPPurchaseItemFinished(String res){
		if(_GPPurchaseItemCallback != null){
			_GPPurchaseItemCallback.onFinished(res);
		}
	}

    public void MycardPurchaseItem(Activity context, IJMFSDKProxyCallback callback, String serverID, String itemID, String itemName, String payload){
		// This also replaces _context, like the show...Page methods.
		_context = context;
        _MycardPurchaseCallback = callback;
        _serverID = serverID;
        _isInternalSwitch = true;

        Intent intent = new Intent(_context, MycardPurchaseActivity.class);
		intent.putExtra("serverID", serverID);
		intent.putExtra("itemID", itemID);
		intent.putExtra("itemName", itemName);
		intent.putExtra("payload", payload);
		_context.startActivity(intent);
	}

    public void onMycardPurchaseItemFinished(String res){
        if(_MycardPurchaseCallback != null){
            _MycardPurchaseCallback.onFinished(res);
        }
    }

    public void queryUnconsumedPurchases(Activity context, String gameUID, final IJMFSDKProxyCallback callback){
        String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.QUERY_INVENTORY);
        String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
        String suid = _loginHelper.getUID();
        String guid = gameUID;

        // The fields are joined with no separators, in this fixed order: pack "p1", suid "u2",
        // server "s3" and guid "g4" hash the string "p1u2s3g4".
        String hashRawStr = packID + suid + _serverID + guid;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", suid);
        parameters.add("serverID", _serverID);
        parameters.add("guid", guid);
        parameters.add("hash", hash);

        // The request runs asynchronously, so this method returns before the callback fires. An
        // IOException yields code -999, a null body yields -998, and both come with an empty
        // orderList.
        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {

            @Override
            public void onIOException(IOException e) {
                String msg = "{\"code\":\"-999\", \"msg\":\"Http request IOException.\", \"orderList\":[]}";

                if(callback != null){
                    callback.onFinished(msg);
                }
            }

            @Override
            public void onComplete(String response) {
                if(response == null){
                    String msg = "{\"code\":\"-998\", \"msg\":\"API return null.\", \"orderList\":[]}";

                    if(callback != null){
                        callback.onFinished(msg);
                    }
                }
                else{
                    // A non-null body is Base64-decoded before it reaches the callback.
                    response = JMFSDKUtil.decodeBase64(response);

                    if(callback != null){
                        callback.onFinished(response);
                    }
                }

            }
        });
    }

    public void consumedPurchase(Activity context, String orderID, final IJMFSDKProxyCallback callback){
        String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.CONSUME_PURCHASE);
        String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
        String suid = _loginHelper.getUID();

        // Only pack, suid and order ID are signed here; the server ID is not part of this hash.
        String hashRawStr = packID + suid + orderID;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", suid);
        parameters.add("orderID", orderID);
        parameters.add("hash", hash);

        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {

            @Override
            public void onIOException(IOException e) {
                // These error strings have a different JSON shape from the inventory query's, with
                // empty sdkUID, gameCode and orderID fields instead of orderList.
                String msg = "{\"code\":\"-999\",\"msg\":\"Http request IOException.\",\"sdkUID\":\"\",\"gameCode\":\"\",\"orderID\":\"\"}";

                if(callback != null){
                    callback.onFinished(msg);
                }
            }

            @Override
            public void onComplete(String response) {
                if(response == null){
                    String msg = "{\"code\":\"-998\",\"msg\":\"API return null.\",\"sdkUID\":\"\",\"gameCode\":\"\",\"orderID\":\"\"}";

                    if(callback != null){
                        callback.onFinished(msg);
                    }
                }
                else{
                    response = JMFSDKUtil.decodeBase64(response);

                    if(callback != null){
                        callback.onFinished(response);
                    }
                }
            }
        });
    }

	public void onUIClosed(String closeUI){
		// The name of the closed UI is logged, then passed unchanged to the callback set by
		// setSDKUICloseCallback.
		Log.d("onUIClosed", closeUI);
		if(_uiCloseCallback != null){
			_uiCloseCallback.onFinished(closeUI);
		}
	}
	
	/**
	 * The lifecycle hooks below have empty bodies, so calling them changes no state.
	 */
	public void onGameStart(){
		
	}
	
	public void onGameStop(){
		
	}
	
	public void onGamePause(){
		
	}
	
	public void onGameResume(){
		
	}
	
}
