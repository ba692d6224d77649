/*
 * Checks the SDK's web page screens and Unity's alert dialog. loadedPage is also used by
 * QuickButtonTest: it reads the URL last loaded into a screen's WebView, checks the caption, host
 * and path, and decodes the action and params query values, each Base64 text of a JSON object. The
 * page test opens each screen through its Unity or proxy call and checks what was loaded. It then
 * closes the screen and compares the close names sent to Unity.
 */
package com.rendanex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.rendanex.sdk.JMFSDKProxy;

import com.rendanex.sdk.SDKTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK's web pages, and Unity's alert. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends SDKTestSupport {

    /**
     * Converts standard Base64 to UTF-8 text and then to JSON. It throws if the text is not Base64
     * or not a JSON object.
     */
    private static JSONObject decoded(String base64) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
    }

    /** The page the screen loads: its action and params, after checking the screen's caption and path. */
    public static JSONObject[] loadedPage(Activity page, String caption, int port) throws Exception {
        assertEquals(caption, ((TextView) view(page, "labCaption")).getText().toString());
        Uri url = Uri.parse(shadowOf((WebView) view(page, "webPage")).getLastLoadedUrl());
        assertEquals("127.0.0.1:" + port, url.getEncodedAuthority());
        assertEquals("/web/page", url.getPath());
        // The query must start with action= and hold &params= after it. The action is the text
        // between the two, and params is everything after; for example, action=A&params=P gives A
        // and P.
        String query = url.getEncodedQuery();
        String action = query.substring("action=".length(), query.indexOf("&params="));
        String params = query.substring(query.indexOf("&params=") + "&params=".length());
        return new JSONObject[] {decoded(action), decoded(params)};
    }

    @Test
    public void eachWebPageLoadsItsPageAndClosesWithItsName() throws Exception {
        String uid = guestSignIn(unity).getString("uid");
        JMFSDKProxy proxy = JMFSDKProxy.getInstance();
        unity.setAvatarInfo("s7", "勇者");
        // Rows are the opener, the screen class, its caption, the action the page must load, and
        // the name its back button sends on close.
        Object[][] pages = {
            {(Runnable) () -> unity.ShowCustomerReportUI("s7", "勇者"), CustomerReportActivity.class, "客服回報", "REPORT", "CustomerReport"},
            {(Runnable) () -> proxy.showEventPage(unity, "s7"), EventPageActivity.class, "活動", "EVENT", "EventPage"},
            {(Runnable) () -> proxy.showGameNewsPage(unity, "s7"), GameNewsPageActivity.class, "遊戲新聞", "GAME_NEWS", "GameNews"},
            {(Runnable) () -> proxy.showGameBonusPage(unity, "s7"), GameBonusPageActivity.class, "遊戲禮包", "GAME_BONUS", "GameBonus"},
            {(Runnable) () -> proxy.showMemberInfoPage(unity, "s7"), MemberInfoPageActivity.class, "會員資料", "MEMBER_INFO", "MemberInfo"},
        };
        for (Object[] p : pages) {
            ((Runnable) p[0]).run();
            @SuppressWarnings("unchecked")
            Activity page = next(unity, (Class<Activity>) p[1]);
            JSONObject[] loaded = loadedPage(page, (String) p[2], server.getPort());
            assertEquals(p[3], loaded[0].getString("action"));
            assertEquals("s7", loaded[1].getString("serverID"));
            assertEquals(uid, loaded[1].getString("uid"));
            // Only the report page carries the avatar, as Base64 of the UTF-8 name.
            if (p[1] == CustomerReportActivity.class) {
                assertEquals("勇者", new String(Base64.getDecoder().decode(loaded[1].getString("avatar")), StandardCharsets.UTF_8));
            }
            view(page, "btnBack").performClick();
            assertTrue(page.isFinishing());
        }
        // Each close adds one name, in the order the pages were opened.
        assertEquals(List.of("CustomerReport", "EventPage", "GameNews", "GameBonus", "MemberInfo"),
                unityMessages("JMFSDKAndroidWrapper", "onSDKUIClose_Callback"));
    }

    @Test
    public void postParameterIsThePackThenOneJSONObjectOfTheGameAndTheValues() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("serverID", "s7");
        // The posted value is PACK, a dot, then Base64 JSON holding gameID and the given map's
        // entries. It is split at the first dot.
        String posted = JMFSDKProxy.getInstance().getSDKConfig().getPostParameter(map);
        assertEquals(PACK, posted.substring(0, posted.indexOf('.')));
        JSONObject params = decoded(posted.substring(posted.indexOf('.') + 1));
        assertEquals("g01", params.getString("gameID"));
        assertEquals("s7", params.getString("serverID"));
    }

    @Test
    public void alertShowsTheMessageDialog() {
        unity.alert("儲值完成");
        assertEquals("儲值完成", alertMessage());
        // Unity's alert uses this fixed title.
        assertEquals("訊息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
