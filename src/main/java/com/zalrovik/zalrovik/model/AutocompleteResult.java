package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.util.Date;

/**
 * This class represents a player/team/sport name autocomplete search result.
 * Search result - built from categoryId, name, details and typeId.
 * Answer option result - built from gameId, categoryId, value and startTime.
 */
public class AutocompleteResult {
    public int gameId;
    public int categoryId;
    // Sport, player, or team name.
    public String name;
    // Additional sport / player / team detail.
    public String details;
    // Human-readable (typically) sport/player/team name to display for this result. For player/team result, this will typically be 'Name (more_details)'
    public String value;
    // Scheduled start time for the game associated with this autocomplete result answer option.
    public Date startTime;
    // Type of autocomplete search result.
    public int typeId;


    /**
     * This method is a factory method that returns a properly formatted Autocomplete result for category (sport) selection.
     * @param jsonObject source JsonObject containing the search result
     * @return AutocompleteResult
     */
    public static AutocompleteResult AutocompleteSearchResult(JsonObject jsonObject) {
        // Only the search fields are set; gameId keeps 0 and startTime stays null.
        AutocompleteResult searchResult = new AutocompleteResult();
        searchResult.categoryId =  Utils.getIntNullSafe(jsonObject.get("id"));
        searchResult.name =  Utils.getStringNullSafe(jsonObject.get("name"), "-");
        searchResult.details =  Utils.getStringNullSafe(jsonObject.get("details"), "");
        searchResult.typeId = Utils.getIntNullSafe(jsonObject.get("type_id"));
        // Missing or empty details yield the bare name. Name "Foo" with details "Bar" gives
        // "Foo (Bar)".
        if (searchResult.details.equalsIgnoreCase("")) {
            searchResult.value = searchResult.name;
        } else {
            searchResult.value = searchResult.name + " (" + searchResult.details + ")";
        }
        return searchResult;
    }


    /**
     * This method is a factory method that returns an answer option autocomplete result.
     * @param jsonObject source JsonObject containing the search result
     * @return AutocompleteResult
     */
    public static AutocompleteResult AutocompleteAnswerOptionResult(JsonObject jsonObject) {
        // This builds value straight from "name" and leaves name, details and typeId unset. With
        // typeId 0, prefixForCategoryTypeId returns "".
        AutocompleteResult optionResult = new AutocompleteResult();
        optionResult.gameId = Utils.getIntNullSafe(jsonObject.get("game_id"));
        optionResult.categoryId = Utils.getIntNullSafe(jsonObject.get("category_id"));
        optionResult.value = Utils.getStringNullSafe(jsonObject.get("name"), "-");
        optionResult.startTime = Utils.getDateNullSafe(jsonObject.get("start_time"));
        return optionResult;
    }


    /**
     * Equality operator - equal when they have identical values of categoryId
     * @param obj another object
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Equality compares only categoryId, so results with the same category but different names
        // or games are equal. Only exact AutocompleteResult instances match, and obj must be
        // non-null.
        return obj.getClass().equals(AutocompleteResult.class) && ((AutocompleteResult) obj).categoryId == this.categoryId;
    }

    @Override
    public int hashCode() {
        return categoryId;
    }


    /**
     * Provides a prefix for search result categories when they are games or questions.
     * @return String prefix
     */
    public String prefixForCategoryTypeId() {
        // Any typeId outside 101 to 105, including the default 0, gives an empty prefix.
        String prefix = "";
        switch (this.typeId)
        {
            case 101:
                prefix = "MLB: ";
                break;
            case 102:
                prefix = "NBA: ";
                break;
            case 103:
                prefix = "NFL: ";
                break;
            case 104:
                prefix = "NCAAF: ";
                break;
            case 105:
                prefix = "NCAAB: ";
                break;
        }
        return prefix;
    }
}
