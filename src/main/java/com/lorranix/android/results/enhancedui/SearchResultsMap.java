/*
 * Shows the same place search results on a map, sharing CombinedResultScreen.searchResults and
 * currentLocationIndex with the list screen. doCreate builds the map through setupMapper from
 * existing results, or starts doMapSearch when there are none. doReSearch searches again inside
 * the visible map bounds and, when the new results pass checkError, publishes them back to the
 * shared field. Selecting a place follows a fill-then-open path: missing data is loaded in a
 * SearchRunnable, an expired session is handled, then a detail or property-list screen opens.
 * onRefine and onActivityResult rerun the search after refining.
 */
package com.lorranix.android.results.enhancedui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.mapper.ShakeReader;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchResultsMap extends SearchMapper{
	
	/**
	 * Menu item id for the layers entry, added in onPrepareOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_LAYERS = 9;
	
	@Override
	protected void doCreate() {
		// The title feature must be requested before setContentView, which runs later in
		// setupMapper.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		server = SearchProvider.getInstance();
		// Stops creation when ProjectUtil reports the app as killed, so no map is built.
		if (ProjectUtil.isAppKilled(this)) { 
			return;
		}
		if (CombinedResultScreen.searchResults != null) {
			_mapResults = CombinedResultScreen.searchResults;
		}
		if (_mapResults == null) {
			doMapSearch();
		} else {
			setupMapper();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Falls back to the shared results only when the map's own results are missing, failed or
		// empty, then redraws. After the first showing, the bubble for the shared current index is
		// reopened.
		if((_mapResults==null || _mapResults.isError() || _mapResults.isEmpty())&&CombinedResultScreen.searchResults!=null){
			_mapResults=CombinedResultScreen.searchResults;
		}
		reFreshResults(false);
		if(!isFirsttime){
			showPropBubble(CombinedResultScreen.currentLocationIndex);
		}
	}
	@Override
	public void handleLocationSelection(final int position,final AbstractPlace location) {
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Details");
			// Places that need data are filled by forwardFill in the background. A last error code
			// of 03002 sends the user to ProAuthenticate with the session-expired message instead
			// of performing the selection.
			if (location != null && location.needsData()) {
				new SearchRunnable(this,1, getString(R.string.fetch_property)) {
							protected void doSearch() {
								location.forwardFill();
							}
	
							protected void doneLoading() {
								if("03002".equals(DataProvider.getLastErrorCode())){
									FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResultsMap- Restore Session");
									Map<String,Object> filterMap = new HashMap<String, Object>();
									filterMap.put("message",getString(R.string.pro_session_expired));
									ProjectUtil.sendIntentWithFilters(SearchResultsMap.this,"ProAuthenticate",filterMap,false);
								}else{
									performSelection(position,location);
								}
							}
					}.go();
			} else if (location != null) {
				performSelection(position,location);
			}
	}
	
	public void performSelection(int position,AbstractPlace location){
		// Properties open the detail screen with the map results and the index; other places go to
		// AdvancedUIPropertyList through the locationlist DataDictionary key.
		if(location instanceof Property){
			ProjectUtil.showPropertyDetails(SearchResultsMap.this, _mapResults, position);
		}else{
			DataDictionary.getInstance().putData("locationlist", location);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("searchpos", position);
			map.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(SearchResultsMap.this, "AdvancedUIPropertyList", map, false);
		}
		
	}
	
	
	/**
	 * populates the mapResults with the properties in the new Bounds
	 */
	@Override
	protected synchronized void doReSearch(){
		// The center is captured before the search so the map can be recentered on it once the
		// results arrive.
		final GeoPoint mapCenter=_mapper.getMapCenter();
		// calculate the new bounds for research.
		GeoPoint upperRightPoint = _mapper.getProjection().fromPixels(SCREEN_WIDTH, 0);
		// Corners come from screen pixels, top-right at (SCREEN_WIDTH, 0) and bottom-left at (0,
		// map height). Microdegrees are divided by 1E6, so 40712776 becomes about 40.712776
		// degrees.
		final double upperRightLat = (float)upperRightPoint.getLatitudeE6()/ 1E6F;
		final double upperRightLon = (float)upperRightPoint.getLongitudeE6()/1E6F;
		GeoPoint lowerLeftPoint = _mapper.getProjection().fromPixels(0,_mapper.getHeight());
		final double lowerLeftLat = (float)lowerLeftPoint.getLatitudeE6()/1E6F;
		final double lowerLeftLon = (float)lowerLeftPoint.getLongitudeE6()/1E6F;
		new SearchRunnable(this,2,getString(R.string.loading_prop)) {
			protected void doSearch() {
				showProgresBar();
				// A fresh PlaceResults is filled on each re-search, and the address parameter is
				// dropped so the search uses the new coordinates rather than the address.
				_mapResults = new PlaceResults();
				server.removeAdvancedSearchParams("address");
				server.setResearchCoords(upperRightLat,upperRightLon,lowerLeftLat, lowerLeftLon);
				server.searchAll(searchtype,_mapResults);
			}

			protected void doneLoading() {
				
					// On an expired session the user is sent to ProAuthenticate, the progress bar
					// and bubble are hidden, and the research layout is shown. isSearching is
					// cleared so a later re-search can run.
					if("03002".equals(DataProvider.getLastErrorCode())){
						FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResultsMap- Restore Session");
						Map<String,Object> filterMap = new HashMap<String, Object>();
						filterMap.put("message",getString(R.string.pro_session_expired));
						ProjectUtil.sendIntentWithFilters(SearchResultsMap.this,"ProAuthenticate",filterMap,false);
						hideProgressBar();
						hidePropBubble();
						showResearchLayout();
						isSearching=false;
						return ;
					}
					hideProgressBar();
					hidePropBubble();
					reFreshResults(false);
					// Search type 9 resets the zoom level after the redraw.
					if(searchtype==9){
						setZoomLevel();
					}
					// Only error-free, non-empty results replace the shared results, and the
					// shared selection index restarts at 0.
					if(checkError()){
						CombinedResultScreen.searchResults = _mapResults;
						CombinedResultScreen.currentLocationIndex=0;
						
					}
					recenterMap(mapCenter);
					isSearching=false;
			}
		}.go();
	}
	
	@Override
	protected boolean checkError(){
		// Returns false whenever DataProvider holds a non-empty last error; otherwise it returns
		// true only for non-null results that are neither an error nor empty.
		String message = DataProvider.getLastError();
		if (message != null && !message.equals("")) {
			return false;
		}
		return((_mapResults!=null) && (!_mapResults.isError()) && (!_mapResults.isEmpty()));
	}
	
	@Override
	protected void setupMapper() {
		setContentView(R.layout.advanced_ui_results_map);

		// Uses the results' brand, falling back to the home brand when the results or their brand
		// are absent.
		_brandConfig = _mapResults!=null?_mapResults.getBrand():null;
		if(_brandConfig ==null){
			_brandConfig =SearchProvider.getInstance().getHomeBrand();
		}
		
		initControls();
		setupAddresField();
		addHeaderBar(true);
		checkError();
		updateFilterText();
		// The MapView is created in code with the map key from resources and added to fill the
		// mapView container.
		_mapper = new MapView(this, getString(R.string.map_key));
		_mapper.setFocusable(true);
		_mapper.setFocusableInTouchMode(true);
		updateMapModes();
		LinearLayout mapContainer = (LinearLayout) findViewById(R.id.mapView);
		mapContainer.addView(_mapper, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		_mapper.setBuiltInZoomControls(true);
		
		FrameLayout.LayoutParams zoomLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The built-in zoom controls are stretched to full width and auto-dismissed after use.
		ZoomControls zoomControls = (ZoomControls)_mapper.getZoomButtonsController().getZoomControls();
		zoomControls.setLayoutParams(zoomLayoutParams);
		
		this.zoomControls=_mapper.getZoomButtonsController();
		setupZoomControlls(this.zoomControls);
		_mapper.setClickable(true);
		_mapper.getZoomButtonsController().setAutoDismissed(true);
		addOverlays(_mapper);
		
		// Shake handling is set up only for search types 0 and 1; when reached from doCreate,
		// _mapResults is non-null here.
		int searchType = _mapResults.getSearchType();
		if(searchType == 1 || searchType== 0){
			_shakeReset = new ShakeReader(this);
		}
		// The menu hint toast appears only while the login count is below 3.
		if (ActivityCommon.getLoginCount() < 3) {
			Toast menuToast = Toast.makeText(this, this.getResources().getString(R.string.menu_prompt), Toast.LENGTH_LONG);
			menuToast.show();
		}
		setZoomLevel();
		updateMapCenter();
	}
	
	/**
	 * Return Filter text based on the current filter selected by the user
	 * @return
	 */
	public String getFilterText(){
		// Builds a comma-separated summary of the active filters from the provider's search
		// parameters, and returns an empty string when there are none.
		SearchProvider server = SearchProvider.getInstance();
		Map<String,String> searchParams = null;
		if(server!=null){
			searchParams = server.getSearchParams();
		}
		StringBuilder strBuff = new StringBuilder();
		if(searchParams!=null){
			String beds = searchParams.get("beds");
			String application = server.getApplication();
			String propertyType=searchParams.get("propertyType");
			String baths=searchParams.get("baths");
			String minPrice=searchParams.get("minPrice");
			String maxPrice=searchParams.get("maxPrice");
			String openHouse=searchParams.get("openHouses");
			String newListing=searchParams.get("newListings");
			String priceReduce=searchParams.get("priceChanges");
			if("A".equalsIgnoreCase(openHouse)){
				strBuff.append(getString(R.string.open_house_only_str));
				strBuff.append(", ");
			}
			if("D".equalsIgnoreCase(priceReduce)){
				strBuff.append(getString(R.string.price_reduction_only));
				strBuff.append(", ");
			}if(Boolean.parseBoolean(newListing)){
				strBuff.append(getString(R.string.new_lising_only));
				strBuff.append(", ");
		}
			if("SHOWCASE".equalsIgnoreCase(application)){
				strBuff.append("C21 Listings only");
				strBuff.append(",");
			}
			if(beds != null && beds.length() > 0){
				// A bed or bath value of "0" is shown as Any; for example, beds "3" gives 3
				// followed by the beds string.
				strBuff.append(("0".equals(beds))?"Any ":beds);
			    strBuff.append(getString(R.string.beds_str));
				strBuff.append(", ");
			}
			if(baths != null && baths.length() > 0){
				strBuff.append(("0".equals(baths))?"Any ":baths);
				strBuff.append(getString(R.string.baths_str));
				strBuff.append(", ");
			}
			if(propertyType!=null&&propertyType.length()>0&&!"Any".equalsIgnoreCase(propertyType)){
				strBuff.append(propertyType);
				strBuff.append(", ");
			}
			String min = "";
			String max = "";
			if (minPrice != null && minPrice.length()>0){
				// minPrice 100000 with maxPrice 99999999 or absent gives From plus the converted
				// minimum. minPrice 0 adds nothing here. A real maximum yields the converted
				// minimum followed by " - ".
				min = "0".equals(minPrice) ? "" : maxPrice == null ||"99999999".equals(maxPrice) ? "From " + ProjectUtil.convertPrice(minPrice) : ProjectUtil.convertPrice(minPrice) + " - "; 
				strBuff.append(min);
			}
			
			if(maxPrice!=null&&maxPrice.length()>0){
				// A maxPrice of 99999999 adds no price text; with minPrice missing or 0, the text
				// is Up to plus the converted maximum. The trailing comma is appended whenever
				// maxPrice is non-empty.
				max = "99999999".equals(maxPrice) ? "" : (minPrice == null || "0".equals(minPrice)?"Up to ":""  )+ ProjectUtil.convertPrice(maxPrice);
				strBuff.append(max);
				strBuff.append(", ");
			}
		}
		return strBuff.toString();
	}
	
	
	
	protected void updateFilterText(){
	}
	
	@Override
	 protected void addHeaderBar(boolean onlyLinkBar) {
		// Hides the header bar when the layout has one; the flag is not used.
		ViewGroup headerLayout = (ViewGroup) findViewById(R.id.HeaderBar);	
		if(null != headerLayout){
			headerLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onSearchRequested(){
		// Consumes the search key without calling the parent, so no search UI opens.
		return true;
	}
	
	@Override
	protected void toggleSearchBar(){
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 9 is removed before being added back, so repeated menu preparation does not
        // duplicate it; items 7 and 3 from the parent menu are dropped.
        boolean ret=super.onPrepareOptionsMenu(menu);
        menu.removeItem(7);
        menu.removeItem(3);
        menu.removeItem(MENU_LAYERS);
		MenuItem layer = menu.add(0, MENU_LAYERS, 5, "Layers");
		layer.setIcon(R.drawable.menu_layers);
		return ret;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The layers item opens setLayers; every other id goes to handleOptionsItemSelection.
		if (id == MENU_LAYERS) {
			setLayers();
			return true;
		}
		return handleOptionsItemSelection(id);
	}
	
	
	

	/**
	 * On refine option is selected from menu
	 */
	@Override
	protected void onRefine() {
		new SearchRunnable(this) {
			RefineSettings refineSettings = null;

			protected void doSearch() {
				refineSettings = server.getRefineSettings();
			}

			protected void doneLoading() {
				// An expired session redirects to ProAuthenticate and skips opening the refine
				// screen.
				if("03002".equals(DataProvider.getLastErrorCode())){
					FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResultsMap- Restore Session");
					Map<String,Object> filterMap = new HashMap<String, Object>();
					filterMap.put("message",getString(R.string.pro_session_expired));
					ProjectUtil.sendIntentWithFilters(SearchResultsMap.this,"ProAuthenticate",filterMap,false);
					return ;
				}
					// Search type and parameters go in the intent, while the refine settings pass
					// through DataDictionary under refineParams; request code 101 is matched in
					// onActivityResult.
					Intent refineScreen = new Intent();
					refineScreen.setClassName(SearchResultsMap.this,"com.lorranix.android.search.RefineSearch");
					refineScreen.putExtra("searchtype",_mapResults.getSearchType());
					refineScreen.putExtra("searchparams",(Serializable) _mapResults.getSearchParameters());
					refineScreen.putExtra("chacheParam", "refineParams");
					DataDictionary.getInstance().putData("refineParams",refineSettings);
					startActivityForResult(refineScreen,101);
				
			}
		}.go();
	}
	
	
	/**
	 * When Refine activity is finished the results are updated
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// After a successful refine, SHOWCASE becomes FOR_SALE and saved location parameters are
		// cleared before the search is rerun.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			if("SHOWCASE".equalsIgnoreCase(server.getApplication())){
				server.setApplication("FOR_SALE");
			}
			ProjectUtil.clearSALocationParams();
			ProjectUtil.callSearchResults(this,searchtype,2);
		}
	}
	
}
