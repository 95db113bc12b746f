/*
 * Drives the Questions tab of TabBarActivity under Robolectric against the stub server, and holds
 * static helpers that QuickBrowseTest and SearchTest import. Each test signs in a seeded user
 * through tabs(). It reaches list rows with row(), which scrolls to a position and maps it to an
 * on-screen child, and reads them back with question() and counts(). Taps go through click() and
 * vote(), which look up a shown text in the view tree. Waits rest on settle(), replies() and
 * TestSupport.waitFor. cutOff() points ApiClient's static prodApiURL at a silent local port by
 * reflection and restores it when closed.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.idle;
import static com.zalrovik.zalrovik.TestSupport.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.QuestionFeed;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Browsing the Questions tab (job 8), voting (job 9) and comments (job 11). The helpers are shared
 * with the other question tests. Seed order, newest first: 6 (Sam), 3 (Riley), 2 (no asker), 1 (Sam),
 * 5, 7, 4 (Jordan); each test uses a user and question no other test here changes.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * counts() walks these slots in this order and skips any id the row lacks, so a two-option row
     * yields two entries.
     */
    private static final int[] OPTIONS = {R.id.top_left_answeroptionview, R.id.top_right_answeroptionview,
            R.id.bottom_left_answeroptionview, R.id.bottom_right_answeroptionview};

    @Before
    public void setUp() {
        // Runs before each test; its returned URL is ignored here, though cutOff() and the image
        // test use it as the server's base address.
        TestSupport.serverUrl();
    }

    @Test
    public void browsesByEachFilter() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        // Reading starts at position 1: the list shows feed.questions index 0 at position 1, as
        // the last model test proves, so position 0 is not a question row.
        assertEquals("SAM OKAFOR ASKS: Who will get more hits?", question(row(list(tabs), 1)));
        // Each filter reloads the list, so the question at position 1 changes with the filter.
        assertEquals("SAM OKAFOR ASKS: Who will score the most fantasy points?", filter(tabs, R.id.filter_most_votes));
        assertEquals("RILEY CHEN ASKS: Who will score the most points?", filter(tabs, R.id.filter_most_comments));
        filter(tabs, R.id.filter_unanswered);
        assertEquals(3, list(tabs).getCount());
        // The seed question with no asker shows under the ZALROVIK label.
        assertEquals("ZALROVIK ASKS: Which team will win?", question(row(list(tabs), 2)));
    }

    @Test
    public void pullToRefreshReloadsAndShowsTheEmptyView() throws Exception {
        TabBarActivity tabs = tabs("sam");
        filter(tabs, R.id.filter_unanswered);
        // Sam answers both unanswered questions at rows 1 and 2, so a reload under this filter
        // should find none left.
        vote(row(list(tabs), 1), "Luis Cardona");
        vote(row(list(tabs), 2), "Dane Morrow");
        View empty = tabs.findViewById(R.id.empty_browse_layout);
        // The empty view stays hidden until a reload, even though no unanswered question is left.
        assertEquals(View.INVISIBLE, empty.getVisibility());
        SwipeRefreshLayout swipe = tabs.findViewById(R.id.swipe_questions);
        // Pull-to-refresh is off while the list is scrolled down to row 2, and scrolling back to
        // row 0 turns it on again.
        assertFalse(swipe.isEnabled());
        row(list(tabs), 0);
        assertTrue(swipe.isEnabled());
        TestSupport.pull(swipe);
        TestSupport.waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE);
        // The count stays 1 with the empty view shown, which fits the non-question row at position
        // 0.
        assertEquals(1, list(tabs).getCount());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        TabBarActivity tabs = tabs("riley");
        // An unknown session token makes the next request fail. StubServerTest shows the server
        // answering such a request with error 1.
        TestSupport.prefs().edit().putString("session", "expired").commit();
        menu(tabs, R.id.filter_most_votes);
        // This waits rather than checking at once, because the logout follows the reply of an
        // asynchronous request.
        TestSupport.waitFor("logout", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals("Invalid Session", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
    }

    @Test
    public void votingShowsTheCounts() throws Exception {
        ListView list = list(tabs("morgan"));
        assertEquals("ZALROVIK ASKS: Which team will win?", question(row(list, 3)));
        // Counts stay hidden ("-") until the user has voted on the question.
        assertEquals("-, -", counts(row(list, 3)));
        vote(row(list, 3), "Pine Ridge Bison");
        // After the vote both counts show, and the picked second option carries the checkmark.
        assertEquals("0, 2*", counts(row(list, 3)));
    }

    @Test
    public void singleChoiceMovesOrClearsThePick() throws Exception {
        ListView list = list(tabs("morgan"));
        vote(row(list, 2), "Ray Kimura");
        // Voting Ray Kimura gives 1, 1*, 1.
        assertEquals("1, 1*, 1", counts(row(list, 2)));
        vote(row(list, 2), "Jalen Ortiz");
        // Voting Jalen Ortiz moves the pick: Jalen goes from 1 to 2 and is checked, Ray drops from
        // 1 to 0, and the third stays at 1.
        assertEquals("2*, 0, 1", counts(row(list, 2)));
        vote(row(list, 2), "Jalen Ortiz");
        // Voting the picked option again clears the pick, and with no vote left every count hides
        // again.
        assertEquals("-, -, -", counts(row(list, 2)));
    }

    @Test
    public void toggleShowsProjectionsOrStatlinesAndClosedQuestionsTakeNoVote() throws Exception {
        ListView list = list(tabs("riley"));
        click(row(list, 1), "SHOW PROJECTIONS");
        // The toggle swaps the option texts for projections instead of vote counts.
        assertEquals("1.3 hits, 1.1 hits", counts(row(list, 1)));
        click(row(list, 1), "SHOW VOTES");
        // Back on votes, Riley has not voted here, so the counts are hidden.
        assertEquals("-, -", counts(row(list, 1)));
        click(row(list, 5), "SHOW STATLINES");
        vote(row(list, 5), "Bayside Tides");
        // After the tap on the closed question, the options still show statlines, with the
        // checkmark on the first.
        assertEquals("W 118-104*, L 104-118", counts(row(list, 5)));
    }

    @Test
    public void readsAndPostsComments() throws Exception {
        TabBarActivity tabs = tabs("riley");
        // The button's label carries the comment count, 1 before posting.
        click(row(list(tabs), 2), "COMMENTS(1)");
        ListView comments = tabs.findViewById(R.id.list_comments);
        // Comments load asynchronously, so this waits for the seed comment to appear first.
        TestSupport.waitFor("comments", () -> shown(comments).startsWith("Jordan Avery Feld is due for a big night."));
        ((EditText) tabs.findViewById(R.id.comment_input_view)).setText("Ortiz by thirty");
        // POST sits outside the comment list, so it is searched for from the root view.
        click(comments.getRootView(), "POST");
        // settle() climbs from the comment list to the screen that holds the progress indicator.
        settle(comments);
        // The shown texts serve as the failure message, so a miss prints what the list holds.
        assertTrue(shown(comments), shown(comments).contains("Riley Chen Ortiz by thirty"));
        TestSupport.back(tabs);
        // Scrolling to row 7 before reading row 2 makes the row checked one bound afresh.
        row(list(tabs), 7);
        // The label now counts the posted comment: 1 became 2.
        assertEquals("COMMENTS(2)", ((TextView) row(list(tabs), 2).findViewById(R.id.question_comments)).getText().toString());
    }

    @Test
    public void blankCommentIsRefused() throws Exception {
        TabBarActivity tabs = tabs("morgan");
        click(row(list(tabs), 1), "COMMENTS");
        ListView comments = tabs.findViewById(R.id.list_comments);
        click(comments.getRootView(), "POST");
        settle(comments);
        // Posting with an empty input field is refused with this toast.
        assertEquals("Error creating comment, please try again later", ShadowToast.getTextOfLatestToast());
        // Nothing is added to the comment list.
        assertEquals(0, comments.getCount());
    }

    @Test
    public void aQuestionWithAStatusOrOptionTypeWithoutConstantShowsAndModelsHashByTheirIds() throws Exception {
        ListView list = list(tabs("jordan"));
        String image = TestSupport.serverUrl() + "/img/user4.png";
        JsonObject json = new JsonParser().parse("{\"id\": 99, \"status\": 3, \"question\": \"Who wins the title?\", \"comments\": [],"
                + " \"asker\": {\"user_id\": 4, \"name\": \"Morgan Diaz\", \"photo_url\": \"" + image + "\"}, \"answer_options\": ["
                + "{\"id\": 1, \"type\": 50500, \"name\": \"Ada Stone\", \"image\": \"" + image + "\"},"
                + " {\"id\": 2, \"type\": 10500, \"name\": \"Dane Morrow\", \"image\": \"" + image + "\"}]}").getAsJsonObject();
        // Both models come from the same JSON. Status 3 and option types 50500 and 10500 have no
        // named constants in the model.
        Question q = new Question(json, false, 1, Question.ViewStyle.SELF);
        Question same = new Question(json, false, 1, Question.ViewStyle.SELF);
        // One option type keeps its full name and the other abbreviates it, so the flag depends on
        // the type.
        assertFalse(q.answerOptions.get(0).shouldAbbreviateName());
        assertTrue(q.answerOptions.get(1).shouldAbbreviateName());
        // A set of size 1 shows that the two questions are equal and hash alike, through their
        // ids.
        assertEquals(1, new HashSet<>(Arrays.asList(q, same)).size());
        // The same holds for the two askers built from the one asker object.
        assertEquals(1, new HashSet<>(Arrays.asList(q.asker, same.asker)).size());
        QuestionFeed feed = (QuestionFeed) list.getAdapter();
        // Index 0 of feed.questions shows at list position 1, the offset every row read in this
        // class relies on.
        feed.questions.add(0, q);
        feed.notifyDataSetChanged();
        assertEquals("MORGAN DIAZ ASKS: Who wins the title?", question(row(list, 1)));
    }

    @Test
    public void aLostConnectionDropsTheCommentLeftBehindAndKeepsPaging() throws Exception {
        TabBarActivity tabs = tabs("morgan");
        click(row(list(tabs), 1), "COMMENTS");
        // While cut off, the comment post and the filter's request both hang on the silent port.
        try (Closeable lost = cutOff()) {
            ((EditText) tabs.findViewById(R.id.comment_input_view)).setText("Lost");
            click(tabs.findViewById(R.id.list_comments).getRootView(), "POST");
            TestSupport.back(tabs);
            menu(tabs, R.id.filter_most_votes);
        }
        // Closing the hold makes the hung requests fail, and the toast comes from the filter's
        // failed request.
        TestSupport.waitFor("the failure", () -> "Error getting newest questions".equals(ShadowToast.getTextOfLatestToast()));
        row(list(tabs), 0);
        // Scrolling to the top lets paging continue: the restored URL reaches the server again and
        // the list refills.
        TestSupport.waitFor("questions", () -> list(tabs).getCount() > 1);
    }

    /**
     * Loses the connection: the app's next requests go to a port that takes them and never answers,
     * until the returned hold is closed, which drops them (each fails) and lets the app reach the
     * server again.
     */
    static Closeable cutOff() throws Exception {
        // Port 0 lets the system pick a free port. Binding to loopback keeps the port local.
        ServerSocket port = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A copy-on-write list, because the accept thread adds sockets while the closing lambda
        // iterates them on the test thread.
        List<Socket> held = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                while (true) {
                    // Accepted sockets are never read or written, so each request waits with no
                    // reply.
                    held.add(port.accept());
                }
            } catch (IOException closed) {
                // the hold is closed
            }
        }).start();
        Field url = ApiClient.class.getDeclaredField("prodApiURL");
        url.setAccessible(true);
        // set(null, ...) works here because prodApiURL is a static field.
        url.set(null, "http://127.0.0.1:" + port.getLocalPort());
        // The URL is restored before the sockets drop. Anything set off by the failures then goes
        // to the stub server, not to the closed port.
        return () -> {
            try {
                url.set(null, TestSupport.serverUrl());
            } catch (IllegalAccessException e) {
                // The Closeable lambda may only throw IOException, so the checked reflection
                // exception is wrapped.
                throw new IllegalStateException(e);
            }
            // Closing the server socket makes accept() throw and ends the accept thread.
            port.close();
            for (Socket socket : held) {
                // Closing each held socket makes its pending request fail.
                socket.close();
            }
            // The failures are delivered on the main looper, so the hold waits them out before the
            // test goes on.
            replies();
        };
    }

    /** Runs the main looper for two seconds, while the replies to the requests made arrive. */
    static void replies() {
        long end = System.currentTimeMillis() + 2000;
        // The condition turns true only once the deadline passes, so waitFor keeps the looper
        // running for the full two seconds.
        TestSupport.waitFor("replies", () -> System.currentTimeMillis() > end);
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.list_questions);
    }

    /** Picks an item of the toolbar's menu. */
    static boolean menu(Activity activity, int item) {
        // performIdentifierAction returns whether the item was handled, which filter() and
        // quickBrowse() assert.
        boolean done = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        // Lets the work posted by the menu action run.
        idle();
        return done;
    }

    /** Picks a filter from the toolbar menu and returns the first question it shows. */
    private static String filter(TabBarActivity tabs, int item) {
        assertTrue(menu(tabs, item));
        // More than one row is needed because position 0 is not a question.
        TestSupport.waitFor("questions", () -> list(tabs).getCount() > 1);
        return question(row(list(tabs), 1));
    }

    /** Scrolls the list's item at position to the top (as far as it goes) and returns its row. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        // getChildAt counts only visible children. Near the list's end setSelection cannot bring
        // the position to the top, so the first visible position is subtracted: position 7 with 5
        // first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String question(View row) {
        // Asker label and question text are joined by a space, e.g. "SAM OKAFOR ASKS:" and "Who
        // will get more hits?".
        return ((TextView) row.findViewById(R.id.question_asker)).getText() + " "
                + ((TextView) row.findViewById(R.id.question_question)).getText();
    }

    /** What each option of a row shows over its picture: "-" when hidden, "*" when checked. */
    static String counts(View row) {
        List<String> shown = new ArrayList<>();
        for (int id : OPTIONS) {
            View option = row.findViewById(id);
            if (option != null) {
                TextView count = option.findViewById(R.id.answer_option_vote_count_view);
                // Each entry is the count text, or "-" when the count is hidden, plus "*" when the
                // checkmark shows. For example, a hidden count with the checkmark gives "-*".
                shown.add((count.getVisibility() == View.VISIBLE ? count.getText() : "-")
                        + (option.findViewById(R.id.answer_option_checkmark_view).getVisibility() == View.VISIBLE ? "*" : ""));
            }
        }
        return String.join(", ", shown);
    }

    /** Taps the picture of the row's option that shows the name, then waits out the vote. */
    static void vote(View row, String option) {
        ((View) find(row, option).getParent()).findViewById(R.id.answer_option_image_view).performClick();
        // settle() waits out the vote request before the caller reads counts.
        settle(row);
    }

    /** Clicks the view that shows the text, or its nearest ancestor that takes clicks. */
    static void click(View root, String text) {
        View view = find(root, text);
        // The matched view is often a bare label, so this climbs to the first ancestor that has a
        // click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Lets the work posted by the click run.
        idle();
    }

    private static View find(View root, String text) {
        View view = first(root, text);
        if (view == null) {
            // The message lists every shown text under root, so a missing label can be diagnosed
            // from the failure.
            throw new AssertionError("nothing shows \"" + text + "\" in " + shown(root));
        }
        return view;
    }

    /** The first shown view under view (or view itself) whose text is the text. */
    private static View first(View view, String text) {
        // The whole text must match, so "COMMENTS" does not match "COMMENTS(1)".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        View found = null;
        // A depth-first search that stops at the first match. Views that are not ViewGroups have
        // no children to visit.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Hidden subtrees are skipped, so a label behind a hidden overlay is never clicked.
            found = child.isShown() ? first(child, text) : null;
        }
        return found;
    }

    /** The on-screen texts under a view, joined by " | ". */
    static String shown(View view) {
        return String.join(" | ", TestSupport.texts(view));
    }

    /** Runs the main looper until the loading indicator of the screen that shows the view is gone. */
    static void settle(View view) {
        // Climbs from the given view, such as a row or a list, to the first ancestor that contains
        // the screen's progress holder.
        while (view.findViewById(R.id.progressBarHolder) == null) {
            view = (View) view.getParent();
        }
        View progress = view.findViewById(R.id.progressBarHolder);
        // Both INVISIBLE and GONE count as finished loading.
        TestSupport.waitFor("loading", () -> progress.getVisibility() != View.VISIBLE);
    }
}
