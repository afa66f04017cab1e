/*
 * First step of the community search: the user picks a state from rows of the form code,name, each
 * shown by its name.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import com.lorranix.android.lib.R;

public class CommunitySearch extends ListSelectionAction {
	@Override
	protected void setTitle(TextView view) {
		view.setText(getString(R.string.state_select_title));

	}
	@Override
	protected void nextScreen() {
		// Clears the city and neighbourhood so that a choice from an earlier pass does not carry
		// over into the new state.
		_city = null;
		_neighborhood = null;
		
		int featuredListings = getIntent().getIntExtra("featuredListings", 0);
		sendIntent("com.lorranix.android.search.CommunityCityList","searchtype",0,"featuredListings",featuredListings);
	}

	@Override
	protected String getViewString(String printString) {
		// Example: "TX,Texas" shows as "Texas", and getServerString splits the same row into
		// _state "TX" and _stateFull "Texas".
		return printString.substring(printString.indexOf(',')+1);
	}

	@Override
	protected void getServerString(String viewString) {
		_state = viewString.substring(0,viewString.indexOf(','));
		_stateFull = viewString.substring(viewString.indexOf(',')+1);
	}
}
