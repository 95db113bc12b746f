/*
 * Opens tab index 2 as a logged-in user and checks that its WebView loaded the live page URL that
 * the server settings name, with the app's user-agent suffix added.
 */
package com.zalrovik.zalrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalrovik.zalrovik.TestSupport.tab;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the live tab shows the page the server's settings name. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Test
    public void liveTabLoadsTheUrlFromTheSettings() throws Exception {
        TabBarActivity tabs = tab("jordan", 2);
        WebView live = tabs.getContainerAtIndex(2).getVisibleFragment().getView().findViewById(R.id.webview_live);
        assertEquals(TestSupport.serverUrl() + "/live", shadowOf(live).getLastLoadedUrl());
        // The default user agent is kept and only gains the suffix, so just its ending is checked.
        assertTrue(live.getSettings().getUserAgentString().endsWith(" zalroVik/1.6"));
    }
}
