/*
 * Shows a page of place search results on a Google map and lets the user act on them.
 * continueBuildingUI sets brand colours, the shared info bubble, map settings and touch listeners,
 * then calls drawResults, which adds one price marker per place and fits the camera to the shared
 * bounds builder. Marker index i in markerList always stands for results.getPlace(i), so every
 * click, bubble and action maps a marker back to its place with indexOf. After the first fit,
 * panning the map far enough shows a button that runs doReSearch over the visible area. nextPage
 * loads more results, and a freehand shape drawn on an overlay is compressed and sent to
 * initiateSearch as a polygon or point search.
 */
package com.lorranix.android.results.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.ISearchResultsMap;
import com.lorranix.android.results.SearchResultsBase;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.MapWrapperLayout;
import com.lorranix.android.widget.OnInfoWindowElemTouchListener;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultsMapNew extends SearchResultsBase implements ISearchResultsMap {
    /**
     * Fraction of ProjectUtil.DEVICE_WIDTH the camera centre must move on screen before the
     * re-search button appears; on a 1080 px wide device that is 216 px.
     */
    static final float MIN_RESEARCH_DISTANCE_PERCENT = .2f;
    protected static final String TAG = "SearchResultsMapNew";
    /**
     * Upper limit on the number of screen points a drawn shape may keep; onDrawEnd keeps
     * compressing until the count is at or below it.
     */
    protected static final int MAP_MAX_POINTS = 50;
    protected static final int FLOAT_MULTIPLIER = 1000000;
    /**
     * Rebuilt by addPriceMarkers and, for search type 14, replaced by drawResults with the polygon
     * points. Camera moves call build(), which needs at least one included point; drawResults
     * returns early on empty results, so that holds there.
     */
    protected LatLngBounds.Builder bounds;
    public GoogleMap mapper;
    protected PropertyBubbleAdapter infoAdapter;
    /**
     * Filled in the same order as the result places, so a marker's index is the place's index;
     * clearMap empties it together with the map.
     */
    protected List<Marker> markerList = new ArrayList<Marker>();
    /**
     * Text colour for marker labels and the bubble's buttons, taken from the brand's header text
     * colour.
     */
    protected @ColorInt
    int textColl;
    /**
     * Stroke colour of the gradient backgrounds built in initRes and fillPopup.
     */
    protected int highLitedColor;
    /**
     * The single bubble view reused for every marker; its measured height is also used to shift
     * the camera so the bubble fits above the tapped marker.
     */
    View popup = null;
    /**
     * Touch listeners for the bubble's navigate and street view buttons; getInfoWindow gives them
     * the current marker before each display.
     */
    OnInfoWindowElemTouchListener navTuchListener = null;
    OnInfoWindowElemTouchListener streetViewTuchListener = null;
    MapWrapperLayout mapWrapperLayout = null;
    /**
     * Camera target that pan distance is measured from; hideResearch sets it back to null so
     * measuring starts over after each draw.
     */
    LatLng prevCenter = null;
    Marker pinMarker = null;
    /**
     * Last freehand shape in map coordinates, shared by the drawing, polyline and polygon steps.
     */
    List<LatLng> drawPoints = new ArrayList<LatLng>();
    /**
     * Brand header colour; stays 0 until continueBuildingUI sets it, so initRes must run after
     * that.
     */
    int overlayColor = 0;
    /**
     * One gradient drawable used as the label background of every price marker.
     */
    private GradientDrawable dynamic_btn_bg;

    /**
     * Tells the base class which view this is and which analytics tag to use for events.
     */
    public SearchResultsMapNew() {
        super.CURRENT_VIEW = 2;
        FLURRY_LOG_TAG = "01-Search Results Map View";

    }

    //check if google services is available
    public boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0x45);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SearchResultsMapNew.this.finish();
                }
            });
            dialog.show();
            CrashReporter.logCrashLyticsLog(getString(R.string.google_play_service));
            return false;
        } else {
            Log.d("GooglePlayServices", "Result is: " + status);
            return true;
        }
    }

    @Override
    protected void handleCall(int position) {
        CrashReporter.logCrashLyticsLog("Contact Realter");
        FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Contact");
        if (results == null) return;

        // With no marker list cnt stays -1, so no position passes the check below.
        int cnt = -1;
        if (markerList != null) {
            cnt = markerList.size();
        }

        if (position != -1 && position < cnt) {
            boolean currentMarker = markerList.get(position).isInfoWindowShown();
            if (currentMarker) {
                final AbstractPlace ap = results.getPlace(position);
                if (ap != null && ap.needsData()) {
                    new SearchRunnable(this, 1, getString(R.string.fetch_property)) {
                        @Override
                        protected void doneLoading() {
                            AbstractPlace place = (ap.placeCount() > 0) ? ap.getPlace(0) : ap;
                            BrandingInformation brand = results.getBrand();
                            BrandingInformation target = place.getBrand();
                            // The place's own brand wins; the result set's brand is the fallback
                            // when the place has none.
                            target = (target != null) ? target : brand;
                            ProjectUtil.displayContactDialog(SearchResultsMapNew.this, target, place, "SR");
                        }

                        @Override
                        protected void doSearch() {
                            ap.forwardFill();
                        }
                    }.go();
                } else {
                    BrandingInformation brand = results.getBrand();
                    BrandingInformation target = (ap != null) ? ap.getBrand() : null;
                    target = (target != null) ? target : brand;
                    ProjectUtil.displayContactDialog(this, target, ap, "SR");
                }
            } else {
                ProjectUtil.doAlertDialog(this.getString(R.string.select_property_first), this, false);
            }

        } else {
            ProjectUtil.doAlertDialog(this.getString(R.string.select_property_first), this, false);
        }
    }

    /**
     * Builds the marker label background: a bottom-to-top gradient of overlayColor passed through
     * adjustAlpha with 17/255 and 85/255, a 1 px highLitedColor stroke and 5 px rounded corners.
     * It depends on both colours already being set.
     */
    protected void initRes() {
        dynamic_btn_bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ProjectUtil.adjustAlpha(overlayColor, 17.0f / 255), ProjectUtil.adjustAlpha(overlayColor, 85f / 255)});
        dynamic_btn_bg.setStroke(1, highLitedColor);
        dynamic_btn_bg.setShape(GradientDrawable.RECTANGLE);
        dynamic_btn_bg.setCornerRadius(5f);
    }

    /**
     * Reopens the bubble for currentPosition after the first camera fit. Restricted places get a
     * login prompt instead, unless the session id equals the secure login session id; the same
     * test is repeated across this class.
     */
    private void selectMarker() {
        int cnt = -1;
        if (markerList != null) {
            cnt = markerList.size();
        }

        if (currentPosition != -1 && currentPosition < cnt) {
            AbstractPlace place = results.getPlace(currentPosition);
            if (place.isRestricted() && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
                DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ProjectUtil.sendIntentWithFilters(SearchResultsMapNew.this, "ProAuthenticate", null, false);
                    }
                };
                DialogInterface.OnClickListener cancelListner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                ProjectUtil.doAlertDialog(this.getString(R.string.login_to_view_listing), this.getString(R.string.message_str), this, listner, cancelListner);
            } else {
                CrashReporter.logCrashLyticsLog("Marker Selected");
                Marker marker = markerList.get(currentPosition);
                showInfoBubble(marker);
                // Moves the camera target up by the popup's height so the bubble sits in view; a
                // marker at screen (500, 800) with a 300 px popup gives a new centre at (500,
                // 500). A popup that has never been measured has height 0, and the camera centres
                // on the marker itself.
                LatLng currentPosition = marker.getPosition();
                Projection projection = mapper.getProjection();
                Point location = projection.toScreenLocation(currentPosition);
                LatLng adjustedCenter = projection.fromScreenLocation(new Point(location.x, location.y - popup.getMeasuredHeight()));
                if (!isRestrictedToShow(place))
                    mapper.animateCamera(CameraUpdateFactory.newLatLng(adjustedCenter));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (SearchRunnable.isServerCallActive)
            return false;

        super.onCreateOptionsMenu(menu);
        if (menu.findItem(6) == null) {
            MenuItem item = menu.add(0, 6, 6, "");
            item.setIcon(R.drawable.menu_layers);
        }

        return true;
    }

    @Override
    protected boolean handleOptionsItemSelection(int item) {
        switch (item) {
            case 6:
                setLayers();
                return true;
            default:
                super.handleOptionsItemSelection(item);
                return false;
        }
    }

    /**
     * Single-choice dialog preselected with the stored "maplayer" index. A choice is saved and
     * applied at once and closes the dialog. Back and outside touches cannot close it; only the
     * cancel button does.
     */
    protected void setLayers() {

        CrashReporter.logCrashLyticsLog("Map Layers");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(this.getString(R.string.layers_str));
        builder.setInverseBackgroundForced(true);

        int mapLayer = ProjectUtil.readPrefIntParam(this, "maplayer", 0);
        builder.setSingleChoiceItems(getResources().getTextArray(R.array.mapModeLabels), mapLayer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedIndex) {
                ProjectUtil.updatePrefIntParam(SearchResultsMapNew.this, "maplayer", selectedIndex);
                updateMapModes();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies the stored layer index: 0 normal, 1 hybrid, 2 terrain. Any other value leaves the
     * map type unchanged and logs nothing.
     */
    protected void updateMapModes() {
        int mapLayer = ProjectUtil.readPrefIntParam(this, "maplayer", 0);
        if (mapLayer == 0) {
            mapper.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Normal");

        } else if (mapLayer == 1) {
            mapper.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Satellite");

        } else if (mapLayer == 2) {
            mapper.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Layers", "Terrain");

        }
    }

    /**
     * Checks for street view by loading an HTML string resource, filled with the place's latitude
     * and longitude, into an invisible WebView with JavaScript on. The page reports back through
     * the JavascriptCheck bridge registered as "Android", which opens street view or shows a
     * toast. A page load error shows the loading toast again.
     */
    protected void initiateStreetView(AbstractPlace place) {
        final WebView myWebView = new WebView(this);
        myWebView.setVisibility(View.INVISIBLE);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new JavascriptCheck(this, place), "Android");
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(SearchResultsMapNew.this, R.string.loading_streetview, Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Street View");
        Toast.makeText(this, R.string.loading_streetview, Toast.LENGTH_SHORT).show();
        String url = this.getString(R.string.html_streetview, "" + place.getLatitude(), "" + place.getLongitude());
        myWebView.loadDataWithBaseURL("www.listings-app.example", url, "text/html", "UTF-8", "www.listings-app.example");
    }

    private void initiateNavigation(AbstractPlace place) {
        CrashReporter.logCrashLyticsLog("Navigate to: " + place.getAddress());
        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Directions/Navigation");
        ProjectUtil.triggerNavigation(this, place);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest by adding 0.5 before truncating: 35 dp at
     * density 2.0 is 70.5, which gives 70, and at density 1.5 it is 52.5 + 0.5, which gives 53.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public BitmapDescriptor getMarker(AbstractPlace place, ViewGroup view) {
        return getMarker(place, view, null);
    }

    /**
     * Renders the inflated marker layout to a bitmap icon whose label is the short display price
     * plus a space, or " ? " for a restricted place while not logged in with the secure session.
     * The view is measured with UNSPECIFIED specs so it takes its natural size, laid out at the
     * origin, and its drawing cache is copied with Bitmap.createBitmap before the finally block
     * turns caching off again. It returns null when no view is given.
     */
    public BitmapDescriptor getMarker(AbstractPlace place, ViewGroup view, GradientDrawable bg) {
        Bitmap bitMap = null;
        if (view != null) {
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setTextColor(this.textColl);
            if (bg != null) {
                tv.setBackgroundDrawable(bg);
            }
            DisplayAttributes attributes = (place != null) ? place.getDisplayAttr() : null;

            String dispPrice = (attributes != null) ? attributes.getDisplayPriceShort() + " " : "";

            if (place.isRestricted() && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
                dispPrice = " ? ";
            }
            tv.setText(dispPrice);
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);
            BitmapDrawable bitmapd = null;
            try {
                bitMap = (view.getDrawingCache() != null) ? Bitmap.createBitmap(view.getDrawingCache()) : null;
                bitmapd = new BitmapDrawable(this.getResources(), bitMap);
            } finally {
                view.setDrawingCacheEnabled(false);
            }

            bitmapd.setBounds(-bitmapd.getIntrinsicWidth() / 2, -bitmapd
                    .getIntrinsicHeight(), bitmapd.getIntrinsicWidth() / 2, 0);

            return BitmapDescriptorFactory.fromBitmap(bitmapd.getBitmap());
        } else {
            return null;
        }
    }

    /**
     * Turns on zoom, scroll and tilt gestures and hides the built-in location and zoom buttons.
     * Rotate gestures are set twice, and the later call leaves them disabled. Bubble clicks open
     * the details of the marker's place, and marker clicks go to MarkerClickListener. The adapter
     * is kept in infoAdapter so other methods can ask whether a bubble is open.
     */
    private void setupMap() {
        mapper.getUiSettings().setZoomGesturesEnabled(true);
        mapper.getUiSettings().setRotateGesturesEnabled(true);
        mapper.getUiSettings().setScrollGesturesEnabled(true);
        mapper.getUiSettings().setTiltGesturesEnabled(true);
        mapper.getUiSettings().setMyLocationButtonEnabled(false);
        mapper.getUiSettings().setZoomControlsEnabled(false);
        mapper.getUiSettings().setRotateGesturesEnabled(false);
        mapper.setMyLocationEnabled(true);

        mapper.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker mark) {
                Integer pos = markerList.indexOf(mark);
                handleItemSelect(pos);
            }
        });
        mapper.setOnMarkerClickListener(new MarkerClickListener());
        infoAdapter = new PropertyBubbleAdapter(this);
        mapper.setInfoWindowAdapter(infoAdapter);
    }

    /**
     * Opens details for the place at position. A place that still needs data is first filled by
     * forwardFill on a background search, and showDetails runs in doneLoading.
     */
    protected void handleItemSelect(final int position) {
        CrashReporter.logCrashLyticsLog("Select Listing Index:" + position);
        if (position < results.placeCount()) {
            final AbstractPlace p = (results != null) ? results.getPlace(position) : null;
            if (p != null && p.needsData()) {
                CrashReporter.Log("selected item " + p.getStreet());
                new SearchRunnable(this, 1, this.getString(R.string.fetch_info), false) {
                    @Override
                    protected void doneLoading() {
                        showDetails(position, p);
                    }

                    @Override
                    protected void doSearch() {
                        p.forwardFill();
                    }
                }.go();
            } else if (p != null) {
                CrashReporter.Log("selected item " + p.getStreet());
                showDetails(position, p);
            }
        }
    }

    /**
     * A Property opens the property detail screen with the whole result set and its index. Any
     * other place is stored in DataDictionary under "locationlist", and the list screen is opened
     * with that cache key and the position.
     */
    public void showDetails(int position, final AbstractPlace place) {
        CrashReporter.logCrashLyticsLog("Select Listing: " + place.getAddress());
        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Details");
        if (place instanceof Property) {
            ProjectUtil.showPropertyDetails(this, results, position);
        } else {
            DataDictionary.getInstance().putData("locationlist", place);
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("searchpos", position);
            values.put("chacheParam", "locationlist");
            ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", values, false);
        }
    }

    /**
     * True for a null place or a restricted one while the session is not the secure login session;
     * such places get no camera move and an empty bubble.
     */
    private boolean isRestrictedToShow(AbstractPlace place) {
        if (place == null || (place.isRestricted() && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID))) {
            return true;
        }
        return false;

    }

    /**
     * Maps the marker to its place and, for a restricted place, shows the login prompt instead of
     * a bubble. Calling showInfoWindow on a marker whose bubble is already open makes the map ask
     * the adapter for a fresh view, which is how fetchThumbnail gets a downloaded image shown.
     */
    private void showInfoBubble(Marker mark) {
        int position = markerList.indexOf(mark);
        AbstractPlace place = results.getPlace(position);
        if (place != null) {
            if (place.isRestricted() && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
                DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ProjectUtil.sendIntentWithFilters(SearchResultsMapNew.this, "ProAuthenticate", null, false);
                    }
                };
                DialogInterface.OnClickListener cancelListner = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                ProjectUtil.doAlertDialog(this.getString(R.string.login_to_view_listing), this.getString(R.string.message_str), this, listner, cancelListner);
            } else {
                if (position >= 0) {
                    mark.showInfoWindow();
                }

            }
        }
    }

    protected void initButtons() {
        View view = this.findViewById(R.id.research);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReSearch();
            }
        });
    }

    /**
     * Hides both badges first, then goes through every indicator. "NL" shows the new-listing
     * badge. "WLL" always sets the diagonal image and blocks any later "OH". So [WLL, OH] keeps
     * the WLL image, and [OH, WLL] sets the OH image first and then replaces it.
     */
    public void updateIndicators(View itemView, Indicators indicators) {
        View newListingView = itemView.findViewById(R.id.newlisting);
        ImageView openHouseView = (ImageView) itemView.findViewById(R.id.openHouse);
        // default no new one unless returned in result
        newListingView.setVisibility(View.GONE);
        openHouseView.setVisibility(View.GONE);
        Collection<Indicator> inds = (indicators != null) ? indicators.getIndicators() : null;

        if (inds != null && inds.size() > 0) {
            // Iterate thru all indicators
            boolean WLLFound = false;

            for (Indicator indicator : inds) {
                // check if it is new
                if ("NL".equalsIgnoreCase(indicator.getType())) {
                    newListingView.setVisibility(View.VISIBLE);
                } else if ("OH".equalsIgnoreCase(indicator.getType())) {
                    if (!WLLFound) {
                        openHouseView.setVisibility(View.VISIBLE);
                        openHouseView.setImageResource(R.drawable.oh_diagnal);
                    }
                } else if ("WLL".equalsIgnoreCase(indicator.getType())) {
                    WLLFound = true;
                    openHouseView.setVisibility(View.VISIBLE);
                    openHouseView.setImageResource(R.drawable.wll_diagnal);
                }
            }
        }
    }

    /**
     * Resets prevCenter as well, so the next camera change after a redraw becomes the new
     * reference point for pan distance.
     */
    protected void hideResearch() {
        prevCenter = null;
        View research = findViewById(R.id.research);
        if (research != null) {
            research.setVisibility(View.GONE);
        }
    }

    protected void showResearch() {
        View research = findViewById(R.id.research);
        if (research != null) {
            research.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the current results and sets the camera. Bad or empty results only raise an alert and
     * draw nothing. Search type 14 also outlines the provider's geo points and fits the camera to
     * those points alone; search type 13 pins the first geo point. newDraw installs a one-shot
     * camera listener, and animate without newDraw moves straight to the bounds with 30 px
     * padding.
     */
    protected void drawResults(boolean newDraw, boolean animate) {
        if (isErrorResults(results)) {
            return;
        }
        hideResearch();

        addPriceMarkers(this.results);
        if (this.results.getSearchType() == 14) {
            List<LatLng> geoPoints = searchprovider.getGeoPoints();
            drawPolygon(geoPoints);
            bounds = new LatLngBounds.Builder();
            for (LatLng point : geoPoints) {
                bounds.include(point);
            }
        } else if (results.getSearchType() == 13) {
            LatLng searchPoint = searchprovider.getGeoPoints().get(0);
            addPointMarker(searchPoint);
        }

        if (newDraw) {
            // The first camera change comes after the map has a size, so the bounds fit is applied
            // then. This listener then replaces itself with the pan watcher below, so the fit runs
            // only once.
            mapper.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    mapper.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 30));
                    selectMarker();
                    mapper.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // While a bubble is open, prevCenter just follows the camera, so moves
                            // made to centre a bubble never count as panning. With no bubble open,
                            // a move of the target by more than the threshold, for example 260 px
                            // against 216 px, shows the re-search button.
                            if (infoAdapter != null && !infoAdapter.isInfoWindowShown()) {
                                if (prevCenter == null) {
                                    prevCenter = cameraPosition.target;
                                } else {
                                    // show the research button once the map is panned far enough
                                    Projection projection = mapper.getProjection();
                                    Point current = projection.toScreenLocation(prevCenter);
                                    Point newCenter = projection.toScreenLocation(cameraPosition.target);
                                    double distance = distance(current, newCenter);
                                    if (distance > ProjectUtil.DEVICE_WIDTH * MIN_RESEARCH_DISTANCE_PERCENT) {
                                        showResearch();
                                        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Map Panning");
                                    }
                                }
                            } else {
                                prevCenter = cameraPosition.target;
                            }
                        }
                    });
                }
            });
        } else if (animate) {
            mapper.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 30));
        }
        updateCount();
    }

    /**
     * Drops the default red pin at the single search point and keeps it in pinMarker; it is not in
     * markerList, so it never gets the custom bubble.
     */
    private void addPointMarker(LatLng place) {
        BitmapDescriptor dFlag = BitmapDescriptorFactory.fromResource(R.drawable.mark_red);
        MarkerOptions options = new MarkerOptions();
        options.icon(dFlag);
        options.position(place);
        pinMarker = mapper.addMarker(options);

    }

    /**
     * Adds one marker per place unless the base class reports an error state, and starts a new
     * bounds builder that includes every marker. A fresh layout is inflated for each place because
     * each one is rendered into its own bitmap. markerList is only appended to, so callers clear
     * it first to keep marker i matching place i.
     */
    protected void addPriceMarkers(PlaceResults results) {
        if (!checkErrorConditions()) {
            bounds = new LatLngBounds.Builder();
            int total = results.placeCount();
            for (int i = 0; i < total; i++) {
                ViewGroup view = (ViewGroup) this.getLayoutInflater().inflate(R.layout.map_marker, null);
                AbstractPlace place = results.getPlace(i);
                BitmapDescriptor resimg = getMarker(place, view, dynamic_btn_bg);

                MarkerOptions options = new MarkerOptions();

                options.icon(resimg);
                LatLng currentPosition = new LatLng(place.getLatitude(), place.getLongitude());
                options.position(currentPosition);
                // Bottom center of the view
                options.anchor(0.5f, 1.0f);
                bounds.include(currentPosition);
                Marker mark = mapper.addMarker(options);

                markerList.add(mark);
            }
        }
    }

    /**
     * Sharing works only while a bubble is open; otherwise the user is told to pick a property
     * first.
     */
    @Override
    public void handleShare(int position) {
        boolean infoShown = infoAdapter.isInfoWindowShown();
        if (infoShown) {
            super.handleShare(position);
        } else {
            ProjectUtil.doAlertDialog(this.getString(R.string.select_property_first), this, false);
        }
    }

    @Override
    protected void onNavigate() {
        boolean infoShown = infoAdapter.isInfoWindowShown();
        if (infoShown) {
            int pos = (currentPosition > -1) ? currentPosition : 0;
            AbstractPlace place = results.getPlace(pos);
            initiateNavigation(place);
        } else {
            ProjectUtil.doAlertDialog(this.getString(R.string.select_property_first), this, false);
        }
    }

    @Override
    protected void continueBuildingUI() {
        if (!isGooglePlayServicesAvailable()) {
            return;
        }
        setContentView(R.layout.new_search_map);
        if(results == null) return;
        brandConfig = (results != null) ? results.getBrand() : null;
        if (brandConfig == null) {
            brandConfig = SearchProvider.getHomeBrand();
        }
        overlayColor = (brandConfig != null) ? brandConfig.getHeaderColor() : this.getResources().getColor(R.color.app_header_background);
        // The highlight colour is always read from the home brand's XML, even when brandConfig
        // came from the results; it falls back to the app text colour only when there is no brand
        // at all.
        highLitedColor = (brandConfig != null) ? Color.parseColor(SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor()) : this.getResources().getColor(R.color.app_text_color);
        textColl = (brandConfig != null) ? brandConfig.getHeaderTextColor() : this.getResources().getColor(R.color.app_text_color);
        findViewById(R.id.sortButton).setVisibility(View.GONE);
        findViewById(R.id.navigationButton).setVisibility(View.VISIBLE);
        initRes();

        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.mapView);
        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        // A null map shows an alert and stops setup, so nothing below this point runs and mapper
        // stays null.
        mapper = fragment.getMap();
        if (mapper == null) {
            ProjectUtil.doAlertDialog("Failed to initialize the Map", this, true);
            return;
        } else {
            mapWrapperLayout.init(mapper, this.getPixelsFromDp(this, 35));
        }
        // The popup is inflated once and reused for every marker. Its buttons get touch listeners
        // rather than click listeners, and onClickConfirmed maps the marker they were given back
        // to its place.
        popup = (ViewGroup) this.getLayoutInflater().inflate(R.layout.map_prop_bubble_new_v2, null);
        Button streetViewButton = (Button) popup.findViewById(R.id.streetView);
        Button navigateButton = (Button) popup.findViewById(R.id.navigateBtn);
        navigateButton.setTextColor(textColl);
        streetViewButton.setTextColor(textColl);
        View commandBar = findViewById(R.id.commandBar);
        commandBar.setBackgroundColor(Color.BLACK);

        navTuchListener = new OnInfoWindowElemTouchListener(navigateButton) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                int position = markerList.indexOf(marker);
                AbstractPlace place = results.getPlace(position);
                initiateNavigation(place);
            }
        };
        streetViewTuchListener = new OnInfoWindowElemTouchListener(streetViewButton) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                Integer pos = markerList.indexOf(marker);
                AbstractPlace place = results.getPlace(pos);
                initiateStreetView(place);
            }
        };
        navigateButton.setOnTouchListener(navTuchListener);
        streetViewButton.setOnTouchListener(streetViewTuchListener);
        initButtons();
        addHeaderBar();
        setupMap();
        drawResults(true, true);
    }

    @Override
    public void onBackPressed() {
        if (infoAdapter != null && infoAdapter.isInfoWindowShown()) {
            infoAdapter.hideInfoWindow();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Straight-line pixel distance between two screen points; for example (0,0) and (3,4) are 5
     * apart.
     */
    public double distance(Point p1, Point p2) {
        double xdiff = p1.x - p2.x;
        double ydiff = p1.y - p2.y;
        return Math.sqrt((xdiff * xdiff) + (ydiff * ydiff));
    }

    /**
     * Null, error or empty results count as errors. It shows the provider's last error text, or
     * the generic no-results text when that is empty, and returns true. Each call that finds an
     * error shows its own alert.
     */
    public boolean isErrorResults(PlaceResults rPlaceResults) {
        if (rPlaceResults == null || rPlaceResults.isError() || rPlaceResults.isEmpty()) {
            String error = DataProvider.getLastError();
            ProjectUtil.doAlertDialog((error != null && error.length() > 0) ? error : getString(R.string.no_results_error), this, false);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Shows "<showing> N of M". The next-page button appears only while fewer places are loaded
     * than the server total; 50 of 120 shows it, and 120 of 120 hides it.
     */
    public void updateCount() {
        TextView countText = (TextView) findViewById(R.id.count);
        View nextButton = findViewById(R.id.nextPage);
        countText.setText(getString(R.string.showing_str) + " " + results.placeCount() + " of " + results.getTotalPlaces() + " ");
        if (results != null && results.placeCount() < results.getTotalPlaces()) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the map and the draw overlay, calls forwardFill on the current results in the
     * background, then redraws every marker and refits the camera. The loading dialog cannot be
     * cancelled.
     */
    public void nextPage(View button) {
        CrashReporter.logCrashLyticsLog("Load more results");
        clearMap();
        stopListeningToDraw();
        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "More Results");
        SearchRunnable runnable = new SearchRunnable(SearchResultsMapNew.this, 1, "Loading more....") {
            @Override
            protected void doSearch() {
                results.forwardFill();
            }

            @Override
            protected void doneLoading() {
                drawResults(false, true);
            }
        };
        runnable.setCancelable(false);
        runnable.go();
    }

    protected void clearMap() {
        if (mapper != null) {
            mapper.clear();
            markerList.clear();
        }
    }

    /**
     * Searches the area on screen. The top-right corner (DEVICE_WIDTH, 0) and the bottom-left
     * corner (0, map view height) are converted to coordinates before the background work and
     * captured as finals. Address, zip, city and state filters are removed so only the box limits
     * the search, which runs as type 8 from offset 0 with RESULT_SIZE results. drawResults(false,
     * false) leaves the camera where the user panned it.
     */
    protected synchronized void doReSearch() {
        CrashReporter.logCrashLyticsLog("Map Research");
        FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Research");
        stopListeningToDraw();
        LatLng north_total = mapper.getProjection().fromScreenLocation(new Point(ProjectUtil.DEVICE_WIDTH, 0));
        final double UpperRightLatitude = north_total.latitude;
        final double UpperRightLongitude = north_total.longitude;

        LatLng south_total = mapper.getProjection().fromScreenLocation(new Point(0, findViewById(R.id.mapView)
                .getMeasuredHeight()));
        final double LowerLeftLatitude = south_total.latitude;
        final double LowerLeftLongitude = south_total.longitude;
        SearchRunnable runnable = new SearchRunnable(SearchResultsMapNew.this, 1, "Searching...") {
            PlaceResults mapResults = null;

            @Override
            protected void doSearch() {
                mapResults = new PlaceResults();
                searchprovider.removeAdvancedSearchParams("address");
                searchprovider.removeAdvancedSearchParams("zip");
                searchprovider.removeAdvancedSearchParams("city");
                searchprovider.removeAdvancedSearchParams("state");
                searchprovider.setResearchCoords(UpperRightLatitude, UpperRightLongitude, LowerLeftLatitude, LowerLeftLongitude);
                searchprovider.search(8, 0, mapResults, RESULT_SIZE);
            }

            @Override
            protected void doneLoading() {
                // Results are replaced only when the new search returns something. On error an
                // alert is shown and the old results are kept and drawn again.
                if (!isErrorResults(mapResults)) {
                    results = mapResults;
                    drawResults(false, false);
                } else {
                    drawResults(false, false);
                }
            }
        };
        clearMap();
        mapper.clear();
        runnable.go();
    }

    /**
     * Leaves drawing mode: the touch overlay is hidden and the draw button shown again.
     */
    private void stopListeningToDraw() {
        this.findViewById(R.id.drawView).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.drawButton).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the shape's points to the provider, removes the address filter and searches as type 14
     * for more than 3 points or type 13 for 1 to 3. Shapes closed by onDrawEnd have at least 4
     * points and always use type 14. With no points no search runs. Results replace the current
     * ones only when they are not errors, and the camera is fitted to them.
     */
    private void initiateSearch(final List<LatLng> points) {
        new SearchRunnable(SearchResultsMapNew.this, 1, "Searching...") {
            PlaceResults searchResult = null;

            @Override
            protected void doSearch() {
                searchprovider.setGeoPoints(points);
                searchResult = new PlaceResults();
                int cnt = (points != null) ? points.size() : 0;

                searchprovider.removeAdvancedSearchParams("address");
                if (cnt > 0)
                    searchprovider.search(cnt > 3 ? 14 : 13, 0, searchResult, RESULT_SIZE);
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

    @Override
    protected void addHeaderBar() {
        super.addHeaderBar();
        ViewGroup headerBar = (ViewGroup) findViewById(R.id.HeaderBar);
        if (headerBar != null) {
            ImageView imAction = (ImageView) headerBar.findViewById(R.id.headerAction);
            imAction.setImageResource(R.drawable.list);
            BrandingInformation brInfo = (results != null) ? results.getBrand() : null;
            if (brInfo != null && !ProjectUtil.isDarkColor(brInfo.getHeaderColor())) {
                imAction.setImageResource(R.drawable.list_dark);
            }
        }
    }

    @Override
    public void onClick(View v) {
        mapper.setOnMapClickListener(null);
        int id = v.getId();
        if (id == R.id.headerAction) {
            switchToList();
        } else if (id == R.id.drawButton) {
            clearMap();
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Draw");
            v.setVisibility(View.GONE);
            startMapDraw();
        } else if (id == R.id.mapLayers) {
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "Layers");
            setLayers();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Shows the overlay and captures touches in screen pixels. ACTION_DOWN starts a new path, and
     * a point equal to the last one is not added. ptLength is the count before the current point.
     * ACTION_UP with at least one earlier point ends the shape; otherwise, once more than 2 points
     * exist, the whole path is converted and redrawn as a line. Returning true consumes each touch
     * so the map does not pan while drawing.
     */
    private void startMapDraw() {
        final View view = this.findViewById(R.id.drawView);
        view.setVisibility(View.VISIBLE);
        view.setOnTouchListener(new View.OnTouchListener() {
            List<android.graphics.Point> points = new ArrayList<android.graphics.Point>();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    points.clear();
                }
                android.graphics.Point np = new android.graphics.Point((int) event.getX(), (int) event.getY());
                int ptLength = points.size();
                //adding new point
                if (ptLength == 0 || !points.get(ptLength - 1).equals(np)) {
                    points.add(np);
                }
                //finish drawing the polygon
                if (event.getAction() == MotionEvent.ACTION_UP && ptLength > 0) {
                    onDrawEnd(view, points);
                } else {
                    //keep drawing the polygon
                    if (ptLength > 2) {
                        drawPoints = getLatLonPoints(points);
                        drawPolyLine();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Redraws the whole line after clearing the map. A light overlay colour is replaced by black
     * so the line stays visible, and adjustAlpha is given a factor of 119/255.
     */
    protected void drawPolyLine() {
        mapper.clear();
        int color = overlayColor;
        if (!ProjectUtil.isDarkColor(color)) {
            color = Color.BLACK;
        }
        PolylineOptions options = new PolylineOptions();
        options.addAll(drawPoints);
        options.color(ProjectUtil.adjustAlpha(color, 119 / 255f));
        options.width(5);
        mapper.addPolyline(options);
    }

    /**
     * Each pass compresses the already-compressed list and then doubles eps, starting from 0.001,
     * until at most 50 points remain. For example 400 points might drop to 120, then 60, then 45,
     * which ends the loop. Shapes with more than 2 points are closed by repeating the first point,
     * so drawPolygon fills them, and are then searched. Shorter or null results, such as a single
     * tap, show the draw_closed alert.
     */
    private void onDrawEnd(View view, List<Point> points) {
        view.setVisibility(View.INVISIBLE);
        findViewById(R.id.drawButton).setVisibility(View.VISIBLE);
        int pSize = 0;
        double eps = 0.001;
        do {
            points = ProjectUtil.compressPoints(points, eps);
            pSize = (points != null) ? points.size() : 0;
            Log.i(TAG, "Compression Size:" + pSize + " epsilon:" + eps);
            eps *= 2;
        } while (pSize > MAP_MAX_POINTS);
        if (pSize > 2) {
            CrashReporter.logCrashLyticsLog("Map Draw");
            points.add(points.get(0));
            drawPoints = getLatLonPoints(points);
            drawPolygonAndSearch();
        } else {
            ProjectUtil.doAlertDialog(this.getString(R.string.draw_closed), this, false);
        }
    }

    /**
     * Converts with the projection at call time, so the shape matches the map as shown when
     * called. A null list gives null.
     */
    protected List<LatLng> getLatLonPoints(List<android.graphics.Point> points) {
        List<LatLng> drawPoints = null;
        if (points != null) {
            drawPoints = new ArrayList<LatLng>();
            for (android.graphics.Point point : points) {
                drawPoints.add(mapper.getProjection().fromScreenLocation(point));
            }
        }
        return drawPoints;
    }

    /**
     * Clears the map before drawing the new outline, so only the shape shows until the search
     * results redraw the markers.
     */
    protected void drawPolygonAndSearch() {
        mapper.clear();
        drawPolygon(drawPoints);
        initiateSearch(drawPoints);
    }

    /**
     * Outlines the points with geodesic edges and a stroke of alpha factor 119/255. It fills the
     * shape, with factor 170/255, only when there are more than 2 points and the first equals the
     * last, so open shapes stay unfilled. Light overlay colours are swapped for black.
     */
    protected void drawPolygon(List<LatLng> drawPoints) {
        int color = overlayColor;
        if (!ProjectUtil.isDarkColor(color)) {
            color = Color.BLACK;
        }
        PolygonOptions options = new PolygonOptions();
        options.geodesic(true);
        options.addAll(drawPoints);
        if (drawPoints.size() > 2 && drawPoints.get(0).equals(drawPoints.get(drawPoints.size() - 1))) {
            options.fillColor(ProjectUtil.adjustAlpha(color, 170 / 255f));
        }
        options.strokeColor(ProjectUtil.adjustAlpha(color, 119 / 255f));
        options.strokeWidth(5);
        mapper.addPolygon(options);
    }

    /**
     * Hands the results to the combined results screen through DataDictionary under
     * "searchresults", with view 0, the search type and the current position. It clears the task
     * above that screen and finishes this one. With no results it does nothing.
     */
    protected void switchToList() {
        if (results != null) {
            CrashReporter.logCrashLyticsLog("Switching to List");
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "List");
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Change in View", "List");
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("defaultView", 0);
            values.put("searchtype", results.getSearchType());
            values.put("position", currentPosition);
            values.put("chacheParam", "searchresults");
            Intent intent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", values);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Supplies the whole bubble through getInfoWindow. It returns null for markers outside
     * markerList, such as the search pin, and since getInfoContents also returns null those
     * markers get the map's default window. lastMarker records the marker whose bubble was built
     * last.
     */
    class PropertyBubbleAdapter implements GoogleMap.InfoWindowAdapter {
        Activity parent = null;
        Marker lastMarker = null;
        private Bitmap _downloadingImg;

        /**
         * Decodes the shared downloading image once into ProjectUtil.RES_DOWNLOADING, then scales
         * a copy to 1.3 times the icon size wide and three quarters of that high; an icon size of
         * 100 gives 130 x 97.
         */
        public PropertyBubbleAdapter(Activity parent) {
            this.parent = parent;
            double propSize = ProjectUtil.getPropertyIconSize() * 1.3;
            if (ProjectUtil.RES_DOWNLOADING == null) {
                ProjectUtil.RES_DOWNLOADING = BitmapFactory.decodeResource(getResources(), R.drawable.downloading_new);
            }
            if (ProjectUtil.RES_DOWNLOADING != null)
                _downloadingImg = Bitmap.createScaledBitmap(ProjectUtil.RES_DOWNLOADING, (int) propSize, (int) (propSize * 0.75), true);
        }

        /**
         * Only the marker whose bubble was built last is checked, so this is false after that
         * bubble closes even if the map shows another marker's default window.
         */
        public boolean isInfoWindowShown() {
            return (lastMarker != null) && lastMarker.isInfoWindowShown();
        }

        public void hideInfoWindow() {
            if (lastMarker != null) {
                lastMarker.hideInfoWindow();
            }
        }

        @Override
        public View getInfoWindow(Marker mark) {

            Integer pos = markerList.indexOf(mark);
            if (pos < 0) {
                return null;
            }
            lastMarker = mark;
            navTuchListener.setMarker(lastMarker);
            streetViewTuchListener.setMarker(lastMarker);
            AbstractPlace place = results.getPlace(pos);
            fillPopup(mark, pos, place);
            mapWrapperLayout.setMarkerWithInfoWindow(mark, popup);

            return popup;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * Fills the shared popup from the place. A restricted place gets its bubble and pointer
         * layouts hidden, so an empty view is returned. Missing beds, baths or area hide their
         * fields, and the navigate button shows only when turn-by-turn navigation is available.
         */
        private void fillPopup(Marker mark, int index, AbstractPlace place) {
            FlurryLogger.logFlurryEvent("01-Search Results Map View", "Selected", "View Basic Info Bubble");
            if (place == null) {
                return;
            }
            if (isRestrictedToShow(place)) {
                popup.findViewById(R.id.bubbleLayout).setVisibility(View.GONE);
                popup.findViewById(R.id.pointerLayout).setVisibility(View.GONE);
                return;
            } else {
                popup.findViewById(R.id.bubbleLayout).setVisibility(View.VISIBLE);
                popup.findViewById(R.id.pointerLayout).setVisibility(View.VISIBLE);
            }
            TextView price = (TextView) popup.findViewById(R.id.price);
            TextView street = (TextView) popup.findViewById(R.id.street);
            TextView listingId = (TextView) popup.findViewById(R.id.listingId);
            TextView beds = (TextView) popup.findViewById(R.id.beds);
            TextView baths = (TextView) popup.findViewById(R.id.baths);
            TextView sqft = (TextView) popup.findViewById(R.id.sqft);
            TextView lister = (TextView) popup.findViewById(R.id.ResultLister);
            ImageView brLogo = (ImageView) popup.findViewById(R.id.ResultBRLogo);

            Button navigBtn = (Button) popup.findViewById(R.id.navigateBtn);
            Button speetlViewBtn = (Button) popup.findViewById(R.id.streetView);
            street.setText(place.getStreet() + " ");
            GradientDrawable dynamic_btn_bg = null;

            // Both gradient stops get the same alpha factor, so the button background is flat; one
            // new drawable is built on each fill and shared by both buttons.
            dynamic_btn_bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ProjectUtil.adjustAlpha(overlayColor, 17.0f / 255), ProjectUtil.adjustAlpha(overlayColor, 17.0f / 255)});

            dynamic_btn_bg.setStroke(1, highLitedColor);
            dynamic_btn_bg.setShape(GradientDrawable.RECTANGLE);

            dynamic_btn_bg.setCornerRadius(5f);

            navigBtn.setBackgroundDrawable(dynamic_btn_bg);
            speetlViewBtn.setBackgroundDrawable(dynamic_btn_bg);

            Indicators indicators = place.getShortIndicators();
            updateIndicators(popup, indicators);
            DisplayAttributes attributes = place.getDisplayAttr();

            String dispPrice = (attributes != null) ? attributes.getDisplayPrice() + "  " : "";
            price.setText(dispPrice);

            ListingId listId = (attributes != null) ? attributes.getListingid() : null;

            String bedsStr = (attributes != null) ? attributes.getBeds() : null;
            String bathsStr = (attributes != null) ? attributes.getBaths() : null;
            String areaStr = (attributes != null) ? attributes.getSqft() : null;
            String desc = (place != null) ? place.getDescription() : null;

            // The description is cut at the first "Listing" and then at the first "MLS #": "3 bd
            // home Listing by X MLS # 1" becomes "3 bd home ".
            if (desc != null) {
                int start = desc.indexOf("Listing");
                if (start > -1) {
                    desc = desc.substring(0, start);
                }
                int sstart = desc.indexOf("MLS #");
                if (sstart > -1) {
                    desc = desc.substring(0, sstart);
                }
            }
            if (listId != null) {
                String lid = listId.getLabel();
                // A blank or missing label falls back to "Listing ID: ", and a label that is
                // present gets a trailing space.
                lid = (lid != null && lid.length() > 0) ? lid + " " : "Listing ID: ";
                listingId.setText(lid + listId.getValue() + "  ");
                listingId.setVisibility(View.VISIBLE);
            } else {
                listingId.setText("");
                listingId.setVisibility(View.VISIBLE);
            }

            if (bedsStr != null) {
                String dispBedStr = (bedsStr != null) ? bedsStr + getString(R.string.beds_str) + " . " : "";
                beds.setText(dispBedStr);
                beds.setVisibility(View.VISIBLE);
            } else {
                beds.setVisibility(View.GONE);
            }
            if (bathsStr != null) {
                baths.setText(bathsStr + " " + getString(R.string.baths_str) + ". ");
                baths.setVisibility(View.VISIBLE);
            } else {
                baths.setVisibility(View.GONE);
            }
            if (areaStr != null) {
                sqft.setText(areaStr + " " + getString(R.string.sqft));
                sqft.setVisibility(View.VISIBLE);
            } else {
                sqft.setVisibility(View.GONE);
            }
            // When both beds and baths are missing, the beds field shows the shortened description
            // instead.
            if (bedsStr == null && bathsStr == null) {
                if (desc != null && desc.length() > 0) {
                    beds.setText(desc + " ");
                    beds.setVisibility(View.VISIBLE);
                }
            }


            DisplayAttributes place_attr = (place != null) ? place.getDisplayAttr() : null;
            String listerStr = (place_attr != null) ? place_attr.getListingstatus() : null;
            String listerShowStr = null;
            // A listing status is shown as "<status>: value" and takes the place of the lister
            // name; the lister is used only when there is no status.
            if (listerStr != null) {
                listerShowStr = getString(R.string.status_str) + ": " + listerStr;
            }
            if (listerShowStr == null) {
                listerShowStr = place.getLister();
            }
            if (listerShowStr != null) {
                lister.setText(listerShowStr + " ");
                lister.setVisibility(View.VISIBLE);
            } else {
                lister.setVisibility(View.GONE);
            }

            if (place.isShowDisclimerInSearch() && place.getDisclaimerLogo() != null) {
                brLogo.setImageBitmap(place.getDisclaimerLogo());
                brLogo.setVisibility(View.VISIBLE);
            } else {
                brLogo.setVisibility(View.GONE);
            }

            speetlViewBtn.setVisibility(View.VISIBLE);
            if (ProjectUtil.isTurnByTurnNavAvailable(SearchResultsMapNew.this)) {
                navigBtn.setVisibility(View.VISIBLE);
            } else {
                navigBtn.setVisibility(View.GONE);
            }

            ImageView ttImage = (ImageView) popup.findViewById(R.id.thumb);
            ViewGroup pBar = (ViewGroup) popup.findViewById(R.id.progressBarLayout);

            Bitmap bit = place.getThumbnail();
            // The thumbnail box is 1.4 times the icon size, so 140 px for an icon size of 100.
            // With no thumbnail yet, the placeholder and spinner show while fetchThumbnail
            // downloads it.
            int imgSize = (int) (ProjectUtil.getPropertyIconSize() * 1.4);
            if (bit != null) {
                ttImage.setVisibility(View.VISIBLE);
                ttImage.getLayoutParams().width = imgSize;
                ttImage.getLayoutParams().height = imgSize;
                pBar.setVisibility(View.GONE);
                ttImage.setImageBitmap(bit);
            } else {
                ttImage.getLayoutParams().width = imgSize;
                ttImage.getLayoutParams().height = imgSize;
                ttImage.setImageBitmap(_downloadingImg);
                pBar.setVisibility(View.VISIBLE);
                fetchThumbnail(mark, place);
            }
        }

        /**
         * Starts a new thread on each fill that lacks a thumbnail and downloads at twice the box
         * size, so (int)(100 * 1.4) * 2 = 280 px. On success it reopens the bubble on the UI
         * thread; fillPopup then finds the thumbnail and does not fetch again. If the download
         * leaves no thumbnail, nothing more happens until the bubble is next opened.
         */
        protected void fetchThumbnail(final Marker m, final AbstractPlace place) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    if (place != null) {
                        int resSize = (int) (ProjectUtil.getPropertyIconSize() * 1.4) * 2;
                        place.downloadThumbnail(resSize, 0);
                        if (place.getThumbnail() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInfoBubble(m);
                                }
                            });
                        }
                    }
                }
            };
            th.start();
        }
    }

    class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker mark) {
            int pos = markerList.indexOf(mark);
            if (pos >= 0) {
                showInfoBubble(mark);
                AbstractPlace place = results.getPlace(pos);
                LatLng currentPosition = mark.getPosition();
                Projection projection = mapper.getProjection();
                Point location = projection.toScreenLocation(currentPosition);
                LatLng adjustedCenter = projection.fromScreenLocation(new Point(location.x, location.y - popup.getMeasuredHeight()));
                if (!isRestrictedToShow(place))
                    mapper.animateCamera(CameraUpdateFactory.newLatLng(adjustedCenter));
                SearchResultsMapNew.this.currentPosition = pos;
                return true;
            }
            return false;
        }
    }

    /**
     * Bridge object the street view check page calls as "Android". The page reports whether street
     * view exists at the place, and the result opens the street view intent or shows a toast.
     */
    public class JavascriptCheck {
        private final Context context;
        private final AbstractPlace place;

        public JavascriptCheck(Context context, AbstractPlace place) {
            this.context = context;
            this.place = place;
        }

        @JavascriptInterface
        public void echo() {
            Log.d("Streetview Checker", "javascript called");
        }

        @JavascriptInterface
        public void hasStreetview() {
            pushStreetviewState(true);
        }

        @JavascriptInterface
        public void hasNotStreetview() {
            pushStreetviewState(false);
        }

        /**
         * When street view is available it opens a google.streetview URI built from the place's
         * latitude and longitude with ACTION_VIEW. Otherwise it shows a long "not available"
         * toast.
         */
        private void pushStreetviewState(boolean isAvailable) {
            Log.d("Streetview Checker", "is Available: " + isAvailable);
            if (isAvailable) {
                String streetViewUrl = "google.streetview:cbll=" + place.getLatitude() + "," + place.getLongitude() + "&cbp=1,99.56,,1,-5.27&mz=21";
                Log.i("URL", streetViewUrl);
                Intent streetView = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(streetViewUrl));
                context.startActivity(streetView);
            } else {
                Toast.makeText(context, R.string.street_view_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }
}
