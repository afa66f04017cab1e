/*
 * Runs the home screen: it sets up the layout and a side drawer menu, shows a gallery of places
 * near the current location that scrolls by itself, and handles search, contact and detail
 * actions. A GPS update or onResume calls getNextPage, which fills the shared PlaceResults;
 * PlaceAdapter shows those results in the gallery and asks for the next page when the last loaded
 * place is bound. Drawer menu icons are downloaded by one background thread that reads a shared
 * queue and refreshes the list once per finished image. A location-specific brand is fetched over
 * HTTP and, once parsed, replaces the drawer header image.
 */
package com.lorranix.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Call;
import okhttp3.Callback;

import org.simpleframework.xml.core.Persister;

/**
 * Home screen built on HomeActivity, which supplies _server, _brandConfig, curentLocation,
 * gpsManager, glide and resultsPerPage as used here.
 */
public class HomeScreen4 extends HomeActivity {

    int backgroundColor;
    int textColor;
    /**
     * Stays null until the first search starts with a known location; onResume and onGPSUpdate
     * both treat null as "no search yet".
     */
    PlaceResults results = null;
    SearchRunnable searchThread = null;
    /**
     * Non-null while auto-scroll runs; setupScroll only schedules when this is null, and
     * stopScroll cancels it and sets it back to null.
     */
    Timer scroll = null;
    /**
     * Cleared by PlaceAdapter.clearBitmaps when the activity is destroyed.
     */
    Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
    PlaceAdapter ga = null;
    /**
     * Set by downloadInNewThread, and set back to null by hasQueuedImage once the queue is
     * drained, both under the activity lock.
     */
    private Thread largeImageDownloadThread = null;
    /**
     * A concurrent queue, because menu rows add images from the UI thread while the download
     * thread polls them.
     */
    private Queue<Image> imageDownloadQueue = new ConcurrentLinkedQueue<Image>();
    /**
     * Menu row positions whose icon download is already queued, so rebinding a row does not queue
     * the same image again.
     */
    private Set<Integer> downloadToken = new HashSet<Integer>();
    private DrawerLayout mDrawerLayout;
    MenuAction actionListener = null;
    /**
     * Brand parsed from the GetLeadInfo response; onContact prefers it to _brandConfig when it is
     * set.
     */
    private BrandingInformation locationBrand;
    /**
     * Stays true until a GetLeadInfo response has been parsed, so each GPS update can retry the
     * fetch.
     */
    boolean needLocationBrand = true;

    @Override
    protected void continueBuildingUI() {
        // _brandConfig must be set before addHeaderBar and the menu rows read its header image and
        // colors.
        _brandConfig = SearchProvider.getHomeBrand();
        setContentView(R.layout.home_layout_4);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setupTextControl();
        addHeaderBar();
        showMenuItems();
        // The brand lookup needs a location; if none is known yet, onGPSUpdate tries again later.
        if ( needLocationBrand){
        	updateLocationBrand();
        }

    }

