/*
 * Bridges a Unity game to the SDK proxy and logger singletons. Unity code calls the public methods
 * on this activity, which forward to the proxy or logger and pass the activity as context. Results
 * come back through callback objects held in fields. These build or filter JSON and push it to the
 * Unity object named by CallbackObjectName through UnitySendMessage. Purchase callbacks recompute
 * an MD5 hash over the logged-in UID and order fields, and forward the result only when it equals
 * the returned signature. onCreate must run before anything else because it fetches both
 * singletons; init then starts both and registers the UI-close callback.
 */
package com.rendanex.sdk.unity3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.rendanex.sdk.IJMFActivityResultCallback;
import com.rendanex.sdk.IJMFSDKProxyCallback;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.logger.JMFSDKLogger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity player activity that adds SDK entry points callable from the game and routes SDK results
 * back as Unity messages.
 */
public class Unity3DEntryActivity extends UnityPlayerActivity {

    /**
     * Set in onCreate and null before it; every forwarding method and callback dereferences it.
     */
    JMFSDKProxy _SDKProxy = null;
    JMFSDKLogger _SDKLogger = null;
    /**
     * Target GameObject for every UnitySendMessage in this class; Unity only receives these
     * messages if an object with this exact name exists.
     */
    String CallbackObjectName = "JMFSDKAndroidWrapper";

    /**
     * Same instance as this, assigned in onCreate; passed as the context for every proxy and
     * logger call.
     */
    private Activity _context;
    /**
     * Null unless setActivityResultCallback installed a hook; while null, activity results reach
     * only the superclass.
     */
    private IJMFActivityResultCallback _onActivityResultCallback = null;

    /**
     * Registered with the proxy in init and invoked when an SDK UI closes, with msg naming that
     * UI; msg is dereferenced, so it must be non-null.
     */
    private IJMFSDKProxyCallback _sdkUICloseCallback = new IJMFSDKProxyCallback() {
        @Override
        public void onFinished(String msg) {
            // For "SetAlias" the alias status is sent first, then the generic close message below,
            // so Unity receives two messages in that order.
            if(msg.equals("SetAlias")) {
                String hasAlias = "F";
                if(_SDKProxy.getLoginHelper().hasAlias())
                    hasAlias = "T";
                // Flags are sent as the strings "T" or "F" rather than JSON booleans, e.g.
                // {"uid":"<uid>","hasAlias":"T"}.
                String rtnModule = "{\"uid\":\"" + _SDKProxy.getLoginHelper().getUID() + "\",\"hasAlias\":\"" + hasAlias + "\"}";
                UnityPlayer.UnitySendMessage(CallbackObjectName, "OnSetAliasAccountUI_CallBack", rtnModule);
            }

            // Sent for every close, including after the SetAlias message above.
            UnityPlayer.UnitySendMessage(CallbackObjectName, "onSDKUIClose_Callback", msg);
        }
    };

    /**
     * Passed to login by ShowLoginUI; msg is ignored, and all reported values are read from the
     * login helper after login finishes.
     */
    private IJMFSDKProxyCallback _loginUICallback = new IJMFSDKProxyCallback() {
        @Override
        public void onFinished(String msg) {
            String hasAlias = "F";
            if(_SDKProxy.getLoginHelper().hasAlias())
                hasAlias = "T";

            String isNewUID = "F";
            if(_SDKProxy.getLoginHelper().isNewUID())
                isNewUID = "T";

            // Five-field JSON with every value quoted as a string, including the "T"/"F" flags
            // computed above.
            String rtnModule = "{\"uid\":\"" + _SDKProxy.getLoginHelper().getUID() + "\"," +
                    "\"accessToken\":\"" + _SDKProxy.getLoginHelper().getSDKToken() + "\"," +
                    "\"uidType\":\"" + _SDKProxy.getLoginHelper().getUIDType() + "\"," +
                    "\"hasAlias\":\"" + hasAlias + "\"," +
                    "\"isNewUID\":\"" + isNewUID + "\"}";
            UnityPlayer.UnitySendMessage(CallbackObjectName, "OnLoginUI_CallBack", rtnModule);
        }
    };

