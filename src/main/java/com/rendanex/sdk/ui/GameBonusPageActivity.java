/*
 * Shows the GAME_BONUS web page; closing reports "GameBonus" to the proxy.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class GameBonusPageActivity extends SDKWebPageActivity {

	public GameBonusPageActivity() {
		super("遊戲禮包", JMFSDKConfig.SDKUrl.GAME_BONUS, "GameBonus");
	}
}
