package com.lorranix.android.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.util.RequestPermissionHandler.PermissionAndExplanation;
import com.lorranix.android.util.RequestPermissionHandler.RequestPermissionListener;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandingInfo;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implements GPSCallback so onGPSUpdate can replace curentLocation while the callback is
 * registered between onResume and onPause.
 */
public class AdvanceFilterSearch extends AppActivity implements GPSCallback {
	/**
	 * Static and non-final: onCreate overwrites it with the localized string. The same text is
	 * written into the address field and later matched case-insensitively in onSearch to choose
	 * the current-location search.
	 */
	private static String CURRENT_LOC_STR = "Current Location";

	/**
	 * Seeded from GPSManager's static location when the activity is constructed, then replaced by
	 * onGPSUpdate, listenGPS and the location lookups in onSearch.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();

	protected static final String TAG = "AdvanceFilterSearch";
	/**
	 * These three texts are put into the address field when the screen opens with searchType 8, 14
	 * or 13. onSearch matches them to send the same mode numbers back to callSearchResults.
	 */
	private static final String MAP_STR = "Map Search";
	private static final String MAP_DRAW_STR = "Map Draw";
	private static final String MAP_POINT_STR = "Map Point";
	/**
	 * Request code for the voice activity; onActivityResult accepts a result only when this code
	 * comes back.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	/**
	 * Each option takes 1000 progress units on a slider, so the thumb moves smoothly and the
	 * option index is progress / 1000; progress 3000 selects option 3.
	 */
	private static final int SEEK_SMOOTH_FACTOR = 1000;
	/**
	 * Sentinel used when the intent carries no searchType extra. Only in this case does
	 * setupAddressEntry run the device-country lookup that can switch the form to the city
	 * spinner.
	 */
	private static final int SEARCH_TYPE_NONE = -1;

	private Resources resources;
	private GPSManager gpsManager = null;
	/**
	 * Null until loading succeeds, and loadSearchParams sets it back to null before each reload.
	 * The setup and clear methods dereference it, so they may only run after doneLoading has found
	 * settings.
	 */
	private RefineSettings refineValues = null;
	/**
	 * Shared SearchProvider instance: onSearch writes the advanced parameters into it, and the
	 * setup methods read them back to restore the previous search.
	 */
	protected SearchProvider server = null;
	/**
	 * Application type such as "FOR_SALE"; set in doSearch, by the type spinner and by onSearch,
	 * and used to pick the matching CountryList.
	 */
	private String dataType;
	private int searchType = SEARCH_TYPE_NONE;
	/**
	 * Page size parsed from a string resource in onCreate, with 10 as the fallback.
	 */
	private int resultsPerPage;
	/**
	 * Read from preferences, then overridden by the intent's "defaultView" extra when one is
	 * present.
	 */
	private int defaultView;
	
