package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.texts;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.zalrovik.zalrovik.view.LeaderboardFragment;
import com.zalrovik.zalrovik.view.LeaderboardRankingsFragment;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Job 19: the overall leaderboard, your rankings and leaderboard search. Seed standings: graded
 * questions give jordan 20 overall, sam, riley and morgan 5 each; on the NFL board jordan and sam 10,
 * morgan 5, riley -5; on Dane Morrow's board sam and morgan 10, riley -5.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {

    @Before
    public void server() {
        TestSupport.serverUrl();
    }

    /** The screen of the drawer entry, once the drawer opened it. */
    private static View open(TabBarActivity tabs, String entry) {
        TestSupport.tap(DrawerTest.row(tabs, entry));
        return tabs.getContainerAtIndex(0).getVisibleFragment().getView();
    }

    /** Waits until the list under the screen (a pushed board's, if one is open) shows these texts. */
    private static void shows(View screen, int list, String... texts) {
        TestSupport.waitFor(Arrays.toString(texts), () -> texts(screen.findViewById(list)).equals(Arrays.asList(texts)));
    }

    private static List<String> pinned(View screen) {
        List<String> texts = texts(screen.findViewById(R.id.sticky_top_view));
        texts.addAll(texts(screen.findViewById(R.id.sticky_bottom_view)));
        return texts;
    }

    private static void search(View screen, String term) {
        ((EditText) screen.findViewById(R.id.leaderboard_search_bar_view)).setText(term);
        TestSupport.idle();
    }

    /** Opens the drawer entry's screen at once, before the main looper handles any reply, and returns it. */
    private static View openNow(TabBarActivity tabs, String entry) {
        DrawerTest.row(tabs, entry).performClick();
        tabs.getContainerAtIndex(0).getChildFragmentManager().executePendingTransactions();
        return tabs.getContainerAtIndex(0).getVisibleFragment().getView();
    }

    /** Leaves the screen at once, before the main looper handles any reply. */
    private static void leaveNow(TabBarActivity tabs) {
        tabs.onBackPressed();
        tabs.getContainerAtIndex(0).getChildFragmentManager().executePendingTransactions();
    }

    /** Taps the row of the list that shows the text. */
    private static void tapRow(View screen, int list, String text) {
        ViewGroup rows = screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                TestSupport.tap(rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void overallRankingsAndSearch() throws Exception {
        TabBarActivity tabs = TestSupport.tabs("jordan");
        View overall = open(tabs, "OVERALL LEADERBOARD");
        shows(overall, R.id.leaderboard_listview, "1", "Jordan Avery", "20", "2", "Sam Okafor", "5",
                "3", "Riley Chen", "5", "4", "Morgan Diaz", "5");
        // Rank 1 pins the user's row to the top.
        assertEquals(Arrays.asList("1", "Jordan Avery", "20"), pinned(overall));
        // A row whose user object is missing shows its rank and score.
        LeaderboardFragment.LeaderboardAdapter rows = (LeaderboardFragment.LeaderboardAdapter)
                ((ListView) overall.findViewById(R.id.leaderboard_listview)).getAdapter();
        rows.leaderboardUsers.add(new LeaderboardUser(new JsonParser().parse("{\"rank\":5,\"score\":0}").getAsJsonObject()));
        rows.notifyDataSetChanged();
        shows(overall, R.id.leaderboard_listview, "1", "Jordan Avery", "20", "2", "Sam Okafor", "5",
                "3", "Riley Chen", "5", "4", "Morgan Diaz", "5", "5", "0");
        TestSupport.back(tabs);

        View rankings = open(tabs, "YOUR RANKINGS");
        TestSupport.waitFor("the rankings", () -> texts(rankings.findViewById(R.id.leaderboard_rankings_listview))
                .containsAll(Arrays.asList("Overall", "#1", "NFL", "NBA", "Summit Peaks")));
        TestSupport.back(tabs);

        View search = open(tabs, "LEADERBOARD SEARCH");
        search(search, "Morrow");
        shows(search, R.id.listview_leaderboard_search, "NFL: Dane Morrow (HCG)");
    }

    @Test
    public void rankingsRecreatedByTheSystemLoadAgain() throws Exception {
        TabBarActivity tabs = TestSupport.tabs("jordan");
        open(tabs, "YOUR RANKINGS");
        // The system recreates a fragment from its class and arguments.
        Fragment again = Fragment.instantiate(tabs, LeaderboardRankingsFragment.class.getName(),
                tabs.getContainerAtIndex(0).getVisibleFragment().getArguments());
        tabs.getContainerAtIndex(0).getChildFragmentManager().beginTransaction().add(R.id.container_view, again).commitNow();
        TestSupport.waitFor("the rankings", () -> texts(again.getView()).containsAll(Arrays.asList("Overall", "#1")));
    }

    @Test
    public void repliesAfterLeavingTheScreensAreDropped() throws Exception {
        TabBarActivity tabs = TestSupport.tabs("jordan");
        // The session has lapsed at the server: the board and rankings calls fail, the search gets an error reply.
        TestSupport.prefs().edit().putString("session", "lapsed").commit();
        openNow(tabs, "OVERALL LEADERBOARD");
        leaveNow(tabs);
        openNow(tabs, "YOUR RANKINGS");
        leaveNow(tabs);
        ((EditText) openNow(tabs, "LEADERBOARD SEARCH").findViewById(R.id.leaderboard_search_bar_view)).setText("Dan");
        leaveNow(tabs);
        QuestionsTest.replies();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aLateReplyForAnOldTermIsDropped() throws Exception {
        View search = open(TestSupport.tabs("jordan"), "LEADERBOARD SEARCH");
        EditText bar = search.findViewById(R.id.leaderboard_search_bar_view);
        bar.setText("Morrow");
        bar.setText("Mo");
        QuestionsTest.replies();
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.listview_leaderboard_search)).getChildCount());
    }

    @Test
    public void shortTermsDoNotSearch() throws Exception {
        View search = open(TestSupport.tabs("jordan"), "LEADERBOARD SEARCH");
        search(search, "Dan");
        shows(search, R.id.listview_leaderboard_search, "NFL: Dane Morrow (HCG)");
        search(search, "Da");
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.listview_leaderboard_search)).getChildCount());
    }

    @Test
    public void rowsOpenTheirBoards() throws Exception {
        TabBarActivity tabs = TestSupport.tabs("sam");
        View rankings = open(tabs, "YOUR RANKINGS");
        TestSupport.waitFor("the rankings", () -> texts(rankings).contains("NFL"));
        tapRow(rankings, R.id.leaderboard_rankings_listview, "NFL");
        shows(rankings, R.id.leaderboard_listview, "1", "Jordan Avery", "10", "2", "Sam Okafor", "10",
                "3", "Morgan Diaz", "5", "4", "Riley Chen", "-5");
        // Sam's own row is in view, so no copy is pinned.
        assertEquals(Arrays.asList(), pinned(rankings));
        TestSupport.back(tabs);
        TestSupport.back(tabs);

        View search = open(tabs, "LEADERBOARD SEARCH");
        search(search, "Morrow");
        shows(search, R.id.listview_leaderboard_search, "NFL: Dane Morrow (HCG)");
        tapRow(search, R.id.listview_leaderboard_search, "NFL: Dane Morrow (HCG)");
        shows(search, R.id.leaderboard_listview, "1", "Sam Okafor", "10", "2", "Morgan Diaz", "10", "3", "Riley Chen", "-5");
        assertEquals(Arrays.asList(), pinned(search));
    }

    @Test
    public void aFailedLoadShowsAnError() throws Exception {
        TabBarActivity tabs = TestSupport.tabs("jordan");
        // The session has lapsed at the server: the leaderboard call fails.
        TestSupport.prefs().edit().putString("session", "lapsed").commit();
        View overall = open(tabs, "OVERALL LEADERBOARD");
        TestSupport.waitFor("the error", () -> "Error getting leaderboard data".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewGroup) overall.findViewById(R.id.leaderboard_listview)).getChildCount());
    }
}
