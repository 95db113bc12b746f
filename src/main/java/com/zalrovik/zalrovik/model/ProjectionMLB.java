/*
 * Builds one MLB player's projection from a Gson JsonObject. The inherited base fields are parsed
 * first, then each batting and pitching stat is copied as text into a public String field, with
 * "0" passed as the default for every key. Values are never converted to numbers here, so callers
 * get exactly the text the JSON held.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

/**
 * Stores projection/result information for a player in a given MLB matchup.
 */
public class ProjectionMLB extends Projection
{
    // Projection stats
    public String runs, runsBattedIn, homeRuns, stolenBases, walks, singles,
            doubles, triples, hitByPitches, strikeouts, plateAppearances,
            battingAverage, onBasePercentage, sluggingPercentage, onBasePlusSlugging,
            fireRating, games, gamesStarted, inningsPitched, mlbWins, earnedRuns,
            mlbSaves, hitsAllowed, walksAllowed, strikeoutsThrown, earnedRunsAverage,
            walksHitsInningsPitched;

    /**
     * Batting and pitching fields are filled together for every player. A hitter's pitching fields
     * and a pitcher's batting fields take whatever the JSON holds for those keys, or the "0"
     * default.
     */
    public ProjectionMLB(JsonObject projectionJSON)
    {
        // Runs before the sport-specific reads, so the shared Projection fields are set no matter
        // which stat keys are present.
        parseBaseJson(projectionJSON);

        // MLB projections
        runs = Utils.getStringNullSafe(projectionJSON.get("r"), "0");
        runsBattedIn = Utils.getStringNullSafe(projectionJSON.get("rbi"), "0");
        homeRuns = Utils.getStringNullSafe(projectionJSON.get("hr"), "0");
        stolenBases = Utils.getStringNullSafe(projectionJSON.get("sb"), "0");
        walks = Utils.getStringNullSafe(projectionJSON.get("bb"), "0");
        singles = Utils.getStringNullSafe(projectionJSON.get("h1b"), "0");
        doubles = Utils.getStringNullSafe(projectionJSON.get("h2b"), "0");
        triples = Utils.getStringNullSafe(projectionJSON.get("h3b"), "0");
        hitByPitches = Utils.getStringNullSafe(projectionJSON.get("hbp"), "0");
        strikeouts = Utils.getStringNullSafe(projectionJSON.get("so"), "0");
        plateAppearances = Utils.getStringNullSafe(projectionJSON.get("pa"), "0");
        battingAverage = Utils.getStringNullSafe(projectionJSON.get("ba"), "0");
        onBasePercentage = Utils.getStringNullSafe(projectionJSON.get("obp"), "0");
        sluggingPercentage = Utils.getStringNullSafe(projectionJSON.get("slg"), "0");
        onBasePlusSlugging = Utils.getStringNullSafe(projectionJSON.get("ops"), "0");
        fireRating = Utils.getStringNullSafe(projectionJSON.get("fantasy"), "0");

        // MLB pitching projections
        games = Utils.getStringNullSafe(projectionJSON.get("g"), "0");
        gamesStarted = Utils.getStringNullSafe(projectionJSON.get("gs"), "0");
        inningsPitched = Utils.getStringNullSafe(projectionJSON.get("ip"), "0");
        mlbWins = Utils.getStringNullSafe(projectionJSON.get("w"), "0");
        earnedRuns = Utils.getStringNullSafe(projectionJSON.get("er"), "0");
        mlbSaves = Utils.getStringNullSafe(projectionJSON.get("sv"), "0");
        hitsAllowed = Utils.getStringNullSafe(projectionJSON.get("h"), "0");
        // Reads the same "bb" key as walks, so walks and walksAllowed always hold the same text.
        // Likewise, strikeoutsThrown and strikeouts both come from "so".
        walksAllowed = Utils.getStringNullSafe(projectionJSON.get("bb"), "0");
        strikeoutsThrown = Utils.getStringNullSafe(projectionJSON.get("so"), "0");
        earnedRunsAverage = Utils.getStringNullSafe(projectionJSON.get("era"), "0");
        walksHitsInningsPitched = Utils.getStringNullSafe(projectionJSON.get("whip"), "0");
    }
}
