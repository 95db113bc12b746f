/*
 * Exercises the app's ApiClient service interface directly, without UI; TestSupport.call blocks
 * until each callback's JSON reply arrives. A Facebook login for Riley returns user 3 and a
 * session, which is stored under "session" in prefs before the service used for later calls is
 * built. The test then asks a question, answers it, comments on it and reads it back. It asserts
 * the error codes the server returns along the way: 2, 0, 0, then 3 for question 4, and 1 once the
 * session is replaced with "expired".
 */
package com.zalrovik.zalrovik;

import static com.zalrovik.zalrovik.TestSupport.call;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.data.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One sign-in and one question's round trip (ask, answer, comment, read back) through the app's own
 * ApiClient against the stub server, with the server's rules on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    @Test
    public void signsInAsksAnswersAndComments() {
        TestSupport.serverUrl();
        JsonObject login = call(done -> new ApiClient(false).zalroVikService.getFacebookLogin("fb-token-riley", done));
        assertEquals(3, login.getAsJsonObject("user").get("user_id").getAsInt());
        SharedPreferences prefs = TestSupport.prefs();
        prefs.edit().putString("session", login.get("session").getAsString()).commit();
        ApiClient.zalroVikApiInterface api = new ApiClient().zalroVikService;

        Map<String, String> options = new LinkedHashMap<>();
        // LinkedHashMap keeps the two option entries in insertion order in the request.
        options.put("answer_options[2011]", "511");
        options.put("answer_options[2012]", "511");
        JsonObject created = call(done -> api.postQuestion(22, 1, options, done));
        int id = created.getAsJsonObject("question").get("id").getAsInt();
        JsonArray asked = question(api, id).getAsJsonArray("answer_options");
        // The two options are named by their position in the question as read back.
        String summit = asked.get(0).getAsJsonObject().get("id").getAsString();
        String bayside = asked.get(1).getAsJsonObject().get("id").getAsString();
        // Two options in one answer are refused with error 2.
        assertEquals(2, error(call(done -> api.postAnswer(id, new ArrayList<>(Arrays.asList(summit, bayside)), done))));
        // A single option is accepted with error 0.
        assertEquals(0, error(call(done -> api.postAnswer(id, new ArrayList<>(Arrays.asList(bayside)), done))));
        assertEquals(0, error(call(done -> api.postComment(id, "Tides by ten", done))));

        JsonObject read = question(api, id);
        // Only the accepted answer counted, so the refused two-option post added no vote.
        assertEquals("[0, 1]", Arrays.toString(new int[] {votes(read, 0), votes(read, 1)}));
        assertEquals(1, read.get("comment_count").getAsInt());
        assertEquals("Tides by ten", read.getAsJsonArray("comments").get(0).getAsJsonObject().get("comment").getAsString());
        // An answer to seed question 4 returns error 3.
        assertEquals(3, error(call(done -> api.postAnswer(4, new ArrayList<>(Arrays.asList("8")), done))));

        prefs.edit().putString("session", "expired").commit();
        // A fresh ApiClient is built after the change, so the request carries the expired session
        // and gets error 1.
        assertEquals(1, error(call(done -> new ApiClient().zalroVikService.getQuestion(id, done))));
    }

    private static JsonObject question(ApiClient.zalroVikApiInterface api, int id) {
        JsonObject answer = call(done -> api.getQuestion(id, done));
        // Unwraps the question object from the reply for the callers.
        return answer.getAsJsonObject("question");
    }

    private static int error(JsonObject answer) {
        return answer.get("error").getAsInt();
    }

    private static int votes(JsonObject question, int option) {
        return question.getAsJsonArray("answer_options").get(option).getAsJsonObject().get("vote_count").getAsInt();
    }
}
