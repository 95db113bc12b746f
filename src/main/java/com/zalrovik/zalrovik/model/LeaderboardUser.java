package com.zalrovik.zalrovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

/**
 * This class represents a user record within a leaderboard
 */
public class LeaderboardUser implements Parcelable {
    public int rank;
    public int score;
    public User user;


    /**
     * LeaderboardUser constructor
     * @param jsonObject source JsonObject containing the information
     */
    public LeaderboardUser(JsonObject jsonObject) {
        rank = Utils.getIntNullSafe(jsonObject.get("rank"));
        score = Utils.getIntNullSafe(jsonObject.get("score"));
        JsonObject userJson = Utils.getJsonObjectNullSafe(jsonObject.get("user"));
        // user stays null when the nested object is missing. writeParcelable and readParcelable
        // both accept null, so the null survives a round trip.
        if (userJson != null) {
            user = new User(userJson);
        }
    }


    /**
     * Constructor used by the parceler for deserialization.
     * @param in Parcel
     */
    public LeaderboardUser(Parcel in) {
        // Read order must match writeToParcel exactly: rank, score, then user. Reordering either
        // side mixes up the fields.
        this.rank = in.readInt();
        this.score = in.readInt();
        // The User class loader lets the nested parcelable's CREATOR be found.
        this.user = in.readParcelable(User.class.getClassLoader());
    }


    /**
     * Leaves rank and score at 0 and user null.
     */
    public LeaderboardUser() {}


    /**
     * Required by Parcelable
     * @param dest Parcel
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rank);
        dest.writeInt(this.score);
        dest.writeParcelable(this.user, flags);
    }


    /**
     * Required by Parcelable
     * @return int
     */
    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }


    /**
     * Required by Parcelable
     * Parcelable creator - Instantiates an instance of the LeaderboardUser with the data received from the parcel.
     */
    public static final Parcelable.Creator<LeaderboardUser> CREATOR = new Parcelable.Creator<LeaderboardUser>() {

        @Override
        public LeaderboardUser createFromParcel(Parcel source) {
            return new LeaderboardUser(source);
        }

        @Override
        public LeaderboardUser[] newArray(int size) {
            return new LeaderboardUser[size];
        }
    };
}
