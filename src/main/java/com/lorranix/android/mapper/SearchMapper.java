/*
 * Shows search results as markers on a map and lets the user search again from the visible area,
 * their own location, a typed or spoken address, or a refine screen. Results come in one of two
 * ways: through the static setResultSet hand-off, which doCreate uses once, or through a
 * SearchRunnable whose doSearch fills a fresh PlaceResults and whose doneLoading builds or
 * refreshes the map. setupMapper builds the screen once: controls, address-field listeners, header
 * bar, the MapView held in the static _mapper, a location overlay and one PropertyOverlayNew bound
 * to the current results. Later searches (doReSearch, searchGPS) replace _mapResults and call
 * reFreshResults, which swaps in a new property overlay, recenters and zooms. onResume turns GPS
 * listening and the location dot on; onPause turns them off and stops the shake reader.
 */
package com.lorranix.android.mapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.ISearchResultsMap;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.results.ResultDetail;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.search.AddressList;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Address;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the activity and as its own GPS callback and click listener, so every button wired in
 * initControls and addHeaderBar is handled in onClick.
 */
public class SearchMapper extends MapActivity implements ISearchResultsMap, GPSCallback, View.OnClickListener {
	private ImageButton currentLocationBtn, voiceBtn, mapLayerBtn, searchBtn;
	private Button reSearchBtn;
	protected SearchProvider server = null;
	/**
	 * Static, so every instance of this activity shares one map reference. onDestroy clears it
	 * only when it belongs to the instance being destroyed. Many methods check it for null because
	 * posted or delayed work can run after that point.
	 */
	protected static MapView _mapper;
	protected PlaceResults _mapResults;
	/**
	 * One-shot hand-off slot. setResultSet fills it before launch and doCreate empties it, so each
	 * handed-off result set is used by exactly one creation.
	 */
	private static PlaceResults _temp = null;
	/**
	 * Set to false on every pause and never set back in this class; being static, the value is
	 * shared across instances.
	 */
	protected static boolean isFirsttime = true;
	protected static BrandingInformation _brandConfig;
	public static final int MAP_VIEW_ID = 2;
	public static final String MAP_VIEW_LABEL = "Map";
	private static final String MAP_LAYERS_SAT = "layerssat";
	private static final String MAP_LAYERS_TRA = "layerstra";
	private boolean _lockoutEnter;
	private EditText _addressField;
	/**
	 * Reference center for pixelsToLocation and getPixalDistance, captured by updateMapCenter.
	 * Those helpers project it to pixels, so it must be set first; setupMapper sets it as its last
	 * step.
	 */
	GeoPoint mapCenter = null;
	private ViewGroup searchLayout;
	private ViewGroup researchLayout;
	private int _orientation;
	protected ShakeReader _shakeReset;
	/**
	 * Latitude and longitude in microdegree ints, the unit GeoPoint takes, written by the
	 * centering methods before each GeoPoint is built.
	 */
	private int _mapLat, _mapLon;
	/**
	 * Starts from GPSManager's static current fix when the activity object is created, then is
	 * overwritten by onGPSUpdate, panToLocation and listenGPS.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();
	protected GPSManager gpsManager = null;

	/**
	 * Read from the launching intent, defaulting to 1, and passed to SearchProvider.searchAll.
	 * Actions overwrite it before searching: 9 after the yes/no error alert, 8 for a re-search of
	 * the visible area, 0 for the GPS search. Its value also decides whether doReSearch keeps the
	 * user's zoom.
	 */
	public int searchtype = 1;// check the search type

	private View _callButton;
	/**
	 * Converts degrees to the microdegree ints GeoPoint uses: 37.5 degrees becomes 37500000.
	 */
	protected static final int FLOAT_MULTIPLIER = 1000000;
	/**
	 * Stored answer to the "search here?" prompt. MANUAL asks each time, AUTO searches without
	 * asking, STOP never searches. Only a ticked remember box moves the mode away from MANUAL.
	 */
	protected static final int MODE_LOC_RS_MANUAL = -1, MODE_LOC_RS_STOP = 0, MODE_LOC_RS_AUTO = 1;
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	/**
	 * doReSearch uses it as the x of the top-right screen corner when it reads the northern and
	 * eastern edges of the visible area.
	 */
	protected static final int SCREEN_WIDTH = ProjectUtil.DEVICE_WIDTH;
	/**
	 * Pixels trimmed from each edge of the map's drawing rectangle when testing whether a location
	 * is on screen. For a map 480 pixels wide, x must be at least 18 and below 462.
	 */
	static final int MAP_BOUNDARY = 18;// the outer boundary area of map
	/**
	 * Share of the device width that the map must move before the re-search button appears. On a
	 * device 480 pixels wide, the center must move more than 96 pixels.
	 */
	static final float MIN_RESEARCH_DISTANCE_PERCENT = .2f;

	/**
	 * Starts as MANUAL, so the first off-centre location update asks the user rather than
	 * searching.
	 */
	int locationResearchMode = MODE_LOC_RS_MANUAL;// flag to track
													// auto-search
													// preferences
													// for reset
	boolean rememberAction = false, isAlertShown = false;
	/**
	 * Set before an automatic search and cleared in doReSearch's doneLoading, so location updates
	 * cannot start a second automatic search while one is running.
	 */
	public boolean isSearching = false;
	/**
	 * isReSearched is set when the user presses the re-search button and cleared after a GPS
	 * search. While it is true, location-driven prompts and searches are skipped.
	 */
	boolean isReSearched = false, dontFollow = true, voiceAvailable = false;

	/**
	 * Menu item ids double as the codes handled in handleOptionsItemSelection. MENU_LIST and
	 * MENU_PHOTO are never added to the menu here; the view-type dialog is the only way to reach
	 * them.
	 */
	protected static final int MENU_LIST = 0;
	private static final int MENU_SAVE = 1;
	private static final int MENU_REFINE = 2;
	protected static final int MENU_ADDR_SRCH = 3;
	private static final int MENU_AREA = 5;
	protected static final int MENU_VIEW = 7;
	private static final int MENU_PHOTO = 6;
	private static final int MENU_HOME = 8;
	private static final int MENU_CALL = 10;
	/**
	 * The menu hint toast in setupMapper appears only while the login count is below this value,
	 * so on the first three logins.
	 */
	protected static final int MAP_TOAST_CUTOFF = 3;
	int defaultView = -1; // Default view can be 0-List, 1-Photo 2-Map

	protected MyLocationOverlay mlo;
	private Property prop;
	private static Property tProp;
	protected ZoomButtonsController zoomControls = null;

	/**
	 * Hands over results with no single property attached, so goToList later opens the results
	 * list instead of a detail screen.
	 */
	public static void setResultSet(PlaceResults results) {
		setResultSet(results, null);
	}

	/**
	 * Stores results and an optional property statically for the next onCreate to pick up. Two
	 * calls before a launch keep only the later pair.
	 */
	public static void setResultSet(PlaceResults results, Property prop) {
		_temp = results;
		tProp = prop;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The GPS manager is created before doCreate because onResume, which always follows, uses
		// it without a null check.
		super.onCreate(savedInstanceState);
		gpsManager = new GPSManager();
		searchtype = getIntent().getIntExtra("searchtype", 1);

		server = SearchProvider.getInstance();
		// The voice button is offered only if some installed activity answers the
		// speech-recognition intent. With none, the address field shows the search button instead.
		List<ResolveInfo> voiceReco = getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (voiceReco.size() != 0) {
			voiceAvailable = true;
		} else {
			voiceAvailable = false;
		}
		defaultView = ProjectUtil.readPrefIntParam(SearchMapper.this, "default_view_new");
		// Any exception while building the screen is logged and reported, then shown in a
		// one-argument doAlert, whose OK button finishes the activity.
		try {
			doCreate();
		} catch (Exception e) {
			Log.e("Search Mapper", "Exception in Search Mapper", e);
			CrashReporter.Log("Exception in Search Mapper " + CrashReporter.getStackTrace(e));
			doAlert(getString(R.string.general_exception_error));
		}
	}

