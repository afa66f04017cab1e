/*
 * Runs the home screen: a paged grid of menu icons built from the login server's menu, and a
 * search bar above it. continueBuildingUI sets the layout and then calls initScreen, which brands
 * the views, resolves the menu and wires the search bar before the grid. The search bar works in
 * one of two modes. In address mode, onSearch sends the typed address. In province/city mode, a
 * non-US country, a province and a city are picked through a chain of dialogs, stored in
 * serverInputs, and onSearch forwards them as advanced search parameters. Grid icons that have no
 * bitmap yet are queued and fetched by one background worker, which refreshes the adapter after
 * each success.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.widget.pagescroll.CircleFlowIndicator;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shares countryCode, provinceParam, serverInputs and refineSettings across the search bar, the
 * dialogs and onSearch, so each dialog step depends on values stored by the step before it.
 */
public class HomeScreen1 extends HomeActivity {

	/**
	 * As a static final, this is evaluated once when the class is initialised.
	 */
	public static final int LIST_FONT_SIZE = ProjectUtil.getMenuFontHeight();
	public static final int LIST_FONT_PADDING = 11;
	/**
	 * The one worker that drains imageDownloadQueue, or null when none is running. It is read and
	 * written only while holding this activity's monitor.
	 */
	private Thread largeImageDownloadThread = null;
	/**
	 * Filled from getView through downloadCurrentImage and emptied by the worker thread, so it
	 * must tolerate both threads at once.
	 */
	private Queue<Image> imageDownloadQueue = new ConcurrentLinkedQueue<Image>();
	/**
	 * Page size used by getCount and by the index arithmetic in getView. It must equal the number
	 * of image cells in VIEW_TEMPLATE, or items get skipped or shown twice across pages.
	 */
	int NUMBER_OF_ITEMS_INPAGE = 9;
	int VIEW_TEMPLATE = R.layout.menu_items3x3;
	int HOME_TEMPLATE = R.layout.home_layout_1;

	@Override
	public void onGPSUpdate(Location curentLocation) {
		// Kept for ProjectUtil.getDeviceCountryCode, which the search bar's country detection
		// calls with it.
		this.curentLocation = curentLocation;
	}

	@Override
	protected void continueBuildingUI() {
		// The layout must be in place before initScreen, because every step there looks views up
		// with findViewById.
		setContentView(HOME_TEMPLATE);
		initScreen();
	}
	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Initialize all the screen data.
	 */
	public void initScreen() {

		// When this is null, no branding is applied and the layout's own colours stay.
		_brandConfig = SearchProvider.getHomeBrand();

		ViewGroup screen = (ViewGroup) findViewById(R.id.screen);
		if (_brandConfig != null) {
			screen.setBackgroundColor(_brandConfig.getBackgroundColor());
			BrandingInfo brandXmlObj = _brandConfig.getBrinfoXmlObject();
			// Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
			// so the branding XML must hold valid colours.
			findViewById(R.id.iconMenuLayout).setBackgroundColor(brandXmlObj != null ? Color.parseColor(brandXmlObj.getGridBackgroundColor()) : _brandConfig.getBackgroundColor2());
			findViewById(R.id.searchBarLayout).setBackgroundColor(brandXmlObj != null ? Color.parseColor(brandXmlObj.getMenuBackgroundColor()) : _brandConfig.getBackgroundColor());
		}

		addHeaderBar();
		// Without a menu or a server there is nothing to build, so the method stops before the
		// search bar and grid are wired.
		if (curMenu == null && _server == null) {
			ProjectUtil.doAlertDialog(
					getString(R.string.general_exception_error), this, false);
			return;
		} else if (curMenu == null && _server != null) {
			// The menu comes from the login response only when curMenu was not already set. Every
			// null along the way leaves curMenu null.
			Response resp = _server.getLoginServerResp();
			MainMenu mainMenuTemp = resp != null ? resp.getMainMenu() : null;
			curMenu = mainMenuTemp != null ? mainMenuTemp.getMenu() : null;
			// Menu type 1 is reorganised first, and type 0 is used as it is. A missing menu or any
			// other type shows the session error, which leads to the login action class and skips
			// building the rest.
			if (curMenu != null && curMenu.getMenuType() == 1) {
				ProjectUtil.reOrganizeMenu(curMenu);
			}else if(curMenu == null || curMenu.getMenuType() != 0){
				showErrorDialog(getString(R.string.session_error), ProjectUtil.getLoginActionClass(getApplicationContext()));
				return;
			}
		}

		// Wired before the grid. The country lookup started inside runs separately and may finish
		// after the grid is shown.
		initiateSearchBar((ViewGroup) findViewById(R.id.searchBarLayout));
		initiateIconView();
	}

