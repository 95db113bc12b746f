/*
 * Turns one notification JSON object into flat fields. The numeric "type_id" is resolved through
 * the NotificationType lookup map, and fields shared by every notification are read next. A switch
 * on the resolved type then reads only the payload keys that group of types carries. Payload
 * fields a type does not read keep their Java defaults: 0 for ints and null for strings. The class
 * is Serializable, so every field it adds must be serializable too.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * This class represents a notification within our system.
 */
public class Notification implements Serializable {
    public int notificationId;
    /**
     * Null when the backend id has no matching constant; the constructor then stops after the
     * common fields.
     */
    public NotificationType typeId;
    public String error;
    public int recipientId;
    public Date notificationDate;
    public int reputationDelta;
    public boolean unread;
    public int questionId;
    public String questionTitle;
    public int askerId;
    public String photoUrl;
    public int subjectUserId;
    public String subjectName;
    public String commentText;

    // The available notification types.
    @SuppressWarnings("unused")
    public enum NotificationType {
        /**
         * In-app and push variants of one event differ only in the leading digit (1xxx vs 2xxx),
         * for example 1003 and 2003 for graded, and each pair shares one branch of the
         * constructor's switch.
         */
        IN_APP_CLOSED(1001),
        PUSH_CLOSED(2001),
        IN_APP_FOLLOWED(1002),
        PUSH_FOLLOWED(2002),
        IN_APP_GRADED(1003),
        PUSH_GRADED(2003),
        IN_APP_VOTED(1004),
        PUSH_VOTED(2004),
        IN_APP_COMMENTED(1005),
        PUSH_COMMENTED(2005),
        IN_APP_LIVE(1996),
        PUSH_LIVE(2996);

        /**
         * Filled once in the static block below from values(), keyed by each constant's backend
         * id; two constants with the same id would leave only the later one in the map.
         */
        private static Map<Integer, NotificationType> map = new HashMap<>();

        static {
            for (NotificationType notifEnum : NotificationType.values()) {
                map.put(notifEnum.nType, notifEnum);
            }
        }

        private int nType;

        NotificationType(int nt) {
            this.nType = nt;
        }

        /**
         * Overloads the built-in valueOf(String). Returns null for an id with no constant, such as
         * 1006, rather than throwing.
         */
        public static NotificationType valueOf(int nt) {
            return map.get(nt);
        }
    }


    /**
     * Notification constructor
     * @param notificationJson source JsonObject
     */
    public Notification(JsonObject notificationJson) {
        // typeId is parsed first because the switch below depends on it. A type id with no
        // constant (null) reads no payload fields.
        typeId = NotificationType.valueOf(Utils.getIntNullSafe(notificationJson.get("type_id")));
        notificationId = Utils.getIntNullSafe(notificationJson.get("id"));
        error = Utils.getStringNullSafe(notificationJson.get("error"), "-");
        recipientId = Utils.getIntNullSafe(notificationJson.get("recipient_id"));
        notificationDate = Utils.getDateNullSafe(notificationJson.get("timestamp"));
        reputationDelta = Utils.getIntNullSafe(notificationJson.get("reputation_delta"));
        unread = Utils.getBooleanNullSafe(notificationJson.get("is_unread"));

        // Without this guard, switching on a null enum would throw a NullPointerException.
        if (typeId == null) {
            return;
        }
        switch (typeId) {
            case IN_APP_CLOSED:
            case PUSH_CLOSED:
            case IN_APP_GRADED:
            case PUSH_GRADED:
                // Closed and graded notifications concern a question and its asker, so they read
                // the question id, title and asker id but no photo or subject user.
                questionId = Utils.getIntNullSafe(notificationJson.get("question_id"));
                questionTitle = Utils.getStringNullSafe(notificationJson.get("question"), "-");
                askerId = Utils.getIntNullSafe(notificationJson.get("asker_id"));
                break;
            case IN_APP_COMMENTED:
            case PUSH_COMMENTED:
                questionId = Utils.getIntNullSafe(notificationJson.get("question_id"));
                questionTitle = Utils.getStringNullSafe(notificationJson.get("question"), "-");
                // The photo URL falls back to "", while names and texts fall back to "-".
                photoUrl = Utils.getStringNullSafe(notificationJson.get("photo_url"), "");
                subjectUserId = Utils.getIntNullSafe(notificationJson.get("commenter_id"));
                subjectName = Utils.getStringNullSafe(notificationJson.get("commenter_name"), "-");
                commentText = Utils.getStringNullSafe(notificationJson.get("comment"), "-");
                break;
            // Follow notifications carry no question, so questionId stays 0 and questionTitle
            // stays null.
            case IN_APP_FOLLOWED:
            case PUSH_FOLLOWED:
                subjectUserId = Utils.getIntNullSafe(notificationJson.get("follower_id"));
                subjectName = Utils.getStringNullSafe(notificationJson.get("follower_name"), "-");
                photoUrl = Utils.getStringNullSafe(notificationJson.get("photo_url"), "");
                break;
            case IN_APP_VOTED:
            case PUSH_VOTED:
                questionId = Utils.getIntNullSafe(notificationJson.get("question_id"));
                questionTitle = Utils.getStringNullSafe(notificationJson.get("question"), "-");
                photoUrl = Utils.getStringNullSafe(notificationJson.get("photo_url"), "");
                subjectUserId = Utils.getIntNullSafe(notificationJson.get("respondent_id"));
                subjectName = Utils.getStringNullSafe(notificationJson.get("respondent_name"), "-");
                break;
            // Live notifications read no payload; only the common fields are set.
            case IN_APP_LIVE:
            case PUSH_LIVE:
                break;
        }
    }
}
