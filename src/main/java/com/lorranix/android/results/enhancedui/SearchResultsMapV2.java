/*
 * Shows a page of place search results as icon markers on a Google Maps v2 map and lets the user
 * pan and research, draw an area, page through results, and open details, navigation or street
 * view for a marker. continueBuildingUI builds the screen, configures the map in setupMap and
 * calls drawResults, which adds one marker per place. markerList holds markers in the same order
 * as the places in results, so every listener maps a marker back to its place by index. New
 * searches run through SearchRunnable, then replace results and redraw, with clearMap keeping the
 * map and markerList in step.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.ISearchResultsMap;
import com.lorranix.android.results.SearchResultsBase;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.MapWrapperLayout;
import com.lorranix.android.widget.OnInfoWindowElemTouchListener;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class shows search results on a Google Maps v2 map view.
 */

public class SearchResultsMapV2 extends SearchResultsBase implements ISearchResultsMap {

	/**
	 * The tag used for the logging. This is for debugging purposes
	 */
	protected static final String TAG = "SearchResultsMapNew";
	
	/**
	 * The main map object which shows the map UI
	 */
	public GoogleMap mapper;
	
	/**
	 * Camera target for drawResults: set from the results or the drawn polygon points, then
	 * applied with 30 px padding; the non-centring path clears it after use so one fit happens per
	 * draw.
	 */
	private LatLngBounds.Builder bounds;

	/**The maximum number of points to use for drawing points on a map.*/
	protected static final int MAP_MAX_POINTS = 50;
	/**Multiplier converting degrees to micro degrees.*/
	protected static final int FLOAT_MULTIPLIER = 1000000;
	
	/**Denotes Search with an Address*/
	protected static final int MENU_ADDR_SRCH = 3;

	protected static final int MENU_VIEW = 7;

	private static final int MENU_CALL = 10;

	/** The distance the map centre must move before the research
	 * button will display.
     */
	static final float MIN_RESEARCH_DISTANCE_PERCENT = 0.20f;
	//The map overlay popup
	private PropertyBubbleAdapter infoAdapter;
	//a list of markers on the map
	List<Marker> markerList = new ArrayList<Marker>();
	
	/**
	 * Menu item ids; onPrepareOptionsMenu adds each id at most once, and
	 * handleOptionsItemSelection switches on them.
	 */
	private static final int MENU_HOME = 0;
	private static final int MENU_SAVE = 1;
	private static final int MENU_REFINE = 2;
	private static final int MENU_LAYERS = 9;
	//Used to maintain the type of map layer for Map UI
	private static final String SELECTED_MAP_LAYER = "maplayer"; 

	/**
	 * Single popup view inflated in continueBuildingUI and reused for every info window, so
	 * fillPopup must reset each optional view's visibility on every call.
	 */
	View popup=null;	
	/**
	 * Touch listeners for the popup's navigate and street view buttons; getInfoWindow hands each
	 * the marker being shown, so a tap resolves to that marker's place.
	 */
	OnInfoWindowElemTouchListener navTuchListener=null;
	OnInfoWindowElemTouchListener streetViewTuchListener = null;

	/**
	 * Wraps the map so the popup buttons can receive touches; getInfoWindow registers the current
	 * marker and popup with it.
	 */
	MapWrapperLayout mapWrapperLayout=null;
	
	//dont re-search if the center of the map is still in the same place when the user zooms in and out
	LatLng prevCenter =null;
	/**
	 * Marker for a single-point search; it is not in markerList, so getInfoWindow returns null for
	 * it.
	 */
	Marker pinMarker =null;
	/**
	 * Map coordinates of the user's drawn stroke, rebuilt on each touch move and after compression
	 * in onDrawEnd.
	 */
	List<LatLng> drawPoints = new ArrayList<LatLng>();
	/**
	 * Branding highlight colour, or the app header colour, used for popup buttons and drawn
	 * shapes.
	 */
	int overlayColor =0;
	//*********************************************************************************************
	// Methods
	//*********************************************************************************************
	
	/** 
	 * The constructor.
	 */
	public SearchResultsMapV2 (){
		super();
		//super.CURRENT_VIEW used to decide splash image
		super.CURRENT_VIEW =  2;
		FLURRY_LOG_TAG = "01-Search Results Map View";
	}
	
	public boolean isGooglePlayServicesAvailable() 
    {
        // A non-success status shows a non-cancelable error dialog whose dismissal finishes the
        // activity; the false return makes continueBuildingUI stop before touching the map.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) 
        {
        	Dialog dialog =
            GooglePlayServicesUtil.getErrorDialog(status,this,69);
        	dialog.setCancelable(false);
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
        	dialog.show();
           return false;
        }
        else
        { 
        	Log.d("GSErrorCode",":" + status);
        	return true;
        }
    }
	
