/*
 * Tests the quick-browse overlay opened from the toolbar. They reuse the row, click, vote and
 * counts helpers of QuestionsTest on the overlay's own list, where position 0 is the question in
 * view. NEXT and BACK are found by their text inside the overlay view, and backLabel's visibility
 * shows whether BACK is offered. The last test closes the overlay while a vote hangs on cutOff()'s
 * silent port, so that vote fails only after the overlay is gone.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.QuestionsTest.click;
import static com.zalrovik.zalrovik.QuestionsTest.counts;
import static com.zalrovik.zalrovik.QuestionsTest.menu;
import static com.zalrovik.zalrovik.QuestionsTest.question;
import static com.zalrovik.zalrovik.QuestionsTest.row;
import static com.zalrovik.zalrovik.QuestionsTest.vote;
import static com.zalrovik.zalrovik.TestSupport.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;

/**
 * The quick-browse overlay over the Questions tab (job 10): one unanswered question at a time, newest
 * first (seed: 6 by Sam, 3 by Riley, 2 with no asker, 1 by Sam, less those the user answered).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickBrowseTest {

    @Before
    public void setUp() {
        // Runs before each test, as in the other test classes; its returned URL is ignored.
        TestSupport.serverUrl();
    }

    @Test
    public void stepsThroughAndVotes() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        ListView quick = quickBrowse(tabs);
        assertEquals("SAM OKAFOR ASKS: Who will get more hits?", question(row(quick, 0)));
        // BACK is not offered on the first question.
        assertFalse(tabs.findViewById(R.id.backLabel).isShown());
        click(tabs.findViewById(R.id.quick_browse_view), "NEXT");
        // For Jordan, NEXT goes from question 6 straight to question 2, so question 3 is among
        // those Jordan answered.
        assertEquals("ZALROVIK ASKS: Which team will win?", question(row(quick, 0)));
        vote(row(quick, 0), "Lakeport Anchors");
        // Voting shows the counts at once, with Jordan's pick checked.
        assertEquals("1*, 1", counts(row(quick, 0)));
        click(tabs.findViewById(R.id.quick_browse_view), "BACK");
        assertEquals("SAM OKAFOR ASKS: Who will get more hits?", question(row(quick, 0)));
        // Returning to the first question hides BACK again.
        assertFalse(tabs.findViewById(R.id.backLabel).isShown());
    }

    @Test
    public void ownQuestionShowsItsCounts() throws Exception {
        View row = row(quickBrowse(tabs("sam")), 0);
        assertEquals("YOU ASKED: Who will get more hits?", question(row));
        // The asker sees counts on their own question without voting.
        assertEquals("0, 0", counts(row));
    }

    @Test
    public void nextOnTheLastStartsOverAndCommentsCloseTheOverlay() throws Exception {
        TabBarActivity tabs = tabs("morgan");
        ListView quick = quickBrowse(tabs);
        View overlay = tabs.findViewById(R.id.quick_browse_view);
        click(overlay, "NEXT");
        click(overlay, "NEXT");
        // Two NEXTs reach the no-asker question, which is the last one here.
        assertEquals("ZALROVIK ASKS: Which team will win?", question(row(quick, 0)));
        click(overlay, "NEXT");
        // The third NEXT, past the last question, reloads, so the loader is waited out before
        // reading.
        QuestionsTest.settle(quick);
        // The list starts over at the first question.
        assertEquals("SAM OKAFOR ASKS: Who will get more hits?", question(row(quick, 0)));
        assertFalse(tabs.findViewById(R.id.backLabel).isShown());
        click(row(quick, 0), "COMMENTS");
        // Opening comments from the overlay closes it.
        assertFalse(overlay.isShown());
        assertTrue(tabs.findViewById(R.id.list_comments).isShown());
    }

    @Test
    public void aVoteFailingAfterTheOverlayClosesIsDropped() throws Exception {
        TabBarActivity tabs = tabs("riley");
        ListView quick = quickBrowse(tabs);
        try (Closeable lost = QuestionsTest.cutOff()) {
            // The image is tapped directly rather than through vote(), so nothing waits for the
            // reply that cutOff() holds back.
            row(quick, 0).findViewById(R.id.top_left_answeroptionview).findViewById(R.id.answer_option_image_view).performClick();
            // The overlay closes while the vote is still pending. The failure then arrives when
            // the hold closes.
            TestSupport.back(tabs);
        }
        assertFalse(tabs.findViewById(R.id.quick_browse_view).isShown());
    }

    /** Opens the overlay from the toolbar and returns its list once loaded. */
    private static ListView quickBrowse(TabBarActivity tabs) {
        assertTrue(menu(tabs, R.id.action_quick_browse));
        ListView quick = tabs.findViewById(R.id.quick_browse_question_list);
        // The list fills asynchronously, so this waits for the first row.
        TestSupport.waitFor("quick browse", () -> quick.getCount() > 0);
        return quick;
    }
}
