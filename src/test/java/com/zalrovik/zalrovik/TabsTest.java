/*
 * Drives the signed-in tabs against the server from TestSupport.serverUrl(), checking the tab bar,
 * device registration and screens opened by pushes. Each test starts with tabs(...), which signs a
 * seed user in through the web login and waits until the Questions tab has loaded. open feeds a
 * push to the GCM listener service, pauses and resumes the activity, and waits for a new screen on
 * tab 0. registeredToken reads back what the server stored for a session, and questionIds reads
 * the question ids a profile screen lists.
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.back;
import static com.zalrovik.zalrovik.TestSupport.prefs;
import static com.zalrovik.zalrovik.TestSupport.tabs;
import static com.zalrovik.zalrovik.TestSupport.texts;
import static com.zalrovik.zalrovik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.service.DeviceRegistrationIntentService;
import com.zalrovik.zalrovik.service.ZalroVikGcmListenerService;
import com.zalrovik.zalrovik.view.BaseFragment;
import com.zalrovik.zalrovik.view.CommentFragment;
import com.zalrovik.zalrovik.view.QuestionFeed;
import com.zalrovik.zalrovik.view.TabBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * The tabs: the tab bar, the device's push registration and pushed content.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Base URL of the server the app talks to; registeredToken queries the same server the app
     * registered with.
     */
    private String server;

    @Before
    public void setUp() {
        // The first call in the JVM starts the server and stores its URL in system properties;
        // later calls return that URL.
        server = TestSupport.serverUrl();
    }

    /** The device token the server holds for the session's user. */
    private JsonElement registeredToken(String session) throws Exception {
        // The PHPSESSID cookie makes the server answer for that session's user.
        URLConnection c = new URL(server + "/device/registered").openConnection();
        c.setRequestProperty("Cookie", "PHPSESSID=" + session);
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole body as one token; a reply without
            // device_token gives null here.
            return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject().get("device_token");
        }
    }

    /** The ids of the questions a profile lists, in order. */
    private static String questionIds(BaseFragment profile) {
        List<Integer> ids = new ArrayList<>();
        // Casts the profile's list adapter to QuestionFeed; a profile without this list view would
        // throw here.
        for (Question q : ((QuestionFeed) ((ListView) profile.getView().findViewById(R.id.profile_activity_listview)).getAdapter()).questions) {
            ids.add(q.questionId);
        }
        // Ids are sorted ascending and compared as List.toString text, so "[1, 3, 5, 7]" matches
        // whatever order the feed holds.
        Collections.sort(ids);
        return ids.toString();
    }

    /** Delivers a push as GCM does, brings the tabs to the front and returns the screen it opened on the current tab. */
    private static BaseFragment open(TabBarActivity tabs, String... data) {
        Bundle bundle = new Bundle();
        // data alternates key and value: ("type_id", "2005", "question_id", "4") gives two extras,
        // and an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // Calls onMessageReceived directly with a sender string, so no "from" extra is stripped
        // from the bundle.
        Robolectric.setupService(ZalroVikGcmListenerService.class).onMessageReceived("123456789012", bundle);
        // Pausing and resuming lets the tabs act on the push; the tests then check that nType and
        // pushQuestionId are gone from the settings.
        TestSupport.resume(tabs);
        // With no push, tab 0's back stack holds one entry (see the 2999 test), so more than one
        // means a screen was pushed; waitFor fails after 15 s.
        waitFor("pushed screen", () -> tabs.getContainerAtIndex(0).getChildFragmentManager().getBackStackEntryCount() > 1);
        // Pushed screens are read from tab 0 only.
        return tabs.getContainerAtIndex(0).getVisibleFragment();
    }

    @Test
    public void tappingATabShowsItsPage() throws Exception {
        TabBarActivity tabs = tabs("sam");
        ((ViewGroup) tabs.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(((ViewGroup) tabs.findViewById(R.id.tab_bar)).getChildAt(2).isSelected());
        assertEquals("LIVE", ((TextView) tabs.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /** A screen that counts how often its tab tells it that it is shown. */
    public static class Counted extends BaseFragment {
        /**
         * Incremented on each switchingToFragment call; stays 0 if the tab never notifies this
         * screen.
         */
        int shown;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A plain View keeps the screen free of layouts, so only the tab's notifications are
            // tested.
            return new View(getActivity());
        }

        @Override
        public void switchingToFragment() {
            shown++;
        }
    }

    @Test
    public void aScreenPushedAfterPagingAwayAndBackIsToldOnce() throws Exception {
        TabBarActivity tabs = tabs("sam");
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        // Pages 0 to 2 and back twice, idling after each move so page-change listeners run before
        // the screen is added.
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(2, false);
            TestSupport.idle();
            pager.setCurrentItem(0, false);
            TestSupport.idle();
        }
        Counted screen = new Counted();
        // Adding with back stack name "2" makes tab 0 treat this as a pushed screen; the test
        // expects one notification, not one per paging round.
        tabs.getContainerAtIndex(0).getChildFragmentManager().beginTransaction()
                .add(R.id.container_view, screen, "2").addToBackStack("2").commit();
        TestSupport.idle();
        assertEquals(1, screen.shown);
    }

    @Test
    public void deviceRegistersItsTokenForTheUser() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        // Robolectric only records started services, so the test builds the registration service
        // from that intent and runs it itself with start id 1.
        Intent registration = shadowOf(tabs).getNextStartedService();
        Robolectric.buildService(DeviceRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // InstanceID keeps one token per sender id and scope, so this returns the token the
        // service got if it used the same sender and "GCM".
        String token = InstanceID.getInstance(tabs).getToken(tabs.getString(R.string.gcm_senderid), "GCM", null);
        String session = prefs().getString("session", null);
        // Polls the server until it holds this token; null or another token keeps waiting.
        waitFor("registration", () -> new JsonPrimitive(token).equals(registeredToken(session)));
    }

    @Test
    public void commentPushOpensTheQuestionsComments() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        assertTrue(open(tabs, "type_id", "2005", "question_id", "4") instanceof CommentFragment);
        // texts collects only visible TextViews, so this checks the comments title and a seeded
        // comment are on screen.
        assertTrue(texts(tabs.getWindow().getDecorView()).containsAll(Arrays.asList("COMMENTS", "Sam Okafor Called it.")));
        assertFalse(prefs().contains("nType") || prefs().contains("pushQuestionId"));
    }

    @Test
    public void aPushOfATypeWithoutConstantIsConsumedAndOpensNothing() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        // Builds the push by hand because open would wait for a pushed screen that never comes and
        // fail after 15 s.
        Bundle bundle = new Bundle();
        bundle.putString("type_id", "2999");
        Robolectric.setupService(ZalroVikGcmListenerService.class).onMessageReceived("123456789012", bundle);
        TestSupport.resume(tabs);
        assertFalse(prefs().contains("nType"));
        // One entry means only the root screen is on tab 0, so the push opened nothing.
        assertEquals(1, tabs.getContainerAtIndex(0).getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void profilePushesOpenTheirProfiles() throws Exception {
        TabBarActivity tabs = tabs("jordan");
        // Type 2003 with question_id 5 opens the user's own profile; its list loads
        // asynchronously, hence the wait.
        BaseFragment graded = open(tabs, "type_id", "2003", "question_id", "5");
        waitFor("answered list", () -> "[1, 3, 5, 7]".equals(questionIds(graded)));
        assertTrue(texts(tabs.getWindow().getDecorView()).containsAll(Arrays.asList("Jordan", "YOUR ACTIVITY")));
        // Back pops the pushed profile so the stack is at one entry again and the next open waits
        // for its own screen.
        back(tabs);
        // Type 2002 with follower_id 3 opens another user's profile, titled THEIR ACTIVITY.
        open(tabs, "type_id", "2002", "follower_id", "3");
        assertTrue(texts(tabs.getWindow().getDecorView()).containsAll(Arrays.asList("Riley", "THEIR ACTIVITY")));
        back(tabs);
        // Type 2001 with question_id 4 and asker_id 1 opens a profile whose list should hold only
        // question 4.
        BaseFragment closed = open(tabs, "type_id", "2001", "question_id", "4", "asker_id", "1");
        waitFor("asked list", () -> "[4]".equals(questionIds(closed)));
    }
}
