package com.lorranix.android.results;

/**
 * Marks a search results screen.
 */
public interface ISearchResults {
}
