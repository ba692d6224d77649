/*
 * Checks each sign-in path the way the game would use it: Unity calls such as ShowLoginUI open the
 * screens, and clicks and typed text drive them. Results are read from the messages sent back to
 * Unity's JMFSDKAndroidWrapper object. Each successful sign-in adds one OnLoginUI_CallBack message
 * holding a JSON string, so the tests count those messages to tell a sign-in from a refusal, and
 * read refusals from the latest alert. Server answers arrive later than the click, so the tests
 * wait for them with await before asserting. Several tests restart the game or replace the test
 * server to check how a cached token is handled.
 */
package com.rendanex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rendanex.sdk.SDKTestSupport;
import com.rendanex.sdk.unity3d.Unity3DEntryActivity;
import com.sun.net.httpserver.HttpsServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each way of signing in, run as Unity's scripts and a player would. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SDKTestSupport {

    /**
     * Login callbacks received so far, in order. Each entry parses as the JSON sign-in result, and
     * the list size counts successful sign-ins.
     */
    private static List<String> logins() {
        return unityMessages("JMFSDKAndroidWrapper", "OnLoginUI_CallBack");
    }

    /**
     * Asks for the login UI as Unity would and takes the LoginEntryActivity it starts. With a
     * valid cached token no screen is started, so this helper needs that cache to be empty or
     * unusable.
     */
    private LoginEntryActivity openLogin() {
        unity.ShowLoginUI();
        return next(unity, LoginEntryActivity.class);
    }

    /**
     * Reaches the sign-up form through the account sign-in screen and its switch button.
     */
    private AccountSignUpActivity openSignUp() {
        AccountSignInActivity signIn = next(openLoginAndPick("btnAccountLogin"), AccountSignInActivity.class);
        view(signIn, "btnSwitchToSignUp").performClick();
        return next(signIn, AccountSignUpActivity.class);
    }

    private Activity openLoginAndPick(String button) {
        LoginEntryActivity login = openLogin();
        view(login, button).performClick();
        return login;
    }

    @Test
    public void loginScreenClosesWithItsBackAndLogoButtons() {
        // Each button is tried on a fresh login screen. Each close must send Login to the close
        // callback and no login result.
        for (String button : new String[] {"btnBack", "btnBackLogo"}) {
            LoginEntryActivity login = openLogin();
            view(login, button).performClick();
            assertTrue(login.isFinishing());
        }
        assertEquals(List.of("Login", "Login"), unityMessages("JMFSDKAndroidWrapper", "onSDKUIClose_Callback"));
        assertTrue(logins().isEmpty());
    }

    @Test
    public void signUpWithANewEmailSignsInAsANewUID() throws Exception {
        // A new email signs in at once: a new UID, an alias already set, and a non-empty uid and
        // token.
        JSONObject login = signUp(unity, "player@example.com", "abc123");
        assertEquals("T", login.getString("isNewUID"));
        assertEquals("T", login.getString("hasAlias"));
        assertFalse(login.getString("uid").isEmpty());
        assertFalse(login.getString("accessToken").isEmpty());
    }

    @Test
    public void signUpChecksItsFieldsBeforeSendingAndShowsTheServersRefusal() throws Exception {
        // Registers this email first, so the last step below meets a server refusal. Clearing the
        // cache makes the login screen open again.
        signUp(unity, "taken@example.com", "abc123");
        unity.ClearLoginCache();

        AccountSignUpActivity signUp = openSignUp();
        // Rows are email, password, confirmation, terms ticked (T or F) and the expected alert.
        // Each row breaks one rule, in this order: an empty field, email form, 6 to 12 letters or
        // digits (abc12 has 5, abcdefg1234567 has 14, abc-123 has a dash), a matching
        // confirmation, and ticked terms.
        String[][] cases = {
            {"", "abc123", "abc123", "T", "請正確輸入各項資料 !"},
            {"not-an-email", "abc123", "abc123", "T", "請輸入正確的 Email !"},
            {"new@example.com", "abc12", "abc12", "T", "密碼請輸入6-12位字母或數字 !"},
            {"new@example.com", "abcdefg1234567", "abcdefg1234567", "T", "密碼請輸入6-12位字母或數字 !"},
            {"new@example.com", "abc-123", "abc-123", "T", "密碼請輸入6-12位字母或數字 !"},
            {"new@example.com", "abc123", "abc124", "T", "確認密碼不相符!"},
            {"new@example.com", "abc123", "abc123", "F", "請先同意服務條款!"},
        };
        for (String[] c : cases) {
            fillSignUp(signUp, c[0], c[1], c[2], "T".equals(c[3]));
            view(signUp, "btnSignUp").performClick();
            assertEquals(c[4], takeAlert());
        }
        // After pending work has run, the login count is still the one from the first sign-up, so
        // none of those rows reached the server.
        settle();
        assertEquals(1, logins().size());

        // A well-formed form with the taken email passes the local checks. The server's refusal
        // comes back as an alert, and no new login is recorded.
        fillSignUp(signUp, "taken@example.com", "abc123", "abc123", true);
        view(signUp, "btnSignUp").performClick();
        await("the refusal", () -> "此Email已被註冊".equals(takeAlert()));
        assertEquals(1, logins().size());
    }

    @Test
    public void accountSignInTakesTheRightPasswordOnly() throws Exception {
        String uid = signUp(unity, "me@example.com", "secret1").getString("uid");
        unity.ClearLoginCache();

        AccountSignInActivity signIn = next(openLoginAndPick("btnAccountLogin"), AccountSignInActivity.class);
        type(signIn, "txtSignInAcc", "me@example.com");
        // An empty password is caught at once, without a request, so the alert can be read
        // directly.
        view(signIn, "btnSignIn").performClick();
        assertEquals("Email及密碼不得為空", takeAlert());

        type(signIn, "txtSignInPwd", "wrong12");
        // A wrong password does reach the server, and its refusal arrives later, hence the await.
        view(signIn, "btnSignIn").performClick();
        await("the refusal", () -> "Email或密碼錯誤".equals(takeAlert()));
        assertEquals(1, logins().size());

        // The right password signs in the same uid as a returning player and closes the screen.
        type(signIn, "txtSignInPwd", "secret1");
        view(signIn, "btnSignIn").performClick();
        await("the sign-in", () -> logins().size() == 2);
        JSONObject login = new JSONObject(logins().get(1));
        assertEquals(uid, login.getString("uid"));
        assertEquals("F", login.getString("isNewUID"));
        assertFalse(login.getString("accessToken").isEmpty());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void anAnswerThatIsNotBase64IsAnUnreadableAnswerOnSignInAndSignUp() throws Exception {
        // This server answers with an HTML error page instead of Base64 data. The zero-count latch
        // leaves nothing for this test to release.
        HttpsServer errorPage = answering("<html><body class=\"error\">502 Bad Gateway</body></html>", new CountDownLatch(0));
        try {
            // Restarts the game pointed at that server, so every request in this test goes to it.
            unity = startGame(errorPage.getAddress().getPort());
            AccountSignInActivity signIn = next(openLoginAndPick("btnAccountLogin"), AccountSignInActivity.class);
            type(signIn, "txtSignInAcc", "me@example.com");
            type(signIn, "txtSignInPwd", "secret1");
            view(signIn, "btnSignIn").performClick();
            await("the sign-in's error", () -> "解析資料發生錯誤!".equals(takeAlert()));
            // After the parse error the screen must no longer be loading.
            assertFalse(signIn.isLoading);

            AccountSignUpActivity signUp = openSignUp();
            fillSignUp(signUp, "new@example.com", "abc123", "abc123", true);
            view(signUp, "btnSignUp").performClick();
            await("the sign-up's error", () -> "解析資料發生錯誤!".equals(takeAlert()));
            // Neither failure reaches Unity as a login.
            assertTrue(logins().isEmpty());
        } finally {
            errorPage.stop(0);
        }
    }

    @Test
    public void guestSignInNeedsThePhoneStatePermission() throws Exception {
        // The app's package info is edited in place on the shadow package manager. With
        // READ_PHONE_STATE dropped from its requested permissions, the guest button must refuse
        // with an alert and send no login.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] granted = info.requestedPermissions;
        info.requestedPermissions = Arrays.stream(granted).filter(p -> !p.equals(Manifest.permission.READ_PHONE_STATE)).toArray(String[]::new);
        view(openLogin(), "btnGuestLogin").performClick();
        assertTrue(takeAlert().startsWith("很抱歉，您的[機種硬體設備]"));
        settle();
        assertTrue(logins().isEmpty());

        // Restoring the original array lets the guest sign-in succeed as a new GUEST player
        // without an alias.
        info.requestedPermissions = granted;
        JSONObject login = guestSignIn(unity);
        assertEquals("GUEST", login.getString("uidType"));
        assertEquals("T", login.getString("isNewUID"));
        assertEquals("F", login.getString("hasAlias"));

        // With the cache cleared, a guest sign-in given a different value as its second argument
        // gets a new UID, so the server tells guests apart by that value.
        unity.ClearLoginCache();
        JSONObject otherDevice = guestSignIn(unity, "358240052222220");
        assertEquals("T", otherDevice.getString("isNewUID"));
        assertFalse(login.getString("uid").equals(otherDevice.getString("uid")));
    }

    @Test
    public void facebookWebSignInFollowsThePagesItsWebViewFinishes() throws Exception {
        // The web sign-in screen starts by loading the server's fb_auth page. Its WebViewClient is
        // then fed finished pages by hand to walk through the flow.
        FacebookSignInActivity fb = next(openLoginAndPick("btnFacebookLogin"), FacebookSignInActivity.class);
        WebView web = view(fb, "webPage");
        String base = "https://127.0.0.1:" + server.getPort();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(base + "/api/fb_auth?action="));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Finishing the token page makes the screen load fb_sign_in, carrying the fbuid and token
        // from that URL followed by a hash.
        client.onPageFinished(web, base + "/fbauth-token?fbuid=fb42&token=tok42");
        String signInUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(signInUrl, signInUrl.startsWith(base + "/api/fb_sign_in?action="));
        assertTrue(signInUrl, signInUrl.contains("&fbuid=fb42&token=tok42&hash="));

        // The WebView loads nothing here: the page it would load is fetched as it would be.
        HttpURLConnection page = (HttpURLConnection) new URL(signInUrl).openConnection();
        // Redirects are not followed, so the 302's Location header, the success page with its
        // data, can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String success = page.getHeaderField("Location");
        assertTrue(success, success.startsWith(base + "/fbauth-success?data="));

        // Finishing the success page sends the login result with the uidType checked below and
        // closes the screen.
        client.onPageFinished(web, success);
        JSONObject login = new JSONObject(awaitUnity("OnLoginUI_CallBack"));
        assertEquals("FACEBOOK", login.getString("uidType"));
        assertTrue(fb.isFinishing());

        unity.ClearLoginCache();
        // After the cache is cleared, finishing the fail page shows the authorization-failure
        // alert instead.
        FacebookSignInActivity failed = next(openLoginAndPick("btnFacebookLogin"), FacebookSignInActivity.class);
        WebView failedWeb = view(failed, "webPage");
        shadowOf(failedWeb).getWebViewClient().onPageFinished(failedWeb, base + "/fbauth-fail");
        assertEquals("取得 Facebook 登入授權失敗", takeAlert());
    }

    @Test
    public void aCachedValidTokenSignsInWithNoScreen() throws Exception {
        String uid = guestSignIn(unity).getString("uid");
        // Drops the screen started by the guest sign-in, so the checks below see only what
        // ShowLoginUI starts.
        shadowOf(unity).clearNextStartedActivities();

        // With a valid cached token, ShowLoginUI signs in again without starting any screen.
        unity.ShowLoginUI();
        await("the second sign-in", () -> logins().size() == 2);
        assertNull(shadowOf(unity).getNextStartedActivity());

        // A new game activity on the same server still finds the token and gets the same uid back,
        // so the cache outlives the activity.
        Unity3DEntryActivity restarted = startGame(server);
        settle();
        restarted.ShowLoginUI();
        await("the cached sign-in", () -> logins().size() == 3);
        assertEquals(uid, new JSONObject(logins().get(2)).getString("uid"));
        assertNull(shadowOf(restarted).getNextStartedActivity());
    }

    @Test
    public void aTokenTheServerRefusesClearsTheCache() throws Exception {
        guestSignIn(unity);
        // The new server replaces the old one and refuses the cached token. The login screen
        // opens, and no second login is sent.
        server.stop();
        server = startServer();

        Unity3DEntryActivity restarted = startGame(server);
        settle();
        restarted.ShowLoginUI();
        next(restarted, LoginEntryActivity.class);
        assertEquals(1, logins().size());
    }

    @Test
    public void aTokenCheckAnsweredWithNothingOpensTheLoginScreenOnce() throws Exception {
        guestSignIn(unity);
        CountDownLatch release = new CountDownLatch(1);
        // release is counted down only after ShowLoginUI has been called, and the token check's
        // answer is empty.
        HttpsServer empty = answering("", release);
        try {
            Unity3DEntryActivity restarted = startGame(empty.getAddress().getPort());
            restarted.ShowLoginUI();
            release.countDown();
            // Waits for the screen to be started, lets pending work run, then takes that screen.
            // No second screen may follow, and no login is sent.
            await("the login screen", () -> shadowOf(restarted).peekNextStartedActivity() != null);
            settle();
            next(restarted, LoginEntryActivity.class);
            assertNull(shadowOf(restarted).getNextStartedActivity());
            assertEquals(1, logins().size());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void clearLoginCacheMakesTheNextLoginOpenTheScreen() throws Exception {
        guestSignIn(unity);
        // Clearing the cache forces the screen to open even after a successful guest sign-in.
        unity.ClearLoginCache();
        openLogin();
        assertEquals(1, logins().size());
    }

    /** Opens the set-alias screen and fills it for alias@example.com, password alias12, terms ticked. */
    private SetAliasAccountActivity openSetAlias(String pwdAgain) {
        unity.ShowSetAliasAccountUI();
        SetAliasAccountActivity alias = next(unity, SetAliasAccountActivity.class);
        type(alias, "txtAliasAcc", "alias@example.com");
        type(alias, "txtAliasPwd_1", "alias12");
        type(alias, "txtAliasPwd_2", pwdAgain);
        ((CheckBox) view(alias, "chkAgree")).setChecked(true);
        return alias;
    }

    @Test
    public void setAliasBindsAnEmailThatThenSignsIn() throws Exception {
        // With no player signed in, the set-alias UI starts nothing.
        unity.ShowSetAliasAccountUI();
        assertNull(shadowOf(unity).getNextStartedActivity());

        String uid = guestSignIn(unity).getString("uid");
        SetAliasAccountActivity alias = openSetAlias("alias13");
        view(alias, "btnSetAlias").performClick();
        // openSetAlias typed a different confirmation, so the local check refuses it before any
        // request.
        assertEquals("確認密碼不相符!", takeAlert());

        type(alias, "txtAliasPwd_2", "alias12");
        view(alias, "btnSetAlias").performClick();
        await("the alias", () -> "設定成功".equals(alertMessage()));
        // The success dialog's negative button closes it. Unity then gets the alias result and a
        // SetAlias close.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject set = new JSONObject(awaitUnity("OnSetAliasAccountUI_CallBack"));
        assertEquals(uid, set.getString("uid"));
        assertEquals("T", set.getString("hasAlias"));
        assertEquals(List.of("SetAlias"), unityMessages("JMFSDKAndroidWrapper", "onSDKUIClose_Callback"));

        // The bound email and password now sign in as the guest's uid.
        unity.ClearLoginCache();
        AccountSignInActivity signIn = next(openLoginAndPick("btnAccountLogin"), AccountSignInActivity.class);
        type(signIn, "txtSignInAcc", "alias@example.com");
        type(signIn, "txtSignInPwd", "alias12");
        view(signIn, "btnSignIn").performClick();
        await("the alias sign-in", () -> logins().size() == 2);
        assertEquals(uid, new JSONObject(logins().get(1)).getString("uid"));
    }

    @Test
    public void setAliasShowsAnIOFailureOnItsScreen() throws Exception {
        guestSignIn(unity);
        SetAliasAccountActivity alias = openSetAlias("alias12");
        TextView msg = view(alias, "txtMsg");
        // Records whether txtMsg ever changes off the main looper's thread.
        AtomicBoolean offTheUIThread = new AtomicBoolean();
        msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    offTheUIThread.set(true);
                }
            }
        });
        // With the server stopped, the request fails with an I/O error.
        server.stop();
        view(alias, "btnSetAlias").performClick();
        // Waits until the message no longer shows the loading text, then lets pending UI work run
        // before the checks.
        await("the failure", () -> !msg.getText().toString().startsWith("登入中"));
        settle();
        // The failure text must be set on the UI thread and be non-empty, with the progress bar
        // hidden and loading off.
        assertFalse(offTheUIThread.get());
        assertFalse(msg.getText().toString().isEmpty());
        assertEquals(View.INVISIBLE, view(alias, "pbLoading").getVisibility());
        assertFalse(alias.isLoading);
    }
}
