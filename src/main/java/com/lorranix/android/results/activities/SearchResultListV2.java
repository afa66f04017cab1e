/*
 * Shows search results one page at a time in a ListView, with a footer that loads further pages
 * when tapped or when an idle scroll reaches the end of the list. continueBuildingUI sets the
 * layout, the scroll listener and the header, then setupResultsList builds or refreshes the
 * adapter and attaches the footer. nextPage runs results.forwardFill in a SearchRunnable, and on
 * success updateResultsList pushes the new data into the adapter, refreshes the footer and
 * restores currentPosition. Item taps either open details straight away, fetch the place's data
 * first, or ask a user who is not logged in to log in before opening a restricted listing. The
 * results, adapter, footerView and currentPosition fields are shared across these paths.
 */
package com.lorranix.android.results.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.ISearchResultsList;
import com.lorranix.android.results.SearchResultsBase;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

public class SearchResultListV2 extends SearchResultsBase implements ISearchResultsList {
    private static final String TAG = SearchResultListV2.class.getCanonicalName();
    /**
     * Stays null until setupResultsList runs, unless a subclass sets it first to replace the
     * default listings adapter.
     */
    protected BaseAdapter adapter = null;
    /**
     * Inflated once by updateFooterView and reused afterwards, so its button, count and spinner
     * keep their state between updates.
     */
    protected View footerView = null;
    protected final int LAYOUT_ID;
    protected final int LIST_ITEMS_ID;

    /**
     * Sets inherited view and logging fields along with the layout ids; the ids are final, so
     * subclasses can only read them.
     */
    public SearchResultListV2() {
        CURRENT_VIEW = 0;
        FLURRY_LOG_TAG = "01-Search Results List View";
        LAYOUT_ID = R.layout.new_search_list_v2;
        LIST_ITEMS_ID = R.layout.location_item_v2;
    }

    @Override
    protected void continueBuildingUI() {
        // The layout must be set first, since the scroll listener and the results list look up
        // views inside it.
        setContentView(LAYOUT_ID);
        setupScrollListener((ListView) this.findViewById(R.id.searchList));
        addHeaderBar();
        setupResultsList();
    }

