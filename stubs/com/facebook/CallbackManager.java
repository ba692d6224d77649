/*
 * Stand-in for the Facebook SDK's CallbackManager: onActivityResult hands the result to the
 * handler that a dialog registered through it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** What a dialog registers: it turns an activity result into its own callback. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    class Registry implements CallbackManager {
        private ResultHandler _handler;

        public void register(ResultHandler handler) {
            _handler = handler;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (_handler == null) {
                return false;
            }
            _handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
