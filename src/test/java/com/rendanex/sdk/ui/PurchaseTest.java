package com.rendanex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.SDKTestSupport;
import com.rendanex.sdk.util.googleiabutil.IabHelper;
import com.rendanex.sdk.util.googleiabutil.Purchase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.mycard.paymentsdk.baseLib.Config;

/** Each way of buying, run signed in, as Unity's scripts and a player would. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends SDKTestSupport {
    /**
     * The guest's uid from setUp, compared later with a listed order's gameUID.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        uid = guestSignIn(unity).getString("uid");
    }

    /**
     * Close notices in arrival order, each holding a UI name such as GPPurchase or MycardPurchase.
     */
    private static List<String> closed() {
        return unityMessages("JMFSDKAndroidWrapper", "onSDKUIClose_Callback");
    }

    /**
     * The text of a TextView on the screen, looked up by its id's name.
     */
    private static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /**
     * Builds a purchase in Google Play's JSON form; orderId also sets developerPayload and
     * purchaseToken, so GPA.new gives payload-GPA.new and token-GPA.new.
     */
    private static Purchase googlePurchase(String orderId, String productId) throws Exception {
        String json = new JSONObject().put("orderId", orderId).put("packageName", "com.rendanex.chgptw")
                .put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                .put("developerPayload", "payload-" + orderId).put("purchaseToken", "token-" + orderId).toString();
        return new Purchase(json, "google-signature");
    }

    /**
     * Passes through the item screen, checking its name label, and returns the helper screen that
     * btnPurchase starts.
     */
    private GPPurchaseHelperActivity buyOnGooglePlay(String itemID) {
        unity.ShowGPPurchaseUI("s1", itemID, "60 鑽石", "payload-1");
        GPPurchaseItemActivity item = next(unity, GPPurchaseItemActivity.class);
        assertEquals("60 鑽石", text(item, "labItemName"));
        view(item, "btnPurchase").performClick();
        return next(item, GPPurchaseHelperActivity.class);
    }

    /**
     * Cancel on the item screen closes it once; buying with no paid flow staged finishes the
     * helper and gives a second close, with no purchase answer.
     */
    @Test
    public void googlePlayPurchaseCancelAndUnpaidCloseTheScreen() {
        // Closes here come from the item screen's cancel button, before any helper screen starts.
        unity.ShowGPPurchaseUI("s1", "gem60", "60 鑽石", "payload-1");
        view(next(unity, GPPurchaseItemActivity.class), "btnCancel").performClick();
        assertEquals(List.of("GPPurchase"), closed());

        // No payNextPurchaseFlow is staged in this test, so the helper ends without a purchase.
        GPPurchaseHelperActivity helper = buyOnGooglePlay("gem60");
        assertTrue(helper.isFinishing());
        // settle gives any late answer time to arrive, so the empty check after it means none
        // came.
        settle();
        assertEquals(List.of("GPPurchase", "GPPurchase"), closed());
        assertTrue(unityMessages("JMFSDKAndroidWrapper", "OnGPPurchaseUI_CallBack").isEmpty());
    }

    @Test
    public void googlePlayPaidPurchaseIsVerifiedAfterTheOwnedOneIsConsumed() throws Exception {
        // An older owned gem60 is staged beside the paid one; the verified answer must name
        // GPA.new.
        IabHelper.addOwnedPurchase(googlePurchase("GPA.old", "gem60"));
        IabHelper.payNextPurchaseFlow(googlePurchase("GPA.new", "gem60"));
        GPPurchaseHelperActivity helper = buyOnGooglePlay("gem60");

        // Waits for the first verification answer Unity gets for this purchase.
        JSONObject verified = new JSONObject(awaitUnity("OnGPPurchaseUI_CallBack"));
        assertEquals("1", verified.getString("isValid"));
        assertEquals("GPA.new", verified.getString("orderId"));
        // 30 is gem60's price in PRICES.
        assertEquals("30", verified.getString("price"));
        assertEquals("payload-GPA.new", verified.getString("developerPayload"));
        assertTrue(helper.isFinishing());
        // A fresh query of the inventory expects no gem60 left owned.
        new IabHelper(helper, "").queryInventoryAsync((result, inventory) -> assertNull(inventory.getPurchase("gem60")));
    }

    /**
     * Opens MycardPurchaseActivity for the item and checks the name it shows.
     */
    private MycardPurchaseActivity openMyCard(String itemID) {
        unity.ShowMycardPurchaseUI("s1", itemID, "60 鑽石", "payload-m");
        MycardPurchaseActivity myCard = next(unity, MycardPurchaseActivity.class);
        assertEquals("60 鑽石", text(myCard, "labItemName"));
        return myCard;
    }

    /** Buys on MyCard up to its pay step, checked to be started for request 9999 with an auth code. */
    private ShadowActivity.IntentForResult payStep(MycardPurchaseActivity myCard) {
        // Pressing purchase makes the screen start its pay step.
        view(myCard, "btnPurchase").performClick();
        // Screens started with startActivity are listed too, with request code -1: they are passed over.
        ShadowActivity.IntentForResult[] pay = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda hand the found result back out.
        await("MyCard's pay step", () -> {
            // Each call takes the next started entry off the list, so looping passes over the -1
            // entries.
            pay[0] = shadowOf(myCard).getNextStartedActivityForResult();
            return pay[0] != null && pay[0].requestCode != -1;
        });
        // The pay step must be the screen started with request code 9999.
        assertEquals(9999, pay[0].requestCode);
        // The auth code is only checked to be 32 characters long.
        assertEquals(32, pay[0].intent.getStringExtra("authCode").length());
        return pay[0];
    }

    /**
     * Builds the pay result extra as JSON; in these tests payResult 3 leads to a verified answer
     * and 0 to a close without one.
     */
    private static Intent payResult(String returnCode, String payResult) throws Exception {
        return new Intent().putExtra(Config.PaySDK_Result,
                new JSONObject().put("returnCode", returnCode).put("payResult", payResult).toString());
    }

    @Test
    public void myCardPaidResultIsVerifiedAndAnswered() throws Exception {
        MycardPurchaseActivity myCard = openMyCard("gem60");
        ShadowActivity.IntentForResult pay = payStep(myCard);
        // RESULT_OK with returnCode 1 and payResult 3 leads to the verified answer below.
        shadowOf(myCard).receiveResult(pay.intent, Activity.RESULT_OK, payResult("1", "3"));

        JSONObject answer = new JSONObject(awaitUnity("OnSDKPurchaseUI_CallBack"));
        // The answer's data field holds Base64 JSON.
        JSONObject data = new JSONObject(new String(java.util.Base64.getDecoder().decode(answer.getString("data"))));
        assertEquals("gem60", data.getString("product_id"));
        assertEquals("30", data.getString("price"));
        // The payload echoes what ShowMycardPurchaseUI passed.
        assertEquals("payload-m", data.getString("payload"));
        assertTrue(myCard.isFinishing());
    }

    @Test
    public void myCardUnpaidCancelledOrRefusedClosesWithoutAPurchase() throws Exception {
        // Three ways out without paying each send one MycardPurchase close: an unpaid result, a
        // cancelled result with no data, and the cancel button.
        MycardPurchaseActivity unpaid = openMyCard("gem60");
        shadowOf(unpaid).receiveResult(payStep(unpaid).intent, Activity.RESULT_OK, payResult("1", "0"));
        MycardPurchaseActivity cancelled = openMyCard("gem60");
        shadowOf(cancelled).receiveResult(payStep(cancelled).intent, Activity.RESULT_CANCELED, null);
        view(openMyCard("gem60"), "btnCancel").performClick();
        assertEquals(List.of("MycardPurchase", "MycardPurchase", "MycardPurchase"), closed());

        // An item without a price in PRICES is refused with an alert, checked by its message and
        // title.
        view(openMyCard("no-such-item"), "btnPurchase").performClick();
        await("the refusal", () -> "查無商品".equals(alertMessage()));
        assertEquals("訊息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Waits out any stray answer before checking that none came.
        settle();
        assertTrue(unityMessages("JMFSDKAndroidWrapper", "OnSDKPurchaseUI_CallBack").isEmpty());
    }

    /**
     * Starts the point screen directly from an intent carrying the extras it reads, then waits
     * until the server fills the balance label.
     */
    private SDKPurchaseItemActivity openPointPurchase(String itemID) {
        Intent intent = new Intent(unity, SDKPurchaseItemActivity.class).putExtra("serverID", "s1")
                .putExtra("itemID", itemID).putExtra("itemName", "道具").putExtra("payload", "payload-p");
        SDKPurchaseItemActivity screen = Robolectric.buildActivity(SDKPurchaseItemActivity.class, intent).setup().get();
        await("the item's price", () -> !text(screen, "labAccValue_form").isEmpty());
        return screen;
    }

    @Test
    public void pointPurchaseBuysWithEnoughPointsAndAsksForARefillOtherwise() {
        SDKPurchaseItemActivity screen = openPointPurchase("gem60");
        // 30 and 100 come from PRICES and POINTS in the test support.
        assertEquals("30", text(screen, "labItemPrice_form"));
        assertEquals("100", text(screen, "labAccValue_form"));
        assertEquals(View.VISIBLE, view(screen, "btnConfirm_form").getVisibility());
        view(screen, "btnConfirm_form").performClick();
        await("the purchase", () -> "購買成功!".equals(text(screen, "labAlarmMsg_form")));

        // A new screen shows the balance after the purchase: 100 - 30 = 70.
        assertEquals("70", text(openPointPurchase("gem60"), "labAccValue_form"));

        // gem300 costs 150, more than the 70 left, so the screen warns, shows refill and hides
        // confirm.
        SDKPurchaseItemActivity tooDear = openPointPurchase("gem300");
        assertEquals("餘額不足!", text(tooDear, "labAlarmMsg_form"));
        assertEquals(View.VISIBLE, view(tooDear, "btnRefill_form").getVisibility());
        assertEquals(View.INVISIBLE, view(tooDear, "btnConfirm_form").getVisibility());
    }

    @Test
    public void unconsumedOrdersAreListedUntilConsumed() throws Exception {
        SDKPurchaseItemActivity screen = openPointPurchase("gem60");
        view(screen, "btnConfirm_form").performClick();
        await("the purchase", () -> "購買成功!".equals(text(screen, "labAlarmMsg_form")));
        unity.setAvatarInfo("s1", "勇者");

        // The point purchase is listed, and its gameUID is the signed-in uid, not the game-uid-1
        // passed in.
        unity.queryUnconsumedPurchases("game-uid-1");
        JSONArray orders = new JSONObject(awaitUnity("OnQueryUnconsumes_CallBack")).getJSONArray("orderList");
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals("gem60", order.getString("productID"));
        assertEquals(uid, order.getString("gameUID"));

        // Consuming an order answers code 1 the first time and code 0 for the same order again.
        unity.consumedPurchase(order.getString("orderID"));
        assertEquals("1", new JSONObject(awaitUnity("OnConsumedPurchase_CallBack")).getString("code"));
        unity.consumedPurchase(order.getString("orderID"));
        await("the second consume", () -> unityMessages("JMFSDKAndroidWrapper", "OnConsumedPurchase_CallBack").size() == 2);
        assertEquals("0", new JSONObject(unityMessages("JMFSDKAndroidWrapper", "OnConsumedPurchase_CallBack").get(1)).getString("code"));

        // Once consumed, the order no longer appears in the list.
        unity.queryUnconsumedPurchases("game-uid-1");
        await("the second query", () -> unityMessages("JMFSDKAndroidWrapper", "OnQueryUnconsumes_CallBack").size() == 2);
        String second = unityMessages("JMFSDKAndroidWrapper", "OnQueryUnconsumes_CallBack").get(1);
        assertEquals(0, new JSONObject(second).getJSONArray("orderList").length());

        // With the server stopped, the query still answers, with code -999.
        server.stop();
        unity.queryUnconsumedPurchases("game-uid-1");
        await("the failed query", () -> unityMessages("JMFSDKAndroidWrapper", "OnQueryUnconsumes_CallBack").size() == 3);
        String failed = unityMessages("JMFSDKAndroidWrapper", "OnQueryUnconsumes_CallBack").get(2);
        assertEquals("-999", new JSONObject(failed).getString("code"));
    }

    /**
     * Two consumes in flight each reach the callback they were given, matched by orderID, in
     * whatever order the answers come.
     */
    @Test
    public void eachConsumeAnswersTheCallbackItWasGiven() throws Exception {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        JMFSDKProxy.getInstance().consumedPurchase(unity, "order-A", first::add);
        JMFSDKProxy.getInstance().consumedPurchase(unity, "order-B", second::add);
        // Waits for the combined count, then checks that each list holds exactly one answer.
        await("both answers", () -> first.size() + second.size() == 2);
        assertEquals(1, first.size());
        assertEquals("order-A", new JSONObject(first.get(0)).getString("orderID"));
        assertEquals("order-B", new JSONObject(second.get(0)).getString("orderID"));
    }
}
