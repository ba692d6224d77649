/*
 * Stand-in for Google Play in-app billing (IabHelper): no Google Play is on these machines and no
 * payment is ever made here. Setup succeeds, consuming succeeds, the inventory is empty and a
 * purchase flow answers unpaid (a failure result). Only a test's own call may put an owned
 * purchase in the inventory (addOwnedPurchase) or hand the next purchase flow a paid Purchase
 * (payNextPurchaseFlow).
 */
package com.rendanex.sdk.util.googleiabutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final List<Purchase> _owned = new ArrayList<>();
    private static Purchase _nextPaid = null;

    private boolean _debugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: a purchase that Google Play holds as owned and not yet consumed. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        _owned.add(purchase);
    }

    /** For tests only: the next purchase flow is paid with this purchase. */
    public static synchronized void payNextPurchaseFlow(Purchase purchase) {
        _nextPaid = purchase;
    }

    public void enableDebugLogging(boolean enable) {
        _debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(new ArrayList<>(_owned));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        synchronized (IabHelper.class) {
            _owned.remove(purchase);
        }
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase paid;
        synchronized (IabHelper.class) {
            paid = _nextPaid;
            _nextPaid = null;
        }
        if (_debugLog) {
            Log.d("IabHelper", "launchPurchaseFlow " + sku + (paid == null ? ": unpaid" : ": paid"));
        }
        if (paid == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
