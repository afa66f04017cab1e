/*
 * Builds an advanced property-search form from refine settings fetched through SearchProvider,
 * then turns the user's choices into the provider's advanced search parameters and opens the
 * results through ProjectUtil.callSearchResults. onCreate binds the checkbox arrays and calls
 * loadSearchParams, which fills refineValues in a SearchRunnable; its doneLoading then calls
 * setupControlls, and every setup method relies on refineValues being set by then. Views carry
 * their server values in tags: seek layouts hold their RefineOptions, and checkboxes and radio
 * buttons hold a Properties or RefineOption, so onSearch reads the values back from the views.
 * Country, province and city picks build up in serverInputs through a chain of dialogs. Picking a
 * new data type reloads the settings and rebuilds the whole form.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * The GPSCallback methods let GPSManager push location fixes into curentLocation while the
 * activity is resumed.
 */
public class KWAdvanceFilterSearch extends AppActivity implements GPSCallback {
	protected static final String TAG = "AdvanceFilterSearch";

	/**
	 * These three labels are written into the address field for map-based entry, and onSearch
	 * compares the field's text against them to choose the search route.
	 */
	private static final String MAP_STR = "Map Search";
	private static final String MAP_DRAW_STR = "Map Draw";
	private static final String MAP_POINT_STR = "Map Point";
	/**
	 * Used when the launching intent has no "searchType" extra; only in that case does
	 * setupAddressEntry start the device-country lookup.
	 */
	private static final int SEARCH_TYPE_NONE= -1;

	/**
	 * Each option index spans this many seek-bar progress units, so dragging feels smooth: the max
	 * is (options - 1) * 1000 and the index is progress / 1000. For example, 5 options give a max
	 * of 4000, and progress 2600 reads as index 2.
	 */
	private static final int SEEK_SMOOTH_FACTOR = 1000;
	private static final int VOICE_RECO_REQUEST_CODE = 0;

	/**
	 * Not final: onCreate replaces it with the localized string. onSearch compares the address
	 * text against the current value, and also substitutes it when the US address is too short.
	 */
	private static String CURRENT_LOC_STR = "Current Location";

	/**
	 * Starts from the "default_view_new" preference, can be overridden by the intent extra, and is
	 * passed unchanged to every callSearchResults call.
	 */
	private int defaultView;

	private int searchType = SEARCH_TYPE_NONE;

	/**
	 * Seeded from GPSManager's static value when the activity is constructed, then replaced by
	 * getBestLastKnownLocation results and by onGPSUpdate.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();

	private GPSManager gpsManager = null;
	private Resources resources;
	private String dataType;
	/**
	 * Element 0 of each array acts as the "select all" box: onCheck and onStatusCheckBoxClicked
	 * uncheck index 0 whenever another box is clicked.
	 */
	CheckBox[] propTypes = null;
	CheckBox[] status = null;
	/**
	 * Stays null until loadSearchParams succeeds; setupPropertyTypes, setupSeekControlls,
	 * initPropertyStatusTypes and clearSeekControlls dereference it without a null check.
	 */
	private RefineSettings refineValues = null;

	/**
	 * A null value or "US" sends onSearch down the address path; any other code sends it down the
	 * country/province/city path.
	 */
	protected String countryCode;

	/**
	 * The serverInputs key under which the chosen province is stored. When it is null the country
	 * has no province list, and onSearch skips the province check.
	 */
	protected String provinceParam;

	protected SearchProvider server = null;

	/**
	 * Holds the country, province and city choices keyed by their server parameter names. A new
	 * country pick clears it, and for an international search every entry is copied, URL-encoded,
	 * into the server params.
	 */
	protected Map<String, String> serverInputs = new HashMap<String, String>();

	private int fontHeight;
	/**
	 * Parsed from a string resource in onCreate, falling back to 10 when that string isn't a
	 * number.
	 */
	private int resultsPerPage = 0;

