/*
 * Hosts the signed-in user's main screen: a five-tab ViewPager whose pages are ContainerFragment
 * stacks, a side navigation drawer, a quick-browse overlay and a rate-or-feedback popup. Drawer
 * actions and stored push payloads build a new BaseFragment and hand it to the visible fragment of
 * the current tab through its fragmentListener, so new screens stack inside that tab. Back and
 * home presses first unwind the quick-browse overlay, then the current tab's child back stack, and
 * only then offer to leave the app. Review timing, push payloads and the user id live in the
 * "MyPreferences" SharedPreferences. Server data arrives through Retrofit callbacks that update
 * mUser and refresh the drawer adapter.
 */
package com.zalrovik.zalrovik.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.LeaderboardUser;
import com.zalrovik.zalrovik.model.Notification;
import com.zalrovik.zalrovik.model.Question;
import com.zalrovik.zalrovik.model.User;
import com.zalrovik.zalrovik.zalroVikApplication;
import com.zalrovik.zalrovik.service.DeviceRegistrationIntentService;
import com.whl.handytabbar.HandyTabBar;
import com.whl.handytabbar.TabBarStyle;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements QuickBrowseFragment.QuickBrowseInterface so the overlay fragment can toggle the Next
 * and Back labels and hand a chosen question or user back to the Questions tab.
 */
public class TabBarActivity extends AppCompatActivity implements QuickBrowseFragment.QuickBrowseInterface {

    /**
     * Latest unread count from the server. It starts at 0, so the drawer icon stays plain until
     * getUnreadNotificationCount succeeds; updateDrawerIcon shows the red bubble whenever it is
     * above zero and the feedback window is not open.
     */
    public int unreadNotificationCount = 0;
    private ViewPager mViewPager;
    private User mUser;
    private HandyTabBar mTabBar;
    /**
     * Pager adapter that caches one ContainerFragment per tab; activity methods call its getItem
     * directly to reach the current tab's stack.
     */
    private ListPageAdapter mPageAdapter;

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    private NavigationDrawerAdapter mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private TabBarStyle mTabBarStyle;

    private RelativeLayout quickBrowseView;
    /**
     * Created anew by startQuickBrowse each time the overlay opens and removed when it closes; the
     * Next and Back label listeners call into it, so they expect the overlay to be open when
     * tapped.
     */
    private QuickBrowseFragment quickBrowseFragment;
    private GothamTextView quickNext;
    private GothamTextView quickBack;

    /**
     * Rate-or-feedback popup layered over the tabs; hidden until showReviewFeedBackForm runs, and
     * each of its three buttons hides it again.
     */
    private LinearLayout reviewForm;

    /**
     * Preference keys for the review flow, all stored in "MyPreferences": the first-use timestamp
     * in epoch milliseconds, the version the flags belong to, and four booleans recording rating,
     * feedback and the two kinds of decline.
     */
    private static String nfFirstUseDate = "nfFirstUseDate";
    private static String nfCurrentVersion = "nfCurrentVersion";
    private static String nfRatedCurrentVersion = "nfRatedCurrentVersion";
    private static String nfGaveFeedbackCurrentVersion = "nfGaveFeedbackCurrentVersion";
    private static String nfDeclinedToRate = "nfDeclinedToRate";
    private static String nfDeclinedToFeedback = "nfDeclinedToFeedback";
    /**
     * Day thresholds measured from the first-use timestamp: from day 7 through day 14 the drawer
     * icon nudges toward feedback, and from day 14 on the popup may open by itself on resume.
     */
    private static long nfDaysUntilNotify = 7;
    private static long nfDaysUntilPrompt = 14;

    /**
     * Set in onCreate only when a user is present: true when the stored "premium_display" value is
     * "all-pro" or "rookie" in any letter case; stays null when onCreate logs out.
     */
    private Boolean premiumTabVisible;

    /**
     * Category id passed to LeaderboardFragment for the overall board; -1 here.
     */
    public static int overallLeaderboardCategoryId = -1;
    /**
     * Rank and score for the "Overall" leaderboard; replaced by the intent's "LeaderboardUser"
     * extra in onCreate and updated in place by handleUserInfo.
     */
    private LeaderboardUser overallLeaderboardUser = new LeaderboardUser();

