/*
 * Builds a branded home screen with a header bar, a fly-out menu, a grid of menu icons and a paged
 * gallery of nearby listings that advances by itself. continueBuildingUI picks the home brand and
 * calls setupScreen, which inflates the layout, draws the header, creates the fly-out observer and
 * fills both menus from the login response. onResume starts the first search through getNextPage
 * when no results exist. Its doneLoading calls updateListings, which installs a fresh adapter,
 * redraws the header and starts the scroll timer. The shared results field feeds the adapter,
 * brand choice and item selection.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.addons.FlyOutObserver;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen8 extends HomeActivity {

    /**
     * Replaced by a new HomeListingAdapter on each updateListings call; the scroll task reads its
     * count on every tick.
     */
    protected PagerAdapter adapter;
    int backgroundColor, textColor;
    /**
     * Stays null until the first doSearch has a location. While it is null, onResume and
     * onGPSUpdate start a search, and the configured brand is used instead of the results' brand.
     */
    PlaceResults results = null;
    /**
     * Created once by getNextPage and reused for every later page.
     */
    SearchRunnable searchThread = null;
    /**
     * Non-null only while auto-scrolling. setupScroll checks it so a second timer is never
     * started, and stopScroll cancels and clears it so scrolling can start again.
     */
    Timer scroll = null;

    private Spinner citySpinner;
    private RefineSettings cities = null;
    private ViewPager viewPager = null;

    /**
     * Created in initBehaviours; each delegating handler checks it for null before forwarding.
     */
    FlyOutObserver flyOutObserver = null;

    @Override
    protected void continueBuildingUI(){
        // The brand must be set before setupScreen, because the background colors and addHeaderBar
        // read _brandConfig.
        _brandConfig = SearchProvider.getHomeBrand();
        setupScreen();
    }

    private void initBehaviours() {
        flyOutObserver = new FlyOutObserver(this,_server,curentLocation);
    }

    public void setupScreen() {
        setContentView(R.layout.home_layout_8);
        // Applied to both the main area and the left drawer so they share the brand's background
        // tint.
        int backgroundColor  = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor(),34);
        @SuppressWarnings("unused") int  textColor      = ProjectUtil.adjustAlpha(_brandConfig.getHeaderTextColor(),221);
        findViewById(R.id.screenArea).setBackgroundColor(backgroundColor);
        findViewById(R.id.leftDrawerScreen).setBackgroundColor(backgroundColor);
        addHeaderBar();
        // Must run before buildMenuItems below, which calls into the observer created here.
        initBehaviours();
        Response loginServerResp = _server.getLoginServerResp();
        List<MenuItem> fetchSegment = null;
        Menu menu = null;
        // Without a login response or a menu, both segment lists stay null, and
        // buildHomeScreenMenuItems then leaves the grid empty.
        if(loginServerResp!=null){
            menu = loginServerResp.getMainMenu().getMenu();
        }
        if(menu!=null){
            // Segment "2" items go to the fly-out menu and segment "1" items to the home grid.
            fetchSegment = menu.getMenuItemsBySegment("2");
        }
        List<MenuItem> homeScreenSegement = null;
        if(menu!=null){
            homeScreenSegement = menu.getMenuItemsBySegment("1");
        }
        flyOutObserver.buildMenuItems(fetchSegment);
        buildHomeScreenMenuItems(homeScreenSegement);
    }

    /**
     * Loads a wedge image as wide as the device and a tenth of the header height; for example, a
     * header height of 200 gives height=20. The results' brand is used only when the signature app
     * id is 1 and results exist; otherwise the configured brand is used.
     */
    private void initAngleResources(){
        BrandingInformation _brand =  null;
        if(ProjectUtil.getSignatureAppId(null)==1&&results!=null){
            _brand = results.getBrand();
        }
        if(_brand == null) _brand = _brandConfig;
        StringBuilder angleUrlBuilder = new StringBuilder(DataProvider._baseUrl);
        angleUrlBuilder.append("Wedge?b=").append(_brand.getBrandCode());
        angleUrlBuilder.append("&width=").append(ProjectUtil.DEVICE_WIDTH);
        angleUrlBuilder.append("&height=").append((int)(0.1*ProjectUtil.getHeaderHeight()));
        ImageView header = (ImageView) findViewById(R.id.topAngleImage);
        glide.load(angleUrlBuilder.toString()).into(header);
        Log.i("URL",angleUrlBuilder.toString());
    }

    @Override
    public void onResume(){
        super.onResume();
        viewPager = (ViewPager) findViewById(R.id.propGallery);
        // No results yet starts a search. An empty result shows the placeholder and hides the
        // progress bar. Otherwise the pager is rebuilt, which also restarts the scroll timer that
        // onPause stopped.
        if (results == null) {
            getNextPage();
        } else if(results.getTotalPlaces()<1 ){
            findViewById(R.id.background_image_view).setBackgroundResource(R.drawable.home_listings_placeholder);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else if(viewPager!=null){
            updateListings(results);
        }
    }

    public void onBackPressed(){
        if(flyOutObserver!=null && !flyOutObserver.onBackPressed()){
            super.onBackPressed();
        } else finish();
    }

    /**
     * Clears the container first so repeated calls do not stack duplicate rows; a null list leaves
     * it empty.
     */
    private void buildHomeScreenMenuItems(List<MenuItem> list) {
        ViewGroup menuItems = (ViewGroup) findViewById(R.id.menuItems);
        findViewById(R.id.menuItemsLayout).setBackgroundColor(Color.WHITE);
        menuItems.removeAllViews();
        if (list == null) return;
        for (MenuItem tempItem : list) {
            View menuItemsUI = View.inflate(this, R.layout.home_menu_item_v2, null);
            View lineSeparator = menuItemsUI.findViewById(R.id.lineSeparator);
            // Separator is black at alpha 0x22, so it shows as a faint line over the white
            // background.
            lineSeparator.setBackgroundColor(0x22000000);
            populateMenuItem(menuItemsUI, tempItem);
            menuItems.addView(menuItemsUI);
        }
    }

    private void populateMenuItem(final View menuUI, final MenuItem menuData) {
        if (menuData != null) {
            // A click logs the item name to analytics and the crash log, then hands the item to
            // onClickActionWithoutLog.
            menuUI.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String label = menuData.getName();
                    FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items", label);
                    CrashReporter.logCrashLyticsLog("Menu Icon:"+label+" pressed.");
                    onClickActionWithoutLog(menuData,label);
                }
            });
            ImageView image = (ImageView) menuUI.findViewById(R.id.menuImage);
            // Icons are square at a quarter of the screen width, e.g. 1080 px gives 270 × 270, and
            // the same size is requested from the server.
            int imgSize = ProjectUtil.DEVICE_WIDTH /4;
            image.getLayoutParams().width = imgSize;
            image.getLayoutParams().height = imgSize;
            // The spinner stays visible until a Glide listener below hides it on success or
            // failure.
            menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
            IconImage menuImage = menuData.getIcon();
            String URL = null;
            if(menuImage!=null){
                URL  = menuImage.getImageURL();
            }

            if (URL != null) {
                // Appending the last-modified value changes the URL whenever the icon changes, so
                // Glide does not reuse an image cached under the old URL.
                URL += "&height=" + imgSize+"&width="+imgSize+ "&t=" +  menuImage.getLastModifed();
            }
            Log.i("Image Download", "" + URL);
            if (URL != null) {
                glide.load(URL).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        // Returning false lets Glide go on with its normal handling of the load.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }
                }).into(image);
                menuUI.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the cell's space in the layout.
                menuUI.setVisibility(View.INVISIBLE);
            }
        } else {
            menuUI.setVisibility(View.INVISIBLE);
        }
    }

    public void onContact(View paramView) {
        if(flyOutObserver!=null){
            flyOutObserver.onContact(paramView);
        }
    }

    /**
     * Shows one listing per page from the results given at construction; getCount is 0 for null
     * results.
     */
    class HomeListingAdapter extends PagerAdapter {
        private Activity _activity;
        private PlaceResults results;
        private LayoutInflater inflater;

        public HomeListingAdapter(Activity activity, PlaceResults results) {
            this._activity = activity;
            this.results = results;
        }

        @Override
        public int getCount() {
            return (results!=null) ? results.placeCount() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added explicitly below, since the pager expects
            // instantiateItem to add the page itself and return it as the key object.
            inflater = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View viewLayout = inflater.inflate(R.layout.home_location_item_v4, container,
                    false);
            final AbstractPlace phase = results.getPlace(position);

            // Requests half the screen width at quality 0.5, e.g. 1080 px gives width=540. A
            // missing thumbnail URL stays null, which Glide's fallback turns into the no-photo
            // drawable.
            String thumnailUrl =  phase.getThumbnailUrl() != null ? phase.getThumbnailUrl()+"&width="+(ProjectUtil.DEVICE_WIDTH /2)+"&quality=0.5" : null;
            Log.i("Image Download", "" + thumnailUrl);
            TextView txtStreet = (TextView) viewLayout.findViewById(R.id.street);
            TextView txtCityState = (TextView) viewLayout.findViewById(R.id.cityState);
            TextView txtPrice = (TextView) viewLayout.findViewById(R.id.price);
            ImageView imgThumb = (ImageView) viewLayout.findViewById(R.id.ResultThumbnail);
            TextView txtListingProviderIndicator = (TextView) viewLayout.findViewById(R.id.listingProviderIndicator);
            // Hidden by default and shown only when a "WLL" indicator exists; with several such
            // indicators, the last message wins.
            if(txtListingProviderIndicator!=null){
                txtListingProviderIndicator.setVisibility(View.GONE);
            }
            Indicators indics = phase.getShortIndicators();
            Collection<Indicator> indicatorValue = null;
            if(indics!=null) indicatorValue = indics.getIndicators();
            if(indicatorValue!=null && indicatorValue.size()>0){
                for(Indicator indicator:indicatorValue){
                    if("WLL".equalsIgnoreCase(indicator.getType()) && txtListingProviderIndicator != null){
                        txtListingProviderIndicator.setText(indicator.getMessage());
                        txtListingProviderIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
            txtStreet.setText(phase.getStreet());
            txtCityState.setText(phase.getCity()+", "+phase.getState());
            txtPrice.setText(phase.getPrice());
            // The crop transform depends on whether the place shows a watermark.
            PositionedCrop positionedCrop = ProjectUtil.getPositionedCrop(_activity,phase.getShowWatermark());
            Glide.with(_activity).load(thumnailUrl).fallback(R.drawable.no_photo).transform(positionedCrop).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    viewLayout.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    viewLayout.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                    return false;
                }
            }).into(imgThumb);
            ((ViewPager) container).addView(viewLayout);
            return viewLayout;
        }

        /**
         * The cast requires the root of the item layout to be a RelativeLayout.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, matching what instantiateItem returns.
            return view == object;
        }
    }

    public void openMenu(View paramView) {
        if(flyOutObserver!=null){
            flyOutObserver.openMenu(paramView);
        }
    }

    /**
     * The first advance comes after timeout ms, then every 3000 ms at a fixed rate. The task posts
     * to the UI thread because the ViewPager must be changed there.
     */
    private void setupScroll(int timeout){
        CrashReporter.logCrashLyticsLog("Start scrolling images:");
        final Runnable Run = new Runnable() {
            public void run() {
                int count = adapter.getCount();
                int current_position = viewPager.getCurrentItem();
                // Wraps past the last page; with 5 pages, position 4 goes back to 0.
                if (current_position + 1 >= count) {
                    viewPager.setCurrentItem(0);
                } else {
                    viewPager.setCurrentItem(current_position + 1);
                }
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(Run);
            }
        };
        // A timer starts only when none is running, so calling again while scrolling does not
        // double the speed.
        if (scroll == null) {
            scroll = new Timer();
            scroll.scheduleAtFixedRate(task, timeout, 3000); // 3 seconds
        }
    }

    private void stopScroll(){
        if (scroll != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and setupScroll
            // will make a new one.
            scroll.cancel();
            scroll = null;
        }
    }

    public void closeMenu(View paramView) {
        if(flyOutObserver!=null){
            flyOutObserver.closeMenu(paramView);
        }
    }

    public void showDetails(View paramView) {
        if (viewPager != null) {
            // Scrolling stops first so the page read next is the one the user is looking at.
            stopScroll();
            int itemSelected = viewPager.getCurrentItem();
            handleItemSelect(itemSelected);
        }
    }

    /**
     * Positions at or beyond the total place count are ignored. Places that need data are filled
     * by forwardFill inside a SearchRunnable and shown from doneLoading; other places open at
     * once.
     */
    protected void handleItemSelect(final int position) {
        if (position < results.getTotalPlaces()) {
            final AbstractPlace place = results.getPlace(position);
            CrashReporter.logCrashLyticsLog("Details : Selected Listing:"+place.getAddress());
            if (place != null && place.needsData()) {
                SearchRunnable searchRunnable = new SearchRunnable(
                        HomeScreen8.this, 1, getString(R.string.fetch_info)) {

                    @Override
                    protected void doneLoading() {
                        showDetails(position, place);
                    }

                    @Override
                    protected void doSearch() {
                        place.forwardFill();
                    }

                };
                searchRunnable.go();

            } else if(place!=null) {
                showDetails(position,place);
            }
        }
    }

    public void showDetails(int position,AbstractPlace place){
        //Flurry for Property Details
        FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected", "Details");
        // A Property opens the property detail view with the whole result list and position. Any
        // other place is stored in DataDictionary under "locationlist", and that key is passed as
        // "chacheParam" with "searchpos" so the list screen can read it back.
        if (place instanceof Property) {
            ProjectUtil.showPropertyDetails(HomeScreen8.this,results,position);
        } else {
            DataDictionary.getInstance().putData("locationlist",place);
            Map<String,Object> addFilters = new HashMap<String, Object>();
            addFilters.put("searchpos",position);
            addFilters.put("chacheParam","locationlist");
            ProjectUtil.sendIntentWithFilters(HomeScreen8.this,
                    "AdvancedUIPropertyList",addFilters,false);
        }
    }

    @Override
    protected void addHeaderBar(){
        ViewGroup header = (ViewGroup) findViewById(R.id.homeHeader);

        setHeaderImage(header);
        header.findViewById(R.id.searchIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retained search values are cleared. The package name and the screen template
                // style, "0" when unset, are passed as filters.
                AdvancedSearch.cleanRetainedValues();
                List<String> filters = new ArrayList<String>();
                filters.add(getPackageName());
                String style = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
                if(style==null) style="0";
                filters.add(style);
                ProjectUtil.sendIntentWithFiltersAndCategory(HomeScreen8.this,
                        "AdvancedSearch",
                        null,
                        null,
                        filters,
                        false);
            }
        });
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContact(v);
            }
        });
        // Runs after setHeaderImage, and both make the same brand choice. Calling addHeaderBar
        // again from updateListings lets a results brand replace the configured one.
        initAngleResources();
    }

    protected void setHeaderImage(ViewGroup header){
        // A null header skips all branding.
        if (header != null) {
            String URL = null;
            BrandingInformation _brand =  null;
            if(ProjectUtil.getSignatureAppId(null)==1&&results!=null){
                _brand = results.getBrand();
            }
            if(_brand == null) _brand = _brandConfig;
            if (_brand != null) {
                header.setBackgroundColor(_brand.getHeaderColor());

                // Light header colors get the dark menu and search icons, and dark headers the
                // light ones, to keep them visible.
                if (!ProjectUtil.isDarkColor(_brand.getHeaderColor())) {
                    ((ImageView)findViewById(R.id.menu_open))
                            .setImageResource(R.drawable.draw_indicator_v2_dark);
                    ((ImageView)findViewById(R.id.searchIcon))
                            .setImageResource(R.drawable.search_mirror);
                } else {
                    ((ImageView)findViewById(R.id.menu_open))
                            .setImageResource(R.drawable.draw_indicator_v2_light);
                    ((ImageView)findViewById(R.id.searchIcon))
                            .setImageResource(R.drawable.search_mirror_white);
                }

                Bitmap brandImg = _brand.getHeaderImage();

                BrandingInfo brinfoXmlObject = _brand.getBrinfoXmlObject();

                BrandInfoImage headerImage = null;
                if(brinfoXmlObject!=null){
                    headerImage = brinfoXmlObject.getMasterImage();
                }
                if(headerImage==null && brinfoXmlObject!=null){
                    headerImage  = brinfoXmlObject.getImage();
                }
                ImageView headerview = (ImageView) findViewById(R.id.headerimage);
                // Image priority is a bitmap held by the brand, then the master image URL, then
                // the plain image URL, each with a timestamp, then the brand's header image URL. A
                // null URL falls back to login_header.
                if(brandImg!=null){
                    headerview.setImageBitmap(brandImg);
                } else {
                    if (headerImage != null) {
                        URL  = headerImage.getImageURLWithHeightAndWidth();
                        URL += "&timestamp=" + headerImage.getLastModifed();
                    }
                    if(URL==null) URL = _brand.getHeaderImageUrl();
                    Log.i("URL", URL);
                    glide.load(URL).fallback(R.drawable.login_header).into(headerview);
                }

            }
        }
    }

    private void getNextPage() {
        // The search object is built once; go runs only when it is not already running, so
        // overlapping calls do not start a second search.
        if (searchThread == null) {
            searchThread = new SearchRunnable(HomeScreen8.this, 2, "", false) {
                @Override
                protected void doneLoading() {
                    if (flyOutObserver!=null) {
                        flyOutObserver.updateFlyoutHeader();
                    }

                    // Errors and empty or missing results hide both the progress bar and the
                    // gallery.
                    if (results==null || results.isError() || results.getTotalPlaces()<=0) {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
                    } else {
                        updateListings(results);
                    }
                }

                @Override
                protected void doSearch() {
                    // Falls back to the GPS manager's last known location. With no location, no
                    // search is made and results stays null, so doneLoading hides the gallery and
                    // a later onGPSUpdate retries.
                    if(curentLocation ==null && gpsManager!=null){
                        curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen8.this);
                    }
                    if (curentLocation != null) {
                        int nextPage = 0;
                        // The first search fetches page 0 into a new result set; later calls fetch
                        // currentPage + 1 into the same object, e.g. page 1 after page 0.
                        if (results == null) {
                            results = new PlaceResults();
                        } else {
                            nextPage = (results.getCurrentPage()) + 1;
                        }
                        _server.search(16,nextPage,results,resultsPerPage);
                    }
                }
            };
        }
        if (searchThread != null && !searchThread.isRunning()) {
            searchThread.go();
        }
    }

    private void updateListings(PlaceResults results) {
        if (viewPager == null) {
            viewPager = (ViewPager) findViewById(R.id.propGallery);
        }
        // Keeps the visible page across rebuilds, since a new adapter would otherwise start from
        // the first page.
        int currentItem = 0;
        if(viewPager!=null){
            currentItem = viewPager.getCurrentItem();
        }
        adapter = new HomeListingAdapter(this, results);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        findViewById(R.id.propGalleryLayout)
                .setBackgroundResource(android.R.color.transparent);
        viewPager.setAdapter(adapter);
        viewPager.invalidate();
        if(currentItem>0 ){
            viewPager.setCurrentItem(currentItem);
        }
        addHeaderBar();
        setupScroll(5000);
        // The listener returns false so the pager still gets the touch and can swipe, while any
        // touch ends auto-scrolling.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopScroll();
                return false;
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the timer while the screen is hidden; when results exist, onResume rebuilds the
        // pager and starts it again.
        stopScroll();
    }

    @Override
    public void onGPSUpdate(Location location){
        // The fly-out gets the same location. A first fix triggers the search that was skipped for
        // lack of location.
        curentLocation = location;
        if(flyOutObserver!=null){
            flyOutObserver.setCurrentLocation(location);
        }
        if(results == null){
            getNextPage();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
