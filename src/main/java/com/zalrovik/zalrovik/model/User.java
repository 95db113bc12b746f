/*
 * Holds one user's profile and account counts, built either from a Gson JsonObject or from an
 * Android Parcel. The JSON constructor fills only id, name, email, photo URL and reputation,
 * leaving the other counts at zero and the flag false. The Parcel path round-trips eleven fields
 * as a string array whose slot order writeToParcel and User(Parcel) must share. Equality and
 * hashing use userId alone.
 */
package com.zalrovik.zalrovik.model;

import android.media.Image;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

/**
 * Stores all user info.
 */
public class User implements Parcelable
{
    // public user info
    public int userId;
    public String name;
    public String email;
    public String photoUrl;
    /**
     * Not written to or read from the Parcel, so photo is null in any User rebuilt through
     * CREATOR.
     */
    public Image photo;

    // public account stats
    public int reputation;
    public int questionsAsked;
    public int questionsAnswered;
    public int comments;
    public int usersFollowed;

    public boolean followedByLoggedInUser;
    public int categoryId;

    // no argument constructor
    public User() {}

    /**
     * Constructs a new user object from a given JsonObject.
     *
     * @param userJson JsonObject of user information
     */
    public User(JsonObject userJson)
    {
        // Passes "-" as the default for name and email, but an empty string for photoUrl.
        this.userId = Utils.getIntNullSafe(userJson.get("user_id"));
        this.name = Utils.getStringNullSafe(userJson.get("name"), "-");
        this.email = Utils.getStringNullSafe(userJson.get("email"), "-");
        this.photoUrl = Utils.getStringNullSafe(userJson.get("photo_url"), "");

        // Question stats
        this.reputation = Utils.getIntNullSafe(userJson.get("qna_gradable_reputation"));
    }

    public User(Parcel in)
    {
        // The array must have the same eleven slots written by writeToParcel. Each numeric slot
        // goes through Integer.parseInt, so a null or non-numeric entry there throws
        // NumberFormatException.
        String [] data = new String[11];

        in.readStringArray(data);
        this.userId = Integer.parseInt(data[0]);
        this.name = data[1];
        this.email = data[2];
        this.photoUrl = data[3];
        this.reputation = Integer.parseInt(data[4]);
        this.questionsAsked = Integer.parseInt(data[5]);
        this.questionsAnswered = Integer.parseInt(data[6]);
        this.comments = Integer.parseInt(data[7]);
        this.usersFollowed = Integer.parseInt(data[8]);
        // Boolean.parseBoolean yields true only for "true", ignoring case, so any other text,
        // including null, reads as false.
        this.followedByLoggedInUser = Boolean.parseBoolean(data[9]);
        this.categoryId = Integer.parseInt(data[10]);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        String [] data = new String[11];
        data[0] = String.valueOf(userId);
        data[1] = name;
        data[2] = email;
        data[3] = photoUrl;
        data[4] = String.valueOf(reputation);
        data[5] = String.valueOf(questionsAsked);
        data[6] = String.valueOf(questionsAnswered);
        data[7] = String.valueOf(comments);
        data[8] = String.valueOf(usersFollowed);
        data[9] = String.valueOf(followedByLoggedInUser);
        data[10] = String.valueOf(categoryId);
        dest.writeStringArray(data);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
    {
        public User createFromParcel(Parcel source) {return new User(source);}
        public User [] newArray(int size) {return new User[size];}
    };

    @Override
    public boolean equals(Object o)
    {
        if (o.getClass().equals(User.class))
        {
            User u = (User) o;
            return u.userId == this.userId;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Returning userId keeps hashCode consistent with equals, which compares only userId.
        return userId;
    }
}
