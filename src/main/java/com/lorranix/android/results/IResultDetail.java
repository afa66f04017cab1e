package com.lorranix.android.results;

/**
 * Marks a property details screen; ProjectUtil reports its events as property details.
 */
public interface IResultDetail {
}
