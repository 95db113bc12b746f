/*
 * Builds a player news blurb from a JSON object. It fills its own fields plus the headline
 * inherited from NewsItem. The numeric sport id is mapped to a NewsSport through a static lookup
 * map. hasSource is derived from whether both source strings are present. equals and hashCode both
 * key on blurbId alone, so two blurbs with the same id count as one in hash-based collections.
 */
package com.zalrovik.zalrovik.model;

import android.media.Image;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a player news blurb (quick hitters, roster update, scouting report, etc).
 */
public class PlayerNewsBlurb extends NewsItem {
    public int blurbId;
    public String analysis;
    public String fact;
    public String quant;
    public Date publishedOn;
    public String blurbImageUrl;
    public Image blurbImage;
    public String authorName;
    public NewsSport primarySport;
    public Boolean hasSource;
    public String sourceTitle;
    public String sourceUrl;


    /**
     * PlayerNewsBlurb constructor
     * @param blurbJSON JsonObject containing the player news blurb
     */
    public PlayerNewsBlurb(JsonObject blurbJSON) {
        // Extract the data from the JSON
        analysis = Utils.getStringNullSafe(blurbJSON.get("analysis"), "");
        authorName = Utils.getStringNullSafe(blurbJSON.get("author_name"), "");
        blurbId = Utils.getIntNullSafe(blurbJSON.get("blurb_id"));
        blurbImageUrl = Utils.getStringNullSafe(blurbJSON.get("blurb_image"), "");
        fact = Utils.getStringNullSafe(blurbJSON.get("fact"), "");
        headline = Utils.getStringNullSafe(blurbJSON.get("headline"), "");
        // Null when the id has no constant; for example, 6 has none.
        primarySport = NewsSport.valueOf(Utils.getIntNullSafe(blurbJSON.get("primary_sport")));
        publishedOn = Utils.getDateNullSafe(blurbJSON.get("published_on"));
        quant = Utils.getStringNullSafe(blurbJSON.get("quant"), "");
        sourceTitle = Utils.getStringNullSafe(blurbJSON.get("source_title"), "");
        sourceUrl = Utils.getStringNullSafe(blurbJSON.get("source_url"), "");
        // True only when both the source title and URL are non-empty. A title "X" with a missing
        // URL defaults the URL to "" and gives false.
        hasSource = !(sourceTitle.equals("") || sourceUrl.equals(""));
    }

    /**
     * Using instanceof makes a null argument return false instead of throwing.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses blurbId alone, as NewsArticle's uses its articleId.
        return obj instanceof PlayerNewsBlurb && ((PlayerNewsBlurb) obj).blurbId == this.blurbId;
    }

    /**
     * Matches equals, so blurbs that are equal by blurbId always share a hash code.
     */
    @Override
    public int hashCode() {
        return blurbId;
    }


    // The available news sports and their integer backend id's.
    public enum NewsSport {
        ALL(0),
        MLB(1),
        NBA(2),
        NFL(3),
        NCAAF(4),
        NCAAB(5),
        /**
         * There is no constant for id 6, so that id maps to null.
         */
        NHL(7);

        private static Map<Integer, NewsSport> map = new HashMap<>();

        static {
            for (NewsSport sportEnum : NewsSport.values()) {
                map.put(sportEnum.sport, sportEnum);
            }
        }

        private int sport;

        NewsSport(int s) {
            this.sport = s;
        }

        /**
         * Overloads the built-in valueOf(String) and returns null for unknown ids rather than
         * throwing.
         */
        public static NewsSport valueOf(int s) {
            return map.get(s);
        }
    }
}
