/*
 * Shows a paged list of questions in one of four sort orders and lets the user vote, open
 * comments, open the asker's profile or create a question. Each request asks for the page starting
 * at offset, which always equals the number of questions held in questionFeed. Scrolling to the
 * last row pages on through loadMore. A pull-down refresh or a new menu filter clears the list and
 * starts again at offset zero. Answers are parsed by handleQuestionFeed and appended to
 * questionFeed, the same list object the adapter reads, so the adapter only has to be notified.
 * Votes post the chosen answers and copy the returned vote counts back into the stored question.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.zalrovik.zalrovik.model.User;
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

/**
 * BrowseFragment: Fragment to see newest, unanswered, commented, or most voted on questions.
 */
public class BrowseFragment extends BaseFragment implements QuestionFeed.QuestionFeedInterface {

	/**
	 * Passed to the adapter and to every Question built here, so parsed questions and rows share
	 * one style.
	 */
	public Question.ViewStyle questionViewStyle = Question.ViewStyle.SELF;
	public ListView questionFeedView;
	private View emptyStateView;
	private SwipeRefreshLayout swipeLayout;

	// Paginating Data
	private ArrayList<Question> questionFeed = new ArrayList<>();
	/**
	 * Start of the next page: reset to zero by a refresh or a filter change, and set to the feed
	 * size after each page is merged.
	 */
	private int offset = 0;
	/**
	 * Page size sent with every feed request.
	 */
	private int limit = 10;
	/**
	 * Set when a request starts and cleared when its answer arrives, whatever it holds. loadMore
	 * will not start a second page while it is true.
	 */
	private boolean isLoading = false;
	/**
	 * Cleared when a page adds no new question, which stops endless scrolling; only a pull-down
	 * refresh sets it back to true.
	 */
	private boolean canLoadMore = true;
	/**
	 * Chooses the service endpoint in getQuestionFeed and the event label in voteOnQuestion.
	 */
	private QuestionFeedFilter filter = QuestionFeedFilter.NEWEST;

