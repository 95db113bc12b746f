/*
 * Abstract base for projections. It holds the enums for time scope, sport, fantasy platform and
 * position, plus the fields every projection shares. parseBaseJson fills those fields from one
 * projection JSON object. The name and opponent come from nested "player" and "opponent" objects,
 * and the FanDuel and DraftKings figures come from flat keys. Until it runs, every string field is
 * null and opponentRank is 0.
 */
package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a base projection
 */
public abstract class Projection implements Serializable {

    // Time-scoped projection types.
    public enum ProjectionScope {
        /**
         * ActiveProjectionSport.shortestDuration checks these scopes in this same order, from DAY
         * through SEASON.
         */
        DAY,
        WEEK,
        REMAINING,
        SEASON
    }

    // Projection sport types, and their corresponding backend id's.
    public enum ProjectionSport {
        /**
         * The backend ids match NewsSport's for the same leagues: 1, 2, 3 and 7.
         */
        MLB(1),
        NBA(2),
        NFL(3),
        NHL(7);

        private static Map<Integer, ProjectionSport> map = new HashMap<>();

        static {
            for (ProjectionSport sportEnum : ProjectionSport.values()) {
                map.put(sportEnum.sport, sportEnum);
            }
        }

        private int sport;
        ProjectionSport(int s) {
            this.sport = s;
        }
        /**
         * Returns null for an id with no constant, such as 4.
         */
        public static ProjectionSport valueOf(int s) {
            return map.get(s);
        }
    }

    // Projection fantasy platforms
    public enum ProjectionPlatform {
        FANDUEL,
        DRAFTKINGS
    }

    // Projection positions by sport
    public enum ProjectionPosition {
        NFL_ALL,
        NFL_QB,
        NFL_RB,
        NFL_WR,
        NFL_TE,
        NFL_FLEX,
        NFL_K,
        NFL_DST,
        NFL_IDP,
        NBA_ALL,
        NBA_GUARD,
        NBA_FORWARD,
        NBA_CENTER,
        NHL_ALL,
        NHL_SKATER,
        NHL_GOALIE,
        NHL_FORWARD,
        NHL_C,
        NHL_LW,
        NHL_RW,
        NHL_D,
        MLB_BATTERS,
        MLB_PITCHERS,
        MLB_STARTERS,
        MLB_RELIEVERS,
        MLB_C,
        MLB_1B,
        MLB_2B,
        MLB_SS,
        MLB_3B,
        MLB_OF,
        MLB_DH
    }

    public String name;
    public String opponent;
    public int opponentRank;
    public String fanDuelFantasyPoints;
    public String fanDuelSalary;
    public String fanDuelValue;
    public String draftKingsFantasyPoints;
    public String draftKingsSalary;
    public String draftKingsValue;


    /**
     * Parses the fields shared by all projections.
     * @param projectionJSON JsonObject containing the projection
     */
    public void parseBaseJson(JsonObject projectionJSON) {

        // If "player" is absent, name is left null rather than set to "-".
        JsonObject playerJSON = Utils.getJsonObjectNullSafe(projectionJSON.get("player"));
        if (playerJSON != null) {
            this.name = Utils.getStringNullSafe(playerJSON.get("name"), "-");
        }

        // If "opponent" is absent, opponent stays null and opponentRank stays 0.
        JsonObject opponentJSON = Utils.getJsonObjectNullSafe(projectionJSON.get("opponent"));
        if (opponentJSON != null) {
            this.opponent = Utils.getStringNullSafe(opponentJSON.get("abbrev"), "-");
            this.opponentRank = Utils.getIntNullSafe(opponentJSON.get("rank"));
        }

        // Points, salary and value are kept as display strings, defaulting to "0". Each platform's
        // value field is read from its "_ratio" key.
        this.fanDuelFantasyPoints = Utils.getStringNullSafe(projectionJSON.get("fanduel_fp"), "0");
        this.fanDuelSalary = Utils.getStringNullSafe(projectionJSON.get("fanduel_salary"), "0");
        this.fanDuelValue = Utils.getStringNullSafe(projectionJSON.get("fanduel_ratio"), "0");

        this.draftKingsFantasyPoints = Utils.getStringNullSafe(projectionJSON.get("draft_kings_fp"), "0");
        this.draftKingsSalary = Utils.getStringNullSafe(projectionJSON.get("draft_kings_salary"), "0");
        this.draftKingsValue = Utils.getStringNullSafe(projectionJSON.get("draft_kings_ratio"), "0");
    }
}
