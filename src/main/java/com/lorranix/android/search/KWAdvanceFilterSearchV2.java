/*
 * Builds an advanced-search form at runtime from a JSON refine-settings description fetched over
 * HTTP, then hands the chosen parameters to the shared search provider and opens a results screen.
 * onCreate restores saved selections for each data type from preferences and calls
 * fetchSearchParams. The OkHttp callback parses the body and returns to the UI thread in
 * processAdvanceSearchResponse, which picks serverInputs as seed values and builds one widget per
 * refine option. Each widget seeds itself from serverInputs or from the option's @selected flags,
 * and writes the current choice into screenInputs as the user changes it. onSearch copies
 * screenInputs into serverInputs, URL-encodes them into the provider, persists them and picks a
 * search type from the address text, the country and the location. A non-US country replaces the
 * address field with a province and city spinner driven by dialogs.
 */
package com.lorranix.android.search;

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
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineSettings;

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
import java.util.Map.Entry;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the GPSManager callback in onResume and clears it in onPause, so onGPSUpdate
 * refreshes curentLocation only while the screen is in the foreground.
 */
public class KWAdvanceFilterSearchV2 extends AppActivity implements GPSCallback
{
	/**
	 * Request code given to startActivityForResult by listenVoice; onActivityResult reads the
	 * spoken text only for this code with RESULT_OK.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	protected static final String TAG = "KWAdvanceFilterSearchV2";
	/**
	 * These labels are written into the address field by updateDefaultAddress and compared again,
	 * case-insensitively, in onSearch and isUserEntry to choose the search type, so the displayed
	 * text and the matching text must stay identical.
	 */
	private static final String MAP_STR = "Map Search";
	private static final String SAVED_SEARCH_STR = "Saved Search";
	private static final String MAP_DRAW_STR = "Map Draw";
	private static final String MAP_POINT_STR = "Map Point";

	/**
	 * Not final: onCreate replaces it with the localized string, and because it is static the
	 * replaced value is shared by every instance of this activity.
	 */
	private static String CURRENT_LOC_STR = "Current Location";

	/**
	 * Starts from GPSManager's static value and is later replaced by getBestLastKnownLocation
	 * results or by onGPSUpdate.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();
	private GPSManager gpsManager = null;
	protected  SearchProvider server = null;
	AutoCompleteTextView addressField;
	List<String> storedUserInputs;
	/**
	 * Launch value from the "searchType" extra; 0 and 10, 7, 8, 13 and 14 each prefill the address
	 * field with a placeholder label, and only 7 allows the saved-search branch of onSearch.
	 */
	private int searchType = -1;
	private static final int SEARCH_TYPE_NONE = -1;
	/**
	 * Sliders run in steps of this factor per option so the thumb moves smoothly; an option index
	 * is value / factor, so 4 options give a maximum of 3000 and a value of 2400 maps to index 2.
	 */
	private static final int SEEK_SMOOTH_FACTOR = 1000;
	RequestPermissionHandler mRequestPermissionHandler;

