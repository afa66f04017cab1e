/*
 * Shows a list of property results for the current location. setupPropertyList inflates the
 * screen, picks the branding, attaches KWPropertyListAdapter to the ListView and then starts the
 * header bar, thumbnail loading and button listeners. It stops with an error dialog when there is
 * no current location. For each row, the adapter's getPropertyView reuses or inflates a row view,
 * and populateLayout fills it from the place at that position. Both classes share the inherited
 * _currentLocation, _brandConfig and _lv fields.
 */
package com.lorranix.android.results;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.results.enhancedui.AdvancedUIPropertyList;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;

import java.util.Collection;

public class KWPropertyList extends AdvancedUIPropertyList  {
	
	public KWPropertyList() {
		super();
	}

	@Override
	protected void setupPropertyList() {
		setContentView(R.layout.advanced_ui_property_list);
		if (null == _currentLocation) {
			//show error
			doAlertDialog(getString(R.string.proplist_error), true);
			// Returning here leaves the list without an adapter, so none of the setup below runs.
			return;
		}
		
		// Use the location's brand, falling back to the home brand
		_brandConfig = (_currentLocation != null) ? _currentLocation.getBrand() : null;
		// If the location carries no brand, the home brand is used instead.
		if (_brandConfig == null) {
			_brandConfig = SearchProvider.getHomeBrand();
		}
		
		_lv = (ListView) findViewById(R.id.ResultList);
		KWPropertyListAdapter pla = new KWPropertyListAdapter(_currentLocation, _brandConfig);

		_lv.setAdapter(pla);		
		
		_lv.setOnItemClickListener(this);
		
		_lv.setVerticalScrollBarEnabled(false);
		_lv.setVerticalFadingEdgeEnabled(false);
		
		_lv.setCacheColorHint(Color.TRANSPARENT);

		// _brandConfig can still be null if there is no home brand either; in that case the list
		// background is black.
		int listBgColor = (_brandConfig != null) ? 
				_brandConfig.getBackgroundColor() : Color.BLACK;
		_lv.setBackgroundColor(listBgColor);
		
		// Glide.with(this) ties image requests to this screen's lifecycle.
		glide = Glide.with(this);

		addHeaderBar();	
		_callButton = findViewById(R.id.TopBarCall);
		backgroundThumbGet(this);
		setupButtonListeners();
	}
	
	class KWPropertyListAdapter extends AdvancePropertyListAdapter {
		
		public KWPropertyListAdapter(Location loc, BrandingInformation bi) {
			super(loc, bi);
		}
		
		@Override
		protected View getPropertyView(int position, View view, Context context) {
 			// A recycled view is reused only if it contains locationListLayout; any other view is
 			// replaced by a fresh inflate with no parent.
 			if (view == null || view.findViewById(R.id.locationListLayout) == null) {
 				view = View.inflate(KWPropertyList.this , R.layout.advanced_ui_location_list_item, null);
 			}
 			populateLayout(position, view);
 			return view;
		}

