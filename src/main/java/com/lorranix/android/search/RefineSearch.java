/*
 * Shows a screen of drop-down filters built from refine settings and, on submit, copies the chosen
 * values into the search provider's advanced parameters before forwarding to an address-validating
 * search. Settings come first from a shared data dictionary keyed by the chacheParam extra, and
 * are fetched in the background through a SearchRunnable only when that lookup yields null. Either
 * way setupRefineScreen builds the rows. Each spinner reports its choice to onItemSelected, which
 * fills selectedValues; onClick then checks the min and max price from that map and applies every
 * entry to _server.
 */
package com.lorranix.android.search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RefineSearch extends ActivityCommon implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Holds the view mode passed on to the next screen; -1 means the intent did not supply one, so
	 * onCreate falls back to the stored preference.
	 */
	private int defaultView = -1;

	private Button _submit;
	private int searchtype;
	public RefineSettings refineSettings;
	/**
	 * Maps each option's variable name to its selected key; it stays null until a spinner first
	 * reports a selection, so every reader null-checks it.
	 */
	private Map<String, String> selectedValues = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		defaultView = getIntent().getIntExtra("defaultView", -1);
		if (defaultView == -1)
			defaultView = ProjectUtil.readPrefIntParam(RefineSearch.this,
					"default_view_new");

		searchtype = getIntent().getIntExtra("searchtype",
				SearchResults.getSearchType());
		String chacheParam = getIntent().getStringExtra("chacheParam");
		// Null when nothing is cached under this key, which sends onCreate down the
		// background-load path below.
		refineSettings = (RefineSettings) DataDictionary.getInstance().getData(
				chacheParam);

		SearchRunnable rs = new SearchRunnable(this) {
			@Override
			protected void doSearch() {
				RefineSearch.this.refineSettings = RefineSearch.this._server.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				setupRefineScreen();
			}
		};
		// On the cached path doneLoading is called directly, skipping the splash and the doSearch
		// fetch, so the screen is built straight from the dictionary's settings.
		if (refineSettings == null) {
			rs.setSplashText("Loading Refine Options...");
			rs.go();
		} else {
			rs.doneLoading();
		}
	}

	/**
	 * Must run before any brand colors are read, because setupRefineScreen reads _brandConfig
	 * right after this call; a brand without a header image gets the bundled login header bitmap
	 * instead.
	 */
	protected void addHeaderBar() {
		ViewGroup hdview = (ViewGroup) findViewById(R.id.HeaderBar);
		if (hdview != null) {
			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null) {
				hdview.setBackgroundColor(_brandConfig.getHeaderColor());
				Bitmap bitmap = _brandConfig.getHeaderImage();
				BitmapDrawable bd = null;
				if (bitmap != null) {
					bd = new BitmapDrawable(getResources(), bitmap);
				}
				if (bd == null) {
					bd = new BitmapDrawable(getResources(),
							BitmapFactory.decodeResource(getResources(),
									R.drawable.login_header));
				}
				if (bd != null) {
					ImageView iv = (ImageView) hdview
							.findViewById(R.id.headerimage);
					iv.setImageDrawable(bd);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			if (validateAddressSearchParams()) {
				if (selectedValues != null) {
					for (Map.Entry<String, String> entry : selectedValues.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						// A value counts as no filter when it is "Any", "99999999", or a string
						// that "0" ends with, which means "0" or the empty string; such keys are
						// removed from the provider. Every other pair is set and logged twice,
						// once with its value and once as a summary entry naming the key.
						if ("0".endsWith(value) || "Any".equals(value)
								|| "99999999".equals(value)) {
							_server.removeAdvancedSearchParams(key);
						} else {
							_server.setAdvancedSearchParams(key, value);
							FlurryLogger.logFlurryEvent(
									"01-Refine Results", key,
									value);
							FlurryLogger.logFlurryEvent(
									"01-Refine Results",
									"Summary", key);
						}
					}
				}

				// Only the search type and view mode travel with the intent; the filters
				// themselves are held by _server.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("searchtype", searchtype);
				data.put("defaultView", defaultView);

				ProjectUtil.sendIntentWithFilters(
						RefineSearch.this,
						"AddressValidateAndSearch", data, true);
			}
		}
	}

	private void setupRefineScreen() {
		setContentView(R.layout.search_refine);
		addHeaderBar();
		findViewById(R.id.RefineLayout).setBackgroundColor(
				_brandConfig.getBackgroundColor2());

		Map<String, String> searchParams = _server.getSearchParams();

		// one label and spinner row per refine option
		TableLayout filterssegment = (TableLayout) findViewById(R.id.filterssegment);
		Iterator<RefineOption> iterator = refineSettings.getRefineOptions()
				.iterator();
		while (iterator.hasNext()) {
			RefineOption option = iterator.next();
			if (option != null) {
				// Country, data type, city and state options get no row on this screen.
				if ((option.type.equalsIgnoreCase("COUNTRY"))
						|| (option.type.equalsIgnoreCase("DATA_TYPE"))
						|| (option.type.equalsIgnoreCase("CITY"))
						|| (option.type.equalsIgnoreCase("STATE"))) {
					continue;
				} else {
					// Index 0 is the default selection; only a non-empty current search parameter
					// under the option's name moves the spinner to the index option.getValueIndex
					// returns for it.
					int index = 0;
					Spinner spinner = new Spinner(this);
					String value = searchParams.get(option.name);
					if (null != value && value.length() > 0) {
						index = option.getValueIndex(value);
					}
					spinner.setAdapter(new CustomAdapter(this, option));
					spinner.setSelection(index);
					spinner.setOnItemSelectedListener(this);

					TableLayout.LayoutParams tp = new TableLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

					TableRow rows = new TableRow(RefineSearch.this);
					TextView tv = new TextView(this);
					tv.setText(option.getLabel());
					tv.setTextSize(15);
					tv.setTextColor(_brandConfig.getTextColor2());
					rows.addView(tv, new TableRow.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					rows.addView(spinner, new TableRow.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					rows.setGravity(android.view.Gravity.CENTER);

					filterssegment.addView(rows, tp);
				}
			}
		}

		_submit = (Button) findViewById(R.id.submit);
		_submit.setOnClickListener(this);

	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		// The position is read from the spinner rather than the argument; the adapter turns it
		// into the stored key and names its variable, and a later pick for the same variable
		// overwrites the earlier one.
		int position1 = adapter.getSelectedItemPosition();
		CustomAdapter adapter1 = ((CustomAdapter) adapter.getAdapter());
		String selectedKey = adapter1.getSelectedKey(position1);
		if (null == selectedValues) {
			selectedValues = new HashMap<String, String>();
		}
		selectedValues.put(adapter1.getSelectedVariableName(), selectedKey);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Validate Min and Max Price
	 * 
	 * @return false if the min price is greater than the max price
	 */
	public boolean validateAddressSearchParams() {
		boolean isValid = true;

		String minPrice = null;
		if (selectedValues != null) {
			minPrice = selectedValues.get("minPrice");
		}
		String maxPrice = null;
		if (selectedValues != null) {
			maxPrice = selectedValues.get("maxPrice");
		}

		if (maxPrice == null) {
			maxPrice = "99999999"; // No max Price has been set = Set to highest
		}

		if (minPrice == null) {
			minPrice = "0"; // No min price has been set = Set to lowest
		}

		// Missing bounds default to 0 and 99999999, so only an explicit min above max fails: min
		// "500000" with max "300000" shows the alert and returns false. Both values must parse as
		// integers, or parseInt throws.
		if (Integer.parseInt(minPrice) > Integer.parseInt(maxPrice)) {
			doAlertDialog(
					"Max. Price should be greater than or equal to Min. Price",
					false);
			isValid = false;
		}

		return isValid;
	}
}
