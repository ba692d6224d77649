/*
 * Callback contract that hands an activity result, with its request code, result code and intent,
 * to a listener.
 */
package com.rendanex.sdk;

import android.content.Intent;

public interface IJMFActivityResultCallback {

	void onActivityResult(int requestCode, int resultCode, Intent data);

}
