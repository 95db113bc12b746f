/*
 * Builds a Retrofit REST adapter for the sports API and exposes it through zalroVikService, whose
 * interface maps each server endpoint to an asynchronous call answered through a Gson-typed
 * callback. The static releaseVersion flag picks the production or development host when an
 * ApiClient is built. The request interceptors read the flag again on each request to decide
 * whether to add a development access parameter. Clients that require login send a PHPSESSID
 * cookie taken from saved preferences. Set releaseVersion before constructing a client, because
 * the host is fixed when the adapter is built.
 */
package com.zalrovik.zalrovik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.zalroVikApplication;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;

public class ApiClient {

    /**
     * Static and mutable, so it is shared by every client and interceptor; changing it after a
     * client is built alters only the per-request p parameter, not that client's host or cookie
     * domain.
     */
    public static boolean releaseVersion = true;

    /**
     * Host used when releaseVersion is false.
     */
    private static String devApiURL = "http://dev-api.sportsapp.example";
    // The setting zalrovik.api_url (a system property) points the app at another server, e.g. the stub in stubs/.
    private static String prodApiURL = System.getProperty("zalrovik.api_url", "https://api.sportsapp.example");
    private static String devURL = "http://dev.sportsapp.example";
    private static String prodURL = "https://www.sportsapp.example";

    /**
     * Defaults to a client that sends the saved session cookie.
     */
    public ApiClient() {
        this(true);
    }

    /**
     * With requiresLogin true, the session id is read from the private MyPreferences store under
     * the key session. If none is saved, the empty string is used, so the cookie is still sent
     * with an empty PHPSESSID value.
     */
    public ApiClient(boolean requiresLogin) {
        RestAdapter restAdapter;

        if (requiresLogin == true) {
            SharedPreferences prefs = zalroVikApplication.getContext()
                    .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String session = prefs.getString("session", "");

            // Both branches pick the host the same way and differ only in the interceptor, so an
            // adapter carries the cookie on every call or on none for its whole life.
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(releaseVersion == true ? prodApiURL : devApiURL)
                    .setRequestInterceptor(zalroVikSessionInterceptor(session))
                    .build();
        } else {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(releaseVersion == true ? prodApiURL : devApiURL)
                    .setRequestInterceptor(zalroVikNoSessionInterceptor())
                    .build();
        }

        // Retrofit generates the implementation from the annotations on zalroVikApiInterface.
        zalroVikService = restAdapter.create(zalroVikApiInterface.class);
    }

