/*
 * Builds one NHL player's projection: parseBaseJson fills the shared Projection fields, then
 * skater and goalie stats are each copied as text with "0" as the default, so every player object
 * carries both groups.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

public class ProjectionNHL extends Projection {

    public String nhlGoals;
    public String nhlAssists;
    public String nhlPoints;
    public String nhlSOG;
    public String nhlPlusMinus;
    public String nhlPPG;
    public String nhlPPA;
    public String nhlPIM;
    public String nhlTOI;

    /**
     * Goalie fields. For a skater, these hold whatever the JSON has for the goalie keys, or the
     * "0" default.
     */
    public String nhlGAA;
    public String nhlSVP;
    public String nhlWins;
    public String nhlSA;
    public String nhlSV;
    public String nhlSO;

    public ProjectionNHL(JsonObject projectionJSON) {

        parseBaseJson(projectionJSON);

        // skater projections
        nhlGoals = Utils.getStringNullSafe(projectionJSON.get("goals"), "0");
        nhlAssists = Utils.getStringNullSafe(projectionJSON.get("assists"), "0");
        nhlPoints = Utils.getStringNullSafe(projectionJSON.get("points"), "0");
        nhlSOG = Utils.getStringNullSafe(projectionJSON.get("shots"), "0");
        nhlPlusMinus = Utils.getStringNullSafe(projectionJSON.get("plus_minus"), "0");
        nhlPPG = Utils.getStringNullSafe(projectionJSON.get("power_play_goals"), "0");
        nhlPPA = Utils.getStringNullSafe(projectionJSON.get("power_play_assists"), "0");
        nhlPIM = Utils.getStringNullSafe(projectionJSON.get("penalties_in_minutes"), "0");
        nhlTOI = Utils.getStringNullSafe(projectionJSON.get("time_on_ice"), "0");

        // goalie projections
        nhlGAA = Utils.getStringNullSafe(projectionJSON.get("goals_against"), "0");
        // The save value is kept as text, so its scale (fraction or percent) is whatever the JSON
        // supplies.
        nhlSVP = Utils.getStringNullSafe(projectionJSON.get("save_percent"), "0");
        nhlWins = Utils.getStringNullSafe(projectionJSON.get("wins"), "0");
        nhlSA = Utils.getStringNullSafe(projectionJSON.get("shots_against"), "0");
        nhlSV = Utils.getStringNullSafe(projectionJSON.get("saves"), "0");
        nhlSO = Utils.getStringNullSafe(projectionJSON.get("shutouts"), "0");
    }

}
