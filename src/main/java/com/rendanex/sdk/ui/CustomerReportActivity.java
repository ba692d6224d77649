/*
 * Shows the REPORT web page; closing reports "CustomerReport" to the proxy.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class CustomerReportActivity extends SDKWebPageActivity {

	public CustomerReportActivity() {
		super("客服回報", JMFSDKConfig.SDKUrl.REPORT, "CustomerReport");
	}
}
