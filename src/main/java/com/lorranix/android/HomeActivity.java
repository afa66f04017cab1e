/*
 * Base activity for the app's home screens: it sets up shared services, shows any server-sent
 * dialog, acts on deep-link parameters and routes main-menu clicks to search, web, login and share
 * flows. onCreate registers with the BrandingObserver, reads the login response held by the
 * SearchProvider singleton, shows its action dialog or terms, then calls continueBuildingUI for
 * subclasses only while the main menu is marked virgin. Menu clicks pass through onClickAction,
 * onClickActionWithoutLog and handleActions, which turns the server's type string into a code and
 * dispatches on it. Most network work runs in SearchRunnable instances: doSearch fills a field,
 * doneLoading acts on it, and go() starts them. Static fields curMenu and serverInputs, plus
 * DataProvider statics, carry state between screens, and GPS listening runs only between onResume
 * and onPause.
 */
package com.lorranix.android;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.receivers.BrandingObserver;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.xml.ActionDialog;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ButtonAction;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main entry point for the application. This class provides a top most entry
 * point for various screens which are derived from the xml.
 *
 */
public abstract class HomeActivity extends AppActivity implements GPSCallback, Observer {
    public static final String DEEP_LINK_LISTING_DETAIL_TYPE = "LISTING_DETAILS";
    public static final String DEEP_LINK_LOGOUT_TYPE = "LOGOUT";
    public static final String DEEP_LINK_BRANDING_TYPE = "";
    public static final String DEEP_LINK_SEARCH_TYPE = "";
    public static final String DEEP_LINK_AGENT_BIO_TYPE = "";
    public static final String DEEP_LINK_SEARCH_OFFICE_AGENT_TYPE = "SEARCH_OFFICE_AGENT";
    public static final String DEEP_LINK_REGISTER_TYPE = "REGISTER";
    public static final String DEEP_LINK_UPDATE_PROFILE_TYPE = "UPDATE_PROFILE";
    public static final String DEEP_LINK_LOGIN_TYPE = "LOGIN";
    /**
     * The global drop down navigation
     */
    public static Menu curMenu;
    /**
     * Request code for the login screen started by handleActions; onActivityResult matches it to
     * return home. It is also the first int argument of several SearchRunnable instances below.
     */
    protected static final int FIRST_AUTHENTICATE_ACTION = 1;
    /**
     * Request code for the voice recognition screen. It must differ from
     * FIRST_AUTHENTICATE_ACTION, because onActivityResult tells the two results apart only by this
     * code.
     */
    protected static final int VOICE_RECO_REQUEST_CODE = 0;
    public static final int MAX_USER_INPUT_COUNT = 25;

    /**
     * Input by the user on the home screen... currently sent only with Advanced Search
     */
    public static Map<String, String> serverInputs = new HashMap<String, String>();
    public static RefineSettings refineSettings;

    /**
     * Touch counter attached to the header bar in addHeaderBar; repeated presses open the
     * developer password dialog.
     */
    protected DevHack devh = new DevHack();

    /**
     * Computed from the runtime class, so log lines carry the concrete subclass name rather than
     * HomeActivity.
     */
    String TAG = this.getClass().getSimpleName();

    /**
     * Created in onCreate and bound to this activity's lifecycle; addHeaderBar loads the brand
     * logo through it.
     */
    protected RequestManager glide;

    /**
     * A null countryCode is handled as "US" by onSearch, both for the branch taken and for the
     * logged country value.
     */
    protected String countryCode;
    /**
     * When non-null, this names the serverInputs key that must be filled before a non-US search
     * may run.
     */
    protected String provinceParam;


    /**
     * Keep reference to Search server.. this enables avoiding having to set it again.
     */
    protected SearchProvider _server;
    protected Resources resources;
    /**
     * Reloaded from SearchProvider.getHomeBrand() in onCreate, onStart, onRestart and
     * addHeaderBar; the contact, feedback and suggestion adapter code read it.
     */
    protected BrandingInformation _brandConfig = null;
    //Location information
    Location curentLocation = GPSManager.getCurrentLocation();
    /**
     * Built in onCreate; onResume and onPause call it without a null check, so it must exist
     * before the first resume.
     */
    GPSManager gpsManager = null;
    /**
     * Deep-link query parameters parsed in onCreate; kept as a field so the terms dialog's accept
     * button can process them later.
     */
    private Map<String, String> mParameterMap;
    /**
     * Default page size, replaced in onCreate by the results_per_page string resource when that
     * parses as an int.
     */
    protected int resultsPerPage = 10;

    /**
     * Backs the address field's suggestion adapter; the touch listener in setUpSuggestions reads
     * its size, so it is reassigned on every resume.
     */
    List<String> storedUserInputs;

    /**
     * Receives forwarded permission results so the listeners given to requestPermission can run
     * their onSuccess or onFailed.
     */
    RequestPermissionHandler mRequestPermissionHandler;


