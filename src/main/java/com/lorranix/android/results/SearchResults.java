/*
 * Shows a list of place search results and lets the user move from it to details, map, photo,
 * sort, refine, save, contact and area screens. Results come either from a one-shot static
 * hand-off set through setResults or from a search run by a SearchRunnable. In each
 * SearchRunnable, doSearch does the loading and doneLoading then updates the screen. The
 * placeResults field holds the current result set, and setupResultsList binds it to the ListView
 * through a reused adapter. List clicks may first fill in a place's missing data before a detail
 * screen opens. An expired-session error code sends the user to a login screen instead.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.SearchResultsAdapter;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own item-click listener for the list and drives the same option handling from both
 * the menu and the view-type dialog.
 */
public class SearchResults extends ActivityCommon implements AdapterView.OnItemClickListener, ISearchResultsList {

	protected ListView _lv;

	/**
	 * Page index read from the "searchpage" extra and raised by nextPage. It is multiplied by
	 * PAGE_SIZE to find a row, so page 2 scrolls to row 20.
	 */
	protected int _currentPage;

	public static final int PAGE_SIZE = 10;

	protected PlaceResults placeResults = null;
	
	/**
	 * Consumed and cleared in doOnCreate, so handed-over results are used by only one creation;
	 * the next one runs a search.
	 */
	private static PlaceResults pendingResults = null;

	protected int _searchType;

	/**
	 * Static copy of the search type, read through getSearchType. It is stored before the
	 * featured-listings remap, so it can hold 3 while _searchType is 4.
	 */
	protected static int _searchTypeFlag;

	/**
	 * Ids run from 0 to 8. MENU_MAP and MENU_PHOTO are never added to the menu; they are reached
	 * only through the view-type dialog.
	 */
	private static final int MENU_MAP = 0;
	protected static final int MENU_SAVE = MENU_MAP + 1;
	private static final int MENU_REFINE = MENU_MAP + 2;
	private static final int MENU_SORT = MENU_MAP + 3;
	private static final int MENU_HOME = MENU_MAP + 4;
	private static final int MENU_AREA = MENU_MAP + 5;
	private static final int MENU_PHOTO = MENU_MAP + 6;
	protected static final int MENU_VIEW = MENU_MAP + 7;
	private static final int MENU_CALL = MENU_MAP + 8;

	protected SearchResultsAdapter adapter = null;
	/**
	 * Read from the "featuredListings" extra only when a search is about to run.
	 */
	private int featuredListings = 0;
	
	public static final String LIST_VIEW_LABEL = "List";
	/**
	 * Index of the list entry in the view-type dialog. Choosing it does nothing because this
	 * screen already is the list.
	 */
	public static final int LIST_VIEW_ID = 0;
	
	@Override
	public void doOnCreate() {
		// When the app is flagged as killed, the method returns before any content is set.
		if(ProjectUtil.isAppKilled(this)){return;}
		_currentPage = this.getIntent().getIntExtra("searchpage", 0);
		_searchType = this.getIntent().getIntExtra("searchtype", 0);
		_searchTypeFlag = _searchType;
		// Built up front but run only when no results are already available.
		SearchRunnable searchRunnable = new SearchRunnable(this){

			@Override
			protected void doSearch() {
				_server.search(_searchType, _currentPage, placeResults);
			}
			
			@Override
			protected void doneLoading() 
			{
				setupResultsList();
				showToast();
			}
			
		};

		// Handed-over results take priority over running a search.
		if(pendingResults != null){
			placeResults = pendingResults;
			pendingResults = null;			
		}
		if(placeResults == null) {
			featuredListings = getIntent().getIntExtra("featuredListings", 0);
			// Featured listings with search type 3 are searched as type 4. Only _searchType
			// changes; the static flag keeps 3.
			if(featuredListings == 1 && _searchType == 3){
				_searchType = 4;
			}
			// An empty result object is created so _server.search can fill it.
			placeResults = new PlaceResults();
			searchRunnable.go();
		} else {
			setupResultsList();
			showToast();
		}
	}
    
