package com.lorranix.android.search.ancillary;

import android.widget.TextView;

import com.lorranix.android.lib.R;
import com.lorranix.android.search.ListSelectionAction;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Resolves the address typed in BrokerSearch (the "address" extra) like AddressList: one match goes
 * straight on, several give a pick list. The realtors of the address's city and state
 * (FindRealtors) are then listed; picking one calls its phone.
 */
public class BrokerStandardize extends ListSelectionAction {

	/** Realtors by their row text: {description, phone}. Null while addresses are listed. */
	protected Map<String, String[]> _found;
	private String _picked;

	protected Map<String, String[]> find() {
		return _server.doBrokerSearch();
	}

	protected int getTitleId() {
		return R.string.broker_title;
	}

	@Override
	protected void doSearch() {
		new SearchRunnable(this) {
			@Override
			protected void doSearch() {
				List<Address> matches = _server.getAddressMatchesNew(getIntent().getStringExtra("address"));
				_ajaxResults = null;
				if (matches != null && matches.size() == 1) {
					_state = matches.get(0).getState();
					_city = matches.get(0).getCity();
					_server.setCommunityInformation(_state, _city, null, null);
					listFound();
				} else if (matches != null) {
					_ajaxResults = new String[matches.size()];
					for (int i = 0; i < _ajaxResults.length; i++) {
						_ajaxResults[i] = matches.get(i).toString();
					}
				}
			}

			@Override
			protected void doneLoading() {
				setupScreen();
			}
		}.go();
	}

	/** Runs the search of the chosen city and state; the rows become the names found, sorted. */
	private void listFound() {
		_found = find();
		_ajaxResults = _found != null ? _found.keySet().toArray(new String[0]) : null;
		if (_ajaxResults != null) {
			Arrays.sort(_ajaxResults);
		}
	}

	@Override
	protected void setTitle(TextView t) {
		t.setText(getString(_found == null ? R.string.address_list_title : getTitleId()));
	}

	@Override
	protected String getViewString(String row) {
		String[] details = _found != null ? _found.get(row) : null;
		return details == null ? row : row + "\n" + details[0] + "\n" + details[1];
	}

	@Override
	protected void getServerString(String row) {
		if (_found != null) {
			_picked = row;
		} else {
			// An address row reads "12 Main St, Springfield IL": the city and state follow the comma.
			_state = row.substring(row.lastIndexOf(' ') + 1);
			_city = row.substring(row.lastIndexOf(',') + 2, row.lastIndexOf(' '));
		}
	}

	@Override
	protected void nextScreen() {
		if (_found != null) {
			ProjectUtil.initiateCall(_found.get(_picked)[1], this);
			return;
		}
		new SearchRunnable(this) {
			@Override
			protected void doSearch() {
				listFound();
			}

			@Override
			protected void doneLoading() {
				setupScreen();
			}
		}.go();
	}
}
