package com.lorranix.android.results;

/**
 * Marks a search results map screen; ProjectUtil reports its events as the map view.
 */
public interface ISearchResultsMap {
}
