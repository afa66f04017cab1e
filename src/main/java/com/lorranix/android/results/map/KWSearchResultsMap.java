/*
 * Shows search results on a Google map and lets the user start a new search by tapping a point,
 * drawing a shape, using the device location, re-searching the visible area, or switching between
 * sale and rent. onClick sends each button to its mode. Before a mode starts, the other mode's map
 * click listener or draw overlay is turned off. Each search runs in a SearchRunnable: doSearch
 * sets up the shared searchprovider and calls search with a numeric type, and doneLoading replaces
 * the shared results only when they are not an error, then redraws. The mapper, searchprovider,
 * results, pinMarker and drawPoints fields come from the parent class and are shared by all these
 * paths.
 */
package com.lorranix.android.results.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the Map Version for Search Results Screen. This Screen displays the properties on the Google Maps. It also allows for new search to be initiated by
 * Point, Draw or Location (Current Location of the device). The Screen also has option of viewing the results in the List View (Search Results Screen).
 */
public class KWSearchResultsMap extends SearchResultsMapNew {

    /**
     * Log tag used when onDrawEnd reports each compression pass.
     */
    protected static final String TAG = "KWSearchResultsMap";

    /**
     * Saving needs the secure login session. When the current session id differs, ignoring case,
     * from the secure id, the user is sent to the ProAuthenticate screen and nothing is saved.
     * Otherwise the parent class saves.
     */
    @Override
    protected void onSave() {
        CrashReporter.logCrashLyticsLog("Save Search");
        if (!DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
            FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", "Save- Search Results");

            ProjectUtil.sendIntentWithFilters(KWSearchResultsMap.this, "ProAuthenticate",
                    null, false);
        } else {
            super.onSave();
        }
    }

