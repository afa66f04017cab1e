/*
 * Collects a five-digit ZIP code and starts a search on it. onCreate wires the submit button and a
 * numbers-only entry. Pressing Enter in that entry and clicking the button both go through
 * onClick. onClick checks the length and the digits, stores the ZIP in the shared _server address
 * state and opens the results screen; on bad input it shows an error dialog instead.
 */
package com.lorranix.android.search;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class ZipSearch extends ActivityCommon implements View.OnClickListener {

	private EditText _zip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zip_search);
		addHeaderBar(false);

		Button aSubmitButton = (Button) findViewById(R.id.SubmitButton);

		aSubmitButton.setOnClickListener(this);

		_zip = (EditText) findViewById(R.id.SearchZip);
		_zip.setInputType(InputType.TYPE_CLASS_NUMBER);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent key) {
		// While the ZIP entry has focus, both the down and the up Enter events are consumed, but
		// only the up event submits, so one key press triggers exactly one search.
		if (getCurrentFocus() == _zip && key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (key.getAction() == KeyEvent.ACTION_UP)
				onClick(null);
			return true;
		} else
			return super.dispatchKeyEvent(key);
	}

	@Override
	public void onClick(View v) {
		// only run if the zip code is five digits
		String aZip = ProjectUtil.textFromEntry(_zip);
		// Example: "02134" passes, "0213" fails on length and "0213a" fails in isNumber. The
		// length test runs first, so isNumber never sees an empty string.
		if (aZip.length() == 5 && isNumber(aZip)) {
			_server.setAddressInformation(null, null, null, null, aZip, null);
			sendIntent("com.lorranix.android.results.SearchResults", "searchtype", 5);
		} else
			doAlertDialog(this.getString(R.string.zipcode_len_error), false);
	}

	/**
	 * Returns false at the first non-digit. Character.isDigit also accepts non-ASCII digits, so
	 * only the layout's numeric input type keeps the entry to plain digits.
	 */
	private boolean isNumber(String s) {
		char[] cc = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(cc[i])) {
				return false;
			}
		}
		return true;
	}
}
