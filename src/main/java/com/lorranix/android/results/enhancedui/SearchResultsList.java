/*
 * Shows place search results as a scrolling list with a paging footer. It reuses the static
 * CombinedResultScreen.searchResults when present and otherwise falls back to the parent
 * SearchResults flow. setupResultsList builds the adapter and footer, onResume re-syncs with the
 * shared results, and item clicks go through handleItemSelect. handleItemSelect fetches missing
 * data in the background before showDetails opens a detail or property-list screen. onRefine loads
 * refine settings and launches the refine screen with request code 101, and onActivityResult
 * reruns the search when it returns OK.
 */
package com.lorranix.android.results.enhancedui;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.results.adapters.SearchResultsAdapter;
import com.lorranix.android.results.enhancedui.adapter.AdvancedUISearchListAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchResultsList extends SearchResults {

	/**
	 * Rows per page, used both for the initial scroll position and for the load-more count in the
	 * footer.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Inflated once by updateFooterView and reused afterwards, so later calls only refresh its
	 * contents.
	 */
	View footerView = null;

	/**
	 * Reuses the combined search results when available.
	 */
	@Override
	public void doOnCreate() {
		if (CombinedResultScreen.searchResults != null) {
			// Page and type come from intent extras and default to 0; the page is later turned
			// into a scroll offset.
			_currentPage = getIntent().getIntExtra("searchpage",0);
			_searchType = getIntent().getIntExtra("searchtype",0);
			_searchTypeFlag = _searchType;
			placeResults = CombinedResultScreen.searchResults;
			setupResultsList();
			showToast();
		} else {
			super.doOnCreate();
		}
	}

	/**
	 * Sets up the results list with its adapter and footer.
	 */
	@Override
	protected void setupResultsList() {
		setContentView(R.layout.enhanced_ui_results_list);
		// Stops after the layout is set when the results are in an error state, leaving the list
		// unbuilt.
		if(checkErrorConditions(placeResults)){
			return;
		}
		_brandConfig = placeResults!=null?placeResults.getBrand():null;
		if(_brandConfig ==null){
			_brandConfig = SearchProvider.getHomeBrand();
		}
		// Reuses an existing adapter and only swaps its data, so a repeated setup keeps the same
		// adapter.
		if (adapter == null) {
			adapter = new AdvancedUISearchListAdapter(this, placeResults,_brandConfig);
		} else {
			adapter.setPlaceResults(placeResults);
		}
		updateFilterDisplay();
		_lv = (ListView) findViewById(R.id.ResultList);
		// Footer
		updateFooterView();
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		_lv.addFooterView(footerView);
		_lv.setOnItemClickListener(this);
		footerView.setFocusableInTouchMode(false);
		_lv.setAdapter(adapter);
		// Scrolls to the first row of the saved page; for example, page 2 with 10 rows per page
		// selects row 20.
		_lv.setSelection(_currentPage*PAGE_SIZE);
		_lv.setCacheColorHint(Color.TRANSPARENT);
		_lv.setBackgroundColor(_brandConfig.getBackgroundColor());
	}

	

	/**
	 * Updates the footer.
	 */
	private View updateFooterView() {
	
		if(footerView==null){
			footerView = View.inflate(this,R.layout.advanced_ui_search_list_footer, null);
		}
		footerView.setFocusable(false);
		footerView.setClickable(false);
		
		/*******************************
		 * update footer text
		 ***********************************/
		if (placeResults != null && (placeResults.placeCount() < placeResults.getTotalPlaces())) {
			// The button is shown only while fewer places are loaded than the reported total.
			Button nextPageButton=(Button)footerView.findViewById(R.id.nextPageButton);
			nextPageButton.setVisibility(View.VISIBLE);
			nextPageButton.setTextColor(Color.BLACK);
			// update footer text
			int needLoad = placeResults.getTotalPlaces() - placeResults.placeCount();
			// The label offers at most one page: with 30 of 37 loaded, needLoad is 7 and the label
			// shows 7; with 30 of 100 loaded, it is capped at 10.
			nextPageButton.setText(getString(R.string.load_str) + " "
						+ ((needLoad > PAGE_SIZE) ? PAGE_SIZE : needLoad) + " "
						+ getString(R.string.more_str));
				/**************** add button listener **********/
				nextPageButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						nextPage();
					}
				});
			
		} else { // all data loaded
			View moreDataBar = (View) footerView.findViewById(R.id.nextPageButton);
			moreDataBar.setVisibility(View.GONE);
		}

		if (placeResults != null) {
			TextView courtesyText = (TextView) footerView.findViewById(R.id.courtesyText);
			ImageView disclimerLogo = (ImageView) footerView.findViewById(R.id.disclimerLogo);
			String disclaimer = placeResults.getDisclaimer();
			disclimerLogo.setImageBitmap(placeResults.getDisclaimerLogo());
			TextView countText = (TextView) footerView.findViewById(R.id.countText);
			// Shows the loaded count and the total count, wrapped in the viewing and of strings.
			countText.setText(getString(R.string.viewing_str) + " "+ placeResults.placeCount() + " " + getString(R.string.of_str)+ " " + placeResults.getTotalPlaces());
			if (disclaimer != null) {
				ProjectUtil.loadHTMLIntoTextView(courtesyText, disclaimer, this);
			}
		}
		return footerView;
	}

	

	/**
	 * Called when an item in the list is selected
	 * 
	 * @param position
	 *            Location of the selected item
	 */
	@Override
	protected void handleItemSelect(final int position) {
		// Positions at or past the loaded count, such as the footer row, are ignored.
		if (position < placeResults.placeCount()) {
			final AbstractPlace p = placeResults.getPlace(position);
			CrashReporter.Log("selected item " + (p != null ? p.getStreet() : null));
			// Places that still need data are filled by forwardFill in a SearchRunnable before the
			// details open; other places open at once.
			if (p != null && p.needsData()) {
				new SearchRunnable(this, 1, getString(R.string.fetch_info)) {
							protected void doSearch() {
								p.forwardFill();
							}
							protected void doneLoading() {
										// When the last data error code is 03002, the user goes to
										// the ProAuthenticate screen with the session-expired
										// message instead of the details.
										if("03002".equals(DataProvider.getLastErrorCode())){
											FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResultsList- Restore Session");
											Map<String,Object> filterMap = new HashMap<String, Object>();
											filterMap.put("message",getString(R.string.pro_session_expired));
											ProjectUtil.sendIntentWithFilters(SearchResultsList.this,"ProAuthenticate",filterMap,false);
										}else{
											showDetails(position, p);
										}
							}
					}.go();
			} else if (p != null) {
				showDetails(position, p);
			}
		}
	}
	
	/**
	 * shows the details of the property selected
	 * @param position
	 * @param loc
	 */
	@Override
	public void showDetails(int position, AbstractPlace loc){
		FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Details");
		// Property entries open the detail screen with the whole result set and the index. Other
		// places are stored in DataDictionary under locationlist, and that key is passed to the
		// AdvancedUIPropertyList screen.
		if(loc instanceof Property){
			ProjectUtil.showPropertyDetails(SearchResultsList.this, placeResults, position);
		}else{
			DataDictionary.getInstance().putData("locationlist", loc);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("searchpos", position);
			map.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(SearchResultsList.this, "AdvancedUIPropertyList", map, false);
		}
	}

	/**
	 * Update the list after returning from another activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adapter == null) {
			adapter=new SearchResultsAdapter(this, placeResults,_brandConfig);
		}
		// Picks up results replaced by another screen, such as a map re-search writing
		// CombinedResultScreen.searchResults, before the list and footer refresh.
		if (placeResults != CombinedResultScreen.searchResults) {
			placeResults = CombinedResultScreen.searchResults;
			adapter.setPlaceResults(placeResults);
		}
		adapter.notifyDataSetChanged();
		updateFooterView();
		updateFilterDisplay();
	}
	
	private void updateFilterDisplay(){
	}

	/**
	 * called while clicking on the refine button
	 */
	@Override
	protected void onRefine() {
		new SearchRunnable(this) {
			RefineSettings refineSettings = null;

			protected void doSearch() {
				refineSettings = _server.getRefineSettings();
			}

			protected void doneLoading() {
				Intent refineScreen = new Intent();
				refineScreen.setClassName(SearchResultsList.this,"com.lorranix.android.search.RefineSearch");
				// The refine screen receives the current search type and parameters, while the
				// fetched refine settings travel through DataDictionary under the key named in
				// chacheParam.
				refineScreen.putExtra("searchtype", placeResults.getSearchType());
				refineScreen.putExtra("searchparams",(Serializable) placeResults.getSearchParameters());
				refineScreen.putExtra("chacheParam", "refineParams");
				DataDictionary.getInstance().putData("refineParams",refineSettings);
				startActivityForResult(refineScreen,101);
			}
		}.go();
	}

	/**
	 * called after refine activity is finished
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		// Code 101 matches the request sent by onRefine; a SHOWCASE application is switched to
		// FOR_SALE before the search is rerun.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			if("SHOWCASE".equalsIgnoreCase(_server.getApplication())){
				_server.setApplication("FOR_SALE");
			}
			ProjectUtil.callSearchResults(this,_searchType,0);
		}
	}
	
	@Override
	public void addHeaderBar(boolean onlyLinkBar) {
		//Empty method body
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false while a server call is active keeps the menu from opening; otherwise the
		// parent menu is built and item 7 is removed.
		if (SearchRunnable.isServerCallActive) {
			return false;
		} else {
			boolean ret = super.onCreateOptionsMenu(menu);
			menu.removeItem(7);
			return ret;
		}
	}
}