	//use this to force open info bubble
	private void selectMarker(){
		// currentPosition of -1 means no place is selected; otherwise it indexes markerList, which
		// matches the place order in results.
		if(currentPosition!=-1){
			Marker marker = markerList.get(currentPosition);
			marker.showInfoWindow();
			mapper.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}
	
	protected void initiateStreetView(AbstractPlace place) {
		// The WebView is never added to a layout; it only runs the page from the html_streetview
		// string, formatted with the place's latitude and longitude, whose script reports back
		// through the "Android" bridge.
		final WebView webview = new WebView(this);
		webview.setVisibility(View.INVISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		// Bridge Java<->Javascript
		webview.addJavascriptInterface(new JavascriptCheck(this, place), "Android");
		// Load a web page
		webview.setWebViewClient(new WebViewClient(){
		    @Override
		    public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
		    	Toast.makeText(SearchResultsMapV2.this, R.string.loading_streetview,
						Toast.LENGTH_SHORT).show();
		        super.onReceivedError(view, errorCode, description, failingUrl);
		    }   
		});
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Street View");
		Toast.makeText(this, R.string.loading_streetview,
				Toast.LENGTH_SHORT).show();
		webview.loadDataWithBaseURL("www.mapviewer.example",  
				this.getString(R.string.html_streetview, place.getLatitude(), place.getLongitude()), 
				"text/html", "UTF-8", "www.mapviewer.example");
	}
	private void initiateNavigation(AbstractPlace place){
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Directions/Navigation");
    	ProjectUtil.triggerNavigation(this, place);
	}

	/**
	 * Rounds to the nearest pixel, e.g. 20 dp at density 1.5 gives 20 * 1.5 + 0.5 = 30.5, cast to
	 * 30.
	 */
	public static int getPixelsFromDp(Context context, float dp) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Sets up the map. Enables gestures and the location button,
	 * shows your current location and installs the marker listeners.
	 */
	private void setupMap (){
		mapper.getUiSettings().setZoomGesturesEnabled(true);
		mapper.getUiSettings().setScrollGesturesEnabled(true);
		mapper.getUiSettings().setTiltGesturesEnabled(true);
		mapper.getUiSettings().setMyLocationButtonEnabled(true);
		mapper.getUiSettings().setZoomControlsEnabled(false);
		mapper.getUiSettings().setRotateGesturesEnabled(false);
		mapper.setMyLocationEnabled(true);
		
		// Tapping an open info window resolves the marker's index in markerList and opens that
		// place's details.
		mapper.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Integer indexInt = (Integer) markerList.indexOf(marker);
				handleItemSelect((Integer) indexInt);
			}
		});
	      //handle marker being clicked
	      mapper.setOnMarkerClickListener(new MarkerClickListener());

		// The adapter needs navTuchListener, streetViewTuchListener and popup, so setupMap must
		// run after continueBuildingUI creates them.
		infoAdapter = new PropertyBubbleAdapter(this);
		mapper.setInfoWindowAdapter(infoAdapter);
	}
	protected void handleItemSelect(int position) {
		// Positions past the loaded places are ignored; a place that still needs data is filled by
		// forwardFill in SearchRunnable.doSearch, and its details open in doneLoading.
		if(position < results.placeCount()){
			final AbstractPlace p = results != null ? results.getPlace(position):null;
			if(p != null && p.needsData()){
				CrashReporter.Log("selected item " + p.getStreet());

				new SearchRunnable(this, 1, getString(R.string.fetch_info)){

					@Override
					protected void doSearch() {
						p.forwardFill();
						
					}

					@Override
					protected void doneLoading() {
						showDetails(position, p);
					}

				}.go();
			}else if(p != null){
				CrashReporter.Log("selected item " + p.getStreet());
				this.showDetails(position, p);
			}
		}
	}
	public void showDetails(int position, AbstractPlace place) {
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Details");
		// Property places go to the property detail screen; other places are passed through
		// DataDictionary under "locationlist", and the intent carries that key name in
		// "chacheParam" plus the position in "searchpos".
		if(place instanceof Property){
			ProjectUtil.showPropertyDetails(this, results, position);
		}else{
			DataDictionary.getInstance().putData("locationlist", place);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("searchpos", position);
			map.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", map, false);
		}
	}

	public void reSearch(View v) {
		doReSearch();
	}

	private void initButtons() {
		findViewById(R.id.reSearchLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doReSearch();
			}
		});
	}

	private void hideResearch() {
		View researchView = findViewById(R.id.reSearchLayout);
		if(researchView != null){
			researchView.setVisibility(View.GONE);
		}
	}

	private void showResearch() {
		View researchView = findViewById(R.id.reSearchLayout);
		if(researchView != null){
			researchView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are added only when missing, so repeated calls do not duplicate them; Save follows
		// the app's save setting each time, and empty or error results remove Refine, Save and
		// Contact while Layers and Home stay.
		if(results != null && !results.isEmpty() && !results.isError()){
			if(menu.findItem(MENU_CALL) == null){
				menu.add(0, MENU_CALL, 1, "Contact").setIcon(R.drawable.menu_call);
			}
			if(menu.findItem(MENU_REFINE) == null){
				menu.add(0, MENU_REFINE, 3, "Refine").setIcon(R.drawable.menu_refine);
			}
			if(menu.findItem(MENU_LAYERS) == null){
				menu.add(0, MENU_LAYERS, 5, "Layers").setIcon(R.drawable.menu_layers);
			}
			if(ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication())){
				if(menu.findItem(MENU_SAVE) == null){
					menu.add(0, MENU_SAVE, 5, "Save").setIcon(R.drawable.menu_save);
				}
			}else{
				menu.removeItem(MENU_SAVE);
			}
			if(menu.findItem(MENU_HOME) == null){
				menu.add(0, MENU_HOME, 6, "Home").setIcon(R.drawable.menu_home);
			}
		}else{
			menu.removeItem(MENU_REFINE);
			menu.removeItem(MENU_SAVE);
			menu.removeItem(MENU_CALL);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}
	
	/**
	 * The adapter interface to a list of marker-specific information windows. 
	 * Provides views for custom rendering of InfoWindows.
	 */
	class PropertyBubbleAdapter implements GoogleMap.InfoWindowAdapter{

		Activity parent = null;
		Marker lastMarker = null;
		private Bitmap _downloadingImg;
		
		public PropertyBubbleAdapter(Activity activity){
			parent = activity;
			// The placeholder image is 1.3 times the property icon size wide and three quarters of
			// that tall, e.g. icon size 60 gives 78 by 58 pixels.
			double scale = ProjectUtil.getPropertyIconSize();
			scale*=1.3;
			_downloadingImg=(Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, (int)scale,
					(int)(0.75*scale), true));
		}
		public boolean isInfoWindowShown() {
			if(lastMarker != null) {
				return lastMarker.isInfoWindowShown();
			} else {
				return false;
			}
		}

		/**
		 * Provides custom rendering for the frame and contents of the info window.
		 * The parameter is the marker to be rendered.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			// Markers not in markerList, such as pinMarker, get null, which lets the map fall back
			// to its default window because getInfoContents also returns null.
			Integer indexInt = (Integer) markerList.indexOf(marker);
			if (indexInt<0){
				return null;
			}else{
				lastMarker = marker;
				// Both button listeners and the wrapper must know the marker before the popup is
				// returned, since a later tap on the window is resolved through them.
				navTuchListener.setMarker(marker);
				streetViewTuchListener.setMarker(marker);
				fillPopup(marker,indexInt,(AbstractPlace)results.getPlace(indexInt));
				mapWrapperLayout.setMarkerWithInfoWindow(marker, popup);
			}
			return popup;
		}

		private void fillPopup(final Marker marker, int indexInt,
				AbstractPlace place) {
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "View Basic Info Bubble");
			if(place ==null){
				return;
			}
			int defaultFontHeight = ProjectUtil.getPropertyListFontHeight();
			//first set the popup features
			TextView priceTxtView = (TextView) popup.findViewById(R.id.price);
			TextView streetTxtView = (TextView) popup.findViewById(R.id.street);
			TextView listingidTxtView = (TextView) popup.findViewById(R.id.listingId);
			TextView bedsTxtView = (TextView) popup.findViewById(R.id.beds);
			TextView bathsTxtView = (TextView) popup.findViewById(R.id.baths);
			TextView sqFtTxtView = (TextView) popup.findViewById(R.id.sqft);
			TextView listerTxtView = (TextView) popup.findViewById(R.id.ResultLister);
			ImageView brLogoImgView =(ImageView) popup.findViewById(R.id.ResultBRLogo);
			
			Button navigateBtn = (Button) popup.findViewById(R.id.navigateBtn);
			Button streetViewBtn = (Button) popup.findViewById(R.id.streetView);
			
			View newListingIco = popup.findViewById(R.id.newlisting);
			View ohView = popup.findViewById(R.id.openHouse);
			
			//default the two to invisible for reuse of bubble
			newListingIco.setVisibility(View.GONE);
			ohView.setVisibility(View.GONE);
			
			// Text sizes step down from the list font height: the price uses it as is, the street
			// one point smaller and the rest two points smaller.
			priceTxtView.setTextSize(defaultFontHeight);
    		streetTxtView.setTextSize(defaultFontHeight - 1);
    		listingidTxtView.setTextSize(defaultFontHeight - 2);
    		bedsTxtView.setTextSize(defaultFontHeight - 2);
    		bathsTxtView.setTextSize(defaultFontHeight - 2);
    		sqFtTxtView.setTextSize(defaultFontHeight - 2);
    		listerTxtView.setTextSize(defaultFontHeight - 2);
    		streetViewBtn.setTextSize(defaultFontHeight - 2);
    		navigateBtn.setTextSize(defaultFontHeight - 2);
    		
    		streetTxtView.setText(place.getStreet() +" ");
    		
    		Indicators indicators = place.getShortIndicators();
    			
    		Collection<Indicator> indicatorList = null; 
    		if(indicators!= null)
    			indicatorList = indicators.getIndicators();
    		// Only indicator types "NL" and "OH" are shown, matched ignoring case; the open-house
    		// view also shows the indicator's message when it is a TextView.
    		if(indicatorList!=null && indicatorList.size()>0){
    			for(Indicator indicatorA: indicatorList){
    				if("NL".equalsIgnoreCase(indicatorA.getType())){
    					//add New listing icon
    					newListingIco.setVisibility(View.VISIBLE);
    				}else if("OH".equalsIgnoreCase(indicatorA.getType())){
    					//add oh icon and tag
    					ohView.setVisibility(View.VISIBLE);
    					if(ohView instanceof TextView )
    						((TextView)ohView).setText(indicatorA.getMessage());
    				}
    			}
    		}
    		DisplayAttributes r = place.getDisplayAttr();
    		priceTxtView.setText(r != null ? r.getDisplayPrice():"");
    		ListingId listingid = r!= null ? r.getListingid():null;
    		final String beds = r!= null ? r.getBeds():null;
    		final String baths = r!= null ? r.getBaths():null;
    		String sqft = r!= null ? r.getSqft():null;
    		
    		String description = place!=null?place.getDescription():null;
    		
    		// The description is cut before the first "Listing" and then before "MLS #", e.g.
    		// "Corner lot Listing courtesy of X" becomes "Corner lot ".
    		if(description!=null) {
				int listId = description.indexOf("Listing");
				if(listId > -1){
					description = description.substring(0,listId);
				}
				listId = description.indexOf("MLS #");
				if(listId > -1){
					description = description.substring(0,listId);
				}
    		}
    		if(listingid!=null){
    			String label = listingid.getLabel();
    			// An empty or null label falls back to the listing_id string; otherwise the label
    			// plus a space prefixes the value.
    			String value = !(label !=null && label.length()>0) ? getString(
	  							R.string.listing_id) : label+" ";
	  			listingidTxtView.setText(value+listingid.getValue()+"  ");
	  			listingidTxtView.setVisibility(View.VISIBLE);
    		}else{
    			listingidTxtView.setText("");
    			listingidTxtView.setVisibility(View.VISIBLE);
    		}
    		
    		if(beds != null){
    			String bedStr = (beds!= null)?beds + " " + getString(R.string.bedrooms) + ". ":"";
    			bedsTxtView.setText(bedStr);
    			bedsTxtView.setVisibility(View.VISIBLE);
    		}else{
    			bedsTxtView.setVisibility(View.GONE);
    		}
    		if(baths!=null){
    			String str = baths +" " + getString(R.string.baths) + ". ";
    			bathsTxtView.setText(str);
    			bathsTxtView.setVisibility(View.VISIBLE);
    		}else{
    			bathsTxtView.setVisibility(View.GONE);
    		}
    		if(sqft!=null){
    			sqFtTxtView.setText(sqft+getString(R.string.sqft));
    			sqFtTxtView.setVisibility(View.VISIBLE);
    		}else{
    			sqFtTxtView.setVisibility(View.GONE);
    		}
    		
    		// With neither beds nor baths, the trimmed description takes the beds view's place so
    		// the row is not blank.
    		if(beds == null && baths == null && description != null &&
    				description.length() > 0){
    			bedsTxtView.setText(description+ " ");
            	bedsTxtView.setVisibility(View.VISIBLE);
    		}
    		
    		//lister
    		String lister = null;
    		DisplayAttributes displayAttr = place!=null?place.getDisplayAttr():null;
    		String listingStatus = displayAttr != null?displayAttr.getListingstatus():null;
  			// A listing status, shown as "status: value", takes priority; place.getLister() is
  			// used only when there is no status.
  			lister = (listingStatus!=null)?getString(R.string.status_str) +": " + listingStatus:null;
    		lister = lister !=null ? lister : place.getLister();
    		
    		if(lister != null) {
				listerTxtView.setText(lister + " ");
				listerTxtView.setVisibility(View.VISIBLE);
    		} else {
    			listerTxtView.setVisibility(View.GONE);
    		}
    		//brlogo
    		if(place!=null && place.isShowDisclimerInSearch() && (place.getDisclaimerLogo()!=null)){
    			brLogoImgView.setImageBitmap(place.getDisclaimerLogo());
    			brLogoImgView.setVisibility(View.VISIBLE);
    		}else
    			brLogoImgView.setVisibility(View.GONE);

    		streetViewBtn.setVisibility(View.VISIBLE);
    		// The navigate button appears only when ProjectUtil reports turn-by-turn navigation as
    		// available; street view is always offered.
    		if(ProjectUtil.isTurnByTurnNavAvailable(SearchResultsMapV2.this.getParent())) {
    			navigateBtn.setVisibility(View.VISIBLE);
    		} else {
    			navigateBtn.setVisibility(View.GONE);
    		}
    				
			ImageView thumb = (ImageView)popup.findViewById(R.id.thumb);
			final ViewGroup progressbar = (ViewGroup)popup.findViewById(
	                R.id.progressBarLayout);
			Bitmap bmp = null;
			bmp = place.getThumbnail();
			// A cached thumbnail is scaled to a square of 1.4 times the icon size; without one the
			// placeholder and progress bar show while fetchThumbnail downloads it.
			final int iconWidth = (int)(1.4*ProjectUtil.getPropertyIconSize());
			if(bmp!=null){
				thumb.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.GONE);
				Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, iconWidth, iconWidth, false);
				thumb.setImageBitmap(bmpScaled);
			}else{
				thumb.setImageBitmap(_downloadingImg);
				progressbar.setVisibility(View.VISIBLE);
				fetchThumbnail(marker,place);
			}
		}
		
		/**
		 * function to fetch thumbnail for property
		 * @param place
		 */
		protected void fetchThumbnail(final Marker marker, final AbstractPlace place) {
			// Downloads on a separate thread, then re-shows the info window on the UI thread so
			// getInfoWindow runs again and finds the thumbnail; if the download leaves no
			// thumbnail, the window is not re-shown.
			new Thread(){
	            @Override
				public void run(){
	            	if(place!=null){
	            		double scale = ProjectUtil.getPropertyIconSize();
	            		scale*=1.4;
	            		place.downloadThumbnail((int)scale,(int)scale);
	            	}
	            	// reopen the bubble so it picks up the downloaded thumbnail
	            	if(place!=null && place.getThumbnail()!=null)
	            		runOnUiThread(new Runnable(){
							@Override
							public void run() {
								marker.showInfoWindow();
							}});
	            }
	        }.start();
		}
		/**
		 * Provides custom rendering for the contents of the default info window frame.
		 * The parameter is the marker to be rendered.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}
	 /** 
     * Sets the onclick method for the marker: shows its info window, centres the map
     * on it and remembers it as the current location.
     */
	class MarkerClickListener implements GoogleMap.OnMarkerClickListener{

		@Override
		public boolean onMarkerClick(Marker marker) {
			Integer indexInt = (Integer) markerList.indexOf(marker);
			// Returning true consumes the click so the map's default centring and window are
			// skipped; this listener does both itself and records the index in currentPosition and
			// the shared CombinedResultScreen.currentLocationIndex, which MENU_CALL reads.
			if(indexInt >= 0){
				marker.showInfoWindow();
				mapper.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				CombinedResultScreen.currentLocationIndex=indexInt;
				currentPosition= indexInt;
				return true;
			}
			// Markers outside markerList, such as pinMarker, get the map's default click handling.
			return false;
		}
		
	}
	
	/**
	* Displays a list of layers for the user to pick from
	*/
	protected void setLayers (){
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(R.string.layers_str);
		builder.setInverseBackgroundForced(true);
		// The chosen index is stored in preferences under "maplayer" and updateMapModes reads it
		// back, so the order of mapModeLabels must match the index checks there.
		int selectedMapLayer = ProjectUtil.readPrefIntParam(this,SELECTED_MAP_LAYER, 0);
		builder.setSingleChoiceItems(getResources().getTextArray(R.array.mapModeLabels), 
				selectedMapLayer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ProjectUtil.updatePrefIntParam(SearchResultsMapV2.this, SELECTED_MAP_LAYER, which);
				// Update the map mode. 
				updateMapModes();
				dialog.cancel();
			}	
		});
		builder.setNegativeButton(R.string.cancel_str, 
				new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int which) {
	        	dialog.cancel();
	       }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Updates the map layer mode based on user input
	 */
	protected void updateMapModes(){
		// Set the mode for the mapview. 
		int selectedMode = ProjectUtil.readPrefIntParam(this, 
				SELECTED_MAP_LAYER,0);
		// Indexes 0 to 4 map to none, normal, satellite, terrain and hybrid; any other stored
		// value leaves the map type unchanged.
		if(selectedMode == 0){
			mapper.setMapType(GoogleMap.MAP_TYPE_NONE);
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "None");
		}else if(selectedMode == 1){
			mapper.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Normal");
		}else if(selectedMode == 2){
			mapper.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Satellite");
		}else if(selectedMode == 3){
			mapper.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Terrain");
		}else if(selectedMode ==4){
			mapper.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Hybrid");
		}
	}
	
	/**
	 * This function is invoked when a user presses an option item from the 
	 * options menu while the search results are displayed in Map View. 
	 * 
	 * @param itemId - The id of the option item we have selected
	 */
	@Override
	protected boolean handleOptionsItemSelection(int itemId){
		Intent in = null;
		BrandingInformation brandInfomation=null;
		switch (itemId) {
			case MENU_HOME:
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Home");
				ProjectUtil.goHome(this);
				return true;
			case MENU_SAVE:
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Save");
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Search", "Search Results Map");
				
				// Brand for the save event comes from the results when present, else from the home
				// brand; the event is logged only when a brand name exists.
				brandInfomation = null;
				if(results != null){
					brandInfomation = results.getBrand();
				}
				else{
					brandInfomation = SearchProvider.getHomeBrand();
				}
				String ui = brandInfomation != null ? brandInfomation.getBrandName() :  null;
				if(ui !=null){
					FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Saved Search", ui);
				}
				
				SaveSearch.setSaveName((results), null);
				in = new Intent(this, SaveSearch.class);
				in.putExtra("savetype", 1);
				startActivity(in);
				return true;
			case MENU_REFINE:
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Refine");
				onRefine();
				return true;
			case MENU_LAYERS:
				setLayers();
				return true;
			case MENU_CALL:
			{
				FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Contact");
				// Contact uses the last clicked marker's place, or the first place when none has
				// been clicked.
				final int index = CombinedResultScreen.currentLocationIndex != -1 ? 
	 						CombinedResultScreen.currentLocationIndex:0;
				final AbstractPlace ap = results.getPlace(index);
				if(ap!=null && ap.needsData()){
		 				new SearchRunnable(this, 1, getString(R.string.fetch_property)){
		 
							@Override
							protected void doSearch() {
								ap.forwardFill();
							}
		 
				 			protected void doneLoading() {
				 				BrandingInformation b = results.getBrand();
				 				BrandingInformation v = ap.getBrand();
				 				// The place's own brand wins; the results brand is used when the
				 				// place has none.
				 				v = v != null ? v : b;
				 				ProjectUtil.displayContactDialog(
				 						SearchResultsMapV2.this, v, ap,"SR");
				 			}
				 
				 		}.go();
		 			}else{
		 				BrandingInformation b = results.getBrand();
		 				BrandingInformation v = ap!=null ? ap.getBrand() :null;
		 				v = v != null ? v : b;
		 				ProjectUtil.displayContactDialog(
		 						SearchResultsMapV2.this, v, ap,"SR");
		 			}
				return true;
			}
			default:
				return false;
		}
	}
	/**
     * Method to allow the user to refine search results
     */
	@Override
	protected void onRefine() {
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Refine");

		// Refine settings are fetched in doSearch and passed to RefineSearch through
		// DataDictionary under "refineParams", since the intent only carries that key name plus
		// the search type and parameters.
		new SearchRunnable(this){
			RefineSettings refineSettings = null; 
			@Override
			protected void doSearch() {
				refineSettings = searchprovider.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				Intent in = new Intent();
		        in.setClassName(SearchResultsMapV2.this,"com.lorranix.android.search.RefineSearch");
		        in.putExtra("searchtype", results.getSearchType());
		        in.putExtra("defaultView", 2);
		        in.putExtra("searchparams", (Serializable)results.getSearchParameters());
		        in.putExtra("chacheParam", "refineParams");
		        DataDictionary.getInstance().putData("refineParams", refineSettings);
		        startActivityForResult ( in , 101 ) ; 
			}
			
		}.go();
	}
	/**
	 * Adds the result pins to the map and positions the camera. When centerOnPins
	 * is set the camera is fitted to the results once the map is laid out.
	 */
	private void drawResults(boolean centerOnPins){
        //	Check to see if we have a valid results object to draw
		if(isErrorResults(results)){
			return;
        }
		//store reference in CombinedResultScreen for forwardFill pass in sorted results
		CombinedResultScreen.searchResults = results;
        hideResearch();
        addPriceMarkers(results);
        int searchType =results.getSearchType();
        // For search type 14 the provider's geo points are outlined and the camera fits them, even
        // when centerOnPins is false.
        if(searchType==14){
        	List<LatLng> points = searchprovider.getGeoPoints();
        	drawPolygon(points);
			bounds = new LatLngBounds.Builder();
			for(LatLng point:points){
				bounds.include(point);
			}
        }else if(centerOnPins)
        	bounds = getPropertyBounds(results);
		if(centerOnPins){
			// newLatLngBounds cannot be applied before the map has been laid out, so the first fit
			// waits for the first camera change; that handler then swaps itself for a listener
			// that watches panning.
			mapper.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition position) {
					mapper.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 30));
					selectMarker();//select the pin
					mapper.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						
						@Override
						public void onCameraChange(CameraPosition position) {
							// While no info window is open, the first change records prevCenter
							// and later changes measure screen distance from it; e.g. with
							// DEVICE_WIDTH 1080, a centre moved more than 0.20 * 1080 = 216 px
							// shows the research button.
							if(infoAdapter!=null && !infoAdapter.isInfoWindowShown()){
								if(prevCenter == null) { 
									prevCenter = position.target; 
								} 
								else {
									//Display results button
									Point a = mapper.getProjection().toScreenLocation(
											prevCenter);
									Point b = mapper.getProjection().toScreenLocation(
											position.target);
									double distance = distance(a, b);
									if(distance > MIN_RESEARCH_DISTANCE_PERCENT * ProjectUtil.DEVICE_WIDTH) {
										showResearch();
										FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Map Panning");
									}
								}						
							}else{
								// While a window is open, prevCenter follows the camera so
								// centring on a marker does not count as a pan.
								prevCenter = position.target;
							}
						}
					});
				}
			});
		}else if(bounds !=null){
			mapper.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 30));
			bounds = null;
		}
        updateCount();
        // Called after the redraw as well as at the start, so the research button stays hidden
        // once new results are shown.
        hideResearch();
	}
	private void addPointMarker(LatLng geoPoint) {
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.mark_red);
		MarkerOptions opt = new MarkerOptions();
		opt.icon(icon);
		opt.position(geoPoint);
		pinMarker = mapper.addMarker(opt);
	}
	/**
	 * @param results - PlaceResults object which lists the results of a search
	 */
	private void addPriceMarkers(PlaceResults results){
		// Each place gets one marker added to markerList in place order; that index alignment is
		// what every indexOf lookup in this class relies on.
		if(checkErrorConditions() != true) { // If we get some results
			PlaceResults res = results;
			int totalLocations = res.placeCount();
			
			for(int i = 0; i < totalLocations; i++){
				// get the location list
				AbstractPlace l = res.getPlace(i);
				BitmapDrawable d=null;
				d = new BitmapDrawable(getResources(),res.getPlace(i).getMapIcon());
				d.setBounds(-d.getIntrinsicWidth()/2, -d.getIntrinsicHeight(),
					d.getIntrinsicWidth()/2, 0);
				
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(d.getBitmap());
				MarkerOptions opt = new MarkerOptions();
				opt.icon(icon);
				opt.position(new LatLng(l.getLatitude(),l.getLongitude()));
				// The anchor puts the point 20% from the left and 70% from the top of the icon at
				// the place's coordinate.
				opt.anchor(0.2f,0.7f);
				Marker marker = mapper.addMarker(opt);
				this.markerList.add(marker);
				
			}
		}
	}
	/**
	 * Calculate the bounds of a set of results to determine the zoom level used by the map.
	 *
	 * @param results
	 * @return bounds
	 */
	private LatLngBounds.Builder getPropertyBounds(PlaceResults results) {
		// Returns null when results is null or empty, so callers must not build bounds from it in
		// that case.
		LatLngBounds.Builder bounds = null;
		PlaceResults res = results;
		int totalLocations = results != null ? res.placeCount():0;
		if(totalLocations>0)
			bounds = new LatLngBounds.Builder();
		
		//loop through the properties
		for(int i = 0; i < totalLocations; i++)
		{
			// Get the location from the location list array and add it to the bounds
			AbstractPlace l = res.getPlace(i);
			bounds.include(new LatLng(l.getLatitude(), l.getLongitude()));
		}		
		return bounds;
	}


		
	/**
	 * Figure out the distances between two points
	 *
	 * @param p1 - First point
	 * @param p2 - The second point
	 * @return - the distance between the two points
	 */
	public double distance(Point p1, Point p2) {
	    // Straight-line pixel distance, e.g. (0,0) to (300,400) gives sqrt(90000 + 160000) = 500.
	    double dx = p1.x - p2.x;
	    double dy = p1.y - p2.y;
	    return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * @param results - The placeresults Object 
	 * @return - returns true/false indicating whether the results is null, an error or empty
	 */
	public boolean isErrorResults(PlaceResults results) {
		// Besides returning true for null, error or empty results, this shows the no_results_error
		// alert, so callers need not alert again.
		if (results==null || results.isError()||results.isEmpty()) {
			ProjectUtil.doAlertDialog(getString(R.string.no_results_error), this, false);			
			return  true;
		}
		
		return false; // The results are valid
	}
	
	

    /**
     * Updates the count displayed usually at the bottom of the screen
     */
    public void updateCount(){
    	TextView t = ((TextView) findViewById(R.id.count));
    	View next = findViewById(R.id.nextPage);
		// Produces text like "Showing 25 of 120 properties."; the next-page view shows only while
		// fewer places are loaded than the total.
		t.setText(getString(R.string.showing_str) + " " + results.placeCount() + " " + getString(R.string.of_str) + " " + 
				results.getTotalPlaces() + " " + getString(R.string.properties_str) + ".");
		if(results != null && results.placeCount() < results.getTotalPlaces()){
			next.setVisibility(View.VISIBLE);
		}else{
			next.setVisibility(View.GONE);
		}
    }

	public void nextPage(View v) {
		// The map is cleared and draw mode reset before forwardFill loads more places into the
		// same results object, which drawResults(false) then redraws without recentring.
		clearMap();
		stopListeningToDraw();
		stopListeningToPoint();
		findViewById(R.id.drawButton).setSelected(false);
		findViewById(R.id.drawView).setVisibility(View.INVISIBLE);
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "More Results");
		SearchRunnable runner = new SearchRunnable(this,1, 
				 getString(R.string.loading_more_listings)){
					@Override
					protected void doSearch() {
						results.forwardFill();
					}
					@Override
					protected void doneLoading() {
						drawResults(false);
					}
				};
		//don't allow the user to cancel research
		runner.setCancelable(false);
		prevCenter = null;
		runner.go();
	}
	private void clearMap(){
		mapper.clear();
		markerList.clear();
		
	}
	protected synchronized void doReSearch() {
		FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Research");
		//cant research during this
		stopListeningToPoint();
		stopListeningToDraw();
		//get coordinates of map
		LatLng tr = mapper.getProjection().fromScreenLocation(new Point(ProjectUtil.DEVICE_WIDTH,0));
		double tr_lt = tr.latitude;
		double tr_ln = tr.longitude;
		SupportMapFragment m = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		int height = m.getView().getMeasuredHeight();
		LatLng bl = mapper.getProjection().fromScreenLocation(new Point(0,height));//0 is width in pixels
		double bl_lt = bl.latitude;
		double bl_ln = bl.longitude;
		
		SearchRunnable runner = new SearchRunnable(this,1, 
				 getString(R.string.searching_str)){
					PlaceResults mapResults=null;
					@Override
					protected void doSearch() {
						mapResults = new PlaceResults();
						searchprovider.setResearchCoords(tr_lt, tr_ln, bl_lt, bl_ln);
						searchprovider.search(8,0,mapResults,RESULT_SIZE);
					}

					@Override
					protected void doneLoading() {
						// On an error the old markers stay; only valid results clear the map and
						// replace results.
						if(isErrorResults(mapResults)){
							return;
				        }
						clearMap();
						results = mapResults;
						prevCenter = null;
						drawResults(false);
					}
		};
		runner.go();
	}
	
	private void stopListeningToDraw() {
		findViewById(R.id.drawView).setVisibility(View.INVISIBLE);
		findViewById(R.id.drawButton).setSelected(false);
	}

	private void initiateSearch(LatLng point) {
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(point);
		initiateSearch(points);
	}

	private void initiateSearch(final List<LatLng> points) {
		SearchRunnable runner = new SearchRunnable(this,1, 
				 getString(R.string.searching_str)){
					PlaceResults searchResult = null;
					@Override
					protected void doSearch() {
						// The points become the search area, and any address parameter is removed
						// so it does not also constrain the search; e.g. 4 points give search type
						// 14 and 1 point gives 13.
						searchprovider.setGeoPoints(points);
						searchResult = new PlaceResults();
						int pointSize = points !=null ? points.size():0;
						searchprovider.removeAdvancedSearchParams("address");
						if(pointSize > 0) {
							// more than three points is a polygon search, otherwise a point search
							int searchType = (pointSize > 3?14:
								13) ;
							searchprovider.search(searchType,0,searchResult,RESULT_SIZE);
						}
					}

					@Override
					protected void doneLoading() {
						if(!isErrorResults(searchResult)){
							results = searchResult;
							drawResults(false);
						}
					}
		};
		runner.go();
	}

	private void userPointSearch() {
		mapper.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng point) {
				drawPointAndSearch(point);
			}
		});

	}

	private void drawPointAndSearch(final LatLng point) {
		stopListeningToPoint();
		// The search starts whether the camera animation finishes or is cancelled, and the pin is
		// added right away.
		mapper.animateCamera(CameraUpdateFactory.newLatLng(point),new GoogleMap.CancelableCallback() {
		
			@Override
			public void onFinish() {
				initiateSearch(point);
			}
		
			@Override
			public void onCancel() {
				initiateSearch(point);
			}
		});
		addPointMarker(point);
	}

	private void stopListeningToPoint() {
	}

	private void searchAgain() {
		SearchRunnable runner = new SearchRunnable(this,1, 
				 getString(R.string.searching_str)){
					PlaceResults searchResult = null;
					@Override
					protected void doSearch() {
						searchResult = new PlaceResults();
						// Repeats the current search type from page 0 into a fresh result set,
						// replacing results only when the new set is valid.
						int searchType = results.getSearchType();
						searchprovider.search(searchType,0,searchResult,RESULT_SIZE);
					}

					@Override
					protected void doneLoading() {
						if(!isErrorResults(searchResult)){
							results = searchResult;
							drawResults(false);
						}
					}
		};
		runner.go();
	}

	@Override
	protected void continueBuildingUI() {
		if (!isGooglePlayServicesAvailable()) {
            return;
        }
		
		setContentView(R.layout.advanced_ui_results_map_v2);
		BrandingInformation b = SearchProvider.getHomeBrand();
		
	    // The brand's highlighted colours are parsed as colour strings; without a home brand the
	    // app's header and text colours are used.
	    overlayColor = (b != null) ? Color.parseColor(
	    		b.getBrinfoXmlObject().getHighlightedColor()) : 
	    		getResources().getColor(R.color.app_header_background);
	    int textColor =  (b != null) ? Color.parseColor(
	    		b.getBrinfoXmlObject().getHighlightedTextColor()) : 
	    	getResources().getColor(R.color.app_text_color);
	    
        mapWrapperLayout = (MapWrapperLayout)findViewById(R.id.mapView);
        mapper = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // With no map object, an alert is shown and the rest of the setup, including setupMap and
        // drawResults, is skipped.
        if (mapper == null) {
        	ProjectUtil.doAlertDialog(getString(R.string.fail_loading_map), this, false);
        	return;
        }	
		
        mapWrapperLayout.init(mapper, getPixelsFromDp(this, 20));
        popup = (ViewGroup)getLayoutInflater().inflate(R.layout.map_prop_bubble_new_v2,null);
        Button streetBtn =(Button)popup.findViewById(R.id.streetView);
        Button navBtn = (Button)popup.findViewById(R.id.navigateBtn);
        // Both buttons share one gradient from the overlay colour at alpha 170 to alpha 119 with a
        // one-pixel black edge.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
        		new int[] {adjustAlpha(overlayColor, 170.0f),adjustAlpha(overlayColor, 119.0f)});
        gradient.setStroke(1, Color.BLACK);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(5f);
        navBtn.setBackgroundDrawable(gradient);
        streetBtn.setBackgroundDrawable(gradient);
        navBtn.setTextColor(textColor);
        streetBtn.setTextColor(textColor);
        navTuchListener = new OnInfoWindowElemTouchListener(navBtn){

			@Override
			protected void onClickConfirmed(View v, Marker marker) {
				// markerList.indexOf maps the tapped window's marker back to its place in results.
				int index = markerList.indexOf(marker);
				initiateNavigation(results.getPlace(index));
			}
        	
		};

        streetViewTuchListener = new OnInfoWindowElemTouchListener(streetBtn){

		@Override
			protected void onClickConfirmed(View v, Marker marker) {
				Integer indexInt = (Integer) markerList.indexOf(marker);
				initiateStreetView(results.getPlace(indexInt));
			}
        };
        
        navBtn.setOnTouchListener(navTuchListener);
        streetBtn.setOnTouchListener(streetViewTuchListener);
        
        initButtons();
    	addHeaderBar();
        setupMap();
		drawResults(true);
	}
	@Override
	protected void addHeaderBar(){
		findViewById(R.id.HeaderBar).setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		// Any view click first removes the map-click listener and deselects the draw button, so
		// only the draw button itself leaves draw mode on.
		mapper.setOnMapClickListener(null);
		int id = v.getId();
		
		findViewById(R.id.drawButton).setSelected(false);
		if(id == R.id.drawButton){
			clearMap();
			FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Draw");
			findViewById(R.id.drawButton).setSelected(true);
			stopListeningToPoint();
			startMapDraw();
		}else{
			super.onClick(v);
		}
		
	}

	private void startMapDraw() {
		final View drawView = findViewById(R.id.drawView);
		drawView.setVisibility(View.VISIBLE);
		drawView.setOnTouchListener(new View.OnTouchListener() {
			List<Point> points = new ArrayList<Point>();
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A new touch starts a new stroke; a point is kept only when it differs from the
				// last one, and len is the count before this event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					points.clear();
				}
				Point curPoint = new Point((int) event.getX(), (int) event.getY());
				int len = points.size();
				if(len == 0 || !points.get(len-1).equals(curPoint)){
					points.add(curPoint);
				}
				
				// Lifting the finger ends the stroke; while moving, the polyline is redrawn once
				// more than two points exist.
				if(event.getAction() == MotionEvent.ACTION_UP && len > 0){
					onDrawEnd(drawView,points);
				}else if (len > 2){
					//keep drawing polygon
					drawPoints = getLatLonPoints(points);
					drawPolyLine();
				}
				return true;
			}
		});

	}
	
	protected void drawPolyLine(){
		// Clearing removes every shape and marker, so the previous polyline does not remain under
		// the new one.
		mapper.clear();
		int strokeColor = overlayColor;
		// When ProjectUtil.isDarkColor reports the overlay colour as not dark, black is used
		// instead for contrast.
		strokeColor = !ProjectUtil.isDarkColor(strokeColor) ? 
				Color.BLACK:strokeColor;
		PolylineOptions options = new PolylineOptions();
		options.addAll(drawPoints);
		options.color(adjustAlpha(strokeColor, 119.0f));
		options.width(5f);
		mapper.addPolyline(options);
	
	}
	
	private void onDrawEnd(View drawView,List<Point> points) {
		drawView.setVisibility(View.INVISIBLE);
		findViewById(R.id.drawButton).setSelected(false);
		findViewById(R.id.map).setVisibility(View.VISIBLE);
		int len = points !=null ? points.size():0;
		// Three or more points become a polygon search; exactly two use the first point as a point
		// search; fewer prompt the user to draw a shape.
		if(len>2){
			//do this until 50 limit is met
			int plen = 0;
			double epsilon = 0.001;
			// compressPoints is called again with a doubled epsilon until at most MAP_MAX_POINTS
			// (50) points remain. A stroke of 3 to 50 points passes after one call.
			do{
				// Each pass doubles epsilon (0.001, 0.002, 0.004 and so on) until at most
				// MAP_MAX_POINTS points remain.
				points = ProjectUtil.compressPoints(points,epsilon);
				plen = points.size();
				Log.i(TAG, "Compression Size:" + plen + " epsilon:" + epsilon);
				epsilon *= 2;
			}while(plen > MAP_MAX_POINTS);
			//add last point to imply last line
			points.add(points.get(0));
			drawPoints = getLatLonPoints(points);
			drawPolygonAndSearch();
		}else if(len>1){
			//a short stroke is treated as a single point search
			Point point = points.get(0);
			LatLng geoPoint = mapper.getProjection().fromScreenLocation(point);
			drawPointAndSearch(geoPoint);
			
		}else{
			ProjectUtil.doAlertDialog(getString(R.string.draw_shape), this, false);
		}
		
	}
	/**
	 * Converts screen points to map coordinates.
	 * @param points
	 */
	private List<LatLng> getLatLonPoints(List<Point> points) {
		List<LatLng> list = null;
		// A null list yields null; each screen point is converted with the map's current
		// projection, so the map must not have moved since the points were captured.
		if (points!=null){
			list = new ArrayList<LatLng>();
			for(Point point:points){
				LatLng p = mapper.getProjection().fromScreenLocation(point);
				list.add(p);
			}
		}
		return list;
	}

	private void drawPolygonAndSearch() {
		mapper.clear();
		prevCenter =null;
		drawPolygon(drawPoints);
		initiateSearch(drawPoints);
	}
	
	private void drawPolygon(List<LatLng> drawPoints){
		int strokeColor = overlayColor;
		strokeColor = !ProjectUtil.isDarkColor(strokeColor) ? 
				Color.BLACK:strokeColor;
		PolygonOptions options = new PolygonOptions().geodesic(true);
		options.geodesic(true);
		options.addAll(drawPoints);
		// Only a closed outline with more than two points, first equal to last, gets a fill;
		// otherwise just the stroke is drawn.
		if(drawPoints.size()>2 && (drawPoints.get(0).equals(drawPoints.get(drawPoints.size()-1)))){
			options.fillColor(adjustAlpha(strokeColor, 170.0f));
		}
		options.strokeColor(adjustAlpha(strokeColor, 119.0f));
		options.strokeWidth(5f);
		mapper.addPolygon(options);

	}
	
	public int adjustAlpha(int color, float factor) {
		// The factor is scaled against 255, e.g. an opaque colour with factor 170 gets alpha 255 *
		// 170 / 255 = 170, and a colour at alpha 128 with factor 119 gets round(59.73) = 60.
		int alpha = Math.round(Color.alpha(color) * factor / 255f);
		int red = Color.red(color);
	    int green = Color.green(color);
	    int blue = Color.blue(color);
	    return Color.argb(alpha, red, green, blue);
	}
	
	/**
	 * Bridge object exposed to the street view page as "Android"; the page's script reports
	 * whether street view exists at the place.
	 */
	public class JavascriptCheck
	{
		private final Context context;
		private final AbstractPlace place;
	    // Streetview checker that reports back streeview availability
	    public JavascriptCheck(Context context, AbstractPlace place) {
	    	this.context = context;
	    	this.place = place;
	    }

	    @JavascriptInterface
	    public void echo()
	    {
	        Log.d("Streetview Checker","javascript called");
	    }

	    @JavascriptInterface
	    public void hasStreetview()
	    {
	    	pushStreetviewState(true);
	    }

	    @JavascriptInterface
	    public void hasNotStreetview()
	    {
	    	pushStreetviewState(false);
	    }

		private void pushStreetviewState(final boolean isAvaliable) {
			Log.d("Streetview Checker","is Available: " + isAvaliable);

		    // When available, a street view intent for the place's coordinates is started;
		    // otherwise a long toast says it is not available.
		    if (isAvaliable)
		    {
		        String url = "google.streetview:cbll=" + place.getLatitude() + "," + place.getLongitude() + "&cbp=1,99.56,,1,-5.27&mz=21"; 
		        Log.i("URL",url);
		        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		        context.startActivity(intent);
		    }
		    else
		    {
		    	// Lets notify that we do not have streetview!
		    	Toast.makeText(context, R.string.streetview_not_available, Toast.LENGTH_LONG).show();
		    }
		}
	}
	
}
