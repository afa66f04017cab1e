/*
 * Lists candidate addresses matched from the text passed in the "address" extra and routes the
 * user onward. doSearch first reads the "gomap" flag. A SearchRunnable then fetches matches from
 * the server and turns each one into its display string. When exactly one match comes back it is
 * stored directly and nextScreen runs without showing the list; otherwise setupScreen shows the
 * choices. A chosen line is parsed back into its parts by getServerString, and nextScreen opens
 * either the mapper or the results screen with search type 12.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.widget.TextView;

import com.lorranix.android.lib.R;
import com.lorranix.android.xml.Address;

import java.util.List;

public class AddressList extends ListSelectionAction {

    /**
     * Read before the search starts and only consulted in nextScreen to pick the mapper over the
     * results list.
     */
    private boolean _goMap = false;

	@Override
	protected void doSearch() {
        _goMap = this.getIntent().getBooleanExtra("gomap",false);
		new SearchRunnable(this) {

            List<Address> addressList = null;
			@Override
			protected void doSearch() {
                String enteredAddress = getIntent().getStringExtra("address");
                addressList = _server.getAddressMatchesNew(enteredAddress);

                // wrapResult returns null for a null or empty list, so _ajaxResults stays null
                // when nothing matched.
                _ajaxResults = wrapResult(addressList);

			}

            private String[] wrapResult(List<Address> addressList) {
                if (addressList != null && addressList.size() > 0){
                    String[] results = new String[addressList.size()];
                    int i = 0;
                    for (Address address: addressList) {
                        results[i] = address.toString();
                        i++;
                    }
                    return results;
                }
                return null;
            }

            @Override
            protected void doneLoading() {
                // With one match there is nothing to choose, so its own fields go to the server
                // instead of a parsed display string.
                if (addressList != null && addressList.size() == 1){
                    skipStandardize(addressList.get(0));
                } else {
                    setupScreen();
                }
            }        	
        }.go();		
		
	}

    @Override
    protected void setTitle(TextView t) {
        t.setText(getString(R.string.address_list_title));
    }

    @Override
	protected void getServerString(String selection)
	{
		// Expects "number street, city state": "12 Main St, Springfield IL" gives num "12", street
		// "Main St", city "Springfield" (the +2 skips ", ") and state "IL". Text without a space
		// or comma makes substring throw.
		String num = selection.substring(0, selection.indexOf(' '));
		String street = selection.substring(selection.indexOf(' ')+1, selection.indexOf(','));
		_state = selection.substring(selection.lastIndexOf(' ') + 1);
		_city = selection.substring(selection.indexOf(',')+2, selection.lastIndexOf(' '));	
		_server.setAddressInformation(_state, _city, street, num, null, null);
	}	
	
	@Override
	protected void nextScreen() {
        Intent i = new Intent();
        if (_goMap) {
            i.setClassName(this, "com.lorranix.android.mapper.SearchMapper");
            i.putExtra("searchtype", 12);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            i.setClassName(this, "com.lorranix.android.results.SearchResults");
            i.putExtra("searchtype", 12);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        finish();
	}

    /**
     * Unlike the parsed path, this passes zip and county and leaves the number null.
     */
    private void skipStandardize(Address address) {
        _server.setAddressInformation(address.getState(), address.getCity(),
                address.getStreet(), null, address.getZip(), address.getCounty());
        nextScreen();
        finish();
    }

    @Override
    protected String getViewString(String selection) {
        return selection;
    }

}
