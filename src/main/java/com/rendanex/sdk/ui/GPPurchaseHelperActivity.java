/*
 * Runs a Google Play in-app purchase for the one item named in the launching intent, then has the
 * SDK server verify it. onCreate builds the billing helper with the public key from the login
 * helper and starts async setup; on success it queries inventory. If the item is still owned, it
 * is consumed before launchPurchaseFlow, and the purchase result comes back through
 * onActivityResult into the helper. A purchase whose SKU equals the trimmed item ID is posted with
 * an MD5 hash to the verify URL, and the decoded reply goes to the proxy before the activity
 * finishes. onDestroy nulls the helper, so each billing callback checks it first.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.googleiabutil.IabHelper;
import com.rendanex.sdk.util.googleiabutil.IabResult;
import com.rendanex.sdk.util.googleiabutil.Inventory;
import com.rendanex.sdk.util.googleiabutil.Purchase;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

public class GPPurchaseHelperActivity extends Activity { 

	private static final String TAG = "GPPurchaseHelperActivity";
	/**
	 * Shared SDK singleton, set in onCreate; it receives onUIClosed("GPPurchase") on most exits
	 * and onGPPurchaseItemFinished on success.
	 */
	private JMFSDKProxy _SDKProxy;
	
	private String _serverID = "";
	/**
	 * Must be present in the intent: onCreate calls trim() on it, which throws if getStringExtra
	 * returned null.
	 */
	private String _itemID = "";
	private String _itemName = "";
	private String _payload = "";


	// The helper object 
	IabHelper _IABHelper; 
	/**
	 * Trimmed copy of _itemID, used only to match the purchased SKU; inventory lookup and
	 * launchPurchaseFlow still use the untrimmed _itemID.
	 */
	private String ItemSku = "";
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    // First step after setup: decides between consuming a leftover purchase and buying
	    // directly.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	    	// The helper is nulled in onDestroy, so a callback arriving after destroy does nothing
	    	// here.
	    	if(_IABHelper==null) return;
	        if (result.isFailure()) {
	        	// The dialog's OK button reports the UI closed and finishes the activity.
	        	complain("Failed to query inventory: " + result);
	        	return;
	        }	
	        
	        // Non-null means an earlier purchase of this item was never consumed; it must be
	        // consumed before the item can be bought again.
	        Purchase ownedPurchase = inventory.getPurchase(_itemID);
	        if (ownedPurchase != null) {
	        	/**
	        	 * 該商品已經被擁有(尚未消耗), 需要進行消耗關閉訂單作業(consumeAsync)
	        	 * 待 consumeAsync 回應後 再 調用 launchPurchaseFlow 
	        	 */
	        	_IABHelper.consumeAsync(ownedPurchase, consumeFinishedListener);
	        }else{
				/**
				 * 該商品未被擁有, 立即進行下訂單(launchPurchaseFlow)作業
				 */
		    	_IABHelper.launchPurchaseFlow(GPPurchaseHelperActivity.this, _itemID, RC_REQUEST, 
		    					purchaseFinishedListener, _payload);
			}
		}


	};	
	
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    // Second step when a leftover purchase existed: a successful consume leads straight into a
	    // new purchase flow.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	    	// Activity already destroyed: report the close and finish instead of continuing.
	    	if(_IABHelper==null){
	    		_SDKProxy.onUIClosed("GPPurchase");
	    		finish();	    		
	    		return;
	    	}
	    	
	        if (result.isSuccess()) {
		    	_IABHelper.launchPurchaseFlow(GPPurchaseHelperActivity.this, _itemID, RC_REQUEST, 
		    					purchaseFinishedListener, _payload);
	       } else {
	        	// finish() follows at once, so the dialog is posted to an activity that is already
	        	// finishing.
	        	complain("Error while consuming: " + result);
	        	finish();
	        }
	    }
	};
	
	/**
	 * This will be the code used for the purchase flow, and can be any integer that you like. 
	 */
	static final int RC_REQUEST = 10001; // arbitrary code 
	
	/**
	 * Hold the signature and raw JSON of the last purchase whose SKU matched; getSDKSignature
	 * reads the same values from the Purchase itself.
	 */
	String originalSignature = "";
	String originalJson = "";
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // Final billing step: only a successful purchase of the requested SKU goes on to server
	    // verification; every other outcome closes without a dialog.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	
	    	if(_IABHelper == null){
	    		_SDKProxy.onUIClosed("GPPurchase");
	    		finish();
	    		return;
	    	}	    	
	    	
	    	if (result.isFailure()) {
	    		_SDKProxy.onUIClosed("GPPurchase");
	    		finish();
	    	    return;
	    	}
	    	else if(purchase.getSku().equals(ItemSku)){
		    	// Reached only when purchase.getSku() equals ItemSku; a purchase for another SKU
		    	// falls to the else branch and closes.
		    	originalSignature = purchase.getSignature();
			    	originalJson  = purchase.getOriginalJson();
		    	getSDKSignature(purchase);
	    	}else{
	    		_SDKProxy.onUIClosed("GPPurchase");
	    		finish();
	    	}
	    }
	};	
	
	/**
	 * Posts the purchase to the verify URL and hands the server's decoded reply to the proxy.
	 */
	private void getSDKSignature(final Purchase purchase){
    	/**
    	 * 將購買資訊送至伺服器驗證, 並將伺服器回應交給 SDK (onGPPurchaseItemFinished)
    	 */
    	
    	
    	JMFSDKConfig _sdkConfig = _SDKProxy.getSDKConfig();
 		String restURL = _sdkConfig.getSDKUrl(JMFSDKConfig.SDKUrl.GP_PURCHASE_VERIFY);
 		String packID = _sdkConfig.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
 		String uid = _SDKProxy.getLoginHelper().getUID();
 		String serverID = _SDKProxy.getServerID();
 		String purchaseInfo = purchase.getOriginalJson();
 		String signature = purchase.getSignature();
 		// Plain concatenation with no separators, in the order pack, uid, serverID, JSON,
 		// signature; the server must rebuild the same string for the hash to match. serverID comes
 		// from the proxy, not the intent extra.
 		String hashRawStr = packID+uid+serverID+purchaseInfo+signature;
 		String hash = _sdkConfig.getMD5Hash(hashRawStr);
    		
    		HttpParameters parameters = new HttpParameters();
    		parameters.add("pack", packID);
    		parameters.add("uid", uid);
    		parameters.add("serverID", serverID);
    		// The JSON is sent Base64-encoded with NO_WRAP so no line breaks enter the form value;
    		// getBytes() uses the platform default charset.
    		parameters.add("purchaseInfo", new String(Base64.encode(purchaseInfo.getBytes(), Base64.NO_WRAP)));
    		parameters.add("signature", signature);
    		parameters.add("hash", hash);
    		httpResponse = "";    	 
    		// onComplete posts its UI work with runOnUiThread, so decoding, the proxy call and
    		// finish run on the main thread.
    		HttpAsyncRunner.request(restURL, parameters, "POST", new HttpRequestListener(){
    			@Override
    			public void onIOException(IOException e) {
    				Log.d("getSDKSignature IOException", e.getMessage());
    	    		_SDKProxy.onUIClosed("GPPurchase");
    	    		finish();
    			}
    			@Override
    			public void onComplete(String response) {
    				if(response==null){
    					// The dialog's OK button reports the close and finishes.
    					showAlertDialog("無法從伺服器取得資訊!");
    				}else{
    					httpResponse = response;
							runOnUiThread(new Runnable() {
								public void run() {
									Log.d("getSDKSignature", "call _SDKProxy.onGPPurchaseItemFinished");
							    	httpResponse = JMFSDKUtil.decodeBase64(httpResponse);
									// Success path: the proxy gets the decoded reply and
									// onUIClosed is not called here.
									_SDKProxy.onGPPurchaseItemFinished(httpResponse);
									finish();
								}
							});
    				}
    			}
    		});    	
	}
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, which is why the window is configured first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     
		// The layout is found by name at runtime through ResourceHelper rather than a generated R
		// constant.
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout", "com_rendanex_empty"));
		
        Intent intent=this.getIntent();
		_serverID =  intent.getStringExtra("serverID");
		_itemID =  intent.getStringExtra("itemID");
		_itemName =  intent.getStringExtra("itemName");
		_payload =  intent.getStringExtra("payload");
		
		_SDKProxy = JMFSDKProxy.getInstance();
        
        ItemSku = _itemID.trim();

		// 公開金鑰由 LoginHelper 提供
		String base64EncodedPublicKey = _SDKProxy.getLoginHelper().getPublishKey();
		
		// The public key that the helper uses comes from the login helper.
		_IABHelper = new IabHelper(this, base64EncodedPublicKey);
        _IABHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        _IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){ 
            public void onIabSetupFinished(IabResult result) {
                // A setup failure closes without a dialog.
                if (!result.isSuccess()) {
		    		_SDKProxy.onUIClosed("GPPurchase");
		    		finish();
                } else {  
                	/**
                	 * 首先 查询 Google Play 已擁有的商品, 并决定是否需要消耗关闭订单。
                	 */
                	_IABHelper.queryInventoryAsync(gotInventoryListener);
                }
            }
        });
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  { 
	    // Forwards the billing flow's result to the helper, which returns true for its own request
	    // code; only unhandled results reach super, and nothing is forwarded once the helper is
	    // null.
	    if (_IABHelper != null && !_IABHelper.handleActivityResult(requestCode, resultCode, data)) { 
	            // not handled, so handle it ourselves (here's where you'd 
	            // perform any handling of activity results not related to in-app 
	            // billing... 
	            super.onActivityResult(requestCode, resultCode, data); 
	    } 
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }

	@Override
	protected void onDestroy() { 
	    super.onDestroy(); 
	    // Dispose and null the helper so any late billing callback sees null and stops.
	    if (_IABHelper != null) { 
	            _IABHelper.dispose(); 
	            _IABHelper = null; 
	    } 
	}
	
    /**
     * Filled in onComplete, then replaced with its Base64-decoded text on the UI thread.
     */
    String httpResponse = "";
    
    /**
     * Prefixes "Error: " and shows the closing dialog from showAlertDialog.
     */
    void complain(String message) {
    	showAlertDialog("Error: " + message);
    }    

	  /**
	   * Posts to the UI thread, so it can be called from network callbacks; the dialog can't be
	   * cancelled, so only OK dismisses it, which also reports the close and finishes.
	   */
	  public void showAlertDialog(final String message){
		  runOnUiThread(new Runnable() {
			  public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(GPPurchaseHelperActivity.this);
					builder.setTitle("訊息");
					builder.setMessage(message);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    		_SDKProxy.onUIClosed("GPPurchase");
				    		finish();
						}
					});
					builder.setCancelable(false);
					AlertDialog alert = builder.create();
					alert.show();		  
			  }
		  });

	  }

	/**
	 * Unlike showAlertDialog, OK only dismisses and the activity stays open; it doesn't post to
	 * the UI thread, so the caller must already be on it.
	 */
	void alert(String message) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    bld.create().show();
	}
}