	/**
	 * Created in onCreate; onRequestPermissionsResult forwards results to it so that it can call
	 * the listener given to requestPermission.
	 */
	RequestPermissionHandler mRequestPermissionHandler;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop, so it matches the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis((long) (30 * 60 * 1000)); // 30
																		// mins.
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops updates and detaches this activity as the callback, so onGPSUpdate can't fire
		// while paused; onResume restores both. gpsManager is created in onCreate, which runs
		// before either.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both listenGPS and onSearch request coarse location with code 102; forwarding the result
		// here lets the handler run their onSuccess or onFailed listener.
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gpsManager = null;
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advanced_search_new);
		getResources().updateConfiguration(getResources().getConfiguration(),
				getResources().getDisplayMetrics());
		CURRENT_LOC_STR = getString(R.string.current_location);

		// The order matters: setupPropertyTypes gives option i of the PROPERTY_TYPE list to
		// propTypes[i], and onCheck assumes checkBoxAll sits at index 0.
		propTypes = new CheckBox[] {
				(CheckBox) findViewById(R.id.checkBoxAll),
				(CheckBox) findViewById(R.id.checkBoxSingle),
				(CheckBox) findViewById(R.id.checkBoxtownHouse),
				(CheckBox) findViewById(R.id.checkBoxMulti),
				(CheckBox) findViewById(R.id.checkBoxcoop),
				(CheckBox) findViewById(R.id.checkBoxComm),
				(CheckBox) findViewById(R.id.checkBoxlot),
				(CheckBox) findViewById(R.id.checkBoxFarmsRanch) };

		// setupPropertyTypes-style mapping applies here too: initPropertyStatusTypes gives STATUS
		// option i to status[i], so at most eight statuses can be shown.
		status = new CheckBox[] { (CheckBox) findViewById(R.id.checkBox1),
				(CheckBox) findViewById(R.id.checkBox2),
				(CheckBox) findViewById(R.id.checkBox3),
				(CheckBox) findViewById(R.id.checkBox4),
				(CheckBox) findViewById(R.id.checkBox5),
				(CheckBox) findViewById(R.id.checkBox6),
				(CheckBox) findViewById(R.id.checkBox7),
				(CheckBox) findViewById(R.id.checkBox8) };

		String resCntStr = getString(R.string.results_per_page);
		try {
			// For example, a resource value of "25" gives 25 results per page, while a non-numeric
			// value falls through to the catch and gives 10.
			resultsPerPage = Integer.parseInt(resCntStr);
		} catch (NumberFormatException ne) {
			resultsPerPage = 10;
		}

		defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		defaultView = this.getIntent().getIntExtra("defaultView", defaultView);
		// -1 equals SEARCH_TYPE_NONE. The values 0, 8, 10, 13 and 14 each prefill the address
		// field with a fixed label in setupAddressEntry.
		searchType = this.getIntent().getIntExtra("searchType", -1);

		gpsManager = new GPSManager();
		server = SearchProvider.getInstance();
		int size = ProjectUtil.getPropertyIconSize();

		mRequestPermissionHandler = new RequestPermissionHandler();

		fontHeight = size / 6;
		// initButtons only wires up views. loadSearchParams hides screenArea, and it stays hidden
		// until setupControlls shows it after the settings load.
		initButtons();
		loadSearchParams();
	}

	/**
	 * Resets the form without refetching: seek bars go back to their first option, and the status
	 * boxes go back to the server's own isSelected flags rather than all being cleared.
	 */
	public void onClear(View view) {
		clearAddressField();
		clearSeekControlls();
		clearPropertyTypes();
		initPropertyStatusTypes();
		clearAdditionalFilters();
	}

	private void clearAdditionalFilters() {
		CheckBox openHouse = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReduction = (CheckBox) findViewById(R.id.priceReductionToggle);
		CheckBox newinMarket = (CheckBox) findViewById(R.id.newinMarketToggle);

		openHouse.setChecked(false);
		priceReduction.setChecked(false);
		newinMarket.setChecked(false);

	}

	/**
	 * Unchecks every property-type box and blanks the summary label. The tags stay on the boxes,
	 * so they can be checked again without another setup pass.
	 */
	private void clearPropertyTypes() {
		for (CheckBox chkBox : propTypes) {
			chkBox.setChecked(false);
		}

		TextView propertyType = (TextView) findViewById(R.id.propertyType);
		propertyType.setText("");
	}

	/**
	 * Builds the status checkboxes from the STATUS option group. Each box shows an option's
	 * display text, starts checked according to the option's selected flag, and holds the option
	 * in its tag so onSearch can read its value.
	 */
	private void initPropertyStatusTypes() {
		View propertyTypesLayoutLayout = findViewById(R.id.propertyStatusLayout_ref);

		TextView propertyTypeLabel = (TextView) propertyTypesLayoutLayout
				.findViewById(R.id.statusTypeLabel);
		TextView propertyType = (TextView) propertyTypesLayoutLayout
				.findViewById(R.id.statusType);

		RefineOptions refineData = refineValues.getRefineOption("STATUS");
		// A settings response without a STATUS group hides the whole status section; onSearch then
		// finds no checked status boxes.
		if (refineData == null) {
			findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.GONE);
			return;
		} else {
			findViewById(R.id.propertyStatusLayout_ref).setVisibility(
					View.VISIBLE);
		}

		// Every box is hidden first, so boxes beyond the option count stay hidden. With 3 options,
		// status[3] through status[7] remain GONE.
		for (CheckBox chkBox : status) {
			chkBox.setChecked(false);
			chkBox.setVisibility(View.GONE);
		}

		List<RefineOption> options = null;
		if (refineData != null)
			options = refineData.getRefineOptionList();

		int sz = options != null ? options.size() : 0;

		if (sz > 0) {
			// The loop is bounded by both sizes, so options past the eighth are never shown.
			for (int i = 0; i < sz && i < status.length; i++) {
				RefineOption opt = options.get(i);
				status[i].setText(opt.getDisplayValue());
				status[i].setChecked(opt.isSelected());

				// tag is used for remembering the server valeue for this
				// particular check box.
				status[i].setTag(opt);

				status[i].setVisibility(View.VISIBLE);
			}

			TextView praprtyTypeTextView = (TextView) findViewById(R.id.statusType);
			// The summary is built from the boxes now checked, for example "Active, Pending", or
			// "All" when a box labelled All is checked.
			String text = getUpdatedText(status);
			praprtyTypeTextView.setText(text);
		}
	}

	private void clearAddressField() {
		EditText addrField = (EditText) findViewById(R.id.AddrField);
		addrField.setText("");
	}

	protected void clearSeekControlls() {
		ViewGroup minSeekLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxSeekLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedSeekLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathSeekLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homeSeekLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSeekLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusSeekLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions minPriceData = refineValues.getRefineOption("MIN_PRICE");
		RefineOptions maxPriceData = refineValues.getRefineOption("MAX_PRICE");
		RefineOptions bedsData = refineValues.getRefineOption("BEDS");
		RefineOptions bathsData = refineValues.getRefineOption("BATHS");
		RefineOptions homeSizeData = refineValues.getRefineOption("HOME_SIZE");
		RefineOptions lotSizeData = refineValues.getRefineOption("LOT_SIZE");
		RefineOptions proximityData = refineValues
				.getRefineOption("SEARCH_DISTANCE");

		clearSeekControll(minSeekLayout, minPriceData);
		clearSeekControll(maxSeekLayout, maxPriceData);
		clearSeekControll(bedSeekLayout, bedsData);
		clearSeekControll(bathSeekLayout, bathsData);
		clearSeekControll(homeSeekLayout, homeSizeData);
		clearSeekControll(lotSeekLayout, lotSizeData);
		clearSeekControll(radiusSeekLayout, proximityData);

	}

	/**
	 * Does nothing when the layout or its option group is missing. Otherwise it moves the bar to
	 * progress 0 and shows the label and the first option's display text. The layout's tag is left
	 * as it is, so getSelectedSeekValue keeps working after a clear.
	 */
	protected void clearSeekControll(ViewGroup seekLayout, RefineOptions opts) {
		if (seekLayout == null || opts == null)
			return;
		TextView label = (TextView) seekLayout.findViewById(R.id.label);
		TextView status = (TextView) seekLayout.findViewById(R.id.status);
		SeekBar seekBar = (SeekBar) seekLayout.findViewById(R.id.seek);

		seekBar.setProgress(0);
		label.setText(opts.getLabel());
		RefineOption ervOpt = opts.getRefineOptionList().get(
				seekBar.getProgress() / SEEK_SMOOTH_FACTOR);
		String vlu = ervOpt.getValue();
		status.setText(ervOpt.getDisplayValue());
		if (vlu == null) {
			ervOpt = opts.getRefineOptionList().get(0);
			vlu = ervOpt.getValue();
			status.setText(ervOpt.getDisplayValue());
		}
	}

	/**
	 * Rebuilds the advanced search params from scratch out of the current form, checks them, and
	 * then starts exactly one of six search routes based on the address text and country.
	 */
	public void onSearch(View view) {
		// Clearing has to come first: every setAdvancedSearchParams call below adds to what
		// survives, and old filters would otherwise leak into this search.
		server.clearAdvancedSearchParams();
		Log.i(TAG, "" + countryCode);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioDataType);
		int checkedId = radioGroup.getCheckedRadioButtonId();
		RadioButton rButton = checkedId >= 0 ? (RadioButton) radioGroup
				.findViewById(checkedId) : null;

		// The radio tag maps the button's display text to its server value, as built in
		// setupDataTypeControll.
		Properties tag = rButton != null ? (Properties) rButton.getTag() : null;
		dataType = tag != null ? tag.getProperty(rButton.getText().toString())
				: null;

		// The radio listener normally sends the MLS choice to a separate screen; if it is still
		// selected here, the search is refused.
		if (dataType == null || "MLS".equalsIgnoreCase(dataType)) {
			// No usable application type selected
			doAlertDialog("Please select the type of search you want to perform.",
					false);
			return;
		}

		// Address Field Text
		EditText addrField = (EditText) findViewById(R.id.AddrField);

		String addrStr = ProjectUtil.textFromEntry(addrField);

		// For US or unset countries, any address shorter than five characters becomes a
		// current-location search. An empty field or "123" both take the location path below.
		if ((countryCode == null || "US".equalsIgnoreCase(countryCode))
				&& addrStr.length() < 5) {
			addrStr = CURRENT_LOC_STR;
		}

		ViewGroup minSeekLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxSeekLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedSeekLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathSeekLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homeSeekLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSeekLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusSeekLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		// getSelectedSeekValue also stores the value as a server param, unless the value is one of
		// its skip values. A layout with no refine options yields null: a null min reads as 0,
		// and a null max skips the min/max check.
		String minVal = getSelectedSeekValue(minSeekLayout);
		// minVal is parsed as an integer, so the price options are expected to carry numeric
		// values.
		int minPrice = minVal != null ? Integer.parseInt(minVal) : 0;

		String maxVal = getSelectedSeekValue(maxSeekLayout);
		int maxPrice = maxVal != null ? Integer.parseInt(maxVal) : 0;

		// For example, a min of 300000 with a max of 200000 shows the alert and returns before any
		// search is started.
		if (maxVal != null && minPrice > maxPrice) {
			doAlertDialog("Max price should be greater than Min price.", false);
			return;
		}

		// These calls matter only for their side effect of storing each selected value as a server
		// param; their return values are ignored.
		getSelectedSeekValue(bedSeekLayout);
		getSelectedSeekValue(bathSeekLayout);
		getSelectedSeekValue(homeSeekLayout);
		getSelectedSeekValue(lotSeekLayout);
		getSelectedSeekValue(radiusSeekLayout);

		// Application Type
		server.setApplication(dataType);

		FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Type",
				dataType);

		CheckBox openHouseToggle = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox) findViewById(R.id.priceReductionToggle);
		CheckBox newinMarketToggle = (CheckBox) findViewById(R.id.newinMarketToggle);

		// A toggle counts only when visible. setupFilterControlls hides the toggles that the
		// string resources disable, so a hidden toggle that is still checked adds nothing.
		if (openHouseToggle.getVisibility() == View.VISIBLE
				&& openHouseToggle.isChecked()) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"OpenHouse");
			server.setAdvancedSearchParams("openHouses", "A");
		}
		if (priceReductionToggle.getVisibility() == View.VISIBLE
				&& priceReductionToggle.isChecked()) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"Price Reduction");
			server.setAdvancedSearchParams("priceChanges", "D");
		}
		if (newinMarketToggle.getVisibility() == View.VISIBLE
				&& newinMarketToggle.isChecked()) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"New to Market");
			server.setAdvancedSearchParams("newListings", "true");
		}

		// ---> Property Types.
		StringBuilder propertyType = new StringBuilder();
		// Checked boxes add their tag value followed by a comma. For example, values A and B give
		// "A,B,", which is trimmed to "A,B" below. A box with no tag adds nothing.
		for (CheckBox chkBox : propTypes) {
			if (chkBox.isChecked()) {

				Properties tg = (Properties) chkBox.getTag();
				String vlue = tg != null ? tg.getProperty(chkBox.getText()
						.toString()) : null;

				propertyType = propertyType.append(vlue != null ? vlue + "," : "");

				FlurryLogger.logFlurryEvent("01-Advanced Search",
						"Property Type", "" + chkBox.getText().toString());

				// When the All box is checked, everything collected so far is dropped and only
				// All's value is kept; the break skips the remaining boxes.
				if (chkBox.getId() == R.id.checkBoxAll) {
					propertyType = new StringBuilder();
					propertyType.append(vlue != null ? vlue + "," : "");
					FlurryLogger.logFlurryEvent("01-Advanced Search",
							"Property Type", "" + chkBox.getText().toString());
					break;
				}
			}
		}
		// Trims the trailing comma; an empty builder sends no propertyType param.
		if (propertyType.length() > 1) {
			server.setAdvancedSearchParams("propertyType",
					propertyType.substring(0, propertyType.length() - 1));
		}

		// ---> Property Status

		StringBuilder statusTypesStr = new StringBuilder();

		StringBuilder statusTypesVal = new StringBuilder();

		// Checked boxes add their label to the analytics string and their option value, when it is
		// non-empty, to the "statuses" param, comma-joined and trimmed the same way as property
		// types.
		for (CheckBox chk : status) {
			if (chk.isChecked()) {
				RefineOption option = (RefineOption) chk.getTag();
				String vlu = option != null ? option.getValue() : null;
				statusTypesStr.append(chk.getText() + ",");
				if (vlu != null && vlu.length() > 0) {
					statusTypesVal.append(vlu != null ? vlu + "," : "");
				}
			}
		}
		if (statusTypesStr.length() > 1) {
			FlurryLogger.logFlurryEvent("01-Advanced Search",
					"Property Status", ""
							+ statusTypesStr.substring(0,
									statusTypesStr.length() - 1));
		}
		if (statusTypesVal.length() > 1) {
			server.setAdvancedSearchParams("statuses",
					statusTypesVal.substring(0, statusTypesVal.length() - 1));
		}

		// The routes are tried in order and the first match wins. The special labels count only
		// while the address field is visible, because the field is hidden when the country/city
		// spinner is in use.
		if (CURRENT_LOC_STR.equalsIgnoreCase(addrStr) &&
				addrField.getVisibility() == View.VISIBLE) {
			// Without coarse-location permission the search is deferred: it runs in onSuccess
			// after the user grants access. onFailed does nothing, so a denial ends the attempt
			// silently.
			if (!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				List<RequestPermissionHandler.PermissionAndExplanation> permissionsWithExplanation = new ArrayList<>();
				String locationPerTitle = getString(R.string.location_per_title);
				permissionsWithExplanation.add(new RequestPermissionHandler.PermissionAndExplanation(locationPerTitle, Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(R.string.developer_request_gps_access),
						getString(R.string.developer_assist_gps_setting)));

				mRequestPermissionHandler.requestPermission(this,
						permissionsWithExplanation, 102,
						new RequestPermissionHandler.RequestPermissionListener() {
							@Override
							public void onSuccess() {
								// This runs after onSearch has returned, but the params set above
								// are kept on the shared provider, so the deferred search still
								// uses them. A null location means no search starts and no message
								// is shown.
								curentLocation = gpsManager.getBestLastKnownLocation(KWAdvanceFilterSearch.this);
								if (curentLocation != null) {
									FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
									// Do a Location Search.
									ProjectUtil.callSearchResults(KWAdvanceFilterSearch.this, 10, defaultView, resultsPerPage);
								}
							}

							@Override
							public void onFailed() {

							}
						});
			} else {
				curentLocation = gpsManager.getBestLastKnownLocation(KWAdvanceFilterSearch.this);
				if (curentLocation != null) {
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
					// Do a Location Search.
					ProjectUtil.callSearchResults(KWAdvanceFilterSearch.this, 10, defaultView, resultsPerPage);
				}
			}
		} else if (MAP_DRAW_STR.equalsIgnoreCase(addrStr)
				&& addrField.getVisibility() == View.VISIBLE) {
			// Do An Area Search.
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"Draw Refine");

			// Route code 14 matches the searchType that setupAddressEntry uses to prefill "Map
			// Draw"; the point (13) and map (8) branches below follow the same pairing.
			ProjectUtil.callSearchResults(this, 14,
					defaultView, resultsPerPage);

		} else if (MAP_POINT_STR.equalsIgnoreCase(addrStr)
				&& addrField.getVisibility() == View.VISIBLE) {
			// Do a Point Search.
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"Point Refine");

			ProjectUtil.callSearchResults(this, 13,
					defaultView, resultsPerPage);
		}else if (MAP_STR.equalsIgnoreCase(addrStr)
				&& addrField.getVisibility() == View.VISIBLE) {
			// Do a Map Search.
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"Map Search Refine");

			ProjectUtil.callSearchResults(this, 8,
					defaultView, resultsPerPage);
		} else if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {

			// For an international search, a province is required whenever the chosen country has
			// a province list, and a city is always required; a missing value shows an alert and
			// stops the search.
			if (provinceParam != null) {
				String value = serverInputs.get(provinceParam);
				if (value == null || value.length() < 1) {
					ProjectUtil
							.doAlertDialog("Please select a province and city",
									this, false);
					return;
				}
			}

			String cityVal = serverInputs.get("city");
			if (cityVal == null || cityVal.length() < 1) {
				ProjectUtil.doAlertDialog("Please select a city", this, false);
				return;
			}

			FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used",
					"Advance Search");
			FlurryLogger.logFlurryEvent("01-Search By Country",
					"Selected Country ", countryCode);

			Set<Entry<String, String>> sets = serverInputs.entrySet();
			for (Entry<String, String> ent : sets) {
				// Uses the single-argument URLEncoder.encode, which encodes with the platform's
				// default charset; setupAddressEntry decodes these values with the matching
				// URLDecoder.decode.
				server.setAdvancedSearchParams(ent.getKey(),
						URLEncoder.encode(ent.getValue()));
			}
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
					"International Search");
			ProjectUtil.callSearchResults(this, 3,
					defaultView, resultsPerPage);

		} else {
			FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used",
					"Advance Search");
			FlurryLogger.logFlurryEvent("01-Search By Country",
					"Selected Country ", "US");

			FlurryLogger
					.logFlurryEvent("01-Advanced Search", "Search Performed",
							"Single Line Entry");
			FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used",
					"Advance Search");

			// The default route: a US or unset country with a free-text address (or the
			// current-location label when the field is hidden) is sent as the encoded "address"
			// param with route code 2.
			server.setAdvancedSearchParams("address",
					URLEncoder.encode(addrStr));
			ProjectUtil.callSearchResults(this, 2,
					defaultView, resultsPerPage);
		}

	}

	/**
	 * The layout's tag is set by setupSeekControll. The option index is progress / 1000, so
	 * progress 3000 gives option 3. Values in the fixed skip set are returned but not stored or
	 * logged, so they add no filter.
	 */
	private String getSelectedSeekValue(ViewGroup seekLayout) {
		RefineOptions refineData = (RefineOptions) seekLayout.getTag();
		if (refineData == null)
			return null;
		SeekBar seekBar = (SeekBar) seekLayout.findViewById(R.id.seek);
		int index = seekBar.getProgress() / SEEK_SMOOTH_FACTOR;
		if (index > refineData.getRefineOptionList().size())
			return null;
		RefineOption option = refineData.getRefineOptionList().get(index);
		String value = option.getValue();
		if ("0".equals(value) || "Any".equals(value)
				|| "999999999".equals(value) || "99999999".equals(value))
			return value;
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
				refineData.getName());
		FlurryLogger.logFlurryEvent("01-Advanced Search", refineData.getName(),
				value);
		server.setAdvancedSearchParams(refineData.getName(), value);
		return value;
	}

	/**
	 * Fetches refine settings for the current application type and rebuilds the form. doSearch
	 * fills refineValues and response; doneLoading then either builds the form or shows an alert
	 * that closes the screen.
	 */
	private void loadSearchParams() {
		SearchRunnable run = new SearchRunnable(this, 1,
				"Loading please wait...") {
			// These fields belong to the anonymous runnable, so each reload starts with a fresh
			// retry count and no earlier response.
			int attempt = 0;
			Response response = null;

			@Override
			protected void doneLoading() {
				// If the first read of refineValues failed but a response without an error exists,
				// the settings are read from that response once more before falling back to the
				// generic error.
				if (refineValues != null) {
					setupControlls();
				} else {
					com.lorranix.android.xml.Error err = response != null ? response.getError() : null;
					if (err != null) {
						doAlertDialog(err.getErrorMessage(), true);
					} else if (response == null) {
						doAlertDialog(
								getString(R.string.general_exception_error),
								true);
					} else if (err == null && response != null) {
						refineValues = response.getRefineSettings();
						if (refineValues != null)
							setupControlls();
						else
							doAlertDialog(
									getString(R.string.general_exception_error),
									true);
					} else {
						doAlertDialog(
								getString(R.string.general_exception_error),
								true);
					}
				}
			}

			@Override
			protected void doSearch() {
				// attempt starts at 0 and is raised before each recursive retry. Fetches run at
				// attempts 0, 1 and 2, and the call at attempt 3 returns, giving at most three
				// fetches.
				if (this.attempt > 2) {
					return;
				}

				String inputParams = "";
				try {
					dataType = server.getApplication();
					// When the provider has no application set, "FOR_SALE" is used. It is stored
					// only in dataType, not written back to the provider.
					if (dataType != null && dataType.length() > 0) {
						inputParams = inputParams + "applicationType="
								+ dataType;
					} else {
						dataType = "FOR_SALE";
						inputParams = inputParams + "applicationType="
								+ dataType;
					}
					response = server
							.getAdvancedSettingsWithCountryList(inputParams);
					// A null response throws here and is caught, so both network failures and
					// empty responses end up as a null refineValues and a retry.
					refineValues = response.getRefineSettings();
				} catch (Exception ex) {
					refineValues = null;
				}
				if (refineValues == null) {
					// Something is wrong, to be on safe side clear
					// oldSessions.
					DBhelper.getDefaultInstace().clearOldSession();
					this.attempt++;
					doSearch();
				}
			}
		};
		// Hidden until setupControlls succeeds, so a half-built form is never shown.
		findViewById(R.id.screenArea).setVisibility(View.GONE);
		run.go();
	}

	protected void doAlertDialog(String mesg, final boolean finish) {
		ProjectUtil.doAlertDialog(mesg, this, finish);
	}

	/**
	 * setupDataTypeControll runs first because it sets dataType, which setupAddressEntry uses to
	 * choose the country list. screenArea is shown only after every section is built.
	 */
	protected void setupControlls() {

		setupDataTypeControll();

		setupAddressEntry();

		setupSeekControlls();

		setupPropertyTypes();
		
		initPropertyStatusTypes();

		setupFilterControlls();

		findViewById(R.id.screenArea).setVisibility(View.VISIBLE);

		Button search = (Button) findViewById(R.id.search);
		Button clear = (Button) findViewById(R.id.clear);
	}

	/**
	 * Picks the CountryList whose application type matches dataType, falling back to the first.
	 * When countries exist it enables the flag picker, and for searchType -1 it starts a
	 * device-country lookup. It then fills the address field from searchType or from previously
	 * sent params.
	 */
	private void setupAddressEntry() {
		EditText addrField = (EditText) findViewById(R.id.AddrField);

		CountryList cList = null;
		if (refineValues != null) {

			List<CountryList> countryList = refineValues.getCountryList();
			CountryList defaultCount = countryList != null
					&& countryList.size() > 0 ? countryList.get(0) : null;

			if (countryList != null) for (CountryList cdt : countryList) {
				if (dataType.equalsIgnoreCase(cdt.getApplicationType())) {
					defaultCount = cdt;
					break;
				}
			}
			cList = defaultCount;
		}
		List<Country> countryNames = cList != null ? cList.getCountryList()
				: null;
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		if (countryNames != null) {
			// A spinner touch is handled by SpinnerClicked, which opens the country, province or
			// city dialog depending on the spinner's tag.
			citySpinner.setOnTouchListener(new SpinnerClicked());
			View countrySelect = findViewById(R.id.countrySelect);
			countrySelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setupCountrySelection();
				}
			});

			SearchRunnable locator = new SearchRunnable(this,
					2, "", false) {
				// This shadows the activity field on purpose: the detected code is copied to the
				// activity only when the no-search-type branch below applies.
				String countryCode = null;

				@Override
				protected void doneLoading() {
					// A US result or no detected country leaves the plain address field as it is.
					if (countryCode == null || "US".equalsIgnoreCase(countryCode))
						return;

					if (refineValues == null)
						return;
					List<CountryList> countryList = refineValues.getCountryList();

					CountryList defaultCount = countryList != null
							&& countryList.size() > 0 ? countryList.get(0)
							: null;

					if (countryList != null) for (CountryList cdt : countryList) {
						if (dataType.equalsIgnoreCase(cdt.getApplicationType())) {
							defaultCount = cdt;
							break;
						}
					}

					// The flag and spinner switch happen only when the detected code is listed as
					// a country for this application type.
					Country cout = defaultCount != null ? defaultCount
							.getCountryByCode(countryCode) : null;
					if (cout != null) {
						serverInputs.put(defaultCount.getName(), countryCode);

						ImageView countrySelect = (ImageView) findViewById(R.id.countrySelect);
						String name = countryCode + ".png";
						Bitmap flag = getBitmapFromAsset(name.toLowerCase());

						if (flag != null) {
							Bitmap scaledFlag = Bitmap.createScaledBitmap(flag,
									ProjectUtil.getPixels(60),
									ProjectUtil.getPixels(60), true);
							countrySelect
									.setImageBitmap(scaledFlag);
							countrySelect.setVisibility(View.VISIBLE);
						} else {
							countrySelect.setVisibility(View.INVISIBLE);
						}

						Log.i(TAG, "SearchTYpe:" + searchType + " countryCode:"
								+ countryCode);

						// Only without a preset search type does the detected country take over
						// the form, replacing the address field with a province/city prompt.
						if (searchType == SEARCH_TYPE_NONE) {
							KWAdvanceFilterSearch.this.countryCode = countryCode;

							addrField.setVisibility(View.GONE);
							citySpinner.setVisibility(View.VISIBLE);
							String str = "Tap to select Province and City";
							citySpinner
									.setAdapter(new ArrayAdapter<CharSequence>(
											KWAdvanceFilterSearch.this,
											R.layout.simple_text_item,
											new String[] { str }));
							citySpinner
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View selectedView,
												int position, long id) {
											// Forces the selected item's text to black;
											// getChildAt(0) can be null before layout, hence the
											// check.
											TextView tv = (TextView) parent
													.getChildAt(0);
											if (tv != null) {
												tv.setTextColor(Color.BLACK);
											}
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> parent) {
										}
									});

							citySpinner.setSelection(0);

							provinceParam = cout.getProvinceStateList() != null ? cout
									.getProvinceStateList().getName() : null;

							citySpinner.setEnabled(true);
							citySpinner
									.setOnTouchListener(new SpinnerClicked());

							// With a ProvinceStateList tag, the next spinner touch opens the
							// province dialog through SpinnerClicked.
							citySpinner.setTag(cout.getProvinceStateList());
						}

					}
				}

				@Override
				protected void doSearch() {
					// Reads the best last known location and turns it into a country code through
					// ProjectUtil; doneLoading then uses the code.
					curentLocation = gpsManager
							.getBestLastKnownLocation(getApplicationContext());
					countryCode = ProjectUtil.getDeviceCountryCode(
							KWAdvanceFilterSearch.this, curentLocation);

				}
			};
			if (searchType == -1) {
				locator.go();
			}
		} else {
			findViewById(R.id.countrySelect).setVisibility(View.GONE);
		}

		// Search types 10 and 0 prefill the current-location label, 14 "Map Draw", 13 "Map Point"
		// and 8 "Map Search", so onSearch routes a repeat search the same way.
		if (searchType == 10
				|| searchType == 0) {
			addrField.setText(CURRENT_LOC_STR);
			addrField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);
		} else if (searchType == 14) {
			addrField.setText(MAP_DRAW_STR);
			addrField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);
		} else if (searchType == 13) {
			addrField.setText(MAP_POINT_STR);
			addrField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);
		}else if (searchType == 8) {
			addrField.setText(MAP_STR);
			addrField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);
		} else {
			// Otherwise the previous search's params are restored: an international country with
			// its province and city, else a free-text address, else an address pieced together
			// from its separate parts.
			String addr = server.getAdvancedSearchParams("address");

			addr = addr != null ? URLDecoder.decode(addr) : null;

			String country = server.getAdvancedSearchParams("country");
			if (country != null && !"US".equals(country)) {
				serverInputs.put(cList.getName(), country);
				this.countryCode = country;

				ImageView countrySelect = (ImageView) findViewById(R.id.countrySelect);
				String name = country + ".png";
				Bitmap flag = getBitmapFromAsset(name.toLowerCase());

				if (flag != null) {
					Bitmap scaledFlag = Bitmap.createScaledBitmap(flag,
							ProjectUtil.getPixels(60),
							ProjectUtil.getPixels(60), true);
					countrySelect
							.setImageBitmap(scaledFlag);
					countrySelect.setVisibility(View.VISIBLE);
				} else {
					countrySelect.setVisibility(View.INVISIBLE);
				}

				Country cout = cList != null ? cList
						.getCountryByCode(country) : null;

				ProvinceStateList provinceList = cout != null ? cout
						.getProvinceStateList() : null;

				if (provinceList != null) {
					String param = server
							.getAdvancedSearchParams(provinceList.getName());
					param = param != null ? URLDecoder.decode(param) : null;
					// The saved province code is put back into serverInputs so that onSearch's
					// province check passes without the user picking again.
					serverInputs.put(provinceList.getName(), param);
					ProvienceState state = provinceList
							.getProvienceByCode(param);

					EditText addrffield = (EditText) findViewById(R.id.AddrField);
					addrffield.setVisibility(View.GONE);

					if (state != null) {
						String city = server.getAdvancedSearchParams("city");
						city = city != null ? URLDecoder.decode(city) : null;
						serverInputs.put("city", city);
						SearchableAdapter adapter = new SearchableAdapter(this,
								state.getCityList());
						citySpinner.setTag(state.getCityList());
						citySpinner.setVisibility(View.VISIBLE);
						citySpinner.setAdapter(adapter);
						// Selects the saved city in the spinner by looking up its position in the
						// adapter.
						int pos = adapter.getPosition(city);
						citySpinner.setSelection(pos);
					}
				}
			} else if (addr != null && addr.length() > 0) {
				addrField.setText(addr);
				addrField.setVisibility(View.VISIBLE);
				citySpinner.setVisibility(View.GONE);
			} else {
				addrField.setVisibility(View.VISIBLE);
				citySpinner.setVisibility(View.GONE);

				String streetNumber = server
						.getAdvancedSearchParams("number");
				String streetName = server.getAdvancedSearchParams("street");
				String city = server.getAdvancedSearchParams("city");
				String state = server.getAdvancedSearchParams("state");
				String zip = server.getAdvancedSearchParams("zip");
				// Each present part is followed by one space, and the final space is cut off. A
				// number and zip alone give "number zip". With no parts, the field stays as it is.
				StringBuilder bld = new StringBuilder();
				if (streetNumber != null) {
					bld.append(streetNumber).append(" ");
				}
				if (streetName != null) {
					bld.append(streetName).append(" ");
				}
				if (city != null) {
					bld.append(city).append(" ");
				}
				if (state != null) {
					bld.append(state).append(" ");
				}
				if (zip != null) {
					bld.append(zip).append(" ");
				}
				if (bld.length() > 0)
					addrField.setText(bld.substring(0, bld.length() - 1));
			}
		}
		
		Log.i(TAG, "" + countryCode);
	}

	/**
	 * Reads the country list from HomeActivity's static refine settings, not this screen's
	 * refineValues, and returns silently when those settings or their countries are missing. It
	 * also sets resources, which the dialog's row padding uses.
	 */
	protected void setupCountrySelection() {
		resources = getResources();
		if (HomeActivity.refineSettings == null)
			return;

		List<CountryList> countryList = HomeActivity.refineSettings
				.getCountryList();
		CountryList defaultCount = countryList != null
				&& countryList.size() > 0 ? countryList.get(0) : null;

		if (countryList != null) for (CountryList cdt : countryList) {
			if (dataType.equalsIgnoreCase(cdt.getApplicationType())) {
				defaultCount = cdt;
				break;
			}
		}

		List<Country> countryNames = defaultCount != null ? defaultCount
				.getCountryList() : null;

		if (countryNames == null)
			return;

		displayCountrySelection("Select " + defaultCount.getLabel(),
				defaultCount);

	}
	/**
	 * Loads "flags/<name>" from the app assets, for example "fr.png" for code FR, since callers
	 * lowercase the name. A missing file logs the IOException and returns null; callers then make
	 * the flag view INVISIBLE.
	 */
	private Bitmap getBitmapFromAsset(String strName)
    {
		AssetManager assetManager = getAssets();
 
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
        	//flags path
            istr = assetManager.open("flags/"+strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if (istr != null) {
        		try {
        			istr.close();
        		} catch (IOException e) {
        		}
        	}
        }
 
        return bitmap;
    }
	/**
	 * Shows a non-cancelable list of countries. A pick replaces all serverInputs with just the
	 * country, shows its flag, and then either goes back to the address field (US) or opens the
	 * province dialog.
	 */
	public void displayCountrySelection(String title, final CountryList countryList) {
		final List<Country> data = countryList.getCountryList();

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);

		builder.setNegativeButton(R.string.cancel_str, null);

		ListAdapter adapter = new ArrayAdapter<Country>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, data) {

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				View vi = view;

				View view1 = vi.findViewById(android.R.id.text1);
				TextView text1 = (TextView) view1;
				text1.setText(data.get(position).getName());

				String name = data.get(position).getCode() + ".png";
				getBitmapFromAsset(name.toLowerCase());

				// Converts 25 dp to pixels, rounding half up; for example, density 2.0 gives 25 *
				// 2.0 + 0.5 = 50.5, which casts to 50.
				text1.setCompoundDrawablePadding((int) (25 * resources
						.getDisplayMetrics().density + 0.5f));
				
				return vi;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				countryCode = data.get(which).getCode();
				// Clearing drops the old country's province and city, so they can't be sent with
				// the new country.
				serverInputs.clear();
				serverInputs.put(countryList.getName(), countryCode);

				ImageView countrySelect = (ImageView) findViewById(R.id.countrySelect);
				String name = data.get(which).getCode() + ".png";
				Bitmap flag = getBitmapFromAsset(name.toLowerCase());

				if (flag != null) {
					Bitmap scaledFlag = Bitmap.createScaledBitmap(flag,
							ProjectUtil.getPixels(60),
							ProjectUtil.getPixels(60), true);
					countrySelect
							.setImageBitmap(scaledFlag);
					countrySelect.setVisibility(View.VISIBLE);
				} else {
					countrySelect.setVisibility(View.INVISIBLE);
				}
				dialog.dismiss();

				if (countryCode == null || "US".equals(countryCode)) {
					EditText addrField = (EditText) findViewById(R.id.AddrField);
					addrField.setText("");
					addrField.setVisibility(View.VISIBLE);
					final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
					citySpinner.setVisibility(View.GONE);
				} else {
					ProvinceStateList provinceList = data.get(which)
							.getProvinceStateList();
					provinceParam = provinceList != null ? provinceList.getName() : null;
					showProvinceList(provinceList);
					((EditText) findViewById(R.id.AddrField))
							.setVisibility(View.GONE);
					View citySpinner = findViewById(R.id.citySpinner);
					citySpinner.setVisibility(View.VISIBLE);
					
					// Tagging the spinner with the province list lets a later touch reopen the
					// province dialog.
					citySpinner.setTag(data.get(which).getProvinceStateList());
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A null list clears the spinner's adapter. Otherwise it shows a province dialog: a pick
	 * stores the province code under the list's parameter name and chains to the city dialog, and
	 * cancel leaves a "Select Province" placeholder in the spinner.
	 */
	protected void showProvinceList(final ProvinceStateList provinceList) {
		if (provinceList == null) {
			Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
			citySpinner.setAdapter(null);
			return;
		}

		final List<ProvienceState> data = provinceList.getProvienceList();

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Select " + provinceList.getLabel());

		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						citySpinner.setEnabled(true);
						List<String> nameArray = new ArrayList<String>();
						nameArray.add("Select Province");
						SearchableAdapter adapter = new SearchableAdapter(
								KWAdvanceFilterSearch.this, nameArray);
						citySpinner.setAdapter(adapter);

					}
				});
		ListAdapter adapter = new ArrayAdapter<ProvienceState>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, data) {

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				View vi = view;

				View view1 = vi.findViewById(android.R.id.text1);
				TextView text1 = (TextView) view1;
				text1.setText(data.get(position).getName());

				return vi;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String code = data.get(which).getCode();
				// The key comes from the list's own name, the same key provinceParam holds, so
				// onSearch finds the value with serverInputs.get(provinceParam).
				serverInputs.put(provinceList.getName(), code);

				dialog.dismiss();

				callCityList(data.get(which).getCityList());
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a city dialog with a search box, backed by one adapter that is shared with the
	 * spinner. Because both show the same filtered rows, the position tapped in the list is also
	 * the right position in the spinner.
	 */
	protected void callCityList(final List<String> cityList) {
		if (cityList == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		final View view = View.inflate(this, R.layout.city_list_dialague, null);
		final ListView list = (ListView) view.findViewById(R.id.list);

		View titleLayout = view.findViewById(R.id.titleLayout);
		BrandingInformation binding = SearchProvider.getHomeBrand();
		if (binding != null) { titleLayout.setBackgroundColor(binding.getHeaderColor()); }
		TextView titleView = ((TextView) view.findViewById(R.id.title));
		if (binding != null) { titleView.setTextColor(binding.getHeaderTextColor()); }

		// The list is copied before the "Select City" placeholder is added at index 0, so the
		// state's own city list is left unchanged.
		List<String> nameArray = new ArrayList<String>(cityList);
		nameArray.add(0, "Select City");
		final SearchableAdapter adapter = new SearchableAdapter(this, nameArray);

		EditText searchTxt = (EditText) view.findViewById(R.id.searchBox);
		searchTxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The typed text is upper-cased before it goes to the shared adapter's filter.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchTxt.setSingleLine();
		searchTxt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						citySpinner.setEnabled(true);
					}
				});
		citySpinner.setAdapter(adapter);

		// The spinner's tag becomes the city list, so a later touch reopens this city dialog
		// instead of the province dialog.
		citySpinner.setTag(cityList);
		list.setAdapter(adapter);
		builder.setView(view);
		final AlertDialog alert = builder.create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				alert.dismiss();
				citySpinner.setSelection(position);

				// The placeholder row is never stored as a city, so picking it leaves onSearch's
				// city check failing.
				if (!"Select City".equals(citySpinner.getSelectedItem()
						.toString()))
					serverInputs.put("city", citySpinner.getSelectedItem()
							.toString());
			}
		});

		alert.show();
		// let the search box inside the dialog receive the soft keyboard
		alert.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Colors the header bar from the home brand and shows the brand's header image, or the bundled
	 * login_header drawable when the brand has none. The bar is made visible even when no brand is
	 * set.
	 */
	protected void addHeaderBar() {
		ViewGroup headerBar = (ViewGroup) findViewById(R.id.HeaderBar);
		if (headerBar != null) {
			BrandingInformation homeBrand = SearchProvider.getHomeBrand();
			if (homeBrand != null) {
				headerBar.setBackgroundColor(homeBrand.getHeaderColor());
				Bitmap image = SearchProvider.getHomeBrand().getHeaderImage();
				BitmapDrawable header = image != null ? new BitmapDrawable(
						getResources(), image) : null;
				if (header == null) {
					header = new BitmapDrawable(getResources(),
							BitmapFactory.decodeResource(getResources(),
									R.drawable.login_header));
				}
				if (header != null) {
					ImageView headerImage = (ImageView) headerBar
							.findViewById(R.id.headerimage);
					if (headerImage != null)
						headerImage.setImageDrawable(header);
				}
			}
			headerBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives PROPERTY_TYPE option i to propTypes[i] and tags each box with a display-to-value
	 * Properties. Boxes past the option count are hidden and untagged, so onSearch adds nothing
	 * for them.
	 */
	private void setupPropertyTypes() {

		RefineOptions refineData = refineValues.getRefineOption("PROPERTY_TYPE");

		View propertyTypesLayoutLayout = findViewById(R.id.propertyTypesLayout_ref);

		propertyTypesLayoutLayout
				.setVisibility(refineData == null ? View.GONE : View.VISIBLE);

		String value = server.getAdvancedSearchParams("propertyType");

		TextView propertyTypeLabel = (TextView) propertyTypesLayoutLayout
				.findViewById(R.id.propertyTypeLabel);
		TextView propertyType = (TextView) propertyTypesLayoutLayout
				.findViewById(R.id.propertyType);
		if (refineData != null) {
			for (int i = 0; i < propTypes.length; i++) {
				if (i < refineData.getRefineOptionList().size()) {
					RefineOption opt = refineData.getRefineOptionList().get(i);
					String str = opt.getDisplayValue();
					String vl = opt.getValue();
					// Restoring uses a substring test on the previously sent comma list, so any
					// option whose value appears anywhere in it is re-checked. onCheck then
					// refreshes the summary label.
					if (value != null && value.contains(vl)) {
						propTypes[i].setChecked(true);
						onCheck(propTypes[i]);
					}
					propTypes[i].setText(str);

					Properties prop = new Properties();
					prop.put(str, vl);
					propTypes[i].setTag(prop);
					propTypes[i].setVisibility(View.VISIBLE);
				} else {
					propTypes[i].setVisibility(View.GONE);
					propTypes[i].setTag(null);
				}
			}
		}

	}

	/**
	 * Each toggle's visibility comes from a string resource read with Boolean.parseBoolean, so
	 * only "true" in any letter case shows it. Previously sent values re-check the matching
	 * toggles.
	 */
	private void setupFilterControlls() {
		boolean newListings = Boolean
				.parseBoolean(getString(R.string.new_listing));
		boolean openHouses = Boolean.parseBoolean(getString(R.string.open_house));
		boolean priceChanges = Boolean
				.parseBoolean(getString(R.string.price_reductions));

		CheckBox openHouseToggle = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox) findViewById(R.id.priceReductionToggle);
		CheckBox newinMarketToggle = (CheckBox) findViewById(R.id.newinMarketToggle);

		String openHouseValue = server.getAdvancedSearchParams("openHouses");
		String priceReductionValue = server
				.getAdvancedSearchParams("priceChanges");
		String newinMarketValue = server.getAdvancedSearchParams("newListings");

		if ("A".equalsIgnoreCase(openHouseValue)) {
			openHouseToggle.setChecked(true);
		}
		if ("D".equalsIgnoreCase(priceReductionValue)) {
			priceReductionToggle.setChecked(true);
		}
		if ("true".equalsIgnoreCase(newinMarketValue)) {
			newinMarketToggle.setChecked(true);
		}

		openHouseToggle.setVisibility(openHouses ? View.VISIBLE : View.GONE);
		priceReductionToggle
				.setVisibility(priceChanges ? View.VISIBLE : View.GONE);
		newinMarketToggle
				.setVisibility(newListings ? View.VISIBLE : View.GONE);

	}

	/**
	 * Pairs each seek layout with its option group by name; a group missing from the settings
	 * hides that layout through setupSeekControll.
	 */
	private void setupSeekControlls() {
		ViewGroup minSeekLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxSeekLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedSeekLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathSeekLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homeSeekLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSeekLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusSeekLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions minPriceData = refineValues.getRefineOption("MIN_PRICE");
		RefineOptions maxPriceData = refineValues.getRefineOption("MAX_PRICE");
		RefineOptions bedsData = refineValues.getRefineOption("BEDS");
		RefineOptions bathsData = refineValues.getRefineOption("BATHS");
		RefineOptions homeSizeData = refineValues.getRefineOption("HOME_SIZE");
		RefineOptions lotSizeData = refineValues.getRefineOption("LOT_SIZE");
		RefineOptions proximityData = refineValues
				.getRefineOption("SEARCH_DISTANCE");

		setupSeekControll(minSeekLayout, minPriceData);
		setupSeekControll(maxSeekLayout, maxPriceData);
		setupSeekControll(bedSeekLayout, bedsData);
		setupSeekControll(bathSeekLayout, bathsData);
		setupSeekControll(homeSeekLayout, homeSizeData);
		setupSeekControll(lotSeekLayout, lotSizeData);
		setupSeekControll(radiusSeekLayout, proximityData);
	}

	/**
	 * Rebuilds the data-type radio group from DATA_TYPE and adds a synthetic "MLS #" option at the
	 * end. Selecting MLS opens a listing-number screen instead of searching; any other pick sets
	 * the application and reloads the whole form.
	 */
	private void setupDataTypeControll() {
		if (refineValues == null)
			return;
		RefineOptions refineData = refineValues.getRefineOption("DATA_TYPE");

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioDataType);
		// Removing the old buttons keeps a reload from stacking a second set of radio buttons.
		radioGroup.removeAllViews();
		
		RefineOption mls = new RefineOption();
		mls.setDisplayValue("MLS #");
		mls.setValue("MLS");
		
		refineData.getRefineOptionList().add(mls);

		RefineOption selectedValue = refineData.getSelectedRefineValue();

		// Takes dataType from the server's selected option; setupAddressEntry then uses it to
		// match a country list.
		dataType = selectedValue.getValue();
		
		RadioButton radioButton;
		int id = 0;

		Log.i(TAG, "Selected Index:" + refineData.getSelectedIndex());
		for (RefineOption option : refineData.getRefineOptionList()) {
			radioButton = new RadioButton(this);
			// Ids start at 0, and onSearch treats any id of 0 or more as a checked button.
			radioButton.setId(id++);
			radioButton.setButtonDrawable(android.R.color.transparent);
			radioButton.setPadding(2, 5, 2, 5);
			radioButton.setCompoundDrawablePadding(2);
			radioButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.sa_radiobox, 0, 0, 0);

			radioButton.setText(option.getDisplayValue());
			if (selectedValue != null && selectedValue.equals(option)) {
				radioButton.setChecked(true);
			}

			radioButton.setTypeface(Typeface.DEFAULT_BOLD);
			radioButton.setTextColor(Color.BLACK);

			Properties prop = new Properties();
			prop.setProperty(option.getDisplayValue(), option.getValue());

			radioButton.setTag(prop);

			radioGroup.addView(radioButton);
		}

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rButton = (RadioButton) group
						.findViewById(checkedId);
				if (rButton == null) {
					return;
				}
				Properties tag = (Properties) rButton.getTag();

				if (tag != null) {
					dataType = tag.getProperty(rButton.getText().toString());
					if ("MLS".equalsIgnoreCase(dataType)) {
						// The MLS button is unchecked again so the search type in use doesn't
						// change while the listing-number screen opens.
						rButton.setChecked(false);
						ProjectUtil.sendIntentWithFilters(KWAdvanceFilterSearch.this, "ListingNumberSearch", null, false);
						
					} else {
						server.setApplication(dataType);
						FlurryLogger.logFlurryEvent("01-Advanced Search",
								"Summary", "Search Type Value");
						// A new type can bring different options, so the settings are fetched
						// again and every section is rebuilt.
						loadSearchParams();
					}
				}
			}
		});
	}

	/**
	 * Tags the layout with its option group, sizes the bar, and restores a previously sent value.
	 * For example, 6 options give a max of 5000, and a saved value found at index 2 gives progress
	 * 2000. A value that isn't found starts the bar at 0.
	 */
	protected void setupSeekControll(ViewGroup seekLayout,
			final RefineOptions refineData) {

		if (seekLayout == null)
			return;
		if (refineData == null) {
			seekLayout.setVisibility(View.GONE);
			seekLayout.setTag(null);
			return;
		}
		seekLayout.setTag(refineData);
		seekLayout.setVisibility(View.VISIBLE);
		final TextView label = (TextView) seekLayout.findViewById(R.id.label);
		final TextView status = (TextView) seekLayout.findViewById(R.id.status);
		final SeekBar seekBar = (SeekBar) seekLayout.findViewById(R.id.seek);

		// Min value is zero, Max value may vary depending on the client.
		seekBar.setMax((refineData.getRefineOptionList().size() - 1)
				* SEEK_SMOOTH_FACTOR);

		String name = refineData.getName();
		String serverVal = server.getAdvancedSearchParams(name);
		if (serverVal != null) {
			int indexFor = refineData.getIndexForKey(serverVal);
			seekBar.setProgress(indexFor >= 0 ? indexFor * SEEK_SMOOTH_FACTOR
					: 0);
		} else
			seekBar.setProgress(0);

		label.setText(refineData.getLabel());

		RefineOption ervOpt = refineData.getRefineOptionList().get(
				seekBar.getProgress() / SEEK_SMOOTH_FACTOR);

		if (ervOpt == null)
			ervOpt = refineData.getRefineOptionList().get(0);

		status.setText(ervOpt.getDisplayValue());

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps to the nearest option when the drag ends. Integer division does the
				// rounding: 2600 becomes (2600 + 500) / 1000 = 3, so 3000; 2400 becomes 2900 /
				// 1000 = 2, so 2000.
				int nearestFactor = Math.round((seekBar.getProgress() + SEEK_SMOOTH_FACTOR / 2)
						/ SEEK_SMOOTH_FACTOR)
						* SEEK_SMOOTH_FACTOR;
				seekBar.setProgress(nearestFactor);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromTouch) {

				// While dragging, the integer division takes the floor, so progress 2999 still
				// shows option 2 until the snap on release.
				int round = Math.round(progress / SEEK_SMOOTH_FACTOR);
				RefineOption ervOpt = refineData.getRefineOptionList().get(
						round);
				status.setText(ervOpt.getDisplayValue());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		});

	}

	/**
	 * Hides the voice button when dictation is unavailable, sends GPS button clicks to listenGPS,
	 * and makes the property-type heading toggle its panel and arrow icon.
	 */
	private void initButtons() {
		View voiceReco = findViewById(R.id.voiceReco);
		BrandingInformation brand = SearchProvider.getHomeBrand();
		voiceReco.setBackgroundDrawable(ProjectUtil.getButtonDrawable(brand));
		if (!ProjectUtil.isVoiceDectationAvailable(this))
			voiceReco.setVisibility(View.GONE);
		else
			voiceReco.setVisibility(View.VISIBLE);

		View gpsLocator = findViewById(R.id.GPSLocator);
		gpsLocator.setBackgroundDrawable(ProjectUtil.getButtonDrawable(brand));

		gpsLocator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				listenGPS(clicked);
			}
		});

		View propertyTypeLayout = findViewById(R.id.layoutHeadding);
		propertyTypeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View ptv = findViewById(R.id.propertyTypesLayout);
				ptv.setVisibility(ptv.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				ImageView indicationImage = (ImageView) findViewById(R.id.indicationImage);
				indicationImage
						.setImageResource(ptv.getVisibility() == View.VISIBLE ? R.drawable.point_down
								: R.drawable.point_right);
			}
		});
	}

	@Override
	public void onGPSUpdate(Location curentLocation) {
		// Keeps the latest fix while resumed; onPause detaches this callback.
		this.curentLocation = curentLocation;
	}

	/**
	 * Toggles the status panel and switches the arrow between pointing down (open) and pointing
	 * right (closed).
	 */
	public void togglePropertyStatus(View view) {
		View psl = findViewById(R.id.propertyStatusLayout);
		psl.setVisibility(psl.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
		ImageView indicationImage = (ImageView) findViewById(R.id.statusLayoutIndicationImage);
		indicationImage
				.setImageResource(psl.getVisibility() == View.VISIBLE ? R.drawable.point_down
						: R.drawable.point_right);
	}

	/**
	 * checkBox1 works as "all": clicking it copies its state to every visible status box, and
	 * clicking any other box unchecks checkBox1. The summary label is then rebuilt.
	 */
	public void onStatusCheckBoxClicked(View view) {
		CheckBox choice = (CheckBox) view;
		if (view.getId() == R.id.checkBox1) {
			for (CheckBox chk : status) {
				if (chk.getVisibility() == View.VISIBLE) {
					chk.setChecked(choice.isChecked());
				}
			}
		} else {
			status[0].setChecked(false);
		}
		String selected = getUpdatedText(status);
		TextView propertyType = (TextView) findViewById(R.id.statusType);
		propertyType.setText(selected);

	}

	/**
	 * The same select-all rule for property types, with checkBoxAll at index 0. setupPropertyTypes
	 * also calls it while restoring saved choices.
	 */
	public void onCheck(View view) {
		CheckBox choice = (CheckBox) view;
		if (view.getId() == R.id.checkBoxAll) {
			for (CheckBox chk : propTypes) {
				if (chk.getVisibility() == View.VISIBLE) {
					chk.setChecked(choice.isChecked());
				}
			}
		} else {
			propTypes[0].setChecked(false);
		}
		String selected = getUpdatedText(propTypes);
		TextView propertyType = (TextView) findViewById(R.id.propertyType);
		propertyType.setText(selected);

	}

	/**
	 * Joins the labels of checked, visible boxes with ", " and cuts the last separator; for
	 * example, A and B give "A, B". A checked box labelled "All" returns "All" at once, and no
	 * checked boxes give "".
	 */
	private String getUpdatedText(CheckBox[] typos) {
		StringBuffer buf = new StringBuffer();
		for (CheckBox chk : typos) {
			if (chk.isChecked() && chk.getVisibility() == View.VISIBLE) {
				if ("All".equalsIgnoreCase("" + chk.getText())) {
					return "All";
				}
				buf.append(chk.getText().toString()).append(", ");
			}
		}
		return buf.length() > 0 ? buf.substring(0, buf.length() - 2) : "";
	}

	/**
	 * Once a location is available (after a permission request if needed), it clears countryCode
	 * and puts the current-location label in the visible address field, so onSearch takes the
	 * location route. Without a fix, nothing changes.
	 */
	public void listenGPS(View view) {
		Log.i(TAG, "ListenGPS");
		final EditText addressField = (EditText) findViewById(R.id.AddrField);

		if (!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			List<RequestPermissionHandler.PermissionAndExplanation> permissionsWithExplanation = new ArrayList<>();
			String locationPerTitle = getString(R.string.location_per_title);
			permissionsWithExplanation.add(new RequestPermissionHandler.PermissionAndExplanation(locationPerTitle, Manifest.permission.ACCESS_COARSE_LOCATION,
					getString(R.string.developer_request_gps_access),
					getString(R.string.developer_assist_gps_setting)));

			mRequestPermissionHandler.requestPermission(this,
					permissionsWithExplanation, 102,
					new RequestPermissionHandler.RequestPermissionListener() {
						@Override
						public void onSuccess() {
							curentLocation = gpsManager.getBestLastKnownLocation(KWAdvanceFilterSearch.this);
							if (curentLocation != null) {
								countryCode = null;
								addressField.setText(CURRENT_LOC_STR);
								addressField.setVisibility(View.VISIBLE);
								findViewById(R.id.citySpinner).setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailed() {

						}
					});
		} else {
			curentLocation = gpsManager.getBestLastKnownLocation(this);
			if (curentLocation != null) {
				countryCode = null;
				addressField.setText(CURRENT_LOC_STR);
				addressField.setVisibility(View.VISIBLE);
				findViewById(R.id.citySpinner).setVisibility(View.GONE);
			}
		}
		Log.i(TAG, "" + countryCode);
	}

	public void listenVoice(View view) {

		Intent i = new Intent();
		// Flurry Log.
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary",
				"Voice input");
		// Started by class name with request code 0; onActivityResult copies the recognized text
		// into the address field.
		i.setClassName(this,
				"com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(i, VOICE_RECO_REQUEST_CODE);
	}

	/**
	 * Chooses the dialog from the spinner's tag: a province list opens the province dialog, a city
	 * list the city dialog, and no tag the country dialog. Returning true consumes the press, so
	 * the spinner's own dropdown doesn't open.
	 */
	public class SpinnerClicked implements View.OnTouchListener {

		public boolean onTouch(View view, MotionEvent motionEvent) {

			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				Object object = view.getTag();
				if (object instanceof ProvinceStateList) {
					showProvinceList((ProvinceStateList) object);
					return true;
				} else if (object instanceof List) {
					callCityList((List<String>) object);
					return true;
				} else if (object == null) {
					setupCountrySelection();
					return true;
				} else {
					Log.i(TAG, "Un expected Data " + object);
				}
			}

			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the voice request is handled: on success, the "RETPARAM" extra's text replaces the
		// address, and a missing extra blanks the field.
		if (requestCode == VOICE_RECO_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				EditText addrField = (EditText) findViewById(R.id.AddrField);
				Serializable serializableExtra = data
						.getSerializableExtra("RETPARAM");
				addrField
						.setText(serializableExtra != null ? serializableExtra
								.toString() : "");
			}
		}
	}

}
