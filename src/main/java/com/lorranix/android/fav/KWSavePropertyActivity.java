/*
 * Applies the same luxury-view rule to a place that is being saved. The parent fills the screen,
 * then the view is hidden and shown again only when the place's short indicators include type
 * "LX", ignoring case.
 */
package com.lorranix.android.fav;

import android.view.View;

import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

import java.util.Collection;

public class KWSavePropertyActivity extends SavePropertyActivity {
	@Override
	protected void applyData(AbstractPlace abstractPlace){
		super.applyData(abstractPlace);
		View view = findViewById(com.lorranix.android.kw.lib.R.id.luxury);
		if (view != null){
			//THis is only for KW
			view.setVisibility(View.GONE);
			Indicators indicatorsSum = abstractPlace.getShortIndicators();
			Collection<Indicator> indicators = null;
			// With no indicators, the view stays hidden.
			if (indicatorsSum != null){
				indicators = indicatorsSum.getIndicators();	
			}


			if (indicators != null && indicators.size() > 0){
				for (Indicator indicator: indicators){
					indicator.getType();
					if ("LX".equalsIgnoreCase(indicator.getType())){
						view.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
}
