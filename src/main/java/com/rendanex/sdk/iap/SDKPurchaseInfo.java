/*
 * Lighter purchase record with order, product, state, payload and signature. PurchaseState
 * defaults to -1 rather than 0, so an unset record differs from state 0. setInfo resets, then
 * overwrites all five fields.
 */
package com.rendanex.sdk.iap;

public class SDKPurchaseInfo {
	public String OrderID 			= "";
	public String ProductId 		= "";
	public int PurchaseState 		= -1;
	public String DeveloperPayload 	= "";
	public String Signature 		= "";
	
	public SDKPurchaseInfo() {
		reset();
	}
	
	public void reset() {
		OrderID = "";
		ProductId = "";
		PurchaseState = -1;
		DeveloperPayload = "";
		Signature = "";
	}

	public void setInfo(String orderID, String productId, int purchaseState, String developerPayload, String sdkSignature)  {
		reset();
		
		OrderID = orderID;
		ProductId = productId;
		PurchaseState = purchaseState;
		DeveloperPayload = developerPayload;
		Signature = sdkSignature;
	}
}
