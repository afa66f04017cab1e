/*
 * Offers the ways to continue once a city is chosen: search the whole city, neighbourhoods or
 * school districts when the city has them, or an advanced refine. The optional rows depend on
 * static flags that CommunityLetterList sets through setOptions before starting this screen.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import com.lorranix.android.results.SearchResults;

public class CommunityInterstitial extends ListSelectionAction {
	private String _option;
	/**
	 * These flags are static, so they are shared across instances and keep the last city's values
	 * until setOptions runs again.
	 */
	private static boolean _hasDistricts, _hasNeighborhoods;
	private final static String REFINE_OPTION = "Advanced (Refine)";
	private final static String NEIGHBORHOOD_OPTION = "Neighborhoods";
	private final static String DISTRICT_OPTION = "School Districts";
	
	/**
	 * Builds the option rows and then shows the screen directly.
	 */
	@Override
	protected void skipToNext() {
		processResults();
		setupScreen();
	}
	protected static void setOptions(boolean hasNeighborhoods,boolean hasDistricts) {
		_hasNeighborhoods = hasNeighborhoods;
		_hasDistricts = hasDistricts;
	}
	
	protected void setTitle(TextView tv) {
		tv.setText(_city + ", " + _stateFull);
	}
	/**
	 * The size is 2 plus one per flag, so the array is filled exactly, with the city search first
	 * and refine last. Example: neighbourhoods only gives Search all of <city>, Neighborhoods,
	 * Advanced (Refine).
	 */
	protected void processResults() {
		int size = 2;
		int index = 0;
		if(_hasNeighborhoods) 
			size++;
		if(_hasDistricts)
			size++;
		_ajaxResults = new String[size];
		_ajaxResults[index++] = "Search all of " + _city;
		if(_hasNeighborhoods)
			_ajaxResults[index++] = NEIGHBORHOOD_OPTION;
		if(_hasDistricts)
			_ajaxResults[index++] = DISTRICT_OPTION;
		_ajaxResults[index++] = REFINE_OPTION;
		
	}
	protected void getServerString(String viewString) {
		// just store this
		_option = viewString;
	}
	protected void nextScreen() {
		int featuredListings = getIntent().getIntExtra("featuredListings", 0);
			
		// The first row's text contains the city name, so it is compared with the stored row
		// rather than with a constant.
		if(_option.equals(_ajaxResults[0])) {
			sendIntent("com.lorranix.android.results.SearchResults","searchtype",3,"featuredListings",featuredListings);	
			}
		
		if(_option.equals(NEIGHBORHOOD_OPTION)) {
			sendIntent("com.lorranix.android.search.HoodLetterList","searchtype",2,"featuredListings",featuredListings);
			}
		
		if(_option.equals(DISTRICT_OPTION)) {
			sendIntent("com.lorranix.android.search.HoodList","searchtype",3,"featuredListings",featuredListings);
			}
		
		if(_option.equals(REFINE_OPTION)) {
		// The refine step passes the current search type and drops featuredListings.
		sendIntent("com.lorranix.android.search.RefineSearch","searchtype",SearchResults.getSearchType());
		}
	}
	protected String getViewString(String printString) {
		return printString;
		
	}
}
