/*
 * Stand-in for the MyCard payment SDK: no MyCard service is reached from here. It starts the pay
 * step for request code 9999 with the auth code and never reports a payment by itself; a result
 * comes back only as an activity result (Config.PaySDK_Result) that someone else delivers.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

public class MyCardSDK {
    public static final String ACTION_PAY = "tw.com.mycard.paymentsdk.PAY";
    public static final int REQUEST_CODE = 9999;

    private final Activity _activity;

    public MyCardSDK(Activity activity) {
        _activity = activity;
    }

    public void StartPayActivityForResult(boolean sandBox, String authCode) {
        Intent intent = new Intent(ACTION_PAY);
        intent.putExtra("sandBox", sandBox);
        intent.putExtra("authCode", authCode);
        _activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
