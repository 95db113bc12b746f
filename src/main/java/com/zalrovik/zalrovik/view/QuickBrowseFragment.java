/*
 * Shows unanswered questions one at a time and lets the user step through them, vote, open
 * profiles and open comments. Each resume fetches up to ten unanswered questions.
 * handleQuestionFeed parses the questions, user selections, projections and statlines into
 * questionFeed in server order, resets quickIdx to 0 and exposes only questionFeed[quickIdx]
 * through quickBrowseFeed, which becomes the adapter's list. nextPressed and backPressed move
 * quickIdx and tell the host, through QuickBrowseInterface, whether to show the next and back
 * controls; pressing next on the last question refetches instead. A vote is posted to the server,
 * and only the returned vote counts are merged back into the stored question. A response whose
 * error field equals 1 is treated as an invalid session, which shows a toast and logs out.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.AnswerOption;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.UserSelection;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuickBrowseFragment extends BaseFragment implements QuestionFeed.QuestionFeedInterface {

    //UI Elements
    private ListView questionFeedView;
    private View emptyStateView;
    /**
     * handleQuestionFeed and both navigation methods call this without a null check, so the host
     * has to assign it before the first fetch completes.
     */
    public QuickBrowseInterface quickBrowseInterface;

    //Member Variables
    private ArrayList<Question> quickBrowseFeed = new ArrayList<Question>();
    /**
     * The full sorted list of open questions; quickBrowseFeed holds at most one of them, the one
     * at quickIdx.
     */
    private ArrayList<Question> questionFeed = new ArrayList<Question>();
    /**
     * Position in questionFeed of the question on screen; every feed load resets it to 0.
     */
    private int quickIdx = 0;

    //Question Card variables
    private Question.ViewStyle questionViewStyle = Question.ViewStyle.SELF;

    public QuickBrowseFragment() {
        super();

        // Child screens opened from here are added into quick_browse_frame and pushed on the back
        // stack, with their toString value used as both tag and back-stack name.
        fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment newFragment) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                transaction.add(R.id.quick_browse_frame, newFragment, newFragment.toString());
                transaction.addToBackStack(newFragment.toString());
                transaction.commit();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quick_browse, container, false);
        // Falls back to -1 when no user id is stored.
        loggedInUserId = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("user_id", -1);

        //Setup views
        progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);
        questionFeedView = (ListView) rootView.findViewById(R.id.quick_browse_question_list);
        emptyStateView = rootView.findViewById(R.id.empty_quick_browse_layout);

        // The adapter starts on the still-empty questionFeed, and handleQuestionFeed later swaps
        // its list for quickBrowseFeed. Question asking is disabled here, and the logged-in id is
        // passed for both user arguments.
        QuestionFeed adapter = new QuestionFeed(getActivity(), questionFeed, loggedInUserId, loggedInUserId, this);
        adapter.enableQuestionAsk = false;
        adapter.viewStyle = questionViewStyle;
        questionFeedView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the feed is refetched on every resume, returning to this screen starts again at
        // the first question.
        getQuestionFeed();
    }

    //Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are only added while this fragment's view is visible.
        if (getView().getVisibility() == View.VISIBLE) {
            inflater.inflate(R.menu.menu_quick_browse, menu);
        }
    }

    private void getQuestionFeed() {
        // Both callbacks hide the indicator. A null body on success hides it and does nothing
        // else.
        showLoadingIndicator();
        Callback<JsonObject> feedCallback = new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                hideLoadingIndictator();
                if (jsonObject != null) {
                    JsonElement errorElement = jsonObject.get("error");
                    // Only an error value of exactly 1 counts as an invalid session; a missing
                    // error field or any other value is parsed as a feed.
                    if (errorElement == null || errorElement.getAsInt() != 1) {
                        handleQuestionFeed(jsonObject);
                    } else {
                        // The callback can arrive after the fragment has left its activity, so the
                        // toast and logout are skipped in that case.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                            TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
                            tabBarActivity.logout();
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting newest questions", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
            }
        };

        ApiClient apiClient = new ApiClient(true);
        // Asks for 10 unanswered questions starting at offset 0.
        apiClient.zalroVikService.getUnansweredQuestions(10, 0, feedCallback);
    }

    /**
     * Builds questionFeed from one feed response. Questions are first keyed by questionId, so a
     * repeated id keeps the last one parsed; selections and projections are then applied through
     * that map before the open questions are copied out and sorted.
     */
    private void handleQuestionFeed(JsonObject feedJson) {
        ArrayList<UserSelection> userSelections = new ArrayList<UserSelection>();
        HashMap<Integer, Question> questionMap = new HashMap<Integer, Question>();
        HashMap<Integer, String> projectionMap = new HashMap<Integer, String>();
        HashMap<Integer, String> statlineMap = new HashMap<Integer, String>();
        boolean hasUserSelections = false;

        JsonElement userSelectionElement = feedJson.get("user_selections");
        // Selections are applied only when this field is a JSON object; any other JSON form is
        // ignored.
        if (userSelectionElement.isJsonObject()) {
            hasUserSelections = true;
        }
        JsonElement projectionJson = feedJson.get("projections");
        JsonElement statlineJson = feedJson.get("statlines");
        JsonElement feedElem = feedJson.get("questions");

        // The server may send a single question object instead of an array; a lone question gets
        // sort position 0.
        if (feedElem.isJsonObject()) {
            JsonObject questionObj = feedElem.getAsJsonObject();
            Question q = new Question(questionObj, false, 0, Question.ViewStyle.SELF);
            q.originalSort = 0;
            if (q.answerOptions.size() <= 4)
                questionMap.put(q.questionId, q);
        } else {
            JsonArray questionArray = feedElem.getAsJsonArray();
            int i = 0;
            for (JsonElement element : questionArray) {
                JsonObject questionObj = element.getAsJsonObject();
                Question q = new Question(questionObj, false, 0, Question.ViewStyle.SELF);
                q.originalSort = i;
                i += 1;
                // Questions with more than four options are dropped, but their position is still
                // counted, so sort values can have gaps. For example, if the second of three
                // questions has five options, the two kept questions sort as 0 and 2.
                if (q.answerOptions.size() <= 4)
                    questionMap.put(q.questionId, q);
            }
        }

        if (hasUserSelections) {
            JsonObject userSelectionJson = feedJson.getAsJsonObject("user_selections");
            Set<Map.Entry<String, JsonElement>> selectionSet = userSelectionJson.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> selection : selectionSet) {
                // Only the values of the selection object are parsed; its keys are not read.
                userSelections.add(new UserSelection(selection.getValue().getAsJsonObject()));
            }
            Question.applyUserSelections(userSelections, questionMap, Question.ViewStyle.SELF);
        }

        if (projectionJson.isJsonObject()) {
            Set<Map.Entry<String, JsonElement>> projectionSet = projectionJson.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> projection : projectionSet) {
                // Keys are parsed as integers, so a non-numeric key throws NumberFormatException;
                // values are read with "0" passed as the fallback.
                projectionMap.put(Integer.parseInt(projection.getKey()), Utils.getStringNullSafe(projection.getValue(), "0"));
            }
        }

        if (statlineJson.isJsonObject()) {
            Set<Map.Entry<String, JsonElement>> statlineSet = statlineJson.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> statline : statlineSet) {
                statlineMap.put(Integer.parseInt(statline.getKey()), Utils.getStringNullSafe(statline.getValue(), "0"));
            }
        }
        // Called even when both maps are empty.
        Question.applyProjections(projectionMap, statlineMap, questionMap);

        questionFeed.clear();
        for (Question q : questionMap.values()) {
            // Only questions whose status is OPEN reach the feed.
            if (q.questionStatus == Question.QuestionStatus.OPEN) {
                questionFeed.add(q);
            }
        }

        if (questionFeed.size() == 0) {
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            emptyStateView.setVisibility(View.INVISIBLE);
        }

        // HashMap iteration order is arbitrary, so this sorts ascending by originalSort to restore
        // server order.
        Collections.sort(questionFeed, new Comparator<Question>() {
            @Override
            public int compare(Question question1, Question question2)
            {

                // Returns -1, 0 or 1 by comparing the two originalSort values, giving an ascending
                // order.
                return  question1.originalSort < question2.originalSort ? -1 : (question1.originalSort == question2.originalSort ? 0 : 1);
            }
        });
        // Starts from the first question. quickBrowseFeed is emptied, and refilled only when the
        // feed is not empty.
        quickIdx = 0;
        quickBrowseFeed.clear();
        if (questionFeed.size() > 0) {
            quickBrowseFeed.add(questionFeed.get(quickIdx));
        }

        // Next is shown only when there is a second question to move to, and back is hidden
        // because the index is now 0.
        if (questionFeed.size() > 1) {
            quickBrowseInterface.setNextVisibility(View.VISIBLE);
        } else {
            quickBrowseInterface.setNextVisibility(View.INVISIBLE);
        }
        quickBrowseInterface.setBackVisibility(View.INVISIBLE);

        QuestionFeed adapter = (QuestionFeed) questionFeedView.getAdapter();
        // The list view now shows only the single question in quickBrowseFeed.
        adapter.questions = quickBrowseFeed;
        adapter.notifyDataSetChanged();
    }

    //Question Feed Interface

    @Override
    public void voteOnQuestion(final Question q) {
        // Votes are sent only while closedOn is still in the future; otherwise nothing happens and
        // no message is shown.
        if (q.closedOn.compareTo(new Date()) > 0) { //question is still open
            showLoadingIndicator();
            Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
            // The vote is reported to three analytics services before the request is sent,
            // whatever its outcome.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Quick Browse")
                    .setAction("Vote")
                    .setLabel("Voted")
                    .build());

            HashMap<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("Location", "Quick Browse");
            FlurryAgent.logEvent("Voted", flurryParams);
            Answers.getInstance().logCustom(new CustomEvent("Voted")
                    .putCustomAttribute("Screen", "QuickBrowse"));


            ApiClient apiClient = new ApiClient(true);
            // Sends the question's currently selected answer ids.
            apiClient.zalroVikService.postAnswer(q.questionId, q.selectedAnswerIds, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    hideLoadingIndictator();

                    if (jsonObject != null) {
                        JsonElement errorElement = jsonObject.get("error");
                        if (errorElement == null || errorElement.getAsInt() != 1) {
                            handleVoteResponse(jsonObject);
                        } else {
                            // On error 1 the session is checked separately, and logout happens
                            // only if that check also returns error 1; otherwise the vote is
                            // dropped with no message.
                            showLoadingIndicator();
                            ApiClient apiClient = new ApiClient(true);
                            apiClient.zalroVikService.getValidLoggedIn(loggedInUserId, new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    hideLoadingIndictator();
                                    if (jsonObject != null) {
                                        JsonElement errorElement = jsonObject.get("error");
                                        if (errorElement != null && errorElement.getAsInt() == 1) {
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                                                TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
                                                tabBarActivity.logout();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    hideLoadingIndictator();
                                }
                            });
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error sending vote", Toast.LENGTH_LONG).show();
                    }
                    hideLoadingIndictator();

                }
            });
        }
    }

    /**
     * Merges a vote response into the stored copy of the question and redraws the list.
     */
    private void handleVoteResponse(JsonObject voteResponse) {
        JsonObject questionJson = Utils.getJsonObjectNullSafe(voteResponse.get("question"));
        Question qResponse = new Question(questionJson, false, 0, Question.ViewStyle.SELF);

        // The stored question is found by Question equality against the response. Only vote counts
        // are copied into it, so local selections and other fields stay as they were. The feed may
        // have been refetched while the vote was in flight.
        int oldIndex = questionFeed.indexOf(qResponse);
        if (oldIndex < 0) {
            return;
        }
        Question qStored = questionFeed.get(oldIndex);

        // Options are matched by position and the loop runs over the stored count, so the response
        // needs at least as many options, in the same order.
        for (int i=0; i<qStored.answerOptions.size(); i++) {
            AnswerOption aResponse = qResponse.answerOptions.get(i);
            AnswerOption aStored = qStored.answerOptions.get(i);

            aStored.voteCount = aResponse.voteCount;
        }

        QuestionFeed adapter = (QuestionFeed) questionFeedView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void askQuestion(){

    }

    @Override
    public void openProfileFromQuestionAsker(int userId) {
        // Profile navigation is left to the host.
        quickBrowseInterface.openProfileFromQuickBrowse(userId);
    }

    @Override
    public void viewComments(Question q) {
        FlurryAgent.logEvent("Viewed Comments From Quick Browse");
        quickBrowseInterface.openCommentFromQuickBrowse(q);
    }

    /**
     * Steps back one question and rebuilds the single-item list. For example, with five questions
     * at index 2, it shows index 1 and keeps back visible; from index 1 it shows index 0 and hides
     * back. If the index has run past a shorter feed, the list is left empty and the empty state
     * and next button are updated.
     */
    public void backPressed() {
        if (quickIdx > 0) {
            quickIdx -= 1;

            quickBrowseFeed.clear();
            if (quickIdx < questionFeed.size()) {
                quickBrowseFeed.add(questionFeed.get(quickIdx));
            } else if (questionFeed.size() == 0) {
                emptyStateView.setVisibility(View.VISIBLE);
                quickBrowseInterface.setNextVisibility(View.INVISIBLE);
            } else {
                emptyStateView.setVisibility(View.INVISIBLE);
                quickBrowseInterface.setNextVisibility(View.VISIBLE);
            }

            QuestionFeed adapter = (QuestionFeed) questionFeedView.getAdapter();
            adapter.notifyDataSetChanged();
        }

        if (quickIdx == 0) {
            quickBrowseInterface.setBackVisibility(View.INVISIBLE);
        }
    }

    public void nextPressed() {
        // On the last question, a new fetch replaces the feed and handleQuestionFeed resets the
        // index to 0, instead of advancing. With an empty feed the bound is -1, so index 0 moves
        // to 1: the list stays empty, the empty state shows, next is hidden and back becomes
        // visible.
        if (quickIdx == questionFeed.size()-1) {
            getQuestionFeed();

        } else {
            quickIdx += 1;
            quickBrowseFeed.clear();
            if (quickIdx < questionFeed.size()) {
                quickBrowseFeed.add(questionFeed.get(quickIdx));
            } else if (questionFeed.size() == 0) {
                emptyStateView.setVisibility(View.VISIBLE);
                quickBrowseInterface.setNextVisibility(View.INVISIBLE);
            } else {
                emptyStateView.setVisibility(View.INVISIBLE);
                quickBrowseInterface.setNextVisibility(View.VISIBLE);
            }

            QuestionFeed adapter = (QuestionFeed) questionFeedView.getAdapter();
            adapter.notifyDataSetChanged();
        }
        // Set immediately from the current index; after a refetch, handleQuestionFeed hides back
        // again once the response arrives.
        if (quickIdx > 0) {
            quickBrowseInterface.setBackVisibility(View.VISIBLE);
        } else {
            quickBrowseInterface.setBackVisibility(View.INVISIBLE);
        }
    }

    /**
     * Implemented by the host, which owns the next and back controls and opens profiles and
     * comments for this screen.
     */
    public interface QuickBrowseInterface {
        public void setNextVisibility(int visibility);
        public void setBackVisibility(int visibility);
        public void openProfileFromQuickBrowse(int userId);
        public void openCommentFromQuickBrowse(Question q);
    }
}
