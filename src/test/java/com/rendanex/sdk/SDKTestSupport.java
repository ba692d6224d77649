package com.rendanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.rendanex.sdk.server.SDKServer;
import com.rendanex.sdk.unity3d.Unity3DEntryActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the SDK key, the SDK server stand-in, the game's activity, and waiting.
 * A test class that extends it gets a fresh server and the game's activity, init called, for each test.
 */
public abstract class SDKTestSupport {
    public static final String SECRET = "0123456789abcdef0123456789abcdef";
    public static final String PACK = "pk01";
    public static final Map<String, Integer> PRICES = Map.of("gem60", 30, "gem300", 150);
    public static final int POINTS = 100;

    protected SDKServer server;
    protected Unity3DEntryActivity unity;

    @org.junit.Before
    public void startServerAndGame() throws IOException {
        server = startServer();
        unity = startGame(server);
    }

    @org.junit.After
    public void stopServer() {
        server.stop();
    }

    /** An SDK key: the secret, a separator, then the Base64 settings whose domain is 127.0.0.1:port. */
    public static String key(int port) {
        String settings = "{\"G\":\"chgptw\",\"P\":\"" + PACK + ".g01.gc01.ch01.v01\",\"A\":\"a\","
                + "\"F\":\"1234.chgptw.fbsecret\",\"D\":\"127.0.0.1:" + port + "\"}";
        return SECRET + "." + Base64.getEncoder().encodeToString(settings.getBytes(StandardCharsets.UTF_8));
    }

    public static SDKServer startServer() throws IOException {
        return new SDKServer(SECRET, 0, PRICES, POINTS);
    }

    /** A server on 127.0.0.1, as the SDK server's host would be, that answers every request with body (none if empty) once release opens. */
    public static HttpsServer answering(String body, CountDownLatch release) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try {
                release.await();
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The game's main activity, created as Unity creates it, and `init` called on it as Unity's scripts do. */
    public static Unity3DEntryActivity startGame(SDKServer server) {
        return startGame(server.getPort());
    }

    public static Unity3DEntryActivity startGame(int port) {
        Unity3DEntryActivity unity = Robolectric.buildActivity(Unity3DEntryActivity.class).setup().get();
        unity.init(key(port));
        return unity;
    }

    /** Signs in as a guest through the login screen; the manifest's permissions are granted as on install. */
    public static org.json.JSONObject guestSignIn(Unity3DEntryActivity unity) throws org.json.JSONException {
        return guestSignIn(unity, "358240051111110");
    }

    /** Signs in as a guest on a device of this IMEI, whose Wi-Fi MAC is the fixed one of Android 6 and later; gives the answer. */
    public static org.json.JSONObject guestSignIn(Unity3DEntryActivity unity, String imei) throws org.json.JSONException {
        int before = unityMessages("JMFSDKAndroidWrapper", "OnLoginUI_CallBack").size();
        unity.ShowLoginUI();
        Activity login = next(unity, com.rendanex.sdk.ui.LoginEntryActivity.class);
        shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        view(login, "btnGuestLogin").performClick();
        await("the guest sign-in", () -> unityMessages("JMFSDKAndroidWrapper", "OnLoginUI_CallBack").size() > before);
        return new org.json.JSONObject(unityMessages("JMFSDKAndroidWrapper", "OnLoginUI_CallBack").get(before));
    }

    /** Signs up a new account through the login, sign-in and sign-up screens. */
    public static org.json.JSONObject signUp(Unity3DEntryActivity unity, String email, String pwd) throws org.json.JSONException {
        unity.ShowLoginUI();
        Activity login = next(unity, com.rendanex.sdk.ui.LoginEntryActivity.class);
        view(login, "btnAccountLogin").performClick();
        Activity signIn = next(login, com.rendanex.sdk.ui.AccountSignInActivity.class);
        view(signIn, "btnSwitchToSignUp").performClick();
        Activity signUp = next(signIn, com.rendanex.sdk.ui.AccountSignUpActivity.class);
        fillSignUp(signUp, email, pwd, pwd, true);
        view(signUp, "btnSignUp").performClick();
        return new org.json.JSONObject(awaitUnity("OnLoginUI_CallBack"));
    }

    public static void fillSignUp(Activity signUp, String email, String pwd, String pwdAgain, boolean agree) {
        type(signUp, "txtSignUpAcc", email);
        type(signUp, "txtSignUpPwd_1", pwd);
        type(signUp, "txtSignUpPwd_2", pwdAgain);
        ((android.widget.CheckBox) view(signUp, "chkAgree")).setChecked(agree);
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets running requests finish and their answers land, for checks that nothing happened. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every message that Unity's object received for method, oldest first. */
    public static List<String> unityMessages(String object, String method) {
        String prefix = object + "." + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.type == Log.INFO && item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    /** Waits for the first message to JMFSDKAndroidWrapper's method and gives it. */
    public static String awaitUnity(String method) {
        await(method, () -> !unityMessages("JMFSDKAndroidWrapper", method).isEmpty());
        return unityMessages("JMFSDKAndroidWrapper", method).get(0);
    }

    /** NtModule's statics live on between tests in one sandbox: each test that starts it resets them. */
    public static void resetNtModule() throws ReflectiveOperationException {
        for (String name : new String[] {"mModule", "mTelephonyManager", "mConnectivityManager", "mAppInviteDialog", "callbackManager"}) {
            Field field = com.NtModule.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The screen that from started last, checked to be of type, created from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A view of the screen, by its id's name. */
    public static <V extends View> V view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    public static void type(Activity activity, String id, String text) {
        ((android.widget.EditText) view(activity, id)).setText(text);
    }

    /** The message of the alert shown last, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The message of the alert shown last, or null; each call forgets it. */
    public static String takeAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
