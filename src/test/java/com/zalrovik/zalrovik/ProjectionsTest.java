package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.tab;
import static com.zalrovik.zalrovik.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import com.zalrovik.zalrovik.view.LoginActivity;
import com.zalrovik.zalrovik.view.ProjectionsFragment;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 14: the projections tab and its grid, drawn from the server's projections. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionsTest {

    @Test
    public void choicesFetchAGridThatPagesAndSorts() throws Exception {
        ProjectionsFragment f = projections();
        see(f, 1, "Player ");
        see(f, 2, "Dane Morrow ");

        choose(f, R.id.spinner_sport, 1);
        see(f, 2, "Jalen Ortiz BAY 35 27.1 5.2 7.4 1.5");
        see(f, 0, "Opp Stats");
        see(f, 1, "Player Team Min Pts Reb Ast Stl");
        tap(f, 1, R.id.fourth_col_text);
        see(f, 2, "Hugo Brandt SUM 31 14.2 11.9 2.5 0.6");
        tap(f, 0, R.id.button_projection_forward);
        see(f, 0, "FanDuel");
        see(f, 2, "Hugo Brandt 33.4 7800 4.3");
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
        assertEquals(3, f.projectionGrid.getChildCount());
        tap(f, 0, R.id.button_projection_forward);
        see(f, 0, "DraftKings");
        see(f, 2, "Hugo Brandt 35 7500 4.7");
        choose(f, R.id.spinner_scope, 3);
        see(f, 2, "Hugo Brandt 2542 1164.4 975.8 205 49.2");
        assertEquals(View.INVISIBLE, f.projectionGrid.getChildAt(0).findViewById(R.id.button_projection_forward).getVisibility());
    }

    @Test
    public void emptyAndRefusedAnswers() throws Exception {
        ProjectionsFragment f = projections();
        choose(f, R.id.spinner_sport, 2);
        see(f, 2, "Ben Whitlock");
        choose(f, R.id.spinner_position, 3);
        View empty = f.getView().findViewById(R.id.blank_projections_layout);
        TestSupport.waitFor("no projections", () -> empty.getVisibility() == View.VISIBLE);

        // A session the server no longer knows signs the user out.
        TestSupport.prefs().edit().putString("session", "expired").commit();
        TabBarActivity tabs = (TabBarActivity) f.getActivity();
        choose(f, R.id.spinner_position, 4);
        TestSupport.waitFor("sign-out", () -> tabs.isFinishing());
        assertEquals("Invalid Session", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    private static ProjectionsFragment projections() throws Exception {
        ProjectionsFragment f = (ProjectionsFragment) tab("jordan", 1).getContainerAtIndex(1).getVisibleFragment();
        TestSupport.waitFor("grid", () -> f.projectionGrid.getChildCount() > 2);
        return f;
    }

    private static void choose(ProjectionsFragment f, int spinner, int index) {
        ((Spinner) f.getView().findViewById(spinner)).setSelection(index);
    }

    private static void tap(ProjectionsFragment f, int row, int view) {
        f.projectionGrid.getChildAt(row).findViewById(view).performClick();
    }

    /** Waits until the grid's row on screen starts with the text. */
    private static void see(ProjectionsFragment f, int row, String text) {
        TestSupport.waitFor(text, () -> rows(f).size() > row && rows(f).get(row).startsWith(text));
    }

    /** The texts of each grid row on screen, joined by spaces. */
    private static List<String> rows(ProjectionsFragment f) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < f.projectionGrid.getChildCount(); i++) {
            rows.add(String.join(" ", texts(f.projectionGrid.getChildAt(i))));
        }
        return rows;
    }
}