	/**
	 * Per data type, the parameters last submitted from this screen; loaded from the
	 * "adv_search_defaults" preference as JSON in onCreate and written back in onSearch.
	 */
	protected Map<String, Map<String, String>> screenValues = new HashMap<String, Map<String, String>>();
	protected Map<String,String> serverInputs = null;
	protected Map<String,String> screenInputs = null;
	/**
	 * Null or "US" means an address search; any other code sends onSearch down the international
	 * path, which requires province and city values.
	 */
	protected String countryCode;
	/**
	 * Both this and refineDefaults come from the "searchparams" extra; this one seeds the widgets
	 * when it is a HashMap, while a non-null refineDefaults stops onSearch from saving defaults.
	 */
	private Serializable searchDefaults;
	private Serializable refineDefaults;
	private String dataType;
	/**
	 * Parameter name of the current country's province list; when non-null, onSearch refuses an
	 * international search until that parameter has a value.
	 */
	protected String provinceParam;
	private int defaultView;
	private Resources resources;
	/**
	 * Parsed from the results_per_page string resource in onCreate, falling back to 10, and passed
	 * to every callSearchResults call.
	 */
	private int resultsPerPage = 0;

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Records the low-memory event through CrashReporter after the framework handling.
        CrashReporter.Log("LOW MEMORY CALLED");
    }

	@Override
	public void onStart() {
		super.onStart();
		 // Analytics session is tied to onStart and onStop; 1800000 ms is 30 minutes, so a restart
		 // within that window continues the same session.
		 FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		 FlurryAgent.setContinueSessionMillis(1800000);
	}
	  
	@Override
	public void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops location updates and clears the callback so onGPSUpdate is not called while
		// paused; onResume registers both again.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards results so the RequestPermissionHandler listeners created in listenGPS and
		// onSearch, both with request code 102, can run onSuccess or onFailed.
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
		// Reloads the address history so entries stored elsewhere appear; before the screen is
		// built addressField is still null and setUpSuggestions returns without work.
		setUpSuggestions(addressField);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops the GPS manager reference once the superclass teardown is done.
		gpsManager = null;
		finish();
	}

	
	@Override
	public void onRestart()
	{
		super.onRestart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Reads every launch extra and preference before fetchSearchParams, because setupScreen,
		// reached later from the network callback, depends on searchDefaults, screenValues and
		// dataType.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advanced_search_new_v2);

		// Re-applies the current configuration and display metrics to the resources before any
		// localized string is read.
		getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());

		CURRENT_LOC_STR = getString(R.string.current_location);
		defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		// The launch extra wins over the stored default view preference, which is used only when
		// the extra is absent.
		defaultView = getIntent().getIntExtra("defaultView", defaultView);

		searchType = getIntent().getIntExtra("searchType", SEARCH_TYPE_NONE);	
		refineDefaults = getIntent().getSerializableExtra("searchparams");
		
		gpsManager = new GPSManager();
		server = SearchProvider.getInstance();

		mRequestPermissionHandler = new RequestPermissionHandler();

		// The resource is a string, so a non-numeric value falls back to 10 results per page.
		String resultsPerPageString = getString( R.string.results_per_page);
		try {
			resultsPerPage = Integer.parseInt(resultsPerPageString);
		} catch (NumberFormatException nfe) {
			resultsPerPage = 10;
		}
		
		searchDefaults = getIntent().getSerializableExtra("searchparams");

		// Saved defaults replace the empty screenValues only when the preference exists and parses
		// to a non-null map.
		String savedDefaultsStr = ProjectUtil.readPrefStringParam(this, "adv_search_defaults");
		if(savedDefaultsStr != null){
			Map<String, Map<String, String>> map = ProjectUtil.getMapFromJsonString(savedDefaultsStr);
			if(map != null)
				screenValues = map;
			
		}
		// The provider's current application becomes the data type, with FOR_SALE used when it
		// returns null or an empty string.
		dataType = server.getApplication();
		if(dataType == null || dataType.length() < 1)
			dataType = "FOR_SALE";
		// Starts the asynchronous load; the form stays hidden behind the progress view until
		// processAdvanceSearchResponse accepts the response.
		fetchSearchParams(dataType);

	}

	/**
	 * Chooses the seed map: without a launch map it uses the saved map for the current dataType,
	 * which is the same object held in screenValues, or a new empty map; with a HashMap extra it
	 * uses that map, and any other extra type gives an empty map.
	 */
	private void setupScreen(JSONObject json){
		if(searchDefaults == null){
			Map<String, String> m = screenValues.get(dataType);
			if(m != null)
				serverInputs = m;
			else
				serverInputs = new HashMap<String, String>();
		}else if(searchDefaults == null || !(searchDefaults instanceof HashMap)){
			serverInputs = new HashMap<String, String>();
		}else
			serverInputs = (HashMap<String, String>) searchDefaults;
		
		screenInputs = new HashMap<String, String>();
		buildScreen(json);
	}

	/**
	 * Tags the container with the JSON so onClear can rebuild without a new request, and removes
	 * old views so a data-type switch replaces the whole form; a JSONException stops the loop and
	 * keeps the widgets already added.
	 */
	private void buildScreen(JSONObject json) {
		
		ViewGroup screenArea = (ViewGroup) findViewById(R.id.screenArea);
		screenArea.setTag(json);
		screenArea.removeAllViews();
		
		try {
			// The options are expected under refineSettings.refineOptions; each entry's
			// @displayType selects its builder and unknown types are only logged.
			JSONArray refineOpts = json.getJSONObject("refineSettings").getJSONArray("refineOptions");
			final int len = refineOpts.length();
			for (int i = 0; i < len; i++) {
				// Filters heading goes before the third option
				boolean displaySeperator = (len > 2) & (i == 2);
				if(displaySeperator){
					LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, margin, 0, margin);		
					TextView msg = new TextView(this);
					msg.setTypeface(Typeface.DEFAULT_BOLD);
					msg.setText(R.string.search_filters_str);
					screenArea.addView(msg,lp);			
				}
				JSONObject jsonObj = refineOpts.getJSONObject(i);
				String displayType = jsonObj.getString("@displayType");
				if("LINEAR_BUTTONS".equalsIgnoreCase(displayType))
					setupLinerButtons(screenArea, jsonObj);
				else if("INPUT_FIELD".equalsIgnoreCase(displayType))
					setupAddressBar(screenArea, jsonObj);
				else if("DOUBLE_SLIDER".equalsIgnoreCase(displayType))
					setupDoubleSlider(screenArea, jsonObj);
				else if("SLIDER".equalsIgnoreCase(displayType))
					setupSlider(screenArea, jsonObj);
				else if("MULTI_SELECT_DROPDOWN".equalsIgnoreCase(displayType))
					setupDropDown(screenArea, jsonObj, true);
				else if("SINGLE_SELECT_DROPDOWN".equalsIgnoreCase(displayType))
					setupDropDown(screenArea, jsonObj, false);
				else if("TOGGLE_BUTTON".equalsIgnoreCase(displayType))
					setupToggleButton(screenArea, jsonObj);

				Log.i(TAG, jsonObj.toString());
			}
			
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
		}
	}

	private void setupToggleButton(ViewGroup screenArea, JSONObject jsonObj) {
		View inflate = View.inflate(this, R.layout.toggle_layout, null);
		
		
		try {
			final String label = jsonObj.getString("@label");
			final String paramName = jsonObj.getString("@name");
			// Unlike the other widgets, refineOption here is one JSON object rather than an array.
			final JSONObject refineData = jsonObj.getJSONObject("refineOption");
			
			TextView tv = (TextView) inflate.findViewById(R.id.label);
			ToggleButton btn = (ToggleButton) inflate.findViewById(R.id.toggle);
			tv.setText(label);
			boolean sel = false;
			if(!refineData.isNull("@selected"))
				sel = refineData.getBoolean("@selected");
			String savedValue = serverInputs.get(paramName);			
			String keyValue = refineData.getString("key");
			if(!serverInputs.isEmpty())
				sel = keyValue.equalsIgnoreCase(savedValue);	
			
			// The listener is attached before setChecked so a toggle that starts checked fires it
			// once and its key lands in screenInputs; a toggle that starts unchecked fires nothing
			// and leaves the parameter absent.
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						if(isChecked)
		    				screenInputs.put(paramName, refineData.getString("key"));
		    			else
		    				screenInputs.remove(paramName);
					} catch (JSONException e) {
						Log.i(TAG, e.getMessage(), e);
					}
					
				}
			});		
			btn.setChecked(sel);
	    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, margin, 0, margin);		
			screenArea.addView(inflate,lp);	
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(),e);
			return;
		}	
	}
	
	/**
	 * Builds a row whose tap opens a single or multi choice dialog; options and selected are
	 * shared with the dialog listeners, so the states toggled in one opening persist into the
	 * next.
	 */
	private void setupDropDown(ViewGroup screenArea, JSONObject jsonObj, final boolean multi) {
		View inflate = View.inflate(this, R.layout.drop_down, null);
		
		
		try {
			final String label = jsonObj.getString("@label");
			final String paramName = jsonObj.getString("@name");
			
			TextView tv = (TextView) inflate.findViewById(R.id.title);
			final TextView statTv = (TextView) inflate.findViewById(R.id.selection);
			View clickView = inflate.findViewById(R.id.selectionLayout);
			tv.setText(label);
			
			final JSONArray refineData = jsonObj.getJSONArray("refineOption");
			final int size = refineData.length();
			final String[] options = new String[size];
			final boolean[] selected = new boolean[size];
			final StringBuilder sb = new StringBuilder();
			
			final StringBuilder sbKey = new StringBuilder();
			String savedValue = serverInputs.get(paramName);
			for (int i = 0; i < size; i++) {
				final JSONObject jso = refineData.getJSONObject(i);
				options[i] = jso.getString("value");
				String keyValue = jso.getString("key");
				boolean sel = false;				
				// With no seed values the option's @selected flag is used; otherwise only the
				// saved value counts, and a parameter missing from serverInputs leaves every
				// option unselected.
				if(serverInputs.isEmpty()){
					if(!jso.isNull("@selected"))
						sel = jso.getBoolean("@selected");
					
				}else{				
					if(savedValue != null)
					{
						// Multi-select values are saved comma-joined, so a key counts as selected
						// when it is one of the comma-separated entries.
						if(multi)
							sel = ("," + savedValue + ",").contains("," + keyValue + ",");
						else
							sel = savedValue.equalsIgnoreCase(keyValue);
					}
				}
				
				// Once the first option is selected, later selections are recorded in the array
				// but not added to the label or key, so the first option alone stands for the set;
				// for options All, A, B with All selected, the label is "All" and only All's key
				// is stored.
				if(!selected[0]){
					selected[i] = sel;
					if(selected[i]){
						if(sb.length() > 0){
							sb.append(',');
							sbKey.append(',');
						}
						sb.append(options[i]);
						sbKey.append(jso.getString("key"));
					}
				}
				else
					selected[i] = sel;
			}
			
			// For multi-select, a selected first option marks every item so the dialog opens fully
			// checked.
			if(selected[0] && multi){
				for (int i = 1; i < selected.length; i++)
					selected[i] = true;
			}
			// Only a non-empty key list is written, so a dropdown with nothing selected leaves its
			// parameter out of screenInputs.
			if(sbKey.length() > 0)
				screenInputs.put(paramName, sbKey.toString());
			
			final TextView statusField = statTv;
			statusField.setText(sb.toString());
			clickView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(KWAdvanceFilterSearchV2.this);
					if(multi){
					b.setMultiChoiceItems(options, selected, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// The first item acts as an all switch: checking it checks every item,
							// and any other change sets it to the AND of the rest; with three
							// items, unchecking item 2 unchecks item 0, while unchecking item 0
							// with the others still checked sets it back to checked.
							selected[which] = isChecked;
							
							ListView lv = ((AlertDialog) dialog).getListView();
							lv.setItemChecked(which, isChecked);
							if(which == 0 && isChecked){	//First option checks all
								for (int i = 1; i < options.length; i++) {
									selected[i] = true;
									lv.setItemChecked(i, true);
								}
							}else{
								boolean all = true;	//If there is one uncheck we so not check all
								for (int i = 1; i < options.length; i++) {
									all = (all && lv.isItemChecked(i));
									if(!all)
										break;
								}
								selected[0] = all;
								lv.setItemChecked(0, all);
							}
							
						}
					});
					// Not cancelable, so the dialog closes only through OK or Cancel; Cancel
					// leaves screenInputs and the label as they were, although selected already
					// holds the toggled states shown on the next opening.
					b.setCancelable(false);
					b.setTitle(getString(R.string.select_str) + " " +label);
					b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rebuilds the label joined by ", " and the key joined by ","; when
							// index 0 is selected the loop stops after it, and with A and B
							// selected the result is "A, B" and "ka,kb", while no selection
							// removes the parameter.
							dialog.cancel();
							StringBuilder value = new StringBuilder();
							StringBuilder key = new StringBuilder();
							for(int i = 0; i < size; i++){
								try {
									String k = refineData.getJSONObject(i).getString("key");
									if (selected[i]) {
										if(value.length() > 0)
											value.append(", ");
										if (key.length() > 0)
													key.append(",");
										key.append(k);
										value.append(options[i]);
										if(i == 0)
											break;// all selected so no need to check the others
									}
								} catch (JSONException e) {
									Log.i(TAG, e.getMessage(), e);
								}
							}
							statusField.setText(value.toString());
							if(key.length() > 0)
								screenInputs.put(paramName, key.toString());
							else
								screenInputs.remove(paramName);
							
						}
					});
					b.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
						}
					});
					
					}else{
					// Single-select: a tap closes the list and stores that option's key, and an
					// option whose key is null or empty removes the parameter instead.
					b.setItems(options, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								JSONObject jso = refineData.getJSONObject(which);
								statusField.setText(jso.getString("value"));
								String key = "";
								if(!jso.isNull("key"))
									key = jso.getString("key");
								if(key.length() > 0)
									screenInputs.put(paramName, key);
								else
									screenInputs.remove(paramName);
							} catch (JSONException e) {
								Log.i(TAG, e.getMessage(),e);
							}
							
						}
					});
					
					b.setTitle(getString(R.string.select_str) + " " +label);					
					}
					
					b.create().show();
				}
			});	
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)	;
			lp.setMargins(0, margin, 0, margin);
			screenArea.addView(inflate,lp);
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
		}
		
		
	}

	/**
	 * A single-thumb slider with (len-1) * SEEK_SMOOTH_FACTOR as its maximum; dragging only
	 * updates the shown value, and the key is written to screenInputs when the thumb is released.
	 */
	private void setupSlider(ViewGroup screenArea, JSONObject jsonObj) {
		View inflate = View.inflate(this, R.layout.sa_seek_layout_v2, null);
		
		
		try {
			final String label = jsonObj.getString("@label");
			final String paramName = jsonObj.getString("@name");
			
			TextView labelField = (TextView) inflate.findViewById(R.id.label);
			final TextView stateField = (TextView) inflate.findViewById(R.id.status);
			CrystalSeekbar smoothSeekbar = (CrystalSeekbar) inflate.findViewById(R.id.seekbar);
			
			final JSONArray refineData = jsonObj.getJSONArray("refineOption");
			int len = refineData.length();
			smoothSeekbar.setMaxValue((len-1) * SEEK_SMOOTH_FACTOR);
			labelField.setText(label);
			
			smoothSeekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
				
				@Override
				public void valueChanged(Number value) {
					try {
						// value.intValue()/SEEK_SMOOTH_FACTOR is integer division, so the index is
						// the truncated quotient before Math.round sees it; with 3 options, 1999
						// gives index 1 and 2000 gives index 2.
						int index = Math.round(value.intValue()/SEEK_SMOOTH_FACTOR);
						JSONObject jo = refineData.getJSONObject(index);
						String v = jo.isNull("value") ? "" : jo.getString("value"); 
						stateField.setText(v);
					} catch (JSONException e) {
						Log.i(TAG, e.getMessage(), e);
					}
				}
			});
			
			smoothSeekbar.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
			      @Override
			      public void finalValue(Number value) {
			    	  Log.i(TAG, String.valueOf(value));
			    	  int index = Math.round(value.intValue()/SEEK_SMOOTH_FACTOR);
			    	  try {
							JSONObject jo = refineData.getJSONObject(index);
							// A null key is stored as an empty string, so after any release the
							// parameter is present in screenInputs.
							String key = jo.isNull("key") ? "" : jo.getString("key");
							screenInputs.put(paramName, key);
						} catch (JSONException e) {
							Log.i(TAG, e.getMessage(), e);
						}
			      }
			    });

			// Places the thumb at the first option that is selected, by @selected when there are
			// no seed values or by a case-insensitive match with the saved key otherwise; with no
			// match the thumb keeps the seekbar's start and the parameter stays unset until the
			// user releases it.
			String savedValue = serverInputs.get(paramName);
			for (int i = 0; i < len; i++) {
				final JSONObject jso = refineData.getJSONObject(i);
				String keyValue = jso.getString("key");
				boolean sel = false;
				if(serverInputs.isEmpty()){
					if(!jso.isNull("@selected"))
						sel = jso.getBoolean("@selected");
					
				}else{				
						sel = keyValue.equalsIgnoreCase(savedValue);		
				
				}
				if(sel)
					screenInputs.put(paramName, keyValue);
				if(sel){
					smoothSeekbar.setMinStartValue(i * SEEK_SMOOTH_FACTOR)
				      .apply();
					screenInputs.put(paramName, jso.getString("key"));
					break;
				}
			}
			LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, margin, 0, margin);		
			screenArea.addView(inflate,lp) ;
			
		    
		    
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
		}
		
		
	}
	/**
	 * Computed once when the class loads and used as the top and bottom margin of every widget
	 * row.
	 */
	static int margin = ProjectUtil.getPixels(5);
	private void setupDoubleSlider(ViewGroup screenArea, JSONObject jsonObj) {
		View inflate = View.inflate(this, R.layout.double_slider, null);
		
		
		try {
			final String label = jsonObj.getString("@label");
			final String paramName = jsonObj.getString("@name");
			final String paramName2 = jsonObj.getString("@name2");
			
			TextView labelField = (TextView) inflate.findViewById(R.id.title);
			final TextView smalestValue = (TextView) inflate.findViewById(R.id.priceMin);
			final TextView largestValue = (TextView) inflate.findViewById(R.id.priceMax);
			CrystalRangeSeekbar seekbar = (CrystalRangeSeekbar) inflate.findViewById(R.id.rangeSeekbar );
			
			final JSONArray refineData = jsonObj.getJSONArray("refineOption");
			int len = refineData.length();
			float maxValue = (len-1) * SEEK_SMOOTH_FACTOR;
			seekbar.setMaxValue(maxValue);
			labelField.setText(label);
			
			seekbar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
				
				@Override
				public void valueChanged(Number minValue, Number maxValue) {
					// Both thumb values map to option indexes by truncating division, and the
					// shown texts are the options' values with null becoming empty.
					int start = Math.round(minValue.intValue()/SEEK_SMOOTH_FACTOR);
					int end = Math.round(maxValue.intValue()/SEEK_SMOOTH_FACTOR);
					try {
						JSONObject jo = refineData.getJSONObject(start);
						JSONObject jo2 = refineData.getJSONObject(end);
						String min = jo.isNull("value") ? "" : jo.getString("value");
						String max = jo2.isNull("value") ? "" : jo2.getString("value");
						smalestValue.setText(min);
						largestValue.setText(max);
					} catch (JSONException e) {
						Log.i(TAG, e.getMessage(), e);
					}
					
				}
			});	
			
			seekbar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
				
				@Override
				public void finalValue(Number minValue, Number maxValue) {
					Log.i(TAG, minValue + " : " + maxValue);
					int start = Math.round(minValue.intValue()/SEEK_SMOOTH_FACTOR);
					int end = Math.round(maxValue.intValue()/SEEK_SMOOTH_FACTOR);
					try {
						JSONObject jo = refineData.getJSONObject(start);
						JSONObject jo2 = refineData.getJSONObject(end);
						// On release both keys are written, null keys as empty strings, so a moved
						// range always sends both parameters.
						String min = jo.isNull("key") ? "" : jo.getString("key");
						String max = jo2.isNull("key") ? "" : jo2.getString("key");
						screenInputs.put(paramName, min);
						screenInputs.put(paramName2, max);
					} catch (JSONException e) {
						Log.i(TAG, e.getMessage(), e);
					}
					
					
				}
			});
			
			// Thumbs start at the full range; with seed values an option matching the saved
			// minimum moves the lower thumb, otherwise one matching the saved maximum moves the
			// upper thumb, and without seed values @selected and @selected2 do the same.
			int startMinIndex= 0;
			int startMaxIndex= len - 1;
			String minSaved = serverInputs.get(paramName);
			String maxSaved = serverInputs.get(paramName2);

			seekbar.setMinStartValue(startMinIndex * SEEK_SMOOTH_FACTOR);
			seekbar.setMaxStartValue(startMaxIndex * SEEK_SMOOTH_FACTOR);
			
			for (int i = 0; i < len; i++) {
				final JSONObject jso = refineData.getJSONObject(i);
				boolean sel1 = false;
				boolean sel2 = false;
				if(!jso.isNull("@selected"))
					sel1 = jso.getBoolean("@selected");
				if(!jso.isNull("@selected2"))
					sel2 = jso.getBoolean("@selected2");
				String keyValue = jso.getString("key");				
				if(!serverInputs.isEmpty()){			
					// Example: keys 0, 100000, 250000, 500000 with saved min 100000 and max 500000
					// put the thumbs at 1000 and 3000; only matched parameters are copied into
					// screenInputs.
					if(keyValue.equalsIgnoreCase(minSaved)){//min saved
							screenInputs.put(paramName, keyValue);
							seekbar.setMinStartValue(i * SEEK_SMOOTH_FACTOR);
					}else if(keyValue.equalsIgnoreCase(maxSaved)){
						screenInputs.put(paramName2 ,keyValue);
						seekbar.setMaxStartValue(i * SEEK_SMOOTH_FACTOR);
					}
				}else if(sel1){
					screenInputs.put(paramName, keyValue);
			    	  startMinIndex= i;
			    	  seekbar.setMinStartValue(startMinIndex * SEEK_SMOOTH_FACTOR);
				}else if(sel2){
					screenInputs.put(paramName2, keyValue);
					startMaxIndex= i;
					seekbar.setMaxStartValue(startMaxIndex * SEEK_SMOOTH_FACTOR);
				}

			}
			// The start values set above take effect here, once, after the loop has chosen them.
			seekbar.apply();
			
	    	LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, margin, 0, margin);	
			
			screenArea.addView(inflate,lp);
		    
		    
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
		}
		
		
	}


	private void setupLinerButtons(ViewGroup screenArea, JSONObject jsonObj) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		try {
			String label = jsonObj.getString("@label");
			final String paramName = jsonObj.getString("@name");
			
	    	TextView tv =  new TextView(this);
	    	tv.setText(label);
	    	tv.setTextSize(15);	    	
	    	screenArea.addView(tv);
    	
			JSONArray opts = jsonObj.getJSONArray("refineOption");
	    	layout.setTag(jsonObj);		
		    final int len = opts.length();	    	 
		    int padd = ProjectUtil.getPixels(5);
		    String type = "";
		    // A @type of DATA_TYPE makes this row switch the application data type instead of
		    // setting a search parameter.
		    if(!jsonObj.isNull("@type"))
		    	type = jsonObj.getString("@type");
		    for (int i = 0; i < len; i++) {
		    	final JSONObject jso = opts.getJSONObject(i);
		    	Log.i(TAG, jso.toString());
		    	
		    	TextView btn = new TextView(this);
		    	btn.setMinHeight(0);
		    	btn.setMinWidth(0);
		    	btn.setGravity(Gravity.CENTER_HORIZONTAL);
		    	btn.setPadding(padd,padd,padd,padd);		    		    	
		    	btn.setText(jso.getString("value"));
		    	btn.setTag(jso);
		    	btn.setTextColor(Color.WHITE);	
		    	btn.setTextSize(15);		    	
		    	// The default comes from @selected; saved values override it only for ordinary
		    	// rows, while a DATA_TYPE row keeps @selected and makes its selected key the
		    	// current dataType.
		    	Boolean sel = jso.isNull("@selected") ? false : jso.getBoolean("@selected");
		    	String savedValue = serverInputs.get(paramName);		    			    	
		    	String keyValue = jso.getString("key");
		    	if(!serverInputs.isEmpty() && !"DATA_TYPE".equalsIgnoreCase(type))
		    		sel = savedValue != null && savedValue.equalsIgnoreCase(keyValue);
		    	
		    	if("DATA_TYPE".equalsIgnoreCase(type) && sel)
		    		dataType = keyValue;
		    	if(sel && !"DATA_TYPE".equalsIgnoreCase(type))
					screenInputs.put(paramName, keyValue);
		    	setSelection(btn,sel);  
		    	
		    	btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						buttonClicked(v);
						
					}
				});		    	
		    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);	    	    	
		    	// Integer division: 3 buttons get weight 3 and 4 get weight 2, and more than 10
		    	// buttons get weight 0; all buttons share one weight, so the row is split evenly.
		    	lp.weight = 10/len;
		    	lp.gravity = Gravity.CENTER;
		    	lp.setMargins(2, 0, 2, 0);
		    	layout.addView(btn,lp);
			}
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)	;
			lp.setMargins(0, margin, 0, margin);
	    	screenArea.addView(layout,lp);
			
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
		}				

		
	}

	/**
	 * A selected button uses the app header background color and an unselected one a fixed color
	 * constant.
	 */
	private void setSelection(TextView view, Boolean sel) {
    	if(sel){
    		view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.app_header_background));
    	}else{
    		int c = 0xD8D9D9D9;
    		view.setBackgroundColor(c);
    	}
		
	}

	/**
	 * Highlights only the clicked button among its siblings, each cast to TextView; an ordinary
	 * row stores the key, a DATA_TYPE row with a different key reloads settings and rebuilds the
	 * form, and clicking the current data type only logs.
	 */
	private void buttonClicked(View v) {
		TextView clickedBtn = (TextView) v;
		ViewParent parent = clickedBtn.getParent();
		if(parent instanceof LinearLayout){
			LinearLayout lp = ((LinearLayout) parent);
			int childCount = lp.getChildCount();
			for (int i = 0; i < childCount; i++) {
				TextView ch = (TextView) lp.getChildAt(i);
				setSelection(ch, ch == v);
			}
			Object tag = lp.getTag();
			try {
				if(tag instanceof JSONObject){
					JSONObject jso = (JSONObject) tag;
					JSONObject tag2 = (JSONObject) clickedBtn.getTag();
					String type = "";
					String paramName = "";
					if(!jso.isNull("@type"))
						type = jso.getString("@type");
					if(!jso.isNull("@name"))
						paramName = jso.getString("@name");
					String newDataType = tag2.getString("key");
					if(!"DATA_TYPE".equalsIgnoreCase(type))
						screenInputs.put(paramName, tag2.getString("key"));
					else if("DATA_TYPE".equalsIgnoreCase(type) && !newDataType.equalsIgnoreCase(dataType))
						fetchSearchParams(newDataType);					
					else 
						Log.i(TAG, "Empty Data type value: " + dataType);
				}
			} catch (JSONException e) {
				Log.i(TAG, e.getMessage(), e);
			}
			
		}
		Log.i(TAG, clickedBtn.getText() +" Clicked");
	}

	private void setupAddressBar(final ViewGroup screenArea, JSONObject jsonObj) {
		final View inflate = View.inflate(this, R.layout.sa_int_search_bar_v2, null);
		
		try {			
			ImageButton countrySelect = (ImageButton) inflate.findViewById(R.id.countrySelect);
			addressField = (AutoCompleteTextView) inflate.findViewById(R.id.addressField);
			addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter key or search action hides the keyboard
					boolean handled = false;
				      // The key event is null for IME actions, so it is checked first; Enter or
				      // the search action only hides the keyboard and returns true, and no search
				      // starts here.
				      if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				          || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
				    	ProjectUtil.hideKeyboard(KWAdvanceFilterSearchV2.this, v);
				        handled = true;
				      }
					return handled;
				}
			});
			setUpSuggestions(addressField);
			
			addressField.setTag(jsonObj);
			// The search button starts hidden; the spinner listener installed by
			// setupCountrySelection shows it again.
			inflate.findViewById(R.id.search).setVisibility(View.GONE);
			Boolean inter = jsonObj.isNull("@international") ? false : jsonObj.getBoolean("@international") ;
			countrySelect.setVisibility(inter ? View.VISIBLE : View.GONE);
			String label = jsonObj.isNull("@label") ? "" : jsonObj.getString("@label");
			addressField.setHint(label);
			// Fills in the default address or the country spinner before any country detection
			// below changes the view.
			updateDefaultAddress(inflate);
			LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			// Country detection runs only when no launch map was given and the option has
			// @international; doSearch finds the location and country and loads the international
			// coverage, and doneLoading applies it to the views.
			if(searchDefaults == null ){
				if(inter){
					new SearchRunnable(this, 2, "", false) {
						
						@Override
						protected void doSearch() {
							curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
						    countryCode = ProjectUtil.getDeviceCountryCode(KWAdvanceFilterSearchV2.this, curentLocation);
							// Coverage is loaded only for a non-US country and only while the
							// static HomeActivity.refineSettings is empty, so later screens reuse
							// it.
							if((countryCode != null) && !"US".equalsIgnoreCase(countryCode) && (HomeActivity.refineSettings == null)){
								HomeActivity.refineSettings = server.getInternationalCoverage(ProjectUtil.getSignatureAppId(KWAdvanceFilterSearchV2.this)).getRefineSettings();
							}
						}
						
						@Override
						protected void doneLoading() {
							if((countryCode != null) && !"US".equalsIgnoreCase(countryCode)){
								if(HomeActivity.refineSettings == null)
									return;
								// Uses the country list whose application type matches dataType,
								// otherwise the first list.
								List<CountryList> countries = HomeActivity.refineSettings.getCountryList();
								CountryList countryList = null;
								if(countries != null && countries.size() > 0)
									countryList = countries.get(0);
								
								for (CountryList l : countries) {
									if(dataType.equalsIgnoreCase(l.getApplicationType())) {
										countryList = l;
										break;
									}
								}									
								Country country = null;
								if(countryList != null)
									country =  countryList.getCountryByCode(countryCode);
								// For a known country the code is stored under the list's name,
								// the flag is shown, the address field is hidden, and the spinner
								// shows a prompt; its tag is the province list so SpinnerClicked
								// opens the province dialog, and provinceParam makes onSearch
								// require a province.
								if(country != null){
									screenInputs.put(countryList.getName(),countryCode);
									ImageView imageView = (ImageView) inflate.findViewById(R.id.countrySelect);
									
									// Flags are looked up in the flags asset folder as the
									// lower-cased country code plus ".png"; a missing flag leaves
									// the image invisible.
									String drawableName = countryCode + ".png";
									
									Bitmap bitmap = getBitmapFromAsset(drawableName.toLowerCase());				
									if(bitmap != null){
										imageView.setImageBitmap(Bitmap.createScaledBitmap ( bitmap, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true ));
										imageView.setVisibility(View.VISIBLE);
									}else
										imageView.setVisibility(View.INVISIBLE);
									
									
									inflate.findViewById(R.id.addressField).setVisibility(View.GONE);
									Spinner citySpinner = (Spinner) inflate.findViewById(R.id.citySpinner);
									citySpinner.setAdapter(new ArrayAdapter<String>(KWAdvanceFilterSearchV2.this, 
											R.layout.simple_text_item, new String[] { getString(R.string.tap_select_province_city)}));
									citySpinner.setVisibility(View.VISIBLE);
									citySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {
											// Colours the spinner's first child, the shown item,
											// black.
											TextView v = (TextView)parent.getChildAt(0);
											if(v != null)
												v.setTextColor(Color.BLACK);										
										}

										@Override
										public void onNothingSelected(
												AdapterView<?> parent) {
											
										}
								        
								    });
									citySpinner.setSelection(0);
									provinceParam = country.getProvinceStateList() != null ? country.getProvinceStateList().getName() : null;
									citySpinner.setOnTouchListener(new SpinnerClicked());
									citySpinner.setTag(country.getProvinceStateList());	
								}
							}							
						}
					}.go();
					
				}
			}
			
			// Non-empty text shows the clear button and hides the GPS locator, and empty text does
			// the reverse.
			addressField.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					Log.d(TAG, "afterTextChanged: text has changed!");
					if (s.length() > 0) {
						Log.d(TAG, "afterTextChanged: text length is: " + s.length());
						inflate.findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
						inflate.findViewById(R.id.GPSLocator).setVisibility(View.GONE);
					}
					else {
						inflate.findViewById(R.id.ClearAddr).setVisibility(View.GONE);
						inflate.findViewById(R.id.GPSLocator).setVisibility(View.VISIBLE);
					}
				}
			});
			lp.setMargins(0, margin, 0, margin);
			screenArea.addView(inflate,lp) ;

		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
		}		
		
	}

	/**
	 * Empties the address field; the text watcher then swaps the clear button back to the GPS
	 * locator.
	 */
	public void clearAddress(View v){
		addressField.setText("");
	};
	
	/**
	 * Search types 0 and 10, 14, 13, 8 and 7 show a placeholder label that onSearch maps back to a
	 * search type; any other type restores the last address or country, city and province from the
	 * provider's parameters, URL-decoded because onSearch encodes them.
	 */
	private void updateDefaultAddress(View inflate) {
		AutoCompleteTextView addressField = (AutoCompleteTextView) inflate.findViewById(R.id.addressField);
		final Spinner citySpinner = (Spinner) inflate.findViewById(R.id.citySpinner);
		
    	if(searchType == 10 || searchType == 0){
    		addressField.setText(CURRENT_LOC_STR);
			addressField.setVisibility(View.VISIBLE);
			
			citySpinner.setVisibility(View.GONE);
    	}else if(searchType == 14){
    			addressField.setText(MAP_DRAW_STR);
        		addressField.setVisibility(View.VISIBLE);
        		citySpinner.setVisibility(View.GONE);
    	}else if(searchType == 13){
    			addressField.setText(MAP_POINT_STR);
    			addressField.setVisibility(View.VISIBLE);
    			citySpinner.setVisibility(View.GONE);
    	}else if(searchType == 8){
    			addressField.setText(MAP_STR);
    			addressField.setVisibility(View.VISIBLE);
    			citySpinner.setVisibility(View.GONE);
    	}else  if(searchType == 7){
    			addressField.setText( SAVED_SEARCH_STR);
    			addressField.setVisibility(View.VISIBLE);
        		citySpinner.setVisibility(View.GONE);
    	}else{ 
    		String address = server.getAdvancedSearchParams("address");
    		if(address != null)
    			address = URLDecoder.decode(address);
    		String country = server.getAdvancedSearchParams("country");
    		String city = server.getAdvancedSearchParams("city");
    		if(country != null)
    			country = URLDecoder.decode(country);
    		if(city != null)
    			city = URLDecoder.decode(city);
    		
    		// Only when the provider holds none of address, country or city are the country and
    		// city taken from the seed values.
    		if(address == null && country == null && city == null){
    			country = serverInputs.get("country");
    			city = serverInputs.get("city");
    		}
    		
    		// A non-US country with coverage loaded picks the matching country list, stores the
    		// code, shows its flag, and then shows a province-driven or plain city spinner.
    		if(country != null && !"US".equals(country) && (HomeActivity.refineSettings != null)){
    			List<CountryList> countries = HomeActivity.refineSettings.getCountryList();
    			CountryList countryList = null;
    			if(countries != null && countries.size() > 0)
    				countryList = countries.get(0);
    			
    			for (CountryList l : countries) {
					if(dataType.equalsIgnoreCase(l.getApplicationType())) {
						countryList = l;
						break;
					}
				}
    			countryCode = country;

    			screenInputs.put(countryList.getName(), country);
    			ImageView imageView = (ImageView) inflate.findViewById(R.id.countrySelect);
    			
    			String drawableName = country + ".png";
    			
    			Bitmap bitmap = getBitmapFromAsset(drawableName.toLowerCase());				
    			if(bitmap != null){
    				imageView.setImageBitmap(Bitmap.createScaledBitmap ( bitmap, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true ));
    				imageView.setVisibility(View.VISIBLE);
    			}else
    				imageView.setVisibility(View.INVISIBLE);
    			
    			Country c =  countryList.getCountryByCode(country);
    			
				ProvinceStateList province = null;
				List<String> cityList = null;
				if(c != null)
					province = c.getProvinceStateList();
    			if(c != null)
    				cityList = c.getCityList();
				
    			// The province value comes from the provider, else from the seed values; the city
    			// spinner is shown only when that value matches a known province, and the saved
    			// city is then selected by its adapter position.
    			if(province != null){
        			String provinceValue = server.getAdvancedSearchParams(province.getName());
        			if(provinceValue == null )
    					provinceValue = serverInputs.get(province.getName());    	
        			screenInputs.put(province.getName(), provinceValue);
        			ProvienceState pro = province.getProvienceByCode(provinceValue);
        			inflate.findViewById(R.id.addressField).setVisibility(View.GONE);
        			if(pro != null){        				
        				screenInputs.put("city",city);
        				SearchableAdapter adapter = new SearchableAdapter(this, pro.getCityList());
    					citySpinner.setTag(pro.getCityList()) ;
            			citySpinner.setVisibility(View.VISIBLE);  	
        				citySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position,
									long id) {
								citySpinner.setSelection(position);
				            	// The "Select City" entry is treated as no choice, so it never
				            	// replaces the stored city.
				            	if(!"Select City".equals(citySpinner.getSelectedItem().toString())){
				            		screenInputs.put("city",citySpinner.getSelectedItem().toString());
				            	}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
					        
					    });
        				citySpinner.setAdapter(adapter);   
        				citySpinner.setSelection(adapter.getPosition(city));        				
        			}
    			}else if(cityList != null){
    				screenInputs.put("city",city);
    				inflate.findViewById(R.id.addressField).setVisibility(View.GONE);
    				SearchableAdapter adapter = new SearchableAdapter(this, cityList);
    				citySpinner.setTag(cityList) ;
        			citySpinner.setVisibility(View.VISIBLE);  
    				citySpinner.setAdapter(adapter);     
    				citySpinner.setSelection(adapter.getPosition(city));
    			}
    			
    		} else if( address != null && address.length() > 0){
    				addressField.setText(address);
    				addressField.setVisibility(View.VISIBLE);	
    				citySpinner.setVisibility(View.GONE);
    		}else {
    			addressField.setVisibility(View.VISIBLE);
    			citySpinner.setVisibility(View.GONE);
    			
    			// Without a single-line address, the text is rebuilt from number, street, city,
    			// state and zip joined by spaces, trailing space dropped; number "12", street
    			// "Main St" and zip "90210" give "12 Main St 90210".
    			String streetNum = server.getAdvancedSearchParams("number");
    			String street =  server.getAdvancedSearchParams("street");
    			String city1 =  server.getAdvancedSearchParams("city");
    			String state = server.getAdvancedSearchParams("state");
    			String zipCode = server.getAdvancedSearchParams("zip");
    			StringBuilder sbAddr = new StringBuilder();
    			if(streetNum != null){
    				sbAddr.append(streetNum);
    				sbAddr.append(" ");
    			}
    			
    			if(street != null){
    				sbAddr.append(street);
					sbAddr.append(" ");
    			}
    			
    			if(city1 != null){
    				sbAddr.append(city1);
					sbAddr.append(" ");
    			}
    			
    			if(state != null){
    				sbAddr.append(state);
					sbAddr.append(" ");
    			}
    			
    			if(zipCode != null){
    				sbAddr.append(zipCode);
					sbAddr.append(" ");
    			}
    			
    			if(sbAddr.length() > 0)
    				addressField.setText( sbAddr.substring(0, sbAddr.length() - 1));
    		}
    		
    	}		
		
	}

    /**
     * Attaches the stored address history as suggestions; threshold 0 and the touch listener open
     * the list on touch whenever history exists, and returning false lets normal touch handling
     * continue.
     */
    protected void setUpSuggestions(final AutoCompleteTextView addressField2) {
    	if(addressField2 == null)
    		return ;
    	
		storedUserInputs = readUserInputHistory();            	 
	    final MyArrayAdapter<String> adapter = new MyArrayAdapter<String>(this, R.layout.custom_single_item, R.id.autoCompleteItem, storedUserInputs);
		if(addressField2 != null) {
	        addressField2.setAdapter(adapter);
	        addressField2.setThreshold(0);
			 addressField2.setOnTouchListener(new View.OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent event) {
		                if(storedUserInputs.size() > 0)
		                	addressField2.showDropDown();
		                return false;
		            }
		         });
		}	        
	}

	/**
	 * Reads the "userdata" preference; a value of one character or less gives an empty list, and a
	 * returned List is used as is while any other collection is copied.
	 */
	protected List<String> readUserInputHistory() {
    	List<String> history = new ArrayList<String>();
    	String inputAddrCSV =  ProjectUtil.readPrefStringParam(this, "userdata");
    	if(inputAddrCSV != null && inputAddrCSV.length() > 1){
    		Collection<String> userInputCol = ProjectUtil.getCollectionRepresentation(inputAddrCSV);
    		if(!(userInputCol instanceof List)){
    			history.addAll(userInputCol);
    		}else
    			history = (List<String>) userInputCol;
    		
    	}
		return history;
		
	}

	/**
	 * Requests base URL + RefineSettingsFlex.action?showJSON=true&sigId=<signature id> with the
	 * application code passed separately; OkHttp calls the callback off the UI thread, so the
	 * parsed JSON is handed to runOnUiThread, and dataType changes only when
	 * processAdvanceSearchResponse accepts the result.
	 */
	private void fetchSearchParams(String dataType){
		final String app = dataType; 
		StringBuilder sbUrl = new StringBuilder( DataProvider._baseUrl).append("RefineSettingsFlex.action");
		
		int sigId = ProjectUtil.getSignatureAppId(this);
		sbUrl.append("?showJSON=true&sigId=" + sigId);
		
		Callback callback = new Callback() {  
		    @Override public void onFailure(Call call, IOException e) {
		        e.printStackTrace();
		        onSettingsLoadFailed();
		    }

		    @Override public void onResponse(Call call, Response response) throws IOException {
		        // The body is read once, fully, into a string; both network failure and unparsable
		        // JSON end in onSettingsLoadFailed.
		        final String myResponse = response.body().string();
		        try {
					final JSONObject json = new JSONObject(myResponse);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							processAdvanceSearchResponse(app, json);							
						}
					});					
				} catch (JSONException e) {
					e.printStackTrace();
					onSettingsLoadFailed();
				}
		    }
		};
		
		// Hides the form and shows progress; onSearch ignores taps while the progress view is
		// visible.
		findViewById(R.id.screenArea).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);		
		server.doOkHttpWithApplicationCode(app, this,sbUrl, callback);
		
	}

	/**
	 * Hides the progress view, leaving the form hidden, and shows the communication error with
	 * true passed as the finish argument of doAlertDialog.
	 */
	private void onSettingsLoadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.progress).setVisibility(View.GONE);
				ProjectUtil.doAlertDialog(getString(R.string.server_communication_error), KWAdvanceFilterSearchV2.this, true);
			}
		});
	}

	public void onClear(View v){
		serverInputs = new HashMap<String, String>();
		screenInputs = new HashMap<String, String>();
		ViewGroup viewById = (ViewGroup) findViewById(R.id.screenArea);
		if(addressField != null)
			addressField.setText("");
		Object tag = viewById.getTag();
		if(tag != null && tag instanceof JSONObject)
			buildScreen((JSONObject) tag);
	}

	/**
	 * A null response shows the communication error; a response whose "error" key is missing or
	 * null is accepted, setting dataType to the requested application and building the form, and
	 * anything else shows the server-trouble message.
	 */
	private void processAdvanceSearchResponse(String applicationType, JSONObject json) {
	
		if(json == null){
    		ProjectUtil.doAlertDialog(getString(R.string.server_communication_error), this, true);
    		return;	    		
    	}

    	if(json.isNull("error")){		    		
    		dataType = applicationType;
	    	findViewById(R.id.screenArea).setVisibility(View.VISIBLE);
	    	findViewById(R.id.progress).setVisibility(View.GONE);
    		setupScreen(json);
    	}else{   		
    		ProjectUtil.doAlertDialog(getString(R.string.trouble_server_response), this, true);

    	}
    	
    }



	/**
	 * Loads the international coverage into the shared static once, then opens the country dialog
	 * from it.
	 */
	public void onCountryClick(View v){
		
		new SearchRunnable(this, 1, getString(R.string.loading_countries)) {

			@Override
			protected void doSearch() {
				if(HomeActivity.refineSettings == null){
					HomeActivity.refineSettings = server.getInternationalCoverage(ProjectUtil.getSignatureAppId(KWAdvanceFilterSearchV2.this)).getRefineSettings();
				}
			}
			
			@Override
			protected void doneLoading() {
				RefineSettings settings1 = HomeActivity.refineSettings;
				setupCountrySelection(settings1);
			}
		}.go();		
	}
	
	/**
	 * Asks for coarse location when it is not granted, with request code 102; when a location is
	 * found, the address shows the current-location label and countryCode is cleared so onSearch
	 * takes the current-location path, while no location changes nothing.
	 */
	public void listenGPS(View v){
	        Log.i(TAG, "ListenGPS");

		if (!RequestPermissionHandler.isPermissionGranted(this, "android.permission.ACCESS_COARSE_LOCATION")) {
			List<RequestPermissionHandler.PermissionAndExplanation> permissionAndExplanations = new ArrayList<>();
			permissionAndExplanations.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title),
					"android.permission.ACCESS_COARSE_LOCATION",
					getString(com.lorranix.android.lib.R.string.developer_request_gps_access),
					getString(com.lorranix.android.lib.R.string.developer_assist_gps_setting)));
			mRequestPermissionHandler.requestPermission(this, permissionAndExplanations, 102, new RequestPermissionHandler.RequestPermissionListener() {
				@Override
				public void onSuccess() {
					curentLocation = gpsManager.getBestLastKnownLocation(KWAdvanceFilterSearchV2.this);

					if(curentLocation != null){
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

			if(curentLocation != null){
				countryCode = null;
				addressField.setText(CURRENT_LOC_STR);
				addressField.setVisibility(View.VISIBLE);
				findViewById(R.id.citySpinner).setVisibility(View.GONE);
			}
		}
		// When a permission request is pending this logs before onSuccess runs, so it shows the
		// code as it stood before the tap.
		Log.i(TAG, "" + countryCode);
	}


	/**
	 * Logs the event and starts the voice activity by class name; the result arrives in
	 * onActivityResult.
	 */
	public void listenVoice(View v){

		Intent intent = new Intent();
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Voice input");
			intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
			startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// The RETPARAM extra's text replaces the address, and a missing extra clears it.
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
			Serializable serializableExtra = data.getSerializableExtra("RETPARAM");
			addressField.setText(serializableExtra != null ? serializableExtra.toString() : "");
		}
	}

	/**
	 * Sends the collected parameters and opens results; the branch order matters, because saved
	 * search, the placeholder labels, international and plain US address are tried in that order.
	 */
	public void onSearch(View v)
	{
		if(findViewById(R.id.progress).getVisibility() == View.VISIBLE)
			return;
		// Clears the provider's parameters first so only this search's values are sent.
		server.clearAdvancedSearchParams();

	    Log.i(TAG, "" + countryCode);
	    
	    // Empty text is treated as the current-location label.
	    String addrTxt = ProjectUtil.textFromEntry(addressField);
	    if(addrTxt.length() < 1)
	    	addrTxt = CURRENT_LOC_STR;
	    // Outside saved searches, latitude and longitude are dropped; for a US or unset country a
	    // typed address is stored under the field's @name and country, province and city are
	    // removed, while a placeholder label removes the address parameter too.
	    if(addressField != null && !SAVED_SEARCH_STR.equalsIgnoreCase(addrTxt)){
	    	Object tag = addressField.getTag();
		    if(tag instanceof JSONObject){
		    	JSONObject jsonObject = (JSONObject) tag;
		    	try {	    	    	    		
		    		screenInputs.remove("latitude");
					screenInputs.remove("longitude");
					String paramName = jsonObject.getString("@name");
					if(countryCode == null || "US".equalsIgnoreCase(countryCode)){
						if(addrTxt != null && addrTxt.length() > 0 && isUserEntry(addrTxt))	{ //Validate Address
								screenInputs.put(paramName, addrTxt);
							screenInputs.remove("province");
							screenInputs.remove("city");
							screenInputs.remove("country");
						}
						else
						{
							screenInputs.remove("province");
							screenInputs.remove("city");
							screenInputs.remove("country");
			    	    	screenInputs.remove(paramName);
						}
					}	    	    	
				} catch (JSONException e) {
					Log.i(TAG, e.getMessage(),e);
				}
		    }
	    }
        
        
        // serverInputs becomes a copy, so later widget changes do not alter what was sent and
        // saved.
        serverInputs = new HashMap<String, String>(screenInputs);
        Set<Entry<String, String>> entrySet = serverInputs.entrySet();
        for (Entry<String, String> entry : entrySet) {	    
        	// Each value is URL-encoded before it goes to the provider, which is why
        	// updateDefaultAddress decodes them.
        	server.setAdvancedSearchParams(entry.getKey(), URLEncoder.encode(entry.getValue()));
        	FlurryLogger.logFlurryEvent("01-Advanced Search",entry.getKey(),entry.getValue());
		}
        
        server.setApplication(dataType);
        
        // Defaults are saved only when the screen was not opened with a launch map, stored for the
        // current dataType as JSON in the "adv_search_defaults" preference.
        if(refineDefaults == null){
        	screenValues.put(dataType, serverInputs);
        	JSONObject refineJso = new JSONObject(screenValues);
        	ProjectUtil.updatePrefStringParam(this, "adv_search_defaults", refineJso.toString());
        	Log.i(TAG, refineJso.toString());
        }

        // SAVED SEARCH CASE  
	if(searchType == 7 && SAVED_SEARCH_STR.equalsIgnoreCase(addrTxt))
	{ 
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Refine Saved Search");
		ProjectUtil.callSearchResults(this, 7, defaultView, resultsPerPage);
	}  
	else if(CURRENT_LOC_STR.equalsIgnoreCase(addrTxt) && addressField.getVisibility() == View.VISIBLE)
	{			
			// After a permission prompt, the search starts in onSuccess only if a location is
			// found; a denial or missing location opens nothing.
			if (!RequestPermissionHandler.isPermissionGranted(this, "android.permission.ACCESS_COARSE_LOCATION")) {
				List<RequestPermissionHandler.PermissionAndExplanation> permissionAndExplanations = new ArrayList<>();
				permissionAndExplanations.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title),
						"android.permission.ACCESS_COARSE_LOCATION",
						getString(R.string.developer_request_gps_access),
						getString(R.string.developer_assist_gps_setting)));
				mRequestPermissionHandler.requestPermission(this, permissionAndExplanations, 102, new RequestPermissionHandler.RequestPermissionListener() {
					@Override
					public void onSuccess() {
						curentLocation = gpsManager.getBestLastKnownLocation(KWAdvanceFilterSearchV2.this);

						if(curentLocation != null)
						{
							FlurryLogger.logFlurryEvent("01-Advanced Search","Summary","Current Location Search/Refine");
							ProjectUtil.callSearchResults(KWAdvanceFilterSearchV2.this, 10, defaultView, resultsPerPage);
						}
					}

					@Override
					public void onFailed() {

					}
				});
			} else {
				curentLocation = gpsManager.getBestLastKnownLocation(this);
				if(curentLocation != null)
				{
					FlurryLogger.logFlurryEvent("01-Advanced Search","Summary","Current Location Search/Refine");
					ProjectUtil.callSearchResults(this, 10, defaultView, resultsPerPage);
				}
			}
	} 
	else if( MAP_DRAW_STR.equalsIgnoreCase(addrTxt) && addressField.getVisibility() == View.VISIBLE)
	{
		FlurryLogger.logFlurryEvent("01-Advanced Search","Summary","Draw Refine");
		ProjectUtil.callSearchResults(this, 14, defaultView, resultsPerPage);
	} 
	else if(MAP_POINT_STR.equalsIgnoreCase(addrTxt) && addressField.getVisibility() == View.VISIBLE)
	{
		FlurryLogger.logFlurryEvent("01-Advanced Search","Summary","Point Refine");
		ProjectUtil.callSearchResults(this, 13, defaultView, resultsPerPage);
	} 
	else if( MAP_STR.equalsIgnoreCase(addrTxt) && addressField.getVisibility() == View.VISIBLE)
	{
		FlurryLogger.logFlurryEvent("01-Advanced Search","Summary","Map Search Refine");
		ProjectUtil.callSearchResults(this, 8, defaultView, resultsPerPage);
	} 
	else if(countryCode != null && !"US".equalsIgnoreCase(countryCode))
	{
		// Provider parameters are already set above, so the early returns for a missing province
		// or city only keep the results from opening and show the prompt.
		if(provinceParam != null) {
			String provinceValue = serverInputs.get(provinceParam);
			if((provinceValue == null || provinceValue.length() < 1))
			{
				ProjectUtil.doAlertDialog(getString(R.string.select_prov_city), this, false);
				return;
			}
		}
		
		String cityValue = serverInputs.get("city");
		if((cityValue == null || cityValue.length() < 1))
		{
			ProjectUtil.doAlertDialog(getString(R.string.select_city), this, false);
			return;
		}
		
		FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search" );
		FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", countryCode);

	  // Writes the same encoded parameters to the provider again before opening international
	  // results.
	  Set<Entry<String,String>> entrySet2 = serverInputs.entrySet();
	  for (Entry<String, String> entry : entrySet2) {	    
		server.setAdvancedSearchParams(entry.getKey(), URLEncoder.encode(entry.getValue()));
	  }
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "International Search");
		ProjectUtil.callSearchResults(this, 3, defaultView, resultsPerPage); 
    }
    else
    {		
    	FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search" );
		FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", "US");
    	FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
    	FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Advance Search");
		ProjectUtil.callSearchResults(this, 2, defaultView, resultsPerPage);
    }
	
}

	/**
	 * False for the four placeholder labels, ignoring case; the saved-search label is handled
	 * before this is called.
	 */
	private boolean isUserEntry(String addrTxt) {
	
		return !addrTxt .equalsIgnoreCase(CURRENT_LOC_STR) && !addrTxt.equalsIgnoreCase(MAP_DRAW_STR) && !addrTxt.equalsIgnoreCase(MAP_POINT_STR) && !addrTxt.equalsIgnoreCase(MAP_STR); 
	}