    /**
     * Runs after every load and after each extra page. If the error check shows a dialog, the list
     * is not built.
     */
    protected void setupResultsList() {

		setContentView(R.layout.results);
		if (checkErrorConditions(placeResults)) { return; }
		// Falls back to the home brand when the results carry no brand, so the later calls on
		// _brandConfig have a brand to use.
		_brandConfig = placeResults != null ? placeResults.getBrand() : null;
		if(_brandConfig == null) {
			 _brandConfig = SearchProvider.getHomeBrand();
		}		
		// The adapter is created once; later calls only swap in the current results.
		if (adapter == null) {
			adapter = new SearchResultsAdapter(this, placeResults, _brandConfig);
		} else {
			adapter.setPlaceResults(placeResults);
		}
		_lv = (ListView) findViewById(R.id.ResultList);
		_lv.setOnItemClickListener(this);
		_lv.setVerticalScrollBarEnabled(false);
		_lv.setVerticalFadingEdgeEnabled(false);
		_lv.setAdapter(adapter);
		// Scrolls to the first row of the current page.
		_lv.setSelection(_currentPage * PAGE_SIZE);
		// A transparent cache hint keeps the custom background visible while the list scrolls.
		_lv.setCacheColorHint(0);
		// Must come before initButtons, which looks for the call button inside the header built
		// here.
		addHeaderBar(true);
		_lv.setBackgroundColor(_brandConfig.getBackgroundColor());
		initButtons(this);
		onOrientationChanged();
    }
    