    /**
     * Returns an interceptor that adds a Cookie header to each request: with session abc123 and
     * the production host it sends PHPSESSID=abc123;path=/;domain=api.sportsapp.example. In
     * non-release builds it also adds the query parameter p.
     */
    public static RequestInterceptor zalroVikSessionInterceptor(final String session) {

        // Session and domain are fixed when the interceptor is made; only releaseVersion is
        // re-read per request.
        // Cookie domain is the API host without its scheme
        final String domain = (releaseVersion == true ? prodApiURL : devApiURL)
                .replace("https://", "")
                .replace("http://", "");
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Rebuilt on each request, but only from the captured session and domain, so the
                // header text is identical every time.
                String cookie = "PHPSESSID=" + session + ";path=/;domain=" + domain;
                request.addHeader("Cookie", cookie);

                // Reads the static flag at request time, so toggling releaseVersion also affects
                // clients that are already built.
                if (releaseVersion == false) {
                    request.addQueryParam("p", "YOUR_DEV_ACCESS_KEY");
                }
            }
        };
    }

    /**
     * Adds no cookie, only the development parameter p while releaseVersion is false.
     */
    public static RequestInterceptor zalroVikNoSessionInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                if (releaseVersion == false) {
                    request.addQueryParam("p", "YOUR_DEV_ACCESS_KEY");
                }
            }
        };
    }

    /**
     * Set by each constructor to the Retrofit-generated implementation; callers invoke endpoints
     * on it, e.g. new ApiClient(false).zalroVikService.getFacebookLogin(token, callback).
     */
    public zalroVikApiInterface zalroVikService;

    public interface zalroVikApiInterface {

        /**
         * Sends the Facebook access token as the access_token query parameter on a GET.
         */
        @GET("/account/login-facebook")
        public void getFacebookLogin(@Query("access_token") String accessToken, Callback<JsonObject> callback);

        /**
         * Sends the Google authorization code in the form field auth_code, so it travels in the
         * body rather than the URL.
         */
        @FormUrlEncoded
        @POST("/account/login-google-plus")
        public void postGoogleLogin(@Field("auth_code") String authCode, Callback<JsonObject> callback);

        @GET("/account/facebook-permissions")
        public void getFacebookPermissions(Callback<JsonObject> callback);

        /**
         * All four identifiers go in the query string of a GET; user and platform are integers,
         * while app and device token are strings.
         */
        @GET("/device/register")
        public void getRegisterDevice(@Query("user_id") int userid, @Query("app_id") String appId, @Query("platform_id") int platformId, @Query("device_token") String deviceToken, Callback<JsonObject> callback);

        @GET("/android-feature/active-premium-features")
        public void getActivePremiumFeatures(Callback<JsonObject> callback);

        /**
         * The day string is passed through as given, with no formatting done here.
         */
        @GET("/games/ncaaf")
        public void getPremiumNcaafGames(@Query("day") String date, Callback<JsonObject> callback);

        @GET("/games/ncaab")
        public void getPremiumNcaabGames(@Query("day") String date, Callback<JsonObject> callback);

        /**
         * NFL games are chosen by season and week rather than by a single day like the other
         * sports.
         */
        @GET("/games/nfl")
        public void getPremiumNflGames(@Query("season") String season, @Query("week") String week, Callback<JsonObject> callback);

        @GET("/games/mlb")
        public void getPremiumMlbGames(@Query("day") String date, Callback<JsonObject> callback);

        @GET("/games/nba")
        public void getPremiumNbaGames(@Query("day") String date, Callback<JsonObject> callback);

        @GET("/games/nhl")
        public void getPremiumNhlGames(@Query("day") String date, Callback<JsonObject> callback);

        /**
         * The sport is an integer id here, whereas the game calls pick the sport by path.
         */
        @GET("/games/date-range-for-sport")
        public void getDateRangeForSport(@Query("sport") int sport, Callback<JsonObject> callback);

        @GET("/users/premium-status")
        public void getPremiumStatus(Callback<JsonObject> callback);

        /**
         * limit and offset page through results; the news calls return a JSON array rather than an
         * object.
         */
        @GET("/news/featured")
        public void getFeaturedNews(@Query("limit") int limit, @Query("offset") int offset, Callback<JsonArray> callback);

        @GET("/news/recent-articles-by-sport")
        public void getRecentNews(@Query("limit") int limit, @Query("offset") int offset, @Query("sport_id") int sportId, Callback<JsonArray> callback);

        @GET("/news/player-news")
        public void getPlayerNews(@Query("limit") int limit, @Query("offset") int offset, @Query("sport_id") int sportId, Callback<JsonArray> callback);

        /**
         * The question lists share limit and offset paging and differ only in the path that sets
         * their order or filter.
         */
        @GET("/qna-gradable/newest")
        public void getNewestQuestions(@Query("limit") int limit, @Query("offset") int offset, Callback<JsonObject> callback);

        @GET("/qna-gradable/most-voted")
        public void getMostVotedQuestions(@Query("limit") int limit, @Query("offset") int offset, Callback<JsonObject> callback);

        @GET("/qna-gradable/most-commented")
        public void getCommentedQuestions(@Query("limit") int limit, @Query("offset") int offset, Callback<JsonObject> callback);

        @GET("/qna-gradable/unanswered")
        public void getUnansweredQuestions(@Query("limit") int limit, @Query("offset") int offset, Callback<JsonObject> callback);

        /**
         * The activity calls add user_id to the same paging parameters.
         */
        @GET("/qna-gradable/user-answer-activity")
        public void getUserAnswerActivity(@Query("limit") int limit, @Query("offset") int offset, @Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/qna-gradable/user-question-activity")
        public void getUserAskActivity(@Query("limit") int limit, @Query("offset") int offset, @Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/qna-gradable/user-comment-activity")
        public void getUserCommentActivity(@Query("limit") int limit, @Query("offset") int offset, @Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/qna-gradable/view-question")
        public void getQuestion(@Query("question_id") int questionId, Callback<JsonObject> callback);

        @FormUrlEncoded
        @POST("/qna-gradable/search-leaderboards")
        public void postSearchLeaderboards(@Field("q") String query, Callback<JsonObject> callback);

        /**
         * Returns a JSON array; strategy is a free-form string passed unchanged to the server.
         */
        @GET("/qna-gradable/leaderboard")
        public void getLeaderboard(@Query("user_id") int userId, @Query("category_id") int categoryId, @Query("strategy") String strategy, Callback<JsonArray> callback);

        @GET("/qna-gradable/get-user-rankings")
        public void getLeaderboardRankings(@Query("user_id") int userId, Callback<JsonArray> callback);

        @GET("/newsfeed/subscribe")
        public void getSubscribe(@Query("category_id") int categoryId, Callback<JsonObject> callback);

        @GET("/newsfeed/unsubscribe")
        public void getUnsubscribe(@Query("category_id") int categoryId, Callback<JsonObject> callback);

        @GET("/newsfeed/following-users")
        public void getUserFollows(@Query("user_id") int userId, Callback<JsonObject> callback);

        /**
         * A form-encoded POST whose body holds only user_id; the order of the two annotations does
         * not matter.
         */
        @POST("/notification")
        @FormUrlEncoded
        public void postNotificationList(@Field("user_id") int userId, Callback<JsonObject> callback);

        @GET("/notification/num-unread")
        public void getUnreadNotificationCount(@Query("user_id") int userId, Callback<JsonObject> callback);

        /**
         * Sends a single id under the array-style name notification_ids[], so each call names one
         * notification.
         */
        @POST("/notification/mark-as-read")
        @FormUrlEncoded
        public void postMarkAsRead(@Field("notification_ids[]") int notificationIds, Callback<JsonObject> callback);

        @GET("/notification/mark-all-as-read")
        public void getMarkAllAsRead(@Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/users/view")
        public void getUser(@Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/account/is-valid-logged-in-session")
        public void getValidLoggedIn(@Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/account/logout")
        public void getLogout(@Query("user_id") int userId, Callback<JsonObject> callback);

        @GET("/android-feature/settings")
        public void getAppSettings(Callback<JsonObject> callback);

        /**
         * Paged like the question lists, filtered by category_id.
         */
        @GET("/search/qna-gradable-questions/")
        public void getSearchQuestions(@Query("limit") int limit, @Query("offset") int offset, @Query("category_id") int categoryId, Callback<JsonObject> callback);

        /**
         * Both term and type go as form fields, and the matches come back as a JSON array.
         */
        @FormUrlEncoded
        @POST("/search/qna-gradable-categories")
        public void postSearchCategories(@Field("term") String term, @Field("type") String type, Callback<JsonArray> callback);

        @GET("/qna-gradable/askable-question-types")
        public void getQuestionTypes(@Query("sport") int sportId, Callback<JsonObject> callback);

        /**
         * Each entry of the options map becomes one extra form field next to type and
         * required_selections.
         */
        @FormUrlEncoded
        @POST("/qna-gradable/create-question")
        public void postQuestion(@Field("type") int type, @Field("required_selections") int required_selections, @FieldMap Map<String, String> options, Callback<JsonObject> callback);

        /**
         * A multipart body with type and term as separate parts.
         */
        @Multipart
        @POST("/qna-gradable/search-for-answer-options")
        public void postAnswerOptionSearch(@Part("type") int type, @Part("term") String term, Callback<JsonObject> callback);

        /**
         * The answer option ids are passed as a list under the array-style field name
         * answer_option_id[].
         */
        @FormUrlEncoded
        @POST("/qna-gradable/answer")
        public void postAnswer(@Field("question_id") int question_id,  @Field("answer_option_id[]") ArrayList<String> answer_option_id, Callback<JsonObject> callback);

        @GET("/qna-gradable/comments")
        public void getComments(@Query("question_id") int questionId, Callback<JsonArray> callback);

        /**
         * Sends the comment text and question id as separate multipart parts.
         */
        @Multipart
        @POST("/qna-gradable/comment")
        public void postComment(@Part("question_id") int questionId, @Part("comment") String comment, Callback<JsonObject> callback);

        /**
         * The four projection calls share one shape: position and duration go as query parameters
         * and only the sport path differs.
         */
        @GET("/projections/nfl")
        public void getProjectionsForNfl(@Query("position") String pos, @Query("duration") String weekOrGame, Callback<JsonObject> callback);

        @GET("/projections/mlb")
        public void getProjectionsForMlb(@Query("position") String pos, @Query("duration") String weekOrGame, Callback<JsonObject> callback);

        @GET("/projections/nba")
        public void getProjectionsForNba(@Query("position") String pos, @Query("duration") String weekOrGame, Callback<JsonObject> callback);

        @GET("/projections/nhl")
        public void getProjectionsForNhl(@Query("position") String pos, @Query("duration") String weekOrGame, Callback<JsonObject> callback);
    }
}
