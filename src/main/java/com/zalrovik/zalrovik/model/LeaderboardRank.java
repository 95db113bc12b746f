package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

/**
 * This class represents rank user is on a leaderboard for a specific category
 */
public class LeaderboardRank {
    public int rank;
    public int score;
    public int categoryId;
    public String leaderboardName;


    /**
     * LeaderboardRank constructor
     * @param jsonObject source JsonObject containing the information
     */
    public LeaderboardRank(JsonObject jsonObject) {
        // Rank and score are taken as sent, with no range check. leaderboardName gets "-" as its
        // fallback.
        rank = Utils.getIntNullSafe(jsonObject.get("rank"));
        score = Utils.getIntNullSafe(jsonObject.get("score"));
        categoryId = Utils.getIntNullSafe(jsonObject.get("category_id"));
        leaderboardName = Utils.getStringNullSafe(jsonObject.get("leaderboard_name"), "-");
    }
}
