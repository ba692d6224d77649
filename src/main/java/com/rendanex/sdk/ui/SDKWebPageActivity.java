/*
 * A full-screen web screen shared by several pages, where each subclass fixes a caption, an SDK
 * page and a UI name through the constructor. onCreate builds the view from layout and id names
 * looked up at run time. It then loads the page's URL, which the SDK config builds from the
 * signed-in uid plus every extra of the starting intent. The back button, the logo button and the
 * system back key all go through goBack, which reports the UI name to the proxy and then finishes.
 */
package com.rendanex.sdk.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKConfig;
import com.rendanex.sdk.JMFSDKProxy;
import com.rendanex.sdk.util.ResourceHelper;

import java.util.HashMap;

/**
 * Activity : SDK 網頁 (客服回報、活動、遊戲新聞、遊戲禮包、會員資料) 共用的畫面
 */
public abstract class SDKWebPageActivity extends Activity {

	private final String _caption;
	private final JMFSDKConfig.SDKUrl _page;
	private final String _uiName;

	private JMFSDKProxy _SDKProxy;

	private ImageButton btnBack, btnBackLogo;
	private WebView webPage;
	private TextView labCaption;

	protected SDKWebPageActivity(String caption, JMFSDKConfig.SDKUrl page, String uiName) {
		_caption = caption;
		_page = page;
		_uiName = uiName;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Resources are found by name, so the host app must provide this layout and the ids below
		// under exactly these names.
		setContentView( ResourceHelper.getResourceIdentifier( this, "layout", "com_rendanex_webview" ));
		_SDKProxy = JMFSDKProxy.getInstance();

		btnBack = (ImageButton) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnBack" ) );
		btnBackLogo = (ImageButton) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "btnBackLogo" ) );
		webPage = (WebView) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "webPage" ) );
		labCaption = (TextView) this.findViewById( ResourceHelper.getResourceIdentifier( this, "id", "labCaption" ) );

		labCaption.setText( _caption );

		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		};
		btnBack.setOnClickListener( close );
		btnBackLogo.setOnClickListener( close );

		// 頁面內的連結都留在此 WebView 中開啟
		webPage.setWebViewClient(new WebViewClient());
		webPage.getSettings().setJavaScriptEnabled(true);
		webPage.getSettings().setDomStorageEnabled(true);

		// 網頁參數: 登入的 uid 及開啟此畫面時帶入的資料 (serverID, avatar)
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", _SDKProxy.getLoginHelper().getUID());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Extras are read with getString, so a non-string extra puts null under its key,
				// and an extra named uid replaces the login uid put above.
				map.put(key, extras.getString(key));
			}
		}
		webPage.loadUrl( _SDKProxy.getSDKConfig().getSDKUrl( _page, map ) );
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	protected void goBack() {
		// The proxy hears the UI name before finish, so each way out reports the same close.
		_SDKProxy.onUIClosed(_uiName);
		finish();
	}
}
