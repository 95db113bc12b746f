/*
 * Builds one NBA player's projection: parseBaseJson fills the shared Projection fields, then
 * minutes, points, total rebounds, assists and steals are copied as text, with "0" passed as each
 * read's default.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

public class ProjectionNBA extends Projection
{
    public String nbaMinutes, nbaPoints, nbaRebounds, nbaAssists, nbaSteals;

    public ProjectionNBA(JsonObject projectionJSON)
    {
        parseBaseJson(projectionJSON);

        // NBA projections
        nbaMinutes = Utils.getStringNullSafe(projectionJSON.get("minutes"), "0");
        nbaPoints = Utils.getStringNullSafe(projectionJSON.get("pts"), "0");
        nbaRebounds = Utils.getStringNullSafe(projectionJSON.get("treb"), "0");
        nbaAssists = Utils.getStringNullSafe(projectionJSON.get("ast"), "0");
        nbaSteals = Utils.getStringNullSafe(projectionJSON.get("stl"), "0");
    }
}
