/*
 * Shows the EVENT_PAGE web page; closing reports "EventPage" to the proxy.
 */
package com.rendanex.sdk.ui;

import com.rendanex.sdk.JMFSDKConfig;

public class EventPageActivity extends SDKWebPageActivity {

	public EventPageActivity() {
		super("活動", JMFSDKConfig.SDKUrl.EVENT_PAGE, "EventPage");
	}
}
