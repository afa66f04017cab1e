/*
 * Binds search-result places to recycled list rows, showing price, address, indicators, size
 * details, lister, broker logo, distance and status in the brand text colour. getView inflates or
 * reuses a row and passes it to populateLayout, which queues a thumbnail download for any place
 * that still has none. A background thread pulls the queued positions, downloads each thumbnail
 * and asks the UI thread to refresh the list, so the next bind finds the image. The adapter and
 * that thread share the inherited results field.
 */
package com.lorranix.android.results.enhancedui.adapter;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.results.adapters.SearchResultsAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;

import java.util.Collection;

public class AdvancedUISearchListAdapter extends SearchResultsAdapter{
	public AdvancedUISearchListAdapter(Activity parentactivity, AbstractPlace mapPins, BrandingInformation branding){
		super(parentactivity, mapPins, branding);
		// The places are also stored in results, which every other method here reads.
		results=mapPins;
	}
	
	public int getCount() {
		// A null result set is treated as an empty list.
		return (results!=null) ? results.placeCount() : 0;
	}

	public Object getItem(int position) {
		return results.getPlace(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}
	
		
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		View sr;
		
		// An existing row is reused as it is, so populateLayout must reset every view it may have
		// set for a previous place.
		if(convertView == null) {
			sr = View.inflate(act, R.layout.location_item, null);
		} else {
			sr = convertView;
		}
		
		populateLayout(position, sr);
		return sr;
	}
	
