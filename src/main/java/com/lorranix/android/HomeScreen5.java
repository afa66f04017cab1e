/*
 * Builds the branded home screen: a slide-out drawer with a server-driven menu list and an agent
 * or brand header, a two-by-three grid of icon shortcuts, an address search bar that can turn into
 * country, province and city pickers, and an auto-scrolling gallery of nearby listings. The brand
 * config is loaded first, and its colors drive most backgrounds, text colors and icon variants.
 * Listings are fetched on a SearchRunnable once a location is known and stored in results. The
 * gallery is then bound to them, and results also feeds the map, list and details actions. Country
 * and region choices are written into serverInputs for later searches.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.simpleframework.xml.core.Persister;

/**
 * Home activity variant; _brandConfig, _server, glide, curentLocation, gpsManager, serverInputs,
 * refineSettings and countryCode are inherited members shared by the methods below.
 */
public class HomeScreen5 extends HomeActivity {

	int backgroundColor;
	int textColor;
	/**
	 * Listing page shared by the search thread, the gallery adapter and the map, list and details
	 * actions. It stays null until a search runs with a known location, and onResume and
	 * onGPSUpdate treat null as the cue to start one.
	 */
	PlaceResults results = null;
	/**
	 * Created once by getNextPage and reused; later calls only restart it when it is not already
	 * running.
	 */
	SearchRunnable searchThread = null;
	/**
	 * Auto-scroll timer, non-null only while scrolling is scheduled, so setupScroll never stacks a
	 * second timer and stopScroll can tell whether one is active.
	 */
	Timer scroll = null;
	/**
	 * Rebuilt each time results are bound to the gallery, either in onResume or when a search
	 * finishes.
	 */
	SAListingsAdapter listingsAdapter = null;
	private DrawerLayout mDrawerLayout;
	/**
	 * Shared click handler for the drawer menu list; showMenuItems creates it before buildListMenu
	 * installs it.
	 */
	MenuAction actionListener = null;
	/**
	 * The brand config must be loaded before setupScreen, since nearly every setup step below
	 * reads its colors.
	 */
	@Override
	protected void continueBuildingUI() {
      _brandConfig = SearchProvider.getHomeBrand();
      setupScreen();
	}

	/**
	 * Inflates the layout, applies brand colors, then builds the header, menus, search bar and
	 * listing buttons in that order. showMenuItems needs the drawer views to exist, because
	 * buildListMenu and updateFlyoutHeader look them up.
	 */
	public void setupScreen() {
		setContentView(R.layout.home_layout_5);
	    mDrawerLayout =  (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			// Per-listener flag, so the GPS-disabled alert appears at most once per setupScreen
			// call however often the drawer is opened.
			boolean showGPSAlert = true;
			
			public void onDrawerStateChanged(int arg0) {}
			public void onDrawerSlide(View arg0, float arg1) {}
			public void onDrawerOpened(View arg0) {
				// check for GPS on open
				if (showGPSAlert && !ProjectUtil.isGPSEnabled(HomeScreen5.this)) {
						ProjectUtil.showGPSDisabledAlertToUser(HomeScreen5.this);
						showGPSAlert = false;
				}
			}
			public void onDrawerClosed(View arg0) {}
		});
		// A light header gets the dark drawer-open icon; dark headers keep the icon set in the
		// layout.
		if (_brandConfig != null && !ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
			((ImageView)findViewById(R.id.menu_open)).setImageResource(R.drawable.draw_indicator_v2_dark);
		}
		
