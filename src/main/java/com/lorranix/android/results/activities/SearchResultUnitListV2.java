/*
 * Lists the units of one place, _currentLocation, in a ListView, with a footer that pages in more
 * units and shows a count and the disclaimer. setupPropertyList builds the list, creating the
 * adapter only once, and then calls updateFooter. nextPage runs _currentLocation.forwardFill in a
 * SearchRunnable; on success, updateResultsList points the adapter at the location again, rebuilds
 * the footer and scrolls to currentPosition. setupDiscView fills a disclaimer view from a place
 * and falls back to the parent's logo and text.
 */
package com.lorranix.android.results.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.results.ISearchResultsUnitList;
import com.lorranix.android.results.adapters.SAUnitListingsAdapter;
import com.lorranix.android.results.enhancedui.AdvancedUIPropertyList;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

public class SearchResultUnitListV2 extends AdvancedUIPropertyList implements ISearchResultsUnitList {

    /**
     * Inflated once in getFooterView, then removed and added again by each updateFooter call.
     */
    private  View footerView;
    /**
     * Created on the first setup and kept across rebuilds, so only its location is replaced after
     * a page load.
     */
    ListAdapter adapter = null;
    /**
     * Caps the number shown on the load-more button.
     */
    protected int RESULT_SIZE = 10;
    /**
     * The row to scroll to after a page load, set from the place count once the load succeeds.
     */
    private int currentPosition = 0;
    private final int LIST_ITEMS_ID = R.layout.location_item_v2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ProjectUtil.isAppKilled(this))
            return;

    }
    @Override
    protected void setupPropertyList() {
        // The layout is set before the location check, so the error dialog appears over an empty
        // screen.
        setContentView(R.layout.advanced_ui_property_list);

        if (_currentLocation == null)
        {
            doAlertDialog(getString(R.string.proplist_error), true);
            return;
        }

        _brandConfig = _currentLocation != null ? _currentLocation.getBrand() : null;
        if ( _brandConfig == null)
            _brandConfig = SearchProvider.getHomeBrand();

        _lv = (ListView) findViewById(R.id.ResultList);
        glide = Glide.with(this);

        if (adapter == null)
            adapter = new SAUnitListingsAdapter(_currentLocation, _currentLocation.getBrand(), this, LIST_ITEMS_ID, glide);

        _lv.setAdapter(adapter);
        _lv.setOnItemClickListener(this);
        _lv.setVerticalScrollBarEnabled(false);
        _lv.setVerticalFadingEdgeEnabled(false);
        _lv.setCacheColorHint(0);
        // Uses the brand background color, or black when no brand could be found, not even the
        // home brand.
        _lv.setBackgroundColor(this._brandConfig != null ? _brandConfig.getBackgroundColor(): Color.BLACK);

        addHeaderBar();

        _callButton =  findViewById(R.id.TopBarCall);
        setupButtonListeners();
        updateFooter();
    }

    /**
     * Removing the old footer before adding the new one keeps a single footer across repeated
     * calls.
     */
    protected void updateFooter() {
        _lv.removeFooterView(footerView);
        footerView = getFooterView();
        _lv.addFooterView(footerView);
    }
    public  View getFooterView() {
        if (footerView == null)
            footerView = View.inflate(this, R.layout.advanced_ui_search_list_footer, null);

        // Keeps the footer from acting as a selectable row of the list.
        footerView.setFocusable(false);
        footerView.setClickable(false);

        // Same paging rule as the results list: for example, 23 units in total, 20 loaded and
        // RESULT_SIZE 10 give 3 remaining, so the button offers 3.
        if ((_currentLocation != null) && (_currentLocation.placeCount() < _currentLocation.getTotalPlaces())) {
            Button pageButton = (Button) footerView.findViewById(R.id.nextPageButton);
            pageButton.setVisibility(View.VISIBLE);

            int totalLoadCount = _currentLocation.getTotalPlaces() - _currentLocation.placeCount();
            pageButton.setText(getString(R.string.load_str) + " " + (totalLoadCount > RESULT_SIZE ? RESULT_SIZE : totalLoadCount) + " " + getString(R.string.more_str));
            pageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    nextPage();
                }

            });
        }else {
            footerView.findViewById(R.id.nextPageButton).setVisibility(View.GONE);
        }

        if (this._currentLocation != null) {
            TextView footerCourtesyText = (TextView) footerView.findViewById(R.id.courtesyText);
            ImageView disclaimerLogo = (ImageView) footerView.findViewById(R.id.disclimerLogo);

            // The disclaimer and logo come from the first unit, so this step needs at least one
            // place in the location.
            String disc =   _currentLocation.getPlace(0).getDisclaimer();
            disclaimerLogo.setImageBitmap(_currentLocation.getPlace(0).getDisclaimerLogo());

            TextView countText = (TextView) footerView.findViewById(R.id.countText);
            countText.setText(getString(R.string.viewing_str) + " " + _currentLocation.placeCount() + " " + getString(R.string.of_str) + " " + _currentLocation.getTotalPlaces());

            if (disc != null)
                ProjectUtil.loadHTMLIntoTextView(footerCourtesyText, disc, this);
        }
        return footerView;
    }
    protected void nextPage() {
        FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "More Results");
        CrashReporter.logCrashLyticsLog("Next Page");
        SearchRunnable sr = new SearchRunnable(this, 1, getString(R.string.loading_more_listings)) {
            protected void doSearch() {
                _currentLocation.forwardFill();
            }

            protected void doneLoading() {
                if (DataProvider.getLastError().length() < 1) {
                    // After a successful fill, the position becomes the new unit count; for
                    // example, 30 units after the fill gives position 30. On error only the dialog
                    // is shown.
                    currentPosition = _currentLocation.placeCount();
                    updateResultsList();
                } else {
                    ProjectUtil.doAlertDialog(DataProvider.getLastError(), SearchResultUnitListV2.this, false);
                }
            }
        };
        sr.setCancelable(false);
        sr.go();
    }

    /**
     * this method will update the data within the result list. this should only be called if the list has already been created.
     */
    private void updateResultsList() {
        ((SAUnitListingsAdapter) adapter).setLocation(_currentLocation);

        updateFooter();
        // Applied after the footer rebuild, so the scroll lands on the list as it now stands.
        _lv.setSelection(currentPosition);
    }

    private View getDisclimer(Context context) {

        ViewGroup dv = (ViewGroup) View.inflate(this, R.layout.disclimer_view, null);

        setupDiscView(_currentLocation, dv, context);
        return dv;
    }

    protected View setupDiscView(AbstractPlace place, View view, Context context) {

        // Without a place, or when the place has no logo, the logo of the current location's
        // parent is used.
        Bitmap logo = place != null ? place.getDisclaimerLogo() : null;
        if (logo == null)
            logo = _currentLocation._parent.getDisclaimerLogo();

        // Short disclaimers fall back to the parent's disclaimer
        String text = place != null ? place.getDisclaimer() : "";
        // A null disclaimer, or one shorter than 10 characters, is replaced by the parent's; for
        // example, an 8-character text falls back. A null place gives "" and also falls back.
        if (text == null || text.length() < 10)
        {
            text = _currentLocation._parent.getDisclaimer();
        }
        else
            text = text.trim();

        TextView line = (TextView) view.findViewById(R.id.line);

        ImageView brLogo = (ImageView) view.findViewById(R.id.brlogo);

        // With no logo anywhere, the logo view is removed from the layout rather than left blank.
        if (logo != null) {
            brLogo.setImageBitmap(logo);
            brLogo.setVisibility(View.VISIBLE);

        } else
            brLogo.setVisibility(View.GONE);

        TextView textView = (TextView) view.findViewById(R.id.discText);
        ProjectUtil.loadHTMLIntoTextView(textView, text, context);
        // Makes links in the loaded HTML respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The container does not take clicks or focus, so only the links inside the text respond.
        view.setClickable(false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setVisibility(View.VISIBLE);

        return view;
    }

}
