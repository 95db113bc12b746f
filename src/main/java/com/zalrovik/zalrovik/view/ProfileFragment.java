/*
 * Shows one user's profile in a single ListView whose adapter switches between a question feed for
 * the ASKED, ANSWERED and COMMENTED tabs and a UserAdapter for FOLLOWED, with the header row
 * holding counts, ranks and the follow, unfollow or logout button. Each fetcher shows the loading
 * indicator and sets isLoading, then its Retrofit callback hands the JSON to a handler that
 * updates the shared lists, mUser and the adapters and redraws. Question pages are appended with
 * offset kept equal to the feed size, and scrolling to the last row calls loadMore, which is gated
 * by canLoadMore and isLoading. The adapters hold the same list instances as this fragment, so
 * clearing or filling activityFeed and userList changes what they draw. newInstance must be used
 * to build the fragment, since it sets mUser and the fragmentListener that every pushed child goes
 * through.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.AnswerOption;
import com.zalrovik.zalrovik.model.LeaderboardRank;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.zalrovik.zalrovik.zalroVikApplication;
import com.squareup.picasso.Picasso;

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

/**
 * Implements both QuestionFeed callback interfaces, so taps in the question rows and in the
 * profile header (vote, comments, asker profile, action button, tab change, leaderboards) all come
 * back to this fragment.
 */
public class ProfileFragment extends BaseFragment implements QuestionFeed.QuestionFeedInterface, QuestionFeed.ProfileInterface {

    /**
     * Logged-in user's id, read from preferences in onCreateView with -1 when none is stored;
     * compared with mUser.userId to pick SELF or OTHER styles and logout versus follow.
     */
    private int accountUserId;
    /**
     * Set only by newInstance and then changed in place by handleUserInfo, handleFollowerResponse
     * and the follow callbacks; the adapters receive it as profileUser.
     */
    private User mUser;
    /**
     * Kept equal to the number of questions held, so each request starts right after them; reset
     * to 0 by a tab change or a refresh. Follow requests send neither offset nor limit.
     */
    private int offset = 0;
    private int limit = 10;
    /**
     * Set before each activity request so loadMore does not start a second one while a page is in
     * flight.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page brings nothing new or when follows are loaded on the FOLLOWED tab.
     */
    private boolean canLoadMore = true;
    /**
     * Handed by reference to the adapters, so clear() here empties what they draw too.
     */
    private ArrayList<Question> activityFeed = new ArrayList<Question>();
    private ArrayList<User> userList = new ArrayList<User>();
    /**
     * Shared by both adapters; getAdapter() on it tells which tab's list is on screen.
     */
    private ListView activityFeedView;
    private QuestionFeed mQuestionAdapter;
    private UserAdapter mUserAdapter;
    /**
     * Both stay null until handleUserInfo reads rankings, and the header shows "N/A" while they
     * are null.
     */
    private LeaderboardUser overallUser;
    private LeaderboardRank customLeaderboardRank;
    private SwipeRefreshLayout swipeLayout;
    private View emptyStateView;

    /**
     * Public so a creator can set it after newInstance and before the view exists; SELF is the
     * only style that lets votes through, and it is passed into each parsed Question.
     */
    public Question.ViewStyle questionViewStyle = Question.ViewStyle.SELF;

    /**
     * The header's four tabs: the first three list questions through mQuestionAdapter, FOLLOWED
     * lists users through mUserAdapter.
     */
    public enum ActivityType {
        ASKED,
        ANSWERED,
        COMMENTED,
        FOLLOWED
    }

    /**
     * Read by both adapters and by the async handlers, which drop an answer whose tab is no longer
     * the one selected.
     */
    private ActivityType selectedActivity = ActivityType.ASKED;

