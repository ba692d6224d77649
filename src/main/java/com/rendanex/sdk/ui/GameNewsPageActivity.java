/*
 * Shows the GAME_NEWS web page; closing reports "GameNews" to the proxy.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class GameNewsPageActivity extends SDKWebPageActivity {

	public GameNewsPageActivity() {
		super("遊戲新聞", JMFSDKConfig.SDKUrl.GAME_NEWS, "GameNews");
	}
}