    /**
     * Styles the address field in white and ties the clear button to whether the field holds text.
     */
    private void setupTextControl() {
        final AutoCompleteTextView et = (AutoCompleteTextView) findViewById(R.id.addressField);
        if (et != null) {
            et.setHintTextColor(Color.WHITE);
            et.setTextColor(Color.WHITE);
            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(final Editable s) {
                    // The clear button shows only while the field holds text and is removed from
                    // layout when it is empty.
                    if (s.length() > 0) {
                        findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.ClearAddr).setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count,
                        final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                        final int count) {

                }
            });

        }
    }

    @Override
    public void onResume() {
        // On the first resume (results null) this starts a search; on later resumes it rebuilds
        // the adapter and restores the selected position, because onPause stopped the scroll
        // timer.
        super.onResume();
        final Gallery gallery = (Gallery) findViewById(R.id.propGallery);

        if (results == null) {
            getNextPage();
        }
        else if (results != null && gallery != null) {
            int pos = gallery.getSelectedItemPosition();
            ga = new PlaceAdapter(results);
            gallery.setAdapter(ga);
            gallery.invalidate();
            gallery.setSelection(pos);
            // Restarts auto-scroll after 5 seconds; it does nothing if a timer is still running.
            setupScroll(5000);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the activity closes only when the drawer is shut.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }

    private void showMenuItems() {
        // Walks login response → main menu → first menu item → its submenu; a null or empty link
        // at any step gives a null list to buildListMenu.
        final Response resp = _server.getLoginServerResp();
        final Menu mainMenu = resp != null ? resp.getMainMenu().getMenu() : null;
        final List<MenuItem> menuItemList = mainMenu != null ? mainMenu.getMenuItems() : null;
        final Menu mm = menuItemList != null && menuItemList.size() > 0 ? menuItemList.get(0).getMenu()
                : null;
        final List<MenuItem> mi = mm != null ? mm.getMenuItems() : null;
        // Created before buildListMenu, which attaches it as the list's click listener.
        actionListener = new MenuAction();
        buildListMenu(mi);

    }

    private void buildListMenu(final List<MenuItem> menuItemList) {
        final ListView lv = (ListView) findViewById(R.id.menuList);
        final MenuAdapter adapter = new MenuAdapter(menuItemList, this, R.layout.home_menu_list_item) {

            @Override
            protected View populateView(final int position, View v, final ViewGroup parent) {
                final MenuItem item = (MenuItem) getItem(position);
                final TextView menuItem = (TextView) v.findViewById(R.id.menuItem);
                final ImageView imagePlaceHolder = (ImageView) v.findViewById(R.id.menuIcon);
                final View layout = (View) v.findViewById(R.id.progressLayout);
                menuItem.setText(item.getName());
                menuItem.setTextColor(_brandConfig.getTextColor());
                final Image image = item != null ? item.getImage() : null;

                v.setTag(item);

                imagePlaceHolder.setVisibility(View.INVISIBLE);
                if (image != null) {
                    // Asked with false here; the download thread asks the same Image with true,
                    // and once that succeeds this call returns a bitmap on the next rebind.
                    Bitmap bit = (image != null) ? image.getImageBitMap(false) : null;
                    if (bit != null) {
                        imagePlaceHolder.getLayoutParams().width = getResources().getDimensionPixelSize(
                                R.dimen.flyout_home_screen_menu_item_image_width);
                        imagePlaceHolder.getLayoutParams().height = getResources().getDimensionPixelSize(
                                R.dimen.flyout_home_screen_menu_item_image_height);
                        imagePlaceHolder.setImageBitmap(bit);
                        // Drops the token once the icon is shown, so a later rebind that finds no
                        // bitmap can queue the image again.
                        downloadToken.remove(position);
                        imagePlaceHolder.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                    }
                    else if (!downloadToken.contains(position) && image != null) {
                        downloadToken.add(position);
                        downloadCurrentImage(this, image);
                        layout.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    layout.setVisibility(View.GONE);
                    imagePlaceHolder.setVisibility(View.GONE);
                }

                // Uses the brand header color as the pressed background of the row.
                final StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.stateNotNeeded}, new ColorDrawable(0xEEEEEE));
                drawable.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(_brandConfig.getHeaderColor()));
                v.setBackgroundDrawable(drawable);
                return v;
            }

        };

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(actionListener);

    }

    /**
     * Runs under the same lock as hasQueuedImage, so an image offered here is either polled by the
     * running thread or starts a new one. The thread clears its own reference only after it finds
     * the queue empty while holding this lock.
     */
    private synchronized void downloadCurrentImage(final MenuAdapter adapter, final Image img) {

        if (largeImageDownloadThread != null && largeImageDownloadThread.isAlive()) {
            imageDownloadQueue.offer(img);
        }
        else {
            imageDownloadQueue.offer(img);
            downloadInNewThread(adapter);
        }

    }

    /**
     * Clearing the thread reference while still holding the lock lets the next
     * downloadCurrentImage call start a new thread instead of leaving an image in the queue.
     */
    private synchronized boolean hasQueuedImage() {
        if (imageDownloadQueue.isEmpty()) {
            largeImageDownloadThread = null;
            return false;
        }
        return true;
    }

    /**
     * Starts one worker that drains imageDownloadQueue, then ends.
     */
    private synchronized void downloadInNewThread(final MenuAdapter adapter) {
        largeImageDownloadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each queued image is taken off the queue and asked for once; each success
                // refreshes the menu list on the UI thread.
                while (hasQueuedImage()) {
                    final Image image = imageDownloadQueue.poll();
                    // A successful fetch refreshes the whole list on the UI thread, so
                    // populateView runs again and now finds the bitmap.
                    if (image != null && image.getImageBitMap(true) != null) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                }

            }

        });
        largeImageDownloadThread.start();
    }

    /**
     * The View argument is ignored; this closes any open drawer.
     */
    public void closeMenu(final View v) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Stops auto-scroll first, so the gallery does not move while the details load, and then opens
     * the selected place.
     */
    public void showDetails(final View v) {
        stopScroll();
        final Gallery gallery = (Gallery) findViewById(R.id.propGallery);
        int pos = gallery.getSelectedItemPosition();
        handleItemSelect(pos);
    }

    public void openMenu(final View view) {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void listenVoice(final View view) {
        // Request code 0 marks the voice result in onActivityResult.
        final Intent intent = new Intent();
        intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // -1 is Activity.RESULT_OK. A voice result (request 0) puts the recognized address into
        // the search field but does not run the search.
        if (requestCode == 0 && resultCode == -1) {

            final Address res = (Address) data.getSerializableExtra("RETPARAM");
            final EditText actv = (EditText) findViewById(R.id.searchBarLayout).findViewById(
                    R.id.addressField);
            actv.setText(res.getDisplayAddress());
            FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items",
                    "Voice Search");
            FlurryLogger
                    .logFlurryEvent("01-Single line entry", "What was Used", "Voice");
        }
        else if (resultCode == -1 && requestCode == 1) {
            // A successful request 1 clears the current menu and goes back to the home screen,
            // finishing this one.
            curMenu = null;
            ProjectUtil.goHome(this);
            finish();
        }
    }

    @Override
    public void onSearch(final View view) {
        CrashReporter.logCrashLyticsLog("Search button Clicked");
        // "debug" in any letter case opens the debug screen, empty input shows an alert,
        // exact-case "CRASH" throws, and any other text runs an address search.
        final int view_option = ProjectUtil.readPrefIntParam(this, "default_view_new");

        FlurryLogger
                .logFlurryEvent("01-Single line entry", "Where Used", "Home Screen");

        final EditText actv = (EditText) findViewById(R.id.searchBarLayout).findViewById(R.id.addressField);
        final String query = ProjectUtil.textFromEntry(actv);

        if (query != null && query.equalsIgnoreCase("debug")) {
            showDebugScreen();
        }
        else if (query == null || query.length() < 1) {

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            };

            ProjectUtil.doAlertDialog(getString(com.lorranix.android.lib.R.string.enter_address),
                    this, listener);
        }
        else {
            if ("CRASH".equals(query)) {
                throw new RuntimeException("You ask me to crash");
            }

            FlurryLogger
                    .logFlurryEvent("01-Main Menu", "Menu Items", "Single Line Entry");
            FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used",
                    "Keyboard");
            // Clears the previous advanced search parameters first, so only the address filter and
            // the FOR_SALE application go with this search.
            _server.clearAdvancedSearchParams();
            _server.setApplication("FOR_SALE");

            _server.setAdvancedSearchParams("address", query);

            ProjectUtil.hideKeyboard(this, actv);
            ProjectUtil.callSearchResults(this, 2, view_option,
                    resultsPerPage);
        }
    }

    /**
     * With the drawer open, the contact dialog uses the location brand (or the home brand) with
     * "F". Otherwise it uses the gallery's selected place with "M", and falls back to the brand
     * when no item is selected.
     */
    public void onContact(final View v) {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            ProjectUtil.displayContactDialog(this, locationBrand != null ? locationBrand : _brandConfig,
                    null, "etype=I", "F");
        }
        else {

            final Gallery gallery = (Gallery) findViewById(R.id.propGallery);
            final int pos = gallery.getSelectedItemPosition();
            if (pos < 0 || pos >= gallery.getCount()) {
                ProjectUtil.displayContactDialog(this, locationBrand != null ? locationBrand : _brandConfig,
                        null, "etype=I", "M");
                return;
            }
            final AbstractPlace ap = results.getPlace(pos);
            // A place that still needs data is filled in the background first; the dialog opens in
            // doneLoading.
            if (ap != null && ap.needsData()) {
                new SearchRunnable(this, 1, getString(R.string.fetch_property),
                        false) {
                    @Override
                    protected void doSearch() {
                        ap.forwardFill();
                    }

                    @Override
                    protected void doneLoading() {
                        AbstractPlace p = ap;
                        // A place that holds child places is shown by its first child; its own
                        // brand wins over the results brand.
                        if (ap.placeCount() > 0) {
                            p = ap.getPlace(0);
                        }
                        final BrandingInformation b = results.getBrand();
                        final BrandingInformation brand = ((p.getBrand() != null) ? p.getBrand() : b);
                        ProjectUtil.displayContactDialog(HomeScreen4.this, brand, p, "M");
                    }
                }.go();
            }
            else {
                final BrandingInformation b = results.getBrand();
                final BrandingInformation brand = (ap != null && ap.getBrand() != null) ? ap.getBrand() : b;
                ProjectUtil.displayContactDialog(this, brand, ap, "M");
            }
        }
    }

    /**
     * Positions at or past the total place count are ignored; a place that needs data is filled in
     * the background before its details are shown.
     */
    protected void handleItemSelect(final int pos) {
        if (pos >= results.getTotalPlaces()) {
            return;
        }
        final AbstractPlace p = results.getPlace(pos);

        CrashReporter.logCrashLyticsLog("Details : Selected Listing:" + (p != null ? p.getAddress() : null));

        if (p != null && p.needsData()) {

            new SearchRunnable(this, 1, getString(R.string.fetch_info), false) {
                @Override
                protected void doSearch() {
                    p.forwardFill();
                }

                @Override
                protected void doneLoading() {
                    showDetails(pos, p);
                }
            }.go();
        }
        else if (p != null) {
            showDetails(pos, p);
        }
    }

    /**
     * A Property opens the property details for its position in results. Any other place is stored
     * in DataDictionary under "locationlist", and that key is passed as "chacheParam" so the list
     * screen can read it back.
     */
    public void showDetails(final int pos, final AbstractPlace p) {

        FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected",
                "Details");
        // send to Property Details
        if (p instanceof Property) {
            ProjectUtil.showPropertyDetails(this, results, pos);
        }
        else {
            DataDictionary.getInstance().putData("locationlist", p);
            final Map<String, Object> filters = new HashMap<String, Object>();
            filters.put("searchpos", pos);
            filters.put("chacheParam", "locationlist");
            ProjectUtil.sendIntentWithFilters(this, "AdvancedUIPropertyList", filters,
                    false);
        }
    }
    
    /**
     * Fetches the brand only for brand level 1 when no places are loaded yet. Without a location,
     * or for other levels, the flag stays true.
     */
    private void updateLocationBrand(){
    	if ( !needLocationBrand){
    		return;
    	}
    	if ( _brandConfig.getBrandLevel() ==1 && (results ==  null || results.placeCount()<1)){
	    	if ( curentLocation  != null){
	    		// Builds a GET URL with the device guid, app signature id and coordinates for the
	    		// lead info request.
	    		final StringBuilder builder = new StringBuilder(DataProvider._baseUrl);
	    		builder.append("GetLeadInfo.action?outputType=LESS");
	    		builder.append("&guid=").append(ProjectUtil.getGuid(this));
	    		builder.append("&sigapp=").append(ProjectUtil.getSignatureAppId(this));
	            builder.append("&origin=MAIN&showJSON=false");
	    		builder.append("&latitude=").append(curentLocation.getLatitude());
	    		builder.append("&longitude=").append(curentLocation.getLongitude());
	    		
	    		Callback callback = new Callback() {

	                @Override
	                public void onFailure(Call call, IOException e) {
	                    // On failure the flag stays true, so the next GPS update sends the request
	                    // again.
	                    e.printStackTrace();
	                }

	                @Override
	                public void onResponse(Call call, final okhttp3.Response response) throws IOException {
	                    HomeScreen4.this.runOnUiThread(new Runnable() {
	                        // This field initializer runs when the Runnable is built on the OkHttp
	                        // callback thread, so the body is read there and only the parsing runs
	                        // on the UI thread.
	                        final String responseString = response.body().string();

	                        @Override
	                        public void run() {
	                            processGetLeadInfoResponse(responseString);
	                        }
	                    });
	                }
	            };
	            _server.doOkHttpGet(HomeScreen4.this, builder, callback);
	    	}
	    	else{
	    		needLocationBrand = true;
	    	}
		}
    	else{
    		needLocationBrand = true;
    	}
	}

    /**
     * Parses the XML response with Simple's Persister. On success it stores the brand, clears the
     * flag and updates only the drawer header; any exception is logged and the flag stays true.
     */
    private void processGetLeadInfoResponse(final String response) {
        Persister ls = new Persister();
        try {
            final Response xml = ls.read(Response.class, response);
			final BrandingInfo brinfo = xml.getBrinfo();
			locationBrand = new BrandingInformation(brinfo);
			needLocationBrand = false;
			setHeaderImage((ViewGroup) findViewById(R.id.home_left_drawer_header), locationBrand);
        }
        catch (final Exception e) {
            Log.i(TAG, e.toString());
            Crashlytics.logException(e);
        }
    }

	@Override
    protected void addHeaderBar() {
        // The home header and the drawer header both start with the home brand; a location brand
        // later replaces only the drawer header.
        final ViewGroup homeHeader = (ViewGroup) findViewById(R.id.homeHeader);
        final ViewGroup leftHeader = (ViewGroup) findViewById(R.id.home_left_drawer_header);
        setHeaderImage(homeHeader, _brandConfig);
        setHeaderImage(leftHeader, _brandConfig);

    }

    /**
     * Null container or brand does nothing. It prefers the master image and falls back to the
     * plain image, adding "&timestamp=" plus the last-modified value, so a changed image gets a
     * different URL. With no image the URL is null and Glide shows login_header.
     */
    protected void setHeaderImage(final ViewGroup container, BrandingInformation b) {

        if (container == null || b == null) {
            return;
        }

        final BrandingInfo brinfo = b.getBrinfoXmlObject();
        BrandInfoImage hdr = brinfo != null ? brinfo.getMasterImage() : null;
        if (hdr == null && brinfo != null) {
            hdr = brinfo.getImage();
        }

        String imageUrl = null;
        if (hdr != null) {
            imageUrl = hdr.getImageURLWithHeightAndWidth() + "&timestamp=" + hdr.getLastModifed();
        }
        Log.i("URL", String.valueOf(imageUrl));
        final ImageView headerimage = (ImageView) container.findViewById(R.id.headerimage);
        glide.load(imageUrl).fallback(R.drawable.login_header).into(headerimage);
        headerimage.setOnTouchListener(devh);
    }

    /**
     * Creates one SearchRunnable and reuses it. It only calls go when the search is not running,
     * so overlapping calls from onResume, onGPSUpdate and the adapter start at most one search at
     * a time.
     */
    private void getNextPage() {
        if (searchThread == null) {
            searchThread = new SearchRunnable(this, 2, "", false) {
                @Override
                protected void doSearch() {
                    findViewById(R.id.progressBarMain).setVisibility(View.VISIBLE);
                    // Falls back to the best last known location when no GPS update has arrived
                    // yet.
                    if (curentLocation == null && gpsManager != null) {
                        curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen4.this);
                    }
                    // Without a location nothing is searched and results stays null, so the next
                    // onGPSUpdate calls getNextPage again.
                    if (curentLocation != null) {
                        int page = 0;
                        if (results == null) {
                            results = new PlaceResults();
                        }
                        else {
                            // The first call asks for page 0 into new results; later calls ask for
                            // current page + 1 into the same results.
                            page = results.getCurrentPage() + 1;
                        }
                        _server.search(16, page, results,
                                resultsPerPage);
                    }
                }

                @Override
                protected void doneLoading() {
                    findViewById(R.id.progressBarMain).setVisibility(View.GONE);
                    // With places available, the adapter is rebuilt and a selection above 0 is
                    // kept. Touching the gallery stops auto-scroll until the next resume or page
                    // load.
                    if (results != null && !results.isError() && results.getTotalPlaces() > 0) {
                        final Gallery gallery = (Gallery) findViewById(R.id.propGallery);
                        final int index = gallery.getSelectedItemPosition();
                        ga = new PlaceAdapter(results);
                        gallery.setAdapter(ga);
                        findViewById(R.id.placeHolderLayout).setVisibility(View.GONE);
                        gallery.setVisibility(View.VISIBLE);
                        if (index > 0) {
                            gallery.setSelection(index);
                        }
                        setupScroll(5000);
                        gallery.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(final View v, final MotionEvent event) {
                                stopScroll();
                                return false;
                            }
                        });
                    }
                    else if ((results != null ? results.placeCount() : 0) > 0 && ga != null) {
                        ga.notifyDataSetChanged();
                    }
                }
            };
        }
        if (searchThread != null && !searchThread.isRunning()) {
            searchThread.go();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer so it does not post gallery moves while the screen is paused.
        stopScroll();
    }

    /**
     * After the delay, the timer moves the gallery one item right every 3000 ms. It runs on the
     * Timer's own thread, so the gallery work is posted to the UI thread.
     */
    private void setupScroll(final int delay) {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Gallery gallery = (Gallery) findViewById(R.id.propGallery);
                        final int selectedUpdate = gallery.getSelectedItemPosition();
                        // With 10 places, selectcount becomes 9, so once position 9 is selected
                        // the gallery is reset to 0 before the right key is sent.
                        int selectcount = results != null ? results.getTotalPlaces() : 0;
                        selectcount--;
                        if (selectedUpdate >= selectcount) {
                            gallery.setSelection(0);
                        }
                        gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }
                });
            }
        };

        if (scroll == null) {
            scroll = new Timer();
            scroll.scheduleAtFixedRate(task, delay, 3000);
        }
    }

    private void stopScroll() {
        if (scroll != null) {
            // A cancelled Timer cannot be scheduled again, so the field is set to null and
            // setupScroll creates a new one.
            scroll.cancel();
            scroll = null;
        }
    }

    @Override
    public void onGPSUpdate(final Location location) {
        // Saves the location, starts the first search if none has run, and retries the brand
        // lookup while it is still needed.
        curentLocation = location;
        if (results == null) {
            getNextPage();
        }
        if ( needLocationBrand ){
        	updateLocationBrand();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ga != null) {
            // Clears the shared images map when the screen is destroyed.
            ga.clearBitmaps();
        }
    }

    /**
     * Adapter over PlaceResults for the gallery: one full-screen card per place. It also starts
     * the next page load when the last loaded card is bound.
     */
    class PlaceAdapter extends BaseAdapter {

        PlaceResults pr = null;

        public PlaceAdapter(final PlaceResults p) {
            pr = p;
        }

        @Override
        public int getCount() {
            final int sz = pr != null ? pr.getTotalPlaces() : 0;
            return pr.isError() ? pr.placeCount() : sz;
        }

        @Override
        public Object getItem(final int index) {
            return pr.getPlace(index);
        }

        @Override
        public long getItemId(final int index) {
            return 0;
        }

        public void clearBitmaps() {
            images.clear();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // Reuses a recycled card when the gallery passes one and inflates a new one otherwise.
            View v = convertView;
            if (convertView == null) {
                v = View.inflate(parent.getContext(),
                        R.layout.home_full_scr_listing_photo_item, null);
            }
            populateData(v, position);
            return v;
        }

        private void populateData(final View v, final int position) {

            // A position whose place is not loaded is returned without binding.
            final AbstractPlace place = pr.getPlace(position);
            if (place == null) {
                return;
            }
            final TextView price = (TextView) v.findViewById(R.id.price);
            final TextView indicator = (TextView) v.findViewById(R.id.indicatorText);
            final TextView address = (TextView) v.findViewById(R.id.address);
            final TextView bd = (TextView) v.findViewById(R.id.bedBath);
            final TextView br = (TextView) v.findViewById(R.id.brText);
            final TextView count = (TextView) v.findViewById(R.id.count);
            final ImageView iv = (ImageView) v.findViewById(R.id.listingPhoto);

            String defaultImage = place.getThumbnailUrl();
            // Appended with "&", so the thumbnail URL is expected to already carry a query string.
            // A null URL stays null and shows the no_photo fallback. Each load skips Glide's
            // memory cache.
            String url = defaultImage != null ? defaultImage + "&width=" + ProjectUtil.DEVICE_WIDTH + "&quality=0.5" : null;
            Log.i("Image Download", "" + url);
            PositionedCrop positionedCrop = ProjectUtil.getPositionedCrop(getApplicationContext(), 
                    place.getShowWatermark());

            Glide.with(getApplicationContext()).load(url)
                    .skipMemoryCache(true)
                    .fallback(R.drawable.no_photo)
                    .transform(positionedCrop)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                            // Both listener methods hide the card's spinner and return false, so
                            // Glide still sets the image or fallback on the ImageView.
                            v.findViewById(R.id.progressBar).setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> glideDrawableTarget, boolean b, boolean b1) {
                            v.findViewById(R.id.progressBar).setVisibility(View.GONE);
                            return false;
                        }
                    }).into(iv);

            price.setText(place.getPrice());
            address.setText(place.getAddress());
            final String brName = place.getLister();

            if (brName != null && brName.length() > 0) {
                br.setText(brName);
                br.setVisibility(View.VISIBLE);
            }
            else {
                br.setVisibility(View.GONE);
            }

            // Shows the 1-based position against the total, e.g. position 0 of 25 gives "1  of  25
            // ".
            count.setText((position + 1) + "  of  " + pr.getTotalPlaces() + " ");

            final DisplayAttributes da = place.getDisplayAttr();
            // Empty parts are left out; beds "3" and baths "2" give "3 bd 2 ba ".
            final String bedroom = da.getBeds();
            final String baths = da.getBaths();

            final StringBuilder bdTextBld = new StringBuilder();

            if (bedroom != null && bedroom.length() > 0) {
                bdTextBld.append(bedroom).append(" bd ");
            }
            if (baths != null && baths.length() > 0) {
                bdTextBld.append(baths).append(" ba ");
            }

            bd.setText(bdTextBld.toString());
            indicator.setVisibility(View.GONE);
            final Indicators indicators = place.getShortIndicators();
            final Collection<Indicator> pl = indicators != null ? indicators.getIndicators() : null;

            String priceMessage = null;
            if (pl != null && pl.size() > 0) {
                // An "NL" indicator sets the text and ends the loop; an "OH" message is
                // remembered. Because the check below runs even after the break, an OH met before
                // the NL replaces its text.
                for (final Indicator ind : pl) {

                    if ("NL".equalsIgnoreCase(ind.getType())) {
                        indicator.setText(ind.getMessage());
                        indicator.setVisibility(View.VISIBLE);
                        break;
                    }
                    else if ("OH".equalsIgnoreCase(ind.getType())) {
                        priceMessage = ind.getMessage();
                    }

                }
                if (priceMessage != null) {
                    indicator.setText(priceMessage + "  ");
                    indicator.setVisibility(View.VISIBLE);
                }
            }
            // Near the end of the loaded places: fetch the next page
            if (position + 1 >= pr.placeCount() && pr.getLastPage() > pr.getCurrentPage() + 1) {
                stopScroll();
                getNextPage();
            }
        }
    }

    /**
     * Reads the MenuItem that populateView stored in the row's tag and passes it to onClickAction.
     */
    class MenuAction implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MenuItem mi = (MenuItem) view.getTag();
            onClickAction(mi);
        }

    }
}
