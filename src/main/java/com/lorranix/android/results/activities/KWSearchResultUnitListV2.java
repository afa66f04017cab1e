/*
 * Builds the unit list for one place with a KW unit listings adapter in place of the default one.
 * It keeps the base class order of steps: layout, location check, brand, list, header, call
 * button, listeners, footer. Unlike the base version, it creates a new adapter on every call and
 * leaves the list background unset.
 */
package com.lorranix.android.results.activities;

import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.results.adapters.KWUnitListingsAdapter;

public class KWSearchResultUnitListV2 extends SearchResultUnitListV2 {

    @Override
    protected void setupPropertyList() {
        setContentView(R.layout.advanced_ui_property_list);

        // With no location an error dialog is shown and the list is never built.
        if (_currentLocation == null)
        {
            doAlertDialog(getString(R.string.proplist_error), true);
            return;
        }

        _brandConfig = _currentLocation != null ? _currentLocation.getBrand() : null;
        // A location without its own brand falls back to the home brand.
        if ( _brandConfig == null)
            _brandConfig = SearchProvider.getHomeBrand();

        glide = Glide.with(this);

        _lv = (ListView) findViewById(R.id.ResultList);
        // The adapter goes straight onto the list and is not stored in the adapter field.
        _lv.setAdapter(new KWUnitListingsAdapter(_currentLocation, _currentLocation.getBrand(), this, R.layout.location_item_v2, glide));
        _lv.setOnItemClickListener(this);
        _lv.setVerticalScrollBarEnabled(false);
        _lv.setVerticalFadingEdgeEnabled(false);
        _lv.setCacheColorHint(0);
        addHeaderBar();

        _callButton =  findViewById(R.id.TopBarCall);
        setupButtonListeners();
        // Attaches the paging footer last, once the list and its adapter are in place.
        updateFooter();
    }

}