	/**
	 * The adapter splits the flattened menu into pages of NUMBER_OF_ITEMS_INPAGE. The circle
	 * indicator is attached only when there is more than one page.
	 */
	public void initiateIconView(){
		ViewFlow viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		ImageAdapter adapter = new ImageAdapter(this, curMenu);
		viewFlow.setAdapter(adapter, 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		// For example, 10 menu items make 2 pages, so the indicator is shown. 9 items make 1 page,
		// so it is hidden.
		if (adapter.getCount() > 1) {
			indic.setVisibility(View.VISIBLE);
			viewFlow.setFlowIndicator(indic);
		} else {
			indic.setVisibility(View.GONE);
		}
	}

	private void initiateSearchBar(ViewGroup container) {
		final View voiceReco =container.findViewById(R.id.voiceReco);
		final View search = container.findViewById(R.id.search);
		final EditText searchText = (EditText) container.findViewById(R.id.addressField);
		final View gpsLocator =  container.findViewById(R.id.GPSLocator);
		final View countrySelect =container.findViewById(R.id.countrySelect);

		// Each button gets its own drawable from a separate call, so the buttons do not share
		// drawable state.
		gpsLocator.setBackgroundDrawable(ProjectUtil.getButtonDrawable(_brandConfig));
		voiceReco.setBackgroundDrawable(ProjectUtil.getButtonDrawable(_brandConfig));
		search.setBackgroundDrawable(ProjectUtil.getButtonDrawable(_brandConfig));
		// Boolean.parseBoolean gives true only for "true" in any letter case. A missing or other
		// value turns the country feature off.
		boolean isInternationalApp = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		final boolean isVoiceAvailable = ProjectUtil.isVoiceDectationAvailable(this);
		//Setup country code select based on the property entered
		countrySelect.setVisibility(isInternationalApp ? View.VISIBLE:View.GONE);

		if(isInternationalApp){
			// doSearch looks up the device country and fetches the country settings. doneLoading
			// then either switches the bar to province/city mode or leaves it in address mode.
			// refineSettings stays filled in, so onCountryClick later reuses it without fetching
			// again.
			SearchRunnable runThis = new SearchRunnable(this, 2, "", false){

				@Override
				protected void doSearch() {
					countryCode = ProjectUtil.getDeviceCountryCode(HomeScreen1.this, curentLocation);
					// For US or an unknown country nothing is fetched, and doneLoading makes the
					// same check so it changes nothing either.
					if(countryCode != null && !"US".equalsIgnoreCase(countryCode)){
						Response asResponse = _server.getAdvancedSettingsWithCountryList(null);
						if(asResponse != null) refineSettings = asResponse.getRefineSettings();
					}
				}

				@Override
				protected void doneLoading() {
					if(countryCode != null && !"US".equalsIgnoreCase(countryCode)){
						//If this is US then nothing to do. move on.
						CountryList countryListFS = null;
						// The first list is the default, and the first list whose application type
						// is FOR_SALE replaces it. For example, lists typed [RENT, FOR_SALE] pick
						// the second, and [RENT] alone picks the first.
						List<CountryList> countryList = refineSettings != null ? refineSettings.getCountryList() : null;
						if(countryList != null && countryList.size() >0) countryListFS = countryList.get(0);
						if(countryList != null) for(CountryList cl: countryList){
							if("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())){
								countryListFS = cl;
								break;
							}
						}
						// Fallback order: the country matching the device code, then the list's
						// default country, then the first country in the list.
						Country matchedCountry = null;
						if(countryCode !=null && countryListFS !=null){
							matchedCountry = countryListFS.getCountryByCode(countryCode);
						}
						//Fall back to the default country
						if(matchedCountry == null && countryListFS != null){
							matchedCountry = countryListFS.getDefaultCountry();
						}
						//If no default country then select the first one.
						if(matchedCountry == null){
							List<Country> listOfCountries = countryListFS !=null ? countryListFS.getCountryList():null;
							if(listOfCountries != null && listOfCountries.size()>0){
								matchedCountry = listOfCountries.get(0);
							}
						}

						// If the fallback still ends on US, the else branch leaves the bar in
						// address mode.
						if(matchedCountry!= null && !"US".equalsIgnoreCase(matchedCountry.getCode())){
							countryCode = matchedCountry.getCode();
							// Stored under the list's name so that onSearch sends it as an
							// advanced search parameter together with the province and city.
							serverInputs.put(countryListFS.getName(), countryCode);
							ImageView icon = ((ImageView)findViewById(R.id.countrySelect));
							// Flags are asset files named after the lower-cased code, so "CA"
							// looks up flags/ca.png. A missing file hides the icon instead of
							// failing.
							String countryIcon = countryCode+".png";
							Bitmap bitmap = getBitmapFromAsset(countryIcon.toLowerCase());
							if(bitmap != null){
								icon.setImageBitmap(bitmap);
								icon.setVisibility(View.VISIBLE);
							}else{
								icon.setVisibility(View.INVISIBLE);
							}
							//Hide the auto complete text box
							findViewById(R.id.addressField).setVisibility(View.GONE);
							// The spinner only ever shows a placeholder at this point. Touching it
							// opens the province dialog through SpinnerClicked instead of the
							// normal drop-down.
							Spinner spinner = ((Spinner)findViewById(R.id.citySpinner));
							ArrayAdapter<String> citySpinnerAdapter = new ArrayAdapter<String>(HomeScreen1.this, R.layout.simple_text_item, new String[] {getString(R.string.tap_select_province_city)});
							spinner.setAdapter(citySpinnerAdapter);
							spinner.setVisibility(View.VISIBLE);
							spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parentView,
										View selectedItemView, int position,
										long id) {
									// Recolours the shown text with the brand text colour each
									// time a selection is made.
									TextView txtView = (TextView)parentView.getChildAt(0);
									if(txtView != null) txtView.setTextColor(_brandConfig.getTextColor());

								}

								@Override
								public void onNothingSelected(AdapterView<?> parentView) {

								}
							});
							spinner.setSelection(0);
							// provinceParam is the key under which the chosen province code is
							// stored; null when the country has no province list, and onSearch then
							// skips the province check.
							provinceParam = matchedCountry.getProvinceStateList() != null ? matchedCountry.getProvinceStateList().getName() : null;
							//Build province and city list
							spinner.setOnTouchListener(HomeScreen1.this.new SpinnerClicked());
							// The spinner's tag selects what SpinnerClicked opens. A
							// ProvinceStateList opens provinces, a list of strings opens cities,
							// and null opens countries.
							spinner.setTag(matchedCountry.getProvinceStateList());
							findViewById(R.id.search).setVisibility(View.VISIBLE);
							findViewById(R.id.voiceReco).setVisibility(View.GONE);
						}else{
							// The bar stays in address mode, so the search treats the country as US.
							countryCode = null;
						}
					}

				}
			};
			//try to see if the location is already available then use it immediately.
			curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
			// Detection runs only if a last known location already exists. Otherwise the user
			// picks the country through onCountryClick.
			if(curentLocation != null){
				runThis.go();
			}
		}

		// Without voice dictation the search button replaces the mic for good, because the text
		// watcher shows the mic again only when voice is available.
		if(isVoiceAvailable){
			voiceReco.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashReporter.logCrashLyticsLog("Mic button Clicked");
					listenVoice(v);
				}
			});
		}else{
			voiceReco.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
		}


		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSearch(v);
			}
		});


		gpsLocator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listenGPS(v);
			}
		});
		//Make TextChange Listener for display buttons.
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Only acts while the address field is shown, since province/city mode hides it.
				// An empty field shows the mic when voice is available, and any text swaps in the
				// search button.
				if(searchText.getVisibility() == View.VISIBLE){
					if(s == null || s.length() < 1){
						if(isVoiceAvailable){
							voiceReco.setVisibility(View.VISIBLE);
							search.setVisibility(View.GONE);
						}
					}else{
						voiceReco.setVisibility(View.GONE);
						search.setVisibility(View.VISIBLE);
					}
					searchText.requestFocus();
				}
			}
		});

	}

	/**
	 * Item ids 1 and 2 are matched in onOptionsItemSelected. The order argument puts Settings
	 * before Exit.
	 */
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		menu.add(0, 1, 2, "Exit").setIcon(R.drawable.exit);
		menu.add(0, 2, 1, "Settings").setIcon(R.drawable.settings);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case 1:
			CrashReporter.logCrashLyticsLog("App Exit");
			finish();
			return true;
		case 2:
			CrashReporter.logCrashLyticsLog("Settings Selected");
			intent = new Intent();
			// The activity is named by a string, so nothing checks at compile time that the class
			// exists. startActivity throws ActivityNotFoundException if it is not declared in the
			// manifest.
			intent.setClassName(this,
					"com.lorranix.android.login.SettingsActivity");
			startActivity(intent);
			return true;
		}

		return false;
	}

	/**
	 * Holds the same monitor the worker takes when it finds the queue empty. So either the running
	 * worker will still poll this image, or the field is already null and a new worker is started.
	 */
	private synchronized void downloadCurrentImage(final BaseAdapter adapter, final Image downloadableImage) {
		if(largeImageDownloadThread != null && largeImageDownloadThread.isAlive()){
			// The queue does not remove duplicates. getView's downloadToken is what keeps a page
			// from queueing its icons again on every redraw.
			imageDownloadQueue.offer(downloadableImage);
		}else{
			imageDownloadQueue.offer(downloadableImage);
			downloadInNewThread(adapter);
		}
	}

	/**
	 * Starts one worker that runs until it finds the queue empty, then clears
	 * largeImageDownloadThread under the lock and ends.
	 */
	private synchronized void downloadInNewThread(final BaseAdapter adapter) {
		largeImageDownloadThread = new Thread( new Runnable() {
			@Override
			public void run() {
				// Each queued image is taken off the queue and asked for once through
				// getImageBitMap(true).
				while(true){
					final Image image;
					synchronized(HomeScreen1.this){
						image = imageDownloadQueue.poll();
						if(image == null){
							largeImageDownloadThread = null;
							return;
						}
					}
					// Only a non-null bitmap refreshes the adapter, on the UI thread, so getView
					// runs again and picks up the icon with getImageBitMap(false). A null result
					// is dropped and not queued again.
					if(image.getImageBitMap(true) != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}

				}
			}
		});
		largeImageDownloadThread.start();
	}


	/**
	 * Routes a press on the city spinner by the type of its tag, which the country, province and
	 * city steps replace as the user moves through them.
	 */
	public class SpinnerClicked implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				Object tag = v.getTag();
				if(tag instanceof ProvinceStateList){
					showProvinceList((ProvinceStateList)tag);
					return true;
				}else if(tag instanceof List<?>){
					callCityList((List<String>)tag);
					return true;
				}else if(tag == null){
					//Country drop down.
					onCountryClick(null);
					return true;
				}else{
					Log.i(TAG, "Un expected Data "+tag);
				}
			}
			// Returning false for other events, or for an unexpected tag, lets the spinner handle
			// the touch itself.
			return false;
		}

	}


	/**
	 * Each adapter position is one page of the grid, filled from the menu items flattened by
	 * removeGroups.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<com.lorranix.android.xml.MenuItem> res;
		/**
		 * Holds the page positions that have icons queued for download. Cleared for a page once
		 * one of its icons is drawn.
		 */
		private Set<Integer> downloadToken = null;
		Bitmap downloading = null;


		public ImageAdapter(Context context, Menu menu) {
			super();
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			downloadToken = new HashSet<Integer>();
			// menu must be non-null. initScreen returns before building the grid when curMenu is
			// null.
			this.res = removeGroups(menu.getMenuItems());
			this.downloading = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, ProjectUtil.getMenuIconSize(), ProjectUtil.getMenuIconSize(), false);
		}

		public int getCount() {
			// Ceiling division. For example, 20 items with 9 per page gives 2 + 1 = 3 pages, and 0
			// items gives 0 pages.
			return res.size() / NUMBER_OF_ITEMS_INPAGE + (res.size() % NUMBER_OF_ITEMS_INPAGE > 0 ? 1 : 0);
		}

		/**
		 * Flattens depth-first. Items of type MENU_GROUP are dropped together with any submenu,
		 * and an item with a submenu is replaced by that submenu's leaves. For example, [A, B{C,
		 * D}, E] becomes [A, C, D, E].
		 */
		private List<com.lorranix.android.xml.MenuItem> removeGroups(
				List<com.lorranix.android.xml.MenuItem> menuItems) {

			List<com.lorranix.android.xml.MenuItem> result = new ArrayList<com.lorranix.android.xml.MenuItem>();
			for (com.lorranix.android.xml.MenuItem menuItem : menuItems) {
				if("MENU_GROUP".equalsIgnoreCase(menuItem.getMenuType())) continue;
				Menu menu = menuItem.getMenu();
				if(menu == null){
					result.add(menuItem);
				}else{
					result.addAll(removeGroups(menu.getMenuItems()));
				}
			}
			return result;
		}

		/**
		 * Always returns null. Clicks reach the menu item through the view tag that getView sets
		 * and handleAction reads.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View viewArg, ViewGroup group) {
			Image image = null;
			Bitmap bitmap = null;
			// A recycled page view is filled again in place, so every cell's visibility and size
			// must be reset on each call.
			View view = viewArg == null ? mInflater.inflate(VIEW_TEMPLATE, null): viewArg;
			ViewGroup v = (ViewGroup) view.findViewById(R.id.table);
			int rowCount = v.getChildCount();
			for (int i = 0; i < rowCount; i++) {

				// Expects the table to hold row wrappers, each with a row of cells as its first
				// child. Other nesting makes these casts fail.
				ViewGroup row = (ViewGroup) ((ViewGroup) v.getChildAt(i)).getChildAt(0);
				int imageCount = row.getChildCount();
				for (int j = 0; j < imageCount; j++) {
					ImageView imageView = (ImageView) row.getChildAt(j).findViewById(R.id.imageView);
					final View progressBar = row.getChildAt(j).findViewById(R.id.progressBarLayout);
					// The index counts across rows, then cells, then pages. With 3 cells per row,
					// page 1, row 2, cell 0 gives 2*3 + 0 + 9 = 15.
					int indexNum = (i * imageCount) + j + (position * NUMBER_OF_ITEMS_INPAGE);
					if (indexNum < res.size()) {
						com.lorranix.android.xml.MenuItem menuItem = res.get(indexNum);
						image = menuItem != null ? menuItem.getIcon(): null;
						// If this returns null, the cell waits for the worker, which asks for the
						// same image with true.
						bitmap = image != null ? image.getImageBitMap(false): null;
						// Requires every icon to be an IconImage. The glow bitmap becomes the
						// pressed state of the cell.
						Bitmap glowMap = bitmap != null ? ((IconImage) image).getGlowBitmap(): null;
						if (bitmap != null) {
							StateListDrawable drawable = new StateListDrawable();
							BitmapDrawable normalS = new BitmapDrawable(getResources(), bitmap);
							BitmapDrawable selectS = new BitmapDrawable(getResources(), glowMap);
							drawable.addState(new int[]{android.R.attr.state_pressed}, selectS);
							drawable.addState(new int[]{}, normalS);
							//SO make sure downloaded images appear
							imageView.getLayoutParams().height = drawable.getMinimumHeight()/2;
							imageView.getLayoutParams().width = drawable.getMinimumWidth()/2;
							imageView.setImageDrawable(drawable);
							progressBar.setVisibility(View.GONE);
							downloadToken.remove(position);
						} else if (!downloadToken.contains(position) && image != null) {
							downloadToken.add(position);
							progressBar.setVisibility(View.VISIBLE);
							downloadCurrentImage(this, image);
						}
						imageView.setVisibility(View.VISIBLE);
						// handleAction reads this tag to know which menu item the cell stands for.
						imageView.setTag(menuItem);
					} else {
						// Empty cells become invisible rather than gone, and are given an equal
						// share of the width, so the row keeps the same spacing on a page's last
						// row.
						imageView.getLayoutParams().width = ProjectUtil.DEVICE_WIDTH / imageCount - ProjectUtil.getPixels(10);
						imageView.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}

	} // end of ImageAdapter


	/**
	 * The cast expects the tag that getView put on the icon view.
	 */
	public void handleAction(View view){
		com.lorranix.android.xml.MenuItem menuItem = (com.lorranix.android.xml.MenuItem) view.getTag();
		onClickAction(menuItem);
	}

	public void onSearch(final View v){
		CrashReporter.logCrashLyticsLog("Go button Clicked");
		// The saved view mode is passed to the results screen in both search modes.
		int viewMode = ProjectUtil.readPrefIntParam(this, "default_view_new");
		FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Home Screen");
		FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Home Screen");
		FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ",countryCode !=null ? countryCode:"US");


		ViewGroup searchBar = (ViewGroup) findViewById(R.id.searchBarLayout);
		EditText text = (EditText) searchBar.findViewById(R.id.addressField);
		String searchTerm = ProjectUtil.textFromEntry(text);
		// A country other than US means province/city mode. A null country code or US means a
		// plain address search.
		if(countryCode!=null && !"US".equalsIgnoreCase(countryCode)){
			//Advanced Search
			_server.clearAdvancedSearchParams();

			// A province is required only when the chosen country has a province list.
			// showProvinceList stores its code under this same key.
			if (provinceParam != null) {
				String listValue = serverInputs.get(provinceParam);
				if (listValue == null || listValue.length() < 1) {
					ProjectUtil.doAlertDialog(getString(R.string.select_province_city), this, false);
					return;
				}
			}
			// A city is required in every non-US search. callCityList stores it under "city" and
			// never stores the placeholder.
			String city = serverInputs.get("city");
			if(city == null || city.length() <1){
				ProjectUtil.doAlertDialog(getString(R.string.select_city), this, false);
				return;
			}
			// Every collected input is forwarded: the country code under its list name, the
			// province code and the city.
			for (Map.Entry<String, String> entry : serverInputs.entrySet()) {
				_server.setAdvancedSearchParams(entry.getKey(), entry.getValue());
			}

			ProjectUtil.callSearchResults(this, 3, viewMode, resultsPerPage);
		}else{
			if(searchTerm == null || searchTerm.length() <1){
				//display Alert Dialog
				ProjectUtil.doAlertDialog(getString(R.string.enter_address), HomeScreen1.this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			}else{

				// A search term of exactly "CRASH", in capitals, throws a RuntimeException instead
				// of searching.
				if("CRASH".equals(searchTerm)){
					throw new RuntimeException("You ask me to crash");
				}
				FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "Single Line Entry");
				FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Keyboard");
				_server.clearAdvancedSearchParams();
				// An address search always runs under the FOR_SALE application, after the earlier
				// parameters are cleared.
				_server.setApplication("FOR_SALE");
				_server.setAdvancedSearchParams("address", searchTerm);
				ProjectUtil.hideKeyboard(this, text);
				ProjectUtil.callSearchResults(this, 2, viewMode, resultsPerPage);
			}
		}
	}


	/**
	 * Fetches the country settings only when none are held yet, then opens the country dialog
	 * through setupCountrySelection.
	 */
	public void onCountryClick(View v){
		new SearchRunnable(this, 1, getString(R.string.loading_countries), false){
			Response refineResp = null;

			@Override
			protected void doSearch() {
				if(refineSettings == null){
					refineResp = _server.getAdvancedSettingsWithCountryList(null);
				}
			}

			@Override
			protected void doneLoading() {
				if(refineSettings != null){
					setupCountrySelection();
				}else{
					// The server's error message is shown when the response carries one. No
					// response at all, or a response without settings, shows the general error.
					com.lorranix.android.xml.Error err =refineResp != null ? refineResp.getError():null;
					if (err != null) {
						ProjectUtil.doAlertDialog(err.getErrorMessage(), HomeScreen1.this, false);
					}else if(refineResp == null){
						ProjectUtil.doAlertDialog(getString(R.string.general_exception_error), HomeScreen1.this, false);

					}else if(err == null && refineResp != null){
						// Keeping the fetched settings means later presses of the country control
						// skip the network call.
						refineSettings = refineResp.getRefineSettings();
						if(refineSettings != null){
							setupCountrySelection();
						}else{
							ProjectUtil.doAlertDialog(getString(R.string.general_exception_error), HomeScreen1.this, false);

						}
					}else{
						ProjectUtil.doAlertDialog(getString(R.string.general_exception_error), HomeScreen1.this, false);
					}
				}
			}
		}.go();
	}

	protected void setupCountrySelection() {
		// displayCountrySelection's rows read this field for the screen density, so it has to be
		// set before that dialog is built.
		resources = getResources();
		if(refineSettings == null) return;
		//Get the country list displayed to the customer.
		CountryList countryListFS = null;
		List<CountryList> countryList = refineSettings.getCountryList();
		// Uses the same FOR_SALE choice with first-list fallback as the automatic country
		// detection.
		if(countryList != null && countryList.size() >0) countryListFS = countryList.get(0);
		if(countryList != null) for(CountryList cl: countryList){
			if("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())){
				countryListFS = cl;
				break;
			}
		}

		//In case of any exception dont show the country list, as it wont display properly.
		List<Country> countryListTemp = countryListFS != null ? countryListFS.getCountryList():null;
		// If the chosen list has no countries, no dialog is shown at all.
		if(countryListTemp == null) return;

		// Reinstalls the touch router so later presses on the spinner reach the country, province
		// or city step.
		findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());
		displayCountrySelection("Select "+countryListFS.getLabel(), countryListFS);		
	}


	/**
	 * Returns null when flags/<name> is missing, because the IOException is caught. BitmapFactory
	 * also returns null for data it cannot decode. The stream is closed in both cases.
	 */
	private Bitmap getBitmapFromAsset(String strName){
		AssetManager assetManager = getAssets();
		InputStream istr;
		try {
			istr = assetManager.open("flags/"+strName);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(istr);
				return bitmap;
			} finally {
				istr.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void displayCountrySelection(String title, final CountryList countryList){
		final List<Country> data = countryList.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		builder.setAdapter(new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item,
				android.R.id.text1,	data) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				// Add the text & Icon
				tv.setText(data.get(position).getName());
				String countryIcon = data.get(position).getCode()+".png";

				Bitmap bitmap = getBitmapFromAsset(countryIcon.toLowerCase());
				if(bitmap != null){
					Drawable d = new BitmapDrawable(getResources(), bitmap);
					d.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));// set explicitly only if required
					tv.setCompoundDrawables(d, null, null /*drawableRight*/, null /*drawableBottom*/);

				}else{
					tv.setCompoundDrawables(null, null, null, null);
				}
				float density = resources.getDisplayMetrics().density;
				// Converts 25 dp to pixels with rounding. For example, a density of 2.0 gives
				// 50.5, which becomes 50.
				int padding = (int)((25) * density + 0.5f);
				tv.setCompoundDrawablePadding(padding);
				return v;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// Stores the chosen code under the list's name, replacing any code from automatic
				// detection, and updates the flag icon.
				countryCode = data.get(position).getCode();
				serverInputs.put(countryList.getName(), countryCode);
				ImageView icon = ((ImageView)findViewById(R.id.countrySelect));
				String countryIcon = data.get(position).getCode()+".png";
				Bitmap bitmap = getBitmapFromAsset(countryIcon.toLowerCase());
				if(bitmap != null){
					bitmap = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
					icon.setImageBitmap(bitmap);
					icon.setVisibility(View.VISIBLE);
				}else{
					icon.setVisibility(View.INVISIBLE);
				}

				dialog.dismiss();
				// Any code other than exactly "US" switches the bar to province/city mode and
				// opens the province dialog at once.
				if(countryCode != null && !"US".equals(countryCode)){
					//Build province and city list
					ProvinceStateList pslist = data.get(position).getProvinceStateList();
					// A null list leaves provinceParam null, so onSearch asks only for a city.
					provinceParam = pslist != null ? pslist.getName() : null;
					showProvinceList(pslist);
					//Hide the auto complete text box
					findViewById(R.id.addressField).setVisibility(View.GONE);
					View citySpinner = findViewById(R.id.citySpinner);
					citySpinner.setVisibility(View.VISIBLE);
					// Saves the province list as the tag, so touching the spinner later reopens
					// the province dialog.
					citySpinner.setTag(data.get(position).getProvinceStateList());
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
					Log.i(TAG, "Provience code:"+provinceParam);
				}else{
					//Clear the address field and show it in place of the city dropdown
					TextView addressField = (TextView)findViewById(R.id.addressField);
					// Choosing US returns the bar to address mode, with an empty field and the mic
					// shown again.
					addressField.setText("");
					addressField.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				}
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}


	/**
	 * A null list removes the spinner's adapter and opens no dialog.
	 */
	protected void showProvinceList(ProvinceStateList provinceStateList) {
		if (provinceStateList == null) {
			Spinner spinner = (Spinner) findViewById(R.id.citySpinner);
			spinner.setAdapter(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.select_str)+" "+provinceStateList.getLabel());
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		// Cancelling puts back a single "select province" item. The spinner's tag is unchanged, so
		// the next touch reopens the province dialog.
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				List<String> listOfProvince = new ArrayList<String>();
				listOfProvince.add(getString(R.string.select_province));
				SearchableAdapter arrayAdapter = new SearchableAdapter(HomeScreen1.this, listOfProvince);
				citySpinner.setAdapter(arrayAdapter);
			}
		});
		final List<ProvienceState> provinces = provinceStateList.getProvienceList();
		builder.setAdapter(new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1,	provinces) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				// Add the text
				tv.setText(provinces.get(position).getName());
				return v;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stored under the list's name, which equals provinceParam, and then the chosen
				// province's cities are offered.
				serverInputs.put(provinceStateList.getName(), provinces.get(which).getCode());
				dialog.dismiss();
				callCityList(provinces.get(which).getCityList());
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	protected void callCityList(final List<String> clist) {

		// A province without a city list ends the chain here, and no city is stored.
		if(clist == null) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		View cityDialogLayout = View.inflate(this, R.layout.city_list_dialague, null);

		final ListView lv = (ListView) cityDialogLayout.findViewById(R.id.list);

		cityDialogLayout.findViewById(R.id.list).setBackgroundColor(_brandConfig.getBackgroundColor());
		((TextView)cityDialogLayout.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig.getHeaderColor());

		cityDialogLayout.findViewById(R.id.titleLayout).setBackgroundColor(0xFF9E9E9E);
		((TextView)cityDialogLayout.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
		((TextView)cityDialogLayout.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);

		// Copies the list so the placeholder can be put at index 0 without changing the province's
		// own city list.
		List<String> arrayAdapterData = new ArrayList<String>(clist);
		arrayAdapterData.add(0, getString(R.string.select_city));
		final SearchableAdapter arrayAdapter = new SearchableAdapter(this, arrayAdapterData);

		EditText searchBox =(EditText) cityDialogLayout.findViewById(R.id.searchBox);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This is triggered after we input a text
				arrayAdapter.getFilter().filter(s.toString().toUpperCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchBox.setSingleLine();
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});
		// The spinner and the dialog's list share one adapter, so filtering in the dialog also
		// filters the spinner. Tagging the city list makes the next touch reopen this dialog
		// directly.
		citySpinner.setAdapter(arrayAdapter);
		citySpinner.setTag(clist);

		lv.setAdapter(arrayAdapter);
		builder.setView(cityDialogLayout);
		final AlertDialog alert = builder.create();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				alert.dismiss();
				// Because the adapter is shared, a position in the filtered list is the same
				// position in the spinner.
				citySpinner.setSelection(position);
				String text = citySpinner.getSelectedItem().toString();
				// Picking the placeholder leaves any previously stored city in place.
				if(!getString(R.string.select_city).equals(text)){
					serverInputs.put("city", citySpinner.getSelectedItem().toString());
				}
			}
		});

		// Let the search box take focus and show the keyboard.
		alert.show();
		alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}// end of class.
