/*
 * Activity with a form that binds an email account and password to the currently logged-in user.
 * Tapping submit runs local checks in a fixed order and stops at the first failure, showing an
 * alert. If all checks pass, it posts pack ID, uid, account, password and an MD5 hash to the SDK's
 * SET_ALIAS URL. The reply is Base64-encoded JSON; code "1" stores it as sign-in data and closes
 * the screen after an alert, and anything else shows the server or parse message. The isLoading
 * flag blocks repeat submissions while a request is pending. Network callbacks post every UI
 * change through runOnUiThread.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.JMFSDKUtil;
import com.rendanex.sdk.util.LoginHelper;
import com.rendanex.sdk.util.ResourceHelper;
import com.rendanex.sdk.util.http.HttpAsyncRunner;
import com.rendanex.sdk.util.http.HttpParameters;
import com.rendanex.sdk.util.http.HttpRequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAliasAccountActivity extends Activity {

	EditText txtAliasAcc;
	EditText txtAliasPwd_1;
	EditText txtAliasPwd_2;
	ImageButton btnBack;
	ImageButton btnBackLogo;
	Button btnSetAlias;
	TextView txtMsg;
	ProgressBar pbLoading;

	CheckedTextView linkText;
	CheckBox chkAgree;

	/**
	 * Guards the submit button: while true, taps are ignored; every validation failure and every
	 * server reply resets it to false.
	 */
	Boolean isLoading = false;
	/**
	 * Holds the IOException message in a field so the UI-thread runnable posted from the callback
	 * can read it.
	 */
	private String errMsg = "";
	private JMFSDKProxy _SDKProxy;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the platform rejects the window
		// feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(ResourceHelper
				.getResourceIdentifier(this, "layout",
						"com_rendanex_set_alias_account"));

		_SDKProxy = JMFSDKProxy.getInstance();
		isLoading = false;

		setupLayout();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	private void setupLayout() {
		pbLoading = (ProgressBar) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "pbLoading"));
		txtMsg = (TextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "txtMsg"));
		btnBack = (ImageButton) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnBack"));
		btnBackLogo = (ImageButton) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnBackLogo"));
		txtAliasAcc = (EditText) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "txtAliasAcc"));
		txtAliasPwd_1 = (EditText) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "txtAliasPwd_1"));
		txtAliasPwd_2 = (EditText) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "txtAliasPwd_2"));
		btnSetAlias = (Button) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "btnSetAlias"));
		linkText = (CheckedTextView) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "linkText"));
		chkAgree = (CheckBox) findViewById(ResourceHelper
				.getResourceIdentifier(this, "id", "chkAgree"));

		linkText.setClickable(true);
		// LinkMovementMethod makes the anchor produced by Html.fromHtml open when tapped, instead
		// of rendering as plain text.
		linkText.setMovementMethod(LinkMovementMethod.getInstance());

		String url = "<a href='http://www.sdkvendor.example/about/privacy.php'>服務條款</a>";
		linkText.setText(Html.fromHtml(url));

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();

			}
		});

		btnBackLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();

			}
		});

		btnSetAlias.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoading) {
					// The loading flag is raised before validation so that a second tap during the
					// checks is ignored; each early return below lowers it again.
					setLoadingFlag("登入中...請稍後!", true);

					String acc = txtAliasAcc.getText().toString().trim();
					String pwd = txtAliasPwd_1.getText().toString().trim();
					String pwdCfm = txtAliasPwd_2.getText().toString().trim();

					if ("".equals(acc) || "".equals(pwd) || "".equals(pwdCfm)
							|| acc == null || pwd == null || pwdCfm == null) {
						setLoadingFlag("", false);
						showAlert("錯誤", "請正確輸入各項資料 !", "確定");
						return;
					}

					if (!JMFSDKUtil.isEmailValid(acc)) {
						setLoadingFlag("", false);
						showAlert("錯誤", "請輸入正確的 Email !", "確定");
						return;
					}

					// Passwords must be 6 to 12 characters, ASCII letters or digits only. For
					// example, "abc12" fails on length and "abc_1234" fails the regex because of
					// the underscore.
					if (pwd.length() < 6 || pwd.length() > 12
							|| !pwd.matches("[a-zA-Z0-9]*")) {
						setLoadingFlag("", false);
						showAlert("錯誤", "密碼請輸入6-12位字母或數字 !", "確定");
						return;
					}

					if (!pwd.equals(pwdCfm)) {
						setLoadingFlag("", false);
						showAlert("錯誤", "確認密碼不相符!", "確定");
						return;
					}

					if (!chkAgree.isChecked()) {
						setLoadingFlag("", false);
						showAlert("錯誤", "請先同意服務條款!", "確定");
						return;
					}

					setAlias(acc, pwd);
				}
			}
		});

	}

	protected void setAlias(String acc, String pwd) {

		JMFSDKConfig config = _SDKProxy.getSDKConfig();
		final String restURL = config.getSDKUrl(JMFSDKConfig.SDKUrl.SET_ALIAS);
		final String packID = config
				.getConfigValue(JMFSDKConfig.ConfigKey.PACK_ID);
		final String uid = _SDKProxy.getLoginHelper().getUID();
		// The hash covers packID + uid + acc + pwd joined with no separator, in that order; the
		// server must build the same string for the hash to match.
		final String hash = config.getMD5Hash(packID + uid + acc + pwd);

		HttpParameters parameters = new HttpParameters();
		parameters.add("pack", packID);
		parameters.add("uid", uid);
		parameters.add("acc", acc);
		parameters.add("pwd", pwd);
		parameters.add("hash", hash);

		HttpAsyncRunner.request(restURL, parameters, "POST",
				new HttpRequestListener() {

					@Override
					public void onIOException(IOException e) {
						errMsg = e.getMessage();
						runOnUiThread(new Runnable() {
							public void run() {
								setLoadingFlag(errMsg, false);
							}
						});
					}

					@Override
					public void onComplete(String response) {
						// A null response leaves the form usable again and shows a fixed message
						// in txtMsg rather than an alert.
						if (response == null) {
							runOnUiThread(new Runnable() {
								public void run() {
									setLoadingFlag("無法從伺服器取得資訊!", false);
								}
							});

							return;
						}

						String responseContent = JMFSDKUtil.decodeBase64(response);

						// 解析json
						JSONObject jsonObject;

						// Defaulting to "0" sends any JSON parse failure into the error branch,
						// where it shows the parse-error message.
						String resultCode = "0";
						String resultMsg;

						try {
							jsonObject = new JSONObject(responseContent);
							resultCode = jsonObject.getString("code");
							resultMsg = jsonObject.getString("msg");
						} catch (JSONException e) {
							resultMsg = "解析資料發生錯誤!";
							e.printStackTrace();
						}

						if ("1".equals(resultCode)) {
							LoginHelper loginHelper = _SDKProxy
									.getLoginHelper();
							// Stores the whole decoded reply, not only selected fields, as the
							// login helper's sign-in data.
							loginHelper.setSignInData(responseContent);

							showAlertAndCloseActivity("訊息", "設定成功", "確定");
						} else {
							// Both this reset and the alert below are posted to the UI thread from
							// the same callback thread, so they run in the order they were posted.
							runOnUiThread(new Runnable() {
								public void run() {
									setLoadingFlag("", false);
								}
							});

							showAlert("錯誤", resultMsg, "確定");

						}
					}
				});
	}

	private void showAlert(final String title, final String message,
			final String buttonText) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						SetAliasAccountActivity.this);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setNegativeButton(buttonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				// Non-cancelable, so the user has to press the button to close the alert.
				alert.setCancelable(false);
				alert.create().show();
			}
		});
	}

	private void showAlertAndCloseActivity(final String title,
			final String message, final String buttonText) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						SetAliasAccountActivity.this);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setNegativeButton(buttonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The proxy is told the screen closed before finish(), on the
								// success path just as in goBack().
								_SDKProxy.onUIClosed("SetAlias");
								finish();
							}
						});

				alert.setCancelable(false);
				alert.create().show();
			}
		});
	}

	protected void goBack() {
		_SDKProxy.onUIClosed("SetAlias");
		finish();
	}

	/**
	 * Always updates the message, but only toggles the progress bar when the flag actually
	 * changes, and skips the visibility change once the activity is finishing.
	 */
	private void setLoadingFlag(String msg, Boolean flag) {
		txtMsg.setText(msg);

		if (isLoading != flag) {
			isLoading = flag;

			if (!SetAliasAccountActivity.this.isFinishing()) {
				if (isLoading) {
					pbLoading.setVisibility(View.VISIBLE);
				} else {
					pbLoading.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

}
