/*
 * Lists the units inside a Location, reusing SAListingsAdapter's row binding and then rewriting
 * the street line to put the unit before the address.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;

public class SAUnitListingsAdapter extends SAListingsAdapter {

    private final static String TAG = "SAUnitListingsAdapter";

    public SAUnitListingsAdapter(Location location, BrandingInformation brand,
                                 Activity parent, int listItemsId, RequestManager requestManager) {
        super(location, brand, parent, listItemsId, requestManager);
    }

    /**
     * Swaps the Location being listed and asks the list to rebind its rows.
     */
    public void setLocation(Location _location) {
        mResults = (Location) _location;
        notifyDataSetChanged();
    }

    @Override
    protected void populateLayout(int position, View convertView) {
        // The parent fills the whole row first; only the street text is then replaced.
        super.populateLayout(position, convertView);
        TextView streetText = convertView.findViewById(R.id.street);

        AbstractPlace listing = (AbstractPlace) mResults.getPlace(position);
        if (listing == null)
            return;

        String address = listing.getStreet();
        if (address != null) {
            String unit = listing.getUnit();
            // A unit "4B" on street "Main" shows the units string, then "4B, Main".
            streetText.setText(mResultsUI.getString(R.string.units_str) + " " + unit + ", " + address);
            streetText.setVisibility(View.VISIBLE);
        } else {
            streetText.setVisibility(View.GONE);
        }
    }

}
