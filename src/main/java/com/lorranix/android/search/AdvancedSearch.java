/*
 * Android screen that gathers advanced real-estate search criteria (country, state, city, street
 * address, ZIP, listing number, a search type, extra refine spinners and three filter toggles) and
 * passes them to the shared SearchProvider before opening results. onCreate binds the views and
 * calls onMyStart, which loads refine settings through a SearchRunnable unless advSettings is
 * already cached; setupAdvancedSearchScreen then picks a layout type and fills the views.
 * Selections, typed text, toggle states and advSettings live in static fields, so they survive
 * when the screen relaunches itself after GPS, voice input or a search type change; clearing
 * advSettings before such a relaunch forces the next instance to reload settings. On submit,
 * getSearchType classifies the input and handleSearchActions writes the matching parameters to the
 * provider and calls ProjectUtil.callSearchResults.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;

import java.util.HashMap;
import java.util.Map;

public class AdvancedSearch extends AppActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, GPSCallback {

	/**
	 * Values for layoutType: USA shows the address sections and hides the country segment,
	 * INTERNATIONAL shows only the country segment, and USA_INTERNATIONAL shows every section (see
	 * setLayoutVisibility).
	 */
	public static final int USA = 0;
	public static final int INTERNATIONAL = 1;
	public static final int USA_INTERNATIONAL = 2;
	/**
	 * Set in setupAdvancedSearchScreen from the COUNTRY option's size and selected key;
	 * handleSearchActions branches on it when submitting.
	 */
	public int layoutType;
	
	protected SearchProvider _server;
	private BrandingInformation _brandConfig = null;

	private Spinner _searchType; 
	/**
	 * Static so the static cleanBeforeCallingIntent can read the typed text; onDestroy nulls these
	 * once their activity is gone.
	 */
	private static EditText _listing;
	private static EditText _zipField;
	private ImageButton _gpsLocator;
	private static EditText _addrField;
	private ImageButton voiceReco;
	private TextView _country;
	private TextView _state;
	private TextView _city;

	private Button _submit1;
	private Button _submit2;
	private Button _submit;
	
	/**
	 * Section containers toggled as a group by setLayoutVisibility; rl6 and slr3 both refer to the
	 * buttonsegment view.
	 */
	RelativeLayout rl1 = null;
	RelativeLayout rl2 = null;
	LinearLayout rl3 = null;
	TableLayout rl5 = null;
	RelativeLayout rl6 = null;
	RelativeLayout rl4 = null;
	RelativeLayout hrl = null;
	TableLayout flr = null;
	RelativeLayout slr2 = null;
	RelativeLayout slr3 = null;
	RelativeLayout rfl = null;

	/**
	 * Cached refine settings shared across instances; null means the next onMyStart must fetch
	 * them again through the runnable.
	 */
	public static RefineSettings advSettings; 
	/**
	 * Maps a refine variable name to the key chosen in its spinner, plus the three filter flags;
	 * copied into the provider's parameters only on submit.
	 */
	protected Map<String, String> selectedValues = null;
	/**
	 * Retained selections and typed text that outlive a relaunch of this screen;
	 * cleanRetainedValues resets them.
	 */
	public static boolean isLastCallGPS;
	public static String inputGps;
	public static String inputZip;
	public static String inputAddr;
	public static String selCountry;
	public static String selCountryKey;
	public static String selCity;
	public static String selState;
	public static String selCityKey;
	public static String selStateKey;
	public static int selTabIndex;
	public static int selType;

	/**
	 * Request code that matches the voice recognition result in onActivityResult.
	 */
	private final static int VOICE_RECO_REQUEST_CODE = 0;
	/**
	 * One-shot flags set before a relaunch; the next doSearch applies the GPS or voice address
	 * once and clears them. address holds the voice result.
	 */
	private static boolean doGPS = false;
	private static boolean doVoice = false;
	private static Address address;
	
	/**
	 * Static toggle states written by the toggle listeners and restored onto the toggles in
	 * setupAdvancedSearchScreen.
	 */
	private static boolean openHouseToggle;
	private static boolean priceReductionToggle;
	private static boolean newinMarketToggle;
	
	/**
	 * Read from boolean string resources; each decides whether its filter toggle is offered at
	 * all.
	 */
	private boolean openHouse;
	private boolean newListing;
	private boolean priceChange;
	
	/**
	 * Starts from GPSManager's current location and is replaced by every onGPSUpdate callback.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();
	private GPSManager gpsManager = null;
	/**
	 * Preference value handed to every callSearchResults call; stays -1 until onCreate reads it.
	 */
	private int defaultView = -1;
	
	/**
	 * Inflates the header bar into the HeaderBar container, tints it with the home brand colour
	 * and shows the brand image, falling back to the login_header drawable when the brand supplies
	 * none. Nothing is added when the container or brand is missing.
	 */
	protected void addHeaderBar(boolean back) {
		
		RelativeLayout container = (RelativeLayout) findViewById(R.id.HeaderBar);
		if (container != null) {
			RelativeLayout hbar = (RelativeLayout)View.inflate(this, R.layout.header_bar, null);
			hbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null && hbar != null) {
				hbar.setBackgroundColor(_brandConfig.getHeaderColor());
				Bitmap hImage = _brandConfig.getHeaderImage();
				BitmapDrawable hDrawable = null;
				if (hImage != null) {
					hDrawable = new BitmapDrawable(getResources(), hImage);
				}
				if (hDrawable == null) {
					hDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
				}
				if (hDrawable != null)
					((ImageView) hbar.findViewById(R.id.headerimage)).setImageDrawable(hDrawable);

				// hDrawable is non-null here because of the fallback; the bar is 10 pixels taller
				// than the image's minimum height, e.g. a 50 px image gives a 60 px bar.
				container.addView(hbar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, hDrawable.getMinimumHeight()+10));
			}

		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The activity is about to become visible.		

		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 30 * 60 * 1000 = 1,800,000 ms, so a return within thirty minutes continues the same
		// Flurry session.
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);

		// Refreshes branding each time the screen becomes visible; _server is set in onCreate,
		// which runs before onStart.
		if (_server != null) {
			_brandConfig = SearchProvider.getHomeBrand();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    // GPS updates stop while the screen is hidden and the callback is detached; onResume
	    // reattaches both. gpsManager must exist, so this relies on onCreate having run.
	    gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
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
		// The context check skips the save when a newer instance, started by a relaunch, has
		// already rebound these static fields to its own views.
		if (_zipField != null && _zipField.getContext() == this) {
			// Keeps the typed text, then drops the views so the static fields do not hold this
			// destroyed activity.
			inputZip = ProjectUtil.textFromEntry(_zipField);
			inputAddr = ProjectUtil.textFromEntry(_addrField);
			_listing = _zipField = _addrField = null;
		}
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		_brandConfig = SearchProvider.getHomeBrand();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this._server = SearchProvider.getInstance();
		defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		
		setContentView(R.layout.advanced_search);
	    	
		// Called after setContentView because it looks up the HeaderBar container in the inflated
		// layout.
		addHeaderBar(false);
			
		gpsManager = new GPSManager(); 
		selectedValues = new HashMap<String, String>();
		_country= (TextView) findViewById(R.id.CountrySpinner);
		
		_listing = (EditText) findViewById(R.id.listingNumberField);
		_zipField = (EditText) findViewById(R.id.ZipEntry);
		_addrField = (EditText) findViewById(R.id.AddrField);
		_gpsLocator = (ImageButton) findViewById(R.id.GPSLocator);
		voiceReco = (ImageButton) findViewById(R.id.voiceReco);
		_city=(TextView) findViewById(R.id.citySpinner);
		
		_submit1 = (Button) findViewById(R.id.submit1);
		_submit2 = (Button) findViewById(R.id.submit2);
		_submit = (Button) findViewById(R.id.submit);							
		_addrField.setHint(R.string.address_hint);
		
		rl1 = (RelativeLayout) findViewById(R.id.statelayout);
		rl2 = (RelativeLayout) findViewById(R.id.ziplayout);							
		rl3 = (LinearLayout) findViewById(R.id.usaddrlayout);
		rl5 = (TableLayout) findViewById(R.id.tab3layout);
		rl6 = (RelativeLayout) findViewById(R.id.buttonsegment);
		rl4 = (RelativeLayout) findViewById(R.id.countrysegment);
		hrl = (RelativeLayout) findViewById(R.id.HeaderBar);

		flr = (TableLayout)findViewById(R.id.filterssegment);
		slr2 = (RelativeLayout)findViewById(R.id.submit2layout);
		slr3 = (RelativeLayout)findViewById(R.id.buttonsegment);
		rfl = (RelativeLayout)findViewById(R.id.refinesegment);
		
		
		// The voice button appears only when dictation is available on the device.
		if(ProjectUtil.isVoiceDectationAvailable(this)) {
			voiceReco.setVisibility(View.VISIBLE);
		}else voiceReco.setVisibility(View.GONE);
		ToggleButton open = (ToggleButton)findViewById(R.id.openHouseToggle);
		ToggleButton price = (ToggleButton)findViewById(R.id.priceReductionToggle);
		ToggleButton newin = (ToggleButton)findViewById(R.id.newinMarketToggle);
		// The listeners write straight to the static toggle fields, so a toggle state survives
		// when the screen relaunches.
		open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				openHouseToggle = isChecked;
			}
			
		});
		price.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				priceReductionToggle = isChecked;
			}
			
		});
		newin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				newinMarketToggle = isChecked;
			}
			
		});
		// Starts the settings load; the screen is filled only when that load finishes.
		onMyStart();
		
		
	}

	/**
	 * Starts the voice recognition activity by class name; its result comes back through
	 * onActivityResult with VOICE_RECO_REQUEST_CODE.
	 */
	public void listenVoice(View view){
		Intent i = new Intent();
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Voice input");
		i.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(i, VOICE_RECO_REQUEST_CODE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a successful voice result the spoken address is kept, doVoice is set and advSettings
		// cleared, then this screen is relaunched through its intent filter with the package and
		// template categories (template defaults to "0") and the current instance finishes.
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
			address = (Address) data.getSerializableExtra("RETPARAM");
			doVoice = true;
			advSettings = null;
			Intent intent = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
			intent.addCategory(this.getPackageName());
			String template = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			if(template == null){
				template = "0";
			}
			intent.addCategory(template);
			startActivity(intent);
			this.finish();
		}
	}
	
	
	/**
	 * When advSettings is null the runnable's go() runs doSearch to fetch settings and then
	 * doneLoading; otherwise doneLoading is called directly and the screen is built from the
	 * cached settings.
	 */
	public void onMyStart() {
		super.onStart();
		// The activity is about to become visible.		

		String loadingString = this.getIntent().getStringExtra("loadingString");
		if (loadingString == null) loadingString = this.getString(R.string.load_refine_settings);
		SearchRunnable runnable = new SearchRunnable(this, 1, loadingString) {
			@Override
			protected void doSearch() {
				// The GPS path reverse-geocodes the current location through the provider and
				// copies street, ZIP, city and state into the retained fields and search params,
				// using the city and state names as their keys too.
				if(doGPS){
					isLastCallGPS = true;
					if(curentLocation == null)
						curentLocation = GPSManager.getCurrentLocation();
					Address gpsAddress = _server.getAddressByLocInfo(curentLocation.getLatitude(), curentLocation.getLongitude());
					if(gpsAddress != null){
						AdvancedSearch.inputAddr = gpsAddress.getStreet();
						AdvancedSearch.inputZip = gpsAddress.getZip();
						selCity = selCityKey = gpsAddress.getCity();
						selState = selStateKey = gpsAddress.getState();
						_server.setAdvancedSearchParams("state",gpsAddress.getState());
						_server.setAdvancedSearchParams("city",gpsAddress.getCity());
					}
					// Cleared so later loads do not repeat the lookup.
					doGPS = false;
				}else if(doVoice){
					if(address != null) {
						AdvancedSearch.inputAddr = address.getStreet();
						AdvancedSearch.inputZip = address.getZip();
						selCity = selCityKey = address.getCity();
						selState = selStateKey = address.getState();
						_server.setAdvancedSearchParams("state", address.getState());
						_server.setAdvancedSearchParams("city", address.getCity());
					}
					doVoice = false;
				}
				// Runs after any state and city params above have been set.
				advSettings = _server.getAdvancedSettings();
			}
			@Override
			protected void doneLoading() {
				setupAdvancedSearchScreen();
			}
		};
		
		if (advSettings == null) runnable.go();
		else runnable.doneLoading();

	}

	protected void setupAdvancedSearchScreen() {

		if (advSettings != null) {

			// Without a COUNTRY option the country falls back to key "US" with the name "United
			// States".
			RefineOption countryList = (RefineOption)advSettings.getRefineOption("COUNTRY");
			if(countryList != null) {
				String key = countryList.getSelectedItemKey();
				selCountryKey = key;
				selCountry = countryList.getValue(key);

			}else{
				selCountryKey = "US";
				selCountry = "United States";
			}

			// Worked cases: a COUNTRY list of 5 entries with selected key "us" gives
			// USA_INTERNATIONAL, the same list with "CA" gives INTERNATIONAL, and a list of 0 or 1
			// entries, or none at all, gives USA.
			if (countryList != null && countryList.getSize() > 1) {
				layoutType = "US".equalsIgnoreCase(selCountryKey) ? USA_INTERNATIONAL : INTERNATIONAL;
			} else {
				layoutType = USA;
			}

			RefineOption stateList = (RefineOption)advSettings.getRefineOption("STATE");
			if(stateList != null) {
				String key = stateList.getSelectedItemKey();
				selStateKey = key;
				selState = stateList.getValue(key);
				_server.setAdvancedSearchParams("state",selStateKey);
			}

			RefineOption cityList = (RefineOption)advSettings.getRefineOption("CITY");
			if(cityList != null) {
				// In the international layout the retained city, picked earlier, is kept instead
				// of the option's default; the city param is set either way.
				if(layoutType != INTERNATIONAL){
					String key = cityList.getSelectedItemKey();
					selCityKey = key;
					selCity = cityList.getValue(key);
				}
				_server.setAdvancedSearchParams("city",selCityKey);
			}
		} else {
			layoutType = USA;
		}
		if(_country != null){
			_country.setText(selCountry);
			_country.setOnClickListener(this);
		}

		switch(layoutType) {
		case INTERNATIONAL:
			if(_city != null){
				// International cities that are unset or still "Select" show and submit as "Any".
				if(  selCity == null
						|| "".equals(selCity)
						|| "Select".equals(selCity)  ){

					selCity = "Any";
					selCityKey = "Any";
				}
				_city.setText(selCity);
				_city.setOnClickListener(this);
			}	
			break;
		case USA:
		case USA_INTERNATIONAL:	
			if(_zipField!= null){
				_zipField.setText(inputZip);
			}
		
			// Limits the ZIP entry to the 12-key numeric keypad.
			_zipField.setRawInputType(Configuration.KEYBOARD_12KEY);
			if(_addrField!= null) {
				if(inputAddr != null) {
				_addrField.setText(inputAddr);
			}
			}
			if(_gpsLocator != null){
				_gpsLocator.setOnClickListener(this);
			}
			if(voiceReco != null) {
				voiceReco.setOnClickListener(this);
			}
			// Refreshes the state and city labels from the loaded settings.
			setAddrTabContnent(selTabIndex);
			break;
		}		

		setLayoutVisibility(layoutType);
		setupOtherSegments();
		
		if(_submit1!= null) {
			_submit1.setOnClickListener(this);
		}
		if(_submit2!= null) {
			_submit2.setOnClickListener(this);
		}
		if(_submit!= null) _submit.setOnClickListener(this);
		
		
		
		Resources res = this.getResources();
		// Boolean.parseBoolean is true only for "true", ignoring case; any other resource text
		// turns the filter off.
		openHouse = Boolean.parseBoolean(res.getString(R.string.open_house));
		newListing = Boolean.parseBoolean(res.getString(R.string.new_listing));
		priceChange = Boolean.parseBoolean(res.getString(R.string.price_reductions));
		ToggleButton open = (ToggleButton)findViewById(R.id.openHouseToggle);
		ToggleButton price = (ToggleButton)findViewById(R.id.priceReductionToggle);
		ToggleButton newin = (ToggleButton)findViewById(R.id.newinMarketToggle);
		// The filters row is hidden only when all three filters are off; otherwise each enabled
		// toggle is shown with its retained state.
		if(!(openHouse || newListing || priceChange)){
			findViewById(R.id.filters).setVisibility(View.GONE);
		}else{
			findViewById(R.id.filters).setVisibility(View.VISIBLE);
			if(openHouse){
				open.setVisibility(View.VISIBLE);
				open.setChecked(openHouseToggle);
			}else
			open.setVisibility(View.GONE);
			if(priceChange){
				price.setChecked(priceReductionToggle);
				price.setVisibility(View.VISIBLE);
			}else
				price.setVisibility(View.GONE);
			if(newListing){
				newin.setChecked(newinMarketToggle);
				newin.setVisibility(View.VISIBLE);
			}else
				newin.setVisibility(View.GONE);
		}

	}

	/**
	 * Switches each section container between VISIBLE and GONE for the given layout type; any
	 * other value leaves every section unchanged.
	 */
	public void setLayoutVisibility(int layoutType) {

		switch (layoutType) 
		{
			case USA:	
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.VISIBLE);
				rl3.setVisibility(View.VISIBLE);
				rl5.setVisibility(View.VISIBLE);
				rl6.setVisibility(View.VISIBLE);
				rl4.setVisibility(View.GONE);

				flr.setVisibility(View.VISIBLE);
				slr2.setVisibility(View.VISIBLE);
				slr3.setVisibility(View.VISIBLE);
				rfl.setVisibility(View.VISIBLE);
				break;

			case INTERNATIONAL:
				rl1.setVisibility(View.GONE);
				rl2.setVisibility(View.GONE);
				rl3.setVisibility(View.GONE);
				rl5.setVisibility(View.GONE);
				rl6.setVisibility(View.GONE);

				rl4.setVisibility(View.VISIBLE);
				flr.setVisibility(View.GONE);
				slr2.setVisibility(View.GONE);
				slr3.setVisibility(View.GONE);
				rfl.setVisibility(View.GONE);
				break;
			case USA_INTERNATIONAL:
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.VISIBLE);
				rl3.setVisibility(View.VISIBLE);
				rl5.setVisibility(View.VISIBLE);
				rl6.setVisibility(View.VISIBLE);
				rl4.setVisibility(View.VISIBLE);
				flr.setVisibility(View.VISIBLE);
				slr2.setVisibility(View.VISIBLE);
				slr3.setVisibility(View.VISIBLE);
				rfl.setVisibility(View.VISIBLE);
				break;
		}
	}
	/**
	 * Reads advSettings, so it must be loaded first. A non-empty selected key in the STATE or CITY
	 * option replaces the retained name; an empty result shows "Select" with an empty key, which
	 * getSearchType then treats as unset.
	 */
	public void setAddrTabContnent(int tabIndex) {
			_state = (TextView) findViewById(R.id.stateSpinner);
			if(_state != null){
				RefineOption stateList = (RefineOption)advSettings.getRefineOption("STATE");
				String key = null;
				if(stateList != null ) {
					key = stateList.getSelectedItemKey();
					if(key != null && key.length() > 0)
					selState = stateList.getValue(key);
				}
				if(  selState == null
				  || "".equals(selState)  ){
					selState = "Select";
					selStateKey = "";
				}
				_state.setText(selState);
				_state.setOnClickListener(this);
			}
			
			_city=(TextView) findViewById(R.id.citySpinner);
			if(_city != null){
				RefineOption cityList = (RefineOption)advSettings.getRefineOption("CITY");

				String key = null;
				if(cityList != null ) {
					key = cityList.getSelectedItemKey();
					if(key != null && key.length() > 0) selCity = cityList.getValue(key);
				}
				if(  selCity == null
				  || "".equals(selCity)  ){

					selCity = "Select";
					selCityKey = "";
				}
				_city.setText(selCity);
				_city.setOnClickListener(this);
			}	
	}
	
	/**
	 * Fills the search type spinner from the DATA_TYPE option and adds one labelled spinner row
	 * for every other refine option.
	 */
	public void setupOtherSegments() {

		_searchType = (Spinner) findViewById(R.id.searchTypeSpinner);
		if (_searchType != null && advSettings != null) {

			findViewById(R.id.refinesegment).setVisibility(View.VISIBLE);

			RefineOption searchOption = advSettings.getRefineOption("DATA_TYPE");
			// In the international layout, or without DATA_TYPE, the search type resets to 0 and
			// its segment is hidden.
			if (searchOption != null && layoutType != INTERNATIONAL) {
				CustomAdapter adapter = new CustomAdapter(this, searchOption);
				_searchType.setPrompt(getString(R.string.select_search_type));
				_searchType.setAdapter(adapter);
				_searchType.setSelection(adapter.getSelectedItemIndex());
				_searchType.setOnItemSelectedListener(this);

			} else {
				selType = 0;
				findViewById(R.id.refinesegment).setVisibility(View.GONE);

			}
			
		}

		// This local rl5 refers to the filters table, not the tab3layout held by the field of the
		// same name.
		TableLayout rl5 = (TableLayout)findViewById(R.id.filterssegment);

		if (advSettings != null) {
			// COUNTRY, DATA_TYPE, CITY and STATE are skipped because they have their own controls;
			// every other option gets a spinner starting at its selectedItemPosition whose choices
			// reach selectedValues through onItemSelected.
			for (RefineOption option : advSettings.getRefineOptions()) {
				if (option == null) continue;
				if (option.type.equalsIgnoreCase("COUNTRY")) continue;
				if (option.type.equalsIgnoreCase("DATA_TYPE")) continue;
				if (option.type.equalsIgnoreCase("CITY")) continue;
				if (option.type.equalsIgnoreCase("STATE")) continue;

				Spinner refineOpt = new Spinner(this);
				CustomAdapter adapter = new CustomAdapter(this, option);
				refineOpt.setPrompt(getString(R.string.select_str) + option.label);
				refineOpt.setAdapter(adapter);
				refineOpt.setSelection(option.selectedItemPosition);
				refineOpt.setOnItemSelectedListener(this);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

				TableRow trTemp = new TableRow(this);
				adapter.notifyDataSetChanged();

				TextView tv = new TextView(this);
				tv.setText(option.getLabel());
				tv.setTextSize(18);
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				trTemp.addView(tv);
				trTemp.addView(refineOpt, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));

				rl5.addView(trTemp, params);
			}
		}
	}
	
	/**
	 * Shows a non-cancelable error dialog with one OK button; with goBack true the activity
	 * finishes after the dialog closes. Every call in this class passes false.
	 */
	protected void doAlertDialog(String message, final boolean goBack) {
		final AdvancedSearch activity = this;
		DialogInterface.OnClickListener dHandler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (goBack) ((Activity)activity).finish();
			}								
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false);
		
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.error_title));
		builder.setMessage(message);
		builder.setNeutralButton("OK", dHandler);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The state, country and city labels open the SideIndex picker with the matching refine option
	 * (FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing SideIndex); submit buttons
	 * validate and run the search.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		RefineOption searchOption = null;

		if(id == R.id.stateSpinner) {
			searchOption = advSettings.getRefineOption("STATE");

			// The picker opens only with more than one state. Otherwise the alert asks for a
			// country when the COUNTRY option has entries but no selected key, and reports that no
			// state list exists in every other case.
			if (searchOption != null && searchOption.getSize()>1) {
				Intent intent = new Intent();
				intent.setClassName(this, "com.lorranix.android.search.SideIndex");			
				intent.putExtra("REFINEOPT", searchOption);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
			} else {
				String key = null;
				searchOption = advSettings.getRefineOption("COUNTRY");
				if (searchOption != null) key = searchOption.getSelectedItemKey();
				if (searchOption != null && searchOption.getSize() >= 1 && ( key == null || key.length()<1 )) {
					doAlertDialog(getString(R.string.select_country), false);	
				} else
					doAlertDialog(getString(R.string.not_state_list), false);
				return;
			}
		} else if (id == R.id.CountrySpinner) {
			// selCountry is null only before setupAdvancedSearchScreen has assigned it, in which
			// case there is nothing to choose from.
			if (selCountry != null) {
				Intent intent = new Intent();
				intent.setClassName(this, "com.lorranix.android.search.SideIndex");			
				intent.putExtra("REFINEOPT", advSettings.getRefineOption("COUNTRY"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
			} else {
				doAlertDialog(getString(R.string.no_data), false);
			}
			return;
		} else if (id == R.id.citySpinner) {
			searchOption = advSettings.getRefineOption("CITY");
			if (searchOption != null && searchOption.getSize()>1) {
				Intent intent = new Intent();
				intent.setClassName(this, "com.lorranix.android.search.SideIndex");			
				intent.putExtra("REFINEOPT", advSettings.getRefineOption("CITY"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
			} else {
				// With one city or fewer, a US user is asked to choose a state first, and any
				// other country gets the no-city-list message.
				if ("US".equalsIgnoreCase(selCountryKey))
					doAlertDialog(getString(R.string.select_state), false);
				else doAlertDialog(getString(R.string.no_city_list), false);
				return;
			}
		} else if (id == R.id.GPSLocator) {
			loadGPS();
		} else if ( id == R.id.voiceReco ) {
			listenVoice(v);
		} else if ( id == R.id.submit ||id == R.id.submit1 ||id == R.id.submit2) {
			// getSearchType returns 0 when the input is insufficient for any search kind.
			int valid = getSearchType();
			if( valid != 0 ){
				handleSearchActions(valid);
			}else 
				doAlertDialog(getString(R.string.address_or_listingNUmber), false);
		}
	}

	/**
	 * Fills the address, city, state and ZIP views from a platform Address, mapping locality and
	 * admin area names to option keys with getKeyByVal when options exist; it does nothing unless
	 * all four views are bound.
	 */
	private void updateGPSData(android.location.Address addr) {

		if(_addrField != null && _city != null &&_state != null &&_zipField != null) {
			_addrField.setText(addr.getAddressLine(0));
			RefineOption currentSearchOption = advSettings.getRefineOption("CITY");
			if (currentSearchOption != null) {
				selCityKey= currentSearchOption.getKeyByVal(addr.getLocality());
				selCity = addr.getLocality();
				_server.setAdvancedSearchParams(currentSearchOption.getName(), selCityKey);
			} else {
				selCity = addr.getLocality();
				selCityKey = addr.getLocality();

			}
			_city.setText(selCity);

			currentSearchOption = advSettings.getRefineOption("STATE");
			if ( currentSearchOption != null ) {
				selStateKey= currentSearchOption.getKeyByVal(addr.getAdminArea());
				selState =  addr.getAdminArea();
				_server.setAdvancedSearchParams(currentSearchOption.getName(), selStateKey);
			}
			_state.setText(selState);
			_zipField.setText(addr.getPostalCode());
		}
	}
	
	
	private void loadGPS() {
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "location");
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current location");
		
		// Falls back to the best last known location when no update has arrived yet.
		curentLocation = curentLocation == null ? gpsManager.getBestLastKnownLocation(getApplicationContext()):curentLocation;
		// A disabled GPS gets the system prompt, a missing fix gets an error, and otherwise doGPS
		// is set and the screen relaunches exactly as in the voice path.
		if(GPSManager.isGPSEnabled(getApplicationContext()) == false) {
			GPSManager.buildAlertMessageNoGps(this);
		}else if(curentLocation == null) {
			doAlertDialog(getString(R.string.gps_error_text), false);
		}else {
			doGPS = true;
			advSettings = null;
			Intent intent = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
			intent.addCategory(this.getPackageName());
			String template = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			if(template == null){
				template = "0";
			}
			intent.addCategory(template);
			startActivity(intent);
			this.finish();
			
		}
	}

	/**
	 * Collects filters and refine choices into the provider's params and starts the results screen
	 * for the given search kind from getSearchType.
	 */
	public void handleSearchActions(int type) {
		ToggleButton openHouse= (ToggleButton)findViewById(R.id.openHouseToggle);
		ToggleButton price = (ToggleButton)findViewById(R.id.priceReductionToggle);
		ToggleButton newListing = (ToggleButton)findViewById(R.id.newinMarketToggle);
		Object selectedSearchType = null;
		if(_searchType != null) {
			selectedSearchType = _searchType.getSelectedItem();
		}
		
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary","Search Type Value");
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Type Value ", selectedSearchType!= null ? selectedSearchType.toString() : "For Sale");
		
		// The toggles are read directly here, so their states reach the static fields even if a
		// listener did not fire.
		openHouseToggle = openHouse.isChecked();
		priceReductionToggle = price.isChecked();
		newinMarketToggle = newListing.isChecked();
		if(openHouseToggle){
			selectedValues.put("openHouses", "A");
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Open House");
		}
		else
			selectedValues.remove("openHouses");
		
		if(priceReductionToggle){
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Price Reduction");
			selectedValues.put("priceChanges", "D");
		}
		else
		selectedValues.remove("priceChanges");
		
		if(newinMarketToggle){
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "New to Market");
			selectedValues.put("newListings", "true");
		}
		else
			selectedValues.remove("newListings");
		
		// Params are cleared first so values from an earlier search do not carry over; state, city
		// and country are then set again below.
		_server.clearAdvancedSearchParams();
		for (String key : selectedValues.keySet()) {
			String value = selectedValues.get(key);
			// "0".endsWith(value) is true for "0" and also for "", so both are dropped along with
			// "Any" and "99999999"; for example minPrice "0" and maxPrice "99999999" are removed
			// while "250000" is kept.
			if (("0".endsWith(value)) || ("Any".equals(value)) || ("99999999".equals(value))) {
				_server.removeAdvancedSearchParams(key);				
			} else {
				_server.setAdvancedSearchParams(key, value);
				FlurryLogger.logFlurryEvent("01-Advanced Search Refine Values", key, value);
				FlurryLogger.logFlurryEvent("01-Advanced Search Refine Values", "Summary", key);
			}		
		}
		
		switch (layoutType) { 
		case USA:
		case USA_INTERNATIONAL:
			// For USA_INTERNATIONAL the country is set before validation; the same param is set
			// again after validation passes.
			if(layoutType == USA_INTERNATIONAL)
				if (selCountryKey != null && selCountryKey.trim().length() > 0) {
					_server.setAdvancedSearchParams("country",selCountryKey);
				}
			String lNumber = ProjectUtil.textFromEntry(_listing);
			// Stops with a dialog when the minimum price exceeds the maximum.
			if(validateAddressSearchParams()){
				if (selCountryKey != null && selCountryKey.trim().length() > 0) {
					_server.setAdvancedSearchParams("country",selCountryKey);
				}
				String inputStreet = ProjectUtil.textFromEntry(_addrField);
				String inputZip = ProjectUtil.textFromEntry(_zipField);
				
				if(type == 1){
					if (selStateKey != null && selStateKey.trim().length() > 0) {
						_server.setAdvancedSearchParams("state",selStateKey);
					}
					if (selCityKey != null && selCityKey.trim().length() > 0) {
						_server.setAdvancedSearchParams("city",selCityKey);
					}
					if(inputStreet != null && inputStreet.trim().length() > 0) {
						String streetParams[] = null;
						if(inputStreet != null && inputStreet.trim().length() > 0) {
							streetParams= inputStreet.split(" ");
						}
						String number = "";
						String street = "";
						// a leading all-digit word is taken as the house number
						if(streetParams != null && streetParams.length > 0){
							// "123 Main St" gives number "123" and street "Main St"; "Main St"
							// gives number "0" and the whole text as street.
							if(streetParams[0].matches("^\\d+$")) {
								number = streetParams [0];
							} else {
								number = "0";
							}
							if(streetParams[0].matches("^\\d+$")) {
								// The replaced word is digits only, so it matches literally as a
								// regex.
								street = inputStreet.replaceFirst(streetParams [0], "");
							} else {
								street = inputStreet;
							}
							street = street.trim();
						}
						_server.setAdvancedSearchParams("number", number);
						_server.setAdvancedSearchParams("street", street);
					}else{
						_server.setAdvancedSearchParams("street", "");
						_server.setAdvancedSearchParams("number", "");
					}
					if(inputZip != null && inputZip.trim().length() > 0) {
						_server.setAdvancedSearchParams("zip",inputZip);
					}else{
						_server.setAdvancedSearchParams("zip", "");
					}
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "Address Search");
					// Each branch passes its own fixed mode value to callSearchResults together
					// with defaultView.
					ProjectUtil.callSearchResults(this, 2,defaultView);			
				} else if(type == 2) {
					_server.setAdvancedSearchParams("state", selStateKey);	
					_server.setAdvancedSearchParams("city", selCityKey);	
					_server.setCommunityInformation(selStateKey, selCityKey, null, null);
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "City Search");
					ProjectUtil.callSearchResults(this, 3,defaultView);
				} else if(type == 3) {
					_server.setAdvancedSearchParams("zip",inputZip);
					_server.setAddressInformation(null,null, null, null, inputZip, null);
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "Zip Search");
					ProjectUtil.callSearchResults(this, 5,defaultView);			
				} else if(type == 4) {
					// Params are cleared so the listing number is the only criterion.
					_server.clearAdvancedSearchParams();
					_server.setListingNumber(lNumber);
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "Listing Number Search");
					ProjectUtil.callSearchResults(this, 6,defaultView);
				} else 
					doAlertDialog(getString(R.string.address_or_listingNUmber), false);
			}
			break;
		case INTERNATIONAL:
			if (selCountryKey != null && selCountryKey.trim().length() > 0) {
				_server.setAdvancedSearchParams("country",selCountryKey);
			} 
			_server.setAdvancedSearchParams("city",selCityKey);
			// International searches always use the FOR_SALE application, whatever the search type
			// spinner shows.
			_server.setApplication("FOR_SALE");
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "International");
			ProjectUtil.callSearchResults(this, 3,defaultView);
			break;
		}
	}

	/**
	 * The first matching rule wins: a listing number gives 4; state and city with a street give 1;
	 * state, city and ZIP give 3; street with ZIP gives 1; state and city alone give 2; ZIP alone
	 * gives 3; a country key other than "US" gives 5; otherwise 0.
	 */
	public int getSearchType() {
		int type = 3;
		String inputStreet = ProjectUtil.textFromEntry(_addrField);
		String inputZip = ProjectUtil.textFromEntry(_zipField);
		String lNumber = ProjectUtil.textFromEntry(_listing);
		if (lNumber != null && lNumber.trim().length() > 0) type = 4;
		else if(  selStateKey != null && selStateKey.trim().length() > 0
			   && selCityKey != null && selCityKey.trim().length() > 0
			   && inputStreet!= null && inputStreet.trim().length() > 0
			   && inputZip!= null && inputZip.trim().length() > 0   )
			type = 1;
		else if( selStateKey != null && selStateKey.trim().length() > 0
				   && selCityKey != null && selCityKey.trim().length() > 0
				   && inputStreet!= null && inputStreet.trim().length() > 0   )
				type = 1;
		else if( selStateKey != null && selStateKey.trim().length() > 0
				   && selCityKey != null && selCityKey.trim().length() > 0
				   && inputZip!= null && inputZip.trim().length() > 0   )
				type = 3;
		else if(  inputStreet!= null && inputStreet.trim().length() > 0
				  && inputZip!= null && inputZip.trim().length() > 0   )
				type = 1;
		else if( selStateKey != null && selStateKey.trim().length() > 0
				 && selCityKey != null && selCityKey.trim().length() > 0)
			type = 2;
		else if( inputZip!= null && inputZip.trim().length() > 0 )
			type = 3;
		else if( selCountryKey != null && !"US".equals(selCountryKey.trim()) )
			type = 5;
		else type = 0;
		return type;
	}
	/**
	 * Missing prices default to 0 and 99999999, so one bound alone never fails. Stored values must
	 * be integer strings, or Integer.parseInt throws NumberFormatException. Example: minPrice
	 * "300000" with maxPrice "200000" shows the alert and returns false.
	 */
	public boolean validateAddressSearchParams(){
		String minPrice = _server.getAdvancedSearchParams("minPrice");
		String maxPrice = _server.getAdvancedSearchParams("maxPrice");
		if(maxPrice == null){
			maxPrice = "99999999";
		}
		if(minPrice == null){
			minPrice = "0";
		}
		int min = Integer.parseInt(minPrice);
		int max = Integer.parseInt(maxPrice);
		if(min > max){
			doAlertDialog(getString(R.string.max_price_error), false);
			return false;
		}
		return true;
	}

	/**
	 * Resets the retained text and selections to empty strings and zero; toggles and advSettings
	 * are left alone, and setAddrTabContnent later shows the empty state and city as "Select".
	 */
	public static void cleanRetainedValues() {
		inputGps = "";
		inputZip = "";
		inputAddr = "";
		selCountry = ""; selCountryKey = "";
		selCity = ""; selCityKey = "";
		selState = ""; selStateKey = "";
		selType = 0;
		selTabIndex = 0;
	}

	@Override
	public void onItemSelected(AdapterView<?> weView, View view, int location, long id) {

		// A new search type relaunches the whole screen so the settings are reloaded for it;
		// choosing position 0 without a change still sets the provider application.
		if (weView.equals(_searchType)) {
			CustomAdapter adapter = (CustomAdapter)weView.getAdapter();
			boolean doReset = false;
			if (adapter != null) {
				if (adapter.getSelectedItemIndex() != location) {
					doReset = true;
					// selType takes the adapter's stored selected index, read before the screen
					// reloads.
					selType = adapter.getSelectedItemIndex();
					_server.setApplication(adapter.getSelectedKey(location));
				} else if (location == 0) {
					_server.setApplication(adapter.getSelectedKey(location));
				}
			}

			if (doReset ) {

				// Typed text is saved first because the relaunched instance refills the fields
				// from these statics.
				if (_zipField != null) inputZip= ProjectUtil.textFromEntry(_zipField);
				if (_addrField != null) inputAddr = ProjectUtil.textFromEntry(_addrField);

				advSettings = null;
				Intent intent = ProjectUtil.getIntentForFilterString(this, "AdvancedSearch", null);
				intent.addCategory(this.getPackageName());
				String template = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				if(template == null){
					template = "0";
				}
				intent.addCategory(template);
				startActivity(intent);
				this.finish();
			}
		} else {

			// Other refine spinners only record their choice here; the provider sees it when
			// handleSearchActions runs.
			CustomAdapter adapter = (CustomAdapter)weView.getAdapter();
			
			selectedValues.put(adapter.getSelectedVariableName(), adapter.getSelectedKey(location));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {


	}

	/**
	 * Static helper for callers outside this screen: saves any typed text and clears advSettings
	 * so the next opening reloads its settings.
	 */
	public static void cleanBeforeCallingIntent() {
		if (_zipField != null) inputZip = ProjectUtil.textFromEntry(_zipField);
		if (_addrField != null) inputAddr = ProjectUtil.textFromEntry(_addrField);
		advSettings = null;
	}

	@Override
	public void onGPSUpdate(Location location) {
		// The latest fix is what loadGPS and the GPS path of doSearch use.
		this.curentLocation = location;
	}
	
}