	protected void populateLayout(int position, View rowView) {
		StateListDrawable drawable_background = new StateListDrawable();
		drawable_background.addState(new int[]{android.R.attr.stateNotNeeded}, new ColorDrawable(0xEEEEEE));
		//Need to pull from the current selection to this color based on the branding
		drawable_background.addState(new int[] {android.R.attr.state_pressed}, 
				new ColorDrawable(results.getBrand().getHeaderColor()));
		View event = rowView.findViewById(R.id.itemLayout);

		event.setBackgroundDrawable(drawable_background);
		ImageView thumb = (ImageView) rowView.findViewById(R.id.ResultThumbnail);
		View progressLayout = rowView.findViewById(R.id.progressBarLayout);
        
        TextView priceText = (TextView) rowView.findViewById(R.id.price);
        CustomTextView priceReduced = (CustomTextView) rowView.findViewById(R.id.priceReduced);
        TextView streetText = (TextView) rowView.findViewById(R.id.street);
        TextView cityStateText = (TextView) rowView.findViewById(R.id.cityState);
		TextView listingIdText = (TextView) rowView.findViewById(R.id.listingId);
		TextView bedsText = (TextView) rowView.findViewById(R.id.beds);
		TextView bathsText = (TextView) rowView.findViewById(R.id.baths);
		TextView sqftText = (TextView) rowView.findViewById(R.id.sqft);
		TextView acreageText = (TextView) rowView.findViewById(R.id.acerage);
		TextView listerText = (TextView) rowView.findViewById(R.id.ResultLister);
		ImageView brLogo = (ImageView) rowView.findViewById(R.id.ResultBRLogo);
		TextView distanceText = (TextView) rowView.findViewById(R.id.ResultDistance);
		TextView statusText = (TextView) rowView.findViewById(R.id.status);
		
		TextView multilistingText = (TextView) rowView.findViewById(R.id.multiListing);
        
		AbstractPlace ap = results.getPlace(position);
		
		// Every text in the row takes the brand's second text colour.
		int textColor = _currentBrand.getTextColor2();
		
        priceText.setTextColor(textColor);
        priceReduced.setTextColor(textColor);
        streetText.setTextColor(textColor);
        cityStateText.setTextColor(textColor);
		listingIdText.setTextColor(textColor);
		bedsText.setTextColor(textColor);
		bathsText.setTextColor(textColor);
		sqftText.setTextColor(textColor);
		acreageText.setTextColor(textColor);
		listerText.setTextColor(textColor);
		distanceText.setTextColor(textColor);
		statusText.setTextColor(textColor);
		multilistingText.setTextColor(textColor);
		
		String status = null;
		Indicators indicators = ap.getShortIndicators();
		Collection<Indicator> indicator = null;
		if(indicators != null ){
			indicator = indicators.getIndicators();
		}
		View newListing = rowView.findViewById(R.id.newListing);
		TextView ohtext = (TextView)rowView.findViewById(R.id.openhouseMessage);
		// The open-house, new-listing and price-reduced markers are hidden first because a
		// recycled row may still show them from another place. The loop below turns on only the
		// ones present.
		rowView.findViewById(R.id.openHouselayout).setVisibility(View.GONE);
		newListing.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);
		if(indicator != null && indicator.size() > 0){
			for (Indicator ind : indicator) {
				if("PR".equalsIgnoreCase(ind.getType())){
					priceReduced.setVisibility(View.VISIBLE);
					priceReduced.addStrike = true;
					// Shows the formatted previous price from the price change after addStrike is
					// set. invalidate requests a redraw so the changed field takes effect.
					priceReduced.setText( ProjectUtil.formatePrice(ind.getPchange().getPreviousPrice()));
					priceReduced.invalidate();
				}else if("NL".equalsIgnoreCase(ind.getType())){
			        newListing.setVisibility(View.VISIBLE);  
				}else if("OH".equalsIgnoreCase(ind.getType())){
					rowView.findViewById(R.id.openHouselayout).setVisibility(View.VISIBLE);
					Collection<OpenHouseSchedules> schedules = ind.getSchedules();
					// Only the first schedule's display text is shown.
					ohtext.setText(((OpenHouseSchedules)schedules.toArray()[0]).getDisplay());
					ohtext.setTextColor(textColor);
				}
			}
		}
        //check if we need to set a default image or not
		if(ap.getThumbnail() == null){
			thumb.setImageBitmap(ProjectUtil.RES_DOWNLOADING);
			if(progressLayout != null) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			downloadCurrentImage(position);
		}else{
			thumb.setImageBitmap(ap.getThumbnail());
			if(progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}
		}
        streetText.setText(ap.getStreet()+", ");
        cityStateText.setText(ap.getCity() + ", " + ap.getState());
        DisplayAttributes da = ap.getDisplayAttr();
		priceText.setText(da != null ? da.getDisplayPrice() : "");
		ListingId _listingId = da != null ? da.getListingid() : null;
				
		String beds = da != null ? da.getBeds() : null;
		String baths = da != null ? da.getBaths() : null;
		String sqft = da != null ? da.getSqft() : null;
		String desc = ap != null ? ap.getDescription() : null;
		status = da != null ? da.getListingstatus() : null;
		if(status != null && status.length() > 0){
			statusText.setText(status);
			statusText.setVisibility(View.VISIBLE);
		}else{
			statusText.setVisibility(View.GONE);
		}
		
		// The description is cut before the first "Listing" and then before the first "MLS #", so
		// "Two units MLS # 5" becomes "Two units ". It is shown only when beds and baths are both
		// null.
		if(desc != null && desc.length() > 0){
			
			int index = 0;
						
			index = desc.indexOf("Listing");
			if(index > -1){
				desc = desc.substring(0, index);
			}
			
			int mlsindex = desc.indexOf("MLS #");
			
			if(mlsindex > -1){
				desc = desc.substring(0, mlsindex);
			}
			
		}
		
		String acres = da != null ? da.getAcres() : null;
		
		if (_listingId!= null) {
			String label = _listingId.getLabel();
			// A non-empty label is followed by a space, and otherwise the default "Listing Id: "
			// prefix is used. A label "ID" with value "7" gives "ID 7".
			label = label != null && label.length() > 0 ? label+" " : "Listing Id: ";
			listingIdText.setText(label + _listingId.getValue());
			listingIdText.setVisibility(View.VISIBLE);
		} else {
			listingIdText.setText("");
			listingIdText.setVisibility(View.GONE);
		}
		
