/*
 * Checks TabBarActivity's navigation drawer, the review-and-feedback prompt it shows by how long
 * ago first use was, and the back button, each on a Robolectric-built activity logged in through
 * TestSupport. row finds a drawer entry by walking the expandable adapter's groups and their
 * children and builds that row's view, which tests then tap or inspect; title reads the toolbar
 * title. The prompt tests write the first-use time into shared preferences before building the
 * activity, so that order matters.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.back;
import static com.zalrovik.zalrovik.TestSupport.prefs;
import static com.zalrovik.zalrovik.TestSupport.tabs;
import static com.zalrovik.zalrovik.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20 (the drawer's entries), 21 (review and feedback prompt) and 22 (back) in TabBarActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void server() {
        TestSupport.serverUrl();
    }

    /** The drawer's row (a header or a leaderboard child) labelled so. */
    static View row(TabBarActivity tabs, String label) {
        ExpandableListView list = tabs.findViewById(R.id.navList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each group is checked before its children, so a label used by both resolves to the
        // group.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (label.equals(adapter.getGroup(g))) {
                // The view is built fresh from the adapter with no recycled view, not taken from
                // the screen.
                return adapter.getGroupView(g, false, null, list);
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (label.equals(adapter.getChild(g, c))) {
                    return adapter.getChildView(g, c, false, null, list);
                }
            }
        }
        // An absent label fails the test rather than returning null.
        throw new AssertionError("no drawer entry " + label);
    }

    static String title(TabBarActivity tabs) {
        return ((TextView) tabs.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        // Each triple is drawer label, expected fragment class in container 0 and expected toolbar
        // title; the two web entries share WebViewFragment and differ only in title.
        String[][] screens = {{"PROFILE", "ProfileFragment", "PROFILE"}, {"QUESTION SEARCH", "SearchFragment", "SEARCH"},
                {"OVERALL LEADERBOARD", "LeaderboardFragment", "OVERALL"},
                {"YOUR RANKINGS", "LeaderboardRankingsFragment", "YOUR RANKINGS"},
                {"LEADERBOARD SEARCH", "LeaderboardSearchFragment", "LEADERBOARD SEARCH"},
                {"NOTIFICATIONS", "NotificationFragment", "NOTIFICATIONS"},
                {"PRIVACY POLICY", "WebViewFragment", "PRIVACY POLICY"}, {"DO NOT SELL", "WebViewFragment", "DO NOT SELL"}};
        for (String[] screen : screens) {
            tap(row(tabs, screen[0]));
            assertEquals(screen[1], tabs.getContainerAtIndex(0).getVisibleFragment().getClass().getSimpleName());
            assertEquals(screen[2], title(tabs));
            back(tabs);
            // Back must return to the Questions title after each screen, so each entry is opened
            // on top of the root.
            assertEquals("QUESTIONS", title(tabs));
        }

        tap(row(tabs, "SEND FEEDBACK"));
        // The feedback entry starts a chooser whose EXTRA_INTENT holds the mail intent; the
        // address is read as its data URI's scheme-specific part.
        Intent mail = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        tap(row(tabs, "LOGOUT"));
        Intent login = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout opens LoginActivity with the logout extra set and finishes the tabs.
        assertTrue(login.getBooleanExtra("logout", false) && tabs.isFinishing());
    }

    @Test
    public void scrollingTheDrawerKeepsEachRowInItsOwnLayout() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        ((DrawerLayout) tabs.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ExpandableListView list = tabs.findViewById(R.id.navList);
        // Expanding the group at index 3 makes the list taller than the drawer; scrolling by
        // height minus one then brings the last rows into view, where LOGOUT must still be found.
        list.expandGroup(3);
        TestSupport.idle();
        list.scrollListBy(list.getHeight() - 1);
        TestSupport.idle();
        assertTrue(TestSupport.texts(list).contains("LOGOUT"));
    }

    // ---- job 21: the review and feedback prompt

    private static TabBarActivity daysIn(int days) throws Exception {
        // One day is 86400000 ms, so daysIn(10) stores a time 864000000 ms before now; the L
        // suffix keeps the product a long, since 30 days would pass the int maximum of 2147483647.
        prefs().edit().putLong("nfFirstUseDate", System.currentTimeMillis() - days * 86400000L).commit();
        return tabs("jordan");
    }

    private static boolean popupShown(TabBarActivity tabs) {
        return tabs.findViewById(R.id.review_feedback_form_layout).getVisibility() == View.VISIBLE;
    }

    private static int feedbackBadge(TabBarActivity tabs) {
        return row(tabs, "SEND FEEDBACK").findViewById(R.id.navigation_item_badge).getVisibility();
    }

    private static int navIcon(TabBarActivity tabs) {
        // Compares the resource the navigation icon was created from, which tells the purple and
        // red bubble icons apart.
        return shadowOf(((Toolbar) tabs.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    @Test
    public void feedbackWindowShowsPurpleIconAndDrawerPopup() throws Exception {
        TabBarActivity tabs = daysIn(10);
        assertEquals(R.drawable.menu_icon_purple_bubble, navIcon(tabs));
        assertEquals(View.VISIBLE, feedbackBadge(tabs));
        // On day 10 the popup does not appear by itself; the purple icon and the badge offer it
        // instead.
        assertFalse(popupShown(tabs));

        tap(row(tabs, "SEND FEEDBACK"));
        assertTrue(popupShown(tabs));
        // In this window the feedback entry opens the popup and starts no activity.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        tap(tabs.findViewById(R.id.show_review_textview));
        assertFalse(popupShown(tabs));
        assertTrue(prefs().getBoolean("nfRatedCurrentVersion", false));
        // Choosing review hides the popup and records the rating flag; the toast shows the market
        // link could not be opened.
        assertEquals("Cannot open market URL.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupFromDay14UntilDeclinedOrFeedbackGiven() throws Exception {
        TabBarActivity tabs = daysIn(15);
        // From day 15 the popup appears on its own and the badge is hidden.
        assertTrue(popupShown(tabs));
        assertEquals(View.INVISIBLE, feedbackBadge(tabs));
        tap(tabs.findViewById(R.id.cancel_button));
        assertTrue(prefs().getBoolean("nfDeclinedToRate", false));
        // Declining is recorded, so a new activity no longer shows the popup.
        assertFalse(popupShown(tabs("jordan")));

        // Clearing the declined flag brings the popup back, so feedback can be checked as a second
        // way to end it.
        prefs().edit().putBoolean("nfDeclinedToRate", false).commit();
        tabs = tabs("jordan");
        tap(tabs.findViewById(R.id.show_feedback_textview));
        assertTrue(prefs().getBoolean("nfGaveFeedbackCurrentVersion", false));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(tabs).getNextStartedActivity().getAction());
        assertFalse(popupShown(tabs("jordan")));
    }

    @Test
    public void decliningInTheWindowEndsThePurpleIconOnly() throws Exception {
        TabBarActivity first = daysIn(10);
        tap(row(first, "SEND FEEDBACK"));
        tap(first.findViewById(R.id.cancel_button));
        assertTrue(prefs().getBoolean("nfDeclinedToFeedback", false));
        // Declining ends only the purple icon and badge; the unread-count icon still applies.
        TabBarActivity tabs = tabs("jordan");
        // jordan has unread notifications at the server, so the icon falls back to the red bubble.
        TestSupport.waitFor("the unread count", () -> tabs.unreadNotificationCount > 0);
        assertEquals(R.drawable.menu_icon_red_bubble, navIcon(tabs));
        assertEquals(View.INVISIBLE, feedbackBadge(tabs));
    }

    // ---- job 22: back

    @Test
    public void backPopsAPushedScreenAndAsksToQuitAtTheRoot() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        tap(row(tabs, "QUESTION SEARCH"));
        // The latest dialog is captured first, so assertSame after back proves no new exit dialog
        // was made while a pushed screen was popped.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        back(tabs);
        assertEquals("QUESTIONS", title(tabs));
        assertEquals("BrowseFragment", tabs.getContainerAtIndex(0).getVisibleFragment().getClass().getSimpleName());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        back(tabs);
        // At the root, back asks before quitting, so the activity keeps running until the answer.
        assertEquals("Do you want to exit the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void backClosesQuickBrowseFirst() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The quick-browse menu item shows its overlay; back hides it as INVISIBLE without an exit
        // dialog.
        shadowOf(tabs).clickMenuItem(R.id.action_quick_browse);
        TestSupport.idle();
        View quickBrowse = tabs.findViewById(R.id.quick_browse_view);
        assertEquals(View.VISIBLE, quickBrowse.getVisibility());
        back(tabs);
        assertEquals(View.INVISIBLE, quickBrowse.getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
