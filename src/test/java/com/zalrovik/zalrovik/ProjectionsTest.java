/*
 * Robolectric tests check the projections tab, index 1. Spinners for sport, platform, position and
 * scope decide what ProjectionsFragment fetches. Its projectionGrid shows a navigation row, a
 * header row and player rows, and the tests match their texts. see waits for a row's joined texts
 * to start with a string, tap clicks a view in a row, and choose sets a spinner. step runs
 * main-looper tasks one at a time so a test can act while a request is out. The cached
 * nf_projection_sports preference decides which sports and scopes the spinners offer.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.tab;
import static com.zalrovik.zalrovik.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.model.Projection;
import com.zalrovik.zalrovik.model.ProjectionNBA;
import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.MainActivity;
import com.zalrovik.zalrovik.view.ProjectionGrid;
import com.zalrovik.zalrovik.view.ProjectionsFragment;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 14: the projections tab and its grid, drawn from the server's projections. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionsTest {

    @Test
    public void choicesFetchAGridThatPagesAndSorts() throws Exception {
        ProjectionsFragment f = projections();
        // Before any choice, row 1 is the header and row 2 the first player of the sport shown
        // first.
        see(f, 1, "Player ");
        see(f, 2, "Dane Morrow ");

        // Sport index 1 gives NBA, whose header lists Min, Pts, Reb, Ast and Stl.
        choose(f, R.id.spinner_sport, 1);
        see(f, 2, "Jalen Ortiz BAY 35 27.1 5.2 7.4 1.5");
        see(f, 0, "Opp Stats");
        see(f, 1, "Player Team Min Pts Reb Ast Stl");
        // Tapping the fourth column's header sorts by that column, so a different player leads row
        // 2.
        tap(f, 1, R.id.fourth_col_text);
        see(f, 2, "Hugo Brandt SUM 31 14.2 11.9 2.5 0.6");
        // The forward button moves to the next column set, and row 0 then names the platform.
        tap(f, 0, R.id.button_projection_forward);
        see(f, 0, "FanDuel");
        see(f, 2, "Hugo Brandt 33.4 7800 4.3");
        // Back returns to the first column set and its header.
        tap(f, 0, R.id.button_projection_back);
        see(f, 1, "Player Team Min Pts Reb Ast Stl");
    }

    @Test
    public void positionScopeAndPlatformChoicesKeepTheirMeaning() throws Exception {
        ProjectionsFragment f = projections();
        choose(f, R.id.spinner_sport, 1);
        see(f, 2, "Jalen Ortiz");
        // DraftKings re-sorts the grid in place; later requests keep it.
        choose(f, R.id.spinner_dfs, 1);
        choose(f, R.id.spinner_position, 3);
        see(f, 2, "Hugo Brandt SUM");
        // Three children: the navigation row, the header and the one player for position index 3.
        assertEquals(3, f.projectionGrid.getChildCount());
        tap(f, 0, R.id.button_projection_forward);
        see(f, 0, "DraftKings");
        see(f, 2, "Hugo Brandt 35 7500 4.7");
        choose(f, R.id.spinner_scope, 3);
        // The scope choice refetches the grid, while the page the forward button reached stays in
        // place.
        see(f, 2, "Hugo Brandt 2542 1164.4 975.8 205 49.2");
        // On this scope row 0 hides its forward button.
        assertEquals(View.INVISIBLE, f.projectionGrid.getChildAt(0).findViewById(R.id.button_projection_forward).getVisibility());
    }

    @Test
    public void emptyAndRefusedAnswers() throws Exception {
        ProjectionsFragment f = projections();
        choose(f, R.id.spinner_sport, 2);
        see(f, 2, "Ben Whitlock");
        choose(f, R.id.spinner_position, 3);
        View empty = f.getView().findViewById(R.id.blank_projections_layout);
        // An empty reply shows the blank layout in place of player rows.
        TestSupport.waitFor("no projections", () -> empty.getVisibility() == View.VISIBLE);

        // A session the server no longer knows signs the user out.
        TestSupport.prefs().edit().putString("session", "expired").commit();
        // The activity is taken from f before the sign-out is set off.
        TabBarActivity tabs = (TabBarActivity) f.getActivity();
        choose(f, R.id.spinner_position, 4);
        TestSupport.waitFor("sign-out", () -> tabs.isFinishing());
        assertEquals("Invalid Session", ShadowToast.getTextOfLatestToast());
        // The sign-out shows the toast and starts LoginActivity, whose intent the shadow hands
        // back.
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyTheLatestSportsReplyIsShown() throws Exception {
        ProjectionsFragment f = projections();
        Spinner sport = f.getView().findViewById(R.id.spinner_sport);
        Spinner position = f.getView().findViewById(R.id.spinner_position);
        sport.setSelection(1, false);
        // NBA's positions show once its request is out.
        step(() -> position.getAdapter().getCount() == 4);
        // MLB is chosen while the NBA request is out.
        sport.setSelection(2, false);
        // step runs one looper task at a time, so the MLB choice lands while the NBA request is
        // still out.
        step(() -> ((ProjectionGrid) f.projectionGrid.getAdapter()).activeSport == Projection.ProjectionSport.MLB);
        // The first MLB grid holds MLB's two batters, not NBA's four players.
        assertEquals(4, f.projectionGrid.getAdapter().getCount());
    }

    @Test
    public void choicesFollowTheCachedSportsAndTheirScopes() throws Exception {
        // The user signs in while no projection sport is active, so no grid loads.
        String link = TestSupport.webLink(TestSupport.serverUrl() + "/account/login-yahoo-from-app", "jordan");
        // The intent opens the app on a login link for the seed account, and setup runs the main
        // activity through to LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        LoginActivity login = TestSupport.next(main, LoginActivity.class);
        // The server's sports are kept for the last step; storing [] leaves no active sport before
        // the tabs start.
        String sports = TestSupport.prefs().getString("nf_projection_sports", "");
        TestSupport.prefs().edit().putString("nf_projection_sports", "[]").commit();
        TabBarActivity tabs = TestSupport.next(login, TabBarActivity.class);
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        ProjectionsFragment f = (ProjectionsFragment) tabs.getContainerAtIndex(1).getVisibleFragment();
        // No sport is active, so no grid request goes out here.
        TestSupport.idle();
        // DraftKings, chosen before any grid, holds for the first grid.
        choose(f, R.id.spinner_dfs, 1);
        // The platform choice is only stored, since there is no grid yet to show it.
        TestSupport.idle();

        // NBA without weekly and NFL without daily projections become active.
        TestSupport.prefs().edit().putString("nf_projection_sports", "[{\"id\":2,\"name\":\"NBA\",\"has_day\":1,\"has_remaining\":1,"
                + "\"has_season\":1},{\"id\":3,\"name\":\"NFL\",\"has_week\":1,\"has_remaining\":1,\"has_season\":1}]").commit();
        // The resume rereads the cached sports, so the first grid loads with DraftKings already
        // chosen.
        TestSupport.resume(tabs);
        see(f, 2, "Jalen Ortiz");
        tap(f, 0, R.id.button_projection_forward);
        see(f, 0, "DraftKings");
        // The third scope shown, Season, is the one fetched.
        choose(f, R.id.spinner_scope, 2);
        // Row 2 shows a season total, which confirms the third scope shown was the one fetched.
        see(f, 2, "Hugo Brandt 2542");
        choose(f, R.id.spinner_sport, 1);
        see(f, 2, "Dane Morrow");
        // NFL shows Remaining and Season; the second is fetched.
        choose(f, R.id.spinner_scope, 1);
        // The second NFL scope's columns show the player's remaining figures.
        see(f, 2, "Dane Morrow 1 1 353.6");

        // The server's sports come back: the first of them, NFL, is fetched.
        TestSupport.prefs().edit().putString("nf_projection_sports", sports).commit();
        // The resume rereads the restored server list, so its first sport, NFL, is fetched.
        TestSupport.resume(tabs);
        see(f, 2, "Dane Morrow RMC");
    }

    @Test
    public void twoProjectionsWithoutAValueCompareEqual() {
        // An empty list is enough, since only the comparator is used.
        ProjectionGrid grid = new ProjectionGrid(RuntimeEnvironment.getApplication(), new ArrayList<Projection>());
        Projection a = new ProjectionNBA(new JsonObject()), b = new ProjectionNBA(new JsonObject());
        // ProjectionComparator is an inner class and needs a grid instance; empty JSON leaves the
        // name absent in both, and both directions must return 0.
        assertEquals(0, grid.new ProjectionComparator("name", true).compare(a, b));
        assertEquals(0, grid.new ProjectionComparator("name", false).compare(a, b));
    }

    private static ProjectionsFragment projections() throws Exception {
        ProjectionsFragment f = (ProjectionsFragment) tab("jordan", 1).getContainerAtIndex(1).getVisibleFragment();
        TestSupport.waitFor("grid", () -> f.projectionGrid.getChildCount() > 2);
        return f;
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private static void step(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The condition is checked before each task, and once 15000 ms pass without it the assert
        // fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper has no task to run, so the loop sleeps 10 ms and polls again instead
            // of spinning.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    private static void choose(ProjectionsFragment f, int spinner, int index) {
        ((Spinner) f.getView().findViewById(spinner)).setSelection(index);
    }

    private static void tap(ProjectionsFragment f, int row, int view) {
        // getChildAt counts laid-out rows, so row 0 is the first row on screen.
        f.projectionGrid.getChildAt(row).findViewById(view).performClick();
    }

    /** Waits until the grid's row on screen starts with the text. */
    private static void see(ProjectionsFragment f, int row, String text) {
        // Checking the size first keeps get from throwing while fewer rows are laid out.
        TestSupport.waitFor(text, () -> rows(f).size() > row && rows(f).get(row).startsWith(text));
    }

    /** The texts of each grid row on screen, joined by spaces. */
    private static List<String> rows(ProjectionsFragment f) {
        List<String> rows = new ArrayList<>();
        // Only the rows laid out on screen are read, each one's texts joined by single spaces.
        for (int i = 0; i < f.projectionGrid.getChildCount(); i++) {
            rows.add(String.join(" ", texts(f.projectionGrid.getChildAt(i))));
        }
        return rows;
    }
}