    /**
     * Builds the views in a fixed order: initToolbar must install the toolbar as the support
     * action bar before getSupportActionBar is used, and initView must create the pager before
     * initHandyTabBar attaches the tab bar to it. The drawer adapter is built before the user is
     * read from the intent, so it starts with a blank User and is handed the real one afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zalroVikApplication application = (zalroVikApplication) getApplication();
        application.getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        setContentView(R.layout.activity_tabbar);
        initToolbar();
        initView();
        initHandyTabBar();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ExpandableListView) findViewById(R.id.navList);
        // The drawer list takes half the screen width; on a 1080-pixel-wide display it is 540
        // pixels wide.
        int width = getResources().getDisplayMetrics().widthPixels/2;
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
        params.width = width;
        mDrawerList.setLayoutParams(params);

        quickBrowseView = (RelativeLayout) findViewById(R.id.quick_browse_view);
        // INVISIBLE is the closed state; onBackPressed, startQuickBrowse and
        // invalidateFragmentMenus all read quick browse's open or closed state back from this
        // visibility.
        quickBrowseView.setVisibility(View.INVISIBLE);

        quickNext = (GothamTextView) findViewById(R.id.nextLabel);
        // The Next and Back labels forward taps to the overlay fragment that is currently open.
        quickNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickBrowseFragment.nextPressed();
            }
        });

        quickBack = (GothamTextView) findViewById(R.id.backLabel);
        quickBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickBrowseFragment.backPressed();
            }
        });

        getSupportActionBar().setHomeButtonEnabled(true);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // First icon pick: the unread count is still 0 here, so only the feedback window can
        // change it from plain white.
        updateDrawerIcon();

        //add items to the nav drawer
        addDrawerItems();

        // The toggle wires the toolbar's navigation button to the drawer; its open and closed
        // callbacks add nothing.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                    /* host Activity */
                mDrawerLayout,          /* DrawerLayout object */
                toolbar,
                R.string.drawer_open,    /* "open drawer" description */
                R.string.drawer_close    /* "close drawer" description */
        ){

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        mDrawerList.setBackgroundColor(getResources().getColor(R.color.gray33));
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as drawer listener keeps its indicator in step with drawer
        // slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        reviewForm = (LinearLayout) findViewById(R.id.review_feedback_form_layout);
        // Hidden at start; onResume shows it when reviewConditionsMet passes.
        reviewForm.setVisibility(View.INVISIBLE);
        View feedbackView = reviewForm.findViewById(R.id.show_feedback_textview);
        // Both popup choices hide the popup before acting, so it does not remain over the email or
        // store screen when the user returns.
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewForm.setVisibility(View.INVISIBLE);
                feedbackClicked();
            }
        });

        View reviewView = reviewForm.findViewById(R.id.show_review_textview);
        reviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewForm.setVisibility(View.INVISIBLE);
                reviewClicked();
            }
        });

        // The cancel button records a decline through closeReviewFeedbackForm, which picks the
        // decline flag from the elapsed days.
        ImageButton imageButton = (ImageButton)reviewForm.findViewById(R.id.cancel_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeReviewFeedbackForm();
                reviewForm.setVisibility(View.INVISIBLE);
            }
        });

        // Both extras come from the launching intent; a missing "User" extra sends the user to
        // login.
        mUser = getIntent().getParcelableExtra("User");
        overallLeaderboardUser = getIntent().getParcelableExtra("LeaderboardUser");

        // logout finishes the activity, and a finish inside onCreate skips onStart and onResume,
        // whose server calls read mUser.userId.
        if (mUser == null) {
            logout();
        } else {
            mAdapter.mUser = mUser;
            mAdapter.notifyDataSetChanged();

            // A missing key reads as the empty string, which gives false.
            String displayString = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("premium_display", "");
            premiumTabVisible = displayString.equalsIgnoreCase("all-pro") || displayString.equalsIgnoreCase("rookie");

            // Starts device registration only for a signed-in user.
            registerDevice();
        }
    }

    /**
     * Uses a blank User when mUser is not yet set, which holds for the call from onCreate; the
     * real user is assigned to the adapter later.
     */
    private void addDrawerItems() {
        User mockUser = mUser == null ? new User() : mUser;
        mAdapter = new NavigationDrawerAdapter(this, mockUser);
        mDrawerList.setAdapter(mAdapter);
    }

    /**
     * Starts the Google Analytics and Flurry sessions; onStop ends both, so the two methods must
     * stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Runs on every return to the screen: refreshes follows and unread count from the server,
     * rebuilds the options menu, opens any push stored under "nType" (-1 means none), then updates
     * review data before deciding whether to show the popup, so a first launch has its first-use
     * date stamped before the check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getUserFollows();
        getUnreadNotificationCount();
        supportInvalidateOptionsMenu();
        int typeId = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("nType", -1);
        if (typeId != -1) openPushedContent();

        updateFeedbackReviewData();

        if (reviewConditionsMet()) {
            showReviewFeedBackForm();
        }
    }

    /**
     * Ties review state to the app version hard-coded below. With no stored version it writes that
     * version and resets all four flags, and the local copy is set too so the same pass also
     * stamps the first-use date. A stored version that differs is left untouched: no flags are
     * reset and no date is written.
     */
    private void updateFeedbackReviewData() {
        final String version = "1.4.5";
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String storedVersion = preferences.getString(nfCurrentVersion, "");

        if (storedVersion.equals("")) {
            storedVersion = version;
            editor.putString(nfCurrentVersion, version);
            editor.putBoolean(nfRatedCurrentVersion, false);
            editor.putBoolean(nfGaveFeedbackCurrentVersion, false);
            editor.putBoolean(nfDeclinedToRate, false);
            editor.putBoolean(nfDeclinedToFeedback, false);
        }

        if (storedVersion.equals(version)) {
            long firstLoginInterval = preferences.getLong(nfFirstUseDate, -1);
            // -1 means never stamped, and 0 or below is handled the same way; the current time in
            // epoch milliseconds is stored.
            if (firstLoginInterval <= 0) {
                Date date = new Date();
                long firstLoginDate = date.getTime();
                editor.putLong(nfFirstUseDate, firstLoginDate);
            }
        }

        // A single commit writes both the version defaults and the timestamp.
        editor.commit();
    }

    /**
     * Asks the server for mUser's unread count; on success the "num_unread" field, read through
     * Utils.getIntNullSafe, updates the badge, and on failure a long toast is shown and the
     * previous count is kept.
     */
    public void getUnreadNotificationCount() {
        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUnreadNotificationCount(mUser.userId,
                new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        int unreadCount = Utils.getIntNullSafe(jsonObject.get("num_unread"));
                        updateNotificationBadgeWithCount(unreadCount);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(getApplicationContext(), "Error getting notification", Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Stores the count, redraws the drawer list so it can show the count, and re-picks the toolbar
     * icon.
     */
    public void updateNotificationBadgeWithCount(int updatedCount) {
        unreadNotificationCount = updatedCount;
        mAdapter.notifyDataSetChanged();
        updateDrawerIcon();
    }

    /**
     * True once at least 14 days have passed since first use and the user has not declined to
     * rate, rated, or given feedback for this version; a feedback decline does not block it.
     * Example: first use 15 days ago gives 1,296,000,000 ms, which is at least 14 × 86,400,000 =
     * 1,209,600,000, so with those three flags false the popup opens.
     */
    private boolean reviewConditionsMet() {
        boolean conditionsMet = false;
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long firstLoginInterval = preferences.getLong(nfFirstUseDate, -1);

        // Without a first-use timestamp the result stays false.
        if (firstLoginInterval != -1) {
            Date firstLoginDate = new Date(firstLoginInterval);
            Date now = new Date();
            long millisSinceFirstLogin = now.getTime() - firstLoginDate.getTime();

            long millisUntilPrompt = DateUtils.DAY_IN_MILLIS * nfDaysUntilPrompt;

            if (millisSinceFirstLogin >= millisUntilPrompt &&
                    !preferences.getBoolean(nfDeclinedToRate, false) &&
                    !preferences.getBoolean(nfRatedCurrentVersion, false) &&
                    !preferences.getBoolean(nfGaveFeedbackCurrentVersion, false)) {
                conditionsMet = true;
            }
        }

        return conditionsMet;
    }
    /**
     * True only inside the window from 7 to 14 days after first use, both ends included, and only
     * while no feedback decline, rating or feedback is recorded. Example: on day 10, 864,000,000
     * ms lies between 604,800,000 and 1,209,600,000, so with all flags false it returns true; on
     * day 15 it returns false whatever the flags.
     */
    public boolean shouldShowFeedbackNotification() {
        boolean shouldShow = false;
        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long firstLoginInterval = preferences.getLong(nfFirstUseDate, -1);

        // Requires a positive timestamp, so a missing value (-1) or 0 gives false.
        if (firstLoginInterval > 0) {
            Date firstLoginDate = new Date(firstLoginInterval);
            Date now = new Date();
            long millisSinceFirstLogin = now.getTime() - firstLoginDate.getTime();

            long millisUntilNotif = DateUtils.DAY_IN_MILLIS * nfDaysUntilNotify;
            long millisUntilPrompt = DateUtils.DAY_IN_MILLIS * nfDaysUntilPrompt;

            if (millisSinceFirstLogin >= millisUntilNotif &&
                    millisSinceFirstLogin <= millisUntilPrompt) {
                if (preferences.getBoolean(nfDeclinedToFeedback, false)) {
                    shouldShow = false;
                } else if (preferences.getBoolean(nfRatedCurrentVersion, false)) {
                    shouldShow = false;
                } else {
                    shouldShow = !preferences.getBoolean(nfGaveFeedbackCurrentVersion, false);
                }
            }
        }

        return shouldShow;
    }

    /**
     * Starts DeviceRegistrationIntentService with an intent that carries no extras.
     */
    private void registerDevice() {
        Integer userId = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("user_id", -1);
        Intent registerIntent = new Intent(this, DeviceRegistrationIntentService.class);
        startService(registerIntent);
    }

    /**
     * Clears the toolbar's built-in title because titles are shown in the separate toolbar_title
     * view that setToolbarTitle fills.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    public void setToolbarTitle(String toolbarTitle) {
        GothamTextView textView = (GothamTextView)findViewById(R.id.toolbar_title);
        textView.setText(toolbarTitle);
    }

    /**
     * The pager uses the support fragment manager, whose page tags onOptionsItemSelected and
     * onBackPressed rebuild to find the current tab.
     */
    private void initView() {
        mTabBar = (HandyTabBar)findViewById(R.id.tab_bar);
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mPageAdapter = new ListPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
    }

    /**
     * The style is built with fixed values: no indicator, dividers on, line setting 3. The two
     * drawable arrays match the pager positions by index: questions, projections, live, news,
     * profile, with off and on images at the same index.
     */
    private void initHandyTabBar() {
        //Tab Bar Style
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean drawDot = getIntent().getBooleanExtra("drawIndicator", false);
        boolean drawDivider = getIntent().getBooleanExtra("drawDivider", false);
        int drawLine = getIntent().getIntExtra("drawLine", 3);

        mTabBarStyle = new TabBarStyle.Builder(this)
                .setDrawIndicator(false)
                .setDrawDivider(true)
                .setDrawLine(3)
                .build();

        int lastDrawableOffId = R.drawable.profile_off;
        int lastDrawableOnId = R.drawable.profile_on;
        int[] res = new int[]{
                R.drawable.questions_off,
                R.drawable.projections_off,
                R.drawable.live_off,
                R.drawable.news_off,
                lastDrawableOffId};
        int[] sel_res = new int[]{
                R.drawable.questions_on,
                R.drawable.projections_on,
                R.drawable.live_on,
                R.drawable.news_on,
                lastDrawableOnId};
        CustomTabLayout customTabLayout = new CustomTabLayout(res, sel_res);

        mTabBar.attachToViewPager(mViewPager, customTabLayout, mTabBarStyle);
        // On each tab change the toolbar takes the title of that tab's visible fragment, and only
        // that fragment keeps an options menu.
        mTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setToolbarTitle(mPageAdapter.getFragmentToolbarTitle(position));
                mPageAdapter.invalidateFragmentMenus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Recomputes menus as if tab 0 were selected, whatever tab the pager shows.
     */
    public void invalidateFragmentMenu() {
        mPageAdapter.invalidateFragmentMenus(0);
    }

    /**
     * Inflates menu_base; returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //options in action bar
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    /**
     * Quick browse toggles the overlay; home either acts as back or opens the drawer; the filter
     * items return false so the fragment menus get the selection next; anything else goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean didHandle = true;

        switch (id) {
            case R.id.action_quick_browse:
                startQuickBrowse();
                break;
            case android.R.id.home:
                // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" +
                // position, so this finds the fragment shown for the current tab; with current
                // item 2 the tag ends in ":2".
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + mViewPager.getCurrentItem());
                boolean isContainerFragment = currentFragment != null && currentFragment instanceof ContainerFragment;

                // A non-null view means the container's view exists, so its child manager can be
                // inspected.
                if (isContainerFragment && currentFragment.getView() != null) {
                    ContainerFragment cf = (ContainerFragment)currentFragment;
                    int numberOfBackStackEntries = cf.getChildFragmentManager().getBackStackEntryCount();

                    // More than one child entry means a pushed screen is showing, so home behaves
                    // like back; with one entry the tab is at its root and home falls through to
                    // the drawer.
                    if (numberOfBackStackEntries > 1) {
                        this.onBackPressed();
                        break;
                    }
                }

                // The toggle returns true when it handled the home press by opening or closing the
                // drawer.
                if (mDrawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
                break;
            case R.id.filter_newest:
            case R.id.filter_most_votes:
            case R.id.filter_most_comments:
            case R.id.filter_unanswered:
            case R.id.action_filter:
                didHandle = false;
                break;
            default:
                // Not one of ours. Perform default menu processing
                didHandle = super.onOptionsItemSelected(item);
                break;
        }

        return didHandle;
    }

    // Fired when the back button is pressed
    @Override
    public void onBackPressed() {
        // While quick browse is open, back first pops the overlay's own child stack; once that is
        // empty it closes the overlay the same way startQuickBrowse does, restoring the drawer and
        // tab 0's menu. The title is reset to "QUESTIONS" in both cases.
        if (quickBrowseView.getVisibility() == View.VISIBLE) {
            FragmentManager childFragmentManager = quickBrowseFragment.getChildFragmentManager();
            setToolbarTitle("QUESTIONS");

            if (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack();

            } else {
                setDrawerState(true);
                quickBrowseView.setVisibility(View.INVISIBLE);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(quickBrowseFragment);
                transaction.commit();
                // Runs the removal at once, so the fragment is gone before menus are recomputed.
                fragmentManager.executePendingTransactions();

                mPageAdapter.invalidateFragmentMenus(0);
            }

        } else {
            // Outside quick browse, back pops a pushed screen off the current tab when its child
            // stack holds more than one entry, then recomputes menus for that tab; at a tab's
            // root, or before its view exists, it asks whether to leave the app. A current page
            // that is not a ContainerFragment ignores the press.
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + mViewPager.getCurrentItem());
            if (currentFragment != null && currentFragment instanceof ContainerFragment) {
                if (currentFragment.getView() != null) {
                    ContainerFragment cf = (ContainerFragment) currentFragment;
                    int childBackStackCount = cf.getChildFragmentManager().getBackStackEntryCount();
                    if (childBackStackCount > 1) {
                        if (cf.getChildFragmentManager().getBackStackEntryCount() == 2) {
                            setDrawerState(true);
                        } else {
                            setDrawerState(true);
                        }

                        cf.popCurrentFragment();
                        mPageAdapter.invalidateFragmentMenus(mViewPager.getCurrentItem());
                    } else {
                        showQuitPrompt();
                    }
                } else {
                    showQuitPrompt();
                }
            }
        }
    }

    /**
     * Keeps one ContainerFragment per tab in these five fields and hands out the same instance
     * until its visible fragment is gone.
     */
    private class ListPageAdapter extends FragmentPagerAdapter {
        private ContainerFragment firstFragment;
        private ContainerFragment secondFragment;
        private ContainerFragment thirdFragment;
        private ContainerFragment fourthFragment;
        private ContainerFragment fifthFragment;

        public ListPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 3 map to Questions, Projections, Live and News, and every other position
         * builds the Profile tab for mUser. A container is rebuilt with a fresh root fragment when
         * none exists yet or when its getVisibleFragment returns null.
         */
        @Override
        public Fragment getItem(int position) {
            ContainerFragment containerFragment;

            if (position == 0) {
                if (firstFragment == null || firstFragment.getVisibleFragment() == null) {
                    BrowseFragment fragment = BrowseFragment.newInstance();
                    fragment.toolbarTitle = "QUESTIONS";
                    fragment.setShowingChild(false);
                    firstFragment = ContainerFragment.newInstance(fragment);
                }
                containerFragment = firstFragment;

            } else if (position == 1) {
                if (secondFragment == null || secondFragment.getVisibleFragment() == null) {
                    ProjectionsFragment fragment = new ProjectionsFragment();
                    fragment.toolbarTitle = "PROJECTIONS";
                    fragment.setShowingChild(false);
                    secondFragment = ContainerFragment.newInstance(fragment);
                }
                containerFragment = secondFragment;

            } else if (position == 2) {
                if (thirdFragment == null || thirdFragment.getVisibleFragment() == null) {
                    LiveFragment fragment = new LiveFragment();
                    fragment.toolbarTitle = "LIVE";
                    fragment.setShowingChild(false);
                    thirdFragment = ContainerFragment.newInstance(fragment);
                }
                containerFragment = thirdFragment;

            } else if (position == 3) {
                if (fourthFragment == null || fourthFragment.getVisibleFragment() == null) {
                    NewsListFragment fragment = NewsListFragment.newInstance();
                    fragment.toolbarTitle = "NEWS";
                    fragment.setShowingChild(false);
                    fourthFragment = ContainerFragment.newInstance(fragment);
                }
                containerFragment = fourthFragment;

            } else {
                if (fifthFragment == null || fifthFragment.getVisibleFragment() == null) {
                    ProfileFragment fragment = ProfileFragment.newInstance(mUser);
                    fragment.toolbarTitle = "PROFILE";
                    fragment.setShowingChild(false);
                    fifthFragment = ContainerFragment.newInstance(fragment);
                }
                containerFragment = fifthFragment;
            }

            return containerFragment;
        }

        @Override
        public int getCount() {
            // Five tabs, one for each icon pair set up in initHandyTabBar.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * POSITION_UNCHANGED tells the pager that its pages never move or disappear, so
         * notifyDataSetChanged does not replace them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_UNCHANGED;
        }

        /**
         * Unlike getItem, only creates a container when none exists, then returns the visible
         * fragment's title, or the empty string when it has none. Positions outside 0 to 4 return
         * the empty string.
         */
        public String getFragmentToolbarTitle(int position) {
            String title = "";

            if (position == 0) {
                if (this.firstFragment == null) {
                    BrowseFragment fragment = BrowseFragment.newInstance();
                    fragment.toolbarTitle = "QUESTIONS";
                    fragment.setShowingChild(false);
                    this.firstFragment = ContainerFragment.newInstance(fragment);
                }
                final BaseFragment firstBaseFragment = this.firstFragment.getVisibleFragment();
                title = firstBaseFragment == null ? "" : firstBaseFragment.toolbarTitle;

            } else if (position == 1) {
                if (this.secondFragment == null) {
                    ProjectionsFragment fragment = new ProjectionsFragment();
                    fragment.toolbarTitle = "PROJECTIONS";
                    fragment.setShowingChild(false);
                    secondFragment = ContainerFragment.newInstance(fragment);
                }
                final BaseFragment secondBaseFragment = secondFragment.getVisibleFragment();
                title = secondBaseFragment == null ? "" : secondBaseFragment.toolbarTitle;

            } else if (position == 2) {
                if (thirdFragment == null) {
                    LiveFragment fragment = new LiveFragment();
                    fragment.toolbarTitle = "LIVE";
                    fragment.setShowingChild(false);
                    this.thirdFragment = ContainerFragment.newInstance(fragment);
                }
                final BaseFragment thirdBaseFragment = thirdFragment.getVisibleFragment();
                title = thirdBaseFragment == null ? "" : thirdBaseFragment.toolbarTitle;

            } else if (position == 3) {
                if (fourthFragment == null) {
                    NewsListFragment fragment = NewsListFragment.newInstance();
                    fragment.toolbarTitle = "NEWS";
                    fragment.setShowingChild(false);
                    this.fourthFragment = ContainerFragment.newInstance(fragment);
                }
                final BaseFragment fourthBaseFragment = fourthFragment.getVisibleFragment();
                title = fourthBaseFragment == null ? "" : fourthBaseFragment.toolbarTitle;

            } else if (position == 4) {
                if (fifthFragment == null) {
                    ProfileFragment fragment = ProfileFragment.newInstance(mUser);
                    fragment.toolbarTitle = "PROFILE";
                    fragment.setShowingChild(false);
                    this.fifthFragment = ContainerFragment.newInstance(fragment);
                }
                final BaseFragment fifthBaseFragment = fifthFragment.getVisibleFragment();
                title = fifthBaseFragment == null ? "" : fifthBaseFragment.toolbarTitle;
            }

            return title;
        }

        /**
         * Only the visible fragment of the tab at position keeps an options menu; every other
         * tab's fragment loses it. Tab 0 also loses it while quick browse is visible. Tabs with no
         * container yet are skipped. setHasOptionsMenu rebuilds the menu when a flag changes; an
         * unconditional rebuild here would recreate BrowseFragment's menu, which calls back here,
         * on every frame.
         */
        private void invalidateFragmentMenus(int position) {
            final BaseFragment firstBaseFragment = this.firstFragment == null ? null : this.firstFragment.getVisibleFragment();
            final BaseFragment secondBaseFragment = this.secondFragment == null ? null : this.secondFragment.getVisibleFragment();
            final BaseFragment thirdBaseFragment = this.thirdFragment == null ? null : this.thirdFragment.getVisibleFragment();
            final BaseFragment fourthBaseFragment = this.fourthFragment == null ? null : this.fourthFragment.getVisibleFragment();
            final BaseFragment fifthBaseFragment = this.fifthFragment == null ? null : this.fifthFragment.getVisibleFragment();
            // Array index equals pager position, which the loop compares with position.
            BaseFragment[] baseFragments = new BaseFragment[]{firstBaseFragment, secondBaseFragment, thirdBaseFragment, fourthBaseFragment, fifthBaseFragment};

            for (int i = 0; i < baseFragments.length; i++) {
                if (baseFragments[i] != null) {
                    if (i == 0) {
                        baseFragments[0].setHasOptionsMenu(quickBrowseView.getVisibility() == View.INVISIBLE && i == position);
                    } else {
                        baseFragments[i].setHasOptionsMenu(i == position);
                    }
                }
            }
        }
    }

    /**
     * Handles a stored push once. "nType" and the matching id key are removed and committed before
     * any API call returns, so a failed fetch is not retried on the next resume. The new screen is
     * pushed onto whichever tab is current. Id keys read -1 when absent, and then no screen is
     * opened, but the type is still consumed, as is a type with no constant.
     */
    public void openPushedContent() {
        SharedPreferences preferences = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int typeId = preferences.getInt("nType", -1);

        if (typeId != -1) {
            editor.remove("nType");

            final Notification.NotificationType nType = Notification.NotificationType.valueOf(typeId);
            if (nType != null) switch (nType) {
                case PUSH_GRADED: {
                    // PUSH_GRADED opens the user's own profile on its answered list without any
                    // server call.
                    if (mUser == null) {
                        logout();
                    } else {
                        final ProfileFragment profileFragment = ProfileFragment.newInstance(mUser);
                        profileFragment.setShowingChild(true);
                        profileFragment.toolbarTitle = "PROFILE";
                        profileFragment.questionViewStyle = Question.ViewStyle.SELF;
                        profileFragment.changeActivityType(ProfileFragment.ActivityType.ANSWERED);

                        // getItem returns the cached container for the current tab, and the new
                        // screen is pushed through the listener of its visible fragment.
                        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
                        if (currentFragment instanceof ContainerFragment) {
                            final ContainerFragment cf = (ContainerFragment)currentFragment;
                            final BaseFragment bf = cf.getVisibleFragment();
                            bf.fragmentListener.onSwitchFragment(profileFragment);
                        }
                    }
                    break;
                }
                case PUSH_COMMENTED: {
                    int questionId = preferences.getInt("pushQuestionId", -1);

                    if (questionId != -1) {
                        editor.remove("pushQuestionId");

                        final ApiClient apiClient = new ApiClient(true);
                        apiClient.zalroVikService.getQuestion(questionId, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                final JsonObject questionJson = Utils.getJsonObjectNullSafe(jsonObject.get("question"));
                                if (questionJson != null) {
                                    // The question is built with mUser's id and the SELF view
                                    // style; a reply without a "question" object opens nothing.
                                    final Question q = new Question(questionJson, false, mUser.userId, Question.ViewStyle.SELF);
                                    final CommentFragment fragment = CommentFragment.newInstance(q);
                                    fragment.setShowingChild(true);
                                    fragment.toolbarTitle = "COMMENTS";

                                    final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
                                    if (currentFragment instanceof ContainerFragment) {
                                        final ContainerFragment cf = (ContainerFragment)currentFragment;
                                        final BaseFragment bf = cf.getVisibleFragment();
                                        bf.fragmentListener.onSwitchFragment(fragment);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Toast.makeText(getApplicationContext(), "Error getting comment", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                case PUSH_FOLLOWED: {
                    int followerId = preferences.getInt("pushUserId", -1);

                    if (followerId != -1) {
                        editor.remove("pushUserId");

                        final ApiClient apiClient = new ApiClient(true);
                        apiClient.zalroVikService.getUser(followerId, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                if (jsonObject != null) {
                                    JsonElement errorElement = jsonObject.get("error");
                                    // An absent "error" field counts as success; any non-zero code
                                    // drops the reply silently, as does a network failure.
                                    int errorCode = errorElement == null ? 0 : errorElement.getAsInt();
                                    if (errorCode == 0) {
                                        JsonObject userJson = Utils.getJsonObjectNullSafe(jsonObject.get("user"));
                                        if (userJson != null) {
                                            User user = new User(userJson);

                                            final ProfileFragment profileFragment = ProfileFragment.newInstance(user);
                                            profileFragment.setShowingChild(true);
                                            profileFragment.toolbarTitle = "PROFILE";
                                            // SELF view style when the fetched user equals mUser
                                            // by User.equals, OTHER otherwise.
                                            profileFragment.questionViewStyle = user.equals(mUser) ? Question.ViewStyle.SELF : Question.ViewStyle.OTHER;

                                            final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
                                            if (currentFragment instanceof ContainerFragment) {
                                                final ContainerFragment cf = (ContainerFragment)currentFragment;
                                                final BaseFragment bf = cf.getVisibleFragment();
                                                bf.fragmentListener.onSwitchFragment(profileFragment);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
                    }
                    break;
                }
                case PUSH_CLOSED: {
                    int askerId = preferences.getInt("pushAskerId", -1);

                    if (askerId != -1) {
                        editor.remove("pushAskerId");

                        if (mUser == null) {
                            logout();
                        } else {
                            final ProfileFragment profileFragment = ProfileFragment.newInstance(mUser);
                            profileFragment.setShowingChild(true);
                            profileFragment.toolbarTitle = "PROFILE";
                            profileFragment.questionViewStyle = Question.ViewStyle.SELF;
                            // If askerId equals mUser.userId the profile opens on ASKED, otherwise
                            // on ANSWERED.
                            profileFragment.changeActivityType((askerId == mUser.userId) ? ProfileFragment.ActivityType.ASKED : ProfileFragment.ActivityType.ANSWERED);

                            final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
                            if (currentFragment instanceof ContainerFragment) {
                                final ContainerFragment cf = (ContainerFragment)currentFragment;
                                final BaseFragment bf = cf.getVisibleFragment();
                                bf.fragmentListener.onSwitchFragment(profileFragment);
                            }
                        }
                    }
                    break;
                }
            }
            editor.commit();
        }
    }

    /**
     * Fetches the user stored under "user_id" (-1 when absent); a reply with no "error" field or
     * an error of 0 goes to handleUserInfo, while other codes and network failures are dropped.
     */
    public void getUserInfo() {
        final Integer userId = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("user_id", -1);
        final ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUser(userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if (jsonObject != null) {
                    JsonElement errorElement = jsonObject.get("error");
                    int errorCode = errorElement == null ? 0 : errorElement.getAsInt();
                    if (errorCode == 0) {
                        handleUserInfo(jsonObject);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Loads whom mUser follows; the same error rule applies, and only a successful reply reaches
     * handleUserFollows.
     */
    public void getUserFollows() {
        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getUserFollows(mUser.userId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if (jsonObject != null) {
                    JsonElement errorElement = jsonObject.get("error");
                    int errorCode = errorElement == null ? 0 : errorElement.getAsInt();
                    if (errorCode == 0) {
                        handleUserFollows(jsonObject);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Replaces mUser with the server's copy, fills its reputation counters and following flag when
     * a "reputation" object is present, and takes rank and score from the rankings entry named
     * "Overall". It then refreshes the drawer and starts the follows and unread-count requests, so
     * those two run for the new user. A reply without a "user" object changes nothing.
     */
    public void handleUserInfo(final JsonObject response) {
        JsonObject userJson = Utils.getJsonObjectNullSafe(response.get("user"));

        if (userJson != null) {
            mUser = new User(userJson);
            JsonObject reputationJson = Utils.getJsonObjectNullSafe(response.get("reputation"));

            if (reputationJson != null) {
                mUser.questionsAnswered = Utils.getIntNullSafe(reputationJson.get("qna_gradable_answers"));
                mUser.questionsAsked = Utils.getIntNullSafe(reputationJson.get("qna_gradable_questions"));
                mUser.comments = Utils.getIntNullSafe(reputationJson.get("qna_gradable_question_comments"));

                mUser.followedByLoggedInUser = Utils.getBooleanNullSafe(response.get("is_following"));
            }

            overallLeaderboardUser.user = mUser;
            JsonElement rankingJson = response.get("rankings");
            if (rankingJson instanceof JsonArray) {
                JsonArray rankingsArray = (JsonArray) rankingJson;
                for (JsonElement jsonElement : rankingsArray) {
                    if (jsonElement instanceof JsonObject) {
                        JsonObject rankingObject = (JsonObject) jsonElement;
                        // A missing name defaults to "-", which never matches "Overall"; if
                        // several entries are named "Overall", the last one wins.
                        String leaderboardName = Utils.getStringNullSafe(rankingObject.get("leaderboard_name"), "-");
                        if (leaderboardName.equals("Overall")) {
                            overallLeaderboardUser.rank = Utils.getIntNullSafe(rankingObject.get("rank"));
                            overallLeaderboardUser.score = Utils.getIntNullSafe(rankingObject.get("score"));
                        }
                    }
                }
            }

            mAdapter.mUser = mUser;
            mAdapter.notifyDataSetChanged();

            getUserFollows();
            getUnreadNotificationCount();
        }
    }

    /**
     * Counts the keys of the "users" object as the number followed, so two keys give 2; when
     * Utils.getJsonObjectNullSafe yields null the count is 0. The drawer is then redrawn with the
     * updated user.
     */
    public void handleUserFollows(final JsonObject response) {
        final JsonObject followerMap = Utils.getJsonObjectNullSafe(response.get("users"));
        if (followerMap != null) {
            mUser.usersFollowed = followerMap.entrySet().size();

        } else {
            mUser.usersFollowed = 0;
        }

        mAdapter.mUser = mUser;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Enabling unlocks the drawer and shows the menu indicator; disabling locks it closed and
     * hides the indicator, which is how quick browse keeps the drawer out of reach.
     */
    public void setDrawerState(boolean isEnabled) {
        if (isEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    /**
     * Toggles the overlay by its visibility. Opening locks the drawer, shows the overlay, creates
     * a new QuickBrowseFragment wired back to this activity and adds it to quick_browse_question;
     * closing reverses each step and removes the fragment at once.
     */
    public void startQuickBrowse() {
        if (quickBrowseView.getVisibility() == View.VISIBLE) {
            setDrawerState(true);

            setToolbarTitle("QUESTIONS");
            quickBrowseView.setVisibility(View.INVISIBLE);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(quickBrowseFragment);
            transaction.commit();
            fragmentManager.executePendingTransactions();

            mPageAdapter.invalidateFragmentMenus(0);

        } else {
            setDrawerState(false);

            quickBrowseView.setVisibility(View.VISIBLE);

            quickBrowseFragment = new QuickBrowseFragment();
            quickBrowseFragment.setShowingChild(true);
            quickBrowseFragment.quickBrowseInterface = this;

            // Runs after the overlay becomes visible, so tab 0's fragment drops its menu; on close
            // the same call runs after hiding it, so tab 0 gets its menu back.
            mPageAdapter.invalidateFragmentMenus(0);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.quick_browse_question, quickBrowseFragment);
            transaction.commit();
        }
    }

    /**
     * Called by the overlay fragment to show or hide the Next and Back labels it drives.
     */
    @Override
    public void setNextVisibility(int visibility) {
        quickNext.setVisibility(visibility);
    }

    @Override
    public void setBackVisibility(int visibility) {
        quickBack.setVisibility(visibility);
    }

    /**
     * startQuickBrowse toggles, so this closes the overlay when it is open, then asks the current
     * tab's BrowseFragment to show the question's comments; nothing happens if the current tab's
     * visible fragment is not a BrowseFragment.
     */
    @Override
    public void openCommentFromQuickBrowse(Question q) {
        startQuickBrowse();
        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());

        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();

            if (bf instanceof BrowseFragment) {
                final BrowseFragment browse = (BrowseFragment)bf;
                browse.viewComments(q);
            }
        }
    }

    /**
     * Same path as openCommentFromQuickBrowse, but opens the asker's profile by user id.
     */
    @Override
    public void openProfileFromQuickBrowse(int userId) {
        startQuickBrowse();
        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());

        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();

            if (bf instanceof BrowseFragment) {
                final BrowseFragment browse = (BrowseFragment)bf;
                browse.openProfileFromQuestionAsker(userId);
            }
        }
    }

    /**
     * Returns the adapter's container for the tab at index, building it if needed; null only when
     * the item is not a ContainerFragment.
     */
    public ContainerFragment getContainerAtIndex(int index) {
        Fragment currentFragment = mPageAdapter.getItem(index);

        if (currentFragment instanceof ContainerFragment) {
            currentFragment = (ContainerFragment)currentFragment;
        } else {
            currentFragment = null;
        }

        return (ContainerFragment)currentFragment;
    }

    /**
     * Passes the "logout" flag to LoginActivity, and finish drops this activity so back does not
     * return to it.
     */
    public void logout() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra("logout", true);
        startActivity(intent);
        finish();
    }

    /**
     * Posted to the UI thread so callers on any thread can use it. Yes sends the task to the
     * background with moveTaskToBack(true) instead of finishing, and No only dismisses the dialog.
     */
    public void showQuitPrompt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(TabBarActivity.this)
                        .setTitle("zalroVik")
                        .setMessage("Do you want to exit the app?")
                        .setCancelable(true)
                        .setNegativeButton("No", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TabBarActivity.this.moveTaskToBack(true);
                            }
                        })
                        .create()
                        .show();
            }
        });

    }

    /**
     * Closes the drawer and pushes the signed-in user's profile onto the current tab; with no user
     * only the drawer closes.
     */
    public void openProfile() {
        mDrawerLayout.closeDrawers();

        if (mUser != null) {
            final ProfileFragment profileFragment = ProfileFragment.newInstance(mUser);
            profileFragment.setShowingChild(true);
            profileFragment.toolbarTitle = "PROFILE";
            profileFragment.questionViewStyle = Question.ViewStyle.SELF;

            final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
            if (currentFragment instanceof ContainerFragment) {
                final ContainerFragment cf = (ContainerFragment)currentFragment;
                final BaseFragment bf = cf.getVisibleFragment();
                bf.fragmentListener.onSwitchFragment(profileFragment);
            }
        }
    }

    /**
     * Picks the navigation icon by priority: purple bubble during the feedback window, else red
     * bubble when unread notifications exist, else plain white. Example: day 9 with 3 unread shows
     * purple.
     */
    public void updateDrawerIcon(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (shouldShowFeedbackNotification()) {
            Log.i("NAVICON", "purple");
            // Replace the color for the drawer icon
            toolbar.setNavigationIcon(R.drawable.menu_icon_purple_bubble);
        } else if (unreadNotificationCount > 0) {
            Log.i("NAVICON", "red");
            toolbar.setNavigationIcon(R.drawable.menu_icon_red_bubble);
        } else {
            Log.i("NAVICON", "white");
            // Replace the color for the drawer icon
            toolbar.setNavigationIcon(R.drawable.menu_white);
        }
    }

    /**
     * This and the drawer actions below share one pattern: close the drawer, build the screen with
     * setShowingChild(true) and a toolbar title, and push it onto the current tab through its
     * visible fragment's listener.
     */
    public void showNotifications() {
        mDrawerLayout.closeDrawers();

        final NotificationFragment notificationFragment = NotificationFragment.newInstance(mUser);
        notificationFragment.setShowingChild(true);
        notificationFragment.toolbarTitle = "NOTIFICATIONS";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(notificationFragment);
        }
    }

    public void showCategorySearch() {
        mDrawerLayout.closeDrawers();

        final SearchFragment searchFragment = SearchFragment.newInstance(mUser);
        searchFragment.setShowingChild(true);
        searchFragment.toolbarTitle = "SEARCH";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(searchFragment);
        }
    }

    public void showPrivacyPolicy() {
        mDrawerLayout.closeDrawers();

        // Loads the URL stored in the privacy_policy_url string resource.
        final WebViewFragment webViewFragment = WebViewFragment.newInstance(getString(R.string.privacy_policy_url));
        webViewFragment.setShowingChild(true);
        webViewFragment.toolbarTitle = "PRIVACY POLICY";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(webViewFragment);
        }
    }

    public void showDoNotSell() {
        mDrawerLayout.closeDrawers();

        // Loads the URL stored in the ccpa_dns_url string resource.
        final WebViewFragment webViewFragment = WebViewFragment.newInstance(getString(R.string.ccpa_dns_url));
        webViewFragment.setShowingChild(true);
        webViewFragment.toolbarTitle = "DO NOT SELL";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(webViewFragment);
        }
    }

    /**
     * Uses mUser.userId, the static overall category id and the Overall rank and score filled in
     * by handleUserInfo.
     */
    public void openOverallLeaderboard() {
        mDrawerLayout.closeDrawers();

        final LeaderboardFragment leaderboardFragment = LeaderboardFragment.newInstance(mUser.userId, overallLeaderboardCategoryId, overallLeaderboardUser);
        leaderboardFragment.setShowingChild(true);
        leaderboardFragment.toolbarTitle = "OVERALL";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(leaderboardFragment);
        }
    }

    public void openRankings() {
        mDrawerLayout.closeDrawers();

        final LeaderboardRankingsFragment leaderboardRankingsFragment = LeaderboardRankingsFragment.newInstance(mUser);
        leaderboardRankingsFragment.setShowingChild(true);
        leaderboardRankingsFragment.toolbarTitle = "YOUR RANKINGS";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(leaderboardRankingsFragment);
        }
    }

    public void openLeaderboardSearch() {
        mDrawerLayout.closeDrawers();

        final LeaderboardSearchFragment leaderboardSearchFragment = LeaderboardSearchFragment.newInstance();
        leaderboardSearchFragment.setShowingChild(true);
        leaderboardSearchFragment.toolbarTitle = "LEADERBOARD SEARCH";

        final Fragment currentFragment = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (currentFragment instanceof ContainerFragment) {
            final ContainerFragment cf = (ContainerFragment) currentFragment;
            final BaseFragment bf = cf.getVisibleFragment();
            bf.fragmentListener.onSwitchFragment(leaderboardSearchFragment);
        }
    }

    /**
     * Inside the 7-to-14-day window the drawer's feedback entry opens the popup; otherwise it goes
     * straight to the email composer.
     */
    public void showFeedback() {
        mDrawerLayout.closeDrawers();

        if (shouldShowFeedbackNotification()) {
            showReviewFeedBackForm();

        } else {
            feedbackClicked();
        }
    }

    /**
     * Records the display in both Flurry and the Google Analytics app tracker before showing the
     * popup.
     */
    public void showReviewFeedBackForm() {
        FlurryAgent.logEvent("Showed_Review_Popup");
        zalroVikApplication app = (zalroVikApplication) getApplication();
        Tracker appTracker = app.getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        appTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Review")
                .setAction("Display")
                .setLabel("Shown Review Popup")
                .build());
        reviewForm.setVisibility(View.VISIBLE);
    }

    /**
     * The rated flag is committed before the store is opened, so it stays set even when no app can
     * open the link, and from then on neither the popup nor the icon nudge appears.
     */
    private void reviewClicked() {
        FlurryAgent.logEvent("Opted_To_Rate_App");
        zalroVikApplication app = (zalroVikApplication) getApplication();
        Tracker appTracker = app.getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        appTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Review")
                .setAction("Row Select")
                .setLabel("Opted To Rate App")
                .build());

        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(nfRatedCurrentVersion, true);
        editor.commit();

        // The market scheme with this app's package name points at its store page.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // Checks for a handler first, since startActivity throws when none exists; with none, a
        // short toast appears instead.
        if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0){
            startActivity(goToMarket);
        } else {
            Toast.makeText(this, "Cannot open market URL.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks feedback as given for this version, which ends both the nudge and the popup, then
     * opens a chooser for an ACTION_SENDTO mail intent with a fixed subject; with no mail app a
     * short toast appears.
     */
    private void feedbackClicked() {
        FlurryAgent.logEvent("Opted_To_Leave_Feedback");
        zalroVikApplication app = (zalroVikApplication) getApplication();
        Tracker appTracker = app.getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        appTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Review")
                .setAction("Row Select")
                .setLabel("Opted To Leave Feedback")
                .build());

        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(nfGaveFeedbackCurrentVersion, true);
        editor.commit();

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Android] zalroVik Feedback");

        try {
            startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the decline and picks its flag from elapsed time: strictly more than 14 days sets
     * the decline-to-rate flag, which stops the popup; 14 days or less sets the
     * decline-to-feedback flag, which stops only the icon nudge. Example: exactly 14 days
     * (1,209,600,000 ms) is not greater, so the feedback flag is set.
     */
    private void closeReviewFeedbackForm() {
        FlurryAgent.logEvent("Declined_To_Rate_App");
        zalroVikApplication app = (zalroVikApplication) getApplication();
        Tracker appTracker = app.getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        appTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Review")
                .setAction("Row Select")
                .setLabel("Declined To Rate App")
                .build());

        SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long firstLoginInterval = preferences.getLong(nfFirstUseDate, -1);

        // Without a first-use date nothing is written, though the analytics events above are still
        // sent.
        if (firstLoginInterval != -1) {
            Date now = new Date();
            long millisSinceFirstLogin = now.getTime() - firstLoginInterval;

            long millisUntilPrompt = DateUtils.DAY_IN_MILLIS * nfDaysUntilPrompt;

            if (millisSinceFirstLogin > millisUntilPrompt) {
                editor.putBoolean(nfDeclinedToRate, true);
            } else {
                editor.putBoolean(nfDeclinedToFeedback, true);
            }
            editor.commit();
        }
    }
}
