/*
 * Searches leaderboard categories as the user types and opens the chosen one. Each text change
 * calls getLeaderboardsForTerm: terms of three or more characters are posted to the server,
 * shorter ones clear the results at once. A reply for the term still in the bar goes through
 * handleLeaderboardResults into autocompleteResults, which the adapter reads directly. Tapping a
 * result drops keyboard focus and pushes a search-variant LeaderboardFragment, with no pinned
 * user, into leaderboard_search_frame.
 */
package com.zalrovik.zalrovik.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.AutocompleteResult;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaderboardSearchFragment extends BaseFragment {

    private EditText searchBarView;
    private ListView searchResultsListView;
    private LeaderboardSearchAdapter adapter;

    /**
     * The adapter reads this list directly; it is cleared and refilled in place.
     */
    private ArrayList<AutocompleteResult> autocompleteResults = new ArrayList<>();

    public static LeaderboardSearchFragment newInstance() {
        final LeaderboardSearchFragment f = new LeaderboardSearchFragment();
        // Pushed fragments go into leaderboard_search_frame on this fragment's manager, share that
        // manager and get a back-stack entry tagged with their toString.
        f.fragmentListener = new BaseFragment.BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = f.containerChildManager;
                FragmentTransaction transaction = f.containerChildManager.beginTransaction();
                transaction.add(R.id.leaderboard_search_frame, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_leaderboard_search, container, false);
        searchResultsListView = (ListView) rootView.findViewById(R.id.listview_leaderboard_search);
        adapter = new LeaderboardSearchAdapter();
        searchResultsListView.setAdapter(adapter);

        searchBarView = (EditText) rootView.findViewById(R.id.leaderboard_search_bar_view);
        // Only afterTextChanged acts, so every edit, deletions included, starts a lookup for the
        // whole current text.
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                getLeaderboardsForTerm(text);
            }
        });
        // Gaining focus asks the window to show the soft keyboard; losing it hides the keyboard,
        // which is what a row tap's clearFocus triggers.
        searchBarView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBarView.getWindowToken(), 0);
                }
            }
        });
        return rootView;
    }
    private void getLeaderboardsForTerm(final String term) {
        // Needs at least three characters: "ab" clears the list, "abc" sends a request. Each
        // further keystroke sends its own request, so several can be in flight at once.
        if(term.length() > 2) {
            ApiClient apiClient = new ApiClient(true);
            apiClient.zalroVikService.postSearchLeaderboards(term, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    // A reply for a term the bar no longer holds is stale and dropped.
                    if (term.equals(searchBarView.getText().toString())) {
                        handleLeaderboardResults(jsonObject);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Skips the toast when the reply arrives after the fragment is detached.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Error getting leaderboards", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // A short term empties the list with no request; a late reply for a longer term is
            // then dropped because it no longer matches the bar's text.
            autocompleteResults.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows come from the "leaderboards" array of the response. A missing or non-array value (an
     * error reply) leaves the list empty. Entries that are not objects are skipped.
     */
    private void handleLeaderboardResults(JsonObject response) {
        autocompleteResults.clear();
        JsonElement leaderboardsJson = response.get("leaderboards");

        if (leaderboardsJson != null && leaderboardsJson.isJsonArray()) {
            JsonArray leaderboardArray = leaderboardsJson.getAsJsonArray();
            for(JsonElement leaderboard : leaderboardArray)
            {
                if(leaderboard.isJsonObject()) {
                    autocompleteResults.add(AutocompleteResult.AutocompleteSearchResult(leaderboard.getAsJsonObject()));
                }
            }
        }

        // Called even when nothing was added, so earlier rows disappear on an empty or error
        // reply.
        adapter.notifyDataSetChanged();
    }

    /**
     * Has no list of its own and reads the fragment's autocompleteResults; getItem and getItemId
     * return fixed values.
     */
    public class LeaderboardSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return autocompleteResults.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is supplied.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_category_result, null);
            }
            GothamTextView textView = (GothamTextView) convertView.findViewById(R.id.category_textview);
            final AutocompleteResult leaderboardResult = autocompleteResults.get(position);
            // Shows the category-type prefix joined to value, while a tap titles the board with
            // name.
            textView.setText(leaderboardResult.prefixForCategoryTypeId() + leaderboardResult.value);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing focus fires the focus listener, which hides the keyboard; focus
                    // moves to the list so it does not stay on the bar.
                    if(searchBarView.hasFocus()){
                        searchBarView.clearFocus();
                        searchResultsListView.requestFocus();
                    }
                    // The search factory takes only a category id, so the opened board has no
                    // pinned user and sends user id 0.
                    LeaderboardFragment leaderboardFragment = LeaderboardFragment.newInstance(leaderboardResult.categoryId);
                    leaderboardFragment.setShowingChild(true);
                    leaderboardFragment.toolbarTitle=leaderboardResult.name;
                    fragmentListener.onSwitchFragment(leaderboardFragment);
                }
            });
            return convertView;
        }
    }
}
