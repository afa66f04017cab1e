/*
 * Drives a home screen made of a branded header, a six-cell grid of server-supplied menu items, a
 * flyout menu and search bar run by observer objects, and three tabs: a self-scrolling carousel of
 * listings near the current location, plus pages of the user's saved properties and saved
 * searches. Setup runs from continueBuildingUI through setupScreen, which must create the
 * observers before it builds menus, and ends by creating the tabs. The nearby carousel is filled
 * by getNextPage once a location is known, then advanced every 3000 ms by a Timer until a touch,
 * tab change, detail view or pause stops it. Both saved tabs share one cached server response and
 * one loader, behind a secure-session check that can send the user to log in and finish the tab in
 * onResume. Three PagerAdapter subclasses inflate the pages and tag each saved page with its item,
 * which the edit and delete handlers read back through the clicked view's parent.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.addons.FlyOutObserver;
import com.lorranix.android.addons.InternationalSearchBarObserver;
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
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends HomeActivity for this layout and implements PerformSearch; the activity passes itself as
 * that callback when initBehaviours builds the search bar observer, so searches started from the
 * bar come back through this object.
 */
public class HomeScreen9 extends HomeActivity implements
        InternationalSearchBarObserver.PerformSearch {
    
    /**
     * Nearby listings from the location search. It stays null until getNextPage's loader first
     * runs, which then creates it and passes the same object for later pages. onResume and
     * onGPSUpdate treat null as meaning no search has been made yet.
     */
    PlaceResults results = null;
    /**
     * One server response holding both saved properties and saved searches. Null means it must be
     * fetched again; both deletes and the fav_updated_flag preference in onResume clear it, so the
     * next saved-tab view reloads from the server.
     */
    Response savedFavResponse = null;
    /**
     * Loader for nearby listings, built once and reused; getNextPage starts it only when it is not
     * already running, so repeated GPS updates or resumes cannot run two searches at once.
     */
    SearchRunnable searchThread = null;
    /**
     * Carousel timer, non-null while auto-scroll is scheduled. stopScroll cancels and clears it so
     * setupScroll can create a fresh Timer, since a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    Timer scroll = null;
    /**
     * Pager of the nearby tab; the timer task reads it together with closestPropertyAdapter to
     * pick the next page, and onResume looks it up again.
     */
    private ViewPager closestPropertyViewPager = null;
    /**
     * Replaced by a new HomeListingAdapter on every updateListings call; the timer task takes its
     * page count from whichever adapter is current.
     */
    protected PagerAdapter closestPropertyAdapter;

    /**
     * Null until initBehaviours runs; onBackPressed, onContact, openMenu, closeMenu and
     * onGPSUpdate check for null before delegating.
     */
    FlyOutObserver flyOutObserver = null;
    InternationalSearchBarObserver searchBarObserver = null;

    /**
     * Tab id remembered when the user agrees to log in. onResume reloads that tab once the session
     * is secure, and getSavedProperties and getSavedSearches clear it when they run.
     */
    private String tabtoUpdate = null;
    /**
     * Single loader shared by both saved tabs: whichever tab asks first creates it, and its
     * doneLoading clears it so a later cache reset can build a new one.
     */
    SearchRunnable savePropThread = null;

    @Override
    protected void continueBuildingUI() {

        _brandConfig = SearchProvider.getHomeBrand();
        setupScreen();

    }

    /**
     * Creates the flyout and search bar helpers from the server, inputs and current location.
     * setupScreen calls it before it uses either helper, and those uses have no null checks.
     */
    private void initBehaviours() {

        flyOutObserver = new FlyOutObserver(this, _server, curentLocation);
        searchBarObserver = new InternationalSearchBarObserver(this, _server,
                serverInputs, this);

    }

    @Override
    public void onSearch(View v) {
        // The search bar keeps the chosen country and province name; the search reads them here.
        countryCode = searchBarObserver.getCountryCode();
        provinceParam = searchBarObserver.getProvinceParam();
        super.onSearch(v);
    }

    /**
     * Inflates the layout and builds the screen in a fixed order: background tint, header, broker
     * bar, observers, menus from the login response, then tabs. Menu segment "1" fills the grid
     * and segment "2" the flyout. With no login response both lists stay null, every grid cell
     * hides and the flyout is handed null.
     */
    public void setupScreen() {
        setContentView(R.layout.home_layout_9);

        // Setup background effect
        int bgColor = ProjectUtil.adjustAlpha(
                _brandConfig.getBackgroundColor(), 34);
        ProjectUtil.adjustAlpha(
                _brandConfig.getHeaderTextColor(), 221);
        findViewById(R.id.screenArea).setBackgroundColor(bgColor);
        findViewById(R.id.leftDrawerScreen).setBackgroundColor(bgColor);

        addHeaderBar();
        // The broker bar's click handler opens the contact dialog for the home brand with the
        // "etype=I" parameter.
        ProjectUtil.setupC21BrandLevel(findViewById(R.id.broker_bar_ref), this,
                SearchProvider.getHomeBrand(), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ProjectUtil.displayContactDialog(HomeScreen9.this,
                                _brandConfig, null, "etype=I");
                    }
                });

        initBehaviours();
        Response resp = _server.getLoginServerResp();
        Menu menu = null;
        if (resp != null) {
            // getMainMenu() is dereferenced directly, so any non-null login response is expected
            // to carry a main menu.
            menu = resp.getMainMenu().getMenu();
        }

        List<MenuItem> otherMenuItems = null;
        if (menu != null) {
            otherMenuItems = menu.getMenuItemsBySegment("2");
        }

        List<MenuItem> homePageMenuItems = null;
        if (menu != null) {
            homePageMenuItems = menu.getMenuItemsBySegment("1");
        }

        // Menus are built only after initBehaviours; updateFlyoutHeader and setupAddressField then
        // finish the flyout header and the search bar's address field.
        flyOutObserver.buildMenuItems(otherMenuItems);
        flyOutObserver.updateFlyoutHeader();
        searchBarObserver.setupAddressField();

        buildHomeScreenMenuItems(homePageMenuItems);
        setupTabs();
    }

    /**
     * Tab ids "closest", "savedProp" and "savedSearch" are the strings compared in
     * checkAndUpdateTabContent and updateTab, so renaming one means changing those checks too.
     * Each header comes from getTabTitleView so updateTabHeaderColors can find its title,
     * background and colour strip.
     */
    private void setupTabs() {
        final TabHost tabHost = (TabHost) findViewById(R.id.listingDisplayTabs);
        // setup() must run before addTab on a TabHost found with findViewById rather than hosted
        // by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("closest");
        tabSpec1.setContent(R.id.closest);
        tabSpec1.setIndicator(getTabTitleView(getString(R.string.closest_prop_str)));
        tabHost.addTab(tabSpec1);

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("savedProp");
        tabSpec2.setContent(R.id.savedProperties);
        tabSpec2.setIndicator(getTabTitleView(getString(R.string.saved_prop_str)));
        tabHost.addTab(tabSpec2);

        TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("savedSearch");
        tabSpec3.setContent(R.id.savedSearches);
        tabSpec3.setIndicator(getTabTitleView(getString(R.string.saved_sear_str)));
        tabHost.addTab(tabSpec3);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Switching tabs stops the nearby carousel first; it only restarts when
                // updateListings runs again, as on resume.
                stopScroll();
                updateTabHeaderColors(tabHost);
                checkAndUpdateTabContent(tabId);

            }
        });

        // Colours are applied explicitly after choosing the first tab so it is styled whether or
        // not the change listener fires for it.
        tabHost.setCurrentTab(0);
        updateTabHeaderColors(tabHost);

    }

    /**
     * Only the two saved tabs need a login; the nearby tab passes through untouched. When the
     * session id differs from the secure one, a dialog offers login: OK opens ProAuthenticate,
     * Cancel draws the tab's login placeholder image. With a secure session the tab loads at once
     * through updateTab.
     */
    private void checkAndUpdateTabContent(final String tabId) {
        if ("savedProp".equalsIgnoreCase(tabId)
                || "savedSearch".equalsIgnoreCase(tabId)) {
            ProjectUtil
                    .isSaveFavSecured(SearchProvider.getInstance()
                            .getLoginServerResp());
            if (!DataProvider._jsessionid
                    .equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {

                DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ProjectUtil.sendIntentWithFilters(HomeScreen9.this,
                                "ProAuthenticate", null, false);
                        // Stored after launching login so that onResume, which runs when the user
                        // comes back, reloads this tab if the session has become secure.
                        tabtoUpdate = tabId;
                    }
                };

                DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        View screenUI = null;
                        // tabId is one of the two saved ids here, because the enclosing check
                        // admits no others, so screenUI and backimageId are always set before use.
                        int backimageId = 0;
                        if ("savedProp".equalsIgnoreCase(tabId)) {
                            screenUI = findViewById(R.id.savedProperties);
                            backimageId = R.drawable.home_nosave_listings_login;

                        } else if ("savedSearch".equalsIgnoreCase(tabId)) {
                            screenUI = findViewById(R.id.savedSearches);
                            backimageId = R.drawable.home_nosave_searches_login;
                        }

                        // Placeholder state: spinner gone, gallery INVISIBLE rather than GONE so
                        // it keeps its layout space, and the background image shown in its place.
                        screenUI.findViewById(R.id.progressBarSpinner)
                                .setVisibility(View.GONE);
                        screenUI.findViewById(R.id.propGallery).setVisibility(
                                View.INVISIBLE);
                        ImageView backgound_image_view = (ImageView) screenUI
                                .findViewById(R.id.background_image_view);
                        backgound_image_view.setVisibility(View.VISIBLE);

                        backgound_image_view.setImageResource(backimageId);
                    }
                };

                // Only the dialog is shown here; nothing is fetched until the user picks a button.
                ProjectUtil.doAlertDialog(
                        getString(R.string.login_to_view),
                        getString(R.string.message_str), this, onOK, onCancel);

            } else {
                updateTab(tabId);

            }
        }
    }

    /**
     * Loads the saved tab named by tabId; any other id, including "closest", does nothing.
     */
    private void updateTab(final String tabId) {
        if ("savedProp".equalsIgnoreCase(tabId)) {
            getSavedProperties();
        } else if ("savedSearch".equalsIgnoreCase(tabId)) {
            getSavedSearches();
        }

    }

    /**
     * Takes a View, in the shape of a click handler, and runs the same login check as switching to
     * the saved-properties tab.
     */
    public void getSaveListings(View view) {
        checkAndUpdateTabContent("savedProp");

    }

    /**
     * Same as getSaveListings but for the saved-searches tab.
     */
    public void getSaveSearches(View view) {
        checkAndUpdateTabContent("savedSearch");

    }

    /**
     * Synchronized with getSavedSearches on the activity, so the check and creation of the shared
     * loader cannot interleave. With no cached response and no loader, it builds one that fetches
     * the response and then redraws both tabs. An idle loader is started and the spinner shown;
     * otherwise the tab is drawn straight from savedFavResponse.
     */
    private synchronized void getSavedProperties() {
        // Clearing here means a pending post-login reload is handled by this call, so onResume
        // will not repeat it.
        tabtoUpdate = null;
        final View savedPropertiesView = findViewById(R.id.savedProperties);
        if (savedFavResponse == null) {
            if (savePropThread == null) {
                savePropThread = new SearchRunnable(this, 2, "", false) {

                    @Override
                    protected void doneLoading() {
                        updateFavListings(savedPropertiesView);
                        updateFavSearches((View) findViewById(R.id.savedSearches));
                        // Clearing the loader lets the next call build a new one. The loader
                        // refreshes both saved tabs, since the other tab may have asked for data
                        // meanwhile.
                        savePropThread = null;
                    }

                    @Override
                    protected void doSearch() {
                        // Writes the shared cache that both updateFavListings and
                        // updateFavSearches read.
                        savedFavResponse = _server.getSavedSearchListNew();
                    }

                };
            }
        }

        if ((savePropThread != null) && (!savePropThread.isRunning())) {
            savePropThread.go();
            savedPropertiesView.findViewById(R.id.progressBarSpinner)
                    .setVisibility(View.VISIBLE);
        } else {
            // This branch also covers a load already running: the tab is drawn from the current
            // cache, which may still be null and so show the empty image, and doneLoading redraws
            // it when the load ends.
            updateFavListings(savedPropertiesView);
        }

    }

    /**
     * Mirror of getSavedProperties with the roles swapped. Because the loader is shared, a load
     * started from either tab redraws both when done, and a call from the second tab while it runs
     * falls into the else branch.
     */
    private synchronized void getSavedSearches() {
        tabtoUpdate = null;
        final View savedSearchesView = findViewById(R.id.savedSearches);
        if (savedFavResponse == null) {
            if (savePropThread == null) {

                savePropThread = new SearchRunnable(this, 2, "", false) {

                    @Override
                    protected void doneLoading() {
                        updateFavSearches(savedSearchesView);
                        updateFavListings((View) findViewById(R.id.savedProperties));
                        // Cleared so the next call after a cache reset can build a new loader
                        // instead of reusing a finished one.
                        savePropThread = null;
                    }

                    @Override
                    protected void doSearch() {
                        savedFavResponse = _server.getSavedSearchListNew();
                    }

                };
            }

        }

        if ((savePropThread != null) && (!savePropThread.isRunning())) {
            savePropThread.go();
            savedSearchesView.findViewById(R.id.progressBarSpinner)
                    .setVisibility(View.VISIBLE);
        } else {
            updateFavSearches(savedSearchesView);
        }

    }

    /**
     * Walks response, then saved data, then its properties list, treating null at any step like an
     * empty list. A non-empty list goes to the List overload, which builds the pager; otherwise
     * the tab hides spinner and gallery and shows the no-saved-listings image.
     */
    private void updateFavListings(View screenUI) {
        SavedData savedData = null;
        if (savedFavResponse != null) {
            savedData = savedFavResponse.getSaveddata();
        }

        List<SavedProperty> theList = null;
        if (savedData != null) {
            theList = savedData.getPropertiesList();

        }

        // Both null and size 0 lead to the placeholder, so an account with no saved properties
        // looks the same as a failed fetch.
        if ((theList != null) && (theList.size() > 0)) {
            updateFavListings(theList);
        } else {
            screenUI.findViewById(R.id.progressBarSpinner).setVisibility(
                    View.GONE);
            screenUI.findViewById(R.id.propGallery).setVisibility(
                    View.INVISIBLE);
            ImageView backgound_image_view = (ImageView) screenUI
                    .findViewById(R.id.background_image_view);
            backgound_image_view.setVisibility(View.VISIBLE);
            backgound_image_view
                    .setImageResource(R.drawable.home_nosave_listings);
        }

    }

    /**
     * Same walk as updateFavListings over the saved search list; an empty or missing list shows
     * the no-saved-searches image instead of the pager.
     */
    private void updateFavSearches(View screenUI) {
        SavedData savedData = null;
        if (savedFavResponse != null) {
            savedData = savedFavResponse.getSaveddata();
        }

        List<SavedSearch> theList = null;
        if (savedData != null) {
            theList = savedData.getSearchList();

        }

        if ((theList != null) && (theList.size() > 0)) {
            updateFavSearches(theList);
        } else {
            screenUI.findViewById(R.id.progressBarSpinner).setVisibility(
                    View.GONE);
            screenUI.findViewById(R.id.propGallery).setVisibility(
                    View.INVISIBLE);
            ImageView backgound_image_view = (ImageView) screenUI
                    .findViewById(R.id.background_image_view);
            backgound_image_view.setVisibility(View.VISIBLE);
            backgound_image_view
                    .setImageResource(R.drawable.home_nosave_searches);
        }

    }

    /**
     * The clicked control's parent is the page view that populateSavedSearch tagged, so the
     * control must sit directly inside the item root. A null view or an untagged parent does
     * nothing; a tag of another type fails the cast.
     */
    public void editSavedSearch(View view) {
        Object obj = view;
        if (view != null) {
            view = (View) view.getParent();
            obj = view.getTag();
            if (obj != null) {
                editFavSearch((SavedSearch) obj);
            }
        }
    }

    /**
     * Switches the server to the search's application type, stores the search in DataDictionary
     * under "savesearch" and opens EditSaveSearch with filters whose "chacheParam" entry names
     * that key, since the object itself is not put in the filters.
     */
    private void editFavSearch(SavedSearch savedSearch) {
        savedSearch.getName();

        _server.setApplication(savedSearch.getApplicationType());

        DataDictionary.getInstance().putData("savesearch", savedSearch);
        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("chacheParam", "savesearch");
        ProjectUtil.sendIntentWithFilters(this, "EditSaveSearch", filters,
                false);

    }

    /**
     * Reads the SavedProperty tag from the clicked control's parent, as populateSavedProperty set
     * it on the page root; a null view or missing tag does nothing.
     */
    public void editSaveListing(View view) {
        Object obj = view;
        if (view != null) {
            view = (View) view.getParent();
            obj = view.getTag();
            if (obj != null) {
                editFavListing((SavedProperty) obj);
            }
        }
    }

    /**
     * Stores the saved property in DataDictionary under "saveprop" and opens EditSaveProperty with
     * "chacheParam" naming that key.
     */
    private void editFavListing(SavedProperty savedSearch) {

        DataDictionary.getInstance().putData("saveprop", savedSearch);

        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("chacheParam", "saveprop");
        ProjectUtil.sendIntentWithFilters(this, "EditSaveProperty", filters,
                false);
    }

    /**
     * Same parent-tag lookup as editSavedSearch, leading to deletion of the tagged search.
     */
    public void deleteSearch(View view) {
        Object obj = view;
        if (view != null) {
            view = (View) view.getParent();
            obj = view.getTag();
            if (obj != null) {
                deleteFavSearch((SavedSearch) obj);
            }
        }
    }

    /**
     * The loader sends the delete and drops the cached response, then shows whatever string the
     * server returned in a dialog. Its OK button puts the searches tab in a loading state and
     * calls getSavedSearches, which must fetch anew because the cache is gone.
     */
    private void deleteFavSearch(final SavedSearch savedSearch) {
        final View savedSearchesView = findViewById(R.id.savedSearches);
        String updateString = getString(R.string.delete_str);
        new SearchRunnable(this, 1, updateString) {
            String response;

            @Override
            protected void doSearch() {
                response = _server.deleteSearch(savedSearch.getName(),
                        savedSearch.getApplicationType());
                // Dropping the cache is what makes getSavedSearches create a new loader rather
                // than redraw the old data that still contains the deleted search.
                savedFavResponse = null;

            }

            @Override
            protected void doneLoading() {

                ProjectUtil.doAlertDialog(response, HomeScreen9.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                savedSearchesView.findViewById(
                                        R.id.background_image_view)
                                        .setVisibility(View.VISIBLE);
                                savedSearchesView
                                        .findViewById(R.id.propGallery)
                                        .setVisibility(View.INVISIBLE);
                                savedSearchesView.findViewById(
                                        R.id.progressBarSpinner).setVisibility(
                                        View.VISIBLE);
                                getSavedSearches();

                            }
                        });
            }
        }.go();

    }

    /**
     * Same flow as deleteFavSearch for a saved property: delete on the server, clear the shared
     * cache, show the server's reply, and on OK reload the saved-properties tab.
     */
    private void deleteFavProperty(final SavedProperty saveprop) {
        final View favPropertyView = findViewById(R.id.savedProperties);

        String updateString = getString(R.string.delete_str);
        new SearchRunnable(this, 1, updateString) {
            String response;

            @Override
            protected void doSearch() {
                response = _server.deleteListing(saveprop.getName(),
                        saveprop.getApplicationType());
                savedFavResponse = null;

            }

            @Override
            protected void doneLoading() {

                ProjectUtil.doAlertDialog(response, HomeScreen9.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                favPropertyView.findViewById(
                                        R.id.background_image_view)
                                        .setVisibility(View.VISIBLE);
                                favPropertyView.findViewById(R.id.propGallery)
                                        .setVisibility(View.INVISIBLE);
                                favPropertyView.findViewById(
                                        R.id.progressBarSpinner).setVisibility(
                                        View.VISIBLE);
                                getSavedProperties();

                            }
                        });
            }
        }.go();
    }

    /**
     * Same parent-tag lookup as editSaveListing, leading to deletion of the tagged saved property.
     */
    public void deleteListing(View view) {
        Object obj = view;
        if (view != null) {
            view = (View) view.getParent();
            obj = view.getTag();
            if (obj != null) {
                deleteFavProperty((SavedProperty) obj);
            }
        }
    }

    /**
     * Does nothing for a saved entry without property data. Otherwise it builds a Property from
     * just the saved id, fills it in a loader and wraps it as a one-place PlaceResults so
     * showPropertyDetails can open it at index 0; if results stays null nothing opens.
     */
    protected void handlePropertySelection(SavedProperty savedProperty) {

        if (savedProperty.getProp() == null) {
            return;
        }
        final Property pinfo = new Property(false);
        pinfo.setId(savedProperty.getProp().getPropId());

        new SearchRunnable(this, 1, getString(R.string.fetch_property)) {
            PlaceResults results = null;

            @Override
            protected void doneLoading() {
                if (results != null) {
                    ProjectUtil.showPropertyDetails(HomeScreen9.this, results,
                            0);
                }

            }

            @Override
            protected void doSearch() {
                // forwardFill loads the full record for the id set above; the thumbnail is then
                // the first image URL, or null when the image count is 0.
                pinfo.forwardFill();
                results = new PlaceResults();
                results.init(1, 1, 7, 1);
                results.setTotalProperties(1);
                int imageCount = pinfo.getImageCount();
                pinfo.setThumbnail(imageCount > 0 ? pinfo.getImageUrl(0) : null);
                results.setBrand(pinfo.getBrand());
                results.addPlace(pinfo);
            }

        }.go();
    }

    /**
     * Points the server at the saved search's application and name, then opens search results
     * using the stored default_view_new preference as the initial view.
     */
    private void handleSearchSelection(SavedSearch searchObj) {
        _server.setApplication(searchObj.getApplicationType());
        _server.setSavedSearchName(searchObj.getName());
        _server.setApplication(searchObj.getApplicationType());
        ProjectUtil.callSearchResults(this, 7,
                ProjectUtil.readPrefIntParam(this, "default_view_new"));

    }

    /**
     * Replaces the saved-properties pager adapter with a new one for this list, shows the gallery
     * and hides both spinner and placeholder, undoing the empty state the View overload or a
     * delete may have set.
     */
    private void updateFavListings(List<SavedProperty> propList) {
        final View savedPropertiesView = findViewById(R.id.savedProperties);
        ViewPager gal = (ViewPager) savedPropertiesView
                .findViewById(R.id.propGallery);
        gal.setAdapter(new HomeFavListAdapter(this, propList));
        savedPropertiesView.findViewById(R.id.propGallery).setVisibility(
                View.VISIBLE);
        savedPropertiesView.findViewById(R.id.progressBarSpinner)
                .setVisibility(View.GONE);
        savedPropertiesView.findViewById(R.id.background_image_view)
                .setVisibility(View.GONE);
    }

    /**
     * Same as the property overload for saved searches: new HomeFavSearchAdapter, gallery shown,
     * spinner and placeholder hidden.
     */
    private void updateFavSearches(List<SavedSearch> favList) {
        final View savedSearchesView = findViewById(R.id.savedSearches);
        ViewPager gal = (ViewPager) savedSearchesView
                .findViewById(R.id.propGallery);
        gal.setAdapter(new HomeFavSearchAdapter(this, favList));
        savedSearchesView.findViewById(R.id.propGallery).setVisibility(
                View.VISIBLE);
        savedSearchesView.findViewById(R.id.progressBarSpinner)
                .setVisibility(View.GONE);
        savedSearchesView.findViewById(R.id.background_image_view)
                .setVisibility(View.GONE);
    }

    /**
     * Restyles every tab header from the child views inflated by getTabTitleView. The current tab
     * gets bold black text on white with a strip in the brand's highlighted colour; the others get
     * plain grey text on light grey with a grey strip. With tab 1 current, tabs 0 and 2 are greyed
     * and tab 1 highlighted.
     */
    protected void updateTabHeaderColors(TabHost tabHost) {

        int tabCount = tabHost.getTabWidget().getChildCount();
        TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabCount; i++) {
            View tabView = tabWidget.getChildAt(i);
            TextView tabTitle = (TextView) tabView.findViewById(R.id.title);
            View tabBackground = tabView.findViewById(R.id.titleLayout);
            View tabColor = tabView.findViewById(R.id.colorIndicator);

            if (i == tabHost.getCurrentTab()) {
                tabTitle.setTypeface(Typeface.DEFAULT_BOLD);
                tabBackground.setBackgroundColor(Color.WHITE);
                tabTitle.setTextColor(Color.BLACK);
                // Color.parseColor throws IllegalArgumentException for a string it does not
                // recognise, so the brand's highlighted colour must be a parseable colour string.
                tabColor.setBackgroundColor(Color.parseColor(_brandConfig
                        .getBrinfoXmlObject().getHighlightedColor()));
            } else {
                // Non selected State
                tabBackground.setBackgroundColor(Color.LTGRAY);
                tabTitle.setTypeface(Typeface.DEFAULT);
                tabTitle.setTextColor(0xff7f7f7f);
                tabColor.setBackgroundColor(Color.LTGRAY);
            }
        }

    }

    /**
     * Inflates the shared tab header layout and sets its title; updateTabHeaderColors relies on
     * this layout holding title, titleLayout and colorIndicator.
     */
    private View getTabTitleView(String name) {
        View layoutRoot = View.inflate(this,
                R.layout.home_screen_9_tab_headding, null);
        TextView title = (TextView) layoutRoot.findViewById(R.id.title);
        title.setText(name);
        return layoutRoot;
    }

    /**
     * Expects the view's tag to be a MenuItem and hands it to onClickAction; any other tag type
     * fails the cast.
     */
    public void handleAction(View v) {
        Object obj = v.getTag();
        onClickAction((MenuItem) obj);

    }

    /**
     * Looks up the nearby pager again and restores the carousel: no results yet starts the first
     * search; results with zero places show the nearby placeholder and hide the spinner; otherwise
     * the pager is refilled, which also restarts auto-scroll stopped by onPause. Then the saved
     * cache and any login-gated tab are handled.
     */
    public void onResume() {
        super.onResume();
        closestPropertyViewPager = (ViewPager) findViewById(R.id.propGallery);
        if (results == null) {
            getNextPage();
        } else if (results.getTotalPlaces() < 1) {
            findViewById(R.id.closest).findViewById(R.id.background_image_view)
                    .setBackgroundResource(R.drawable.home_listings_placeholder);
            findViewById(R.id.progressBarSpinner).setVisibility(View.GONE);
        } else if (closestPropertyViewPager != null) {
            updateListings(results);
        }

        // The preference is only read here; while it is true, each resume clears the saved cache
        // so the next saved-tab view refetches.
        boolean isFavUpdated = ProjectUtil.readPrefBoolParam(getApplication(),
                "fav_updated_flag");
        if (isFavUpdated) {
            savedFavResponse = null;
        }

        // Finishes the tab load that checkAndUpdateTabContent deferred to login, but only once the
        // session id matches the secure one; otherwise tabtoUpdate stays set for a later resume.
        if (tabtoUpdate != null
                && DataProvider._jsessionid
                        .equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
            updateTab(tabtoUpdate);
        }
    }

    @Override
    public void onBackPressed() {

        if (flyOutObserver != null) {
            if (!flyOutObserver.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Fills the six grid cells in row order from the first six menu items; extra items are
     * ignored. With four items, r1c1, r1c2, r1c3 and r2c1 show items 0 to 3, while r2c2 and r2c3
     * get null and hide.
     */
    private void buildHomeScreenMenuItems(List<MenuItem> menuList) {
        findViewById(R.id.gridMenuLayout).setBackgroundColor(
                _brandConfig.getBackgroundColor2());
        View row1_col1 = findViewById(R.id.r1c1);
        View row1_col2 = findViewById(R.id.r1c2);
        View row1_col3 = findViewById(R.id.r1c3);
        View row2_col1 = findViewById(R.id.r2c1);
        View row2_col2 = findViewById(R.id.r2c2);
        View row2_col3 = findViewById(R.id.r2c3);

        // count is 0 for a null list, so every cell receives null and becomes invisible.
        int count = (menuList != null ? menuList.size() : 0);
        MenuItem menu_0 = null;
        MenuItem menu_1 = null;
        MenuItem menu_2 = null;
        MenuItem menu_3 = null;
        MenuItem menu_4 = null;
        MenuItem menu_5 = null;
        int i = 0;

        if (i < count) {
            menu_0 = menuList.get(i);
            i++;
        }

        if (i < count) {
            menu_1 = menuList.get(i);
            i++;
        }
        if (i < count) {
            menu_2 = menuList.get(i);
            i++;
        }
        if (i < count) {
            menu_3 = menuList.get(i);
            i++;
        }
        if (i < count) {
            menu_4 = menuList.get(i);
            i++;
        }
        if (i < count) {
            menu_5 = menuList.get(i);
        }

        populateMenuItem(row1_col1, menu_0);
        populateMenuItem(row1_col2, menu_1);
        populateMenuItem(row1_col3, menu_2);
        populateMenuItem(row2_col1, menu_3);
        populateMenuItem(row2_col2, menu_4);
        populateMenuItem(row2_col3, menu_5);

    }

    /**
     * Hides the cell when there is no item. Otherwise it sets a click handler that logs the item
     * name and runs its action, sizes the icon and loads it with Glide; an item without an icon
     * URL keeps its click handler but its cell is hidden.
     */
    private void populateMenuItem(final View menuUI, final MenuItem menuData) {
        if (menuData != null) {

            menuUI.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String title = menuData.getName();
                    FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items",
                            title);
                    CrashReporter.logCrashLyticsLog("Menu Icon:" + title
                            + " pressed.");
                    onClickActionWithoutLog(menuData, title);
                }
            });

            ImageView menuImage = ((ImageView) menuUI
                    .findViewById(R.id.menuImage));

            // The icon is a square a quarter of the device width: for a width of 1080 that is 270,
            // and the URL gains "&height=270&width=270&t=" plus the icon's last-modified value, so
            // a changed icon gives a different URL.
            int dimension = ProjectUtil.DEVICE_WIDTH / 4;

            menuImage.getLayoutParams().width = dimension;
            menuImage.getLayoutParams().height = dimension;

            IconImage icon = menuData.getIcon();
            String iconURL = null;
            if (icon != null) {
                iconURL = icon.getImageURL();
            }

            if (iconURL != null) {
                iconURL = iconURL + "&height=" + dimension + "&width="
                        + dimension + "&t=" + icon.getLastModifed();
            }

            Log.i("Image Download", "" + iconURL);
            if (iconURL != null) {
                // Both listener callbacks hide the cell's progress overlay and return false, so
                // Glide still sets the loaded image or its error result on the target itself.
                glide.load(iconURL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e,
                                    String model, Target<GlideDrawable> target,
                                    boolean isFirstResource) {
                                menuUI.findViewById(R.id.progressBarLayout)
                                        .setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    GlideDrawable resource, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFromMemoryCache,
                                    boolean isFirstResource) {
                                menuUI.findViewById(R.id.progressBarLayout)
                                        .setVisibility(View.GONE);
                                return false;
                            }

                        }).into(menuImage);
                menuUI.setVisibility(View.VISIBLE);

            } else {
                menuUI.setVisibility(View.INVISIBLE);
            }

        } else {
            menuUI.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards to the flyout when it exists; addHeaderBar routes header taps here.
     */
    public void onContact(View view) {
        if (flyOutObserver != null) {
            flyOutObserver.onContact(view);
        }

    }

    /**
     * Schedules a task that advances the nearby pager one page every 3000 ms after the given
     * initial delay in milliseconds. The page change is posted to the UI thread because Timer
     * tasks run on the timer's own thread. When a timer already exists nothing new is scheduled,
     * so repeated calls never stack timers.
     */
    private void setupScroll(final int delay) {
        CrashReporter.logCrashLyticsLog("Start scrolling images:");

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() { // calls the method on the main
                                               // thread
                            public void run() {
                                // Wraps at the end: with 5 pages and page 4 showing, nextPage
                                // becomes 5, which is not below 5, so it returns to 0.
                                int pageCount = closestPropertyAdapter.getCount();
                                int currentPage = closestPropertyViewPager.getCurrentItem();
                                int nextPage = currentPage + 1;
                                if (nextPage >= pageCount) {
                                    nextPage = 0;
                                }

                                closestPropertyViewPager.setCurrentItem(nextPage);
                            }
                        });
            }

        };

        if (scroll == null) {
            scroll = new Timer();
            scroll.scheduleAtFixedRate(timerTask, delay, 3000);
        }
        
    }

    /**
     * Cancelling and nulling lets the next setupScroll create a new Timer; calling it with no
     * timer does nothing.
     */
    private void stopScroll() {
        if (scroll != null) {
            scroll.cancel();
            scroll = null;
        }

    }

    /**
     * Forwards to the flyout when it exists.
     */
    public void closeMenu(View view) {
        if (flyOutObserver != null) {
            flyOutObserver.closeMenu(view);
        }

    }

    /**
     * Opens the page currently shown in the nearby pager, not necessarily the one whose view was
     * passed, after stopping auto-scroll so the pager does not move meanwhile.
     */
    public void showDetails(View v) {
        if (closestPropertyViewPager != null) {
            stopScroll();
            int currentVisible = closestPropertyViewPager.getCurrentItem();
            handleItemSelect(currentVisible);
        }
    }

    /**
     * Forwards to the flyout when it exists.
     */
    public void openMenu(View view) {
        if (flyOutObserver != null) {
            flyOutObserver.openMenu(view);
        }

    }

    /**
     * Ignores positions at or past the total place count. Places that report needsData are
     * forward-filled in a loader before showDetails; others open at once.
     */
    protected void handleItemSelect(final int position) {
        if (position < results.getTotalPlaces()) {
            final AbstractPlace p = results.getPlace(position);
            CrashReporter.logCrashLyticsLog("Details : Selected Listing:"
                    + p.getAddress());
            if (p != null && p.needsData()) {
                new SearchRunnable(this, 1, getString(R.string.fetch_info)) {
                    @Override
                    protected void doneLoading() {
                        showDetails(position, p); // When the forward fill
                        // comes in we can show the
                        // details
                    }

                    @Override
                    protected void doSearch() {
                        p.forwardFill();
                    }
                }.go();

            } else if (p != null) {
                showDetails(position, p);
            }
        }
    }

    /**
     * Properties open the detail screen with the whole results object and the position. Any other
     * place type is stored in DataDictionary under "locationlist" and opened in
     * AdvancedUIPropertyList, with the position passed as "searchpos".
     */
    public void showDetails(int position, final AbstractPlace p) {
        FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window",
                "Selected", "Details");
        if (p instanceof Property) {
            ProjectUtil.showPropertyDetails(this, results, position);

        } else {

            DataDictionary.getInstance().putData("locationlist", p);

            Map<String, Object> filters = new HashMap<String, Object>();
            filters.put("searchpos", position);
            filters.put("chacheParam", "locationlist");
            ProjectUtil.sendIntentWithFilters(this,
                    "AdvancedUIPropertyList", filters, false);

        }

    }

    /**
     * Tints the header with the brand header colour, sets its image and makes a tap anywhere on it
     * open the contact flow through onContact.
     */
    protected void addHeaderBar() {
        final ViewGroup heading = (ViewGroup) this.findViewById(R.id.homeHeader);
        heading.setBackgroundColor(_brandConfig.getHeaderColor());

        this.setHeaderImage(heading);

        heading.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onContact(v);
            }
        });

    }

    /**
     * Uses the brand's header bitmap when present, else decodes the built-in login_header
     * drawable; without a header view or brand config it does nothing.
     */
    protected void setHeaderImage(final ViewGroup heading) {
        if (heading != null && _brandConfig != null) {

            Bitmap headerImage = _brandConfig.getHeaderImage();
            BitmapDrawable d = null;
            if (headerImage != null) {
                d = new BitmapDrawable(this.getResources(), headerImage);
            }

            if (d == null) {
                Bitmap bmap = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.login_header);
                d = new BitmapDrawable(this.getResources(), bmap);
            }

            if (d != null) {
                ((ImageView) heading.findViewById(R.id.headerimage))
                        .setImageDrawable(d);
            }

        }

    }

    /**
     * Builds the nearby loader once. Its search first falls back to the GPS manager's best last
     * known location; with no location at all it searches nothing and doneLoading shows the empty
     * state. doneLoading fills the carousel only for a non-error result with at least one place.
     */
    private void getNextPage() {
        if (searchThread == null) {
            searchThread = new SearchRunnable(this, 2, "", false) {
                @Override
                protected void doneLoading() {
                    if ((results != null) && (!results.isError())
                            && (results.getTotalPlaces() > 0)) {
                        updateListings(results);
                    } else {
                        findViewById(R.id.dynamicListingsLayout).findViewById(
                                R.id.progressBar).setVisibility(View.GONE);
                        findViewById(R.id.dynamicListingsLayout).findViewById(
                                R.id.propGallery).setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                protected void doSearch() {

                    // A location from onGPSUpdate takes priority; the last known fix is only asked
                    // for while curentLocation is still null.
                    if ((curentLocation == null) && (gpsManager != null)) {
                        curentLocation = gpsManager
                                .getBestLastKnownLocation(HomeScreen9.this);
                    }
                    if (curentLocation != null) {
                        int page = 0;
                        if (results == null) {
                            results = new PlaceResults();
                        } else {
                            // Later runs ask for the page after the last one loaded: with
                            // getCurrentPage() at 2, the request is for page 3, written into the
                            // same results object.
                            page = results.getCurrentPage() + 1;
                        }
                        _server.search(16, page, results, resultsPerPage);
                    }
                }
            };
        }

        // Skips starting while a search is running, so overlapping calls from onResume and
        // onGPSUpdate do not launch a second one.
        if ((searchThread != null) && (!searchThread.isRunning())) {
            searchThread.go();
        }

    }

    /**
     * Swaps in a new adapter while keeping the page the user was on: the index is read before
     * setAdapter, which can move the pager back to the first page, and reapplied afterwards when
     * above 0. It then hides the spinner, clears the gallery background and starts auto-scroll
     * with a 5000 ms first delay.
     */
    private void updateListings(final PlaceResults results2) {
        if (closestPropertyViewPager == null) {
            closestPropertyViewPager = (ViewPager) findViewById(R.id.propGallery);
        }
        int currentVisible = closestPropertyViewPager.getCurrentItem();
        closestPropertyAdapter = new HomeListingAdapter(this, results2);
        findViewById(R.id.dynamicListingsLayout)
                .findViewById(R.id.progressBar).setVisibility(View.GONE);
        closestPropertyViewPager.setVisibility(View.VISIBLE);
        findViewById(R.id.dynamicListingsLayout)
                .findViewById(R.id.propGalleryLayout)
                .setBackgroundResource(android.R.color.transparent);
        closestPropertyViewPager.setAdapter(closestPropertyAdapter);
        closestPropertyViewPager.invalidate();
        if (currentVisible > 0) {
            closestPropertyViewPager.setCurrentItem(currentVisible);
        }
        setupScroll(5000);

        // Any touch stops auto-scroll, and returning false leaves the event to the pager so swipes
        // still work.
        closestPropertyViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopScroll();

                return false;
            }
        });
    }

    /**
     * Stops the timer while the activity is not visible; onResume restarts it through
     * updateListings when results exist.
     */
    public void onPause() {
        super.onPause();
        stopScroll();
    }

    @Override
    public void onGPSUpdate(Location location) {
        this.curentLocation = location;
        if (flyOutObserver != null) {
            flyOutObserver.setCurrentLocation(curentLocation);
        }
        if (results == null) {
            getNextPage();
        }

    }

    /**
     * Pages over the nearby PlaceResults given at construction; getCount is placeCount, or 0 for
     * null results. Each page is a fresh location_item_v2 view bound to the place at its position,
     * and tapping any page opens details for the pager's current item.
     */
    class HomeListingAdapter extends BasePageAdapter {

        private Activity _activity;
        private PlaceResults results;

        public HomeListingAdapter(Activity a, PlaceResults results) {
            super();
            _activity = a;
            this.results = results;
        }

        public int getCount() {

            int size = (results != null ? results.placeCount() : 0);
            return size;
        }

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View vi = inflater.inflate(R.layout.location_item_v2,
                    container, false);

            vi.setOnClickListener(onclickCloseProperties);

            int index = position;

            final AbstractPlace place = results.getPlace(index);
            String imgUrl = place.getThumbnailUrl();

            // The thumbnail asks for half the device width at quality 0.5: with a width of 1080
            // the URL gains "&width=540&quality=0.5", because the division binds before the string
            // concatenation.
            int imageWidth = ProjectUtil.DEVICE_WIDTH;
            if (imgUrl != null) {
                imgUrl += ("&width=" + imageWidth / 2);
                imgUrl += ("&quality=" + 0.5);
                Log.i("Image Download", imgUrl.toString());
            }

            TextView price = (TextView) vi.findViewById(R.id.price);
            TextView priceChangePercent = (TextView) vi
                    .findViewById(R.id.pricePercentage);
            View priceChangeLayout = vi
                    .findViewById(R.id.pricePercentageLayout);
            TextView street = (TextView) vi.findViewById(R.id.street);
            TextView cityState = (TextView) vi.findViewById(R.id.cityState);
            TextView listingId = (TextView) vi.findViewById(R.id.listingId);

            TextView homeSize = (TextView) vi.findViewById(R.id.homeSize);
            TextView beds = (TextView) vi.findViewById(R.id.beds);
            TextView baths = (TextView) vi.findViewById(R.id.baths);
            TextView lotSize = (TextView) vi.findViewById(R.id.lotSize);
            View lotSizeLayout = vi.findViewById(R.id.lotSizeLayout);
            TextView distance = (TextView) vi.findViewById(R.id.distance);
            TextView status = (TextView) vi.findViewById(R.id.propertyStatus);
            View distanceLayout = vi.findViewById(R.id.distanceLayout);
            View openHouselayout = vi.findViewById(R.id.openHouseLayout);
            TextView openHouseText = (TextView) vi
                    .findViewById(R.id.openHouseText);
            TextView newGListing = (TextView) vi
                    .findViewById(R.id.newListingText);

            ImageView resultThumbnail = (ImageView) vi
                    .findViewById(R.id.ResultThumbnail);

            // The new-listing banner uses the app header colour at alpha 112 of 255, about 44%
            // opaque, keeping its red, green and blue.
            int bgColor = _activity.getResources().getColor(
                    R.color.app_header_background);
            int red = Color.red(bgColor);
            int green = Color.green(bgColor);
            int blue = Color.blue(bgColor);
            newGListing.setBackgroundColor(Color.argb(112, red, green, blue));

            View courtesyLayout = vi.findViewById(R.id.courtesyLayout);
            TextView lister = (TextView) vi.findViewById(R.id.ResultLister);
            ImageView resultBRLogo = (ImageView) vi
                    .findViewById(R.id.ResultBRLogo);
            // The three indicator areas start hidden; the indicator loop below shows only those
            // the place actually carries.
            newGListing.setVisibility(View.GONE);
            openHouselayout.setVisibility(View.GONE);
            priceChangeLayout.setVisibility(View.GONE);

            Log.i("Image Download", "" + imgUrl);

            PositionedCrop crop = ProjectUtil.getPositionedCrop(_activity,
                    place.getShowWatermark());

            // Glide applies the positioned crop chosen by the watermark flag and shows no_photo
            // when the URL is null; both callbacks hide the page's progress overlay and return
            // false so Glide still fills the image.
            Glide.with(_activity)
                    .load(imgUrl)
                    .transform(crop)
                    .fallback(R.drawable.no_photo)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model,
                                Target<GlideDrawable> target,
                                boolean isFirstResource) {
                            vi.findViewById(R.id.progressBarLayout)
                                    .setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource,
                                String model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            vi.findViewById(R.id.progressBarLayout)
                                    .setVisibility(View.GONE);
                            return false;
                        }
                    }).into(resultThumbnail);

            // Each display attribute is null when the place has no DisplayAttributes; beds, baths
            // and size then show "--" while price, lot size, status and listing id hide.
            DisplayAttributes displayAttr = place.getDisplayAttr();

            String priceT = (displayAttr != null ? displayAttr
                    .getDisplayPrice() : null);

            String bedsT = (displayAttr != null ? displayAttr.getBeds() : null);
            String bathsT = (displayAttr != null ? displayAttr.getBaths()
                    : null);
            String sizeT = (displayAttr != null ? displayAttr.getSqft() : null);
            String lotSizeT = (displayAttr != null ? displayAttr.getAcres()
                    : null);
            String statusT = (displayAttr != null ? displayAttr
                    .getListingstatus() : null);
            ListingId listingIdT = (displayAttr != null ? displayAttr
                    .getListingid() : null);

            String distT = place.getDistanceDisplay();
            String streetT = place.getStreet();
            String cityStateT = place.getCity() + ", " + place.getState();
            String listingIdStr = null;
            if (listingIdT != null) {
                listingIdStr = listingIdT.getLabel() + " "
                        + listingIdT.getValue() + " ";
            }

            if (streetT != null) {
                street.setText(streetT);
                street.setVisibility(View.VISIBLE);

            } else {
                street.setVisibility(View.GONE);
            }
            if (cityStateT != null) {
                cityState.setText(cityStateT);
                cityState.setVisibility(View.VISIBLE);
            } else {
                cityState.setVisibility(View.GONE);
            }
            if (priceT != null) {
                price.setText(priceT);
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.GONE);
            }

            // Without a listing id, the line shows the place's related-place total followed by the
            // units string when it is above 0, for example 12 and the units text, and hides
            // otherwise.
            if (listingIdStr != null) {
                listingId.setText(listingIdStr);
                listingId.setVisibility(View.VISIBLE);
            } else {
                Integer totalRelated = (place != null ? place
                        .getTotalPlaces() : null);
                if (totalRelated > 0) {
                    listingId.setText(totalRelated + " "
                            + getString(R.string.units_str));
                    listingId.setVisibility(View.VISIBLE);
                } else {
                    listingId.setVisibility(View.GONE);
                }
            }

            if (bedsT != null) {
                beds.setText(bedsT);
            } else {
                beds.setText("--");
            }

            if (bathsT != null) {
                baths.setText(bathsT);
            } else {
                baths.setText("--");
            }

            if (sizeT != null) {
                homeSize.setText(sizeT);
            } else {
                homeSize.setText("--");
            }

            if (lotSizeT != null) {
                // Lot size gets " ac" appended, so "0.25" is shown as "0.25 ac".
                lotSize.setText(lotSizeT + " ac");
                lotSizeLayout.setVisibility(View.VISIBLE);
            } else {
                lotSizeLayout.setVisibility(View.GONE);
            }
            if (statusT != null) {
                status.setText(statusT);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }

            // An empty distance string hides the whole distance row, the same as null.
            if ((distT != null) && (distT.length() > 0)) {
                distance.setText(distT);

                distanceLayout.setVisibility(View.VISIBLE);
            } else {
                distanceLayout.setVisibility(View.GONE);
            }

            String listerT = place.getLister();

            if ((listerT != null) && (listerT.length() > 0)) {
                lister.setText(listerT);

                courtesyLayout.setVisibility(View.VISIBLE);
            } else {
                lister.setText("");
                courtesyLayout.setVisibility(View.GONE);
            }

            // The disclaimer logo is shown only when the place asks for it in search and has a
            // logo bitmap; showing it also reveals the courtesy row even when there was no lister
            // text.
            if (place.isShowDisclimerInSearch()) {
                if (place.getDisclaimerLogo() != null) {
                    resultBRLogo.setImageBitmap(place.getDisclaimerLogo());
                    resultBRLogo.setVisibility(View.VISIBLE);
                    courtesyLayout.setVisibility(View.VISIBLE);
                } else {
                    resultBRLogo.setVisibility(View.GONE);
                }
            } else {
                resultBRLogo.setVisibility(View.GONE);
            }

            Indicators indicators = place.getShortIndicators();
            Collection<Indicator> indList = null;
            if (indicators != null) {
                indList = indicators.getIndicators();
            }

            if ((indList != null) && (indList.size() > 0)) {

                // Each indicator turns on one area by type: "NL" sets the new-listing banner text,
                // "PR" shows the percent change, so 5 becomes "5%", with a down arrow for
                // direction "D" and up for any other, and "OH" sets the open-house text. Other
                // types are ignored; a later indicator of the same type overwrites an earlier one.
                for (final Indicator indi : indList) {
                    String type = indi.getType();
                    if ("NL".equalsIgnoreCase(type)) {
                        newGListing.setText(indi.getMessage());
                        newGListing.setVisibility(View.VISIBLE);
                    } else if ("PR".equalsIgnoreCase(type)) {
                        priceChangeLayout.setVisibility(View.VISIBLE);
                        PriceChange pchange = indi.getPchange();
                        pchange.getPreviousPrice();
                        priceChangePercent.setText(pchange.getPercentChange()
                                + "%");

                        ImageView arrow = (ImageView) priceChangeLayout
                                .findViewById(R.id.priceChangeIndicatorImage);
                        arrow.setImageResource("D".equalsIgnoreCase(pchange
                                .getChangeDirection()) ? R.drawable.price_down
                                : R.drawable.price_up);
                        priceChangeLayout.invalidate();

                    } else if ("OH".equalsIgnoreCase(type)) {
                        openHouseText.setText(indi.getMessage());
                        openHouselayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The view is added to the container and returned as the page key, which
            // isViewFromObject compares by identity.
            container.addView(vi);
            return vi;
        }

    }

    /**
     * Pages over saved properties; the inflater is fetched once per adapter and reused. Each page
     * is tagged with its SavedProperty by populateSavedProperty, and tapping a page opens the
     * property at the pager's current index.
     */
    class HomeFavListAdapter extends BasePageAdapter {

        private Activity act;
        private List<SavedProperty> propList;

        public HomeFavListAdapter(Activity a, List<SavedProperty> list) {
            super();
            act = a;
            propList = list;

        }

        public int getCount() {
            int size = (propList != null ? propList.size() : 0);
            return size;
        }

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (inflater == null) {
                inflater = (LayoutInflater) act
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View vi = inflater.inflate(R.layout.location_item_v2_for_saved_list,
                    container, false);
            vi.setOnClickListener(onclickSavedProperties);

            populateSavedProperty(vi, propList.get(position));
            container.addView(vi);
            return vi;
        }

        /**
         * Returns null only when the list is null; an index outside the list throws from List.get.
         */
        public SavedProperty getItem(int i) {
            return propList != null ? propList.get(i) : null;
        }

        /**
         * Binds one saved property. The tag is set and the indicator areas hidden before the early
         * return, so an entry without property data still carries a tag for edit and delete while
         * its other fields stay as inflated.
         */
        protected void populateSavedProperty(final View convertView,
                final SavedProperty saveprop) {
            convertView.setTag(saveprop);
            TextView price = (TextView) convertView.findViewById(R.id.price);
            TextView priceChangePercent = (TextView) convertView
                    .findViewById(R.id.pricePercentage);
            View priceChangeLayout = convertView
                    .findViewById(R.id.pricePercentageLayout);
            TextView street = ((TextView) convertView.findViewById(R.id.street));
            TextView cityState = (TextView) convertView
                    .findViewById(R.id.cityState);
            TextView listingId = (TextView) convertView
                    .findViewById(R.id.listingId);

            TextView homeSize = (TextView) convertView
                    .findViewById(R.id.homeSize);
            TextView beds = (TextView) convertView.findViewById(R.id.beds);
            TextView baths = (TextView) convertView.findViewById(R.id.baths);
            TextView lotSize = ((TextView) convertView
                    .findViewById(R.id.lotSize));
            TextView userNotes = ((TextView) convertView
                    .findViewById(R.id.userNotes));
            View lotSizeLayout = convertView.findViewById(R.id.lotSizeLayout);
            TextView distance = ((TextView) convertView
                    .findViewById(R.id.distance));
            TextView status = ((TextView) convertView
                    .findViewById(R.id.propertyStatus));
            View distanceLayout = (convertView.findViewById(R.id.distanceLayout));

            View openHouselayout = (convertView
                    .findViewById(R.id.openHouseLayout));
            TextView openHouseText = (TextView) convertView
                    .findViewById(R.id.openHouseText);
            TextView newGListing = (TextView) convertView
                    .findViewById(R.id.newListingText);

            View courtesyLayout = convertView.findViewById(R.id.courtesyLayout);
            TextView lister = (TextView) convertView
                    .findViewById(R.id.ResultLister);
            ImageView resultBRLogo = (ImageView) convertView
                    .findViewById(R.id.ResultBRLogo);
            ImageView resultThumbnail = (ImageView) convertView
                    .findViewById(R.id.ResultThumbnail);
            newGListing.setVisibility(View.GONE);
            openHouselayout.setVisibility(View.GONE);
            priceChangeLayout.setVisibility(View.GONE);

            com.lorranix.android.xml.Property sProp = saveprop.getProp();
            if (sProp == null) {
                return;
            }
            // The saved entry's name goes in the user-notes field.
            userNotes.setText(saveprop.getName());
            Image thumbnail = saveprop.getImage();
            if (thumbnail != null) {
                // Same width and quality parameters as the nearby carousel, but the image is not
                // cached on disk, and no_photo is shown both for a null URL and for a failed load.
                String thumbURL = thumbnail.getImageURL() + "&width="
                        + (ProjectUtil.DEVICE_WIDTH / 2) + "&quality=0.5";
                Log.i("Image Download", thumbURL);
                PositionedCrop crop = ProjectUtil.getPositionedCrop(act,
                        saveprop.getProp().getShowWatermark());
                Glide.with(act).load(thumbURL)
                        .fallback(R.drawable.no_photo)
                        .error(R.drawable.no_photo)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(crop)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e,
                                    String model, Target<GlideDrawable> target,
                                    boolean isFirstResource) {

                                convertView.findViewById(R.id.progressBarLayout)
                                        .setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    GlideDrawable resource, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFromMemoryCache,
                                    boolean isFirstResource) {
                                convertView.findViewById(R.id.progressBarLayout)
                                        .setVisibility(View.GONE);
                                return false;
                            }
                        }).into(resultThumbnail);
            }

            DisplayAttributes displayAttr = sProp.getDisplayAttributes();

            String priceT = (displayAttr != null ? displayAttr
                    .getDisplayPrice() : null);
            String bedsT = (displayAttr != null ? displayAttr.getBeds() : null);
            String bathsT = (displayAttr != null ? displayAttr.getBaths()
                    : null);
            String sizeT = (displayAttr != null ? displayAttr.getSqft() : null);
            String lotSizeT = (displayAttr != null ? displayAttr.getAcres()
                    : null);
            String statusT = (displayAttr != null ? displayAttr
                    .getListingstatus() : null);
            ListingId listingIdT = (displayAttr != null ? displayAttr
                    .getListingid() : null);

            String distT = sProp.getDistance();
            String streetT = sProp.getStreet();
            // Joins what is present: city and state give "City, ST", only one gives that one
            // alone, and neither gives null, which hides the line.
            String cityStateT = (sProp.getCity() != null && sProp.getState() != null)
                    ? sProp.getCity() + ", " + sProp.getState()
                    : (sProp.getCity() != null ? sProp.getCity() : sProp.getState());
            String listingIdStr = null;
            if (listingIdT != null) {
                listingIdStr = listingIdT.getLabel() + " "
                        + listingIdT.getValue() + " ";
            }

            if (streetT != null) {
                street.setText(streetT);
                street.setVisibility(View.VISIBLE);

            } else {
                street.setVisibility(View.GONE);
            }
            if (cityStateT != null) {
                cityState.setText(cityStateT);
                cityState.setVisibility(View.VISIBLE);
            } else {
                cityState.setVisibility(View.GONE);
            }
            if (priceT != null) {
                price.setText(priceT);
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.GONE);
            }

            if (listingIdStr != null) {
                listingId.setText(listingIdStr);
                listingId.setVisibility(View.VISIBLE);
            } else {
                listingId.setVisibility(View.GONE);
            }

            if (bedsT != null) {
                beds.setText(bedsT);
            } else {
                beds.setText("--");
            }

            if (bathsT != null) {
                baths.setText(bathsT);
            } else {
                baths.setText("--");
            }

            if (sizeT != null) {
                homeSize.setText(sizeT);
            } else {
                homeSize.setText("--");
            }

            if (lotSizeT != null) {
                lotSize.setText(lotSizeT + " ac");
                lotSizeLayout.setVisibility(View.VISIBLE);
            } else {
                lotSizeLayout.setVisibility(View.GONE);
            }
            if (statusT != null) {
                status.setText(statusT);
                status.setVisibility(View.VISIBLE);
            }

            if ((distT != null) && (distT.length() > 0)) {
                distance.setText(distT);

                distanceLayout.setVisibility(View.VISIBLE);
            } else {
                distanceLayout.setVisibility(View.GONE);
            }
            distanceLayout.setVisibility(View.GONE);

            Courtesy courtesy = sProp.getCourtesy();
            // The courtesy line is the courtesy label and value joined by a space; it and its row
            // hide when absent or blank after trimming.
            String listerT = courtesy != null ? courtesy.getLabel() + " "
                    + courtesy.getValue() : null;

            if ((listerT != null) && (listerT.trim().length() > 0)) {

                lister.setText(listerT);

                courtesyLayout.setVisibility(View.VISIBLE);
            } else {
                courtesyLayout.setVisibility(View.GONE);
            }

            // The broker logo shows only when the details carry a disclaimer that allows the logo
            // in search results and has a logo image; its URL gets ProjectUtil.getBRLogoSize()
            // appended.
            PropertyDetail details = sProp.getDetails();
            Disclaimer discl = (details != null ? details.getDisclaimer()
                    : null);
            Image disclimerLogo = null;
            if (discl != null) {
                disclimerLogo = discl.getLogo();
            }
            boolean logoInSearch = discl != null ? discl.isLogoInSearchResult()
                    : false;
            if (logoInSearch && disclimerLogo != null) {
                String brLogoUrl = disclimerLogo.getImageURL()
                        + ProjectUtil.getBRLogoSize();
                Log.i("Image Download", brLogoUrl);

                Glide.with(act).load(brLogoUrl).into(resultBRLogo);
                resultBRLogo.setVisibility(View.VISIBLE);
            } else {
                resultBRLogo.setVisibility(View.GONE);

            }

            // Same indicator handling as the nearby adapter, reading the saved property's
            // indicators instead of the place's short ones.
            Indicators indicators = sProp.getIndicators();
            Collection<Indicator> indList = null;
            if (indicators != null) {
                indList = indicators.getIndicators();
            }

            if ((indList != null) && (indList.size() > 0)) {

                for (final Indicator indi : indList) {
                    String type = indi.getType();
                    if ("NL".equalsIgnoreCase(type)) {
                        newGListing.setText(indi.getMessage());
                        newGListing.setVisibility(View.VISIBLE);
                    } else if ("PR".equalsIgnoreCase(type)) {
                        priceChangeLayout.setVisibility(View.VISIBLE);
                        PriceChange pchange = indi.getPchange();
                        pchange.getPreviousPrice();
                        priceChangePercent.setText(pchange.getPercentChange()
                                + "%");

                        ImageView arrow = (ImageView) priceChangeLayout
                                .findViewById(R.id.priceChangeIndicatorImage);
                        arrow.setImageResource("D".equalsIgnoreCase(pchange
                                .getChangeDirection()) ? R.drawable.price_down
                                : R.drawable.price_up);
                        priceChangeLayout.invalidate();

                    } else if ("OH".equalsIgnoreCase(type)) {
                        openHouseText.setText(indi.getMessage());
                        openHouselayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The notification icon appears only when the NOTIFICATIONS_ENABLED config value is
            // "true" in any letter case; it shows notify for active settings and notify_off for
            // inactive or missing ones.
            if ("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG
                    .getValue("NOTIFICATIONS_ENABLED"))) {
                ImageView editNotification = (ImageView) convertView
                        .findViewById(R.id.editNotification);
                NotificationSettings settings = saveprop
                        .getNotificationSettings();
                if (settings != null && settings.isActive()) {
                    editNotification.setImageResource(R.drawable.notify);
                } else {
                    editNotification.setImageResource(R.drawable.notify_off);
                }
                editNotification.setVisibility(View.VISIBLE);

            } else {
                convertView.findViewById(R.id.editNotification).setVisibility(
                        View.GONE);

            }

        }
    }

    /**
     * Shared by every nearby page; stops auto-scroll and opens the pager's current item through
     * showDetails(View).
     */
    View.OnClickListener onclickCloseProperties = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopScroll();
            showDetails(v);
        }
    };

    /**
     * Resolves the tapped item from the saved-properties pager's current index and its adapter
     * rather than from the clicked view's tag, then opens it through handlePropertySelection.
     */
    View.OnClickListener onclickSavedProperties = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewPager propGallery = (ViewPager) findViewById(R.id.savedProperties)
                    .findViewById(R.id.propGallery);
            int currentVisible = propGallery.getCurrentItem();
            HomeFavListAdapter adp = (HomeFavListAdapter) propGallery
                    .getAdapter();
            SavedProperty currentSaveProp = adp.getItem(currentVisible);

            handlePropertySelection(currentSaveProp);
        }
    };

    /**
     * Same lookup for the saved-searches pager, then runs the search through
     * handleSearchSelection.
     */
    View.OnClickListener onclickSavedSearches = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewPager propGallery = (ViewPager) findViewById(R.id.savedSearches)
                    .findViewById(R.id.propGallery);
            int currentVisible = propGallery.getCurrentItem();
            HomeFavSearchAdapter adp = (HomeFavSearchAdapter) propGallery
                    .getAdapter();
            SavedSearch currentSaveProp = adp.getItem(currentVisible);

            handleSearchSelection(currentSaveProp);
        }
    };

    /**
     * Pages over saved searches with one cached inflater; each page is a home_saved_searches_item
     * tagged with its SavedSearch, and tapping it runs the search at the pager's current index.
     */
    class HomeFavSearchAdapter extends BasePageAdapter {

        private Activity act;
        private List<SavedSearch> searchList;

        public HomeFavSearchAdapter(Activity a, List<SavedSearch> list) {
            super();
            act = a;
            searchList = list;

        }

        /**
         * Returns null only when the list is null; an index outside the list throws from List.get.
         */
        public SavedSearch getItem(int i) {
            return searchList != null ? searchList.get(i) : null;
        }

        public int getCount() {
            int size = (searchList != null ? searchList.size() : 0);
            return size;
        }

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (inflater == null) {
                inflater = (LayoutInflater) act
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View newVi = inflater.inflate(R.layout.home_saved_searches_item,
                    container, false);
            newVi.setOnClickListener(onclickSavedSearches);

            populateSavedSearch(newVi, searchList.get(position));
            container.addView(newVi);
            return newVi;
        }

        /**
         * Tags the page with its SavedSearch for the edit and delete handlers, then shows name,
         * summary and filter text only when each is non-null; the title2 label follows the filter
         * text. The notification icon follows the same NOTIFICATIONS_ENABLED rule as saved
         * properties.
         */
        public void populateSavedSearch(View convertView,
                SavedSearch searchObj) {
            convertView.setTag(searchObj);
            TextView searchNameView = (TextView) convertView
                    .findViewById(R.id.searchName);
            TextView searchFilters = (TextView) convertView
                    .findViewById(R.id.searchFilters);
            TextView summaryView = (TextView) convertView
                    .findViewById(R.id.searchSummary);

            String searchName = searchObj.getName();
            String summary = searchObj.getSummary();
            String filters = searchObj.getSearchInfo();

            if (searchName != null) {
                searchNameView.setText(searchName);
                searchNameView.setVisibility(View.VISIBLE);
            } else {
                searchNameView.setVisibility(View.GONE);
            }

            if (summary != null) {
                summaryView.setText(summary);
                summaryView.setVisibility(View.VISIBLE);
            } else {
                summaryView.setVisibility(View.GONE);
            }

            if (filters != null) {
                searchFilters.setText(filters);
                searchFilters.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.title2).setVisibility(
                        View.VISIBLE);
            } else {
                searchFilters.setVisibility(View.GONE);
                convertView.findViewById(R.id.title2).setVisibility(View.GONE);
            }
            if (!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG
                    .getValue("NOTIFICATIONS_ENABLED"))) {
                convertView.findViewById(R.id.editNotification).setVisibility(
                        View.GONE);
            } else {
                ImageView editNotification = (ImageView) convertView
                        .findViewById(R.id.editNotification);
                NotificationSettings settings = searchObj
                        .getNotificationSettings();
                if (settings != null && settings.isActive()) {
                    editNotification.setImageResource(R.drawable.notify);
                } else {
                    editNotification.setImageResource(R.drawable.notify_off);
                }
                editNotification.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Shared page removal and lookup for all three pagers: instantiateItem returns the page view
     * itself, so isViewFromObject compares by identity and destroyItem removes that view. The cast
     * in destroyItem requires every page layout root to be a RelativeLayout.
     */
    abstract class BasePageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((RelativeLayout) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
