/*
 * Robolectric tests drive the news tab, index 3, of a TabBarActivity that TestSupport.tab opens
 * for a seed account, and check the server's seeded news. They cover a blurb opened from the list
 * and its source link, the article list and its custom tab, screens rebuilt from their arguments,
 * sport filtering, resume and paging. Tests wait on visible text or views instead of fixed delays,
 * through the helpers at the end. list waits for the first row's joined texts. loaded notes the
 * refreshTime preference before an action and waits for it to grow. headlines reads the headline
 * of each row that is laid out.
 */
package com.zalrovik.zalrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalrovik.zalrovik.TestSupport.tab;
import static com.zalrovik.zalrovik.TestSupport.texts;
import static com.zalrovik.zalrovik.TestSupport.top;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrovik.zalrovik.view.PlayerNewsFragment;
import com.zalrovik.zalrovik.view.TabBarActivity;
import com.zalrovik.zalrovik.view.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 16: player news and articles on the news tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void blurbOpensWithItsSourceAndArticleOpensInACustomTab() throws Exception {
        // Opens the account straight on tab index 3, and each top(tabs, 3) call below reads the
        // fragment on top of that tab's stack at the moment of the call.
        TabBarActivity tabs = tab("jordan", 3);
        ListView list = list(tabs, "Dane Morrow (QB, HCG) - 2 hours ago");
        // Clicking the first row pushes the blurb screen, so the wait polls that screen's texts
        // until the blurb arrives.
        list.getChildAt(0).performClick();
        TestSupport.waitFor("blurb", () -> texts(top(tabs, 3).getView()).contains("Morrow threw for 312 yards and three touchdowns."));
        TextView source = top(tabs, 3).getView().findViewById(R.id.player_news_source);
        assertEquals("Source: Gulls lean on Morrow for the stretch run", source.getText().toString());
        ((Spanned) source.getText()).getSpans(0, source.length(), ClickableSpan.class)[0].onClick(source);
        // The first ClickableSpan in the source line pushes the web page, and waiting for the
        // webview id keeps the test from reading the blurb screen still on top.
        TestSupport.waitFor("source page", () -> top(tabs, 3).getView().findViewById(R.id.webview_fragment) != null);
        WebView page = top(tabs, 3).getView().findViewById(R.id.webview_fragment);
        // The shadow WebView records the last URL handed to it, so the check compares the article
        // path on the test server without loading the page.
        assertEquals(TestSupport.serverUrl() + "/news/articles/1", shadowOf(page).getLastLoadedUrl());

        // The first back press pops the web page and the second pops the blurb, which leaves the
        // news list whose articles button the wait looks for.
        TestSupport.back(tabs);
        TestSupport.back(tabs);
        TestSupport.waitFor("news list", () -> top(tabs, 3).getView().findViewById(R.id.button_articles) != null);
        top(tabs, 3).getView().findViewById(R.id.button_articles).performClick();
        list(tabs, "Gulls lean on Morrow for the stretch run").getChildAt(0).performClick();
        // An article row starts an activity instead of pushing a fragment; the shadow captures the
        // intent, and the session extra marks it as one built by CustomTabsIntent.
        Intent custom = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Uri.parse(TestSupport.serverUrl() + "/news/articles/1"), custom.getData());
        assertTrue(custom.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void blurbAndSourcePageRecreatedByTheSystemKeepTheirContent() throws Exception {
        TabBarActivity tabs = tab("jordan", 3);
        list(tabs, "Dane Morrow (QB, HCG) - 2 hours ago").getChildAt(0).performClick();
        // Waiting on the fragment type rather than on text catches the blurb before its content is
        // in, so the recreated copy must load it on its own.
        TestSupport.waitFor("blurb", () -> top(tabs, 3) instanceof PlayerNewsFragment);
        Fragment shown = top(tabs, 3);
        // recreated builds a second instance from only the class and arguments, so the blurb text
        // must come back from those arguments.
        Fragment blurb = recreated(tabs, shown);
        TestSupport.waitFor("the blurb again", () -> texts(blurb.getView()).contains("Morrow threw for 312 yards and three touchdowns."));
        // The link is taken from the first instance; both instances stay added to the container,
        // and either can push the web page.
        TextView source = shown.getView().findViewById(R.id.player_news_source);
        ((Spanned) source.getText()).getSpans(0, source.length(), ClickableSpan.class)[0].onClick(source);
        TestSupport.waitFor("source page", () -> top(tabs, 3) instanceof WebViewFragment);
        // The recreated web page must load the same article URL from its arguments alone.
        WebView page = recreated(tabs, top(tabs, 3)).getView().findViewById(R.id.webview_fragment);
        assertEquals(TestSupport.serverUrl() + "/news/articles/1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void playerNewsAfterAnArticlesSportFilterShowsOnlyThatSport() throws Exception {
        TabBarActivity tabs = tab("jordan", 3);
        ListView list = list(tabs, "Dane Morrow (QB, HCG) - 2 hours ago");
        // Each step waits for its own news load; the NFL filter is set while the articles list
        // shows, and switching back to player news must keep it.
        loaded(tabs, () -> top(tabs, 3).getView().findViewById(R.id.button_articles).performClick());
        loaded(tabs, () -> shadowOf(tabs).clickMenuItem(R.id.filter_nfl));
        loaded(tabs, () -> top(tabs, 3).getView().findViewById(R.id.button_player_news).performClick());
        assertEquals(Arrays.asList("Dane Morrow (QB, HCG)", "Marcus Hale (RB, LKA)", "Theo Briggs (WR, PRB)", "Pete Lund (K, RMC)"), headlines(list));
    }

    @Test
    public void sportFilterShowsOneSportAndAResumeRepeatsNoBlurb() throws Exception {
        TabBarActivity tabs = tab("jordan", 3);
        ListView list = list(tabs, "Dane Morrow (QB, HCG) - 2 hours ago");
        loaded(tabs, () -> shadowOf(tabs).clickMenuItem(R.id.filter_nfl));
        List<String> nfl = Arrays.asList("Dane Morrow (QB, HCG)", "Marcus Hale (RB, LKA)", "Theo Briggs (WR, PRB)", "Pete Lund (K, RMC)");
        assertEquals(nfl, headlines(list));
        // Issue 10: a resume fetches the page again; the blurbs already shown are not added twice.
        loaded(tabs, () -> TestSupport.resume(tabs));
        assertEquals(nfl, headlines(list));
        // getCount counts adapter items and not just laid-out rows, so 4 proves the resume
        // appended nothing off screen either.
        assertEquals(4, list.getCount());
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshRepeatsNothing() throws Exception {
        TabBarActivity tabs = tab("jordan", 3);
        ListView list = list(tabs, "Dane Morrow (QB, HCG) - 2 hours ago");
        // The first page holds 10 items; selecting index 9, the last, loads the next page and its
        // 2 items make 12.
        assertEquals(10, list.getCount());
        loaded(tabs, () -> list.setSelection(9));
        assertEquals(12, list.getCount());
        SwipeRefreshLayout swipe = tabs.getContainerAtIndex(3).getVisibleFragment().getView().findViewById(R.id.swipe_news);
        // TestSupport.pull starts the refresh, and loaded waits for the refreshTime stamp the load
        // writes.
        loaded(tabs, () -> TestSupport.pull(swipe));
        // The refresh loads the first page again in place of the list.
        assertEquals(10, list.getCount());
    }

    /** The fragment as the system recreates it (from its class and arguments), shown on the news tab. */
    private static Fragment recreated(TabBarActivity tabs, Fragment shown) {
        // Fragment.instantiate uses only the class name and the arguments bundle, so no value held
        // in the shown instance's fields carries over.
        Fragment again = Fragment.instantiate(tabs, shown.getClass().getName(), shown.getArguments());
        // commitNow attaches the new instance at once to the news tab's container, so its view
        // exists when it is returned.
        tabs.getContainerAtIndex(3).getChildFragmentManager().beginTransaction().add(R.id.container_view, again).commitNow();
        return again;
    }

    /** The news list, once its first row on screen reads the text. */
    private static ListView list(TabBarActivity tabs, String first) {
        // The list view is found once, while the wait polls its first child, which is rebound as
        // data arrives.
        ListView list = tabs.getContainerAtIndex(3).getVisibleFragment().getView().findViewById(R.id.listview_newslist);
        // The row's texts joined by single spaces must equal the text exactly, for example a
        // player line followed by " - 2 hours ago".
        TestSupport.waitFor(first, () -> list.getChildCount() > 0 && String.join(" ", texts(list.getChildAt(0))).equals(first));
        return list;
    }

    /** Runs the action and waits for the news it asks for (each load stamps refreshTime). */
    private static void loaded(TabBarActivity tabs, Action action) throws Exception {
        SharedPreferences prefs = TestSupport.prefs();
        // The default of 0 covers a run with no stamp yet, and any load after the action must
        // store a larger value.
        long before = prefs.getLong("refreshTime", 0);
        action.run();
        // The test is strictly greater, so the wait ends only after a load that comes after the
        // action.
        TestSupport.waitFor("news", () -> prefs.getLong("refreshTime", 0) > before);
    }

    /**
     * Like Runnable but allowed to throw, so an action such as TestSupport.resume can be passed as
     * a lambda.
     */
    private interface Action {
        void run() throws Exception;
    }

    /** The headlines of the rows on screen. */
    private static List<String> headlines(ListView list) {
        List<String> headlines = new ArrayList<>();
        // getChildCount covers only the rows laid out on screen, which can be fewer than the
        // adapter's count.
        for (int i = 0; i < list.getChildCount(); i++) {
            headlines.add(((TextView) list.getChildAt(i).findViewById(R.id.player_news_headline)).getText().toString());
        }
        return headlines;
    }
}
