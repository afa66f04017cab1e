/*
 * Runs a neighborhood search screen where the user picks a location by zip, by state and city, by
 * GPS or by voice, then opens a results page for the chosen search type. The chosen location lives
 * in public static fields, so it outlasts any one instance of the screen and is filled in again
 * when an index list activity returns with ID, KEY and VAL extras. onCreate binds the views and
 * calls onMyStart, which applies any index list choice, loads the refine settings in a
 * SearchRunnable unless advSettings is already cached, and then fills the screen. Setting
 * advSettings to null is how the code forces the next onMyStart to reload. Submit checks the
 * input, copies it into ProjectUtil.saLocation, asks the server for a location action in the
 * background and, on success, opens a web view or the group menu.
 */
package com.lorranix.android.search;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.IndexWrapper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.WebView;

/***
 * Manages the Neighborhood search
 */
public class NeighborhoodSearch extends AppActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener,GPSCallback {
	
	/**
	 * Street and zip, typed or resolved from GPS or voice; a newly chosen state blanks both, and a
	 * newly chosen city blanks the zip.
	 */
	public static String inputAddr;
	public static String inputZip;
	public static String selCountryKey = null;
	/**
	 * Display names and keys of the chosen state and city; setupNeighborhoodSearchScreen turns an
	 * empty name into "Select" and empties its key.
	 */
	public static String selState = null;
	public static String selStateKey;
	public static String selCity = null;
	public static String selCityKey;
	
	private Spinner _searchType;
	private Button _submit;
	private TextView _city;
	private TextView _state;
	private ImageButton _gpsLocator;
	private ImageButton voiceReco;
	/**
	 * Static so that the static cleanBeforeCallingIntent can read the zip; onDestroy clears it
	 * again.
	 */
	private static EditText _zipField;
	/** Zip typed on the last screen, kept when that screen is destroyed. */
	private static String lastZipText;
	/**
	 * Cached refine settings; null means the next onMyStart runs the background load, and loadGPS,
	 * a voice result and cleanBeforeCallingIntent all null it.
	 */
	public static RefineSettings advSettings;
	
	/**
	 * Static so that a value from an earlier intent is kept when a later intent carries no
	 * searchType extra.
	 */
	private static String searchType;
	private BrandingInformation _brandConfig = null;
	/**
	 * One-shot flags read by the background doSearch in onMyStart, which picks the GPS or voice
	 * branch from them.
	 */
	private static boolean doGPS = false;
	private static boolean doVoice = false;
	public static boolean isLastCallGPS=false; // flag to know the last call is from GPS.
	private Address address = null;
	
