/*
 * Shows an item's price and the user's credit balance, then lets the user spend credits on it. On
 * creation it reads the server, item, name and payload from the launching Intent, takes the UID
 * from the proxy's login helper, and sends a signed POST for item info. Each base64 JSON reply is
 * checked against an MD5 of its fields before anything is shown. Confirm is revealed only when the
 * balance covers a positive price, and pressing it sends a second signed POST whose verified reply
 * reports success, insufficient credits or failure. The rtn fields and httpResponse are shared
 * between network callbacks and UI-thread handlers, while isLoading blocks a second purchase
 * during a pending request.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKPurchaseItemActivity extends Activity {
	JMFSDKProxy _SDKProxy;

	/**
	 * Values parsed from the latest server reply; both reply handlers overwrite them, and keys a
	 * reply lacks keep their earlier value.
	 */
	String rtnCode = "";
	String rtnMsg = "";
	String rtnPackID = "0";
	String rtnUID = "0";
	String rtnCreditPoints = "0";
	String rtnIsLocked = "0";
	String rtnItemID = "0";
	String rtnPrice = "0";
	String rtnTime = "";
	String rtnHash = "";
	/**
	 * Holds the raw reply so the posted UI-thread Runnable can read it; it is reset before each
	 * request.
	 */
	String httpResponse = "";

	LinearLayout paymentInfo_form;
	TextView labAlarmMsg_form;
	TextView labItemName_form;
	TextView labItemPrice_form;
	TextView labAccValue_form;
	TextView labMsg_form;
	Button btnRefill_form;
	Button btnConfirm_form;
	Button btnBackToGame_form;
	ProgressBar pbLoading;

	String _serverID = "";
	String _uid = "";
	String _itemID = "";
	String _itemName = "";
	String _payload = "";
	/**
	 * True while a request is pending; the confirm handler checks it so repeated taps cannot start
	 * a second purchase.
	 */
	Boolean isLoading = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so these calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除標題
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全螢幕顯示

		// Layouts and view ids are looked up by name at runtime through ResourceHelper rather than
		// through generated R constants.
		setContentView(ResourceHelper.getResourceIdentifier(this, "layout",
				"com_rendanex_sdk_purchase"));

		Intent intent = this.getIntent();
		_serverID = intent.getStringExtra("serverID");
		_itemID = intent.getStringExtra("itemID");
		_itemName = intent.getStringExtra("itemName");
		_payload = intent.getStringExtra("payload");

		_SDKProxy = JMFSDKProxy.getInstance();
		// The UID comes from the proxy's login state, not from the Intent, and is part of both
		// request signatures.
		_uid = _SDKProxy.getLoginHelper().getUID();

		labAlarmMsg_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labAlarmMsg_form"));

		paymentInfo_form = (LinearLayout) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "paymentInfo_form"));
		labItemName_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labItemName_form"));
		labItemPrice_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labItemPrice_form"));
		labAccValue_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labAccValue_form"));
		labMsg_form = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "labMsg_form"));

		btnRefill_form = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnRefill_form"));
		btnConfirm_form = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnConfirm_form"));
		btnBackToGame_form = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnBackToGame_form"));
		pbLoading = (ProgressBar) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "pbLoading"));

		btnRefill_form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPaymentActivity();
			}
		});

		btnConfirm_form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides all three buttons before sending, so the user cannot buy twice or leave
				// mid-request; the reply handlers restore the back button.
				if (!isLoading) {
					setLoadingFlag("", true);
					showAlarmMsg("");
					showProgressMsg("購買商品中...", true);
					btnConfirm_form.setVisibility(View.INVISIBLE);
					btnRefill_form.setVisibility(View.INVISIBLE);
					btnBackToGame_form.setVisibility(View.INVISIBLE);
					purchaseSDKItem();
				}
			}
		});

		btnBackToGame_form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToGame();
			}
		});

		labItemName_form.setText(_itemName);
		// Shows the blue fetching message and the spinner until the item-info reply arrives.
		setLoadingFlag("取得商品資訊中...", true);

		getSDKItemInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// getSDKItemInfo
	private void getSDKItemInfo() {
		httpResponse = "";
		JMFSDKConfig config = _SDKProxy.getSDKConfig();
		String restURL = config
				.getSDKUrl(JMFSDKConfig.SDKUrl.CHECK_ITEM_INFO);
		String packID = config.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		// The signature is the MD5 of packID, uid, serverID and itemID concatenated in that order
		// with no separator.
		String hash = config.getMD5Hash(packID + _uid + _serverID + _itemID);
		HttpParameters parameters = new HttpParameters();

		parameters.add("pack", packID);
		parameters.add("uid", _uid);
		parameters.add("serverID", _serverID);
		parameters.add("itemID", _itemID);
		parameters.add("hash", hash);

		HttpAsyncRunner.request(restURL, parameters, "POST",
				new HttpRequestListener() {
					// View changes in these callbacks are posted through runOnUiThread, because
					// views must be touched on the main thread.
					@Override
					public void onIOException(IOException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
								onIOException_getSDKItemInfo();
							}
						});
					}

					@Override
					public void onComplete(String response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
							}
						});

						// A null reply opens a blocking dialog whose OK closes the screen;
						// otherwise the reply is stored and parsed on the UI thread.
						if (response == null) {
							showAlertDialog("無法從伺服器取得資訊!");
						} else {
							httpResponse = response;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onComplete_getSDKItemInfo(httpResponse);
								}
							});
						}
					}
				});
	}

	/**
	 * Leaves only the back button visible so the user can exit after a connection failure.
	 */
	public void onIOException_getSDKItemInfo() {
		showAlarmMsg("發生錯誤(1)");
		showProgressMsg("無法取得商品資訊!", false);
		btnBackToGame_form.setVisibility(View.VISIBLE);
	}

	public void onComplete_getSDKItemInfo(String response) {
		showAlarmMsg("");

		showProgressMsg("", false);
		btnBackToGame_form.setVisibility(View.VISIBLE);

		try {
			// The body is base64-encoded JSON; each key is read with getString, which throws
			// JSONException on a missing key.
			String response1 = JMFSDKUtil.decodeBase64(response);
			JSONObject json = new JSONObject(response1);
			rtnCode = json.getString("code");
			rtnMsg = json.getString("msg");
			rtnPackID = json.getString("packID");
			rtnUID = json.getString("uid");
			rtnCreditPoints = json.getString("creditPoints");
			rtnIsLocked = json.getString("isLocked");
			rtnItemID = json.getString("itemID");
			rtnPrice = json.getString("price");
			rtnTime = json.getString("time");
			rtnHash = json.getString("hash");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 驗證
		JMFSDKConfig config = _SDKProxy.getSDKConfig();
		// The checksum covers code, packID, uid, creditPoints, isLocked, itemID, price and time in
		// that order, without msg; the comparison ignores case.
		String checkSum = config.getMD5Hash(rtnCode + rtnPackID + rtnUID
				+ rtnCreditPoints + rtnIsLocked + rtnItemID + rtnPrice
				+ rtnTime);

		if (!rtnHash.equalsIgnoreCase(checkSum)) {
			showAlarmMsg("發生錯誤(2)");
			showProgressMsg("無法取得商品資訊!", false);
			return;
		}

		// Code 1 means the item info is valid, so price and balance are displayed.
		if ("1".equals(rtnCode)) {
			labItemPrice_form.setText(rtnPrice);
			labAccValue_form.setText(rtnCreditPoints);
			paymentInfo_form.setVisibility(View.VISIBLE);

			// 判斷是否餘額不足
			int ip = Integer.valueOf(rtnPrice);
			// Example: price 50 with 80 points shows Confirm; price 50 with 30 points, or price 0,
			// shows the refill button instead.
			int rp = Integer.valueOf(rtnCreditPoints);
			if (ip > 0 && rp >= ip) {
				btnConfirm_form.setVisibility(View.VISIBLE);
			} else {
				showAlarmMsg("餘額不足!");
				showProgressMsg("", false);
				btnRefill_form.setVisibility(View.VISIBLE);
			}
		}else{
			// Any other code appears in the alarm text, with the server's msg as the red message.
			showAlarmMsg("發生錯誤(" + rtnCode + ")");
			showProgressMsg(rtnMsg, false);
		}
	}
	
	/**
	 * An empty message hides the alarm label instead of showing blank text.
	 */
	public void showAlarmMsg(String msg) {
		if ("".equals(msg)) {
			labAlarmMsg_form.setVisibility(View.INVISIBLE);
		} else {
			labAlarmMsg_form.setVisibility(View.VISIBLE);
			labAlarmMsg_form.setText(msg);
		}
	}

	/**
	 * Blue text with the spinner means work in progress, red text without it means a final result,
	 * and an empty message hides both.
	 */
	public void showProgressMsg(String msg, Boolean showProgressBar) {
		if ("".equals(msg)) {
			pbLoading.setVisibility(View.GONE);
			labMsg_form.setVisibility(View.INVISIBLE);
		} else {
			if (showProgressBar) {
				pbLoading.setVisibility(View.VISIBLE);
				labMsg_form.setTextColor(Color.BLUE);
			} else {
				pbLoading.setVisibility(View.GONE);
				labMsg_form.setTextColor(Color.RED);
			}
			labMsg_form.setVisibility(View.VISIBLE);
			labMsg_form.setText(msg);
		}
	}

	// Purchase
	private void purchaseSDKItem() {
		JMFSDKConfig config = _SDKProxy.getSDKConfig();
		String restURL = config
				.getSDKUrl(JMFSDKConfig.SDKUrl.SDK_PURCHASE);

		String packID = config.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		// The purchase signature appends the payload after itemID, and the payload is also sent as
		// its own parameter.
		String hash = config.getMD5Hash(packID + _uid + _serverID + _itemID
				+ _payload);
		HttpParameters parameters = new HttpParameters();

		parameters.add("pack", packID);
		parameters.add("uid", _uid);
		parameters.add("serverID", _serverID);
		parameters.add("itemID", _itemID);
		parameters.add("payload", _payload);
		parameters.add("hash", hash);

		httpResponse = "";

		HttpAsyncRunner.request(restURL, parameters, "POST",
				new HttpRequestListener() {

					// Both Runnables are posted to the main thread in order, so the failure view
					// is set before isLoading is cleared.
					@Override
					public void onIOException(IOException e) {
						Log.e("purchaseSDKItem", e.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onIOException_purchaseSDKItem();
							}
						});

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
							}
						});
					}

					@Override
					public void onComplete(String response) {
						// Stored for the posted Runnable; the result view is built before the
						// loading flag is cleared.
						httpResponse = response;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onComplete_purchaseSDKItem(httpResponse);
							}
						});

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLoadingFlag("", false);
							}
						});
					}
				});
	}

	/**
	 * Hides refill and restores back, so leaving is the only option after a failed connection.
	 */
	public void onIOException_purchaseSDKItem() {
		showAlarmMsg("購買失敗!");
		showProgressMsg("連線失敗!", false);
		btnBackToGame_form.setVisibility(View.VISIBLE);
		btnRefill_form.setVisibility(View.INVISIBLE);
	}

	public void onComplete_purchaseSDKItem(String response) {
		String orderID = "";
		String productId = "";
		String purchaseState = "";
		String clientPayload = "";
		String signature = "";
		
		try {
			String response1 = JMFSDKUtil.decodeBase64(response);
			JSONObject json = new JSONObject(response1);
			rtnCode = json.getString("code");
			rtnMsg = json.getString("msg");
			rtnUID = json.getString("uid");
			rtnPackID = json.getString("packID");
			rtnItemID = json.getString("itemID");
			rtnPrice = json.getString("price");
			rtnTime = json.getString("time");
			rtnHash = json.getString("hash");
			// Order and signature fields are read only for code 1; otherwise they stay empty
			// strings and add nothing to the checksum.
			if ("1".equals(rtnCode)) {
				orderID = json.getString("orderID");
				productId = json.getString("productId");
				purchaseState = json.getString("purchaseState");
				clientPayload = json.getString("clientPayload");
				signature = json.getString("signature");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 驗證
		JMFSDKConfig config = _SDKProxy.getSDKConfig();
		// Checksum order: code, uid, packID, itemID, price, time, then orderID, productId,
		// purchaseState, clientPayload, signature; this comparison is case-sensitive.
		String checkSum = config.getMD5Hash(rtnCode + rtnUID
				+ rtnPackID + rtnItemID + rtnPrice + rtnTime + orderID
				+ productId + purchaseState + clientPayload
				+ signature);

		// Clears the purchasing message and restores the back button before any branch, since
		// confirm hid it.
		showAlarmMsg("");
		showProgressMsg("", false);
		btnBackToGame_form.setVisibility(View.VISIBLE);

		if (!rtnHash.equals(checkSum)) {
			showAlarmMsg("購買失敗!");
			showProgressMsg("交易驗證錯誤!", false);
			btnRefill_form.setVisibility(View.INVISIBLE);
			return;
		}
		
		if ("1".equals(rtnCode)) {
			labItemPrice_form.setText(rtnPrice);
			labAccValue_form.setText(rtnCreditPoints);
			showAlarmMsg("購買成功!");
			btnRefill_form.setVisibility(View.INVISIBLE);
		} else if ("-99".equals(rtnCode)) {
			showAlarmMsg("點數不足!");
			showProgressMsg(rtnMsg, false);
			btnRefill_form.setVisibility(View.VISIBLE);
		} else {
			showAlarmMsg("購買失敗!");
			showProgressMsg(rtnMsg, false);
			btnRefill_form.setVisibility(View.INVISIBLE);
		}
	}

	// Back To Game
	private void backToGame() {
		// Tells the proxy that the screen tagged SDKPurchase has closed before finishing.
		_SDKProxy.onUIClosed("SDKPurchase");
		finish();
	}

	// Go to Payment
	private void gotoPaymentActivity() {
		// Only finishes the activity; it does not call onUIClosed as backToGame does.
		finish();
	}

	/**
	 * Safe to call from the network callback thread because the dialog is built inside
	 * runOnUiThread. It cannot be cancelled, so OK is the only exit, and it notifies the proxy and
	 * finishes like backToGame.
	 */
	public void showAlertDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SDKPurchaseItemActivity.this);
				builder.setTitle("訊息");
				builder.setMessage(message);
				builder.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								_SDKProxy.onUIClosed("SDKPurchase");
								finish(); // 關閉Activity
							}
						});

				builder.setCancelable(false);
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * An empty msg hides the message label with GONE and a non-empty one shows it in blue; the
	 * spinner changes only when the flag flips and the activity is not finishing.
	 */
	private void setLoadingFlag(String msg, Boolean flag) {
		if ("".equals(msg)) {
			labMsg_form.setVisibility(View.GONE);
		} else {
			labMsg_form.setTextColor(Color.BLUE);
			labMsg_form.setText(msg);
			labMsg_form.setVisibility(View.VISIBLE);
		}

		if (isLoading != flag) {
			isLoading = flag;

			if (!isFinishing()) {
				if (isLoading) {
					pbLoading.setVisibility(View.VISIBLE);
				} else {
					pbLoading.setVisibility(View.GONE);
				}
			}
		}
	}
}
