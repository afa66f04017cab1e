/*
 * Shows a popup for refining a search. onCreate reads a serialized MenuItem from the launching
 * intent, and buildscreen turns its refine options into a location bar plus a single- or
 * multi-choice list. In international mode, a detected or picked country other than US hides the
 * free-text address field and shows a spinner that opens province and city dialogs, recording the
 * picks in countryCode, provinceParam and cityParam. searchClick gathers the checked list values,
 * the address or city, and the country into the shared SearchProvider, then launches results
 * through ProjectUtil.callSearchResults with a mode number. GPSManager listens only between
 * onResume and onPause and reports fixes to onGPSUpdate.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.util.RequestPermissionHandler.PermissionAndExplanation;
import com.lorranix.android.util.RequestPermissionHandler.RequestPermissionListener;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implements GPSCallback so the GPSManager built in onCreate can hand fixes to onGPSUpdate while
 * the activity is resumed.
 */
public class PopupRefineActivity extends AppActivity implements GPSCallback {
	private static final String TAG = "PopupRefineActivity";
	/**
	 * Menu item taken from the intent's "data" extra; its refine settings decide what buildscreen
	 * shows.
	 */
	private MenuItem mi;
	/**
	 * Stays -1 until onResume reads the "default_view_new" preference; passed as the last argument
	 * to every callSearchResults call.
	 */
	private int defaultView = -1;
	/**
	 * Localized current-location text loaded in onCreate. An address equal to it, ignoring case,
	 * means search by device location instead of a typed address.
	 */
	private String CURRENT_LOCATION;
	/**
	 * Seeded from GPSManager's static current location when the activity object is built, then
	 * replaced by last-known fixes and GPS updates; country detection only starts once this is
	 * non-null.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();

	/**
	 * Branding colors resolved in onCreate, falling back to app color resources when there is no
	 * home brand.
	 */
	private int highLitedColor;
	private int overlayColor;

	/**
	 * Shared SearchProvider instance; searchClick writes the application and advanced search
	 * params here before launching results.
	 */
	private SearchProvider _server;
	/**
	 * Set when the country-detection task is started, so later GPS updates and calls to
	 * detectAndUpdateLocation don't start it a second time.
	 */
	private boolean locationDetectionComplete;
	
	/**
	 * Null or "US" selects the address-based search path in searchClick; any other code selects
	 * the country and city path.
	 */
	protected String countryCode;
	/**
	 * Holds the province list's name after a country is chosen, then the chosen province's code
	 * once one is picked in showProvinceList.
	 */
	protected String provinceParam;
	/**
	 * Last real city chosen from the spinner or city dialog; the placeholder row never overwrites
	 * it.
	 */
	protected String cityParam;
	/**
	 * Assigned in setupCountrySelection and read for screen density by the country dialog's rows;
	 * onCreate uses a local variable of the same name instead.
	 */
	private Resources resources;

	private BrandingInformation brandConfig;

	/**
	 * Created in onCreate and set to null in onDestroy; onResume and onPause start and stop its
	 * listening.
	 */
	private GPSManager gpsManager = null;

