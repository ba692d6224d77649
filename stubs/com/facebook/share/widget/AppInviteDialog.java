/*
 * Stand-in for the Facebook SDK's AppInviteDialog: no Facebook app is on these machines, so
 * canShow() is false. The callback registered through a CallbackManager gets the invite's
 * activity result: RESULT_OK as success with the data's extras, anything else as a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public void show(AppInviteContent content) {
        throw new FacebookException("No Facebook app to show the invite");
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.Registry) callbackManager).register(new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data == null ? null : data.getExtras();
                    callback.onSuccess(new Result(extras == null ? new Bundle() : extras));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public static final class Result {
        private final Bundle _data;

        public Result(Bundle data) {
            _data = data;
        }

        public Bundle getData() {
            return _data;
        }
    }
}
