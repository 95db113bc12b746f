/*
 * Runs a two-stage search. Typing more than two characters asks the server for matching categories
 * of the selected type, players or teams. Tapping a category fetches that category's questions one
 * page at a time. One ListView and one SearchAdapter show both stages, and the
 * `viewingQuestionResults` flag decides which list the adapter counts and which row layout it
 * uses. In question mode, scrolling to the end loads the next page from `currentSearchOffset`, and
 * a pull at the top restarts from offset zero. Tapping a question pushes a SingleQuestionFragment
 * into `search_frame` through `fragmentListener`.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.AnswerOption;
import com.zalrovik.zalrovik.model.AutocompleteResult;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends BaseFragment {

    /**
     * Page size sent with every question request; the offset moves by however many new questions
     * each page actually adds.
     */
    private static int searchResultLimit = 10;
    /**
     * Offset of the next question page; it always equals `questionResults.size()` after a page is
     * handled, and is reset to 0 on a category tap or refresh.
     */
    private int currentSearchOffset = 0;
    /**
     * 0 sends "players" and 1 sends "teams" to the category search; it matches the index of the
     * highlighted button in `categoryTypeButtons`.
     */
    private int categoryTypeIndex = 0;
    private View[] categoryTypeButtons = new View[2];
    private ArrayList<AutocompleteResult> categoryResults = new ArrayList<>();
    private ArrayList<Question> questionResults = new ArrayList<>();
    private ListView searchResultsView;
    private int selectedCategoryId;
    /**
     * Mode flag read by the adapter's count and view type, the scroll listener and the refresh
     * listener; false means the list shows categories.
     */
    private boolean viewingQuestionResults = false;
    private View emptyStateView;
    /**
     * Together with `isLoading` this gates `loadMore`: it goes false when a page adds no new
     * question and true again on each new request.
     */
    private boolean canLoadMore = true;
    private boolean isLoading = false;
    private SwipeRefreshLayout swipeLayout;
    private EditText searchTextView;

    private View rootView;
    /**
     * Comes from shared preferences and is -1 when none is stored; it is passed to every parsed
     * Question.
     */
    private int mUserId;

    public SearchFragment() {}

    /**
     * Each fragment switched to from here is added on top of `search_frame` and pushed onto the
     * back stack under its `toString()` name. The listener reads `f.containerChildManager` when it
     * runs, so that manager must be set before any switch.
     */
    public static SearchFragment newInstance(User user) {
        final SearchFragment f = new SearchFragment();

        f.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                // The new fragment gets the same child manager, so its own switches land in the
                // same container and back stack.
                baseFragment.containerChildManager = f.containerChildManager;
                FragmentTransaction transaction = f.containerChildManager.beginTransaction();

                transaction.add(R.id.search_frame, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // The stored user id is read once per view creation; a missing key yields -1.
        SharedPreferences settings = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        mUserId = settings.getInt("user_id", -1);

        // get layout views
        searchResultsView = (ListView) rootView.findViewById(R.id.listview_search);
        progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_search);

        // setup category type buttons
        LinearLayout categoryTypeLayout = (LinearLayout) rootView.findViewById(R.id.layout_search_term_container);

        // The PLAYERS segment starts with the selected background to match the initial
        // `categoryTypeIndex` of 0.
        LinearLayout oneButton = (LinearLayout) inflater.inflate(R.layout.zalrovik_segment, null);
        oneButton.setBackgroundResource(R.drawable.search_segment_selected_background);
        GothamTextView oneTextView = (GothamTextView) oneButton.findViewById(R.id.segment_text);
        oneTextView.setText("PLAYERS");
        oneTextView.setTextSize(13);
        oneTextView.setTextColor(getResources().getColor(R.color.white));
        oneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCategoryType(0);
            }
        });

        LinearLayout twoButton = (LinearLayout) inflater.inflate(R.layout.zalrovik_segment, null);
        twoButton.setBackgroundResource(R.drawable.search_segment_normal_background);
        GothamTextView twoTextView = (GothamTextView) twoButton.findViewById(R.id.segment_text);
        twoTextView.setText("TEAMS");
        twoTextView.setTextSize(13);
        twoTextView.setTextColor(getResources().getColor(R.color.white));
        twoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedCategoryType(1);
            }
        });

        // Both segments share one params object with weight 0.5, so they split the row evenly.
        LinearLayout.LayoutParams category_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        oneButton.setLayoutParams(category_param);
        twoButton.setLayoutParams(category_param);

        categoryTypeLayout.addView(oneButton);
        categoryTypeLayout.addView(twoButton);

        // store references to the buttons so we can change their state later
        categoryTypeButtons[0] = oneButton;
        categoryTypeButtons[1] = twoButton;

        // setup empty state view
        emptyStateView = rootView.findViewById(R.id.empty_search_layout);

        searchTextView = (EditText) rootView.findViewById(R.id.search_bar_view);
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit leaves question mode and hides the empty state before the category
                // search runs for the new text.
                if(viewingQuestionResults) {
                    viewingQuestionResults = false;
                    emptyStateView.setVisibility(View.INVISIBLE);
                }

                getCategoriesForTerm(editable.toString());
            }
        });

        searchResultsView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging and the pull-to-refresh switch are handled only in question mode; in
                // category mode the swipe layout's enabled state is left as it was.
                if (viewingQuestionResults) {
                    // disable pull to refresh
                    boolean enableRefresh = false;

                    // calculate when to trigger a load more
                    int endTrigger = 0;

                    // With `endTrigger` 0 a load fires once the last row is visible. For example,
                    // with 10 rows a last visible position of 9 meets 9 >= 10 - 1 - 0. This
                    // repeats on every scroll callback at the end, so `loadMore`'s flags prevent
                    // duplicate requests.
                    if (searchResultsView.getCount() != 0 &&
                            (searchResultsView.getLastVisiblePosition() >= searchResultsView.getCount() - 1 - endTrigger)) {
                        loadMore();
                    }

                    // enable pull to refresh
                    if (searchResultsView == null || searchResultsView.getChildCount() <= 0) {
                        enableRefresh = false;
                    } else {
                        boolean firstItemVisible = searchResultsView.getFirstVisiblePosition() == 0;
                        boolean topOfFirstVisible = searchResultsView.getChildAt(0).getTop() == 0;

                        if (firstItemVisible && topOfFirstVisible) {
                            enableRefresh = true;
                        } else {
                            enableRefresh = false;
                        }
                    }
                    
                    swipeLayout.setEnabled(enableRefresh);
                }
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh empties the list and sets the offset to 0 before requesting page
                // one. Because the request is asynchronous, the adapter shows the emptied list
                // until the response arrives, and the spinner is stopped right away rather than on
                // response.
                if (viewingQuestionResults) {
                    questionResults.clear();
                    currentSearchOffset = questionResults.size();

                    getQuestionsForCategory();

                    SearchAdapter searchAdapter = (SearchAdapter) searchResultsView.getAdapter();
                    searchAdapter.questions = questionResults;
                    searchAdapter.notifyDataSetChanged();
                    canLoadMore = true;
                    swipeLayout.setRefreshing(false);
                }
            }
        });

        // set up keyboard
        searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus asks the window to show the soft keyboard; losing it hides the
                // keyboard through the input method manager.
                if(hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);
                }
            }
        });

        // Any touch on the results hides the keyboard; returning false leaves the touch to the
        // ListView, so scrolling and row clicks still work.
        searchResultsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchTextView.getWindowToken(), 0);

                return false;
            }
        });

        // A single adapter serves both stages; later code swaps the lists it points to and
        // notifies it.
        SearchAdapter adapter = new SearchAdapter();
        searchResultsView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each resume focuses the search bar and forces the keyboard open.
        searchTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Terms of three or more characters are sent to the server, while shorter ones clear the
     * category list locally, so "ab" empties the list and "abc" searches. A failed request only
     * shows a toast, and only while the fragment is attached.
     */
    private void getCategoriesForTerm(String term){
        if(term.length() > 2) {
            String categoryType = categoryTypeIndex == 0 ? "players" : "teams";

            ApiClient apiClient = new ApiClient(true);
            apiClient.zalroVikService.postSearchCategories(term, categoryType, new Callback<JsonArray>() {
                @Override
                public void success(JsonArray result, Response response) {
                    handleCategoryResponse(result);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error performing search", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // The shared list is cleared in place and re-bound so the adapter shows no categories.
            categoryResults.clear();

            SearchAdapter adapter = (SearchAdapter) searchResultsView.getAdapter();
            adapter.categorySearchResults = categoryResults;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests one page of `searchResultLimit` questions at `currentSearchOffset` for
     * `selectedCategoryId`. Callers set the offset first: 0 for a new category or a refresh, and
     * the current list size when paging.
     */
    private void getQuestionsForCategory() {
        // isLoading is cleared at the end of handleQuestionResponse, whatever the response
        // carries, or when the request fails.
        isLoading = true;
        // Reset so that each new request may page again; `handleQuestionResponse` clears it when a
        // page brings nothing new.
        canLoadMore = true;
        // A page of a category tapped before the current one is dropped.
        final int categoryId = selectedCategoryId;

        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getSearchQuestions(searchResultLimit, currentSearchOffset, selectedCategoryId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject result, Response response) {
                if (categoryId == selectedCategoryId) {
                    handleQuestionResponse(result);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting question results", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces the category list with the parsed results and returns to category mode, whatever
     * mode was showing before.
     */
    private void handleCategoryResponse(JsonArray categoryResponseArray) {
        viewingQuestionResults = false;
        categoryResults.clear();

        for(JsonElement jsonElement : categoryResponseArray) {
            AutocompleteResult autocompleteResult = AutocompleteResult.AutocompleteSearchResult(jsonElement.getAsJsonObject());
            categoryResults.add(autocompleteResult);
        }

        SearchAdapter adapter = (SearchAdapter) searchResultsView.getAdapter();
        adapter.categorySearchResults = categoryResults;
        adapter.notifyDataSetChanged();
    }

    private void handleQuestionResponse(JsonObject questionResponse) {
        // Question mode is set before parsing, so it is on even when "questions" is missing or not
        // an array and no question is added.
        viewingQuestionResults = true;
        // Both maps are keyed by the integer value of each JSON key, so a non-numeric key throws
        // NumberFormatException from the success callback. Values use "0" as the fallback passed
        // to `Utils.getStringNullSafe`.
        HashMap<Integer, String> projectionMap = new HashMap<>();
        HashMap<Integer, String> statlineMap = new HashMap<>();
        ArrayList<Question> questions = new ArrayList<>();
        ArrayList<Question> questionsToAdd = new ArrayList<>();

        JsonElement questionElement = questionResponse.get("questions");

        if(questionElement != null && questionElement.isJsonArray()) {
            JsonArray questionArray = questionElement.getAsJsonArray();

            for (JsonElement questionJson : questionArray)
                questions.add(new Question(Utils.getJsonObjectNullSafe(questionJson), true, mUserId, Question.ViewStyle.SELF));

            JsonElement projectionJson = questionResponse.get("projections");
            JsonElement statlineJson = questionResponse.get("statlines");

            if (projectionJson != null && projectionJson.isJsonObject()) {
                Set<Map.Entry<String, JsonElement>> projectionSet = projectionJson.getAsJsonObject().entrySet();

                for (Map.Entry<String, JsonElement> projection : projectionSet)
                    projectionMap.put(Integer.parseInt(projection.getKey()), Utils.getStringNullSafe(projection.getValue(), "0"));
            }

            if (statlineJson != null && statlineJson.isJsonObject()) {
                Set<Map.Entry<String, JsonElement>> statlineSet = statlineJson.getAsJsonObject().entrySet();

                for (Map.Entry<String, JsonElement> statline : statlineSet)
                    statlineMap.put(Integer.parseInt(statline.getKey()), Utils.getStringNullSafe(statline.getValue(), "0"));
            }

            // Projections and statlines are applied to the parsed page before duplicate filtering,
            // so only processed questions reach the list.
            Question.applyProjections(projectionMap, statlineMap, questions);

            // Questions already held are skipped using `Question.equals`, which stops overlapping
            // pages from showing a question twice.
            for (Question q : questions) {
                if (!questionResults.contains(q))
                    questionsToAdd.add(q);
            }

            // Paging stops when a page adds nothing, for example an empty page or one made only of
            // duplicates. The next category tap or refresh resets this through
            // `getQuestionsForCategory`.
            canLoadMore = questionsToAdd.size() != 0;

            // Only the new page is sorted, ascending by `originalSort`, and it is appended after
            // earlier pages, so the whole list is never re-sorted.
            Collections.sort(questionsToAdd, new Comparator<Question>() {
                @Override
                public int compare(Question o1, Question o2) {
                    if (o1.originalSort < o2.originalSort) {
                        return -1;
                    } else if (o1.originalSort == o2.originalSort) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });

            questionResults.addAll(questionsToAdd);
            // For example, a page of 10 with 2 duplicates appends 8, so the next request starts at
            // 8 more than before.
            currentSearchOffset = questionResults.size();

            // The empty state reflects the total number of questions held, not the size of this
            // page.
            if (questionResults.size() == 0) {
                emptyStateView.setVisibility(View.VISIBLE);
            } else {
                emptyStateView.setVisibility(View.INVISIBLE);
            }
        }

        // The adapter is told in every case, since its count follows the mode set above.
        SearchAdapter adapter = (SearchAdapter) searchResultsView.getAdapter();
        adapter.questions = questionResults;
        adapter.notifyDataSetChanged();
        isLoading = false;
    }

    /**
     * A page is requested only when the last page added something and no request is in flight.
     */
    private void loadMore() {
        if (canLoadMore && !isLoading)
            getQuestionsForCategory();
    }

    /**
     * Moves the highlight to the tapped segment and reruns the category search for the current
     * text with the new type. Both branches set white text, so only the background marks the
     * selection.
     */
    private void selectedCategoryType(int index) {
        categoryTypeIndex = index;

        for(int i = 0; i < categoryTypeButtons.length; i++) {
            View v = categoryTypeButtons[i];

            if(i == index) {
                v.setBackgroundResource(R.drawable.search_segment_selected_background);
                GothamTextView textView = (GothamTextView) v.findViewById(R.id.segment_text);
                textView.setTextColor(getResources().getColor(R.color.white));
            } else {
                v.setBackgroundResource(R.drawable.search_segment_normal_background);
                GothamTextView textView = (GothamTextView) v.findViewById(R.id.segment_text);
                textView.setTextColor(getResources().getColor(R.color.white));
            }
        }

        emptyStateView.setVisibility(View.INVISIBLE);

        getCategoriesForTerm(searchTextView.getText().toString());
    }

    /**
     * Every row has the same view type at any moment, because the type comes from the global mode.
     * Declaring two types keeps ListView from handing a recycled category row to a question row.
     */
    private class SearchAdapter extends BaseAdapter {

        public ArrayList<Question> questions = new ArrayList<>();
        public ArrayList<AutocompleteResult> categorySearchResults = new ArrayList<>();

        @Override
        public int getCount() {
            return viewingQuestionResults ? questions.size() : categorySearchResults.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return viewingQuestionResults ? 1 : 0;
        }

        /**
         * Rows are read straight from the adapter's lists in `getView`, so these item lookups
         * carry no data.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            int viewType = getItemViewType(i);

            // A row is inflated only when ListView has no recycled view of the current type to
            // reuse.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(viewType == 0) {
                    convertView = inflater.inflate(R.layout.search_category_result, null);
                } else {
                    convertView = inflater.inflate(R.layout.search_question_result, null);
                }
            }

            if(viewType == 0) {
                final AutocompleteResult result = categorySearchResults.get(i);
                GothamTextView textView = (GothamTextView) convertView.findViewById(R.id.category_textview);
                textView.setText(result.prefixForCategoryTypeId() + result.value);

                // Listeners are reset on every bind because rows are recycled. Tapping a category
                // drops old questions, resets the offset and fetches page one for that category.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving focus to the list triggers the search bar's focus listener, which
                        // hides the keyboard.
                        if(searchTextView.hasFocus()) {
                            searchTextView.clearFocus();
                            searchResultsView.requestFocus();
                        }

                        // clear all previous adapter questions
                        questionResults.clear();
                        currentSearchOffset = 0;

                        selectedCategoryId = result.categoryId;
                        getQuestionsForCategory();
                    }
                });
            } else {
                final Question searchResult = questions.get(i);
                RoundedImageView previewImage = (RoundedImageView) convertView.findViewById(R.id.search_question_image);
                // The preview uses the first answer option, so each question shown must have at
                // least one, or `get(0)` throws.
                AnswerOption previewOption = searchResult.answerOptions.get(0);
                Picasso.with(getActivity()).load(previewOption.imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .into(previewImage);

                GothamTextView questionTextView = (GothamTextView) convertView.findViewById(R.id.search_result_question_textview);
                GothamTextView askerTextView = (GothamTextView) convertView.findViewById(R.id.search_result_asker_textview);
                GothamTextView dateTextView = (GothamTextView) convertView.findViewById(R.id.search_result_date_textview);

                // Question
                questionTextView.setText(searchResult.question);

                // Asker
                String askerBaseString = "asker by ";
                // A question with no asker is credited to "zalroVik".
                String askerString = askerBaseString + (searchResult.asker == null ? "zalroVik" : searchResult.asker.name);
                askerTextView.setText(askerString);

                // "asker by " is 9 characters, so the gray span covers 0 to 9 and the black span
                // covers the name after it.
                Spannable askerText = new SpannableString(askerString);
                askerText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray99)), 0, askerBaseString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                askerText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), askerBaseString.length(), askerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                askerTextView.setText(askerText);

                // Date
                String dateBaseString = "on ";
                // The pattern gives an abbreviated month, two-digit day and four-digit year in the
                // default locale.
                DateFormat df = new SimpleDateFormat("MMM dd, yyyy");
                String dateString = dateBaseString + df.format(searchResult.createdOn);
                Spannable dateText = new SpannableString(dateString);
                // The gray span covers the 3 characters of "on " and the black span covers the
                // formatted date.
                dateText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray99)), 0, dateBaseString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), dateBaseString.length(), dateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateTextView.setText(dateText);

                // Opens the question as a child screen titled "SEARCH"; `fragmentListener` adds it
                // over the search container and onto the back stack.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SingleQuestionFragment fragment = SingleQuestionFragment.newInstance(searchResult);
                        fragment.setShowingChild(true);
                        fragment.toolbarTitle = "SEARCH";
                        fragmentListener.onSwitchFragment(fragment);
                    }
                });
            }

            return convertView;
        }
    }
}