    protected void showToast() {
    	// The menu hint appears only while the login count is below 3.
    	if(getLoginCount()<3) {
			   Toast toast = Toast.makeText(this, getResources().getString(R.string.menu_prompt), Toast.LENGTH_LONG);
		        toast.show();
			}
    	
    }

	
	/**
	 * Returns true whenever it has shown a dialog. The first case uses the argument and
	 * DataProvider's last error when that message is longer than one character; status "01006"
	 * gets the special-message dialog. The later checks read the placeResults field and report a
	 * general error or empty results.
	 */
	protected boolean checkErrorConditions(PlaceResults results){
		String localError = DataProvider.getLastError();
		String errorCode = DataProvider.getLastStatusCode();	
		if ((results == null || results.isError()) && (localError !=null && localError.length() >1)) {
			if("01006".equals(errorCode)){
				doAlertDialogSplMsg(localError,true);
			}
			else {
				doAlertDialog(localError, true);
			}
			
			return true;
		} else if (placeResults == null || placeResults.isError()) {
			doAlertDialog(getString(R.string.general_search_error), true);
			return true;
		} else if (placeResults.isEmpty()) {
			doAlertDialog(getString(R.string.no_results_error), true);
			return true;
		}
		return false;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
   	{
	   // Returning false keeps the menu hidden while a server call is running.
	   if( SearchRunnable.isServerCallActive) { return false; }
       
       /* Menu Items setup based on build flavor */
       if(Boolean.parseBoolean(this.getString(R.string.is_c21_build))){
    	   menu.add(0, MENU_AREA, 1, "Area").setIcon(R.drawable.area);


		   if(getLoginCount()<3) {
			   Toast toast = Toast.makeText(this, getResources().getString(R.string.area_toast_prompt), Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			}
       }
       
       menu.add(0, MENU_CALL, 1, "Contact").setIcon(R.drawable.menu_call);
       menu.add(0, MENU_REFINE, 3, "Refine").setIcon(R.drawable.menu_refine);


	    // Save menu only where saving is enabled
	    if (ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication())){
		    menu.add(0, MENU_SAVE, 4, "Save").setIcon(R.drawable.menu_save);
	    }
	    // The third argument sets the order, so View (2) sits between Contact (1) and Refine (3)
	    // even though it is added later.
	    menu.add(0, MENU_VIEW, 2, "View").setIcon(R.drawable.menu_view);
       menu.add(0, MENU_SORT, 5, "Sort results").setIcon(R.drawable.menu_sort);
       menu.add(0, MENU_HOME, 6, "Home").setIcon(R.drawable.menu_home);
       return true;
   	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
   	{
		return handleOptionsItemSelection(item.getItemId());
   	}
    
    /**
     * Also called by the view-type dialog with MENU_PHOTO or MENU_MAP. It returns false only for
     * unknown ids; the Contact, Area and View cases break to the final return true.
     */
    protected boolean handleOptionsItemSelection(int index) {
    	switch (index) {
		case MENU_MAP:
			switchToMap();
			return true;
		case MENU_PHOTO:
			switchToPhoto();
			return true;
		case MENU_SORT:
			showSortDialog();
			return true;
		case MENU_HOME:
			ProjectUtil.goHome(this);
			FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Home");
			return true;
		case MENU_SAVE:
			FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Save");		
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen","Save Search","Search Results List");

			String brandName = null;
			if(_brandConfig != null){
				brandName = _brandConfig.getBrandName();
				}
			if (brandName != null) {
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Saved Search", brandName);
			}

			// Stores the save name from the results and keeps the brand in _savedBrand before
			// SaveSearch is opened with save type 1.
			SaveSearch.setSaveName(placeResults, null);
			_savedBrand = _brandConfig;
			sendIntent("com.lorranix.android.search.SaveSearch", "savetype", 1);
			return true;
		case MENU_REFINE:
			onRefine();
			return true;
		case MENU_CALL:
			// Uses the place selected on the combined screen. If that place is missing or still needs
			// data, the contact dialog gets the first place and the results' brand.
			AbstractPlace pCall = placeResults.getPlace(CombinedResultScreen.currentLocationIndex);
			FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Contact");
            if(pCall != null && !pCall.needsData()){
			    ProjectUtil.displayContactDialog(this, pCall.getBrand(), pCall, "SR");
            }
            else {
                ProjectUtil.displayContactDialog(this,placeResults.getBrand(), placeResults != null && placeResults.placeCount() > 0 ? placeResults.getPlace(0) : null,"SR");
            }
			break;
		case MENU_AREA:
			// Copies the first place's address into the shared location before the area dialog
			// opens.
			setLocationParams();
			ProjectUtil.setAreaViewDataType(_server.getApplication());
			FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Area");
			ProjectUtil.displayAreaViewDialog(this, ProjectUtil.getAreaViewDataType(), 0);
			break;
		case MENU_VIEW:
			// The label order fixes the indices the listener receives: 0 is list, 1 is photo and 2
			// is map.
			ProjectUtil.displayViewTypes("Search Result View As", 0, this, new String[] { LIST_VIEW_LABEL, "Photo", "Map" }, new int[] {R.drawable.menu_list, R.drawable.photo_view, R.drawable.menu_map }, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case LIST_VIEW_ID:
						break;
					case 1:
						handleOptionsItemSelection(MENU_PHOTO);
						break;
					case 2:
						handleOptionsItemSelection(MENU_MAP);
						break;
					default:
						break;
					}
				}
				
			});
			break;
		default:
			return false;
		}
 		return true;
	}
    
    @Override
    public void onBackPressed() {
    	// Track the back button click
    	super.onBackPressed();
    	FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Back");
    }
    
	/**
	 * First fetches the refine settings, then opens RefineSearch for a result with request code
	 * 101. The settings go into DataDictionary under "refineParams", and the intent names that key
	 * in "chacheParam".
	 */
	protected void onRefine() {
		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Refine");
		
		new SearchRunnable(this){
			private RefineSettings refineSettings = null;
			
			@Override
			protected void doSearch() {
				refineSettings = _server.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				Intent intent = new Intent();
				intent.setClassName(SearchResults.this, "com.lorranix.android.search.RefineSearch");
				intent.putExtra("searchtype", placeResults.getSearchType());
				intent.putExtra("defaultView", 0);
				intent.putExtra("searchparams", (Serializable)placeResults.getSearchParameters());
				intent.putExtra("chacheParam", "refineParams");
				DataDictionary.getInstance().putData("refineParams", refineSettings);
				startActivityForResult(intent, 101);							
			}			
		}.go();
	}

    @Override
    public void onPause(){
    	super.onPause();
    	
    // Stops the adapter's image downloads when the screen leaves the foreground.
    if(adapter != null) {
    	adapter.interruptImgDownloadThread();
    	}
    }

    @Override
    public void onRestart(){
    	// Refreshes the area data type, re-wires the header call button and redraws the list. Any
    	// exception is logged instead of being rethrown.
    	try{
    		super.onRestart();
    		ProjectUtil.setAreaViewDataType(_server.getApplication());
    		initButtons(this);
    		if(adapter!=null) {
    			adapter.notifyDataSetChanged();
    		}
    	}
    	catch (Exception e) {
    		CrashReporter.Log("Exception in Search Result"+CrashReporter.getStackTrace(e));
		}
    }    
	/**
	 * The results and brand are handed over through static setters before the intent starts.
	 * finish then takes this list off the back stack.
	 */
	private void switchToMap() 
	{
		SearchMapper.setResultSet(placeResults);
		SearchMapper.setBrandConfig(_brandConfig);
		sendIntent("com.lorranix.android.mapper.SearchMapper", "searchtype",_searchType);
		finish();
	}
	
	private void switchToPhoto() 
	{
		PhotoView.setResultSet(placeResults);
		PhotoView.setBrandConfig(_brandConfig);
		// Passes the first row of the current page so the photo view can open at the same place.
		sendIntent("com.lorranix.android.results.PhotoView", "searchtype", _searchType, "position", _currentPage * PAGE_SIZE);
		finish();
	}

	private void showSortDialog() 
	{
		// Kept final so the click handler can turn the chosen index back into the option label.
		final String[] items = _server.getDisplaySortOptions();
		// Not cancelable, so only a choice or the Cancel button closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Sort results");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				_server.setSortOption(items[which]);
				FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Sort");
				FlurryLogger.logFlurryEvent("01-Search Results List View", "Sort", items[which]);
				// Reopens the results at page 0 under the new sort.
				ProjectUtil.callSearchResults(SearchResults.this, placeResults.getSearchType(), 0);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Does nothing when the header is missing or has no call button.
	 */
	protected void initButtons(final Activity parent){
		View call = _headerBar != null ? _headerBar.findViewById(R.id.TopBarCall) : null;
		if(call == null){ return; }
		call.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Opens the contact dialog for the first place, or with no place when the results
				// are empty.
				ProjectUtil.displayContactDialog(parent,placeResults.getBrand(), placeResults != null && placeResults.placeCount() > 0 ? placeResults.getPlace(0): null,"SR");
			}
		});
	}
					
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
	{
		handleItemSelect(position);
	}
	
	/**
	 * Positions at or past placeCount are ignored. A place that needs data is filled by
	 * forwardFill first. Error code "03002" then opens ProAuthenticate with a message instead of
	 * the details.
	 */
	protected void handleItemSelect(final int position){
		if(position < placeResults.placeCount()){
			final AbstractPlace place = placeResults.getPlace(position);
			CrashReporter.Log("selected item " +place.getStreet());
			if (place != null && place.needsData()){
				new SearchRunnable(this, 1, "Retrieving information..."){
					@Override
					protected void doSearch() {
						place.forwardFill();
					}

                    @Override
                    protected void doneLoading() {

                        if("03002".equals(DataProvider.getLastErrorCode())){
								FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used","SearchResultList- Restore Session");

                                Map<String, Object> intentFilters = new HashMap<String,Object>();
                                intentFilters.put("message","Your Pro login session is expired. Please login to continue search");
                                ProjectUtil.sendIntentWithFilters(SearchResults.this,"ProAuthenticate",intentFilters,false);
                        }
                        else {
                            showDetails(position, place);
                        }
                    }



				}.go();
			} else  if (place != null) {
				showDetails(position, place);
			}
		}
	}

    /**
     * A Property opens property details with the whole result set and its position. Any other
     * place is stored in DataDictionary under "locationlist", and that key and the position are
     * sent to AdvancedUIPropertyList.
     */
    public void showDetails(int position,AbstractPlace place){
        FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Details");

        if(place instanceof Property){
            ProjectUtil.showPropertyDetails(this,placeResults, position);
        }
        else {
            DataDictionary.getInstance().putData("locationlist", place);
            Map<String,Object> intentFilters = new HashMap<String,Object>();
            intentFilters.put("searchpos",position);
            intentFilters.put("chacheParam","locationlist");
            ProjectUtil.sendIntentWithFilters(SearchResults.this, "AdvancedUIPropertyList", intentFilters, false);
        }
    }
	
	/**
	 * Fills the whole result set further and cannot be cancelled. On success it raises
	 * _currentPage and rebuilds the list, which scrolls to the new page's first row. Error code
	 * "03002" sends the user to ProAuthenticate instead.
	 */
	protected void nextPage(){
		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "More Results");		
		
		SearchRunnable runnable = new SearchRunnable(this, 1, "Loading more properties...") {
			
			@Override
			protected void doSearch() {
				placeResults.forwardFill();	
				
			}
			@Override
			protected void doneLoading(){
                    if("03002".equals(DataProvider.getLastErrorCode())){
                        FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used","SearchResult List- Restore Session");
                        Map<String, Object> intentFilters = new HashMap<String,Object>();
                        intentFilters.put("message","Your Pro login session is expired. Please login to continue search");
                        ProjectUtil.sendIntentWithFilters(SearchResults.this,"ProAuthenticate",intentFilters,false);
                    }
                    else{
                        _currentPage++;
                        setupResultsList();
                    }


			}
		};
		runnable.setCancelable(false);
		runnable.go();
	}
	
	public static int getSearchType() {
		return _searchTypeFlag;
		}

	/**
	 * The results are used only if this is called before the next creation of this activity; that
	 * creation consumes them.
	 */
	public static void setResults(PlaceResults results) {
		pendingResults = results;
		}

	/**
	 * Leaves the shared location unchanged when there are no results or no first place.
	 */
	public void setLocationParams(){
		AbstractPlace place = null;
		if(placeResults != null){
			place = placeResults.getPlace(0);
		}
		
		if(place!=null){
			ProjectUtil.clearSALocationParams();
			ProjectUtil.saLocation.setStreet(place.getStreet());
			ProjectUtil.saLocation.setZip(place.getZip());
			ProjectUtil.saLocation.setCity(place.getCity());	 
			ProjectUtil.saLocation.setState(place.getState());		
		}
	}


	
	@Override
	public void addHeaderBar(boolean showCallButton) {
		RelativeLayout r = (RelativeLayout) findViewById(R.id.HeaderBar);
		if(r != null) {
			_showCallButton = showCallButton;
			_headerBar = (RelativeLayout) View.inflate (this, R.layout.header_bar, null);
			_headerBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			_brandConfig = placeResults !=null ? placeResults.getBrand() : null;
			
			if(_brandConfig == null) {
				_brandConfig = SearchProvider.getHomeBrand();					
				}
			
			ImageView headerImage = (ImageView) _headerBar.findViewById(R.id.headerimage);
			
			if(_brandConfig != null && _headerBar != null) {
				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				Bitmap header = _brandConfig.getHeaderImage();
				BitmapDrawable bgDrawable = null;
				
				if(header != null) {
					bgDrawable = new BitmapDrawable (getResources(), header);					
					}
				if(bgDrawable == null){
					header = BitmapFactory.decodeResource(getResources(), R.drawable.login_header);
					bgDrawable = new BitmapDrawable(getResources(), header);		
					}
				if(bgDrawable != null) {
					headerImage.setImageDrawable(bgDrawable);
					}
			  	// The header is 10 pixels taller than the drawable's minimum height, so a 60-pixel
			  	// image gives a 70-pixel header.
			  	LayoutParams bLL =  new LayoutParams(LayoutParams.FILL_PARENT, bgDrawable.getMinimumHeight() + 10);
			  	r.addView(_headerBar, bLL);			
					}
				
			View call = (View) _headerBar.findViewById(R.id.TopBarCall);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			if(call != null){
				// A shown call button pushes the header image to the right edge. A hidden one is
				// made INVISIBLE rather than GONE, so it still takes up its space.
				if (showCallButton){
				  call.setVisibility(View.VISIBLE);
				  LayoutParams iLP = (LayoutParams)headerImage.getLayoutParams();
				  iLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				else {
					call.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

}
