/*
 * Lists the user's rank in each leaderboard category and opens the full board for a tapped
 * category. onCreate reads the User from the fragment arguments; each onResume fetches rankings
 * for mUser.userId, and handleLeaderboardRankData rebuilds the list the adapter shows as category
 * name plus "#rank". Tapping a row builds a LeaderboardUser from that row's rank and score plus
 * mUser and passes it as the pinned user of a LeaderboardFragment pushed into
 * leaderboard_rankings_frame.
 */
package com.zalrovik.zalrovik.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.LeaderboardRank;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.zalrovik.zalrovik.model.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaderboardRankingsFragment extends BaseFragment {

    /**
     * After the first load the adapter holds this same list object.
     */
    private ArrayList<LeaderboardRank> leaderboardRanks = new ArrayList<>();

    private ListView leaderboardRankListView;
    private LeaderboardRankingsAdapter adapter;

    private User mUser;

    /**
     * user must be non-null: every fetch reads mUser.userId, and rows pass it on as the pinned
     * user. It is kept in the arguments, so a fragment the system recreates still has it.
     */
    public static LeaderboardRankingsFragment newInstance(User user) {
        final LeaderboardRankingsFragment f = new LeaderboardRankingsFragment();
        // Pushed fragments go into leaderboard_rankings_frame on this fragment's manager, share
        // that manager and get a back-stack entry tagged with their toString.
        f.fragmentListener = new BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = f.containerChildManager;
                FragmentTransaction transaction = f.containerChildManager.beginTransaction();
                transaction.add(R.id.leaderboard_rankings_frame, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onResume, so mUser is set before the first fetch.
        mUser = getArguments().getParcelable("user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_rankings_leaderboard, container, false);
        leaderboardRankListView = (ListView) rootView.findViewById(R.id.leaderboard_rankings_listview);
        adapter = new LeaderboardRankingsAdapter();
        leaderboardRankListView.setAdapter(adapter);

        GothamTextView headerLeaderboardView = (GothamTextView) rootView.findViewById(R.id.header_leaderboard_textview);
        // Both header labels get the medium Gotham typeface.
        headerLeaderboardView.setTypeface(Gotham.getInstance(getActivity()).getMediumTypeFace());
        GothamTextView headerRankView = (GothamTextView) rootView.findViewById(R.id.header_rank_textview);
        headerRankView.setTypeface(Gotham.getInstance(getActivity()).getMediumTypeFace());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, including return from a pushed leaderboard.
        getLeaderboardRankData();
    }

    private void getLeaderboardRankData() {
        final ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getLeaderboardRankings(mUser.userId, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonArray, Response response) {
                handleLeaderboardRankData(jsonArray);
            }

            @Override
            public void failure(RetrofitError error) {
                // Skips the toast when the reply arrives after the fragment is detached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting leaderboard data", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void handleLeaderboardRankData(JsonArray jsonArray) {
        // Clearing first makes a refetch replace the rows; elements that are not objects are
        // skipped.
        leaderboardRanks.clear();
        for(JsonElement jsonElement : jsonArray) {
            if(jsonElement.isJsonObject()) {
                leaderboardRanks.add(new LeaderboardRank(jsonElement.getAsJsonObject()));
            }
        }

        // Shares the list with the adapter; notifyDataSetChanged redraws the rows.
        adapter.leaderboardRanks = leaderboardRanks;
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads only its own leaderboardRanks field; getItem and getItemId return fixed values, so
     * rows are found by position.
     */
    public class LeaderboardRankingsAdapter extends BaseAdapter {

        public ArrayList<LeaderboardRank> leaderboardRanks = new ArrayList<>();

        @Override
        public int getCount() {
            return leaderboardRanks.size();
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
                convertView = inflater.inflate(R.layout.leaderboard_rank_item, null);
            }

            final LeaderboardRank leaderboardRank = leaderboardRanks.get(position);
            GothamTextView categoryView = (GothamTextView) convertView.findViewById(R.id.category_textview);
            GothamTextView rankView = (GothamTextView) convertView.findViewById(R.id.category_rank_textview);

            categoryView.setText(leaderboardRank.leaderboardName);
            // Rank is shown with a "#" prefix, so rank 3 reads "#3".
            rankView.setText("#" + String.valueOf(leaderboardRank.rank));

            // Built fresh for each bind so the click listener captures this row's rank and score;
            // the opened board compares its rows against this rank to tint and pin the user.
            final LeaderboardUser stickyUser = new LeaderboardUser();
            stickyUser.rank = leaderboardRank.rank;
            stickyUser.score = leaderboardRank.score;
            stickyUser.user = mUser;

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pinned-user factory leaves openedFromSearch false, so the opened board
                    // shows sticky copies; its toolbar title is the category name.
                    LeaderboardFragment leaderboardFragment =
                            LeaderboardFragment.newInstance(mUser.userId, leaderboardRank.categoryId, stickyUser);
                    leaderboardFragment.setShowingChild(true);
                    leaderboardFragment.toolbarTitle = leaderboardRank.leaderboardName;
                    fragmentListener.onSwitchFragment(leaderboardFragment);
                }
            });

            return convertView;
        }
    }
}