	// Factory method
	public static BrowseFragment newInstance() {
        return new BrowseFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Yields -1 when no user id has been stored.
		loggedInUserId = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("user_id", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_browse, container, false);

		progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);
		questionFeedView = (ListView) rootView.findViewById(R.id.list_questions);
		emptyStateView = rootView.findViewById(R.id.empty_browse_layout);
		// The adapter is given questionFeed itself, so later appends and clears show up once
		// notifyDataSetChanged is called.
		QuestionFeed adapter = new QuestionFeed(getActivity(), questionFeed, loggedInUserId, loggedInUserId, this);
		adapter.viewStyle = this.questionViewStyle;
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_questions);
		questionFeedView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Set Scroll Handlers
		questionFeedView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean enableRefresh;
				int loadOffset = 0;

				// Set Endless Scroll
				if(questionFeedView.getCount() != 0){
					// With loadOffset at zero, a page loads once the last row shows: with 10 rows,
					// last visible position 9 reaches 10 - 1 - 0 and calls loadMore, whose guards
					// drop repeated calls from further scroll events.
					if(questionFeedView.getLastVisiblePosition() >= questionFeedView.getCount() - 1 - loadOffset){
						loadMore();
					}
				}

				// Set Swipe to Refresh
				if( questionFeedView == null || questionFeedView.getChildCount() <= 0){
					enableRefresh = false;
				} else {
					boolean firstItemVisible = false;
					boolean topOfFirstItemVisible = false;

					if(questionFeedView.getFirstVisiblePosition() == 0)
						firstItemVisible = true;
					if(questionFeedView.getChildAt(0).getTop() == 0)
						topOfFirstItemVisible = true;
					// Refresh is allowed only when row 0 is first and its top sits at the list's
					// top edge, so a pull-down gesture mid-list scrolls instead of refreshing.
					enableRefresh = firstItemVisible && topOfFirstItemVisible;
				}
				swipeLayout.setEnabled(enableRefresh);
			}
		});

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				questionFeed.clear();
				// The size after clear() is 0, so the new request starts at the first page; an
				// older answer still in flight then fails the offset check in getQuestionFeed's
				// callback and is dropped.
				offset = questionFeed.size();
				getQuestionFeed();
				QuestionFeed feedAdapter = ((QuestionFeed)questionFeedView.getAdapter());
				feedAdapter.questions = questionFeed;
				feedAdapter.notifyDataSetChanged();
				// Paging resumes even after an earlier empty page had stopped it.
				canLoadMore = true;
				swipeLayout.setRefreshing(false);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests the page at the current offset, so the first resume loads page one and a later
		// resume asks for the page after those already shown.
		getQuestionFeed();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_browse, menu);

		TabBarActivity activity = (TabBarActivity)getActivity();
		// Casts the host to TabBarActivity, so this fragment must sit in that activity.
		activity.invalidateFragmentMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		QuestionFeedFilter oldFilter = this.filter;

		switch(item.getItemId()){
			case R.id.filter_newest:
				this.filter = QuestionFeedFilter.NEWEST;
				break;
			case R.id.filter_unanswered:
				this.filter = QuestionFeedFilter.UNANSWERED;
				break;
			case R.id.filter_most_votes:
				this.filter = QuestionFeedFilter.MOST_VOTES;
				break;
			case R.id.filter_most_comments:
				this.filter = QuestionFeedFilter.MOST_COMMENTS;
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		// Choosing the filter already in use returns true without reloading.
		if(this.filter != oldFilter){
			questionFeed.clear();
			offset = questionFeed.size();
			getQuestionFeed();
			QuestionFeed feedAdapter = ((QuestionFeed)questionFeedView.getAdapter());
			feedAdapter.questions = questionFeed;
			feedAdapter.notifyDataSetChanged();
		}

		return true;
	}

	private void getQuestionFeed(){
		showLoadingIndicator();
		isLoading = true;
		// A page asked for before a refresh or a filter change no longer fits the feed.
		final int requestOffset = offset;
		// Compared in success against the live fields: a page asked for at offset 10 under NEWEST
		// is ignored if a switch to MOST_VOTES has reset offset to 0.
		final QuestionFeedFilter requestFilter = filter;

		// Service callback
		Callback<JsonObject> feedCallback = new Callback<JsonObject>() {

			@Override
			public void success(JsonObject jsonObject, Response response) {
				// Runs before the stale check, so even a dropped answer hides the indicator; a
				// dropped answer also leaves isLoading set, and the newer request's answer clears
				// it.
				hideLoadingIndictator();
				if (requestOffset != offset || requestFilter != filter)
					return;
				isLoading = false;
				if (jsonObject != null) {
					JsonElement errorElement = jsonObject.get("error");
					// An error value of 1 means the session is invalid: the user is told and
					// logged out, and no questions are read.
					if(errorElement != null && errorElement.getAsInt() == 1){
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
							TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
							tabBarActivity.logout();
						}
					} else {
						handleQuestionFeed(jsonObject);
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if(getActivity() != null)
					Toast.makeText(getActivity(), "Error getting newest questions", Toast.LENGTH_LONG).show();
				hideLoadingIndictator();
				isLoading = false;
			}
		};

		// Make service call
		ApiClient apiClient = new ApiClient(true);

		// Each filter maps to its own endpoint, all sharing limit, offset and one callback; NEWEST
		// is also the fallback.
		switch(this.filter){
			case UNANSWERED:
				apiClient.zalroVikService.getUnansweredQuestions(limit, offset, feedCallback);
				break;
			case MOST_VOTES:
				apiClient.zalroVikService.getMostVotedQuestions(limit, offset, feedCallback);
				break;
			case MOST_COMMENTS:
				apiClient.zalroVikService.getCommentedQuestions(limit, offset, feedCallback);
				break;
			case NEWEST:
			default:
				apiClient.zalroVikService.getNewestQuestions(limit, offset, feedCallback);
				break;
		}
	}

	private void handleQuestionFeed(JsonObject feedJson){
		ArrayList<UserSelection> userSelections = new ArrayList<>();
		Map<Integer, Question> questionMap = new HashMap<>();
		Map<Integer, String> projectionMap = new HashMap<>();
		Map<Integer, String> statlineMap = new HashMap<>();
		boolean hasUserSelections = false;

		JsonElement userSelectionElement = feedJson.get("user_selections");
		if(userSelectionElement != null && userSelectionElement.isJsonObject()){
			hasUserSelections = true;
		}

		// Get Needed Elements
		JsonElement projectionJson = feedJson.get("projections");
		JsonElement statlineJson = feedJson.get("statlines");

		// Get questions
		JsonElement feedElem = feedJson.get("questions");
		// The "questions" value may be a single object or an array, and both are handled.
		if(feedElem.isJsonObject()){
			JsonObject questionObj = feedElem.getAsJsonObject();
			Question q = new Question(questionObj, false, 0, questionViewStyle);
			q.originalSort = 0;
			// Keep only questions with at most four answers
			if(q.answerOptions.size() <= 4)
				questionMap.put(q.questionId, q);
		} else {
			JsonArray questionArray = feedElem.getAsJsonArray();
			int i = 0;
			for(JsonElement element : questionArray){
				JsonObject questionObj = element.getAsJsonObject();
				Question q = new Question(questionObj, false, 0, questionViewStyle);
				// originalSort records the position in the response, since questionMap loses that
				// order.
				q.originalSort = i;
				i++;
				// Keep only questions with at most four answers
				if(q.answerOptions.size() <= 4)
					questionMap.put(q.questionId, q);
			}
		}

		// Get user selections
		if(hasUserSelections){
			// Read only when "user_selections" is a JSON object; each entry value becomes one
			// UserSelection applied to the matching questions in questionMap.
			JsonObject userSelectionJson = feedJson.getAsJsonObject("user_selections");
			Set<Map.Entry<String, JsonElement>> selectionSet = userSelectionJson.getAsJsonObject().entrySet();
			for(Map.Entry<String, JsonElement> selection : selectionSet) {
				userSelections.add(new UserSelection(selection.getValue().getAsJsonObject()));
			}
			Question.applyUserSelections(userSelections, questionMap, questionViewStyle);
		}

		// Get numeric data
		if(projectionJson.isJsonObject()){
			for(Map.Entry<String, JsonElement> projection : projectionJson.getAsJsonObject().entrySet()){
				// Keys are parsed as integers, so a non-numeric key throws NumberFormatException;
				// each value is read with "0" passed as the fallback.
				projectionMap.put(Integer.parseInt(projection.getKey()), Utils.getStringNullSafe(projection.getValue(), "0"));
			}
		}

		if(statlineJson.isJsonObject()){
			for(Map.Entry<String, JsonElement> statline : statlineJson.getAsJsonObject().entrySet()){
				statlineMap.put(Integer.parseInt(statline.getKey()), Utils.getStringNullSafe(statline.getValue(), "0"));
			}
		}

		// Apply data sets to questions
		Question.applyProjections(projectionMap, statlineMap, questionMap);

		// Sets loadMore to false if nothing came back
		ArrayList<Question> questionsToAdd = new ArrayList<>();
		// contains uses Question's equality to skip questions already in the feed, which guards
		// against overlapping pages.
		for(Question q : questionMap.values()){
			if(!questionFeed.contains(q))
				questionsToAdd.add(q);
		}

		// A page also counts as empty when every question in it was filtered out or already shown,
		// which likewise stops paging.
		if(questionsToAdd.size() == 0)
			canLoadMore = false;

		// Restores server order: ids returned as 7, 3, 9 get originalSort 0, 1, 2, and sorting
		// puts them back as 7, 3, 9 whatever order the HashMap gave.
		Collections.sort(questionsToAdd, new Comparator<Question>() {
			@Override
			public int compare(Question question, Question question2) {
				return ((question.originalSort < question2.originalSort) ? -1 : ((question.originalSort == question2.originalSort) ? 0 : 1));
			}
		});
		questionFeed.addAll(questionsToAdd);
		// Follows what was kept, not what was returned: of 10 returned, if one has five answers, 9
		// are kept and the next request starts at 9.
		offset = questionFeed.size();

		// Update list view
		if(questionFeed.size() == 0){
			// INVISIBLE rather than GONE keeps the empty view's space in the layout.
			emptyStateView.setVisibility(View.VISIBLE);
		} else{
			emptyStateView.setVisibility(View.INVISIBLE);
		}

		QuestionFeed adapter = ((QuestionFeed)questionFeedView.getAdapter());
		adapter.questions = questionFeed;
		adapter.notifyDataSetChanged();
		isLoading = false;
	}

	@Override
	public void voteOnQuestion(Question q) {
		// Voting works only while closedOn lies in the future; a closed question does nothing and
		// shows no indicator.
		if(q.closedOn.compareTo(new Date()) > 0) {
			showLoadingIndicator();

			// Google Analytics Event
			Tracker t = ((zalroVikApplication) getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Browse")
					.setAction("Vote")
					.setLabel("Voted")
					.build());

			// Flurry Event
			HashMap<String, String> flurryParams = new HashMap<>();
			flurryParams.put("Location", "Browse");
			FlurryAgent.logEvent("Voted", flurryParams);

			// Fabric Event
			String eventString;
			// The Answers event names the active filter so votes can be counted per sort order.
			switch(this.filter){
				case UNANSWERED:
					eventString = "Browse-Unanswered";
					break;
				case MOST_VOTES:
					eventString = "Browse-MostVotes";
					break;
				case MOST_COMMENTS:
					eventString = "Browse-MostComments";
					break;
				default:
					eventString = "Browse-Newest";
					break;
			}
			Answers.getInstance().logCustom(new CustomEvent("Voted").putCustomAttribute("Screen", eventString));


			// Callback
			Callback<JsonObject> voteCallback = new Callback<JsonObject>() {

				@Override
				public void success(JsonObject jsonObject, Response response) {
					hideLoadingIndictator();
					if (jsonObject != null) {
						JsonElement errorElement = jsonObject.get("error");
						if(errorElement != null && errorElement.getAsInt() == 1){
							showLoadingIndicator();
							ApiClient apiClient = new ApiClient(true);
							// An error on the vote does not log out at once: the session is
							// checked again, and only a second error value of 1 logs the user out.
							apiClient.zalroVikService.getValidLoggedIn(loggedInUserId, new Callback<JsonObject>() {
								@Override
								public void success(JsonObject jsonObject, Response response) {
									hideLoadingIndictator();
									if (jsonObject != null) {
										JsonElement errorElement = jsonObject.get("error");
										if(errorElement != null && errorElement.getAsInt() == 1){
											if (getActivity() != null) {
												Toast.makeText(getActivity(), "Invalid Session", Toast.LENGTH_LONG).show();
												TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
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
							handleVoteResponse(jsonObject);
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					if(getActivity() != null)
						Toast.makeText(getActivity(), "Error sending vote", Toast.LENGTH_LONG).show();
					hideLoadingIndictator();
				}
			};

			// Make Service Call
			ApiClient apiClient = new ApiClient(true);
			apiClient.zalroVikService.postAnswer(q.questionId, q.selectedAnswerIds, voteCallback);
		}
	}

	private void handleVoteResponse(JsonObject voteResponse){
		// Get Updated Question
		JsonObject questionJson = Utils.getJsonObjectNullSafe(voteResponse.get("question"));
		Question qResponse = new Question(questionJson, false, 0, questionViewStyle);

		// Get Current Question and Update it
		int oldIndex = questionFeed.indexOf(qResponse);
		// The feed may have been reloaded while the vote was in flight
		if(oldIndex < 0)
			return;
		Question qStored = questionFeed.get(oldIndex);
		// Options are matched by position and only voteCount is copied, so the response must list
		// at least as many options as the stored question, in the same order, while other stored
		// state stays as it is.
		for(int i = 0; i < qStored.answerOptions.size(); i++){
			AnswerOption aResponse = qResponse.answerOptions.get(i);
			AnswerOption aStored = qStored.answerOptions.get(i);
			aStored.voteCount = aResponse.voteCount;
		}

		QuestionFeed adapter = ((QuestionFeed)questionFeedView.getAdapter());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void askQuestion() {
		CreateFragment createFragment = CreateFragment.newInstance();
		createFragment.setShowingChild(true);
		createFragment.toolbarTitle = "CREATE";
		// Uses the listener set by the container when present; otherwise it builds one around the
		// first tab's container and keeps it in fragmentListener for later calls. With no
		// TabBarActivity or no container, nothing opens.
		if(fragmentListener != null){
			fragmentListener.onSwitchFragment(createFragment);
		} else{
			TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
			if(tabBarActivity != null){
				final ContainerFragment containerFragment = tabBarActivity.getContainerAtIndex(0);
				if(containerFragment != null){
					// Adds the child into R.id.browse_frame through the container's child manager
					// and puts it on the back stack, so Back returns to this list.
					this.fragmentListener = new BaseFragmentListener() {
						@Override
						public void onSwitchFragment(BaseFragment fragment) {
							fragment.containerChildManager = containerFragment.getChildFragmentManager();
							FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();
							transaction.add(R.id.browse_frame, fragment, fragment.toString());
							transaction.addToBackStack(fragment.toString());
							transaction.commit();
						}
					};
					this.fragmentListener.onSwitchFragment(createFragment);
				}
			}
		}
	}

	@Override
	public void viewComments(Question q) {
		// Flurry Event
		FlurryAgent.logEvent("Viewed Comments From Feed");

		CommentFragment commentFragment = CommentFragment.newInstance(q);
		commentFragment.setShowingChild(true);
		commentFragment.toolbarTitle = "COMMENTS";
		if(fragmentListener != null){
			fragmentListener.onSwitchFragment(commentFragment);
		} else{
			TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
			if(tabBarActivity != null){
				final ContainerFragment containerFragment = tabBarActivity.getContainerAtIndex(0);
				if(containerFragment != null){
					this.fragmentListener = new BaseFragmentListener() {
						@Override
						public void onSwitchFragment(BaseFragment fragment) {
							fragment.containerChildManager = containerFragment.getChildFragmentManager();
							FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();
							transaction.add(R.id.browse_frame, fragment, fragment.toString());
							transaction.addToBackStack(fragment.toString());
							transaction.commit();
						}
					};
					this.fragmentListener.onSwitchFragment(commentFragment);
				}
			}
		}
	}

	@Override
	public void openProfileFromQuestionAsker(int uId) {
		Callback<JsonObject> profileCallback = new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {
				JsonObject userJson = Utils.getJsonObjectNullSafe(jsonObject.get("user"));
				if(userJson != null){
					User u = new User(userJson);
					final ProfileFragment profileFragment = ProfileFragment.newInstance(u);
					profileFragment.setShowingChild(true);
					profileFragment.toolbarTitle = "PROFILE";
					// The profile shows questions in the SELF style only when it belongs to the
					// logged-in user.
					profileFragment.questionViewStyle = u.userId == loggedInUserId ? Question.ViewStyle.SELF : Question.ViewStyle.OTHER;
					if(fragmentListener != null){
						fragmentListener.onSwitchFragment(profileFragment);
					} else{
						TabBarActivity tabBarActivity = (TabBarActivity)getActivity();
						if(tabBarActivity != null){
							final ContainerFragment containerFragment = tabBarActivity.getContainerAtIndex(0);
							if(containerFragment != null){
								fragmentListener = new BaseFragmentListener() {
									@Override
									public void onSwitchFragment(BaseFragment fragment) {
										fragment.containerChildManager = containerFragment.getChildFragmentManager();
										FragmentTransaction transaction = fragment.containerChildManager.beginTransaction();
										transaction.add(R.id.browse_frame, fragment, fragment.toString());
										transaction.addToBackStack(fragment.toString());
										transaction.commit();
									}
								};
								fragmentListener.onSwitchFragment(profileFragment);
							}
						}
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if(getActivity() != null)
					Toast.makeText(getActivity(), "Error getting user", Toast.LENGTH_LONG).show();
				hideLoadingIndictator();
			}
		};

		ApiClient apiClient = new ApiClient(true);
		apiClient.zalroVikService.getUser(uId, profileCallback);
	}

	private void loadMore(){
		// Starts a page only when paging has not been stopped and no request is pending, so
		// repeated scroll events never stack requests.
		if(canLoadMore && !isLoading)
			getQuestionFeed();
	}

	/**
	 * Sort orders offered by the options menu; each one picks the feed endpoint in
	 * getQuestionFeed.
	 */
	private enum QuestionFeedFilter{
		NEWEST,
		UNANSWERED,
		MOST_VOTES,
		MOST_COMMENTS
	}
}
