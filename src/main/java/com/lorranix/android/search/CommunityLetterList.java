/*
 * Lists the cities for one letter and records the chosen city and its option flags for
 * CommunityInterstitial.
 */
package com.lorranix.android.search;

import android.widget.TextView;

public class CommunityLetterList extends ListSelectionAction {

	@Override
	protected void setTitle(TextView view) {
		view.setText("Select A City in " + _stateFull);

	}

	@Override
	protected void getServerString(String viewString) {
		// Example: "Austin,1,0" sets _city to "Austin" and passes "1,0" on for the flags.
		_city = viewString.substring(0,viewString.indexOf(','));
		processCityOptions(viewString.substring(viewString.indexOf(',')+1));
	}

	@Override
	protected String getViewString(String printString) {
		// Only the text before the first comma is shown; a row without a comma shows as empty.
		if(printString.indexOf(',') >= 0)
			return printString.substring(0,printString.indexOf(','));
		else
			return "";
	}
	protected void nextScreen() {

		int featuredListings = getIntent().getIntExtra("featuredListings", 0);
    	// CommunityInterstitial builds its own rows, so a one-element placeholder array is passed.
    	sendIntent("com.lorranix.android.search.CommunityInterstitial","results",new String[1],"featuredListings",featuredListings);

		
	}
	/**
	 * Character 0 is the district flag and character 2 the neighbourhood flag, so the string needs
	 * at least three characters. Example: "1,0" means districts but no neighbourhoods.
	 */
	private void processCityOptions(String serverString) {
		boolean hasDistricts = serverString.charAt(0) == '1';
		boolean hasNeighborhoods = serverString.charAt(2) == '1';
		CommunityInterstitial.setOptions(hasNeighborhoods, hasDistricts);
		
		
	}
}
