/*
 * Adds the luxury label to each favourite row. After the parent fills the row, the label is
 * hidden, then shown with the indicator's message text when the property carries an indicator of
 * type "LX", ignoring case.
 */
package com.lorranix.android.fav;

import android.view.View;
import android.widget.TextView;

import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.SavedProperty;

import java.util.Collection;

public class KWSavedFavoritesV2 extends SavedFavoritesV2 {

	/**
	 * Populate the unit info for the favorite property
	 */
	@Override
	protected void populateSavedProperty(View row, SavedProperty savedProperty){
		super.populateSavedProperty(row,savedProperty);

		TextView luxuryView = (TextView) row.findViewById(com.lorranix.android.kw.lib.R.id.luxury);
		if (luxuryView != null){
			//THis is only for KW
			luxuryView.setVisibility(View.GONE);
			Collection<Indicator> indicators = null;

			Indicators indicatorsObj = savedProperty.getProp().getIndicators();
			if (indicatorsObj != null){
				indicators = indicatorsObj.getIndicators();
			}

			if (indicators != null && indicators.size() > 0){
				for (Indicator indicator: indicators){
					// Each match overwrites the text, so if there are several such indicators, the
					// last one's message is shown.
					if ("LX".equalsIgnoreCase(indicator.getType())){
						luxuryView.setVisibility(View.VISIBLE);
						luxuryView.setText(indicator.getMessage());
					}
				}
			}
		}
	}
	
}
