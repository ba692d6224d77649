/*
 * Login picker screen. The account and Facebook buttons each open their own sign-in activity and
 * finish this one. The guest button signs in from here: it needs READ_PHONE_STATE, takes the Wi-Fi
 * MAC (unless it is the placeholder) or else the IMEI as guest ID, and posts it with the build
 * serial and an MD5 hash. The reply is Base64-decoded JSON; code "1" stores it in LoginHelper and
 * notifies the proxy. isLoading blocks repeat taps, and setLoadingFlag drives the spinner and
 * message. Back and the two back image buttons report "Login" closed.
 */
package com.rendanex.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEntryActivity extends Activity{ 

	private JMFSDKProxy _SDKProxy;
    Button btnAccountLogin;
    Button btnFaceBookLogin;
    Button btnGoogleLogin;
    Button btnGuestLogin;
    TextView txtMsg;
    ImageButton btnBack;
    ImageButton btnBackLogo;
    
    ProgressBar pbLoading;
    
    /**
     * While true, the three login buttons ignore clicks; it changes only through setLoadingFlag.
     */
    Boolean isLoading = false;
    
    private String errMsg = "" ;
    
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_login_entry"));
	    // Runs after setContentView because it looks up views in that layout.
	    setupLayout();
	    isLoading = false;
	    _SDKProxy = JMFSDKProxy.getInstance();
    }
    
	@Override
	protected void onResume() {
        super.onResume();
	}    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }
    
    @Override
    public void onBackPressed(){
    	// Clears the message and spinner, then reports the Login UI closed.
    	this.setLoadingFlag("",false);
		_SDKProxy.onUIClosed("Login");    	    	
    	this.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The message text is set on every call; spinner visibility changes only when the flag flips
     * and the activity isn't finishing. Example: calling ("x", true) while already loading only
     * updates the text.
     */
    private void setLoadingFlag(String msg,Boolean flag){
        txtMsg.setText(msg);

		if (isLoading != flag) {
			isLoading = flag;
			if(!isFinishing()){
				if (isLoading) {
					pbLoading.setVisibility(View.VISIBLE);
				} else {
					pbLoading.setVisibility(View.INVISIBLE);
				}
			}
		}    	
    }
    
    private void setupLayout(){
    	pbLoading = (ProgressBar) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "pbLoading"));
    	txtMsg = (TextView) findViewById(ResourceHelper.getResourceIdentifier(this, "id", "txtMsg"));

        btnBack = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBack"));
        btnBack.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	    		_SDKProxy.onUIClosed("Login");
	    		finish();
	    	}
	    });    	
        
        btnBackLogo = (ImageButton)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnBackLogo"));
        btnBackLogo.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	    		_SDKProxy.onUIClosed("Login");
	    		finish();
	    	}
	    });    	        
    	btnAccountLogin = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnAccountLogin"));
    	btnAccountLogin.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// Ignores taps while a login is already in progress.
	        	if(isLoading) return;
	        	/*
	        	 * 顯示 載入訊息
	        	 */
	        	setLoadingFlag("",true);
	        	/*
	        	 * 顯示 AccountSignInActivity 
	        	 */
	    		Intent intent = new Intent();  
	    		intent.setClass(LoginEntryActivity.this, AccountSignInActivity.class);  
	    		// Starts the sign-in activity and finishes this one, so the spinner is left on
	    		// because the screen is closing.
	    		startActivity(intent); 
	    		finish();
	    	}
	    });    	
    	btnFaceBookLogin = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnFacebookLogin"));
    	btnFaceBookLogin.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(isLoading) return;
	        	/*
	        	 * 顯示 載入訊息
	        	 */
	        	setLoadingFlag("",true);
	        	/*
	        	 * 顯示 FacebookSignInActivity 
	        	 */
	    		Intent intent = new Intent();  
	    		intent.setClass(LoginEntryActivity.this, FacebookSignInActivity.class);  
	    		startActivity(intent); 
	    		finish();
	    	}
	    });    	
    	
    	btnGuestLogin = (Button)findViewById(ResourceHelper.getResourceIdentifier(this, "id", "btnGuestLogin"));
    	btnGuestLogin.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if(isLoading) return;
	        	/*
	        	 * 顯示 載入訊息
	        	 */
	        	setLoadingFlag("登入中...請稍後!",true);
	        	// Runs on the UI thread; the network reply comes back through the listener.
	        	loginAsGuest();
	    	}
	    });    
    }
    
    /**
     * Guest sign-in: it chooses a device identifier and posts it with a hash, and it ends either
     * in a finished login or in a cleared spinner and a message.
     */
    public void loginAsGuest(){
    	
    	Context context = getApplicationContext();
    	String pkName = context.getPackageName();
    	
		if(context.getPackageManager().
				checkPermission(Manifest.permission.READ_PHONE_STATE, pkName)==PackageManager.PERMISSION_GRANTED){
	           
	        TelephonyManager tM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        // May be null; it is set to "" so the length check below works.
	        String imeiOrg = tM.getDeviceId();
	        if(imeiOrg==null) imeiOrg = "";
	        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);        
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        String macAD = wifiInfo.getMacAddress();
	        if(macAD==null) macAD = "";
	    	String deviceID = Build.SERIAL;
	    	String guestID =  "";

	        /*
	         * 優先使用 Mac位址 (Android 6 起各機皆回報 02:00:00:00:00:00，不可作為識別)
	         */
	        if(macAD.length()>5 && !"02:00:00:00:00:00".equals(macAD)){
	        	// Chosen only if the MAC is longer than 5 characters and isn't the shared
	        	// placeholder; the IMEI is the fallback, and if neither qualifies guestID stays ""
	        	// and the user is alerted.
	        	guestID = macAD;
	        }else if(imeiOrg.length()>5){
	        	guestID = imeiOrg;
	        }else{
	        	//沒有設備資訊
	        	showAlert("提示","很抱歉!您的[機種硬體設備]或是[作業系統版本]目前不支援快速登錄。請使用其它登錄方式。如有登入問題，煩請來信:service@example.com。","確定");
	        }
	        
	        if(!guestID.equalsIgnoreCase("")){
				// Set to "" so string concatenation in the hash doesn't add the text "null".
				if (deviceID == null || "".equals(deviceID)) {
					deviceID = "";
				}
	        	JMFSDKConfig _sdkConfig = _SDKProxy.getSDKConfig();
	    		String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.GUEST_SIGNIN);
	    		String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
	    		// Concatenated in the order pack, device, guest with no separators; the server
	    		// must hash the same string.
	    		String hashRawStr = packID+deviceID+guestID;
	    		String hash = _sdkConfig.getMD5Hash(hashRawStr);

	    		HttpParameters parameters = new HttpParameters();
	    		parameters.add("pack", packID);
	    		parameters.add("deviceID", deviceID);
	    		parameters.add("guestID", guestID);
	    		parameters.add("hash", hash);
	    		
	    		Log.d("loginAsGuest",restURL);
	    		HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener(){
				
	    			@Override
	    			public void onIOException(IOException e) {
						// Network errors clear the spinner and show a message on the UI thread.
						LoginEntryActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								setLoadingFlag("無法從伺服器取得資訊!",false);					    	
							}
						});	    				
	    			}
					@Override
					public void onComplete(String response) {
						if(response==null){
							LoginEntryActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									setLoadingFlag("無法從伺服器取得資訊!",false);					    	
								}
							});						
						}else{
							response = JMFSDKUtil.decodeBase64(response);

							// Defaults make a parse failure count as failure and show the
							// parse-error text. If "code" parses but "msg" is missing, the parsed
							// code is kept, so {"code":"1"} still logs in.
							String resultCode = "0";
							String resultMsg = "";
						
							try {
								JSONObject json = new JSONObject(response);
								resultCode = json.getString("code");
								resultMsg = json.getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
								resultMsg = "解析資料發生錯誤!";
							}
							
							// Success: the whole decoded JSON is stored as sign-in data, the proxy
							// is notified, and the activity finishes.
							if("1".equals(resultCode)){
								LoginHelper loginHelper = _SDKProxy.getLoginHelper();
							    loginHelper.setSignInData(response);
								_SDKProxy.onLoginFinished();
								_SDKProxy = null;
						        LoginEntryActivity.this.finish();
							}else{
								LoginEntryActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										setLoadingFlag("", false);
									}
								});								
						        // showAlert posts itself to the UI thread, so it can be called
						        // from this callback.
						        showAlert("錯誤",resultMsg,"確定");
							}
						}
					}
				});
	        }else{
	        	// No usable identifier was found: the alert is already queued, so only the loading
	        	// state is cleared.
	        	setLoadingFlag("", false);
	        }
		}else{
			// Without READ_PHONE_STATE no identifier is read at all.
			setLoadingFlag("", false);
			showAlert("提示","很抱歉，您的[機種硬體設備]或是[作業系統版本]目前不支援快速登錄。請使用其它登錄方式。如有登入問題，煩請來信:service@example.com。","確定");
		}
    }
    
	/**
	 * Posts a dialog that can't be cancelled; its button only dismisses it and leaves this screen
	 * open so another login method can be chosen.
	 */
	private void showAlert(final String title,final String message,final String buttonText){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginEntryActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();		  
			}
		});
	}    
}
