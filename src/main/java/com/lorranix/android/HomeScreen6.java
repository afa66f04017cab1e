/*
 * Builds and runs the home screen of a listings app. It starts only if the login server's menu has
 * content, then lays out a navigation drawer, a tiled menu, a search bar and a gallery of nearby
 * listings that scrolls itself. Work that needs the network or location goes through
 * SearchRunnable subclasses: doSearch gathers data and doneLoading applies it to the views. The
 * listings live in the shared results field, which getNextPage fills page by page; the gallery
 * adapter, the scroll timer, handleItemSelect and showInMap all read it. In international builds,
 * the country, province and city dialogs write countryCode, provinceParam and serverInputs, and a
 * city choice then calls onSearch.
 */
package com.lorranix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.KWListingsAdapter;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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

import org.simpleframework.xml.core.Persister;

/**
 * _server, _brandConfig, glide, gpsManager and curentLocation are used directly in this class's
 * own methods without being declared here, so they come from HomeActivity.
 */
public class HomeScreen6 extends HomeActivity {

    /**
     * Listings shown in the gallery. It is null until the first getNextPage search creates it.
     * Later searches reuse the same object and ask for the page after its current page.
     */
    PlaceResults results = null;
    /**
     * The one listings search runner, created lazily by getNextPage and kept for reuse, so later
     * calls run the same runner again instead of building a new one.
     */
    SearchRunnable searchThread = null;
    /**
     * Auto-scroll timer for the gallery. It is null whenever no timer is active, and setupScroll
     * relies on that to keep at most one timer alive.
     */
    Timer scroll = null;
    Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
    /**
     * Gallery adapter, replaced by a new KWListingsAdapter each time results are bound, either in
     * onResume or after a search finishes.
     */
    SAListingsAdapter ga = null;
    /**
     * Worker thread that drains imageDownloadQueue. It is read and replaced only inside the
     * synchronized methods below, and set back to null once a worker finds the queue empty.
     */
    private Thread largeImageDownloadThread = null;
    /**
     * A concurrent queue, because the UI thread offers images through getView while the worker
     * thread polls them.
     */
    private Queue<Image> imageDownloadQueue = new ConcurrentLinkedQueue<Image>();
    /**
     * Click listener shared by the drawer list. showMenuItems creates it before buildListMenu
     * attaches it.
     */
    MenuAction actionListener = null;
    private DrawerLayout mDrawerLayout;
    /**
     * Set when a brand-level-1 drawer header could not ask for lead info because no location was
     * known yet.
     */
    private boolean headerIncomplete = false;
    /**
     * Three page-indicator dots under the gallery. setSelectionDot maps any gallery position onto
     * them with a modulo.
     */
    private TextView[] dots = new TextView[3];
    /**
     * Becomes true once any device country code has been resolved. After that, onGPSUpdate stops
     * rebuilding the search bar.
     */
    private boolean locationDetected = false;

    int backgroundColor;
    int textColor;

    /**
     * If the menu check fails, checkMenuResponse has already shown an alert and none of the screen
     * is laid out. That leaves views such as the gallery absent, and onResume checks for this.
     */
    @Override
    protected void continueBuildingUI() {
        if (checkMenuResponse()) {
            setupScreen();
        }
    }

    /**
     * Walks Response, then MainMenu, then Menu, then the first top-level MenuItem, then that
     * item's own Menu, and finally its items. A null at any link, or an empty list at either
     * level, fails the check. Example: a main menu whose single item has a submenu with zero items
     * returns false.
     */
    private boolean checkMenuResponse() {
        com.lorranix.android.xml.MainMenu menuX = null;
        Menu menu = null;
        List<MenuItem> menuList = null;
        Response serverResp = _server.getLoginServerResp();
        if (serverResp != null) {
            menuX = serverResp.getMainMenu();
        }
        if (menuX != null) {
            menu = menuX.getMenu();
        }
        if (menu != null) {
            menuList = menu.getMenuItems();
        }
        // Only the first top-level item's submenu decides the outcome. Any other top-level items
        // are not examined here.
        if (menuList != null && menuList.size() > 0) {
            menu = menuList.get(0).getMenu();
        } else {
            menu = null;
        }
        if (menu != null) {
            menuList = menu.getMenuItems();
        } else {
            menuList = null;
        }

        if (menuList == null || menuList.size() < 1) {
            String msg = DataProvider.getLastError();
            // An error text that is missing or shorter than five characters is replaced by the
            // generic server_issue string before the alert is shown.
            if (msg == null || msg.length() < 5) {
                msg = getString(R.string.server_issue);
            }
            ProjectUtil.doAlertDialog(msg, this, true);
            return false;
        }
        return true;
    }

    public class SpinnerClicked implements View.OnTouchListener {

