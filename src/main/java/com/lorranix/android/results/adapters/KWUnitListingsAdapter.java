/*
 * Binds unit listings by running the full listing binding and then replacing the street line with
 * a unit prefix.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;

public class KWUnitListingsAdapter extends KWListingsAdapter{
	
	public KWUnitListingsAdapter(AbstractPlace results, BrandingInformation brand, Activity resultsUI, int listItemResource, final RequestManager glide) {
		super(results, brand,resultsUI,listItemResource,glide);
	}
	
	protected void populateLayout(final int position, final View convertView) {
		
		// The parent binding runs first, so the street text set below overwrites the one it wrote.
		super.populateLayout(position, convertView);
		
		TextView streetView = (TextView) convertView.findViewById(R.id.street);
		final AbstractPlace p = mResults.getPlace(position);

		if(p==null)
			return;
		
		String streetLable = p.getStreet();
		
		if(streetLable!=null){
			String unit = p.getUnit();
			// If the units string is "Unit", a unit of "4B" on "12 Main St" is shown as "Unit 4B,
			// 12 Main St".
			streetView.setText(mResultsUI.getString(R.string.units_str)+" "+unit+", "+ streetLable);
			streetView.setVisibility(View.VISIBLE);
		}else{
			streetView.setVisibility(View.GONE);
		}
	}
}
