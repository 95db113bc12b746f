package com.zalrovik.zalrovik.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores info for a single question.
 */
public class Question implements Serializable {

    /**
     * Numeric status codes map to these values. Code 3 has no constant.
     */
    public enum QuestionStatus {
        OPEN(0),
        CLOSED(1),
        GRADED(2),
        NOTGRADABLE(4);

        private int status;

        QuestionStatus(int statusCode) {
            status = statusCode;
        }

        /**
         * Filled in the static block because enum constants are built before static fields are
         * set, so a constructor could not add to this map.
         */
        private static Map<Integer, QuestionStatus> map = new HashMap<>();

        static {
            for (QuestionStatus questEnum : QuestionStatus.values()) {
                map.put(questEnum.status, questEnum);
            }
        }

        /**
         * Returns null for any code not listed, including 3, so callers compare with ==. This
         * overloads the built-in valueOf(String) rather than replacing it.
         */
        public static QuestionStatus valueOf(int statusCode) {
            return map.get(statusCode);
        }
    }

    public enum ViewStyle {
        SELF, OTHER
    }

    // question info
    public int questionId;
    public String sport;
    public String question;
    public int requiredSelections;
    public boolean isFeatured;
    public boolean isCorrect;
    public int status;
    public QuestionStatus questionStatus;
    public User asker;
    public Date solvedOn;
    public Date createdOn;
    public Date closedOn;
    public Date lastActionOn;
    public int originalSort;

    // answers/comments
    public int commentCount;
    public ArrayList<AnswerOption> answerOptions;
    public ArrayList<Comment> comments;

    // reputation info
    public int priorRep, curRep, repChange;
    public boolean hasRepChange;

    // answer ids of answers selected by the account user
    public ArrayList<String> selectedAnswerIds = new ArrayList<>();

