/*
 * Immutable holder for a log's details text; the text may be null.
 */
package com.dorbevex.android.internal.object;

/**
 * The details text of a log.
 */
public class Details {

    private final String details;

    public Details(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
