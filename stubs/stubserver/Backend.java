/*
 * Stands in for the state and rules of the app's backend, which can't be had. Catalogue data (users,
 * sports, players and teams, games, question templates, news, projections) comes from seed.json;
 * sessions, questions, votes, comments, follows and notifications are kept in memory, and every answer
 * is computed from them. Seeded questions, votes, comments and follows are replayed through the same
 * code the routes use, so they raise the same notifications.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

class Backend {

    // Reputation starts at BASE; a graded answer scores RIGHT when every pick is an answer, else WRONG.
    private static final int BASE = 100, RIGHT = 10, WRONG = -5;
    // Notification types, as the app's Notification model numbers them (in-app kinds).
    private static final int FOLLOWED = 1002, GRADED = 1003, VOTED = 1004, COMMENTED = 1005;
    // Follow categories of users are 1000 + user id; sport leaderboards are 100 + sport id; overall is -1.
    private static final int USER_CATEGORY = 1000, SPORT_BOARD = 100, OVERALL = -1;
    private static final Set<String> ARRAY_ROUTES = new HashSet<>(Arrays.asList("/qna-gradable/leaderboard",
            "/qna-gradable/get-user-rankings", "/search/qna-gradable-categories", "/news/player-news",
            "/news/recent-articles-by-sport"));

    static class Opt {
        int id, category, game;
        boolean answer;
        String statline;
    }

    static class Sel {
        int user;
        List<Integer> options;
        long at;
    }

    static class Comment {
        int id, user;
        String text;
        long at;
    }

    static class Q {
        int id, sport, required, asker;
        String text;
        boolean featured, graded;
        long created, close, solved;
        List<Opt> options = new ArrayList<>();
        Map<Integer, Sel> selections = new LinkedHashMap<>();
        List<Comment> comments = new ArrayList<>();
    }

    private final JsonObject seed;
    private final String base;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>(), sports = new LinkedHashMap<>(),
            categories = new LinkedHashMap<>(), games = new LinkedHashMap<>(), templates = new LinkedHashMap<>();
    private final List<Q> questions = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, String> devices = new HashMap<>();
    private final Map<Integer, Set<Integer>> follows = new HashMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextQuestion = 1, nextOption = 1, nextComment = 1, nextNotification = 1;

    Backend(JsonObject seed, String base) {
        this.seed = seed;
        this.base = base;
        long now = now();
        index("users", users);
        index("sports", sports);
        index("categories", categories);
        index("games", games);
        index("templates", templates);
        for (JsonObject game : games.values()) {
            game.addProperty("start", now + seconds(game.get("start_in_hours")));
        }
        for (String kind : new String[] {"articles", "blurbs"}) {
            for (JsonElement item : seed.getAsJsonArray(kind)) {
                item.getAsJsonObject().addProperty("published_on", now - seconds(item.getAsJsonObject().get("hours_ago")));
            }
        }
        for (JsonElement pair : seed.getAsJsonArray("follows")) {
            follow(pair.getAsJsonArray().get(0).getAsInt(), pair.getAsJsonArray().get(1).getAsInt(), now - 86400);
        }
        for (JsonElement question : seed.getAsJsonArray("questions")) {
            loadQuestion(question.getAsJsonObject(), now);
        }
    }

    private void index(String kind, Map<Integer, JsonObject> into) {
        for (JsonElement item : seed.getAsJsonArray(kind)) {
            into.put(item.getAsJsonObject().get("id").getAsInt(), item.getAsJsonObject());
        }
    }

    private static long seconds(JsonElement hours) {
        return (long) (hours.getAsDouble() * 3600);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void loadQuestion(JsonObject s, long now) {
        List<Opt> options = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            Opt opt = option(o.get("category").getAsInt(), o.get("game").getAsInt());
            opt.answer = o.has("answer") && o.get("answer").getAsBoolean();
            opt.statline = o.has("statline") ? o.get("statline").getAsString() : null;
            options.add(opt);
        }
        Q q = newQuestion(s.get("id").getAsInt(), templates.get(s.get("template").getAsInt()), s.get("asker").getAsInt(),
                s.has("required") ? s.get("required").getAsInt() : 1, options, now - seconds(s.get("created_hours_ago")));
        q.featured = s.has("featured") && s.get("featured").getAsBoolean();
        int order = 0;
        for (Map.Entry<String, JsonElement> vote : s.getAsJsonObject("votes").entrySet()) {
            List<Integer> picks = new ArrayList<>();
            for (JsonElement index : vote.getValue().getAsJsonArray()) {
                picks.add(options.get(index.getAsInt()).id);
            }
            vote(q, Integer.parseInt(vote.getKey()), picks, q.created + 1800 * ++order);
        }
        for (JsonElement e : s.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            comment(q, c.get("user").getAsInt(), c.get("text").getAsString(), now - seconds(c.get("hours_ago")));
        }
        if (s.has("graded") && s.get("graded").getAsBoolean()) {
            q.graded = true;
            for (Opt opt : q.options) {
                q.solved = Math.max(q.solved, games.get(opt.game).get("start").getAsLong() + 4 * 3600);
            }
            for (Sel sel : q.selections.values()) {
                JsonObject n = about(q);
                n.addProperty("asker_id", q.asker);
                n.addProperty("reputation_delta", score(q, sel));
                notify(sel.user, GRADED, n, q.solved);
            }
        }
    }

    synchronized Reply handle(Req r) {
        String p = r.path;
        if (p.startsWith("/img/")) {
            return image(p);
        }
        if (p.startsWith("/news/articles/")) {
            return articlePage(p.substring("/news/articles/".length()));
        }
        switch (p) {
            case "/account/login-yahoo-from-app":
                return webLogin(r);
            case "/live":
                return livePage();

            case "/android-feature/settings":
                return Reply.json(200, settings());
            case "/account/facebook-permissions":
                return Reply.json(200, with(ok(), "permissions", seed.getAsJsonObject("settings").get("facebook_permissions")));
            case "/account/login-facebook":
                return Reply.json(200, login(userWith("facebook_token", r.str("access_token"))));
            case "/account/login-google-plus":
                return Reply.json(200, login(userWith("google_code", r.str("auth_code"))));
            case "/account/logout":
                sessions.remove(r.session);
                return Reply.json(200, ok());
        }
        Integer me = r.session == null ? null : sessions.get(r.session);
        if (me == null) {
            // Array callbacks can't carry an error field, so they get a failed status instead.
            return Reply.json(ARRAY_ROUTES.contains(p) ? 401 : 200, err(1, "Invalid session"));
        }
        JsonElement answer = route(r, p, me);
        return answer == null ? Reply.json(404, err(2, "Unknown route " + p)) : Reply.json(200, answer);
    }

    private JsonElement route(Req r, String p, int me) {
        if (p.startsWith("/projections/")) {
            return projections(p.substring("/projections/".length()), r.str("position"), r.str("duration"));
        }
        switch (p) {
            case "/account/is-valid-logged-in-session":
                return r.num("user_id", -1) == me ? ok() : err(1, "Session belongs to another user");
            case "/users/premium-status":
                return with(ok(), "premium", users.get(me).get("premium"));
            case "/device/register":
                if (r.num("user_id", -1) != me) {
                    return err(1, "Session belongs to another user");
                }
                if (r.str("device_token") == null || r.str("device_token").isEmpty()) {
                    return err(2, "Missing device_token");
                }
                devices.put(me, r.str("device_token"));
                return ok();
            case "/device/registered":
                return with(ok(), "device_token", devices.containsKey(me) ? new JsonPrimitive(devices.get(me)) : null);
            case "/users/view":
                return userView(r.num("user_id", -1), me);
            case "/newsfeed/subscribe":
            case "/newsfeed/unsubscribe":
                return subscribe(me, r.num("category_id", 0), p.endsWith("/subscribe"));
            case "/newsfeed/following-users": {
                JsonObject list = new JsonObject();
                for (int id : followsOf(r.num("user_id", me))) {
                    list.add(String.valueOf(id), userJson(id));
                }
                return with(ok(), "users", list);
            }
            case "/qna-gradable/newest":
            case "/qna-gradable/most-voted":
            case "/qna-gradable/most-commented":
            case "/qna-gradable/unanswered":
            case "/qna-gradable/user-answer-activity":
            case "/qna-gradable/user-question-activity":
            case "/qna-gradable/user-comment-activity":
                return feed(p.substring(p.lastIndexOf('/') + 1), r, me);
            case "/search/qna-gradable-questions/":
            case "/search/qna-gradable-questions":
                return feed("search", r, me);
            case "/qna-gradable/view-question": {
                Q q = question(r.num("question_id", 0));
                return q == null ? err(2, "No such question") : with(ok(), "question", questionJson(q));
            }
            case "/qna-gradable/answer":
                return answer(r, me);
            case "/qna-gradable/comment":
                return postComment(r, me);
            case "/qna-gradable/create-question":
                return create(r, me);
            case "/qna-gradable/askable-question-types": {
                JsonObject types = new JsonObject();
                for (JsonObject t : templates.values()) {
                    if (t.get("sport").getAsInt() == r.num("sport", 0)) {
                        types.add(t.get("id").getAsString(), t.get("label"));
                    }
                }
                return types;
            }
            case "/qna-gradable/search-for-answer-options":
                return optionSearch(templates.get(r.num("type", 0)), r.str("term"));
            case "/search/qna-gradable-categories":
                return categorySearch(r.str("term"), r.str("type"));
            case "/qna-gradable/leaderboard":
                return leaderboard(r.num("category_id", OVERALL), r.str("strategy"));
            case "/qna-gradable/get-user-rankings":
                return rankings(r.num("user_id", me));
            case "/qna-gradable/search-leaderboards": {
                JsonArray found = new JsonArray();
                for (JsonObject board : boards().values()) {
                    if (matches(board.get("name").getAsString(), r.str("q"))) {
                        found.add(board);
                    }
                }
                return with(ok(), "leaderboards", found);
            }
            case "/notification":
                return r.num("user_id", -1) == me ? notificationList(me) : err(1, "Session belongs to another user");
            case "/notification/num-unread":
                return r.num("user_id", -1) == me ? with(ok(), "num_unread", unread(me)) : err(1, "Session belongs to another user");
            case "/notification/mark-as-read":
            case "/notification/mark-all-as-read": {
                if (p.endsWith("all-as-read") && r.num("user_id", -1) != me) {
                    return err(1, "Session belongs to another user");
                }
                List<String> ids = r.all("notification_ids[]");
                int marked = 0;
                for (JsonObject n : notifications) {
                    if (n.get("recipient_id").getAsInt() == me
                            && (p.endsWith("all-as-read") || ids.contains(n.get("id").getAsString()))) {
                        n.addProperty("is_unread", false);
                        marked++;
                    }
                }
                JsonObject status = ok();
                status.addProperty("status", marked > 0 || p.endsWith("all-as-read") ? 200 : 404);
                return status;
            }
            case "/news/player-news":
                return news("blurbs", r);
            case "/news/recent-articles-by-sport":
                return news("articles", r);
        }
        return null;
    }

    // ---- accounts, people, follows

    private Integer userWith(String field, String value) {
        for (JsonObject u : users.values()) {
            if (value != null && u.has(field) && u.get(field).getAsString().equals(value)) {
                return u.get("id").getAsInt();
            }
        }
        return null;
    }

    private String newSession(int user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String session = String.format("%032x", new BigInteger(1, bytes));
        sessions.put(session, user);
        return session;
    }

    private JsonObject login(Integer user) {
        if (user == null) {
            return err(1, "Unknown sign-in token");
        }
        JsonObject answer = ok();
        answer.addProperty("session", newSession(user));
        answer.add("user", userJson(user));
        return answer;
    }

    private String photo(int user) {
        return base + "/img/user" + user + ".png";
    }

    private JsonObject userJson(int id) {
        JsonObject u = users.get(id), json = new JsonObject();
        json.addProperty("user_id", id);
        json.add("name", u.get("name"));
        json.add("email", u.get("email"));
        json.addProperty("photo_url", photo(id));
        json.addProperty("qna_gradable_reputation", reputation(id, null));
        return json;
    }

    private JsonObject userView(int id, int me) {
        if (!users.containsKey(id)) {
            return err(2, "No such user");
        }
        int asked = 0, answered = 0, commented = 0;
        for (Q q : questions) {
            asked += q.asker == id ? 1 : 0;
            answered += q.selections.containsKey(id) ? 1 : 0;
            for (Comment c : q.comments) {
                commented += c.user == id ? 1 : 0;
            }
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("qna_gradable_questions", asked);
        counts.addProperty("qna_gradable_answers", answered);
        counts.addProperty("qna_gradable_question_comments", commented);
        JsonObject category = new JsonObject();
        category.addProperty("id", USER_CATEGORY + id);
        category.add("name", users.get(id).get("name"));

        // The overall ranking and the user's best other one.
        JsonArray rankings = new JsonArray();
        JsonObject best = null;
        for (JsonElement e : rankings(id)) {
            JsonObject rank = e.getAsJsonObject();
            if (rank.get("category_id").getAsInt() == OVERALL) {
                rankings.add(rank);
            } else if (best == null || rank.get("rank").getAsInt() < best.get("rank").getAsInt()) {
                best = rank;
            }
        }
        if (best != null) {
            rankings.add(best);
        }
        JsonObject view = with(ok(), "user", userJson(id));
        view.add("reputation", counts);
        view.addProperty("is_following", followsOf(me).contains(id));
        view.add("category", category);
        view.add("rankings", rankings);
        return view;
    }

    private Set<Integer> followsOf(int user) {
        if (!follows.containsKey(user)) {
            follows.put(user, new LinkedHashSet<Integer>());
        }
        return follows.get(user);
    }

    private void follow(int follower, int followed, long at) {
        if (followsOf(follower).add(followed)) {
            JsonObject n = new JsonObject();
            n.addProperty("follower_id", follower);
            n.add("follower_name", users.get(follower).get("name"));
            n.addProperty("photo_url", photo(follower));
            notify(followed, FOLLOWED, n, at);
        }
    }

    private JsonObject subscribe(int me, int category, boolean on) {
        int user = category - USER_CATEGORY;
        if (!users.containsKey(user) || user == me) {
            return err(2, "No such category to follow");
        }
        if (on) {
            follow(me, user, now());
        } else {
            followsOf(me).remove(user);
        }
        return ok();
    }

    // ---- notifications

    private void notify(int recipient, int type, JsonObject n, long at) {
        if (!users.containsKey(recipient)) {
            return;
        }
        n.addProperty("id", nextNotification++);
        n.addProperty("type_id", type);
        n.addProperty("recipient_id", recipient);
        n.addProperty("timestamp", at);
        n.addProperty("is_unread", true);
        notifications.add(n);
    }

    private JsonObject about(Q q) {
        JsonObject n = new JsonObject();
        n.addProperty("question_id", q.id);
        n.addProperty("question", q.text);
        return n;
    }

    private int unread(int user) {
        int count = 0;
        for (JsonObject n : notifications) {
            count += n.get("recipient_id").getAsInt() == user && n.get("is_unread").getAsBoolean() ? 1 : 0;
        }
        return count;
    }

    private JsonObject notificationList(int user) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : notifications) {
            if (n.get("recipient_id").getAsInt() == user) {
                mine.add(n);
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong());
                return c != 0 ? c : Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt());
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject n : mine) {
            list.add(n);
        }
        JsonObject answer = with(ok(), "notifications", list);
        answer.addProperty("num_unread", unread(user));
        return answer;
    }

    // ---- questions

    private Opt option(int category, int game) {
        Opt opt = new Opt();
        opt.id = nextOption++;
        opt.category = category;
        opt.game = game;
        return opt;
    }

    private Q newQuestion(int id, JsonObject template, int asker, int required, List<Opt> options, long created) {
        Q q = new Q();
        q.id = id;
        nextQuestion = Math.max(nextQuestion, id + 1);
        q.sport = template.get("sport").getAsInt();
        q.text = template.get("label").getAsString();
        q.asker = asker;
        q.required = required;
        q.created = created;
        q.close = Long.MAX_VALUE;
        for (Opt opt : options) {
            q.close = Math.min(q.close, games.get(opt.game).get("start").getAsLong());
        }
        q.options = options;
        questions.add(q);
        return q;
    }

    private Q question(int id) {
        for (Q q : questions) {
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    private int status(Q q) {
        return q.graded ? 2 : (now() >= q.close ? 1 : 0);
    }

    private void vote(Q q, int user, List<Integer> picks, long at) {
        boolean first = !q.selections.containsKey(user);
        Sel sel = new Sel();
        sel.user = user;
        sel.options = picks;
        sel.at = at;
        q.selections.put(user, sel);
        if (first && q.asker != user) {
            JsonObject n = about(q);
            n.addProperty("respondent_id", user);
            n.add("respondent_name", users.get(user).get("name"));
            n.addProperty("photo_url", photo(user));
            notify(q.asker, VOTED, n, at);
        }
    }

    private Comment comment(Q q, int user, String text, long at) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.user = user;
        c.text = text;
        c.at = at;
        q.comments.add(c);
        if (q.asker != user) {
            JsonObject n = about(q);
            n.addProperty("commenter_id", user);
            n.add("commenter_name", users.get(user).get("name"));
            n.addProperty("comment", text);
            n.addProperty("photo_url", photo(user));
            notify(q.asker, COMMENTED, n, at);
        }
        return c;
    }

    private JsonObject answer(Req r, int me) {
        Q q = question(r.num("question_id", 0));
        if (q == null) {
            return err(2, "No such question");
        }
        List<String> sent = r.all("answer_option_id[]");
        List<Integer> picks = new ArrayList<>();
        for (Opt opt : q.options) {
            if (sent.contains(String.valueOf(opt.id))) {
                picks.add(opt.id);
            }
        }
        JsonObject answer;
        if (status(q) != 0) {
            answer = err(3, "Question is closed");
        } else if (picks.size() != sent.size() || picks.size() != q.required) {
            answer = err(2, "Pick " + q.required + " of this question's answer options");
        } else {
            vote(q, me, picks, now());
            answer = ok();
        }
        // The app refreshes its vote counts from this copy, error or not.
        return with(answer, "question", questionJson(q));
    }

    private JsonObject postComment(Req r, int me) {
        Q q = question(r.num("question_id", 0));
        String text = r.str("comment");
        if (q == null || text == null || text.trim().isEmpty()) {
            return err(2, q == null ? "No such question" : "Empty comment");
        }
        return with(ok(), "comment", commentJson(q, comment(q, me, text.trim(), now())));
    }

    private JsonObject create(Req r, int me) {
        JsonObject template = templates.get(r.num("type", -1));
        int required = r.num("required_selections", 0);
        if (template == null) {
            return err(2, "No such question type");
        }
        List<int[]> picked = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Map.Entry<String, List<String>> field : r.params.entrySet()) {
            String key = field.getKey();
            if (!key.startsWith("answer_options[") || !key.endsWith("]")) {
                continue;
            }
            int category, game;
            try {
                category = Integer.parseInt(key.substring(15, key.length() - 1));
                game = Integer.parseInt(field.getValue().get(0));
            } catch (NumberFormatException e) {
                return err(2, "Bad answer option " + key);
            }
            JsonObject c = categories.get(category), g = games.get(game);
            if (c == null || g == null || c.get("type").getAsInt() != template.get("option_type").getAsInt()
                    || !plays(c, g) || g.get("start").getAsLong() <= now() || !seen.add(category)) {
                return err(2, "Answer option " + key + " does not fit this question");
            }
            picked.add(new int[] {category, game});
        }
        if (required < 1 || required > 3 || picked.size() < required + 1 || picked.size() > 4) {
            return err(2, "A question needs 1 to 3 required answers, one more option than that and at most 4");
        }
        List<Opt> options = new ArrayList<>();
        for (int[] pick : picked) {
            options.add(option(pick[0], pick[1]));
        }
        Q q = newQuestion(nextQuestion, template, me, required, options, now());
        JsonObject answer = page(Collections.singletonList(q), 1, 0, me);
        answer.add("question", answer.getAsJsonArray("questions").get(0));
        answer.remove("questions");
        return answer;
    }

    private JsonObject feed(String kind, Req r, int me) {
        int user = r.num("user_id", me), category = r.num("category_id", 0);
        Map<Q, Long> key = new HashMap<>();
        for (Q q : questions) {
            Sel sel = q.selections.get(user);
            switch (kind) {
                case "newest":
                    key.put(q, q.created);
                    break;
                case "most-voted":
                    key.put(q, (long) q.selections.size());
                    break;
                case "most-commented":
                    key.put(q, (long) q.comments.size());
                    break;
                case "unanswered":
                    if (sel == null && status(q) == 0) {
                        key.put(q, q.created);
                    }
                    break;
                case "user-answer-activity":
                    if (sel != null) {
                        key.put(q, sel.at);
                    }
                    break;
                case "user-question-activity":
                    if (q.asker == user) {
                        key.put(q, q.created);
                    }
                    break;
                case "user-comment-activity":
                    for (Comment c : q.comments) {
                        if (c.user == user && (!key.containsKey(q) || c.at > key.get(q))) {
                            key.put(q, c.at);
                        }
                    }
                    break;
                case "search":
                    for (Opt opt : q.options) {
                        if (opt.category == category) {
                            key.put(q, q.created);
                        }
                    }
                    break;
            }
        }
        // Highest key first, newer question first on a tie (the later id within one second).
        final Map<Q, Long> order = key;
        List<Q> list = new ArrayList<>(key.keySet());
        Collections.sort(list, new Comparator<Q>() {
            @Override
            public int compare(Q a, Q b) {
                int c = Long.compare(order.get(b), order.get(a));
                c = c != 0 ? c : Long.compare(b.created, a.created);
                return c != 0 ? c : Integer.compare(b.id, a.id);
            }
        });
        return page(list, r.num("limit", 10), r.num("offset", 0), me);
    }

    /**
     * One page of questions with the caller's selections (by question id) and each option's
     * projection and statline (by option id).
     */
    private JsonObject page(List<Q> list, int limit, int offset, int me) {
        JsonArray page = new JsonArray();
        JsonObject selections = new JsonObject(), projections = new JsonObject(), statlines = new JsonObject();
        for (int i = Math.max(0, offset); i < list.size() && i < offset + limit; i++) {
            Q q = list.get(i);
            page.add(questionJson(q));
            if (q.selections.containsKey(me)) {
                selections.add(String.valueOf(q.id), selectionJson(q, q.selections.get(me)));
            }
            for (Opt opt : q.options) {
                projections.add(String.valueOf(opt.id), categories.get(opt.category).get("projection"));
                if (opt.statline != null) {
                    statlines.addProperty(String.valueOf(opt.id), opt.statline);
                }
            }
        }
        JsonObject answer = with(ok(), "questions", page);
        answer.add("user_selections", selections);
        answer.add("projections", projections);
        answer.add("statlines", statlines);
        return answer;
    }

    private JsonObject questionJson(Q q) {
        JsonObject json = new JsonObject();
        json.addProperty("id", q.id);
        json.add("sport", sports.get(q.sport).get("name"));
        json.addProperty("question", q.text);
        json.addProperty("comment_count", q.comments.size());
        json.addProperty("required_selections", q.required);
        json.addProperty("is_featured", q.featured);
        json.addProperty("status", status(q));
        json.add("asker", users.containsKey(q.asker) ? userJson(q.asker) : JsonNull.INSTANCE);
        json.addProperty("created_on", q.created);
        json.addProperty("close_on", q.close);
        long last = q.created;
        for (Sel sel : q.selections.values()) {
            last = Math.max(last, sel.at);
        }
        for (Comment c : q.comments) {
            last = Math.max(last, c.at);
        }
        json.addProperty("last_action_on", last);
        if (q.graded) {
            json.addProperty("solved_on", q.solved);
        }

        JsonArray options = new JsonArray();
        for (Opt opt : q.options) {
            JsonObject c = categories.get(opt.category), game = games.get(opt.game);
            int team = teamOf(c), opponent = game.get("home").getAsInt() == team ? game.get("away").getAsInt() : game.get("home").getAsInt();
            JsonObject o = new JsonObject();
            o.addProperty("id", opt.id);
            o.addProperty("question_id", q.id);
            o.add("name", c.get("name"));
            o.add("type", c.get("type"));
            o.addProperty("category_id", opt.category);
            o.addProperty("game_id", opt.game);
            o.addProperty("vote_count", votes(q, opt));
            o.addProperty("is_answer", opt.answer);
            o.addProperty("opponent_str", (opponent == game.get("home").getAsInt() ? "@ " : "vs ")
                    + categories.get(opponent).get("abbrev").getAsString());
            o.add("opponent_rank", categories.get(opponent).get("rank"));
            o.addProperty("image", base + "/img/category" + opt.category + ".png");
            options.add(o);
        }
        json.add("answer_options", options);

        JsonArray comments = new JsonArray();
        for (Comment c : q.comments) {
            comments.add(commentJson(q, c));
        }
        json.add("comments", comments);

        JsonObject selections = new JsonObject();
        for (Sel sel : q.selections.values()) {
            selections.add(String.valueOf(sel.user), selectionJson(q, sel));
        }
        json.add("user_selections", selections);
        return json;
    }

    private JsonObject commentJson(Q q, Comment c) {
        JsonObject json = new JsonObject();
        json.addProperty("id", c.id);
        json.addProperty("item_id", q.id);
        json.addProperty("parent_comment_id", 0);
        json.addProperty("user_id", c.user);
        json.addProperty("comment", c.text);
        json.addProperty("created_on", c.at);
        json.addProperty("status", 0);
        json.add("user", userJson(c.user));
        return json;
    }

    /**
     * A graded selection carries its score, the share of all selections each option drew, and the
     * user's reputation before and after this question was graded.
     */
    private JsonObject selectionJson(Q q, Sel sel) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", sel.user);
        json.addProperty("question_id", q.id);
        JsonArray picks = new JsonArray();
        for (int id : sel.options) {
            picks.add(String.valueOf(id));
        }
        json.add("answer_option", picks);
        json.addProperty("last_action_on", sel.at);
        if (q.graded) {
            json.addProperty("score", score(q, sel));
            JsonObject shares = new JsonObject();
            for (Opt opt : q.options) {
                shares.addProperty(String.valueOf(opt.id), (double) votes(q, opt) / q.selections.size());
            }
            JsonObject params = new JsonObject();
            params.add("answer_opening_probability", shares);
            params.addProperty("prev_qna_gradable_reputation", reputation(sel.user, q) - score(q, sel));
            params.addProperty("qna_gradable_reputation", reputation(sel.user, q));
            json.add("adjusted_population_parameters", params);
        }
        return json;
    }

    private int votes(Q q, Opt opt) {
        int votes = 0;
        for (Sel sel : q.selections.values()) {
            votes += sel.options.contains(opt.id) ? 1 : 0;
        }
        return votes;
    }

    private int score(Q q, Sel sel) {
        for (Opt opt : q.options) {
            if (sel.options.contains(opt.id) && !opt.answer) {
                return WRONG;
            }
        }
        return RIGHT;
    }

    /**
     * Reputation after the graded question until (all of them when null), in the order they were graded.
     */
    private int reputation(int user, Q until) {
        int rep = BASE;
        for (Q q : questions) {
            if (q.graded && q.selections.containsKey(user) && (until == null || q.solved < until.solved
                    || (q.solved == until.solved && q.id <= until.id))) {
                rep += score(q, q.selections.get(user));
            }
        }
        return rep;
    }

    // ---- players, teams and answer options

    private int teamOf(JsonObject category) {
        return category.has("team") ? category.get("team").getAsInt() : category.get("id").getAsInt();
    }

    private int sportOf(JsonObject category) {
        return categories.get(teamOf(category)).get("sport").getAsInt();
    }

    private boolean isPlayer(JsonObject category) {
        return category.has("team");
    }

    private boolean plays(JsonObject category, JsonObject game) {
        int team = teamOf(category);
        return game.get("home").getAsInt() == team || game.get("away").getAsInt() == team;
    }

    private static boolean matches(String name, String term) {
        return term != null && !term.trim().isEmpty() && name.toLowerCase().contains(term.trim().toLowerCase());
    }

    /**
     * A player or team as a search result: type_id is 100 + sport id, which the app shows as a sport prefix.
     */
    private JsonObject categoryResult(JsonObject c) {
        JsonObject json = new JsonObject();
        json.add("id", c.get("id"));
        json.add("name", c.get("name"));
        json.addProperty("details", isPlayer(c) ? categories.get(teamOf(c)).get("abbrev").getAsString() : "");
        json.addProperty("type_id", SPORT_BOARD + sportOf(c));
        return json;
    }

    private JsonArray categorySearch(String term, String type) {
        JsonArray found = new JsonArray();
        for (JsonObject c : categories.values()) {
            if (isPlayer(c) == "players".equals(type) && ("players".equals(type) || "teams".equals(type))
                    && matches(c.get("name").getAsString(), term)) {
                found.add(categoryResult(c));
            }
        }
        return found;
    }

    /**
     * Players or teams of the template's kind whose name holds the term, each with its games still to start.
     */
    private JsonObject optionSearch(JsonObject template, String term) {
        JsonArray found = new JsonArray();
        for (JsonObject c : categories.values()) {
            if (template == null || c.get("type").getAsInt() != template.get("option_type").getAsInt()
                    || !matches(c.get("name").getAsString(), term)) {
                continue;
            }
            for (JsonObject game : games.values()) {
                if (plays(c, game) && game.get("start").getAsLong() > now()) {
                    JsonObject option = new JsonObject();
                    option.add("game_id", game.get("id"));
                    option.add("category_id", c.get("id"));
                    option.add("name", c.get("name"));
                    option.add("start_time", game.get("start"));
                    found.add(option);
                }
            }
        }
        return with(template == null ? err(2, "No such question type") : ok(), "answer_options", found);
    }

    // ---- leaderboards

    /**
     * Overall, each sport and each player or team that a graded question asked about, by category id.
     */
    private Map<Integer, JsonObject> boards() {
        Map<Integer, JsonObject> boards = new LinkedHashMap<>();
        JsonObject overall = new JsonObject();
        overall.addProperty("id", OVERALL);
        overall.addProperty("name", "Overall");
        overall.addProperty("details", "");
        overall.addProperty("type_id", 0);
        boards.put(OVERALL, overall);
        for (Q q : questions) {
            if (q.graded) {
                JsonObject sport = new JsonObject();
                sport.addProperty("id", SPORT_BOARD + q.sport);
                sport.add("name", sports.get(q.sport).get("name"));
                sport.addProperty("details", "");
                sport.addProperty("type_id", 0);
                boards.put(SPORT_BOARD + q.sport, sport);
                for (Opt opt : q.options) {
                    boards.put(opt.category, categoryResult(categories.get(opt.category)));
                }
            }
        }
        return boards;
    }

    /**
     * [user id, score] of everyone with a graded answer in the board (everyone for Overall), best first.
     */
    private List<int[]> standings(int board) {
        Map<Integer, Integer> scores = new LinkedHashMap<>();
        if (board == OVERALL) {
            for (int id : users.keySet()) {
                scores.put(id, 0);
            }
        }
        for (Q q : questions) {
            boolean in = board == OVERALL || board == SPORT_BOARD + q.sport;
            for (Opt opt : q.options) {
                in |= opt.category == board;
            }
            if (q.graded && in) {
                for (Sel sel : q.selections.values()) {
                    scores.put(sel.user, (scores.containsKey(sel.user) ? scores.get(sel.user) : 0) + score(q, sel));
                }
            }
        }
        List<int[]> rows = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : scores.entrySet()) {
            rows.add(new int[] {e.getKey(), e.getValue()});
        }
        Collections.sort(rows, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[1] != b[1] ? Integer.compare(b[1], a[1]) : Integer.compare(a[0], b[0]);
            }
        });
        return rows;
    }

    private JsonArray leaderboard(int board, String strategy) {
        JsonArray rows = new JsonArray();
        List<int[]> standings = boards().containsKey(board) && "topn".equals(strategy) ? standings(board) : new ArrayList<int[]>();
        for (int i = 0; i < standings.size() && i < 50; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("rank", i + 1);
            row.addProperty("score", standings.get(i)[1]);
            row.add("user", userJson(standings.get(i)[0]));
            rows.add(row);
        }
        return rows;
    }

    private JsonArray rankings(int user) {
        JsonArray rankings = new JsonArray();
        for (JsonObject board : boards().values()) {
            List<int[]> standings = standings(board.get("id").getAsInt());
            for (int i = 0; i < standings.size(); i++) {
                if (standings.get(i)[0] == user) {
                    JsonObject rank = new JsonObject();
                    rank.addProperty("rank", i + 1);
                    rank.addProperty("score", standings.get(i)[1]);
                    rank.add("category_id", board.get("id"));
                    rank.addProperty("leaderboard_name", board.get("name").getAsString()
                            + (board.get("details").getAsString().isEmpty() ? "" : " (" + board.get("details").getAsString() + ")"));
                    rankings.add(rank);
                }
            }
        }
        return rankings;
    }

    // ---- settings, news, projections

    private JsonObject settings() {
        JsonObject conf = seed.getAsJsonObject("settings"), settings = new JsonObject();
        JsonArray projectionSports = new JsonArray();
        for (JsonObject sport : sports.values()) {
            if (seed.getAsJsonObject("projections").has(sport.get("name").getAsString().toLowerCase())) {
                JsonObject active = new JsonObject();
                active.add("id", sport.get("id"));
                active.add("name", sport.get("name"));
                for (String duration : new String[] {"day", "week", "remaining", "season"}) {
                    active.addProperty("has_" + duration, sport.getAsJsonObject("durations").has(duration));
                }
                projectionSports.add(active);
            }
        }
        JsonObject qnaSports = new JsonObject();
        for (JsonObject t : templates.values()) {
            qnaSports.add(t.get("sport").getAsString(), sports.get(t.get("sport").getAsInt()).get("name"));
        }
        settings.add("active_projections", projectionSports);
        settings.add("active_qna_sports", qnaSports);
        settings.addProperty("live_webview_url", base + "/live");
        settings.add("minimum_version", conf.get("minimum_version"));
        settings.add("start_screen", conf.get("start_screen"));
        return with(ok(), "settings", settings);
    }

    private JsonArray news(String kind, Req r) {
        int sport = r.num("sport_id", 0), limit = r.num("limit", 10), offset = r.num("offset", 0);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            if (sport == 0 || e.getAsJsonObject().get("sport").getAsInt() == sport) {
                items.add(e.getAsJsonObject());
            }
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("published_on").getAsLong(), a.get("published_on").getAsLong());
            }
        });
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < items.size() && i < offset + limit; i++) {
            JsonObject item = items.get(i), json = new JsonObject();
            int id = item.get("id").getAsInt();
            if (kind.equals("articles")) {
                json.addProperty("id", id);
                json.add("title", item.get("title"));
                json.add("summary", item.get("summary"));
                json.addProperty("url", base + "/news/articles/" + id);
                json.add("published_on", item.get("published_on"));
                JsonObject images = new JsonObject();
                images.addProperty("a1", base + "/img/article" + id + ".png");
                json.add("images", images);
            } else {
                json.addProperty("blurb_id", id);
                for (String field : new String[] {"headline", "fact", "analysis", "quant", "published_on"}) {
                    json.add(field, item.get(field));
                }
                json.add("author_name", item.get("author"));
                json.add("primary_sport", item.get("sport"));
                json.addProperty("blurb_image", base + "/img/blurb" + id + ".png");
                // A blurb's source is one of the seeded articles, by id.
                for (JsonElement a : item.has("source") ? seed.getAsJsonArray("articles") : new JsonArray()) {
                    if (a.getAsJsonObject().get("id").equals(item.get("source"))) {
                        json.add("source_title", a.getAsJsonObject().get("title"));
                        json.addProperty("source_url", base + "/news/articles/" + item.get("source").getAsInt());
                    }
                }
            }
            page.add(json);
        }
        return page;
    }

    /**
     * The sport's seeded per-game lines for the position, counting stats scaled by the games in the
     * duration; ranks by FanDuel points among all lines and within the position.
     */
    private JsonObject projections(String sportName, String position, String duration) {
        String key = sportName.toLowerCase();
        JsonObject sport = null;
        for (JsonObject s : sports.values()) {
            sport = s.get("name").getAsString().equalsIgnoreCase(key) ? s : sport;
        }
        JsonArray lines = seed.getAsJsonObject("projections").getAsJsonArray(key);
        if (sport == null || lines == null || duration == null || !sport.getAsJsonObject("durations").has(duration)) {
            return err(2, "No projections for " + sportName + " over " + duration);
        }
        double games = sport.getAsJsonObject("durations").get(duration).getAsDouble();
        Set<String> rates = new HashSet<>();
        for (JsonElement rate : seed.getAsJsonArray("rate_stats")) {
            rates.add(rate.getAsString());
        }
        JsonObject groups = seed.getAsJsonObject("position_groups").getAsJsonObject(key);
        JsonArray found = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            String pos = line.get("pos").getAsString();
            boolean in = position == null || position.isEmpty() || position.equalsIgnoreCase(pos);
            if (groups != null && position != null && groups.has(position)) {
                in = groups.getAsJsonArray(position).contains(line.get("pos"));
            }
            if (!in) {
                continue;
            }
            // A line that plays in only part of the team's games (a starting pitcher, say) says so in "plays".
            double scale = Math.max(1, games * (line.has("plays") ? line.get("plays").getAsDouble() : 1));
            JsonObject p = new JsonObject(), player = new JsonObject(), opponent = new JsonObject();
            player.add("name", line.get("name"));
            player.addProperty("position", pos);
            opponent.add("abbrev", line.get("opp"));
            opponent.add("rank", line.get("opp_rank"));
            p.add("player", player);
            p.add("opponent", opponent);
            for (Map.Entry<String, JsonElement> stat : line.getAsJsonObject("stats").entrySet()) {
                p.addProperty(stat.getKey(), rates.contains(stat.getKey()) ? stat.getValue().getAsString()
                        : round(stat.getValue().getAsDouble() * scale));
            }
            for (String platform : new String[] {"fanduel", "draft_kings"}) {
                double points = line.get(platform + "_fp").getAsDouble();
                p.addProperty(platform + "_fp", round(points * scale));
                p.add(platform + "_salary", line.get(platform + "_salary"));
                p.addProperty(platform + "_ratio", round(points * 1000 / line.get(platform + "_salary").getAsDouble()));
            }
            int overall = 1, inPosition = 1;
            for (JsonElement other : lines) {
                if (other.getAsJsonObject().get("fanduel_fp").getAsDouble() > line.get("fanduel_fp").getAsDouble()) {
                    overall++;
                    inPosition += other.getAsJsonObject().get("pos").getAsString().equals(pos) ? 1 : 0;
                }
            }
            p.addProperty("overall_rank", overall);
            p.addProperty("pos_rank", inPosition);
            found.add(p);
        }
        return with(ok(), "projections", found);
    }

    private static String round(double value) {
        double rounded = Math.round(value * 10) / 10.0;
        return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    // ---- web pages and images the app opens by URL

    /**
     * The web sign-in: a form for the username; posting it signs the user in and redirects to the
     * URL the app's login web view watches for (the dev scheme when the page was opened with p=).
     * auth comes first so that both the web view and the launcher activity read the session and user id.
     */
    private Reply webLogin(Req r) {
        String dev = r.str("p"), message = "";
        if ("POST".equals(r.method)) {
            Integer user = userWith("username", r.str("username"));
            if (user != null) {
                Reply reply = Reply.html(302, "Signed in", "Signed in");
                reply.location = (dev != null ? "nqbgch58" : "j1zh9u7k") + "://login?auth=yahoo&session_id="
                        + newSession(user) + "&user_id=" + user;
                return reply;
            }
            message = "<p>No such user.</p>";
        }
        String action = "/account/login-yahoo-from-app?fs=1" + (dev != null ? "&amp;p=" + encode(dev) : "");
        return Reply.html(200, "Sign in", "<h1>Sign in</h1>" + message + "<form method=\"post\" action=\"" + action
                + "\"><input name=\"username\" placeholder=\"Username\"> <button type=\"submit\">Sign in</button></form>");
    }

    private Reply livePage() {
        StringBuilder html = new StringBuilder("<h1>Live</h1><ul>");
        for (Q q : questions) {
            if (status(q) == 0) {
                html.append("<li>").append(escape(sports.get(q.sport).get("name").getAsString() + ": " + q.text)).append("<br>");
                for (Opt opt : q.options) {
                    html.append(escape(categories.get(opt.category).get("name").getAsString())).append(": ")
                            .append(votes(q, opt)).append(" votes. ");
                }
                html.append("</li>");
            }
        }
        return Reply.html(200, "Live", html.append("</ul>").toString());
    }

    private Reply articlePage(String id) {
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("id").getAsString().equals(id)) {
                return Reply.html(200, escape(a.get("title").getAsString()), "<h1>" + escape(a.get("title").getAsString())
                        + "</h1><p>" + escape(a.get("summary").getAsString()) + "</p>");
            }
        }
        return Reply.html(404, "Not found", "<p>No such article.</p>");
    }

    /**
     * A plain square in a colour taken from the image's name, for photos, logos and thumbnails.
     */
    private Reply image(String path) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON helpers

    static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("error", 0);
        return json;
    }

    static JsonObject err(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        json.addProperty("message", message);
        return json;
    }

    private static JsonObject with(JsonObject json, String key, Object value) {
        if (value instanceof Number) {
            json.addProperty(key, (Number) value);
        } else {
            json.add(key, value == null ? JsonNull.INSTANCE : (JsonElement) value);
        }
        return json;
    }
}
