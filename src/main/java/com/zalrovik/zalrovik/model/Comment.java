package com.zalrovik.zalrovik.model;

import android.text.SpannableString;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.util.Date;

/**
 * This class represents a comment associated with a question.
 */
public class  Comment {
    public int commentId;
    public int itemId;
    public int parentCommentId;
    public int userId;
    public String comment;
    public Date createdOn;
    public int status;
    public User user; // subject / commenter user of this comment
    /**
     * spannableComment is not set by the constructor and stays null after construction.
     */
    public SpannableString spannableComment;


    /**
     * Comment constructor that returns an initialized Comment object.
     * @param commentJson JsonObject containing source data for the construction of this object.
     */
    public Comment(JsonObject commentJson) {
        commentId = Utils.getIntNullSafe(commentJson.get("id"));
        itemId = Utils.getIntNullSafe(commentJson.get("item_id"));
        parentCommentId = Utils.getIntNullSafe(commentJson.get("parent_comment_id"));
        userId = Utils.getIntNullSafe(commentJson.get("user_id"));
        comment = Utils.getStringNullSafe(commentJson.get("comment"), "");
        createdOn = Utils.getDateNullSafe(commentJson.get("created_on"));
        // The User below is built without a null check on the nested object, unlike
        // LeaderboardUser. User therefore receives whatever the helper returns when "user" is
        // missing.
        status = Utils.getIntNullSafe(commentJson.get("status"));
        // Instantiate this subject user, aka the user who commented on the question
        user = new User(Utils.getJsonObjectNullSafe(commentJson.get("user")));
    }
}
