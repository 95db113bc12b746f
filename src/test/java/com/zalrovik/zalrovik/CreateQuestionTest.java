/*
 * Drives the question-creation form on a Robolectric-built TabBarActivity against the test server,
 * then checks what asked questions do elsewhere in the app. Tests either fill the form through the
 * UI helpers or post questions directly with ask, which stores a session for user id 2 and calls
 * ApiClient's postQuestion. The private helpers chain: create opens the form and waits for its
 * templates, addOption taps the add button and picks a result through found, and found waits on
 * the list that search fills.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.QuestionsTest.click;
import static com.zalrovik.zalrovik.QuestionsTest.counts;
import static com.zalrovik.zalrovik.QuestionsTest.list;
import static com.zalrovik.zalrovik.QuestionsTest.question;
import static com.zalrovik.zalrovik.QuestionsTest.row;
import static com.zalrovik.zalrovik.QuestionsTest.settle;
import static com.zalrovik.zalrovik.QuestionsTest.shown;
import static com.zalrovik.zalrovik.QuestionsTest.vote;
import static com.zalrovik.zalrovik.TestSupport.call;
import static com.zalrovik.zalrovik.TestSupport.idle;
import static com.zalrovik.zalrovik.TestSupport.tabs;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asking a question (job 12), and what rests on asked questions: a multi-answer vote (job 9) and the
 * Questions tab's next page (job 8).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateQuestionTest {

    @Before
    public void setUp() {
        // Runs before each test; the returned URL is not needed here.
        TestSupport.serverUrl();
    }

    @Test
    public void asksAQuestion() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        View form = create(tabs);
        // The One, Two and Three choices set how many answers a vote needs, as the too-few-options
        // test shows through its toast.
        assertEquals("NFL | NBA | MLB | Who will score the most fantasy points? | One | Two | Three | Add New Option | CREATE",
                shown(form));
        click(form, "Two");
        addOption(form, "Dane Morrow");
        addOption(form, "Eli Vance");
        addOption(form, "Marcus Hale");
        // Two required answers with three options meets the rule of one option more than required,
        // so CREATE succeeds.
        click(form, "CREATE");
        settle(form);
        View row = row(tabs.findViewById(R.id.single_question_list), 0);
        assertEquals("YOU ASKED: Who will score the most fantasy points?", question(row));
        // A fresh question shows a zero count for each of its three options.
        assertEquals("0, 0, 0", counts(row));
    }

    @Test
    public void searchesFromThreeCharactersAndRefusesTooFewOptions() throws Exception {
        View form = create(tabs("sam"));
        click(form, "Two");
        addOption(form, "Dane Morrow");
        click(form, "Add New Option");
        found(form, "Marcus", "Marcus Hale");
        // Two characters are too few, so the prompt shows instead of results.
        assertEquals("Type three characters to start", shown(search(form, "Ma")));
        // An option already added is not offered again, so searching for it comes back empty.
        found(form, "Dane", "No results");
        click(form, "CANCEL");
        addOption(form, "Eli Vance");
        // CANCEL added nothing, so two options stand against Two required, one short of the rule
        // in the toast.
        click(form, "CREATE");
        assertEquals("You must have at least one more answer option than required answers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiAnswerQuestionTakesTheVoteAtTheRequiredCount() throws Exception {
        ask(2, 2101, 2102, 2103);
        ListView list = list(tabs("riley"));
        // Row 1 is used because row 0 of the Questions list is the ask row that create taps.
        assertEquals("SAM OKAFOR ASKS: Who will score the most fantasy points?", question(row(list, 1)));
        vote(row(list, 1), "Dane Morrow");
        // One of two required picks: counts stay hidden as dashes and the star marks the pick.
        assertEquals("-*, -, -", counts(row(list, 1)));
        vote(row(list, 1), "Marcus Hale");
        // The second pick reaches the required count, so counts show; the unpicked middle option
        // has 0.
        assertEquals("1*, 0, 1*", counts(row(list, 1)));
        vote(row(list, 1), "Eli Vance");
        // Once the vote is taken, a tap on an unpicked option changes nothing.
        assertEquals("1*, 0, 1*", counts(row(list, 1)));
        vote(row(list, 1), "Dane Morrow");
        // Tapping a chosen option again unpicks it, leaving one pick, so the counts are hidden
        // again.
        assertEquals("-, -, -*", counts(row(list, 1)));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 4; i++) {
            ask(1, 2101, 2102);
        }
        ListView list = list(tabs("morgan"));
        assertEquals(11, list.getCount());
        // Building the view of the last of the 11 loaded rows is what asks for the next page.
        row(list, 10);
        TestSupport.waitFor("next page", () -> list.getCount() > 11);
        // The last row after paging comes from a different asker than the four questions just
        // posted by user id 2.
        assertEquals("JORDAN AVERY ASKS: Who will score the most fantasy points?", question(row(list, list.getCount() - 1)));
    }

    @Test
    public void templatesThatFailAfterTheFormIsLeftAreDropped() throws Exception {
        TabBarActivity tabs = tabs("riley");
        // The form is opened and left inside the block; the title check after it shows the failed
        // template reply did not pull the screen back.
        try (Closeable lost = QuestionsTest.cutOff()) {
            click(row(list(tabs), 0), "ASK A QUESTION");
            TestSupport.back(tabs);
        }
        assertEquals("QUESTIONS", DrawerTest.title(tabs));
    }

    /** Sam asks who of the NFL players scores the most, through the app's ApiClient. */
    private static void ask(int required, int... players) throws Exception {
        // The question is posted as user id 2, whoever the test logs in as.
        TestSupport.storeSession("fb-token-sam", 2);
        Map<String, String> options = new LinkedHashMap<>();
        for (int player : players) {
            // Ids below 2103 map to 501 and the rest to 502, so 2101, 2102 and 2103 give 501, 501
            // and 502.
            options.put("answer_options[" + player + "]", player < 2103 ? "501" : "502");
        }
        // call passes its callback in as done and returns the reply's JSON; an error value of 0
        // means the post was accepted.
        JsonObject answer = call(done -> new ApiClient().zalroVikService.postQuestion(11, required, options, done));
        assertEquals(0, answer.get("error").getAsInt());
    }

    /** Opens the create form from the Questions tab's ask row and waits for its templates. */
    private static View create(TabBarActivity tabs) {
        click(row(list(tabs), 0), "ASK A QUESTION");
        View form = tabs.findViewById(R.id.create_frame);
        // Templates arrive from the server after the form opens, so the template text is awaited.
        TestSupport.waitFor("templates", () -> shown(form).contains("Who will score the most fantasy points?"));
        return form;
    }

    private static void addOption(View form, String name) {
        click(form, "Add New Option");
        // The first result row is clicked to pick the name, and idle lets the click's work finish
        // before the next step.
        found(form, name, name).getChildAt(0).performClick();
        idle();
    }

    /** Searches for options and waits until the first row starts with the text. */
    private static ListView found(View form, String term, String first) {
        ListView results = search(form, term);
        TestSupport.waitFor(first, () -> shown(results).startsWith(first));
        return results;
    }

    private static ListView search(View form, String term) {
        ((EditText) form.findViewById(R.id.answer_search_view)).setText(term);
        // Setting the text starts the search; idle runs the pending main-looper work so the list
        // reflects the term.
        idle();
        return form.findViewById(R.id.answer_search_list_view);
    }
}
