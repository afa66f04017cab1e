/*
 * Fills a two-group expandable list of saved favorites, one group of saved properties and one of
 * saved searches, with a different header text and child layout for each. Group order follows the
 * iteration order of content's key set, and getHeaderView and getView both read keys by the same
 * index, so headers and children stay paired. Each child row is tagged with its SavedProperty or
 * SavedSearch, and the edit button handlers read that tag back from the button's parent. Tapping
 * an open-house indicator opens a schedule picker, then fetches sharing text in the background,
 * then opens a calendar event editor.
 */
package com.lorranix.android.fav;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SavedFavoritesV2 extends SavedFavoritesNew
{
	/**
	 * Builds the group header; a recycled header is reused as is and only recoloured and retitled,
	 * and brand colours apply only when _brandConfig is set.
	 */
	@Override
	protected View getHeaderView(int groupPosition, View convertView) {
		View v = convertView;
		if (v == null) {
			v = View.inflate(this, R.layout.saved_fav_new_grp_header_v2, null);
		}
		if (_brandConfig != null) v.setBackgroundColor(_brandConfig.getBackgroundColor2());
		TextView tv = (TextView) v.findViewById(R.id.title);
		if (_brandConfig != null) tv.setBackgroundColor(_brandConfig.getBackgroundColor2());
		
		// The group position indexes into the key set, so it must stay in the same order as the
		// one getView uses.
		Object[] keys = content.keySet().toArray();
		String key = (String) keys[groupPosition];
		if (_brandConfig != null) tv.setTextColor(_brandConfig.getTextColor2());
		if(key == "properties"){
			tv.setText(R.string.saved_prop_str);
		}else{
			tv.setText(R.string.saved_sear_str);
		}
		return v;
	}

	/**
	 * Chooses the child layout by the group's key and binds the child at childPosition from that
	 * group's list.
	 */
	@Override
	protected View getView(int groupPosition, int childPosition,View convertView, ViewGroup parent) {
		Object[] keys = content.keySet().toArray();
		String key = keys[groupPosition].toString();
		List<?> values = content.get(key);
		View v = convertView;

		if (key == "properties") {
			// Recycled views may come from the other group's layout, so the row is inflated again
			// whenever the expected layout id is missing.
			if (v == null || v.findViewById(R.id.locationItemLayout) == null) {
				v = View.inflate(this, R.layout.location_item_v2_for_saved_list, null);
			} 
			populateSavedProperty(v, (SavedProperty) values.get(childPosition));
		} else {
			// The white child divider is set on the parent list only when a fresh saved-search row
			// is inflated; it is not reset for property rows.
			if (v == null || v.findViewById(R.id.savedSearchLayout) == null) {
				((ExpandableListView)parent).setChildDivider(new ColorDrawable(Color.WHITE));
				v = View.inflate(this, R.layout.saved_searches_item_v2, null);
				v.setBackgroundColor(Color.WHITE);
			}
			populateSavedSearch(v, (SavedSearch) values.get(childPosition));
		}
		return v;
	}
	
	/**
	 * Depends on the button being a direct child of the view that populateSavedSearch tagged; a
	 * null tag does nothing.
	 */
	public void editSavedSearch(View clickedButton){
		if(clickedButton != null){
			View parentView = (View)clickedButton.getParent();
			Object savedSearch = parentView.getTag();
			if(savedSearch != null)
				editFavSearch((SavedSearch)savedSearch);
		}

	}
	
	/**
	 * The search is handed over through DataDictionary under "savesearch", and the target screen
	 * receives that key name in the "chacheParam" option.
	 */
	private void editFavSearch(SavedSearch savedSearch)
	{
		savedSearch.getName();
		// The server's application type is switched to the saved search's type before the edit
		// screen opens.
		_server.setApplication(savedSearch.getApplicationType());
		DataDictionary.getInstance().putData("savesearch", savedSearch);

		Map<String, Object> options = new HashMap<String, Object>();
		options.put("chacheParam", "savesearch");
		ProjectUtil.sendIntentWithFilters(SavedFavoritesV2.this,
				"EditSaveSearch", options, false);
	}
	
	/**
	 * Same tag lookup as editSavedSearch, but for a property row tagged by populateSavedProperty.
	 */
	public void editSaveListing(View clickedButton){
		if(clickedButton != null){
			View parentView = (View)clickedButton.getParent();
			Object savedProperty = parentView.getTag();
			if(savedProperty != null)
				editFavListing((SavedProperty)savedProperty);
		}
	}
	
	/**
	 * Stores the property under "saveprop" and passes that key in "chacheParam" so the edit screen
	 * can retrieve it.
	 */
	private void editFavListing(SavedProperty savedProperty)
	{
		DataDictionary.getInstance().putData("saveprop", savedProperty);	
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("chacheParam", "saveprop");
		ProjectUtil.sendIntentWithFilters(SavedFavoritesV2.this,
				"EditSaveProperty", options, false);
	}
	
	/**
	 * Binds one saved property into a recycled or fresh row: image, address, price, listing id,
	 * display blocks, lot size, status, courtesy, brokerage logo, indicator badges and
	 * notification icon.
	 */
	protected void populateSavedProperty(final View convertView, SavedProperty si){
		
		// The tag is set before anything else so the edit button works even when the property is
		// missing and the method returns early.
		convertView.setTag(si);
		
		TextView price = (TextView) convertView.findViewById(R.id.price);
		TextView pricePercentage = (TextView) convertView.findViewById(R.id.pricePercentage);
		View pricePercentageLayout = convertView.findViewById(R.id.pricePercentageLayout);
		TextView street = (TextView) convertView.findViewById(R.id.street);
		TextView cityState = (TextView) convertView.findViewById(R.id.cityState);
		TextView listingId = (TextView) convertView.findViewById(R.id.listingId);
		TextView homeSize = (TextView) convertView.findViewById(R.id.homeSize);
		TextView beds = (TextView) convertView.findViewById(R.id.beds);
		TextView baths = (TextView) convertView.findViewById(R.id.baths);
		TextView lotSize = (TextView) convertView.findViewById(R.id.lotSize);
		TextView usernotes = (TextView) convertView.findViewById(R.id.userNotes);
		View lotSizeLayout = convertView.findViewById(R.id.lotSizeLayout);
		TextView distance = (TextView) convertView.findViewById(R.id.distance);
		TextView propertyStatus = (TextView) convertView.findViewById(R.id.propertyStatus);
		View distanceLayout = convertView.findViewById(R.id.distanceLayout);
		View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
		TextView openHouseTextView = (TextView) convertView.findViewById(R.id.openHouseText);
		TextView newListingTextView = (TextView) convertView.findViewById(R.id.newListingText) ;
		TextView listingProviderIndicatorView = (TextView) convertView.findViewById(R.id.listingProviderIndicator) ;
		View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
		TextView lister = (TextView) convertView.findViewById(R.id.ResultLister);
		ImageView brLogo = (ImageView) convertView.findViewById(R.id.ResultBRLogo);
		
		// Indicator views are hidden up front so a recycled row never keeps badges from an earlier
		// item; only indicators found below make them visible again.
		newListingTextView.setVisibility(View.GONE);
		if (listingProviderIndicatorView != null)
			listingProviderIndicatorView.setVisibility(View.GONE);
		openHouseLayout.setVisibility(View.GONE);
		pricePercentageLayout.setVisibility(View.GONE);
		
		// With no Property the row keeps only its tag and the hidden badges; every other field
		// keeps what the recycled view showed.
		final Property p = si.getProp();

		if(p==null)
			return;
		
		// The user notes field shows the saved item's name.
		usernotes.setText(si.getName());
		Image image = si.getImage();
		if (image != null) {
				ImageView ivPropertyImage = (ImageView) convertView.findViewById(R.id.ResultThumbnail);
				// Division binds before string concatenation, so a device width of 1080 adds
				// "&width=540" to the image URL.
				String url = image.getImageURL()+"&width="+ProjectUtil.DEVICE_WIDTH/2+"&quality=0.5";
				Log.i("Image Download", url);
				PositionedCrop positionedCrop = ProjectUtil.getPositionedCrop(SavedFavoritesV2.this,p.getShowWatermark());
				// Disk caching is turned off for thumbnails, and the crop depends on the
				// property's watermark flag.
				glide.load(url).diskCacheStrategy(DiskCacheStrategy.NONE).transform(positionedCrop).fallback(R.drawable.no_photo)
				.listener(new RequestListener<String, GlideDrawable>(){

					// Both callbacks hide the progress overlay and return false, which leaves
					// Glide to set the image or fallback itself.
					@Override
					public boolean onException(Exception e, String model,
							Target<GlideDrawable> target, boolean isFirstResource) {
						convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model,
							Target<GlideDrawable> target, boolean isFromMemoryCache,
							boolean isFirstResource) {
						convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}
					
				}).into(ivPropertyImage);

		} else {
			// Clearing the pending Glide request stops an earlier load for this recycled view from
			// overwriting the placeholder.
			ImageView ivPropertyImage = (ImageView) convertView.findViewById(R.id.ResultThumbnail);
			Glide.clear(ivPropertyImage);
			ivPropertyImage.setImageResource(R.drawable.no_photo);
			convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
		}
		// Every detail field stays null when the property has no display attributes, and each row
		// below then hides itself.
		DisplayAttributes details = p.getDisplayAttributes();
		

		String price_str = null;
		String beds_str ;
		String homesize_str ;
		String lotsize_str = null;
		String proplistingstatus = null;
		ListingId listingidObj = null; 
		
		if(details != null){
			price_str = details.getDisplayPrice();
		}

		if(details != null){
			beds_str = details.getBeds();
		}

		if(details != null){
			beds_str = details.getBaths();
		}

		if(details != null){
			homesize_str = details.getSqft();
		}
		
		
		if(details != null){
			lotsize_str = details.getAcres();
		}
		
		if(details != null){
			proplistingstatus = details.getListingstatus();
		}
		
		if(details != null){
			listingidObj = details.getListingid();
		}
		
		
		

		String distance_str = p.getDistance();

		String street_str = p.getStreet();

		// Built by concatenation, this string is never null, so the city/state row is always
		// shown.
		String cityState_str = p.getCity()+", "+p.getState();
		
		String listingId_str = null;
		
	    // Label, value and a trailing space are joined, so label "MLS#" and value "123" display as
	    // "MLS# 123 ".
	    if(listingidObj != null){
	    	String label = listingidObj.getLabel();
	    	String value = listingidObj.getValue();
	    	listingId_str = label + " " + value + " "; 
		}
		
		if (street_str != null) {
			street.setText(street_str);
			street.setVisibility(View.VISIBLE);
		} else {
			street.setVisibility(View.GONE);
		}

		if (cityState_str != null) {
			cityState.setText(cityState_str);
			cityState.setVisibility(View.VISIBLE);
		} else {
			cityState.setVisibility(View.GONE);
		}

		if (price_str != null) {
			price.setText(price_str);
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility(View.GONE);
		}

		if (listingId_str != null) {
			listingId.setText(listingId_str);
			listingId.setVisibility(View.VISIBLE);
		} else {
			listingId.setVisibility(View.GONE);
		}
		
		// Display blocks are drawn as one inflated row each inside basicInfoLayout.
		DisplayBlocks dblks = p.getDisplayBlocks();
		if(dblks != null){
			ViewGroup dblkBasicInfoViewGroup = (ViewGroup)convertView.findViewById(R.id.basicInfoLayout);
			// Old block rows are removed first; otherwise a recycled view would keep the previous
			// property's blocks and add these after them.
			dblkBasicInfoViewGroup.removeAllViews();

			Collection<DisplayBlock> displayBlocks = dblks.getDisplayBlocks();

			int dblSze = (displayBlocks != null) ? displayBlocks.size() : 0;

			if(dblSze > 0){
				for (DisplayBlock db : displayBlocks) {
					View dblView = View.inflate(this, R.layout.property_display_block_v1, null);
					TextView dbLabel = (TextView) dblView.findViewById(R.id.label);
					TextView dbValue = (TextView) dblView.findViewById(R.id.value);
					ImageView dbIcon = (ImageView) dblView.findViewById(R.id.icon);
					Image iconImage = db.getIcon();
					String iconUrl = (iconImage != null) ? iconImage.getImageURL() : null;
					if (iconUrl != null && iconUrl.length() > 0) {
						// icon replaces the text label when the block provides one
						int iconSize = ProjectUtil.getPixels(25.0F);
						// The same pixel size is sent as both width and height so the server
						// returns a square icon.
						String url = iconUrl + "&width=" + iconSize + "&height=" + iconSize;
						glide.load(url).into(dbIcon);
						dbIcon.setVisibility(View.VISIBLE);
						dbLabel.setVisibility(View.GONE);
					} else {
						dbIcon.setVisibility(View.GONE);
						dbLabel.setVisibility(View.VISIBLE);
						dbLabel.setText(db.getLabel());
					}
					dbValue.setText(db.getValue());
					dblkBasicInfoViewGroup.addView(dblView);
				}
			}
		}


		// The acreage symbol string is appended to the raw acres value, and the whole lot row is
		// hidden when there is no value.
		if (lotsize_str != null) {
			lotSize.setText(lotsize_str+ getString(R.string.acerage_symb));
			lotSizeLayout.setVisibility(View.VISIBLE);
		} else {
			lotSizeLayout.setVisibility(View.GONE);
		}
		
		// Maps the application type to a sale, rent or sold label; any other type gives null.
		String listingType = getListingType(si.getApplicationType());
		// With both parts present the status reads like "Sale : Active"; with only the status it
		// is shown alone, and with neither the text is null while the view stays visible.
		if(proplistingstatus != null)
			listingType = (listingType == null) ? proplistingstatus : listingType+" : "+proplistingstatus;
		
		propertyStatus.setText(listingType);
		propertyStatus.setVisibility(View.VISIBLE);

		// Empty and null distances are treated alike here.
		if (distance_str != null && !"".equals(distance_str)) {
			distance.setText(distance_str);
			distanceLayout.setVisibility(View.VISIBLE);

		} else {
			distanceLayout.setVisibility(View.GONE);
		}
		// This runs after the branch above, so the distance row ends up hidden for every property.
		distanceLayout.setVisibility(View.GONE);
		
		// Courtesy text is label, a space and value; the trim check hides the row when that result
		// is only whitespace.
		Courtesy courtesy = p.getCourtesy();
		String brokerage_str = null;
		if(courtesy != null){
			String label = courtesy.getLabel();
			brokerage_str = label + " "+ courtesy.getValue();
		}
		


		if (brokerage_str != null && brokerage_str.trim().length() > 0) {
			lister.setText(brokerage_str);
			courtesyLayout.setVisibility(View.VISIBLE);
		} else {
			courtesyLayout.setVisibility(View.GONE);
		}


		
		PropertyDetail detail = p.getDetails();
		Disclaimer disclaimer = null;
		if (detail != null) {
			disclaimer = detail.getDisclaimer();
		}
		
		Image imageLogo = null; 
		if (disclaimer != null) {
			imageLogo = disclaimer.getLogo();					
		}
		
		// The brokerage logo needs both the disclaimer's search-result flag and a logo image; the
		// size parameters come from ProjectUtil.getBRLogoSize().
		boolean isLogoEnabled = (disclaimer != null) ? disclaimer.isLogoInSearchResult() : false; 
		if(isLogoEnabled && imageLogo != null){
			String url = imageLogo.getImageURL()+ProjectUtil.getBRLogoSize();
			Log.i("Image Download", url);
			glide.load(url).into(brLogo);
			
			brLogo.setVisibility(View.VISIBLE);
		}else{
			brLogo.setVisibility(View.GONE);
		}

		Indicators indicators = p.getIndicators();
		Collection<Indicator> indicatorCollection = null;

		if(indicators != null){
			indicatorCollection = indicators.getIndicators();
		}

		// Indicators are matched by type, ignoring case: NL new listing, WLL provider text (only
		// if that view exists in the layout), PR price change and OH open house; other types are
		// skipped, and a later indicator of the same type overwrites an earlier one.
		if (indicatorCollection != null && indicatorCollection.size() > 0) {
			Iterator<Indicator> iter = indicatorCollection.iterator();

			while(iter.hasNext()){
				final Indicator indicator = iter.next();
				String type = indicator.getType();

				if ("NL".equalsIgnoreCase(type)) {
					String newListingText = indicator.getMessage();
					newListingTextView.setText(newListingText);
					newListingTextView.setVisibility(View.VISIBLE);
				}
				else if("WLL".equalsIgnoreCase(type) && listingProviderIndicatorView != null)
				{
					String providerText = indicator.getMessage();
					listingProviderIndicatorView.setText(providerText);
					listingProviderIndicatorView.setVisibility(View.VISIBLE);
				}
				else if ("PR".equalsIgnoreCase(type)) {
					// The change percentage is shown with a percent sign, so 5 becomes "5%"; a
					// direction of "D" shows the down arrow and any other value shows the up
					// arrow.
					pricePercentageLayout.setVisibility(View.VISIBLE);
					PriceChange pc = indicator.getPchange();
					pc.getPreviousPrice();
					
					String pricepercentage_str = pc.getPercentChange()+"%";
					pricePercentage.setText(pricepercentage_str);
					ImageView priceChangeIndicator = (ImageView)pricePercentageLayout.findViewById(R.id.priceChangeIndicatorImage);
					if("D".equalsIgnoreCase(pc.getChangeDirection())){
						priceChangeIndicator.setImageResource(R.drawable.price_down);						
					}
					else{
						priceChangeIndicator.setImageResource(R.drawable.price_up);
					}
					
					pricePercentageLayout.invalidate();
				}
				else if("OH".equalsIgnoreCase(type)){
					// The badge text is the indicator message, a colon and the first schedule's
					// display text, or nothing after the colon when there are no schedules.
					String openHouseText = indicator.getMessage();
					openHouseText += ": " + getOpenHouseDisplay(indicator);
					openHouseTextView.setText(openHouseText);
					openHouseLayout.setVisibility(View.VISIBLE);
					// The listener captures this indicator and property, so tapping the badge
					// opens the schedule picker for exactly this listing.
					openHouseLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							handleAction(indicator,p);
							
						}
					});
				}
			}
		}
		
		// Notification icons appear only when the NOTIFICATIONS_ENABLED config value equals "true"
		// regardless of case; the icon then reflects whether the saved item's settings are active.
		if (!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {
			convertView.findViewById(R.id.editNotification).setVisibility(View.GONE);
		}
		else {
			ImageView notiStatus = (ImageView) convertView.findViewById(R.id.editNotification);
			NotificationSettings settings = si.getNotificationSettings();
			if (settings != null && settings.isActive()) {
				notiStatus.setImageResource(R.drawable.notify);
			} else {
				notiStatus.setImageResource(R.drawable.notify_off);
			}
			notiStatus.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns the display text of the first schedule only, or an empty string when the list is
	 * null or empty.
	 */
	protected String getOpenHouseDisplay(Indicator indicator){
		String result = "";

		List<OpenHouseSchedules> schedules = indicator.getSchedules();
		int schedSize = (schedules != null) ? schedules.size() : 0;
		if(schedSize > 0){
			for(OpenHouseSchedules oh : schedules){
				result = oh.getDisplay();
				break;
			}
		}

		return result;
	}
	
	/**
	 * Returns a localized label for FOR_SALE, FOR_RENT or RECENTLY_SOLD, ignoring case, and null
	 * for anything else.
	 */
	private String getListingType(String appType){
		String type = null;
		if("FOR_SALE".equalsIgnoreCase(appType))
			type = getString(R.string.sale_str);
		else if("FOR_RENT".equalsIgnoreCase(appType))
			type = getString(R.string.rent_str);
		else if("RECENTLY_SOLD".equalsIgnoreCase(appType))
			type = getString(R.string.sold_str);
		
		return type;
	}

	/**
	 * Shows the search name, area info and search info in three rows, hiding each row whose value
	 * is null, then sets the notification icon the same way as for properties.
	 */
	@Override
	public void populateSavedSearch(View convertView, SavedSearch si){
		
		// The tag lets editSavedSearch find this search from its button.
		convertView.setTag(si);
		TextView textSearchParam1 = (TextView) convertView.findViewById(R.id.searchParamDisplay1);
		TextView textSearchParam2 = (TextView) convertView.findViewById(R.id.searchParamDisplay2);
		TextView textSearchParam3 = (TextView) convertView.findViewById(R.id.searchParamDisplay3);
		
		String name = si.getName();
		String areaInfo = si.getAreaInfo();
		String searchInfo = si.getSearchInfo();
		
		if (name != null) {
			textSearchParam1.setText(name);
			textSearchParam1.setVisibility(View.VISIBLE);
		} else {
			textSearchParam1.setVisibility(View.GONE);
		}

		if (areaInfo != null) {
			textSearchParam2.setText(areaInfo);
			textSearchParam2.setVisibility(View.VISIBLE);
		} else {
			textSearchParam2.setVisibility(View.GONE);

		}

		if (searchInfo != null) {
			textSearchParam3.setText(searchInfo);
			
			textSearchParam3.setVisibility(View.VISIBLE);
		} else {
			textSearchParam3.setVisibility(View.GONE);
		}

		if (!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {
			convertView.findViewById(R.id.editNotification).setVisibility(View.GONE);
		}
		else {
			ImageView notiStatus = (ImageView) convertView.findViewById(R.id.editNotification);
			NotificationSettings settings = si.getNotificationSettings();
			if (settings != null && settings.isActive()) {
				notiStatus.setImageResource(R.drawable.notify);
			} else {
				notiStatus.setImageResource(R.drawable.notify_off);
			}
			notiStatus.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Lists the indicator's open-house schedules in a dialog; choosing one fetches share data and
	 * then opens a calendar event for it.
	 */
	protected void handleAction(final Indicator indicator,final Property place)
	{
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Open House");
		AlertDialog.Builder builder = new AlertDialog.Builder(SavedFavoritesV2.this);
		// The dialog cannot be dismissed by back or outside taps; only Cancel or a schedule choice
		// closes it.
		builder.setCancelable(false);
		builder.setTitle(R.string.add_to_cal);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), null);
		final String msg = indicator.getMessage();
		final List<OpenHouseSchedules> scheduleList = indicator.getSchedules();
		int count = (scheduleList == null) ? 0 : scheduleList.size();
		int itemCount = 0;
		// The array has one slot per schedule, filled in list order, so a dialog index maps
		// straight back to scheduleList.get(which).
		final String openHouseSchedules[] = new String[count]; 
		if (scheduleList != null) {
			Iterator<OpenHouseSchedules> arrItr = scheduleList.iterator();
			while (arrItr.hasNext())
			{
				OpenHouseSchedules sch = arrItr.next();
				String display=sch.getStartTime();
				// Each start time is read as "yyyy-MM-dd HH:mm" and redisplayed as weekday, month,
				// day and 12-hour time with an AM/PM marker.
				SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");  
				SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
				try {
					String typePrefix = "";
					// Schedules of type "B", ignoring case, get a "Broker Open -" prefix before
					// the formatted time.
					if ("B".equalsIgnoreCase(sch.getType())) {
						typePrefix = "Broker Open -";
					}
					openHouseSchedules[itemCount] = typePrefix + formatter.format(formatter1.parse(display));
				} catch (ParseException e) {
					Log.i("SaveListing", "Unable to parse:"+display);
					// A start time that does not parse is shown as the raw string instead of
					// dropping the item.
					openHouseSchedules[itemCount] = display;
				}
			itemCount++;
			}
		}
		// With no schedules no dialog is shown, so tapping the badge only logs the event.
		if (itemCount > 0)
		{
			// Each item is centred and drawn with the default button background instead of the
			// plain dialog item style.
			ArrayAdapter<String> scheduleAdapter = new ArrayAdapter<String>(SavedFavoritesV2.this, android.R.layout.select_dialog_item,
					openHouseSchedules){
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null) { 
								convertView = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
							}
							TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
							tv1.setGravity(Gravity.CENTER_HORIZONTAL);
							tv1.setBackgroundResource(android.R.drawable.btn_default);
							tv1.setText(getItem(position));
							return convertView;
						}
			};
			DialogInterface.OnClickListener listItemListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The chosen schedule object itself, not the formatted text, is passed on so
					// the calendar gets the raw start and end times.
					OpenHouseSchedules openHourSchedule = scheduleList.get(which);
					getShareDataAndPosttoCalendar(place, msg, openHourSchedule);
				}

			};
			builder.setAdapter(scheduleAdapter, listItemListener);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Runs the share-data request through SearchRunnable with a loading message, and the calendar
	 * is opened from doneLoading.
	 */
	private void getShareDataAndPosttoCalendar(final Property place, final String msg, final OpenHouseSchedules openHourSchedule)
	{
		SearchRunnable getSharingData = new SearchRunnable(this,
				1, this.getString(R.string.loading),
				false) {
			// Carries the fetched share from doSearch to doneLoading; it stays null when the
			// server returns no response.
			Share shareData;

			@Override
			protected void doSearch() {
				Response response = SearchProvider
						.getInstance()
						.getEmailSharingData(place.getPropId(), "O", _brandConfig != null ? _brandConfig.getBrandCode() : null);
				// A null response or share is allowed; the calendar description then just leaves
				// the share text and link out.
				shareData = (response!=null) ? response.getShare() : null;
			}

			@Override
			protected void doneLoading() {
				/* Post it on the calendar */
				addAndOpenCalender(place, msg, openHourSchedule, shareData);
			}

		};
		getSharingData.go();
	}
	
	/**
	 * Fills an ACTION_EDIT calendar intent with begin and end times, title, location and
	 * description, then lets the user confirm the event.
	 */
	private void addAndOpenCalender(Property place, String msg, OpenHouseSchedules openHourSchedule, Share shareData)
	{
		try
		{
			FlurryLogger.logFlurryEvent("01-Open House", "Where", "Property Details");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
			// Start and end times must match "yyyy-MM-dd HH:mm". If either fails to parse, the
			// calendar is not opened, a crash report is logged and a short message is shown.
			Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
			calendarIntent.setType("vnd.android.cursor.item/event");
			Log.i("Start Date", openHourSchedule.getStartTime()+":"+formatter.parse(openHourSchedule.getStartTime()).toString());
			calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, formatter.parse(openHourSchedule.getStartTime()).getTime());
			calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false); 
			// Non-empty remarks are placed after two line breaks and a "Note: " prefix at the end
			// of the description.
			String note = openHourSchedule.getRemarks();
			if ((note != null) && (note.length() > 0)) {
				note = "\n\nNote: " + note;
			}
			String shareMessage = (shareData != null) ? shareData.getMessage() : null;
			String shareUrl = (shareData != null) ? shareData.getUrl() : null;
			// The description joins share message, share URL and note with no separator between
			// message and URL; each missing part counts as empty.
			calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, ((shareMessage == null) ? "" : shareMessage) + "" + ((shareUrl == null) ? "" : shareUrl) + ((note == null) ? "" : note));
			// The location is written as street, city, state and zip, for example "1 Main St,
			// Springfield, IL 62701".
			calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, place.getStreet() + ", " + place.getCity() + ", " + place.getState()+" " + place.getZip());
			Log.i("End Date", openHourSchedule.getStartTime()+":"+formatter.parse(openHourSchedule.getEndTime()).toString());
		    calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, formatter.parse(openHourSchedule.getEndTime()).getTime());
		    calendarIntent.putExtra(CalendarContract.Events.TITLE, msg);
			startActivity(calendarIntent);
		}
		catch (ParseException e)
		{
			CrashReporter.Log(CrashReporter.getStackTrace(e));
			Toast.makeText(this, R.string.open_house_calendar_error,
					Toast.LENGTH_LONG).show();
		}

	}

}
