package com.lorranix.android.results;

/**
 * Marks a search results list screen; ProjectUtil reports its events as the list view.
 */
public interface ISearchResultsList {
}
