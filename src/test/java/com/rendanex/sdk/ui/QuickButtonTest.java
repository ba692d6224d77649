/*
 * Drives the floating quick button, its panel and the separate QuickPanelActivity through
 * Robolectric, on the game activity that SDKTestSupport provides as unity. Touches go straight
 * into the button through dispatchTouchEvent. Results are read back from the view tree under
 * android.R.id.content: the button is found by its type and the panel by its resource name, and
 * each lookup returns null once its view has been removed. setUp takes the proxy and that content
 * view before each test, so every helper searches the current game activity.
 */
package com.rendanex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rendanex.sdk.JMFSDKProxy;

import com.rendanex.sdk.SDKTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The floating quick button, its panel, and QuickPanelActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuickButtonTest extends SDKTestSupport {
    private JMFSDKProxy proxy;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        proxy = JMFSDKProxy.getInstance();
        // The float button and the panel are added under this content view, so both lookups below
        // search only its subtree.
        content = unity.findViewById(android.R.id.content);
    }

    /**
     * Checks only direct children of content and returns the first SDKQuickButton. Null means the
     * button is not attached here, as after hideFloatButton or after it has moved to another
     * activity.
     */
    private SDKQuickButton floatButton() {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SDKQuickButton) {
                return (SDKQuickButton) content.getChildAt(i);
            }
        }
        return null;
    }

    private View panel() {
        // The panel's id is resolved by name from the game's package at run time. findViewById
        // gives null once the panel is removed, and the tests treat that as closed.
        return content.findViewById(unity.getResources().getIdentifier("quickPanel", "id", unity.getPackageName()));
    }

    /**
     * Sends one synthetic event whose down time equals its event time, with no meta state and x
     * and y as given. In a DOWN, MOVE, UP sequence, how far MOVE strays decides whether the button
     * reads it as a drag or a tap.
     */
    private static void touch(View button, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatButtonOpensThePanelOnATapAndSnapsToTheNearerSideAfterADrag() {
        proxy.showFloatButton();
        SDKQuickButton button = floatButton();
        // Screen width in pixels is the basis for the snap positions asserted below.
        int width = unity.getResources().getDisplayMetrics().widthPixels;

        // A drag from (40, 140) to (width - 30, 300) ends in the right half, so the button snaps
        // right: X becomes width - 80 and Y becomes 300 - 40 = 260. For example, with a width of
        // 320 the drop at 290 leaves X at 240.
        touch(button, MotionEvent.ACTION_DOWN, 40, 140);
        touch(button, MotionEvent.ACTION_MOVE, width - 30, 300);
        touch(button, MotionEvent.ACTION_UP, width - 30, 300);
        assertEquals(width - 80, button.getX(), 0);
        assertEquals(300 - 40, button.getY(), 0);
        // Dragging back to x = 60 ends in the left half, so the button snaps to X = 0. Neither
        // drag has opened the panel.
        touch(button, MotionEvent.ACTION_DOWN, width - 30, 300);
        touch(button, MotionEvent.ACTION_MOVE, 60, 200);
        touch(button, MotionEvent.ACTION_UP, 60, 200);
        assertEquals(0, button.getX(), 0);
        assertNull(panel());

        // A 5-pixel move between DOWN and UP still counts as a tap and opens the panel. Clicking
        // the panel itself closes and removes it.
        touch(button, MotionEvent.ACTION_DOWN, 40, 200);
        touch(button, MotionEvent.ACTION_MOVE, 45, 205);
        touch(button, MotionEvent.ACTION_UP, 45, 205);
        assertTrue(panel().isShown());
        panel().performClick();
        assertNull(panel());

        // Hiding detaches the button, so the content scan finds nothing.
        proxy.hideFloatButton();
        assertNull(floatButton());
    }

    @Test
    public void floatButtonShownAgainMovesToTheGivenActivity() {
        // Built directly rather than through the proxy, so only show attaches it.
        SDKQuickButton button = new SDKQuickButton(unity);
        button.show(unity, 720, 1280);
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Showing it on a second activity moves the button into that activity's content view and
        // out of the game's.
        button.show(other, 720, 1280);
        assertEquals(other.findViewById(android.R.id.content), button.getParent());
        assertNull(floatButton());
        // A repeat show on the activity that already holds the button keeps the same parent.
        button.show(other, 720, 1280);
        assertEquals(other.findViewById(android.R.id.content), button.getParent());
    }

    @Test
    public void panelButtonsNeedASignedInPlayer() {
        proxy.showFloatButton();
        // Each of the five panel buttons is tried with no player signed in. Each must give the
        // sign-in toast and start no activity.
        for (String id : new String[] {"btnIcon_service", "btnIcon_gameNews", "btnIcon_setAlias", "btnIcon_memberInfo", "btnIcon_gameBonus"}) {
            proxy.showQuickPanel();
            view(unity, id).performClick();
            assertEquals("請先登入遊戲", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(unity).getNextStartedActivity());
            // Hidden after each try, so the next showQuickPanel starts from a closed panel.
            proxy.hideQuickPanel();
        }
    }

    @Test
    public void panelShowsTheGuestsGroupAndOpensEachPage() throws Exception {
        // A signed-in guest with an avatar set, so the customer report page has an avatar to
        // carry.
        guestSignIn(unity);
        unity.setAvatarInfo("s7", "勇者");
        proxy.showFloatButton();
        // Pairs each panel button's resource name with the activity it must open.
        Object[][] buttons = {
            {"btnIcon_service", CustomerReportActivity.class},
            {"btnIcon_gameNews", GameNewsPageActivity.class},
            {"btnIcon_setAlias", SetAliasAccountActivity.class},
            {"btnIcon_memberInfo", MemberInfoPageActivity.class},
            {"btnIcon_gameBonus", GameBonusPageActivity.class},
        };
        for (Object[] b : buttons) {
            proxy.showQuickPanel();
            // A guest sees the guest group and not the alias group.
            // panelShowsTheAliasGroupToAnAccount checks the reverse for an email account.
            assertEquals(View.VISIBLE, view(unity, "grpGuest").getVisibility());
            assertEquals(View.GONE, view(unity, "grpAlias").getVisibility());
            view(unity, (String) b[0]).performClick();
            // Every button click closes the panel before its page opens.
            assertNull(panel());
            @SuppressWarnings("unchecked")
            Activity page = next(unity, (Class<Activity>) b[1]);
            if (page instanceof CustomerReportActivity) {
                // Only the report page carries the avatar. It arrives Base64-encoded in the page's
                // params and must decode as UTF-8 to the name given to setAvatarInfo.
                String avatar = WebPagesTest.loadedPage(page, "客服回報", server.getPort())[1].getString("avatar");
                assertEquals("勇者", new String(Base64.getDecoder().decode(avatar), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void panelShowsTheAliasGroupToAnAccount() throws Exception {
        signUp(unity, "panel@example.com", "abc123");
        proxy.showFloatButton();
        proxy.showQuickPanel();
        assertEquals(View.VISIBLE, view(unity, "grpAlias").getVisibility());
        assertEquals(View.GONE, view(unity, "grpGuest").getVisibility());
    }

    @Test
    public void quickPanelActivityOpensItsLinksAndTheCustomerReport() throws Exception {
        guestSignIn(unity);
        unity.setAvatarInfo("s7", "勇者");
        // Pairs each link button of QuickPanelActivity with the URL its ACTION_VIEW intent must
        // carry.
        String[][] links = {{"btnIcon_1", "http://www.yahoo.com.tw"}, {"btnIcon_3", "http://www.portal.example"}, {"btnIcon_4", "http://www.google.com"}};
        for (String[] link : links) {
            // A fresh activity is built for each link, because each click finishes the activity it
            // was made on.
            QuickPanelActivity panel = Robolectric.buildActivity(QuickPanelActivity.class).setup().get();
            view(panel, link[0]).performClick();
            Intent browser = shadowOf(panel).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link[1], browser.getDataString());
            assertTrue(panel.isFinishing());
        }

        QuickPanelActivity panel = Robolectric.buildActivity(QuickPanelActivity.class).setup().get();
        view(panel, "btnIcon_2").performClick();
        // The report page is started from the game activity, not from the panel, so its intent is
        // taken from unity.
        Activity report = next(unity, CustomerReportActivity.class);
        String avatar = WebPagesTest.loadedPage(report, "客服回報", server.getPort())[1].getString("avatar");
        assertEquals("勇者", new String(Base64.getDecoder().decode(avatar), StandardCharsets.UTF_8));
        assertTrue(panel.isFinishing());

        QuickPanelActivity closed = Robolectric.buildActivity(QuickPanelActivity.class).setup().get();
        // Clicking the panel's root view closes the activity as well.
        view(closed, "quickPanel").performClick();
        assertTrue(closed.isFinishing());
    }
}
