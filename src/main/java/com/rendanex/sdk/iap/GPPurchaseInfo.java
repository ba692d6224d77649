/*
 * Mutable holder for one store purchase record: order, package, product, purchase time and state,
 * payload, token, two signature strings and the raw JSON. The constructor and setInfo both go
 * through reset, so every field starts as an empty string or zero before any value is assigned.
 */
package com.rendanex.sdk.iap;

public class GPPurchaseInfo {
	public String OrderID			= "";
	public String PackageName 		= "";
	public String ProductId 		= "";
	public long PurchaseTime 		= 0;
	public int PurchaseState 		= 0;
	public String DeveloperPayload 	= "";
	public String PurchaseToken 	= "";
	public String Signature 		= "";
	public String OriginalJson 		= "";
	public String OriginalSignature = "";
	
	public GPPurchaseInfo() {
		reset();
	}
	
	public void reset() {
		OrderID = "";
		PackageName = "";
		ProductId = "";
		PurchaseTime = 0;
		PurchaseState = 0;
		DeveloperPayload = "";
		PurchaseToken = "";
		Signature = "";
		OriginalJson = "";
		OriginalSignature = "";	
	}
	
	public void setInfo(
			String orderID, String packageName, String productId,
			long purchaseTime, int purchaseState, String developerPayload, 
			String purchaseToken, String sdkSignature, 
			String originalJson, String originalSignature)  {
		// reset runs first even though all ten fields are then reassigned, so a null argument is
		// stored as null, not as the empty default.
		reset();
		
		OrderID = orderID;
		PackageName = packageName;
		ProductId = productId;
		PurchaseTime = purchaseTime;
		PurchaseState = purchaseState;
		DeveloperPayload = developerPayload;
		PurchaseToken = purchaseToken;
		Signature = sdkSignature;
		OriginalJson = originalJson;
		OriginalSignature = originalSignature;
	}
}
