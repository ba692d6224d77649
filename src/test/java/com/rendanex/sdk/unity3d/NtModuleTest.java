/*
 * Calls NtModule's static entry points as Unity would and reads its answers from the messages sent
 * to Unity's NtModule object, or from return values and alerts. Work posted to the main looper
 * runs only when idle() drains it, so each call that answers by message is followed by idle before
 * checking. setUp resets the module and runs appStartup once, so every test starts after one
 * startup answer. Network and phone state are set through Robolectric shadows.
 */
package com.rendanex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.NtModule;

import com.rendanex.sdk.SDKTestSupport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** NtModule, the static calls from Unity, answered to the object "NtModule". */
@RunWith(RobolectricTestRunner.class)
public class NtModuleTest extends SDKTestSupport {

    @Before
    public void setUp() throws Exception {
        resetNtModule();
        NtModule.appStartup("{}");
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper. Without it, posted answers would not have
        // been sent yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sent(String method) {
        return unityMessages("NtModule", method);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Makes a connected network of the given type and subtype the active one.
     */
    private void network(int type, int subtype) {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void appStartupAnswersOnceAndSetsUpOnce() {
        assertEquals(List.of("{}"), sent("_OnAppLoaded"));
        // A second startup sends no further _OnAppLoaded.
        NtModule.appStartup("{}");
        idle();
        assertEquals(1, sent("_OnAppLoaded").size());
    }

    @Test
    public void authLoginAnswersFailureOfflineAndHandsOnOnline() throws Exception {
        // With the default active network, login sends nothing back yet, and a purchase call
        // returns true.
        NtModule.authLogin("{}");
        idle();
        assertTrue(sent("_OnLogin").isEmpty());
        assertTrue(NtModule.iapBuyProduct("gem60", "order-1", 0));

        // With no active network, login answers with an Error of Login Failed.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        NtModule.authLogin("{}");
        idle();
        assertEquals("Login Failed", new JSONObject(sent("_OnLogin").get(0)).getString("Error"));
    }

    @Test
    public void infoInviteNeedsFacebookAndAnswersTheInvitesResult() throws Exception {
        // With no such app installed, the invite shows an alert.
        NtModule.infoInvite("https://fb.me/app", "https://example.com/preview.png");
        idle();
        assertEquals("當前沒有安裝facebook，無法使用該功能。", alertMessage());

        // An OK result with a request extra answers ResultState 1 and an Info that names the
        // request id.
        unity.onActivityResult(64213, Activity.RESULT_OK, new Intent().putExtra("request", "req-7"));
        JSONObject success = new JSONObject(sent("_infoInvite").get(0));
        assertEquals("1", success.getString("ResultState"));
        assertTrue(success.getString("Info"), success.getString("Info").contains("req-7"));

        // A canceled result with no data answers exactly this JSON.
        unity.onActivityResult(64213, Activity.RESULT_CANCELED, null);
        assertEquals("{\"ResultState\":\"0\",\"Info\":\"\"}", sent("_infoInvite").get(1));
    }

    @Test
    public void infoTelecomOperNamesTheOperatorByTheIMSI() {
        TelephonyManager phone = (TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscriber IDs paired with the operator name each must give. The last ID matches none of
        // the listed operators and must give an empty string.
        String[][] cases = {{"460001234567890", "中国移动"}, {"460021234567890", "中国移动"}, {"460011234567890", "中国联通"},
            {"460031234567890", "中国电信"}, {"466921234567890", ""}};
        for (String[] c : cases) {
            shadowOf(phone).setSubscriberId(c[0]);
            assertEquals(c[0], c[1], NtModule.infoTelecomOper());
        }
        // Without the phone permission, the call answers its error text. The finally block
        // restores the permission even if the assert fails.
        shadowOf(phone).setReadPhoneStatePermission(false);
        try {
            assertEquals("获取异常", NtModule.infoTelecomOper());
        } finally {
            shadowOf(phone).setReadPhoneStatePermission(true);
        }
    }

    @Test
    public void infoNetworkTypeTellsWifiAndTheMobileGeneration() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("Wifi", NtModule.infoNetworkType());
        // Pairs each mobile subtype with its expected generation, where 0 stands for None: EDGE
        // gives 2G, HSPAP 3G, LTE 4G, and NR None.
        int[][] mobile = {{TelephonyManager.NETWORK_TYPE_EDGE, 2}, {TelephonyManager.NETWORK_TYPE_HSPAP, 3},
            {TelephonyManager.NETWORK_TYPE_LTE, 4}, {TelephonyManager.NETWORK_TYPE_NR, 0}};
        for (int[] m : mobile) {
            network(ConnectivityManager.TYPE_MOBILE, m[0]);
            assertEquals(m[1] == 0 ? "None" : m[1] + "G", NtModule.infoNetworkType());
        }
        // No active network also gives None.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals("None", NtModule.infoNetworkType());
    }

    @Test
    public void infoAppVersionAndPackageNameComeFromTheManifest() {
        assertEquals("1.0.0", NtModule.infoAppVersion());
        assertEquals("com.rendanex.chgptw", NtModule.infoAppPackageName());
    }

    @Test
    public void getTotalMemoryIsMemTotalInMB() throws Exception {
        // Reads the host's first /proc/meminfo line, so the test needs a system that has that
        // file. MemTotal is in kB, and integer division by 1024 gives MB; for example, 16384000 kB
        // is 16000.
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String[] first = meminfo.readLine().split("\\s+");
            assertEquals("MemTotal:", first[0]);
            assertEquals(Long.parseLong(first[1]) / 1024, NtModule.getTotalMemory());
        }
    }

    @Test
    public void showDialogAndNoNetAndExitShowTheirAlerts() {
        NtModule.showDialog("活動開始了");
        assertEquals("活動開始了", alertMessage());
        // Each call shows a newer alert, so the second message is read from the latest dialog.
        NtModule.noNetAndExit();
        assertEquals("當前沒有網絡，是否退出遊戲", alertMessage());
    }
}
