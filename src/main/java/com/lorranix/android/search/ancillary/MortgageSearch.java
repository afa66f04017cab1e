/*
 * Reuses the inherited address search screen with a mortgage prompt. It passes the raw address
 * text to the mortgage standardizing screen under the "address" extra and answers empty input with
 * an alert.
 */
package com.lorranix.android.search.ancillary;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.lib.R;
import com.lorranix.android.search.AddressSearch;
import com.lorranix.android.util.ProjectUtil;

public class MortgageSearch extends AddressSearch{

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.SearchPrompt)).setText(getResources().getString(R.string.mortgage_title));
	}
	
	@Override
	public void onClick(View v){
		String aBox = ProjectUtil.textFromEntry(_addressBox);

		// Empty input is the only case refused; any other text goes straight into the intent.
		if (aBox.length() == 0) {
			doAlertDialog(this.getString(R.string.address_entry_error), false);
		} else {
			// use box
			sendIntent("com.lorranix.android.search.ancillary.MortgageStandardize", "address", aBox);
		}
	}
	
}
