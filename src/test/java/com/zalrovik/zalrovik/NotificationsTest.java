/*
 * Robolectric tests check the notifications screen against the test server. Helpers first send
 * requests over HTTP as other seed users, and the tests then open a TabBarActivity for the
 * recipient. They open the NOTIFICATIONS drawer row and inspect the rows the adapter binds, their
 * unread background, their links and the server's unread count. as builds each request with a
 * session cookie from TestSupport.session, and row finds a row by body text. tapLink clicks a span
 * by its text, and opened polls the child fragment manager of tab 0 for the screen a link pushed.
 * Rows are found by the text each test sent, never by position.
 */
package com.zalrovik.zalrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrovik.zalrovik.view.NotificationFragment;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Job 18: notifications, raised at the server by what other seed users do. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void server() {
        // Touches TestSupport.serverUrl before each test, so whatever it sets up is done before
        // any helper sends a request.
        TestSupport.serverUrl();
    }

    @Test
    public void anAnswerWithoutTheListEmptiesItATypeWithoutConstantShowsAndFailuresAfterLeavingAreDropped() throws Exception {
        TabBarActivity tabs = TestSupport.tabs("morgan");
        NotificationFragment list = open(tabs);
        // Waits for the row with "answered your question" to load before an answer with no list
        // replaces the rows.
        View row = row(list, "answered your question");
        ListView view = list.getView().findViewById(R.id.listview_notifications);
        QuestionsTest.row(view, 0);
        // A JSON object with no notifications member must empty the list, so the earlier row's
        // text disappears.
        list.handleNotifications(new JsonObject());
        TestSupport.idle();
        assertFalse(QuestionsTest.shown(view).contains("answered your question"));
        // A notification of a type with no constant is still a row.
        list.handleNotifications(new JsonParser().parse("{\"notifications\": [{\"id\": 9, \"type_id\": 1999}]}").getAsJsonObject());
        TestSupport.idle();
        // Two children: the list's position 0 row, which row skips and the mark-all test clicks,
        // plus the row for type 1999.
        assertEquals(2, view.getChildCount());

        // The row's link is tapped and the screen left inside the block; once the handle closes,
        // the drawer title must still read QUESTIONS.
        try (Closeable lost = QuestionsTest.cutOff()) {
            tapLink(row, "Show Question");
            TestSupport.back(tabs);
        }
        assertEquals("QUESTIONS", DrawerTest.title(tabs));
    }

    /** A call to the server with a fresh session of the seed user (a POST when form is given). */
    private static JsonObject as(String user, String path, String form) throws Exception {
        // Each call opens its own connection, and the PHPSESSID cookie carries a session that
        // TestSupport.session gives for the user's token string.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.serverUrl() + path).openConnection();
        c.setRequestProperty("Cookie", "PHPSESSID=" + TestSupport.session("fb-token-" + user));
        // A non-null form makes the request a form-encoded POST by writing a body; with null,
        // HttpURLConnection sends a plain GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes Scanner return the whole body as one token, which is parsed
            // as a JSON object; a reply that is not an object throws.
            return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private static int unreadAtServer(String user, int id) throws Exception {
        // Reads the unread count the server holds for the given user id, using that user's own
        // session.
        return as(user, "/notification/num-unread?user_id=" + id, null).get("num_unread").getAsInt();
    }

    private static NotificationFragment open(TabBarActivity tabs) {
        TestSupport.tap(DrawerTest.row(tabs, "NOTIFICATIONS"));
        // The drawer row opens the notifications screen in tab 0, so the visible fragment there is
        // cast to NotificationFragment.
        return (NotificationFragment) tabs.getContainerAtIndex(0).getVisibleFragment();
    }

    /** The list's row (bound by the fragment's adapter) whose body holds the text, once loaded. */
    private static View row(NotificationFragment list, String text) {
        ListView view = list.getView().findViewById(R.id.listview_notifications);
        ListAdapter adapter = view.getAdapter();
        View[] found = new View[1];
        // The whole scan repeats on each poll, because the adapter only fills once the server
        // answers.
        TestSupport.waitFor("a row with " + text, () -> {
            // Starts at 1 because position 0 is the row that marks everything read, not a
            // notification.
            for (int i = 1; i < adapter.getCount(); i++) {
                // A null convertView makes the adapter bind a fresh view, so the row returned
                // stays bound to its own notification.
                found[0] = adapter.getView(i, null, view);
                if (body(found[0]).contains(text)) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String body(View row) {
        return ((TextView) row.findViewById(R.id.notification_body_textview)).getText().toString();
    }

    private static boolean unread(View row) {
        // An unread row's background is a ColorDrawable of R.color.unread; any other drawable type
        // makes the cast throw.
        return ((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.unread);
    }

    /** Taps the link over the text in the row's body or metadata line. */
    private static void tapLink(View row, String text) {
        // Searches the body line first and then the metadata line, and clicks the first span whose
        // covered text equals the label exactly.
        for (int id : new int[] {R.id.notification_body_textview, R.id.notification_metadata_textview}) {
            TextView view = row.findViewById(id);
            Spanned spanned = (Spanned) view.getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                    span.onClick(view);
                    return;
                }
            }
        }
        // Reached only when neither line holds a matching span, and the body in the message shows
        // which row was searched.
        throw new AssertionError("no link " + text + " in " + body(row));
    }

    /** The screen opened last in the current tab (a list's children are pushed into its own frame). */
    private static Fragment opened(TabBarActivity tabs, String type) {
        List<Fragment> shown = new ArrayList<>();
        TestSupport.waitFor(type, () -> {
            // The list is refilled on each poll, so the last entry reflects the back stack as it
            // is now.
            shown.clear();
            shown.addAll(tabs.getContainerAtIndex(0).getChildFragmentManager().getFragments());
            // The last fragment in the manager's list is taken as the newest screen, matched by
            // simple class name.
            return shown.get(shown.size() - 1).getClass().getSimpleName().equals(type);
        });
        return shown.get(shown.size() - 1);
    }

    @Test
    public void aCommentOnYourQuestionShowsUnreadAndOpensTheComments() throws Exception {
        // Another seed user comments on question 4 through the server, which raises the
        // notification the recipient must see.
        as("sam", "/qna-gradable/comment", "question_id=4&comment=Morrow+again+next+week");
        TabBarActivity tabs = TestSupport.tabs("jordan");
        View row = row(open(tabs), "Morrow again next week");
        assertEquals("Sam Okafor commented \"Morrow again next week\" on your question: "
                + "Who will score the most fantasy points?", body(row));
        assertTrue(unread(row));
        // The count the server holds for user id 1 must match the badge on the drawer row.
        int unread = unreadAtServer("jordan", 1);
        assertEquals(String.valueOf(unread), ((TextView) DrawerTest.row(tabs, "NOTIFICATIONS")
                .findViewById(R.id.navigation_item_badge)).getText().toString());

        tapLink(row, "Show Comment");
        opened(tabs, "CommentFragment");
        // Opening the comment marks this one notification read, so the server count must drop by
        // exactly one.
        TestSupport.waitFor("the read mark", () -> unreadAtServer("jordan", 1) == unread - 1);
    }

    @Test
    public void markAllReadClearsRowsBadgeAndServerCount() throws Exception {
        as("sam", "/qna-gradable/comment", "question_id=3&comment=Ortiz+on+the+road");
        TabBarActivity tabs = TestSupport.tabs("riley");
        NotificationFragment list = open(tabs);
        assertTrue(unread(row(list, "Ortiz on the road")));
        ListView view = list.getView().findViewById(R.id.listview_notifications);
        // Position 0, the mark-all row, is bound afresh and clicked.
        view.getAdapter().getView(0, null, view).performClick();
        TestSupport.waitFor("all read", () -> !unread(row(list, "Ortiz on the road")));
        assertEquals(0, unreadAtServer("riley", 3));
        // With nothing unread the badge is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, DrawerTest.row(tabs, "NOTIFICATIONS").findViewById(R.id.navigation_item_badge).getVisibility());
    }

    @Test
    public void aVoteOpensTheQuestionAndAFollowTheFollowersProfile() throws Exception {
        // The vote needs a real answer option id, so the question is fetched first and the id of
        // its first option is used.
        String option = as("riley", "/qna-gradable/view-question?question_id=6", null).getAsJsonObject("question")
                .getAsJsonArray("answer_options").get(0).getAsJsonObject().get("id").getAsString();
        as("riley", "/qna-gradable/answer", "question_id=6&answer_option_id[]=" + option);
        as("morgan", "/newsfeed/subscribe?category_id=1002", null);
        TabBarActivity tabs = TestSupport.tabs("sam");
        NotificationFragment list = open(tabs);

        // Each link pushes its screen into tab 0, and opened checks the newest fragment there by
        // class name.
        tapLink(row(list, "Riley Chen answered your question"), "Show Question");
        opened(tabs, "SingleQuestionFragment");
        tapLink(row(list, "Morgan Diaz started following you."), "Show Profile");
        Fragment profile = opened(tabs, "ProfileFragment");
        // The profile fills in after it is pushed, so the wait polls until the first and last name
        // are both shown.
        TestSupport.waitFor("morgan's profile", () -> TestSupport.texts(profile.getView()).containsAll(Arrays.asList("Morgan", "Diaz")));
    }
}