protected void doAlertDialog(String message, boolean finish)
{
	// Passes the finish flag through to ProjectUtil.doAlertDialog for this activity.
	ProjectUtil.doAlertDialog(message, this, finish);
}

protected void setupCountrySelection(RefineSettings refineSettings1)
{
	// Caches resources for the dialog padding calculation; a null settings object does nothing,
	// and a country list without countries returns before any listener is set.
	resources = this.getResources();
	if(refineSettings1 != null){
		
		List<CountryList> countries = refineSettings1.getCountryList();
		CountryList countryList = null;
		if(countries != null && countries.size() > 0)
			countryList = countries.get(0);
		
		for (CountryList l : countries) {
			if(dataType.equalsIgnoreCase(l.getApplicationType())) {
				countryList = l;
				break;
			}
		}		
		List<Country> cntrList = null;
		if(countryList != null)
			cntrList = countryList.getCountryList();
		if(cntrList == null)
			return;
		
	    
		// The spinner gets the touch handler and an item listener that shows the search button and
		// hides the voice button once an item view exists.
		findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());		
		Spinner spinner = (Spinner)findViewById(R.id.citySpinner);
		spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				TextView v = (TextView)parent.getChildAt(0);
				if(v != null){
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	        
	    });
		
		displayCountrySelection(refineSettings1, getString(R.string.select_str) + " " +countryList.getLabel(),countryList);     
	}

}

