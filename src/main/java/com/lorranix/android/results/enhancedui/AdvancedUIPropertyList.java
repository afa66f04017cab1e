/*
 * Shows location search results in a richer list layout, with a branded header, per-row badges and
 * thumbnails loaded on demand by the adapter. setupPropertyList requires a current location, then
 * wires the list, its adapter, the brand colours, Glide and the header bar, in that order. A row
 * click either requests the next page through ListGetter or opens details against the root
 * results. The inner adapter builds each row from the place's display attributes and indicators,
 * and rows without a thumbnail queue their position on the activity's imageDownloadRequest. One
 * worker thread at a time drains that stack and posts notifyDataSetChanged, with the stack and the
 * worker field guarded by a lock on the adapter instance.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.PropertyList;
import com.lorranix.android.results.adapters.PropertyListAdapter;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;

import java.util.Collection;
import java.util.Stack;

public class AdvancedUIPropertyList extends PropertyList {

	/**
	 * Created in setupPropertyList and used by addHeaderBar to load the header image.
	 */
	protected RequestManager glide;
	/**
	 * The current thumbnail worker, shared with the inner adapter; null once the worker has found
	 * the queue empty.
	 */
	protected Thread largeImageDownloadThread = null;
	/**
	 * Row positions waiting for a thumbnail; the adapter pushes them and the worker pops them,
	 * newest first.
	 */
	public Stack<Integer> imageDownloadRequest = new Stack<Integer>();
	
	@Override
	protected void setupPropertyList() {
		setContentView(R.layout.advanced_ui_property_list);
		// Without a location there is nothing to list, so an error dialog is shown and the rest of
		// the setup is skipped.
		if (_currentLocation == null) {
			this.doAlertDialog(getString(R.string.proplist_error), true);
			return;
		}
		this._brandConfig = _currentLocation != null ? _currentLocation
				.getBrand() : null;
		// When the location carries no brand, the home brand is used instead.
		if (this._brandConfig == null) {
			_brandConfig = SearchProvider.getHomeBrand();
		}

		// get the list view
		this._lv = (ListView) findViewById(R.id.ResultList);
		// set the adapter
		this._lv.setAdapter(new AdvancePropertyListAdapter(_currentLocation,this._brandConfig));
		this._lv.setOnItemClickListener(this);

		this._lv.setVerticalScrollBarEnabled(false);
		this._lv.setVerticalFadingEdgeEnabled(false);
		this._lv.setCacheColorHint(0);
		this._lv.setBackgroundColor(_brandConfig != null ? _brandConfig
				.getBackgroundColor2() : Color.BLACK);

		// Must be set before addHeaderBar, which loads the header image through it.
		glide = Glide.with(this);
		
		this.addHeaderBar();

		this._callButton = this.findViewById(R.id.TopBarCall);
		backgroundThumbGet(this);
		setupButtonListeners();

	}

	@Override
	protected void onSave() {
		CrashReporter.logCrashLyticsLog("Save Search");
		boolean isSaveFavSecured = ProjectUtil.isSaveFavSecured(SearchProvider.getInstance().getLoginServerResp());
		// When saving favourites is secured for this login and the session id is not the
		// secure-login one, the user is sent to the authentication screen instead of saving;
		// otherwise the parent's save runs.
		if (!DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID) && isSaveFavSecured){
			FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", "Save- Search Results");
			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate",
					null, false);
		} else {
			super.onSave();
		}
	}

	protected void addHeaderBar() {

		ViewGroup rl = (ViewGroup) this.findViewById(R.id.HeaderBar);
		if (rl != null) {
			// Reads the brand from the location again without the home-brand fallback, so the
			// header gets a colour and an image only when the location has its own brand.
			this._brandConfig = _currentLocation != null ? _currentLocation
					.getBrand() : null;
			if (_brandConfig != null) {
				rl.setBackgroundColor(_brandConfig.getHeaderColor());
				String headerImageUrl = _brandConfig.getHeaderImageUrl();
				ImageView imgView = (ImageView) rl
						.findViewById(R.id.headerimage);
				if (headerImageUrl != null && headerImageUrl.length() > 0) {
					// A load starts only for a non-empty URL, and the header image bypasses
					// Glide's disk cache.
					glide.load(headerImageUrl)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.fallback(R.drawable.login_header).into(imgView);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean flag = super.onCreateOptionsMenu(menu);
		// Removes the items with ids 6 and 2 from the menu built by the parent.
		menu.removeItem(6);
		menu.removeItem(2);
		return flag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int shownPlaces = _currentLocation.placeCount();
		int totalPlaces = _currentLocation.getTotalPlaces();
		int pos = -1;

		// A next-page row counts only when more than 10 places exist and not all of them are
		// loaded; pos takes that row's position and shownPlaces grows by one to include it.
		// Example: 10 shown of 25 gives pos 10 and shownPlaces 11, so position 10 increments
		// _searchpage and fetches the next page, 0–9 open details, and 11 or more are ignored.
		if (totalPlaces > 10 && shownPlaces < totalPlaces) {
			pos = shownPlaces++;

		}
		if (position < shownPlaces) {
			if (position == pos) {
				_searchpage++;
				new ListGetter(this).go();
			} else
				this.showDetails(position);
		}
	}

	/**
	 * Follows the _parent chain up to the root place.
	 * 
	 * @param place
	 * @return the root place, or null if place is null
	 */
	private AbstractPlace getParent(AbstractPlace place) {
		// The loop body runs at most once and recursion does the climbing; a place with no _parent
		// is the root.
		while (place != null) {
			if (place._parent == null)
				return place;
			return getParent(place._parent);
		}
		return null;
	}

	@Override
	protected void showDetails(final int position) {
		CrashReporter.logCrashLyticsLog("Selected Listing Index " + position);
		// The root is cast to PlaceResults, so the chain from _currentLocation must end in one;
		// the location's _myIndex and the tapped position then pick the listing.
		ProjectUtil.showPropertyDetailsWithUnit(AdvancedUIPropertyList.this,
				(PlaceResults) getParent(_currentLocation),
				_currentLocation._myIndex, position);
	}

	@Override
	protected void backgroundThumbGet(Activity act) {
		// thumbnails are downloaded on demand by the adapter
	}
	
	/**
	 * Row adapter for this activity; it keeps its thumbnail queue and its worker on the enclosing
	 * activity rather than on itself.
	 */
	public class AdvancePropertyListAdapter extends PropertyListAdapter{

		public AdvancePropertyListAdapter(Location location,
				BrandingInformation brandConfig) {
			super(location, brandConfig);
		}
		
		@Override
		protected View getPropertyView(int position, View convertview,
				Context context) {
			View rowView = convertview;

			// A recycled view that lacks locationListLayout is replaced by a newly inflated
			// location_item row.
			if (rowView == null
					|| rowView.findViewById(R.id.locationListLayout) == null) {

				// create the row with the text elements unsized
				rowView = View.inflate(AdvancedUIPropertyList.this,
						R.layout.location_item, null);

			}

			populateLayout(position, rowView);

			return rowView;
		}

		protected void populateLayout(int position, View view) {
			
			// A new state list drawable is set on every bind.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.stateNotNeeded },new ColorDrawable(15658734));
			// Pressed rows take the header colour of the list's brand: the location's, else the home brand.
			states.addState(new int[] { android.R.attr.state_pressed },new ColorDrawable(_currentBrand.getHeaderColor()));
			view.findViewById(R.id.itemLayout).setBackgroundDrawable(states);
			
			ImageView thumbnail = (ImageView) view.findViewById(R.id.ResultThumbnail);
			View progressBarLayout = view.findViewById(R.id.progressBarLayout);
			TextView price =(TextView)view.findViewById(R.id.price);
			CustomTextView priceReduced =(CustomTextView)view.findViewById(R.id.priceReduced);
			
			TextView street =(TextView)view.findViewById(R.id.street);
			TextView cityState =(TextView)view.findViewById(R.id.cityState); 
			TextView listingId =(TextView)view.findViewById(R.id.listingId); 
			TextView beds =(TextView)view.findViewById(R.id.beds); 
			TextView baths =(TextView)view.findViewById(R.id.baths); 
			TextView sqft=(TextView)view.findViewById(R.id.sqft); 
			TextView acerage =(TextView)view.findViewById(R.id.acerage); 
			TextView lister =(TextView)view.findViewById(R.id.ResultLister); 
			ImageView brLogo =(ImageView)view.findViewById(R.id.ResultBRLogo); 
			TextView distnce =(TextView)view.findViewById(R.id.ResultDistance); 
			TextView status =(TextView)view.findViewById(R.id.status); 
			TextView multiListing =(TextView)view.findViewById(R.id.multiListing); 
			
			AbstractPlace listing = AdvancedUIPropertyList.this._currentLocation.getPlace(position);
			
			// Every text field uses the brand's second text colour, set on each bind because rows
			// are recycled.
			final int text_color = _currentBrand.getTextColor2();
			price.setTextColor(text_color);
			priceReduced.setTextColor(text_color);
			street.setTextColor(text_color);
			cityState.setTextColor(text_color);
			listingId.setTextColor(text_color);
			beds.setTextColor(text_color);
			baths.setTextColor(text_color);
			sqft.setTextColor(text_color);
			acerage.setTextColor(text_color);
			lister.setTextColor(text_color);
			distnce.setTextColor(text_color);
			status.setTextColor(text_color);
			multiListing.setTextColor(text_color);
			
			String multiUnit = null;
			if(listing!=null)
				multiUnit = listing.getUnit();
			// The units line appears only for a non-empty unit; for example, unit "4B" shows the
			// units string followed by " 4B".
			if(multiUnit!=null && multiUnit.length()>0){
				multiListing.setText(AdvancedUIPropertyList.this.getString(R.string.units_str)+" "+multiUnit);
				multiListing.setVisibility(View.VISIBLE);
			}else{
				multiListing.setVisibility(View.GONE);
			}
			
			Indicators indicatorsObject = listing.getLongIndicators();
			Collection<Indicator> listOfIndicator = null;
			if(indicatorsObject!=null)
				listOfIndicator = indicatorsObject.getIndicators();
			
			View newListingview =  view.findViewById(R.id.newListing);
			TextView openHouseMessage = (TextView)view.findViewById(R.id.openhouseMessage);
			
			// All three badges are hidden first so a recycled row never keeps another listing's
			// badges; the indicators below turn on only those that apply.
			view.findViewById(R.id.openHouselayout).setVisibility(View.GONE);
			newListingview.setVisibility(View.GONE);
			priceReduced.setVisibility(View.GONE);
			if(listOfIndicator!=null && listOfIndicator.size() > 0){
				for(Indicator indicator: listOfIndicator){
					// PR shows the previous price with a strike-through, NL shows the new-listing
					// badge, and OH shows the open-house block with the display text of the first
					// schedule; other indicator types are ignored.
					if("PR".equalsIgnoreCase(indicator.getType())){
						priceReduced.setVisibility(View.VISIBLE);
						
						priceReduced.addStrike = true;
						priceReduced.setText(ProjectUtil.formatePrice(indicator.getPchange().getPreviousPrice()));
						priceReduced.invalidate();
						
					}else if("NL".equalsIgnoreCase(indicator.getType())){
						newListingview.setVisibility(View.VISIBLE);
					}else if("OH".equalsIgnoreCase(indicator.getType())){
						view.findViewById(R.id.openHouselayout).setVisibility(View.VISIBLE);
						openHouseMessage.setText(((OpenHouseSchedules) indicator.getSchedules().get(0)).getDisplay());
					}
				}
			}
			
			
			// set the image to contents
	
			Bitmap thumbnailBmap = listing.getThumbnail();
			// The placeholder bitmap is used unscaled here; the position is queued, and the row is
			// rebuilt when the worker posts notifyDataSetChanged.
			if (thumbnailBmap == null) {
				 thumbnail.setImageBitmap(ProjectUtil.RES_DOWNLOADING);
				if(progressBarLayout!=null){
					progressBarLayout.setVisibility(View.VISIBLE);
				}
				downloadCurrentImage(position);
			} else {
				thumbnail.setImageBitmap(thumbnailBmap);
				if(progressBarLayout!=null){
					progressBarLayout.setVisibility(View.GONE);
				}
			}

			// DATA PULL
			DisplayAttributes attr = null;
			if (listing != null) {
				attr = listing.getDisplayAttr();
			}
			

			// Create the address information
			street.setText(listing.getStreet()+", ");
			cityState.setText(listing.getCity()+", "+listing.getState());
			
			String strPrice = null;
			if (attr != null) {
				strPrice = attr.getDisplayPrice();
			}
			price.setText(strPrice == null ? "" : strPrice);

			
			ListingId listingIdVO=null ;
			if (attr != null) {
				listingIdVO = attr.getListingid();
			}
			
			String bedsStr = null;
			if (attr != null) {
				bedsStr = attr.getBeds();
			}
			String bathStr = null;
			if (attr != null) {
				bathStr = attr.getBaths();
			}
			String sqftStr = null;
			if (attr != null) {
				sqftStr = attr.getSqft();
			}
			
			String desc = "";
			if (listing != null) {
				desc = listing.getDescription();
			}
			

			String listingStatus = null;
			if (attr != null) {
				listingStatus = attr.getListingstatus();
			}
			
			// Status is shown only when non-empty and is otherwise removed from the layout.
			if(listingStatus!=null && listingStatus.length()>0){
				
				status.setText(listingStatus);
				status.setVisibility(View.VISIBLE);
			}else{
				status.setVisibility(View.GONE);
			}

			if (desc != null) {
				int index = desc.indexOf("Listing");
				if (index > -1)
					desc = desc.substring(0, index);

				int idx = desc.indexOf("MLS #");
				if (idx > -1)
					desc = desc.substring(0, idx);

			}

			String acres = null;
			if (attr != null) {
				acres = attr.getAcres();
			}

			// Without a label the default "Listing Id: " prefix is used; for example, label "MLS"
			// and value "123" give "MLS 123". With no listing id the field stays visible but
			// empty.
			if (listingIdVO != null){
				String label = listingIdVO.getLabel();
				listingId.setText((label!=null && label.length()>0? label+" " :"Listing Id: ")+listingIdVO.getValue());
				listingId.setVisibility(View.VISIBLE);
			}else{
				listingId.setText("");
				listingId.setVisibility(View.VISIBLE);
			}
			
			// A missing beds, baths, square-feet or acres value is made INVISIBLE rather than
			// GONE, so it keeps its space in the layout.
			if (bedsStr != null) {
				beds.setText(bedsStr != null ? bedsStr+" "+AdvancedUIPropertyList.this.getString(R.string.beds_str): "");
				beds.setVisibility(View.VISIBLE);
			}else{
				beds.setVisibility(View.INVISIBLE);
			}

			if (bathStr != null) {
				baths.setText(bathStr + " "+AdvancedUIPropertyList.this.getString(R.string.baths_str));
				baths.setVisibility(View.VISIBLE);
			}else{
				baths.setVisibility(View.INVISIBLE);
			}

			if (sqftStr != null) {
				sqft.setText(sqftStr + " "+AdvancedUIPropertyList.this.getString(R.string.sqft));
				sqft.setVisibility(View.VISIBLE);
			}else{
				sqft.setVisibility(View.INVISIBLE);
			}

			if (acres != null) {
				acerage.setText(acres + " "+ AdvancedUIPropertyList.this.getString(R.string.acerage_symb));
				acerage.setVisibility(View.VISIBLE);
			}else{
				acerage.setVisibility(View.INVISIBLE);
			}

			String listerStr = listing.getLister();
			// The lister and the disclaimer logo are removed from the layout when absent; the logo
			// shows only when the listing asks for its disclaimer in search and has a logo.
			if(listerStr!=null && listerStr.length()>0){
				lister.setText(listerStr);
				lister.setVisibility(View.VISIBLE);
			}else{
				lister.setVisibility(View.GONE);
			}

			if (listing.isShowDisclimerInSearch()) {
				if (listing.getDisclaimerLogo() != null) {
					brLogo.setImageBitmap(listing.getDisclaimerLogo());
					brLogo.setVisibility(View.VISIBLE);
				}else{
					brLogo.setVisibility(View.GONE);
				}
			}else{
				brLogo.setVisibility(View.GONE);
			}

			String distance = listing.getDistanceDisplay();
			distance = distance == null ? null : distance;
			distnce.setText(distance);
		}

		protected synchronized void downloadCurrentImage(int i) {
			// Always queues the position; a new worker starts only when none is alive, because a
			// live worker keeps popping until the stack is empty.
			if (AdvancedUIPropertyList.this.largeImageDownloadThread != null && AdvancedUIPropertyList.this.largeImageDownloadThread.isAlive()) {
				AdvancedUIPropertyList.this.imageDownloadRequest.push(i);
			} else {
				AdvancedUIPropertyList.this.imageDownloadRequest.push(i);
				downloadInNewThread();
			}
		}

		/**
		 * The worker checks the flag only between downloads, so the current download finishes and
		 * queued positions remain.
		 */
		public synchronized void interruptImgDownloadThread() {
			if (AdvancedUIPropertyList.this.largeImageDownloadThread != null && AdvancedUIPropertyList.this.largeImageDownloadThread.isAlive()) {
				AdvancedUIPropertyList.this.largeImageDownloadThread.interrupt();
			}
		}

		protected void downloadInNewThread() {
			final AdvancePropertyListAdapter adapter = this;
			AdvancedUIPropertyList.this.largeImageDownloadThread = new Thread() {

				public void run() {
					int MAX_IMAGE_SIZE = ProjectUtil.getPropertyIconSize();
					while (!isInterrupted()) {

						final int i;
						// Taking the next position and clearing the worker field happen under the
						// adapter lock, the same lock downloadCurrentImage holds, so a request
						// pushed around the moment the worker stops still gets a worker.
						synchronized (adapter) {
							if (AdvancedUIPropertyList.this.imageDownloadRequest.size() == 0) {
								// Cleared only if no newer worker has replaced this one.
								if (AdvancedUIPropertyList.this.largeImageDownloadThread == this) {
									AdvancedUIPropertyList.this.largeImageDownloadThread = null;
								}
								break;
							}
							i = AdvancedUIPropertyList.this.imageDownloadRequest.pop();
						}

						AbstractPlace listing = AdvancedUIPropertyList.this._currentLocation.getPlace(i);

						// Downloads at twice the icon size in both dimensions, for example 160 ×
						// 160 for an icon size of 80.
						final byte[] data = listing.downloadThumbnail(MAX_IMAGE_SIZE * 2, MAX_IMAGE_SIZE * 2);

						// Any non-null result downloaded without interruption refreshes the list
						// on the UI thread.
						if (data != null && !isInterrupted()) {
							
							runOnUiThread(new Runnable(){
								public void run(){
									adapter.notifyDataSetChanged();
								}
							});

						}
					}
				}
			};
	    
			AdvancedUIPropertyList.this.largeImageDownloadThread.start();

		}

	}
}