        // Opens the province, city or country selection depending on the spinner's tag
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN is handled. Returning true consumes the touch, so the spinner's own
            // dropdown does not open and the dialog opened here takes its place. Other actions and
            // unexpected tag types return false, which leaves the normal spinner behaviour in
            // place.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Object currentValue = view.getTag();
                if (currentValue instanceof ProvinceStateList) {
                    showProvinceList((ProvinceStateList) currentValue);
                    return true;
                } else if (currentValue instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<String> cityList = (List<String>) currentValue;
                    callCityList(cityList);
                    return true;
                } else if (currentValue == null) {
                    onCountryClick(null);
                    return true;
                } else {
                    Log.i(TAG, "Un expected Data " + currentValue);
                }
            }
            return false;
        }
    }

    /**
     * The order matters. The content view must be set before any findViewById call, and the header
     * and menus are built before the search bar, whose listeners target views in the same layout.
     */
    public void setupScreen() {
        setContentView(R.layout.home_layout_6);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerListener() {
            // Flag held per listener, so the GPS-disabled alert appears at most once for each
            // setupScreen call: on the first drawer opening while GPS is off.
            boolean showGPSAlert = true;

            @Override
            public void onDrawerStateChanged(int status) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (showGPSAlert && !ProjectUtil.isGPSEnabled(HomeScreen6.this)) {
                    ProjectUtil.showGPSDisabledAlertToUser(HomeScreen6.this);
                    showGPSAlert = false;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });

        dots[0] = (TextView) findViewById(R.id.dot1);
        dots[1] = (TextView) findViewById(R.id.dot2);
        dots[2] = (TextView) findViewById(R.id.dot3);

        // The drawer-open icon switches to its dark variant when the header colour is not dark, so
        // it stays visible against a light header.
        if (_brandConfig != null && !ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
            ((ImageView) findViewById(R.id.menu_open)).setImageResource(R.drawable.draw_indicator_v2_dark);
        }


        // Both colours are the brand's secondary colours passed through ProjectUtil.adjustAlpha.
        // bgColor tints the screen area and the drawer, and itemColor colours the divider lines.
        int bgColor = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor2(), 34);
        int itemColor = ProjectUtil.adjustAlpha(_brandConfig.getTextColor2(), 238);

        findViewById(R.id.screenArea).setBackgroundColor(bgColor);
        findViewById(R.id.leftDrawerScreen).setBackgroundColor(bgColor);

        findViewById(R.id.line2).setBackgroundColor(itemColor);
        findViewById(R.id.line3).setBackgroundColor(itemColor);
        findViewById(R.id.line4).setBackgroundColor(itemColor);
        findViewById(R.id.line5).setBackgroundColor(itemColor);
        findViewById(R.id.line6).setBackgroundColor(itemColor);
        findViewById(R.id.line7).setBackgroundColor(itemColor);
        findViewById(R.id.line8).setBackgroundColor(itemColor);


        // These calls run after the tinted fills above, so the drawer's final background is the
        // plain secondary colour; only screenArea keeps the adjusted one.
        findViewById(R.id.tables).setBackgroundColor(_brandConfig.getBackgroundColor2());
        findViewById(R.id.leftDrawerScreen).setBackgroundColor(_brandConfig.getBackgroundColor2());

        // Integer division by five. A DEVICE_WIDTH of 1080 gives each of these three dividers a
        // width of 216.
        findViewById(R.id.line2).getLayoutParams().width = (ProjectUtil.DEVICE_WIDTH / 5);
        findViewById(R.id.line4).getLayoutParams().width = (ProjectUtil.DEVICE_WIDTH / 5);
        findViewById(R.id.line6).getLayoutParams().width = (ProjectUtil.DEVICE_WIDTH / 5);

        addHeaderBar();
        showMenuItems();

        ((TextView) findViewById(R.id.closestPropertyLabel)).setTextColor(_brandConfig.getTextColor());
        findViewById(R.id.title).setBackgroundColor(_brandConfig.getBackgroundColor2());

        initiateSearchBar((ViewGroup) findViewById(R.id.searchBarLayout));

        EditText text = (EditText) findViewById(R.id.addressField);
        text.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's search action starts a search.
                // Both paths return false, so the action is not reported as handled and the
                // editor's default handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Perform action on key press
                    onSearch(null);
                    return false;
                }
                return false;

            }
        });
    }

    /**
     * Wires the voice, search, GPS and clear buttons and, in international builds, starts country
     * detection. setupScreen calls it and so does onGPSUpdate, so listeners can be set again on
     * the same views.
     */
    private void initiateSearchBar(ViewGroup searchBarLayout) {
        final View view = searchBarLayout.findViewById(R.id.voiceReco);
        Button searchBtn = (Button) searchBarLayout.findViewById(R.id.search);
        final EditText searchText = (EditText) searchBarLayout.findViewById(R.id.addressField);
        final View gps = searchBarLayout.findViewById(R.id.GPSLocator);
        final View clearAddr = searchBarLayout.findViewById(R.id.ClearAddr);

        final View internationl = searchBarLayout.findViewById(R.id.countrySelect);
        findViewById(R.id.searchBarLayoutWithDrawIcon).setBackgroundColor(_brandConfig.getHeaderColor());

        // Boolean.parseBoolean treats any value other than a case-insensitive "true", including
        // null, as false.
        boolean isInternational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
        final boolean isVoiceAvailable = ProjectUtil.isVoiceDectationAvailable(this);

        // In international builds the country button starts out INVISIBLE and so keeps its place
        // in the bar until detection decides whether to show it. In other builds it is GONE.
        internationl.setVisibility(isInternational ? View.INVISIBLE : View.GONE);

        if (isInternational) {
            // doSearch resolves the device's country from the current location and, for countries
            // other than the US, fetches coverage settings. doneLoading then switches the bar to
            // province and city selection, or shows the country button.
            SearchRunnable searchThread = new SearchRunnable(this, 2, "", false) {

                @Override
                protected void doneLoading() {
                    // A null country code or a US code skips country setup and ends in the else
                    // branch below, which shows the country button.
                    if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
                        CountryList ftSaleCountryList = null;
                        // The first country list is the fallback, but a list whose application
                        // type is FOR_SALE takes priority over it.
                        List<CountryList> refinedCountries = refineSettings != null ? refineSettings.getCountryList() : null;
                        if (refinedCountries != null && refinedCountries.size() > 0) {
                            ftSaleCountryList = refinedCountries.get(0);
                        }
                        if (refinedCountries != null) for (CountryList refineCountryList : refinedCountries) {
                            if ("FOR_SALE".equalsIgnoreCase(refineCountryList.getApplicationType())) {
                                ftSaleCountryList = refineCountryList;
                                break;
                            }
                        }

                        // The country is resolved in this order: the entry matching the detected
                        // code, then the list's default country, then the first country in the
                        // list. Example: a detected code that is not in the list, with no default
                        // set, falls through to the first country.
                        Country currentCountry = null;
                        if (countryCode != null && ftSaleCountryList != null) {
                            currentCountry = ftSaleCountryList.getCountryByCode(countryCode);
                        }
                        if (currentCountry == null && ftSaleCountryList != null) {
                            currentCountry = ftSaleCountryList.getDefaultCountry();
                        }
                        if (currentCountry == null) {
                            List<Country> countryList = null;
                            if (ftSaleCountryList != null)
                                countryList = ftSaleCountryList.getCountryList();
                            if (countryList != null && countryList.size() > 0)
                                currentCountry = countryList.get(0);
                        }

                        // If the resolved country turns out to be the US, countryCode is cleared
                        // instead of configured, and the plain address field stays in use.
                        if (currentCountry != null && !"US".equalsIgnoreCase(currentCountry.getCode())) {
                            countryCode = currentCountry.getCode();
                            // The chosen code is stored under the country list's name, so the
                            // search that follows carries the country.
                            serverInputs.put(ftSaleCountryList.getName(), countryCode);
                            ImageView button = (ImageView) findViewById(R.id.countrySelect);
                            // Flags are read from assets/flags/ under the lower-cased code plus
                            // ".png". When no such asset exists, getBitmapFromAsset returns null
                            // and the button is hidden.
                            String countryFlagName = countryCode + ".png";
                            Bitmap bitmap = getBitmapFromAsset(countryFlagName
                                    .toLowerCase());

                            if (bitmap != null) {
                                bitmap = Bitmap.createScaledBitmap(bitmap,
                                        ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
                                button.setImageBitmap(bitmap);
                                button.setVisibility(View.VISIBLE);
                            } else {
                                button.setVisibility(View.INVISIBLE);
                            }

                            // Outside the US the free-text address field is replaced by the
                            // province and city spinner, and the voice button is hidden as well.
                            findViewById(R.id.addressField).setVisibility(View.GONE);

                            Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
                            // The adapter holds one prompt string, so the spinner shows that
                            // prompt until a province or city list replaces the adapter.
                            citySpinner
                                    .setAdapter(new ArrayAdapter<String>(
                                            HomeScreen6.this,
                                            R.layout.simple_text_item,
                                            new String[]{getString(R.string.tap_select_province_city)}));
                            citySpinner.setVisibility(View.VISIBLE);
                            citySpinner
                                    .setOnItemSelectedListener(new OnItemSelectedListener() {

                                        @SuppressLint("ResourceAsColor")
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent,
                                                                   View view, int position, long id) {
                                            // Child 0 is the view showing the current selection.
                                            // It is restyled on each selection, and a null check
                                            // guards the case where it has not been laid out yet.
                                            TextView city = (TextView) parent.getChildAt(0);

                                            if (city != null) {
                                                city.setEllipsize(TruncateAt.END);
                                                city.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                                city.setTextColor(_brandConfig.getTextColor());
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    });
                            citySpinner.setSelection(0);
                            // provinceParam takes the province list's name only when the country
                            // has a province list; otherwise it keeps its previous value.
                            if (currentCountry.getProvinceStateList() != null)
                                provinceParam = currentCountry.getProvinceStateList().getName();
                            citySpinner
                                    .setOnTouchListener(new SpinnerClicked());
                            // The tag decides what SpinnerClicked opens. A province list opens the
                            // province dialog, and a null list leaves the tag null, which opens
                            // the country dialog.
                            citySpinner.setTag(currentCountry.getProvinceStateList());

                            findViewById(R.id.voiceReco).setVisibility(View.GONE);
                        } else {
                            countryCode = null;
                        }
                    } else {
                        // Reached when no country code was found or the code is US, so the user
                        // can pick a country by hand.
                        internationl.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected void doSearch() {

                    // Any detected code, US included, counts as detected. That stops onGPSUpdate
                    // from rebuilding the search bar again.
                    countryCode = ProjectUtil.getDeviceCountryCode(HomeScreen6.this, curentLocation);
                    if (countryCode != null)
                        locationDetected = true;
                    if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
                        // Coverage is fetched only for countries other than the US. For the US,
                        // refineSettings is left untouched and doneLoading takes the button
                        // branch.
                        refineSettings = _server.getInternationalCoverage(ProjectUtil.getSignatureAppId(HomeScreen6.this)).getRefineSettings();
                    }
                }
            };
            // Without a fresh GPS fix, the best last known location is used. If there is none,
            // detection does not run now, and a later onGPSUpdate calls this method again.
            if (curentLocation == null)
                curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
            if (curentLocation != null)
                searchThread.go();
        }

        // The mic button gets a listener only when voice input is available, so a device without
        // it never shows a usable mic.
        if (isVoiceAvailable) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashReporter.logCrashLyticsLog("Mic button Clicked");
                    listenVoice(v);
                }
            });
        } else {
            // Hide it for devices without voice data entry.
            view.setVisibility(View.GONE);
        }

        searchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch(v);
            }
        });

        gps.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listenGPS(v);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs only while the address field is visible, so hiding it in international mode
            // does not toggle the buttons. The mic shows only for empty text with voice available.
            // The clear button replaces the GPS button as soon as any text exists.
            @Override
            public void afterTextChanged(Editable s) {
                if (searchText.getVisibility() == View.VISIBLE) {
                    if (s == null || s.length() < 1) {
                        if (isVoiceAvailable)
                            view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }

                    if (s.length() > 0) {
                        clearAddr.setVisibility(View.VISIBLE);
                        gps.setVisibility(View.GONE);
                    } else {
                        clearAddr.setVisibility(View.GONE);
                        gps.setVisibility(View.VISIBLE);
                    }

                    searchText.requestFocus();
                }
            }
        });
    }


    /**
     * doSearch asks the server for international coverage only while refineSettings is null.
     * doneLoading then opens the country dialog, or an error alert when no settings came back.
     */
    public void onCountryClick(View button) {

        SearchRunnable grabCountries = new SearchRunnable(this, 1,
                getString(R.string.loading_countries), false) {
            Response r = null;

            @Override
            protected void doneLoading() {

                // Country selection needs refineSettings. Every failure path below ends in an
                // alert, either the server's own error message or the generic error string.
                if (refineSettings != null) {
                    setupCountrySelection();
                } else {
                    com.lorranix.android.xml.Error error = null;
                    if (r != null)
                        error = r.getError();
                    if (error != null) {
                        ProjectUtil.doAlertDialog(error.getErrorMessage(),
                                HomeScreen6.this, false);
                    } else if (r == null) {
                        ProjectUtil.doAlertDialog(
                                getString(R.string.general_exception_error),
                                HomeScreen6.this, false);
                    } else if (error == null) {
                        if (refineSettings != null) {
                            setupCountrySelection();
                        } else {
                            ProjectUtil.doAlertDialog(
                                    getString(R.string.general_exception_error),
                                    HomeScreen6.this, false);
                        }
                    } else {
                        ProjectUtil.doAlertDialog(
                                getString(R.string.general_exception_error),
                                HomeScreen6.this, false);
                    }
                }
            }

            @Override
            protected void doSearch() {
                if (refineSettings == null) {
                    refineSettings = _server.getInternationalCoverage(ProjectUtil.getSignatureAppId(HomeScreen6.this)).getRefineSettings();
                }
            }
        };
        grabCountries.go();
    }

    /**
     * resources is set here because the row layout in displayCountrySelection reads the display
     * density from it. A missing settings object, country list group or country list returns
     * quietly with no dialog.
     */
    protected void setupCountrySelection() {
        resources = getResources();
        String dialogTitle = null;

        if (refineSettings == null)
            return;

        List<CountryList> statesAndProvinces = refineSettings.getCountryList();
        if (statesAndProvinces == null)
            return;

        // The same choice as in country detection: the first list is the fallback, and one with
        // application type FOR_SALE wins.
        CountryList selCountryList = null;
        if (statesAndProvinces != null && statesAndProvinces.size() > 0) {
            selCountryList = statesAndProvinces.get(0);
        }

        for (CountryList countryList : statesAndProvinces) {
            if ("FOR_SALE".equalsIgnoreCase(countryList.getApplicationType())) {
                selCountryList = countryList;
                break;
            }
        }

        List<Country> countryList = null;
        if (selCountryList != null) {
            countryList = selCountryList.getCountryList();
        }

        if (countryList == null)
            return;
        dialogTitle = selCountryList.getLabel();
        // Attaches SpinnerClicked so that later taps on the city spinner reopen the picker that
        // matches the spinner's tag.
        this.findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());

        displayCountrySelection(dialogTitle, selCountryList);
    }

    /**
     * Opens the asset flags/<strName> and decodes it. A missing asset raises an IOException and
     * yields null, and BitmapFactory also returns null for data it cannot decode. The stream is
     * closed in finally on every path.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager mngr = getAssets();
        InputStream is = null;

        try {
            is = mngr.open("flags/" + strName);
            return BitmapFactory.decodeStream(is);
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable list of countries with flags. A choice records the country code,
     * updates the flag button, and then either switches to province or city picking for a country
     * other than the US, or restores the address field for the US.
     */
    public void displayCountrySelection(String title, final CountryList countryList) {
        final List<Country> data = countryList.getCountryList();

        Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
        dialogBuilder.setTitle(title);

        dialogBuilder.setInverseBackgroundForced(true);
        dialogBuilder.setNegativeButton(R.string.cancel_str, null);

        dialogBuilder.setAdapter(new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call inflates or recycles the row. The text is then overwritten with
                // the country name, because ArrayAdapter would otherwise show the Country object's
                // toString.
                convertView = super.getView(position, convertView, parent);
                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setText(data.get(position).getName());
                String countryFlagName = data.get(position).getCode() + ".png";
                Bitmap bitmap = getBitmapFromAsset(countryFlagName
                        .toLowerCase());
                if (bitmap != null) {
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    d.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
                    textView.setCompoundDrawables(d, null, null, null);
                } else {
                    textView.setCompoundDrawables(null, null, null, null);
                }
                // Converts 25 dp to pixels with rounding. At density 2.0, 25 * 2 + 0.5 = 50.5,
                // which the int cast truncates to 50.
                textView.setCompoundDrawablePadding((int) (25 * resources.getDisplayMetrics().density + 0.5f));
                return convertView;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {

                countryCode = data.get(position).getCode();
                serverInputs.put(countryList.getName(), countryCode);

                ImageView button = (ImageView) findViewById(R.id.countrySelect);
                String countryFlagName = data.get(position).getCode() + ".png";
                Bitmap bitmap = getBitmapFromAsset(countryFlagName
                        .toLowerCase());

                if (bitmap != null) {
                    // The flag chosen by hand is scaled to getPixels(80) square, while the flag
                    // from automatic detection uses getPixels(60).
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            ProjectUtil.getPixels(80), ProjectUtil.getPixels(80), true);
                    button.setImageBitmap(bitmap);
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.INVISIBLE);
                }

                dialog.dismiss();
                if (countryCode != null && !"US".equals(countryCode)) {

                    findViewById(R.id.voiceReco).setVisibility(View.GONE);
					View enterAddress = findViewById(R.id.addressField);
					enterAddress.setVisibility(View.GONE);

                    ProvinceStateList provinces = data
                            .get(position).getProvinceStateList();
                    List<String> cities = data.get(position)
                            .getCityList();

                    // A non-empty province list takes priority over a city list. When a country
                    // has neither, the spinner keeps its current adapter and visibility.
                    if (provinces != null
                            && provinces.getProvienceList().size() > 0) {
                        provinceParam = provinces.getName();
                        showProvinceList(provinces);
                        View citySpinner = findViewById(R.id.citySpinner);
                        citySpinner.setVisibility(View.VISIBLE);
                        // Tagging the spinner lets a later tap reopen the same province picker
                        // through SpinnerClicked.
                        citySpinner
                                .setTag(data.get(position)
                                        .getProvinceStateList());
                    } else if (cities != null && cities.size() > 0) {
                        callCityList(cities);
                        View citySpinner = findViewById(R.id.citySpinner);
                        citySpinner.setVisibility(View.VISIBLE);
                        citySpinner.setTag(cities);
                    }
                } else {
                    // Choosing the US clears any earlier text, brings back the address field and
                    // the voice button, and hides the province and city spinner.
                    TextView enterAddress = (TextView) findViewById(R.id.addressField);
                    enterAddress.setText("");
                    enterAddress.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner)
							.setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(
							View.VISIBLE);
				}
			}
		});
		// Create the AlertDialog
		AlertDialog dialog = dialogBuilder.create();

		dialog.show();
	}

	/**
	 * A null list only empties the spinner's adapter. Otherwise a dialog lists the provinces.
	 * Picking one records its code under the list's name and opens that province's city list, and
	 * Cancel leaves a single select_province prompt in the spinner.
	 */
	protected void showProvinceList(final ProvinceStateList stateList) {
		// overlay for state list
		if (stateList == null) {
			final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
			citySpinner.setAdapter(null);
			return;
		}

		Builder alert = new AlertDialog.Builder(this).setCancelable(false);
		alert.setTitle(stateList.getLabel());
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		alert.setInverseBackgroundForced(true);
		alert.setNegativeButton(R.string.cancel_str,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						citySpinner.setEnabled(true);
						List<String> citySource = new ArrayList<String>();

						citySource.add(getString(R.string.select_province));
						SearchableAdapter adapter = new SearchableAdapter(
								HomeScreen6.this, citySource);
						citySpinner.setAdapter(adapter);
					}
				});

		final List<ProvienceState> data = stateList.getProvienceList();
		alert.setAdapter(new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				convertView = super.getView(position, convertView, parent);
				TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView.setText(data.get(position).getName());
				return convertView;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the clicked row's index into data, the same list that backs the
				// dialog's adapter.
				serverInputs.put(stateList.getName(), data.get(which).getCode());
				dialog.dismiss();
				// callCityList returns at once for a null list, so a province without cities only
				// records the province code.
				callCityList(data.get(which).getCityList());
			}
		});
		// Create the AlertDialog
		alert.create().show();
	}

	/**
	 * Shows a city dialog with a search box. One SearchableAdapter backs both the dialog's list
	 * and the city spinner, so a position clicked in the filtered list also points at the same
	 * city in the spinner.
	 */
	protected void callCityList(final List<String> cityList) {
		// City Listing
		if (cityList == null) {
			return;
		}
		Builder alert = new AlertDialog.Builder(this).setCancelable(false);

		View view = View.inflate(this, R.layout.city_list_dialague, null);
		ListView list = (ListView) view.findViewById(R.id.list);
		((TextView) view.findViewById(R.id.searchBox))
				.setHintTextColor(_brandConfig.getHeaderColor());
		view.findViewById(R.id.titleLayout).setBackgroundColor(0xff9e9e9e);
		((TextView) view.findViewById(R.id.title))
				.setTextColor(_brandConfig.getHeaderTextColor());

		((TextView) view.findViewById(R.id.title)).setTypeface(null,
				Typeface.BOLD);

		final SearchableAdapter adapter = new SearchableAdapter(this, cityList);

		EditText searchBox = (EditText) view.findViewById(R.id.searchBox);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The query is upper-cased before it is passed to the adapter's filter, on every
				// text change.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchBox.setSingleLine();
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		alert.setInverseBackgroundForced(true);
		alert.setNegativeButton(R.string.cancel_str,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						citySpinner.setEnabled(true);
					}

				});

		citySpinner.setAdapter(adapter);
		// The city list goes on the spinner's tag, so a later tap through SpinnerClicked reopens
		// this dialog with the same cities.
		citySpinner.setTag(cityList);

		list.setAdapter(adapter);

		alert.setView(view);
		// Create the AlertDialog
		final Dialog alertDialog = alert.create();

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				alertDialog.dismiss();
				citySpinner.setSelection(position);
				String cityValue = citySpinner.getSelectedItem().toString();
				// Picking the select_city prompt does nothing further. Any real city is stored
				// under the "city" key and starts a search right away.
				if (!getString(R.string.select_city).equals(cityValue)) {
					serverInputs.put("city", citySpinner.getSelectedItem()
							.toString());
					onSearch(null);
				}
			}
		});

		citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Restyles the selected city view: a single line, no left padding, 15 sp text, and
				// an ellipsis at the end.
				TextView city = (TextView) parent.getChildAt(0);
				city.setSingleLine();
				city.setPadding(0, city.getPaddingTop(),
						city.getPaddingRight(), city.getPaddingBottom());
				city.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				city.setEllipsize(TruncateAt.END);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// show it
		alertDialog.show();

		alertDialog.getWindow().clearFlags(131080);
		alertDialog.getWindow().setSoftInputMode(4);

	}

	/**
	 * The brand config is refreshed on each resume. The gallery is null when setupScreen never
	 * ran. With no results yet a search starts; zero results show a placeholder. Otherwise the
	 * adapter is rebuilt and auto-scroll restarts, since onPause cancels it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		_brandConfig = SearchProvider.getHomeBrand();
		final Gallery gallery = (Gallery) findViewById(R.id.propGallery);
		if (gallery == null)
			return;
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setSelectionDot(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (results == null) {
			getNextPage();
		} else if (results.getTotalPlaces() < 1) {
			findViewById(R.id.propGalleryLayout).setBackgroundResource(
					R.drawable.home_listings_placeholder);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.dotsLayout).setVisibility(View.GONE);
		} else if (gallery != null) {
			// The selection is read before the adapter is replaced, so the user returns to the
			// same listing.
			int selection = gallery.getSelectedItemPosition();
			ga = new KWListingsAdapter(results, _brandConfig, this,
					R.layout.home_location_item_v2, glide) {
				// Each gallery card hides its open-house and courtesy sections, uses a fixed
				// thumbnail height, and binds its detail and map buttons to the card's own
				// position.
				protected void populateLayout(final int position, final View view) {
					super.populateLayout(position, view);
					View oh = view.findViewById(R.id.openHouseLayout);
					View courtesy = view.findViewById(R.id.courtesyLayout);
					view.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) HomeScreen6.this.getResources().getDimension(R.dimen.home_search_list_thumb_height);
					oh.setVisibility(View.GONE);
					courtesy.setVisibility(View.GONE);

					view.findViewById(R.id.showInDetail).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							handleItemSelect(position);
						}
					});
					view.findViewById(R.id.showInMap).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showInMap(position);
						}
					});
				}
			};
			gallery.setAdapter(ga);
			gallery.invalidate();
			gallery.setSelection(selection);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.propGalleryLayout).setBackgroundResource(
					android.R.color.transparent);
			gallery.setVisibility(View.VISIBLE);

			View dotsLayout = findViewById(R.id.dotsLayout);
			dotsLayout.setVisibility(View.VISIBLE);

			// First scroll after 5000 ms, then every 3000 ms. It has no effect if a timer is
			// already running.
			setupScroll(5000);

			// Any touch on the gallery stops auto-scroll until it is set up again by a resume or a
			// finished search. Returning false lets the gallery still handle the touch.
			gallery.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					stopScroll();
					return false;
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; it only leaves the screen when the drawer is already
		// closed.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Segment "2" items fill the drawer list and segment "1" items fill the grid of tiles. A
	 * missing menu passes null to both builders.
	 */
	private void showMenuItems() {
		Menu menu = null;
		List<MenuItem> seg1 = null;
		List<MenuItem> seg2 = null;
		com.lorranix.android.xml.MainMenu menuX = null;
		Response serverResp = _server.getLoginServerResp();
		if (serverResp != null) {
			menuX = serverResp.getMainMenu();
		}
		if (menuX != null) {
			menu = menuX.getMenu();
		}

		if (menu != null) {
			seg1 = menu.getMenuItemsBySegment("1");
		}
		if (menu != null) {
			seg2 = menu.getMenuItemsBySegment("2");
		}

		// The listener must exist before buildListMenu, which attaches it to the list.
		actionListener = new MenuAction();
		buildListMenu(seg2);
		buildHomeScreenMenuItems(seg1);
	}

	/**
	 * Fills the grid row by row with up to six items, in list order. Items past the sixth are
	 * ignored, and empty cells become INVISIBLE. Example: four items fill r1c1 through r2c1 and
	 * hide r2c2 and r2c3. An empty or null list returns before any cell is touched.
	 */
	private void buildHomeScreenMenuItems(List<MenuItem> seg1) {

		if (seg1 == null || seg1.size() < 1) {
			return;
		} else {
			View r1c1 = findViewById(R.id.r1c1);
			View r1c2 = findViewById(R.id.r1c2);
			View r1c3 = findViewById(R.id.r1c3);

			View r2c1 = findViewById(R.id.r2c1);
			View r2c2 = findViewById(R.id.r2c2);
			View r2c3 = findViewById(R.id.r2c3);

			// tableRow2 is given a width of MATCH_PARENT and a height of getPixels(1).
			LayoutParams param = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					ProjectUtil.getPixels(1));
			findViewById(R.id.tableRow2).setLayoutParams(param);
			int size = seg1.size();
			int loc = 0;
			MenuItem r1c1Item = null;
			if (size > loc)
				r1c1Item = seg1.get(loc);
			loc++;
			MenuItem r1c2Item = null;
			if (size > loc)
				r1c2Item = seg1.get(loc);
			loc++;
			MenuItem r1c3Item = null;
			if (size > loc)
				r1c3Item = seg1.get(loc);
			loc++;
			MenuItem r2c1Item = null;
			if (size > loc)
				r2c1Item = seg1.get(loc);
			loc++;
			MenuItem r2c2Item = null;
			if (size > loc)
				r2c2Item = seg1.get(loc);
			loc++;
			MenuItem r2c3Item = null;
			if (size > loc)
				r2c3Item = seg1.get(loc);
			populateMenuItem(r1c1, r1c1Item);
			populateMenuItem(r1c2, r1c2Item);
			populateMenuItem(r1c3, r1c3Item);

			populateMenuItem(r2c1, r2c1Item);
			populateMenuItem(r2c2, r2c2Item);
			populateMenuItem(r2c3, r2c3Item);
		}
	}

	/**
	 * A null item, or an item without an icon URL, becomes INVISIBLE, so it still takes up its
	 * cell. The icon box is a square, a quarter of the device width wide. Clicks log the item's
	 * name and run its action.
	 */
	private void populateMenuItem(final View menuUI, final MenuItem menuData) {
		if (menuData != null) {
			menuUI.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					String actionVal = menuData.getName();
					FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items", actionVal);
					CrashReporter.logCrashLyticsLog("Menu Icon:" + actionVal + " pressed.");
					onClickActionWithoutLog(menuData, actionVal);
				}
			});
			ImageView menuImage = (ImageView) menuUI.findViewById(R.id.menuImage);
			int width = ProjectUtil.DEVICE_WIDTH / 4;
			menuImage.getLayoutParams().width = width;
			menuImage.getLayoutParams().height = width;

			IconImage iconImage = menuData.getIcon();
			String imageUrl = null;
			if (iconImage != null) {
				imageUrl = iconImage.getImageURL();
			}
			if (imageUrl != null) {
				// The image is requested at twice the box size, and its last-modified value is
				// added as t. Example: DEVICE_WIDTH 1080 gives a box of 270 and asks for
				// height=540&width=540. Parameters are joined with "&", so the URL is expected to
				// have a query string already.
				imageUrl += "&" + "height=" + (2 * width) + "&" + "width=" + (2 * width) + "&" + "t=" + iconImage.getLastModifed();
			}
			Log.i("Image Download", "" + imageUrl);
			if (imageUrl != null) {

				// The progress overlay is hidden whether loading fails or succeeds. Both callbacks
				// return false, so Glide still sets the image or its error state as usual.
				glide.load(imageUrl).listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String url, Target<GlideDrawable> target, boolean isFirstResource) {
						menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String url, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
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
	 * Fills the drawer list, then adds a footer showing the brand's master image at twice the
	 * header size. The last step fills in the drawer header.
	 */
	private void buildListMenu(final List<MenuItem> seg2) {

		final ListView menuList = (ListView) findViewById(R.id.menuList);
		menuList.setAdapter(new MenuAdapter(seg2));

		menuList.setOnItemClickListener(actionListener);

		View header;
		_brandConfig.getContactInfo();

		int headerHeight = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int headerWidth = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);

		header = View.inflate(this, R.layout.header_bar_no_back, null);
		header.setBackgroundColor(_brandConfig.getHeaderColor());

		String imgURL = _brandConfig.getBrinfoXmlObject().getMasterImage().getImageURL() + "&" + "width=" + headerWidth * 2 + "&" + "height=" + headerHeight * 2;

		ImageView logo = (ImageView) header.findViewById(R.id.headerimage);
		Log.i("Image Download", imgURL);
		glide.load(imgURL).into(logo);
		logo.getLayoutParams().width = headerWidth;
		logo.getLayoutParams().height = headerHeight;

		// The footer is added as not selectable, so MenuAction, which casts the clicked view's tag
		// to MenuItem, is never called for it.
		menuList.addFooterView(header, null, false);

		updateFlyoutHeader();
	}

	/**
	 * Fills the drawer header by brand level. Level 4, or any brand with contact info, shows the
	 * agent's name and photo. Level 1 asks the server for lead info near the current location. Any
	 * other level shows the brand name and the app icon. Then the contact, email and text buttons
	 * are styled.
	 */
	private void updateFlyoutHeader() {
		View photoLayout = null;

		int headerHeight = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int headerWidth = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
		BrandingInfo brinfoXML = null;
		if (_brandConfig != null)
			brinfoXML = _brandConfig.getBrinfoXmlObject();
		ContactInfo contactInfo = _brandConfig.getContactInfo();
		Image img = brinfoXML != null ? brinfoXML.getMasterImage() : null;
		String imgURL = null;
		if (img != null) {
			imgURL = img.getImageURL() + "&" + "width=" + headerWidth + "&" + "height=" + headerHeight;
		}

		View header = findViewById(R.id.home_left_drawer_header);

		header.setBackgroundColor(_brandConfig.getBackgroundColor2());

		TextView nameText = (TextView) header.findViewById(R.id.agentName);
		ImageView agentPhoto = (ImageView) header
				.findViewById(R.id.agentPhoto);
		// The photo area is hidden first, and each branch below makes it visible again.
		findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);

		if (ProjectUtil.isDarkColor(_brandConfig.getBackgroundColor2()))
			((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator);
		else {
			((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator_dark);
		}
		if (_brandConfig.getBrandLevel() == 4
				|| contactInfo != null) {
			photoLayout = findViewById(R.id.agentPhotoLayout);
			photoLayout.setVisibility(View.VISIBLE);
			if (contactInfo != null) {
				nameText.setText(contactInfo.getName());
				final Image agImg = contactInfo.getAgentPhoto();
				String contUrl = agImg != null ? agImg.getImageURL() : null;
				if (contUrl != null && contUrl.length() > 0) {
					// The agent photo is requested at getPixels(180) square but shown in a
					// getPixels(90) box.
					imgURL = contUrl + "&height=" + ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
					Log.i("Image Download", imgURL);
					glide.load(imgURL).into(agentPhoto);
					agentPhoto.getLayoutParams().width = ProjectUtil.getPixels(90);
					agentPhoto.getLayoutParams().height = ProjectUtil.getPixels(90);
				} else {
					agentPhoto.setImageResource(R.drawable.no_agent_photo);
				}
			} else {
				nameText.setText(brinfoXML.getName());
				agentPhoto.setImageResource(R.drawable.no_agent_photo);
			}
		} else if (_brandConfig.getBrandLevel() == 1) {
			photoLayout = findViewById(R.id.agentPhotoLayout);
			photoLayout.setVisibility(View.VISIBLE);
			// The header stays blank until the lead-info request fills it in. Without a location,
			// no request is made and headerIncomplete is set.
			agentPhoto.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			nameText.setText("");
			if (curentLocation != null) {
				final StringBuilder query = new StringBuilder(DataProvider._baseUrl).append("GetLeadInfo.action?outputType=LESS")
						.append("&guid=").append(ProjectUtil.getGuid(this))
						.append("&sigapp=").append(ProjectUtil.getSignatureAppId(this))
						.append("&origin=MAIN&showJSON=false").append("&latitude=")
						.append(curentLocation.getLatitude())
						.append("&longitude=")
						.append(curentLocation.getLongitude());

				final View finalHeader = header;
				// The callbacks change views only inside runOnUiThread. On failure, the header
				// falls back to the brand name and the app icon.
				okhttp3.Callback requestCallback = new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) finalHeader.findViewById(R.id.agentName)).setText(_brandConfig.getBrandName());
								((ImageView) finalHeader.findViewById(R.id.agentPhoto)).setImageResource(R.drawable.icon);
							}
						});
					}

					@Override
					public void onResponse(final Call call, final okhttp3.Response httpResponse) throws IOException {

						runOnUiThread(new Runnable() {
							// This field initializer runs when the Runnable is created, on the
							// callback's thread. The body is therefore read there, before posting,
							// and run() on the UI thread only parses and displays it.
							final String responseString = httpResponse.body().string();

							@Override
							public void run() {
								processGetLeadInfoResponse(responseString, finalHeader);
							}
						});
					}
				};

				_server.doOkHttpGet(this, query, requestCallback);
			} else headerIncomplete = true;
		} else {
			photoLayout = findViewById(R.id.agentPhotoLayout);
			photoLayout.setVisibility(View.VISIBLE);
			nameText.setText(_brandConfig.getBrandName());
			nameText.setTextColor(_brandConfig.getTextColor2());
			agentPhoto.setImageResource(R.drawable.icon);
		}

		if (photoLayout != null) {
			Button contact, email, text;
			contact = (Button) photoLayout.findViewById(R.id.contact);
			email = (Button) photoLayout.findViewById(R.id.email);
			text = (Button) photoLayout.findViewById(R.id.text);

			contact.setTextColor(_brandConfig.getTextColor2());
			email.setTextColor(_brandConfig.getTextColor2());
			text.setTextColor(_brandConfig.getTextColor2());
			nameText.setTextColor(_brandConfig.getTextColor2());


			if (ProjectUtil.isDarkColor(_brandConfig.getBackgroundColor2())) {

				photoLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
				photoLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
				photoLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
			} else {

				photoLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
				photoLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
				photoLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
			}

			// The phone number comes from the contact info, falling back to the brand number. The
			// contact button shows only when the result is non-empty.
			String contactPhoneNumber = null;
			if (_brandConfig != null) {
				ContactInfo contactInfo2 = _brandConfig.getContactInfo();
				if (contactInfo2 != null)
					contactPhoneNumber = contactInfo2.getPhone();
				if (contactPhoneNumber == null)
					contactPhoneNumber = _brandConfig.getBrandNumber();
			}
			photoLayout
					.findViewById(R.id.contactLayout)
					.setVisibility(
							contactPhoneNumber != null
									&& contactPhoneNumber.length() > 0 ? View.VISIBLE
									: View.GONE);
			// The text button needs all three: brand level 4, AGENT_CONTACT_SMS set to "true"
			// (case-insensitive), and a non-empty phone number.
			if (_brandConfig.getBrandLevel() == 4
					&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS"))) {
				if (contactPhoneNumber != null && contactPhoneNumber.length() > 0)
					photoLayout.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
				else
					photoLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
			} else {
				photoLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Parses the lead-info XML with a Simple XML Persister and wraps its branding in a
	 * BrandingInformation that drives the header's colours, name, photo and buttons. Any exception
	 * during parsing or setup shows the app icon and returns before the buttons are styled.
	 */
	private void processGetLeadInfoResponse(String responseString, View finalHeader) {
		String phoneNumber = null;
		String emailID = null;
		Response r;
		ImageView agentPhoto = (ImageView) (findViewById(R.id.agentPhoto));
		BrandingInformation brinfo = null;
		View photoLayout = null;

		try {
			Persister p = new Persister();
			r = p.read(Response.class, responseString);
			BrandingInfo agentBrinfo = r.getBrinfo();
			brinfo = new BrandingInformation(agentBrinfo);
			ContactInfo contactInfo = brinfo.getContactInfo();
			if (contactInfo != null)
				phoneNumber = contactInfo.getPhone();
			if (contactInfo != null)
				emailID = contactInfo.getEmail();

			finalHeader.setBackgroundColor(brinfo.getBackgroundColor2());

			// Only numbers longer than nine characters are written into the branding. A shorter
			// number is still used below to decide whether the contact button is shown.
			if (phoneNumber != null && phoneNumber.length() > 9) {
				brinfo.setBrandPhone(phoneNumber);
			}
			if (emailID != null && emailID.length() > 0) {
				brinfo.setEmail(emailID);
			}

			// A non-empty contact name replaces the brand name, both in the branding and in the
			// header. Otherwise the brand name is shown.
			String name = contactInfo != null ? contactInfo.getName() : null;
			if (name != null && name.length() > 0) {
				brinfo.setBrandName(name);
				TextView nameText = (TextView) finalHeader.findViewById(R.id.agentName);
				nameText.setText(name);
				nameText.setTextColor(brinfo.getTextColor2());
			} else {
				TextView nameText = (TextView) finalHeader.findViewById(R.id.agentName);
				nameText.setText(brinfo.getBrandName());
				nameText.setTextColor(brinfo.getTextColor2());
			}
			findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);

			if (ProjectUtil.isDarkColor(brinfo.getBackgroundColor2()))
				((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator);
			else {
				((ImageView) findViewById(R.id.menu_close)).setImageResource(R.drawable.close_draw_indicator_dark);
			}
			// Without contact info and below level 4, the app icon is shown. Otherwise the agent
			// photo is loaded at getPixels(180) square. A contact without a photo leaves the image
			// as it was, which is the transparent placeholder set in updateFlyoutHeader.
			if (brinfo.getBrandLevel() != 4
					&& contactInfo == null) {
				photoLayout = findViewById(R.id.agentPhotoLayout);
				photoLayout.setVisibility(View.VISIBLE);
				agentPhoto.setImageResource(R.drawable.icon);
			} else {
				photoLayout = findViewById(R.id.agentPhotoLayout);
				photoLayout.setVisibility(View.VISIBLE);
				Image photo = contactInfo != null ? contactInfo
						.getAgentPhoto() : null;
				if (photo != null) {
					String imageUrl = photo.getImageURL();
					if (imageUrl != null) {
						imageUrl += "&height=" + ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
						Log.i("Image Download", imageUrl);
						glide.load(imageUrl).into(agentPhoto);
					} else
						agentPhoto.setImageResource(R.drawable.icon);
				}
			}

		} catch (Exception e) {
			Log.i(TAG, e.toString());
			Crashlytics.logException(e);
			photoLayout = findViewById(R.id.agentPhotoLayout);
			photoLayout.setVisibility(View.VISIBLE);
			agentPhoto.setImageResource(R.drawable.icon);
			return;
		}

			// Reached only after parsing succeeded. Both branches above set photoLayout.
			Button contact, email, text;
			contact = (Button) photoLayout.findViewById(R.id.contact);
			email = (Button) photoLayout.findViewById(R.id.email);
			text = (Button) photoLayout.findViewById(R.id.text);

			contact.setTextColor(brinfo.getTextColor2());
			email.setTextColor(brinfo.getTextColor2());
			text.setTextColor(brinfo.getTextColor2());

			if (ProjectUtil.isDarkColor(brinfo.getBackgroundColor2())) {

				photoLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
				photoLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
				photoLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
			} else {

				photoLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
				photoLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
				photoLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
			}

			// If the contact has no phone, the brand number is used. That number controls the
			// contact button and, at level 4 with AGENT_CONTACT_SMS enabled, the text button.
			if (phoneNumber == null)
				phoneNumber = brinfo.getBrandNumber();
			photoLayout
					.findViewById(R.id.contactLayout)
					.setVisibility(
							phoneNumber != null
									&& phoneNumber.length() > 0 ? View.VISIBLE
									: View.GONE);
			if (brinfo.getBrandLevel() == 4
					&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS"))) {
				if (phoneNumber != null && phoneNumber.length() > 0)
					photoLayout.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
				else
					photoLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
			} else {
				photoLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
			}

			// The parsed branding is stored on the header view's tag.
			finalHeader.setTag(brinfo);


	}

	/**
	 * Dispatches on the clicked view's id: call, email or text the brand contact. A null view, or
	 * any other id such as the header container set up in addHeaderBar, opens the general contact
	 * dialog. The phone number comes only from the contact info and may be null.
	 */
	public void onContact(View view) {

		int id = -1;
		if (view != null) {
			id = view.getId();
		}

		String phoneNumber = null;
		ContactInfo contactInfo = null;
		if (_brandConfig != null)
			contactInfo = _brandConfig.getContactInfo();
		if (contactInfo != null)
			phoneNumber = contactInfo.getPhone();

		if (id == R.id.contact) {
			ProjectUtil.doPhoneCall(phoneNumber, null,
					this, _brandConfig, "F");
		} else if (id == R.id.email) {
			ProjectUtil.emailRealtor(
					this, null, "etype=I", _brandConfig.getEmail(),
					"0", _brandConfig, "F");
		} else if (id == R.id.text) {
			ProjectUtil.textRealtor(this, null, _brandConfig,
					"F");
		} else {
			// Message click
			ProjectUtil
					.displayContactDialog(this, _brandConfig, null,
							"etype=I", "F");
		}
	}

	/**
	 * Adapter for the drawer menu. Icons come from Image.getImageBitMap(false). When that gives
	 * null, the position is queued for a background download once; a download that returns a
	 * bitmap refreshes the adapter, and getView then reads the icon again.
	 */
	class MenuAdapter extends BaseAdapter {

		List<MenuItem> menuItems = null;
		private Set<Integer> downloadToken = null;

		public MenuAdapter(List<MenuItem> seg2) {
			menuItems = seg2;
			downloadToken = new HashSet<Integer>();
		}

		@Override
		public int getCount() {
			return menuItems != null ? menuItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return menuItems != null ? menuItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			// Rows are recycled, so every visibility set below has to be set on each call and not
			// only when the view is inflated.
			if (view == null) {
				view = View
						.inflate(HomeScreen6.this, R.layout.home_menu_list_item,
								null);
			}
			final MenuItem item = (MenuItem) getItem(position);
			TextView menuText = (TextView) view.findViewById(R.id.menuItem);
			ImageView menuImage = (ImageView) view.findViewById(R.id.menuIcon);
			final View progressBar = view.findViewById(R.id.progressLayout);

			menuText.setText(item.getName());
			menuText.setTextColor(_brandConfig.getTextColor2());

			final Image iconImage = item != null ? item.getImage() : null;
			// The tag is the MenuItem that MenuAction reads back when the row is clicked.
			view.setTag(item);
			menuImage.setVisibility(View.INVISIBLE);
			Bitmap bitMap = null;
			if (iconImage != null) {
				bitMap = iconImage != null ?
						iconImage.getImageBitMap(false)
						: null;
				if (bitMap != null) {
					menuImage.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_width);
					menuImage.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.flyout_home_screen_menu_item_image_height);

					menuImage.setImageBitmap(bitMap);
					// Once the bitmap exists, the position's token is dropped, so it could be
					// queued again if its bitmap later became unavailable.
					downloadToken.remove(position);
					menuImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} else if (!downloadToken.contains(position) && iconImage != null) {
					downloadToken.add(position);
					downloadCurrentImage(this, iconImage);
					progressBar.setVisibility(View.VISIBLE);
				}
			} else {
				progressBar.setVisibility(View.GONE);
				menuImage.setVisibility(View.GONE);
			}
			// The row's pressed state uses the brand header colour as its background.
			StateListDrawable states = new StateListDrawable();

			states.addState(new int[]{android.R.attr.stateNotNeeded},
					new ColorDrawable(0xeeeeee));

			states.addState(new int[]{android.R.attr.state_pressed},
					new ColorDrawable(_brandConfig.getHeaderColor()));

			view.setBackgroundDrawable(states);

			return view;
		}
	}


	/**
	 * Synchronized together with downloadInNewThread and hasQueuedImage on the activity. While a
	 * worker is alive the image is only queued; otherwise it is queued and a new worker started.
	 */
	private synchronized void downloadCurrentImage(final MenuAdapter adapter,
												   final Image imageToDownload) {
		if (largeImageDownloadThread != null
				&& largeImageDownloadThread.isAlive()) {
			imageDownloadQueue.offer(imageToDownload);
		} else {
			imageDownloadQueue.offer(imageToDownload);
			downloadInNewThread(adapter);
		}
	}

	private synchronized void downloadInNewThread(final MenuAdapter adapter) {
		largeImageDownloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker runs until the shared queue is empty. Each image leaves the queue
				// before its download, whether or not a bitmap comes back. Each success posts
				// notifyDataSetChanged to the UI thread, so getView reads the bitmap again through
				// getImageBitMap(false).
				while (hasQueuedImage()) {
					Image currentlyDownloading = imageDownloadQueue.poll();
					if (currentlyDownloading.getImageBitMap(true) != null) {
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

	private synchronized boolean hasQueuedImage() {
		// A worker that finds the queue empty clears the field under the same lock, so the next
		// downloadCurrentImage call starts a new worker.
		if (imageDownloadQueue.isEmpty()) {
			largeImageDownloadThread = null;
			return false;
		}
		return true;
	}

	/**
	 * Each tick posts to the UI thread. The count comes from results; e.g. 5 places give maxPos 4,
	 * so at index 4 the gallery is reset to index 0 before the right-key step is sent to move it
	 * on.
	 */
	private void setupScroll(int initTime) {
		TimerTask scrollTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Gallery gallery = (Gallery) findViewById(R.id.propGallery);
						int currPos = gallery.getSelectedItemPosition();
						int maxPos = results != null ? results.getTotalPlaces() : 0;
						maxPos--;
						if (currPos >= maxPos)
							gallery.setSelection(0);
						gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
			}
		};
		// A new TimerTask is built on every call, but it is scheduled only when no timer exists,
		// so repeated calls never stack timers.
		if (scroll == null) {
			scroll = new Timer();
			scroll.scheduleAtFixedRate(scrollTask, initTime, 3000);
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so the field is cleared and the next
	 * setupScroll creates a fresh timer.
	 */
	private void stopScroll() {
		if (scroll != null) {
			scroll.cancel();
			scroll = null;
		}
	}

	/**
	 * Public with a View parameter, the form layouts use for android:onClick handlers, as are
	 * openMenu, showDetails(View) and onContact.
	 */
	public void closeMenu(View view) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
	}

	/**
	 * Stops auto-scroll first, so the gallery does not move while the details screen opens for the
	 * listing currently selected.
	 */
	public void showDetails(View view) {
		stopScroll();
		int lastViewed = ((Gallery) findViewById(R.id.propGallery))
				.getSelectedItemPosition();
		handleItemSelect(lastViewed);
	}

	public void openMenu(View view) {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	/**
	 * Reads the MenuItem that MenuAdapter.getView stored in the row's tag. The event is logged the
	 * same way as grid clicks, under the hamburger-menu name.
	 */
	class MenuAction implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MenuItem ls = (MenuItem) view.getTag();
			String actionVal = ls.getName();
			FlurryLogger.logFlurryEvent("01-Hamburger Menu", "Menu Items", actionVal);
			CrashReporter.logCrashLyticsLog("Menu Icon:" + actionVal + " pressed.");
			onClickActionWithoutLog(ls, actionVal);
		}
	}

	/**
	 * Positions at or past the number of loaded places are ignored, and results must already be
	 * set. Places that need more data are filled in the background through forwardFill before
	 * their details open.
	 */
	protected void handleItemSelect(final int position) {
		if (position < results.getTotalPlaces()) {
			final AbstractPlace currentPlace = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:" + currentPlace.getAddress());
			if (currentPlace != null && currentPlace.needsData()) {
				SearchRunnable getDetail = new SearchRunnable(this, 1,
						getString(R.string.fetch_info)) {
					@Override
					protected void doneLoading() {
						showDetails(position, currentPlace);
					}

					@Override
					protected void doSearch() {
						currentPlace.forwardFill();
					}
				};
				getDetail.go();
			} else if (currentPlace != null) {
				showDetails(position, currentPlace);
			}
		}
	}

	/**
	 * A Property opens the property details screen with the whole result set and its position. Any
	 * other place is stored under the "locationlist" key in DataDictionary, and
	 * AdvancedUIPropertyList opens with that key and the position.
	 */
	public void showDetails(final int position, AbstractPlace currentPlace) {
		FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected", "Details");
		if (currentPlace instanceof Property) {
			ProjectUtil.showPropertyDetails(this, results, position);
		} else {
			DataDictionary.getInstance().putData("locationlist", currentPlace);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(HomeScreen6.this, "AdvancedUIPropertyList", extras, false);
		}
	}

	/**
	 * The whole header is clickable and passes the header container to onContact. Its id matches
	 * none of the button ids there, so the click opens the contact dialog.
	 */
	@Override
	protected void addHeaderBar() {
		ViewGroup headerContainer;
		headerContainer = (ViewGroup) findViewById(R.id.homeHeader);
		findViewById(R.id.homeHeaderLayout).setBackgroundColor(_brandConfig.getHeaderColor());
		setHeaderImage(headerContainer);
		headerContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onContact(v);
			}
		});

	}

	/**
	 * Uses the master image, falling back to the plain brand image. Its last-modified value is
	 * added as a timestamp parameter. When no image exists the URL stays null, and Glide shows the
	 * login_header fallback for the null model.
	 */
	protected void setHeaderImage(ViewGroup headerContainer) {

		if (headerContainer == null || _brandConfig == null) {
			return;
		}
		headerContainer.setBackgroundColor(_brandConfig.getHeaderColor());
		BrandingInfo brInfo = _brandConfig.getBrinfoXmlObject();
		BrandInfoImage image = brInfo != null ? brInfo.getMasterImage() : null;
		if (image == null && brInfo != null) {
			image = brInfo.getImage();
		}
		String imageURL = null;
		if (image != null) {
			imageURL = image.getImageURLWithHeightAndWidth() + "&timestamp=" + image.getLastModifed();
		}
		ImageView iv = (ImageView) findViewById(R.id.headerimage);
		Log.i("URL", "" + imageURL);
		glide.load(imageURL).fallback(R.drawable.login_header).into(iv);
	}

	/**
	 * The first run creates results and asks for page 0; later runs ask for the current page plus
	 * one, into the same results object. Without a location, doSearch does nothing and doneLoading
	 * hides the gallery.
	 */
	private void getNextPage() {
		if (searchThread == null) {
			searchThread = new SearchRunnable(this, 2,
					"", false) {
				@Override
				protected void doneLoading() {
					if (results != null && !results.isError() && results.getTotalPlaces() > 0) {
						final Gallery gallery = (Gallery) findViewById(R.id.propGallery);

						final int currentSelection = gallery
								.getSelectedItemPosition();

						ga = new KWListingsAdapter(results, _brandConfig,
								HomeScreen6.this, R.layout.home_location_item_v2, glide) {
							protected void populateLayout(final int position, final View view) {
								super.populateLayout(position, view);
								View oh = view.findViewById(R.id.openHouseLayout);
								View courtesy = view.findViewById(R.id.courtesyLayout);
								view.findViewById(R.id.ResultThumbnail).getLayoutParams().height = (int) HomeScreen6.this.getResources().getDimension(R.dimen.home_search_list_thumb_height);
								oh.setVisibility(View.GONE);
								courtesy.setVisibility(View.GONE);
								view.findViewById(R.id.showInDetail).setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										handleItemSelect(position);
									}
								});
								view.findViewById(R.id.showInMap).setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showInMap(position);
									}
								});
							}
						};
						gallery.setAdapter(ga);
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						gallery.setVisibility(View.VISIBLE);
						findViewById(R.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
						// The old selection is restored only when it is above 0, since a new
						// adapter already starts at position 0.
						if (currentSelection > 0)
							gallery.setSelection(currentSelection);
						setupScroll(5000);

						gallery.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								stopScroll();
								return false;
							}
						});
					} else {
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
					}
				}

				@Override
				protected void doSearch() {
					if (curentLocation == null && gpsManager != null)
						curentLocation = gpsManager
								.getBestLastKnownLocation(HomeScreen6.this);
					if (curentLocation != null) {
						int pageNum = 0;
						if (results == null) {
							results = new PlaceResults();
						} else {
							pageNum = results.getCurrentPage() + 1;
						}
						_server.search(16, pageNum, results, resultsPerPage);
					}
				}
			};
		}
		// The isRunning check stops a second search from starting while one is still in progress,
		// for example when GPS updates arrive close together.
		if (searchThread != null && !searchThread.isRunning()) {
			searchThread.go();
		}
	}

	/**
	 * Puts results in DataDictionary under "searchresults" and opens CombinedResultScreen at the
	 * given position. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and finishes the
	 * activities above it. It differs from showInMap only in its defaultView value.
	 */
	protected void showInList(final int position) {
		if (results != null) {
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + results.getPlace(position).getAddress());
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("defaultView", 0);
			extras.put("searchtype", 0);
			extras.put("position", position);
			extras.put("chacheParam", "searchresults");
			Intent newIntent = ProjectUtil.getIntentForFilterString(
					HomeScreen6.this, "CombinedResultScreen", extras);

			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
		}
	}

	/**
	 * Same hand-off as showInList, but with defaultView 2. The gallery cards' map buttons call it
	 * with their own positions.
	 */
	protected void showInMap(final int position) {
		if (results != null) {
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + results.getPlace(position).getAddress());
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("defaultView", 2);
			extras.put("searchtype", 0);
			extras.put("position", position);
			extras.put("chacheParam", "searchresults");
			Intent newIntent = ProjectUtil.getIntentForFilterString(
					HomeScreen6.this, "CombinedResultScreen", extras);

			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
		}
	}

	public void setSelectionDot(int position) {
		// Position modulo three picks the dot. Example: position 4 highlights dots[1] in gray and
		// leaves the other two black.
		int pos = position % dots.length;
		for (int i = 0; i < dots.length; i++) {
			dots[i].setTextColor(Color.BLACK);
		}
		dots[pos].setTextColor(Color.GRAY);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps the timer from posting gallery moves while the screen is paused.
		// onResume sets it up again when results exist.
		stopScroll();
	}

	@Override
	public void onGPSUpdate(Location currentLocation) {
		// The first fix starts the listings search if none has produced results yet. Later fixes
		// only update the stored location.
		curentLocation = currentLocation;
		if (results == null)
			getNextPage();
		// In an international app the search bar is set up again on each GPS update until a
		// country code has been found, so the country check can run once a location exists.
		if (!locationDetected && Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"))
				&& findViewById(R.id.searchBarLayout) != null ) {
			initiateSearchBar((ViewGroup) findViewById(R.id.searchBarLayout));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
