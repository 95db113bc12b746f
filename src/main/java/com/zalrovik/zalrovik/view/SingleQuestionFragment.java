/*
 * Shows one question in a single-row list and handles what the user does with it. The newInstance
 * factory seeds the question list and a listener that stacks child screens (comments, profiles)
 * over this one in the same container. The QuestionFeed adapter is built on that same list and
 * calls back into this fragment through the QuestionFeedInterface methods. Voting posts the
 * selected answers, copies the returned vote counts into the stored question and refreshes the
 * list. An error reply to a vote triggers a session check that can log the user out.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.AnswerOption;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SingleQuestionFragment extends BaseFragment implements QuestionFeed.QuestionFeedInterface {

    /**
     * Holds exactly the one question given to newInstance; the adapter is built on this same list,
     * so updating its objects and notifying the adapter is enough to redraw the row.
     */
    private ArrayList<Question> question = new ArrayList<>();
    private ListView questionFeedView;

    /**
     * Passed both to the adapter and to the Question parsed from a vote reply, so both render in
     * the same style.
     */
    private Question.ViewStyle questionViewStyle = Question.ViewStyle.SELF;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param q Question associated with this view
     * @return A new instance of fragment SingleQuestionFragment.
     */
    public static SingleQuestionFragment newInstance(Question q) {
        final SingleQuestionFragment f = new SingleQuestionFragment();
        // The question goes straight into the field rather than into the fragment arguments.
        f.question.add(q);

        // Each child fragment inherits this fragment's child manager and is added over
        // R.id.single_question_frame on the back stack, keyed by its toString, so Back returns to
        // this question.
        f.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = f.containerChildManager;
                FragmentTransaction transaction = f.containerChildManager.beginTransaction();
                transaction.add(R.id.single_question_frame, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };

        return f;
    }

    public SingleQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Falls back to -1 when no user id has been saved.
        this.loggedInUserId = settings.getInt("user_id", -1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_single_question, container, false);
        this.progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);
        this.questionFeedView = (ListView) rootView.findViewById(R.id.single_question_list);
        // The logged-in id fills both user-id parameters, and question asking is turned off
        // because this screen shows a single existing question.
        QuestionFeed adapter = new QuestionFeed(getActivity(), question, loggedInUserId, loggedInUserId, this);
        adapter.enableQuestionAsk = false;
        adapter.viewStyle = this.questionViewStyle;
        this.questionFeedView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void askQuestion() {
        //intentionally left blank
    }

    /**
     * Reads only vote counts from the server reply and writes them into the stored AnswerOption
     * objects instead of replacing the question, so the adapter's references stay valid.
     */
    private void handleVoteResponse(final JsonObject voteResponse)  {
        JsonObject questionJson = Utils.getJsonObjectNullSafe(voteResponse.get("question"));
        final Question qResponse = new Question(questionJson, false, 0, questionViewStyle);
        Question qStored = this.question.get(0);

        // Options are paired by position, so the reply must list at least as many options as the
        // stored question, in the same order; with three stored options, reply options 0, 1 and 2
        // are copied onto stored options 0, 1 and 2.
        for(int i = 0; i < qStored.answerOptions.size(); i ++) {
            AnswerOption aResponse = qResponse.answerOptions.get(i);
            AnswerOption aStored = qStored.answerOptions.get(i);
            aStored.voteCount = aResponse.voteCount;
        }
        QuestionFeed adapter = (QuestionFeed)this.questionFeedView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void voteOnQuestion(final Question q) {
        //if our close date is after the current time, we can vote on it
        if(q.closedOn.compareTo(new Date()) > 0) {
            showLoadingIndicator();

            // All three analytics events are sent before the request, so they record a vote
            // attempt even if the request later fails.
            Tracker t = ((zalroVikApplication) getActivity().getApplication())
                    .getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                            .setCategory("Single Question")
                            .setAction("Vote")
                            .setLabel("Voted")
                            .build()
            );

            //flurry
            Map<String, String> flurryParams = new HashMap<>();
            flurryParams.put("Location", "Single Question");
            FlurryAgent.logEvent("Voted",  flurryParams);

            //crashlytics
            String eventString = "Create-Single";
            // Any title other than the three listed keeps the default "Create-Single"; for example
            // "SEARCH" gives "Search-Single", while "PROFILE" still gives "Create-Single".
            switch (toolbarTitle){
                case "CREATE":
                    eventString = "Create-Single";
                    break;
                case "SEARCH":
                    eventString = "Search-Single";
                    break;
                case "NOTIFICATIONS":
                    eventString = "Notifications-Single";
                    break;
            }
            Answers.getInstance().logCustom(new CustomEvent("Voted")
                    .putCustomAttribute("Screen", eventString));

            ApiClient client = new ApiClient(true);
            // The request carries the question id and the user's selected answer ids; both
            // callbacks run after the network round trip, when the fragment may no longer be
            // attached.
            client.zalroVikService.postAnswer(q.questionId, q.selectedAnswerIds, new Callback<JsonObject>() {

                @Override
                public void success(JsonObject jsonObject, Response response) {
                    // The indicator is hidden first and shown again only if a session check
                    // follows.
                    hideLoadingIndictator();
                    if(jsonObject != null) {
                        //check if this is an error
                        JsonElement errorElement = jsonObject.get("error");
                        // An error value of 1 does not say why the vote failed, so the logged-in
                        // user is re-validated; only if that check also returns error 1 is the
                        // user logged out.
                        if( errorElement != null && errorElement.getAsInt() == 1) {
                            // fetch user to test if the session is good, otherwise log out
                            showLoadingIndicator();
                            ApiClient client = new ApiClient(true);
                            client.zalroVikService.getValidLoggedIn(loggedInUserId, new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    hideLoadingIndictator();
                                    if (jsonObject != null) {
                                        //check if this is an error
                                        JsonElement errorElement = jsonObject.get("error");
                                        if (errorElement != null && errorElement.getAsInt() == 1) {
                                            // Guards against the fragment having been detached
                                            // while the check was in flight; the cast assumes the
                                            // host activity is a TabBarActivity.
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                                                // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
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
                        } else if (errorElement == null || errorElement.getAsInt() == 0) {
                            //good response
                            handleVoteResponse(jsonObject);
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

    @Override
    public void viewComments(Question q) {
        FlurryAgent.logEvent("Viewed Comments From Single Question");
        CommentFragment commentFragment = CommentFragment.newInstance(q);
        commentFragment.setShowingChild(true);
        // The comment screen is labelled "CREATE" no matter which screen this fragment was opened
        // from.
        commentFragment.toolbarTitle = "CREATE";
        this.fragmentListener.onSwitchFragment(commentFragment);
    }

    @Override
    public void openProfileFromQuestionAsker(int uId) {
        ApiClient client = new ApiClient(true);
        // The asker's full user record is fetched first so that ProfileFragment can be built from
        // a complete User.
        client.zalroVikService.getUser(uId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                JsonObject userJson = Utils.getJsonObjectNullSafe(jsonObject.get("user"));
                // A reply without a user object leaves the user on this screen with no message.
                if(userJson != null) {
                    User u = new User(userJson);
                    ProfileFragment profileFragment = ProfileFragment.newInstance(u);
                    profileFragment.setShowingChild(true);
                    profileFragment.toolbarTitle = "PROFILE";
                    // Comparing with the saved id picks the SELF style for the user's own profile;
                    // when no id was saved, -1 matches no real user, so OTHER is chosen.
                    if(u.userId == loggedInUserId) {
                        profileFragment.questionViewStyle = Question.ViewStyle.SELF;
                    } else {
                        profileFragment.questionViewStyle = Question.ViewStyle.OTHER;
                    }
                    fragmentListener.onSwitchFragment(profileFragment);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Only shows the toast while attached, because the callback can arrive after the
                // user has left the screen.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting user", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
            }
        });
    }
}