	/**
	 * Runs after onCreate and on every return to the front. It restarts GPS updates with this
	 * activity as the callback and turns the location dot back on, because onPause stopped both.
	 * It then redraws the results, which also repaints the header.
	 */
	@Override
	public void onResume() {
		super.onResume();
		gpsManager.startListening(getApplicationContext());

		gpsManager.setGPSCallback(this);

		if (mlo != null && !mlo.isMyLocationEnabled())
			mlo.enableMyLocation();
		hidePropBubble();
		reFreshResults(false);
	}

	protected void doCreate() {
		// Must come before any setContentView, which setupMapper calls; the platform rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// verify if it started out of memory
		if (ProjectUtil.isAppKilled(this))
			return;
		// Takes the handed-off results and property once and clears the static slots so a later
		// launch does not reuse them.
		if (_temp != null) {
			_mapResults = _temp;
			_temp = null;
		}
		if (tProp != null) {
			prop = tProp;
			tProp = null;
		}
		// Without handed-off results, a search runs first and setupMapper runs in its doneLoading;
		// with them, the map is built at once.
		if (_mapResults == null) {
			doMapSearch();
		} else {
			setupMapper();
		}
		CrashReporter.Log("Mapper Activity");
	}

	/**
	 * Called after setup, re-search and zoom so that distances measured from mapCenter reflect the
	 * latest view.
	 */
	public void updateMapCenter() {
		// delayed calls can arrive after onDestroy has released the map
		if (_mapper != null)
			mapCenter = _mapper.getMapCenter();
	}

	/**
	 * SearchRunnable.go drives two steps: doSearch replaces _mapResults with a newly filled
	 * PlaceResults, then doneLoading builds the whole map screen around those results.
	 */
	protected void doMapSearch() {
		// define and predefine actions
		SearchRunnable runnable = new SearchRunnable(this, 2, getString(R.string.searching_str)) {
			@Override
			protected void doSearch() {
				_mapResults = new PlaceResults();
				server.searchAll(searchtype, _mapResults);
			}

			@Override
			protected void doneLoading() {
				hidePropBubble();
				setupMapper();
			}
		};

		// start runnable
		runnable.go();
	}

