/*
 * Runs a Facebook login inside a WebView and turns the pages it reaches into an SDK login. The
 * WebView starts at the FB_AUTH URL, and onPageFinished inspects each finished URL. An
 * "fbauth-token" page on an SDK host yields fbuid and token, which are sent again with the pack id
 * and an MD5 hash to the FB_SIGNIN URL. An "fbauth-success" page on an SDK host carries Base64
 * JSON; code "1" stores it in LoginHelper and notifies JMFSDKProxy. Failures show a dialog whose
 * button also closes the activity.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.ResourceHelper;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity : Facebook 網頁登入
 */
public class FacebookSignInActivity extends Activity {	
	
	/**
	 * Set in onCreate and set to null after a successful login.
	 */
	private JMFSDKProxy _SDKProxy;
	
	private ImageButton btnBack, btnBackLogo;
	private WebView webPage;
	private TextView labCaption;
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
        // The layout and view ids are looked up by name, so those names must exist in the app's
        // resources.
        setContentView( ResourceHelper.getResourceIdentifier( this, "layout", "com_rendanex_webview" ));
        _SDKProxy = JMFSDKProxy.getInstance();
        
        btnBack = (ImageButton) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnBack" ) );
        btnBackLogo = (ImageButton) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnBackLogo" ) );
        webPage = (WebView) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "webPage" ) );
        labCaption = (TextView) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "labCaption" ) );
        
        labCaption.setText( "Facebook 登入" );
        
        btnBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
   		});
        
        btnBackLogo.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
   		});
        
        // This client is replaced by the anonymous WebViewClient assigned below, which is the one
        // in effect.
        webPage.setWebViewClient(new WebViewClient());
        webPage.setWebChromeClient(new JsWebViewChromeClient());
		
        // 啟用JavaScript 功能
        webPage.getSettings().setJavaScriptEnabled(true);
     // 啟用DOM Storage
        webPage.getSettings().setDomStorageEnabled(true);
      
        // This client is installed before the first loadUrl, so every page from the initial one on
        // passes through onPageFinished.
        webPage.setWebViewClient(new WebViewClient() {
		      @Override
		      public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        super.onPageStarted(view, url, favicon);
		      }
		      
		      public void onPageFinished(WebView view, String url) {
		    	  super.onPageFinished(view, url);
		    	  
		    	  // The host check limits the token step to pages served from the configured auth
		    	  // or sign-in hosts.
		    	  if (url.contains("fbauth-token") && isSDKServerUrl(url)) {
		    		  // 解析資料
		    		  int idx1 = -1;
		    		  int idx2 = -1;
		    		  int idx3 = -1;
		    		  String fbuid = "";
		    		  String token = "";
		    		  
		    		  // For a URL ending "fbauth-token?fbuid=123&token=abc#top", fbuid is the text
		    		  // after the 7-character "?fbuid=" up to "&token=" ("123"). token runs from
		    		  // after "&token=" to "#" ("abc"), or to the end when there is no "#". If
		    		  // either marker is missing, both values stay empty.
		    		  idx1 = url.indexOf("?fbuid=");
		    		  idx2 = url.indexOf("&token=");
		    		  idx3 = url.indexOf("#");
		    		  if (idx1 > 0 && idx2 > 0) {
		    			  fbuid = url.substring(idx1 + 7, idx2);
		    			  if (idx3 > 0) {
		    				  token = url.substring(idx2 + 7, idx3);
		    			  } else {
		    				  token = url.substring(idx2 + 7);
		    			  }
		    			  
		    		  }
		    		  
		    		  Log.d("fbuid", fbuid);
	    			  
	    			  // 取得 JMFSDKConfig 物件
	    			  final JMFSDKConfig config = _SDKProxy.getSDKConfig();
	    			  
		    		  // 取得 SignIn API 資料
		    		  String restURL = config.getSDKUrl(JMFSDKConfig.SDKUrl.FB_SIGNIN);
		    		  String packID = config.getConfigValue( JMFSDKConfig.ConfigKey.PACK_ID );
		    		  // The hash covers only the pack id followed by fbuid, not the token.
		    		  // Parameters are appended with a leading "&", so restURL is taken to already
		    		  // end in a query part.
		    		  String hash = config.getMD5Hash( packID + fbuid);
		    		  
		    		  view.loadUrl( restURL + "&pack=" + packID + "&fbuid=" + fbuid + "&token=" + token + "&hash=" + hash );
	    			  
		    	  } else if (url.contains("fbauth-success") && isSDKServerUrl(url)) {
		    		  // 解析資料
		    		  int idx1 = -1;
		    		  int idx2 = -1;
		    		  String loginJson = "";
		    		  String data = "";
		    		  
		    		  // With "fbauth-success?data=XYZ#top", data is the text after the 6-character
		    		  // "?data=" up to "#", here "XYZ", or up to the end when there is no "#".
		    		  idx1 = url.indexOf("?data=");
		    		  idx2 = url.indexOf("#");
		    		  if (idx1 > 0) {
		    			  if (idx2 > 0) {
		    				  data = url.substring(idx1 + 6, idx2);
		    			  } else {
		    				  data = url.substring(idx1 + 6);
		    			  }
		    			  //BASE64 解碼
		    			  byte[] plainBytes = Base64.decode(data, Base64.DEFAULT);
		    			  
		    			  try {
							loginJson = new String(plainBytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// UTF-8 必定支援，不會發生
						}
		    		  
		    			  // An empty result means decoding produced nothing usable, which is
		    			  // reported as an authorization failure.
		    			  if (!"".equals(loginJson)) {
		    				  String resultCode = "0";
		    				  String resultMsg = "";
			    			
		    				  try {
		    					  JSONObject subJSON = new JSONObject( loginJson );
		    					  resultCode = subJSON.getString("code");
		    					  resultMsg = subJSON.getString("msg");
			    				
		    				  } catch (JSONException e) {
		    					  resultMsg = "解析資料發生錯誤!";
		    					  e.printStackTrace();
		    				  }
			    			
		    				  // As with the sign-up reply, only "1" counts as success, and the
		    				  // full decoded JSON is stored as sign-in data.
		    				  if ("1".equals(resultCode)) {
		    					  LoginHelper loginHelper = _SDKProxy.getLoginHelper();
		    					  // 儲存 Sign In 資料
		    					  loginHelper.setSignInData(loginJson);
				    			
		    					  // 通知 JMFSDKProxy 登入成功
		    					  _SDKProxy.onLoginFinished();
				    			
		    					  // 釋放傳入之物件
		    					  _SDKProxy = null;
				    			
		    					  // 結束此 Activity
		    					  finish();
			    				
		    				  } else {
		    					  // The dialog's button also finishes the activity, so any failure
		    					  // message ends this login attempt.
		    					  showAlert("訊息", resultMsg, "確定");
		    				  }
		    			  } else {
		    				  showAlert("訊息", "取得 Facebook 登入授權失敗", "確定");
		    			  }
		    		  }
		    		  
		    	  } else if (url.contains("fbauth-fail")) {
			    	  // 顯示錯誤訊息
		    		  showAlert("訊息", "取得 Facebook 登入授權失敗", "確定");
		    		  
		    	  }
		    	  
		      }
		      @Override
	          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	              super.onReceivedError(view, errorCode, description, failingUrl);
	              
	              // Replaces the failed page with a small inline UTF-8 HTML notice whose heading
	              // is written as numeric character references.
	              String summary = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body><center><h3>&#32178;&#36335;&#28961;&#27861;&#36899;&#32218;!</h3></center></body></html>"; 
	              view.loadData(summary, "text/html", "utf-8");
		      }
		    });

        String url = _SDKProxy.getSDKConfig().getSDKUrl( JMFSDKConfig.SDKUrl.FB_AUTH );
        webPage.loadUrl( url );
	}

	public void onBackPressed(){
        // Delegates with keyCode 0 and a null event. Because the BACK test comes first and fails,
        // the null event is never read.
        onKeyDown(0, null);
    }
	
	/**
	 * Only a first, non-repeated BACK press is handled: it steps the WebView back one page, or
	 * finishes when there is no history. It returns false for every key, reporting the event as
	 * not consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {// 按下的如果是BACK，同时没有重复 
	        if (webPage.canGoBack()) {
	            webPage.goBack();// 返回前一个页面 
	        } else {
	            this.finish();
	        }
	        event.startTracking();
	    }
	    return false;  
	}
	
    
    protected void goBack() {
		// Unlike the sign-up screen, going back just closes this activity without opening another
		// one.
		finish();
	}
    
    /**
     * Returns false for URLs without a host. Otherwise the host is compared case-insensitively
     * with the hosts of FB_AUTH and FB_SIGNIN, so "API.X" matches a configured "api.x".
     */
    private boolean isSDKServerUrl(String url) {
    	String host = Uri.parse(url).getHost();
    	if (host == null) {
    		return false;
    	}
    	// Reads the config through getInstance instead of _SDKProxy, so this keeps working even
    	// after that field is set to null.
    	JMFSDKConfig config = JMFSDKProxy.getInstance().getSDKConfig();
    	String authHost = Uri.parse(config.getSDKUrl(JMFSDKConfig.SDKUrl.FB_AUTH)).getHost();
    	String signInHost = Uri.parse(config.getSDKUrl(JMFSDKConfig.SDKUrl.FB_SIGNIN)).getHost();
    	return host.equalsIgnoreCase(authHost) || host.equalsIgnoreCase(signInHost);
    }
    
    /**
     * The button dismisses the dialog and finishes the activity, and the dialog cannot be
     * cancelled any other way. The work runs inside runOnUiThread, so callers on any thread may
     * use it.
     */
    private void showAlert(final String title, final String message, final String buttonText){
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(FacebookSignInActivity.this);
				builder.setTitle(title);
			    builder.setMessage(message);
			    builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                	dialog.dismiss();
	                	FacebookSignInActivity.this.finish();
	                }
	            });
				
				builder.setCancelable(false);
	
		        //建立 AlertDialog 
		        AlertDialog alert = builder.create();
		        //顯示AlertDialog 
		        alert.show();
			}
		});
		
	}
	
	
	/**
	 * Leaves page titles unhandled so labCaption keeps its fixed text, and passes JavaScript
	 * alert, prompt and confirm to the default handling.
	 */
	private class JsWebViewChromeClient extends WebChromeClient{
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
	}
}
