package com.rendanex.sdk.logger;

import static org.junit.Assert.assertEquals;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.rendanex.sdk.SDKTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Unity's Track* calls reach the SDK server's LOG_TRACK with what JMFSDKLogger sets. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends SDKTestSupport {

    @Test
    public void eachTrackCallReachesLogTrack() {
        unity.TrackSignIn("u1");
        unity.TrackNewGameUID("u1", "g1");
        unity.TrackRoleCreated("u1", "s1", "g1");
        unity.TrackEntryGame("u1", "s1", "g1");
        unity.TrackPurchase("u1", "s1", "g1", "gem60", "4.99", "USD");
        // "free" is not a number, and the expected event shows it sent as 0.0.
        unity.TrackPurchase("u1", "s1", "g1", "gem60", "free", "USD");
        unity.TrackSpend("u1", "s1", "g1", "shop", "sword", "30");
        // Likewise "lots" arrives as 0.
        unity.TrackSpend("u1", "s1", "g1", "shop", "sword", "lots");
        unity.TrackAction("LevelUp", "s1", "u1", "g1", "level", "10", "");
        await("the events", () -> server.getEvents().size() == 9);

        // suid serverID guid eventName eventItem eventValue currency
        List<String> expected = List.of(
                "u1|||SignIn|||", "u1||g1|GameUID|||", "u1|s1|g1|RoleCreated|||", "u1|s1|g1|EntryGame|||",
                "u1|s1|g1|IAP|gem60|4.99|USD", "u1|s1|g1|IAP|gem60|0.0|USD", "u1|s1|g1|Spend|shop-sword|30|",
                "u1|s1|g1|Spend|shop-sword|0|", "u1|s1|g1|LevelUp|level|10|");
        List<String> events = new ArrayList<>();
        for (Map<String, String> e : server.getEvents()) {
            assertEquals(PACK, e.get("pack"));
            // Each event is flattened in the field order of the comment above; a field the server
            // lacks would join as the text null, so empty fields must arrive as "".
            events.add(String.join("|", e.get("suid"), e.get("serverID"), e.get("guid"), e.get("eventName"),
                    e.get("eventItem"), e.get("eventValue"), e.get("currency")));
        }
        events.sort(null);
        List<String> sorted = new ArrayList<>(expected);
        sorted.sort(null);
        assertEquals(sorted, events);

        List<ShadowLog.LogItem> conversions = ShadowLog.getLogsForTag(AdWordsConversionReporter.TAG);
        assertEquals(1, conversions.size());
        // Of all nine calls, only EntryGame yields a conversion report.
        assertEquals("1000000000 EntryGameConversion 0.00 false", conversions.get(0).msg);
    }
}