	/**
	 * Both arrays hold eight boxes, with index 0 acting as the "select all" box; onCheck,
	 * onStatusCheckBoxClicked and the propType loop in onSearch rely on that position.
	 */
	CheckBox[] propTypes = null;
	CheckBox[] status  = null;
	/**
	 * Null or "US" keeps the free-text address path; any other code routes onSearch to the
	 * international branch that validates serverInputs.
	 */
	protected String countryCode;
	/**
	 * International inputs keyed by the CountryList name, the province list name and "city";
	 * onSearch copies every entry, URL-encoded, into the server parameters.
	 */
	protected Map<String, String> serverInputs = new HashMap<String,String>();
	/**
	 * Set once a country with provinces is chosen; from then on onSearch refuses to search without
	 * a value under this key in serverInputs.
	 */
	protected String provinceParam;
	/**
	 * History entries from readUserInputHistory; the touch listener in setUpSuggestions checks its
	 * size before showing the dropdown.
	 */
	List<String> storedUserInputs;
	/**
	 * Created in onCreate; onRequestPermissionsResult forwards results to it so the listeners
	 * given in onSearch and listenGPS are called.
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
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// Keeps the analytics session alive for 1,800,000 ms (30 minutes) between stops and
		// starts.
		FlurryAgent.setContinueSessionMillis(Long.valueOf("1800000"));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates and drops the callback while the screen is hidden; onResume
		// restarts both in reverse order.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this forwarding the onSuccess and onFailed listeners passed to requestPermission
		// would never run.
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		// gpsManager exists here because onCreate always runs before the first onResume.
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
		// The suggestion list is rebuilt on every resume, so history saved while the screen was
		// hidden shows up.
		setUpSuggestions();
	}
	
	
	/**
	 * Attaches the stored address history to the address field. Threshold 0 lets suggestions
	 * appear with no typed text, and the touch listener opens the dropdown whenever history is
	 * non-empty; it returns false so the touch still reaches the field for focus and cursor
	 * handling.
	 */
	protected void setUpSuggestions() 
	{
		storedUserInputs = readUserInputHistory();
		final AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.addressField);
		final MyArrayAdapter adapter = new MyArrayAdapter(this, R.layout.custom_single_item, R.id.autoCompleteItem, storedUserInputs);
		if (text != null) 
		{
			text.setAdapter(adapter);
			text.setThreshold(0);
			text.setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (storedUserInputs.size() > 0) 
					{
						text.showDropDown();
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Reads the "userdata" preference and converts it through
	 * ProjectUtil.getCollectionRepresentation. Null or a string shorter than two characters gives
	 * an empty list; a collection that is not already a List is copied into an ArrayList so
	 * callers always get a List.
	 */
	protected List<String> readUserInputHistory()
	{
		String readPrefStringParam = ProjectUtil.readPrefStringParam(this, "userdata");
		if (readPrefStringParam != null && readPrefStringParam.length() > 1)
		{
			Collection collectionRepresentation = ProjectUtil.getCollectionRepresentation(readPrefStringParam);
			List<String>  returnList =  (collectionRepresentation instanceof List ? (List)collectionRepresentation : new ArrayList<String>(collectionRepresentation));
			return returnList;
		}
		else
		{
			return new ArrayList<String>();
		}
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
		// The no-title feature must be requested before setContentView, or the window would
		// already be built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advanced_search_new);
		// Reapplies the current configuration and display metrics to the resources before any
		// strings are read below.
		getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
		CURRENT_LOC_STR = getString(R.string.current_location);
		// Order matters: checkBoxAll sits at index 0, which onCheck clears when any other type is
		// clicked.
		propTypes = new CheckBox[] {(CheckBox) findViewById(R.id.checkBoxAll), (CheckBox) findViewById(R.id.checkBoxSingle),  
						    (CheckBox) findViewById(R.id.checkBoxtownHouse), (CheckBox) findViewById(R.id.checkBoxMulti),  
						    (CheckBox) findViewById(R.id.checkBoxcoop), (CheckBox) findViewById(R.id.checkBoxComm),
						    (CheckBox) findViewById(R.id.checkBoxlot), (CheckBox) findViewById(R.id.checkBoxFarmsRanch)};
		
		
		// checkBox1 is index 0 and acts as the "select all" status box in onStatusCheckBoxClicked.
		status = new CheckBox[] {(CheckBox) findViewById(R.id.checkBox1), (CheckBox) findViewById(R.id.checkBox2),  
				(CheckBox) findViewById(R.id.checkBox3), (CheckBox) findViewById(R.id.checkBox4),  
				(CheckBox) findViewById(R.id.checkBox5), (CheckBox) findViewById(R.id.checkBox6),
				(CheckBox) findViewById(R.id.checkBox7), (CheckBox) findViewById(R.id.checkBox8)};


		String resultspPage= getString(R.string.results_per_page); 
		// An empty or non-numeric resource falls back to 10 results; for example "abc" throws
		// NumberFormatException and gives 10.
		if(resultspPage!=null && !"".equals(resultspPage)){
			try{
				resultsPerPage = Integer.parseInt(resultspPage);
			}catch(NumberFormatException e){
				resultsPerPage = 10;
			}
		}else{
			resultsPerPage = 10;
		}
		defaultView =  ProjectUtil.readPrefIntParam(this,  "default_view_new");

		// The intent extra wins over the stored preference; the preference value only serves as
		// the default.
		defaultView = getIntent().getIntExtra("defaultView",defaultView);
		searchType =  getIntent().getIntExtra("searchType",SEARCH_TYPE_NONE);
		gpsManager = new GPSManager();
		server = SearchProvider.getInstance();
		mRequestPermissionHandler = new RequestPermissionHandler();

		// initButtons runs first so the GPS and heading listeners exist, and loadSearchParams
		// starts the asynchronous load whose doneLoading later calls setupControlls.
		initButtons();
		loadSearchParams();

		addHeaderBar();
	}


	/**
	 * Resets the form: address text, sliders back to their first option, property types unchecked,
	 * the three filter toggles off. Status boxes are not simply cleared; initPropertyStatusTypes
	 * reapplies the server's own selected flags.
	 */
	public void onClear(View view)
	{
		clearAddressField();
		clearSeekControlls();
		clearPropertyTypes();
		initPropertyStatusTypes();
		clearAdditionalFilters();
	}
	
	/**
	 * Unchecks the open-house, price-reduction and new-listing toggles; their visibility stays as
	 * setupFilterControlls left it.
	 */
	private void clearAdditionalFilters() 
	{
		CheckBox openHouseToggle = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox)findViewById(R.id.priceReductionToggle);
		CheckBox newinMarketToggle = (CheckBox)findViewById(R.id.newinMarketToggle);
		openHouseToggle.setChecked(false);
		priceReductionToggle.setChecked(false);
		newinMarketToggle.setChecked(false);
		
		return;
	}


	/**
	 * Unchecks every property type box and blanks the summary text that onCheck normally fills.
	 */
	private void clearPropertyTypes() 
	{
		for(CheckBox ch: propTypes){
			ch.setChecked(false);
		}
		TextView statusType = (TextView)findViewById(R.id.propertyType);
		statusType.setText("");
		
	}


	/**
	 * Builds the status section from the "STATUS" refine option, hiding the whole section when the
	 * server sends none. Each box gets its option's display text, selected flag and the
	 * RefineOption itself as tag; onSearch reads that tag for the value to send.
	 */
	private void initPropertyStatusTypes() 
	{	
		RefineOptions dataAttr  = refineValues.getRefineOption("STATUS");
		if(dataAttr ==null){
			findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.GONE);
			return ;
		}else{
			findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.VISIBLE);
		}
		// Clearing every box first means options not marked selected start unchecked.
		for(CheckBox ch: status){
			ch.setChecked(false);
		}
		List<RefineOption> refineOptionList = dataAttr!=null? dataAttr.getRefineOptionList():null;
		int size = refineOptionList!=null? refineOptionList.size():0;
		if(size>0){
			// Only the first status.length options get a box; with 10 options, options 8 and 9
			// have no box.
			for (int j = 0; j < size && j< status.length; j++) {
				RefineOption refOption = refineOptionList.get(j);
				status[j].setText(refOption.getDisplayValue());
				status[j].setChecked(refOption.isSelected());
				status[j].setTag(refOption);
				status[j].setVisibility(View.VISIBLE);
			}
			TextView statusType = (TextView)findViewById(R.id.statusType);
			// Refreshes the summary line, which reads "All" when a checked visible box has that
			// text.
			statusType.setText(getUpdatedText(status));
		}
		
	}


	/**
	 * Blanks the address field; its TextWatcher then shows the GPS button again.
	 */
	private void clearAddressField()
	{
		EditText field =  (EditText) findViewById(R.id.addressField);
		field.setText("");
	}


	private void clearMLSField()
	{
		EditText field = (EditText) findViewById(R.id.mlsNumber);
		field.setText("");
	}

	/**
	 * Resets all seven sliders to their first option. Controls whose refine option is absent are
	 * skipped inside clearSeekControll.
	 */
	protected void clearSeekControlls() 
	{
		ViewGroup minPriceCntrl = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxpriceCntrl = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedsCntrl = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathsCntrl = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup sqrFeetsCntrl = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSizeCntrl = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup searchWithincntrl = (ViewGroup) findViewById(R.id.radiusSeekLayout);
		
		
		RefineOptions minPriceData = this.refineValues.getRefineOption("MIN_PRICE");
		RefineOptions maxPriceData = this.refineValues.getRefineOption("MAX_PRICE");
		RefineOptions bedsData = this.refineValues.getRefineOption("BEDS");
		RefineOptions bathsData = this.refineValues.getRefineOption("BATHS");
		RefineOptions sqrtData = this.refineValues.getRefineOption("HOME_SIZE");
		RefineOptions lotSizeData = this.refineValues.getRefineOption("LOT_SIZE");
		RefineOptions searchRadiusData = this.refineValues.getRefineOption("SEARCH_DISTANCE");
		
		clearSeekControll(minPriceCntrl, minPriceData);
		clearSeekControll(maxpriceCntrl, maxPriceData);
		clearSeekControll(bedsCntrl, bedsData);
		clearSeekControll(bathsCntrl, bathsData);
		clearSeekControll(sqrFeetsCntrl, sqrtData);
		clearSeekControll(lotSizeCntrl, lotSizeData);
		clearSeekControll(searchWithincntrl, searchRadiusData);
		
	}

	/**
	 * Moves a slider to progress 0 and shows option 0's display text in a normal typeface. Because
	 * progress is forced to 0, the lookup index progress / 1000 is always 0 here.
	 */
	protected void clearSeekControll(ViewGroup control, RefineOptions data) 
	{
		
		if ((control == null) || (data == null))
			return;
		
		TextView label = (TextView) control.findViewById(R.id.label); 
		TextView statusText = (TextView) control.findViewById(R.id.status);
		SeekBar seekBar = (SeekBar) control.findViewById(R.id.seek);
		seekBar.setProgress(0);
		label.setText(data.getLabel());
		int progress = seekBar.getProgress()/SEEK_SMOOTH_FACTOR;
		
		RefineOption option = (RefineOption) data.getRefineOptionList().get(progress);
		String value = option.getValue();
		statusText.setTypeface(Typeface.DEFAULT);
		statusText.setText(option.getDisplayValue()+" ");
		if(value==null){
			option = (RefineOption) data.getRefineOptionList().get(0);
			value = option.getValue();
			statusText.setText(option.getDisplayValue()+" ");
			
		}
	}

	/**
	 * Gathers the form into server parameters and opens the results screen. The listing number
	 * wins over every other field; otherwise sliders, toggles, property types and statuses are
	 * sent, and the address text chooses between current-location, map, domestic address and
	 * international modes.
	 */
	public void onSearch(View view)
	{	
		// Starting from empty parameters ensures only this submission's values are sent, not
		// leftovers from the restored search.
		server.clearAdvancedSearchParams();
		EditText addresSearchField = (EditText) findViewById(R.id.addressField);
		EditText MLSSearchField = (EditText) findViewById(R.id.mlsNumber);
		Log.i(TAG, ""+countryCode);
		Spinner typesSpinner = ((Spinner) findViewById(R.id.searchTypeSpinner));
		// The search type comes from the custom adapter's selected option; a null value means
		// nothing usable is chosen, and the user is asked to pick one.
		RefineOption selectedData = ((XMLCustomAdapter) typesSpinner.getAdapter()).getSelected();
		String searchType = selectedData.getValue();
		ProjectUtil.hideKeyboard(this, addresSearchField);
		if((searchType==null)){
			doAlertDialog(getString(R.string.select_search_type), false);
			return ;
		}
		dataType = searchType;
		
		
		String address = ProjectUtil.textFromEntry(addresSearchField);
		String searchCriteria = ProjectUtil.textFromEntry(MLSSearchField);
		// A non-empty listing number short-circuits everything else; onMLSSearch clears the
		// parameters again and sets only the listing number.
		if (searchCriteria != null && searchCriteria.length() > 0) {
			onMLSSearch(searchCriteria);
		} else {
			// For domestic searches, an address shorter than five characters is treated as a
			// current-location search; "" or "NYC" both become CURRENT_LOC_STR.
			if ((countryCode == null || "US".equalsIgnoreCase(countryCode)) && address.length() < 5) {
				address = CURRENT_LOC_STR;
			}

			ViewGroup minPriceCntrl = (ViewGroup) findViewById(R.id.minSeekLayout);
			ViewGroup maxpriceCntrl = (ViewGroup) findViewById(R.id.maxSeekLayout);
			ViewGroup bedsCntrl = (ViewGroup) findViewById(R.id.bedSeekLayout);
			ViewGroup bathsCntrl = (ViewGroup) findViewById(R.id.bathSeekLayout);
			ViewGroup sqrFeetsCntrl = (ViewGroup) findViewById(R.id.homeSeekLayout);
			ViewGroup lotSizeCntrl = (ViewGroup) findViewById(R.id.lotSeekLayout);
			ViewGroup searchWithincntrl = (ViewGroup) findViewById(R.id.radiusSeekLayout);

			// getSelectedSeekValue both returns the value and, unless it is a default value,
			// writes it into the server parameters.
			String minPrice = getSelectedSeekValue(minPriceCntrl);
			double thisMin = minPrice == null ? 0 : Double.parseDouble(minPrice);
			String maxPrice = getSelectedSeekValue(maxpriceCntrl);
			// Example: min "300000" and max "200000" parse to 300000 > 200000, so the error dialog
			// shows and nothing is searched.
			double thisMax = maxPrice == null ? 0 : Double.parseDouble(maxPrice);
			// A min price that returns null counts as 0. With no max control shown, the min/max
			// check is skipped.
			if (maxPrice != null && thisMin > thisMax) {
				doAlertDialog(getString(R.string.max_price_error), false);
				return;
			}

			// These calls are made only for their side effect of writing each control's chosen
			// value into the server parameters.
			getSelectedSeekValue(bedsCntrl);
			getSelectedSeekValue(bathsCntrl);
			getSelectedSeekValue(sqrFeetsCntrl);
			getSelectedSeekValue(lotSizeCntrl);
			getSelectedSeekValue(searchWithincntrl);

			// Records the chosen application type before the mode-specific calls below start the
			// search.
			server.setApplication(searchType);
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Type", searchType);

			CheckBox openHouseToggle = (CheckBox) findViewById(R.id.openHouseToggle);
			CheckBox priceReductionToggle = (CheckBox)findViewById(R.id.priceReductionToggle);
			CheckBox newinMarketToggle = (CheckBox)findViewById(R.id.newinMarketToggle);

			// A toggle counts only when it is visible; setupFilterControlls hides all three for
			// "RECENTLY_SOLD" or when their resource flag is false.
			if(openHouseToggle.getVisibility() == View.VISIBLE && openHouseToggle.isChecked())
			{
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "OpenHouse");
				server.setAdvancedSearchParams("openHouses", "A");
			}

			if(priceReductionToggle.getVisibility() == View.VISIBLE && priceReductionToggle.isChecked())
			{
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Price Reduction");
				server.setAdvancedSearchParams("priceChanges", "D");
			}

			if(newinMarketToggle.getVisibility() == View.VISIBLE && newinMarketToggle.isChecked())
			{
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "New to Market");
				server.setAdvancedSearchParams("newListings", "true");
			}
			// Builds a comma-joined list of the checked type keys, for example "SINGLE,CONDO,"
			// before the trailing comma is trimmed.
			StringBuilder propType = new StringBuilder();
			for (CheckBox ch: propTypes) {
				if(ch.isChecked()){
					// The tag is the Properties object from setupPropertyTypes, mapping the box's
					// display text to its key. Boxes without options carry a null tag and add
					// nothing.
					Properties d =  (Properties) ch.getTag();
					String value = d!=null?d.getProperty(ch.getText().toString()):null;
					propType.append(value!=null?value+",":"");
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+ch.getText().toString());
					// The "All" box sits at index 0 and is visited first, so when it is checked
					// the list restarts with only its own key and the loop stops.
					if (ch.getId() == R.id.checkBoxAll) 
					{
						propType = new StringBuilder();
						propType.append(value != null ? value + "," : "");
						FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+ch.getText().toString());
						break;
					}
				}
			}
			// Trims the trailing comma: "SINGLE,CONDO," becomes "SINGLE,CONDO". Length one or less
			// means no key was collected.
			if(propType.length()>1){
				server.setAdvancedSearchParams("propertyType", propType.substring(0, propType.length()-1));
			}

			// Two lists: statusValues gathers display texts for analytics, and statusLabels
			// gathers the option values that are sent as "statuses".
			StringBuilder statusValues= new StringBuilder();
			StringBuilder statusLabels = new StringBuilder();
			for (CheckBox ch: status) {
				if(ch.isChecked()){
					RefineOption d = (RefineOption) ch.getTag();
					String value = d!=null? d.getValue():null;
					statusValues.append(ch.getText()+",");
					// Checked boxes whose option has an empty or missing value are logged but not
					// sent.
					if(value!=null && value.length()>0){
						statusLabels.append(value!=null? value+",":"");
					}
				}
			}
			if(statusValues.length()>1){
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Status", ""+statusValues.substring(0, statusValues.length()-1));
			}
			
			if(statusLabels.length()>1){
				server.setAdvancedSearchParams("statuses", statusLabels.substring(0, statusLabels.length()-1));
			}
			
			// The address text picks the mode, but only while the field is visible; in
			// international mode the field is hidden and the city spinner is used instead.
			if (CURRENT_LOC_STR.equalsIgnoreCase(address) && addresSearchField.getVisibility() == View.VISIBLE) {
				// Without coarse location permission, the search runs later in onSuccess; onFailed
				// does nothing, so a refused permission simply drops the search.
				if (!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
					List<PermissionAndExplanation> permissions = new ArrayList<PermissionAndExplanation>();
					permissions.add(new PermissionAndExplanation(
							getString(R.string.location_per_title),
							Manifest.permission.ACCESS_COARSE_LOCATION,
							getString(R.string.developer_request_gps_access),
							getString(R.string.developer_assist_gps_setting)));
					mRequestPermissionHandler.requestPermission(this, permissions, 102, new RequestPermissionListener() {
						@Override
						public void onSuccess()
						{
							// A null last-known location silently skips the search in both
							// branches.
							curentLocation = gpsManager.getBestLastKnownLocation(AdvanceFilterSearch.this);
							if (curentLocation != null) {
								FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
								// Mode 10 matches the searchType that setupAddressEntry turns into
								// the current-location text.
								ProjectUtil.callSearchResults(AdvanceFilterSearch.this, 10, defaultView, resultsPerPage);
							}
						}	
						
						@Override
						public void onFailed()
						{
						}
					});
				} else 
				{
					curentLocation = gpsManager.getBestLastKnownLocation(this);
					if (curentLocation != null) {
						FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
						ProjectUtil.callSearchResults(this, 10, defaultView, resultsPerPage);
					}
					
				}
				
			} else if (MAP_DRAW_STR.equalsIgnoreCase(address) && addresSearchField.getVisibility() == View.VISIBLE) {
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Draw Refine");
				ProjectUtil.callSearchResults(this, 14, defaultView, resultsPerPage);
			} else if (MAP_POINT_STR.equalsIgnoreCase(address) && addresSearchField.getVisibility() == View.VISIBLE) {
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Point Refine");
				ProjectUtil.callSearchResults(this, 13, defaultView, resultsPerPage);
			} else if (MAP_STR.equalsIgnoreCase(address) && addresSearchField.getVisibility() == View.VISIBLE) {
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Map Search Refine");
				ProjectUtil.callSearchResults(this, 8, defaultView, resultsPerPage);
			}  else {
				if (this.countryCode == null || "US".equalsIgnoreCase(this.countryCode)) {
					// Two special inputs: "@CRASH" throws a RuntimeException on purpose, and
					// "@debug" (any case) opens showDebugScreen instead of searching.
					if ("@CRASH".equals(address)) {
						throw new RuntimeException("You ask me to crash");
					} else if(address.equalsIgnoreCase("@debug")){
						showDebugScreen();
						return ;
					}
					FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search");
					FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", "US");
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
					FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Advance Search");
					// The address is URL-encoded before storing; setupAddressEntry decodes the
					// "address" parameter when it restores the field.
					server.setAdvancedSearchParams("address", URLEncoder.encode(address));
					ProjectUtil.callSearchResults(this, 2, defaultView, resultsPerPage);
					
				} else {
					// International validation: a province must be chosen when the country has
					// provinces, then a city is always required, each with its own alert.
					if (provinceParam != null) {
						String provinceData = serverInputs.get(provinceParam);
						if (provinceData == null || provinceData.length() < 1) {
							ProjectUtil.doAlertDialog(getString(R.string.select_prov_city), this, false);
							return;
						}
					}
					String cityData = serverInputs.get("city");
					if (cityData == null || cityData.length() < 1) {
						ProjectUtil.doAlertDialog(getString(R.string.select_city), this, false);
						return;
					}
					FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search");
					FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", countryCode);
					// Sends every collected international input, including the country under its
					// list name, URL-encoded.
					for(Map.Entry<String, String> en: serverInputs.entrySet()){
						server.setAdvancedSearchParams(en.getKey(), URLEncoder.encode(en.getValue()));
					}
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "International Search");
					ProjectUtil.callSearchResults(this, 3, defaultView, resultsPerPage);
				}

			}
		}
	}
	
	
	/**
	 * Opens a non-cancelable dialog with a masked text field. When the entered text equals the
	 * devPassword string resource, ProjectUtil.sendIntent starts the activity with that class
	 * name; any other text just closes the dialog.
	 */
	protected void showDebugScreen()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Developer Access");
		final EditText tx = new EditText(this);
		tx.setTransformationMethod(PasswordTransformationMethod.getInstance());
		tx.setHint("Password");
		builder.setView(tx);
		builder.setNeutralButton("Enter", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String enteredPassword = ProjectUtil.textFromEntry(tx);
				dialog.cancel();
				if(enteredPassword.equals(getString(R.string.devPassword))){
					ProjectUtil.sendIntent(AdvanceFilterSearch.this, "com.lorranix.android.DevHackActivity");
				}
			}
		});
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
                });	
        builder.show();
	}


	/**
	 * Reads the option a slider points at. The control's tag is the RefineOptions set by
	 * setupSeekControll, so a hidden control with a null tag yields null. Values "0", "Any",
	 * "999999999" and "99999999" are returned but not sent; any other value is logged and stored
	 * under the option's name.
	 */
	private String getSelectedSeekValue(ViewGroup control) 
	{
		RefineOptions options = (RefineOptions) control.getTag();
		if (options == null)
		{
			return null;
		}
		SeekBar seekBar = (SeekBar) control.findViewById(R.id.seek);
		// Integer division maps progress to an option index; progress 3000 gives index 3.
		int progress = seekBar.getProgress()/SEEK_SMOOTH_FACTOR;
		if (progress > options.getRefineOptionList().size())
		{
			return null;
		}
		String value = ((RefineOption) options.getRefineOptionList().get(progress)).getValue();
		if (!( "0".equals(value)|| "Any".equals(value) || "999999999".equals(value) || "99999999".equals(value))) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", options.getName());
			FlurryLogger.logFlurryEvent("01-Advanced Search", options.getName(), value);
			server.setAdvancedSearchParams(options.getName(), value);
		}
		return value;
	}

	/**
	 * Reloads the refine settings for the current application type and rebuilds the form. Called
	 * from onCreate and again whenever the search type spinner changes; the screen area stays
	 * hidden until setupControlls reveals it.
	 */
	private void loadSearchParams() 
	{
		SearchRunnable searchRunnable = new SearchRunnable(this, 1, getString(R.string.loading)) {
			// attempt and the last response belong to this runnable only, so every reload starts
			// with a fresh retry count.
			int attempt =0;
			Response r = null;

			@Override
			protected void doneLoading() 
			{
				// refineValues was set in doSearch; the branches below only run when that failed
				// and decide which alert to show, each finishing the activity.
				if (refineValues != null) 
				{
					setupControlls();
				} else 
				{
					// A server error message wins; with no response at all the generic error is
					// shown.
					com.lorranix.android.xml.Error serverError = (r != null ? r.getError() : null);
					if (serverError != null) 
					{
						String errorMessage = serverError.getErrorMessage();
						doAlertDialog(errorMessage, true);
					} else if (r == null) 
					{
						doAlertDialog(getString(R.string.general_exception_error), true);
					} else if ((serverError == null) && (r != null)) 
					{
						// One more try at taking settings from a response that arrived without an
						// error.
						refineValues = r.getRefineSettings();
						if (refineValues != null) 
						{
							setupControlls();
						} else 
						{
							doAlertDialog(getString(R.string.general_exception_error), true);
						}
					} else 
					{
						doAlertDialog(getString(R.string.general_exception_error), true);
					}
				}
			}

			@Override
			protected void doSearch() 
			{
				// Bounds the retries: calls with attempt 0, 1 and 2 each fetch, and after the
				// third failure attempt is 3 and the call returns, so at most three requests are
				// made.
				if(attempt>2)return;
				try {
					// An empty or missing application type on the server falls back to "FOR_SALE"
					// for the query.
					dataType = server.getApplication();
					String queryParameters = null;
					if(dataType!=null && dataType.length()>0){
						queryParameters = "applicationType="+dataType;
					}else{
						dataType = "FOR_SALE";
						queryParameters = "applicationType="+dataType;
					}
					// Any exception, including a missing response, is swallowed and leaves
					// refineValues null, which counts as a failed attempt below.
					r = server.getAdvancedSettingsWithCountryList(queryParameters);
					refineValues = r.getRefineSettings();
				} catch (Exception e) {}
				// Retry with a fresh session while no settings were loaded
				if(refineValues ==null){
					// The stored session is cleared before each retry so the next request starts a
					// new one.
					DBhelper.getDefaultInstace().clearOldSession();
					attempt++;
					doSearch();
				}
			}
		};

		// Resetting to null ensures doneLoading reflects only this load, and hiding the screen
		// area keeps the stale controls out of sight meanwhile.
		refineValues = null;
		findViewById(R.id.screenArea).setVisibility(View.GONE);
		searchRunnable.go();
	}

	/**
	 * Delegates to ProjectUtil; finish true also closes this screen after the alert, as used for
	 * load failures.
	 */
	protected void doAlertDialog(String message, boolean finish) 
	{
		ProjectUtil.doAlertDialog(message, this, finish);
	}

	/**
	 * The type spinner is set up first because setupFilterControlls reads its selected option, and
	 * the screen area becomes visible only after every control is filled.
	 */
	protected void setupControlls() 
	{
		setupDataTypeControll();
		setupAddressEntry();
		setupSeekControlls();
		setupPropertyTypes();
		initPropertyStatusTypes();
		setupFilterControlls();
		setupMLSSearchControl();
		findViewById(R.id.screenArea).setVisibility(View.VISIBLE);
	}
	
	
	public void onCountryClick(View view)
	{
		setupCountrySelection();
	}


	/**
	 * Focusing the listing-number field clears both the address and listing fields, so the two
	 * inputs never hold text together. Pressing Enter or the keyboard's search action hides the
	 * keyboard and runs onMLSSearch.
	 */
	private void setupMLSSearchControl() 
	{
		View mlsGroup = findViewById(R.id.mlsNumberLayout);
		TextView mlsLable = (TextView) mlsGroup.findViewById(R.id.mlsTitle);
		final EditText mlsData = (EditText) mlsGroup.findViewById(R.id.mlsNumber);
		mlsData.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Losing focus does nothing; only gaining focus clears the fields.
				if (!hasFocus) return;
				clearAddressField();
				clearMLSField();
			}
		});
		mlsData.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId , KeyEvent event) 
			{
				// Hardware Enter and the IME search action are handled the same way, and returning
				// true consumes the event.
				if(event != null && event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER){
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					onMLSSearch(v);
					return true;
			    }
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					onMLSSearch(v);
					return true;
				}
				return false;
			}
		});


	}

	/**
	 * Prepares the location entry: listeners on the address field, the country flag and city
	 * spinner when international coverage exists, the preset text for map and current-location
	 * modes, and the values restored from the previous search.
	 */
	private void setupAddressEntry() 
	{
		findViewById(R.id.search).setVisibility(View.GONE);
		
		
		final EditText addressField = (EditText) findViewById(R.id.addressField);
		addressField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Gaining focus clears both the address and the listing number, so a stale listing
				// number cannot override the address in onSearch.
				if (!hasFocus) return;
				clearMLSField();
				clearAddressField();
			}
			
			
		});
		
		// Enter and the search action only hide the keyboard here; the search itself starts from
		// the search button.
		addressField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId , KeyEvent event) 
			{ 
				if(event != null && event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER){
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					return true;
			    }
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					return true;
				}
				return false;
			}
		});

		// Without cached international coverage this method stops here, so the map presets, the
		// restore logic and the text watcher below are not applied.
		if (HomeActivity.refineSettings == null)
			return;

		// Uses the first CountryList as a fallback, then prefers the one whose application type
		// matches dataType.
		List<CountryList> countryList = HomeActivity.refineSettings.getCountryList();
		CountryList clItem = null;
		if((countryList!=null) && (countryList.size()>0)){
			clItem = countryList.get(0);
		}
		if (countryList != null) for (CountryList cl : countryList) {
			if (dataType.equalsIgnoreCase(cl.getApplicationType())) {
				clItem = cl;
				break;
			}
		}
		List<Country> countries;
		if(clItem!=null){
			countries = clItem.getCountryList();
		}else{
			countries= null;
		}
		final Spinner spinner = (Spinner) findViewById(R.id.citySpinner);
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			// Styles the shown item and records the city unless the placeholder "Select City" is
			// selected.
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long idx) {
				TextView tv = (TextView) parent.getChildAt(0);
                if(tv != null) 
                    {
                		tv.setEllipsize(TextUtils.TruncateAt.END);
                		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
                		tv.setTextColor(Color.BLACK);                    }
                 spinner.setSelection(pos);
                 if(!"Select City".equals(spinner.getSelectedItem().toString())){
                	 serverInputs.put("city", spinner.getSelectedItem().toString());
                 }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// A non-null country list enables the spinner tap handler and, when the
		// "INTERNATIONAL_APP" config value parses as true, the country flag button.
		if (countries != null ) {
			spinner.setOnTouchListener( new SpinnerClicked());
			boolean internationalEnabled = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
			View countrySelector = (View) findViewById(R.id.countrySelect);
			if(internationalEnabled){
				countrySelector.setVisibility(View.VISIBLE);
				countrySelector.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setupCountrySelection();
					}
				});
			}else{
				countrySelector.setVisibility(View.GONE);
			}
			// Detects the device's country in doSearch and, in doneLoading, switches the form to
			// the city spinner for a non-US country. Its own countryCode field hides the
			// activity's field inside this runnable.
			SearchRunnable searchRunnable = new SearchRunnable(this, 2, "", false) {
				String countryCode = null;
				@Override
				protected void doneLoading() {
					if(HomeActivity.refineSettings == null){return;}
					List<CountryList> countryList = HomeActivity.refineSettings.getCountryList();
					CountryList clItem = null;
					if((countryList!=null) && (countryList.size()>0)){
						clItem = countryList.get(0);
					}
					if (countryList != null) for (CountryList cl : countryList) {
						// Unlike the outer lookup, this one prefers the "FOR_SALE" list regardless
						// of the current dataType.
						if ("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())) {
							clItem = cl;
							break;
						}
					}
					// The country is chosen by the detected code, then the list's default, then
					// the first entry; a "US" result leaves the address field in place.
					Country defCountry = (countryCode != null && clItem != null)?clItem.getCountryByCode(countryCode):null;
					if (defCountry == null) {
						defCountry = clItem.getDefaultCountry();
					}
					if (defCountry == null) {
						List<Country> countrylist = (clItem!=null?clItem.getCountryList():null);
						if (countrylist != null && countrylist.size() > 0) {
							defCountry = countrylist.get(0);
						}
					}
					if (defCountry != null) {
						if ("US".equalsIgnoreCase(defCountry.getCode())) {
							return;
						}
						this.countryCode = defCountry.getCode();
						serverInputs.put(clItem.getName(), this.countryCode);
						ImageView imageView = (ImageView) findViewById(R.id.countrySelect);
						// The flag asset name is the lower-cased code plus ".png", so "CA" loads
						// flags/ca.png; a missing asset hides the image but keeps its space.
						String path = countryCode + ".png";
						Bitmap bitmap = getBitmapFromAsset(path.toLowerCase());
						if (bitmap != null) {
							bitmap = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60f), ProjectUtil.getPixels(60f), true);
							imageView.setImageBitmap(bitmap);
							imageView.setVisibility(View.VISIBLE);
						} else
							imageView.setVisibility(View.INVISIBLE);
						Log.i("AdvanceFilterSearch", "SearchType:"+AdvanceFilterSearch.this.searchType+" countryCode:"+countryCode);
						// Only when no searchType was passed does the address field give way to a
						// spinner holding one placeholder item. The spinner is tagged with the
						// country's city list so SpinnerClicked opens the city dialog on touch.
						if (AdvanceFilterSearch.this.searchType == SEARCH_TYPE_NONE) {
							AdvanceFilterSearch.this.countryCode = countryCode;
							addressField.setVisibility(View.GONE);
							spinner.setVisibility(View.VISIBLE);
							String otherEle = getString(R.string.tap_select_province_city);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdvanceFilterSearch.this, R.layout.simple_text_item, new String[] { otherEle });
							spinner.setAdapter(adapter);
							spinner.setSelection(0);
							spinner.setEnabled(true);
							spinner.setOnTouchListener( new SpinnerClicked());
							spinner.setTag(defCountry.getCityList());
						}
					}
				}
				

				@Override
				protected void doSearch() 
				{
					// Uses the best last-known location to resolve the device country, and fetches
					// international coverage only when it is not cached yet.
					curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
					this.countryCode = ProjectUtil.getDeviceCountryCode(AdvanceFilterSearch.this, curentLocation);
					if (HomeActivity.refineSettings == null) 
					{
						Response r = server.getInternationalCoverage(ProjectUtil.getSignatureAppId(AdvanceFilterSearch.this));
						HomeActivity.refineSettings = r.getRefineSettings();
					}
				}
			};
			
			if (searchType == SEARCH_TYPE_NONE) {
				searchRunnable.go();
			}
		} else {
			findViewById(R.id.countrySelect).setVisibility(View.GONE);
		}
		
		// Preset modes from the intent: 10 or 0 shows the current-location text, 14 map draw, 13
		// map point, 8 map search; each shows the address field and hides the spinner.
		if ((searchType == 10 || searchType == 0)) {
			addressField.setText(CURRENT_LOC_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else if (searchType == 14) {
			addressField.setText(MAP_DRAW_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else if (searchType == 13) {
			addressField.setText(MAP_POINT_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else if (searchType == 8) {
			addressField.setText(MAP_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else {
			// Restores the previous search from the server parameters, falling back to
			// HomeActivity.serverInputs only when address, country and city are all missing.
			String splouteParam = server.getAdvancedSearchParams("address");
			if (splouteParam != null)
				splouteParam = URLDecoder.decode(splouteParam);
			String countryCode = server.getAdvancedSearchParams("country");
			String cityStr = server.getAdvancedSearchParams("city");
			if (cityStr != null) cityStr = URLDecoder.decode(cityStr);
			
			if ((splouteParam == null) && (countryCode == null) && (cityStr == null)) {
				countryCode = HomeActivity.serverInputs.get("country");
				cityStr = HomeActivity.serverInputs.get("city");
			}
			
			// Domestic restore: a saved single-line address is shown as is; otherwise one is
			// rebuilt from the separate parts.
			if (countryCode == null || "US".equals(countryCode)) {
				if (splouteParam != null && splouteParam.length() > 0) {
					addressField.setText(splouteParam);
					addressField.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);
				} else {
					addressField.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);
					String number = server.getAdvancedSearchParams("number");
					String streetStr = server.getAdvancedSearchParams("street");
					cityStr = server.getAdvancedSearchParams("city");
					String stateStr = server.getAdvancedSearchParams("state");
					String postalCode = server.getAdvancedSearchParams("zip");
					StringBuilder addressStr = new StringBuilder();
					if (number != null) {
						addressStr.append(number);
						addressStr.append(" ");
					}
					if (streetStr != null) {
						addressStr.append(streetStr);
						addressStr.append(" ");
					}
					if (cityStr != null) {
						addressStr.append(cityStr);
						addressStr.append(" ");
					}
					if (stateStr != null) {
						addressStr.append(stateStr);
						addressStr.append(" ");
					}
					if (postalCode != null) {
						addressStr.append(postalCode);
						addressStr.append(" ");
					}
					// Every part gets a trailing space, so the last one is dropped: "12 Main St
					// Springfield IL 62701 " becomes "12 Main St Springfield IL 62701".
					if(addressStr.length() > 0){
						addressField.setText(addressStr.substring(0, addressStr.length()-1));
					}
				}
			} else {
				// International restore: records the country under the list name, shows its flag,
				// resolves the Country the same three ways as above, and fills the spinner with
				// either the province's cities or the country's cities.
				serverInputs.put(clItem.getName(), countryCode);
				this.countryCode = countryCode;
				ImageView imageView = (ImageView) findViewById(R.id.countrySelect);
				String path = countryCode + ".png";
				Bitmap bitmap = getBitmapFromAsset(path.toLowerCase());
				if (bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60f), ProjectUtil.getPixels(60f), true);
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else
					imageView.setVisibility(View.INVISIBLE);
				Country defCountry = clItem.getCountryByCode(countryCode);
				if (defCountry == null) {
					defCountry = clItem.getDefaultCountry();
				}
				if (defCountry == null) {
					List<Country> clist = (clItem!=null?clItem.getCountryList():null);
					if (clist != null && clist.size() > 0) {
						defCountry = clist.get(0);
					}
				}
				
				ProvinceStateList pvList = (defCountry!=null?defCountry.getProvinceStateList():null);
				
				List<String> cityList = (defCountry!=null?defCountry.getCityList():null) ;
				if (pvList != null) {
					// The province comes from the server parameters first, then from
					// HomeActivity's inputs, and is stored even when null.
					String stateStr = server.getAdvancedSearchParams(pvList.getName());
					if (stateStr == null) {
						stateStr = HomeActivity.serverInputs.get(pvList.getName());
					}
					serverInputs.put(pvList.getName(), stateStr);

					ProvienceState provienceState = pvList.getProvienceByCode(stateStr);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					if (provienceState != null) {
						serverInputs.put("city", cityStr);
						SearchableAdapter adapter = new SearchableAdapter(this, provienceState.getCityList());
						spinner.setTag(provienceState.getCityList());
						spinner.setVisibility(View.VISIBLE);
						spinner.setAdapter(adapter);
						// The restored city is selected by its position in the adapter.
						spinner.setSelection(adapter.getPosition(cityStr));
					}
				} else if (cityList != null) {
					serverInputs.put("city", cityStr);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					SearchableAdapter adapter = new SearchableAdapter(this,cityList);
					spinner.setTag(cityList);
					spinner.setVisibility(View.VISIBLE);
				
					spinner.setAdapter(adapter);
					spinner.setSelection(adapter.getPosition(cityStr));
				}
			}
		}
		// Shows the clear button while the field has text and the GPS button while it is empty.
		addressField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
					findViewById(R.id.GPSLocator).setVisibility(View.GONE);
				} else {
					findViewById(R.id.ClearAddr).setVisibility(View.GONE);
					findViewById(R.id.GPSLocator).setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});
		Log.i(TAG, ""+countryCode);
	}
	
	
	public void clearAddress(View view)
	{
		clearAddressField();
	}
	
	
	/**
	 * Opens the country picker for the CountryList matching dataType. When coverage is not cached,
	 * it is fetched first and this method calls itself again once it arrives; a failed fetch
	 * leaves the cache null and nothing opens.
	 */
	protected void setupCountrySelection() {
		resources = this.getResources();
		if (HomeActivity.refineSettings != null) {
			List<CountryList> countryList = HomeActivity.refineSettings.getCountryList();
			CountryList clItem = null;
			if((countryList!=null) && (countryList.size()>0)){
				clItem = countryList.get(0);
			}
			if (countryList != null) for (CountryList cl : countryList) {
				if (dataType.equalsIgnoreCase(cl.getApplicationType())) {
					clItem = cl;
					break;
				}
			}
			List<Country> countryList1 = clItem!=null?clItem.getCountryList():null;
			if ( countryList1== null)
				return;

			String title = getString(R.string.select_str) + clItem.getLabel();
			displayCountrySelection(title, clItem);
		} else {
			new SearchRunnable(this, 1) {
				@Override
				protected void doSearch() 
				{
					Response r = server.getInternationalCoverage(ProjectUtil.getSignatureAppId(AdvanceFilterSearch.this));
					HomeActivity.refineSettings = r.getRefineSettings();
				}

				@Override
				protected void doneLoading() {
					if (HomeActivity.refineSettings != null) {
						setupCountrySelection();
					}
				}
			}.go();
		}

	}

	/**
	 * Loads a flag image from the assets "flags/" folder. A missing file prints the IOException
	 * and returns null, which callers treat as "hide the image"; the stream is closed in every
	 * case.
	 */
	private Bitmap getBitmapFromAsset(String path) {
		AssetManager assetManager = getAssets();
		InputStream in = null;
		try {
			in = assetManager.open("flags/" + path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Shows a non-cancelable list of countries with their flags. Picking one stores its code in
	 * countryCode and in serverInputs under the list name, then either returns to free-text
	 * address entry for "US" or opens the province or city picker.
	 */
	public void displayCountrySelection(String title, final CountryList s) {
		final List<Country> data = s.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setText(data.get(position).getName());
				String path = data.get(position).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(path.toLowerCase());
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(getResources(), bitmap);
					drawable.setBounds(0, 0, ProjectUtil.getPixels(60f), ProjectUtil.getPixels(60f));
					text.setCompoundDrawables(drawable, null, null, null);
				} else {
					text.setCompoundDrawables(null, null, null, null);
				}
				// 5 dp converted to pixels with rounding; at density 2.0, 5 * 2.0 + 0.5 = 10.5
				// truncates to 10 px.
				text.setCompoundDrawablePadding((int) (5 * resources.getDisplayMetrics().density + 0.5f));
				return view;
			}
		};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				countryCode = data.get(which).getCode();
				serverInputs.put(s.getName(), countryCode);
				ImageView imageView = (ImageView) findViewById(R.id.countrySelect);
				String path = data.get(which).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(path.toLowerCase());
				if (bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60f), ProjectUtil.getPixels(60f), true );
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else
					imageView.setVisibility(View.INVISIBLE);
				dialog.dismiss();
				if (AdvanceFilterSearch.this.countryCode == null || "US".equals(AdvanceFilterSearch.this.countryCode)) {
					TextView address = (TextView) findViewById(R.id.addressField);
					address.setText("");
					address.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
				} else {
					ProvinceStateList pvList = data.get(which).getProvinceStateList();
					List<String> cityList = data.get(which).getCityList();
					// A non-empty province list opens the province dialog and tags the spinner
					// with the ProvinceStateList, so later taps reopen that dialog through
					// SpinnerClicked.
					if (pvList != null && pvList.getProvienceList().size() > 0) {
						provinceParam = pvList.getName();
						showProvinceList(pvList);
						TextView address = (TextView) findViewById(R.id.addressField);
						address.setVisibility(View.GONE);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						spinner.setTag(data.get(which).getProvinceStateList());
					} else if(cityList != null && cityList.size() > 0){
						// Countries without provinces go straight to the city dialog, and the
						// spinner is tagged with the city list for later taps.
						callCityList(cityList);
						
							View spinner = findViewById(R.id.citySpinner);
							spinner.setVisibility(View.VISIBLE);
							TextView address = (TextView) findViewById(R.id.addressField);
							address.setVisibility(View.GONE);
							spinner.setTag(cityList);
						
					}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Lists the provinces in a non-cancelable dialog. Choosing one stores its code under the
	 * list's name in serverInputs and opens that province's cities; cancelling leaves the spinner
	 * holding only the "select province" text. A null list just empties the spinner.
	 */
	protected void showProvinceList(final ProvinceStateList pvList) {
		if(pvList == null){
			((Spinner)findViewById(R.id.citySpinner)).setAdapter(null);
			return ;
		}
	 AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
	 builder.setTitle(getString(R.string.select_str)+pvList.getLabel());
	 final Spinner citySpinner  = ((Spinner)findViewById(R.id.citySpinner));
	 builder.setInverseBackgroundForced(true);
	 builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
        	 citySpinner.setEnabled(true);
        	 List<String> otherEle = new ArrayList<String>();
         	otherEle.add(getString(R.string.select_prov));
         	final SearchableAdapter adapter = new SearchableAdapter(AdvanceFilterSearch.this, otherEle);
             citySpinner.setAdapter(adapter);
         }
     });
	 final List<ProvienceState> data = pvList.getProvienceList();
	 builder.setAdapter(
	            new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
	                public View getView(int position, View convertView, ViewGroup parent) {
	                    View view = super.getView(position, convertView, parent);
	                    TextView text = (TextView) view.findViewById(android.R.id.text1);
	                    text.setText(data.get(position).getName());
	                    return view;
	                }
	            },
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	String parmCode = data.get(which).getCode();
	            	serverInputs.put(pvList.getName(), parmCode);
	            	dialog.dismiss();
	            	callCityList(data.get(which).getCityList());
	            }
	        });
	 AlertDialog alert = builder.create();
	 alert.show();

	}
	
	

	/**
	 * Shows a searchable city list. The same adapter backs the dialog list and the spinner, so a
	 * position tapped in the filtered list is the same position in the spinner. The chosen city
	 * goes into serverInputs unless it is the "Select City" placeholder; null data does nothing.
	 */
	protected void callCityList(List<String> data) {
		if(data == null){
			return ;
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		View list = View.inflate(this, R.layout.city_list_dialague, null);
		final ListView lv = (ListView) list.findViewById(R.id.list);
		if (SearchProvider.getHomeBrand() != null) {
			list.findViewById(R.id.titleLayout).setBackgroundColor(SearchProvider.getHomeBrand().getHeaderColor());
	        ((TextView)list.findViewById(R.id.title)).setTextColor(SearchProvider.getHomeBrand().getHeaderTextColor());
		}
		// The adapter gets a new ArrayList copy, while the spinner tag keeps the list as passed
		// in.
		final List<String> cityList = new ArrayList<String>(data);
		final SearchableAdapter adapter = new SearchableAdapter(this, cityList);
		EditText searchCity = ((EditText)list.findViewById(R.id.searchBox));
		searchCity.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters with the upper-cased text typed in the search box.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		searchCity.setSingleLine();
		searchCity.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		final Spinner citySpinner = ((Spinner) findViewById(R.id.citySpinner));
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				citySpinner.setEnabled(true);
			}
		});
		citySpinner.setAdapter(adapter);
		citySpinner.setTag(data);
		lv.setAdapter(adapter);
		builder.setView(list);
		final AlertDialog alert = builder.create();
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				alert.dismiss();
				citySpinner.setSelection(position);
				if(!"Select City".equals(citySpinner.getSelectedItem().toString())){
					serverInputs.put("city", citySpinner.getSelectedItem().toString());
				}

			}
		});
		alert.show();
		// Clearing these flags after show lets the dialog's search box take focus and bring up the
		// soft keyboard, which the next line requests.
		alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Colors the header with the home brand, when one exists, and picks the light or dark back
	 * arrow by whether the header color is dark.
	 */
	protected void addHeaderBar() 
	{
		ViewGroup headerBar = (ViewGroup) this.findViewById(R.id.HeaderBar);
		if (headerBar != null) 
		{
			BrandingInformation homeBrand = SearchProvider.getHomeBrand();
			if (homeBrand != null) 
			{
				View  view = (View) this.findViewById(R.id.headerBackAction);
				if(view!=null)
				{
					if(view instanceof ImageView)
					{
						if(ProjectUtil.isDarkColor(homeBrand.getHeaderColor())){
							((ImageView)view).setImageResource(R.drawable.header_back);
						}else{
							((ImageView)view).setImageResource(R.drawable.header_back_dark);
						}
					}
				}
				
				headerBar.setBackgroundColor(homeBrand.getHeaderColor());
				((TextView) headerBar.findViewById(R.id.title)).setTextColor(homeBrand.getHeaderTextColor());
				((TextView) headerBar.findViewById(R.id.buttonSearch)).setTextColor(homeBrand.getHeaderTextColor());
			}
			headerBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills up to eight property type boxes from the "PROPERTY_TYPE" option, tagging each with a
	 * Properties that maps its display text to its key for onSearch. Boxes without an option are
	 * hidden and untagged, and the section starts collapsed.
	 */
	private void setupPropertyTypes() {
		RefineOptions dataAttr  = refineValues.getRefineOption("PROPERTY_TYPE");
		View propertyTypeLayout =findViewById(R.id.propertyTypesLayout_ref);
		propertyTypeLayout.setVisibility((dataAttr==null?View.GONE:View.VISIBLE));
		String searchType = server.getAdvancedSearchParams("propertyType");
		TextView label = (TextView) propertyTypeLayout.findViewById(R.id.propertyTypeLabel);
		TextView statusView = (TextView) propertyTypeLayout.findViewById(R.id.propertyType);
		if(dataAttr !=null){
			for(int i =0; i< propTypes.length;i++){	
				if( i < dataAttr.getRefineOptionList().size()){
					RefineOption opt = (RefineOption) dataAttr.getRefineOptionList().get(i);
					String label2Disp = opt.getDisplayValue();
					String key = opt.getValue();
					// Restores checks from the previous search's comma-joined "propertyType" value by
					// exact match of one comma-separated entry. onCheck then refreshes the summary text.
					if(searchType!=null && ("," + searchType + ",").contains("," + key + ",")){
						propTypes[i].setChecked(true);
						 onCheck(propTypes[i]);
					 }
					propTypes[i].setText(label2Disp);
					Properties vals = new Properties();
					vals.put(label2Disp, key);
					propTypes[i].setTag(vals);
					propTypes[i].setVisibility(View.VISIBLE);
			}else{
				propTypes[i].setVisibility(View.GONE);
				propTypes[i].setTag(null);
			}
	    } 
		
				
	    }
		hidePropertyTypes();
		
	}

	/**
	 * Decides which of the three filter toggles show, from boolean string resources, and re-checks
	 * them from the previous search's parameters. The "RECENTLY_SOLD" type hides all three, so
	 * onSearch ignores them.
	 */
	private void setupFilterControlls() 
	{
		boolean newListing = Boolean.parseBoolean(getString(R.string.new_listing));
		boolean openHouse = Boolean.parseBoolean(getString(R.string.open_house));
		boolean priceReductions = Boolean.parseBoolean(getString(R.string.price_reductions));

		Spinner spinner = (Spinner) findViewById(R.id.searchTypeSpinner);
		RefineOption selectedRefine = ((XMLCustomAdapter) spinner.getAdapter()).getSelected();
		String selectedType = (selectedRefine != null ? selectedRefine.getValue() : null);

		if ("RECENTLY_SOLD".equalsIgnoreCase(selectedType))
		{
			newListing = false;
			openHouse = false;
			priceReductions = false;
		}
	

		CheckBox openHouseToggle = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox)findViewById(R.id.priceReductionToggle);
		CheckBox newinMarketToggle = (CheckBox)findViewById(R.id.newinMarketToggle);
		
		String openHouse_val = server.getAdvancedSearchParams("openHouses");
		String priceReductions_val = server.getAdvancedSearchParams("priceChanges");
		String newListing_val = server.getAdvancedSearchParams("newListings");
		if("A".equalsIgnoreCase(openHouse_val)){
			openHouseToggle.setChecked(true);
		}
		if("D".equalsIgnoreCase(priceReductions_val)){
			priceReductionToggle.setChecked(true);
		}
		if("true".equalsIgnoreCase(newListing_val)){
			newinMarketToggle.setChecked(true);
		}
		
		openHouseToggle.setVisibility(openHouse ? View.VISIBLE : View.GONE);
		priceReductionToggle.setVisibility(priceReductions ? View.VISIBLE : View.GONE);
		newinMarketToggle.setVisibility(newListing ? View.VISIBLE : View.GONE);
	}
	

	
	/**
	 * Binds each of the seven slider layouts to its refine option; a missing option hides that
	 * slider.
	 */
	private void setupSeekControlls() {
		ViewGroup minPriceCntrl = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxpriceCntrl = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedsCntrl = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathsCntrl = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup sqrFeetsCntrl = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSizeCntrl = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup searchWithincntrl = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions minPriceData = this.refineValues.getRefineOption("MIN_PRICE");
		RefineOptions maxPriceData = this.refineValues.getRefineOption("MAX_PRICE");
		RefineOptions bedsData = this.refineValues.getRefineOption("BEDS");
		RefineOptions bathsData = this.refineValues.getRefineOption("BATHS");
		RefineOptions sqrtData = this.refineValues.getRefineOption("HOME_SIZE");
		RefineOptions lotSizeData = this.refineValues.getRefineOption("LOT_SIZE");
		RefineOptions searchRadiusData = this.refineValues.getRefineOption("SEARCH_DISTANCE");
		setupSeekControll(minPriceCntrl, minPriceData);
		setupSeekControll(maxpriceCntrl, maxPriceData);
		setupSeekControll(bedsCntrl, bedsData);
		setupSeekControll(bathsCntrl, bathsData);
		setupSeekControll(sqrFeetsCntrl, sqrtData);
		setupSeekControll(lotSizeCntrl, lotSizeData);
		setupSeekControll(searchWithincntrl, searchRadiusData);
		
	}

	/**
	 * Fills the search type spinner from the "DATA_TYPE" option and selects the server's chosen
	 * index. Picking a different type stores it and reloads all refine settings, which rebuilds
	 * every control.
	 */
	private void setupDataTypeControll() 
	{
		if(refineValues == null) return;
		TextView label = (TextView) findViewById(R.id.searchTypeLabel);
		RefineOptions dataAttr  = refineValues.getRefineOption("DATA_TYPE");
		final Spinner typesSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
		Log.i(TAG, "Selected Index:"+dataAttr.getSelectedIndex());
		XMLCustomAdapter aadapter = new XMLCustomAdapter(this, dataAttr);
		typesSpinner.setPrompt(getString(R.string.select_search_type));
		typesSpinner.setAdapter(aadapter);
		typesSpinner.setSelection(dataAttr.getSelectedIndex());
		typesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long idx) {
				/** SELECTED DATA TYPES  **/
				final RefineOption selectedType  = (RefineOption) ((XMLCustomAdapter) parent.getAdapter()).getItem(pos);
				// Comparing with the server's current application keeps a selection of the
				// already-active type, such as the initial selection callback, from reloading
				// again.
				if(!selectedType.getValue().equalsIgnoreCase(server.getApplication())){
					/** PRESERVED THE TYPE ***/
					dataType = selectedType.getValue();
					server.setApplication(selectedType.getValue()); 
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Search Type Value");
					/** LOAD NEW REFINE SETTINGS **/
					loadSearchParams();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
	}
	
	
	public void onMLSSearch(View view) {
		String value = ProjectUtil.textFromEntry((EditText) findViewById(R.id.mlsNumber));
		onMLSSearch(value);
	}
	
	/**
	 * Searches by listing number alone with mode 6, using the overload without a page size; an
	 * empty or null value shows an alert instead.
	 */
	public void onMLSSearch(String value) {
		if (value != null && value.length()>0) {
			server.clearAdvancedSearchParams();
			server.setListingNumber(value);
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "Listing Number Search");
			ProjectUtil.callSearchResults(this, 6, defaultView);
		} else {
			ProjectUtil.doAlertDialog(getString(R.string.invalid_mls_number), this, false);
		}
	}


	/**
	 * Binds one slider to its options: max is (n - 1) * 1000, so 5 options give max 4000. A
	 * previous value restores the matching index in bold, an unknown key gives index -1 and falls
	 * back to 0, and no option list hides the control with a null tag.
	 */
	protected void setupSeekControll(ViewGroup control, final RefineOptions data) {

		if (control == null)
			return;
		if (data == null) {
			control.setVisibility(View.GONE);
			control.setTag(null);
			return;
		}

		control.setTag(data);
		control.setVisibility(View.VISIBLE);

		final TextView label = (TextView) control.findViewById(R.id.label); 
		final TextView status = (TextView) control.findViewById(R.id.status);

		final SeekBar seekBar = (SeekBar) control.findViewById(R.id.seek);
		seekBar.setMax((data.getRefineOptionList().size() - 1) * SEEK_SMOOTH_FACTOR);
		String key = data.getName();
		String value = server.getAdvancedSearchParams(key);
		if (value != null) 
		{
			int index = data.getIndexForKey(value);
			seekBar.setProgress((index >= 0 ? index * SEEK_SMOOTH_FACTOR : 0));
			status.setTypeface(Typeface.DEFAULT_BOLD);
		} else 
		{
			seekBar.setProgress(0);
			status.setTypeface(Typeface.DEFAULT);
		}
		label.setText(data.getLabel());
		int progress = seekBar.getProgress()/SEEK_SMOOTH_FACTOR;
		RefineOption option = (RefineOption) data.getRefineOptionList().get(progress);
		if(option==null){
			option = (RefineOption) data.getRefineOptionList().get(0);
		}
		String value2Disp = option.getDisplayValue();
		status.setText(value2Disp+" ");
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean fromUser) {
				// Integer division drops the remainder, so progress 2999 still shows option 2
				// until the thumb reaches 3000.
				int progress = Math.round(arg1/SEEK_SMOOTH_FACTOR);
				RefineOption option = (RefineOption) data.getRefineOptionList().get(progress);
				String value2Disp = option.getDisplayValue();
				status.setText(value2Disp+" ");
				// Bold marks any choice past the first option.
				if(progress>0){
					status.setTypeface(Typeface.DEFAULT_BOLD);
				}else{
					status.setTypeface(Typeface.DEFAULT);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snap to the nearest option step
				int closest = Math.round((int)(seekBar.getProgress() + SEEK_SMOOTH_FACTOR/2f)/SEEK_SMOOTH_FACTOR) * SEEK_SMOOTH_FACTOR;
				seekBar.setProgress(closest);
			}
		});
	}





	/**
	 * Shows the voice button only when voice dictation is available, and wires the GPS button and
	 * the property type heading.
	 */
	private void initButtons() {
		View voiceReco = findViewById(R.id.voiceReco);
		if (!ProjectUtil.isVoiceDectationAvailable(this)) {
			voiceReco.setVisibility(View.GONE);
		} else {
			voiceReco.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.GPSLocator).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				listenGPS(v);
			}
		});
		
		findViewById(R.id.layoutHeadding).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePropertyTypes();
			}
		});
	}

	/**
	 * Collapses the property type list and points the arrow right; showPropertyTypes is the
	 * reverse.
	 */
	private void hidePropertyTypes() {
		findViewById(R.id.propertyTypesLayout).setVisibility(View.GONE);
		ImageView indication = (ImageView)findViewById(R.id.indicationImage);
		indication.setImageResource(R.drawable.point_right);
	}
	
	private void showPropertyTypes() {
		findViewById(R.id.propertyTypesLayout).setVisibility(View.VISIBLE);
		ImageView indication = (ImageView)findViewById(R.id.indicationImage);
		indication.setImageResource(R.drawable.point_down);
	}
	

	private void togglePropertyTypes() 
	{
		View propertyTypesLayout = findViewById(R.id.propertyTypesLayout);
		if (propertyTypesLayout.getVisibility() == View.VISIBLE)
		{
			hidePropertyTypes();
		} 
		else 
		{
			showPropertyTypes();
		}
	}
	
	
	@Override
	public void onGPSUpdate(Location location) 
	{
		// Only records the latest fix; searches read curentLocation or ask GPSManager directly.
		curentLocation = location;
	}
	
	
	/**
	 * Flips the status list between shown and hidden, then sets the arrow from the new visibility.
	 */
	public void togglePropertyStatus(View view) {
		View findViewById = findViewById(R.id.propertyStatusLayout);
		findViewById.setVisibility(findViewById.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);
		ImageView indication = (ImageView) findViewById(R.id.statusLayoutIndicationImage);
		indication.setImageResource((findViewById.getVisibility() == View.VISIBLE ? R.drawable.point_down
				: R.drawable.point_right));
					
	}
	
	/**
	 * checkBox1 is the "all" status box: clicking it copies its state to every visible status box,
	 * while clicking any other box unchecks status[0]. The summary text is then rebuilt.
	 */
	public void onStatusCheckBoxClicked(View view) {
		CheckBox ch = (CheckBox) view;
		if (view.getId() == R.id.checkBox1) {
			/** SELECT ALL STATUS ***/
			for(CheckBox statusVal: status){
				if(statusVal.getVisibility()==View.VISIBLE)
					statusVal.setChecked(ch.isChecked());
			}
		}else{
			/** DESELECT THE "ALL" OPTION **/
			status[0].setChecked(false);
		}
		
		String selectedOptions = getUpdatedText(status);
		TextView statusTextcontrol = (TextView) findViewById(R.id.statusType);
		statusTextcontrol.setText(selectedOptions);
	}
	

	/**
	 * Same rule for property types: the "all" box sets every visible box, and any other click
	 * clears propTypes[0].
	 */
	public void onCheck(View view) {
		CheckBox ch = (CheckBox) view; 
		if (view.getId() == R.id.checkBoxAll) {
			/** SELECT ALL OPTIONS ***/
			for(CheckBox typeVal: propTypes){
				if(typeVal.getVisibility()==View.VISIBLE)
					typeVal.setChecked(ch.isChecked());
			}
		}else{
			/** DESELECT THE "ALL" OPTION **/
			propTypes[0].setChecked(false);
		}
		
		String propSelected = getUpdatedText(propTypes);
		TextView statusTextControll = (TextView)findViewById(R.id.propertyType);
		statusTextControll.setText(propSelected);
	}

	/**
	 * Joins the texts of checked visible boxes with ", ", returning just "All" once a checked box
	 * reads "All". Example: "Active" and "Pending" give "Active, Pending"; nothing checked gives
	 * "".
	 */
	private String getUpdatedText(CheckBox[] checkBoxs) {
		StringBuffer newLabel = new StringBuffer();
		for (CheckBox ch: checkBoxs) {
			if(ch.isChecked() && ch.getVisibility()==View.VISIBLE){
				if ("All".equalsIgnoreCase(""+ch.getText()))
					return "All";
				newLabel.append(ch.getText().toString());
				newLabel.append(", ");
			}
		}

		return (newLabel.length() > 0 ? newLabel.substring(0,
				newLabel.length() - 2) : "");
	}

	/**
	 * Switches the form to a current-location search when a last-known location exists:
	 * countryCode becomes null and the address field shows CURRENT_LOC_STR. Without permission
	 * this happens later in onSuccess, and a refusal changes nothing.
	 */
	public void listenGPS(View view)
	{
		Log.i(TAG, "ListenGPS");
		final EditText addressField = (EditText) findViewById(R.id.addressField);
		if (!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
			List<PermissionAndExplanation> permissions = new ArrayList<PermissionAndExplanation>();
			permissions.add(new PermissionAndExplanation(
					getString(R.string.location_per_title),
					Manifest.permission.ACCESS_COARSE_LOCATION,
					getString(R.string.developer_request_gps_access),
					getString(R.string.developer_assist_gps_setting)));
			mRequestPermissionHandler.requestPermission(this, permissions, 102, new RequestPermissionListener() {
				@Override
				public void onSuccess()
				{
					curentLocation = gpsManager.getBestLastKnownLocation(AdvanceFilterSearch.this);
					if (curentLocation != null) {
						countryCode = null;
						addressField.setText(CURRENT_LOC_STR);
						addressField.setVisibility(View.VISIBLE);
						findViewById(R.id.citySpinner).setVisibility(View.GONE);
					}		
				}
				
				@Override
				public void onFailed()
				{
				}
			});
		} else 
		{
			curentLocation = gpsManager.getBestLastKnownLocation(this);
			if (curentLocation != null) {
				countryCode = null;
				addressField.setText(CURRENT_LOC_STR);
				addressField.setVisibility(View.VISIBLE);
				findViewById(R.id.citySpinner).setVisibility(View.GONE);
			}
		}
		
		
		
		// One more lookup when the branches above found no location.
		if(curentLocation==null){
			curentLocation = gpsManager.getBestLastKnownLocation(this);
		}
		Log.i(TAG, ""+countryCode);
	}
	
	/**
	 * Starts the voice recognition activity by class name; onActivityResult puts its result into
	 * the address field.
	 */
	public void listenVoice(View view) {
		Intent voiceRecoIntent = new Intent();
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Voice input");
		voiceRecoIntent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(voiceRecoIntent, VOICE_RECO_REQUEST_CODE);
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only a successful voice result is used; its "RETPARAM" extra is written as text, or an
		// empty string when missing.
		if ((requestCode == VOICE_RECO_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) 
		{
			EditText addressField = (EditText) findViewById(R.id.addressField);
			Serializable object = data.getSerializableExtra("RETPARAM");
			addressField.setText(object != null ? object.toString() : "");
		}
	}




	/**
	 * Decides what a touch on the city spinner opens from its tag: a ProvinceStateList opens the
	 * province dialog, any other List the city dialog, and no tag the country picker. Returning
	 * true consumes ACTION_DOWN so the spinner's own dropdown does not open; other tags fall
	 * through.
	 */
	public class SpinnerClicked implements OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(event.getAction() ==MotionEvent.ACTION_DOWN){
				Object tagObj = view.getTag();
				if(tagObj instanceof ProvinceStateList){
					showProvinceList((ProvinceStateList)tagObj);
					return true;
				}else if(tagObj instanceof List){
					callCityList((List)tagObj);
					return true;
				}else if(tagObj==null){
					setupCountrySelection();	
					return true;
				}else{
					Log.i(TAG, "Un expected Data "+tagObj);
				}
			}

			return false;
		}
	}
	
	/**
	 * Suggestion adapter that colors each row's separator line with the home brand's highlight
	 * color, or "#000000" when no brand is loaded.
	 */
	class MyArrayAdapter<T> extends ArrayAdapter<T>
	{
		public MyArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		public MyArrayAdapter(AppActivity context, int textViewResourceId, int resId,List<T> objects) {
			super(context, textViewResourceId, resId,objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			BrandingInfo brand = (SearchProvider.getHomeBrand()!=null?SearchProvider.getHomeBrand().getBrinfoXmlObject():null);
			int color = Color.parseColor(brand!=null?brand.getHighlightedColor():"#000000");
			View viewById = (view!=null?view.findViewById(R.id.lineSeperator):null);
			if(viewById!=null){
				viewById.setBackgroundColor(color);
			}
			return view;
		}
		
	}
	
}
