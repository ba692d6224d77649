package com.rendanex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.NtModule;
import com.rendanex.sdk.SDKTestSupport;
import com.rendanex.sdk.server.SDKServer;
import com.rendanex.sdk.unity3d.Unity3DEntryActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Unity's part and no more. The game's main activity starts, Unity's scripts call
 * NtModule.appStartup, then init with an SDK key that points at the SDK server stand-in on
 * 127.0.0.1, then ShowLoginUI. Run alone with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println(run());
    }

    /** Does Unity's part and tells what Unity received and which screen opened. */
    public static String run() throws Exception {
        SDKServer server = SDKTestSupport.startServer();
        try {
            SDKTestSupport.resetNtModule();
            Unity3DEntryActivity unity = SDKTestSupport.startGame(server);
            NtModule.appStartup("{}");
            unity.ShowLoginUI();
            SDKTestSupport.await("the login screen", () -> shadowOf(unity).peekNextStartedActivity() != null);

            StringBuilder out = new StringBuilder("SDK server stand-in on 127.0.0.1:" + server.getPort() + "\n");
            out.append("Unity received:\n");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                out.append("  ").append(item.msg).append('\n');
            }
            Intent opened = shadowOf(unity).getNextStartedActivity();
            out.append("Screen opened: ").append(opened.getComponent().getClassName());
            return out.toString();
        } finally {
            server.stop();
        }
    }
}