    @Override
    public void update(Observable observable, final Object data) {
        SearchRunnable sr = new SearchRunnable(this, FIRST_AUTHENTICATE_ACTION, getString(R.string.msg_branding)) {
            // Holds the server response from doSearch until doneLoading reads it.
            Response res = null;

            @Override
            protected void doSearch() {
                /**Fire the login request again to get the branding information**/
                res = _server.reBrandUserWithEchoParams(data.toString(), ProjectUtil.getDeviceID(HomeActivity.this), ProjectUtil.getGuid(HomeActivity.this), ProjectUtil.getSignatureAppId(HomeActivity.this));
            }

            @Override
            protected void doneLoading() {
                if (ProjectUtil.refreshHomeScreen(res, HomeActivity.this)) {
                    // Starts a fresh copy of this screen from the same intent; this instance
                    // itself is not finished here.
                    startActivity(getIntent());
                }
            }

        };

        sr.go();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before any content view is set, which
        // is why this comes directly after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BrandingObserver om = BrandingObserver.getInstance();
        // Registers so update() runs when branding changes; onDestroy removes it again, otherwise
        // the singleton would keep pointing at a destroyed activity.
        om.addObserver(this);

        _server = SearchProvider.getInstance();

        gpsManager = new GPSManager();
        mRequestPermissionHandler = new RequestPermissionHandler();
        //pre-init theh glide instance.
        glide = Glide.with(HomeActivity.this);
        // For example, a resource value of "25" gives 25 results per page, while a value that is
        // not a number such as "abc" throws NumberFormatException and the catch block restores 10.
        String res = getString(R.string.results_per_page);
        try {
            resultsPerPage = Integer.parseInt(res);
        } catch (NumberFormatException nfe) {
            resultsPerPage = 10;
        }


        // Shows the server's action dialog, if the login response carries one, before the deep
        // link is handled, so that dialog appears first.
        processActionMessage();


        // getBooleanExtra returns false when the extra is absent, so the terms dialog is shown
        // only when a caller sets "termsflag".
        Boolean istermsflag = getIntent().getBooleanExtra("termsflag", false);

        /**
         * Handle deep-linking
         */
        Uri uri = this.getIntent().getData();
        // uri is null when the activity was started without data, such as from the launcher, and
        // then only the extra below can supply deep-link parameters.
        String encodedQuery = uri == null ? null : uri.getEncodedQuery();
        String deeplinkQuery = null;
        if ((encodedQuery != null)) {
            deeplinkQuery = encodedQuery;
        }

        // The data URI's query wins; the "deeplinkparams" extra is read only when no encoded query
        // came with the URI.
        if (deeplinkQuery == null) {
            deeplinkQuery = getIntent().getStringExtra("deeplinkparams");
        }

        String searchType = getIntent().getStringExtra("url");
        mParameterMap = ProjectUtil.getQueryMap(deeplinkQuery);

        _brandConfig = SearchProvider.getHomeBrand();
        // With the terms flag set, deep-link processing waits until the user accepts in
        // showTermsOfUse; otherwise it runs straight away with the "url" extra as the search type.
        if (istermsflag) {
            showTermsOfUse();

        } else {
            ProjectUtil.processExtraData(searchType, mParameterMap, HomeActivity.this);
        }


        // Push registration, the stored crash report prompt and the rating prompt all run from
        // here once, on creation.
        onLoadScreenFinish();

        // The UI is built only from a main menu still marked virgin. Clearing the flag before
        // continueBuildingUI means onResume, which runs next, finds it false and does not build
        // the screen a second time.
        Response loginRes = _server.getLoginServerResp();
        if (loginRes != null) {
            MainMenu m = null;
            if (loginRes != null) {
                m = loginRes.getMainMenu();
            }
            if (m != null && m.isVirgin()) {
                m.setVirgin(false);
                continueBuildingUI();
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRequestPermissionHandler != null) {
            mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //setup listening to GPS
        gpsManager.startListening(getApplicationContext());
        gpsManager.setGPSCallback(this);

        //Protect against false information
        DataProvider.SERVER_PARAMS = "";
        Response res = _server.getLoginServerResp();
        MainMenu m = null;
        if (res != null) {
            m = res.getMainMenu();
        }
        // Unlike onCreate, this path does not clear the virgin flag, so it builds the UI on each
        // resume for as long as the flag stays set, such as when the login response arrived only
        // after onCreate.
        if (m != null && m.isVirgin()) {
            continueBuildingUI();
        }
        // Reloaded on each resume so input history saved while another screen was in front shows
        // up in the suggestions.
        setUpSuggestions();
    }

    /**
     * Displays the current terms of use on the client, must be acknowledged before the user can proceed.
     */
    private void showTermsOfUse() {
        // Nothing is shown when there is no login response, and then the deferred deep-link
        // parameters are not processed during this creation.
        Response res = null;
        if (_server != null) {
            res = _server.getLoginServerResp();
        }
        if (res != null) {
            // The dialog cannot be cancelled, so the user must choose. Accept stores the "terms"
            // preference as true and processes the saved deep-link map with a null search type;
            // decline finishes the activity.
            AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false);
            b.setTitle(getString(R.string.terms_header));
            // The terms text is the message carried by the login response.
            b.setMessage(_server.getLoginServerResp().getMessage());
            b.setPositiveButton(getString(R.string.btn_accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ProjectUtil.updatePrefBoolParam(HomeActivity.this, "terms", true);
                    ProjectUtil.processExtraData(null, mParameterMap, HomeActivity.this);
                }
            });

            b.setNegativeButton(getString(R.string.btn_decline), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    HomeActivity.this.finish();
                }
            });
            b.show();
        }

    }

    /**
     * Show a message sent by the server in response to the initial call, based
     * on the responase it would terminat it self or continue
     */
    protected void processActionMessage() {
        // The server's ActionDialog decides the title, message and up to three buttons. Buttons
        // map by list position to positive, negative and neutral; any beyond the third are
        // ignored. For example, a two-button list gives a positive and a negative button and no
        // neutral one.
        Response res = null;
        if (_server != null) {
            res = _server.getLoginServerResp();
        }
        ActionDialog dlgAction = null;
        if (res != null) {
            dlgAction = res.getDialog();
        }
        if (dlgAction != null) {
            // Not cancellable, so the user has to press one of the server's buttons; with an empty
            // button list the dialog offers no button at all.
            AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false);
            b.setTitle(dlgAction.getTitle());
            b.setMessage(dlgAction.getMessage());
            List<ButtonAction> buttonList = dlgAction.getButtonList();
            // The button list is used without a null check, so a server dialog must carry a list,
            // even an empty one.
            int numButtons = buttonList.size();
            ButtonAction b1 = null;
            ButtonAction b2 = null;
            ButtonAction b3 = null;
            if (numButtons > 0) {
                b1 = buttonList.get(0);
            }
            if (numButtons > 1) {
                b2 = buttonList.get(1);
            }
            if (numButtons > 2) {
                b3 = buttonList.get(2);
            }

            /*
             * Different messages can have different number of buttons(0 to 3),
			 * here we setting up the actions based on that.
			 */
            if (b1 != null) {
                // b1 is assigned more than once above, so it is not effectively final; the inner
                // listener needs this final copy to capture it.
                final ButtonAction b1Inner = b1;
                b.setPositiveButton(b1.getText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        processActionButtonPress(dialog, b1Inner);
                    }
                });
            }

            if (b2 != null) {
                // Final copy for the same reason as b1Inner.
                final ButtonAction b2Inner = b2;
                b.setNegativeButton(b2.getText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        processActionButtonPress(dialog, b2Inner);
                    }
                });
            }

            if (b3 != null) {
                // Final copy for the same reason as b1Inner.
                final ButtonAction b3Inner = b3;
                b.setNeutralButton(b3.getText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        processActionButtonPress(dialog, b3Inner);
                    }

                });
            }

            b.show();
        }
    }

    /**
     * form a decision based on the information received from the server on
     * button click
     *
     * @param dialog The dialog been dismissed
     * @param b      The button action, that contains information on URLS etc that
     *               gets triggered and the operation needing to be performed.
     */
    protected void processActionButtonPress(DialogInterface dialog, ButtonAction b) {
        // The type is compared case-insensitively. UPDATE shows a browser chooser for the URL and
        // finishes this activity, BROWSER shows the chooser and stays, WEB_VIEW opens the URL in
        // the in-app web view, and any other type only dismisses the dialog.
        String type = b.getType();
        // Dismissed first, so the dialog is gone whatever the type turns out to be.
        dialog.dismiss();

        if ("UPDATE".equalsIgnoreCase(type)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(b.getUrl()));

            ProjectUtil.showIntentOptions(this, getString(R.string.chose_browser_title), i, true);
            // Ends this screen once the update link is offered, so the user does not carry on with
            // the current version's home screen.
            finish();
        } else if ("BROWSER".equalsIgnoreCase(type)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(b.getUrl()));

            ProjectUtil.showIntentOptions(this, getString(R.string.chose_browser_title), i, false);
        } else if ("WEB_VIEW".equalsIgnoreCase(type)) {
            ProjectUtil.sendIntent(this, "com.lorranix.android.search.SAWebView", "url", b.getUrl());
        }
    }

    /**
     * This should be available only in the developer version
     */
    protected void showDebugScreen() {

        // The typed value is compared with the devPassword string resource; only an exact match
        // opens the developer activity, and any other input just closes the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false);
        b.setTitle("Developer Access");
        final EditText passwordField = new EditText(this);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setHint("Password");
        b.setView(passwordField);

        b.setNeutralButton("Enter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String pwd = ProjectUtil.textFromEntry(passwordField);
                dialog.cancel();

                if (pwd.equals(getString(R.string.devPassword))) {
                    ProjectUtil.sendIntent(HomeActivity.this, "com.lorranix.android.DevHackActivity");
                }
            }
        });

        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        b.show();
    }

    protected void showErrorDialog(String errorText, String errorIntent) {
        // Hands the error text to the ErrorAction screen under "message"; the "next" extra is
        // added only when a follow-up intent name is given.
        Intent errorInt = new Intent();
        Log.d("AppActivity", "Error in HomeActivity");
        errorInt.setClass(this, ErrorAction.class);

        errorInt.putExtra("message", errorText);
        if (errorIntent != null) {
            errorInt.putExtra("next", errorIntent);
        }
        startActivity(errorInt);
    }


    protected void showCrashSend(final String msg) {
        // Offers three choices. Yes clears the stored report and opens an email chooser with the
        // log text; No clears the report; Later keeps it, so the prompt appears again the next
        // time onLoadScreenFinish runs.
        AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false);
        b.setTitle("App Failure");
        TextView t = new TextView(this);
        t.setText("There was a app failure. Do you want to send the log to a trained monkey?.");
        b.setView(t);

        b.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cleared before the email intent is built, so the same report is not offered
                // again even if the user backs out of the chooser.
                ProjectUtil.updatePrefStringParam(getApplicationContext(), "CRASHREPORT", null);
                //Send the crash log by e-mail
                Intent sendToGmailIntent = new Intent(Intent.ACTION_SEND);
                sendToGmailIntent.setType("application/octet-stream");
                sendToGmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crashreports@company.example"});
                sendToGmailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendToGmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Device CrashReport");
                ProjectUtil.showEmailClientOptions(HomeActivity.this, sendToGmailIntent, false);
            }
        });
        b.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        b.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ProjectUtil.updatePrefStringParam(getApplicationContext(), "CRASHREPORT", null);
            }
        });

        b.show();
    }

    /***
     * All actions that needs to be done when the screen finishes must be called here
     */
    protected void onLoadScreenFinish() {
        // Push registration runs only when the app config value NOTIFICATIONS_ENABLED equals
        // "true", ignoring case.
        if ("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {
            checkAndRegisterForPushNotification();
        }

        String msg = ProjectUtil.readPrefStringParam(getApplicationContext(), "CRASHREPORT");
        // A pending crash report takes precedence: when one is stored, the rating prompt is
        // skipped for this pass.
        if ((msg != null) && (msg.length() > 0)) {
            showCrashSend(msg);
        } else {

			/*
             * If the application carries a rating this is the last thing that
			 * needs to be done else nothing more.
			 */
            if (RatingAppUtil.isRatingAvailable(this) && !ProjectUtil.isRateDialogueShown) {
                // The flag is a static field set before the prompt, so the rating flow runs at
                // most once while the process lives, however many home screens are created.
                ProjectUtil.isRateDialogueShown = true;
                RatingAppUtil rap = new RatingAppUtil(this);
                rap.handleRatingProcess();
            }
        }
    }

    /**
     * Click handler; it does nothing when the current layout has no searchBarLayout or that layout
     * has no address field.
     */
    public void clearAddress(View v) {
        EditText e = null;
        if (findViewById(R.id.searchBarLayout) != null) {
            e = (EditText) findViewById(R.id.searchBarLayout).findViewById(R.id.addressField);
        }
        if (e != null) {
            e.setText("");
        }
    }

    /**
     * Method that initiates the GPS subscription and ensures that the location
     * information is called when location is know....
     *
     * @param v The view that initiated the action
     */
    public void listenGPS(View v) {
        // The search runs only once a location is known. If permission is missing it is requested
        // first with code 102; a grant triggers the search when a current location exists, and a
        // denial leaves the screen unchanged because onFailed is empty.
        CrashReporter.logCrashLyticsLog("GPS button Clicked");
        // Read once here and captured as final so the search callback below can use it.
        final int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");

        final SearchRunnable searcher = new SearchRunnable(this, FIRST_AUTHENTICATE_ACTION, "Locating...", false) {
            @Override
            protected void doneLoading() {
                // doSearch has just refreshed curentLocation; a null fix ends the flow without a
                // message.
                if (curentLocation != null) {
                    FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "GPS Search");
                    FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Location");
                    // Clearing the advanced parameters first keeps an address typed for an earlier
                    // search out of this location search.
                    _server.clearAdvancedSearchParams();
                    //Make sure that application is for_sale
                    _server.setApplication("FOR_SALE");
                    ProjectUtil.callSearchResults(HomeActivity.this, 0, defaultView, resultsPerPage);
                }
            }

            @Override
            protected void doSearch() {
                // Replaces the location with the GPS manager's best last known fix, which may
                // differ from the value checked before go().
                curentLocation = gpsManager.getBestLastKnownLocation(HomeActivity.this);
            }

        };


        if (!RequestPermissionHandler.isPermissionGranted(HomeActivity.this, permission.ACCESS_COARSE_LOCATION)) {
            List<RequestPermissionHandler.PermissionAndExplanation> list = new ArrayList<>();
            list.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title), permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), getString(R.string.developer_assist_gps_setting)));
            mRequestPermissionHandler.requestPermission(this, list, 102, new RequestPermissionHandler.RequestPermissionListener() {
                @Override
                public void onSuccess() {
                    // After the grant the static current location is read again, since the value
                    // read at construction time may have been null.
                    curentLocation = GPSManager.getCurrentLocation();
                    if (curentLocation != null) {
                        // Passes the fix to the GPSCallback method before the search starts.
                        onGPSUpdate(curentLocation);
                        searcher.go();
                    }
                }

                @Override
                public void onFailed() {

                }
            });

        } else {
            // Use the current location if there is one
            curentLocation = GPSManager.getCurrentLocation();
            if (curentLocation != null) {
                searcher.go();
            }
        }
    }

    /**
     * Listen to the users voice
     *
     * @param v the view initiating the action
     */
    public void listenVoice(View v) {
        // Started for a result with VOICE_RECO_REQUEST_CODE; onActivityResult places the returned
        // address into the address field.
        Intent i = new Intent();
        i.setClassName(HomeActivity.this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(i, VOICE_RECO_REQUEST_CODE);
    }

    /**
     * Capture the information that comes back from the Voice recognition
     * activity and put it in the address field
     *
     * @param requestCode The request code that initiated the call
     * @param resultCode  The result code indicating the success or failure status
     * @param data        The intent that is provides the contents that are needed to continue
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The voice result is an Address serialized under "RETPARAM", and its display address
        // replaces the field's text. A successful login result clears curMenu so the home screen
        // rebuilds from the main menu, then goes home and finishes. Results for other codes, or
        // that are not RESULT_OK, are ignored.
        if ((requestCode == VOICE_RECO_REQUEST_CODE) && (resultCode == RESULT_OK)) {
            Address updateAddr = (Address) data.getSerializableExtra("RETPARAM");
            ((EditText) findViewById(R.id.addressField)).setText(updateAddr.getDisplayAddress());
            FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "Voice Search");
            FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice");
        } else if ((resultCode == RESULT_OK) && (requestCode == FIRST_AUTHENTICATE_ACTION)) {
            curMenu = null;
            ProjectUtil.goHome(this);
            finish();
        }
    }

    /**
     * Handle the "GO button" action, this searches for the entered address, the
     * selected city, or the current location.
     *
     * @param v The view initiating the action
     */
    public void onSearch(View v) {
        // Three outcomes: a US or unset country with an empty field starts a GPS search; a US or
        // unset country with text runs an address search; any other country needs the serverInputs
        // selections.
        CrashReporter.logCrashLyticsLog("Go button Clicked");

        int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");

        FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Home Screen");

        FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Home Screen");
        FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", (countryCode != null) ? countryCode : "US");

        // Unlike clearAddress, this lookup is not null-checked, so a layout that calls onSearch
        // must contain searchBarLayout with an addressField inside it.
        EditText e = (EditText) findViewById(R.id.searchBarLayout).findViewById(R.id.addressField);
        String addr = ProjectUtil.textFromEntry(e);

        if ((countryCode == null) || "US".equalsIgnoreCase(countryCode)) {
            if ((addr == null) || (addr.length() < 1)) {
                // gps
                listenGPS(v);
            } else {

                // Exact, case-sensitive match: typing @CRASH throws on purpose to test crash
                // reporting; @debug is matched ignoring case and opens the developer password
                // dialog.
                if ("@CRASH".equals(addr)) {
                    throw new RuntimeException("You ask me to crash");
                }

                if (addr.equalsIgnoreCase("@debug")) {
                    showDebugScreen();
                    return;
                }

                FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", "Single Line Entry");
                FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Keyboard");
                // Text box
                _server.clearAdvancedSearchParams();
                // Make sure that application is for sale
                _server.setApplication("FOR_SALE");
                // The one-argument URLEncoder.encode uses the platform default charset, which is
                // UTF-8 on Android. For example, "12 Main St" is sent as "12+Main+St".
                _server.setAdvancedSearchParams("address", URLEncoder.encode(addr));

                ProjectUtil.hideKeyboard(this, e);
                ProjectUtil.callSearchResults(this, 2, defaultView, resultsPerPage);

            }
        } else {
            //something other than US

            _server.clearAdvancedSearchParams();

            if (provinceParam != null) {
                // Example: with provinceParam "state" and serverInputs {"state": "", "city":
                // "Leeds"}, the empty state value stops the search with the select_province_city
                // alert before the city is checked.
                String province = serverInputs.get(provinceParam);
                if (province == null || province.length() < 1) {
                    ProjectUtil.doAlertDialog(getString(R.string.select_province_city), this, false);
                    return;
                }
            }

            String city = serverInputs.get("city");
            if (city == null || city.length() < 1) {
                ProjectUtil.doAlertDialog(getString(R.string.select_city), this, false);
                return;
            }

            //copy all inputs to param list
            for (Map.Entry<String, String> entry : serverInputs.entrySet()) {
                _server.setAdvancedSearchParams(entry.getKey(), URLEncoder.encode(entry.getValue()));
            }
            ProjectUtil.callSearchResults(this, 3, defaultView, resultsPerPage);
        }



    }

    /**
     * ******
     * Code for google push notification
     */

    /**
     * This method is called from the main thread
     */
    private void checkAndRegisterForPushNotification() {
        //Here are the steps
        //Get the device token for Push Notification, and register to notification service
        // This token can change for multiple reasons like app upgrade, OS upgrade, Factory reset, Backup/Restore sync etc
        //First try to retrieve the token
        String curDeviceToken = ProjectUtil.readPrefStringParam(getApplicationContext(), "device_token");
        // A stored token is reused as is. Without one, a token is fetched from Google Cloud
        // Messaging, saved to preferences and to DataProvider.clientVariables under
        // "{device_token}", and then registered. When the fetch fails the preference stays unset,
        // so the next launch tries again.
        if (curDeviceToken == null) {

            // Fetch the token for the first time
            SearchRunnable getTokenRunnable = new SearchRunnable(this, 2) {
                private String token;

                @Override
                protected void doneLoading() {
                    // Registration follows only when doSearch obtained a token; a failed fetch has
                    // already been logged.
                    if (token != null) {
                        continueToRegistration(token);
                    }
                }

                @Override
                protected void doSearch() {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    // The GCM sender ID is read from the project_number string resource.
                    String SENDER_ID = getString(R.string.project_number);
                    try {
                        token = gcm.register(SENDER_ID);
                        if (token != null) {
                            Log.i("NotificationService", token);
                            // save the token
                            ProjectUtil.updatePrefStringParam(getApplicationContext(), "device_token", token);
                            DataProvider.clientVariables.put("{device_token}", token);

                        } else {
                            Log.i("NotificationService", "Failed to get the device token for push notification");
                        }
                    } catch (IOException e) {
                        Log.i("NotificationService", "Failed to get the device token for push notification ", e);
                    }

                }
            };
            //Kick this task
            getTokenRunnable.go();
        } else {
            //Assume no changes to token
            DataProvider.clientVariables.put("{device_token}", curDeviceToken);
            // The cached token is also put into clientVariables, so later code sees it on every
            // launch, not only the one that fetched it.
            continueToRegistration(curDeviceToken);
        }

    }

    /**
     * Continue to subscribe to a notification service if we are not already registered
     *
     * @param devToken token to register
     */
    private void continueToRegistration(String devToken) {
        //Check if we already registered
        String regStatus = ProjectUtil.readPrefStringParam(getApplicationContext(), "reg_status");
        // Only the exact value "accepted" skips registration; a missing status or "notaccepted"
        // from an earlier failure makes each launch try again.
        if (!("accepted".equals(regStatus))) {
            if (devToken != null) {
                Log.i("NotificationService", "Registering to notification service");
                registerForSANotifications(devToken);
            } else {
                Log.i("NotificationService", "Device token is null exiting Register notification service");
            }
        } else {
            Log.i("NotificationService", "Already registered to notification service");
        }
    }

    /**
     * This method is going to fire a POST request to the notification server hosted by LorraNix
     * but we simply tack this on to the API Service
     *
     * @param devToken The final device token resulting from Google's service
     */
    private void registerForSANotifications(String devToken) {
        //Send request for registration in a thread
        // Now send this token to SA Server for this app
        String userGuid = ProjectUtil.getGuid(this);
        // The endpoint is built by appending "notification/register" to the configured API service
        // URL, so the configured URL must end with a path separator.
        final String url = ProjectUtil.getAPIServiceURL(getApplicationContext()) + "notification/register";

        //We have to send the following information
        /**
         * app_id
         * device_token
         * user_guid
         * sig_id
         */

        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only printed; reg_status keeps its previous value, so
                // registration is retried on the next launch.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                // The whole body is read once as a string; a body that is not JSON ends in the
                // JSONException branch, and reg_status is left unchanged.
                final String responseData = response.body().string();
                try {
                    JSONObject json = new JSONObject(responseData);
                    processPushRegistrationResponse(json, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        JSONObject postData = new JSONObject();
        try {
            // JSONObject.putOpt leaves out a key whose value is null, so a missing GUID or token
            // is absent from the payload rather than sent as null.
            postData.putOpt("app_id", getString(R.string.app_id));
            postData.putOpt("device_token", devToken);
            postData.putOpt("user_guid", userGuid);
            postData.putOpt("sig_id", ProjectUtil.getSignatureAppId(null));
            Log.i("NotificationService", "URL:" + url + "\nParams:" + postData.toString());

            Log.i("URL", url);
            Request req = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"), postData.toString()))
                    .header("content-type", "application/json;charset=utf-8")
                    .header("Accept", "application/json")
                    .header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key))
                    .build();

            // enqueue sends the request asynchronously, and OkHttp runs the callback on one of its
            // own threads, not the main thread; the response handler below only logs and writes
            // preferences.
            ProjectUtil.getOkHttpInstance().newCall(req).enqueue(callback);

        } catch (JSONException e) {
            Log.i("NotificationService", "Exception while subscribing ", e);
        }

    }

    /**
     * Process the results of the registration process
     * as configured
     *
     * @param res      the results of the operation, if any
     * @param response the Http response containg the information about the call's success or failure
     */
    public void processPushRegistrationResponse(final JSONObject res, final okhttp3.Response response) {
        Log.d("NotificationService", "processing push registration response");
        // Only HTTP 200 with a parsed body stores "accepted". A 200 without a body, or any other
        // status such as 500, stores "notaccepted", and the status code and message are logged.
        if (response.code() == 200) {
            if (res != null) {
                Log.i("NotificationService", "push registration accepted");
                Log.i("NotificationService", res.toString());
                ProjectUtil.updatePrefStringParam(getApplicationContext(), "reg_status", "accepted");

            } else {
                Log.i("NotificationService", "push registration NOT accepted");
                ProjectUtil.updatePrefStringParam(getApplicationContext(), "reg_status", "notaccepted");
            }
        } else {
            //Fail
            Log.i("NotificationService", "push registration NOT accepted " + "Http status code:" + response.code() + " Error message: " + response.message());
            ProjectUtil.updatePrefStringParam(getApplicationContext(), "reg_status", "notaccepted");
        }
    }

    /*****
     * End of google push notification code
     */

    /**
     * Handle action associated with the main menu, everything goes from here!
     *
     * @param mi The menu item that got invoked
     */
    protected void onClickAction(MenuItem mi) {
        // Logs the click under the item's name to Flurry and the crash log, then hands the item on
        // with that name as its source.
        String from = mi.getName();
        FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", from);
        CrashReporter.logCrashLyticsLog("Menu Icon:" + from + " pressed.");
        onClickActionWithoutLog(mi, from);
    }

    /**
     * Handle a menu click without the logging
     *
     * @param mi   The menu item that got invoked
     * @param from Where the click came from, used for logging the login
     */
    public void onClickActionWithoutLog(MenuItem mi, String from) {
        // An item needing authentication opens the login screen unless the current session id
        // equals SECURE_LOGIN_SESSION_ID, ignoring case. Otherwise an item with a non-empty
        // submenu opens a new home screen for it, and any other item goes to handleActions.
        if (mi.isAuthenticate() && (DataProvider._jsessionid == null || !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID))) {
            //Login for server transaction
            String paramsForAction = mi.getParameters();
            String appType = mi.getDataType();
            // The item's parameters and data type are stored before login, so the login screen
            // works with this item's context.
            DataProvider.SERVER_PARAMS = paramsForAction;
            if (_server != null) {
                _server.setApplication(appType);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("from", mi.getName());
            Intent paramsForLogin = ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", params);

            FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", from);
            CrashReporter.logCrashLyticsLog("Authenticating.");

            // Started without a result here, unlike the AUTHENTICATE action in handleActions, so
            // onActivityResult does not send the user home afterwards.
            startActivity(paramsForLogin);
        } else {
            Menu subMenu = mi.getMenu();
            if ((subMenu != null) && (subMenu.getMenuItems().size() > 0)) {
                Intent paramsForSubMenu = ProjectUtil.getIntentForFilterString(this, "Home", null);
                // The category is taken from the home_template resource, which picks the home
                // layout used for the submenu screen.
                paramsForSubMenu.addCategory(getString(R.string.home_template));
                // curMenu is static, so the new home screen finds this submenu there.
                curMenu = subMenu;
                // The new home screen builds only from a virgin menu.
                _server.getLoginServerResp().getMainMenu().setVirgin(true);
                startActivity(paramsForSubMenu);
            } else {
                handleActions(mi);
            }
        }
    }

    /**
     * Map the menu types to integers
     *
     * @param menuType The menu type sent by the server
     * @return The action code, 0 if the type is unknown
     */
    protected int getActionType(String menuType) {
        // Matching ignores case, so "gps_search" also gives 1. The codes are not consecutive, for
        // instance there is no 14 or 20, and each one must match a case label in handleActions; a
        // new menu type needs an entry in both places. An unknown type returns 0, for which the
        // switch has no case.
        if ("AUTHENTICATE".equalsIgnoreCase(menuType)) {
            return 17;
        } else if ("GPS_SEARCH".equalsIgnoreCase(menuType)) {
            return 1;
        } else if ("ADVANCED_SEARCH".equalsIgnoreCase(menuType)) {
            return 2;
        } else if ("LOCATION_SEARCH".equalsIgnoreCase(menuType)) {
            return 15;
        } else if ("WEB_VIEW".equalsIgnoreCase(menuType)) {
            return 3;
        } else if ("FAVORITES".equalsIgnoreCase(menuType)) {
            return 4;
        } else if ("CALL".equalsIgnoreCase(menuType)) {
            return 5;
        } else if ("SETTINGS".equalsIgnoreCase(menuType)) {
            return 6;
        } else if ("MAP_SEARCH".equalsIgnoreCase(menuType)) {
            return 7;
        } else if ("ADDRESS_SEARCH".equalsIgnoreCase(menuType)) {
            return 8;
        } else if ("COMMUNITY_SEARCH".equalsIgnoreCase(menuType)) {
            return 9;
        } else if ("ZIP_SEARCH".equalsIgnoreCase(menuType)) {
            return 10;
        } else if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuType)) {
            return 11;
        } else if ("HOT_PICKS".equalsIgnoreCase(menuType)) {
            return 12;
        } else if ("FEEDBACK".equalsIgnoreCase(menuType)) {
            return 13;
        } else if ("OFFICE_SEARCH".equalsIgnoreCase(menuType)) {
            return 16;
        } else if ("AGENT_ONLY_SEARCH".equalsIgnoreCase(menuType)) {
            return 19;
        } else if ("OFFICE_ONLY_SEARCH".equalsIgnoreCase(menuType)) {
            return 18;
        } else if ("BROWSER".equalsIgnoreCase(menuType)) {
            return 23;
        } else if ("REBRAND".equalsIgnoreCase(menuType)) {
            return 24;
        } else if ("IMMEDIATE_SEARCH".equalsIgnoreCase(menuType)) {
            return 25;
        } else if ("WEB_VIEW_NO_HEADER".equalsIgnoreCase(menuType)) {
            return 26;
        } else if ("SHARE_APP".equalsIgnoreCase(menuType)) {
            return 27;
        } else {
            return 0;
        }
    }

    protected void handleActions(MenuItem mi) {
        /** Menu actions */
        int menuAction = getActionType(mi.getMenuType());
        String _action = mi.getDataType();
        String name = mi.getName();
        DataProvider.SERVER_PARAMS = mi.getParameters();

        // Code 17, AUTHENTICATE, opens the login screen for a result with
        // FIRST_AUTHENTICATE_ACTION and stops before any search state is reset.
        if (menuAction == 17) {
            CrashReporter.logCrashLyticsLog("Authentication.");
            DataProvider.SERVER_PARAMS = mi.getParameters();
            if (_server != null) {
                _server.setApplication(_action);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("from", mi.getName());
            Intent paramsForLogin = ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", params);
            FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "All Status request- Home Screen");
            startActivityForResult(paramsForLogin, FIRST_AUTHENTICATE_ACTION);
            return;
        }

        // An item with refine settings opens the refine popup with the whole item and returns
        // before the search parameters below are cleared.
        if (mi.getRefineSettings() != null) {
            //Let the user refine the search before running it
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("data", mi);
            ProjectUtil.sendIntentWithFilters(this, "PopupRefineActivity", params, false);
            return;
        }

        // From here on the item's data type becomes the application, and earlier advanced, refine
        // and AdvancedSearch state is cleared, so each action starts from clean search state.
        FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", name);
        if (_server != null) {
            _server.setApplication(_action);
        }
        _server.clearAdvancedSearchParams();
        _server.resetRefineParameters();
        AdvancedSearch.cleanBeforeCallingIntent();

        switch (menuAction) {
            // Codes 1 and 12, GPS_SEARCH and HOT_PICKS, share this flow. Without location
            // permission one is requested and the search runs from the grant callback; with
            // permission the best last known fix is used. A missing fix shows the gps_error_text
            // alert instead of searching.
            case 1:
            case 12:

                if (!RequestPermissionHandler.isPermissionGranted(this, permission.ACCESS_COARSE_LOCATION)) {
                    List<RequestPermissionHandler.PermissionAndExplanation> list = new ArrayList<>();
                    list.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title), permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), getString(R.string.developer_assist_gps_setting)));
                    mRequestPermissionHandler.requestPermission(this, list, 102, new RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {
                            curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
                            if (curentLocation != null) {
                                onGPSUpdate(curentLocation);
                                int v = ProjectUtil.readPrefIntParam(HomeActivity.this, "default_view_new");
                                ProjectUtil.callSearchResults(HomeActivity.this, 0, v, resultsPerPage);
                            } else {
                                ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), HomeActivity.this, false);
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                } else {

                    int v = ProjectUtil.readPrefIntParam(this, "default_view_new");

                    // Use the best last known location if there is one
                    curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());

                    if (curentLocation != null) {
                        ProjectUtil.callSearchResults(this, 0, v);
                    } else {
                        ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), this, false);
                    }
                }
                break;
            // Codes 2 and 8, ADVANCED_SEARCH and ADDRESS_SEARCH. The screen template comes from
            // the app config key ADVANCED_SEARCH_SCREEN_TEMPLATE and defaults to "0" when absent;
            // it is passed with the package name as the class arguments.
            case 2:
            case 8:

                AdvancedSearch.cleanRetainedValues();
                List<String> classArgs = new ArrayList<String>();
                classArgs.add(getPackageName());
                String screenTemplate = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
                classArgs.add(screenTemplate == null ? "0" : screenTemplate);
                ProjectUtil.sendIntentWithFiltersAndCategory(this, "AdvancedSearch",
                        null, null, classArgs, false);
                break;
            // Codes 3 and 26, WEB_VIEW and WEB_VIEW_NO_HEADER, open the item's URL in the web view
            // activity; the "header" extra is true only for 3. A null or blank URL shows the
            // general error alert.
            case 3:
            case 26:

                String url = mi.getWebView();
                if ((url != null) && (url.trim().length() > 0)) {
                    Intent intent = new Intent();
                    intent.setClassName(this, ProjectUtil.getWebViewActivityClass());
                    intent.putExtra("url", url);
                    intent.putExtra("popup", "true");
                    intent.putExtra("area", false);
                    intent.putExtra("header", (menuAction == 3));
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing web view instance forward and
                    // closes the activities above it instead of stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    ProjectUtil.doAlertDialog(getString(R.string.general_exception_error), this, false);
                }
                break;
            // Code 4, FAVORITES, loads the saved searches and properties before deciding which
            // screen to show.
            case 4:

                handleSavedSearch();

                break;
            // Code 5, CALL, shows the contact dialog built from the current brand configuration.
            case 5:

                ProjectUtil.displayContactDialog(this, _brandConfig, null, "etype=I", "M");
                break;
            // Code 6, SETTINGS, opens the login screen with the item's data type as the
            // application, without asking for a result.
            case 6: {

                String section = mi.getDataType();
                DataProvider.SERVER_PARAMS = mi.getParameters();
                if (_server != null) {
                    _server.setApplication(section);
                }
                _server.setApplication(section);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("from", mi.getName());
                Intent paramsForLogin = ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", params);

                startActivity(paramsForLogin);
                break;
            }
            // Code 7, MAP_SEARCH, uses the same permission and location checks as the GPS search
            // but opens the map search screen with searchtype 1.
            case 7:

                if (!RequestPermissionHandler.isPermissionGranted(this, permission.ACCESS_COARSE_LOCATION)) {
                    List<RequestPermissionHandler.PermissionAndExplanation> list = new ArrayList<>();
                    list.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title), permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), getString(R.string.developer_assist_gps_setting)));
                    mRequestPermissionHandler.requestPermission(this, list, 102, new RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {
                            curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
                            if (curentLocation != null) {
                                onGPSUpdate(curentLocation);
                                ProjectUtil.sendIntent(HomeActivity.this, "com.lorranix.android.mapper.SearchMapper", "searchtype", 1);

                            } else {
                                ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), HomeActivity.this, false);
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                } else {
                    // Use the best last known location if there is one
                    curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());

                    if (curentLocation != null) {
                        ProjectUtil.sendIntent(this, "com.lorranix.android.mapper.SearchMapper", "searchtype", 1);
                    } else {
                        ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), this, false);
                    }
                }
                break;
            // Codes 9, 10 and 11 open the community, ZIP and listing-number search screens
            // directly, without a location check.
            case 9:
                ProjectUtil.sendIntent(this, "com.lorranix.android.search.CommunitySearch", "searchtype", 1);
                break;
            case 10:
                ProjectUtil.sendIntent(this, "com.lorranix.android.search.ZipSearch");
                break;
            case 11:
                ProjectUtil.sendIntent(this, "com.lorranix.android.search.ListingSearch");
                break;
            // Code 13, FEEDBACK, sends email with the brand configuration.
            case 13:
                ProjectUtil.sendEmail(this, _brandConfig);
                break;
            // Code 15, LOCATION_SEARCH. _action was read before the application was changed, so
            // the "searchType" extra still carries the item's data type.
            case 15:
                NeighborhoodSearch.cleanRetainedValues();

                NeighborhoodSearch.cleanBeforeCallingIntent();
                _server.setApplication("");
                ProjectUtil.sendIntent(this, NeighborhoodSearch.class.getName(),
                        "searchType", _action);
                break;
            // Codes 16, 18 and 19, OFFICE_SEARCH, OFFICE_ONLY_SEARCH and AGENT_ONLY_SEARCH, pass
            // their code as "mode"; for example, OFFICE_ONLY_SEARCH sends mode 18.
            case 16:
            case 18:
            case 19: {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("mode", menuAction);
                invokeOfficeAgentSearch(params);
                break;
            }
            // Code 23, BROWSER. The raw URL is checked for blank first, then passed through
            // ProjectUtil.replaceclientVaiables and opened outside the app.
            case 23:
                url = mi.getWebView();
                if ((url != null) && (url.trim().length() > 0)) {

                    url = ProjectUtil.replaceclientVaiables(url);
                    Log.i("URL", "" + url);
                    ProjectUtil.openInExternalBrowser(this, url);
                } else {
                    ProjectUtil.doAlertDialog(getString(R.string.general_exception_error), this, false);
                }
                break;
            // Code 24, REBRAND, opens the branding screen with "restartapp" set to true.
            case 24: {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("from", "From Home");
                params.put("restartapp", true);
                ProjectUtil.sendIntentWithFilters(this, "BrandUser", params, false);
                break;
            }
            // Code 25, IMMEDIATE_SEARCH, runs the same location checks as codes 1 and 12 but
            // starts the results with the value 15 in place of 0.
            case 25:

                if (!RequestPermissionHandler.isPermissionGranted(this, permission.ACCESS_COARSE_LOCATION)) {
                    List<RequestPermissionHandler.PermissionAndExplanation> list = new ArrayList<>();
                    list.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title), permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), getString(R.string.developer_assist_gps_setting)));
                    mRequestPermissionHandler.requestPermission(this, list, 102, new RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {
                            curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
                            if (curentLocation != null) {
                                onGPSUpdate(curentLocation);
                                int v = ProjectUtil.readPrefIntParam(HomeActivity.this, "default_view_new");
                                ProjectUtil.callSearchResults(HomeActivity.this, 15, v);
                            } else {
                                ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), HomeActivity.this, false);
                            }
                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                } else {
                    // Use the best last known location if there is one
                    int v = ProjectUtil.readPrefIntParam(this, "default_view_new");
                    curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
                    if (curentLocation != null) {
                        ProjectUtil.callSearchResults(this, 15, v);
                    } else {
                        ProjectUtil.doAlertDialog(getString(R.string.gps_error_text), this, false);
                    }
                }
                break;
            // Code 27, SHARE_APP, opens the share options sheet.
            case 27:
                handleAppShare();
                break;
        }
    }

    private void handleSavedSearch() {
        // Fetches the saved list with a loading message. An empty result, counted by getFavCount,
        // shows the no_saves_error alert; otherwise the response is stored in the DataDictionary
        // singleton under "favResults", and that key is handed to SavedSearchList as
        // "chacheParam".
        SearchRunnable sr = new SearchRunnable(this, FIRST_AUTHENTICATE_ACTION, getString(R.string.fetch_fav), false) {
            Response responseObj = null;

            @Override
            protected void doSearch() {
                responseObj = _server.getSavedSearchListNew();
            }

            @Override
            protected void doneLoading() {

                int favCount = getFavCount(responseObj);
                if (favCount < 1) {
                    ProjectUtil.doAlertDialog(getString(R.string.no_saves_error), HomeActivity.this, false);
                } else {
                    DataDictionary dd = DataDictionary.getInstance();
                    dd.putData("favResults", responseObj);
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("chacheParam", "favResults");
                    Intent i = ProjectUtil.getIntentForFilterString(HomeActivity.this, "SavedSearchList", params);
                    startActivity(i);
                }

            }

        };
        sr.go();
    }

    /**
     * Adds saved properties and saved searches, counting a missing list, or a missing response, as
     * 0. For example, 2 saved properties and no search list give 2, and a null response gives 0.
     */
    private int getFavCount(Response responseObj) {
        SavedData search = null;
        if (responseObj != null) {
            search = responseObj.getSaveddata();
        }
        List<SavedProperty> favourites = null;
        if (search != null) {
            favourites = search.getPropertiesList();
        }
        List<SavedSearch> savedSearches = null;
        if (search != null) {
            savedSearches = search.getSearchList();
        }

        int favCount = 0;
        favCount = ((favourites != null) ? favourites.size() : 0) + ((savedSearches != null) ? savedSearches.size() : 0);
        return favCount;
    }

    private void handleAppShare() {
        // The text-message option is added only when the device can place calls; email, Facebook
        // and Twitter are always listed. Positions in items drive the click handler, and the
        // titles are the same resource strings that getShareMessageAndPost matches.
        ProjectUtil putil = new ProjectUtil();
        boolean isDevicePhone = putil.isCallAvailable(getApplicationContext());

        final List<Holder> items = new ArrayList<Holder>();
        /*Based on the device type to setup the list view*/
        if (isDevicePhone) {
            items.add(new Holder(getString(R.string.text_message), R.drawable.text_broker_v2));
        }
        items.add(new Holder(getString(R.string.email_str), R.drawable.email_broker_v2));
        items.add(new Holder(getString(R.string.facebook_str), R.drawable.popup_facebook));
        items.add(new Holder(getString(R.string.twitter_str), R.drawable.popup_twitter));

        View contentView = View.inflate(HomeActivity.this, R.layout.contact_title_view_v2, null);
        TextView title = (TextView) contentView.findViewById(R.id.titleMessage);
        title.setText(R.string.share_app_str);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(HomeActivity.this);

        ListView optionsList = (ListView) contentView.findViewById(R.id.contactOptions);
        optionsList.setAdapter(new ArrayAdapter<Holder>(HomeActivity.this, R.layout.simple_image_text_item, R.id.textView1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                final Holder item = items.get(position);

                TextView tv = (TextView) view.findViewById(R.id.textView1);
                ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
                tv.setSingleLine();
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setText(item.getTitle());
                iv.setImageResource(item.getImageId());

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) iv.getLayoutParams();
                // Indents each icon by a third of the device width.
                param.setMargins(ProjectUtil.DEVICE_WIDTH / 3, 0, 0, 0);
                return view;
            }
        });
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is closed before the share data is fetched, so the loading indicator
                // is not hidden behind it.
                bottomSheetDialog.cancel();
                String label = items.get(position).getTitle();
                getShareMessageAndPost(label);
            }
        });
        View cancelV = contentView.findViewById(R.id.cancelContact);
        cancelV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.cancel();
            }
        });
        bottomSheetDialog.setContentView(contentView);
        // BottomSheetBehavior.from needs the view that holds the content, which exists only after
        // setContentView, so this must follow that call.
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        // The peek height is in pixels.
        mBehavior.setPeekHeight(2000);
        bottomSheetDialog.show();
    }

    private void getShareMessageAndPost(final String label) {
        // The label picks a type code, T, E, F or W, for the server request; the reply gives an
        // Email object and a Share object. Email uses the Email object and the other channels use
        // the Share; if both are null the last server error is shown.
        CrashReporter.logCrashLyticsLog("Share app via " + label);

        final String guid = ProjectUtil.getGuid(this);
        SearchRunnable sr = new SearchRunnable(this, FIRST_AUTHENTICATE_ACTION, getString(R.string.loading), false) {
            Email email = null;
            Share share = null;

            @Override
            protected void doneLoading() {
                // Only one of the two objects needs to be present; the share helpers check their
                // own argument, so a channel whose object is missing does nothing.
                if (email != null || share != null) {
                    if (getString(R.string.text_message).equals(label)) {
                        FlurryLogger.logFlurryEvent("01- Share App", "Share", "Text Message");
                        shareViaSMS(share);
                    } else if (getString(R.string.email_str).equals(label)) {
                        FlurryLogger.logFlurryEvent("01- Share App", "Share", "Email");
                        shareViaEmail(email);

                    } else if (getString(R.string.facebook_str).equals(label)) {
                        FlurryLogger.logFlurryEvent("01- Share App", "Share", "Facebook");
                        shareViaFacebook(share);
                    } else if (getString(R.string.twitter_str).equals(label)) {
                        FlurryLogger.logFlurryEvent("01- Share App", "Share", "Twitter");
                        shareViaTwitter(share);
                    }
                } else {
                    ProjectUtil.doAlertDialog(SearchProvider.getLastError(), HomeActivity.this, false);
                }

            }

            @Override
            protected void doSearch() {
                String type = "";
                if (getString(R.string.text_message).equals(label)) {
                    type = "T";
                } else if (getString(R.string.email_str).equals(label)) {
                    type = "E";
                } else if (getString(R.string.facebook_str).equals(label)) {
                    type = "F";
                } else if (getString(R.string.twitter_str).equals(label)) {
                    type = "W";
                }
                // The GUID was read into a final field before the runnable was built, so doSearch
                // uses that value.
                Response response = _server.getAppSharingData(guid, type);
                email = (response != null) ? response.getEmail() : null;
                share = (response != null) ? response.getShare() : null;
            }

        };
        sr.go();
    }

    private void shareViaSMS(Share share) {
        CrashReporter.logCrashLyticsLog("Share app via Text");

        // Sends only a non-empty message; a missing Share or an empty message ends the call
        // silently.
        String message = (share != null) ? share.getMessage() : null;
        if (message != null && message.length() > 0) {
            ProjectUtil.sendSMS(this, message);
        }
    }

    private void shareViaTwitter(Share share) {
        CrashReporter.logCrashLyticsLog("Share app via Twitter");
        // Same rule as shareViaSMS: only a non-empty message is posted.
        String message = (share != null) ? share.getMessage() : null;
        if (message != null && message.length() > 0) {
            ProjectUtil.postToTwitter(this, message);
        }
    }

    private void shareViaFacebook(Share share) {
        CrashReporter.logCrashLyticsLog("Share app via facebook");
        // A non-empty message is required; the Share's URL is passed with it.
        String message = (share != null) ? share.getMessage() : null;
        if (message != null && message.length() > 0) {
            ProjectUtil.postToFacebook(this, message, share.getUrl());
        }
    }

    private void shareViaEmail(Email email) {
        CrashReporter.logCrashLyticsLog("Share app via Email");
        // The recipients, body and subject all come from the server's Email object, and the user
        // chooses the email app.
        if (email != null) {
            Intent emailPageIntent = new Intent(Intent.ACTION_SEND);
            emailPageIntent.setType("application/octet-stream");
            emailPageIntent.putExtra(Intent.EXTRA_EMAIL, email.getTo());
            emailPageIntent.putExtra(Intent.EXTRA_TEXT, email.getBody());
            emailPageIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
            ProjectUtil.showEmailClientOptions(this, emailPageIntent, false);
        }
    }

    /**
     * Fetches the office/agent search screen from the server and opens it.
     *
     * @param params The extras passed on to the search screen
     */
    private void invokeOfficeAgentSearch(final Map<String, Object> params) {
        // The server call sends the user GUID and the signature app id, which is separate from the
        // "mode" entry already in params. With no response a server_issue alert is shown. An
        // error-free response is cached under "officeagentScreenXML" and its key added as
        // "chacheParam"; a response with an error opens the screen without a cache key.
        SearchRunnable sr = new SearchRunnable(this, FIRST_AUTHENTICATE_ACTION, getString(R.string.retreving_search_settings), false) {

            com.lorranix.android.xml.Response response = null;

            @Override
            protected void doneLoading() {

                if (response != null) {
                    if (response.getError() == null) {

                        DataDictionary dd = DataDictionary.getInstance();
                        dd.putData("officeagentScreenXML", response);
                        params.put("chacheParam", "officeagentScreenXML");
                        ProjectUtil.sendIntentWithFilters(HomeActivity.this, "OfficeAgentSearch", params, false);
                    } else {
                        ProjectUtil.sendIntentWithFilters(HomeActivity.this, "OfficeAgentSearch", params, false);
                    }
                } else {
                    ProjectUtil.doAlertDialog(getString(R.string.server_issue), HomeActivity.this, false);
                }
            }

            @Override
            protected void doSearch() {
                String userGuid = ProjectUtil.getGuid(HomeActivity.this);
                int mode = ProjectUtil.getSignatureAppId(HomeActivity.this);
                response = _server.reterivingOfficeAgentSearchScreen(userGuid, mode);
            }
        };
        sr.go();
    }

    /**
     * If we enable the header bar for this Activity, then display the it with
     * the branding colour and logo.
     */
    protected void addHeaderBar() {

        // Colours the header with the brand's header colour and loads its logo. The master image
        // is preferred and the plain image is the fallback; with neither, the URL stays null and
        // Glide shows login_header.
        ViewGroup rl = (ViewGroup) findViewById(R.id.HeaderBar);
        // Attaches the DevHack counter so presses on the header can open the developer dialog.
        rl.setOnTouchListener(devh);
        if (rl != null) {
            String hasHeaderView = (String) rl.getTag();
            Log.i(TAG, "Tag" + hasHeaderView);
            // Reloads the brand here, so a header built after a re-brand uses the new
            // configuration.
            _brandConfig = SearchProvider.getHomeBrand();

            if (_brandConfig != null) {
                rl.setBackgroundColor(_brandConfig.getHeaderColor());

                BrandingInfo brandinfo = _brandConfig.getBrinfoXmlObject();
                BrandInfoImage logoObj = null;
                if (brandinfo != null) {
                    logoObj = brandinfo.getMasterImage();
                }
                if (logoObj == null && brandinfo != null) {
                    logoObj = brandinfo.getImage();
                }
                ImageView headerImage = (ImageView) rl.findViewById(R.id.headerimage);

                String url = null;
                if (logoObj != null) {
                    // Adding the logo's last-modified value as "&timestamp=" gives a changed logo
                    // a new URL, so the cached old image is not reused. For example, a new upload
                    // changes the timestamp and so the URL.
                    url = logoObj.getImageURLWithHeightAndWidth() + "&timestamp=" + logoObj.getLastModifed();
                }
                Log.i("URL", url + "");
                glide.load(url).fallback(R.drawable.login_header).into(headerImage);

            }
        }
    }

    /**
     * Indicate that the activity is starting.
     */
    @Override
    public void onStart() {
        // Each Flurry session started here is ended in onStop.
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // 1,800,000 ms is 30 minutes: returning within that gap continues the previous Flurry
        // session instead of starting a new one.
        FlurryAgent.setContinueSessionMillis(1800000L);
        //Refresh branding Information for the server
        if (_server != null) {
            // Reloads the brand each time the screen becomes visible, so changes made on other
            // screens are picked up.
            _brandConfig = _server.getHomeBrand();
        }
    }

    protected List<String> readUserInputHistory() {
        // Reads the "userdata" preference. A missing value, or one of a single character, gives an
        // empty list. Any other value is parsed into a collection, and a collection that is not
        // already a List is copied into an ArrayList so it can back an adapter.
        List<String> userData = new ArrayList<String>();
        String storedUserData = ProjectUtil.readPrefStringParam(this, "userdata");
        if (storedUserData != null && storedUserData.length() > 1) {
            Collection<String> c = ProjectUtil.getCollectionRepresentation(storedUserData);
            c = (c instanceof List) ? c : new ArrayList<String>(c);
            userData = (List<String>) c;
        }
        return userData;
    }


    /**
     * Sets up the user selection process
     */
    protected void setUpSuggestions() {
        // Rebuilds the suggestion list from stored history on every call, and does nothing to the
        // view when the layout has no address field.
        storedUserInputs = readUserInputHistory();
        final AutoCompleteTextView t = (AutoCompleteTextView) findViewById(R.id.addressField);
        final ArrayAdapter<String> myAdapter = new MyArrayAdapter<String>(this,
                R.layout.custom_single_item, R.id.autoCompleteItem, storedUserInputs);

        if (t != null) {
            t.setAdapter(myAdapter);
            t.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View arg1,
                                        int position, long id) {
                    // The chosen text is already in the field when this listener runs, so onSearch
                    // searches for it at once; the null view is not read on the address path.
                    onSearch(null);

                }
            });

            // AutoCompleteTextView raises a threshold below 1 to 1, so the touch listener below
            // opens the list on an empty field.
            t.setThreshold(0);
            t.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (storedUserInputs.size() > 0) {
                        t.showDropDown();
                    }
                    // Returning false lets the field handle the touch as usual, moving focus and
                    // the cursor.
                    return false;
                }
            });

        }
    }

    /**
     * Override method so that we can add in the home brand
     */
    class MyArrayAdapter<T> extends ArrayAdapter<T> {
        /**
         * Colours each row's separator with the brand highlight colour, or black when no branding
         * is loaded. Color.parseColor throws on text it cannot parse, so the brand colour must be
         * in a form such as "#RRGGBB".
         */
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public MyArrayAdapter(HomeActivity context, int textViewResourceId,
                              int layoutToUse, List<T> items) {
            super(context, textViewResourceId, layoutToUse, items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            BrandingInfo brandinfo = (_brandConfig != null) ? _brandConfig.getBrinfoXmlObject() : null;
            int hlightColor = Color.parseColor((brandinfo != null) ? brandinfo.getHighlightedColor() : "#000000");
            View lineSepartor = v != null ? v.findViewById(R.id.lineSeperator) : null;
            if (lineSepartor != null) {
                lineSepartor.setBackgroundColor(hlightColor);
            }

            return v;
        }

    }


    /**
     * Indicate that the activity is stopping.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Ends the Flurry session begun in onStart.
        FlurryAgent.onEndSession(this);
    }

    /**
     * Stop listening for GPS updates when paused
     * Indicate that the activity is pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clearing the callback as well as stopping updates means no location reaches this
        // activity while it is paused; onResume restores both.
        gpsManager.stopListening();
        gpsManager.setGPSCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        // curMenu is static, so clearing it stops a later screen from showing this screen's
        // submenu.
        curMenu = null;
        BrandingObserver om = BrandingObserver.getInstance();
        // Undoes the registration from onCreate, so branding updates stop reaching this activity.
        om.deleteObserver(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reloads the brand when the activity comes back from being stopped.
        _brandConfig = SearchProvider.getHomeBrand();
    }

    /**
     * Builds the screen for a subclass. It is called from onCreate and onResume only while the
     * login response's main menu is marked virgin.
     */
    protected abstract void continueBuildingUI();

    /**
     * Title and icon pair for one share option; the title is also the label that
     * getShareMessageAndPost matches.
     */
    class Holder {
        String title;
        int imageId;

        public String getTitle() {
            return title;
        }

        public int getImageId() {
            return imageId;
        }

        public Holder(String title, int imageId) {
            this.title = title;
            this.imageId = imageId;
        }
    }

    class DevHack implements View.OnTouchListener {
        boolean topcorner;
        boolean bottomcorner;
        boolean leftcorner;
        boolean rightcorner;
        /**
         * Counts presses since the activity was created and is never reset, so the 10th, 20th and
         * 30th presses each open the dialog.
         */
        int downtimes = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every tenth touch on the header opens the developer screen
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downtimes++;
                if (downtimes % 10 == 0) {
                    showDebugScreen();
                }
            }
            // Returns false so the header's other touch handling still receives the event.
            return false;
        }
    }

}
