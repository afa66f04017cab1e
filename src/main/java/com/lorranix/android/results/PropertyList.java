package com.lorranix.android.results;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.PropertyListAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

/**
 * The Small List/Gallery View of all the Listings
 */
public class PropertyList extends ActivityCommon
	implements ISearchResultsList, AdapterView.OnItemClickListener
{
    protected ListView _lv;
    private int        _searchpos;
    protected Location _currentLocation;
    protected int      _searchpage;

    protected View     _callButton;

    // Using menuIds from 0
    protected static final int MENU_REFINE = 2;
    protected static final int MENU_VIEW = 6;

    private static final int MENU_MAP = 0;
    private static final int MENU_SAVE = 1;
    private static final int MENU_HOME = 4;
    private static final int MENU_AREA = 5;
    private static final int MENU_PHOTO = 7;

    @Override
    public void onCreate(Bundle icicle)
    {
	super.onCreate(icicle);

	// Verify if object got killed before proceeding to the current screen
	if (ProjectUtil.isAppKilled(this))
	{
	    return;
	}
    }

    @Override
    public void doOnCreate()
    {
	_searchpos = getIntent().getIntExtra("searchpos", -1);
	_searchpage = getIntent().getIntExtra("proppage", 0);
	String cParam = getIntent().getStringExtra("chacheParam");
	_currentLocation = (Location) DataDictionary.getInstance()
		.getData(cParam);
	ListGetter lg = new ListGetter(this);

	// Without a cached location the error screen is shown, and the ListGetter made above is never
	// started.
	if (_currentLocation == null)
	{
	    setupPropertyList();
	    return;
	}

	// If there is not data then go fetch it...
	if (_currentLocation.needsData() == true)
	{
	    // Places not yet loaded are fetched in the background, and doneLoading then builds the
	    // list.
	    lg.go();
	}
	else
	{
	    setupPropertyList();
	}
    }

    /**
     * This method sets up the property list.
     */
    protected void setupPropertyList()
    {
	// The content view is set before the null check so the error dialog and the view lookups below
	// have a window to work with.
	setContentView(R.layout.results);

	if (_currentLocation == null)
	{
	    doAlertDialog(getString(R.string.proplist_error), true);
	    return;
	}

	// Load the brand...
	_brandConfig = _currentLocation.getBrand();

	_lv = (ListView) findViewById(R.id.ResultList);

	_lv.setAdapter(new PropertyListAdapter(_currentLocation, _brandConfig));
	_lv.setOnItemClickListener(this);
	_lv.setVerticalScrollBarEnabled(false);
	_lv.setVerticalFadingEdgeEnabled(false);
	// A zero cache hint keeps the brand background visible while the list scrolls.
	_lv.setCacheColorHint(0);
	int brandBackground = Color.BLACK;
	if (_brandConfig != null)
	{
	    brandBackground = _brandConfig.getBackgroundColor();
	}
	_lv.setBackgroundColor(brandBackground);

	// This must follow setContentView, since the header goes into R.id.HeaderBar. It must also
	// come before the TopBarCall lookup, because that button lives in the inflated header. When no
	// brand is found the header is not added and _callButton stays null.
	addHeaderBar(true);
	_callButton = findViewById(R.id.TopBarCall);

	// Background image get
	backgroundThumbGet(this);

	setupButtonListeners();
    }

    /**
     * This method brings up the Map for the current search.
     */
    private void doMapView()
    {
	// Turn the search into a series of pins and then...
	PlaceResults pr = getPlaceResults();

	// Log the action
	CrashReporter.logCrashLyticsLog("Show Listing on Map:");

	// Show the map
	SearchMapper.setResultSet(pr);
	SearchMapper.setBrandConfig(_brandConfig);
	sendIntent("com.lorranix.android.mapper.SearchMapper", "searchtype",
		SearchResults.getSearchType());
    }

    /**
     * Returns the PlaceResults for the currently displayed Listing.
     * 
     * @return results holding a copy of the current location
     */
    private PlaceResults getPlaceResults()
    {
	// Turn the search into a series of pins
	Location nl = new Location(_currentLocation.placeCount());
	// The map gets its own copy of the location, in a result set sized for exactly one place.
	nl.copyFrom(_currentLocation);
	PlaceResults pr = new PlaceResults();
	pr.init(1, 1, 1, 1);
	pr.setPlaceCoordinates(nl.getLatitude(), nl.getLongitude());
	pr.addPlace(nl);

	return pr;
    }

    /**
     * This method below will create the menu item in Property List Screen.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
	// Only allow certain menu options...
	if (SearchRunnable.isServerCallActive)
	{
	    // Returning false keeps the options menu from opening while a server call runs.
	    return false;
	}

	// Add the Area Tab for C21 only
	if (Boolean.parseBoolean(getString(R.string.is_c21_build)))
	{
	    menu.add(Menu.NONE, MENU_AREA, 1, "Area").setIcon(R.drawable.area);
	    // Show a message with instructions on the how to use to the user for
	    // 3 times
	    if (getLoginCount() < 3)
	    {
		// The usage hint is shown only during the first three logins.
		Toast toast = Toast.makeText(this, getResources().getString(
			R.string.area_toast_prompt), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	    }
	}

	// create and add menu items
	menu.add(Menu.NONE, MENU_REFINE, 3, "Refine").setIcon(
		R.drawable.menu_refine);

	// Hide the Save Option if not enabled for a project...
	if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance()
		.getApplication()))
	{
	    menu.add(Menu.NONE, MENU_SAVE, 5, "Save").setIcon(
		    R.drawable.menu_save);
	}

	menu.add(Menu.NONE, MENU_VIEW, 2, "View").setIcon(R.drawable.menu_view);

	// Home button at the end
	menu.add(Menu.NONE, MENU_HOME, 6, "Home").setIcon(
		R.drawable.menu_home);

	return true;
    }

    /**
     * Handle menu selections
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
	return handleOptionsItemSelection(item.getItemId());
    }

    /**
     * Common Method to handle Option Menu ID
     * 
     * @param menuId the selected menu id
     * @return true if the id was handled
     */
    private boolean handleOptionsItemSelection(int menuId)
    {
	// MENU_MAP and MENU_PHOTO are never added as menu items; they are reached only through the
	// View dialog below.
	switch (menuId)
	{
	case MENU_MAP:
	    doMapView();
	    return true;

	case MENU_SAVE:
	    onSave();
	    return true;

	case MENU_REFINE:
	    CrashReporter.logCrashLyticsLog("Refine List");
	    sendIntent("com.lorranix.android.search.RefineSearch",
		    "searchtype", SearchResults.getSearchType());

	    return true;

	case MENU_HOME:
	    ProjectUtil.goHome(this);
	    return true;

	case MENU_AREA:
	    // Model for the Area tab should be set here
	    setLocationParams();

	    ProjectUtil.setAreaViewDataType(_server.getApplication());

	    // Flurry Tracking Code for Area View
	    FlurryLogger.logFlurryEvent("01-Search Results List View",
		    "Selected", "Area");

	    ProjectUtil.displayAreaViewDialog(this,
		    ProjectUtil.getAreaViewDataType(), 0);

	    return true;
	case MENU_VIEW:
	    String[] vars = { "List", "Photo", "Map" };
	    int[] pics = { R.drawable.menu_list, R.drawable.photo_view,
		    R.drawable.menu_map };
	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int which)
		{
		    // Indexes follow the order of vars: 0 list, 1 photo, 2 map. List is the current
		    // screen, so choosing it only closes the dialog.
		    switch (which)
		    {
		    case 0:
			// Do nothing... (the button dismisses the dialog...)
			break;

		    case 1:
			handleOptionsItemSelection(MENU_PHOTO);
			break;

		    case 2:
			handleOptionsItemSelection(MENU_MAP);
			break;
		    }
		}
	    };

	    ProjectUtil.displayViewTypes("Search Result View As", 0, this, vars,
		    pics, listener);
	    // Nothing else to do here...
	    return true;

	case MENU_PHOTO:
	    switchToPhoto();
	    return true;
	}

	return false;
    }

    /**
     * This method will check if the user is logged in brings them to save
     * search page to save the file.
     */
    protected void onSave()
    {
	// Default 0 is valid.
	Property p = (Property) _currentLocation.getPlace(0);
	// The first place is the one saved, and its property id becomes the save id.
	CrashReporter.logCrashLyticsLog("Save Listing:" + p.getAddress());
	SaveSearch.setSaveName(null, p);
	// The current brand is stored in _savedBrand before leaving for the save screen.
	_savedBrand = _brandConfig;
	sendIntent("com.lorranix.android.search.SaveSearch", "savetype", 0,
		"saveid", p.getPropertyId());
    }

    /**
     * Sets up the call button listener.
     */
    protected void setupButtonListeners()
    {
	// The Call
	if (_callButton != null)
	{
	    final PropertyList parent = this;
	    _callButton.setOnClickListener(new View.OnClickListener()
	    {

		public void onClick(View v)
		{
		    AbstractPlace p = null;
		    if (_currentLocation != null
			    && _currentLocation.placeCount() > 0)
		    {
			p = _currentLocation.getPlace(0);
		    }
		    // With no places loaded, the contact dialog gets a null place and only the brand.
		    ProjectUtil.displayContactDialog(parent,
			    _currentLocation.getBrand(), p, "SR");
		}
	    });
	}
    }

    /**
     * Changes to Photo View of the current search results.
     */
    private void switchToPhoto()
    {
	CrashReporter.logCrashLyticsLog("Switch to Photo View");

	// Switch to the Photo View
	PlaceResults pr = new PlaceResults();
	int cnt = _currentLocation.getTotalPlaces();
	pr.init(cnt, cnt, 2, 1);
	pr.setPlaceCoordinates(_currentLocation.getLatitude(),
		_currentLocation.getLongitude());

	for (int idx = 0; idx < _currentLocation.placeCount(); idx++)
	{
	    pr.addPlace(_currentLocation.getPlace(idx));

	    // Store the disclaimer (only once)...
	    if (idx == 0)
	    {
		// Disclaimer and its logo are taken from the first place only.
		pr.setDisclaimerLogo(_currentLocation.getPlace(idx)
			.getDisclaimerLogoURL());
		pr.setDisclaimer(_currentLocation.getPlace(idx).getDisclaimer());
	    }
	}

	PhotoView.setResultSet(pr);
	PhotoView.setBrandConfig(_brandConfig);
	ProjectUtil.sendIntent(this,
		"com.lorranix.android.results.PhotoView", "searchtype",
		SearchResults.getSearchType());
    }

    /**
     * Needed by the Asynch get Locations
     */
    public class ListGetter extends SearchRunnable
    {
	public ListGetter(ActivityCommon activity)
	{
	    super(activity);
	}

	protected void doSearch()
	{
	    Property cp = null;
	    // Use the search type of the owning results, if any
	    PlaceResults searchResults = ProjectUtil
		    .getSearchPlaceResults(_currentLocation);
	    // -1 is passed when the location has no owning search results.
	    int querySearchType = -1;
	    if (searchResults != null)
	    {
		querySearchType = searchResults.getSearchType();
	    }

	    Property[] list = _server.getLocationView(_currentLocation,
		    _searchpos, _searchpage, querySearchType);

	    if (list != null)
	    {
		// Ok, add the new Properties to the current Location...
		for (Property element : list)
		{
		    cp = element;
		    // Each returned property is appended to the current location, and a null list adds
		    // nothing. doneLoading then rebuilds the whole screen from the enlarged location.
		    _currentLocation.addPlace(cp);
		}
	    }
	}

	protected void doneLoading()
	{
	    setupPropertyList();
	}
    }

    /**
     * ON click action showDetails for Selected property.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position,
	    long arg3)
    {
	// Are we showing the more... icon?
	int ct = _currentLocation.placeCount();
	int totalCnt = _currentLocation.getTotalPlaces();
	int morePos = -1;

	// The list shows an extra "more" row only when over ten places exist and not all are loaded,
	// and it sits right after the loaded ones. With 25 total and 10 loaded, rows 0-9 open details,
	// row 10 fetches the next page, and any higher position is ignored.
	if (totalCnt > 10 && ct < totalCnt)
	{
	    morePos = ct;
	    ct++;
	}

	// Make sure we select a valid property
	if (position < ct)
	{
	    if (position == morePos)
	    {
		// The page number advances before the fetch, so ListGetter requests the following page and
		// appends its places to the current location.
		_searchpage++;
		new ListGetter(this).go();
	    }
	    else
	    {
		showDetails(position);
	    }
	}
    }

    /**
     * Finds the topmost parent of the given place.
     * 
     * @param p the place to start from
     * @return the topmost parent, or null if p is null
     */
    private AbstractPlace getParent(AbstractPlace p)
    {
	AbstractPlace parent = null;
	if (p != null)
	{
	    if (p._parent == null)
	    {
		parent = p;
	    }
	    else
	    {
		parent = getParent(p._parent);
	    }
	}
	return parent;
    }

    protected void showDetails(int listView)
    {
	CrashReporter.logCrashLyticsLog("Selected Listing Index " + listView);

	// The topmost ancestor is cast to PlaceResults, so the chain of _parent links from the current
	// location must end in a PlaceResults.
	PlaceResults myParent = (PlaceResults) getParent(_currentLocation);

	ProjectUtil.showPropertyDetailsWithUnit(this, myParent,
		_currentLocation._myIndex, listView);
    }

    /**
     * Downloads the thumbnails on a background thread and refreshes the list
     * as each one arrives.
     * 
     * @param parent the activity used to run the refresh on the UI thread
     */
    protected void backgroundThumbGet(final Activity parent)
    {
	Runnable run = new Runnable()
	{
	    public void run()
	    {
		((PropertyListAdapter) _lv.getAdapter()).notifyDataSetChanged();
	    }
	};
	new Thread()
	{
	    public void run()
	    {
		// placeCount is read again on every pass, so places appended while this thread runs are
		// also fetched. Each download is followed by a refresh posted to the UI thread, since the
		// adapter may only be notified there.
		for (int i = 0; i < _currentLocation.placeCount(); i++)
		{
		    _currentLocation.getPlace(i).downloadThumbnail();
		    parent.runOnUiThread(run);
		}
	    }
	}.start();
    }

    /**
     * To store the current locations with C21 Object so that it can be used for
     * displaying address in Area Tab
     */
    public void setLocationParams()
    {
	if (_currentLocation != null)
	{
	    ProjectUtil.clearSALocationParams();

	    ProjectUtil.saLocation.setStreet(_currentLocation.getStreet());
	    ProjectUtil.saLocation.setZip(_currentLocation.getZip());
	    ProjectUtil.saLocation.setCity(_currentLocation.getCity());
	    ProjectUtil.saLocation.setState(_currentLocation.getState());
	}
    }

    @Override
    public void onStop()
    {
	super.onStop();
    }

    @Override
    public void onRestart()
    {
	super.onRestart();
	ProjectUtil.setAreaViewDataType(_server.getApplication());
	// The call button listener is attached again on every restart.
	setupButtonListeners();
    }

    @Override
    public void addHeaderBar(boolean hasCallButton)
    {
	ViewGroup main = (ViewGroup) findViewById(R.id.HeaderBar);
	if (main != null)
	{
	    _showCallButton = hasCallButton;

	    int layout = R.layout.header_bar;

	    // Create a header bar that drops in at the top of the screen.
	    _headerBar = (RelativeLayout) View.inflate(this, layout, null);

	    // Fill in the header bar
	    RelativeLayout.LayoutParams linLayoutParam = new RelativeLayout.LayoutParams(
		    ViewGroup.LayoutParams.FILL_PARENT,
		    ViewGroup.LayoutParams.WRAP_CONTENT);
	    _headerBar.setLayoutParams(linLayoutParam);

	    // Get the brand first from a Location or from navigation
	    _brandConfig = (_currentLocation != null ? _currentLocation
		    .getBrand() : null);
	    // The brand comes from the location when there is one, otherwise from the server's home
	    // brand.
	    if (_brandConfig == null)
	    {
		_brandConfig = _server.getHomeBrand();
	    }

	    // Perhaps the server has the brand...
	    // If we know the configuration update that now...
	    if (_brandConfig == null)
	    {
		_brandConfig = _server.getHomeBrand();
	    }

	    ImageView headerImageView = (ImageView) _headerBar
		    .findViewById(R.id.headerimage);
	    if (_brandConfig != null && _headerBar != null)
	    {
		_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());

		// Get the header
		Bitmap hImage = _brandConfig.getHeaderImage();

		BitmapDrawable d = null;
		if (hImage != null)
		{
		    d = new BitmapDrawable(getResources(), hImage);
		}

		// Without a brand header image, the bundled login_header image is used.
		if (d == null)
		{
		    // Default to the bundled header image...
		    d = new BitmapDrawable(getResources(), BitmapFactory
			    .decodeResource(getResources(),
				    R.drawable.login_header));
		}

		if (d != null)
		{
		    headerImageView.setImageDrawable(d);
		}

		// Determine the new layout params...
		RelativeLayout.LayoutParams imgp = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, d
				.getMinimumHeight() + 10);
		// The header is as tall as the image plus 10 pixels, and is only added when a brand was
		// found.
		main.addView(_headerBar, imgp);
	    }

	    View buttonCall = _headerBar.findViewById(R.id.TopBarCall);

	    DisplayMetrics dp = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dp);

	    if (buttonCall != null)
	    {
		// Button needed?
		if (hasCallButton)
		{
		    // The call exists, so show it.
		    buttonCall.setVisibility(View.VISIBLE);

		    // Do the positioning needed...
		    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) headerImageView
			    .getLayoutParams();
		    // With the call button shown, the header image is aligned to the right edge of the
		    // bar.
		    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else
		{
		    buttonCall.setVisibility(View.INVISIBLE);
		} // hasCallButton

	    } // buttonCall != null

	} // main != null
    }
}
