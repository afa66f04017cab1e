package com.lorranix.android.results;

/**
 * Marks a screen listing the units of one location.
 */
public interface ISearchResultsUnitList {
}
