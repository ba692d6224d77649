/*
 * Shows an item name with purchase and cancel buttons, then drives a two-request payment flow.
 * Purchase posts a hashed auth request to the SDK server, decodes the Base64 JSON reply and, on
 * code "1", starts the MyCard payment activity with the returned auth code. The payment result
 * comes back in onActivityResult, where a successful result triggers a second hashed verify
 * request that reuses the stored auth code. Every outcome ends by reporting through the proxy,
 * either with onMycardPurchaseItemFinished and a JSON string or with onUIClosed, and then finishes
 * the activity.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MycardPurchaseActivity extends Activity {

	/**
	 * Filled once in onCreate from the login helper's UID, so a login change after the activity
	 * opens is not seen; it is part of both hash inputs.
	 */
	private String _suid = "";
	private String _serverID = "";
	private String _itemID = "";
	private String _itemName = "";
	private String _payload = "";
	/**
	 * Empty until an auth reply with code "1" is parsed; the verify request sends and hashes
	 * whatever this holds, so verify must follow a successful auth.
	 */
	private String _authCode = "";
	
	JMFSDKConfig	_sdkConfig;
	JMFSDKProxy	_sdkProxy;
	
	/** layout */
	private TextView labItemName;
	private Button btnPurchase;
	private Button btnCancel;
	private LinearLayout layoutDialog;
	
	/** on config changed */
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//full screen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Layout and view IDs are resolved by name through ResourceHelper at runtime rather than
		// through compiled R constants.
		int layout_id = ResourceHelper.getResourceIdentifier(this,
				"layout", "com_rendanex_mycard_purchase");
		setContentView(layout_id);
		
		//get paramter from intent
    	Intent intent = this.getIntent();
    	// getStringExtra returns null for a missing extra, and string concatenation in the hash
    	// then turns that into the text "null".
    	_serverID = intent.getStringExtra("serverID");
    	_itemID   = intent.getStringExtra("itemID");
    	_itemName = intent.getStringExtra("itemName");
    	_payload  = intent.getStringExtra("payload");
    	_authCode = "";
    	
		/** Layout */
		labItemName = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id","labItemName"));
		btnPurchase = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id","btnPurchase"));
		btnCancel = (Button) findViewById(ResourceHelper.getResourceIdentifier(this, "id","btnCancel"));
		layoutDialog = (LinearLayout) findViewById(ResourceHelper.getResourceIdentifier(this, "id","layoutDialog"));
		
		btnPurchase.setOnClickListener(onClick_btnPurchase);
		btnCancel.setOnClickListener(onClick_btnCancel);
		
		labItemName.setText(_itemName);
		
		/** Getting JMFSDKProxy */
		_sdkProxy = JMFSDKProxy.getInstance();
		_sdkConfig = _sdkProxy.getSDKConfig();
		_suid = _sdkProxy.getLoginHelper().getUID();
	}
	
	/** Button click listener */
	private View.OnClickListener onClick_btnPurchase = new View.OnClickListener(){
		public void onClick(View v){
			
			Log.d("onClick_btnPurchase", _itemID + " , " + _payload);
			
			// The request is asynchronous, so the dialog is hidden at once while it runs, and the
			// invisible purchase button cannot be pressed again.
			getMycardAuth();
			
			layoutDialog.setVisibility(View.INVISIBLE);
		}
	}; 
	
	/** Button click listener */
	private View.OnClickListener onClick_btnCancel = new View.OnClickListener(){
		public void onClick(View v){
			/** Call UI closed  */
        	JMFSDKProxy.getInstance().onUIClosed("MycardPurchase");
			finish();
		}
	};
	
	/** Get Mycard Auth */
	private void getMycardAuth() {
        String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.MYCARD_AUTH);
        String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID); 
        
        Log.d("getMycardAuth",restURL);
        
        // The MD5 input joins pack, suid, server, item and payload with no separators, in that
        // order, so adding, removing or reordering a field changes the hash that is sent.
        String hashRawStr = packID + _suid + _serverID + _itemID + _payload;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", _suid);
        parameters.add("serverID", _serverID);
        parameters.add("itemID", _itemID);
        parameters.add("payload", _payload);
        parameters.add("hash", hash);

        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {

            @Override
            public void onIOException(IOException e) {
            	// Each local failure builds a JSON string with the same keys as a server reply and
            	// its own negative code, so the proxy can tell which step failed (here -999 for an
            	// auth I/O error).
            	String msg = "{\"code\":\"-999\",\"msg\":\"Http Auth request IOException.\"," +
                    			"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
                _sdkProxy.onMycardPurchaseItemFinished(msg);
                finish();
            }

            @Override
            public void onComplete(String response) {
            	Log.d("getMycardAuth response", String.valueOf(response));
            	
            	/** response null */
                if(response==null) {
                	String msg = "{\"code\":\"-998\",\"msg\":\"Auth API return null.\"," +
                    			"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
                    _sdkProxy.onMycardPurchaseItemFinished(msg);
                    finish();
                }
                /** response received */
                else{
                    try {
                    	// The reply body is Base64, and the decoded text is parsed as JSON.
                    	String response2 = JMFSDKUtil.decodeBase64(response);
                    	JSONObject json = new JSONObject(response2);
                        String rtnCode  = json.getString("code");
                        // The value is unused, but getString throws JSONException when "msg" is
                        // absent, so a reply without it takes the -997 path.
                        json.getString("msg");
                        // optString returns "" when the key is absent, so a missing sandBoxMode
                        // selects live mode, while "T" or "t" selects sandbox.
                        String rtnSandBoxMode   = json.optString("sandBoxMode");
                        _authCode   = json.optString("authCode");
                        
                        // Any code other than "1" forwards the decoded reply unchanged to the
                        // proxy.
                        if( "1".equals(rtnCode) ){
    						/** Start MyCard SDK */
    						MyCardSDK sdk = new MyCardSDK(MycardPurchaseActivity.this);
    						if (rtnSandBoxMode.equalsIgnoreCase("T")) {
    							// The activity stays open here, and the payment outcome arrives
    							// later in onActivityResult.
    							sdk.StartPayActivityForResult(true, _authCode);
    						} else {
    							sdk.StartPayActivityForResult(false, _authCode);
    						}
    					}
                        else{
                        	/** Return Auth fail */
                        	_sdkProxy.onMycardPurchaseItemFinished(response2);
                            finish();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        String msg = "{\"code\":\"-997\",\"msg\":\"Invalid Auth data.\"," +
                    				"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
                        _sdkProxy.onMycardPurchaseItemFinished(msg);
                        finish();
                    }
                }
            }
            
    	});
	}
	
	/** Mycard verify */
	private void mycardVerify(JSONObject res) {
        String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.MYCARD_VERIFY);
        String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID); 
        
        Log.d("mycardVerify",restURL);
        
        // Same hash order as the auth step, with the auth code appended last.
        String hashRawStr = packID + _suid + _serverID + _itemID + _payload + _authCode;
        String hash = _sdkConfig.getMD5Hash(hashRawStr);

        HttpParameters parameters = new HttpParameters();
        parameters.add("pack", packID);
        parameters.add("suid", _suid);
        parameters.add("serverID", _serverID);
        parameters.add("itemID", _itemID);
        parameters.add("payload", _payload);
        parameters.add("auth", _authCode);
        parameters.add("hash", hash);

        HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener() {

            @Override
            public void onIOException(IOException e) {
            	String msg = "{\"code\":\"-996\",\"msg\":\"Http request IOException.\"," +
                    			"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
                _sdkProxy.onMycardPurchaseItemFinished(msg);
                finish();
            }

            @Override
            public void onComplete(String response) {
            	Log.d("getMycardAuth response", String.valueOf(response));
            	
            	/** response null */
                if(response==null) {
                	String msg = "{\"code\":\"-995\",\"msg\":\"API return null.\"," +
                    			"\"isValid\":\"\",\"time\":\"\",\"data\":\"{}\",\"hash\":\"\"}";
                    // Unlike the auth step, both branches fall through to the single finish below.
                    _sdkProxy.onMycardPurchaseItemFinished(msg);
                }
                /** response received */
                else{
                	String response2 = JMFSDKUtil.decodeBase64(response);
                	// The decoded verify reply is passed on without parsing, so the proxy sees the
                	// server's own code and fields.
                	_sdkProxy.onMycardPurchaseItemFinished(response2);
                }
                
                finish();
            }
        });
	}
	
	/** on activity result */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 9999 is handled; any other request code is ignored and the activity
		// stays open.
		if(requestCode == 9999) {
			if(Activity.RESULT_OK == resultCode) {
				JSONObject js;
				try {
					js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
					// Verification runs only when returnCode is "1" and payResult is "3"; for
					// example, returnCode "1" with payResult "0" closes the UI without a
					// purchase-finished report.
					if("1".equals(js.optString("returnCode")) && "3".equals(js.optString("payResult"))) {
						Log.d("onActivityResult",data.getStringExtra(Config.PaySDK_Result));
						mycardVerify(js);
					} else {
						/** Call UI closed  */
			        	JMFSDKProxy.getInstance().onUIClosed("MycardPurchase");
						finish();
					}
				} catch (JSONException e) {
					// An unparseable payment result is treated like a cancel.
					e.printStackTrace();
					/** Call UI closed  */
		        	JMFSDKProxy.getInstance().onUIClosed("MycardPurchase");
					finish();
				}
			} else {
				/** Call UI closed  */
	        	JMFSDKProxy.getInstance().onUIClosed("MycardPurchase");
				finish();
			}
		}
	}
}
