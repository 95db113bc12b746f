/*
 * Backs the expandable navigation drawer of TabBarActivity with a fixed list of nine groups, built
 * once in the constructor. Group 0 is a profile block filled from the User's counts and photo, and
 * group 1 is an empty spacer. Every later group is a text header with an optional badge. Only the
 * LEADERBOARDS group has children. Header and child clicks log a Flurry event and call the
 * matching TabBarActivity method. The notification badge and the feedback badge read the
 * activity's state each time a header is bound, so they update when the list rebinds its views.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.flurry.android.FlurryAgent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.model.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationDrawerAdapter extends BaseExpandableListAdapter {
    /**
     * The order of this list sets the group positions that the switches in getGroupView and
     * getChildView rely on; reordering the headers means changing those position cases too.
     */
    private List<String> navDrawerHeaders;
    /**
     * Keyed by header text. LOGOUT gets no entry, so getChildrenCount falls back to 0 for it.
     */
    private HashMap<String, List<String>> navDrawerChildren;

    private TabBarActivity tabBarActivity;
    /**
     * Read each time the profile group binds, so a replaced or updated user appears on the next
     * rebind.
     */
    public User mUser;


    public NavigationDrawerAdapter(TabBarActivity activity, User u){
        tabBarActivity = activity;
        mUser = u;
        setupListData();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.navDrawerChildren.get(this.navDrawerHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; hasStableIds returns false to match, since an id names a
        // position and not an item.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> groupChildren = this.navDrawerChildren.get(this.navDrawerHeaders.get(groupPosition));
        return (groupChildren == null) ? 0 : groupChildren.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.navDrawerHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.navDrawerHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The profile view, the spacer and the headers are three layouts, so the list recycles a
     * group view only for a group of the same layout.
     */
    @Override
    public int getGroupTypeCount() {
        return 3;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Position 0 gives type 0 (profile), 1 gives type 1 (spacer), and every later group clamps
        // to type 2; for example position 5 gives 2.
        return Math.min(groupPosition, 2);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Interior children can always be selected (but maybe not visually highlighted)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Setup the list with section headers and child sections. 
     */
	private void setupListData() {
        // Lists are created fresh here, and only the constructor calls this method.
        navDrawerHeaders = new ArrayList<String>();

        navDrawerChildren = new HashMap<String, List<String>>();

        navDrawerHeaders.add("PROFILE");
        navDrawerHeaders.add("SPACER");
        navDrawerHeaders.add("QUESTION SEARCH");
        navDrawerHeaders.add("LEADERBOARDS");
        navDrawerHeaders.add("NOTIFICATIONS");
        navDrawerHeaders.add("SEND FEEDBACK");
        navDrawerHeaders.add("PRIVACY POLICY");
        navDrawerHeaders.add("DO NOT SELL");
        navDrawerHeaders.add("LOGOUT");

        // Create groups and children
        List<String> leaderboardItems = new ArrayList<String>();
        leaderboardItems.add("OVERALL LEADERBOARD");
        leaderboardItems.add("YOUR RANKINGS");
        leaderboardItems.add("LEADERBOARD SEARCH");

        // Only position 3 receives items. Positions 0 to 7 get empty lists, and position 8 gets no
        // entry at all.
        navDrawerChildren.put(navDrawerHeaders.get(0), new ArrayList<String>());
        navDrawerChildren.put(navDrawerHeaders.get(1), new ArrayList<String>());
        navDrawerChildren.put(navDrawerHeaders.get(2), new ArrayList<String>());
        navDrawerChildren.put(navDrawerHeaders.get(3), leaderboardItems);
        navDrawerChildren.put(navDrawerHeaders.get(4), new ArrayList<String>());
        navDrawerChildren.put(navDrawerHeaders.get(5), new ArrayList<String>());
        navDrawerChildren.put(navDrawerHeaders.get(6), new ArrayList<String>());
        navDrawerChildren.put(navDrawerHeaders.get(7), new ArrayList<String>());
    }


    /**
     * Header for group headers and profile section
     */
    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {

        // Because getGroupType separates the three layouts, a non-null convertView already has the
        // layout this position needs and is only rebound below.
        View v = convertView;
        if(v == null){
            LayoutInflater inflater = (LayoutInflater) tabBarActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //Inflate profile view
            if(groupPosition == 0){
                    v = inflater.inflate(R.layout.navigation_drawer_profile_view, parent, false);
            }
            //Spacer for sub-headers
            else if (groupPosition <= 1){
                v = inflater.inflate(R.layout.navigation_spacer, parent, false);
                // The spacer returns at once, with no text, badge or click handling. A recycled
                // spacer skips this block and still matches no branch below.
                return v;
            }
            //Inflate Headers
            else {
                v = inflater.inflate(R.layout.navigation_drawer_item, parent, false);
            }
        }

        //Style Header
        if(groupPosition == 0) {
            v.setBackgroundColor(tabBarActivity.getResources().getColor(R.color.gray33));
            // Each count is converted to text with String.valueOf and shown under its own label.
            styleActivityView(v.findViewById(R.id.profile_asked_view), "ASKED", String.valueOf(mUser.questionsAsked));
            styleActivityView(v.findViewById(R.id.profile_answered_view), "ANSWERED", String.valueOf(mUser.questionsAnswered));
            styleActivityView(v.findViewById(R.id.profile_commented_view), "COMMENTED", String.valueOf(mUser.comments));
            styleActivityView(v.findViewById(R.id.profile_follower_view), "FOLLOWED", String.valueOf(mUser.usersFollowed));
            styleReputationView(v.findViewById(R.id.profile_reputation), String.valueOf(mUser.reputation));

            // Background drawable for the profile view
            v.setBackgroundResource(R.drawable.navbg);

            RoundedImageView profileView = (RoundedImageView) v.findViewById(R.id.user_profile_image);
            //Avatar
            if(profileView != null) {
                profileView.setOval(true);
                profileView.setCornerRadius(profileView.getWidth() / 2);
                // Picasso shows the placeholder until the user's photo loads into the rounded
                // image.
                Picasso.with(tabBarActivity).load(mUser.photoUrl).placeholder(R.drawable.placeholder).into(profileView);

                // The whole profile block opens the profile, but the listener is attached only
                // when the layout has the avatar view.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tabBarActivity.openProfile();
                    }
                });
            }
        }
        else if (groupPosition > 1) {
            GothamTextView title = (GothamTextView) v.findViewById(R.id.navigation_title);
            GothamTextView badge = (GothamTextView) v.findViewById(R.id.navigation_item_badge);

            if (title != null) {
                title.setText(navDrawerHeaders.get(groupPosition));
            } else {
                FlurryAgent.logEvent("Item Title is Null");
            }
            // Cases follow the header order: 2 search, 3 leaderboards, 4 notifications, 5
            // feedback, 6 privacy policy, 7 do not sell. Because header views are recycled across
            // positions, each case sets both the badge and the click behaviour.
            switch (groupPosition) {
                case 2:
                    badge.setVisibility(View.INVISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Opened search");
                            tabBarActivity.showCategorySearch();
                        }
                    });
                    break;
                case 3:
                    badge.setVisibility(View.INVISIBLE);
                    // A recycled header must not keep another entry's click, which would also
                    // stop this group from expanding.
                    v.setOnClickListener(null);
                    v.setClickable(false);
                    break;
                case 4:
                    // The unread count is read at bind time. A count of 0 hides the badge, 7 shows
                    // "7", and anything above 99, such as 150, shows "!".
                    badge.setBackgroundResource(R.drawable.badge_red_circle);
                    if (tabBarActivity.unreadNotificationCount < 1) {
                        badge.setVisibility(View.INVISIBLE);
                    } else {
                        badge.setText(tabBarActivity.unreadNotificationCount > 99 ? "!"
                                : String.valueOf(tabBarActivity.unreadNotificationCount));
                        badge.setVisibility(View.VISIBLE);
                    }
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Opened notifications");
                            tabBarActivity.showNotifications();
                        }
                    });
                    break;
                case 5:
                    // The feedback badge is an empty purple dot. Whether it shows is decided by
                    // shouldShowFeedbackNotification when the header binds.
                    badge.setText("");
                    badge.setVisibility((tabBarActivity.shouldShowFeedbackNotification()) ? View.VISIBLE : View.INVISIBLE);
                    badge.setBackgroundResource(R.drawable.badge_purple_circle);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Opened Feedback from Nav Drawer");
                            tabBarActivity.showFeedback();
                        }
                    });
                    break;
                case 6:
                    badge.setVisibility(View.INVISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlurryAgent.logEvent("Opened Privacy Policy");
                            tabBarActivity.showPrivacyPolicy();
                        }
                    });
                    break;
                case 7:
                    badge.setVisibility(View.INVISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlurryAgent.logEvent("Opened Do Not Sell");
                            tabBarActivity.showDoNotSell();
                        }
                    });
                    break;
                // Positions 0 and 1 are handled above and 2 to 7 have their own cases, so only
                // position 8, LOGOUT, reaches here.
                default:
                    badge.setVisibility(View.INVISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FlurryAgent.logEvent("Logout from Nav Drawer");
                            tabBarActivity.logout();

                        }
                    });
                    break;
            }


        }

        return v;
    }

    // Interface method for creating the child view for each child item
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child text is looked up through the group's header text in navDrawerChildren.
        String childText = (String) getChild(groupPosition, childPosition);
        View v = convertView;
        if(v == null){
            LayoutInflater inflater = (LayoutInflater) tabBarActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.navigation_drawer_group_item, parent, false);

        }

        GothamTextView title = (GothamTextView) v.findViewById(R.id.navigation_title);
        title.setText(childText);


        // Only group 3 has children, so this is the only place that needs child click handling.
        if(groupPosition == 3){
            // Positions follow leaderboardItems: 0 overall leaderboard, 1 your rankings, and the
            // default covers 2, leaderboard search.
            switch (childPosition) {
                case 0:
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Overall Leaderboard from Nav Drawer");
                            tabBarActivity.openOverallLeaderboard();
                        }
                    });
                    break;
                case 1:
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Rankings from Nav Drawer");
                            tabBarActivity.openRankings();

                        }
                    });
                    break;
                default:
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("Leaderboard Search from Nav Drawer");
                            tabBarActivity.openLeaderboardSearch();
                        }
                    });
                    break;
            }
        }

        return v;
    }

    /**
     * Helper method for styling horizontal profile views
     */
    public void styleActivityView(View v, String label, String activityAmount) {
        // A null view is skipped, so a profile layout without one of these blocks still binds.
        if (v != null) {
            GothamTextView profileText = (GothamTextView) v.findViewById(R.id.activity_label);
            profileText.setText(label);
            GothamTextView profileCount = (GothamTextView) v.findViewById(R.id.activity_count);
            // Counts use the bold typeface at 14; setTextSize with one argument is in scaled
            // pixels.
            profileCount.setTypeface(Gotham.getInstance(tabBarActivity).getBoldTypeFace());
            profileCount.setTextSize(14);
            profileCount.setText(activityAmount);
        }
    }

    /**
     * Helper method for styling the reputation profile view
     */
    public void styleReputationView(View v, String repAmount) {
        // Same layout ids as styleActivityView, but with a fixed label and a larger 28 count, so
        // reputation stands out from the four activity counts.
        if (v != null) {
            GothamTextView label = (GothamTextView) v.findViewById(R.id.activity_label);
            label.setText("REPUTATION");
            GothamTextView profileCount = (GothamTextView) v.findViewById(R.id.activity_count);
            profileCount.setTypeface(Gotham.getInstance(tabBarActivity).getBoldTypeFace());
            profileCount.setTextSize(28);
            profileCount.setText(repAmount);
        }
    }

}