    /**
     * All four indicator views start hidden, so only the indicators passed in this call can show
     * them. NL and PR messages are joined into one text, OH fills the open-house row and LX shows
     * the luxury badge. With null or empty indicators every view stays hidden and the text is not
     * changed.
     */
    @Override
    public void updateIndicators(View headerView, Indicators indicators) {
        TextView indicatorTextView = (TextView) headerView.findViewById(R.id.indicatorText);
        View openhouseLayout = headerView.findViewById(R.id.openHouselayout);
        TextView oldPrice = (TextView) headerView.findViewById(R.id.oldprice);
        View luxury = headerView.findViewById(R.id.luxury);

        indicatorTextView.setVisibility(View.GONE);
        openhouseLayout.setVisibility(View.GONE);
        luxury.setVisibility(View.GONE);
        oldPrice.setVisibility(View.GONE);
        Collection<Indicator> indicatorList = null;
        if (indicators != null)
            indicatorList = indicators.getIndicators();

        StringBuilder stringBuilder = new StringBuilder();

        if (indicatorList != null && indicatorList.size() > 0) {

            for (Indicator I : indicatorList) {

                if ("NL".equalsIgnoreCase(I.getType())) {

                    // A line separator goes only before the second and later messages. For
                    // example, NL "A" then PR "B" gives "A", a newline, then "B".
                    stringBuilder.append((stringBuilder.length() > 0) ? System.getProperty("line.separator") : "");
                    stringBuilder.append(I.getMessage());
                }

                if ("PR".equalsIgnoreCase(I.getType())) {
                    PriceChange pChange = I.getPchange();
                    String priceChange = null;
                    if (pChange != null) {
                        priceChange = pChange.getPreviousPrice();
                    }
                    stringBuilder.append((stringBuilder.length() > 0) ? System.getProperty("line.separator") : "");
                    stringBuilder.append(I.getMessage());
                    // The old price shows, struck through, only when the price change has a
                    // previous price. If there are several PR entries, the last one decides
                    // whether it shows.
                    oldPrice.setVisibility(View.VISIBLE);

                    if (priceChange != null) {
                        oldPrice.setText(ProjectUtil.formatePrice(priceChange));

                        oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        oldPrice.setVisibility(View.VISIBLE);
                    } else {
                        oldPrice.setVisibility(View.GONE);
                    }

                }
                if ("OH".equalsIgnoreCase(I.getType())) {
                    // The highlight colour comes from the home brand's colour string when
                    // brandConfig is set, and from the app header colour resource otherwise.
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse.
                    int highlightedColor = (brandConfig != null) ? Color.parseColor(SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor()) :
                            getResources().getColor(R.color.app_header_background);
                    openhouseLayout.setVisibility(View.VISIBLE);
                    openhouseLayout.findViewById(R.id.sLine1).setBackgroundColor(highlightedColor);
                    openhouseLayout.findViewById(R.id.calendarIcon).setBackgroundColor(highlightedColor);
                    TextView openHouseMessage = (TextView) openhouseLayout.findViewById(R.id.openhouseMessage);
                    TextView openHouseTime = (TextView) openhouseLayout.findViewById(R.id.openhouseTime);
                    openHouseMessage.setTextColor(highlightedColor);

                    openHouseMessage.setText(I.getMessage());

                    // Only the first schedule is shown, so an OH indicator needs at least one
                    // schedule in its list.
                    OpenHouseSchedules ohs = (OpenHouseSchedules) I.getSchedules().get(0);
                    openHouseTime.setText(ohs.getDisplay());


                }

                if ("LX".equalsIgnoreCase(I.getType())) {
                    luxury.setVisibility(View.VISIBLE);
                }

            }

            // The text view is shown only if at least one NL or PR message was added.
            if (stringBuilder.length() > 0) {
                indicatorTextView.setText(stringBuilder.toString());
                indicatorTextView.setVisibility(View.VISIBLE);
            } else {
                indicatorTextView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Opens the advanced search screen with the current view, search type and search parameters,
     * so the user can edit the same search.
     */
    @Override
    protected void onRefine() {
        CrashReporter.logCrashLyticsLog("Refining results");
        FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Refine");

        Set<Integer> flags = new HashSet<Integer>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("defaultView", CURRENT_VIEW);
        params.put("searchType", results.getSearchType());
        params.put("searchparams", results.getSearchParameters());

        List<String> categories = new ArrayList<String>();
        categories.add(this.getPackageName());

        // The template key goes in as a second intent category, after the package name. It
        // defaults to "0" when the config has no value.
        String advanceSearchView = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        if (advanceSearchView == null) {
            advanceSearchView = "0";
        }
        categories.add(advanceSearchView);

        ProjectUtil.sendIntentWithFiltersAndCategory(KWSearchResultsMap.this, "AdvancedSearch",
                params, null, categories, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Selects the toggle that matches the provider's current application. Any value other than
     * FOR_SALE or FOR_RENT leaves both toggles unselected.
     */
    @Override
    protected void initButtons() {
        super.initButtons();

        String searchApplication = searchprovider.getApplication();
        if ("FOR_SALE".equalsIgnoreCase(searchApplication)) {
            findViewById(R.id.forSale).setSelected(true);
        } else if ("FOR_RENT".equalsIgnoreCase(searchApplication)) {
            findViewById(R.id.forRent).setSelected(true);
        }


    }

    /**
     * Keeps the new red marker in pinMarker.
     */
    private void addPointMarker(LatLng point) {

        final BitmapDescriptor studydesc = BitmapDescriptorFactory.fromResource(R.drawable.mark_red);
        final MarkerOptions mo = new MarkerOptions();
        mo.icon(studydesc);
        mo.position(point);
        this.pinMarker = mapper.addMarker(mo);
    }

    /**
     * Searches the map area on screen. Before that, it turns off point mode and draw mode.
     */
    @Override
    protected synchronized void doReSearch() {

        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Research");
        stopListeningToPoint();
        stopListeningToDraw();
        Projection projection = this.mapper.getProjection();
        // The top-right screen corner, at the device width and y = 0, gives the upper-right
        // coordinate. The bottom-left corner of the map view, at x = 0 and its measured height,
        // gives the lower-left coordinate.
        LatLng upperRight = projection.fromScreenLocation(new Point(ProjectUtil.DEVICE_WIDTH, 0));

        // These are copied into final locals so the anonymous runnable below can read them.
        final double upperRightLat = upperRight.latitude;
        final double upperRightLon = upperRight.longitude;

        LatLng lowerLeft = projection.fromScreenLocation(new Point(0, findViewById(R.id.mapView)
                .getMeasuredHeight()));
        final double lowerLeftLat = lowerLeft.latitude;
        final double lowerLeftLon = lowerLeft.longitude;

        SearchRunnable searchRunnable = new SearchRunnable(this, 1,
                "Searching...") {
            PlaceResults mapResults = null;

            @Override
            protected void doSearch() {
                mapResults = new PlaceResults();
                // The address, zip, city and state filters are removed before the box coordinates
                // are set, so the region search carries none of them.
                searchprovider.removeAdvancedSearchParams("address");
                searchprovider.removeAdvancedSearchParams("zip");
                searchprovider.removeAdvancedSearchParams("city");
                searchprovider.removeAdvancedSearchParams("state");
                searchprovider.setResearchCoords(upperRightLat, upperRightLon, lowerLeftLat,
                        lowerLeftLon);

                // 8: search within the visible map region
                searchprovider.search(8, 0, mapResults,
                        RESULT_SIZE);

            }

            @Override
            protected void doneLoading() {
                // When the search fails, the earlier results stay, and they are still redrawn
                // because the map was cleared before the search.
                if (!isErrorResults(mapResults)) {
                    results = mapResults;
                }
                drawResults(false, false);
            }
        };

        // Markers and overlays are cleared before the search starts. The new results are drawn
        // in doneLoading when they are not an error; otherwise the kept results are drawn again.
        clearMap();
        mapper.clear();
        searchRunnable.go();

    }

    /**
     * Only hides the draw overlay and clears the button. The overlay's touch listener stays
     * attached until startMapDraw sets a new one.
     */
    @SuppressWarnings("deprecation")
    private void stopListeningToDraw() {
        findViewById(R.id.drawView).setVisibility(View.INVISIBLE);
        findViewById(R.id.drawButton).setSelected(false);
    }

    /**
     * Wraps one coordinate in a list, so the search below runs as point search type 13.
     */
    private void initiateSearch(LatLng pointXY) {
        final List<LatLng> geoPointList = new ArrayList<LatLng>();
        geoPointList.add(pointXY);
        initiateSearch(geoPointList);
    }

    /**
     * Runs a search from a list of coordinates and stores the list in the provider before the
     * search. Unlike the other searches, the map is redrawn only when the result is not an error.
     */
    private void initiateSearch(final List<LatLng> geoPointList) {
        new SearchRunnable(this, 1, "Searching...") {
            PlaceResults searchResult = null;

            @Override
            protected void doSearch() {
                searchprovider.setGeoPoints(geoPointList);
                searchResult = new PlaceResults();

                int searchType;
                // The type depends on the point count. A single point gives 13. A drawn shape
                // closed by onDrawEnd has at least 4 points, for example 3 plus the repeated first
                // point, and gives 14. 2 or 3 points still give 13. With null or empty input, no
                // search is sent.
                int size = (geoPointList != null) ? geoPointList.size() : 0;
                searchprovider.removeAdvancedSearchParams("address");
                searchprovider.removeAdvancedSearchParams("zip");
                searchprovider.removeAdvancedSearchParams("city");
                searchprovider.removeAdvancedSearchParams("state");



                if (size > 0) {
                    // 14: polygon search, 13: point search
                    searchType = (size > 3) ? 14 : 13;
                    searchprovider.search(searchType, 0, searchResult, RESULT_SIZE);
                }
            }

            @Override
            protected void doneLoading() {
                if (!isErrorResults(searchResult)) {
                    results = searchResult;
                    drawResults(false, true);
                }
            }
        }.go();
    }

    /**
     * Puts the map into tap mode. drawPointAndSearch removes the listener, so each activation
     * takes one tap.
     */
    private void userPointSearch() {
        mapper.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                CrashReporter.logCrashLyticsLog("User Point Search");
                drawPointAndSearch(point);
            }
        });
    }

    /**
     * The search starts from both onFinish and onCancel, so it runs whether or not the camera
     * animation finishes. The marker is placed right away and does not wait for the animation.
     */
    private void drawPointAndSearch(final LatLng point) {
        stopListeningToPoint();

        mapper.animateCamera(CameraUpdateFactory.newLatLng(point), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                initiateSearch(point);
            }

            @Override
            public void onCancel() {
                initiateSearch(point);
            }
        });

        addPointMarker(point);


    }

