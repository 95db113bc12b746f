/*
 * Robolectric tests drive the profile tab, index 4, for a seed account. The h1500dp qualifier
 * makes the screen tall enough that every row of these lists is laid out, so getChildAt reaches
 * all of them. The tests switch the activity list between asked, answered, commented and followed,
 * and open other profiles from rows and name links. They follow and unfollow through the header's
 * action button and check what a screen does with replies that arrive after it is left. Every
 * helper reads the top fragment of tab 4 at call time, since each navigation pushes a new fragment
 * with its own list.
 */
package com.zalrovik.zalrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrovik.zalrovik.TestSupport.tab;
import static com.zalrovik.zalrovik.TestSupport.texts;
import static com.zalrovik.zalrovik.TestSupport.top;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.Closeable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/** Job 17: the profile tab, and profiles opened for other users. A tall screen shows a whole list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ProfileTest {

    @Test
    public void profileShowsCountsAndListsAndFollowsAnotherUser() throws Exception {
        TabBarActivity tabs = tab("jordan", 4);
        see(tabs, "YOU ASKED: Who will score the most fantasy points?");
        // Row 0 is the profile header, whose joined texts start with the name and end with the
        // activity counts.
        String header = String.join(" ", texts(list(tabs).getChildAt(0)));
        assertTrue(header, header.startsWith("Jordan Avery "));
        assertTrue(header, header.endsWith("YOUR ACTIVITY 1 ASKED 4 ANSWERED 1 COMMENTED 1 FOLLOWED"));
        list(tabs).getChildAt(0).findViewById(R.id.profile_answered_view).performClick();
        see(tabs, "RILEY CHEN ASKS: Who will score the most points?");
        // Five rows: the header plus the 4 answered questions counted in the header.
        assertEquals(5, list(tabs).getCount());
        list(tabs).getChildAt(0).findViewById(R.id.profile_follower_view).performClick();
        see(tabs, "Sam Okafor Reputation: 105");

        // Row 1 is the first followed user, and clicking it pushes that user's profile on top.
        list(tabs).getChildAt(1).performClick();
        see(tabs, "SAM OKAFOR ASKS: Who will get more hits?");
        assertTrue(String.join(" ", texts(list(tabs).getChildAt(0))).startsWith("Sam Okafor "));
        // The icon waited for is the one the button shows after the click, and the server's
        // following list then confirms the change.
        follow(tabs, R.drawable.account_follow);
        assertFalse(following().contains("Sam Okafor"));
        follow(tabs, R.drawable.account_following);
        assertTrue(following().contains("Sam Okafor"));
    }

    @Test
    public void askerAndCommenterNamesOpenTheirProfilesAlsoFromAnotherUsersProfile() throws Exception {
        TabBarActivity tabs = tab("jordan", 4);
        see(tabs, "YOU ASKED:");
        list(tabs).getChildAt(0).findViewById(R.id.profile_answered_view).performClick();
        see(tabs, "RILEY CHEN ASKS: Who will score the most points?");
        // tapName clicks the first span in the asker line, which pushes the asker's profile over
        // the current one.
        tapName(row(tabs, "Who will score the most points?").findViewById(R.id.question_asker));
        see(tabs, "RILEY CHEN ASKS: Which team will win?");
        assertTrue(String.join(" ", texts(list(tabs).getChildAt(0))).startsWith("Riley Chen "));
        row(tabs, "Which team will win?").findViewById(R.id.question_comments).performClick();
        see(tabs, "Morgan Diaz Two road wins, who saw that coming?");
        // The comment line starts with the commenter's name as a link, which opens that profile
        // from within another user's screens.
        tapName(top(tabs, 4).getView().findViewById(R.id.comment_string));
        see(tabs, "MORGAN DIAZ ASKS: Which team will win?");
    }

    @Test
    public void aQuestionListAfterTheFollowedListShowsQuestionsAgain() throws Exception {
        TabBarActivity tabs = tab("jordan", 4);
        see(tabs, "YOU ASKED:");
        list(tabs).getChildAt(0).findViewById(R.id.profile_follower_view).performClick();
        see(tabs, "Sam Okafor Reputation: 105");
        // Switching from the followed list to a question list must show question rows again: 2
        // means the header plus the single commented question.
        list(tabs).getChildAt(0).findViewById(R.id.profile_commented_view).performClick();
        see(tabs, "RILEY CHEN ASKS: Who will score the most points?");
        assertEquals(2, list(tabs).getCount());
    }

    @Test
    public void theFollowedListShowsEachOnceAfterAResumeAndAProfileLeftOfflineOrWithAnExpiredSessionIsDropped() throws Exception {
        TabBarActivity tabs = tab("jordan", 4);
        see(tabs, "YOU ASKED:");
        list(tabs).getChildAt(0).findViewById(R.id.profile_follower_view).performClick();
        see(tabs, "Sam Okafor Reputation: 105");
        TestSupport.resume(tabs);
        QuestionsTest.replies();
        // 2 rows means the header and one followed user, so the refetch after resume added no
        // duplicate.
        assertEquals(2, list(tabs).getCount());

        // The handle is closed when the block exits even if a step throws, and after that the
        // followed list must still be shown.
        try (Closeable lost = QuestionsTest.cutOff()) {
            list(tabs).getChildAt(1).performClick();
            TestSupport.idle();
            TestSupport.back(tabs);
        }
        see(tabs, "Sam Okafor Reputation: 105");

        // Left before its answers, which find the session expired, come back.
        TestSupport.prefs().edit().putString("session", "expired").commit();
        // Each executePendingTransactions applies the push, then the pop, at once, so the profile
        // is gone while its requests are still out.
        list(tabs).getChildAt(1).performClick();
        tabs.getContainerAtIndex(4).getChildFragmentManager().executePendingTransactions();
        tabs.onBackPressed();
        tabs.getContainerAtIndex(4).getChildFragmentManager().executePendingTransactions();
        QuestionsTest.replies();
        // Once the late replies are handled, the followed list must still be the top screen.
        see(tabs, "Sam Okafor Reputation: 105");
    }

    @Test
    public void aRefusedVoteSignsOutOnlyWhenTheSessionCheckFailsToo() throws Exception {
        TabBarActivity tabs = tab("jordan", 4);
        see(tabs, "YOU ASKED:");
        list(tabs).getChildAt(0).findViewById(R.id.profile_answered_view).performClick();
        see(tabs, "RILEY CHEN ASKS: Who will score the most points?");
        View progress = top(tabs, 4).getView().findViewById(R.id.progressBarHolder);
        // Waiting for the list's last page first means the progress bar's next return to GONE
        // belongs to the session check.
        TestSupport.waitFor("the list's last page", () -> progress.getVisibility() == View.GONE);

        // The vote goes out with a session the server no longer knows; the account signs in again
        // before the app checks its session (Issue 10: the check names the account's user id).
        SharedPreferences prefs = TestSupport.prefs();
        // The real session is kept so it can be put back right after the vote is sent.
        String session = prefs.getString("session", null);
        prefs.edit().putString("session", "expired").commit();
        row(tabs, "Who will score the most points?").findViewById(R.id.answer_option_image_view).performClick();
        prefs.edit().putString("session", session).commit();
        // With the real session back, the check succeeds, so the activity must neither finish nor
        // start another activity.
        TestSupport.waitFor("session check", () -> progress.getVisibility() == View.GONE);
        assertFalse(tabs.isFinishing());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    private static ListView list(TabBarActivity tabs) {
        // Read afresh on each call, because navigation replaces the top fragment and its list.
        return top(tabs, 4).getView().findViewById(R.id.profile_activity_listview);
    }

    /** Waits until the top screen shows the text, its row's texts joined by spaces. */
    private static void see(TabBarActivity tabs, String row) {
        // All texts of the top screen are joined by spaces, so the text may span neighbouring
        // views.
        TestSupport.waitFor(row, () -> String.join(" ", texts(top(tabs, 4).getView())).contains(row));
    }

    /** The top screen's list row that shows the text. */
    private static View row(TabBarActivity tabs, String text) {
        // The loop has no end condition, so callers pass only text in a row that is laid out.
        for (int i = 0; ; i++) {
            if (texts(list(tabs).getChildAt(i)).contains(text)) {
                return list(tabs).getChildAt(i);
            }
        }
    }

    /** Taps the name link at the start of the text. */
    private static void tapName(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }

    /** Taps the profile's follow button and waits for the icon it turns to. */
    private static void follow(TabBarActivity tabs, int icon) {
        // The wait rereads row 0 on each poll, because the list rebinds the header after the
        // server answers.
        list(tabs).getChildAt(0).findViewById(R.id.action_button).performClick();
        // getCreatedFromResId gives the drawable resource the image was last set from.
        TestSupport.waitFor("follow button", () -> shadowOf(((ImageView) list(tabs).getChildAt(0)
                .findViewById(R.id.action_button)).getDrawable()).getCreatedFromResId() == icon);
    }

    /** The users jordan follows, as the server has them. */
    private static String following() throws Exception {
        // Returns the raw reply body unparsed, since the caller only checks whether it contains a
        // name.
        URLConnection c = new URL(TestSupport.serverUrl() + "/newsfeed/following-users?user_id=1").openConnection();
        c.setRequestProperty("Cookie", "PHPSESSID=" + TestSupport.session("fb-token-jordan"));
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