		if (beds != null) {
			bedsText.setText(beds != null ? beds + " "+act.getString(R.string.beds_str) : "");
			bedsText.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the field's space so its neighbour on the same line stays aligned.
			// The whole line is hidden further down when both of its fields are null.
			bedsText.setVisibility(View.INVISIBLE);
		}
		
		if (baths != null) {
			bathsText.setText(baths + " "+act.getString(R.string.baths_str));
			bathsText.setVisibility(View.VISIBLE);
		} else {
			bathsText.setVisibility(View.INVISIBLE);
		}
		
		if (sqft != null) {
			sqftText.setText(sqft + " "+act.getString(R.string.sqft));
			sqftText.setVisibility(View.VISIBLE);
		} else {
			sqftText.setVisibility(View.INVISIBLE);
		}
		
		if(beds == null && baths == null && desc != null && desc.length() > 0){
			multilistingText.setText(desc+"  ");
			multilistingText.setVisibility(View.VISIBLE);
		}else{
			multilistingText.setVisibility(View.GONE);
		}
		
		if (acres != null) {
			acreageText.setText(acres + " " + act.getString(R.string.acerage_symb));
			acreageText.setVisibility(View.VISIBLE);
		} else {
			acreageText.setVisibility(View.INVISIBLE);
		}
		
		String lister = ap.getLister();
		if (lister != null && lister.length() > 0) {
			listerText.setText(lister);
			listerText.setVisibility(View.VISIBLE);
		} else {
			listerText.setVisibility(View.GONE);
		}
		
		if(ap.isShowDisclimerInSearch() && ap.getDisclaimerLogo() != null) {
			brLogo.setImageBitmap(ap.getDisclaimerLogo());
			brLogo.setVisibility(View.VISIBLE);
		} else {
			brLogo.setVisibility(View.GONE);
		}
		
		String distance = ap.getDistanceDisplay();
		distanceText.setText(distance != null ? distance : null);
		
		// With beds null and sqft present, for example, this line stays visible with the beds
		// field invisible.
		if(beds == null && sqft == null){
			rowView.findViewById(R.id.bedsSqftLayout).setVisibility(View.GONE);
		}else{
			rowView.findViewById(R.id.bedsSqftLayout).setVisibility(View.VISIBLE);
		}
		
		if(baths == null && acres == null){
			rowView.findViewById(R.id.bathsAcerageLayout).setVisibility(View.GONE);
		}else{
			rowView.findViewById(R.id.bathsAcerageLayout).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Starts one worker thread that loops over queued positions from nextDownloadRequest until it
	 * returns a negative value or the thread is interrupted. Each place still in range is asked
	 * for a square thumbnail of twice the icon size, such as 120 by 120 for an icon size of 60.
	 */
	@Override
	protected void downloadInNewThread() {
		final AdvancedUISearchListAdapter adapter = this;
		
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        largeImageDownloadThread = new Thread() {
        	public void run() {
        		int w = ProjectUtil.getPropertyIconSize();
				while (!isInterrupted()) {
					final int position = nextDownloadRequest();
					if (position < 0) {
						break;
					}
					byte[] thumbnailData = null;
					//our current download request is the top one
					AbstractPlace tmp_p = results != null && results.placeCount() > position  ? results.getPlace(position) : null;
					
					if (tmp_p != null) {
						int size = w * 2;
						thumbnailData = tmp_p.downloadThumbnail(size, size);
					}

					// A successful download only posts notifyDataSetChanged to the UI thread,
					// where the rebind in populateLayout checks getThumbnail again. Nothing is
					// posted once the thread has been interrupted.
					if (thumbnailData != null && !isInterrupted()) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};
		largeImageDownloadThread.start();
	}

}