/**
 * Opens flags/<name> from the assets; a missing file prints the stack trace and returns null,
 * which callers treat by hiding the image.
 */
private Bitmap getBitmapFromAsset(String name)
{
    AssetManager assetManager = getAssets();
    Bitmap bitmap = null;
    InputStream istr;
    try
    {
    	istr = assetManager.open("flags/"+name);
        bitmap = BitmapFactory.decodeStream(istr);
        istr.close();
    }
    catch (IOException e) {
		e.printStackTrace();
	}

    return bitmap;

}
	/**
	 * Shows a non-cancelable list of countries; each row shows the country name with its flag
	 * scaled by ProjectUtil.getPixels(60) on the left, and padding of 25 * density + 0.5
	 * truncated, so 50 px at density 2.
	 */
	public void displayCountrySelection(RefineSettings data, final String title,final CountryList countryListt)
{
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
    final List<Country> cntrItems = countryListt.getCountryList(); 

    
    builder.setTitle(title);
    builder.setInverseBackgroundForced(true);
	builder.setNegativeButton(R.string.cancel_str,
			null);
	final ArrayAdapter<Country> countryArrAdapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, cntrItems)
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			 TextView textView = (TextView)view.findViewById(android.R.id.text1);
			 textView.setText(cntrItems.get(position).getName());
				String drawableName = cntrItems.get(position).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(drawableName.toLowerCase());
				
				if(bitmap != null){
					Drawable drawableLeft = new BitmapDrawable(getResources(),  bitmap);		 
					
					drawableLeft.setBounds(0,0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
					((TextView) textView).setCompoundDrawables(drawableLeft, null, null, null);
				}else
					((TextView) textView).setCompoundDrawables(null, null, null, null);
				
					((TextView) textView).setCompoundDrawablePadding((int) (25 * resources.getDisplayMetrics().density + 0.5f));
			return view;
		}
		
	
	};
    builder.setAdapter(
    		countryArrAdapter,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the chosen code under the list's name and shows its flag; a non-US
					// choice removes the address, sets provinceParam and opens the province
					// dialog, and US restores the empty address field with the voice button.
					countryCode = cntrItems.get(which).getCode();
					screenInputs.put(countryListt.getName(), countryCode);
					ImageView v = (ImageView) findViewById(R.id.countrySelect);
					String drawableName = cntrItems.get(which).getCode() + ".png";
					Bitmap bitmap = getBitmapFromAsset(drawableName.toLowerCase());
					if(bitmap != null){
						v.setImageBitmap(Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true ));
						v.setVisibility(View.VISIBLE);
					}else
						v.setVisibility(View.INVISIBLE);
					
					dialog.dismiss();
					if(countryCode != null && !"US".equals(countryCode)){
						screenInputs.remove("address");
						ProvinceStateList provStateList = cntrItems.get(which).getProvinceStateList();
						provinceParam = provStateList != null ? provStateList.getName() : null;
						showProvinceList(provStateList);							
						addressField.setVisibility(View.GONE);
						View view = findViewById(R.id.citySpinner);					
						view.setVisibility(View.VISIBLE);
						view.setTag(cntrItems.get(which).getProvinceStateList());

					}else{
						addressField.setText("");
						findViewById(R.id.search).setVisibility(View.GONE);
						findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
						addressField.setVisibility(View.VISIBLE);
						findViewById(R.id.citySpinner).setVisibility(View.GONE);
					}
					
				}
			});
    AlertDialog alert = builder.create();
    alert.show();
}

