/*
 * Stand-in for Google's AdWords conversion tracking library: no ad service is reached from here.
 * Each report is logged (tag "AdWordsConversion") so that a run can read it back.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {
    public static final String TAG = "AdWordsConversion";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean isRepeatable) {
        Log.i(TAG, conversionId + " " + label + " " + value + " " + isRepeatable);
    }
}
