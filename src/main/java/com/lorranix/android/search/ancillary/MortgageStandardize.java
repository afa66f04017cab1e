package com.lorranix.android.search.ancillary;

import com.lorranix.android.lib.R;

import java.util.Map;

/**
 * BrokerStandardize for MortgageSearch: the lenders of the address's city and state (FindLenders).
 */
public class MortgageStandardize extends BrokerStandardize {

	@Override
	protected Map<String, String[]> find() {
		return _server.doMortgageSearch();
	}

	@Override
	protected int getTitleId() {
		return R.string.mortgage_title;
	}
}