    /**
     * Result of GPPurchaseItem. If any field read below is missing, getString throws
     * JSONException, the stack trace is printed, and Unity gets nothing.
     */
    private IJMFSDKProxyCallback _GPPurchaseItemCallBack = new IJMFSDKProxyCallback() {
        @Override
        public void onFinished(String params) {
            try {
                JSONObject jsonObj = new JSONObject(params);
                String rtnCode = jsonObj.getString("code");
                String rtnMsg = jsonObj.getString("msg");
                String isValid = jsonObj.getString("isValid");
                // Only isValid "1" continues; any other value ends the callback without a message
                // to Unity or an alert.
                if("1".equals(isValid)) {
                    // packID, purchaseState and purchaseToken are not part of the hash, but
                    // getString still requires them to be present.
                    String packID = jsonObj.getString("packID");
                    String orderId = jsonObj.getString("orderId");
                    String productId = jsonObj.getString("productId");
                    String price = jsonObj.getString("price");
                    String purchaseTime = jsonObj.getString("purchaseTime");
                    String purchaseState = jsonObj.getString("purchaseState");
                    String developerPayload = jsonObj.getString("developerPayload");
                    String quantity = jsonObj.getString("quantity");
                    String purchaseToken = jsonObj.getString("purchaseToken");
                    String sdkSignature = jsonObj.getString("sdkSignature");

                    String gameUID = _SDKProxy.getLoginHelper().getUID();
                    // The hash input is a plain concatenation in a fixed order with no separators;
                    // e.g. UID "7", order "A1", product "gem", quantity "1", price "30", time
                    // "1000", payload "p" gives "7A1gem1301000p".
                    String srcStr = gameUID + orderId + productId + quantity + price + purchaseTime + developerPayload;
                    String md5Hash = _SDKProxy.getSDKConfig().getMD5Hash(srcStr);
                    // On a mismatch the callback returns silently; on a match the original params
                    // string is forwarded unchanged, not a rebuilt object.
                    if(md5Hash.equals(sdkSignature)){
                        Log.d("Google Play Purchase result", "orderId = " + orderId);
                        Log.d("Google Play Purchase result", "productId = " + productId);
                        Log.d("Google Play Purchase result", "price = " + price);
                        Log.d("Google Play Purchase result", "purchaseTime = " + purchaseTime);
                        Log.d("Google Play Purchase result", "payload = " + developerPayload);
                        Log.d("Google Play Purchase result", "sdkSignature = " + sdkSignature);

                        UnityPlayer.UnitySendMessage(CallbackObjectName, "OnGPPurchaseUI_CallBack", params);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Result of MycardPurchaseItem; the outer JSON carries code and msg, and on success its data
     * field holds Base64 text that decodes to a second JSON object with the order fields.
     */
    private IJMFSDKProxyCallback _MycardPurchaseCallBack = new IJMFSDKProxyCallback() {
        @Override
        public void onFinished(String params) {
            try {
                JSONObject json = new JSONObject(params);
                String rtnCode = json.getString("code");
                String rtnMsg = json.getString("msg");
                if("1".equals(rtnCode)) {
                    String data = json.getString("data");
                    // The decoded bytes become a String in the platform default charset before
                    // being parsed as JSON.
                    String dataMsg = new String(Base64.decode(data, Base64.DEFAULT));
                    JSONObject dataJson = new JSONObject(dataMsg);
                    String orderId = dataJson.getString("orderId");
                    String product_id = dataJson.getString("product_id");
                    String quantity = dataJson.getString("quantity");
                    String price = dataJson.getString("price");
                    String purchaseTime = dataJson.getString("purchaseTime");
                    String payload = dataJson.getString("payload");
                    String sdkSignature = dataJson.getString("sdkSignature");

                    String gameUID = _SDKProxy.getLoginHelper().getUID();
                    // Same concatenation scheme as the Google Play path, but with the field names
                    // product_id and payload.
                    String srcStr = gameUID + orderId + product_id + quantity + price + purchaseTime + payload;
                    String md5Hash = _SDKProxy.getSDKConfig().getMD5Hash(srcStr);
                    if(md5Hash.equals(sdkSignature)){
                        Log.d("SDK Purchase result", "orderId = " + orderId);
                        Log.d("SDK Purchase result", "product_id = " + product_id);
                        Log.d("SDK Purchase result", "quantity = " + quantity);
                        Log.d("SDK Purchase result", "price = " + price);
                        Log.d("SDK Purchase result", "purchaseTime = " + purchaseTime);
                        Log.d("SDK Purchase result", "payload = " + payload);
                        Log.d("SDK Purchase result", "sdkSignature = " + sdkSignature);

                        UnityPlayer.UnitySendMessage(CallbackObjectName, "OnSDKPurchaseUI_CallBack", params);
                    }
                }
                else {
                    Log.d("SDK Purchase result", rtnMsg);
                    alert(rtnMsg);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Logs each unconsumed order when code is "1", then forwards the raw json whatever the code,
     * provided parsing succeeds.
     */
    private IJMFSDKProxyCallback _queryUnconsumesCallBack = new IJMFSDKProxyCallback() {
        @Override
        public void onFinished(String json) {
            Log.d("_queryUnconsumesCallBack onFinished", json);
            try {
                JSONObject obj = new JSONObject(json);
                String code = obj.getString("code");
                String msg = obj.getString("msg");
                if("1".equals(code))
                {
                    JSONArray ja = obj.getJSONArray("orderList");
                    int cnt = ja.length();
                    for (int i = 0; i < cnt ; i++) {
                        JSONObject order = ja.getJSONObject(i);
                        // Each order must contain all six logged keys; if one is missing,
                        // JSONException skips the Unity message for the whole response.
                        Log.d("Unconsume Purchase", "orderID:" + order.getString("orderID") +
                                ", serverID = " + order.getString("serverID") +
                                ", gameUID = " + order.getString("gameUID") +
                                ", productID = " + order.getString("productID") +
                                ", price = " + order.getString("price") +
                                ", payload = " + order.getString("payload"));
                    }
                }

                // Reached for failure codes too, so Unity has to inspect code itself.
                UnityPlayer.UnitySendMessage(CallbackObjectName, "OnQueryUnconsumes_CallBack", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The consume result goes to Unity as-is, without parsing or signature checks.
     */
    private IJMFSDKProxyCallback _consumedPurchaseCallBack = new IJMFSDKProxyCallback() {
        @Override
        public void onFinished(String json) {
            UnityPlayer.UnitySendMessage(CallbackObjectName, "OnConsumedPurchase_CallBack", json);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so that anonymous callbacks and proxy calls have an Activity reference.
        _context = this;
        _SDKProxy = JMFSDKProxy.getInstance();
        _SDKLogger = JMFSDKLogger.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported to the logger after the superclass has handled them.
        _SDKLogger.onActivityStart (_context);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _SDKLogger.onActivityStop (_context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees the result first, then the optional hook.
        super.onActivityResult(requestCode, resultCode, data);
        if(_onActivityResultCallback != null) {
            _onActivityResultCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds a single hook: a later call replaces the earlier one, and null removes it.
     */
    public void setActivityResultCallback(IJMFActivityResultCallback cb) {
        _onActivityResultCallback = cb;
    }

    /**
     * Must be called before the login, purchase or alias methods, because the close callback is
     * registered with the proxy only here, after proxy init.
     */
    public void init (String SDKKey)
    {
        _SDKProxy.init(_context, SDKKey);
        _SDKProxy.setSDKUICloseCallback(_sdkUICloseCallback);

        _SDKLogger.init(_context, SDKKey);
    }


    /**
     * Login results arrive asynchronously in _loginUICallback, not as a return value.
     */
    public void ShowLoginUI ()
    {
        _SDKProxy.login(_context, _loginUICallback);
    }

    /**
     * Clears the session in the proxy; Unity receives no message for this.
     */
    public void ClearLoginCache()
    {
        _SDKProxy.logout();
    }

    public void setAvatarInfo(String serverID, String avatarName)
    {
        _SDKProxy.setAvatarInfo(serverID, avatarName);
    }


    public void ShowSetAliasAccountUI ()
    {
        // Completion is reported through the UI-close callback with msg "SetAlias".
        _SDKProxy.setAliasAccount(_context);
    }

    public void ShowCustomerReportUI (String serverID, String roleName)
    {
        _SDKProxy.customerReport(_context, serverID, roleName);
    }

    public void ShowGPPurchaseUI(String serverID, String itemID, String itemName, String appPayload)
    {
        // The purchase result goes to _GPPurchaseItemCallBack, which forwards it only after its
        // signature check passes.
        _SDKProxy.GPPurchaseItem(_context, _GPPurchaseItemCallBack, serverID, itemID, itemName, appPayload);
    }

    public void ShowMycardPurchaseUI(String serverID, String itemID, String itemName, String appPayload)
    {
        _SDKProxy.MycardPurchaseItem(_context, _MycardPurchaseCallBack, serverID, itemID, itemName, appPayload);
    }

    public void queryUnconsumedPurchases(String gameUID)
    {
        // The result is delivered to _queryUnconsumesCallBack.
        _SDKProxy.queryUnconsumedPurchases(_context, gameUID, _queryUnconsumesCallBack);
    }


    public void consumedPurchase(String orderID)
    {
        // The result is delivered to _consumedPurchaseCallBack.
        _SDKProxy.consumedPurchase(_context, orderID, _consumedPurchaseCallBack);
    }

    public void TrackSignIn (String sdkUID)
    {
        _SDKLogger.TrackSignIn(sdkUID);
    }

    public void TrackNewGameUID (String sdkUID, String gameUID)
    {
        _SDKLogger.TrackNewGameUID(sdkUID, gameUID);
    }

    public void TrackRoleCreated (String sdkUID, String serverID, String gameUID)
    {
        _SDKLogger.TrackRoleCreated(sdkUID, serverID, gameUID);
    }

    public void TrackEntryGame (String sdkUID, String serverID, String gameUID)
    {
        _SDKLogger.TrackEntryGame(sdkUID, serverID, gameUID);
    }

    public void TrackPurchase (String sdkUID, String serverID, String gameUID, String productID, String price, String currency)
    {

        // Text that cannot be parsed, such as "" or "NT$30", is reported as 0.0; "30.5" becomes
        // 30.5f.
        float price_value = 0.0f;
        try {
            price_value = Float.parseFloat(price);
        } catch(NumberFormatException nfe) {

        }
        _SDKLogger.TrackPurchase(sdkUID, serverID, gameUID, productID, price_value, currency);
    }


    public void TrackSpend(String sdkUID, String serverID, String gameUID, String category, String itemName, String itemValue)
    {
        // Non-integer text falls back to 0; "12.5" or an out-of-range value such as "3000000000"
        // throws NumberFormatException and is sent as 0.
        int itemValue_value = 0;

        try {
            itemValue_value = Integer.parseInt(itemValue);
        } catch(NumberFormatException nfe) {

        }

        _SDKLogger.TrackSpend(sdkUID, serverID, gameUID, category, itemName, itemValue_value);
    }


    public void TrackAction(String eventName, String serverID, String sdkUID, String gameUID, String eventItem, String eventValue, String currency)
    {
        _SDKLogger.TrackAction(eventName, serverID, sdkUID, gameUID, eventItem, eventValue, currency);
    }

    /**
     * Posts the dialog to the UI thread, which is where dialogs must be built and shown;
     * runOnUiThread runs it at once when already on that thread.
     */
    public void alert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Unity3DEntryActivity.this);
                builder.setTitle("訊息");
                builder.setMessage(message);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Back presses and outside taps do not close it; only the OK button does.
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    /**
     * Game-level lifecycle is reported separately from the activity lifecycle, when the Unity side
     * calls these four methods.
     */
    public void onGameStart()
    {
        _SDKProxy.onGameStart();
    }

    public void onGameStop()
    {
        _SDKProxy.onGameStop();
    }

    public void onGamePause()
    {
        _SDKProxy.onGamePause();

    }
    public void onGameResume()
    {
        _SDKProxy.onGameResume();
    }
}
