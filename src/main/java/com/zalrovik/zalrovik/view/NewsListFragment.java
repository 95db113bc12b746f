/*
 * Shows a paged news list in one of two modes, player news blurbs or full articles, filtered by
 * sport, and opens the item the user taps. getPlayerNews and getRecentArticles each fetch one page
 * at current_article_index for the current filter and append unseen items to the list the adapter
 * shares. loadMore, a pull-to-refresh, the mode buttons and the filter menu all move that offset
 * before fetching. canLoadMore and isLoading gate the scroll-driven paging, and the two callbacks
 * set both of them. Tapped articles open in a custom tab, while blurbs open a PlayerNewsFragment
 * inside the news container.
 */
package com.zalrovik.zalrovik.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.data.ApiClient;
import com.zalrovik.zalrovik.model.NewsArticle;
import com.zalrovik.zalrovik.model.PlayerNewsBlurb;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewsListFragment extends BaseFragment implements NewsList.NewsListInterface {

    /**
     * Page size, sent as the request limit and compared with the response size to decide whether
     * more pages exist.
     */
    private int article_limit = 10;
    /**
     * Offset of the next request. Resets set it to 0, and loadMore sets it to the length of the
     * list shown, so 10 loaded blurbs make the next page start at 10.
     */
    private int current_article_index = 0;
    /**
     * The same list instances are handed to the adapter in onCreateView, so clearing or appending
     * here changes what the list renders once notifyDataSetChanged runs.
     */
    private ArrayList<NewsArticle> articles = new ArrayList<>();
    private ArrayList<PlayerNewsBlurb> blurbs = new ArrayList<>();
    private NewsFilter filter = NewsFilter.NFSportType_ALL;
    /**
     * Selects which list, which fetch method and which adapter mode are in use. It starts in blurb
     * mode, matching the adapter setup in onCreateView.
     */
    private boolean showingNewsBlurbs = true;
    /**
     * False once a page comes back shorter than article_limit. Any reset of the offset sets it
     * back to true.
     */
    private boolean canLoadMore = true;
    /**
     * Set while a request is outstanding, so scroll events firing repeatedly at the bottom start
     * only one page load.
     */
    private boolean isLoading = false;

    private View rootView;

    private ListView newsList;
    private NewsList adapter;
    private Button player_news_button;
    private Button articles_button;

    private SwipeRefreshLayout swipeLayout;

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is only inflated while this fragment's view is visible, so the sport filter
        // does not appear for other tabs.
        if (getView().getVisibility() == View.VISIBLE) {
            inflater.inflate(R.menu.menu_news, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Kept so that picking the filter already active triggers no refetch.
        NewsFilter filterOld = filter;

        switch (id) {
            case R.id.filter_allSports:
                filter = NewsFilter.NFSportType_ALL;
                break;
            case R.id.filter_golf:
                filter = NewsFilter.NFSportType_GOLF;
                break;
            case R.id.filter_mlb:
                filter = NewsFilter.NFSportType_MLB;
                break;
            case R.id.filter_nba:
                filter = NewsFilter.NFSportType_NBA;
                break;
            case R.id.filter_ncaab:
                filter = NewsFilter.NFSportType_NCAAB;
                break;
            case R.id.filter_ncaaf:
                filter = NewsFilter.NFSportType_NCAAF;
                break;
            case R.id.filter_nfl:
                filter = NewsFilter.NFSportType_NFL;
                break;
            case R.id.filter_nhl:
                filter = NewsFilter.NFSportType_NHL;
                break;
            case R.id.filter_soccer:
                filter = NewsFilter.NFSportType_SOCCER;
                break;
            default:
                // Unknown items go to the superclass. Every recognized filter item returns true
                // below, whether or not the filter changed.
                return super.onOptionsItemSelected(item);
        }

        // Only the list for the current mode is cleared, so the offset becomes 0 and the first
        // page is fetched for the new sport. The other list is cleared anyway when the mode
        // buttons switch to it.
        if (filterOld != filter) {
            if (showingNewsBlurbs) {
                blurbs.clear();
                current_article_index = blurbs.size();
                adapter.newsBlurbs = blurbs;
                adapter.notifyDataSetChanged();
                getPlayerNews();
            } else {
                articles.clear();
                current_article_index = articles.size();
                adapter.newsArticles = articles;
                adapter.notifyDataSetChanged();
                getRecentArticles();
            }
            canLoadMore = true;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news, container, false);

        rootView.setBackgroundColor(Color.BLACK);

        progressBarHolder = (FrameLayout) rootView.findViewById(R.id.progressBarHolder);

        newsList = (ListView) rootView.findViewById(R.id.listview_newslist);

        adapter = new NewsList(getActivity(), articles, blurbs);
        adapter.showingNewsBlurbs = true;
        adapter.newsListInterface = this;
        newsList.setAdapter(adapter);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_news);
        // Each scroll callback checks whether the last row is showing and whether the list sits at
        // its very top.
        newsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                int endTrigger = 0;
                // With endTrigger 0, a list of 10 rows asks for more once position 9 is visible.
                // An empty list never triggers, and loadMore itself drops the call while loading
                // or when no pages remain.
                if (newsList.getCount() != 0 &&  (newsList.getLastVisiblePosition() >= newsList.getCount() - 1 - endTrigger)) {
                    loadMore();
                }
                // Pull-to-refresh is enabled only when row 0 is visible with its top at 0, so
                // dragging down mid-list scrolls instead of refreshing. With no child views it
                // stays disabled.
                if (newsList != null && newsList.getChildCount() > 0) {
                    boolean firstItemVisible = newsList.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = newsList.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeLayout.setEnabled(enable);
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts paging from offset 0 of the list shown. The swipe spinner is
                // dismissed at once, and the loading indicator covers the request.
                current_article_index = 0;
                if (showingNewsBlurbs) {
                    blurbs.clear();
                    getPlayerNews();
                } else {
                    articles.clear();
                    getRecentArticles();
                }
                adapter.newsArticles = articles;
                adapter.notifyDataSetChanged();
                canLoadMore = true;
                swipeLayout.setRefreshing(false);
            }
        });

        player_news_button = (Button) rootView.findViewById(R.id.button_player_news);
        player_news_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching from article mode. It swaps the highlight colors,
                // resets paging, clears the blurb list and fetches the first page.
                if (!showingNewsBlurbs) {
                    current_article_index = 0;
                    canLoadMore = true;
                    player_news_button.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    player_news_button.setTextColor(getResources().getColor(R.color.white));
                    articles_button.setBackgroundColor(getResources().getColor(R.color.white));
                    articles_button.setTextColor(getResources().getColor(R.color.dark_blue));
                    showingNewsBlurbs = true;
                    adapter.showingNewsBlurbs = true;
                    blurbs.clear();
                    FlurryAgent.logEvent("Selected Player News Filter");
                    getPlayerNews();
                }
            }
        });

        articles_button = (Button) rootView.findViewById(R.id.button_articles);
        articles_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mirror of the player news button: it switches to article mode, clears the
                // articles and fetches their first page.
                if (showingNewsBlurbs) {
                    current_article_index = 0;
                    canLoadMore = true;
                    player_news_button.setBackgroundColor(getResources().getColor(R.color.white));
                    player_news_button.setTextColor(getResources().getColor(R.color.dark_blue));
                    articles_button.setBackgroundColor(getResources().getColor(R.color.dark_blue));
                    articles_button.setTextColor(getResources().getColor(R.color.white));
                    showingNewsBlurbs = false;
                    adapter.showingNewsBlurbs = false;
                    articles.clear();
                    FlurryAgent.logEvent("Selected Recent News Filter");
                    getRecentArticles();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every resume. It fetches the mode shown at the current offset, and any item that
        // contains() finds already in the list is skipped.
        if (showingNewsBlurbs) {
            getPlayerNews();
        } else {
            getRecentArticles();
        }

        Tracker appTracker = ((zalroVikApplication) getActivity().getApplication()).getTracker(zalroVikApplication.TrackerName.APP_TRACKER);
        appTracker.send(new HitBuilders.EventBuilder().setCategory("News").setAction("Tab Select").setLabel("Selected News Tab").build());
        super.onResume();
    }

    /**
     * Fetches one article page at current_article_index for the filter's sportId and appends the
     * results on success. The offset must be set before calling.
     */
    private void getRecentArticles() {

        showLoadingIndicator();

        isLoading = true;

        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getRecentNews(article_limit, current_article_index, filter.sportId, new Callback<JsonArray>() {

            @Override
            public void success(JsonArray jsonElements, Response response) {
                hideLoadingIndictator();
                for (JsonElement articleJSON : jsonElements) {
                    JsonObject articleObject = (JsonObject) articleJSON;
                    NewsArticle article = new NewsArticle(1, articleObject);
                    // Articles without a URL are dropped, because openArticle has nothing to
                    // launch for them. contains() keeps a repeated fetch at the same offset, such
                    // as from onResume, from adding duplicates.
                    if (article.articleURL != null) {
                        if (!articles.contains(article)) {
                            articles.add(article);
                        }
                    }
                }
                // The raw response size decides paging. For example, 7 items against a limit of 10
                // ends paging, even if some of them were filtered out above.
                canLoadMore = jsonElements.size() >= article_limit;
                // The callback can arrive after the fragment is detached, so the refresh timestamp
                // is only saved while an activity is present.
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("refreshTime", new Date(System.currentTimeMillis()).getTime());
                    editor.commit();
                }

                adapter.newsArticles = articles;
                adapter.notifyDataSetChanged();
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // isLoading is cleared on failure too. Otherwise loadMore would stay blocked for
                // good after a single error.
                isLoading = false;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting recent news", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();
            }
        });
    }

    /**
     * Same flow as getRecentArticles but for blurbs. Every blurb is kept, and only duplicates
     * found by contains() are skipped.
     */
    public void getPlayerNews() {

        showLoadingIndicator();

        isLoading = true;

        ApiClient apiClient = new ApiClient(true);
        apiClient.zalroVikService.getPlayerNews(article_limit, current_article_index, filter.sportId, new Callback<JsonArray>() {

            @Override
            public void success(JsonArray jsonElements, Response response) {
                hideLoadingIndictator();
                for (JsonElement blurbJSON : jsonElements) {
                    JsonObject blurbObject = (JsonObject) blurbJSON;
                    PlayerNewsBlurb newsBlurb = new PlayerNewsBlurb(blurbObject);
                    if (!blurbs.contains(newsBlurb)) {
                        blurbs.add(newsBlurb);
                    }
                }
                canLoadMore = jsonElements.size() >= article_limit;
                if (getActivity() != null) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("refreshTime", new Date(System.currentTimeMillis()).getTime());
                    editor.commit();
                }

                adapter.newsBlurbs = blurbs;
                adapter.notifyDataSetChanged();
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Error getting recent news", Toast.LENGTH_LONG).show();
                }
                hideLoadingIndictator();

            }

        });
    }

    /**
     * Advances the offset to the number of items already held in the shown list, then fetches that
     * page. Calls made while a request is running or after a short page do nothing.
     */
    public void loadMore() {
        if (canLoadMore && !isLoading) {
            current_article_index = showingNewsBlurbs ? blurbs.size() : articles.size();
            if (showingNewsBlurbs) {
                getPlayerNews();
            } else {
                getRecentArticles();
            }
        }
    }

    @Override
    public void openArticle(NewsArticle article) {

        FlurryAgent.logEvent("Opened News Article");

        // A query suffix is appended to the article URL when ApiClient.releaseVersion is false.
        String url = article.articleURL + (ApiClient.releaseVersion ? "" : "?p=lisa_simpson");
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(getContext(), R.color.custom_theme_background))
                .build();

        // Launch failures are caught and reported with a toast, so they do not propagate out of
        // the tap handler.
        try {
            customTabsIntent.launchUrl(getContext(), Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_article, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openBlurb(PlayerNewsBlurb blurb) {
        final PlayerNewsFragment fragment = PlayerNewsFragment.newInstance(blurb);
        fragment.setShowingChild(true);
        fragment.toolbarTitle = "PLAYER NEWS";
        // An existing listener is used as is. Otherwise one is built against the container at tab
        // index 3 and stored in fragmentListener, so later taps reuse it. If the activity or that
        // container is null, the tap does nothing.
        if (fragmentListener != null) {
            fragmentListener.onSwitchFragment(fragment);
        } else {
            final TabBarActivity tabBarActivity = (TabBarActivity) getActivity();
            if (tabBarActivity != null) {
                final ContainerFragment containerFragment = tabBarActivity.getContainerAtIndex(3);
                if (containerFragment != null) {
                    fragmentListener = new BaseFragmentListener() {
                        @Override
                        public void onSwitchFragment(BaseFragment fragment) {
                            // The child manager is handed to the new fragment before it is added,
                            // so that fragment can push its own children into the same container
                            // later.
                            fragment.containerChildManager = containerFragment.getChildFragmentManager();
                            FragmentTransaction fragmentTransaction = fragment.containerChildManager.beginTransaction();
                            fragmentTransaction.add(R.id.news_frame, fragment, fragment.toString());
                            fragmentTransaction.addToBackStack(fragment.toString());
                            fragmentTransaction.commit();
                        }
                    };
                    fragmentListener.onSwitchFragment(fragment);
                }
            }
        }
    }

    /**
     * Maps each filter choice to the sportId sent with every news request.
     */
    private enum NewsFilter {
        NFSportType_ALL (0),
        NFSportType_MLB (1),
        NFSportType_NBA (2),
        NFSportType_NFL (3),
        NFSportType_NCAAF (4),
        NFSportType_NCAAB (5),
        NFSportType_SOCCER (6),
        NFSportType_NHL (7),
        NFSportType_GOLF (8);

        /**
         * Filled once when the enum loads, so valueOf(int) can find a filter by sportId. An id
         * with no filter returns null.
         */
        private static SparseArray<NewsFilter> map = new SparseArray<>();

        static {
            for (NewsFilter newsFilter : NewsFilter.values()) {
                map.put(newsFilter.sportId, newsFilter);
            }
        }

        private int sportId;

        NewsFilter(int sportId) {
            this.sportId = sportId;
        }

        public static NewsFilter valueOf(int sportId) {
            return map.get(sportId);
        }

    }

}
