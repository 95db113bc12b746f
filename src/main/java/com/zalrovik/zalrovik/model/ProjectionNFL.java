/*
 * Builds one NFL player's projection from a Gson JsonObject, covering offense, kicker, team
 * defense and IDP stats in one object. After parseBaseJson fills the shared fields, the two ranks
 * are read as ints and every other stat is kept as the JSON's text, with "0" as the default. No
 * position check is made, so each player carries all groups.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

/**
 * Stores projection/result information for a player in a given NFL matchup.
 */
public class ProjectionNFL extends Projection
{

    // Projections info
    public int ovrRank, posRank;

    // Projection stats
    public String passYards, passTDs, interceptions, rushAtt, rushYards, rushTDs,
            receptions, recYards, recTDs, extraPointsMade, fieldGoalsAttempted,
            fieldGoalsMade, pointsAllowed, yardsAllowed, dstSacks, dstInts,
            dstFumbles, dstTDs, idpTackles, idpSacks, idpInts, idpPDs, idpFRs,
            idpTDs, fantasyPoints;

    public ProjectionNFL(JsonObject projectionJSON)
    {
        parseBaseJson(projectionJSON);

        // projection rank info
        ovrRank = Utils.getIntNullSafe(projectionJSON.get("overall_rank"));
        // Ranks are ints from getIntNullSafe, unlike the stat fields, so they can be compared
        // numerically without parsing.
        posRank = Utils.getIntNullSafe(projectionJSON.get("pos_rank"));

        // NFL offensive projections
        passYards = Utils.getStringNullSafe(projectionJSON.get("pass_yards"), "0");
        // Offensive stats are stored as received, so a fractional value such as "1.5" passing
        // touchdowns stays that exact string rather than being rounded.
        passTDs = Utils.getStringNullSafe(projectionJSON.get("pass_tds"), "0");
        interceptions = Utils.getStringNullSafe(projectionJSON.get("pass_ints"), "0");
        rushAtt = Utils.getStringNullSafe(projectionJSON.get("rush_attempts"), "0");
        rushYards = Utils.getStringNullSafe(projectionJSON.get("rush_yards"), "0");
        rushTDs = Utils.getStringNullSafe(projectionJSON.get("rush_tds"), "0");
        receptions = Utils.getStringNullSafe(projectionJSON.get("rec"), "0");
        recYards = Utils.getStringNullSafe(projectionJSON.get("rec_yards"), "0");
        recTDs = Utils.getStringNullSafe(projectionJSON.get("rec_tds"), "0");

        // NFL kicker projections
        extraPointsMade = Utils.getStringNullSafe(projectionJSON.get("xp_made"), "0");
        // Field goals are read as both attempts and makes, while extra points have only a made
        // count.
        fieldGoalsAttempted = Utils.getStringNullSafe(projectionJSON.get("fg_a"), "0");
        fieldGoalsMade = Utils.getStringNullSafe(projectionJSON.get("fg_made"), "0");

        // NFL Team Defense projections
        pointsAllowed = Utils.getStringNullSafe(projectionJSON.get("points_allowed"), "0");
        yardsAllowed = Utils.getStringNullSafe(projectionJSON.get("yards_allowed"), "0");
        dstSacks = Utils.getStringNullSafe(projectionJSON.get("sacks"), "0");
        dstInts = Utils.getStringNullSafe(projectionJSON.get("ints"), "0");
        dstFumbles = Utils.getStringNullSafe(projectionJSON.get("fum_rec"), "0");
        dstTDs = Utils.getStringNullSafe(projectionJSON.get("td"), "0");

        // NFL IDP projections
        idpTackles = Utils.getStringNullSafe(projectionJSON.get("tackles"), "0");
        // The IDP sack, interception, fumble-recovery and touchdown fields read the same "sacks",
        // "ints", "fum_rec" and "td" keys as the team-defense fields, so each pair always holds
        // identical text.
        idpSacks = Utils.getStringNullSafe(projectionJSON.get("sacks"), "0");
        idpInts = Utils.getStringNullSafe(projectionJSON.get("ints"), "0");
        idpPDs = Utils.getStringNullSafe(projectionJSON.get("pdef"), "0");
        idpFRs = Utils.getStringNullSafe(projectionJSON.get("fum_rec"), "0");
        idpTDs = Utils.getStringNullSafe(projectionJSON.get("td"), "0");

        // remaining stats
        fantasyPoints = Utils.getStringNullSafe(projectionJSON.get("fp"), "0");
    }
}
