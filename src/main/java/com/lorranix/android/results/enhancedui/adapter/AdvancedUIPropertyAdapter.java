/*
 * Builds the rows of a property detail list on top of PropertyAdapter, with black text on a light
 * grey background. It inserts an indicator row at position 2, ends the list with a disclaimer row,
 * and shifts every other position down by one before handing it to the parent adapter. The header,
 * listing, description, additional-feature and nearby-sold rows are built in code as tables, and
 * each gets key and value rows only when its section is expanded. The indicator row shows
 * price-reduced, new-listing and open-house badges, and it hooks the calendar icon to the listener
 * given to the constructor.
 */
package com.lorranix.android.results.enhancedui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.PropertyAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AdvancedUIPropertyAdapter  extends PropertyAdapter {
	
	/**
	 * Click handler for the calendar icon. updateIndicators attaches it only when an open-house
	 * indicator carries at least one schedule.
	 */
	View.OnClickListener calListener = null;
	
	public AdvancedUIPropertyAdapter(Activity act, Property prop, 
			View.OnClickListener nextButtonListener,
			View.OnClickListener prevButtonListener,
			AdapterView.OnItemClickListener contactButtonListener,
			  View.OnClickListener calListener, BrandingInformation branding) {
		super (act, prop, nextButtonListener, prevButtonListener, contactButtonListener, branding);
		this.calListener  = calListener;
		// Entry 4 of the inherited flagMap is switched on before any row is built.
		this.flagMap.put(4, true);
		textColor = Color.BLACK;
		bgColor = Color.parseColor("#FFdfdfdf");
	}
	
	@Override
	public int getCount() {
		// The inherited c21ItemsCount is reset to 0 each time the row count is read.
		c21ItemsCount = 0;
		 
		String compName = _currentProperty.getCompName();
		
		// With a company name the list has 8 rows. Positions 0 and 1 come from the parent, 2 is
		// the indicator row, 3 to 6 map to parent positions 2 to 5, and 7 is the disclaimer.
		// Without a company name there are 7 rows and the disclaimer moves to position 6.
		if (compName != null && compName.length() > 0) {
			return 8;
		} else {
			return 7;
		}
	}
	
	/**
	 * Fills the header with the address, the beds and baths summary and the price, all in white.
	 * It also prepares the shared placeholder bitmap and shows the previous and next buttons
	 * according to where the current property sits in its iterator.
	 */
	protected void setupTopView(LinearLayout topLayout, Context context) {
		
		TextView addressText = (TextView) topLayout.findViewById(R.id.AddressText);
		addressText.setTextColor(Color.WHITE);
		
		//If unit is longer than 5 chars, it's part of the address
		if (_currentProperty.getUnit() != null && _currentProperty.getUnit().length() <=5) {			
			// A unit of, say, 2 characters is appended after a single space. A null unit also
			// falls to the else branch, so only the street is shown.
			addressText.setText(_currentProperty.getStreet() + " " + _currentProperty.getUnit());
		} else {
			addressText.setText(_currentProperty.getStreet());
		}
		
		TextView bedsBathsText  = (TextView) topLayout.findViewById(R.id.BedsBathsText);
		String beds_and_baths_text = _currentProperty.getBasicDisplay();
		if (beds_and_baths_text != null && beds_and_baths_text.length() > 0) {
			bedsBathsText.setText(beds_and_baths_text);
			bedsBathsText.setTextColor(Color.WHITE);
			bedsBathsText.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so an empty summary takes no room in the header.
			bedsBathsText.setVisibility(View.GONE);
		}
		
		
		TextView priceText = (TextView) topLayout.findViewById(R.id.PriceText);
		priceText.setText(_currentProperty.getPrice());
		priceText.setTextColor(Color.WHITE);
		
		// The placeholder is decoded and scaled once, then reused while _downloadingBitmap stays
		// set. Its height is three quarters of the icon size, so an icon size of 100 gives a 100
		// by 75 bitmap.
		if (_downloadingBitmap == null) {
			Bitmap tmp_bmp = BitmapFactory.decodeResource(context.getResources(), 
					R.drawable.downloading_new);
			int w = ProjectUtil.getPropertyIconSize();
			int h = (int)((float)w*(3.0f/4.0f));
			_downloadingBitmap = Bitmap.createScaledBitmap(tmp_bmp, w, h, false);
		}
		
		Button prev_but = (Button) topLayout.findViewById(R.id.PrevProperty);
		//Hide the prev button if this is the first property
		if (_currentProperty.getIterator().isFirst()) {
			// INVISIBLE keeps the button's space so the header layout does not shift. The click
			// listener is attached only in the visible branch.
			prev_but.setVisibility(View.INVISIBLE);
		} else {
			prev_but.setVisibility(View.VISIBLE);
			prev_but.setOnClickListener(_prevlisten);
		}
		
		Button next_but = (Button) topLayout.findViewById(R.id.NextProperty);
		//Hide the next button if this is the last property
		if (_currentProperty.getIterator().isLast()) {
			next_but.setVisibility(View.INVISIBLE);
		} else {
			next_but.setVisibility(View.VISIBLE);
			next_but.setOnClickListener(_nextlisten);
		}
	}
	
	/**
	 * Returns a table row for a titled listing section, with a centred title that is empty when
	 * the title is null. When isExpand is true and listingInfo is non-null, it adds one key and
	 * value row per entry. Each call takes a fresh id from the shared COMPONENT_IDS counter.
	 */
	protected View setupPropertyInfo(Context context,
			 String title, List<String[]> listingInfo, boolean isExpand) {	
		
		TableLayout table = new TableLayout(context);
		table.setId(++COMPONENT_IDS);
		table.setBackgroundColor(bgColor);
		TextView title_view = new TextView(context);
		title_view.setTextColor(textColor);
		title_view.setText(title==null?"":title);
		title_view.setGravity(Gravity.CENTER_HORIZONTAL);
		table.addView(title_view);
		
		//If we are expanding or expanded, then add extra data
		if (listingInfo!=null && isExpand) {
			getListingExpandInfo(context, title, table, listingInfo.iterator());
		}
		
		// AbsListView params are used because the table is returned directly as a list row.
		table.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		return table;
	}
	
	/**
	 * Uses descriptionInfo[0] as the centred title and lets getExpandedPropertyDesc add the body
	 * when expanded. A null array yields a LinearLayout holding a zero-size TextView, an empty row
	 * painted in the background colour, so the list position still gets a view.
	 */
	protected View setupDiscriptionInfo(Context context,
			String[] descriptionInfo, boolean isExpand) {
		
		if (descriptionInfo != null) {
			TableLayout table = new TableLayout(context);
						
			table.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			table.setId(++COMPONENT_IDS);
			table.setBackgroundColor(bgColor);
			TextView title_view = new TextView(context);
			title_view.setTextColor(textColor);
			
			String title = null;
			if (descriptionInfo != null && descriptionInfo.length > 0) {
				title = descriptionInfo[0];
			}
			
			title_view.setText(title==null?"":title);
			title_view.setGravity(Gravity.CENTER_HORIZONTAL);
			title_view.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			table.addView(title_view);
			
			if (isExpand) {
				getExpandedPropertyDesc(context, descriptionInfo, table);
			} 
			
			return table;
		} else {
			LinearLayout d = new LinearLayout(context);
			
			TextView title_view = new TextView(context);
			
			d.addView(title_view, new LinearLayout.LayoutParams(0, 0));
			
			d.setBackgroundColor(bgColor);
			
			return d;
		}
	}

	/**
	 * Works like the description row. A non-empty list gives a table headed by the
	 * additional_features string, with feature rows added only when expanded. A null or empty list
	 * gives a placeholder row whose only child is zero-size.
	 */
	protected View setupAdditionalInfo(Context context, List<String[]> items, boolean isExpand) {
		
		if (items != null && items.size() > 0) {
			TableLayout additional = new TableLayout(context);
			additional.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			additional.setId(++COMPONENT_IDS);
			additional.setBackgroundColor(bgColor);
			TextView view = new TextView(context);
			view.setText(act.getString(R.string.additional_features));
			view.setId(++COMPONENT_IDS);
			view.setTextColor(textColor);
			
			TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT, 
					TableLayout.LayoutParams.WRAP_CONTENT);
			
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			additional.addView(view, tableParams);
			
			//If we are expanding or expanded, then add extra data
			if (items != null && items.size() > 0 && isExpand) {
				getExpandedAdditionalFeatures(context, items, additional);
			}
			return additional;
		} else {
			LinearLayout additional = new LinearLayout(context);
			additional.addView(new TextView(context), new LinearLayout.LayoutParams(0, 0));

			additional.setBackgroundColor(bgColor);
			
			return additional;
		}
	}
	
	
	/**
	 * Appends one TableRow per entry to listing_tbl, with element 0 as the key and element 1 as
	 * the value. A null entry or a shorter array gives empty strings, so an entry of length 1
	 * shows its key with a blank value.
	 */
	@Override
	protected void getListingExpandInfo(Context context, String title, TableLayout listing_tbl, Iterator<String[]> listing_info) {
		listing_tbl.setBackgroundColor(bgColor);
		
		TableLayout.LayoutParams tbl_row_params = new TableLayout.LayoutParams
					(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		
		// Each row gets its own copy of the params. The first margins carry a top offset of
		// 7, and the loop then resets the top margin to 0.
		tbl_row_params.setMargins(leftMarginStart+leftMarginIncrement, 7, leftMarginStart, 0);		
		
		while (listing_info.hasNext()) {
			String[] broken_str = listing_info.next();
			
			TableRow tROW = new TableRow(context);	
			tROW.setBackgroundColor(bgColor);
			tROW.setLayoutParams(new TableLayout.LayoutParams(tbl_row_params));
			
			tbl_row_params.setMargins(leftMarginStart+leftMarginIncrement, 0, leftMarginStart, 0);
			
			TextView keyText = new TextView(context);
			keyText.setGravity(Gravity.LEFT);
			String keyText_content = "";
			if (broken_str != null && broken_str.length > 0) {
				keyText_content = broken_str[0];
			}
			keyText.setText(keyText_content);
			keyText.setTextColor(textColor);
			
			// The key column wraps its content. The value below gets weight 1, so it takes the
			// remaining row width and wraps onto several lines instead of pushing the row wider.
			TableRow.LayoutParams rowParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			keyText.setLayoutParams(rowParam);
			keyText.setSingleLine(false);
			
			tROW.addView(keyText);
			
			// Add the value text.
			
			TextView valueText = new TextView(context);
			valueText.setGravity(Gravity.LEFT);
			String broken_str_content = "";
			if (broken_str != null && broken_str.length > 1) {
				broken_str_content = broken_str[1];
			}
			valueText.setText(broken_str_content);
			valueText.setTextColor(textColor);
			rowParam = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
			TableRow.LayoutParams.WRAP_CONTENT, 1);
			// A 4 pixel left margin separates each value from its key.
			rowParam.setMargins(4, 0, 0, 0);
			valueText.setLayoutParams(rowParam);
			valueText.setSingleLine(false);
			
			tROW.addView(valueText);
			
			listing_tbl.addView(tROW);

		}
	}

	
	
	/**
	 * Builds the nearby-sold header row as a tab: a centred label on the tab background with an
	 * image aligned to the right. Only when isSelected is true and compSalesSavedResults is
	 * non-null does it use the selected tab, a down arrow and the expanded rows from
	 * getExpandedCompareProp. Every other case draws the unselected tab and the nextprop image
	 * with no rows.
	 */
	@Override
	protected View showCompareProp(Context context, String label, PlaceResults compSalesSavedResults, boolean isSelected) {
		TableLayout tb = new TableLayout(context);
		tb.setBackgroundColor(bgColor);
		
		RelativeLayout selectionFrame = new RelativeLayout(context);
		selectionFrame.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));

		TextView selectionLabel = new TextView(context);
		selectionLabel.setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT));
		selectionLabel.setText(label);
		selectionLabel.setPadding(0, ProjectUtil.getPixels(5.0f), 0, 0);
		selectionLabel.setTextColor(textColor);
		selectionLabel.setGravity(Gravity.CENTER);
		if (isSelected && compSalesSavedResults != null) {
			selectionFrame.setBackgroundResource(R.drawable.tab_style_select);
		} else {
			selectionFrame.setBackgroundResource(R.drawable.tab_style_unselect);
		}

		ImageView imageView = new ImageView(context);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if(isSelected && compSalesSavedResults != null) {
			imageView.setImageResource(android.R.drawable.arrow_down_float);
		} else {
			imageView.setImageResource(R.drawable.nextprop);
		}
		imageView.setLayoutParams(rlParams);
		selectionFrame.addView(imageView);

		// The label is added after the image, so RelativeLayout draws it on top while the image
		// keeps to the right edge.
		selectionFrame.addView(selectionLabel);
		tb.addView(selectionFrame);
		
		if (isSelected && compSalesSavedResults != null) {
			getExpandedCompareProp(context, compSalesSavedResults, tb);			
		}
		
		tb.setTag("NEARBY_SOLD");
		
		return tb;
	}
	
	/**
	 * Maps list positions onto the parent adapter around the two rows this class inserts (see
	 * getCount for the mapping). The indicator row at position 2 is inflated fresh on every call
	 * and never taken from convertView.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position < 2) {
			return super.getView(position, convertView, parent);
		} else if (position == 2) {
			View v = View.inflate(parent.getContext(), R.layout.detail_indicator, null);
			updateIndicators(v);
			return v;
		} else if (position == getCount()-1){
			return getDisclaimerView(_currentProperty.getDisclaimer(), _currentProperty.getDisclaimerLogo(), parent.getContext(), true);
		}else if (position > 2) {
			
			// Subtracting 1 skips over the indicator row, so the parent positions stay contiguous.
			return super.getView(position - 1, convertView, parent);
		}
		return parent;
	}

	/**
	 * Fills the inflated indicator view from the property's long indicators. When at least one
	 * indicator exists, it first hides every badge, every text and the calendar icon, shows the
	 * strip, and then reveals only the types present. When there are none, the strip is hidden and
	 * the badges are left as inflated.
	 */
	private void updateIndicators(View v){
		View ohIcon = v.findViewById(R.id.ivOh);
		View prIcon = v.findViewById(R.id.ivPr);
		View nlIcon = v.findViewById(R.id.ivNl);
		View calIcon = v.findViewById(R.id.calIcon);
		View indicatorsStrip = v.findViewById(R.id.indicatorsStrip);
		TextView ohText = (TextView)v.findViewById(R.id.ohText);
		TextView prText = (TextView)v.findViewById(R.id.prText);
		TextView nlText = (TextView)v.findViewById(R.id.nlText);
		Indicators indicators = _currentProperty.getLongIndicators();
		Collection<Indicator> indicator = null;
		if(indicators != null ){
			indicator = indicators.getIndicators();
		}
		
		if(indicator != null && indicator.size() > 0){
			prText.setVisibility(View.GONE);
			prIcon.setVisibility(View.GONE);
			
			nlText.setVisibility(View.GONE);
			nlIcon.setVisibility(View.GONE);
			
			ohText.setVisibility(View.GONE);
			ohIcon.setVisibility(View.GONE);
			
			calIcon.setVisibility(View.GONE);
			
			indicatorsStrip.setVisibility(View.VISIBLE);
			indicatorsStrip.setBackgroundResource(R.drawable.agent_broker_bg);
			
			List<OpenHouseSchedules> ohSchedules = null;
			
			// Types are matched case-insensitively and unknown types are skipped. A known type's
			// icon is shown even when its message is empty, but its text appears only for a
			// non-empty message. For example, PR with a message plus OH without schedules shows
			// the PR icon and text and the OH icon, but no calendar icon.
			for (Indicator ind : indicator) {
				if("PR".equalsIgnoreCase(ind.getType())){
					prIcon.setVisibility(View.VISIBLE);
					String message = ind.getMessage();
					if(message != null && message.length() > 0){
						prText.setText(message);
						prText.setVisibility(View.VISIBLE);
					}
				}else if("NL".equalsIgnoreCase(ind.getType())){
					nlIcon.setVisibility(View.VISIBLE);
					String message = ind.getMessage();
					if(message != null && message.length() > 0){
						nlText.setText(message);
						nlText.setVisibility(View.VISIBLE);
					}
				}else if("OH".equalsIgnoreCase(ind.getType())){
					ohSchedules = ind.getSchedules();
					ohIcon.setVisibility(View.VISIBLE);
					String message = ind.getMessage();
					if(message != null && message.length() > 0){
						ohText.setText(message);
						ohText.setVisibility(View.VISIBLE);
					}
					// This is the only place the calendar icon is shown and made clickable.
					if(ohSchedules != null && ohSchedules.size() > 0){
						calIcon.setVisibility(View.VISIBLE);
						calIcon.setOnClickListener(calListener);
					}
				}
			}
			
			
		}else{
			indicatorsStrip.setVisibility(View.GONE);
		}
		
	}
}
