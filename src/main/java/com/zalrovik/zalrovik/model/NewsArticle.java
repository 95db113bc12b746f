package com.zalrovik.zalrovik.model;

import com.google.gson.JsonObject;
import com.zalrovik.zalrovik.common.Utils;

import java.util.Date;

/**
 * This class represents a NewsArticle.
 */
public class NewsArticle extends NewsItem {
    public int articleId;
    public String summary;
    public String articleURL;
    public Date updatedDate;
    public String thumbnailURL;


    /**
     * NewsArticle constructor
     * @param articleSource 0 if the article fields are nested under "details", otherwise they are read from the top level
     * @param articleJSON JsonObject containing the article
     */
    public NewsArticle(int articleSource, JsonObject articleJSON) {

        // Set the members based on the articleSource
        if (articleSource == 0) {
            // With source 0, "details" must be present and be an object, or getAsJsonObject
            // throws.
            articleId = Utils.getIntNullSafe(articleJSON.get("article_id"));

            // Navigate to Details
            JsonObject detailsJSON = articleJSON.get("details").getAsJsonObject();
            headline = Utils.getStringNullSafe(detailsJSON.get("title"),"-");
            summary = Utils.getStringNullSafe(detailsJSON.get("summary"), "-");
            articleURL = Utils.getStringNullSafe(detailsJSON.get("url"), "");
            // The date still comes from the top-level object, not from details.
            updatedDate = Utils.getDateNullSafe(articleJSON.get("updated_on"));
        }
        else {
            // Any nonzero source uses the flat layout, reading "id" and "published_on" instead of
            // "article_id" and "updated_on".
            articleId = Utils.getIntNullSafe(articleJSON.get("id"));
            headline = Utils.getStringNullSafe(articleJSON.get("title"), "-");
            summary = Utils.getStringNullSafe(articleJSON.get("summary"), "-");
            articleURL = Utils.getStringNullSafe(articleJSON.get("url"), "");
            updatedDate = Utils.getDateNullSafe(articleJSON.get("published_on"));
        }

        // Hack to ensure we navigate to mobile version of site
        articleURL = articleURL.replace(".dev.", ".dev-mobile.");

        // Navigate to thumbnail for the card
        JsonObject imagesJSON = articleJSON.get("images").getAsJsonObject();
        // "images" and its "a1" entry are required in both layouts; a missing key throws instead
        // of falling back.
        this.thumbnailURL = imagesJSON.get("a1").getAsString();
    }


    /**
     * Equality operator - equal when they have identical values of articleId
     * @param obj another object
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses articleId alone, and only exact NewsArticle instances match.
        return obj.getClass().equals(NewsArticle.class) && ((NewsArticle) obj).articleId == this.articleId;
    }
}