    /**
     * Removes the tap listener and clears the point button.
     */
    @SuppressWarnings("deprecation")
    private void stopListeningToPoint() {
        findViewById(R.id.pointSearch).setSelected(false);
        mapper.setOnMapClickListener(null);
    }

    /**
     * Runs the last search type again with the provider's current settings, such as a new sale or
     * rent application. results must be non-null here.
     */
    private void searchAgain() {


        new SearchRunnable(this, 1, "Searching...") {
            PlaceResults searchResult = null;
            @Override
            protected void doSearch() {
                searchResult = new PlaceResults();
                int searchType = results.getSearchType();
                searchprovider.search(searchType, 0, searchResult, RESULT_SIZE);
            }

            @Override
            protected void doneLoading() {
                if (!isErrorResults(searchResult)) {
                    results = searchResult;
                }
                drawResults(false, false);
            }

        }.go();


    }

    /**
     * Any click first removes the map tap listener, which cancels a pending point search. Pressing
     * pointSearch installs it again.
     */
    @Override
    public void onClick(final View v) {
        if (mapper != null) {
            mapper.setOnMapClickListener(null);
        }
        final int id = v.getId();

        if (id == R.id.headerAction) {
            switchToList();
        } else if (id == R.id.locate) {
            clearMap();
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Location Search");
            stopListeningToDraw();
            stopListeningToPoint();
            userLocationSearch();
        } else if (id == R.id.pointSearch) {
            clearMap();
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Point");
            findViewById(R.id.pointSearch).setSelected(true);
            stopListeningToDraw();
            userPointSearch();
        } else if (id == R.id.drawButton) {
            clearMap();
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Draw");
            findViewById(R.id.drawButton).setSelected(true);
            stopListeningToPoint();
            startMapDraw();
        } else if (id == R.id.forSale) {
            clearMap();
            // The map is cleared even when this toggle is already selected, but the search runs
            // again only when the selection changes.
            if (!findViewById(R.id.forSale).isSelected()) {
                FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Change Search Type");
                findViewById(R.id.forSale).setSelected(true);
                findViewById(R.id.forRent).setSelected(false);
                this.searchprovider.setApplication("FOR_SALE");
                CrashReporter.logCrashLyticsLog("For Sale Search");
                searchAgain();
            }
        } else if (id == R.id.forRent) {
            clearMap();
            if (!findViewById(R.id.forRent).isSelected()) {
                FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Change Search Type");
                findViewById(R.id.forRent).setSelected(true);
                findViewById(R.id.forSale).setSelected(false);
                this.searchprovider.setApplication("FOR_RENT");
                CrashReporter.logCrashLyticsLog("For Rent Search");
                searchAgain();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Shows the draw overlay and turns its touches into a path. The list of points belongs to this
     * listener, so each call starts a new path.
     */
    private void startMapDraw() {
        final View drawView = findViewById(R.id.drawView);
        drawView.setVisibility(View.VISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {

            List<Point> points = new ArrayList<Point>();

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // A new finger-down starts a new path.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    points.clear();

                }

                Point pt = new Point((int) event.getX(), (int) event.getY());
                int size = points.size();
                // size counts the points before this event, and an event at the same pixel as the
                // last point is not added.
                if (size == 0 || !points.get(size - 1).equals(pt)) {
                    points.add(pt);
                }

                // end drawing
                if (event.getAction() == MotionEvent.ACTION_UP && size > 0) {
                    onDrawEnd(drawView, points);
                } else {
                    if (size > 2) {
                        drawPoints = getLatLonPoints(points);
                        drawPolyLine();
                    }
                }

                // Returning true takes every touch, so the map under the overlay does not pan
                // while the user draws.
                return true;
            }
        });
    }

    /**
     * Clears the map, then draws drawPoints as a line. The alpha 0x77 is 119, so the colour is
     * scaled by about 119/255 ≈ 0.47. Overlay colours that are not dark are swapped for black.
     */
    @Override
    protected void drawPolyLine() {
        this.mapper.clear();
        int color = overlayColor;
        int alpha = 0x77;

        if (!ProjectUtil.isDarkColor(color)) {
            color = Color.BLACK;

        }

        PolylineOptions options = new PolylineOptions();
        options.addAll(drawPoints);
        options.color(ProjectUtil.adjustAlpha(color, alpha / 255f));
        options.width(5);


        this.mapper.addPolyline(options);
    }

    /**
     * Turns off draw mode, then reduces the path and picks the kind of search.
     */
    @SuppressWarnings("deprecation")
    private void onDrawEnd(View drawView, List<Point> points) {
        drawView.setVisibility(View.INVISIBLE);
        findViewById(R.id.drawButton).setSelected(false);
        int size;
        double epsilon = 0.001;

        // compress the drawn path until it has at most 50 points
        do {
            points = ProjectUtil.compressPoints(points, epsilon);
            size = (points != null) ? points.size() : 0;
            Log.i(TAG, "Compression Size:" + size + " epsilon:" + epsilon);
            epsilon *= 2;
        } while (size > 50);

        // With 3 or more points, the first point is added again at the end to close the shape, for
        // example 3 points become 4. That makes initiateSearch use type 14.
        if (size > 2) {
            CrashReporter.logCrashLyticsLog("Map Draw Search");
            points.add(points.get(0));

            drawPoints = getLatLonPoints(points);

            drawPolygonAndSearch();

        } else if (size > 1) {
            LatLng point = mapper.getProjection().fromScreenLocation(points.get(0));
            drawPointAndSearch(point);
        } else {
            // 0 or 1 points cannot make a shape, so an alert is shown and no search runs.
            ProjectUtil.doAlertDialog(getString(R.string.draw_closed), this, false);
        }

    }

    /**
     * Searches around the device location once the camera has moved there, or once the move is
     * cancelled. When the map or the location is missing, nothing is searched and no message is
     * shown.
     */
    private void userLocationSearch() {
        CrashReporter.logCrashLyticsLog("User Location Search");
        Location location = (mapper != null) ? mapper.getMyLocation() : null;
        // The marker reference is dropped, but only the reference is cleared; the map itself is
        // not changed here.
        pinMarker = null;
        if (location != null) {
            final LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
            this.mapper.animateCamera(CameraUpdateFactory.newLatLng(userLocation), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    initiateSearch(userLocation);
                }

                @Override
                public void onCancel() {
                    initiateSearch(userLocation);
                }
            });


        }


    }
}
