/*
 * Shows a search result set as a horizontally scrolling gallery of listing photos, with price,
 * beds, baths, address, distance, lister, listing id and a disclaimer under each picture. On
 * create it takes its results from a static slot filled by setResultSet, or runs a search on a
 * SearchRunnable when nothing was handed over, then builds the screen. The gallery adapter sends
 * each item to buildScreen, which fills the texts, queues a background download of the full-size
 * photo into a position-to-bytes map, and asks for the next page when the last loaded item is
 * bound. Menu entries and the share dialog run further server calls on SearchRunnable and open
 * other screens or apps when those calls finish.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.AbstractResultAdapter;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PhotoView extends ActivityCommon {

	/**
	 * PHOTO_VIEW_ID is passed as the current view type to the view chooser, the area dialog, the
	 * refine screen and the sort relaunch.
	 */
	public static final String PHOTO_VIEW_LABEL = "Photo";
	public static final int PHOTO_VIEW_ID = 1;
	
	/**
	 * Options menu item ids. handleOptionsItemSelection switches on them, and the View chooser
	 * dialog also reaches MENU_LIST and MENU_MAP through it.
	 */
	protected static final int MENU_SAVE = 1;
	protected static final int MENU_SEND = 7;
	protected static final int MENU_VIEW = 6;
	protected static final int MENU_CALL = 10;
	/**
	 * Because this is 0, the requested image width and height in downloadInNewThread both equal
	 * ProjectUtil.DEVICE_WIDTH.
	 */
	protected static final int HORIZONTAL_PAD = 0;
	private static final int MENU_LIST = 0;
	private static final int MENU_REFINE = 2;
	private static final int MENU_MAP = 3;
	private static final int MENU_HOME = 4;
	private static final int MENU_AREA = 5;
	private static final int MENU_NAV = 8;
	private static final int MENU_SORT = 9;
	/**
	 * Set through setBrandConfig and shared by all instances. When it is non-null, setupView
	 * copies it over _brandConfig before anything is coloured.
	 */
	protected static BrandingInformation pageBrand;

    /**
     * Index into _searchListings that the gallery selects when built. It comes from the "position"
     * intent extra; buildScreen overwrites it for every item bound, and nextPage sets it to the
     * first index of the next page.
     */
    protected int position;

    protected PlaceResults _searchListings;
    /**
     * Static hand-off slot filled by setResultSet before this screen starts.
     * checkAndInitiateServerCall moves it into _searchListings and nulls it, so each hand-off is
     * consumed only once.
     */
    private static PlaceResults _searchListingsAlienData;
    private static Property tempPropAlienData;

	/**
	 * Full-size image bytes keyed by gallery position. The download thread writes them and
	 * updateImage reads them on the UI thread, and Hashtable synchronizes each call.
	 */
	protected Map<Integer, byte[]> _displayImgs = new Hashtable<Integer, byte[]>();

	/**
	 * Falls back to SearchResults.getSearchType() when the intent carries no "searchtype" extra.
	 */
	protected int _searchType;

	protected GalleryAdapter ga;
	/**
	 * The "source" intent extra. When it equals "RefineSearch", a server error or an empty result
	 * also clears the advanced search parameters.
	 */
	private String invocationSource = null;
	/**
	 * Non-null while a next-page load is pending, so nextPage starts at most one. setupViewLocal
	 * sets it back to null once a load finishes.
	 */
	private SearchRunnable searchThread = null;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // If ProjectUtil reports the app as killed, onCreate stops here: it reads no extras and
        // builds no view.
        if (ProjectUtil.isAppKilled(this)) return;
        position = getIntent().getIntExtra("position", 0);
        invocationSource = getIntent().getStringExtra("source");
        _searchType = getIntent().getIntExtra("searchtype", SearchResults.getSearchType());
        checkAndInitiateServerCall();
    }

    /**
     * If no listings are held yet, this takes the static hand-off. If there is still nothing, it
     * runs a search with the splash text and builds the view in doneLoading. Otherwise it builds
     * the view at once. The toast hint follows the view in both cases.
     */
    protected void checkAndInitiateServerCall(){
        if ( _searchListings == null) {
            _searchListings = _searchListingsAlienData;
            _searchListingsAlienData = null;
        }
		SearchRunnable thread = new SearchRunnable(this) {
			protected void doSearch() {
				_server.search(_searchType, 0, _searchListings);
			}
			protected void doneLoading() {
				setupView();
				showToast();
			}
		};
		String text = (String)getResources().getText(R.string.splash_text);
		if ( _searchListings == null ) {
			thread.setSplashText(text);
			// The empty PlaceResults is created before go() because doSearch passes this same
			// object to _server.search to be filled in place.
			_searchListings = new PlaceResults();
			thread.go();
		}
        else {
			setupView();
			showToast();
		}
    }

    /**
     * The menu hint shows only while getLoginCount() is below 3, so for counts 0, 1 and 2 and
     * never from the fourth count on.
     */
    protected void showToast() {
        if(getLoginCount() < 3) {
            Toast.makeText(this, getResources().getString(R.string.menu_prompt),
                    Toast.LENGTH_LONG).show();
        }
    }
	
    /**
     * Re-binds the header's call button to the place at the current position whenever the activity
     * comes back from being stopped.
     */
    public void onRestart() {
        super.onRestart();
        initButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
		super.onPause();
		// Interrupts the photo download worker while the screen is hidden. Positions still on the
		// request stack stay there, and the next worker that downloadCurrentImage starts picks
		// them up.
		interruptImgDownloadThread();
        PlaceResults temp = _searchListings;
	}

	/**
	 * Used after each SearchRunnable in this class finishes. Clearing searchThread first lets a
	 * later nextPage start a new load, and setupView then rebuilds the whole screen from
	 * _searchListings.
	 */
	protected void setupViewLocal() {
		searchThread = null;
		setupView();
	}
	
	/**
	 * The layout is set before the error check, so the gallery is built only when
	 * checkErrorConditions finds nothing to report. On an error only the alert is shown.
	 */
	protected void setupView() {
		setContentView(R.layout.big_pictures);

		if (checkErrorConditions()) {
			return;
		}
		if(pageBrand != null) {
			_brandConfig = pageBrand; 
		}
		addHeaderBar(true);
		initButtons();
		// The brand background colour, or the app_background resource when there is no brand, is
		// applied to both the screen and the content area.
		int bg = _brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(R.color.app_background);
		((RelativeLayout) findViewById(R.id.photoViewScreen)).setBackgroundColor(bg);
		((RelativeLayout) findViewById(R.id.screenArea)).setBackgroundColor(bg);
		setupPicView();
	}

	/**
	 * Checks in this order: server error text longer than one character, then missing or failed
	 * results, then empty results. It returns true when a dialog was shown, which stops setupView.
	 * The status code "01006" routes the error text to the special-message dialog instead of the
	 * plain one.
	 */
	protected boolean checkErrorConditions() {
		String error = DataProvider.getLastError();
		String errorCode = DataProvider.getLastStatusCode();
		if (error != null && error.length() > 1) {
			// A refine that fails clears the stored advanced search parameters, both on the server
			// object and in AdvancedSearch, before the error is shown.
			if("RefineSearch".equals(invocationSource)){
				_server.clearAdvancedSearchParams();
				AdvancedSearch.cleanBeforeCallingIntent();
			}
			if("01006".equals(errorCode)){
				doAlertDialogSplMsg(error, true);
			} else {
			doAlertDialog(error, true);
			}
			return true;
		} else if (_searchListings == null || _searchListings.isError()) {
			doAlertDialog(getString(R.string.general_search_error), true);
			return true;
		} else if (_searchListings.isEmpty()) {
			if("RefineSearch".equals(invocationSource)){
				_server.clearAdvancedSearchParams();
				AdvancedSearch.cleanBeforeCallingIntent();
			}
			doAlertDialog(getString(R.string.no_results_error), true);
			return true;
		}
		return false;
	}
    
	protected void initButtons() {
		// The place is captured when this method runs, so the contact dialog keeps using it until
		// initButtons runs again from setupView or onRestart. If it is null, the result set's
		// brand is used and no place is passed.
		final AbstractPlace tempProp = _searchListings.getPlace(position);
		View call =  _headerBar.findViewById(R.id.TopBarCall);
		// If the header has no TopBarCall view, no listener is set.
		if(call == null){				
			return;
		}
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProjectUtil.displayContactDialog(PhotoView.this, tempProp != null ? tempProp.getBrand() : _searchListings.getBrand(), tempProp != null?tempProp:null, "R");
			}
		});
	}

	/**
	 * The logo comes from the place, or from the result set if the place has none. The disclaimer
	 * text is chosen the same way. Text shorter than 10 characters is blanked, so a 9-character
	 * "Courtesy." shows nothing, while longer text is trimmed.
	 */
	protected View setupDiscView(AbstractPlace tempProp, View row) {
		row.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor():  getResources().getColor(R.color.app_background));
		Bitmap brLogo = tempProp != null ? tempProp.getDisclaimerLogo() : null;
		if(brLogo == null && _searchListings != null) {
			brLogo = _searchListings.getDisclaimerLogo();
		}
		String s = tempProp != null ? tempProp.getDisclaimer() : "";
		if(s.length() < 1) {
			s = _searchListings.getDisclaimer();
		}
		if(s == null || s.length() < 10) {
			s = "";
		} else {
			s = s.trim();
		}

		((TextView) row.findViewById(R.id.line)).setBackgroundColor(_brandConfig != null ? _brandConfig.getTextColor():  getResources().getColor(R.color.app_text_color));
		ImageView imgView = ((ImageView)row.findViewById(R.id.brlogo));
		if(brLogo != null){
			imgView.setImageBitmap(brLogo);
			imgView.setVisibility(View.VISIBLE);
		}
		else {
			imgView.setVisibility(View.GONE);			
		}

		TextView textView = ((TextView) row.findViewById(R.id.discText));
		// The disclaimer is rendered as HTML through ProjectUtil, and LinkMovementMethod makes any
		// links in it tappable.
		ProjectUtil.loadHTMLIntoTextView(textView, s, this);
		int disTextColor = _brandConfig != null ? _brandConfig.getTextColor():  getResources().getColor(R.color.app_text_color);
		textView.setTextColor(disTextColor);
		textView.setTextSize(AbstractResultAdapter.DISCLAIMER_FONT_SIZE);
		textView.setPadding(0, 3, 0, 5);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		row.setClickable(false);
		row.setFocusable(false);
		row.setFocusableInTouchMode(false);
		row.setVisibility(View.VISIBLE);
		return row;
	}
    

	
    /**
     * Pulls beds, baths and listing id out of the place's free-text description. Price, beds and
     * baths use the list font height plus 5, and the other lines use the plain height. Each
     * field's view is hidden when that field is empty.
     */
    protected  View getImageText(AbstractPlace tempProp, View row)
    {
    	int defaultTextColor = _brandConfig != null ?  _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color);
    	int height = ProjectUtil.getPropertyListFontHeight();
    	int adjustedHeight = height+5;
    	String title = tempProp != null ? tempProp.getDescription() :"";
    	String beds="";
    	String baths="";
    	int index = title.length();
    	String listingId="";
    	
    	// The description is split on single spaces, and the token equal to "Beds:" plus the next
    	// token are kept. For "Home Beds: 4 Baths: 2" this gives "Beds: 4". "Beds:4" with no space
    	// contains the label but matches no token, so beds stays empty and its view is hidden.
    	if (title.contains("Beds:")) { 
    		for (String b : title.split(" ")) {
    			if ("Beds:".equals(b))	beds = b;
    			else if (beds.length() > 0) {
    				beds += " " + b;
    				break;
    			}
        	}
    	}
    	if (title.contains("Baths:")) { 
    		for (String b : title.split(" ")) {
    			if ("Baths:".equals(b))	baths = b;
    			else if (baths.length() > 0) {
    				baths += " " + b;
    				break;
    			}
        	}
    	}
    	// index is the full length of the description, so the listing id runs from "Listing Id:"
    	// to the end. For "... Listing Id: 12345" this gives "Listing Id: 12345".
    	if (title.contains("Listing Id:")) { 
    		int location1 = title.indexOf("Listing Id:");
    		listingId = title.substring(location1, index);
    	}
    	
    	
    	String distance = tempProp.getDistanceDisplay();
    	String address = null;
    	// Street, city and state are joined with ", " even when some of them are empty, so an
    	// address built here is never zero-length.
    	if (tempProp != null) {
	    	address = tempProp.getStreet() + ", " + tempProp.getCity() + ", "
	    	+ tempProp.getState() ;
    	}
	    	
        final TextView price = (TextView) row.findViewById(R.id.price);
        price.setSingleLine();
        price.setTextColor(defaultTextColor);
        price.setTextSize(adjustedHeight);
        if (tempProp != null) {
        	// The price is trimmed and shown after the fixed "Price: " label.
        	price.setText("Price: " + tempProp.getPrice().trim());
        }

        final TextView beds_view = (TextView) row.findViewById(R.id.beds);
		if (beds.length() > 0) {
			beds_view.setSingleLine();
			beds_view.setText(beds);
			beds_view.setTextSize(adjustedHeight);
			beds_view.setTextColor(defaultTextColor);
			beds_view.setVisibility(View.VISIBLE);
		}else {
			beds_view.setVisibility(View.GONE);
		}

        final TextView baths_view = (TextView) row.findViewById(R.id.baths);
		if (baths.length() > 0) {
			baths_view.setSingleLine();
			baths_view.setText(baths);
			baths_view.setTextSize(adjustedHeight);
			baths_view.setTextColor(defaultTextColor);
			baths_view.setVisibility(View.VISIBLE);
		}else {
			baths_view.setVisibility(View.GONE);
		}

        final TextView street= (TextView) row.findViewById(R.id.address);
        if (address != null && address.length() > 0) {
            street.setTextSize(height);
            street.setText(address);
            street.setTextColor(defaultTextColor);
            street.setVisibility(View.VISIBLE);
        }
        else {
            street.setVisibility(View.GONE);
        }

        final TextView dist= (TextView) row.findViewById(R.id.distance);
        if (distance != null && distance.length()>0) {
            dist.setTextSize(height);
            // The distance display text gets a fixed " from current location" suffix.
            dist.setText(distance + " from current location");
            dist.setTextColor(defaultTextColor);
            dist.setVisibility(View.VISIBLE);
        }
        else {
            dist.setVisibility(View.GONE);
        }


        final TextView courtesy = (TextView) row.findViewById(R.id.courtesy);
        String courtesy_title = tempProp.getLister();
        if(courtesy_title.length()>0){
            courtesy.setTextSize(height);
            courtesy.setText(tempProp.getLister());
            courtesy.setTextColor(defaultTextColor);
            courtesy.setVisibility(View.VISIBLE);
        }else {
            courtesy.setVisibility(View.GONE);
        }

        final TextView listingId_tv= (TextView) row.findViewById(R.id.listingId);
        if(listingId.length()>0){
            listingId_tv.setTextSize(height);
            listingId_tv.setText(listingId);
            listingId_tv.setTextColor(defaultTextColor);
            listingId_tv.setVisibility(View.VISIBLE);
        }else {
            listingId_tv.setVisibility(View.GONE);
        }

        return row;
    }
	
    /**
     * A new adapter is created on every rebuild and registered as both adapter and item-click
     * listener. Selecting position opens the gallery on the chosen item, or after nextPage on the
     * first newly loaded item.
     */
    protected View setupPicView()
    {
    	
    	ga = new GalleryAdapter();
    	g = (Gallery)findViewById(R.id.photos);
    	g.setOnItemClickListener(ga);
    	g.setAdapter(ga);
    	g.setSelection(position);
    	return g;
    }
    
    /**
     * These overloads must be called before this screen starts, because onCreate reads the static
     * slot. The list-only form also clears any stored property.
     */
    public static void setResultSet(PlaceResults srch_list){
    	setResultSet(srch_list, null);
    }

 
    public static void setResultSet(Property sr_tempProp){
    	PhotoView.tempPropAlienData = sr_tempProp;
    }

    public static void setResultSet(PlaceResults srch_list, Property sr_tempProp){
    	_searchListingsAlienData = srch_list;
    	PhotoView.tempPropAlienData = sr_tempProp;
    	
    }

    
 
	/**
	 * No menu is shown while a SearchRunnable server call is active. The Area item appears only
	 * when the is_c21_build string resource parses as true. The third argument of add sets display
	 * order, from Contact at 1 up to Navigate at 5.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if(SearchRunnable.isServerCallActive) { return false; }
		if(Boolean.parseBoolean(getString(R.string.is_c21_build))) {
			MenuItem mi = menu.add(0, MENU_AREA, 1, "Area");
			mi.setIcon(R.drawable.area);
			if(getLoginCount() < 3) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.area_toast_prompt), 
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		MenuItem mi = menu.add(0, MENU_CALL, 1, "Contact");
		mi.setIcon(R.drawable.menu_call);
		mi = menu.add(0, MENU_REFINE, 3, "Refine");
		mi.setIcon(R.drawable.menu_refine);
		if(ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication())) {
			mi = menu.add(0, MENU_SAVE, 4, "Save");
			mi.setIcon(R.drawable.menu_save);
		}
		if(ProjectUtil.isTurnByTurnNavAvailable(this)) {
			mi = menu.add(0, MENU_NAV, 5, "Navigate");
			mi.setIcon(R.drawable.navigation);
		}
		mi = menu.add(0, MENU_VIEW, 2, "View");
		mi.setIcon(R.drawable.menu_view);
		if(_searchListings != null) {
			mi = menu.add(0, MENU_SORT, 4, "Sort results");
			mi.setIcon(R.drawable.menu_sort);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}

	/**
	 * Shared by the options menu and the View chooser callback. An unknown id returns false so the
	 * framework can handle it.
	 */
	protected boolean handleOptionsItemSelection(int id) {
		switch(id) {
			case MENU_CALL:
				break;

			case MENU_LIST:
				goToList();
				break;
			
			case MENU_REFINE:
				FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Refine");
				onRefine();
				break;
				
			case MENU_SEND:
				break;
				
			case MENU_VIEW:
				// The chooser's indexes 0, 1 and 2 mean List, Photo and Map. Photo is the current
				// view, so index 1 does nothing.
				ProjectUtil.displayViewTypes("Search Result View As", PHOTO_VIEW_ID, this, new String[]{ "List", "Photo", "Map" }, new int[]{ R.drawable.menu_list, R.drawable.photo_view, R.drawable.menu_map }, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								handleOptionsItemSelection(MENU_LIST);
								break;
							case 1:
								break;
							case 2:
								handleOptionsItemSelection(MENU_MAP);
								break;
						}
					}
				});
				break;
				
			case MENU_SAVE:
                // The current brand is kept in _savedBrand, and SaveSearch is given the result set
                // before it opens with savetype 1.
                _savedBrand = _brandConfig;
			    SaveSearch.setSaveName(_searchListings, null);
	    		ProjectUtil.sendIntent(this, "com.lorranix.android.search.SaveSearch", "savetype", 1);
				break;
				
			case MENU_NAV:
				FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Directions/Navigation");
				// buildScreen overwrites position for each neighbouring item it binds, so
				// navigation uses the gallery's selected index instead.
				AbstractPlace place = _searchListings.getPlace(g.getSelectedItemPosition());
				ProjectUtil.triggerNavigation(this, place);
				break;
				
			case MENU_HOME:
				FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Home");
				ProjectUtil.goHome(this);
				break;
			case MENU_SORT:
				FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Sort");
				showSortDialog();
				break;
			case MENU_MAP:
				switchToMap();
				break;
			case MENU_AREA:
                setLocationParams();
                // The area view data type is set from the server's application before the dialog
                // reads it back through getAreaViewDataType.
                ProjectUtil.setAreaViewDataType(_server.getApplication());
				FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Area");
    			ProjectUtil.displayAreaViewDialog(this, ProjectUtil.getAreaViewDataType(), PHOTO_VIEW_ID);
    			break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Builds the share choices at run time. Text Message is offered only when calls are available,
	 * and Facebook and Twitter are left out for the RECENTLY_SOLD application. The click handler
	 * finds the choice by its label, not its index, so the list can change. Each choice logs
	 * analytics events, plus a brand event when a brand name is known, before starting its server
	 * call.
	 */
	public  void displaySendInfoDialog(Activity activity, BrandingInformation brandInfo, final Property tempProp) {
		final List<String> options = new ArrayList<String>();
		final String bname = brandInfo != null ? brandInfo.getBrandName() : null;

        ProjectUtil proj_Util = new ProjectUtil();
        if(proj_Util.isCallAvailable(getApplicationContext())){
            options.add("Text Message");
        }
        
        options.add("Email");

        // RECENTLY_SOLD offers no social sharing options
        if ("RECENTLY_SOLD".equalsIgnoreCase(_server.getApplication())) {
        	
        } else {
        	options.add("Facebook");
        	options.add("Twitter");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setCancelable(false);
        builder.setTitle("Share This Property");
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        builder.setItems(options.toArray(new String[] {}),
        	new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	        // The dialog is dismissed first; the chosen share action then runs its own
        	        // server call through SearchRunnable.
        	        dialog.cancel();
        	        String selection=(String)options.get(which);
        		
                if("Text Message".equals(selection)){
            		FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Share", "Text Message");
            		FlurryLogger.logFlurryEvent("01-Share by Screen", "Text", "Photo View");
            		if(bname != null) {
            			FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Text", bname);
            		}
                    doSms(tempProp);
                }
                else if("Email".equals(selection)){
                	FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Share", "Email");
                	FlurryLogger.logFlurryEvent("01-Share by Screen", "Email", "Photo View");
                	if(bname != null) {
            			FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Email", bname);
            		}
                    doEmail(tempProp);
                }else if("Facebook".equals(selection)){
                	FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Share", "Facebook");
                	FlurryLogger.logFlurryEvent("01-Share by Screen", "Facebook", "Photo View");
                	if(bname != null) {
            			FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Facebook", bname);
            		}
                    postToFaceBook(tempProp);
                }
                else if("Twitter".equals(selection)){
                	FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Share", "Twitter");
                	FlurryLogger.logFlurryEvent("01-Share by Screen", "Twitter", "Photo View");
                	if(bname != null) {
            			FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Twitter", bname);
            		}
                    postToTwitter(tempProp);
                }
        	}
        });
        builder.create().show();
    }
    	
	    /**
	     * Fetches the SMS text off the UI thread for this property and brand code. doneLoading
	     * rebuilds the screen and then hands the text to the SMS sender, even if it is still
	     * empty.
	     */
	    void doSms(final Property tempProp) {
	    	new SearchRunnable(this, 1){
	    		String textMsg = "";
	    		@Override
	    		protected void doSearch() {
	    			textMsg = _server.getSmsMsg(tempProp.getPropertyId(),"1234567", PhotoView.this._brandConfig != null ? PhotoView.this._brandConfig.getBrandCode() : null);
	    		}
	
	    		@Override
	    		protected void doneLoading() {
					setupViewLocal();
					ProjectUtil.sendSMS(PhotoView.this, textMsg);
	    		}
	        }.go();
	    }
    /**
     * downloads the post message for the twitter and redirects to twitter page with post message
     */
	private void postToTwitter(final Property tempProp) {
		new SearchRunnable(this, 1) {
			String text = null;
			@Override
			protected void doSearch() {
				// "T" selects the kind of sharing data requested. A null response leaves text
				// null, so nothing is posted, but the screen is still rebuilt.
				Response r = _server.getSMSSharingData(tempProp.getPropertyId(), "T", PhotoView.this._brandConfig != null ? PhotoView.this._brandConfig.getBrandCode() : null);
				text = r != null ? r.getMessage() : null;
			}

			@Override
			protected void doneLoading() {
				if (text != null)  ProjectUtil.postToTwitter(PhotoView.this, text);
				setupViewLocal();
			}}.go();
	}

	/**
	 * downloads the post message for the facebook and redirects to facebook page with post message
	 */
	private void postToFaceBook(final Property tempProp) {
		new SearchRunnable(this, 1) {

			Share share = null;
			@Override
			protected void doSearch() {
				// "F" selects the kind of sharing data requested. The share message and URL are
				// posted only when the response held share data.
				Response response = _server.getEmailSharingData(tempProp.getPropertyId(), "F", PhotoView.this._brandConfig != null ? PhotoView.this._brandConfig.getBrandCode() : null);
				share = response != null ? response.getShare() : null;
			}

			@Override
			protected void doneLoading() {
				if (share != null) ProjectUtil.postToFacebook(PhotoView.this, share.getMessage(), share.getUrl());
				setupViewLocal();
			}
		}.go();
	}
    
    /**
     * Posts to the UI thread so it can be called from a background thread. The URL passes through
     * ProjectUtil.encode before it is parsed.
     */
    private void openBrowser(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectUtil.encode(url)));
                startActivity(intent);
            }
        });
    }
    
    /**
     * The send intent is built and offered even when no email data came back; in that case
     * recipient, body and subject are simply left off.
     */
    protected void doEmail(final Property tempProp) {
    	new SearchRunnable(this, 1){
    		 private Email frndEmail = null;
      @Override
      public void doSearch() {
	         Response 	 response = _server.getFriendEmailListing(tempProp.getPropertyId(), PhotoView.this._brandConfig != null ? PhotoView.this._brandConfig.getBrandCode() : null);
	         if(response!= null) {
	        	 frndEmail = response.getEmail();
	         }
      }
      
      @Override
      public void doneLoading() {
	         Intent intent = new Intent(Intent.ACTION_SEND);
	         intent.setType("application/octet-stream");
	         if(frndEmail != null) {
	        	 intent.putExtra(Intent.EXTRA_EMAIL,  frndEmail.getTo());
	             intent.putExtra(Intent.EXTRA_TEXT,    frndEmail.getBody());
	             intent.putExtra(Intent.EXTRA_SUBJECT, frndEmail.getSubject());
	         }
			 setupViewLocal();
	         ProjectUtil.showEmailClientOptions(PhotoView.this, intent, false);
			}
    	}.go();
    }
    
	/**
	 * Loads refine settings on a SearchRunnable, then opens RefineSearch with request code 101.
	 * The settings themselves go into DataDictionary under "refineParams", and the "chacheParam"
	 * extra carries that key so the next screen can look them up.
	 */
	protected void onRefine() {
	    new SearchRunnable(this) {
	    	RefineSettings refineSettings = null;
	    	@Override
	        public void doSearch() {
	    		refineSettings = _server.getRefineSettings();
	        }

	    	@Override
	    	public void doneLoading() {
	    		Intent intent = new Intent();
    			intent.setClassName(PhotoView.this, "com.lorranix.android.search.RefineSearch");
    			intent.putExtra("searchtype", _searchListings.getSearchType());
    			intent.putExtra("defaultView", PHOTO_VIEW_ID);
    			intent.putExtra("searchparams", (Serializable)_searchListings.getSearchParameters());
    			intent.putExtra("chacheParam", "refineParams");
    			DataDictionary.getInstance().putData("refineParams", refineSettings);
    	    	startActivityForResult(intent, 101);
	    	}
	    }.go();
	}
	
	public void setLocationParams() {
    }

    protected Gallery g = null;
	/**
	 * At most one download worker runs at a time. Reads and writes of this field in the methods
	 * below happen under the PhotoView.this monitor.
	 */
	private Thread largeImageDownloadThread = null;
	
	public synchronized void interruptImgDownloadThread(){
		if(largeImageDownloadThread != null && largeImageDownloadThread.isAlive() ){
			largeImageDownloadThread.interrupt();
		}
	}
	
	/**
	 * A LIFO stack of positions: the most recent request is served first, so the item just shown
	 * downloads ahead of ones scrolled past. Duplicate positions are allowed; a second pop finds
	 * the bytes already in _displayImgs and skips the download.
	 */
	private Stack<Integer> imageDownloadRequest = new Stack<Integer>();
	/**
	 * Always pushes the position, and starts a worker only when none is alive.
	 */
	private synchronized void downloadCurrentImage(int imgPosition){
		if(largeImageDownloadThread != null && largeImageDownloadThread.isAlive() ){
			imageDownloadRequest.push(imgPosition);
		}
		else{
			imageDownloadRequest.push(imgPosition);
			downloadInNewThread();
		}
	}

    private synchronized void downloadInNewThread() {

	    largeImageDownloadThread = new Thread(){ 
	    	public void run(){
		    	Integer tempInt = null;
		    	
		    	while(!isInterrupted()) {
		    		synchronized (PhotoView.this) {
		    			// The empty check and the clearing of the field share the monitor with
		    			// downloadCurrentImage. Once the field is null, a new request starts a new
		    			// worker; isAlive alone would still see this exiting thread and leave the
		    			// request stranded.
		    			if (imageDownloadRequest.isEmpty()) {
		    				// The field is cleared only if it still points to this thread, so a
		    				// newer worker is never dropped.
		    				if (largeImageDownloadThread == this) largeImageDownloadThread = null;
		    				break;
		    			}
		    			tempInt = imageDownloadRequest.pop();
		    		}
		    		byte[] loadedImage = _displayImgs.get(tempInt);
		
		    		if(loadedImage == null){
		    			String imgUrl = null;
                        AbstractPlace tp = null;
                        // When there is no place or no thumbnail URL, the base
                        // PropertyImage.action URL is used instead.
                        if( (_searchListings != null) && (_searchListings.placeCount()>0)){
                            tp = _searchListings.getPlace(tempInt);    
                        }
		    			if(tp != null){
		    				imgUrl = tp.getThumbnailUrl();
		    			}
		    			if(imgUrl == null){
		    				imgUrl = DataProvider._baseUrl + "PropertyImage.action?";
		    			}
		    			if(imgUrl != null){
		    				double quality = 0.5f;
		    				// With HORIZONTAL_PAD at 0, a 480-pixel-wide device appends
		    				// "&height=480&width=480&quality=0.5".
		    				int bmp_height = (int) (ProjectUtil.DEVICE_WIDTH - HORIZONTAL_PAD * 4);
		    				int bmp_width = ProjectUtil.DEVICE_WIDTH - HORIZONTAL_PAD * 2;
		    				imgUrl = imgUrl+ "&height=" + bmp_height + "&width=" + bmp_width + "&quality=" + quality;
		    				byte[] img = DataProvider.downloadBitmapBytes(imgUrl);
		    				// Bytes that arrive after an interrupt are discarded. Otherwise they
		    				// are stored and the adapter is notified on the UI thread, so getView
		    				// re-binds the item from the stored bytes.
		    				if(img != null && !isInterrupted()){
		    					_displayImgs.put(tempInt, img);
		    					runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										ga.notifyDataSetChanged();
									}
								});
		    				}
		    			}
		    			
		    		}

		    	}
	    	}
    	};
    	largeImageDownloadThread.start();
    	
    }

	
	/**
	 * position becomes the loaded count, which is the index of the first item of the next page.
	 * With 20 places loaded it becomes 20, and the rebuild after forwardFill selects that item.
	 */
	protected synchronized void  nextPage() {
		FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Next Page");
		position = _searchListings.placeCount();
		// buildScreen can call this repeatedly while the last item is bound, and the searchThread
		// guard keeps it to one load. If the load ends with error code "03002", the
		// ProAuthenticate screen opens with a session-expired message instead of a rebuild.
		if(searchThread == null) {
	        searchThread = new SearchRunnable(this, 1, "Loading Properties..") {
				@Override
				protected void doSearch() {
					_searchListings.forwardFill();
				}
				@Override
				protected void doneLoading() {
					if ("03002".equals(DataProvider.getLastErrorCode())) {
						FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResult List- Restore Session");
						Map<String,Object> params=new HashMap<String,Object>();
						params.put("message", "Your Pro login session is expired. Please login to continue search");
						ProjectUtil.sendIntentWithFilters(PhotoView.this, "ProAuthenticate",params,false);
					} else {
						setupViewLocal();
					}
				}
			};
	        searchThread.go();
		}
    }

	/**
	 * Case one: there are no stored bytes and the thumbnail is missing or narrower than the
	 * device. A spinner and the downloading placeholder are shown and a download is queued. Case
	 * two: the thumbnail is at least device width. Its bytes are stored and it is shown at once.
	 * Case three: bytes are stored and are decoded. Every image is scaled to device width by 0.75
	 * of it, so 480 gives 480×360.
	 */
	protected void updateImage(int position, View current, AbstractPlace property) {
        Bitmap img_bitmap = null;
        if(_displayImgs == null || _displayImgs.get(position) == null){
            Bitmap currNailbmp = property != null ? property.getThumbnail() : null;
            if(currNailbmp == null || currNailbmp.getWidth() < ProjectUtil.DEVICE_WIDTH){
                current.findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
                currNailbmp = ProjectUtil.RES_DOWNLOADING;
                downloadCurrentImage(position);
             }
             else {
                 _displayImgs.put(position, property.downloadThumbnail());
                 current.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
             }
             if (currNailbmp != null) {
                 img_bitmap = Bitmap.createScaledBitmap(currNailbmp, ProjectUtil.DEVICE_WIDTH, (int) ((double) ProjectUtil.DEVICE_WIDTH * 0.75),
                          false);
             }
             
         }else{
             byte[] b = _displayImgs.get(position);
             if(b != null){ 
                 img_bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
             }
             else { 
                 img_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
             }
             if (img_bitmap != null) {
                 img_bitmap = Bitmap.createScaledBitmap(img_bitmap, ProjectUtil.DEVICE_WIDTH, (int) ((double) ProjectUtil.DEVICE_WIDTH * 0.75),
                         false);
             }
             current.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
         }
         fitLayout(current,img_bitmap);
     }
     protected void fitLayout(View current, Bitmap img_bitmap) {
         ImageView image = (ImageView) current.findViewById(R.id.thumb);
         if (img_bitmap != null) {
        	 image.setImageBitmap(img_bitmap);
        	 image.setVisibility(View.VISIBLE);
         }
         else{
        	 image.setVisibility(View.GONE);
         }
        
    }

	 /**
	  * Reuses the recycled row when one is given and inflates photo_view_item otherwise. It then
	  * fills the image, the detail click, the texts and the disclaimer for item i.
	  */
	 protected View buildScreen(final int i, View row, ViewGroup parent) {

			if (row == null) {
				row = View.inflate(parent.getContext(), R.layout.photo_view_item, null);
			}

			position = i;
			AbstractPlace tempProp = _searchListings.getPlace(i);

			updateImage(i, row,tempProp);

			row
					.findViewById(R.id.detailInfo)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleSelection(i);
						}
					});
			
			View imgDesc = row.findViewById(R.id.photo_prop_descLayout_ref);
			View discView = row.findViewById(R.id.disclimer_view_ref);
			if(tempProp != null){
				getImageText(tempProp, imgDesc);
				setupDiscView(tempProp, discView);
			
			// reached the last loaded item while more remain on the server
			if (position == _searchListings.placeCount() -1 && ((_searchListings.getTotalPlaces()-1) > position)) {
					nextPage();
				}
			}
            return row;

		}

	/**
	 * The item count follows the loaded places, or 0 with no results. getItem returns null and the
	 * item id is the position. Views and clicks go to the outer activity's buildScreen and
	 * handleSelection.
	 */
	public class GalleryAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		private int position;

		public int getPossition() {
			return position;
		}

		@Override
		public int getCount() {
			return _searchListings != null ? _searchListings.placeCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int i, View row, ViewGroup parent) {
			return buildScreen(i, row, parent);
		}

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			handleSelection(position);
		}
	}

	/**
	 * Receives the item index from both gallery item clicks and taps on an item's detail area.
	 */
	protected void handleSelection (int i) {
		
	}
	
	private void goToList() {
	}

	private void switchToMap() {
	}
	
	
	 /**
	  * The choices come from the server. The picked label is stored with setSortOption, and search
	  * results are relaunched with the current search type and PHOTO_VIEW_ID. Cancel only closes
	  * the dialog.
	  */
	 private void showSortDialog() {
            final String[] sportOptions =  _server.getDisplaySortOptions();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setCancelable(false);
            builder.setTitle("Sort results");
            builder.setItems(sportOptions,
          new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
            _server.setSortOption(sportOptions[which]);
            FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Sort");
            FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Sort", sportOptions[which]); 
            ProjectUtil.callSearchResults(PhotoView.this, _searchListings.getSearchType(), PHOTO_VIEW_ID);
           }
          });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
        });
            builder.create().show();
    }
	 public void onBackPressed() {
	        super.onBackPressed();
	        	// The back event is logged under the list view name after the default back
	        	// handling runs.
	        	FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Back");
	 }


    /**
     * Static, so the brand set here is used by the next setupView of any PhotoView instance.
     */
    public static void setBrandConfig(BrandingInformation brand) {
    	pageBrand = brand;
    }

}
