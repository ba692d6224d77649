/*
 * Shows the MEMBER_INFO web page; closing reports "MemberInfo" to the proxy.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class MemberInfoPageActivity extends SDKWebPageActivity {

	public MemberInfoPageActivity() {
		super("會員資料", JMFSDKConfig.SDKUrl.MEMBER_INFO, "MemberInfo");
	}
}
