/*
 * Shows one unit of a multi-unit property in a window sized as a dialog. onCreate sizes the window
 * from the device dimensions. setupResultScreen picks the brand, adds a header with close and call
 * buttons, and fills the detail list with MultiUnitPropertyAdapter. That adapter hides the usual
 * address, beds/baths and price rows, showing the price only when a "PR" indicator exists. It also
 * moves previous/next navigation into the header, bounded by the unit's _myIndex and its parent's
 * _maxCapacity.
 */
package com.lorranix.android.results;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.PropertyAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

import java.util.Collection;

public class UnitDetail extends ResultDetail {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set dialog window layout size and position
        WindowManager.LayoutParams windowManager = getWindow().getAttributes();
        // The window sits 2% of the device height from the top and takes 82% of the height and 95%
        // of the width; on a 1000 px tall screen that gives y 20 and height 820.
        windowManager.y = (int) (ProjectUtil.DEVICE_HEIGHT * 0.02);
        windowManager.height = (int) (ProjectUtil.DEVICE_HEIGHT * 0.82);
        windowManager.width = (int) (ProjectUtil.DEVICE_WIDTH * 0.95);
        getWindow().setAttributes(windowManager);

    }


    @Override
    protected void addHeaderBar(final boolean isMap){

        RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.HeaderBar);

        if ((headerBar != null) && (findViewById(R.id.navView) == null)) {

            View headerLayout = View.inflate(this, R.layout.unit_detail_header, null);

            // Without a brand, the header color falls back to the app_header_background resource.
            int dHeader = _brandConfig != null ? _brandConfig.getBackgroundColor() :  getResources().getColor(
                    R.color.app_header_background);
            headerLayout.setBackgroundColor(dHeader);

            headerLayout.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            View callButton = headerLayout.findViewById(R.id.TopBarCall);
            if(callButton != null)
                callButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ProjectUtil.displayContactDialog(UnitDetail.this, _currentProperty.getBrand(), _currentProperty, "P");
                    }
                });

            headerBar.addView(headerLayout);

        }
    }

    @Override
    protected void setupResultScreen() {

        setContentView(R.layout.result_detail);

        // A unit without its own brand uses the home brand, so the null checks on _brandConfig
        // below normally see a value.
        _brandConfig = _currentProperty != null ? _currentProperty.getBrand() : null;

        if (_brandConfig == null) {
            _brandConfig = SearchProvider.getHomeBrand();
        }

        // The header is added before the error check, so the close button exists even when the
        // check ends setup early.
        addHeaderBar(true /*isMap*/);

        if (checkErrorConditions(_currentProperty)) {
            return;
        }

        _catlist = (ListView) findViewById(R.id.DetailList);

        backgroundImageGet(this);
        initHeaderButtons(this);

        // set the list adapter
        MultiUnitPropertyAdapter adapter = new MultiUnitPropertyAdapter(
                _currentProperty, new IterateListener(5,
                this), new IterateListener(6,
                this), new GalleryListener(), _brandConfig);

        _catlist.setOnItemClickListener(this);
        _catlist.setVerticalScrollBarEnabled(false);

        _catlist.setBackgroundColor(_brandConfig != null ? _brandConfig.getBackgroundColor() : Color.BLACK);
        _catlist.setAdapter(adapter);
        _catlist.setCacheColorHint(0);
        _catlist.setDividerHeight(0);

    }

    @Override
    protected void doBigScreen(int position) {
        // Does nothing when the property has no images. Otherwise PhotoShow is handed the property
        // statically before its intent starts at the given position.
        if (_currentProperty.hasImages()) {
            PhotoShow.setProperty(_currentProperty);
            ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoShow", "position", position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // While a server call is active no menu is shown; otherwise the base menu is built and
        // item 6 removed.
        if (SearchRunnable.isServerCallActive) {
            return false;
        }

        boolean x = super.onCreateOptionsMenu(menu);
        menu.removeItem(6);

        return x;
    }

    /**
     * _myIndex is zero-based, so index 0 of a capacity of 3 reads "1 of 3".
     */
    private void updateViewingCount(ViewGroup topBar) {

        TextView countText = (TextView) topBar
                .findViewById(R.id.viewingCount);
        countText.setText(getString(R.string.units_str) + " " + 
                (_currentProperty._myIndex + 1) +
                " " + getString(R.string.of_str) + " " + 
                (_currentProperty._parent._maxCapacity));

    }

    class MultiUnitPropertyAdapter extends PropertyAdapter {

        public MultiUnitPropertyAdapter(Property property,
                View.OnClickListener prevListen, View.OnClickListener nextListen, AdapterView.OnItemClickListener galleryListen, BrandingInformation brand) {

            super(UnitDetail.this, property, prevListen, nextListen, galleryListen, brand);

        }

        @Override
        protected void setupTopView(LinearLayout topView, Context context) {

            TextView address = (TextView) topView.findViewById(R.id.AddressText);
            TextView bedsBaths = (TextView) topView
                    .findViewById(R.id.BedsBathsText);

            TextView price = (TextView) topView.findViewById(R.id.PriceText);

            address.setVisibility(View.GONE);
            bedsBaths.setVisibility(View.GONE);
            price.setVisibility(View.GONE);

            // The price row shows the price, two spaces and the indicator message, only for an
            // indicator of type "PR", matched case-insensitively. If several match, the last one
            // wins.
            if (_currentProperty != null) {
                final Indicators indicators = _currentProperty.getLongIndicators();
                Collection<Indicator> specIndicators = (indicators != null) ? indicators.getIndicators() : null;


                if ((specIndicators != null) && (specIndicators.size() > 0)) {
                    for (Indicator i : specIndicators) {

                        if ("PR".equalsIgnoreCase(i.getType())) {
                            price.setText(_currentProperty.getPrice() + "  "
                                    + i.getMessage());
                            price.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            /* Setup the Next and Prev buttons */
            setupPrevNextButtons(topView);
        }

        @Override
        protected void setupPrevNextButtons(LinearLayout topView) {

            topView.findViewById(R.id.PrevProperty).setVisibility(View.GONE);
            topView.findViewById(R.id.NextProperty).setVisibility(View.GONE);

            RelativeLayout headerBar = (RelativeLayout)UnitDetail.this.findViewById(R.id.HeaderBar);

            ImageButton prevButton = (ImageButton)headerBar.findViewById(R.id.prevButton);

            if (_currentProperty._myIndex > 0) {
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setOnClickListener(_prevlisten);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
            }


            ImageButton nextButton = (ImageButton)headerBar.findViewById(R.id.nextButton);

            if (_currentProperty._myIndex < (_currentProperty._parent._maxCapacity - 1)) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(_nextlisten);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }


            updateViewingCount(headerBar);
        }

    }


}