	/**
	 * Starts from the GPS manager's current fix; onGPSUpdate replaces it while this screen is the
	 * callback.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();
	private GPSManager gpsManager = null;
	
	protected SearchProvider _server;
	
	/**
	 * Paints the header with the home brand's color and image, falling back to the bundled
	 * login_header bitmap when the brand has no image; nothing changes when the layout has no
	 * HeaderBar or there is no brand.
	 */
	protected void addHeaderBar(){
		ViewGroup headerBar = (ViewGroup)this.findViewById(R.id.HeaderBar);
		if (headerBar!= null) {
			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null) {
				headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				
				Drawable headerImage = null;
				Bitmap hdrImg = _brandConfig.getHeaderImage();
				if (hdrImg != null) {
					headerImage = new BitmapDrawable(getResources(), hdrImg);
				}
				
				if (headerImage == null) {
					headerImage = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
				}
				
				if (headerImage != null) {
					((ImageView)headerBar.findViewById(R.id.headerimage)).setImageDrawable(headerImage);
				}
			}
		}
	}	
	
    @Override
    public void onLowMemory(){
    	super.onLowMemory();
    	CrashReporter.Log("LOW MEMORY CALLED");
    }

	@Override
	public void onStart() {
		super.onStart();		
		FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));	
		FlurryAgent.setContinueSessionMillis(1800000L); // 30 mins   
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
	public void onResume() {
		super.onResume();
		
		// Listening starts here and stops in onPause, so fixes arrive only while the screen is in
		// front; gpsManager must already exist from onCreate.
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		gpsManager = null; 
		// The context check clears the static view only when it still belongs to this activity, so
		// a newer instance's zip field is left alone.
		if (_zipField != null && _zipField.getContext() == this) {
			// Keeps the typed zip for cleanBeforeCallingIntent, then drops the view so the static
			// field does not hold this destroyed activity.
			lastZipText = ProjectUtil.textFromEntry(_zipField);
			_zipField = null;
		}
		finish();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		_brandConfig = SearchProvider.getHomeBrand();
		
	}
    @Override    
    public void onPause() {    	
    	super.onPause();
    	gpsManager.stopListening();    	
    	gpsManager.setGPSCallback(null); // remove this activivty from the callback.
    	
    }		
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
       // Must come before setContentView, or Android rejects the window feature request.
       this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    	gpsManager = new GPSManager();
        
		_server = SearchProvider.getInstance();
        this.setContentView(R.layout.neighborhood_search);
        addHeaderBar();
        
        String viewType = this.getIntent().getStringExtra("searchType");
        searchType = (viewType == null) ? searchType : viewType;

        _zipField = (EditText) this.findViewById(R.id.ZipEntry);
        
        _gpsLocator = (ImageButton) this.findViewById(R.id.GPSLocator);
        
        voiceReco = (ImageButton) this.findViewById(R.id.voiceReco);
        
        _city = (TextView) this.findViewById(R.id.citySpinner);
        
        _submit = (Button) this.findViewById(R.id.submit);
        _submit.setOnClickListener(this);
        
		// Runs after the views and _server are assigned, because the index list handling and the
		// screen setup use them.
		this.onMyStart();

		PackageManager pm = getPackageManager();

		Intent intent = new Intent();
	    intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    // The voice button is shown only when at least one installed activity handles speech
	    // recognition.
	    List<ResolveInfo> intentActivities = pm.queryIntentActivities(intent, 0);
		
		if(intentActivities.size() != 0){
	    	voiceReco.setVisibility(View.VISIBLE);
		}
		else{
	    	voiceReco.setVisibility(View.GONE);
		}
    }

	/**
	 * Applies a choice returned by the index list from the ID, KEY and VAL extras; with no extras,
	 * ID stays empty and nothing changes. For example, ID "STATE" with a KEY that differs from
	 * selStateKey (ignoring case) clears the city, zip, street and advSettings and makes that
	 * state the only advanced server parameter. Choosing the same key again changes nothing.
	 */
	public void handleIndexListSelections() {
		//see if we're coming from an index list menu
		//note that this needs to clear any value in the
		//menu location search entry except for state/city
		String id="", key="", val="";
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			id = extras.getString("ID");
			key = extras.getString("KEY");
			val = extras.getString("VAL");
		}
		if ("STATE".equals(id)) {
			if (selStateKey == null || !selStateKey.equalsIgnoreCase(key)) {	//state was selected
				selStateKey = key;
				selState = val;
				selCityKey = ""; //city reset, if any
				selCity = "";
				inputZip = "";
				inputAddr = "";
				advSettings = null;
				// Clearing first leaves the new state as the only advanced parameter, so no old
				// city filter remains.
				this._server.clearAdvancedSearchParams();
				this._server.setAdvancedSearchParams("state", selStateKey);
			}
		}
		else if ("CITY".equals(id)) {
			// A new city blanks only the zip; the state and the cached advSettings stay, so
			// onMyStart skips the reload.
			if (selCityKey == null || !selCityKey.equalsIgnoreCase(key)) {	//city as selected
				selCityKey = key;
				selCity = val;
				inputZip = "";
			}
		}
	}
	
	/**
	 * Request code 0 here is the one onActivityResult checks for.
	 */
	public void listenVoice(View view) {

		Intent intent = new Intent();
		intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");

		startActivityForResult(intent, 0);
	}

	@Override
	// call back from VoiceRecognitionActivity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 0 is used; the Address under RETPARAM supplies the
		// lat and lon that the doVoice branch of onMyStart resolves.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			address = (Address) data.getSerializableExtra("RETPARAM");

			doVoice = true;
			// clear full search param and redo a simple search
			advSettings = null;
			onMyStart();
		}
	}
	
	/**
	 * Calls super.onStart rather than this.onStart, so the analytics session is not restarted each
	 * time GPS, a voice result or onCreate reloads the screen.
	 */
	public void onMyStart(){
		super.onStart();
		addHeaderBar();
		handleIndexListSelections();
		
        //load up the refine options
		SearchRunnable sr = new SearchRunnable(this, 1, "Loading Cities...") {		
			@Override
			protected void doSearch() {
				
				if (doGPS) {
					isLastCallGPS=true;
					// Prefers the fix from onGPSUpdate and otherwise asks for the best last known
					// one; with neither, only the settings load and doGPS stays set.
					curentLocation = (curentLocation == null ? gpsManager.getBestLastKnownLocation(getApplicationContext()) : curentLocation);
					if (curentLocation == null) {
						advSettings = _server.getAdvancedSettings();
						return;
					}
					
					Address addr = _server.getAddressByLocInfo(curentLocation.getLatitude(), curentLocation.getLongitude());
					if (addr != null) {
						NeighborhoodSearch.inputAddr = addr.getStreet();
						NeighborhoodSearch.inputZip = addr.getZip();
						// The resolved address gives one value per field, so the city and state
						// names double as their keys.
						NeighborhoodSearch.selCity = NeighborhoodSearch.selCityKey = addr.getCity();
						NeighborhoodSearch.selState = NeighborhoodSearch.selStateKey = addr.getState();
						NeighborhoodSearch.this._server.setAdvancedSearchParams("state", addr.getState());
					}
					doGPS = false;
				} else if (doVoice) {
					// onActivityResult sets address before doVoice, so it is filled here; unlike
					// GPS, the voice branch also sets the city as a server parameter.
					Address addr = _server.getAddressByLocInfo(address.getLat(), address.getLon());
					if (addr != null) {
						NeighborhoodSearch.inputAddr = addr.getStreet();
						NeighborhoodSearch.inputZip = addr.getZip();
						NeighborhoodSearch.selCity = NeighborhoodSearch.selCityKey = addr.getCity();
						NeighborhoodSearch.selState = NeighborhoodSearch.selStateKey = addr.getState();
						NeighborhoodSearch.this._server.setAdvancedSearchParams("state", addr.getState());
						NeighborhoodSearch.this._server.setAdvancedSearchParams("city", addr.getCity());
					}
					doVoice = false;
				}
				
				// Reached by every path except GPS without a location, which loads the settings
				// itself before returning.
				advSettings = _server.getAdvancedSettings();
			}
			
			@Override
			protected void doneLoading() {
				setupNeighborhoodSearchScreen();				
			}
		};
		// With cached settings, doneLoading runs straight away on this thread and doSearch is
		// skipped.
		if (advSettings == null) {
			sr.setCancelable(false);
			sr.go();
		} else {
			sr.doneLoading();
		}		
	}
	
	private void setupNeighborhoodSearchScreen() {
		// A non-empty last error from DataProvider is shown in an alert and stops setup before any
		// view is filled.
		String errorMessage = DataProvider.getLastError();
		
		if (errorMessage != null && !errorMessage.equals("")) {
			ProjectUtil.doAlertDialog(errorMessage, this, true);
			return;
		}		
		
		this._state = (TextView) this.findViewById(R.id.stateSpinner);
		if (_state != null) {
			// The STATE option's selected key, when present, overrides selState with that key's
			// display value.
			RefineOption ro = advSettings.getRefineOption("STATE");
			if (ro != null) {
				String statecode = ro.getSelectedItemKey();
				if (statecode != null && statecode.length() > 0) {
					selState = ro.getValue(statecode);
				}
			}
			if (selState == null || "".equals(selState)) {
				// "Select" is the placeholder that validateInputParams treats as no choice.
				selState = "Select";
				selStateKey = "";
			}
			
			this._state.setText(selState);
			this._state.setOnClickListener(this);
		}
		
		this._city = (TextView) this.findViewById(R.id.citySpinner);
        if (_city != null) {
			if (selCity == null || "".equals(selCity)) {
				selCity = "Select";
				selCityKey = "";
			}
			
			this._city.setText(selCity);
			this._city.setOnClickListener(this);
        }	
        
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
        // intrinsic size first.
        final Drawable x = getResources().getDrawable(R.drawable.close);
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        
        if (_zipField != null) {
        	this._zipField.setText(inputZip);
        }
        // The phone input class brings up a numeric keypad for the zip digits.
        _zipField.setRawInputType(InputType.TYPE_CLASS_PHONE);
        
        _zipField.setCompoundDrawables(null, null, x, null);
        ImageView image = new ImageView(this);
        image.setImageDrawable(x);
        image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_zipField.setText("");
			}
        });
        // Tapping the zip field empties it.
        _zipField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_zipField.setText("");
			}
        });
        
        if (_gpsLocator != null) {
        	_gpsLocator.setOnClickListener(this);
        }
        
        if (voiceReco != null) {
        	voiceReco.setOnClickListener(this);
        }
        
        // The search type list comes from the DATA_TYPE option, preselected at the adapter's
        // selected index.
        _searchType = (Spinner) findViewById(R.id.searchTypeSpinner);
        if (this._searchType != null) {
        	if (advSettings != null) {
        		RefineOption ro = advSettings.getRefineOption("DATA_TYPE");
        		if (ro != null) {
        			CustomAdapter adapter = new CustomAdapter(this, ro);
        			_searchType.setPrompt("Select Search Type");
        			_searchType.setAdapter(adapter);
        			_searchType.setSelection(adapter.getSelectedItemIndex());
        			_searchType.setOnItemSelectedListener(this);
        		}
        	}
        }
	}

	/**
	 * Shows a non-cancelable error dialog whose OK button closes it and, when goBack is true, also
	 * finishes this screen; every call in this class passes false.
	 */
	protected void doAlertDialog(String msg, final boolean goBack) {
		final NeighborhoodSearch handle = this;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (goBack)
					((Activity)handle).finish();
			}
		};
		
    	AlertDialog.Builder dbuilder = new AlertDialog.Builder(this)
    			.setCancelable(false);

    	dbuilder.setIcon(R.drawable.icon);
    	dbuilder.setTitle(this.getString(R.string.error_title));
    	dbuilder.setMessage(msg);
    	dbuilder.setNeutralButton("OK", clickListener);
    	AlertDialog dg = dbuilder.create();
    	dg.show();

    }
	
	/**
	 * Spinner changes are not acted on here.
	 */
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long val) {
	}
	
	public void onNothingSelected(AdapterView<?> adapterView) {
		
	}
	
	/**
	 * Routes clicks by view id. State and city open IndexedList with the option's map, its type as
	 * ID and this class name; on return, handleIndexListSelections compares that ID with STATE and
	 * CITY.
	 */
	public void onClick(View view) {
		int id = view.getId();
		
		if(id == R.id.stateSpinner) {
			RefineOption ro = advSettings.getRefineOption("STATE");
			if (ro != null && ro.getSize() > 0) {
				Intent i = new Intent();
				IndexWrapper wrapper = new IndexWrapper(ro.getMap());
				i.setClassName(this, "com.lorranix.android.search.IndexedList");
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("IW", wrapper);
		        bundle.putString("ID", ro.type);
		        bundle.putString("CLASS","com.lorranix.android.search.NeighborhoodSearch");
		        i.putExtras(bundle);
		        // CLEAR_TOP reuses an IndexedList already in the task and drops the activities
		        // above it.
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        this.startActivity(i);
			} else {
				doAlertDialog("No state list is available. Please try again", false);
			}
		} else if (id == R.id.citySpinner) {
			// A missing or empty CITY option is reported as needing a state first.
			RefineOption ro = advSettings.getRefineOption("CITY");
			if (ro != null && ro.getSize() > 0) {
				Intent i = new Intent();
				IndexWrapper wrapper = new IndexWrapper(ro.getMap());
				i.setClassName(this, "com.lorranix.android.search.IndexedList");
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("IW", wrapper);
		        bundle.putString("ID", ro.type);
		        bundle.putString("CLASS","com.lorranix.android.search.NeighborhoodSearch");
		        i.putExtras(bundle);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        this.startActivity(i);
			} else {
				doAlertDialog("Please select a State before selecting a city",false);
			}
			
		} else if (id == R.id.GPSLocator ) {
			this.loadGPS();
		} else if (id == R.id.voiceReco) {
			this.listenVoice(view);
		} else if (id == R.id.submit) {	
			handleSearchActions();
		}
	}
	
	/**
	 * Nulling advSettings makes onMyStart run the background load, where doGPS picks the GPS
	 * branch.
	 */
	private void loadGPS(){
		doGPS = true;
		advSettings = null;
		onMyStart();
	}
	
	public void handleSearchActions(){
		
		String zip = ProjectUtil.textFromEntry(_zipField);
		// City and state come from the labels, so they may still read "Select", which
		// validateInputParams rejects.
		String city = _city.getText() + "";
		String state = _state.getText() + "";
		final String searchInputErrorMsg = "Invalid address";
		
		//validate zip or city state combination.
		if (validateInputParams(zip, city, state) == false) {
			return;
		}
		// saLocation is cleared and then filled; the state is replaced by the STATE option's
		// selected key when there is one, so the key is sent, not the display name.
		ProjectUtil.clearSALocationParams();
		ProjectUtil.saLocation.setZip(zip);
		ProjectUtil.saLocation.setCity(city);
		ProjectUtil.saLocation.setState(state);
		RefineOption ro = advSettings.getRefineOption("STATE");
		if (ro != null) {
			String statecode = ro.getSelectedItemKey();
			if (statecode != null && statecode.length() > 0) {
				ProjectUtil.saLocation.setState(statecode);
			}
		}

		// doSearch always replaces error, so the toast shows the server's message or the fallback
		// text. The returned URL only signals success, because showNextScreen builds its own URL.
		SearchRunnable searchRunnable = new SearchRunnable(this, 1, "Loading") {
			String url = null;
			String error = searchInputErrorMsg;
			
			@Override
			protected void doneLoading() {
				ProjectUtil.setAreaViewDataType(searchType);
				if (this.url != null) {
					showNextScreen(searchType);
				} else {
					Toast.makeText(NeighborhoodSearch.this, error, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			protected void doSearch() {
				Response response = _server.doLocationAction(searchType);
				
				WebView webView = (response != null) ? response.getWebView() : null;
				this.url = (webView != null) ?	webView.getURL() : null;
		        com.lorranix.android.xml.Error err = (response != null) ? response.getError() : null;
				this.error = (err != null) ? err.getErrorMessage() : "Couldn't get the wiki page";
			}			
		};
		searchRunnable.go();
	}
	
	/**
	 * Builds the next screen from searchType: STATS opens GroupMenu with no URL, PANORAMIO opens
	 * the web view on Panoramio.jsp, and any other value, null included, opens it on Wiki.jsp.
	 */
	protected void showNextScreen(String searchType) {
		StringBuilder url = new StringBuilder(DataProvider.getBaseURL());

		//setup vars for main activity menu for this search type

		ProjectUtil.setAreaViewDataType(searchType);

		Intent intent = new Intent();

		if ("PANORAMIO".equalsIgnoreCase(searchType)) {
			// The URL reads base, page, ";jsessionid=" plus the session id, "?" plus the
			// saLocation query, then the device width and height; it is encoded before being
			// passed as the url extra.
			url
			.append("Panoramio.jsp;jsessionid=")
			.append(DataProvider._jsessionid)
			.append("?").append(ProjectUtil.saLocation.toURLString())
			.append("&width=").append(ProjectUtil.DEVICE_WIDTH)
			.append("&height=").append(ProjectUtil.DEVICE_HEIGHT);
			intent.setClassName(this, ProjectUtil.getWebViewActivityClass());
			intent.putExtra("url", ProjectUtil.encode(url.toString()));
			intent.putExtra("popup", "true");
			intent.putExtra("area", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if ("STATS".equalsIgnoreCase(searchType)) {
			intent.setClassName(this, "com.lorranix.android.results.GroupMenu");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			url
			.append("Wiki.jsp;jsessionid=")
			.append(DataProvider._jsessionid)
			.append("?").append(ProjectUtil.saLocation.toURLString())
			.append("&width=").append(ProjectUtil.DEVICE_WIDTH)
			.append("&height=").append(ProjectUtil.DEVICE_HEIGHT);
			intent.setClassName(this, ProjectUtil.getWebViewActivityClass());
			intent.putExtra("url", ProjectUtil.encode(url.toString()));
			intent.putExtra("popup", "true");
			intent.putExtra("area", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		this.startActivity(intent);
	}
	
	/**
	 * With a blank zip, the state and the city must each be non-blank and not "Select"; otherwise
	 * the zip must be exactly five digits. "12345" passes, while "1234" and "12345-6789" fail.
	 */
	private boolean validateInputParams(String zip, String city, String state) {
		if (zip == null || zip.trim().length() <= 0) {
			if (state == null || state.trim().length() == 0 || "Select".equals(state)) {
				doAlertDialog("Please select State and City or enter zip.", false);
				return false;
			}
			if (city == null || city.trim().length() == 0 || "Select".equals(city)) {
				doAlertDialog("Please select City or enter zip.", false);
				return false;
			}
		}
		else if (!zip.matches("\\d{5}")) {
			doAlertDialog("Please enter valid zip.", false);
			return false;
		}

		return true;
	} 
	
	/**
	 * Blanks every location field but leaves advSettings and the server's advanced parameters as
	 * they are.
	 */
	public static void cleanRetainedValues() {
		inputZip = "";
		inputAddr = "";
		selCountryKey = "";
		selCity = "";
		selCityKey = "";
		selState = "";
		selStateKey = "";
	}
	
	/**
	 * Saves the zip into inputZip from the live field, or from the text kept by onDestroy, so the
	 * next setup restores it; nulling advSettings forces a reload.
	 */
	public static void cleanBeforeCallingIntent() {
	    if (_zipField != null) {
	    	inputZip = ProjectUtil.textFromEntry(_zipField);
	    } else if (lastZipText != null) {
	    	inputZip = lastZipText;
	    }
	    advSettings = null;
	}

	/**
	 * Keeps the newest fix so that the GPS branch of doSearch uses it instead of the last known
	 * location.
	 */
	public void onGPSUpdate(Location location) {
		this.curentLocation = location;
	}
	
}
