/*
 * Drives question search opened from the navigation drawer. Tests type into the search bar and
 * wait on the results list's shown text, because results fill asynchronously. Picking a player or
 * team turns the same list into that answer's questions, and picking a question opens it in
 * single_question_list. The last test covers a pick made after the session expired, and a search
 * typed while the connection is cut off just before leaving the screen.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.QuestionsTest.click;
import static com.zalrovik.zalrovik.QuestionsTest.question;
import static com.zalrovik.zalrovik.QuestionsTest.row;
import static com.zalrovik.zalrovik.QuestionsTest.shown;
import static com.zalrovik.zalrovik.TestSupport.idle;
import static com.zalrovik.zalrovik.TestSupport.tabs;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;

/**
 * Question search from the drawer (job 13): players or teams by name, a category's questions, one
 * question opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        TestSupport.serverUrl();
    }

    @Test
    public void opensAQuestionOfAPlayer() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        View search = openSearch(tabs);
        // type() returns once the player suggestion is the first text, and clicking it loads that
        // player's questions.
        click(type(search, "Dane", "NFL: Dane Morrow (HCG)"), "NFL: Dane Morrow (HCG)");
        ListView results = search.findViewById(R.id.listview_search);
        TestSupport.waitFor("questions", () -> shown(results).startsWith(
                "Who will score the most fantasy points? | asker by Sam Okafor | on "));
        // The click climbs from the asker line to the clickable result row.
        click(results, "asker by Sam Okafor");
        assertEquals("SAM OKAFOR ASKS: Who will score the most fantasy points?",
                question(row(tabs.findViewById(R.id.single_question_list), 0)));
    }

    @Test
    public void searchesTeamsFromThreeCharactersAndShowsWhenNoQuestionFits() throws Exception {
        View search = openSearch(tabs("sam"));
        click(search, "TEAMS");
        type(search, "Harbor", "NFL: Harbor City Gulls");
        // The results for a two-letter term show no text at all.
        assertEquals("", shown(type(search, "Ha", "")));
        click(search, "PLAYERS");
        // After switching back to players, Theo Briggs is picked; no question fits that pick.
        click(type(search, "Theo", "NFL: Theo Briggs (PRB)"), "NFL: Theo Briggs (PRB)");
        View empty = search.findViewById(R.id.empty_search_layout);
        // The empty view appears once the empty reply arrives.
        TestSupport.waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAnswerWithoutQuestionsAndASearchFailingAfterLeavingAreBorne() throws Exception {
        TabBarActivity tabs = tabs("riley");
        View search = openSearch(tabs);
        ListView results = type(search, "Dane", "NFL: Dane Morrow (HCG)");
        TestSupport.prefs().edit().putString("session", "expired").commit();
        // The pick is made with an expired session in prefs.
        click(results, "NFL: Dane Morrow (HCG)");
        QuestionsTest.replies();
        // After the replies arrive, the results list is left empty.
        assertEquals(0, results.getCount());

        try (Closeable lost = QuestionsTest.cutOff()) {
            ((EditText) search.findViewById(R.id.search_bar_view)).setText("Eli");
            // The screen is left before the failure arrives, when the hold closes.
            TestSupport.back(tabs);
        }
        // The activity is back on the Questions title after the late failure.
        assertEquals("QUESTIONS", DrawerTest.title(tabs));
    }

    /** Opens the drawer and picks "QUESTION SEARCH". */
    private static View openSearch(TabBarActivity tabs) {
        ((DrawerLayout) tabs.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation (the false argument), so running the looper once is
        // enough before clicking.
        idle();
        click(tabs.findViewById(R.id.navList), "QUESTION SEARCH");
        return tabs.findViewById(R.id.search_frame);
    }

    /** Types into the search bar and waits until the results start with the text. */
    private static ListView type(View search, String term, String first) {
        ((EditText) search.findViewById(R.id.search_bar_view)).setText(term);
        idle();
        ListView results = search.findViewById(R.id.listview_search);
        // The expected first text labels the wait, so a timeout names what was awaited.
        TestSupport.waitFor(first, () -> shown(results).startsWith(first));
        return results;
    }
}
