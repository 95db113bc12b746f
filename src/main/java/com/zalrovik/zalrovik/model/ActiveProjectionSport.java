package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

/**
 * This class represents a projection sport that is currently "active" and visible in the sports selection UX within the projections tab.
 */
public class ActiveProjectionSport {
    // Public status of projections within this sport by time scope.
    public boolean hasDay;
    public boolean hasWeek;
    public boolean hasRemaining;
    public boolean hasSeason;

    // Numeric id and abbreviated label for this sport.
    public int sportId;
    public String sportLabel;

    public ActiveProjectionSport(JsonObject activeJSON) {
        sportId = Utils.getIntNullSafe(activeJSON.get("id"));
        sportLabel = Utils.getStringNullSafe(activeJSON.get("name"), "-");
        hasDay = Utils.getBooleanNullSafe(activeJSON.get("has_day"));
        hasWeek = Utils.getBooleanNullSafe(activeJSON.get("has_week"));
        hasRemaining = Utils.getBooleanNullSafe(activeJSON.get("has_remaining"));
        hasSeason = Utils.getBooleanNullSafe(activeJSON.get("has_season"));
    }

    // Returns the default / shortest time-scoped projections available to this ActiveProjectionSport.
    public Projection.ProjectionScope shortestDuration() {
        // Scopes are checked from shortest to longest. If no flag is set the result is still
        // SEASON, so an inactive sport cannot be told apart here; isActiveSport makes that check.
        return hasDay ? Projection.ProjectionScope.DAY :
               (hasWeek ? Projection.ProjectionScope.WEEK :
               (hasRemaining ? Projection.ProjectionScope.REMAINING : Projection.ProjectionScope.SEASON));
    }

    // Returns 'true' if this is an "active" sport with projections available.
    public boolean isActiveSport() {
        // A sport counts as active when at least one scope flag is set; an all-false sport is
        // inactive.
        return (hasDay || hasWeek || hasRemaining || hasSeason);
    }
}