		@Override
		protected void populateLayout(int position, View view) {		
			
			ViewGroup thumbLayout = (ViewGroup)view.findViewById(R.id.ResultThumbnailLayout);
			final double propertyItemMultiplier = 1.3;
			// For example, an icon size of 100 gives a square thumbnail area of 130 by 130.
			int imageSize = (int)(ProjectUtil.getPropertyIconSize() * propertyItemMultiplier);
			thumbLayout.getLayoutParams().height = imageSize;
			thumbLayout.getLayoutParams().width = imageSize;
			ImageView thumbnail = (ImageView) view.findViewById(R.id.ResultThumbnail);
			
			View progressBarLayout = view.findViewById(R.id.progressBarLayout);
			TextView priceText = (TextView) view.findViewById(R.id.price);
			TextView oldPriceText = (TextView) view.findViewById(R.id.oldprice);
			TextView lineOneText = (TextView) view.findViewById(R.id.street);
			TextView lineTwoText = (TextView) view.findViewById(R.id.cityState);
			TextView idText = (TextView) view.findViewById(R.id.listingId);
			TextView bedsBathsText = (TextView) view.findViewById(R.id.bedsbathsText);
			TextView acerageText = (TextView) view.findViewById(R.id.acerage);
			TextView listerText = (TextView) view.findViewById(R.id.ResultLister);
			ImageView brImg = (ImageView) view.findViewById(R.id.ResultBRLogo);
			TextView distanceText = (TextView) view.findViewById(R.id.ResultDistance);
			TextView indicatorText = (TextView) view.findViewById(R.id.indicatorText);

			final Location loc = _currentLocation;
			// The adapter position indexes directly into the location's places, so it must be
			// within the location's place count.
			final AbstractPlace place = loc.getPlace(position);
			
			final String priceTxt = place.getPrice();		
			// Short indicators are preferred; long indicators are used only when there are no
			// short ones.
			Indicators inds = place.getShortIndicators();
			if (inds == null) {
				inds = place.getLongIndicators();
			}
			
			final Collection<Indicator> indList = (inds != null) ?  inds.getIndicators() : null;		

			//OpenHouse Layout
			final View ohLayout = view.findViewById(R.id.openHouselayout);
			final  View luxuryIndImg = view.findViewById(R.id.luxury);
			// Rows are recycled, so every optional part is hidden first; otherwise an open-house
			// banner or luxury badge from an earlier row would stay visible. This also covers
			// places with no indicators, which skip the loop.
			ohLayout.setVisibility(View.GONE);
			indicatorText.setVisibility(View.GONE);
			luxuryIndImg.setVisibility(View.GONE);
			oldPriceText.setVisibility(View.GONE);
			// Collects the PR and NL messages, one per line, for indicatorText.
			StringBuilder sb = new StringBuilder();
			if (indList != null &&  indList.size() > 0) {
				for (Indicator curInd : indList) {
					if ("PR".equalsIgnoreCase(curInd.getType())) {
						// For PR, the old-price view is shown and then hidden again if there is no
						// previous price. With several PR indicators, the last one decides the old
						// price.
						oldPriceText.setVisibility(View.VISIBLE);
						PriceChange pChangeObj = curInd.getPchange();
						String oldPrice  = (pChangeObj != null) ?  pChangeObj.getPreviousPrice() : null;
						sb.append((sb.length() > 0) ?  System.getProperty("line.separator") : "");
						sb.append(curInd.getMessage());
						
						if (oldPrice != null) {
							oldPriceText.setText(ProjectUtil.formatePrice(oldPrice));
							// The strike-through flag is OR'd into the existing paint flags and is
							// not cleared anywhere in this method, so it stays set on a reused
							// view.
							oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							oldPriceText.setVisibility(View.VISIBLE);
						} else {
							oldPriceText.setVisibility(View.GONE);
						}
					} else if ("NL".equalsIgnoreCase(curInd.getType()))  {
						sb.append((sb.length() > 0) ?  System.getProperty("line.separator") : "");
						sb.append(curInd.getMessage());
					} else if ("OH".equalsIgnoreCase(curInd.getType())) {
						int indColor;
						// A non-null _brandConfig selects the home brand's highlighted colour
						// string, not _brandConfig's. Color.parseColor throws
						// IllegalArgumentException if it cannot parse that string.
						if (_brandConfig != null) {
			    			BrandingInformation bi = SearchProvider.getHomeBrand();
			    			indColor =  Color.parseColor(bi.getBrinfoXmlObject().getHighlightedColor());
			    		} else {
			    			indColor = getResources().getColor(R.color.app_header_background);
			    		}
						ohLayout.setVisibility(View.VISIBLE);
						ohLayout.findViewById(R.id.sLine1).setBackgroundColor(indColor);
						ohLayout.findViewById(R.id.calendarIcon).setBackgroundColor(indColor);
						TextView ohMsg =  (TextView)ohLayout.findViewById(R.id.openhouseMessage);
						TextView ohTime = (TextView) ohLayout.findViewById(R.id.openhouseTime);
						ohMsg.setTextColor(indColor);
						ohMsg.setText(curInd.getMessage());				

						// Only the first schedule's display text is shown.
						OpenHouseSchedules s = (OpenHouseSchedules) curInd.getSchedules().get(0);			
						ohTime.setText(s.getDisplay());		
					} else if ("LX".equalsIgnoreCase(curInd.getType())) {
						luxuryIndImg.setVisibility(View.VISIBLE);
					}
				}
				
				// Hides indicatorText when the list held only OH or LX indicators, or types not
				// matched here.
				if (sb.length() > 0) {
					indicatorText.setText(sb.toString());
					indicatorText.setVisibility(View.VISIBLE);
				} else {
					indicatorText.setVisibility(View.GONE);
				}
	
			}
						
			// Without a thumbnail, the row shows the downloading placeholder and spinner and
			// requests the image for this position. A later bind of the row shows the bitmap once
			// the place has one.
			if (place.getThumbnail() == null) {
				thumbnail.getLayoutParams().height = imageSize;
				thumbnail.getLayoutParams().width = imageSize;		
				thumbnail.setImageBitmap(ProjectUtil.RES_DOWNLOADING);
				if (progressBarLayout != null) {
					progressBarLayout.setVisibility(View.VISIBLE);
				}
				downloadCurrentImage(position);
			} else {
				thumbnail.getLayoutParams().height = imageSize;
				thumbnail.getLayoutParams().width = imageSize;
				thumbnail.setImageBitmap(place.getThumbnail());
				if (progressBarLayout != null) {
					progressBarLayout.setVisibility(View.GONE);
				}
			}
			
			//price
			priceText.setText(priceTxt);
			//line1
			lineOneText.setText(place.getStreet());
			//line2
			String city = place.getCity();
			String state = place.getState();		
			// String concatenation prints a null city or state as the text null.
			lineTwoText.setText(city + ", " + state );
			
			DisplayAttributes da = place.getDisplayAttr();
			ListingId lid = (da != null) ? da.getListingid() : null;
			
			String beds = (da != null) ? da.getBeds() : null;
			String baths = (da != null) ? da.getBaths() : null;
			String sqft = (da != null) ? da.getSqft() : null;
			
			//description
			String desc = (place != null) ?  place.getDescription() : null;
			
			//Remove suffix from description
			if (null != desc) {
				// Cuts the description at the first "Listing", then at the first "MLS #" in what
				// remains. For example, "Nice home. Listing by X" becomes "Nice home. ".
				int idx =  desc.indexOf("Listing");
				if (idx > -1) {
					desc = desc.substring(0, idx);
				}
			
				int mlsIdx = desc.indexOf("MLS #");
				if (mlsIdx > -1) {
					desc = desc.substring(0, mlsIdx);
				}
			}

			String acerage = (da != null) ? da.getAcres() : null;
						
			//id
			if (lid != null) {
				String lidStr = lid.getLabel();
				// A label "MLS#" with value "123" gives "MLS# 123"; a null or empty label gives
				// "Listing ID: 123".
				lidStr = ((lidStr != null && lidStr.length() > 0)? (lidStr + " ") : "Listing ID: ");
				lidStr += lid.getValue();			
				idText.setText(lidStr);
				idText.setVisibility(View.VISIBLE);
			} else {
				// With no listing id, the view stays visible but empty.
				idText.setText("");
				idText.setVisibility(View.VISIBLE);
			}		
			
			// Beds, baths and square feet that are present are each followed by their string
			// resource, and the parts are joined by a comma and two spaces.
			StringBuilder bedsBathText = new StringBuilder();			
			if (beds != null) {
				bedsBathText.append(((beds != null)? (beds + " " + getString(R.string.beds_str)) : ""));
			}
			if (baths != null) {
				bedsBathText.append((bedsBathText.length() > 0) ? ",  " : "");
				bedsBathText.append( (baths + " " + getString(R.string.baths_str)) );
			}
			if (sqft != null) {
				bedsBathText.append((bedsBathText.length() > 0) ? ",  " : "");
				bedsBathText.append( (sqft + " " + getString(R.string.sqft))  );
			}
			
			if (bedsBathText.length() > 0) {
				bedsBathsText.setText(bedsBathText.toString());
				bedsBathsText.setVisibility(View.VISIBLE);
			} else {
				// The trimmed description appears only when beds, baths and square feet are all
				// missing.
				if (desc != null && desc.length() > 0) {	
					bedsBathsText.setText(desc);
					bedsBathsText.setVisibility(View.VISIBLE);
				} else {
					bedsBathsText.setVisibility(View.GONE);
				}
			}		
				
			
			// Acreage		
			if (acerage != null) {
				// The acre string resource is appended directly, with no space added here.
				String acreText = acerage + getString(R.string.acre_str);
				acerageText.setText(acreText);
				acerageText.setVisibility(View.VISIBLE);
			} else {
				acerageText.setVisibility(View.GONE);
			}			
			
			// lister
			DisplayAttributes pDa = place != null ? place.getDisplayAttr() : null;
			String lister = (pDa != null) ? pDa.getListingstatus() : null;
			// A listing status becomes the status string resource, ": " and the status; only when
			// there is no status does the place's lister text appear.
			lister = lister != null ? getString(R.string.status_str) + ": " + lister : null;
			if (lister == null) {
				lister = place.getLister();
			}
			
			if (lister != null) {
				listerText.setText(lister);						
				listerText.setVisibility(View.VISIBLE);
			} else {
				listerText.setVisibility(View.GONE);
			}

			// Disclaimer logo
			boolean hasImages = place.isShowDisclimerInSearch() && place.getDisclaimerLogo() != null;
			// The disclaimer logo appears only when the place asks for it in search and a logo
			// bitmap exists.
			if (hasImages) {
				brImg.setImageBitmap(place.getDisclaimerLogo());
				brImg.setVisibility(View.VISIBLE);
			}
			else {
				brImg.setVisibility(View.GONE);
			}
			
			String distancePart1 = place.getDistanceDisplay();
			// For example, "2.1 mi" becomes "2.1 mi. " followed by the away string. With no
			// distance, setText(null) leaves the view empty but never hides it.
			String distance = (distancePart1 != null && distancePart1.length() > 0) ? 
					(distancePart1+". " + getString(R.string.away_str)) : null;

			distanceText.setText(distance);			
		}
	}
}
