/*
 * Mutable bundle of inputs for one purchase: the calling Activity, the callback to notify, and
 * user, game, server, item and payload strings. reset drops both object references and blanks the
 * strings.
 */
package com.rendanex.sdk.iap;

import android.app.Activity;

import com.rendanex.sdk.IJMFSDKProxyCallback;

public class SDKPurchaseRequest {
	public Activity 	context		= null;
	public IJMFSDKProxyCallback callback = null;
	
	public String uid			= "";
	public String gameID		= "";
	public String serverID		= "";
	public String itemID		= "";
	public String itemName		= "";
	public String payload		= "";
	
	public void reset() {
		context		= null;
		callback	= null;
		
		uid			= "";
		gameID		= "";
		serverID	= "";
		itemID		= "";
		itemName	= "";
		payload		= "";
	}
}
