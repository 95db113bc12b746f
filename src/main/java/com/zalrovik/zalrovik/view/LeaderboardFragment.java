/*
 * Shows one leaderboard category as a list fetched from the server on every resume and, when a
 * pinned user is given, keeps a copy of that user's row in view. onResume calls
 * getLeaderboardData, whose success callback passes the JSON array to handleLeaderboardData; that
 * method rebuilds the list, hands it to the adapter and calls configureStickyView. The pinned row
 * is tracked by leaderboardState, which getView and the scroll listener move between TOP, MIDDLE
 * and BOTTOM; configureStickyView then shows the top copy, the bottom copy or neither. Tapping a
 * row pushes a profile fragment through fragmentListener.
 */
package com.zalrovik.zalrovik.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeaderboardFragment extends BaseFragment {

    /**
     * Category sent with each fetch; both factories set it.
     */
    public int leaderboardCategoryId;

    private ArrayList<LeaderboardUser> leaderboardUsers = new ArrayList<>();
    /**
     * Passed unchanged to every getLeaderboard request; nothing in this class changes it.
     */
    private String leaderboardStrategy = "topn";

    private ListView leaderboardListView;
    /**
     * Copies of the pinned row shown above and below the list; onCreateView fills both from
     * stickyUser.
     */
    private View topStickyView;
    private View bottomStickyView;
    /**
     * Starts at BOTTOM, so once the first data load calls configureStickyView, the bottom copy
     * shows until getView or scrolling moves the state.
     */
    private LeaderboardStickyState leaderboardState = LeaderboardStickyState.BOTTOM;
    /**
     * Read by the scroll listener, setupStickyView and getView whenever openedFromSearch is false,
     * so that path needs it non-null with a non-null user.
     */
    private LeaderboardUser stickyUser;
    private LeaderboardAdapter adapter;

    /**
     * Only the pinned-user factory sets this; from the search factory it stays 0 and 0 is sent
     * with the request.
     */
    private int mUserId;
    /**
     * When true, all pinned-row handling is off: no sticky copies are filled, no scroll listener
     * is set, configureStickyView does nothing and every row is white.
     */
    private boolean openedFromSearch;

    /**
     * Builds the pinned-user variant. The installed listener adds any pushed fragment to
     * leaderboard_frame on this fragment's containerChildManager, tags it with its toString and
     * puts it on the back stack.
     */
    public static LeaderboardFragment newInstance(int userId, int categoryId, LeaderboardUser stickyUser) {
        final LeaderboardFragment f = new LeaderboardFragment();
        f.fragmentListener = new BaseFragment.BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                // The pushed fragment gets the same manager, so its own pushes land in the same
                // container and back stack.
                baseFragment.containerChildManager = f.containerChildManager;
                FragmentTransaction transaction = f.containerChildManager.beginTransaction();
                transaction.add(R.id.leaderboard_frame, baseFragment, baseFragment.toString());
                // Back-stack entry lets Back pop the pushed fragment and show this list again.
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };

        f.mUserId = userId;
        f.leaderboardCategoryId = categoryId;
        f.stickyUser = stickyUser;
        f.openedFromSearch = false;
        return f;
    }

    /**
     * Search variant: only a category, no user id and no pinned row.
     */
    public static LeaderboardFragment newInstance(int categoryId) {
        final LeaderboardFragment f = new LeaderboardFragment();
        f.fragmentListener = new BaseFragment.BaseFragmentListener() {
            @Override
            public void onSwitchFragment(BaseFragment baseFragment) {
                baseFragment.containerChildManager = f.containerChildManager;
                FragmentTransaction transaction = f.containerChildManager.beginTransaction();
                transaction.add(R.id.leaderboard_frame, baseFragment, baseFragment.toString());
                transaction.addToBackStack(baseFragment.toString());
                transaction.commit();
            }
        };
        f.leaderboardCategoryId = categoryId;
        f.openedFromSearch = true;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        topStickyView = rootView.findViewById(R.id.sticky_top_view);
        // Both copies start hidden; configureStickyView reveals one only after data has loaded.
        topStickyView.setVisibility(View.INVISIBLE);
        topStickyView.setBackgroundColor(getResources().getColor(R.color.faded_blue));
        bottomStickyView = rootView.findViewById(R.id.sticky_bottom_view);
        bottomStickyView.setVisibility(View.INVISIBLE);
        bottomStickyView.setBackgroundColor(getResources().getColor(R.color.faded_blue));
        leaderboardListView = (ListView) rootView.findViewById(R.id.leaderboard_listview);
        adapter = new LeaderboardAdapter();
        leaderboardListView.setAdapter(adapter);

        // Sticky copies and the scroll listener apply only to the pinned-user variant.
        if(!openedFromSearch) {
            setupStickyView(topStickyView, stickyUser);
            setupStickyView(bottomStickyView, stickyUser);

            leaderboardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // List positions start at 0 and ranks at 1, hence the +1, which matches while
                    // rows run from rank 1 with no gaps. Example: pinned rank 5, first visible
                    // position 4 means row 5 is at the top edge, so MIDDLE becomes TOP. Only
                    // MIDDLE changes here; leaving TOP or BOTTOM happens in getView.
                    if ((leaderboardListView.getFirstVisiblePosition() + 1) == stickyUser.rank &&
                            leaderboardState.equals(LeaderboardStickyState.MIDDLE)) {
                        leaderboardState = LeaderboardStickyState.TOP;
                        configureStickyView();
                    } else if ((leaderboardListView.getLastVisiblePosition() + 1) == stickyUser.rank &&
                            leaderboardState.equals(LeaderboardStickyState.MIDDLE)) {
                        leaderboardState = LeaderboardStickyState.BOTTOM;
                        configureStickyView();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, including return from a pushed profile; handleLeaderboardData
        // replaces the rows rather than appending.
        getLeaderboardData();
    }

    private void getLeaderboardData() {
        final ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getLeaderboard(mUserId, leaderboardCategoryId, leaderboardStrategy, new Callback<JsonArray>() {
            @Override
            public void success(JsonArray jsonArray, Response response) {
                handleLeaderboardData(jsonArray);
            }

            @Override
            public void failure(RetrofitError error) {
                // The reply can arrive after the fragment is detached, when there is no activity
                // to show a toast with.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting leaderboard data", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void handleLeaderboardData(JsonArray jsonArray) {
        // Clearing first makes a refetch replace the rows; array elements that are not objects are
        // skipped.
        leaderboardUsers.clear();
        for(JsonElement jsonElement : jsonArray) {
            if(jsonElement.isJsonObject()) {
                leaderboardUsers.add(new LeaderboardUser(jsonElement.getAsJsonObject()));
            }
        }

        // The adapter now holds the same list object as the fragment, so the next clear here
        // empties the adapter's rows too; notifyDataSetChanged makes the list redraw.
        adapter.leaderboardUsers = leaderboardUsers;
        adapter.notifyDataSetChanged();
        // Reapplies the current state to the sticky copies after the reload.
        configureStickyView();
    }

    private void configureStickyView() {
        if(!openedFromSearch) {
            // With three constants every state has a case; TOP and BOTTOM each show one copy,
            // MIDDLE hides both because the real row is on screen.
            switch (leaderboardState) {
                case TOP:
                    topStickyView.setVisibility(View.VISIBLE);
                    bottomStickyView.setVisibility(View.INVISIBLE);
                    break;
                case MIDDLE:
                    topStickyView.setVisibility(View.INVISIBLE);
                    bottomStickyView.setVisibility(View.INVISIBLE);
                    break;
                case BOTTOM:
                    topStickyView.setVisibility(View.INVISIBLE);
                    bottomStickyView.setVisibility(View.VISIBLE);
                    break;
                default:
                    topStickyView.setVisibility(View.INVISIBLE);
                    bottomStickyView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Fills one sticky copy with rank, name, score and photo; leaderboardUser and its user must be
     * non-null because, unlike getView, nothing here checks them.
     */
    private void setupStickyView(View sticky, LeaderboardUser leaderboardUser) {
        GothamTextView rankView = (GothamTextView) sticky.findViewById(R.id.rank_textview);
        GothamTextView nameView = (GothamTextView) sticky.findViewById(R.id.name_textview);
        GothamTextView scoreView = (GothamTextView) sticky.findViewById(R.id.score_textview);
        RoundedImageView profileImageView = (RoundedImageView) sticky.findViewById(R.id.user_imageview);

        rankView.setText(String.valueOf(leaderboardUser.rank));
        nameView.setText(leaderboardUser.user.name);
        scoreView.setText(String.valueOf(leaderboardUser.score));
        Picasso.with(getActivity()).load(leaderboardUser.user.photoUrl).placeholder(R.drawable.placeholder).into(profileImageView);
    }

    /**
     * Reads only its own leaderboardUsers field, which handleLeaderboardData replaces; getItem and
     * getItemId return fixed values, so rows are found by position alone.
     */
    public class LeaderboardAdapter extends BaseAdapter {

        public ArrayList<LeaderboardUser> leaderboardUsers = new ArrayList<>();

        @Override
        public int getCount() {
            return leaderboardUsers.size();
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
            // Reuses a recycled row view when given one and inflates only when none is.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.leaderboard_user_item, null);
            }

            final LeaderboardUser leaderboardUser = leaderboardUsers.get(position);
            GothamTextView rankView = (GothamTextView) convertView.findViewById(R.id.rank_textview);
            GothamTextView nameView = (GothamTextView) convertView.findViewById(R.id.name_textview);
            GothamTextView scoreView = (GothamTextView) convertView.findViewById(R.id.score_textview);
            RoundedImageView profileImageView = (RoundedImageView) convertView.findViewById(R.id.user_imageview);

            rankView.setText(String.valueOf(leaderboardUser.rank));
            // A row without a user shows a blank name.
            nameView.setText(leaderboardUser.user != null ? leaderboardUser.user.name : "");
            scoreView.setText(String.valueOf(leaderboardUser.score));
            // Picasso loads only a non-empty URL; otherwise the placeholder is set directly,
            // replacing whatever picture the recycled view last showed.
            if(leaderboardUser != null && leaderboardUser.user != null &&
                    leaderboardUser.user.photoUrl != null && !leaderboardUser.user.photoUrl.equals("")) {
                Picasso.with(getActivity()).load(leaderboardUser.user.photoUrl).placeholder(R.drawable.placeholder).into(profileImageView);
            } else {
                profileImageView.setImageResource(R.drawable.placeholder);
            }

            // Each branch sets the background because views are recycled; a faded blue left on a
            // reused view would carry over to another rank.
            if(openedFromSearch){
                convertView.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                // The pinned row is tinted; if it is rank 1 it sits at the very top, so the top
                // copy is shown.
                if (leaderboardUser.rank == stickyUser.rank) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.faded_blue));
                    if (leaderboardUser.rank == 1) {
                        leaderboardState = LeaderboardStickyState.TOP;
                        configureStickyView();
                    }
                } else if (leaderboardUser.rank == (stickyUser.rank + 1) &&
                        leaderboardState.equals(LeaderboardStickyState.BOTTOM)) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.white));
                    leaderboardState = LeaderboardStickyState.MIDDLE;
                    configureStickyView();
                } else if (leaderboardUser.rank == (stickyUser.rank - 1) &&
                        leaderboardState.equals(LeaderboardStickyState.TOP)) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.white));
                    leaderboardState = LeaderboardStickyState.MIDDLE;
                    configureStickyView();
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }

            // Set on each bind so the listener captures this position's user; a row with no user
            // ignores taps.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (leaderboardUser.user != null) {
                        ProfileFragment profileFragment = ProfileFragment.newInstance(leaderboardUser.user);
                        profileFragment.setShowingChild(true);
                        profileFragment.toolbarTitle = "PROFILE";
                        fragmentListener.onSwitchFragment(profileFragment);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Where the pinned copy is shown: TOP above the list, BOTTOM below it, MIDDLE nowhere.
     */
    private enum LeaderboardStickyState {
        TOP, MIDDLE, BOTTOM
    }
}
