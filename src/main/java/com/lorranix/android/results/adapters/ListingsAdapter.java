/*
 * Holds the shared state for result list adapters and answers the count and item queries from the
 * place model in mResults; item ids are not used.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.bumptech.glide.RequestManager;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;

public abstract class ListingsAdapter extends BaseAdapter{

	protected AbstractPlace mResults;
	protected BrandingInformation mBrand;
	protected Activity mResultsUI;
	protected final int LIST_ITEMS_ID;
	protected RequestManager mGlide;
	/**
	 * Package-private, so only classes in this package can call it directly.
	 */
	ListingsAdapter(AbstractPlace results,BrandingInformation brand,Activity resultsUI, int listItemResource, final RequestManager glide){
		mResults = results;
		mBrand = brand;
		mResultsUI = resultsUI;
		LIST_ITEMS_ID = listItemResource;
		mGlide = glide;
	}

	/**
	 * Notifying makes the list ask getCount and redraw its rows with the new results.
	 */
	public void setPlaceResults(PlaceResults results) {
		mResults = results;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null model gives zero rows, so getItem is not called until results exist.
		return mResults!=null? mResults.placeCount():0;
	}

	public Object getItem(int position) {
		return mResults.getPlace(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}


}