		// Translucent variants of the secondary background and text colors; they are used for the
		// screen and drawer backgrounds and for the divider lines.
		int bgt = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor2(), 34.0f);
		int lineColor = ProjectUtil.adjustAlpha(_brandConfig.getTextColor2(), 17.0f);
		findViewById(R.id.screenArea).setBackgroundColor(bgt);
		
		findViewById(R.id.search).setBackgroundColor(_brandConfig.getButtonsColor());
		findViewById(R.id.homeHeaderLayout).setBackgroundColor(_brandConfig.getHeaderColor());
		findViewById(R.id.searchBarLayout_ref).setBackgroundColor(_brandConfig.getHeaderColor());
		// The list and map buttons pick their artwork by how dark the translucent background is,
		// so they stay visible on it.
		if(ProjectUtil.isDarkColor(bgt)){
			findViewById(R.id.showInList).setBackgroundResource(R.drawable.home_dyn_show_in_list);
			findViewById(R.id.showInMap).setBackgroundResource(R.drawable.home_dyn_show_in_map);
		}else{
			findViewById(R.id.showInList).setBackgroundResource(R.drawable.home_dyn_show_in_list_dark);
			findViewById(R.id.showInMap).setBackgroundResource(R.drawable.home_dyn_show_in_map_dark);
		}
		
		findViewById(R.id.leftDrawerScreen).setBackgroundColor(bgt);
		findViewById(R.id.line1).setBackgroundColor(lineColor);
		findViewById(R.id.line2).setBackgroundColor(lineColor);
		findViewById(R.id.line3).setBackgroundColor(lineColor);
		findViewById(R.id.line4).setBackgroundColor(lineColor);
		findViewById(R.id.line5).setBackgroundColor(lineColor);
		findViewById(R.id.line6).setBackgroundColor(lineColor);
		findViewById(R.id.line7).setBackgroundColor(lineColor);
		findViewById(R.id.line8).setBackgroundColor(lineColor);
		findViewById(R.id.bottomLine).setBackgroundColor(lineColor);
		// Three of the dividers are sized to a fifth of the device width, e.g. 216 px on a 1080 px
		// wide screen; the others keep their layout widths.
		findViewById(R.id.line2).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH/5;
		findViewById(R.id.line4).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH/5;
		findViewById(R.id.line6).getLayoutParams().width = ProjectUtil.DEVICE_WIDTH/5;
		addHeaderBar();
		showMenuItems();
		setupAddressField();
		setupClosestProperties();
	}
	/**
	 * Wires the map and list buttons to the listing currently centred in the gallery. Both start
	 * hidden and are shown only once results are bound.
	 */
	private void setupClosestProperties() { 
		((TextView)findViewById(R.id.closestPropertyLabel)).setTextColor(_brandConfig.getTextColor2()); 
		findViewById(R.id.showInMap).setVisibility(View.GONE);
		findViewById(R.id.showInList).setVisibility(View.GONE);
		findViewById(R.id.showInMap).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				Gallery propGallery = (Gallery)findViewById(R.id.propGallery);
				// -1 matches the gallery's invalid position, so a click with no gallery or no
				// selected listing does nothing.
				int pos = -1;
				if(propGallery!=null) {
					pos = propGallery.getSelectedItemPosition(); 
				}
				if(pos!=-1) showInMap(pos); 
			}
		});
		findViewById(R.id.showInList).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				Gallery propGallery = (Gallery)findViewById(R.id.propGallery);
				int pos = -1;
				if(propGallery!=null) {
					pos = propGallery.getSelectedItemPosition();
				} 
				if(pos!=-1) showInList(pos); 
			}
		});
	}
	/**
	 * Hands the current results to the combined results screen by parking them in the
	 * DataDictionary under "searchresults", passing that key as chacheParam along with the
	 * selected position. defaultView 0 here versus 2 in showInMap is the only difference between
	 * the two methods. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of that screen forward
	 * and drops the activities above it.
	 */
	protected void showInList(int pos) {
		if (results != null) {
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:"+results.getPlace(pos).getAddress());
			DataDictionary.getInstance().putData("searchresults", results); 
			HashMap<String, Object> params = new HashMap<String, Object>(); 
			params.put("defaultView", 0); 
			params.put("searchtype", 0);
			params.put("position", pos);
			params.put("chacheParam", "searchresults");			
			Intent mainItent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", params);
			mainItent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainItent);
		}
	}
	/**
	 * Same hand-off as showInList, but asks the results screen to open on view 2.
	 */
	protected void showInMap(int pos) {
		if (results != null) {
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:"+results.getPlace(pos).getAddress());
			DataDictionary.getInstance().putData("searchresults", results); 
			HashMap<String, Object> params = new HashMap<String, Object>(); 
			params.put("defaultView", 2); 
			params.put("searchtype", 0);
			params.put("position", pos);
			params.put("chacheParam", "searchresults");			
			Intent mainItent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", params);
			mainItent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainItent);
		}
	}
	/**
	 * Styles the search bar for the header color, using a white box on dark headers and a black
	 * box on light ones, and wires the keyboard search action.
	 */
	private void setupAddressField() {
		Button b = (Button)findViewById(R.id.search); 
		EditText et = ((EditText)(findViewById(R.id.addressField)));
		if(ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())){
			findViewById(R.id.searchBarLayout).setBackgroundResource(R.drawable.white_box);
		}else{
			findViewById(R.id.searchBarLayout).setBackgroundResource(R.drawable.black_box);
		}
		b.setBackgroundColor(_brandConfig.getButtonsColor());
		b.setTextColor(_brandConfig.getButtonsTextColor());
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) { 
				// Fires on a hardware Enter key or the keyboard's search action. Returning false
				// leaves the editor's default handling in place.
				if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearch(null);
				}
				return false;
			}
		});
		
		// Boolean.parseBoolean treats any value other than a case-insensitive "true", including a
		// missing one, as false, so the country button is hidden.
		boolean canSelectCountry = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		View view = findViewById(R.id.countrySelect);
		if (canSelectCountry) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}

		initiateSearchBar((ViewGroup)findViewById(R.id.searchBarLayout));
	}
	/**
	 * Toggles the GPS and clear buttons as the text changes. In international builds it also
	 * detects the device country, which decides whether the bar stays an address field or turns
	 * into a province/city picker.
	 */
	private void initiateSearchBar(ViewGroup searchBarLayout_ref) {
		final EditText addressField = ( (EditText) searchBarLayout_ref.findViewById(R.id.addressField));
		final View gps = searchBarLayout_ref.findViewById(R.id.GPSLocator);
		final View clear = searchBarLayout_ref.findViewById(R.id.ClearAddr);
		View country = searchBarLayout_ref.findViewById(R.id.countrySelect);
		addressField.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			public void afterTextChanged(Editable valueArg) {
				Log.d(TAG, "afterTextChanged: "); 
				// Empty text shows the GPS locator; any text swaps it for the clear button.
				if (valueArg.length()>0) {  
					gps.setVisibility(View.GONE);
					clear.setVisibility(View.VISIBLE); 
				} else {
					gps.setVisibility(View.VISIBLE); 
					clear.setVisibility(View.GONE);
				}
			}
		});
		boolean canSelectCountry = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		ProjectUtil.isVoiceDectationAvailable(this);
		country.setVisibility(canSelectCountry?View.VISIBLE:View.GONE);
		// doSearch gathers the location, the device country code and the coverage settings, and
		// doneLoading applies the outcome to the search bar views.
		if (canSelectCountry) {
			new SearchRunnable(this, 2, "", false) {

				@Override
				protected void doSearch() {
					curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
					countryCode = ProjectUtil.getDeviceCountryCode(HomeScreen5.this, curentLocation);
					// Coverage settings are fetched only once and then reused by later country
					// lookups, including onCountryClick.
					if (refineSettings == null) {
						refineSettings = _server.getInternationalCoverage(ProjectUtil.getSignatureAppId(HomeScreen5.this)).getRefineSettings();	
					}
				}

				@Override
				protected void doneLoading() {
					if (refineSettings != null) {
						List<CountryList> countries = refineSettings.getCountryList();
						Country cl = null; 
						// The first country list is the default; a list whose application type is
						// FOR_SALE, compared ignoring case, replaces it if present.
						CountryList forSaleCountries = countries != null && countries.size()>0 ? countries.get(0) : null;
						for (CountryList cl2: countries != null ? countries : new ArrayList<CountryList>()) {
							if ("FOR_SALE".equalsIgnoreCase(cl2.getApplicationType())) {
								forSaleCountries = cl2;
								break;
							}
						}
						// The country is chosen in three steps: the device code within the list,
						// then the list's default country, then the list's first country. If all
						// three fail, cl stays null and the else branch below clears countryCode.
						cl = (countryCode != null && forSaleCountries != null) ? forSaleCountries.getCountryByCode(countryCode) : null; 
						if (cl==null) { 
							cl = forSaleCountries != null ? forSaleCountries.getDefaultCountry() : null;
							if (cl==null) { 
								List<Country> cs = forSaleCountries !=null?forSaleCountries.getCountryList() : null;
								cl = (cs != null && cs.size()>0) ? cs.get(0) : null;
							}
						}
						// Any country other than US switches the bar to picker mode. The code is
						// stored in serverInputs under the list's name, the flag is shown, and the
						// address field and voice button give way to the city spinner. For
						// example, a device code FR found in the list loads flags/fr.png, scaled
						// to ProjectUtil.getPixels(60) on each side.
						if (cl != null && !"US".equalsIgnoreCase(cl.getCode())) { 
							countryCode = cl.getCode(); 
							serverInputs.put(forSaleCountries.getName(), countryCode); 
							ImageView country = (ImageView)findViewById(R.id.countrySelect);
							String countryFName = countryCode+".png";
							Bitmap flagBitmapI = getBitmapFromAsset(countryFName.toLowerCase());
							if (flagBitmapI != null) {
								country.setImageBitmap(Bitmap.createScaledBitmap(flagBitmapI,
										ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true));
								country.setVisibility(View.VISIBLE);
							} else {
								// INVISIBLE rather than GONE keeps the flag's space in the bar
								// when the asset is missing.
								country.setVisibility(View.INVISIBLE);
							}
							findViewById(R.id.addressField).setVisibility(View.GONE);
							Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
							
							// The spinner holds only a prompt row. Touching it opens the real
							// pickers through SpinnerClicked, which is driven by the tag set
							// below.
							ArrayAdapter adapter = new ArrayAdapter(HomeScreen5.this,
									R.layout.simple_text_item, new 
									String[]{getString(R.string.tap_select_province_city)});
							citySpinner.setAdapter(adapter);
							citySpinner.setVisibility(View.VISIBLE);
							citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position,
										long id) {
									// Restyles the first child, the shown selection, so long names
									// are ellipsized in 15sp black text.
									TextView tv = (TextView) parent.getChildAt(0);
									if (tv != null) {
										tv.setEllipsize(TextUtils.TruncateAt.END);
										tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
										tv.setTextColor(Color.BLACK);
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {}
							});
							citySpinner.setSelection(0);
							// provinceParam remembers the serverInputs key for the province, so a
							// later country change can remove it.
							if (cl.getProvinceStateList() != null) provinceParam = cl.getProvinceStateList().getName();
							citySpinner.setOnTouchListener(new SpinnerClicked());							
							// With a province list as the tag, the first touch opens the province
							// dialog. A null list leaves the tag null, which SpinnerClicked treats
							// as a request to choose a country.
							citySpinner.setTag(cl.getProvinceStateList());
							findViewById(R.id.voiceReco).setVisibility(View.GONE);
						} else {
							// The bar stays in address mode, so the search treats the country as US.
							countryCode = null;
						}
					}
				}}.go();
		}
	}

	/**
	 * There are three cases. With no results yet, a search starts; with an empty result, only the
	 * progress bar is hidden. Otherwise the adapter is rebuilt over the existing results, the
	 * earlier selection is restored, and auto-scroll is restarted, since onPause stopped it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Gallery g = (Gallery) findViewById(R.id.propGallery);
		if (results == null) {
			getNextPage();
		} else if (results.getTotalPlaces() < 1) {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		} else {
			if (g != null) {
				findViewById(R.id.showInMap).setVisibility(View.VISIBLE);
				findViewById(R.id.showInList).setVisibility(View.VISIBLE);
				int pos = g.getSelectedItemPosition();
				// Home-screen listing cards hide the open-house and courtesy sections and use a
				// fixed thumbnail height taken from dimens.
				listingsAdapter = new SAListingsAdapter(results, _brandConfig, HomeScreen5.this,R.layout.home_location_item_v2,glide) {
					protected void populateLayout(int position, View convertView) {
						super.populateLayout(position, convertView);
						View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
						View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
						convertView.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) getResources().getDimension(R.dimen.home_search_list_thumb_height);
						openHouseLayout.setVisibility(View.GONE);
						courtesyLayout.setVisibility(View.GONE);
					}
				};
				g.setAdapter(listingsAdapter);
				g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						handleItemSelect(position);
					}
				});
				g.invalidate();
				g.setSelection(pos);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				findViewById(R.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
				g.setVisibility(View.VISIBLE);
				setupScroll(5 * 1000);
				// Any touch stops auto-scroll until the next onResume or search. Returning false
				// lets the gallery still handle the touch.
				g.setOnTouchListener(new View.OnTouchListener() { 
					public boolean onTouch(View arg0, MotionEvent arg1) { 
						HomeScreen5.this.stopScroll(); 
						return false; 
					}
				}); 
			}
		}
	}
	
	/**
	 * An open drawer consumes the back press; the activity handles it only when the drawer is
	 * closed.
	 */
	@Override
	public void onBackPressed() {
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)){
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Menu items come from the login server response: segment "1" feeds the home grid and segment
	 * "2" the drawer list. A missing response, main menu or menu gives null lists for both.
	 */
	private void showMenuItems() {
		Response obj = _server.getLoginServerResp();
        MainMenu mainMenu = obj != null ? obj.getMainMenu() : null;
        Menu menu = mainMenu != null ? mainMenu.getMenu() : null;
        List<MenuItem> homeMenu = menu != null ? menu.getMenuItemsBySegment("1") : null;
        List<MenuItem> listMenu = menu != null ? menu.getMenuItemsBySegment("2") : null;
        // Must exist before buildListMenu, which installs it as the list's click listener.
        actionListener = new MenuAction();
		
		buildListMenu(listMenu);
        buildHomeScreenMenuItems(homeMenu);		
	}

	/**
	 * Fills the grid cells in reading order from the first six items. Extra items are ignored, and
	 * cells without an item are made invisible so the grid keeps its shape; with four items, r2c2
	 * and r2c3 stay invisible.
	 */
	private void buildHomeScreenMenuItems(List<MenuItem> lst) {
		// 6 entries, a 2 x 3 grid
		View r1c1 = findViewById(R.id.r1c1); 
		View r1c2 = findViewById(R.id.r1c2); 
		View r1c3 = findViewById(R.id.r1c3); 
		
		View r2c1 = findViewById(R.id.r2c1); 
		View r2c2 = findViewById(R.id.r2c2); 
		View r2c3 = findViewById(R.id.r2c3);
		// The second table row is forced to full width and a height of ProjectUtil.getPixels(1).
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ProjectUtil.getPixels(1));
		findViewById(R.id.tableRow2).setLayoutParams(params);
		MenuItem mnu1 = null, mnu2 = null, mnu3 = null, mnu4 = null, mnu5 = null, mnu6 = null;
        // cnt advances only when an item exists, so each slot takes the next item or stays null.
        int maxCnt = lst != null ? lst.size() : 0, cnt = 0;
        if (cnt < maxCnt) mnu1 = lst.get(cnt++);
        if (cnt < maxCnt) mnu2 = lst.get(cnt++);
        if (cnt < maxCnt) mnu3 = lst.get(cnt++);
        if (cnt < maxCnt) mnu4 = lst.get(cnt++);
        if (cnt < maxCnt) mnu5 = lst.get(cnt++);
        if (cnt < maxCnt) mnu6 = lst.get(cnt++);
        
        populateMenuItem(r1c1, mnu1);
        populateMenuItem(r1c2, mnu2);
        populateMenuItem(r1c3, mnu3);
        
        populateMenuItem(r2c1, mnu4);
        populateMenuItem(r2c2, mnu5);
        populateMenuItem(r2c3, mnu6);
	}
	/**
	 * A cell is shown only when it has both an item and an icon URL. Otherwise it is INVISIBLE
	 * rather than GONE, so its place in the grid is kept.
	 */
	private void populateMenuItem(final View menuUI, final MenuItem menuData) {
		if(menuData!=null) {
			menuUI.setOnClickListener(new View.OnClickListener() {
				// Logged under the grid menu event name, distinct from the drawer's event name in
				// MenuAction, and then handed to the shared menu action.
				public void onClick(View v) {
					String nm = menuData.getName(); 
					FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items", nm); 
					CrashReporter.logCrashLyticsLog("Menu Icon:"+nm+" pressed."); 
					onClickActionWithoutLog(menuData, nm);
				}
			});
			ImageView iv = (ImageView)menuUI.findViewById(R.id.menuImage); 
			// Icons are square at a fifth of the device width, and the image server is asked for
			// the same size. For example, a width of 1080 gives 216 and a query tail of
			// &height=216&width=216&t= followed by the last-modified value, so a changed icon gets
			// a new URL.
			int dmHieght = ProjectUtil.DEVICE_WIDTH/5;
			iv.getLayoutParams().width = dmHieght;
			iv.getLayoutParams().height = dmHieght;
			IconImage image = menuData.getIcon();
			String url = image!=null?image.getImageURL() : null;
			if(url!=null){
				url = url + "&height="+dmHieght+"&width="+dmHieght+"&t="+image.getLastModifed();   
			}
			Log.i("Image Download", ""+url);
			if(url!=null) {
				// Both listener paths hide the cell's progress overlay. Returning false lets Glide
				// continue its normal handling of the image or the error.
				glide.load(url).listener(new RequestListener<String, GlideDrawable>() {

					public boolean onException(Exception arg0, String arg1, Target<GlideDrawable> arg2, boolean arg3) {
						menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE); 
						return false;
					}

					public boolean onResourceReady(GlideDrawable arg0, String arg1, Target<GlideDrawable> arg2, boolean arg3, boolean arg4) {
						menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE); 
						return false;
					}
				}).into(iv);
				menuUI.setVisibility(View.VISIBLE);
			} else {
				menuUI.setVisibility(View.INVISIBLE);
			}
		}
		else {
			menuUI.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds the drawer list from the segment "2" items and tags each row with its MenuItem for
	 * MenuAction. It then adds a footer with the brand's master image and fills the drawer header.
	 */
	private void buildListMenu(List<MenuItem> lst) {
		ListView menuLst = (ListView) findViewById(R.id.menuList);
        MenuAdapter adapter = new MenuAdapter(lst,HomeScreen5.this, R.layout.home_menu_list_item) { 
    		protected View populateView(int position, View convertView, ViewGroup parent) { 
				MenuItem item = (MenuItem) getItem(position);
				TextView mName = (TextView)convertView.findViewById(R.id.menuItem);
				final ImageView mImg = (ImageView) convertView.findViewById(R.id.menuIcon); 
                  final View progressLayout = convertView.findViewById(R.id.progressLayout);
				mName.setText(item.getName());
				mName.setTextColor(_brandConfig.getTextColor2()); 
				Image image = item!=null?item.getImage():null;
				convertView.setTag(item);
				// The icon stays hidden until Glide reports success or failure, and either outcome
				// hides the progress view and shows the icon. Rows without an image hide both.
				mImg.setVisibility(View.INVISIBLE);
				if (image != null) {
					mImg.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_width);
					mImg.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_height);
					String url = image.getImageURLWithHeightAndWidth() + "&timeStamp=" + image.getLastModifed();
					Log.i("URL", url); 
					Glide.with(getApplicationContext()).load(url).fallback(R.drawable.no_photo).listener(new RequestListener<String, GlideDrawable>() { 
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) { 
							progressLayout.setVisibility(View.GONE);
							mImg.setVisibility(View.VISIBLE);
							return false; 
						}

						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) { 
							progressLayout.setVisibility(View.GONE);
							mImg.setVisibility(View.VISIBLE);
							return false; 
						}
					}).into(mImg);
				} else {
                       progressLayout.setVisibility(View.GONE);
					   mImg.setVisibility(View.GONE);
				}
				// The row background switches to the header color while pressed.
				StateListDrawable bgColor = new StateListDrawable(); 
				bgColor.addState(new int[] {android.R.attr.stateNotNeeded}, new ColorDrawable(0xEEEEEE)); 
				bgColor.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(_brandConfig.getHeaderColor()));
				convertView.setBackgroundDrawable(bgColor); 
				return convertView; 
			}
        };
		menuLst.setAdapter(adapter);
		menuLst.setOnItemClickListener(actionListener);
		menuLst.setBackgroundColor(_brandConfig.getBackgroundColor2());
		
		_brandConfig.getContactInfo(); 
		int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width); 
		View footer = View.inflate(this, R.layout.header_bar_no_back, null);
		footer.setBackgroundColor(_brandConfig.getHeaderColor());
		BrandingInfo bc = _brandConfig!=null?_brandConfig.getBrinfoXmlObject():null;
		BrandInfoImage image = bc!=null?bc.getMasterImage():null;
		String  url = "";
		if (image != null) {
			url = image.getImageURL(); 
		   url = url + "&width="+width+"&height="+height;
		}
		ImageView iv = (ImageView) footer.findViewById(R.id.headerimage); 
		iv.setOnTouchListener(devh);
		if (url != null) { 
			Log.i("Image Download", ""+url); 
			glide.load(url).into(iv); 
		}
		iv.getLayoutParams().width = width;
		iv.getLayoutParams().height = height;
		// Passing false as isSelectable keeps the footer from responding to item clicks.
		menuLst.addFooterView(footer, null, false);
		updateFlyoutHeader();
	}
	/**
	 * Fills the drawer header by brand level. Level 4 shows the agent's name and photo from the
	 * contact info, level 1 fetches lead info for the current location over HTTP and finishes in
	 * processGetLeadInfoResponse, and any other level shows the brand image. The contact, email
	 * and text buttons of the chosen layout are then styled.
	 */
	private void updateFlyoutHeader() {
		int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
		BrandingInfo bc = _brandConfig!=null?_brandConfig.getBrinfoXmlObject():null;
		ContactInfo contactInfo = _brandConfig.getContactInfo(); 
		BrandInfoImage image = bc!=null?bc.getMasterImage():null;
		String  url = "";
		if (image != null) {
			url = image.getImageURL(); 
		   url = url + "&width="+width+"&height="+height;
		}
		final View v = findViewById(R.id.home_left_drawer_header);
		v.setBackgroundColor(_brandConfig.getHeaderColor());
		TextView agentName = (TextView) v.findViewById(R.id.agentName); 
		ImageView agentPhoto = (ImageView) v.findViewById(R.id.agentPhoto); 
		ImageView headerImage = (ImageView) v.findViewById(R.id.headerImage); 
		// Both candidate layouts start hidden, so only the branch below decides which one appears.
		findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
		findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
		
		if(ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())){
 			((ImageView)findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator);
 		}else{
 			((ImageView)findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator_dark);
 		}
		View frameLayout;
		if (_brandConfig.getBrandLevel() == 4) { 
			frameLayout = findViewById(R.id.agentPhotoLayout);
			frameLayout.setVisibility(View.VISIBLE); 
			if (contactInfo != null) { 
				agentName.setText(contactInfo.getName());
				String photoUrl = contactInfo.getAgentPhoto()!=null?contactInfo.getAgentPhoto().getImageURL() : null; 
				if (photoUrl!=null && photoUrl.length() > 0) { 
					// The photo is requested at ProjectUtil.getPixels(180) on each side and
					// displayed at ProjectUtil.getPixels(90).
					photoUrl += "&height=" + ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
					Log.i("Image Download", ""+photoUrl);
					glide.load(photoUrl).into(agentPhoto); 
					agentPhoto.getLayoutParams().width = ProjectUtil.getPixels(90);
					agentPhoto.getLayoutParams().height = ProjectUtil.getPixels(90);
				} else { 
					agentPhoto.setImageResource(R.drawable.no_agent_photo); 
				}
			} else { 
				// Without contact info, the brand's name stands in for the agent name next to the
				// placeholder photo.
				agentName.setText(bc.getName()); 
				agentPhoto.setImageResource(R.drawable.no_agent_photo); 
			}
		} else if (_brandConfig.getBrandLevel() == 1) {
			frameLayout = findViewById(R.id.agentPhotoLayout);
			frameLayout.setVisibility(View.VISIBLE); 
			agentPhoto.setImageDrawable(new ColorDrawable(Color.TRANSPARENT)); 
			agentName.setText(""); 
			// Without a location the lookup is deferred: headerIncomplete tells onGPSUpdate to
			// rebuild the header once a fix arrives.
			if (curentLocation != null) { 
				StringBuilder callURL = new StringBuilder();
				callURL.append(DataProvider._baseUrl).append("GetLeadInfo.action?outputType=LESS");
				// The query carries the device guid, the app signature id and the current
				// coordinates.
				callURL.append("&guid="+ProjectUtil.getGuid(this)+"&sigapp="+ProjectUtil.getSignatureAppId(this));
				callURL.append("&origin=MAIN&showJSON=false");
				callURL.append("&latitude=" + curentLocation.getLatitude()).append("&longitude=" + curentLocation.getLongitude());
				// Both callbacks pass their result through runOnUiThread, because
				// processGetLeadInfoResponse touches views. A failure passes null in place of the
				// body.
				okhttp3.Callback respCallback = new okhttp3.Callback() {
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								processGetLeadInfoResponse(null, v);
							}
						});
					}

					public void onResponse(Call call, okhttp3.Response response) throws IOException {
						// The body is read into a string before the hop, so only plain text
						// crosses to the UI thread.
						final String str = response.body().string();
						runOnUiThread(new Runnable() {
							public void run() {
								processGetLeadInfoResponse(str, v);
							}
						});
					}
				};
				_server.doOkHttpGet(this, callURL, respCallback); 
			} else { 
				headerIncomplete = true; 
			}
		} else { 
			frameLayout = findViewById(R.id.brandingHeaderLayout);
			frameLayout.setVisibility(View.VISIBLE);
			glide.load(url).into(headerImage); 
		}
		
		// frameLayout is whichever header layout the branch above made visible, so the buttons
		// styled here belong to that layout.
		Button btnContact = (Button) frameLayout.findViewById(R.id.contact); 
		Button btnEmail = (Button) frameLayout.findViewById(R.id.email); 
		Button btnSms = (Button) frameLayout.findViewById(R.id.text); 
		btnContact.setTextColor(_brandConfig.getHeaderTextColor()); 
		btnEmail.setTextColor(_brandConfig.getHeaderTextColor()); 
		btnSms.setTextColor(_brandConfig.getHeaderTextColor()); 
		agentName.setTextColor(_brandConfig.getHeaderTextColor()); 
		if(ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())){
	 		frameLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
	 		frameLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
	 		frameLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
 		}else{
	 		frameLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
	 		frameLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
	 		frameLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
 		}
		ContactInfo brandContact = (_brandConfig != null ? _brandConfig.getContactInfo() : null);
		String phone = brandContact != null ? brandContact.getPhone() : null;
		// The contact info's phone wins and the brand number is the fallback; with neither, or an
		// empty one, the call button is hidden.
		phone = phone == null ? _brandConfig.getBrandNumber() : phone;
		frameLayout.findViewById(R.id.contactLayout).setVisibility((phone != null && phone.length() > 0) ? View.VISIBLE : View.GONE);
		// The text button needs all three: brand level 4, AGENT_CONTACT_SMS equal to "true"
		// ignoring case, and a non-empty phone.
		if ((_brandConfig.getBrandLevel() == 4 && Boolean.TRUE.toString().equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS")) && (phone != null && phone.length() > 0))) {
			frameLayout.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
 		} else {
 			frameLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
 		}
	}
	/**
	 * Set when a level-1 header could not be filled for lack of a location; onGPSUpdate clears it
	 * after retrying.
	 */
	private boolean headerIncomplete = false;
	/**
	 * Parses the lead-info XML into a BrandingInformation and rebuilds the drawer header from it:
	 * level 4 as an agent card, other levels as a brand image. Any exception falls back to showing
	 * the header image of the app's own brand config, or of the partly built result if parsing got
	 * that far. The branding used is stored as the header view's tag, so onContact acts on it.
	 */
	private void processGetLeadInfoResponse(String str, View v) { 
		BrandingInformation brinfo = null; 
		String phone = null;
		View frameLayout;
		try { 
			Response response = new Persister().read(Response.class, str); 
			BrandingInfo brinfoXmlObject = response.getBrinfo(); 
			ImageView iv = (ImageView)findViewById(R.id.agentPhoto); 
			brinfo = new BrandingInformation(brinfoXmlObject); 
			ContactInfo contactInfo = brinfo.getContactInfo(); 
			phone = contactInfo!=null?contactInfo.getPhone():null;
			String email = contactInfo!=null?contactInfo.getEmail():null;
			
			v.setBackgroundColor(brinfo.getHeaderColor());
			String fullName = null; 
			// Only a phone longer than nine characters, such as a ten-digit number, overrides the
			// brand phone. A shorter one is still used below to decide whether the call button
			// shows.
			if (phone != null && phone.length() > 9) { 
				brinfo.setBrandPhone(phone); 
			} 
			if (email != null && email.length() > 0) { 
				brinfo.setEmail(email); 
			} 
			fullName = contactInfo!=null?contactInfo.getName():null;
			if(fullName!=null && fullName.length() > 0) { 
				brinfo.setBrandName(fullName); 
				TextView nameView = (TextView)v.findViewById(R.id.agentName); 
				nameView.setText(fullName); 
				nameView.setTextColor(brinfo.getTextColor2()); 
			}
			
			findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
			findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
			if(ProjectUtil.isDarkColor(brinfo.getHeaderColor())) {
	 			((ImageView)findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator);
	 		}else{
	 			((ImageView)findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator_dark);
	 		}
			if (brinfo.getBrandLevel() == 4) { 
				frameLayout = findViewById(R.id.agentPhotoLayout);
				frameLayout.setVisibility(View.VISIBLE); 
				// An agent without a photo keeps whatever the photo view already shows; a photo
				// entry without a URL falls back to the app icon.
				Image image = contactInfo != null ? contactInfo.getAgentPhoto() : null;
				if (image != null) {
					String photoUrl = image.getImageURL(); 
					if (photoUrl != null) { 
						photoUrl += "&height="+ProjectUtil.getPixels(180)+"&width="+ProjectUtil.getPixels(180);
						Log.i("Image Download", ""+photoUrl);
						glide.load(photoUrl).into(iv); 
					} else {
						iv.setImageResource(R.drawable.icon); 
					}
				}
			} else { 
				frameLayout = findViewById(R.id.brandingHeaderLayout);
				frameLayout.setVisibility(View.VISIBLE);
				int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
				int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width); 
				BrandInfoImage image = brinfoXmlObject != null ? brinfoXmlObject.getMasterImage() : null;
				String  url = image!=null?image.getImageURL():null;
				// The brand image is requested at twice the header dimensions. If the reply has no
				// master image, the one from the wrapped branding object is tried instead.
				url = url!=null ? url + "&width="+width*2+"&height="+height*2 : null;
				ImageView headerImage = (ImageView) frameLayout.findViewById(R.id.headerImage); 
				if (url == null) {
					BrandingInfo brandXml = brinfo.getBrinfoXmlObject();
					image = brandXml != null ? brandXml.getMasterImage() : null;
					url = image!=null ? image.getImageURL() + "&width="+width*2+"&height="+height*2 : "";
				}
				glide.load(url).into(headerImage); 
			}
		} catch (Exception e) {
			// brinfo is non-null here only if the exception came after it was built; otherwise the
			// app's own brand config stands in.
			if (brinfo == null) brinfo = _brandConfig;
			Log.i(TAG, e.toString()); 
			findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE); 
			frameLayout = findViewById(R.id.brandingHeaderLayout);
			frameLayout.setVisibility(View.VISIBLE);
			int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
			int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width); 
			ImageView headerImage = (ImageView) frameLayout.findViewById(R.id.headerImage);
			headerImage.getLayoutParams().width = width; headerImage.getLayoutParams().height = height;
			headerImage.setImageBitmap(brinfo.getHeaderImage()); 
		}
		Button btnContact = (Button) frameLayout.findViewById(R.id.contact); 
		Button btnEmail = (Button) frameLayout.findViewById(R.id.email); 
		Button btnSms = (Button) frameLayout.findViewById(R.id.text); 
		btnContact.setTextColor(brinfo.getTextColor2()); 
		btnEmail.setTextColor(brinfo.getTextColor2()); 
		btnSms.setTextColor(brinfo.getTextColor2()); 
		// White boxes go on a dark secondary background and black boxes on a light one.
		if (ProjectUtil.isDarkColor(brinfo.getBackgroundColor2())) {
	 		frameLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
	 		frameLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
	 		frameLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
		} else {
	 		frameLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
	 		frameLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
	 		frameLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
		}
		// With no phone from the reply, the brand number decides whether the call and text buttons
		// appear.
		phone = phone == null ? brinfo.getBrandNumber() : phone;  
		frameLayout.findViewById(R.id.contactLayout).setVisibility((phone != null && phone.length() > 0) ? View.VISIBLE : View.GONE);
		if (brinfo.getBrandLevel() == 4 && Boolean.TRUE.toString().equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS"))
				&& (phone != null && phone.length() > 0)) {
			frameLayout.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
		} else {
			frameLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
		}
		// onContact reads this tag, so contact actions use the fetched branding whenever it
		// exists.
		v.setTag(brinfo);
	}
	/**
	 * Routes a drawer contact button by view id: call, email or text. Each uses the header's
	 * stored branding, or the app's brand config when no tag is set. A null view gives id -1, and
	 * any unmatched id opens the full contact dialog.
	 */
	public void onContact(View view) {
		int id = view != null ? view.getId() : -1;
		Object tag = findViewById(R.id.home_left_drawer_header).getTag();
		BrandingInformation brinfo = (tag!=null && tag instanceof BrandingInformation) ? (BrandingInformation)tag : _brandConfig;
		ContactInfo contactInfo = (brinfo!=null ? brinfo.getContactInfo() : null);
		// The phone comes from the contact info, with the brand number as the fallback.
		String _phone = contactInfo!=null ? contactInfo.getPhone() : null;   
		if (_phone == null) {
			_phone = brinfo.getBrandNumber();
		}
		if (id == R.id.contact) {
			ProjectUtil.doPhoneCall(_phone, null, this, brinfo, "F");
		} else if (id == R.id.email) {
			ProjectUtil.emailRealtor(this, null, "etype=I", brinfo.getEmail(), "0", brinfo, "F");
		} else if (id == R.id.text) {
			ProjectUtil.textRealtor(this, null, brinfo, "F");
		} else {
			ProjectUtil.displayContactDialog(this, brinfo, null, "etype=I", "F");
		}
	}
	/**
	 * Schedules auto-advance of the gallery: the first step after timeSeconds milliseconds (5000
	 * from both callers), then one every 3000 ms. A Timer is created only when none exists, so
	 * repeated calls while scrolling keep the original schedule; stopScroll must run first for a
	 * restart.
	 */
	private void setupScroll(final int timeSeconds) { 
		TimerTask task = new TimerTask() { 
			public void run() { 
				// Timer tasks run on the timer's own thread, so each tick posts the gallery step
				// to the UI thread.
				runOnUiThread(new Runnable() { 
					public void run() { 
						// wrap around to the first listing after the last one
						Gallery g = (Gallery) findViewById(R.id.propGallery); 
						int pos = g.getSelectedItemPosition(); 
						// With 10 places, total becomes 9, so at position 9 or beyond the
						// selection resets to 0 before the step. With no results, total is -1 and
						// every tick resets to 0.
						int total = results != null ? results.getTotalPlaces() : 0; 
						total = total - 1; 
						if(pos>=total){ 
							g.setSelection(0);
						} 
						// The step is made by feeding the gallery a right-arrow key event.
						g.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
			}
		};
		if (scroll == null) { 
			scroll = new Timer(); 
			scroll.scheduleAtFixedRate(task, timeSeconds, 3 * 1000);
		}
	}

	/**
	 * Cancels and forgets the timer so a later setupScroll can start a new one; it does nothing
	 * when no timer exists.
	 */
	private void stopScroll() {
		if (scroll != null) {
			scroll.cancel();
			scroll = null;
		}
	}

	public void closeMenu(View view) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
	}
	/**
	 * Stops auto-scroll before opening the centred listing, so the gallery position is read and
	 * left as it stands.
	 */
	public void showDetails(View view) {
		stopScroll();
		Gallery g = (Gallery) findViewById(R.id.propGallery);
		int pos = g.getSelectedItemPosition();
		handleItemSelect(pos);
	}
	public void openMenu(View view) {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	
	/**
	 * Positions past the loaded places are ignored. Listings flagged needsData are filled by
	 * forwardFill on a SearchRunnable showing a progress message, and showDetails runs in
	 * doneLoading; complete listings open at once.
	 */
	protected void handleItemSelect(final int position) {
		if (position < results.getTotalPlaces()) {
			final AbstractPlace p = results.getPlace(position); 
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:"+(p != null ? p.getAddress() : null));
			if (p != null && p.needsData()) { 
				new SearchRunnable(this, 1,getString(R.string.fetch_info), false) {
					
					@Override
					protected void doneLoading() {
						showDetails(position, p);
					}
					
					@Override
					protected void doSearch() {
						p.forwardFill();
					}
				}.go();
			} else if(p!=null){
				showDetails(position, p);
			}
		}
	}
	/**
	 * Property listings open the property details flow with the full results and the position. Any
	 * other place is parked in the DataDictionary under "locationlist" and handed to the property
	 * list screen by that key.
	 */
	public void showDetails(int position, AbstractPlace p) { 
		FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected","Details");
		if (p instanceof Property) {  
			ProjectUtil.showPropertyDetails(this, results, position);
		} else { 
			DataDictionary.getInstance().putData("locationlist", p); 
	 		HashMap<String,Object> params = new HashMap<String, Object>();
			params.put("searchpos", position);
			params.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", params, false);
		}
	}

	/**
	 * Tapping anywhere on the header bar opens the contact dialog for the app's brand.
	 */
	@Override
	protected void addHeaderBar() {
		ViewGroup bar = (ViewGroup) findViewById(R.id.homeHeader);
		setHeaderImage(bar);
		bar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProjectUtil.displayContactDialog(HomeScreen5.this, _brandConfig, null, "etype=I", "M");
			}
		});
	}
	/**
	 * Prefers the master image and falls back to the plain image, appending its last-modified
	 * timestamp to the URL. With neither, the URL is null and Glide shows the login_header
	 * fallback drawable, which it uses for null models.
	 */
	protected void setHeaderImage(ViewGroup bar) {
		if (bar != null && _brandConfig != null) {
			BrandingInfo bc = _brandConfig!=null ? _brandConfig.getBrinfoXmlObject() : null;
			String url = null;
			BrandInfoImage image = (bc!=null? bc.getMasterImage(): null);
			if(image==null) { 
				image = bc!=null?bc.getImage():null;
			}
			if(image!=null) {
				url = image.getImageURLWithHeightAndWidth(); 
				url+="&timestamp="+image.getLastModifed(); 
			}
			ImageView headerImage = (ImageView) findViewById(R.id.headerimage);
			Log.i("URL", ""+url); 
			glide.load(url).fallback(R.drawable.login_header).into(headerImage);
		}
	}
	/**
	 * Runs the nearby-listings search. doSearch uses the best last-known location when none is set
	 * and searches only when one exists, starting a new PlaceResults at page 0 or asking for the
	 * page after the current one. doneLoading binds a non-empty, error-free result to the gallery,
	 * and anything else shows the placeholder.
	 */
	private void getNextPage() {
		if (searchThread == null) {
			searchThread = new SearchRunnable(this, 2, "", false) {
				@Override
				protected void doneLoading() {
					if (results != null && !results.isError() && results.getTotalPlaces() > 0) {
						// Stops when the placeholder view cannot be found, so nothing below
						// touches views that are absent.
						if(findViewById(R.id.placeHolder)==null)return;
						findViewById(R.id.placeHolder).setVisibility(View.GONE);
						Gallery propGallery = (Gallery) findViewById(R.id.propGallery);
						int pos = propGallery.getSelectedItemPosition();
						findViewById(R.id.showInMap).setVisibility(View.VISIBLE);
						findViewById(R.id.showInList).setVisibility(View.VISIBLE);
						listingsAdapter = new SAListingsAdapter(results, _brandConfig, HomeScreen5.this,R.layout.home_location_item_v2,glide) {
							protected void populateLayout(int position, View convertView) {
								super.populateLayout(position, convertView);
								View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
								View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
								convertView.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) getResources().getDimension(R.dimen.home_search_list_thumb_height);
								openHouseLayout.setVisibility(View.GONE);
								courtesyLayout.setVisibility(View.GONE);
							}
						};
 						propGallery.setAdapter(listingsAdapter);
						propGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								handleItemSelect(position);
							}
						});
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						propGallery.setVisibility(View.VISIBLE);
						findViewById(R.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
						// Positions 0 and -1 need no restore, so only a positive earlier selection
						// is reapplied.
						if (pos > 0)
							propGallery.setSelection(pos);
						setupScroll(5 * 1000);
						propGallery.setOnTouchListener(new View.OnTouchListener() { 
							public boolean onTouch(View arg0, MotionEvent arg1) { 
								HomeScreen5.this.stopScroll();
								return false;
							}
						});
					} else {
						findViewById(R.id.showInMap).setVisibility(View.GONE);
						findViewById(R.id.showInList).setVisibility(View.GONE);
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						findViewById(R.id.placeHolder).setVisibility(View.VISIBLE);
						findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
					}
				}

				@Override
				protected void doSearch() {
					if (curentLocation == null && gpsManager != null) {
						curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen5.this);
					}
					if (curentLocation != null) {
						int pageIndex = 0;
						if (results == null) {
							results = new PlaceResults();
						} else {
							pageIndex = results.getCurrentPage() + 1;
						}
						_server.search(16, pageIndex, results,resultsPerPage);
					}
				}
			};
		}
		// A running search is left alone, so calls from both onResume and onGPSUpdate do not start
		// it twice.
		if (searchThread != null && !searchThread.isRunning()) {
			searchThread.go();
		}
	}

	/**
	 * Stops auto-scroll while the screen is paused; onResume schedules it again when results
	 * exist.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopScroll();
	}
	
	/**
	 * Stores the fix, retries the listing search if none has produced results yet, and rebuilds a
	 * drawer header that was left incomplete for lack of a location.
	 */
	@Override
	public void onGPSUpdate(Location curentLocation) {
		this.curentLocation = curentLocation;
		if (results == null) {
			getNextPage();
		}
		if(headerIncomplete) {
			updateFlyoutHeader();
			headerIncomplete = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Loads the coverage settings once, showing a progress message, then opens the country dialog.
	 */
	public void onCountryClick(View view) {
		new SearchRunnable(this, 1, "Loading Countries...", false) {

			@Override
			protected void doSearch() {
				if (refineSettings == null) {
					refineSettings = _server.getInternationalCoverage(ProjectUtil.getSignatureAppId(HomeScreen5.this)).getRefineSettings();	
				}
			}

			@Override
			protected void doneLoading() {
				setupCountrySelection();
			}
		}.go();
	}
	/**
	 * Picks the same country list as initiateSearchBar, the FOR_SALE one if present and otherwise
	 * the first. It then installs the spinner's touch and styling handlers and opens the country
	 * dialog, titled with the list's label.
	 */
	protected void setupCountrySelection() {
		// Kept for the density lookup done in displayCountrySelection's row views.
		resources = getResources();
		if (refineSettings != null) {
			List<CountryList> countries = refineSettings.getCountryList();
			CountryList forSaleCountries = countries != null && countries.size()>0 ? countries.get(0) : null;
			for (CountryList cl2: countries) {
				if ("FOR_SALE".equalsIgnoreCase(cl2.getApplicationType())) {
					forSaleCountries = cl2;
					break;
				}
			}
			List<Country> distinctCoutries = forSaleCountries!=null ? forSaleCountries.getCountryList() : null;
			if (distinctCoutries != null) {
				findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());
				((Spinner)findViewById(R.id.citySpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						TextView tv = (TextView) parent.getChildAt(0);
						if (tv != null) {
							tv.setEllipsize(TextUtils.TruncateAt.END);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
							tv.setTextColor(Color.BLACK);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				displayCountrySelection(getString(R.string.select_str)+ " " + forSaleCountries.getLabel(), forSaleCountries); 
			}
		}
	}
	/**
	 * A null list clears the spinner and returns. Otherwise a non-cancelable dialog lists the
	 * provinces by name; choosing one stores its code in serverInputs under the list's name and
	 * opens that province's city list. Cancel resets the spinner to a single prompt row.
	 */
	protected void showProvinceList(final ProvinceStateList stateProvinceList) {
		if (stateProvinceList == null) {
			((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(getString(R.string.select_str) + " " + stateProvinceList.getLabel());
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner); 
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				List<String> sts = new ArrayList<String>();
				sts.add(getString(R.string.select_province));
				SearchableAdapter adapter = new SearchableAdapter(HomeScreen5.this, sts);
				citySpinner.setAdapter(adapter);
			}
		});
		final List<ProvienceState> data = stateProvinceList.getProvienceList();
		// Rows show each ProvienceState's name rather than the adapter's default text.
		BaseAdapter adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
			public View getView(int position, View convertView, ViewGroup parent) { 
				convertView = super.getView(position, convertView, parent); 
				TextView textView = (TextView)convertView.findViewById(android.R.id.text1); 
				textView.setText(data.get(position).getName()); 
				return convertView; 
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				serverInputs.put(stateProvinceList.getName(), data.get(which).getCode());
				dialog.dismiss();
				callCityList(data.get(which).getCityList());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * A null list does nothing. Otherwise it opens a filterable city dialog in which the list and
	 * the spinner share one adapter, so a filtered position picked in the dialog selects the same
	 * entry in the spinner.
	 */
	protected void callCityList(final List<String> strings) {
		if (strings == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		View v = View.inflate(this, R.layout.city_list_dialague, null); 
		final ListView mList = (ListView) v.findViewById(R.id.list);
		v.findViewById(R.id.list).setBackgroundColor(_brandConfig.getBackgroundColor());
		((TextView)v.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig.getHeaderColor());
		v.findViewById(R.id.titleLayout).setBackgroundColor(0xFF9E9E9E);
		((TextView)v.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
		((TextView)v.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);
		mList.setCacheColorHint(0);
		mList.setBackgroundColor(Color.WHITE);
		// The adapter works on its own copy, while the original list becomes the spinner tag, so
		// the next touch reopens this dialog.
		List<String> cityList = new ArrayList<String>(strings); 
		final SearchableAdapter adapter = new SearchableAdapter(HomeScreen5.this, cityList);
		EditText etFilter = (EditText) v.findViewById(R.id.searchBox);
		etFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				adapter.getFilter().filter(cs.toString().toUpperCase());
			}

			@Override
			public void afterTextChanged(Editable arg0) {}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
		});
		etFilter.setSingleLine(); 
		etFilter.setImeOptions(EditorInfo.IME_ACTION_SEARCH); 
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner); 
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});
		citySpinner.setAdapter(adapter);
		citySpinner.setTag(strings);
		mList.setAdapter(adapter);
		builder.setView(v);
		final AlertDialog alert = builder.create();
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View listItem, int st, long pos) {
				alert.dismiss();
				citySpinner.setSelection(st);
				String _city = citySpinner.getSelectedItem().toString();
				// The prompt row removes any stored city; a real city is stored under "city".
				if (!getString(R.string.select_city_str).equals(_city)) {
					serverInputs.put("city", citySpinner.getSelectedItem().toString());
				} else {
					serverInputs.remove("city");
				}
			}
		});
		alert.show();
		// Clearing these window flags after show lets the search box take focus and bring up the
		// keyboard inside the dialog.
		Window vw = alert.getWindow();
		vw.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		vw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	/**
	 * Lists the countries of cl with their flag assets. Choosing one clears any stored province
	 * and city, stores the code under cl's name and shows its flag. A non-US choice hides the
	 * address field and opens the province dialog, or the city dialog when there are no provinces,
	 * tagging the spinner to match; US restores the plain address field.
	 */
	public void displayCountrySelection(String title, final CountryList cl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		final List<Country> distinctCoutries = cl.getCountryList();
		final List<Country> data = distinctCoutries;
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), null);
		BaseAdapter adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {

			public View getView(int position, View convertView, ViewGroup parent) {
				convertView = super.getView(position, convertView, parent);
				TextView view = (TextView) convertView.findViewById(android.R.id.text1);
				view.setText(data.get(position).getName());
				String countryFName = data.get(position).getCode() + ".png";
				Bitmap flagBitmapI = getBitmapFromAsset(countryFName.toLowerCase());
				if (flagBitmapI != null) {
					Drawable icon = new BitmapDrawable(getResources(), flagBitmapI);
					icon.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
					view.setCompoundDrawables(icon, null, null, null);
				} else {
					view.setCompoundDrawables(null, null, null, null);
				}
				// Gives a 25 dp gap between flag and name, rounded to pixels: at density 2.0 this
				// is 50.5, truncated to 50.
				view.setCompoundDrawablePadding((int) (resources.getDisplayMetrics().density * 25 + 0.5f));
				return convertView;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				countryCode = data.get(index).getCode();
				if (provinceParam != null) serverInputs.remove(provinceParam);
				serverInputs.remove("city");
				serverInputs.put(cl.getName(), countryCode);
				ImageView country = (ImageView) findViewById(R.id.countrySelect);
				String countryFName = data.get(index).getCode() + ".png";
				Bitmap flagBitmapI = getBitmapFromAsset(countryFName.toLowerCase());
				if (flagBitmapI != null) {
					country.setImageBitmap(Bitmap.createScaledBitmap(flagBitmapI, ProjectUtil.getPixels(60),
							ProjectUtil.getPixels(60), true));
					country.setVisibility(View.VISIBLE);
				} else {
					country.setVisibility(View.INVISIBLE);
				}
				dialog.dismiss();
				if (countryCode != null && !"US".equals(countryCode)) {
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					ProvinceStateList stateProvinceList = data.get(index).getProvinceStateList();
					List<String> strings = data.get(index).getCityList(); 
					if (stateProvinceList != null && stateProvinceList.getProvienceList().size() > 0) {
						provinceParam = stateProvinceList.getName();
						showProvinceList(stateProvinceList);
						View v = findViewById(R.id.citySpinner);
						v.setVisibility(View.VISIBLE);
						v.setTag(data.get(index).getProvinceStateList());
					} else if (strings != null && strings.size() > 0) {
						callCityList(strings);
						View v = findViewById(R.id.citySpinner);
						v.setVisibility(View.VISIBLE);
						v.setTag(strings);
					}
				} else {
					TextView et = (TextView) findViewById(R.id.addressField);
					et.setText("");
					et.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Loads a flag image from the assets' flags folder. A missing file gives null, which callers
	 * treat as having no flag. The stream is closed after decoding, and a failure to close is only
	 * logged.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getAssets();
		InputStream istr = null;

		try {
			istr = assetManager.open("flags/"+strName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * The spinner's tag decides what a touch opens: a province list opens the province dialog, a
	 * list of city names opens the city dialog, and no tag starts the country flow. These cases
	 * consume ACTION_DOWN so the spinner's own drop-down never opens. Any other tag is logged and
	 * the touch passes through.
	 */
	public class SpinnerClicked implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Object tag = v.getTag();
				if (tag instanceof ProvinceStateList) {
					showProvinceList((ProvinceStateList)tag);
					return true; 
				} else if (tag instanceof List) { 
					callCityList((List)tag);
					return true; 
				} else if(tag == null) { 
					onCountryClick(null); 
					return true; 
				} else { 
					Log.i(TAG, "Un expected Data " + tag);
				}
			}
			return false;
		}
	}
	/**
	 * Drawer list click handler. The MenuItem comes from the row tag set in buildListMenu, and the
	 * click is logged as an analytics event and to the crash log before the shared menu action
	 * runs.
	 */
	class MenuAction implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> listView, View listItem, int position, long id) {
			MenuItem item = (MenuItem) listItem.getTag();
			String name = item.getName();
			FlurryLogger.logFlurryEvent("01-Hamburger Menu", "Menu Items", name);
			CrashReporter.logCrashLyticsLog("Menu Icon:"+name+" pressed."); 
			onClickActionWithoutLog(item, name);
		}
	}
}
