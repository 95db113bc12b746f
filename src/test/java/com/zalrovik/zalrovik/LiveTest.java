package com.zalrovik.zalrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.MainActivity;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 15: the live tab shows the page the server's settings name. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Test
    public void liveTabLoadsTheUrlFromTheSettings() throws Exception {
        TabBarActivity tabs = tab(2);
        WebView live = tabs.getContainerAtIndex(2).getVisibleFragment().getView().findViewById(R.id.webview_live);
        assertEquals(TestSupport.serverUrl() + "/live", shadowOf(live).getLastLoadedUrl());
        assertTrue(live.getSettings().getUserAgentString().endsWith(" zalroVik/1.6"));
    }

    /** Signs jordan in through the web login's success link, as the app receives it, and opens a tab. */
    private static TabBarActivity tab(int index) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.serverUrl() + "/account/login-yahoo-from-app").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("username=jordan".getBytes("UTF-8"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        TestSupport.waitFor("login", () -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity login = TestSupport.next(main, LoginActivity.class);
        TestSupport.waitFor("tabs", () -> shadowOf(login).peekNextStartedActivity() != null);
        TabBarActivity tabs = TestSupport.next(login, TabBarActivity.class);
        // Straight to the page: the tab bar's smooth scroll only moves when the screen is drawn.
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(index, false);
        return tabs;
    }
}