/**
 * On ACTION_DOWN the spinner's tag decides the dialog: a province list opens provinces, any List
 * opens cities, and null opens countries; returning true consumes the touch so the spinner's own
 * dropdown stays closed, while other actions return false.
 */
public class SpinnerClicked implements View.OnTouchListener{

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
	      int action = event.getAction();
	      switch (action) {
	      case MotionEvent.ACTION_DOWN:
	    	  // ACTION_DOWN == 0, ACTION_UP == 1, ACTION_MOVE == 2  
				Object tag = v.getTag();
				if(tag instanceof ProvinceStateList){
					showProvinceList((ProvinceStateList) tag);
					return true;					
				}else if(tag instanceof List){
					callCityList((List<String>) tag);
					return true;
				}else if(tag == null){
					setupCountrySelection(HomeActivity.refineSettings);
					return true;
				}else
					Log.i(TAG, "Un expected Data " + tag);
				break;
	      }
	      return false;
	}
	
}
/**
 * A null province list empties the spinner; otherwise a chosen province's code is stored under the
 * list's name and the city dialog opens, and Cancel leaves the spinner holding one select-province
 * prompt.
 */
protected void showProvinceList(final ProvinceStateList stateProv)
{
	if(stateProv == null)
	{
		Spinner spinner = (Spinner)findViewById(R.id.citySpinner);
		spinner.setAdapter(null);
		return;
	}

	    AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
	    builder.setTitle(getString(R.string.select_str) + " " +stateProv.getLabel());
	    final Spinner citySpinner = (Spinner)findViewById(R.id.citySpinner);
	    builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str,
		        new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						citySpinner.setEnabled(true);
						List<String> items = new ArrayList<String>();
						items.add(getString(R.string.select_province));
						SearchableAdapter adapter = new SearchableAdapter(
								KWAdvanceFilterSearchV2.this, items);
						citySpinner.setAdapter(adapter);
					}

		        });
		
		final List<ProvienceState> data = stateProv.getProvienceList();
		final ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			 View view = super.getView(position, convertView, parent);
			 ((TextView) view.findViewById(android.R.id.text1)).setText(data.get(position).getName());
				return view;
			}
			

		};
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String s = data.get(which).getCode();
				screenInputs.put(stateProv.getName(), s);
				dialog.dismiss();
				callCityList(data.get(which).getCityList());
			}
			
		});
	    AlertDialog alert = builder.create();
	    alert.show();
}

