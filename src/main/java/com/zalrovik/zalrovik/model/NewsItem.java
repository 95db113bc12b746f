package com.zalrovik.zalrovik.model;

import java.io.Serializable;

/**
 * This class represents a base News Item.
 */
public class NewsItem implements Serializable {
    /**
     * Subclasses fill headline from their own JSON key.
     */
    public String headline;
}