    /**
     * Builds a question from its JSON. With hasUserSelections, entries in "user_selections" whose
     * key equals userId mark answers, and questionViewStyle decides which flag they set.
     */
    public Question(JsonObject questionJson, boolean hasUserSelections,
                    int userId, ViewStyle questionViewStyle) {
        // question info
        this.questionId = Utils.getIntNullSafe(questionJson.get("id"));
        this.sport = Utils.getStringNullSafe(questionJson.get("sport"), "-");
        this.question = Utils.getStringNullSafe(questionJson.get("question"), "-");
        this.commentCount = Utils.getIntNullSafe(questionJson.get("comment_count"));
        this.requiredSelections = Utils.getIntNullSafe(questionJson.get("required_selections"));
        this.isFeatured = Utils.getBooleanNullSafe(questionJson.get("is_featured"));
        this.isCorrect = Utils.getBooleanNullSafe(questionJson.get("is_correct"));
        this.status = Utils.getIntNullSafe(questionJson.get("status"));
        this.questionStatus = QuestionStatus.valueOf(status);
        JsonObject userJson = Utils.getJsonObjectNullSafe(questionJson.get("asker"));
        if (userJson != null) {
            this.asker = new User(userJson);
        }
        this.solvedOn = Utils.getDateNullSafe(questionJson.get("solved_on"));
        this.createdOn = Utils.getDateNullSafe(questionJson.get("created_on"));
        // Read from the "close_on" key.
        this.closedOn = Utils.getDateNullSafe(questionJson.get("close_on"));
        this.lastActionOn = Utils.getDateNullSafe(questionJson.get("last_action_on"));

        // set status to closed if closed time has passed
        if (questionStatus == QuestionStatus.OPEN && closedOn.compareTo(new Date()) <= 0) {
            questionStatus = QuestionStatus.CLOSED;
        }

        // answer options
        this.answerOptions = new ArrayList<>();
        JsonArray optionJson = questionJson.getAsJsonArray("answer_options");
        // Each element must be a JSON object, or getAsJsonObject throws IllegalStateException.
        for (JsonElement json : optionJson) {
            answerOptions.add(new AnswerOption(json.getAsJsonObject()));
        }

        // comments
        this.comments = new ArrayList<>();
        JsonArray commentJson = questionJson.getAsJsonArray("comments");
        for (JsonElement json : commentJson) {
            comments.add(new Comment(json.getAsJsonObject()));
        }

        // check if user has any selections
        if (hasUserSelections) {
            // user selections (may not exist!)
            JsonObject userSelectionMap = questionJson.getAsJsonObject("user_selections");
            if (userSelectionMap != null) {
                // map keys are user ids
                for (Map.Entry<String, JsonElement> entry : userSelectionMap.entrySet()) {
                    // Keys are user ids as text. parseInt below throws NumberFormatException for a
                    // non-numeric key.
                    JsonObject userSelectionJson = userSelectionMap.getAsJsonObject(entry.getKey());
                    UserSelection userSel = new UserSelection(userSelectionJson);

                    // check if question is graded
                    if (questionStatus == QuestionStatus.GRADED) {
                        // set all graded answer option probabilities so we can display them
                        for (AnswerOption answer : answerOptions) {
                            // Every entry overwrites these probabilities, so with several users
                            // the last entry iterated decides. Each option's id must be a key in
                            // the map. No rounding is applied: 0.25 becomes "25.0".
                            double prob = userSel.openingProbabilityMap.get(Integer.toString(answer.answerId));
                            answer.openingProbability = (float) prob;
                            answer.openingProbabilityString = Double.toString(prob * 100);
                        }
                    }

                    // check for answer match
                    int entryUserId = Integer.parseInt(entry.getKey());
                    // Only the entry for userId marks answers. Other users' entries still feed the
                    // probabilities above.
                    for (Integer vote : userSel.answerOption) {
                        for (AnswerOption answer : answerOptions) {
                            // check if this answer is this user's response
                            if (answer.answerId == vote && entryUserId == userId) {
                                // check if this is user view or not
                                if (questionViewStyle.equals(ViewStyle.SELF)) {
                                    answer.accountSelected = true;
                                    selectedAnswerIds.add(String.valueOf(answer.answerId));
                                } else {
                                    answer.profileSelected = true;
                                }

                                // update reputation info if necessary
                                if (userSel.priorRep > 0 && userSel.curRep > 0) {
                                    // Zero means the selection carried no reputation data, so both
                                    // values must be positive to be copied.
                                    this.hasRepChange = true;
                                    this.repChange = userSel.repChange;
                                    this.priorRep = userSel.priorRep;
                                    this.curRep = userSel.curRep;
                                }

                            }
                        }
                    }
                }
            }
        }

        // check if question is graded
        if (questionStatus == QuestionStatus.GRADED) {
            // Overrides the "is_correct" value. Starts true and turns false if any
            // account-selected option is not an answer. With no account selections, as in OTHER
            // view, it stays true.
            this.isCorrect = true;

            // check if all answers selected are correct
            for (AnswerOption answerOption : answerOptions) {
                if (answerOption.accountSelected && !answerOption.isAnswer) {
                    isCorrect = false;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by questionId alone, and only exact Question instances match, not
        // subclasses.
        if (o.getClass().equals(Question.class)) {
            Question q = (Question) o;
            return q.questionId == this.questionId;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return questionId;
    }

    /**
     * Applies UserSelection object info to a given map of questions. Sets isCorrect,
     * accountSelected/profileSelected and opening probabilities.
     *
     * @param userSelections    List of UserSelection objects to apply
     * @param questionMap       Map<Integer,Object> of question id to Question
     * @param questionViewStyle Flag for determining which user responses to look at on question
     */
    public static void applyUserSelections(ArrayList<UserSelection> userSelections,
                                           Map<Integer, Question> questionMap, ViewStyle questionViewStyle) {
        // Selections for questions absent from the map are skipped.
        for (UserSelection userSelection : userSelections) {
            // check if this question is on the map
            if (questionMap.containsKey(userSelection.questionId)) {
                // get associated question
                Question q = questionMap.get(userSelection.questionId);

                // loop through answers and change to be graded responses
                for (Integer aId : userSelection.answerOption) {
                    for (AnswerOption answerOption : q.answerOptions) {
                        if (answerOption.answerId == aId) {
                            // check if this is user view or not
                            if (questionViewStyle.equals(ViewStyle.SELF)) {
                                answerOption.accountSelected = true;
                                q.selectedAnswerIds.add(String.valueOf(answerOption.answerId));
                            } else {
                                answerOption.profileSelected = true;
                            }

                            // update reputation info if necessary
                            if (userSelection.priorRep > 0 && userSelection.curRep > 0) {
                                // Copied only when both values are positive. Zero means no
                                // reputation data was present.
                                q.hasRepChange = true;
                                q.priorRep = userSelection.priorRep;
                                q.curRep = userSelection.curRep;
                                q.repChange = userSelection.repChange;
                            }
                        }
                    }
                }

                // check if question is graded
                if (q.questionStatus == QuestionStatus.GRADED) {
                    // Same rule as the constructor: true unless an account-selected option is not
                    // an answer.
                    q.isCorrect = true;

                    // check if all answers selected are correct
                    for (AnswerOption answerOption : q.answerOptions) {
                        if (answerOption.accountSelected && !answerOption.isAnswer) {
                            q.isCorrect = false;
                        }
                        // Fill in opening probability string and float value
                        double prob = userSelection.openingProbabilityMap.get(Integer.toString(answerOption.answerId));
                        // Filled for every option once graded, so the selection's probability map
                        // must hold each option's id as text. 0.4 gives "40.0".
                        answerOption.openingProbability = (float) prob;
                        answerOption.openingProbabilityString = Double.toString(prob * 100);
                    }

                }
            }
        }
    }

    /**
     * Applies Projection info to a given map of questions. Sets statline and projection strings
     * for each answer option.
     *
     * @param projections       Map of answer ids to projection string
     * @param statlines         Map of answer ids to statline string
     * @param answeredQuestions Map<Integer, Question> map of questions
     */
    public static void applyProjections(Map<Integer, String> projections,
                                        Map<Integer, String> statlines, Map<Integer, Question> answeredQuestions) {

        // Options without an entry keep their current projection and statline.
        Set<Map.Entry<Integer, Question>> questionSet = answeredQuestions.entrySet();
        for (Map.Entry<Integer, Question> questionEntry : questionSet) {
            for (AnswerOption answerOption : questionEntry.getValue().answerOptions) {
                if (projections.containsKey(answerOption.answerId)) {
                    answerOption.projection = projections.get(answerOption.answerId);
                }
                if (statlines.containsKey(answerOption.answerId)) {
                    answerOption.statline = statlines.get(answerOption.answerId);
                }
            }
        }
    }

    /**
     * Applies Projection info to a given list of questions. Sets statline and projection strings
     * for each answer option.
     *
     * @param projections       Map of answer ids to projection string
     * @param statlines         Map of answer ids to statline string
     * @param answeredQuestions list of questions
     */
    public static void applyProjections(Map<Integer, String> projections,
                                        Map<Integer, String> statlines, ArrayList<Question> answeredQuestions) {
        // Same as the map overload, walking a list instead.
        for (Question question : answeredQuestions) {
            for (AnswerOption answerOption : question.answerOptions) {
                if (projections.containsKey(answerOption.answerId)) {
                    answerOption.projection = projections.get(answerOption.answerId);
                }
                if (statlines.containsKey(answerOption.answerId)) {
                    answerOption.statline = statlines.get(answerOption.answerId);
                }
            }
        }
    }
}
