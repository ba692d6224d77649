/*
 * Checks that StartExample.run shows Unity receiving NtModule._OnAppLoaded, with the login screen
 * as the screen opened.
 */
package com.rendanex.sdk.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheAppAndOpensTheLoginScreen() throws Exception {
        String out = StartExample.run();
        assertTrue(out, out.contains("NtModule._OnAppLoaded {}"));
        // endsWith works here because run appends the opened screen last.
        assertTrue(out, out.endsWith("Screen opened: com.rendanex.sdk.ui.LoginEntryActivity"));
    }
}