	/**
	 * Keeps the right-hand buttons in step with the address field. With text, only search shows.
	 * When empty and focused, voice shows if available, otherwise search. When empty and
	 * unfocused, the location and layers buttons come back.
	 */
	protected void setupAddresField() {

		if (_addressField == null)
			_addressField = (EditText) findViewById(R.id.AddressField);

		// Returns false so the EditText still handles the touch itself (cursor, keyboard) after
		// the button row is adjusted.
		_addressField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidePropBubble();
				if (v.isFocused()) {
					String text = ProjectUtil.textFromEntry((EditText) v);
					if (text != null && text.length() >= 1) {
						// Remove other buttons
						currentLocationBtn.setVisibility(View.GONE);
						mapLayerBtn.setVisibility(View.GONE);
						voiceBtn.setVisibility(View.GONE);
						searchBtn.setVisibility(View.VISIBLE);

					} else {
						// Remove other buttons
						currentLocationBtn.setVisibility(View.GONE);
						mapLayerBtn.setVisibility(View.GONE);
						if (voiceAvailable) {
							voiceBtn.setVisibility(View.VISIBLE);
							searchBtn.setVisibility(View.GONE);
						} else {
							voiceBtn.setVisibility(View.GONE);
							searchBtn.setVisibility(View.VISIBLE);
						}
					}
				}
				return false;
			}
		});
		// Losing focus also hides the soft keyboard. The location and layer buttons return only
		// when the field is empty, so typed text keeps the search button showing.
		_addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					currentLocationBtn.setVisibility(View.GONE);
					mapLayerBtn.setVisibility(View.GONE);
					if (voiceAvailable) {
						voiceBtn.setVisibility(View.VISIBLE);
						searchBtn.setVisibility(View.GONE);
					} else {
						voiceBtn.setVisibility(View.GONE);
						searchBtn.setVisibility(View.VISIBLE);
					}
				} else {
					String text = ProjectUtil.textFromEntry((EditText) v);
					if (text == null || text.length() < 1) {
						currentLocationBtn.setVisibility(View.VISIBLE);
						mapLayerBtn.setVisibility(View.VISIBLE);
						voiceBtn.setVisibility(View.GONE);
						searchBtn.setVisibility(View.GONE);
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_addressField.getWindowToken(), 0);
				}
			}
		});
		// Runs after every edit. Clearing the text switches to voice or search but never restores
		// the location and layers buttons; that happens only on focus loss.
		_addressField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() >= 1) {
					currentLocationBtn.setVisibility(View.GONE);
					mapLayerBtn.setVisibility(View.GONE);
					voiceBtn.setVisibility(View.GONE);
					searchBtn.setVisibility(View.VISIBLE);
				} else {
					// Remove other buttons
					currentLocationBtn.setVisibility(View.GONE);
					mapLayerBtn.setVisibility(View.GONE);
					if (voiceAvailable) {
						voiceBtn.setVisibility(View.VISIBLE);
						searchBtn.setVisibility(View.GONE);
					} else {
						voiceBtn.setVisibility(View.GONE);
						searchBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Order matters: setContentView must run before initControls and setupAddresField look up
	 * their views. The map must exist before updateMapModes and addOverlays use _mapper.
	 */
	protected void setupMapper() {
		setContentView(R.layout.results_map);

		// get and store handles on results controls
		initControls();
		// set on focus change listener for text field
		setupAddresField();
		// set up brand header bar and buttons
		addHeaderBar(true);
		// show an alert if the search failed or returned nothing
		checkError();

		// The MapView is built in code with the key from resources and added into the mapView
		// container, so its life matches this screen's content.
		_mapper = new MapView(this, getString(R.string.map_key));
		_mapper.setFocusable(true);
		_mapper.setFocusableInTouchMode(true);

		updateMapModes();
		((LinearLayout) findViewById(R.id.mapView)).addView(_mapper, new LinearLayout.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));

		_mapper.setBuiltInZoomControls(true);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		((ZoomControls) _mapper.getZoomButtonsController().getZoomControls()).setLayoutParams(layoutParams);
		// The same controller is passed to setupZoomControlls, which replaces its zoom listener so
		// that each zoom can trigger a re-search.
		zoomControls = _mapper.getZoomButtonsController();
		setupZoomControlls(zoomControls);
		_mapper.setClickable(true);
		_mapper.getZoomButtonsController().setAutoDismissed(true);
		addOverlays(_mapper);

		// The shake reader is created only for result sets whose search type is 0 or 1;
		// stopListeners handles a null reader for the other types.
		int stype = _mapResults.getSearchType();
		if (stype == 1 || stype == 0) {
			_shakeReset = new ShakeReader(this);
		}
		if (ActivityCommon.getLoginCount() < MAP_TOAST_CUTOFF) {
			Toast.makeText(this, getResources().getString(R.string.menu_prompt), Toast.LENGTH_LONG).show();
		}

		// Zoom and center are set from the results first, and mapCenter is recorded afterwards, so
		// later pan distances are measured from the fitted view.
		setZoomLevel();
		updateMapCenter();
	}

	/**
	 * Zoom-in while the default view is the map only zooms. Every other zoom waits 800 ms, logs an
	 * analytics event and calls onZoomControllClick, which re-searches the visible area.
	 */
	protected void setupZoomControlls(ZoomButtonsController zoomController) {
		zoomController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			// While true, further zoom taps are dropped until the pending delayed re-search has
			// run, so rapid taps cause one search rather than several.
			volatile boolean wait = false;

			@Override
			public void onZoom(final boolean zoomIn) {
				if (wait)
					return;

				wait = true;
				if (zoomIn) {
					_mapper.getController().zoomIn();
				} else {
					_mapper.getController().zoomOut();
				}
				if (zoomIn && defaultView == SearchMapper.MAP_VIEW_ID) {
					wait = false;
				} else {
					// The delay means doReSearch reads the map bounds 800 ms after the zoom call
					// instead of at once.
					_mapper.postDelayed(new Runnable() {
						public void run() {
							FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected",
									zoomIn ? "Zoom-in" : "Zoom-out");
							onZoomControllClick();
							wait = false;
						}
					}, 800L);
				}
			}

			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		});
	}

	/**
	 * Returns false and shows an alert when the data layer reports an error or the results are
	 * missing, errored or empty. Either way it also toggles the search bar, which initControls had
	 * hidden, so the bar opens. Status code 01006 gets a yes/no alert; other errors get a plain
	 * alert that leaves the activity open. Unlike reFreshResults, it does not clear DataProvider's
	 * error.
	 */
	protected boolean checkError() {
		String error = DataProvider.getLastError();
		String errCode = DataProvider.getLastStatusCode();

		if (error != null && !error.equals("")) {
			if ("01006".equals(errCode)) {
				doAlert(error, getString(R.string.dialog_yes), getString(R.string.dialog_no));
			} else {
				doAlert(error, false);
			}
			toggleSearchBar();
			return false;
		}

		if (_mapResults == null || _mapResults.isError() || _mapResults.isEmpty()) {
			// stay on map view and show alert
			doAlert(getString(R.string.no_results_error), false);
			toggleSearchBar();
			return false;
		}

		return true;
	}

	/**
	 * Both bars start hidden. This activity is the click listener for all five buttons, so each
	 * button id needs a branch in onClick.
	 */
	protected void initControls() {
		_addressField = ((EditText) findViewById(R.id.AddressField));

		researchLayout = ((ViewGroup) findViewById(R.id.reSearchLayout));
		if (researchLayout != null) {
			researchLayout.setVisibility(View.GONE);
		}

		searchLayout = ((ViewGroup) findViewById(R.id.SearchBar));
		if (searchLayout != null) {
			searchLayout.setVisibility(View.GONE);
		}

		currentLocationBtn = (ImageButton) findViewById(R.id.GPSLocator);
		currentLocationBtn.setOnClickListener(this);

		mapLayerBtn = (ImageButton) findViewById(R.id.layersButton);
		mapLayerBtn.setOnClickListener(this);

		voiceBtn = (ImageButton) findViewById(R.id.voiceReco);
		voiceBtn.setOnClickListener(this);

		searchBtn = (ImageButton) findViewById(R.id.search);
		searchBtn.setOnClickListener(this);

		reSearchBtn = (Button) findViewById(R.id.reSearch);
		reSearchBtn.setOnClickListener(this);
	}

	protected PlaceResults getResultSet() {
		return _mapResults;
	}

	protected int getOrientation() {
		return _orientation;
	}

	protected void toggleSearchBar() {
		if (searchLayout == null)
			searchLayout = ((ViewGroup) findViewById(R.id.SearchBar));
		// Flips between shown and gone. When shown, it takes focus and hides the re-search button,
		// so the two never appear together.
		searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.requestFocus();
			hideResearchLayout();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to a screen with results turns the location dot back on and rebinds each
		// property overlay to the current _mapResults, which may have changed while away.
		if (_mapResults == null || _mapResults.isError() || _mapResults.isEmpty()) {
			// stay on map view and show alert
			doAlert(getString(R.string.no_results_error), false);
		} else {
			if (mlo != null && !mlo.isMyLocationEnabled())
				mlo.enableMyLocation();

			List<Overlay> overLays = _mapper.getOverlays();
			for (int i = 0; i < overLays.size(); i++) {
				if (overLays.get(i) instanceof PropertyOverlayNew) {
					((PropertyOverlayNew) overLays.get(i)).reset(_mapResults);
				}
			}
		}
		// Re-arms the Enter key in the address field, which dispatchKeyEvent locks after launching
		// an address search.
		_lockoutEnter = false;
	}

	@Override
	public void onDestroy() {
		if (mlo != null)
			mlo.disableMyLocation();
		super.onDestroy();
		stopListeners();
		// A newer instance may already have replaced the static map, so it is cleared only when it
		// was created with this activity as its context.
		if (_mapper != null && _mapper.getContext() == this)
			_mapper = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mlo != null)
			mlo.disableMyLocation();
		isFirsttime = false;

		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);

		stopListeners();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void stopListeners() {
		if (_shakeReset != null) {
			_shakeReset.stop();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter in the address field opens AddressList with the typed text. The lockout matters
		// because both the key-down and the key-up events pass through here, and later presses
		// would launch again; only onRestart clears it.
		if (getCurrentFocus() == _addressField) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !_lockoutEnter) {
				String adr = ProjectUtil.textFromEntry(_addressField);
				sendIntent(AddressList.class, "addresshack", true, "address", adr, "gomap", true);
				_lockoutEnter = true;
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	protected void userPanned() {
		// this is to clear focus on address text view after zoom action.
		findViewById(R.id.AddressField).clearFocus();
	}

	private void doAlert(String message, String yes, String no) {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// "Yes" re-searches the visible area with search type 9, whose doneLoading fits
				// the zoom to the new results instead of keeping the current zoom.
				searchtype = 9;
				doReSearch();
			}
		};

		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(message);
		winAlert.setNeutralButton(yes, positiveListener);
		winAlert.setNegativeButton(no, negativeListener);
		winAlert.create().show();
	}

	/**
	 * The single-argument form finishes the activity when OK is pressed; it is used for failures
	 * during creation.
	 */
	private void doAlert(String message) {
		doAlert(message, true);
	}

	private void doAlert(String message, final boolean finish) {
		SearchMapper handle = this;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// With finish false, OK only closes the alert and the user stays on the map, for
				// example to retry through the search bar.
				if (finish) {
					((Activity) handle).finish();
				}
			}
		};
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);
		winAlert.setIcon(R.drawable.icon);
		winAlert.setTitle(getString(R.string.error_title));
		winAlert.setMessage(message);
		winAlert.setNeutralButton("OK", listener);
		winAlert.create().show();
	}

	protected void addHeaderBar(boolean showCall) {
		final ViewGroup vg = ((ViewGroup) findViewById(R.id.HeaderBar));
		// Brand comes from the results if they carry one, otherwise from the home brand in
		// SearchProvider.
		_brandConfig = (_mapResults != null) ? _mapResults.getBrand() : null;
		if (_brandConfig == null && _mapResults == null) {
			SearchProvider.getInstance();
			_brandConfig = SearchProvider.getHomeBrand();
		}
		if (_brandConfig == null) {
			_brandConfig = SearchProvider.getHomeBrand();
		}
		if (_brandConfig != null && vg != null) {

			if(vg!=null){
				vg.setBackgroundColor(_brandConfig.getHeaderColor());
			}

			vg.setBackgroundColor(_brandConfig.getHeaderColor());

			// Uses the brand's header image when it has one, otherwise the bundled default header
			// drawable.
			BitmapDrawable d = null;
			Bitmap headImage = _brandConfig.getHeaderImage();
			if (headImage != null)
				d = new BitmapDrawable(getResources(), headImage);
			if (d == null)
				d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
						R.drawable.login_header));
			if (d != null)
				((ImageView) findViewById(R.id.headerimage)).setImageDrawable(d);
			// Header height is the image's minimum height plus 10 pixels, so a 60-pixel image
			// gives a 70-pixel bar.
			vg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, d
					.getMinimumHeight() + 10));

		}

		_callButton = findViewById(R.id.TopBarCall);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// INVISIBLE rather than GONE hides the call button but keeps its space, so the header
		// layout does not shift.
		if (_callButton != null) {
			_callButton.setOnClickListener(this);
			if (showCall) {
				_callButton.setVisibility(View.VISIBLE);
			} else {
				_callButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void setBrandConfig(BrandingInformation brandConfig) {
		_brandConfig = brandConfig;
	}

	protected void addOverlays(final MapView mapView) {

		mlo = new MyLocationOverlay(this, mapView) {
			// Any exception while drawing the location dot is swallowed and the frame reports
			// false instead of propagating.
			public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
				try {
					return super.draw(canvas, mapView, shadow, when);
				} catch (Exception ex) {
					return false;
				}
			}

			// Follows the user only while the fix falls inside the trimmed map area. Once it falls
			// outside, the overlay stops listening until onResume, onRestart, listenGPS or
			// reFreshResults turns it on again.
			@Override
			public void onLocationChanged(Location location) {
				if (isCurrentLocationVisible(location))
					super.onLocationChanged(location);
				else
					disableMyLocation();
			}

			/**
			 * This algorithm should tell us if geopoint lat,long (converted to
			 * screen pixel x,y coordinates) falls within a certain boundary
			 **/
			private boolean isLocationInBounds(Location location) {
				if (location == null)
					return false;

				// get boundary and pixel from screen
				Rect boundary = new Rect();
				Rect inneBoundary = new Rect();
				Point pixel = new Point();

				// get map geopoints and give them to geopoint object

				GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));

				// convert it to screen pixels
				mapView.getProjection().toPixels(geoPoint, pixel);

				// what is the screen size

				mapView.getDrawingRect(boundary);
				// The inner rectangle is the map shrunk by 18 pixels per side. The test below is
				// true only for the edge band: inside the full rectangle but outside the inner
				// one.
				inneBoundary.left = boundary.left + MAP_BOUNDARY;
				inneBoundary.top = boundary.top + MAP_BOUNDARY;
				inneBoundary.bottom = boundary.bottom - MAP_BOUNDARY;
				inneBoundary.right = boundary.right - MAP_BOUNDARY;

				// check if the pixel falls within boundary
				if (boundary.contains(pixel.x, pixel.y) && !(inneBoundary.contains(pixel.x, pixel.y))) {
					return true;
				}
				return false;
			}

			// In MANUAL mode it asks once per prompt; in AUTO mode it marks a search as running
			// and centers-and-searches. Both branches do nothing while isReSearched is set.
			private void updateMap(Location location) {
				// if nothing is set ask them
				if (locationResearchMode == MODE_LOC_RS_MANUAL && !isAlertShown) {
					if (!isReSearched) {
						showResearchAlert(location);
					}
					// everything is auto update the re search
				} else if (locationResearchMode == MODE_LOC_RS_AUTO && !isSearching) {
					if (!isReSearched) {
						isSearching = true;
						dontFollow = false;
						autoSearchResult(location);
					}
				}
			}

			private void showResearchAlert(final Location location) {
				AlertDialog.Builder winAlert = new AlertDialog.Builder(SearchMapper.this).setCancelable(false);
				winAlert.setIcon(R.drawable.icon);
				winAlert.setTitle(R.string.information_str);
				winAlert.setMessage(getString(R.string.map_research_msg));

				CheckBox rememberCheckBox = new CheckBox(SearchMapper.this);
				rememberCheckBox.setText(R.string.remember_action);

				rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						rememberAction = isChecked;
					}
				});

				winAlert.setView(rememberCheckBox);
				winAlert.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "Yes" with remember ticked switches to AUTO so later updates search
						// without asking; without the tick the mode stays MANUAL.
						locationResearchMode = rememberAction ? MODE_LOC_RS_AUTO : MODE_LOC_RS_MANUAL;
						dialog.cancel();
						autoSearchResult(location);
						isAlertShown = false;
						dontFollow = false;
					}
				});
				winAlert.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// "No" with remember ticked switches to STOP; either way the location
						// overlay stops listening.
						locationResearchMode = rememberAction ? MODE_LOC_RS_STOP : MODE_LOC_RS_MANUAL;
						isAlertShown = false;
						dontFollow = false;
						disableMyLocation();
					}
				});
				// Marked as shown before the dialog is queued, so another location update arriving
				// before it appears does not queue a second prompt.
				isAlertShown = true;
				// The dialog is shown from a runnable posted to the map view's queue, after the
				// current callback returns.
				mapView.post(new Runnable() {
					public void run() {
						winAlert.create().show();
					}
				});
			}
		};
		// Only one PropertyOverlayNew is added. reFreshResults, setZoomLevel, hidePropBubble and
		// showPropBubble all find it by type, and the first two stop at the first match.
		mlo.enableMyLocation();
		List<Overlay> mapOverlays = mapView.getOverlays();
		mapOverlays.add(mlo);
		mapOverlays.add(new PropertyOverlayNew(_mapResults, this));
		// Posted so it runs after the map has been laid out. It turns the location dot off if the
		// current fix is not inside the trimmed visible area.
		mapView.post(new Runnable() {
			@Override
			public void run() {
				Location l = GPSManager.getCurrentLocation();
				if (!isCurrentLocationVisible(l) || mlo == null)
					mlo.disableMyLocation();
			}
		});
	}

	/**
	 * Projects the fix to screen pixels and tests it against the map's drawing rectangle shrunk by
	 * MAP_BOUNDARY. For a 480 by 800 map, accepted points have x from 18 to 461 and y from 18 to
	 * 781. Returns false for a null fix; it needs _mapper set.
	 */
	private boolean isCurrentLocationVisible(Location location) {
		if (location == null)
			return false;
		Rect boundary = new Rect();
		Point pixel = new Point();
		GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		_mapper.getProjection().toPixels(geoPoint, pixel);
		_mapper.getDrawingRect(boundary);

		boundary.left += MAP_BOUNDARY;
		boundary.top += MAP_BOUNDARY;
		boundary.bottom -= MAP_BOUNDARY;
		boundary.right -= MAP_BOUNDARY;

		if (boundary.contains(pixel.x, pixel.y)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs before each menu display. Items that need results are removed when there are none,
		// and added only if absent otherwise, so repeated opens never duplicate them.
		if (_mapResults == null || _mapResults.isEmpty() || _mapResults.isError()) {
			menu.removeItem(MENU_REFINE);
			menu.removeItem(MENU_VIEW);
			menu.removeItem(MENU_SAVE);
			menu.removeItem(MENU_CALL);
		} else {
			// The contact item is removed and added again on every open, so it always appears with
			// the same order and icon.
			menu.removeItem(MENU_CALL);
			menu.add(Menu.NONE, MENU_CALL, 1, R.string.contact_str).setIcon(R.drawable.menu_call);

			if (menu.findItem(MENU_REFINE) == null)
				menu.add(Menu.NONE, MENU_REFINE, 3, R.string.refine_str).setIcon(R.drawable.menu_refine);

			if (menu.findItem(MENU_VIEW) == null)
				menu.add(Menu.NONE, MENU_VIEW, 2, R.string.view_str).setIcon(R.drawable.menu_view);

			// Save appears only when ProjectUtil allows saving for the application; otherwise any
			// earlier save item is removed.
			if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication())) {
				if (menu.findItem(MENU_SAVE) == null)
					menu.add(Menu.NONE, MENU_SAVE, 5, R.string.save_str).setIcon(R.drawable.menu_save);
			} else {
				menu.removeItem(MENU_SAVE);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false while a server call is running means no menu is shown. The platform asks
		// again on the next menu press, so the base items are added once no call is active.
		if (SearchRunnable.isServerCallActive) {
			return false;
		}

		// The area item depends on a boolean string resource read at runtime, and its hint toast
		// shows only for the first two logins.
		if (Boolean.parseBoolean(this.getString(R.string.is_c21_build))) {
			menu.add(Menu.NONE, MENU_AREA, 1, R.string.area_str).setIcon(R.drawable.area);
			if (RatingAppUtil.getLoginCount(this) < 3) {
				Toast toast = Toast.makeText(this, this.getResources().getString(R.string.area_toast_prompt),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		menu.add(Menu.NONE, MENU_ADDR_SRCH, 4, R.string.address_search_str).setIcon(R.drawable.menu_address_search);
		menu.add(Menu.NONE, MENU_HOME, 6, R.string.home_str).setIcon(R.drawable.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Back");
	}

	protected boolean handleOptionsItemSelection(int id) {
		switch (id) {
		case MENU_ADDR_SRCH:
			hidePropBubble();
			toggleSearchBar();
			return true;
		case MENU_LIST:
			goToList();
			return true;
		case MENU_PHOTO:
			switchToPhoto();
			return true;
		case MENU_REFINE:
			onRefine();
			return true;
		case MENU_SAVE:
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Save");
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Search", "Search Results Map");
			// The summary event is logged only when a brand name is known.
			String brandName = (_brandConfig != null) ? _brandConfig.getBrandName() : null;
			if (brandName != null)
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Saved Search", brandName);
			SaveSearch.setSaveName(_mapResults, null);
			sendIntent(SaveSearch.class, "savetype", 1);
			return true;
		case MENU_VIEW:
			// The view-type dialog lists List, Photo and Map. Choice 2, Map, has no case because
			// this screen is already the map.
			ProjectUtil.displayViewTypes("Search Result View As", SearchMapper.MAP_VIEW_ID, this,
					new String[] { "List", "Photo", "Map" }, new int[] { R.drawable.menu_list, R.drawable.photo_view,
							R.drawable.menu_map }, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								handleOptionsItemSelection(MENU_LIST);
								break;

							case 1:
								handleOptionsItemSelection(MENU_PHOTO);
								break;
							}
						}
					});
			return true;
		case MENU_HOME:
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Home");
			ProjectUtil.goHome(this);
			return true;
		// Location parameters are filled before the area dialog opens, so the dialog can use them.
		case MENU_AREA:
			setLocationParams();
			ProjectUtil.setAreaViewDataType(SearchProvider.getInstance().getApplication());
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Area");
			ProjectUtil.displayAreaViewDialog(SearchMapper.this, ProjectUtil.getAreaViewDataType(), MAP_VIEW_ID);
			return true;
		case MENU_CALL:
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Contact");
			// Contact uses the place at the shared CombinedResultScreen index. A place still
			// missing its data is filled by forwardFill first, and the dialog opens in
			// doneLoading. The place's own brand is preferred over the results' brand.
			final AbstractPlace ap = _mapResults.getPlace(CombinedResultScreen.currentLocationIndex);
			if (ap != null && ap.needsData()) {
				SearchRunnable runnable = new SearchRunnable(this, 1, getString(R.string.fetch_property)) {

					@Override
					protected void doneLoading() {
						BrandingInformation mainBand = _mapResults.getBrand();
						BrandingInformation placeBrand = ap.getBrand();
						BrandingInformation finalBand = (placeBrand != null) ? placeBrand : mainBand;

						ProjectUtil.displayContactDialog(SearchMapper.this, finalBand, ap, "SR");
					}

					@Override
					protected void doSearch() {
						ap.forwardFill();
					}
				};
				runnable.go();
			} else {
				BrandingInformation mainBand = _mapResults.getBrand();
				BrandingInformation placeBrand = ap != null ? ap.getBrand() : null;
				BrandingInformation finalBand = (placeBrand != null) ? placeBrand : mainBand;

				ProjectUtil.displayContactDialog(SearchMapper.this, finalBand, ap, "SR");
			}
			return true;
		}
		return false;
	}

	protected void onRefine() {
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Refine");
		SearchRunnable runnable = new SearchRunnable(this) {
			RefineSettings refineSettings = null;

			@Override
			protected void doSearch() {
				refineSettings = server.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				Intent intent = new Intent();
				intent.setClassName(SearchMapper.this, "com.lorranix.android.search.RefineSearch");
				intent.putExtra("searchtype", _mapResults.getSearchType());
				intent.putExtra("defaultView", MAP_VIEW_ID);
				intent.putExtra("searchparams", (Serializable) _mapResults.getSearchParameters());
				intent.putExtra("chacheParam", "refineParams");
				// Refine settings go through DataDictionary under "refineParams", and the intent
				// extra names that same key so the refine screen can look them up.
				DataDictionary.getInstance().putData("refineParams", refineSettings);
				startActivityForResult(intent, 101);
			}
		};
		runnable.go();
	}

	/**
	 * Handles the device search key by toggling the in-map search bar instead of the platform
	 * search UI; returning true marks it handled.
	 */
	@Override
	public boolean onSearchRequested() {
		toggleSearchBar();
		hidePropBubble();
		return true;
	}

	/**
	 * Closes the info bubble on every property overlay; it does nothing before the map exists.
	 */
	public void hidePropBubble() {
		List<Overlay> overLays = (_mapper != null) ? _mapper.getOverlays() : null;

		if (overLays != null) {
			for (int i = 0; i < overLays.size(); i++) {
				if (overLays.get(i) instanceof PropertyOverlayNew) {
					((PropertyOverlayNew) overLays.get(i)).hide();
				}
			}
		}
	}

	/**
	 * Closes any open bubble first, then opens the one for the given result index as if its marker
	 * had been tapped.
	 */
	public void showPropBubble(int itemindex) {
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "View Basic Info Bubble");
		List<Overlay> overLays = (_mapper != null) ? _mapper.getOverlays() : null;

		if (overLays != null) {
			for (int i = 0; i < overLays.size(); i++) {
				if (overLays.get(i) instanceof PropertyOverlayNew) {
					((PropertyOverlayNew) overLays.get(i)).hide();
					((PropertyOverlayNew) overLays.get(i)).onTap(itemindex);
				}
			}
		}
	}

	private void switchToPhoto() {
		// Results and the current property are handed to PhotoView statically. Finishing this
		// screen means back does not return to this map.
		PhotoView.setResultSet(_mapResults, this.prop);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoView", "searchtype",
				_mapResults.getSearchType());
		finish();
	}

	private void goToList() {
		// When a single property was handed over, the list choice opens its detail screen;
		// otherwise it opens the full results list.
		if (prop != null) {
			ResultDetail.setProperty(prop);
			ProjectUtil.sendIntent(this, "com.lorranix.android.results.ResultDetail");
		} else {
			SearchResults.setResults(_mapResults);
			sendIntent(SearchResults.class);
		}
		finish();
	}

	protected synchronized void doReSearch() {
		if (_mapper == null)
			return;
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Research");

		// map center
		final GeoPoint currentCenter = _mapper.getMapCenter();
		// Center and zoom are saved before the search, so doneLoading can put the view back where
		// the user left it.
		final int currentZoom = _mapper.getZoomLevel();

		// get two coords
		GeoPoint point = _mapper.getProjection().fromPixels(SCREEN_WIDTH, 0);
		// The projected top-right corner gives north and east, and the bottom-left corner gives
		// south and west. A latitude of 40712800 microdegrees divided by 1000000 gives about
		// 40.7128.
		final double north = (point.getLatitudeE6() / 1000000f);
		final double east = (point.getLongitudeE6() / 1000000f);

		point = _mapper.getProjection().fromPixels(0, _mapper.getHeight());
		final double south = (point.getLatitudeE6() / 1000000f);
		final double west = (point.getLongitudeE6() / 1000000f);

		// define and predefine actions
		SearchRunnable runnable = new SearchRunnable(this, 2, getString(R.string.loading_prop)) {

			@Override
			protected void doSearch() {
				// showProgresBar posts its view changes to the map view, which is why it can be
				// called from doSearch.
				showProgresBar();
				_mapResults = new PlaceResults();
				SearchProvider server = SearchProvider.getInstance();
				server.setResearchCoords(north, east, south, west);
				server.searchAll(searchtype, _mapResults);
			}

			@Override
			protected void doneLoading() {
				// The activity may have been destroyed during the search, which leaves the static
				// map cleared; in that case nothing is updated.
				if (_mapper == null)
					return;
				hideProgressBar();
				hidePropBubble();
				reFreshResults(false);
				// Search type 9 fits the zoom to the new results. Other types keep the zoom the
				// user had when the search began.
				if (searchtype == 9) {
					setZoomLevel();
				} else {
					_mapper.getController().setZoom(currentZoom);
				}
				// reFreshResults and setZoomLevel centered on the results; this animates back to
				// the pre-search center, so the user's view stays put.
				recenterMap(currentCenter);
				isSearching = false;
			}
		};

		// start runnable
		runnable.go();
	}

	public void recenterMap(GeoPoint moveTo) {
		_mapper.getController().animateTo(moveTo);
	}

	public void reFreshResults(boolean animatePropertyOvelay) {
		addHeaderBar(true);
		hideResearchLayout();
		if (_mapper == null)
			return;

		List<Overlay> overlayList = _mapper.getOverlays();

		// Replaces the first property overlay with one bound to the current results. The break
		// right after the remove and add ends the loop before the iterator touches the changed
		// list again.
		for (final Overlay overlay : overlayList) {
			if (!(overlay instanceof PropertyOverlayNew))
				continue;

			overlayList.remove(overlay);
			overlayList.add(new PropertyOverlayNew(_mapResults, this));
			// postInvalidate queues the redraw; invalidate requests it directly from the calling
			// thread.
			if (animatePropertyOvelay) {
				_mapper.postInvalidate();
			} else {
				_mapper.invalidate();
			}
			break;
		}
		Location location = GPSManager.getCurrentLocation();
		if ((isCurrentLocationVisible(location)) && mlo != null)
			mlo.enableMyLocation();
		setZoomLevel();
		// Errors are cleared after being reported, so the same error is not shown again on the
		// next resume.
		if (_mapResults == null || _mapResults.isEmpty() || _mapResults.isError()) {
			String message = getString(R.string.no_results_error);
			String error = DataProvider.getLastError();
			String statusCode = DataProvider.getLastStatusCode();
			// With no error text, nothing is shown here and the search bar is not toggled.
			if (error == null || error.equals("")) {
				// use default message
			} else {
				DataProvider.clearError();
				if ("01006".equals(statusCode)) {
					doAlert(error, getString(R.string.dialog_yes), getString(R.string.dialog_no));
				} else {
					Toast
							.makeText(this, (error != null && error.length() > 0) ? error : message,
									Toast.LENGTH_LONG).show();
				}
				toggleSearchBar();
			}
		} else {
			double centerLat = _mapResults.getLatitude();
			double centerLon = _mapResults.getLongitude();

			// Animates only when both coordinates are above zero. A center at latitude 40.7 and
			// longitude -74.0 is skipped, leaving the centering done by setZoomLevel.
			if (centerLat > 0 && centerLon > 0) {
				GeoPoint point = new GeoPoint((int) (centerLat * FLOAT_MULTIPLIER),
						(int) (centerLon * FLOAT_MULTIPLIER));
				_mapper.getController().animateTo(point);
			}
		}
	}

	/**
	 * Jumps to the best last known fix without animation; with no fix it leaves the map unchanged.
	 */
	protected void panToLocation() {
		curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
		if (curentLocation == null)
			return;
		_mapLat = (int) (curentLocation.getLatitude() * FLOAT_MULTIPLIER);
		_mapLon = (int) (curentLocation.getLongitude() * FLOAT_MULTIPLIER);

		GeoPoint point = new GeoPoint(_mapLat, _mapLon);
		_mapper.getController().setCenter(point);

	}

	protected void autoSearchResult(Location currentLocation) {
		// Centers the map from the stored curentLocation, then posts doReSearch so that the search
		// reads the bounds after the new center has been applied.
		int mapLat = (int) (curentLocation.getLatitude() * FLOAT_MULTIPLIER);
		int mapLon = (int) (curentLocation.getLongitude() * FLOAT_MULTIPLIER);
		GeoPoint point = new GeoPoint(mapLat, mapLon);
		_mapper.getController().setCenter(point);

		_mapper.post(new Runnable() {

			@Override
			public void run() {
				doReSearch();
			}
		});

	}

	/**
	 * Does nothing when there are no usable results. Types 0 and 1 center on the result set's own
	 * coordinates, other types on the first place. The zoom is then fitted to the property
	 * overlay's latitude and longitude spans.
	 */
	protected void setZoomLevel() {
		if (_mapResults == null || _mapResults.isEmpty() || _mapResults.isError()) {

		} else {
			if (_mapResults.getSearchType() == 0 || _mapResults.getSearchType() == 1) {
				_mapLat = (int) (_mapResults.getLatitude() * FLOAT_MULTIPLIER);
				_mapLon = (int) (_mapResults.getLongitude() * FLOAT_MULTIPLIER);

			} else {
				_mapLat = (int) (_mapResults.getPlace(0).getLatitude() * FLOAT_MULTIPLIER);
				_mapLon = (int) (_mapResults.getPlace(0).getLongitude() * FLOAT_MULTIPLIER);
			}

			GeoPoint point = new GeoPoint(_mapLat, _mapLon);
			_mapper.getController().setCenter(point);

			List<Overlay> overLays = _mapper.getOverlays();

			for (Overlay overlay : overLays) {

				if (!(overlay instanceof PropertyOverlayNew))
					continue;

				final PropertyOverlayNew propOverlay = (PropertyOverlayNew) overlay;
				_mapper.getController().zoomToSpan(propOverlay.getLatSpanE6(), propOverlay.getLonSpanE6());
				break;
			}
		}
	}

	/**
	 * Extras come as key and value pairs, for example ("address", "12 Main St", "gomap", true)
	 * gives a String extra and a boolean extra. A pair with a non-String key is skipped, and
	 * values of types not listed below are dropped.
	 */
	protected void sendIntent(Class<?> clazz, Object... extras) {
		Intent i = new Intent();
		i.setClass(this, clazz);
		for (int x = 0; x < extras.length; x += 2) {
			if (!(extras[x] instanceof String)) {
				continue;
			}
			String key = (String) extras[x];
			if (extras[x + 1] instanceof Double)
				i.putExtra(key, ((Double) extras[x + 1]).doubleValue());
			if (extras[x + 1] instanceof Integer)
				i.putExtra(key, ((Integer) extras[x + 1]).intValue());
			if (extras[x + 1] instanceof String)
				i.putExtra(key, (String) extras[x + 1]);
			if (extras[x + 1] instanceof Boolean)
				i.putExtra(key, ((Boolean) extras[x + 1]).booleanValue());
			if (extras[x + 1] instanceof Float)
				i.putExtra(key, ((Float) extras[x + 1]).floatValue());
			if (extras[x + 1] instanceof String[])
				i.putExtra(key, (String[]) extras[x + 1]);
		}
		startActivity(i);
	}

	public void setLocationParams() {
		if (_mapper != null) {
			AbstractPlace place = null;
			// With a first place, its street address is used; otherwise the map center is stored
			// as latitude and longitude strings in degrees.
			ProjectUtil.clearSALocationParams();
			if (_mapResults != null) {
				if (_mapResults.placeCount() > 0) {
					place = _mapResults.getPlace(0);
				}
			}
			if (place != null) {
				ProjectUtil.clearSALocationParams();
				ProjectUtil.saLocation.setStreet(place.getStreet());
				ProjectUtil.saLocation.setZip(place.getZip());
				ProjectUtil.saLocation.setCity(place.getCity());
				ProjectUtil.saLocation.setState(place.getState());
			} else {
				GeoPoint center = _mapper.getMapCenter();

				double centerLat = center.getLatitudeE6() / 1000000f;
				double centerLon = center.getLongitudeE6() / 1000000f;
				ProjectUtil.saLocation.setLat("" + centerLat);
				ProjectUtil.saLocation.setLon("" + centerLon);
			}
		}

	}

	/**
	 * Only remembers the latest fix; map movement and searching are driven elsewhere.
	 */
	@Override
	public void onGPSUpdate(Location l) {
		curentLocation = l;
	}

	/**
	 * Any button press first closes an open info bubble.
	 */
	@Override
	public void onClick(View v) {
		hidePropBubble();
		int id = v.getId();
		if (id == R.id.voiceReco) {
			listenVoice(v);
		} else if (id == R.id.GPSLocator) {
			listenGPS(v);
		} else if (id == R.id.layersButton) {
			setLayers();
		} else if (id == R.id.TopBarCall) {
			// The contact dialog from the header uses the results' brand and the first place when
			// there is one.
			ProjectUtil.displayContactDialog(this, _mapResults.getBrand(),
					(_mapResults != null && _mapResults.placeCount() > 0) ? _mapResults.getPlace(0) : null, "SR");
		} else if (id == R.id.search) {
			searchAddress(v);
		} else if (id == R.id.reSearch) {
			reSearch(v);
		}
	}

	public void reSearch(View v) {
		hideResearchLayout();
		// Marks the search as user-started and uses type 8. While isReSearched stays set, location
		// prompts and auto searches are suppressed.
		isReSearched = true;
		searchtype = 8;
		updateMapCenter();
		hidePropBubble();
		doReSearch();
	}

	public void showResearchLayout() {
		if (researchLayout != null) {
			researchLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideResearchLayout() {
		if (researchLayout != null) {
			researchLayout.setVisibility(View.GONE);
		}
	}

	protected void setLayers() {
		DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = null;
		android.content.DialogInterface.OnClickListener clickListener = null;
		AlertDialog.Builder winAlert = new AlertDialog.Builder(this).setCancelable(false);

		winAlert.setTitle("Layers");
		winAlert.setInverseBackgroundForced(true);

		// The checkboxes start from the saved layer preferences. Each tick is saved and applied at
		// once, so the cancel button only closes the dialog.
		final boolean defaultSat = ProjectUtil.readPrefBoolParam(this, MAP_LAYERS_SAT);
		final boolean defaultTra = ProjectUtil.readPrefBoolParam(this, MAP_LAYERS_TRA);

		multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Layers");
				// Indexes 0 and 1 match the order of the mapModeLabels array: satellite, then
				// traffic.
				switch (which) {
				case 0:
					ProjectUtil.updatePrefBoolParam(SearchMapper.this, MAP_LAYERS_SAT, isChecked);
					break;
				case 1:
					ProjectUtil.updatePrefBoolParam(SearchMapper.this, MAP_LAYERS_TRA, isChecked);
					break;
				}
				updateMapModes();
			}
		};

		winAlert.setMultiChoiceItems(R.array.mapModeLabels, new boolean[] { defaultSat, defaultTra },
				multiChoiceClickListener);

		clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		winAlert.setNegativeButton(getString(R.string.cancel_str), clickListener);
		winAlert.create().show();
	}

	/**
	 * Reads both saved layer flags, logs the combination, and applies them to the map, so it needs
	 * _mapper to exist.
	 */
	protected void updateMapModes() {
		boolean sat = ProjectUtil.readPrefBoolParam(this, MAP_LAYERS_SAT);
		boolean traffic = ProjectUtil.readPrefBoolParam(this, MAP_LAYERS_TRA);

		if (sat && traffic) {
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Satellite & Traffic");
		} else {
			if (sat) {
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Satellite");
			}
			if (traffic) {
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Traffic");
			}
		}
		_mapper.setSatellite(sat);
		_mapper.setTraffic(traffic);

	}

	public void searchAddress(View view) {
		String address = ProjectUtil.textFromEntry(_addressField);
		// Blank input shows an alert that leaves the screen open. Valid input opens AddressList
		// and drops the single property, so the list menu later shows the results list.
		if (address == null || address.trim().length() <= 0) {
			doAlert(getString(R.string.address_entry_error), false);
		} else {
			sendIntent(AddressList.class, "addresshack", true, "address", address, "gomap", true);
			prop = null;
		}
	}

	public void listenGPS(View v) {
		toggleSearchBar();
		// With a known fix, animates there and runs a location search. The location dot is
		// switched on even when there is no fix yet.
		curentLocation = gpsManager.getBestLastKnownLocation(this);
		if (curentLocation != null) {
			_mapLat = (int) (curentLocation.getLatitude() * FLOAT_MULTIPLIER);
			_mapLon = (int) (curentLocation.getLongitude() * FLOAT_MULTIPLIER);
			GeoPoint point = new GeoPoint(_mapLat, _mapLon);
			_mapper.getController().animateTo(point);
			searchGPS();

		}
		if (mlo != null)
			mlo.enableMyLocation();
	}

	public void searchGPS() {
		SearchRunnable runnable = new SearchRunnable(this, 2, getString(R.string.loading_prop)) {

			@Override
			protected void doSearch() {
				showProgresBar();
				_mapResults = new PlaceResults();
				// Forces search type 0 before searching. doneLoading clears isReSearched, which
				// lets location prompts run again.
				searchtype = 0;
				SearchProvider.getInstance().searchAll(searchtype, _mapResults);
			}

			@Override
			protected void doneLoading() {
				if (_mapper == null)
					return;
				hidePropBubble();
				reFreshResults(false);
				setZoomLevel();
				updateMapCenter();
				isReSearched = false;
				hideProgressBar();
			}
		};
		runnable.go();
	}

	public void showProgresBar() {
		_mapper.post(new Runnable() {
			public void run() {
				// Zoom controls hide while the progress layout shows, so the user cannot zoom
				// during a search.
				if (SearchMapper.this.zoomControls != null)
					SearchMapper.this.zoomControls.setVisible(false);
				SearchMapper.this.findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
			}
		});

	}

	public void hideProgressBar() {
		// Zoom controls are restored at once. Hiding the progress layout and re-enabling the
		// built-in zoom are posted to the map view.
		if (this.zoomControls != null)
			this.zoomControls.setVisible(true);
		_mapper.post(new Runnable() {
			public void run() {

				SearchMapper.this.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
				_mapper.setBuiltInZoomControls(true);
			}
		});
	}

	/**
	 * Screen distance in pixels between mapCenter and the given point. For pixels (240,400) and
	 * (300,480), dx is 60 and dy is 80, giving 100.
	 */
	public double pixelsToLocation(GeoPoint newLoc) {
		Projection projection = _mapper.getProjection();
		Point currentLoc = new Point();
		Point newLocP = new Point();
		projection.toPixels(mapCenter, currentLoc);
		projection.toPixels(newLoc, newLocP);

		double distanceInPixals = distance(currentLoc, newLocP);
		return distanceInPixals;
	}

	public void listenVoice(View v) {
		EditText address = (EditText) findViewById(R.id.AddressField);
		// Clears the field before the voice screen opens, so a cancelled recognition leaves it
		// empty.
		address.setText("");
		Intent intent = new Intent();
		intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The recognized address comes back as a serialized extra and is sent to AddressList
			// just like a typed address.
			Address adr = (Address) data.getSerializableExtra("RETPARAM");
			EditText address = (EditText) findViewById(R.id.AddressField);
			address.setText(adr != null ? adr.toString() : "");
			sendIntent(AddressList.class, "addresshack", true, "address", ProjectUtil.textFromEntry(address), "gomap",
					true);
			prop = null;
		}
	}

	public Point getPixalDistance(GeoPoint location) {
		Point poi = new Point();
		Projection projection = _mapper.getProjection();
		Point centerP = new Point();
		projection.toPixels(mapCenter, centerP);
		projection.toPixels(location, poi);

		// Center minus point, so a positive x means the point lies left of the center and a
		// positive y means it lies above.
		int distanceXInPixals = centerP.x - poi.x;
		int distanceYInPixals = centerP.y - poi.y;
		return new Point(distanceXInPixals, distanceYInPixals);
	}

	public double distance(Point p1, Point p2) {
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;

		// Straight-line pixel distance: (0,0) to (3,4) gives 5.
		return Math.sqrt(dx * dx + dy * dy);
	}

	float distanceToLocation(Location location) {
		float[] results = new float[1];
		// Distance in metres from mapCenter to the location, computed by Location.distanceBetween,
		// with mapCenter converted from microdegrees to degrees.
		Location.distanceBetween(Double.valueOf(mapCenter.getLatitudeE6()) / 1E6, Double.valueOf(mapCenter
				.getLongitudeE6()) / 1E6, location.getLatitude(), location.getLongitude(), results);
		return results.length > 0 ? results[0] : 0;
	}

	float distanceToLocation(GeoPoint geo) {
		Location loc = new Location("User Location");
		loc.setLatitude(Double.valueOf(geo.getLatitudeE6()) / 1E6);
		loc.setLongitude(Double.valueOf(geo.getLongitudeE6()) / 1E6);
		return distanceToLocation(loc);
	}

	void refreshMapPosition(Location location) {
		GeoPoint currentCenterOfMap = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location
				.getLongitude() * 1E6));
		// Shows the re-search button when the location projects more than 20 percent of the device
		// width away from mapCenter.
		double distanceFromCenter = pixelsToLocation(currentCenterOfMap);
		if (((int) distanceFromCenter) > ProjectUtil.DEVICE_WIDTH * MIN_RESEARCH_DISTANCE_PERCENT) {
			showResearchLayout();
		}
	}

	/**
	 * Center seen by the previous polling pass of refreshMapPosition, used to tell when the map
	 * has stopped moving.
	 */
	GeoPoint previousCenter = null;

	boolean refreshMapPosition() {
		if (_mapper == null)
			return false;
		GeoPoint currentCenterOfMap = _mapper.getMapCenter();
		// Only when two polls 10 ms apart see the same center is the pan distance compared against
		// the threshold; the return values of the posted re-checks are ignored.
		if (previousCenter != null && previousCenter.equals(currentCenterOfMap)) {
			double distanceFromOnScreenCenter = pixelsToLocation(_mapper.getMapCenter());
			if (((int) distanceFromOnScreenCenter) > ProjectUtil.DEVICE_WIDTH * MIN_RESEARCH_DISTANCE_PERCENT) {
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Map Panning");
				showResearchLayout();
				return true;
			}
		} else {
			// check again shortly until the map center stops moving
			previousCenter = currentCenterOfMap;
			_mapper.postDelayed(new Runnable() {
				public void run() {
					refreshMapPosition();
				}
			}, 10L);
		}
		return false;
	}

	public boolean onZoomControllClick() {
		// Re-searches the visible area with type 8 after a zoom, recording the new center first.
		searchtype = 8;
		updateMapCenter();
		hidePropBubble();
		doReSearch();
		return true;
	}

	public double distanceinPixel(GeoPoint point1, GeoPoint point2) {
		// Returns 0 when either point is null; otherwise both points are projected and measured in
		// screen pixels.
		if (point1 != null && point2 != null) {
			Projection projection = _mapper.getProjection();
			Point currentLoc = new Point();
			Point newLocP = new Point();
			projection.toPixels(point1, currentLoc);
			projection.toPixels(point2, newLocP);

			double distanceInPixals = distance(currentLoc, newLocP);
			return distanceInPixals;
		}
		return 0;
	}

	public boolean isRouteDisplayed() {
		// Required by MapActivity; this screen reports that it never shows a route.
		return false;
	}

	/**
	 * The bubble's details: a place without its data is filled first; a property opens its details,
	 * a building its units.
	 */
	public void handleLocationSelection(final int selectedItem, final AbstractPlace selectedPlace) {
		// A place missing its data is filled in the background, and the method calls itself again
		// only if the fill succeeded, so a failed fill ends quietly instead of looping.
		if (selectedPlace.needsData()) {
			new SearchRunnable(this, 1, getString(R.string.fetch_property)) {
				@Override
				protected void doSearch() {
					selectedPlace.forwardFill();
				}

				@Override
				protected void doneLoading() {
					if (!selectedPlace.needsData()) {
						handleLocationSelection(selectedItem, selectedPlace);
					}
				}
			}.go();
		} else if (selectedPlace instanceof Property) {
			// Properties open their detail screen by index within the current result set.
			ProjectUtil.showPropertyDetails(this, _mapResults, selectedItem);
		} else {
			// Any other place is passed through DataDictionary under "locationlist", and the
			// filters carry that key and the selected index to the list screen.
			DataDictionary.getInstance().putData("locationlist", selectedPlace);
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("searchpos", selectedItem);
			filters.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", filters, false);
		}
	}
}
