/*
 * Fills one listing row of a results list from the place at the given position. It first looks up
 * the child views of a row that may be recycled and hides every optional badge, then sets each
 * text, layout and image visible or gone from the place's display attributes. The thumbnail loads
 * through Glide with a crop transform, and a listener hides the row's progress bar whether the
 * load succeeds or fails. Display blocks are inflated into a container that is cleared first, and
 * the short indicators show the new-listing, price-change, open-house and luxury badges.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.PriceChange;

import java.util.Collection;

/**
 * The constructor only forwards to the parent; mResults, mResultsUI and mGlide used below are
 * inherited fields.
 */
public class KWListingsAdapter extends SAListingsAdapter{

	public KWListingsAdapter(AbstractPlace results, BrandingInformation brand, Activity resultsUI, int listItemResource, final RequestManager glide) {
		super(results, brand,resultsUI,listItemResource,glide);
	}
	
	protected void populateLayout(final int position, final View convertView) {

		TextView priceView = (TextView) convertView.findViewById(R.id.price);
		TextView pricePercentageView = (TextView) convertView.findViewById(R.id.pricePercentage);
		View pricePercentageLayout = convertView.findViewById(R.id.pricePercentageLayout);
		CustomTextView priceReducedView = (CustomTextView) convertView.findViewById(R.id.priceReduced);
		TextView streetView = (TextView) convertView.findViewById(R.id.street);
		TextView cityStateView = (TextView) convertView.findViewById(R.id.cityState);
		
		TextView listingIdView = (TextView) convertView.findViewById(R.id.listingId);
		TextView lotSizeView = (TextView) convertView.findViewById(R.id.lotSize);
		View lotSizeLayout = convertView.findViewById(R.id.lotSizeLayout);
		TextView distanceView = (TextView) convertView.findViewById(R.id.distance);
		TextView propertyStatusView = (TextView) convertView.findViewById(R.id.propertyStatus);
		View distanceLayout = convertView.findViewById(R.id.distanceLayout);
		
		View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
		TextView openHouseText = (TextView) convertView.findViewById(R.id.openHouseText);
		TextView newListingText = (TextView) convertView.findViewById(R.id.newListingText);
		TextView luxuryView = (TextView) convertView.findViewById(R.id.luxury);
		int headerColor = mResultsUI.getResources().getColor(R.color.app_header_background);
		// Alpha 112 out of 255 gives the app header color at about 44% opacity behind the
		// new-listing badge.
		newListingText.setBackgroundColor(Color.argb(112, Color.red(headerColor), Color.green(headerColor), Color.blue(headerColor)));
		View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
		TextView listerView = (TextView) convertView.findViewById(R.id.ResultLister);
		ImageView brLogoView = (ImageView) convertView.findViewById(R.id.ResultBRLogo);

		ImageView thumbnailView = (ImageView) convertView.findViewById(R.id.ResultThumbnail);		

		// These badges start hidden on every bind, and the indicator loop at the end shows only
		// the ones the current place has. A recycled row therefore drops the badges of the place
		// it showed before.
		newListingText.setVisibility(View.GONE);
		openHouseLayout.setVisibility(View.GONE);
		priceReducedView.setVisibility(View.GONE);
		luxuryView.setVisibility(View.GONE);
		pricePercentageLayout.setVisibility(View.GONE);
		
		//populate the list from mResults
		final AbstractPlace p = mResults.getPlace(position);


		// For a null place the method returns here, after the badges are hidden but before any
		// text or image is set.
		if(p==null)
			return;

		// The integer division happens before concatenation, so on a device width of 1080 the URL
		// gets "&width=540&quality=0.5" appended.
		String picURL = p.getThumbnailUrl()!=null? p.getThumbnailUrl()+"&width="+ProjectUtil.DEVICE_WIDTH/2+"&quality=0.5" : null;
		Log.i("Image Download",String.valueOf(picURL));
		PositionedCrop pc = ProjectUtil.getPositionedCrop(mResultsUI,p.getShowWatermark());
		// Disk caching is turned off for thumbnails, and a null URL shows the no_photo fallback.
		// Both listener callbacks return false, so Glide still puts the result or error on the
		// target after the progress bar is hidden.
		mGlide.load(picURL).diskCacheStrategy(DiskCacheStrategy.NONE).transform(pc)
		.listener(new RequestListener<String, GlideDrawable>(){

			@Override
			public boolean onException(Exception e, String model,
					Target<GlideDrawable> target, boolean isFirstResource) {
				convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
				return false;
			}

			@Override
			public boolean onResourceReady(GlideDrawable resource, String model,
					Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
				convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
				return false;
			}

		}).fallback(R.drawable.no_photo).into(thumbnailView);
		
		DisplayAttributes disp = p.getDisplayAttr();


		// When the place has no display attributes, every value here is null, and the matching
		// views below are hidden.
		String displayPrice = disp!=null? disp.getDisplayPrice() : null;
		String bdrms = disp!=null? disp.getBeds() : null;	
		String bathrooms =disp!=null? disp.getBaths() : null;
		String sqft = disp!=null? disp.getSqft() : null;
		String acres =disp!=null? disp.getAcres() : null;
		String propertyStatus = disp!=null? disp.getListingstatus() : null;
		ListingId listingId =disp!=null? disp.getListingid() : null;

		String proximity = p.getDistanceDisplay();

		String streetLable = p.getStreet();

		String cityState = p.getCity()+ ", " + p.getState();

		if(streetLable!=null){
			streetView.setText(streetLable);
			streetView.setVisibility(View.VISIBLE);
		}else{
			streetView.setVisibility(View.GONE);
		}

		if(cityState!=null){
			cityStateView.setText(cityState);
			cityStateView.setVisibility(View.VISIBLE);
		}else{
			cityStateView.setVisibility(View.GONE);
		}

		if(displayPrice!=null){
			priceView.setText(displayPrice);
			priceView.setVisibility(View.VISIBLE);
		}else{
			priceView.setVisibility(View.GONE);
		}

		// A label "L" and a value "123" give the key "L 123 ", trailing space included.
		String key = null;
		if(listingId!=null){
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(listingId.getLabel());
			keyBuilder.append(" ");
			keyBuilder.append(listingId.getValue());
			keyBuilder.append(" ");
			key = keyBuilder.toString();
		}

		// With no listing id, a place whose total place count is above zero shows its description
		// in the same view; otherwise the view is hidden.
		Integer placeCount = p!=null? p.getTotalPlaces() : null;
		if(key!=null){
			listingIdView.setText(key);
			listingIdView.setVisibility(View.VISIBLE);
		}else if(placeCount!=null && placeCount>0){
			listingIdView.setText(p.getDescription());
			listingIdView.setVisibility(View.VISIBLE);
		}else{
			listingIdView.setVisibility(View.GONE);
		}

		DisplayBlocks dblocks = p!=null? p.getDisplayBlocks() : null;
		ViewGroup basicInfoLayout = (ViewGroup) convertView .findViewById(R.id.basicInfoLayout);

		if(dblocks!=null){
			// Clearing is needed because a recycled row still holds the blocks of its last place.
			// A DisplayBlocks whose list is null or empty hides the container.
			basicInfoLayout .removeAllViews();
			Collection<DisplayBlock> displayBlockList = dblocks.getDisplayBlocks();
			int size = displayBlockList!=null? displayBlockList.size() : 0;

			if(size>0){
				for(DisplayBlock dBlock : displayBlockList){
					View dBlockView = View.inflate(mResultsUI,R.layout.property_display_block_v1,null);
					TextView label = (TextView) dBlockView.findViewById(R.id.label);
					TextView value = (TextView) dBlockView.findViewById(R.id.value);

					ImageView iconView = (ImageView) dBlockView.findViewById(R.id.icon);
					Image icon = dBlock.getIcon();

					String url = icon!=null? icon.getImageURL() : null;

					// An icon URL, when present, replaces the text label. The size is 25 units
					// passed through getPixels and appended as both width and height.
					if(url!=null && url.length()>0){

						int defaultSize = ProjectUtil.getPixels(25);
						url += "&width="+defaultSize+"&height="+defaultSize;

						mGlide.load(url).into(iconView);
						iconView.setVisibility(View.VISIBLE);
						label.setVisibility(View.GONE);
					}else{
						iconView.setVisibility(View.GONE);

						label.setVisibility(View.VISIBLE);
						label.setText(dBlock.getLabel());
					}

					value.setText(dBlock.getValue());
					basicInfoLayout.addView(dBlockView);
				}				
				basicInfoLayout.setVisibility(View.VISIBLE);
			}else{
				basicInfoLayout.setVisibility(View.GONE);
			}

		}else{
			basicInfoLayout.setVisibility(View.GONE);
		}		

		// The acreage symbol string is appended with a space, so "0.5" is shown as "0.5" followed
		// by that symbol.
		if(acres!=null){
			acres+=" "+mResultsUI.getString(R.string.acerage_symb);			
			lotSizeView.setText(acres);
			lotSizeLayout.setVisibility(View.VISIBLE);
		}else{
			lotSizeLayout.setVisibility(View.GONE);
		}

		if(propertyStatus!=null){
			propertyStatusView.setText(propertyStatus);
			propertyStatusView.setVisibility(View.VISIBLE);
		}else{
			propertyStatusView.setVisibility(View.GONE);
		}

		if(proximity !=null &&  proximity.length()>0){
			distanceView.setText(proximity);
			distanceLayout.setVisibility(View.VISIBLE);
		}else{
			distanceLayout.setVisibility(View.GONE);
		}

		String lister = p.getLister();	
		// The courtesy line appears when a lister is known. The text is cleared in the other case
		// so that a recycled row does not keep the old name.
		if(lister !=null && lister.length()>0){
			listerView.setText(lister);
			courtesyLayout.setVisibility(View.VISIBLE);
		}else{
			listerView.setText("");
			courtesyLayout.setVisibility(View.GONE);
		}

		// The brand logo can make the courtesy layout visible even when the lister is empty,
		// because it runs after the lister check.
		if(p.isShowDisclimerInSearch() && p.getDisclaimerLogo()!=null){
			brLogoView.setImageBitmap(p.getDisclaimerLogo());
			brLogoView.setVisibility(View.VISIBLE);
			courtesyLayout.setVisibility(View.VISIBLE);
		}else{
			brLogoView.setVisibility(View.GONE);
		}

		Indicators shortIndicators =p!=null? p.getShortIndicators() : null;
		final Collection<Indicator> indicators = shortIndicators!=null? shortIndicators.getIndicators() : null;
		// Type codes are compared without regard to case, and unknown types are ignored. If two
		// indicators share a type, the later one overwrites the earlier badge text.
		if(indicators!=null&&indicators.size()>0){
			for(final Indicator indicator:indicators){
				String type = indicator.getType();
				if("NL".equalsIgnoreCase(type)){
					newListingText.setText(indicator.getMessage());
					newListingText.setVisibility(View.VISIBLE);
				}else if("PR".equalsIgnoreCase(type)){

					// The strike flag is set before the text, and both views are invalidated so
					// that they redraw. A change direction of "D" picks the down arrow; any other
					// value picks the up arrow.
					priceReducedView.setVisibility(View.VISIBLE);
					pricePercentageLayout.setVisibility(View.VISIBLE);
					priceReducedView.addStrike = true;

					PriceChange pchange = indicator.getPchange();
					priceReducedView.setText(ProjectUtil.formatePrice(pchange.getPreviousPrice())+ " ");
					pricePercentageView.setText(pchange.getPercentChange()+"%");
					ImageView priceChangeIndicatorImage = (ImageView) pricePercentageLayout.findViewById(R.id.priceChangeIndicatorImage);
					priceChangeIndicatorImage.setImageResource("D".equalsIgnoreCase(pchange.getChangeDirection())? R.drawable.price_down : R.drawable.price_up);
					priceReducedView.invalidate();
					pricePercentageLayout.invalidate();
				}else if("OH".equalsIgnoreCase(type)){
					// The open-house text is the indicator message, a colon, then
					// getOpenHouseDisplay's text. A tap passes this indicator and place to
					// handleAction.
					openHouseText.setText(indicator.getMessage()+": "+getOpenHouseDisplay(indicator));
					openHouseLayout.setVisibility(View.VISIBLE);
					openHouseLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleAction(indicator, p);							
						}
					});
				}else if("LX".equalsIgnoreCase(indicator.getType())){
					luxuryView.setText(indicator.getMessage());
					luxuryView.setVisibility(View.VISIBLE);
				}
			}

		}
	}
}
