/*
 * Parses one user's answer to one question from a Gson JsonObject: ids, score, status and
 * timestamp, the chosen answer ids as Integers, and optional reputation and opening-probability
 * data from the "adjusted_population_parameters" object. Question reads these fields to mark
 * selected answers, copy reputation changes and fill opening probabilities.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores user answer info for a single question.
 */
public class UserSelection {
    // selection info
    public int userId;
    public ArrayList<Integer> answerOption;
    public int status;
    public int score;
    public Date lastActionOn;

    public int questionId;

    // reputation info
    public int priorRep, curRep, repChange;

    // question opening probabilities map
    public HashMap<String, Double> openingProbabilityMap;

    public UserSelection(JsonObject selectionJson) {
        userId = Utils.getIntNullSafe(selectionJson.get("user_id"));
        questionId = Utils.getIntNullSafe(selectionJson.get("question_id"));
        score = Utils.getIntNullSafe(selectionJson.get("score"));
        lastActionOn = Utils.getDateNullSafe(selectionJson.get("last_action_on"));
        status = Utils.getIntNullSafe(selectionJson.get("status"));

        // questions selections
        answerOption = new ArrayList<>();
        JsonArray answers = selectionJson.getAsJsonArray("answer_option");
        for (JsonElement element : answers) {
            // parse each selected answer id
            String answerString = Utils.getStringNullSafe(element, "0");
            // Each element is read as text and then parsed, so a JSON string "42" and a number 42
            // both add 42. Text that is not an integer throws NumberFormatException.
            answerOption.add(Integer.parseInt(answerString));
        }

        // reputation meta data
        JsonObject metaData = selectionJson.getAsJsonObject("adjusted_population_parameters");
        if (metaData != null) {
            JsonElement prevElem = metaData.get("prev_qna_gradable_reputation");
            JsonElement curElem = metaData.get("qna_gradable_reputation");
            // Both reputations must be present and non-null. Otherwise priorRep, curRep and
            // repChange stay 0, which Question treats as no reputation change because it requires
            // both to be above zero.
            if (prevElem != null && curElem != null
                    && !prevElem.isJsonNull() && !curElem.isJsonNull()) {
                // if prior and current reps are valid
                priorRep = Utils.getIntNullSafe(prevElem);
                curRep = Utils.getIntNullSafe(curElem);
                // For example, prev 120 and current 135 give repChange 15; a drop gives a negative
                // value.
                repChange = curRep - priorRep;
            }
            if(metaData.has("answer_opening_probability"))
            {
                // Stays null when the metadata or this key is absent. Keys are answer ids as
                // strings, matching Question's Integer.toString(answerId) lookups.
                openingProbabilityMap = new HashMap<>();

                JsonObject openingProbabilities = metaData.getAsJsonObject("answer_opening_probability");

                for(Map.Entry<String, JsonElement> entry : openingProbabilities.entrySet())
                {
                    openingProbabilityMap.put(entry.getKey(), Utils.getDoubleNullSafe(entry.getValue()));

                }
            }
        }
    }

}