    private void setupScrollListener(final ListView resultList) {
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops (state 0, idle) and the last visible position,
                // minus header and footer counts, reaches the last adapter item. For example, with
                // 10 items, one header and one footer, the footer at position 11 gives 11-1-1=9,
                // which is >= 9 and triggers a load; if item 9 at position 10 is the last one
                // visible, 10-2=8 does not.
                if (scrollState == 0 && (view.getLastVisiblePosition() - resultList.getHeaderViewsCount() - resultList.getFooterViewsCount()) >= (adapter.getCount() - 1)) {
                    Log.i(TAG,"Auto Retrieving Next Page. Current Page "+ results.getCurrentPage()+" Last page: "+results.getLastPage());
                    // Loads only while a further page exists by this count: with current page 2
                    // and last page 3, 3 < 3 is false and nothing is loaded.
                    if (results.getCurrentPage() + 1 < results.getLastPage())
                        autoLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    protected void addHeaderBar() {
        super.addHeaderBar();

        ViewGroup v = (ViewGroup)findViewById(R.id.HeaderBar);

        // Without a header bar in the layout, the icon step is skipped.
        if (v != null)
        {
            ImageView mapIcon = (ImageView)v.findViewById(R.id.headerAction);
            mapIcon.setImageResource(R.drawable.map);

            BrandingInformation brand = results != null ? results.getBrand() : null;

            // A header color that is not dark gets the dark map icon instead of the default one.
            if (brand != null && !ProjectUtil.isDarkColor(brand.getHeaderColor()))
            {
                mapIcon.setImageResource(R.drawable.map_dark);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped on the first resume, before the adapter exists; after that the list is refreshed
        // and the position is read back from the list.
        if (adapter != null && results != null)
        {
            updateResultsList();
            currentPosition = getFistDisplayPosition();
        }
    }

    protected void setupResultsList() {
        ListView listView = (ListView) findViewById(R.id.searchList);
        // These button visibilities are set before the error check, so they apply even when setup
        // stops early.
        findViewById(R.id.sortButton).setVisibility(View.VISIBLE);
        findViewById(R.id.navigationButton).setVisibility(View.GONE);
        // When an error condition is found, no adapter, footer or listener is attached.
        if (checkErrorConditions()) {
            return;
        }

        // On a rebuild the existing adapter keeps its identity and only receives the new results.
        if (adapter == null) {
            adapter = new SAListingsAdapter(results, results.getBrand(), this, LIST_ITEMS_ID, glide);
        } else {
            ((SAListingsAdapter) adapter).setPlaceResults(results);
        }

        //Use the brand of the results, or the home brand when there are no results
        brandConfig = results != null ? results.getBrand() : SearchProvider.getHomeBrand();

        // The footer must exist before it is added; it is added before setAdapter, because older
        // platform versions only accept footers that are added first.
        updateFooterView();
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Taps on the footer give a position at or beyond placeCount, which
                // handleItemSelect ignores.
                SearchResultListV2.this.handleItemSelect(position);
            }

        });
        footerView.setFocusableInTouchMode(false);
        listView.setAdapter(adapter);
        // Restores the scroll position saved from an earlier pass, such as the one recomputed in
        // onResume.
        listView.setSelection(currentPosition);
        listView.setCacheColorHint(Color.TRANSPARENT);

        listView.setBackgroundColor(Color.WHITE);

        // Summary colors come from the brand chosen above: the results brand, or the home brand.
        findViewById(R.id.searchSummaryLayout).setBackgroundColor(brandConfig.getBackgroundColor2());
        TextView searchSummary = (TextView) findViewById(R.id.searchSummary);
        searchSummary.setTextColor(brandConfig.getTextColor2());

        String summaryString = results.getSummaryText();
        // A null or empty summary hides the whole summary row rather than showing a blank one.
        if (summaryString != null && summaryString.length() > 0) {
            searchSummary.setText(summaryString);
            findViewById(R.id.searchSummaryLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.searchSummaryLayout).setVisibility(View.GONE);
        }

        findViewById(R.id.commandBar).setBackgroundColor(Color.BLACK);
    }

    /**
     * this method will update the data within the result list. this should only be called if the list has already been created.
     */
    private void updateResultsList() {
        ((SAListingsAdapter) adapter).setPlaceResults(new PlaceResults(results));
        // Without this notification the list would keep drawing the rows from before the page
        // load.
        adapter.notifyDataSetChanged();

        // Refreshes the count and load-more label, which both change once the page has been added.
        updateFooterView();
        ((ListView) findViewById(R.id.searchList)).setSelection(currentPosition);
        // Hides the spinner that autoLoadMore shows, which also frees its in-flight check for the
        // next auto load.
        ProgressBar pb = (footerView != null ? (ProgressBar) footerView.findViewById(R.id.searchProgress) : null);
        if (pb != null)
            pb.setVisibility(View.GONE);
    }

    /**
     * The button shows only while fewer places are loaded than the total, and its label counts the
     * smaller of the remaining places and RESULT_SIZE. For example, with 47 in total, 40 loaded
     * and RESULT_SIZE 10, 7 remain, so the label reads load_str, 7, more_str.
     */
    public View updateFooterView() {
        if (footerView == null)
            footerView = View.inflate(this, R.layout.advanced_ui_search_list_footer, null);

        if ((results != null) && (results.placeCount() < results.getTotalPlaces())) {
            Button pageButton = (Button) footerView.findViewById(R.id.nextPageButton);
            pageButton.setVisibility(View.VISIBLE);

            int totalLoadCount = results.getTotalPlaces() - results.placeCount();
            pageButton.setText(getString(R.string.load_str) + " " + (totalLoadCount > RESULT_SIZE ? RESULT_SIZE : totalLoadCount) + " " + getString(R.string.more_str));
            // Each call sets a fresh listener, which replaces the one from the last call.
            pageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    nextPage();
                }

            });
        } else {
            footerView.findViewById(R.id.nextPageButton).setVisibility(View.GONE);
        }

        // The count line reads like "viewing 40 of 47"; the disclaimer and count are set only when
        // results exist.
        if (this.results != null) {
            TextView footerCourtesyText = (TextView) footerView.findViewById(R.id.courtesyText);
            ImageView disclaimerLogo = (ImageView) footerView.findViewById(R.id.disclimerLogo);

            String disc = this.results.getDisclaimer();

            disclaimerLogo.setImageBitmap(results.getDisclaimerLogo());

            TextView countText = (TextView) footerView.findViewById(R.id.countText);
            countText.setText(getString(R.string.viewing_str) + " " + results.placeCount() + " " + getString(R.string.of_str) + " " + results.getTotalPlaces());

            // A null disclaimer leaves any earlier courtesy text in place.
            if (disc != null)
                ProjectUtil.loadHTMLIntoTextView(footerCourtesyText, disc, this);
        }
        return footerView;
    }

    protected void handleItemSelect(final int position) {
        // Positions past the loaded places, such as the footer, fall through and do nothing.
        if (position < results.placeCount()) {
            final AbstractPlace place = results.getPlace(position);
            CrashReporter.logCrashLyticsLog("Selected item:" + position + " Listing:" + (place != null ? place.getStreet() : null));
            // Places that still need data are filled by a SearchRunnable first, and details open
            // only when no error is reported.
            if (place != null && place.needsData()) {

                // The runnable is built first but only started below when no login is needed.
                SearchRunnable sr = new SearchRunnable(this, 1, this.getString(R.string.fetch_info), false) {
                    protected void doneLoading() {
                        // An empty last-error message counts as success; otherwise that message is
                        // shown in a dialog.
                        if (DataProvider.getLastError().length() < 1) {
                            SearchResultListV2.this.showDetails(position, place);
                        } else {
                            ProjectUtil.doAlertDialog(DataProvider.getLastError(), SearchResultListV2.this, false);
                        }
                    }

                    protected void doSearch() {
                        place.forwardFill();
                    }
                };

                // A restricted listing needs the current session id to equal the secure login
                // session id, compared ignoring case.
                boolean needsLogIn = place.isRestricted()
                        && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID);

                if (needsLogIn) {

                    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // OK sends the user to the authenticate screen; this code does not
                            // reopen the listing afterwards.
                            ProjectUtil.sendIntentWithFilters(SearchResultListV2.this, "ProAuthenticate", null, false);
                        }
                    };

                    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    };

                    ProjectUtil.doAlertDialog(getString(R.string.login_to_view_listing), getString(R.string.message_str), this, onOk, onCancel);

                } else
                    sr.go();

            } else if (place != null) {

                // Same login check as above, for places whose data is already loaded.
                boolean needsLogIn = place.isRestricted()
                        && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID);

                if (needsLogIn) {
                    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ProjectUtil.sendIntentWithFilters(SearchResultListV2.this, "ProAuthenticate", null, false);
                        }
                    };

                    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    };

                    ProjectUtil.doAlertDialog(getString(R.string.login_to_view_listing), getString(R.string.message_str), this, onOk, onCancel);

                } else
                    showDetails(position, place);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The header action opens the map and the refine button refines; any other view goes to
        // the base handler.
        if (id == R.id.headerAction)
            switchToMap();
        else if (id == R.id.refineButton) {
            onRefine();
        } else {
            super.onClick(v);
        }
    }

    protected void switchToMap() {
        CrashReporter.logCrashLyticsLog("Switching to Map");
        FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Map");
        FlurryLogger.logFlurryEvent("01-Search Results List View", "Change in View", "Map");
        // Results are passed through the data dictionary under "searchresults", and that key
        // travels in the "chacheParam" filter so the next screen can look them up.
        DataDictionary.getInstance().putData("searchresults", this.results);

        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("defaultView", 2);
        filters.put("searchtype", this.results.getSearchType());
        // Uses the saved position, or reads it from the list again when none is saved (-1).
        filters.put("position", currentPosition != -1 ? currentPosition : getFistDisplayPosition());
        filters.put("chacheParam", "searchresults");

        Intent i = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", filters);
        // Clearing the top and finishing keeps this list from staying on the back stack after the
        // switch.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * @return the selected position relative to the first visible item, or -1
     */
    private int getFistDisplayPosition() {
        ListView mainView = (ListView) findViewById(R.id.searchList);
        // Gives the offset of the selected row from the first visible row; for example, selected
        // 12 with 10 first visible gives 2. With no selection the list reports -1, the result is
        // negative, and -1 is returned.
        int currentPosition = mainView.getSelectedItemPosition() - mainView.getFirstVisiblePosition();
        return currentPosition > -1 ? currentPosition : -1;
    }

    /**
     * Runs a non-cancelable page load; on error it refreshes the footer, hides the spinner and
     * shows the error message.
     */
    protected void nextPage() {
        FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "More Results");
        CrashReporter.logCrashLyticsLog("Next Page");
        SearchRunnable sr = new SearchRunnable(this, 2, getString(R.string.loading_more_listings)) {
            protected void doSearch() {
                results.forwardFill();
            }

            protected void doneLoading() {
                if (DataProvider.getLastError().length() < 1) {
                    // Scrolls to the start of the page just reached; for example, page 3 with
                    // result size 10 gives position 30.
                    currentPosition = results.getCurrentPage() * results.getResultSize();
                    updateResultsList();
                } else {
                    SearchResultListV2.this.updateFooterView();
                    ProgressBar pb = (ProgressBar) SearchResultListV2.this.footerView.findViewById(R.id.searchProgress);
                    if (pb != null)
                        pb.setVisibility(View.GONE);
                    ProjectUtil.doAlertDialog(DataProvider.getLastError(), SearchResultListV2.this, false);
                }
            }
        };
        sr.setCancelable(false);
        sr.go();
    }

    private void autoLoadMore() {
        ProgressBar pb = (ProgressBar) footerView.findViewById(R.id.searchProgress);
        // A visible spinner marks a load already in flight, so repeated idle scroll events do not
        // start a second one.
        if (pb.getVisibility() != View.VISIBLE) {
            pb.setVisibility(View.VISIBLE);
            ((Button) footerView.findViewById(R.id.nextPageButton)).setText(getString(R.string.loading));
            nextPage();
        }
    }


    public void showDetails(int pos, AbstractPlace place) {

        FlurryLogger.logFlurryEvent("01-Search Results List View", "Selected", "Details");

        // Properties open property details with the full results and their position; other places
        // are passed through the data dictionary to the unit list screen.
        if (place instanceof Property) {

            ProjectUtil.showPropertyDetails(this, results, pos);
        } else {

            DataDictionary.getInstance().putData("locationlist", place);
            Map<String, Object> filters = new HashMap<String, Object>();
            filters.put("searchpos", pos);
            filters.put("chacheParam", "locationlist");
            ProjectUtil.sendIntentWithFilters(SearchResultListV2.this, "AdvancedUIPropertyList", filters, false);

        }
    }

}
