/*
 * Stand-in for the Facebook SDK's FacebookSdk: no Facebook service is reached from here.
 * Initialising finishes at once and calls back.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
