package com.zalrovik.zalrovik.model;

import android.media.Image;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an Answer Option within a Question.
 */
public class AnswerOption {
    public int answerId;
    public int questionId;
    // The player / team name associated with this AnswerOption
    public String name;
    public AnswerOptionType type;
    public int categoryId;
    public int gameId;
    public int score;
    public int voteCount;
    public boolean isAnswer;
    public String opponent;
    public int opponentRank;
    // The image URL associated with this AnswerOption.
    public String imageUrl;
    public String statline;
    public String projection;
    public String openingProbabilityString;
    public float openingProbability;
    public boolean accountSelected;
    public boolean profileSelected;
    public Image image;

    // The available AnswerOption types and their integer backend id's.
    public enum AnswerOptionType {
        NFL_TEAM(10000),
        NFL_PLAYER(10500),
        NBA_TEAM(20000),
        NBA_PLAYER(20500),
        MLB_TEAM(30000),
        MLB_PLAYER(30500),
        NCAAB_TEAM(50000);

        /**
         * Reverse lookup from backend id to constant, filled once when the enum class loads.
         */
        private static Map<Integer, AnswerOptionType> map = new HashMap<>();

        static {
            for (AnswerOptionType ansEnum : AnswerOptionType.values()) {
                // Backend ids must be unique; a repeated id would overwrite the earlier constant
                // in the map.
                map.put(ansEnum.type, ansEnum);
            }
        }

        private int type;
        AnswerOptionType(int t) {
            this.type = t;
        }
        /**
         * This overloads, and does not replace, the built-in valueOf(String). It returns null for
         * an id with no constant, e.g. 40000.
         */
        public static AnswerOptionType valueOf(int t) {
            return map.get(t);
        }
    }


    /**
     * AnswerOption constructor
     * @param answerJson JsonObject representing AnswerOption
     */
    public AnswerOption(JsonObject answerJson) {
        answerId = Utils.getIntNullSafe(answerJson.get("id"));
        questionId = Utils.getIntNullSafe(answerJson.get("question_id"));
        name = Utils.getStringNullSafe(answerJson.get("name"), "-");
        // type is null when the backend sends a type id with no matching constant.
        type = AnswerOptionType.valueOf(Utils.getIntNullSafe(answerJson.get("type")));
        categoryId = Utils.getIntNullSafe(answerJson.get("category_id"));
        gameId = Utils.getIntNullSafe(answerJson.get("game_id"));
        score = Utils.getIntNullSafe(answerJson.get("score"));
        voteCount = Utils.getIntNullSafe(answerJson.get("vote_count"));
        isAnswer = Utils.getBooleanNullSafe(answerJson.get("is_answer"));
        opponent = Utils.getStringNullSafe(answerJson.get("opponent_str"), "-");
        opponentRank = Utils.getIntNullSafe(answerJson.get("opponent_rank"));
        imageUrl = Utils.getStringNullSafe(answerJson.get("image"), "");
    }


    /**
     * Should we abbreviate the name of this AnswerOption?
     * @return boolean
     */
    public boolean shouldAbbreviateName() {
        // Only player types abbreviate; team types, and a type id with no constant (null), return false.
        if (type == null) {
            return false;
        }
        switch (type)
        {
            case NFL_PLAYER:
            case NBA_PLAYER:
            case MLB_PLAYER:
                return true;
            default:
                return false;
        }
    }
}