	/**
	 * Request code that onActivityResult matches to recognise a returning voice-recognition
	 * activity.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	/**
	 * Receives forwarded permission results so the listeners passed to requestPermission get
	 * onSuccess or onFailed.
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
		// Start Flurry
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 30 * 60 * 1000 = 1,800,000 ms, so a return within 30 minutes continues the same Flurry
		// session instead of starting a new one.
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000l);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this forward, the permission listeners registered under request code 102 would
		// never be called back.
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		// Re-read on every resume so a default view changed elsewhere applies to the next search
		// started from here.
		defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		super.onResume();
		// Listening starts here and stops in onPause, so GPS updates only arrive while the
		// activity is in the foreground.
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaching the callback keeps a paused activity from reacting to late location fixes.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also sets gpsManager to null, so no lifecycle method that uses it may run after this
		// point.
		finish();
		gpsManager = null;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Reapplies the current configuration and display metrics to the resources before any
		// strings or layouts are loaded from them.
		resources.updateConfiguration(config, dm);

		CURRENT_LOCATION = getString(R.string.current_location);

		// When ProjectUtil reports the app as killed, setup stops here, before the content view,
		// permission handler or GPS manager exist.
		if (ProjectUtil.isAppKilled(this))
			return;
		_server = SearchProvider.getInstance();
		brandConfig = SearchProvider.getHomeBrand();
		
		mRequestPermissionHandler = new RequestPermissionHandler();
		gpsManager = new GPSManager();
		overlayColor = brandConfig != null ? brandConfig.getButtonsColor() : getResources().getColor(R.color.app_header_background);
		// The branded highlight color is a color string in the branding XML and is converted with
		// Color.parseColor; without a brand the app text color is used.
		highLitedColor = brandConfig != null ? Color.parseColor(brandConfig.getBrinfoXmlObject().getHighlightedColor()) : getResources().getColor(R.color.app_text_color);

		setContentView(R.layout.menu_refine_src);

		Button close = (Button) findViewById(R.id.close);
		Button search = (Button) findViewById(R.id.searchbtn);
		// Header, buttons and title are tinted only when a home brand exists; otherwise the
		// layout's own colors stay.
		if (brandConfig != null) {
			findViewById(R.id.selectionHeader).setBackgroundColor(brandConfig.getButtonsColor());
			close.setBackgroundColor(brandConfig.getButtonsColor());
			close.setTextColor(brandConfig.getButtonsTextColor());
			search.setBackgroundColor(brandConfig.getButtonsColor());
			search.setTextColor(brandConfig.getButtonsTextColor());

			((TextView)findViewById(R.id.textTitle)).setTextColor(brandConfig.getTextColor2());
		}
		// buildscreen looks views up by id, so it has to run after setContentView.
		mi = (MenuItem) getIntent().getSerializableExtra("data");
		buildscreen(mi.getRefineSettings());

		EditText editField = (EditText) findViewById(R.id.addressField);
		editField.setTextColor(Color.BLACK);
		editField.setHintTextColor(Color.GRAY);
		editField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the hardware Enter key or the keyboard's search action starts a search;
				// returning false leaves the default editor handling in place.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					searchClick(null);
				}
				return false;
			}
		});
		editField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

				// Text present shows the clear button in place of the GPS locator; an empty field
				// brings the locator back.
				if (editable.length() > 0) {
					findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
					findViewById(R.id.GPSLocator).setVisibility(View.GONE);
				} else {
					findViewById(R.id.ClearAddr).setVisibility(View.GONE);
					findViewById(R.id.GPSLocator).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing now

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// do nothing now

			}
		});

		// Boolean.parseBoolean gives true only for "true" in any case, so a missing or different
		// INTERNATIONAL_APP value hides the country flag.
		boolean isMultiLingual = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		View countrySelect = findViewById(R.id.countrySelect);
		if(isMultiLingual){
			countrySelect.setVisibility(View.VISIBLE);
		}else{
			countrySelect.setVisibility(View.GONE);
		}
		
	}

	
	/**
	 * Called from buildscreen only for a LOCATION option in international mode. Wires the mic,
	 * search and GPS buttons of the search bar and starts country detection.
	 */
	private void initiateSearchBar(ViewGroup searchBar) {
		final View voiceReco = searchBar.findViewById(R.id.voiceReco);

		final Button search = (Button) searchBar.findViewById(R.id.search);
		final EditText searchText = (EditText) searchBar.findViewById(R.id.addressField);
		final View gpsLocator = searchBar.findViewById(R.id.GPSLocator);
		final View countrySelect = searchBar.findViewById(R.id.countrySelect);

		boolean isMultiLingual = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		// Checked once and captured, so both the mic setup and the text watcher below use the same
		// answer.
		final boolean isVoiceAvailable = ProjectUtil.isVoiceDectationAvailable(this);
		countrySelect.setVisibility(isMultiLingual ? View.VISIBLE : View.GONE);
		// Starts country detection; it only runs once a location is known, otherwise onGPSUpdate
		// calls it again when a fix arrives.
		detectAndUpdateLocation();
		
		if (isVoiceAvailable) {
			voiceReco.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashReporter.logCrashLyticsLog("Mic button Clicked");
					listenVoice(v);
				}
			});
		} else {
			voiceReco.setVisibility(View.GONE);
		}
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearch(v);
				
			}
		});
		
		gpsLocator.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Routes to the activity's onClick, whose GPSLocator branch handles the location
				// permission and fills in the current-location text.
				PopupRefineActivity.this.onClick(view);
			}
		});
		
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

				// Only acts while the address field is visible; in the country and city mode the
				// field is hidden and the mic stays as set elsewhere.
				if (searchText.getVisibility() == View.VISIBLE) {

					// Typing hides the mic; clearing the field shows it again only if voice
					// dictation is available.
					if (editable != null && editable.length() >= 1) {
						voiceReco.setVisibility(View.GONE);
					} else if (isVoiceAvailable) {
						voiceReco.setVisibility(View.VISIBLE);

					}
					searchText.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing now

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// do nothing now

			}
		});
		
	}

	/**
	 * After the field is emptied, the text watcher from onCreate swaps the clear button back to
	 * the GPS locator.
	 */
	public void clearAddress(View v){
		((TextView)findViewById(R.id.addressField)).setText("");
	}

	/**
	 * In international mode, finds the device's country. doSearch resolves the country code from
	 * the current location and, for non-US codes, fetches international coverage into the static
	 * HomeActivity.refineSettings; doneLoading reads those settings to set the flag, hide the
	 * address field and prepare the city spinner. For US devices the screen is left unchanged.
	 */
	public void detectAndUpdateLocation() {
		boolean isMultiLingual = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		if (isMultiLingual) {
			SearchRunnable searchRunnable = new SearchRunnable(this, 2, "", false) {
				
				protected void doneLoading() {
					// Picks the country list the same way setupCountrySelection does: start with
					// the first list and switch to the first one whose application type is
					// FOR_SALE. For lists typed [RENT, FOR_SALE], the second is used; for [RENT],
					// the first.
					if (HomeActivity.refineSettings != null) {
						Country deviceCountry = null;
						List<CountryList> countryLists = HomeActivity.refineSettings.getCountryList();
						CountryList countryList = null;
						if (countryLists != null && countryLists.size() > 0) {
							countryList = countryLists.get(0);
						}

						if (countryLists != null) {
							for (CountryList cl : countryLists) {
								if ("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())) {
									countryList = cl;
									break;
								}
							}
						}
						
						// Looks up the detected code first. If that finds nothing, it falls back
						// to the list's default country, then to the first country in the list.
						if (countryCode != null) {
							if (countryList != null) {
								deviceCountry = countryList.getCountryByCode(countryCode);
							}
						}

						if (deviceCountry == null) {
							deviceCountry = countryList != null ? countryList.getDefaultCountry() : null;

							List<Country> countries = countryList != null ? countryList.getCountryList() : null;
							if (deviceCountry == null) {
								if (countries != null && countries.size() > 0) {
									deviceCountry = countries.get(0);
								}
							}

						}
						if (deviceCountry != null) {
							// A US result keeps the plain address field; any other country
							// switches the screen to the spinner-based city selection.
							if (!"US".equalsIgnoreCase(deviceCountry.getCode())) {
								countryCode = deviceCountry.getCode();
								ImageView countrySelect = ((ImageView) findViewById(R.id.countrySelect));
								// Flags are looked up as assets under flags/ named by the
								// lower-cased code, so "CA" becomes "ca.png"; a missing flag
								// leaves the button invisible but still laid out.
								String flagli = countryCode + ".png";
								Bitmap bitmap = getBitmapFromAsset(flagli.toLowerCase());
								if (bitmap != null) {
									Bitmap scaled = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
									countrySelect.setImageBitmap(scaled);
									countrySelect.setVisibility(View.VISIBLE);
								} else {
									countrySelect.setVisibility(View.INVISIBLE);
								}
								
								findViewById(R.id.addressField).setVisibility(View.GONE);

								final Spinner cityList = (Spinner)findViewById(R.id.citySpinner);
								// The spinner starts with a single prompt row until a province or
								// city list replaces its adapter.
								cityList.setAdapter(new ArrayAdapter<String>(PopupRefineActivity.this, R.layout.simple_text_item, 
										new String[]{getString(R.string.tap_select_province_city)}));
								cityList.setVisibility(View.VISIBLE);
								cityList.setOnItemSelectedListener(new OnItemSelectedListener() {
									public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
										// Colors the spinner's visible row black when an item is
										// selected.
										TextView txt = (TextView) parent.getChildAt(0);
								    	if(txt != null)
								    		txt.setTextColor(Color.BLACK);
									}
								    	
								    @Override
								    public void onNothingSelected(AdapterView<?> arg0) {
								    		
								    }
									 
								});
								cityList.setSelection(0);
									
								// A province list is preferred over a flat city list. The tag
								// tells SpinnerClicked which dialog to reopen when the spinner is
								// touched.
								ProvinceStateList provinceStateList = deviceCountry.getProvinceStateList();
								List<String> cityLists = deviceCountry.getCityList();
								
								if (provinceStateList != null && provinceStateList.getProvienceList().size() > 0) {
									provinceParam = provinceStateList.getName();
									// Passing false builds the dialog without showing it, so
									// detection never pops a dialog by itself; it opens later from
									// SpinnerClicked with cancelable true.
									showProvinceList(provinceStateList,false);
									cityList.setVisibility(View.VISIBLE);
									cityList.setTag (provinceStateList);
								} else if (cityLists != null && cityLists.size() > 0) {
									// With false, callCityList fills the spinner with the cities
									// behind a placeholder row but does not show the dialog.
									callCityList(cityLists,false);
									cityList.setVisibility(View.VISIBLE);
									cityList.setTag (cityLists);
								} 
								
								cityList.setOnTouchListener (new SpinnerClicked());
								findViewById(R.id.voiceReco).setVisibility(View.GONE);
							}
						}
					}
				}

				@Override
				protected void doSearch() {
					// Runs in the SearchRunnable task. Coverage is fetched only for a known non-US
					// country, so a US or null code leaves HomeActivity.refineSettings as it was.
					countryCode = ProjectUtil.getDeviceCountryCode(PopupRefineActivity.this, curentLocation);
					if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
						HomeActivity.refineSettings = _server.getInternationalCoverage(ProjectUtil.getSignatureAppId(PopupRefineActivity.this)).getRefineSettings();
					}
				}

			};
			
			// Uses the best last-known fix when coarse location is already granted; without the
			// permission the seeded or GPS-delivered location is kept.
			if(RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
				curentLocation = gpsManager.getBestLastKnownLocation(this);
			}
			
			// Needs a location and a task not yet started; the flag is set right after go() so
			// onGPSUpdate cannot start a second detection.
			if (curentLocation != null && !locationDetectionComplete) {
				searchRunnable.go();
				locationDetectionComplete = true;
			}
		} 
	}

	/**
	 * Builds a dialog of the country's provinces. A null list clears the spinner's adapter. Cancel
	 * re-enables the spinner and resets it to a single "select province" row. Picking a province
	 * stores its code and opens that province's city list with the same cancelable flag. The
	 * dialog is shown only when cancelable is true.
	 */
	protected void showProvinceList(final ProvinceStateList listToShow, final boolean cancelable) {
		if (listToShow == null) {
			((Spinner)findViewById(R.id.citySpinner)).setAdapter(null);
			return;
		}
		// Not cancelable by back or outside touch, so the Cancel button is the only way out
		// besides picking a row.
		Builder alert = new AlertDialog.Builder(this).setCancelable(false);
		
		alert.setTitle(getString(R.string.select_str) + " " + listToShow.getLabel());

		final Spinner cityList = (Spinner) findViewById(R.id.citySpinner);

		alert.setInverseBackgroundForced(true);
		alert.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cityList.setEnabled(true);
				
				List<String> selectFirst = new ArrayList<String>();
				selectFirst.add(getString(R.string.select_province));
				SearchableAdapter cityAdapter = new SearchableAdapter(PopupRefineActivity.this, selectFirst);
				cityList.setAdapter(cityAdapter);
			}
		});
		
		final List<ProvienceState> data = listToShow.getProvienceList();
		// The row text is set from getName, replacing the toString text ArrayAdapter would
		// otherwise show.
		ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				textView.setText(data.get(position).getName());
				return v;
			}
		};
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				provinceParam = data.get(which).getCode();
				dialog.dismiss();
				List<String> cityNames = data.get(which).getCityList();
				callCityList(cityNames, cancelable);
			}
		});	
		
		if(cancelable)
			alert.create().show();
		
	}

	/**
	 * Hides the search bar, then shows it only for a LOCATION option. MULTI-SELECT and
	 * SINGLE-SELECT options share the one refinelist, so a later option replaces an earlier one's
	 * header, tag and adapter. The list tag holds the option name that searchClick uses as the
	 * search param key.
	 */
	private void buildscreen(RefineSettings refineSettings){
		TextView title = (TextView)findViewById(R.id.textTitle);
		title.setText(refineSettings.getTitle());

		findViewById(R.id.searchBar).setVisibility(View.GONE);
		
		for (final RefineOptions option : refineSettings.getRefineOptions()) {
			
			if("LOCATION".equalsIgnoreCase(option.getInputType())){
				findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
				findViewById(R.id.GPSLocator).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						PopupRefineActivity.this.onClick(view);
					}
				});
				
				// The country flag click and the rest of the search bar wiring are set up only in
				// international mode.
				boolean isMultiLingual = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
				if(isMultiLingual){
					findViewById(R.id.countrySelect).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onCountryClick(v);
						}
					});
					initiateSearchBar ((ViewGroup) findViewById(R.id.searchBar));
				}
				
			} else if("MULTI-SELECT".equalsIgnoreCase(option.getInputType())){
				((TextView)findViewById(R.id.selectionHeader)).setText(option.getLabel());
				ListView list =  (ListView) findViewById(R.id.refinelist);
				list.setTag(option.getName());
				// In multiple-choice mode the ListView keeps the checked rows, and
				// getSelectedValues reads them with getCheckedItemPositions.
				list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				list.setCacheColorHint(0);

				RefineAdapter adapter = new RefineAdapter(this, option, android.R.layout.simple_list_item_multiple_choice);
				list.setAdapter(adapter);
			}
			else if("SINGLE-SELECT".equalsIgnoreCase(option.getInputType())){
				((TextView)findViewById(R.id.selectionHeader)).setText(option.getLabel());
				ListView list =  (ListView) findViewById(R.id.refinelist);
				list.setTag(option.getName());
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setCacheColorHint(0);

				final RefineAdapter ra = new RefineAdapter(this, option, android.R.layout.simple_list_item_single_choice);
				//first item selected
				ra.setSelectedIndex(0);
				list.setAdapter(ra);
				list.setItemChecked(0, true);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ra.setSelectedIndex(position);
						
					}
				});
			}
		}
	}
	
	/**
	 * Opens the country dialog. The coverage fetch happens only while HomeActivity.refineSettings
	 * is null; once it is cached, the dialog opens at once with no loading task. SpinnerClicked
	 * calls this with a null view.
	 */
	private void onCountryClick(View v) {
		SearchRunnable pool = new SearchRunnable(this, 1, getString(R.string.loading_countries)) {
			@Override
			protected void doSearch() {
				if (HomeActivity.refineSettings == null) {
					HomeActivity.refineSettings = _server.getInternationalCoverage(
							ProjectUtil.getSignatureAppId(PopupRefineActivity.this)).getRefineSettings();
				}
			}
			@Override
			protected void doneLoading() {
				setupCountrySelection();
			}
		};
		if (HomeActivity.refineSettings == null) {
			pool.go();
		} else {
			setupCountrySelection();
		}
	}
	
	/**
	 * Chooses the country list by the FOR_SALE rule and opens a cancelable country dialog titled
	 * with the list label. It returns quietly when no list or no countries exist.
	 */
	private void setupCountrySelection() {
		// Set before displayCountrySelection runs, because the dialog rows read screen density
		// from this field.
		resources = getResources();
		if (HomeActivity.refineSettings != null) {
			List<CountryList> countryLists = HomeActivity.refineSettings.getCountryList();
			CountryList actualCountryList = null;
			if (countryLists != null && countryLists.size() > 0) {
				actualCountryList = countryLists.get(0);
			}
			
			if (countryLists != null) {
				for (CountryList cl : countryLists) {
					if ("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())) {
						actualCountryList = cl;
						break;
					}
				}
			}
			
			List<Country> countries = actualCountryList != null ? actualCountryList.getCountryList() : null;
			if (countries == null) {
				return;
			}
			
			View citySpin = findViewById(R.id.citySpinner); 
			// Attaches the touch handler so later spinner touches reopen the dialog that matches
			// the spinner's tag.
			citySpin.setOnTouchListener (new SpinnerClicked());
			
			String title = getString(R.string.select_str) + " " + actualCountryList.getLabel();
			displayCountrySelection(title, countries, true);
		}
	}
	
	/**
	 * Shows every country with its flag at the left of the name. Picking one sets countryCode and
	 * an 80-pixel flag. A US or null code restores the address field and mic and hides the
	 * spinner. Any other code hides them and goes on to the province or city dialog, passing
	 * cancelable along.
	 */
	public void displayCountrySelection(String title, final List<Country> countries, final boolean cancelable) {
		Builder b = new AlertDialog.Builder(this).setCancelable(false);
		b.setTitle(title);
		b.setInverseBackgroundForced(true);
		b.setNegativeButton(R.string.cancel_str, null);
		
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				textView.setText(countries.get(position).getName());
				String flagli = countries.get(position).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(flagli.toLowerCase());
				if (bitmap != null) {
					Drawable d = new BitmapDrawable(getResources(), bitmap);
				    // Bounds have to be set because setCompoundDrawables, unlike the
				    // intrinsic-bounds variant, draws nothing without them.
				    d.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
				    textView.setCompoundDrawables(d, null, null, null);
				} else {
					textView.setCompoundDrawables(null, null, null, null);
		        }
				// Converts 25 dp to pixels, rounding to nearest: at density 2.0, 0.5 + 50 = 50.5,
				// cast to 50 px.
				textView.setCompoundDrawablePadding((int)(0.5f + 25 * resources.getDisplayMetrics().density));
				return v;
			}
		};
		
		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				countryCode = countries.get(which).getCode();
				ImageView countrySelect = ((ImageView) findViewById(R.id.countrySelect));

				String flagli = countries.get(which).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(flagli.toLowerCase());
				if (bitmap != null) {
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(80), ProjectUtil.getPixels(80), true);
					countrySelect.setImageBitmap(scaled);
					countrySelect.setVisibility(View.VISIBLE);
				} else {
					countrySelect.setVisibility(View.INVISIBLE);
				}
				
				dialog.dismiss();
				if (countryCode == null || "US".equals(countryCode)) {
					TextView addressField = (TextView)findViewById(R.id.addressField);
					addressField.setText("");
					addressField.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					ProvinceStateList provinceStateList = countries.get(which).getProvinceStateList();
					List<String> cities = countries.get(which).getCityList();
					
					// As in detection, provinces come before cities, and the spinner tag records
					// which list SpinnerClicked should reopen.
					if (provinceStateList != null && provinceStateList.getProvienceList().size() > 0) {
						provinceParam = provinceStateList.getName();
						showProvinceList(provinceStateList,cancelable);
						View spinnerView = findViewById(R.id.citySpinner); 
						spinnerView.setVisibility(View.VISIBLE);
						spinnerView.setTag (countries.get(which).getProvinceStateList());
					} else if (cities != null && cities.size() > 0) {
						callCityList(cities,cancelable);
						View spinnerView = findViewById(R.id.citySpinner); 
						spinnerView.setVisibility(View.VISIBLE);
						spinnerView.setTag (cities);
					} 
				}
			}
		});
		AlertDialog dialog =  b.create();
		dialog.show();
	}
	
	/**
	 * Fills the city spinner from a copy of the list with a placeholder in front and, when
	 * cancelable, shows a searchable city dialog. A null list does nothing. For ["A", "B"], the
	 * adapter holds [placeholder, "A", "B"], so city positions shift up by one.
	 */
	private void callCityList(final List<String> cityNamesOrg, final boolean cancelable) {
		if (cityNamesOrg == null) {
			return;
		}
		Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		View dialogView = View.inflate(this, R.layout.city_list_dialague, null);
		ListView listView = (ListView) dialogView.findViewById(R.id.list);
		if (brandConfig != null) {
			((TextView)dialogView.findViewById(R.id.searchBox)).setHintTextColor(brandConfig.getHeaderColor());
		}

		dialogView.findViewById(R.id.titleLayout).setBackgroundColor(0xFF9E9E9E);

		if (brandConfig != null) {
			((TextView) dialogView.findViewById(R.id.title)).setTextColor(brandConfig.getHeaderTextColor());
		}
		((TextView) dialogView.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
		// Copying keeps the caller's list, which is stored as the spinner tag, free of the
		// placeholder row.
		final List<String> cityNames = new ArrayList<String>(cityNamesOrg);
		cityNames.add(0, getString(R.string.select_city));

		final SearchableAdapter adapter = new SearchableAdapter(this, cityNames);
		EditText searchView = (EditText) dialogView.findViewById(R.id.searchBox);
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke filters the shared adapter with the upper-cased query; how rows
				// match is decided inside SearchableAdapter.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}

		});    
		searchView.setSingleLine();
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		final Spinner cityList = (Spinner) findViewById(R.id.citySpinner);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cityList.setEnabled(true);
			}
		});

		// The spinner and the dialog's list share this adapter, so a position picked in the dialog
		// is used for the spinner selection too.
		cityList.setAdapter(adapter);
		// Tagging with the original list lets SpinnerClicked rebuild the same dialog on the next
		// touch.
		cityList.setTag(cityNamesOrg);
		cityList.setOnItemSelectedListener(new OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
	        	cityList.setSelection(arg2);
	        	String selectedItem = cityList.getSelectedItem().toString();
	        	// Selecting the placeholder row leaves cityParam at its previous value.
	        	if (!getString(R.string.select_city).equals(selectedItem)) {
		        	cityParam = cityList.getSelectedItem().toString();
	        	}
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        		
	        }
	    });
	    
		listView.setAdapter(adapter);
		builder.setView(dialogView);

		final AlertDialog alert = builder.create();
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				alert.dismiss();

				cityList.setSelection(position);
	        	String selectedItem = cityList.getSelectedItem().toString();
	        	if (!getString(R.string.select_city).equals(selectedItem)) {
		        	cityParam = cityList.getSelectedItem().toString();
	        	}
			}
		});	
		if(cancelable){
			alert.show();
			// let the search box receive the keyboard
			alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			// Together with the cleared window flags above, this opens the soft keyboard for the
			// search box as soon as the dialog appears.
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
    }

	/**
	 * Turns the CITY refine option's map into DataHolder rows and shows them, or shows a "no
	 * cities" alert when the option, its map or its entries are missing. Each row's value is the
	 * map value and its name, the text shown, is the map key.
	 */
	private void prepareCitySelection(com.lorranix.android.data.RefineSettings settings) {
		RefineOption cityOption = null;
		Map<String, String> subOptions = null;
		String city;

		if(settings != null){
			cityOption = settings.getRefineOption("CITY");
		}	
		if(cityOption != null){
			subOptions = cityOption .getMap();
		}
		// The array is sized from the key count, which matches the number of entries the loop
		// below walks.
		int computedCOunt = 0;
		if (subOptions != null) 
			computedCOunt = subOptions.keySet().size();
		
		if (subOptions != null && subOptions.keySet().size() >= 1) {
			DataHolder[] views = new DataHolder[computedCOunt];
			int i = 0;
	        for (Entry<String, String> e : subOptions.entrySet()) {
	        	city = e.getValue();
	        	views[i] = new DataHolder(city, e.getKey());
	        	i++;
	        }
			displayCitySelection(getString(R.string.select_city), views);
		} else {
			ProjectUtil.doAlertDialog(getString(R.string.no_cities_available), this, false);
		}
	}
	
	/**
	 * Shows the holders' names on single, ellipsized lines. A pick writes the holder's name into
	 * the address field and stores the holder as its tag. Cancel writes item 0 instead;
	 * prepareCitySelection only calls this with at least one entry.
	 */
	public void displayCitySelection(String title, final DataHolder[] data) {
		Builder b = new AlertDialog.Builder(this).setCancelable(false);
		b.setTitle(title);
		b.setInverseBackgroundForced(true);
		
		final ArrayAdapter<DataHolder> adapter = new ArrayAdapter<DataHolder>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView textView = (TextView) v.findViewById(android.R.id.text1);
					textView.setText(data[position].getName());
					textView.setSingleLine();
					textView.setEllipsize(TextUtils.TruncateAt.END);
					return v;
			}
		};
		b.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();

					TextView textField = (TextView)findViewById(R.id.addressField);
					DataHolder holder = adapter.getItem(0);
					textField.setText(holder.getName());
					textField.setTag(holder);
				}
		});
		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				TextView textField = (TextView)findViewById(R.id.addressField);
				DataHolder holder = adapter.getItem(which);
				textField.setText(holder.getName());
				textField.setTag(holder);
			}
		});
		AlertDialog dialog =  b.create();
		dialog.show();
	}

	/**
	 * Reads a flag image from assets/flags. Returns null when the asset cannot be opened, since
	 * the IOException is caught, or when BitmapFactory cannot decode it; callers then hide the
	 * flag.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
	    AssetManager assetManager = getAssets();
	    InputStream istr;
	    Bitmap bitmap = null;
	    try {
	    	istr = assetManager.open("flags/" + strName);
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return bitmap;
	}

	/**
	 * Keeps the newest fix. Before detection has started, the first non-null fix triggers it.
	 */
	@Override
	public void onGPSUpdate(Location location) {
		curentLocation = location;
		if (curentLocation != null && !locationDetectionComplete) {
			detectAndUpdateLocation();
		} 
	}

	
	/**
	 * Launches the voice recognition activity by class name; onActivityResult puts its recognised
	 * address into the field.
	 */
	public void listenVoice(View v) {
		Intent intent = new Intent();
		intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// A successful result carries an Address under "RETPARAM"; its display text replaces
			// the address field's contents.
			Address address = (Address) data.getSerializableExtra("RETPARAM");

			EditText tv = (EditText) findViewById(R.id.addressField);

			tv.setText(address.getDisplayAddress());
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice");
		}
	}
	
	/**
	 * Shared click handler for the close, search and GPS buttons. The GPS branch asks for coarse
	 * location if needed, then writes the current-location text into the address field. That
	 * happens only when a last-known fix exists; otherwise the field is left as it was, and a
	 * refused permission does nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close) {
			finish();
		} else if (id == R.id.searchbtn) {
			searchClick(v);
		} else if (id == R.id.GPSLocator) {
			if(!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
				List<PermissionAndExplanation> permissionList = new ArrayList<PermissionAndExplanation>();
				PermissionAndExplanation permissionLoc = new PermissionAndExplanation(getString(R.string.location_per_title),
						Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), 
						getString(R.string.developer_assist_gps_setting));
				permissionList.add(permissionLoc);

				// Request code 102 is the one the handler matches when onRequestPermissionsResult
				// forwards the result.
				mRequestPermissionHandler.requestPermission(this, permissionList, 102, new RequestPermissionListener() {
					@Override
					public void onSuccess() {
						curentLocation = gpsManager.getBestLastKnownLocation(PopupRefineActivity.this);
						if (curentLocation != null) {
							EditText editField = (EditText) findViewById(R.id.addressField);
							editField.setText(CURRENT_LOCATION);
						}
					}

					@Override
					public void onFailed() {

					}
				});
			}else{
				curentLocation = gpsManager.getBestLastKnownLocation(this);
				if (curentLocation != null) {
					EditText editField = (EditText) findViewById(R.id.addressField);
					editField.setText(CURRENT_LOCATION);
				}
			}
			
		}
	}

	public void onSearch(View v){
		searchClick(v);
	}

	/**
	 * Builds the search and leaves for the results screen. param is the checked refine values and
	 * key is the list's tag. An empty param shows an alert and nothing is searched. For US or no
	 * country: an empty address means current location, giving mode 0 after a location check, and
	 * a typed address gives mode 2. For other countries: current location also gives mode 0;
	 * otherwise the country and city are set and mode 3 is used.
	 */
	public void searchClick(View v) {
		FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "01- Popup Refine");

		EditText editField = (EditText) findViewById(R.id.addressField);
		ListView list = (ListView) findViewById(R.id.refinelist);

		// Comma-joined values, for example rows 0 and 2 checked with values "a" and "c" give
		// "a,c".
		String param = getSelectedValues(list);
		String key = (String)list.getTag();

		String address = ProjectUtil.textFromEntry(editField);
		View searchBar = findViewById(R.id.searchBar);
		// With no LOCATION option the search bar is hidden, so the search always runs on the
		// device location.
		if(searchBar.getVisibility() != View.VISIBLE){
			address = CURRENT_LOCATION;
		}

		if (param.length() > 0) {
			if ("US".equals(countryCode) || countryCode == null) {
				if (address == null || address.length() < 1)
					address = CURRENT_LOCATION;

				FlurryLogger.logFlurryEvent("01- Popup Refine", "Menu Items", "Single Line Entry");
				_server.setApplication("FOR_SALE");
				if(param.length() > 0){
					_server.setAdvancedSearchParams(key, param);
				}

				// Results start only once a last-known fix is available; the stale "address" param
				// is removed so the location search isn't overridden by a previous typed address.
				if (CURRENT_LOCATION.equalsIgnoreCase(address)) {
					if(!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
						List<PermissionAndExplanation> permissionList = new ArrayList<PermissionAndExplanation>();
						PermissionAndExplanation permissionLoc = new PermissionAndExplanation(getString(R.string.location_per_title),
								Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), 
								getString(R.string.developer_assist_gps_setting));
						permissionList.add(permissionLoc);

						mRequestPermissionHandler.requestPermission(this, permissionList, 102, new RequestPermissionListener() {
							@Override
							public void onSuccess() {
								curentLocation = gpsManager.getBestLastKnownLocation(PopupRefineActivity.this);
								if (curentLocation != null) {
									_server.removeAdvancedSearchParams("address");
									ProjectUtil.callSearchResults(PopupRefineActivity.this, 0, defaultView);
								}
							}

							@Override
							public void onFailed() {

							}
						});
					}else{
						curentLocation = gpsManager.getBestLastKnownLocation(PopupRefineActivity.this);
						if (curentLocation != null) {
							_server.removeAdvancedSearchParams("address");
							ProjectUtil.callSearchResults(this, 0, defaultView);
						}
					}
				} else {
					_server.setAdvancedSearchParams("address", address);
					ProjectUtil.callSearchResults(this, 2, defaultView);
				}
			} else {
				if (CURRENT_LOCATION.equalsIgnoreCase(address)) {
					if(!RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
						List<PermissionAndExplanation> permissionList = new ArrayList<PermissionAndExplanation>();
						PermissionAndExplanation permissionLoc = new PermissionAndExplanation(getString(R.string.location_per_title),
								Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), 
								getString(R.string.developer_assist_gps_setting));
						permissionList.add(permissionLoc);

						mRequestPermissionHandler.requestPermission(this, permissionList, 102, new RequestPermissionListener() {
							@Override
							public void onSuccess() {
								curentLocation = gpsManager.getBestLastKnownLocation(PopupRefineActivity.this);
								if (curentLocation != null) {
									_server.removeAdvancedSearchParams("address");
									ProjectUtil.callSearchResults(PopupRefineActivity.this, 0, defaultView);
								}
							}

							@Override
							public void onFailed() {

							}
						});
					}else{
						curentLocation = gpsManager.getBestLastKnownLocation(this);
						if (curentLocation != null) {
							_server.removeAdvancedSearchParams("address");
							ProjectUtil.callSearchResults(this, 0, defaultView);
						}
					}
				} else {
					// Shows the chosen city in the hidden address field and sends it as "city"
					// along with the country code; cityParam may still be null if no city was
					// picked.
					editField.setText(cityParam);
					FlurryLogger.logFlurryEvent("01- Popup Refine", "County, City", countryCode + "," + cityParam);
					_server.setApplication("FOR_SALE");
					if(param.length() > 0){
						_server.setAdvancedSearchParams(key, param);
					}
					_server.setAdvancedSearchParams("country", countryCode);
					_server.setAdvancedSearchParams("city", cityParam);

					ProjectUtil.callSearchResults(this, 3, defaultView);
				}
			}
		} else {

			// Multiple-choice lists use the "select one" wording and single-choice lists the
			// "select one of the" wording, each followed by the list header's label.
			ProjectUtil.doAlertDialog((list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? 
					getString(R.string.select_one_str) + ((TextView) findViewById(R.id.selectionHeader)).getText() + " " + getString(R.string.to_perform_search_str) 
					: getString(R.string.select_one_of_the_str) + ((TextView) findViewById(R.id.selectionHeader)).getText() + " " + getString(R.string.to_perform_search_str)), 
					this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
		}
	}

	/**
	 * Pairs a display name with a value for the city dialog; toString returns the name, so any
	 * adapter that uses toString shows the name. The constructor takes the value first.
	 */
	class DataHolder{
		public DataHolder(String value, String name){
			this.value = value;
			this.name = name;
		}

		String name = "";
		String value = "";

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * In multiple-choice mode, joins the values of checked rows in list order with commas.
	 * Otherwise it returns the value at RefineAdapter's selectedIndex, and an index of -1 or out
	 * of range gives an empty string through getItem's null.
	 */
	private String getSelectedValues(ListView listView){
		int mode = listView.getChoiceMode();
		int count = listView.getCount();
		StringBuilder builder = new StringBuilder();
		if(mode == ListView.CHOICE_MODE_MULTIPLE){

			SparseBooleanArray checked = listView.getCheckedItemPositions();

			ListAdapter adapter = listView.getAdapter();
			for (int i = 0; i < count; i++) {
				// Positions never checked are missing from the array and read as false.
				if (checked.get(i)) {
					com.lorranix.android.xml.RefineOption option = (com.lorranix.android.xml.RefineOption) adapter.getItem(i);
					if(builder.length() > 0){
						builder.append(",");
					}
					builder.append(option.getValue());
				}
			}
		}else{
			RefineAdapter adapter = (RefineAdapter) listView.getAdapter();
			com.lorranix.android.xml.RefineOption option = (com.lorranix.android.xml.RefineOption) adapter.getItem(adapter.selectedIndex);
			if(option != null){
				builder.append(option.getValue());
			}else{
				builder.append("");
			}
		}
		return builder.toString();
	}

	/**
	 * Takes its count and items from the RefineOptions list rather than ArrayAdapter's own
	 * storage; the inherited getView shows each item's toString text in the given row layout.
	 */
	class RefineAdapter extends ArrayAdapter {
		RefineOptions opt = null;
		/**
		 * -1 means nothing chosen; the single-select setup sets it to 0 and row taps update it.
		 */
		int selectedIndex = -1;

		public RefineAdapter(Context context, RefineOptions options, int resourceId) {
			super(context, resourceId);
			setDropDownViewResource(resourceId);
			opt = options;
		}

		@Override
		public int getCount() {
			return opt.getRefineOptionList().size();
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public Object getItem(int position) {
			// Positions outside the list give null, which getSelectedValues turns into an empty
			// value.
			if(opt.getRefineOptionList().size() > position && position >= 0){
				return opt.getRefineOptionList().get(position);
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = super.getView(position, convertView, parent);
			TextView textView = ((TextView)view.findViewById(android.R.id.text1));
			
			// Text is forced black only under branding; otherwise the row layout's own color is
			// kept.
			if (brandConfig != null) {
				textView.setTextColor(Color.BLACK);
			}
			return view;
		}
	}
	
	
	
	/**
	 * Turns a touch on the city spinner into the right dialog based on its tag: a
	 * ProvinceStateList opens provinces, a List opens cities, and no tag opens the country dialog.
	 * Handled touches return true, so the spinner's own dropdown never opens for them.
	 */
	public class SpinnerClicked implements View.OnTouchListener {

        public boolean onTouch(View v, MotionEvent m) {
              // 0 is MotionEvent.ACTION_DOWN, so each dialog opens on the first touch of a
              // gesture, not on release.
              if (m.getAction() == 0) {
            	  Object obj = v.getTag(); 
            	  if (obj instanceof ProvinceStateList) {
            		  showProvinceList ((ProvinceStateList) obj, true);
            		  return true;
            	  } else if (obj instanceof List) {
            		  callCityList ((List)obj,true);
            		  return true;
            	  } else if (obj == null) {
            		  onCountryClick (null);
            		  return true;
            	  } else {
            		  // An unknown tag is only logged, and false lets the spinner handle the touch
            		  // as usual.
            		  Log.i(TAG, "Un expected Data " +  obj);
            	  }
              }
              return false;
        }
  }
  
	 
}