/**
 * Works on a copy of the cities so filtering leaves the given list untouched; the same adapter
 * feeds the dialog list and the spinner, so a tapped position in the filtered list also selects
 * that city in the spinner.
 */
protected void callCityList(final List<String> cityList) 
{
	if(cityList == null)
		return;

	    AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		final View view = View.inflate(this, R.layout.city_list_dialague, null);
		ListView lv = (ListView) view.findViewById(R.id.list);	
		if (SearchProvider.getHomeBrand() != null) {
			view.findViewById(R.id.titleLayout).setBackgroundColor(SearchProvider.getHomeBrand().getHeaderColor());
			((TextView)view.findViewById(R.id.title)).setTextColor(SearchProvider.getHomeBrand().getHeaderTextColor());
		}

			List<String> arrayList = new ArrayList<String>(cityList);
		final SearchableAdapter adapter = new SearchableAdapter(this, arrayList);
	    
		final EditText edit = (EditText) view.findViewById(R.id.searchBox);
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString().toUpperCase();
				// The typed text is upper-cased before it goes to the adapter's filter.
				adapter.getFilter().filter(text);
	    		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		edit.setSingleLine();
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		
	
		final Spinner citySpinner = (Spinner)findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str,
		        new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						citySpinner.setEnabled(true);
						
					}
		        });
		citySpinner.setAdapter(adapter);
		// The tag is the full city list, so the next touch on the spinner opens this city dialog
		// again.
		citySpinner.setTag(cityList);
		
		lv.setAdapter(adapter);
	    builder.setView(view);
	    final AlertDialog alert = builder.create();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
				alert.dismiss();				
				citySpinner.setSelection(position);
            	if(!"Select City".equals(citySpinner.getSelectedItem().toString())){
            		screenInputs.put("city",citySpinner.getSelectedItem().toString());
            		
            	}
			}
		});
	    alert.show();
	    
	    
	    // Let the search box take input and show the keyboard
		alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
}

@Override
public void onGPSUpdate(Location location) {
		// Keeps the latest fix while registered between onResume and onPause.
		curentLocation = location;
}

/**
 * Suggestion adapter that colours each row's separator with the brand highlight colour, falling
 * back to "#000000" when no branding is loaded.
 */
class MyArrayAdapter<T> extends ArrayAdapter<T>{

	public MyArrayAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	public MyArrayAdapter(KWAdvanceFilterSearchV2 context, int resourceId,
			int textViewResourceId, List<T> objects)
	{

		super(context, resourceId, textViewResourceId, objects);
	}
		
	@Override 
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		BrandingInformation homeBrand = SearchProvider.getHomeBrand();
		BrandingInfo brandInfo = homeBrand != null ? SearchProvider.getHomeBrand().getBrinfoXmlObject() : null;
		int color = Color.parseColor(brandInfo != null ? brandInfo.getHighlightedColor() : "#000000");
		View separator = v == null ? null : v.findViewById(R.id.lineSeperator);
		if(separator != null)
			separator.setBackgroundColor(color);
		
		return v;	
	}
	
}
}