    /**
     * Builds a profile for u. Fragments opened from it are added to the tab's R.id.container_view
     * through this fragment's containerChildManager and back-stacked under their toString(). (Not
     * to R.id.profile_frame: the manager finds the first such frame in the tab, which on the
     * profile tab is its root profile's, hidden while another screen is on top.) Each child is
     * handed the same manager, so it can push further fragments the same way.
     */
    public static ProfileFragment newInstance(User u){

        final ProfileFragment fragment = new ProfileFragment();

        fragment.mUser = u;
        // The listener reads fragment.containerChildManager when a child is pushed, not when the
        // profile is built, so whatever manager is in place at switch time is the one used.
        fragment.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = fragment.containerChildManager;
                FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();

                transaction.add(R.id.container_view, baseFragment , baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());

                transaction.commit();
            }
        };

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // Inherited field, assigned here so the loading indicator calls below have a view to show.
        progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);

        SharedPreferences prefs = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        accountUserId = prefs.getInt("user_id", -1);

        activityFeedView = (ListView) rootView.findViewById(R.id.profile_activity_listview);

        // The adapter gets activityFeed itself, the profile's id and the account id; later pages
        // are added to this same list.
        mQuestionAdapter = new QuestionFeed(getActivity(), activityFeed, mUser.userId, accountUserId, this);
        mQuestionAdapter.enableProfileView = true;
        mQuestionAdapter.enableQuestionAsk = false;
        mQuestionAdapter.profileUser = mUser;
        mQuestionAdapter.viewStyle = questionViewStyle;
        // Copied so a tab picked by changeActivityType before the view existed is shown as
        // selected.
        mQuestionAdapter.selectedActivity = selectedActivity;
        activityFeedView.setAdapter(mQuestionAdapter);
        mQuestionAdapter.notifyDataSetChanged();
        mQuestionAdapter.setProfileInterface(this);

        // Built now but attached only when FOLLOWED is chosen; its constructor reads
        // getActivity(), which is set once onCreateView runs.
        mUserAdapter = new UserAdapter(this, userList);
        mUserAdapter.profileUser = mUser;
        mUserAdapter.setProfileInterface(this);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_profile);

        activityFeedView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With a threshold of 0, loadMore fires once the last row is on screen; with 11
                // rows that is when position 10 becomes visible. onScroll fires many times, and
                // loadMore's own guards stop repeat requests.
                int threshold = 0;
                // The count check matters: on an empty list getLastVisiblePosition() is -1 and -1
                // >= 0 - 1 - 0 would hold, so paging would start with nothing shown.
                if (activityFeedView.getCount() != 0 && activityFeedView.getLastVisiblePosition() >= activityFeedView.getCount() - 1 - threshold) {
                    loadMore();
                }

                // Pull-to-refresh is allowed only when the list sits at its very top, so a
                // downward swipe elsewhere scrolls the list instead of starting a refresh; with no
                // child views it stays disabled.
                boolean enableRefresh = false;
                if (activityFeedView != null && activityFeedView.getChildCount() > 0) {

                    // check if the first item of the list is visible
                    boolean firstItemVisible = activityFeedView.getFirstVisiblePosition() == 0;

                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = activityFeedView.getChildAt(0).getTop() == 0;

                    // enabling or disabling the refresh layout
                    if (firstItemVisible && topOfFirstItemVisible) {
                        enableRefresh = true;
                    } else {
                        enableRefresh = false;
                    }
                }
                swipeLayout.setEnabled(enableRefresh);
            }



        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both lists are emptied and offset drops to 0 before the fetch, so the first page
                // returned is appended to an empty list.
                activityFeed.clear();
                userList.clear();
                offset = activityFeed.size();

                switch (selectedActivity) {
                    case FOLLOWED:
                        getFollowerActivity();
                        break;
                    case COMMENTED:
                        getCommentActivity();
                        break;
                    case ANSWERED:
                        getAnswerActivity();
                        break;
                    case ASKED:
                        getAskActivity();
                        break;
                }

                // Pointing the attached adapter back at the emptied list and redrawing clears the
                // screen at once, before the async answer arrives.
                if (selectedActivity.equals(ActivityType.FOLLOWED)) {
                    mUserAdapter.userList = userList;
                    mUserAdapter.notifyDataSetChanged();
                } else {
                    mQuestionAdapter.questions = activityFeed;
                    mQuestionAdapter.notifyDataSetChanged();
                }
                // Paging is re-enabled for the new first page, and the swipe spinner is stopped
                // straight away; the loading indicator from the fetch shows progress instead.
                canLoadMore = true;
                swipeLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // offset is not reset here, so a resumed profile holding 20 questions asks for the page at
        // offset 20; any overlap is dropped by the duplicate check in handleQuestionResponse.
        switch (selectedActivity) {
            case FOLLOWED:
                getFollowerActivity();
                break;
            case COMMENTED:
                getCommentActivity();
                break;
            case ANSWERED:
                getAnswerActivity();
                break;
            default:
                getAskActivity();
                break;
        }

        // Refreshes the header's counts, follow state, category and ranks on every resume.
        getUserInfo();

        // Follows are always fetched, because handleFollowerResponse fills usersFollowed for the
        // FOLLOWED count in the header, whichever tab is shown. When FOLLOWED is selected, this
        // request is made twice; each answer rebuilds the list.
        getFollowerActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only when shown to the user: turns on the up arrow and sets the toolbar title through
        // the host TabBarActivity.
        if (isVisibleToUser) {
            TabBarActivity activity = (TabBarActivity) getActivity();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.setToolbarTitle("PROFILE");
        }
    }

    /**
     * Fetches the next page of questions the profile user asked, starting at the current offset.
     */
    public void getAskActivity() {
        showLoadingIndicator();
        isLoading = true;
        ApiClient apiClient = new ApiClient(true);
        // offset is read at call time, so after a refresh or tab change it is 0 and after a
        // handled page it is the feed size.
        apiClient.zalroVikService.getUserAskActivity(limit, offset, mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject listQuestionsResponse, Response response) {
                // The indicator is hidden before any check, so it also goes away on the error
                // path.
                hideLoadingIndictator();

                if (listQuestionsResponse != null) {
                    JsonElement error = listQuestionsResponse.get("error");

                    // Error 1 marks an invalid session and logs the user out. Any other value, or
                    // no error field, is handled as data while this tab is still shown.
                    if (error != null && error.getAsInt() == 1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                            TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
                            tabBarActivity.logout();
                        }
                    } else if (selectedActivity == ActivityType.ASKED) {
                        handleQuestionResponse(listQuestionsResponse);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting user activity", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
                isLoading = false;
            }
        });
    }

    /**
     * Same flow as getAskActivity for answered questions; the page is applied only while ANSWERED
     * is still selected.
     */
    public void getAnswerActivity() {
        showLoadingIndicator();
        isLoading = true;
        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUserAnswerActivity(limit, offset, mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject listQuestionsResponse, Response response) {
                hideLoadingIndictator();

                if (listQuestionsResponse != null) {
                    JsonElement error = listQuestionsResponse.get("error");

                    if (error != null && error.getAsInt() == 1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                            TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
                            tabBarActivity.logout();
                        }
                    } else if (selectedActivity == ActivityType.ANSWERED) {
                        handleQuestionResponse(listQuestionsResponse);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting user activity", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
                isLoading = false;
            }
        });
    }

    /**
     * Same flow as getAskActivity for commented questions; the page is applied only while
     * COMMENTED is still selected.
     */
    public void getCommentActivity() {
        showLoadingIndicator();
        isLoading = true;
        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUserCommentActivity(limit, offset, mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject listQuestionsResponse, Response response) {
                hideLoadingIndictator();

                if (listQuestionsResponse != null) {
                    JsonElement error = listQuestionsResponse.get("error");

                    if (error != null && error.getAsInt() == 1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                            TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
                            tabBarActivity.logout();
                        }
                    } else if (selectedActivity == ActivityType.COMMENTED) {
                        handleQuestionResponse(listQuestionsResponse);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting user activity", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
                isLoading = false;
            }
        });
    }

    /**
     * Fetches every account the profile user follows in one response; unlike the question fetchers
     * it takes no limit or offset.
     */
    public void getFollowerActivity() {
        showLoadingIndicator();
        isLoading = true;

        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUserFollows(mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject userFollowsResponse, Response response) {
                hideLoadingIndictator();

                if (userFollowsResponse != null) {
                    JsonElement error = userFollowsResponse.get("error");

                    if (error != null && error.getAsInt() == 1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
                            TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
                            tabBarActivity.logout();
                        }
                    } else {
                        handleFollowerResponse(userFollowsResponse);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting user activity", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
                isLoading = false;
            }
        });
    }

    /**
     * Loads header data without the loading indicator or isLoading, so it never blocks paging; on
     * failure the header keeps the values it had.
     */
    public void getUserInfo() {

        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUser(mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject userResponse, Response response) {
                if (userResponse != null) {
                    JsonElement error = userResponse.get("error");

                    // Here the response is used only when error is missing or 0; any other error
                    // value leaves mUser as it was.
                    if (error == null || error.getAsInt() == 0) {
                        handleUserInfo(userResponse);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // do nothing
            }
        });
    }

    /**
     * Turns one page of questions into Question objects, applies projection and statline values,
     * drops those already held, sorts the rest and appends them to the feed.
     */
    public void handleQuestionResponse(JsonObject listQuestionsResponse) {

        HashMap<Integer, String> projectionMap = new HashMap<Integer, String>();
        HashMap<Integer, String> statlineMap = new HashMap<Integer, String>();
        JsonArray questionArray = listQuestionsResponse.getAsJsonArray("questions");
        ArrayList<Question> questions = new ArrayList<Question>();
        ArrayList<Question> questionsToAdd = new ArrayList<Question>();

        for(JsonElement jsonElement : questionArray) {
            // Each element of the questions array is built for the profile user with the current
            // view style.
            questions.add(new Question(Utils.getJsonObjectNullSafe(jsonElement),true, mUser.userId, questionViewStyle));
        }

        JsonElement newProjections = listQuestionsResponse.get("projections");
        JsonElement statlineProjections = listQuestionsResponse.get("statlines");

        // Each key is parsed as an int question id, so a key that is not a numeric string makes
        // Integer.parseInt throw; values are read with "0" as the fallback passed to
        // Utils.getStringNullSafe.
        if (newProjections.isJsonObject()) {
            Set<Map.Entry<String, JsonElement>> mapSet = newProjections.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> e:mapSet) {
                projectionMap.put(Integer.parseInt(e.getKey().toString()), Utils.getStringNullSafe(e.getValue(), "0"));
            }
        }

        if (statlineProjections.isJsonObject()) {
            Set<Map.Entry<String, JsonElement>> mapSet = statlineProjections.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> e:mapSet) {
                statlineMap.put(Integer.parseInt(e.getKey().toString()), Utils.getStringNullSafe(e.getValue(), "0"));
            }
        }

        // Projections are applied to the whole page before the duplicate check, so questions
        // dropped below were processed too.
        Question.applyProjections(projectionMap, statlineMap, questions);

        for (Question q : questions) {
            // contains() relies on Question.equals, which is how questions already held after a
            // resume or an overlapping request are skipped.
            if (!activityFeed.contains(q)) {
                questionsToAdd.add(q);
            }
        }

        // A page that is empty or all duplicates stops paging: 10 returned questions already in
        // the feed leave questionsToAdd empty and canLoadMore false until a refresh or tab change
        // sets it again.
        if (questionsToAdd.size() == 0) {
            canLoadMore = false;
        }

        // Only the new questions are sorted, in ascending originalSort, so order holds within a
        // page while earlier pages keep their place.
        Collections.sort(questionsToAdd, new Comparator<Question>() {
            @Override
            public int compare(Question lhs, Question rhs) {
                return lhs.originalSort < rhs.originalSort ? -1 : (lhs.originalSort == rhs.originalSort ? 0 : 1);
            }

        });

        activityFeed.addAll(questionsToAdd);
        // Example: 10 held plus 7 new gives offset 17, the start of the next request.
        offset = activityFeed.size();
        mQuestionAdapter.questions = activityFeed;
        mQuestionAdapter.notifyDataSetChanged();
        // Cleared here after a page is handled (or when a request fails), which lets loadMore
        // fetch the next page.
        isLoading = false;
    }

    /**
     * Rebuilds userList from the follows response and sets the profile's followed count.
     */
    public void handleFollowerResponse(JsonObject listFollowsResponse) {

        // The users field is read as an object whose values are user objects; its keys are not
        // used.
        JsonObject userMapJson = Utils.getJsonObjectNullSafe(listFollowsResponse.get("users"));
        // Cleared as each answer arrives, so every response rebuilds the list rather than
        // appending to it, even when two follow requests overlap.
        userList.clear();

        if (userMapJson != null) {

            // update profile user's users followed count
            mUser.usersFollowed = userMapJson.entrySet().size();

            for(Map.Entry<String, JsonElement> entry : userMapJson.entrySet()) {
                JsonObject userJson = Utils.getJsonObjectNullSafe(entry.getValue());
                if(userJson != null) {
                    userList.add(new User(userJson));
                }
            }

            // When users is missing, the adapter keeps its reference, which is the same list
            // already cleared above.
            mUserAdapter.userList = userList;
        }

        mUserAdapter.notifyDataSetChanged();
        // Follows arrive in a single response with no limit or offset, so there is no next page.
        // onResume fetches them on the question tabs too, where paging is left to their pages.
        if (selectedActivity == ActivityType.FOLLOWED) {
            canLoadMore = false;
            isLoading = false;
        }
    }

    /**
     * Copies counts, follow state, category and rankings from the user response into mUser and the
     * adapters, then redraws whichever adapter is attached.
     */
    public void handleUserInfo(JsonObject userResponse) {
        JsonObject reputationJson = Utils.getJsonObjectNullSafe(userResponse.get("reputation"));

        if(reputationJson != null) {
            mUser.questionsAnswered = Utils.getIntNullSafe(reputationJson.get("qna_gradable_answers"));
            mUser.questionsAsked = Utils.getIntNullSafe(reputationJson.get("qna_gradable_questions"));
            mUser.comments = Utils.getIntNullSafe(reputationJson.get("qna_gradable_question_comments"));
        }

        // This flag picks the following or follow image on the action button and the branch
        // tapActionButton takes.
        mUser.followedByLoggedInUser = Utils.getBooleanNullSafe(userResponse.get("is_following"));

        JsonObject categoryJson = Utils.getJsonObjectNullSafe(userResponse.get("category"));

        if (categoryJson != null) {
            // categoryId is the id tapActionButton sends to subscribe or unsubscribe.
            mUser.categoryId = Utils.getIntNullSafe(categoryJson.get("id"));
        }

        JsonElement rankings = userResponse.get("rankings");
        // Only an array is read; any other shape leaves both rankings as they were.
        if (rankings instanceof JsonArray) {

            JsonArray rankingsArray = (JsonArray) rankings;

            for (JsonElement je: rankingsArray) {

                if (je instanceof JsonObject) {
                    JsonObject jo = (JsonObject) je;
                    // A missing name becomes "-", so such an entry counts as a custom ranking.
                    String leaderboardName = Utils.getStringNullSafe(jo.get("leaderboard_name"), "-");
                    if (leaderboardName.equals("Overall")) {
                        // got overall ranking
                        overallUser = new LeaderboardUser();
                        overallUser.user = mUser;
                        overallUser.rank = Utils.getIntNullSafe(jo.get("rank"));
                        overallUser.score = Utils.getIntNullSafe(jo.get("score"));

                        mQuestionAdapter.overallUser = overallUser;
                    } else {
                        // got custom ranking
                        customLeaderboardRank = new LeaderboardRank(jo);

                        mQuestionAdapter.customLeaderboardRank = customLeaderboardRank;
                    }
                }
            }
        }

        // The adapter attached to the list decides which one gets profileUser; the cast assumes
        // the view has been created.
        BaseAdapter adapter = (BaseAdapter) activityFeedView.getAdapter();
        if (adapter instanceof UserAdapter) {
            mUserAdapter.profileUser = mUser;
        } else if (adapter instanceof QuestionFeed) {
            mQuestionAdapter.profileUser = mUser;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the user's chosen answers for q, logs the vote to three analytics services and, on
     * success, copies the new vote counts into the stored question.
     */
    @Override
    public void voteOnQuestion(final Question q) {

        // voting is only allowed from the logged in user's own profile
        if (questionViewStyle.equals(Question.ViewStyle.SELF)) {

            // only allow voting for questions that haven't closed yet
            if (q.closedOn.compareTo(new Date()) > 0) {
                showLoadingIndicator();

                Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Browse")
                        .setAction("Vote")
                        .setLabel("Voted")
                        .build());

                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("Location", "Profile");
                FlurryAgent.logEvent("Voted", flurryParams);

                // Stays "" on FOLLOWED, where no question rows are shown.
                String eventString = "";
                switch (selectedActivity) {
                    case ANSWERED: eventString = "Profile-Answered";
                        break;
                    case COMMENTED: eventString = "Profile-Commented";
                        break;
                    case ASKED: eventString = "Profile-Asked";
                        break;
                }
                Answers.getInstance().logCustom(new CustomEvent("Voted")
                        .putCustomAttribute("Screen", eventString));

                ApiClient apiClient = new ApiClient(true);
                apiClient.zalroVikService.postAnswer(q.questionId, q.selectedAnswerIds, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject questionResponse, Response response) {
                        hideLoadingIndictator();

                        if (questionResponse != null) {
                            JsonElement error = questionResponse.get("error");

                            // Error 1 on the vote does not log out directly; a second request
                            // checks accountUserId's session, and only an error 1 there logs the
                            // user out.
                            if (error != null && error.getAsInt() == 1) {
                                showLoadingIndicator();
                                ApiClient apiClient = new ApiClient(true);
                                apiClient.zalroVikService.getValidLoggedIn(accountUserId, new Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject userResponse, Response response) {
                                        hideLoadingIndictator();

                                        if (userResponse != null) {
                                            JsonElement error = userResponse.get("error");

                                            if (error != null && error.getAsInt() == 1) {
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
                            } else {
                                // Any other error value, or none, is taken as a vote result.
                                handleVoteResponse(questionResponse);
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
    }

    private void handleVoteResponse(JsonObject voteResponse) {

        JsonObject questionJson = Utils.getJsonObjectNullSafe(voteResponse.get("question"));

        // The parsed question is used only to find the stored one and to read its vote counts; the
        // id 0 and false it is built with do not matter for that.
        Question qResponse = new Question(questionJson, false, 0, questionViewStyle);

        // The voted question is found by Question.equals. The list may have been reloaded or the
        // tab changed while the vote was in flight.
        int oldIndex = activityFeed.indexOf(qResponse);
        if (oldIndex < 0) {
            return;
        }
        Question qStored = activityFeed.get(oldIndex);

        // Counts are copied by position and the loop runs over the stored options, so the response
        // must list at least as many options in the same order; stored [A, B] with response counts
        // [5, 3] gives A 5 and B 3.
        for (int i = 0; i < qStored.answerOptions.size(); i++) {
            AnswerOption aResponse = qResponse.answerOptions.get(i);
            AnswerOption aStored = qStored.answerOptions.get(i);
            aStored.voteCount = aResponse.voteCount;
        }

        // Only the question adapter is redrawn, since votes come from question rows.
        mQuestionAdapter.notifyDataSetChanged();
    }

    @Override
    public void askQuestion() {
        // do nothing
    }

    /**
     * Pushes a comment screen for q through fragmentListener, which adds it over this profile in
     * the tab's container.
     */
    @Override
    public void viewComments(Question q) {
        FlurryAgent.logEvent("Viewed Comments From Profile");

        CommentFragment commentFragment = CommentFragment.newInstance(q);
        commentFragment.setShowingChild(true);
        commentFragment.toolbarTitle = "COMMENTS";
        fragmentListener.onSwitchFragment(commentFragment);
    }

    // question asker has been tapped
    @Override
    public void openProfileFromQuestionAsker(int userId) {

        // Loads the tapped asker before pushing their profile, so the new fragment starts with a
        // full User.
        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUser(userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject responseJson, Response response) {
                // The user object is read from the user field; when it is absent nothing is pushed
                // and no message is shown.
                JsonObject userJson = Utils.getJsonObjectNullSafe(responseJson.get("user"));

                if (userJson != null) {
                    User u = new User(userJson);

                    ProfileFragment profileFragment = ProfileFragment.newInstance(u);
                    profileFragment.setShowingChild(true);
                    profileFragment.toolbarTitle = "PROFILE";

                    // SELF only when the tapped user is the logged-in account, which turns voting
                    // on in that profile.
                    profileFragment.questionViewStyle = ((u.userId == accountUserId) ? Question.ViewStyle.SELF:Question.ViewStyle.OTHER);

                    fragmentListener.onSwitchFragment(profileFragment);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting user", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Called from onScroll whenever the last row is visible; the guard lets at most one request
     * run and none after paging has stopped.
     */
    private void loadMore() {
        if (canLoadMore && !isLoading) {
            switch (selectedActivity) {
                case ASKED: getAskActivity();
                    break;
                case ANSWERED: getAnswerActivity();
                    break;
                case COMMENTED: getCommentActivity();
                    break;
                // After the first follows response on this tab canLoadMore is false, so this
                // branch does not repeat.
                case FOLLOWED: getFollowerActivity();
                    break;
            }
        }
    }

    /**
     * The header button has three meanings: logout on the user's own profile, unfollow when
     * already following, follow otherwise.
     */
    @Override
    public void tapActionButton() {

        ApiClient apiClient = new ApiClient(true);

        if (mUser.userId == accountUserId) {

            Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Profile")
                    .setAction("Button Press")
                    .setLabel("Logout")
                    .build());

            FlurryAgent.logEvent("Logout from Profile");

            TabBarActivity activity = (TabBarActivity) getActivity();
            activity.logout();
        } else if (mUser.followedByLoggedInUser) {
            // Unfollow and follow send mUser.categoryId, the id handleUserInfo reads from the
            // category field.
            apiClient.zalroVikService.getUnsubscribe(mUser.categoryId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject deleteFollowResponse, Response response) {
                    // The flag changes only after the server succeeds; redrawing the attached
                    // adapter swaps the button image.
                    mUser.followedByLoggedInUser = false;
                    BaseAdapter adapter = (BaseAdapter) activityFeedView.getAdapter();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error unsubscribing from user", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The analytics events are sent as soon as the button is tapped, before the request
            // answers.
            Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Profile")
                    .setAction("Button Press")
                    .setLabel("Unfollow")
                    .build());

            FlurryAgent.logEvent("Unfollow");
        } else {
            apiClient.zalroVikService.getSubscribe(mUser.categoryId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject userFollow, Response response) {
                    mUser.followedByLoggedInUser = true;
                    BaseAdapter adapter = (BaseAdapter) activityFeedView.getAdapter();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error subscribing to user", Toast.LENGTH_LONG).show();
                    }

                }
            });

            Tracker t = ((zalroVikApplication)getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Profile")
                    .setAction("Button Press")
                    .setLabel("Follow")
                    .build());

            FlurryAgent.logEvent("Follow");

        }
    }

    @Override
    public void changeActivityType(ActivityType activityToView) {
        // A pushed profile picks its list before its view exists; onCreateView and onResume use it.
        if (mQuestionAdapter == null) {
            selectedActivity = activityToView;
            return;
        }

        // The feed is cleared and offset reset before the adapter swap; userList is left alone
        // because handleFollowerResponse clears it on arrival.
        offset = 0;
        activityFeed.clear();
        // The adapter changes only when moving to or from FOLLOWED; between question tabs the same
        // adapter stays attached. Users get a 1dp gray divider, questions a 10dp white one.
        if (activityToView.equals(ActivityType.FOLLOWED)) {
            activityFeedView.setAdapter(mUserAdapter);

            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.grayCC));
            activityFeedView.setDivider(colorDrawable);
            activityFeedView.setDividerHeight((int) Utils.pxFromDp(getActivity(), 1));
        } else if (selectedActivity.equals(ActivityType.FOLLOWED)) {
            activityFeedView.setAdapter(mQuestionAdapter);

            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
            activityFeedView.setDivider(colorDrawable);
            activityFeedView.setDividerHeight((int) Utils.pxFromDp(getActivity(), 10));
        }

        // Paging is re-enabled for the new tab's first page.
        canLoadMore = true;
        selectedActivity = activityToView;
        mQuestionAdapter.selectedActivity = selectedActivity;
        mQuestionAdapter.notifyDataSetChanged();
        mUserAdapter.notifyDataSetChanged();

        // default covers ANSWERED; the request starts at offset 0 set above.
        switch (selectedActivity) {
            case COMMENTED: getCommentActivity();
                break;
            case FOLLOWED: getFollowerActivity();
                break;
            case ASKED: getAskActivity();
                break;
            default: getAnswerActivity();
                break;
        }
    }

    @Override
    public void openOverallLeaderboard() {
        // Reached through the header's overall rank click listener, which is set only once
        // overallUser exists.
        LeaderboardFragment leaderboardFragment = LeaderboardFragment.newInstance(mUser.userId, TabBarActivity.overallLeaderboardCategoryId, overallUser);
        leaderboardFragment.setShowingChild(true);
        leaderboardFragment.toolbarTitle = "OVERALL";
        fragmentListener.onSwitchFragment(leaderboardFragment);
    }

    @Override
    public void openCategoryLeaderboard() {
        // Needs customLeaderboardRank; the header attaches this click listener only when it is set
        // and its name is not empty.
        LeaderboardUser customUser = new LeaderboardUser();
        customUser.rank = customLeaderboardRank.rank;
        customUser.score = customLeaderboardRank.score;
        customUser.user = mUser;

        LeaderboardFragment leaderboardFragment = LeaderboardFragment.newInstance(mUser.userId, customLeaderboardRank.categoryId, customUser);
        leaderboardFragment.setShowingChild(true);
        leaderboardFragment.toolbarTitle = customLeaderboardRank.leaderboardName;
        fragmentListener.onSwitchFragment(leaderboardFragment);
    }

    @Override
    public void openRankingsLeaderboard() {
        // Pushes the rankings screen for mUser with the same listener as the other child screens.
        LeaderboardRankingsFragment leaderboardRankingsFragment = LeaderboardRankingsFragment.newInstance(mUser);
        leaderboardRankingsFragment.setShowingChild(true);
        leaderboardRankingsFragment.toolbarTitle = "YOUR RANKINGS";
        fragmentListener.onSwitchFragment(leaderboardRankingsFragment);
    }

    /**
     * Draws the FOLLOWED tab: row 0 is the profile header, rows 1 to n are followed users.
     */
    private class UserAdapter extends BaseAdapter {

        private Context mContext;
        private ProfileFragment mFragment;
        public ArrayList<User> userList = new ArrayList<User>();
        private QuestionFeed.ProfileInterface profileInterface;
        public User profileUser;

        public UserAdapter(ProfileFragment f, ArrayList<User> users){
            mContext = f.getActivity();
            userList = users;
            mFragment = f;
        }

        public void setProfileInterface(QuestionFeed.ProfileInterface pi) {
            profileInterface = pi;
        }


        @Override
        public int getCount() {
            // The +1 is the header, so it is drawn even when the user follows nobody.
            return userList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up by item or id, so these return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the ListView from recycling the header into a user row or the
            // other way round.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            if (convertView == null) {
                if (type == 1) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.user_view, null);
                } else {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.profile_profile_view, null);
                }
            }

            if (type == 1) {
                GothamTextView userName = (GothamTextView) convertView.findViewById(R.id.user_name);
                GothamTextView userRep = (GothamTextView) convertView.findViewById(R.id.user_reputation);
                RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.user_image);

                // Row positions are shifted by the header: position 1 shows userList[0].
                final User u = userList.get(position - 1);

                userName.setText(u.name);
                String reputation = "Reputation: " + String.valueOf(u.reputation);
                userRep.setText(reputation);

                Picasso.with(mContext)
                        .load(u.photoUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(imageView);

                // Tapping a user pushes their profile, with SELF style only for the logged-in
                // account.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProfileFragment profileFragment = ProfileFragment.newInstance(u);
                        profileFragment.setShowingChild(true);
                        profileFragment.toolbarTitle = "PROFILE";

                        if (u.userId == accountUserId) {
                            profileFragment.questionViewStyle = Question.ViewStyle.SELF;
                        } else {
                            profileFragment.questionViewStyle = Question.ViewStyle.OTHER;
                        }

                        fragmentListener.onSwitchFragment(profileFragment);
                    }
                });
            } else {
                RoundedImageView profileImage = (RoundedImageView) convertView.findViewById(R.id.profile_image);

                Picasso.with(mContext)
                        .load(profileUser.photoUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(profileImage);

                GothamTextView firstText = (GothamTextView) convertView.findViewById(R.id.profile_first_name);
                firstText.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());

                GothamTextView lastText = (GothamTextView) convertView.findViewById(R.id.profile_last_name);

                // The name is split on single spaces: the first part goes in the first name, the
                // last part in the last name and middle parts are not shown; "A B C" gives "A" and
                // "C", and a one-word name leaves the last name blank.
                String[] nameSplit = profileUser.name.split(" ");

                if (nameSplit.length > 0) {
                    firstText.setText(nameSplit[0]);
                }

                if (nameSplit.length > 1) {
                    lastText.setText(nameSplit[nameSplit.length - 1]);
                } else {
                    lastText.setText("");
                }

                ImageView actionButton = (ImageView) convertView.findViewById(R.id.action_button);
                SharedPreferences prefs = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                // The account id is read again from preferences, with the same -1 default as
                // onCreateView.
                Integer userId = prefs.getInt("user_id", -1);
                if (profileUser.userId == userId) {
                    actionButton.setImageResource(R.drawable.account_logout);
                } else {
                    if (profileUser.followedByLoggedInUser) {
                        actionButton.setImageResource(R.drawable.account_following);
                    } else {
                        actionButton.setImageResource(R.drawable.account_follow);
                    }
                }

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        profileInterface.tapActionButton();
                    }
                });

                // Each activity cell shows its count from mUser and switches to its tab when
                // tapped.
                styleActivityView(convertView.findViewById(R.id.profile_asked_view), "ASKED", String.valueOf(profileUser.questionsAsked), ActivityType.ASKED);
                styleActivityView(convertView.findViewById(R.id.profile_answered_view), "ANSWERED", String.valueOf(profileUser.questionsAnswered), ActivityType.ANSWERED);
                styleActivityView(convertView.findViewById(R.id.profile_commented_view), "COMMENTED", String.valueOf(profileUser.comments), ActivityType.COMMENTED);
                styleActivityView(convertView.findViewById(R.id.profile_follower_view), "FOLLOWED", String.valueOf(profileUser.usersFollowed), ActivityType.FOLLOWED);
                styleReputationView(convertView.findViewById(R.id.profile_reputation), String.valueOf(profileUser.reputation));

                GothamTextView overallHeaderLabel = (GothamTextView) convertView.findViewById(R.id.overall_label);
                GothamTextView overallRankLabel = (GothamTextView) convertView.findViewById(R.id.overall_rank);

                overallHeaderLabel.setText((profileUser.userId == userId) ? "YOUR RANK" : "THEIR RANK");
                overallRankLabel.setTypeface(Gotham.getInstance(getActivity()).getBoldTypeFace());

                // The click listener is attached only when a rank exists; otherwise "N/A" is
                // shown.
                if (overallUser != null) {
                    overallRankLabel.setText("#" + String.valueOf(overallUser.rank));

                    View overallView = convertView.findViewById(R.id.overall_leaderboard_view);
                    overallView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openOverallLeaderboard();
                        }
                    });
                } else {
                    overallRankLabel.setText("N/A");
                }

                GothamTextView customHeaderLabel = (GothamTextView) convertView.findViewById(R.id.category_label);
                GothamTextView customRankLabel = (GothamTextView) convertView.findViewById(R.id.category_rank);
                GothamTextView customNameLabel = (GothamTextView) convertView.findViewById(R.id.category_name);

                customHeaderLabel.setText((profileUser.userId == userId) ? "YOUR BEST TOPIC" : "THEIR BEST TOPIC");
                customRankLabel.setTypeface(Gotham.getInstance(getActivity()).getBoldTypeFace());

                // Shown only when a custom rank exists and its name is not empty; otherwise the
                // rank reads "N/A" and the name is blank.
                if (customLeaderboardRank != null && !customLeaderboardRank.leaderboardName.equals("")) {
                    customRankLabel.setText("#" + String.valueOf(customLeaderboardRank.rank));
                    customNameLabel.setText(customLeaderboardRank.leaderboardName);

                    View customView = convertView.findViewById(R.id.category_leaderboard_view);
                    customView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openCategoryLeaderboard();
                        }
                    });
                } else {
                    customRankLabel.setText("N/A");
                    customNameLabel.setText("");
                }

                GothamTextView allRankingsView = (GothamTextView) convertView.findViewById(R.id.view_all_rankings);
                allRankingsView.setTypeface(Gotham.getInstance(getActivity()).getMediumTypeFace());
                allRankingsView.setText((profileUser.userId == userId) ? "VIEW YOUR RANKINGS" : "VIEW THEIR RANKINGS");

                GothamTextView ownerView = (GothamTextView) convertView.findViewById(R.id.profile_owned_label);
                ownerView.setText(profileUser.userId == userId ? "YOUR ACTIVITY" : "THEIR ACTIVITY");
            }

            return convertView;
        }

        /**
         * Styles one header tab: the selected one is light blue, the rest gray and black. The
         * selected flag is captured when the row is drawn, so tapping the tab already shown does
         * nothing.
         */
        public void styleActivityView(View view, String labelText, String countText, final ActivityType activityType) {

            final boolean selected = selectedActivity.equals(activityType);

            GothamTextView labelView = (GothamTextView) view.findViewById(R.id.activity_label);
            labelView.setText(labelText);
            labelView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            labelView.setTextColor(mContext.getResources().getColor((selected) ? R.color.light_blue : R.color.gray99));

            GothamTextView countView = (GothamTextView) view.findViewById(R.id.activity_count);
            countView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
            countView.setTextSize(14);
            countView.setText(countText);
            countView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            countView.setTextColor(mContext.getResources().getColor((!selected) ? R.color.black : R.color.light_blue));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!selected) {
                        // changeActivityType sets the tab, swaps adapters and fetches; the
                        // assignment after it stores the same value again.
                        profileInterface.changeActivityType(activityType);
                        selectedActivity = activityType;
                    }
                }
            });
        }

        /**
         * Styles the reputation cell like a tab cell but with a 28 text size and no click
         * listener.
         */
        public void styleReputationView(View view, String countText) {
            GothamTextView labelView = (GothamTextView) view.findViewById(R.id.activity_label);
            labelView.setText("REPUTATION");
            labelView.setBackgroundColor(mContext.getResources().getColor(R.color.white));

            GothamTextView countView = (GothamTextView) view.findViewById(R.id.activity_count);
            countView.setTypeface(Gotham.getInstance(mContext).getBoldTypeFace());
            countView.setTextSize(28);
            countView.setText(countText);
            countView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            countView.setTextColor(mContext.getResources().getColor(R.color.black));
        }

    }
}
