/*
 * Single-method callback that receives the result of a finished operation as a string.
 */
package com.rendanex.sdk;

public interface IJMFSDKProxyCallback {
	public void onFinished(String result);
}
