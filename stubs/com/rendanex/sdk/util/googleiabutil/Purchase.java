/*
 * Stand-in for Google Play in-app billing's Purchase (part of the billing stand-in, see IabHelper):
 * Google Play's purchase JSON and its signature.
 */
package com.rendanex.sdk.util.googleiabutil;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String _originalJson;
    private final String _signature;
    private final String _sku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        _originalJson = jsonPurchaseInfo;
        _signature = signature;
        _sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return _sku;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }
}
