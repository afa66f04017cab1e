/*
 * Gathers the app's shared static helpers and global state. It covers preference access through
 * one SharedPreferences file, screen-size arithmetic driven by DEVICE_HEIGHT, and intent and
 * dialog builders for contacting agents, navigating and sharing. It also rewrites menu trees
 * inside server Response objects, dispatches deep links, and offers text, price, hash and geometry
 * utilities. Startup runs initApp, whose initParams seeds statics such as appContext, SCALE and
 * the signature app id; helpers that read them (replaceclientVaiables, getPixels, getAppVersion
 * with a null context) depend on that call. Mutable statics such as saLocation, the header size
 * fractions and the cached guid are shared with no locking. Slow contact and deep-link work goes
 * into SearchRunnable subclasses, where doSearch fetches and doneLoading acts on the result.
 */
package com.lorranix.android.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.LogProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.BuildConfig;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.IResultDetail;
import com.lorranix.android.results.ISearchResultsList;
import com.lorranix.android.results.ISearchResultsMap;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.AgentPhoto;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Command;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.HomeBrandInfo;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Message;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SMSMessage;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.SortOption;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * This class contains common utility logic used throughout the application
 */
public class ProjectUtil {

    private static final String TAG = "ProjectUtil";
    public static final String CONFIG_INTERNATIONAL_APP = "INTERNATIONAL_APP";
    public static final String IMAGE_DOWNLOAD_QUALITY_LOW = "0.4";
    public static final String IMAGE_DOWNLOAD_QUALITY_HIGH = "0.7";
    public static final String IMAGE_DOWNLOAD_QUALITY_MEDIUM = "0.5";
    public static final String CONFIG_AGENT_TEXT_ALLOW = "AGENT_CONTACT_SMS";
    public static final int AREA_OVER_VIEW_MENU = 0;
    public static final int AREA_SCHOOL_VIEW_MENU = 1;
    /**
     * Canned Response XML holding one MENU_GROUP with three WEB_VIEW items, in the shape
     * bypassServerAction parses. The &amp; entities decode to '&', so each webView path ends with
     * '&', ready for more query text to be appended.
     */
    public static final String areaschoolsMenu = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> " +
            "<response xmlns=\"http://www.lorranix.com/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
            " xsi:schemaLocation=\"http://www.lorranix.com/sa sa.xsd \"><mainMenu><menu>" +
            "<menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName>" +
            "<type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Elementary Schools</name>" +
            "<shortName>Elementary Schools</shortName><type>WEB_VIEW</type>" +
            "<webView>Schools.jsp?level=Elementary&amp;</webView></menuItem><menuItem><menuId>2</menuId>" +
            "<name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type>" +
            "<webView>Schools.jsp?level=Junior High&amp;</webView></menuItem><menuItem><menuId>2</menuId>" +
            "<name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type>" +
            "<webView>Schools.jsp?level=High School&amp;</webView></menuItem></menu> </menuItem></menu></mainMenu></response>";
    public static final String LOCALE_STRING_CONF = "applicationLocale";
    public static final String UNITS_STRING_CONF = "unitofmeasure";
    public static final String CURRENCY_STRING_CONF = "currency";
    public static final int AREA_TOAST_CUTOFF = 3;
    public static final String LOCALE_PARAM = "Accept-Language";
    public static final int HOMES_FOR_SALE = 0;
    public static final String LOGIN_CNT_BEFORERATE = "login_count";
    public static final int HOMES_FOR_RENT = 1;
    public static final int PANORAMIA_PICS = 2;
    public static final int WIKIPEDIA = 3;
    public static final int AREA_STATS = 4;
    public static final int PHOTO_VIEW = 1;
    public static final int CALL_REALTOR = 0;
    public static final int EMAIL_REALTOR = 1;
    public static final int MENU_HOME = 1;
    public static final int MENU_AREA = 2;
    /**
     * PREFERENCE KEYS
     */
    public static final String PREF_EMAIL_ID = "sauseremail";
    public static final String PREFDISABLENAG = "ratingdone";
    /**
     * Lower bounds for the size helpers below: a height-derived value at or under one of these is
     * replaced by it.
     */
    public static final int MENU_LIST_FONT_MIN_HEIGHT = 22;
    public static final int PROP_LIST_FONT_MIN_HEIGHT = 12;
    public static final int PROP_LIST_ICON_MIN_HEIGHT = 85;
    public static final int HEADER_FONT_INDIP = 20;
    public static final int MENU_ICON_MIN_SIZE = 40;
    public static final int SETTINGS_FONT_MIN_HEIGHT = 18;
    /**
     * Fractions of DEVICE_HEIGHT. For example, a 1920 px screen gives a 53 px menu font, because
     * 1920 * 0.028 = 53.76 and the cast truncates it.
     */
    public static final double PROP_LIST_FONT_PERCENT = .02;
    public static final double MENU_LIST_FONT_PERCENT = .028;
    public static final double SETTINGS_FONT_PERCENT = .027;
    public static final double PROP_ICON_SIZE = .17;
    public static final String SAVE = "Saved Searches";
    public static final String RECENT = "Recent Searches";
    /**
     * API Params
     */
    public static final String SIG_APPID_PARAM = "sig_appid";
    public static final String SERVER_BASEURL_PARAM = "base_url";
    public static final String REG_PARAM_NAME = "registred";
    public static final String GUID_PARAM_NAME = "guid";
    public static final String EMAIL_PARAM_NAME = "email";
    public static final String NAME_PARAM_NAME = "name";
    public static final String PHONE_PARAM_NAME = "phone";
    public static final String TERMS_ACCEPT_PARAM = "terms";
    public static final String URL_SCHEM_NAME = "protocolstr";
    public static final String API_SERVER_BASE_URL_PARAM = "api_base_url";
    private static final String VERSION_CODE_PARAM = "versioncode";
    public static final String SPLASH_IMG_URL_PARAM = "splashimg";
    public static final String SPLASH_BG_PARAM = "splashbg";
    public static final String SHOW_TERMS_FLAG = "termsflag";
    public static final String USER_INPUT_DATA = "userdata";
    public static final double BRLOGO_WIDTH_PERCENT = 0.09;
    public static final double BRLOGO_HEIGHT_PERCENT = 0.04;
    public static final String PREFSNAME = "saprefs";
    public static final String PHONE_READ_STATUS = "phonenumberstatus";
    /**
     * API Headers
     */
    public static final String TGT_HEADER_PARAM = "X-LORRANIX-TGT";
    public static final String ST_HEADER_PARAM = "X-LORRANIX-ST";
    public static final String API_KEY_HEADER_PARAM = "X-LORRANIX-API-KEY";
    public static final String PREFUSERID = "sausernum";
    public static final String TGT = "tgt";
    public static final String ST = "st";
    public static final String PREFLOGINCOUNT = "logincount";
    public static final String PREFRATED_VERSION = "rated_version";
    /**
     * 1,800,000 ms, that is 30 minutes.
     */
    public static final int FLURRY_MILLIS = 1800000;
    /**
     * Two MENU_GROUP items in the same Response XML shape as areaschoolsMenu: Area Overview with
     * five stats pages, and Area Schools with three school levels.
     */
    public static final String areaOverviewMenu = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> " +
            "<response xmlns=\"http://www.lorranix.com/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
            " xsi:schemaLocation=\"http://www.lorranix.com/sa sa.xsd \">" +
            "<mainMenu><menu><menuItem><menuId>1</menuId>" +
            "<name>Area Overview</name><shortName>Overview</shortName>" +
            "<type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Population</name>" +
            "<shortName>Population</shortName><type>WEB_VIEW</type>" +
            "<webView>StatsPopulation.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Annual Income</name><shortName>Annual Income</shortName>" +
            "<type>WEB_VIEW</type><webView>StatsIncome.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Ethnicity</name><shortName>Ethnicity</shortName><type>WEB_VIEW</type>" +
            "<webView>StatsEthnicity.jsp?</webView></menuItem><menuItem><menuId>2</menuId>" +
            "<name>Recently Sold Homes</name><shortName>Recently Sold Homes</shortName>" +
            "<type>WEB_VIEW</type><webView>StatsSoldHomes.jsp?</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Education</name><shortName>Education</shortName>" +
            "<type>WEB_VIEW</type><webView>StatsEducation.jsp?</webView></menuItem></menu></menuItem>" +
            "<menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName>" +
            "<type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Elementary Schools</name>" +
            "<shortName>Elementary Schools</shortName><type>WEB_VIEW</type>" +
            "<webView>Schools.jsp?level=Elementary&amp;</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName>" +
            "<type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem>" +
            "<menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName>" +
            "<type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem></menu> " +
            "</menuItem></menu></mainMenu></response>";
    protected static final int DISCLAIMER_FONT_SIZE = 13;
    protected static final int DISCLAIMER_INIT_SCALE = 80;
    protected static final int LEFT_MARGIN = 5;
    public static final int LIST_VIEW = 0;
    public static final int MAP_VIEW = 2;
    public static final String SECURE_SESSION = "SECURE_SESSION";
    public static final String ADVANCED_SEARCH_SCREEN_TEMPLATE = "ADVANCED_SEARCH_SCREEN_TEMPLATE";
    public static final String DETAIL_SCREEN_TEMPLATE = "DETAIL_SCREEN_TEMPLATE";
    public static final String APP_CONST_ADDITIONAL_PARAMS = "parameters";
    public static final int RESULTS_TOAST_CUTOFF = 3;
    public static final String EXTGUID_BASE_DIR = ".realestate/";
    public static final String EXTGUID_FILE_NAME = "data.important";
    public static final int PICKER_FONT = 15;
    public static final String NOTIFICATION_ENABLE_PARAM = "NOTIFICATIONS_ENABLED";
    public static final String NOTIFICATIONS_DEFAULT_PROPERTY = "NOTIFICATIONS_DEFAULT_PROPERTY";
    public static final String NOTIFICATIONS_DEFAULT_SEARCH = "NOTIFICATIONS_DEFAULT_SEARCH";
    public static final String NOTIFICATION_DEFAULT = "NOTIFICATIONS_DEFAULT";
    public static final String NOTIFICATION_DELIVERY_TEXT = "NOTIFICATION_DELIVERY_TEXT";
    public static final String NOTIFICATION_ALLOW_DELIVERY_TEXT = "NOTIFICATION_ALLOW_DELIVERY_TEXT";
    public static final String NOTIFICATION_DELIVERY_EMAIL = "NOTIFICATION_DELIVERY_EMAIL";
    public static final String NOTIFICATION_ALLOW_DELIVERY_EMAIL = "NOTIFICATION_ALLOW_DELIVERY_EMAIL";
    public static final String NOTIFICATION_DELIVERY_PUSH = "NOTIFICATION_DELIVERY_PUSH";
    public static final String NOTIFICATION_ALLOW_DELIVERY_PUSH = "NOTIFICATION_ALLOW_DELIVERY_PUSH";
    public static final String NOTIFICATION_FREQUENCY_INSTANT = "NOTIFICATION_FREQUENCY_INSTANT";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_INSTANT = "NOTIFICATION_ALLOW_FREQUENCY_INSTANT";
    public static final String NOTIFICATION_FREQUENCY_DAILY = "NOTIFICATION_FREQUENCY_DAILY";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_DAILY = "NOTIFICATION_ALLOW_FREQUENCY_DAILY";
    public static final String NOTIFICATION_FREQUENCY_WEEKLY = "NOTIFICATION_FREQUENCY_WEEKLY";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_WEEKLY = "NOTIFICATION_ALLOW_FREQUENCY_WEEKLY";
    public static final String NOTIFICATION_ALERT_OFFMARKET = "NOTIFICATION_ALERT_OFFMARKET";
    public static final String NOTIFICATION_ALERT_PRICE = "NOTIFICATION_ALERT_PRICE";
    public static final String NOTIFICATION_ALERT_OPENHOUSE = "NOTIFICATION_ALERT_OPENHOUSE";
    public static final String NOTIFICATION_ALERT_OFFMARKET_PROPERTY = "NOTIFICATION_ALERT_OFFMARKET_PROPERTY";
    public static final String NOTIFICATION_DELIVERY_TEXT_PROPERTY = "NOTIFICATION_DELIVERY_TEXT_PROPERTY";
    public static final String NOTIFICATION_ALLOW_DELIVERY_TEXT_PROPERTY = "NOTIFICATION_ALLOW_DELIVERY_TEXT_PROPERTY";
    public static final String NOTIFICATION_DELIVERY_EMAIL_PROPERTY = "NOTIFICATION_DELIVERY_EMAIL_PROPERTY";
    public static final String NOTIFICATION_ALLOW_DELIVERY_EMAIL_PROPERTY = "NOTIFICATION_ALLOW_DELIVERY_EMAIL_PROPERTY";
    public static final String NOTIFICATION_DELIVERY_PUSH_PROPERTY = "NOTIFICATION_DELIVERY_PUSH_PROPERTY";
    public static final String NOTIFICATION_ALLOW_DELIVERY_PUSH_PROPERTY = "NOTIFICATION_ALLOW_DELIVERY_PUSH_PROPERTY";
    public static final String NOTIFICATION_FREQUENCY_INSTANT_PROPERTY = "NOTIFICATION_FREQUENCY_INSTANT_PROPERTY";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_INSTANT_PROPERTY = "NOTIFICATION_ALLOW_FREQUENCY_INSTANT_PROPERTY";
    public static final String NOTIFICATION_FREQUENCY_DAILY_PROPERTY = "NOTIFICATION_FREQUENCY_DAILY_PROPERTY";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_DAILY_PROPERTY = "NOTIFICATION_ALLOW_FREQUENCY_DAILY_PROPERTY";
    public static final String NOTIFICATION_FREQUENCY_WEEKLY_PROPERTY = "NOTIFICATION_FREQUENCY_WEEKLY_PROPERTY";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_PROPERTY = "NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_PROPERTY";
    public static final String NOTIFICATION_ALERT_PRICE_PROPERTY = "NOTIFICATION_ALERT_PRICE_PROPERTY";
    public static final String NOTIFICATION_ALERT_OPENHOUSE_PROPERTY = "NOTIFICATION_ALERT_OPENHOUSE_PROPERTY";
    public static final String NOTIFICATION_DELIVERY_PUSH_SEARCH = "NOTIFICATION_DELIVERY_PUSH_SEARCH";
    public static final String NOTIFICATION_ALLOW_DELIVERY_PUSH_SEARCH = "NOTIFICATION_ALLOW_DELIVERY_PUSH_SEARCH";
    public static final String NOTIFICATION_FREQUENCY_INSTANT_SEARCH = "NOTIFICATION_FREQUENCY_INSTANT_SEARCH";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_INSTANT_SEARCH = "NOTIFICATION_ALLOW_FREQUENCY_INSTANT_SEARCH";
    public static final String NOTIFICATION_FREQUENCY_DAILY_SEARCH = "NOTIFICATION_FREQUENCY_DAILY_SEARCH";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_DAILY_SEARCH = "NOTIFICATION_ALLOW_FREQUENCY_DAILY_SEARCH";
    public static final String NOTIFICATION_FREQUENCY_WEEKLY_SEARCH = "NOTIFICATION_FREQUENCY_WEEKLY_SEARCH";
    public static final String NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_SEARCH = "NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_SEARCH";
    public static final String NOTIFICATION_ALERT_OFFMARKET_SEARCH = "NOTIFICATION_ALERT_OFFMARKET_SEARCH";
    public static final String NOTIFICATION_ALERT_PRICE_SEARCH = "NOTIFICATION_ALERT_PRICE_SEARCH";
    public static final String NOTIFICATION_ALERT_OPENHOUSE_SEARCH = "NOTIFICATION_ALERT_OPENHOUSE_SEARCH";
    public static final String NOTIFICATION_DELIVERY_TEXT_SEARCH = "NOTIFICATION_DELIVERY_TEXT_SEARCH";
    public static final String NOTIFICATION_ALLOW_DELIVERY_TEXT_SEARCH = "NOTIFICATION_ALLOW_DELIVERY_TEXT_SEARCH";
    public static final String NOTIFICATION_DELIVERY_EMAIL_SEARCH = "NOTIFICATION_DELIVERY_EMAIL_SEARCH";
    public static final String NOTIFICATION_ALLOW_DELIVERY_EMAIL_SEARCH = "NOTIFICATION_ALLOW_DELIVERY_EMAIL_SEARCH";
    public static final String AGENT_ID = "agentid";
    /**
     * The reference cannot change, but the list contents can, and any code may add or remove
     * entries without synchronization.
     */
    public final static List<String> navigationStack = new ArrayList<>();
    /**
     * Defaults that initilizeSize overrides for templates "0" and "3". Nothing resets them for
     * other templates, so a later call with another template keeps whatever values were set
     * before.
     */
    public static int HEADER_MIN_HEIGHT = 80;
    /**
     * Screen size in pixels, read by each of the height helpers. While DEVICE_HEIGHT is 0, those
     * helpers return their minimums.
     */
    public static int DEVICE_HEIGHT;
    public static int DEVICE_WIDTH;
    public static double SCREE_SIZE_IN_INCHES;
    public static double HEADER_SIZE_PERCENT = .15;
    public static double MENU_ICON_SIZE = .2;
    //Search Parameters are being stored here
    public static Address saLocation = new Address();
    /**
     * Decoded once in initParams and null before that call.
     */
    public static Bitmap RES_DOWNLOADING;
    public static Bitmap NO_PHOTO;
    public static Map<String, List<? extends SavedSearch>> searches = new HashMap<>();
    public static boolean isRateDialogueShown = false;
    public static Message upgradeMessage = null;
    /**
     * Houses the Schema Version of this version of the Application.
     */
    public static String SCHEMA_VERSION = "1.17";
    /**
     * 0 means not loaded yet. getSignatureAppId reloads the value while it stays 0.
     */
    public static int signatureAppId = 0;
    /**
     * Display density set by initParams. getPixels multiplies by it, so before initParams runs, dp
     * and px are treated as equal.
     */
    public static float SCALE = 1.0f;
    public static boolean checkInProgress = false;
    /**
     * Application context kept by initParams. replaceclientVaiables, getAppVersion(null) and the
     * token writes in processExtraData all depend on it.
     */
    public static Context appContext = null;
    /**
     * Represents the Configuration Parameters for this Application.*
     */
    public static AppConfig APP_CONFIG = new AppConfig();
    public static int areaViewDataType;
    /**
     * Cache filled by getGuid from preferences. A null read is not kept, so the next call reads
     * preferences again.
     */
    private static String guid = null;
    /**
     * Captured when the class loads; updateAppLocale replaces it.
     */
    public static Locale appLocale = Locale.getDefault();
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    /**
     * The separator used by both getCollectionRepresentation and getStringRepresentation.
     */
    private static final String STRING_SEPERATOR = "#";
    /**
     * Built lazily by getOkHttpInstance and reused after that.
     */
    public static OkHttpClient okHttpClient = null;

    /**
     * Adjusts the header and menu icon proportions to the home template id; any value other than
     * "0" or "3" leaves the current fields untouched. For example, with "0" a 1920 px tall screen
     * gets a 288 px header and 134 px menu icons (1920 * 0.07 = 134.4).
     */
    public static void initilizeSize(String template) {
        if ("0".equals(template)) {
            HEADER_SIZE_PERCENT = .150;
            MENU_ICON_SIZE = .07;
            HEADER_MIN_HEIGHT = 60;
        } else if ("3".equals(template)) {
            HEADER_SIZE_PERCENT = .1;
            MENU_ICON_SIZE = .16;
            HEADER_MIN_HEIGHT = 60;
        }
    }

    /**
     * Used to send Intent passing the variable number of integer or string parameters as
     * the last arguments
     *
     * @param c      {@link android.content.Context} from which the {@link android.content.Intent}
     *               being send
     * @param action Target Activity Class name
     * @param args   variable length parameter to pass to the Intent
     */
    public static void sendIntent(Context c, String action, Object... args) {
        // setClassName(Context, String) resolves the class inside the caller's own package, so the
        // intent is explicit. The action argument is a class name, not an intent action.
        Intent intent = new Intent();
        intent.setClassName(c, action);
        // args are read as key/value pairs, so an odd count makes args[i + 1] run past the end and
        // throw. A pair is dropped silently if its key is not a String, or if its value is not an
        // Integer, String, Boolean, Float or String[]. For example, ("id", 5, "full", true) adds
        // int id=5 and boolean full=true.
        for (int i = 0; i < args.length; i = i + 2) {
            if (args[i] instanceof String) {
                String keyName = (String) args[i];
                if (args[i + 1] instanceof Integer) {
                    int value = (Integer) args[i + 1];
                    intent.putExtra(keyName, value);
                }
                if (args[i + 1] instanceof String) {
                    String value = (String) args[i + 1];
                    intent.putExtra(keyName, value);
                }
                if (args[i + 1] instanceof Boolean) {
                    boolean value = (Boolean) args[i + 1];
                    intent.putExtra(keyName, value);
                }
                if (args[i + 1] instanceof Float) {
                    float value = (Float) args[i + 1];
                    intent.putExtra(keyName, value);
                }
                if (args[i + 1] instanceof String[]) {
                    String[] value = (String[]) args[i + 1];
                    intent.putExtra(keyName, value);
                }
            }
        }
        c.startActivity(intent);
    }
    /**
     * Maps a server view name to the area constants. A null or unknown name gives -1, which equals
     * no item index in displayAreaViewDialog. getAreaView performs the reverse mapping.
     */
    public static void setAreaViewDataType(String dataType) {
        if ("FOR_SALE".equals(dataType))
            areaViewDataType = HOMES_FOR_SALE;
        else if ("FOR_RENT".equals(dataType))
            areaViewDataType = HOMES_FOR_RENT;
        else if ("PANORAMIO".equals(dataType))
            areaViewDataType = PANORAMIA_PICS;
        else if ("WIKI".equals(dataType))
            areaViewDataType = WIKIPEDIA;
        else if ("STATS".equals(dataType))
            areaViewDataType = AREA_STATS;
        else
            areaViewDataType = -1;
    }

    public static int getAreaViewDataType() {
        return areaViewDataType;
    }

    /**
     * Reads the current application name from the SearchProvider singleton and passes it to the
     * String overload.
     */
    public static int getAppType() {
        SearchProvider sp = SearchProvider.getInstance();
        return getAppType(sp.getApplication());
    }

    /**
     * Codes: FOR_RENT 1, FOR_SALE 2, RECENTLY_SOLD 3, SHOWCASE 4, ALL 5. Null or any other string,
     * including a different letter case, gives 6.
     */
    public static int getAppType(String application) {
        if ("FOR_SALE".equals(application)) {
            return 2;
        } else if ("FOR_RENT".equals(application)) {
            return 1;
        } else if ("RECENTLY_SOLD".equals(application)) {
            return 3;
        } else if ("SHOWCASE".equals(application)) {
            return 4;
        } else if ("ALL".equals(application)) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * The header takes HEADER_SIZE_PERCENT of the screen height, with HEADER_MIN_HEIGHT as a
     * floor. For example, 1920 * 0.15 = 288, while a 480 px screen gives 72, which is raised to
     * 80.
     */
    public static int getHeaderHeight() {
        int hHeight = (int) (ProjectUtil.DEVICE_HEIGHT * HEADER_SIZE_PERCENT);
        if (hHeight <= HEADER_MIN_HEIGHT)
            hHeight = HEADER_MIN_HEIGHT;
        return hHeight;
    }

    /**
     * Same rule, using MENU_ICON_SIZE and a fixed 40 px floor (equal to MENU_ICON_MIN_SIZE). With
     * the default 0.2, a 1920 px screen gives 384.
     */
    public static int getMenuIconSize() {
        int icnHeight = (int) (DEVICE_HEIGHT * MENU_ICON_SIZE);
        if (icnHeight <= 40)
            icnHeight = 40;
        return icnHeight;
    }

    /**
     * 1920 * 0.17 gives 326 px (326.4 truncated). Screens under 500 px fall to the 85 px floor.
     */
    public static int getPropertyIconSize() {
        int icnHeight = (int) (DEVICE_HEIGHT * PROP_ICON_SIZE);
        if (icnHeight <= PROP_LIST_ICON_MIN_HEIGHT)
            icnHeight = PROP_LIST_ICON_MIN_HEIGHT;
        return icnHeight;
    }

    /**
     * 1920 * 0.028 gives 53. A 640 px screen gives 17, which is raised to 22.
     */
    public static int getMenuFontHeight() {
        int fontSize = (int) (DEVICE_HEIGHT * MENU_LIST_FONT_PERCENT);
        if (fontSize <= MENU_LIST_FONT_MIN_HEIGHT)
            fontSize = MENU_LIST_FONT_MIN_HEIGHT;
        return fontSize;
    }

    /**
     * 1920 * 0.027 gives 51 (51.84 truncated), with a floor of 18.
     */
    public static int getSettingsFontHeight() {
        int fontSize = (int) (DEVICE_HEIGHT * SETTINGS_FONT_PERCENT);
        if (fontSize <= SETTINGS_FONT_MIN_HEIGHT)
            fontSize = SETTINGS_FONT_MIN_HEIGHT;
        return fontSize;
    }

    /**
     * 1920 * 0.02 gives 38, with a floor of 12. getBRLogoSize reuses this value.
     */
    public static int getPropertyListFontHeight() {
        int imgHeight = (int) (DEVICE_HEIGHT * PROP_LIST_FONT_PERCENT);
        if (imgHeight <= PROP_LIST_FONT_MIN_HEIGHT)
            imgHeight = PROP_LIST_FONT_MIN_HEIGHT;
        return imgHeight;
    }

    /**
     * Integer percentage of the header height. For example, 50 with a 288 px header gives 5000 /
     * 288 = 17. The multiply happens before the divide, so a very large monetaryValue can overflow
     * int first.
     */
    public static int getHeaderSpan(int monetaryValue) {
        return monetaryValue * 100 / getHeaderHeight();
    }

    /**
     * Returns a query fragment such as "&height=38" on a 1920 px screen, meant to be appended to a
     * URL that already has parameters.
     */
    public static String getBRLogoSize() {
        return "&height=" + getPropertyListFontHeight();
    }

    /**
     * Every preference helper here uses the "saprefs" file in mode 0, which is private. defValue
     * is returned when the key is absent. A key stored as another type throws ClassCastException.
     */
    public static int readPrefIntParam(Context c, String parmName, int defValue) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        return settings.getInt(parmName, defValue);
    }

    /**
     * An absent key reads as 0, which loadSigAppId treats as "not set".
     */
    public static int readPrefIntParam(Context c, String parmName) {
        return readPrefIntParam(c, parmName, 0);
    }

    /**
     * An absent key reads as false.
     */
    public static boolean readPrefBoolParam(Context c, String parmName) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        return settings.getBoolean(parmName, false);
    }

    /**
     * commit() writes synchronously, and its success flag is ignored. parmValue is unboxed, so
     * passing a null Boolean throws NullPointerException.
     */
    public static void updatePrefBoolParam(Context c, String parmName, Boolean parmValue) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(parmName, parmValue);
        editor.commit();
    }

    public static void updatePrefIntParam(Context c, String parmName, int parmValue) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(parmName, parmValue);
        editor.commit();
    }

    /**
     * Same effect as removePrefParam.
     */
    public static void clearPrefParam(Context c, String parmName) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(parmName);
        editor.commit();
    }

    /**
     * An absent key reads as null, not as an empty string.
     */
    public static String readPrefStringParam(Context c, String parmName) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        return settings.getString(parmName, null);
    }

    /**
     * Passing null as parmValue removes the key; SharedPreferences.Editor.putString defines null
     * that way.
     */
    public static void updatePrefStringParam(Context c, String parmName, String parmValue) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(parmName, parmValue);
        editor.commit();
    }

    public static void removePrefParam(Context c, String parmName) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(parmName);
        editor.commit();
    }

    /**
     * Alias that forwards to doTextRealtor, which in turn calls textRealtor.
     */
    public static void contactThroughSMS(final String prpropid, final Activity c, final BrandingInformation brInfo, String from) {
        doTextRealtor(prpropid, c, brInfo, from);
    }

    /**
     * Logs the call for analytics, builds the dialog title and the log prefix, then delegates to
     * the full overload. The prefix is "P" on a detail screen (an IResultDetail) and "L"
     * elsewhere; it is passed to LogProvider.LogPhoneCall together with the property id.
     */
    public static void doPhoneCall(final String phoneNumber, final String propId, final Activity c, final BrandingInformation brInfo, String from) {
        String brandName = brInfo != null ? brInfo.getBrandName() : "";
        logCallRealtor(c, brandName);
        final String title = brInfo != null ? c.getString(R.string.call_str) + brInfo.getBrandName() + "?" : "Call";
        final String msg = c.getString(R.string.callout_text);
        final String prefix = c instanceof IResultDetail ? "P" : "L";
        doPhoneCall(phoneNumber, propId, c, brInfo, msg, title, prefix, from);
    }

    public static void doTextRealtor(final String prpropid, final Activity c, final BrandingInformation brInfo, String from) {
        textRealtor(c, prpropid, brInfo, from);
    }

    /**
     * Records the call on a new background thread so the LogProvider request does not hold up the
     * UI, then places the call without waiting for the log to finish. A null propid records a
     * support call instead of a listing call. _brandConfig must be non-null: its brand code is
     * read inside the thread, where a NullPointerException ends that thread rather than the
     * caller.
     */
    public static void doPhoneCall(final String phoneNumber, final String propid, final Activity c, final BrandingInformation _brandConfig, final String msg, String title, final String prefix, final String from) {
        final LogProvider logger = new LogProvider(c.getApplicationContext());
        Thread t1 = new Thread() {
            @Override
            public void run() {
                if (propid == null) {
                    logger.LogSupportCall(phoneNumber, _brandConfig.getBrandCode(), from);
                } else {
                    logger.LogPhoneCall(phoneNumber, propid, prefix, _brandConfig.getBrandCode(), from);
                }
            }
        };

        if (!t1.isAlive()) {
            t1.start();
            // When isCallAvailable reports false, the number is shown in a dialog instead of being
            // dialled.
            if (ProjectUtil.isCallAvailable(c.getApplicationContext())) {
                FlurryLogger.logFlurryEvent("01-Contact By Screen", "Call", "Call Accepted");
                initiateCall(phoneNumber, c);
            } else {
                showPhoneNumberDisplayDialog(phoneNumber, c);
            }
        }
    }

    /**
     * With CALL_PHONE granted, ACTION_CALL dials straight away. Without it, ACTION_DIAL opens the
     * dialler pre-filled so the user confirms. For example, "5551234567" becomes the URI
     * tel:5551234567.
     */
    public static void initiateCall(String phoneNumber, Context c) {
        Uri callURI = Uri.parse("tel:" + phoneNumber);
        Intent callIntent;
        if (RequestPermissionHandler.isPermissionGranted(c, Manifest.permission.CALL_PHONE)) {
            callIntent = new Intent(Intent.ACTION_CALL);
        } else {
            callIntent = new Intent(Intent.ACTION_DIAL);
        }
        callIntent.setData(callURI);
        c.startActivity(callIntent);
    }
    /**
     * Display the Number for the Realtor instead of calling him. As the given Device
     * doesn't have the Call Stack
     *
     * @param phoneNum Represents the number of the realtor
     * @param c        {@link android.app.Activity}
     *
     */
    public static void showPhoneNumberDisplayDialog(String phoneNum, Activity c) {

        // OK only closes the dialog. Because of setCancelable(false) below, the back key and
        // outside taps do not.
        DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(false);
        String msg = c.getString(R.string.call_block_text);
        // Every '#' in the call_block_text resource is replaced by the number. A null number
        // leaves the '#' in the text.
        if (msg != null && phoneNum != null) {
            msg = msg.replace("#", phoneNum);
        }
        builder.setMessage(msg);
        builder.setTitle(R.string.make_call_str);
        builder.setNeutralButton(R.string.btn_ok, oklistener);
        AlertDialog alert = builder.create();
        alert.show();

    }

    public static boolean isRatingAvailable(Activity c) {
        String versionNow = getAppVersion(c);
        String versionRated = readPrefStringParam(c, PREFRATED_VERSION);
        boolean isDisableNag = versionNow.equalsIgnoreCase(versionRated);
        if (isDisableNag) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Reads the field, trims it, and writes the trimmed text back, so the call also changes what
     * the user sees. For example, "  abc " becomes "abc" both in the return value and in the
     * field. A null EditText gives "".
     */
    public static String textFromEntry(EditText entry) {
        if (entry == null)
            return "";
        Editable tv = entry.getText();
        int length = tv.length();
        char[] cbuf = new char[length];
        tv.getChars(0, length, cbuf, 0);
        String result = new String(cbuf);
        result = result.trim();
        entry.setText(result);
        return result;
    }

    /**
     * Removes only the stored user id; every other preference key is kept.
     */
    public static void clearEnteredNumber(Activity c) {

        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREFUSERID);
        editor.commit();
    }

    /**
     * Load Location Parameters to the {@link com.lorranix.android.data.SearchProvider}
     * from User Input screen
     *
     * @param c {@link android.content.Context}
     */
    public static void loadSearchParams(Context c) {

        // Copies each part of saLocation into the SearchProvider's advanced search parameters. A
        // missing or empty part is written as "", so no value from an earlier search survives.
        SearchProvider sp = SearchProvider.getInstance();

        // The emptiness tests differ: state and city count whitespace as content, while street and
        // zip are trimmed before the length check.
        String state = saLocation.getState();
        if (state != null && state.length() > 0) {
            sp.setAdvancedSearchParams("state", state);
        } else {
            sp.setAdvancedSearchParams("state", "");
        }
        String city = saLocation.getCity();
        if (city != null && city.length() > 0) {
            sp.setAdvancedSearchParams("city", city);
        } else {
            sp.setAdvancedSearchParams("city", "");
        }
        // A leading all-digit token is split off as the house number. For example, "123 Main St"
        // gives number "123" and street " Main St", with the leading space kept. "Main St" gives
        // number "0" and leaves the street unchanged. Because the token is digits only,
        // replaceFirst's regex reading of it matches literally.
        String street = saLocation.getStreet();
        if (street != null && street.trim().length() > 0) {
            String[] streetToken = null;
            if (street != null && street.trim().length() > 0) {
                streetToken = street.split(" ");
            }
            String streetNum = "";
            if (streetToken != null && streetToken.length > 0) {
                String pattern = "^\\d+$";
                streetNum = streetToken[0].matches(pattern) ? streetToken[0] : "0";
                if (streetToken[0].matches(pattern))
                    street = street.replaceFirst(streetToken[0], "");

            } else
                street = "";
            sp.setAdvancedSearchParams("number", streetNum);
            sp.setAdvancedSearchParams("street", street);
        } else {
            sp.setAdvancedSearchParams("street", "");
            sp.setAdvancedSearchParams("number", "");
        }

        String zip = saLocation.getZip();
        if (zip != null && zip.trim().length() > 0) {
            sp.setAdvancedSearchParams("zip", zip);
        } else {
            sp.setAdvancedSearchParams("zip", "");
        }

    }

    /**
     * Wraps parallel label and icon arrays as type 0 PopupMenuItem rows and shows them through the
     * array overload. choiceIcons must be at least as long as items.
     */
    public static void displayViewTypes(String title, final int pos, final Activity c,
                                        final String[] items, final int[] choiceIcons, DialogInterface.OnClickListener listener) {

        PopupMenuItem[] popItems = new PopupMenuItem[items.length];
        for (int i = 0; i < items.length; i++) {
            popItems[i] = new PopupMenuItem(items[i], choiceIcons[i], 0);
        }
        displayViewTypes(title, pos, c, popItems, listener);

    }

    /**
     * Shows a non-cancelable list dialog. The row at pos is bold, every row shows its icon on the
     * left, and listener receives the tapped index. Only Cancel or a row tap closes it.
     */
    public static void displayViewTypes(String title, final int pos, final Activity act, final PopupMenuItem[] items,
                                        DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(R.string.cancel_str, null);
        ArrayAdapter<PopupMenuItem> o = new ArrayAdapter<PopupMenuItem>(act, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView txt = (TextView) v.findViewById(android.R.id.text1);
                if (position == pos)
                    txt.setTypeface(Typeface.DEFAULT_BOLD);
                else
                    txt.setTypeface(Typeface.DEFAULT);
                txt.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // 5 dp converted to pixels and rounded. For example, density 1.5 gives 7.5 + 0.5 =
                // 8 px, and density 3 gives 15 px.
                int dp5 = (int) (5 * act.getResources().getDisplayMetrics().density + 0.5f);
                txt.setCompoundDrawablePadding(dp5);
                return v;
            }
        };
        builder.setAdapter(o, listener);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Ignores the context and returns the URL held statically by DataProvider.
     */
    public static String getAPIServiceURL(Context c) {

        return DataProvider.api_server_url;
    }

    /**
     * Returns the cached guid, loading it from the GUID_PARAM_NAME preference on first use. A null
     * result is not cached, so the next call reads preferences again.
     */
    public static String getGuid(AppActivity c) {
        if (guid == null)
            guid = readPrefStringParam(c.getApplicationContext(), GUID_PARAM_NAME);
        return guid;
    }

    /**
     * With syncWithExtStorage set, the guid read from external storage replaces the cache and,
     * when found, is copied into preferences. When the file is missing, the cache is cleared and
     * the preference value is returned instead.
     */
    public static String getGuid(AppActivity c, boolean syncWithExtStorage) {
        if (syncWithExtStorage) {
            guid = readGuidFromExternalStorage(c);
            if (guid != null) {
                ProjectUtil.updatePrefStringParam(c.getApplicationContext(), GUID_PARAM_NAME, guid);
            }
        }
        return getGuid(c);
    }

    /**
     * Crashlytics is started before any of initParams' work. initParams ends by setting the state
     * to "RUNNING", and this method then overwrites it with "INITIALIZED", which is the value left
     * once startup finishes.
     */
    public static void initApp(AppActivity c) {
        initCrashLytics(c);
        initParams(c);
        DataProvider.APPLICATION_STATE = "INITIALIZED";
    }

    /**
     * Any exception from Fabric setup is logged and swallowed so startup continues. Nothing
     * happens when BuildConfig.enableCrashlytics is false.
     */
    public static void initCrashLytics(AppActivity c) {
        try {
            if (BuildConfig.enableCrashlytics) {
                Fabric.with(c, new Crashlytics());
            }
        } catch (Exception e) {
            Log.e("AppLauncher", e.getMessage(), e);
        }
    }

    /**
     * Seeds the static state that the rest of the class reads. Sizing from the home template comes
     * first, then the signature app id and the SearchProvider/DataFacade wiring, then appContext,
     * SCALE and the placeholder bitmaps. The database instance must exist before isNewVersion may
     * reset its SQL cache. syncVersionCode runs after the reset, so the reset happens once per
     * version change.
     */
    public static void initParams(AppActivity c) {
        initilizeSize(c.getString(R.string.home_template));
        loadSigAppId(c);
        Context applicationContext = c.getApplicationContext();
        Resources res = c.getResources();
        SearchProvider dp = SearchProvider.getInstance(applicationContext);
        DataFacade.setDataObj(dp);
        DataDictionary.initiate();
        // Makes "{protocol}" in URLs expand to the package name in replaceclientVaiables.
        DataProvider.clientVariables.put("{protocol}", applicationContext.getPackageName());
        ServerCache.clearURLsCash();
        SCHEMA_VERSION = c.getString(R.string.schema);
        appContext = applicationContext;
        SCALE = res.getDisplayMetrics().density;
        RES_DOWNLOADING = BitmapFactory.decodeResource(res, R.drawable.downloading_new);
        NO_PHOTO = BitmapFactory.decodeResource(res, R.drawable.no_photo);
        HomeActivity.refineSettings = null;
        // Create DB
        DBhelper.instanciateDefaultInstace(c);
        // A stored version code of 0 on a first run is lower than any positive manifest code, so
        // the cache reset also runs on first launch.
        if (isNewVersion(applicationContext)) {
            DBhelper.getDefaultInstace().resetSQLCache();
            syncVersionCode(c);
        }
        // -1 marks a missing preference. In that case the default view is taken from the
        // default_view resource, which must parse as an int, and then stored; later starts read
        // the stored value instead.
        int defDisplay = readPrefIntParam(c, "default_view_new", -1);
        if (defDisplay == -1) {
            defDisplay = Integer.parseInt(c.getString(R.string.default_view));
            updatePrefIntParam(c, "default_view_new", defDisplay);
        }
        DataProvider.APPLICATION_STATE = "RUNNING";
        // A saved agent id becomes the "{AGENTID}" URL variable that replaceclientVaiables
        // expands.
        String agentId = ProjectUtil.readPrefStringParam(c, ProjectUtil.AGENT_ID);
        if (agentId != null) {
            DataProvider.clientVariables.put("{AGENTID}", agentId);
        }
        startCrashLogging(c);
    }

    /**
     * Installs a CrashReporter in front of whatever default handler is current, passing the
     * previous handler to it. restartApp reaches this method again through initParams, wrapping
     * the handler once more on each restart.
     */
    protected static void startCrashLogging(AppActivity c) {
        // Set up the crash logger so we can see what happened after a crash.
        ConnectivityManager cm = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread
                .getDefaultUncaughtExceptionHandler(), cm, c
                .getApplicationContext()));
    }

    /**
     * Parses a two-level JSON object into nested maps of strings. For example,
     * {"a":{"x":1,"y":"z"}} gives {a={x=1, y=z}}, with 1 turned into the string "1". Invalid JSON,
     * or a top-level value that is not an object, throws JSONException, and the whole result is
     * null rather than partial.
     */
    public static Map<String, Map<String, String>> getMapFromJsonString(String jsonString) {

        try {
            Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
            JSONObject jObject = new JSONObject(jsonString);
            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject jsonObject = jObject.getJSONObject(key);
                Iterator<String> internalIterator = jsonObject.keys();
                Map<String, String> rowMap = new HashMap<String, String>();
                while (internalIterator.hasNext()) {
                    String loopKey = internalIterator.next();
                    String loopVal = jsonObject.getString(loopKey);
                    rowMap.put(loopKey, loopVal);
                }
                resultMap.put(key, rowMap);
            }
            return resultMap;
        } catch (JSONException ex) {
            Log.i(TAG, "Exception parsing to Map", ex);
            return null;
        }
    }

    /**
     * Passes unit -1, which leaves unitpos out of the filters.
     */
    public static void showPropertyDetails(Activity c, PlaceResults pr, int index) {
        showPropertyDetailsWithUnit(c, pr, index, -1);
    }

    /**
     * The results reach the detail screen through DataDictionary rather than through the intent:
     * they are stored under "searchresults", and only that key travels, as "chacheParam". The
     * intent uses action "ResultDetail" with the package and the detail template id (default "1")
     * as categories, so the activity whose filter declares that template is chosen.
     */
    public static void showPropertyDetailsWithUnit(Activity c, PlaceResults pr, int index, int unit) {
        DataDictionary.getInstance().putData("searchresults", pr);
        String detailTemplate = APP_CONFIG.getValue(DETAIL_SCREEN_TEMPLATE);
        if (detailTemplate == null) {
            detailTemplate = "1";
        }

        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("searchpos", index);
        if (unit >= 0)
            filters.put("unitpos", unit);

        List<String> category = new ArrayList<String>();
        category.add(c.getPackageName());
        category.add(detailTemplate);

        filters.put("chacheParam", "searchresults");
        sendIntentWithFiltersAndCategory(c, "ResultDetail", filters, null, category, false);
    }

    /**
     * Images in the HTML are fetched asynchronously by URLImageParser and appear as each download
     * finishes. LinkMovementMethod makes the anchors tappable.
     */
    public static void loadHTMLIntoTextView(TextView descView2, String html, Context c) {
        Spanned watchText = Html.fromHtml(html, new URLImageParser(descView2, c), null);
        descView2.setMovementMethod(LinkMovementMethod.getInstance());
        descView2.setLinksClickable(true);
        descView2.setText(watchText);
    }

    /**
     * Single-choice dialog for the area views. Item positions 0 to 4 equal HOMES_FOR_SALE through
     * AREA_STATS, so the tapped index can be compared with areaViewDataType and used directly in
     * the switch. altView is forwarded to the search screen as its default view.
     */
    public static void displayAreaViewDialog(final Activity c, int currentChoice, int altView) {
        final String[] items = {"Homes For Sale",
                "Rentals",
                "Pictures",
                "Wikipedia",
                "Stats"};

        final int otherView = altView;

        AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(false);
        builder.setTitle("Area Overview");
        builder.setIcon(R.drawable.area);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", null);
        builder.setSingleChoiceItems(items, currentChoice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                dialog.cancel();
                // Picking the current view again only closes the dialog; no screen is opened and
                // no analytics event is sent.
                if (areaViewDataType == item) {
                    return;
                }

                String apiUrl = DataProvider.getBaseURL();
                StringBuilder showAreaURL = new StringBuilder();
                Intent intent = null;
                switch (item) {
                    // Both search cases copy the shared saLocation into the search parameters, set
                    // the application type, and start search type 11 through callSearchResults.
                    case HOMES_FOR_SALE:
                        SearchProvider sp = SearchProvider.getInstance();
                        loadSearchParams(c);
                        if (sp != null)
                            sp.setApplication("FOR_SALE");
                        setAreaViewDataType("FOR_SALE");
                        callSearchResults(c, 11, otherView);
                        break;
                    case HOMES_FOR_RENT:
                        SearchProvider sp1 = SearchProvider.getInstance();
                        loadSearchParams(c);
                        if (sp1 != null)
                            sp1.setApplication("FOR_RENT");
                        setAreaViewDataType("FOR_RENT");
                        callSearchResults(c, 11, otherView);
                        break;
                    case PANORAMIA_PICS:
                        setAreaViewDataType("PANORAMIO");
                        // The URL is built from the base URL, the page, ";jsessionid=", the
                        // session id, "?", the location query and the screen size. encode() then
                        // escapes spaces and similar characters before the URL goes to the web
                        // view activity.
                        showAreaURL.append(apiUrl).append("Panoramio.jsp;jsessionid=")
                                .append(DataProvider._jsessionid).append("?")
                                .append(saLocation.toURLString())
                                .append("&width=")
                                .append(DEVICE_WIDTH)
                                .append("&height=")
                                .append(DEVICE_HEIGHT);
                        intent = new Intent();
                        intent.setClassName(c, getWebViewActivityClass());
                        intent.putExtra("url", encode(showAreaURL.toString()));
                        intent.putExtra("popup", "true");
                        intent.putExtra("area", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(intent);
                        break;
                    case WIKIPEDIA:
                        setAreaViewDataType("WIKI");
                        showAreaURL.append(apiUrl).append("Wiki.jsp;jsessionid=")
                                .append(DataProvider._jsessionid).append("?")
                                .append(saLocation.toURLString())
                                .append("&width=")
                                .append(DEVICE_WIDTH)
                                .append("&height=")
                                .append(DEVICE_HEIGHT);
                        intent = new Intent();
                        intent.setClassName(c, getWebViewActivityClass());
                        intent.putExtra("url", encode(showAreaURL.toString()));
                        intent.putExtra("popup", "true");
                        intent.putExtra("area", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(intent);
                        break;

                    // Stats opens the GroupMenu activity rather than a web page.
                    case AREA_STATS:
                        setAreaViewDataType("STATS");
                        intent = new Intent();
                        intent.setClassName(c, "com.lorranix.android.results.GroupMenu");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(intent);
                        break;
                }
                // The event is logged with the English label of the chosen item.
                logAreaFlurryEvent(c, items[item]);

            }

            private void logAreaFlurryEvent(Activity c, String item) {
                FlurryLogger.logFlurryEvent("01-Area", "Selected", item);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Escapes only space, '[', ']', newline and '#'. For example, "a b#c" becomes "a%20b%23c". '%'
     * and other reserved characters pass through, so an already encoded URL is not encoded a
     * second time.
     */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }

        return s.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("\n", "%0A").replace("#", "%23");
    }

    /**
     * Lazy accessor that treats 0 as "not loaded": with a context it reloads, and with null it
     * returns the current value, which may be 0.
     */
    public static int getSignatureAppId(Context c) {
        if (signatureAppId == 0 && c != null) {
            loadSigAppId(c);
        }
        return signatureAppId;
    }

    /**
     * Prefers the stored value. When that is 0, it parses the signature_app_id resource and stores
     * it, so later loads read the preference. A non-numeric resource throws NumberFormatException.
     */
    public static void loadSigAppId(Context c) {
        signatureAppId = readPrefIntParam(c, SIG_APPID_PARAM);
        if (signatureAppId == 0) {
            String sigApp = c.getString(R.string.signature_app_id);
            if (sigApp != null) {
                signatureAppId = Integer.parseInt(sigApp);
                updatePrefIntParam(c, SIG_APPID_PARAM, signatureAppId);
            }
        }
    }

    /**
     * Parses an XML string into a Response with the Simple XML Persister, with no network call,
     * then marks menu groups. getBytes uses the platform default charset. Any parse failure is
     * logged and gives null.
     */
    public static Response bypassServerAction(String response) {
        ByteArrayInputStream stream = new ByteArrayInputStream(response.getBytes());
        Serializer persistor = new Persister();
        try {
            Response result = persistor.read(Response.class, stream);
            rePhraceResponse(result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Null-safe entry point: does nothing unless the response has a main menu containing a menu.
     */
    public static void rePhraceResponse(Response result) {
        if (result != null) {
            MainMenu mainMenu = result.getMainMenu();
            Menu menu = mainMenu != null ? mainMenu.getMenu() : null;
            if (menu != null) {
                markMenuGroup(menu);
            }
        }
    }

    /**
     * Walks the menu tree depth first. A menu gets type 1 when one of its items has type
     * MENU_GROUP (case-insensitive), and the loop then stops, so items after that first group item
     * are not visited and their sub-menus keep their type. reOrganizeMenu acts only on menus
     * marked this way.
     */
    public static void markMenuGroup(Menu menu) {
        if (menu == null) {
            return;
        }
        List<MenuItem> menuItems = menu.getMenuItems();
        if (menuItems != null) {
            for (MenuItem menuItem : menuItems) {
                markMenuGroup(menuItem.getMenu());
                if ("MENU_GROUP".equalsIgnoreCase(menuItem.getMenuType())) {
                    menu.setMenuType(1);
                    break;
                }
            }
        }
    }

    /**
     * Uses the error_title string as the dialog title.
     */
    public static void doAlertDialog(final String err, final Activity c, final boolean shouldFinish) {
        doAlertDialog(err, c.getString(R.string.error_title), c, shouldFinish);
    }

    /**
     * With shouldFinish set, pressing OK also finishes the activity after the dialog closes.
     */
    public static void doAlertDialog(final String err, final String title, final Activity c, final boolean shouldFinish) {
        DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (shouldFinish)
                    c.finish();
            }
        };
        doAlertDialog(err, title, c, oklistener);
    }

    public static void doAlertDialog(final String err, final Activity c, DialogInterface.OnClickListener oklistener) {
        doAlertDialog(err, c.getString(R.string.error_title), c, oklistener);
    }

    /**
     * Same non-cancelable dialog as the four-argument overload, plus a Cancel button. A null
     * listener still dismisses the dialog when its button is pressed.
     */
    public static void doAlertDialog(final String err, final String title, final Activity c, DialogInterface.OnClickListener oklistener, DialogInterface.OnClickListener cancellistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(false);
        builder.setIcon(R.drawable.icon);
        String msg = err;
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton(R.string.btn_ok, oklistener);
        builder.setNegativeButton(R.string.cancel_str, cancellistener);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        Log.i("App Status", "Alert showed");
    }

    /**
     * Not cancelable, so the user must press OK; the listener decides what happens next.
     */
    public static void doAlertDialog(final String err, final String title, final Activity c, DialogInterface.OnClickListener oklistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setCancelable(false);
        builder.setIcon(R.drawable.icon);
        String msg = err;
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton(R.string.btn_ok, oklistener);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        Log.i("App Status", "Alert showed");
    }

    /**
     * Blanks the shared location with empty strings rather than nulls, so a following
     * loadSearchParams writes "" for each part.
     */
    public static void clearSALocationParams() {
        saLocation.setLat("");
        saLocation.setLon("");
        saLocation.setCity("");
        saLocation.setStreet("");
        saLocation.setCity("");
        saLocation.setState("");
        saLocation.setZip("");
        saLocation.setDisplayAddress("");
    }

    /**
     * Copies field by field into the existing saLocation object instead of replacing it, so every
     * holder of that reference stays in step. newAddress must be non-null.
     */
    public static void copyToSALocationParams(Address newAddress) {
        saLocation.setLat(newAddress.getLat());
        saLocation.setLon(newAddress.getLon());
        saLocation.setCity(newAddress.getCity());
        saLocation.setStreet(newAddress.getStreet());
        saLocation.setCity(newAddress.getCity());
        saLocation.setState(newAddress.getState());
        saLocation.setZip(newAddress.getZip());
        saLocation.setDisplayAddress(newAddress.getDisplayAddress());
    }

    /**
     * A null context falls back to appContext. "0" is returned when no context is available or the
     * package lookup fails.
     */
    public static String getAppVersion(Context c) {
        if (c == null)
            c = appContext;
        String appVersion = "0";
        if (c != null) {
            PackageManager pkgManager = c.getPackageManager();
            PackageInfo info;
            try {
                info = pkgManager.getPackageInfo(c.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return appVersion;
    }

    /**
     * Returns versionCode, or 0 when the lookup fails. The context must be non-null.
     */
    public static int getAppVersionCode(Context c) {
        int appVersionCode = 0;
        PackageManager pkgManager = c.getPackageManager();
        PackageInfo info;
        try {
            info = pkgManager.getPackageInfo(c.getPackageName(), 0);
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return appVersionCode;
    }

    public static void openBrowser(Activity c, String url) {
        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
            url = HTTP + url;
        }
        url = replaceclientVaiables(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        Log.i("URL", url);
        showIntentOptions(c, c.getString(R.string.chose_browser_title), intent, false);
    }

    /**
     * Contact dialog with no request type.
     */
    public static void displayContactDialog(final Activity c, final BrandingInformation binfo, final AbstractPlace p, String from) {
        displayContactDialog(c, binfo, p, null, from);
    }

    /**
     * Builds a bottom sheet of contact actions for the listing's agent or broker. Call appears
     * when a phone number is known, email when an address is known, and text only when there is a
     * phone number at brand level 4. binfo must be non-null, because its brand level is read
     * directly.
     */
    public static void displayContactDialog(final Activity c, final BrandingInformation binfo, final AbstractPlace p, final String requestType, String from) {
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
        ContactInfo con = binfo != null ? binfo.getContactInfo() : null;
        SearchProvider sp = SearchProvider.getInstance();
        Response loginResp = sp.getLoginServerResp();
        boolean isAgent = false;
        // The user counts as an agent when any authentication action in the login response is
        // professional. On HomeActivity this check is skipped, so the non-agent labels are used
        // there.
        if ((loginResp != null) && !(c instanceof HomeActivity)) {
            Authenticate authentication = loginResp.getAuthenticate();
            List<AuthenticationAction> auths = authentication != null ? authentication.getAuthenticationActionList() : null;
            if (auths != null) {
                for (AuthenticationAction action : auths) {
                    if (action.isProfessional()) {
                        isAgent = true;
                        break;
                    }
                }
            }
        }
        String phoneNumber = null;
        String contactEmail = null;
        // At brand level 4, phone and email come from the contact info first; at other levels the
        // brand's own number is used.
        if (binfo.getBrandLevel() == 4) {
            phoneNumber = con != null ? con.getPhone() : null;
            contactEmail = con != null ? con.getEmail() : null;
        }
        String email = binfo != null ? binfo.getEmail() : null;
        if (phoneNumber == null)
            phoneNumber = binfo != null ? binfo.getBrandNumber() : null;
        String name = binfo != null ? binfo.getBrandName() : null;
        // The contact email replaces only the fallback taken from the branding XML, and only when
        // binfo.getEmail() returned null.
        if (email == null && binfo != null && binfo.getBrinfoXmlObject() != null) {
            email = binfo.getBrinfoXmlObject().getEmail();
            if (contactEmail != null && contactEmail.length() > 0) {
                email = contactEmail;
            }
        }
        // A place that is not a Property gets the id "0". openDefaultEmailClient later drops ids
        // of two characters or fewer.
        String propId = p != null && p instanceof Property ? ((Property) p).getPropertyId() : "0";
        if (phoneNumber != null && phoneNumber.length() > 0) {
            items.add(new PopupMenuItem(c.getString(isAgent ? R.string.call_listing_agent_str : R.string.call_to_see_str), Integer.valueOf(R.drawable.call_broker_v2), Integer.valueOf(PopupMenuItem.TYPE_CALL)));
        }
        if (email != null && email.length() > 0) {
            items.add(new PopupMenuItem(c.getString(isAgent ? R.string.email_listing_agent_str : R.string.email_for_info), Integer.valueOf(R.drawable.email_broker_v2), Integer.valueOf(PopupMenuItem.TYPE_EMAIL)));
        }
        if (phoneNumber != null && phoneNumber.length() > 0 && binfo.getBrandLevel() == 4) {
            items.add(new PopupMenuItem(c.getString(isAgent ? R.string.text_listing_agent : R.string.text_for_info), Integer.valueOf(R.drawable.text_broker_v2), Integer.valueOf(PopupMenuItem.TYPE_TEXT)));
        }
        String contactMsg = null;
        // With no action available, a message is shown instead of the contact header. The agent
        // wording is used for professional users.
        if (items.size() < 1) {
            if (isAgent)
                contactMsg = c.getString(R.string.no_listing_agent_contact);
            else
                contactMsg = c.getString(R.string.no_contact_info);
        }
        final PopupMenuItem[] itemsDisplay = new PopupMenuItem[items.size()];
        items.toArray(itemsDisplay);
        final String phoneNumber1 = phoneNumber;
        final String propId1 = propId;
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(c);
        String contactName = null;
        String brandName = null;
        String image = null;
        // Contact info supplies the photo, name, message and company. Its message replaces
        // contactMsg, so when contact info exists the header shows con.getMessage(), or the photo
        // and name when that message is null.
        if (con != null) {
            AgentPhoto photo = con.getAgentPhoto();
            image = photo != null ? photo.getImageURL() : null;
            // A timestamp parameter taken from the photo's last-modified value is appended, so a
            // changed photo gets a new URL. For example, ".../p.jpg" becomes
            // ".../p.jpg?timestamp=T"; a URL that already contains '?' gets "&timestamp=T".
            image = image != null ? image + (image.contains("?") ? "&" : "?") + "timestamp=" + photo.getLastModifed() : image;
            contactName = con.getName();
            contactMsg = con.getMessage();
            brandName = con.getCompanyName();
        } else {
            brandName = binfo.getBrandName();
        }
        contactName = contactName != null ? contactName : name;
        View titleBar = View.inflate(c, R.layout.contact_title_view_v2, null);
        View vHeader = View.inflate(c, R.layout.contact_popup_header, null);
        TextView txtName = (TextView) vHeader.findViewById(R.id.agentName);
        TextView txtMsg = (TextView) vHeader.findViewById(R.id.subText);
        ImageView img = (ImageView) vHeader.findViewById(R.id.agentPhoto);
        if (contactMsg == null) {
            if (image != null) {
                // Requests an 80 dp square from the server, expressed in pixels; with SCALE 2.0
                // that is height=160&width=160. Glide loads it asynchronously into the header
                // image.
                image += (image.contains("?") ? "&" : "?") + "height=" + ProjectUtil.getPixels(80) + "&width=" + ProjectUtil.getPixels(80);
                Log.i("URL", image);
                Glide.with(c).load(image).into(img);
            } else {
                // Without a photo, level 4 shows the generic agent image and other levels show the
                // app icon.
                if (binfo.getBrandLevel() == 4) {
                    img.setImageResource(R.drawable.no_agent_photo);
                } else
                    img.setImageResource(R.drawable.icon);
            }
        }

        txtName.setText(contactName);
        // A message takes over the whole header: the name and photo are hidden.
        if (contactMsg != null) {
            txtMsg.setText(contactMsg);
            txtMsg.setVisibility(View.VISIBLE);
            txtName.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
        } else {
            if (brandName != null) {
                txtMsg.setText(brandName);
                txtMsg.setVisibility(View.VISIBLE);
            } else
                txtMsg.setVisibility(View.GONE);
            txtName.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
        }
        ListView lv = (ListView) titleBar.findViewById(R.id.contactOptions);
        // The header view occupies list position 0, which is why the click handler shifts
        // positions by one.
        lv.addHeaderView(vHeader);
        // Rows are single-line with an ellipsis, and a row without an icon hides its image view.
        final ArrayAdapter<PopupMenuItem> o = new ArrayAdapter<PopupMenuItem>(c, R.layout.simple_image_text_item, R.id.textView1, itemsDisplay) {
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView txt = (TextView) v.findViewById(R.id.textView1);
                txt.setSingleLine();
                txt.setEllipsize(TextUtils.TruncateAt.END);
                int icon = itemsDisplay[position].icon;
                ImageView img = (ImageView) v.findViewById(R.id.imageView1);
                if (icon > 0) {
                    img.setImageResource(icon);
                    img.setVisibility(View.VISIBLE);
                } else {
                    img.setVisibility(View.GONE);
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
                // Indents each icon by a quarter of the screen width, for example 270 px on a 1080
                // px wide screen.
                lp.setMargins(ProjectUtil.DEVICE_WIDTH / 4, 0, 0, 0);
                return v;
            }
        };
        lv.setAdapter(o);
        final String from1 = from;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the header. Action rows start at 1 and map to itemsDisplay[pos -
                // 1].
                if (pos < 1) {
                    return;
                }
                PopupMenuItem item = itemsDisplay[pos - 1];
                bottomSheetDialog.cancel();
                switch (item.type) {
                    case PopupMenuItem.TYPE_CALL:
                        doPhoneCall(phoneNumber1, propId1, c, binfo, from1);

                        break;
                    case PopupMenuItem.TYPE_TEXT:
                        contactThroughSMS(propId1, c, binfo, from1);
                        break;
                    case PopupMenuItem.TYPE_EMAIL:
                        // Takes the brand email, or the branding XML email when that is null.
                        String toEmail = binfo != null ? binfo.getEmail() : null;
                        if (toEmail == null && binfo.getBrinfoXmlObject() != null) {
                            toEmail = binfo.getBrinfoXmlObject().getEmail();
                        }
                        emailRealtor(c, p, requestType, toEmail, propId1, binfo, from1);
                        break;
                }
            }
        });
        lv.setFooterDividersEnabled(true);
        View btCancel = titleBar.findViewById(R.id.cancelContact);
        // The cancel view in the sheet's title layout closes the sheet without running any action.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.cancel();
            }
        });
        bottomSheetDialog.setContentView(titleBar);
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) titleBar.getParent());
        // A peek height of 2000 px lets the sheet open showing up to that much content instead of
        // a short peek.
        mBehavior.setPeekHeight(2000);
        bottomSheetDialog.show();

    }

    /**
     * Reports only whether the GPS provider is enabled; network location is not considered.
     */
    public static boolean isGPSEnabled(Context c) {
        LocationManager manager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Yes opens the system location settings. The back key and outside taps do not dismiss the
     * dialog.
     */
    public static void showGPSDisabledAlertToUser(final Activity parent) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parent);
        alertDialogBuilder.setMessage(parent.getResources().getString(R.string.no_gps))
                .setCancelable(false)
                .setPositiveButton(parent.getString(R.string.dialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                parent.startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.cancel_str,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Opens the in-app lead form through an intent with action "ContactForm", plus categories for
     * the form type and the package, so the filter for that form type is chosen. A level 4 brand
     * may set its own form type; otherwise LEAD_FORM_TYPE from the login response config is used,
     * or "0" without a config. Any exception, including a null brInfo or no matching activity,
     * falls back to openDefaultEmailClient.
     */
    public static void emailRealtor(Activity c, AbstractPlace place, String requestType, String email, String propid, BrandingInformation brInfo, String from) {
        String name = brInfo != null ? brInfo.getBrandName() : null;
        Intent intent = getIntentForFilterString(c, "ContactForm", null);
        CrashReporter.logCrashLyticsLog("Email Realtor");
        try {
            SearchProvider sp = SearchProvider.getInstance();
            Response resp = sp.getLoginServerResp();
            AppConfig config = resp != null ? resp.getAppConfig() : null;
            ContactInfo con = brInfo != null ? brInfo.getContactInfo() : null;
            String formType = brInfo.getBrandLevel() == 4 && con != null ? con.getLeadFormType() : null;
            if (formType == null || formType.length() < 1) {
                formType = config != null ? config.getValue("LEAD_FORM_TYPE") : "0";
            }
            intent.addCategory(formType);
            intent.addCategory(c.getPackageName());
            // The form receives the recipient, origin, brand code, request type and, when known,
            // the property id as extras.
            intent.putExtra("to", email);
            intent.putExtra("origin", from);
            intent.putExtra("brandCode", brInfo.getBrandCode());
            intent.putExtra("requestType", requestType);
            if (propid != null)
                intent.putExtra("propid", propid);
            c.startActivity(intent);
            logLeadForm(c, name);
        } catch (Exception ex) {
            openDefaultEmailClient(c, place, requestType, email, propid, name);
        }
    }

    /**
     * doSearch asks the server for the SMS text through SearchProvider.getTextBroker; doneLoading
     * then opens the SMS app addressed to the contact phone with that body. A null or empty propid
     * sends no property id. When no response or no message comes back, nothing is opened. brinfo
     * must be non-null, since its brand code is read.
     */
    public static void textRealtor(final Activity c, final String propid, final BrandingInformation brinfo, String from) {
        final String name = brinfo != null ? brinfo.getBrandName() : null;
        final ContactInfo con = brinfo != null ? brinfo.getContactInfo() : null;
        final String contactNumber = con != null ? con.getPhone() : null;
        CrashReporter.logCrashLyticsLog("Text Realtor");
        final SearchProvider sp = SearchProvider.getInstance();
        if (sp != null) {
            new SearchRunnable(c) {
                SMSMessage smsText = null;

                @Override
                protected void doSearch() {
                    Response resp = null;
                    if (propid != null && propid.length() > 0) {
                        resp = sp.getTextBroker(propid, brinfo.getBrandCode(), contactNumber, from);

                    } else {
                        resp = sp.getTextBroker(null, brinfo.getBrandCode(), contactNumber, from);
                    }
                    if (resp != null) {
                        smsText = resp.getSmsMessage();
                        logTextRealtor(c, name);
                    }
                }

                @Override
                protected void doneLoading() {
                    // The server may not return a message when the request fails
                    if (smsText != null) {
                        sendSMS(c, smsText.getBody(), contactNumber);
                    }
                }
            }.go();
        }

    }

    /**
     * Last-resort email path to the SendEmail activity. The property id is attached only when
     * there is a place and the id is longer than two characters, which excludes the "0" given to
     * non-Property places. propid must be non-null whenever place is non-null.
     */
    private static void openDefaultEmailClient(Activity c, AbstractPlace place, String requestType, String email, String propid, String name) {
        logEmailRealtor(c, name);
        Intent intent = new Intent();
        intent.setClassName(c, "com.lorranix.android.util.SendEmail");
        intent.putExtra("to", email);
        intent.putExtra("requestType", requestType);
        if (place != null && propid.length() > 2)
            intent.putExtra("propid", propid);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(intent);
    }

    /**
     * The four log* helpers each send four analytics events, and only when the activity is one of
     * the screens that getEvent recognizes.
     */
    private static void logLeadForm(Activity c, String brand) {
        String activityName = getEvent(c);
        if (activityName != null) {
            FlurryLogger.logFlurryEvent(activityName, "Contact Request Sent", "Agent/Broker Lead form");
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Agent/Broker Lead form", activityName);
            FlurryLogger.logFlurryEvent("01 - Contact summary Linked/Brand Apps", "Agent/Broker Lead form", brand);
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Summary", "Agent/Broker Lead form");
        }

    }

    private static void logEmailRealtor(Activity c, String brand) {
        String activityName = getEvent(c);
        if (activityName != null) {
            FlurryLogger.logFlurryEvent(activityName, "Contact Request Sent", "Email");
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Email", activityName);
            FlurryLogger.logFlurryEvent("01 - Contact summary Linked/Brand Apps", "Email", brand);
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Summary", "Email");
        }
    }

    private static void logCallRealtor(Activity c, String brand) {
        String activityName = getEvent(c);
        CrashReporter.logCrashLyticsLog("Call Realtor");
        if (activityName != null) {
            FlurryLogger.logFlurryEvent(activityName, "Contact Request Sent", "Phone");
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Call", activityName);
            FlurryLogger.logFlurryEvent("01 - Contact summary Linked/Brand Apps", "Call", brand);
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Summary", "Call");
        }
    }

    private static void logTextRealtor(Activity c, String brand) {
        String activityName = getEvent(c);
        CrashReporter.logCrashLyticsLog("Text Realtor");
        if (activityName != null) {
            FlurryLogger.logFlurryEvent(activityName, "Contact Request Sent", "Text");
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Text", activityName);
            FlurryLogger.logFlurryEvent("01 - Contact summary Linked/Brand Apps", "Text", brand);
            FlurryLogger.logFlurryEvent("01-Contact By Screen", "Summary", "Text");
        }
    }

    /**
     * When an activity implements several of these types, the first match wins. Any other activity
     * returns null, and the calling logger then sends nothing.
     */
    private static String getEvent(Activity c) {
        String activityName = null;
        if (c instanceof ISearchResultsList)
            activityName = "01-Search Results List View";
        else if (c instanceof IResultDetail)
            activityName = "01-Property Details";
        else if (c instanceof PhotoView) {
            activityName = "01-Search results Photo/Gallery View";
        } else if (c instanceof ISearchResultsMap) {
            activityName = "01-Search Results Map View";
        }

        return activityName;
    }

    /**
     * Checks whether any installed app resolves a maps view URL. Any exception is logged and read
     * as "unavailable".
     */
    public static boolean isTurnByTurnNavAvailable(Activity c) {
        try {
            String url = "http://maps.google.com/maps?q=loc:";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.setData(Uri.parse(url));
            ComponentName cm = intent.resolveActivity(c.getPackageManager());
            if (cm != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("ResultDetail", "Turn by Turn Navigation Acquisition failed", e);
            return false;
        }
    }

    /**
     * Joins street, city, state and zip with '+', skipping null parts. For example, "1 Main",
     * "Town", "CA" and a null zip give "1 Main+Town+CA+". Spaces inside the parts are left as they
     * are.
     */
    public static void triggerNavigation(Activity c, AbstractPlace p) {
        double lat = p.getLatitude();
        double lon = p.getLongitude();
        String addr = (p.getStreet() != null ? p.getStreet() + "+" : "") + (p
                .getCity() != null ? p.getCity() + "+" : "")
                + (p.getState() != null ? p.getState() + "+" : "")
                + (p.getZip() != null ? p.getZip() : "");

        showNavigation(c, lat, lon, addr);
    }

    /**
     * The intent is resolved before it is started, so a missing maps handler shows a toast instead
     * of throwing. ActivityNotFoundException is also caught and shown as a toast.
     */
    public static void showNavigation(Activity c, double lat, double lon,
                                      String addr) {
        String url;
        url = "http://maps.google.com/maps?q=" + addr;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setData(Uri.parse(url));
        try {
            ComponentName cm = intent.resolveActivity(c.getPackageManager());
            if (cm != null) {
                c.startActivity(intent);
            } else {
                Toast.makeText(c, "Google Navigation is Not Available",
                        Toast.LENGTH_LONG).show();
            }

        } catch (ActivityNotFoundException e) {
            Log.e("ResultDetail", "Turn by Turn Navigation Launching failed", e);
            Toast.makeText(c, R.string.navigation_not_available,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null DataProvider.APPLICATION_STATE is treated as destroyed; initApp sets the state to a
     * non-null value.
     */
    public static boolean isAppDestroyed() {
        return (DataProvider.APPLICATION_STATE) == null;
    }

    public static boolean isAppKilled(Activity c) {
        if (isAppDestroyed()) {
            Intent intent = new Intent();
            intent.setClassName(c.getApplicationContext(),
                    getLoginActionClass(c.getApplicationContext()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DataProvider.APPLICATION_STATE = "KILLED";
            return false;
        }
        return false;
    }

    /**
     * Removes four keys, one of which has the same name as the preferences file. Other keys, such
     * as the guid and the tokens, remain.
     */
    public static void clearAllData(Activity c) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(PREFSNAME);
        editor.remove(PREFUSERID);
        editor.remove(PREFDISABLENAG);
        editor.remove(PREFLOGINCOUNT);
        editor.commit();
    }

    public static void disableNagging(Activity c) {
        SharedPreferences settings = c.getSharedPreferences(PREFSNAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFDISABLENAG, true);
        editor.commit();
    }

    /**
     * The login activity class name comes from the app_login_class resource; a null context gives
     * "".
     */
    public static String getLoginActionClass(Context c) {
        if (c != null)
            return c.getString(R.string.app_login_class);
        else
            return "";
    }

    /**
     * CLEAR_TOP removes any activities above an existing login activity in the task, and the
     * current activity is then finished.
     */
    public static void relaunchApp(AppActivity c) {

        Intent intent = new Intent();
        intent.setClassName(c.getApplicationContext(),
                getLoginActionClass(c.getApplicationContext()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(intent);
        c.finish();

    }

    /**
     * Runs the full initialization again before returning to the login screen.
     */
    public static void restartApp(AppActivity c) {
        initApp(c);
        relaunchApp(c);
    }

    /**
     * Flattens a type 1 menu by one level: each item is followed by its former sub-menu items, and
     * its own sub-menu is cleared. For example, A(a1, a2) and B become A, a1, a2, B. The
     * reorganize flag stops a second call from flattening again, and deeper nesting under a1 is
     * left as it was.
     */
    public static void reOrganizeMenu(Menu menu) {
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        if ((menu.getMenuType() == 1) && !menu.isReorganizeDone()) {
            for (MenuItem item : menu.getMenuItems()) {
                Menu subMenu = item.getMenu();
                item.setMenu(null);
                menuItems.add(item);
                List<MenuItem> subItems = subMenu != null ? subMenu.getMenuItems() : null;
                Iterator<MenuItem> itr = subItems != null ? subItems.iterator() : null;
                if (itr != null) {
                    while (itr.hasNext()) {
                        menuItems.add(itr.next());
                    }
                }
            }
            if (menuItems.size() > 0) {
                // An empty result keeps the original list, but the done flag is set in either
                // case.
                menu.setMenuItems(menuItems);
            }
            menu.setReorganizeDone(true);
        }
    }

    /**
     * Targets the activity with action "Home" whose filter declares the current home template and
     * the package. When this activity was opened by an ACTION_VIEW link, NEW_TASK replaces
     * CLEAR_TOP, because setFlags overwrites the flags rather than adding to them.
     */
    public static void goHome(Activity c) {
        Intent intent = new Intent("Home");
        intent.addCategory(c.getString(R.string.home_template));
        intent.addCategory(c.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Intent.ACTION_VIEW.equalsIgnoreCase(c.getIntent().getAction())) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(intent);
        c.finish();
    }

    public static void showHome(Activity c, Uri data) {
        showHomeWithTermsOfUse(c, false, data);
    }

    /**
     * When data is present, the deep-link query and the full URI are passed as extras, along with
     * the terms-of-use flag.
     */
    public static void showHomeWithTermsOfUse(Activity c, boolean showTermsOfUse, Uri data) {
        Intent intent = new Intent("Home");
        if (data != null) {
            intent.putExtra("deeplinkparams", data.getEncodedQuery());
            intent.putExtra("url", data.toString());
        }
        intent.addCategory(c.getString(R.string.home_template));
        intent.addCategory(c.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Intent.ACTION_VIEW.equalsIgnoreCase(c.getIntent().getAction())) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ProjectUtil.SHOW_TERMS_FLAG, showTermsOfUse);
        c.startActivity(intent);
        c.finish();
    }

    /**
     * Returns the index of value in values, or 0 when it is absent or values is empty, so "not
     * found" cannot be told apart from a match at index 0. value must be non-null when values has
     * entries.
     */
    public static int getValuePos(String value, String[] values) {
        if (values == null || values.length < 1) {
            return 0;
        }
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Writes a support email with diagnostic details and lets the user pick an email app. Agent
     * status comes only from the first authentication action: professional and authenticated gives
     * "Yes", not professional gives "No", and professional but not authenticated gives "Logged
     * Out". No action at all counts as not professional.
     */
    public static void sendEmail(Activity c, BrandingInformation brinfo) {
        SearchProvider sp = SearchProvider.getInstance();
        Response resp = sp.getLoginServerResp();
        Authenticate auth = resp != null ? resp.getAuthenticate() : null;
        List<AuthenticationAction> authActions = auth != null ? auth.getAuthenticationActionList() : null;
        int authCount = authActions != null ? authActions.size() : 0;
        AuthenticationAction action = authCount > 0 ? authActions.get(0) : null;
        boolean isAgentAccount = action != null ? action.isProfessional() : false;
        boolean isAuthenticated = action != null ? action.isAuthenticated() : false;
        String auhenticatedAsAgent = null;
        if (isAgentAccount && isAuthenticated) {
            auhenticatedAsAgent = "Yes";

        } else if (!isAgentAccount) {
            auhenticatedAsAgent = "No";
        } else if (isAgentAccount && !isAuthenticated) {
            auhenticatedAsAgent = "Logged Out";
        }
        Context appContext = c.getApplicationContext();
        String guid = ProjectUtil.readPrefStringParam(appContext, GUID_PARAM_NAME);
        String phoneNumber = ProjectUtil.readPrefStringParam(appContext, PHONE_PARAM_NAME);
        String email = ProjectUtil.readPrefStringParam(appContext, EMAIL_PARAM_NAME);
        String userId = ProjectUtil.readPrefStringParam(appContext, PREFUSERID);
        String profileLocale = ProjectUtil.readPrefStringParam(appContext, LOCALE_STRING_CONF);
        String profileCurrency = ProjectUtil.readPrefStringParam(appContext, CURRENCY_STRING_CONF);
        String profileUOM = ProjectUtil.readPrefStringParam(appContext, UNITS_STRING_CONF);
        // The device language comes from the system configuration, not from the app locale that
        // updateAppLocale may have changed.
        Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
        String ip = ProjectUtil.getLocalIpAddress();
        StringBuilder msg = new StringBuilder();
        msg.append("\n\n *** Technical Details ***");
        msg.append("\n\n App Version: ");
        msg.append(getAppVersion(appContext));
        if (guid != null) {
            msg.append("\n GUID: ");
            msg.append(guid);
        }
        if (deviceLocale != null) {
            msg.append("\n Device Language: " + deviceLocale.getLanguage() + "-" + deviceLocale.getCountry());
        }
        if (profileLocale != null) {
            msg.append("\n Profile Language: " + profileLocale);
        }
        if (profileCurrency != null) {
            msg.append("\n Profile Currency: " + profileCurrency);
        }
        if (profileUOM != null) {
            msg.append("\n Profile Unit of Measure: " + profileUOM);
        }
        if (phoneNumber != null) {
            msg.append("\n Phone: ");
            msg.append(phoneNumber);
        }
        if (email != null) {
            msg.append("\n Email: ");
            msg.append(email);
        }
        if (userId != null) {
            msg.append("\n User Id: ");
            msg.append(userId);
        }
        if (ip != null) {
            msg.append("\n IP: ");
            msg.append(ip);
        }
        msg.append("\n Signature App Id: ");
        msg.append(getSignatureAppId(appContext));
        msg.append("\n Title: ");
        msg.append(c.getString(R.string.app_name));
        msg.append("\n Build: ");
        msg.append(c.getString(R.string.build));
        msg.append("\n Brand Name: ");
        msg.append(brinfo != null ? brinfo.getBrandName() : "");

        if (auhenticatedAsAgent != null) {
            msg.append("\n Authenticated as Agent: " + auhenticatedAsAgent);
        }
        msg.append("\n Model: ");
        msg.append(android.os.Build.MODEL);
        msg.append("\n Phone Brand :");
        msg.append(android.os.Build.BRAND);
        msg.append("\n");
        msg.append("\n Carrier :");
        msg.append(SearchProvider.getInstance().getCarrier());
        msg.append("\n");
        msg.append("\n SDK Version: ");
        msg.append(android.os.Build.VERSION.SDK);
        msg.append("\n Android Version: ");
        msg.append(android.os.Build.VERSION.RELEASE);
        msg.append("\n Screen Height: ");
        msg.append(DEVICE_HEIGHT);
        msg.append("\n Screen Width: ");
        msg.append(DEVICE_WIDTH);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        String msgId = c.getString(R.string.support_email);
        // support_email may hold a comma-separated list; "first,second" becomes two recipients,
        // and spaces are not trimmed.
        String[] to = msgId.contains(",") ? msgId.split(",") : new String[]{msgId};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, msg.toString());
        intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.support_email_subject));
        showEmailClientOptions(c, intent, false);
    }

    /**
     * -1 results per page is forwarded unchanged to the search screen.
     */
    public static void callSearchResults(Activity c, int type, int defaultView) {
        callSearchResults(c, type, defaultView, -1);
    }

    /**
     * Starts the "AddressValidateAndSearch" action with searchtype, defaultView and resultsPerPage
     * as int extras.
     */
    public static void callSearchResults(Activity c, int type, int defaultView, int resultsPerPage) {

        Map<String, Object> filters = new HashMap<String, Object>();
        filters.put("searchtype", type);
        filters.put("defaultView", defaultView);
        filters.put("resultsPerPage", resultsPerPage);

        sendIntentWithFilters(c, "AddressValidateAndSearch", filters, false);
    }

    public static Intent getIntentForFilterString(Activity c, String action, Map<String, Object> filters) {
        return getIntentForFilterString(c, action, filters, null);
    }

    /**
     * Builds an implicit intent for action, with the package as a category, so only filters
     * declaring that category match. Integer, String, Boolean, Float and String[] values become
     * typed extras; other Serializable values are added as Serializable, and anything else is
     * skipped. setFlags replaces the whole flag value, so with several flags only the last one
     * iterated remains, and the Set's order decides which one that is.
     */
    public static Intent getIntentForFilterString(Activity c, String action, Map<String, Object> filters, Set<Integer> flags) {
        Intent intent = new Intent(action);
        intent.addCategory(c.getPackageName());
        if (filters != null) {
            Iterator<String> keys = filters.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = filters.get(key);
                if (value instanceof Integer) {
                    intent.putExtra(key, ((Integer) value).intValue());
                } else if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Float) {
                    intent.putExtra(key, ((Float) value).floatValue());
                } else if (value instanceof String[]) {
                    intent.putExtra(key, (String[]) value);
                } else if (value instanceof Serializable) {
                    intent.putExtra(key, (Serializable) value);
                }
            }
        }
        if (flags != null && flags.size() > 0) {
            for (Integer flag : flags) {
                intent.setFlags(flag);
            }
        }
        return intent;
    }

    public static void sendIntentWithFilters(Activity c, String action, Map<String, Object> filters, boolean finish) {
        sendIntentWithFilters(c, action, filters, null, finish);
    }

    /**
     * Optionally finishes the calling activity right after starting the target.
     */
    public static void sendIntentWithFilters(Activity c, String action, Map<String, Object> filters, Set<Integer> flags, boolean finish) {
        Intent intent = getIntentForFilterString(c, action, filters, flags);
        c.startActivity(intent);
        if (finish)
            c.finish();
    }

    /**
     * Adds categories beyond the package one. A filter must declare every category on the intent
     * to match it.
     */
    public static void sendIntentWithFiltersAndCategory(Activity c, String action, Map<String, Object> filters, Set<Integer> flags,
                                                        List<String> category, boolean finish) {
        Intent intent = getIntentForFilterString(c, action, filters, flags);
        if (category != null) {
            for (String cat : category) {
                intent.addCategory(cat);
            }
        }
        c.startActivity(intent);
        if (finish)
            c.finish();
    }

    /**
     * Shows a server message with one button per Command, each with layout weight 5 so the buttons
     * share the row equally. "deeplink" opens the command URL, "exit" finishes the activity, and
     * any other action only closes the dialog. Returns true when a dialog is shown, and false for
     * a null message or null text.
     */
    public static boolean checkUpgradeAvailable(final Message message, final Activity act) {
        if (message != null && message.getMessage() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(message.getTitle());
            builder.setMessage(message.getMessage());
            final LinearLayout layout = new LinearLayout(act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(lp);
            List<Command> commands = message.getCommandList();
            builder.setView(layout);
            final AlertDialog ad = builder.create();
            if (commands != null) {
                for (final Command command : commands) {
                    Button bt = new Button(act);
                    bt.setText(command.getLabel());
                    bt.setTag(command);
                    bt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
                    bt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ad.cancel();
                            Command c = (Command) v.getTag();
                            if ("deeplink".equalsIgnoreCase(c.getAction())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getUrl()));
                                act.startActivity(intent);
                            } else if ("exit".equalsIgnoreCase(c.getAction())) {
                                act.finish();
                            }
                        }
                    });
                    layout.addView(bt);
                }
            }
            ad.show();
            return true;
        }
        return false;

    }

    /**
     * Formats a plain number string as whole currency in the default locale; with a US locale,
     * "250000.6" becomes "$250,001". Non-numeric input throws NumberFormatException.
     */
    public static String formatePrice(String price) {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        nf.setMaximumFractionDigits(0);
        return nf.format(Double.parseDouble(price));
    }

    /**
     * Joins the address lines with commas and no spaces, so "1 Main St" and "Town" give "1 Main
     * St,Town". A null line adds nothing, not even its comma. With no lines maxLines is -1 and the
     * result is empty.
     */
    public static String getDisplayAddress(android.location.Address adres) {
        StringBuilder result = new StringBuilder();
        // Index of the last address line, -1 when there is none
        int maxLines = adres.getMaxAddressLineIndex();

        for (int i = 0; i <= maxLines; i++) {
            String line = adres.getAddressLine(i);
            result.append(line == null ? "" : line
                    + ((i + 1) <= maxLines ? "," : ""));
        }
        return result.toString();
    }

    /**
     * Uses the view's window token, so v should be attached to a window when this is called.
     */
    public static void hideKeyboard(Context c, View v) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(
                v.getApplicationWindowToken(), 0);
    }

    public static void showKeyboard(Context c, View v) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInputFromInputMethod(
                v.getApplicationWindowToken(), 0);
    }

    /**
     * Sets up the brand header bar; tapping it opens the contact dialog.
     *
     * @param headerBar {@link android.view.View} refers to the Top Bar in the View
     */
    public static void setupC21BrandLevel(View headerBar, final Activity c, final AbstractPlace place, final BrandingInformation brInfo, final String from) {
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProjectUtil.displayContactDialog(c, brInfo, place, from);
            }
        };
        setupC21BrandLevel(headerBar, c, brInfo, onClick);
    }

    /**
     * Levels 2 and 3 show "My Broker:" and level 4 shows "My Agent:". Levels 0 and 1, any other
     * value, and a null brInfo (read as 1) hide the header. An empty display name falls back to
     * the brand name. A null headerBar does nothing.
     */
    public static void setupC21BrandLevel(View headerBar, Activity c, BrandingInformation brInfo, View.OnClickListener onClick) {
        int level = brInfo != null ? brInfo.getBrandLevel() : 1;
        if (headerBar != null) {
            TextView label = (TextView) headerBar.findViewById(R.id.label);
            TextView name = (TextView) headerBar.findViewById(R.id.name);
            View c21logo = (View) headerBar.findViewById(R.id.TopBarCall);
            String brandName = brInfo != null ? brInfo.getDisplayName() : null;
            if (brandName == null || brandName.length() < 1) {
                brandName = brInfo != null ? brInfo.getBrandName() : "";
            }
            switch (level) {
                case 0:
                case 1:
                    headerBar.setVisibility(View.GONE);
                    break;
                case 2:
                case 3:
                    headerBar.setVisibility(View.VISIBLE);
                    label.setText("My Broker:");
                    name.setText(brandName);
                    c21logo.setOnClickListener(onClick);

                    break;
                case 4:
                    headerBar.setVisibility(View.VISIBLE);
                    label.setText("My Agent:");
                    name.setText(brandName);
                    c21logo.setOnClickListener(onClick);
                    break;
                default:
                    headerBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Converts dp to pixels using the stored density: 80 dp is 160 px at SCALE 2.0 and 120 px at
     * 1.5. Before initParams runs SCALE is 1, so the value comes back unchanged.
     */
    public static int getPixels(float dimenPix) {
        return Math.round(dimenPix * SCALE);
    }

    /**
     * Holder that pairs a label with an image.
     */
    static class ViewHolder {

        CharSequence text = "";
        Drawable image;

        public ViewHolder(CharSequence text, Drawable image2) {
            this.text = text;
            image = image2;
        }

        public CharSequence getText() {
            return text;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }

    }
    /**
     * OkHttp interceptor that sets User-Agent on every request, replacing any value the request
     * already had.
     */
    static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            Request requestWithUserAgent = chain.request().newBuilder()
                    .header("User-Agent", userAgent).build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    /**
     * Row model for the contact and view-type lists; toString supplies the row text that
     * ArrayAdapter displays. type selects the action in displayContactDialog, and icon is a
     * drawable resource id, with 0 meaning none. The Integer constructor arguments are unboxed, so
     * null throws.
     */
    public static class PopupMenuItem {
        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_EMAIL = 0;
        public static final int TYPE_CALL = 1;
        public static final int TYPE_TEXT = 2;
        public static final int TYPE_CANCEL = 3;
        public final String text;
        public final int type;
        public final int icon;

        public PopupMenuItem(String text, Integer icon, Integer type) {
            this.text = text;
            this.type = type;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Placeholder drawable that draws the image once it has been downloaded.
     */
    public static class URLDrawable extends BitmapDrawable {
        /**
         * Set by ImageGetterAsyncTask once its download finishes; until then draw paints nothing.
         */
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Loads the images of HTML content in the background.
     */
    public static class URLImageParser implements Html.ImageGetter {
        /**
         * The view to invalidate once an image arrives.
         */
        Context c;
        View container;

        public URLImageParser(View container, Context c) {
            this.c = c;
            this.container = container;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Html.fromHtml needs a Drawable immediately, so a blank placeholder is returned and a
            // separate task per image fills it in later.
            URLDrawable urlDrawable = new URLDrawable();
            new ImageGetterAsyncTask(urlDrawable).execute(new String[]{source});
            return urlDrawable;
        }

        /**
         * doInBackground downloads and decodes the image; onPostExecute then runs on the UI thread
         * and attaches the result to its placeholder.
         */
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            URLDrawable urlDrawable;

            public ImageGetterAsyncTask(URLDrawable urlDrawable) {
                this.urlDrawable = urlDrawable;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                return fetchDrawable(params[0]);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // A failed download leaves the placeholder blank with 0x0 bounds.
                if (result == null) {
                    return;
                }
                // The placeholder takes the image's intrinsic size, and the container is
                // invalidated so the TextView redraws with the image.
                urlDrawable.setBounds(0, 0, result.getIntrinsicWidth() + 0, result.getIntrinsicHeight() + 0);
                urlDrawable.drawable = result;
                URLImageParser.this.container.invalidate();
            }

            /**
             * Any failure, including an image that cannot be decoded, gives null instead of
             * throwing.
             */
            public Drawable fetchDrawable(String urlString) {
                try {
                    Drawable drawable = Drawable.createFromStream(fetch(urlString), "src");
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 0, drawable.getIntrinsicHeight() + 0);
                    return drawable;
                } catch (Exception e) {
                    return null;
                }
            }

            /**
             * Reads the whole response body into memory before the finally block shuts the client
             * down, because the connection cannot be read once it is shut down.
             */
            private InputStream fetch(String urlString) throws MalformedURLException, IOException {
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    return new ByteArrayInputStream(EntityUtils.toByteArray(client.execute(new HttpGet(urlString)).getEntity()));
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * Parses the query part of a URL, or a bare query string. For example, "page?a=1&b=&c=x%20y"
     * gives {a=1, c=x y}: "b=" is dropped because split discards the trailing empty value. For
     * "k=v=w", only "v" is kept. Null input, or nothing after '?', returns null.
     */
    public static Map<String, String> getQueryMap(String qs) {
        if (qs == null)
            return null;
        if (qs.contains("?")) {
            qs = qs.substring(qs.indexOf("?") + 1);
        }
        String[] qsItems = (qs != null && qs.length() > 0) ? qs.split("&") : null;
        if (qsItems != null) {
            Map<String, String> retVal = new HashMap<String, String>();
            for (String item : qsItems) {
                String[] values = item.split("=");
                if (values.length > 1) {
                    retVal.put(values[0], URLDecoder.decode(values[1]));
                }
            }
            return retVal;
        }
        return null;
    }

    /**
     * Inverse of getQueryMap: each value is URL-encoded (a space becomes '+'), while keys are
     * written as they are. An empty map gives "" and null gives null. Pairs appear in the map's
     * iteration order.
     */
    public static String mapToQueryString(Map<String, String> terms) {
        StringBuilder sb = new StringBuilder();
        if (terms != null) {
            for (Map.Entry<String, String> ent : terms.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(ent.getKey()).append('=').append(URLEncoder.encode(ent.getValue()));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Opens the in-app web view with "area" set to false and the header flag passed as an extra.
     */
    public static void openInternalWebView(Activity c, String url, boolean canFinish, boolean showHeader) {
        Intent intent = new Intent();
        intent.setClassName(c, getWebViewActivityClass());
        intent.putExtra("url", url);
        intent.putExtra("popup", "true");
        intent.putExtra("area", false);
        intent.putExtra("header", showHeader);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(intent);
        if (canFinish)
            c.finish();
    }

    /**
     * Abbreviates a price for filter labels. Every character other than digits and '.' is stripped
     * first, so "$1,250,000" becomes 1250000 and then "$1.25m" in a US locale. The thresholds step
     * by thousands into k, m, b and t; above 100 in the chosen unit the decimals are dropped, so
     * 450000 gives "$450k". Null or empty input is returned unchanged, and input with no digits
     * throws NumberFormatException.
     */
    public static String convertPrice(String price) {
        if (price == null || price.length() < 1) {
            return price;
        }
        // A '-' after the first character marks a range, and each side is converted separately:
        // "100000-250000" gives "$100k-$250k". A leading '-' is not a range; it is stripped as a
        // non-digit.
        if (price.indexOf("-") > 0) {
            String[] partialStrings = price.split("-");
            StringBuilder sb = new StringBuilder(convertPrice(partialStrings[0]));
            for (int i = 1; i < partialStrings.length; i++) {
                sb.append("-");
                sb.append(convertPrice(partialStrings[i]));
            }
            return sb.toString();
        }

        String price2 = price.replaceAll("[^\\d.]", "");
        // Up to two decimals, with none required, so 999.5 gives "$999.5" and 250 gives "$250".
        NumberFormat nfCurrency = NumberFormat.getCurrencyInstance();
        nfCurrency.setMaximumFractionDigits(2);
        nfCurrency.setMinimumFractionDigits(0);
        double price3 = Double.parseDouble(price2);

        if (price3 < 1000) {
            return nfCurrency.format(price3);
        } else if (price3 < 1000000) {
            price3 = price3 / 1000;
            if (price3 > 100) {
                nfCurrency.setMaximumFractionDigits(0);
            }
            return nfCurrency.format(price3) + "k";
        } else if (price3 < 1000000000) {
            price3 = price3 / 1000000;
            if (price3 > 100) {
                nfCurrency.setMaximumFractionDigits(0);
            }
            return nfCurrency.format(price3) + "m";
        } else if (price3 < 1000000000000L) {
            price3 = price3 / 1000000000;
            if (price3 > 100) {
                nfCurrency.setMaximumFractionDigits(0);
            }
            return nfCurrency.format(price3) + "b";
        } else {
            // Amounts of a trillion or more, for example 2.5e12, give "$2.5t".
            price3 = price3 / 1000000000000L;
            if (price3 > 100) {
                nfCurrency.setMaximumFractionDigits(0);
            }
            return nfCurrency.format(price3) + "t";
        }
    }

    /**
     * Flat rounded rectangle: both gradient stops use colorBg, with a 1 px colorTxt border and 5
     * px corners.
     */
    public static Drawable getButtonDrawable(int colorTxt, int colorBg) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{colorBg, colorBg});
        drawable.setStroke(1, colorTxt);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(5);

        return drawable;
    }

    /**
     * Builds the readable summary of the active filters. For example, beds "3", baths "2",
     * minPrice "200000" and maxPrice "99999999" give "3Bed(s), 2Bath(s), From $200k, ". The text
     * ends with ", " unless a sort label follows.
     */
    public static String getFilterText(SearchProvider p, boolean hideSort) {
        Map<String, String> killer = p != null ? p.getSearchParams() : null;
        StringBuilder sb = new StringBuilder();
        if (killer != null) {
            String beds = killer.get("beds");
            String home = killer.get("propertyType");
            String baths = killer.get("baths");
            String minPrice = killer.get("minPrice");
            String maxPrice = killer.get("maxPrice");
            String distance = killer.get("distance");
            String openHouses = killer.get("openHouses");
            String newListings = killer.get("newListings");
            String priceChanges = killer.get("priceChanges");
            if ("A".equalsIgnoreCase(openHouses)) {
                sb.append("Open Houses only");
                sb.append(", ");
            }
            if ("D".equalsIgnoreCase(priceChanges)) {
                sb.append("Price Reductions only");
                sb.append(", ");
            }
            if (Boolean.parseBoolean(newListings)) {
                sb.append("New Listings only");
                sb.append(", ");
            }
            SortOption sort = p != null ? p.getCurrentSortOption() : null;

            if (beds != null && beds.length() > 0 && !"0".equals(beds)) {
                sb.append(beds);
                sb.append("Bed(s), ");
            }
            if (baths != null && baths.length() > 0 && !"0".equals(baths)) {
                sb.append(baths);
                sb.append("Bath(s), ");
            }

            // maxPrice "99999999" is treated as no upper bound and minPrice "0" as no lower bound.
            // Both bounds give "$100k - $300k", a maximum alone gives "Up to $500k", and a minimum
            // alone gives "From $200k".
            if (minPrice != null && minPrice.length() > 0) {
                sb.append("0".equals(minPrice) ? "" : !(maxPrice == null || "99999999".equals(maxPrice)) ? ProjectUtil.convertPrice(minPrice) + " - " : "From " + ProjectUtil.convertPrice(minPrice));
            }
            if (maxPrice != null && maxPrice.length() > 0) {
                sb.append("99999999".equals(maxPrice) ? "" : (((minPrice == null) || ("0".equals(minPrice))) ? "Up to " : "") + ProjectUtil.convertPrice(maxPrice));
                sb.append(", ");
            }

            // A distance of "0" or an empty one is left out; "5" adds "with in 5 mi, ".
            if (distance != null && distance.length() > 0 && !"0".equals(distance)) {
                sb.append("with in ");
                sb.append(distance + " mi, ");
            }
            if (sort != null && !hideSort) {
                sb.append(" Sorted By ");
                sb.append(sort.getLabel());
            }

        }
        return sb.toString();
    }

    /**
     * Instance method, unlike the rest of the class; reports whether the device has telephony
     * hardware.
     */
    public boolean isCallStackAvailable(Context c) {
        final PackageManager pm = c.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static String getDeviceID(Context c) {
        return "";
    }

    public static String getDevicePhoneNumber(Context c) {
        return "";
    }

    /**
     * Strips one leading '1' from the line number, so "15551234567" becomes "5551234567". Gives
     * null when the service or the number is unavailable.
     */
    public static String getPhoneNumber(Context c) {
        TelephonyManager phoneMngr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String number = phoneMngr != null ? phoneMngr.getLine1Number() : null;
        if (number != null && number.startsWith("1")) {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * Returns the name of the first account of type "com.google", or null when there is none.
     */
    public static String getDeviceEmail(Context c) {
        AccountManager am = AccountManager.get(c);
        Account account = getAccount(am);
        if (account == null) {
            return null;
        }
        return account.name;
    }

    /**
     * Perceived brightness, using weights 0.299, 0.587 and 0.114 on channels scaled from 0-255 to
     * 0-1; below 0.5 counts as dark. Grey 127 gives 0.498 (dark) and grey 128 gives 0.502 (light).
     */
    public static boolean isDarkColor(int c) {
        return Color.red(c) * 0.299f / 255 + Color.green(c) * 0.587f / 255 + Color.blue(c) * .114 / 255 < 0.5;
    }

    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    public static boolean isCallAvailable(Context c) {
        return true;
    }
    public static boolean isSaveEnabled(String appType) {
        return true;
    }

    /**
     * Needs text, '@', text, '.', and then only lowercase letters to the end, so a top-level part
     * in capitals fails.
     */
    public static boolean isValidEmail(String email) {
        String emailExp = ".+@.+\\.[a-z]+";
        return ProjectUtil.isValidData(email, emailExp);
    }

    /**
     * Two parts of 2 to 20 letters or whitespace, separated by at least one space; "John Smith"
     * passes and "John" alone fails.
     */
    public static boolean isValidName(String name) {
        String nameExp = "^([a-zA-Z\\s]{2,20}) ?[ ]? ([a-zA-Z\\s]{2,20})$";
        return ProjectUtil.isValidData(name, nameExp);
    }

    /**
     * Accepts ten digits with an optional leading digit, optional parentheses, and '-' or space
     * separators, so "(555) 123-4567", "555-123-4567" and "15551234567" all match.
     */
    public static boolean isValidPhone(String phone) {
        String phoneExp = "^\\(?\\d{0,1}\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
        return ProjectUtil.isValidData(phone, phoneExp);
    }

    /**
     * matches() requires the whole string to fit, so the patterns need no anchors of their own. A
     * null input or null pattern gives false. The pattern is compiled on each call.
     */
    public static boolean isValidData(String data, String regEx) {
        if (data == null || regEx == null) {
            return false;
        }
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }

    /**
     * Hashes the lowercase email, ':', the salt, ':' and the uppercase email; "Mixed" with salt
     * "s" hashes "mixed:s:MIXED". Both case conversions use the default locale.
     */
    public static String getHash(String email, String salt) throws NoSuchAlgorithmException {
        String eText = email.toLowerCase();
        eText += ":" + salt + ":";
        eText += email.toUpperCase();
        return calctHash(eText);
    }

    /**
     * Salt derived from the current date's text, which changes once per second.
     */
    public static String getSalt() throws NoSuchAlgorithmException {
        String text = new Date().toString();
        return calctHash(text);
    }

    /**
     * SHA-256 of the text's bytes in the platform default charset, returned as 64 lowercase hex
     * characters.
     */
    public static String calctHash(String text) throws NoSuchAlgorithmException {
        MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
        msgDigest.update(text.getBytes());
        return byteArray2Hex(msgDigest.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits. Formatter treats a Byte as unsigned for %x, so
     * -1 gives "ff".
     */
    public static String byteArray2Hex(final byte[] hash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Unlike openBrowser, this adds no scheme and expands no variables, and a missing handler
     * throws ActivityNotFoundException.
     */
    public static void openInExternalBrowser(Activity c, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        c.startActivity(intent);
    }

    /**
     * True when at least one activity handles speech recognition intents.
     */
    public static boolean isVoiceDectationAvailable(Context c) {
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Ramer-Douglas-Peucker simplification: keep the endpoints, find the inner point farthest from
     * the line between them, and recurse on both halves when that distance exceeds epsilon. For
     * example, (0,0), (1,1), (2,0) with epsilon 0.5 keeps all three points, since (1,1) lies 1
     * away; with epsilon 2 only the endpoints remain. A list of fewer than three points is
     * returned as given.
     */
    public static List<Point> compressPoints(List<Point> pointList, double epsilon) {
        int pointCount = pointList != null ? pointList.size() : 0;
        if (pointCount < 3) {
            return pointList;
        }
        double distance = 0.0;
        int index = 0;
        for (int i = 1; i < pointCount - 1; i++) {
            double temp = perpendicularDistance(pointList.get(i), pointList.get(0), pointList.get(pointCount - 1));
            if (temp > distance) {
                distance = temp;
                index = i;
            }
        }
        List<Point> recResults;
        if (distance > epsilon) {
            List<Point> recResults1 = compressPoints(pointList.subList(0, index + 1), epsilon);
            List<Point> recResults2 = compressPoints(pointList.subList(index, pointCount), epsilon);
            // The split point ends the first half and also starts the second, so the first half's
            // last point is dropped to avoid a duplicate.
            recResults = new ArrayList<Point>(recResults1.subList(0, recResults1.size() - 1));
            recResults.addAll(recResults2);
        } else {
            recResults = new ArrayList<Point>();
            recResults.add(pointList.get(0));
            recResults.add(pointList.get(pointCount - 1));
        }
        return recResults;

    }

    /**
     * Distance from pt to the line through lineStart and lineEnd, computed as |pt - start| times
     * the sine of the angle between the two vectors. For pt (1,1) and the line (0,0)-(2,0): cos =
     * 2 / (2 * 1.414) = 0.707, the angle is 45 degrees, and the distance is 1.414 * 0.707 = 1. A
     * point equal to lineStart gives 0/0, that is NaN, which is never greater than the current
     * maximum.
     */
    private static double perpendicularDistance(Point pt, Point lineStart, Point lineEnd) {
        Point lineV = new Point(lineEnd.x - lineStart.x, lineEnd.y - lineStart.y);
        Point ptV = new Point(pt.x - lineStart.x, pt.y - lineStart.y);

        double lineLength = Math.sqrt(Math.pow(lineV.x, 2) + Math.pow(lineV.y, 2));
        double ptDistance = Math.sqrt(Math.pow(ptV.x, 2) + Math.pow(ptV.y, 2));
        double dotProduct = lineV.x * ptV.x + lineV.y * ptV.y;

        double angle = Math.acos(dotProduct / (lineLength * ptDistance));
        return Math.sin(angle) * ptDistance;
    }

    /**
     * Expands URL placeholders in this order: every DataProvider.clientVariables key (such as
     * "{protocol}" and "{AGENTID}"), then "{latitude}" and "{longitude}" from the last GPS fix,
     * then "{tgt}" and "{st}" from preferences, empty when absent. Without a GPS fix, the
     * coordinate placeholders stay in the URL. Reading the tokens needs appContext to have been
     * set by initParams.
     */
    public static String replaceclientVaiables(String url) {
        if (url != null && url.length() > 0) {
            for (String key : DataProvider.clientVariables.keySet()) {
                url = url.replace(key, DataProvider.clientVariables.get(key));
            }
            if (url.contains("{latitude}") && GPSManager.currentLocation != null) {
                url = url.replace("{latitude}", GPSManager.currentLocation.getLatitude() + "");
            }
            if (url.contains("{longitude}") && GPSManager.currentLocation != null) {
                url = url.replace("{longitude}", GPSManager.currentLocation.getLongitude() + "");
            }
            if (url.contains("{tgt}")) {

                String tgt = readPrefStringParam(appContext, ProjectUtil.TGT);
                url = url.replace("{tgt}", tgt != null ? tgt : "");
            }
            if (url.contains("{st}")) {
                String st = readPrefStringParam(appContext, ProjectUtil.ST);
                url = url.replace("{st}", st != null ? st : "");
            }
        }
        return url;
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getManifestVersionCode(Context context) {
        int versionCode = 0;
        try {
            String packageName = context.getPackageName();
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    /**
     * Returns 0 until syncVersionCode has stored a value.
     */
    public static int getUserVersionCode(Context context) {
        return readPrefIntParam(context, VERSION_CODE_PARAM);
    }

    public static void updateUserVersionCode(Context context, int userVersionCode) {
        updatePrefIntParam(context, VERSION_CODE_PARAM, userVersionCode);
    }

    /**
     * Records the installed version code, so isNewVersion reads false until the next upgrade.
     */
    public static void syncVersionCode(Context context) {
        int manifestVersionCode = getManifestVersionCode(context);
        updateUserVersionCode(context, manifestVersionCode);
    }

    /**
     * True on a first run (stored value 0) and after any upgrade; a downgrade reads as not new.
     */
    public static boolean isNewVersion(Context context) {
        int userVersionCode = getUserVersionCode(context);
        int manifestVersionCode = getManifestVersionCode(context);
        return userVersionCode < manifestVersionCode;
    }

    /**
     * Returns the first non-loopback address across all interfaces in enumeration order, which may
     * be an IPv6 or link-local address. Gives null if there is none or on SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        Log.i(TAG, "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Splits a '#'-joined value and URL-decodes each part, so "a#b%20c" gives [a, b c].
     * StringTokenizer skips empty parts, so "a##b" gives [a, b]. A value without '#' becomes a
     * one-element list, with "" giving [""]. Null gives null.
     */
    public static Collection<String> getCollectionRepresentation(String value) {
        Collection<String> retVal = null;
        if (value != null) {
            retVal = new ArrayList<String>();
            if (value.contains(STRING_SEPERATOR)) {
                for (StringTokenizer st = new StringTokenizer(value, STRING_SEPERATOR); st.hasMoreElements(); ) {
                    String nextToken = (String) st.nextElement();
                    if (nextToken != null && nextToken.length() > 0)
                        nextToken = URLDecoder.decode(nextToken);
                    retVal.add(nextToken);
                }
            } else {
                retVal.add(value != null && value.length() > 0 ? URLDecoder.decode(value) : value);
            }
        }
        return retVal;
    }

    /**
     * Joins with '#' without encoding, so [a, null, b] gives "a##b". A single element is returned
     * as it is, even when it is null. Null or empty input gives "". Values that contain '#' do not
     * survive a round trip through getCollectionRepresentation.
     */
    public static String getStringRepresentation(Collection<String> value) {
        String result = "";

        Iterator<String> itr = null;
        if ((value != null ? value.size() : 0) > 0) {
            itr = value.iterator();
            if (itr.hasNext()) {
                result = itr.next();
                if (itr.hasNext()) {
                    StringBuilder sb = new StringBuilder(256);
                    if (result != null)
                        sb.append(result);
                    while (itr.hasNext()) {
                        sb.append(STRING_SEPERATOR);
                        Object value1 = itr.next();
                        if (value1 != null)
                            sb.append(value1);
                    }
                    result = sb.toString();
                }
            }
        }
        return result;
    }

    public static void main(String[] args) {
    }

    /**
     * Opens the share page in the browser with the URL and message encoded as the u and t
     * parameters. Nothing opens when the message is null or empty.
     */
    public static void postToFacebook(Activity c, String msg, String url) {
        String encodedUrl = "";
        encodedUrl = url != null && url.length() > 0 ? "u=" + URLEncoder.encode(url) : "";
        StringBuilder sb = new StringBuilder();
        sb.append("http://m.facebook.com/sharer.php?");
        sb.append(encodedUrl);
        sb.append("&t=");
        if (msg != null && msg.length() > 0) {
            msg = URLEncoder.encode(msg);
            sb.append(msg);
            openBrowser(c, sb.toString());
        }

    }

    /**
     * Without a recipient, the SMS app opens with only the body filled in.
     */
    public static void sendSMS(Activity c, String text) {
        sendSMS(c, text, "");
    }

    /**
     * Android 4.4 and later send ACTION_SENDTO, aimed at the default SMS app when one is set;
     * older versions use ACTION_VIEW with the MMS/SMS content type. The body travels in
     * "sms_body", and the number goes both in the sms: URI and in "address". A missing handler
     * shows a toast.
     */
    public static void sendSMS(Activity c, String dialMessage, String number) {
        Uri smsUri = Uri.parse("sms:" + number);
        Intent dialIntent = new Intent();
        dialIntent.setData(smsUri);
        dialIntent.putExtra("sms_body", dialMessage);
        dialIntent.putExtra("address", number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialIntent.setAction(Intent.ACTION_SENDTO);
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(c);
            if (defaultSmsPackageName != null) {
                dialIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            dialIntent.setAction(Intent.ACTION_VIEW);
            dialIntent.setType("vnd.android-dir/mms-sms");
        }
        try {
            c.startActivity(dialIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(c, R.string.error_sending_sms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the tweet composer with the encoded text; a null message does nothing.
     */
    public static void postToTwitter(Activity c, String msg) {
        if (msg != null) {
            msg = URLEncoder.encode(msg);
            StringBuilder sb = new StringBuilder();
            sb.append("https://twitter.com/intent/tweet?text=");
            sb.append(msg);
            openBrowser(c, sb.toString());
        }
    }

    /**
     * Reverse-geocodes one address for the location and returns its country code; the Geocoder
     * call blocks while it runs. Gives null when either argument is null, when nothing is found,
     * or when the lookup fails with IOException.
     */
    public static String getDeviceCountryCode(Context c, Location loc) {
        if (c != null && loc != null) {
            String result = null;
            Geocoder gcd = new Geocoder(c);
            try {
                List<android.location.Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    result = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        return null;
    }

    /**
     * Scales only the alpha channel. For example, an opaque color with factor 17/255 ends up with
     * alpha 17 and the same red, green and blue.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * True when the first FAVORITES menu item found in the response requires authentication; false
     * when there is no menu or no such item.
     */
    public static boolean isSaveFavSecured(Response resp) {
        MainMenu mainMenu = resp != null ? resp.getMainMenu() : null;
        Menu menu = mainMenu != null ? mainMenu.getMenu() : null;
        if (menu != null) {
            MenuItem item = getFavMenuItem(menu);
            return item != null ? item.isAuthenticate() : false;
        } else {
            return false;
        }
    }

    /**
     * Depth first: an item's sub-menu is searched for FAVORITES before the later siblings are
     * checked.
     */
    private static MenuItem getFavMenuItem(Menu menu) {
        List<MenuItem> items = menu != null ? menu.getMenuItems() : null;
        if (items != null && items.size() > 0) {
            for (MenuItem item : items) {
                String type = item.getMenuType();
                Menu subMenu = item.getMenu();
                if ("FAVORITES".equalsIgnoreCase(type)) {
                    return item;
                } else if (subMenu != null) {
                    MenuItem subItem = getFavMenuItem(subMenu);
                    if (subItem != null) {
                        return subItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the chooser titled with the choose_email_app string.
     */
    public static void showEmailClientOptions(Activity c, Intent i, boolean shouldFinish) {
        showIntentOptions(c, c.getString(R.string.choose_email_app), i, shouldFinish);
    }

    /**
     * One matching app is launched directly with an explicit component. Several apps get this
     * class's own chooser, which also handles shouldFinish, so the method returns early. With
     * none, startActivity is still tried and a toast appears on failure. shouldFinish closes the
     * calling activity on the one-app and no-app paths.
     */
    public static void showIntentOptions(Activity c, String title, Intent i, boolean shouldFinish) {
        PackageManager pManager = c.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        int appsCount = apps != null ? apps.size() : 0;
        if (appsCount == 1) {
            String packageName = apps.get(0).activityInfo.packageName;
            String className = apps.get(0).activityInfo.name;
            if ((className != null) & (packageName != null)) {
                i.setClassName(packageName, className);
                c.startActivity(i);
            }
        } else if (appsCount > 1) {
            ResolveInfo[] appsDisplay = new ResolveInfo[appsCount];
            apps.toArray(appsDisplay);

            showAppChooser(c, title, i, appsDisplay, pManager, shouldFinish);
            return;
        } else {
            try {
                c.startActivity(i);
            } catch (ActivityNotFoundException ace) {
                Toast.makeText(c, R.string.problem_performing_action, Toast.LENGTH_LONG).show();
            }
        }
        if (shouldFinish) {
            c.finish();
        }
    }

    /**
     * Non-cancelable list of candidate apps with their labels and icons. A tap makes the intent
     * explicit for that app and starts it. Both Cancel and a tap finish the caller when
     * shouldFinish is set.
     */
    private static void showAppChooser(final Activity act, String title,
                                       final Intent i, final ResolveInfo[] appsDisplay, final PackageManager pm, final boolean shouldFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        ArrayAdapter<ResolveInfo> o = new ArrayAdapter<ResolveInfo>(act, R.layout.simple_image_text_item, R.id.textView1, appsDisplay) {

            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView txt = (TextView) v.findViewById(R.id.textView1);
                txt.setText(appsDisplay[position].activityInfo.applicationInfo.loadLabel(pm));
                txt.setSingleLine();
                txt.setEllipsize(TextUtils.TruncateAt.END);
                Drawable draw = appsDisplay[position].activityInfo.applicationInfo.loadIcon(pm);
                if (draw != null) {
                    ImageView imgView = (ImageView) v.findViewById(R.id.imageView1);
                    imgView.setImageDrawable(draw);
                }
                v.setTag(appsDisplay[position]);
                return v;
            }
        };
        builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (shouldFinish) {
                    act.finish();
                }
            }
        });
        builder.setAdapter(o, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ResolveInfo res = appsDisplay[which];
                i.setClassName(res.activityInfo.packageName, res.activityInfo.name);
                act.startActivity(i);
                if (shouldFinish) {
                    act.finish();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Walks up the _parent chain and returns the nearest ancestor that is a PlaceResults, or null
     * when there is none. The place itself is not tested.
     */
    public static PlaceResults getSearchPlaceResults(AbstractPlace place) {
        if (place == null) {
            return null;
        }

        AbstractPlace placeParent = place._parent;
        if (placeParent != null) {
            if (placeParent instanceof PlaceResults) {
                return (PlaceResults) placeParent;
            }
            return getSearchPlaceResults(placeParent);
        }
        return null;
    }

    /**
     * Swaps one of Typeface's static default fonts, such as "MONOSPACE", for a font loaded from
     * assets, so views that use that default pick it up.
     */
    public static void setDefaultFont(Context context,
                                      String staticTypefaceFieldName, String fontAssetName) {
        Typeface regular = Typeface.createFromAsset(context.getAssets(),
                fontAssetName);

        replaceFont(staticTypefaceFieldName, regular);
    }

    /**
     * Writes the private static field by reflection. An unknown field name or a refused access is
     * printed and ignored, and the font stays unchanged.
     */
    protected static void replaceFont(String staticTypefaceFieldName,
                                      final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class
                    .getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stretches the resource bitmap to exactly w by h, ignoring its aspect ratio. For example, a
     * 100x50 image resized to 50x50 is scaled by 0.5 horizontally and 1.0 vertically. The filter
     * flag smooths the result.
     */
    public static Drawable resizeImage(Context c, int id, int w, int h) {
        Bitmap bitmapOrg = BitmapFactory.decodeResource(c.getResources(), id);
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();

        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
                height, matrix, true);

        return new BitmapDrawable(c.getResources(), resizedBitmap);
    }

    /**
     * Vertical gradient of the header color at low opacity. adjustAlpha scales the color's alpha,
     * so an opaque color runs from 17 at the bottom to 85 at the top. The 1 px border uses the
     * home brand's highlighted color, so a home brand with parseable color text must exist.
     */
    public static Drawable getButtonDrawable(BrandingInformation binfo) {
        if (binfo == null) {
            return null;
        }
        int fillColor = binfo.getHeaderColor();
        int strokeColor = Color.parseColor(SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor());
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{adjustAlpha(fillColor, 17.0f / 255), adjustAlpha(fillColor, 85.0f / 255)});
        drawable.setStroke(1, strokeColor);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(5);

        return drawable;
    }

    /**
     * Dispatches a deep link's parameters. A URL containing "Authenticate" confirms a web login
     * inside a SearchRunnable. Otherwise each comma-separated "type" value is handled in turn, and
     * with no type a URL containing "TGT" only stores the tokens. The Authenticate check comes
     * first, so any types on such a URL are ignored.
     */
    public static void processExtraData(String url, final Map<String, String> mParameterMap, final AppActivity ac) {
        if (mParameterMap == null) {
            return;
        }
        String typeSt = mParameterMap.get("type");
        final String[] types = typeSt != null ? typeSt.split(",") : null;
        String actionUrlnew = mParameterMap != null ? mParameterMap.get("action") : null;
        Set<String> params = mParameterMap != null ? mParameterMap.keySet() : null;
        // Every parameter is re-encoded with Uri.encode and joined with '&', so {a=1 2} gives
        // "a=1%202". The trailing '&' is cut off below.
        StringBuilder parms = new StringBuilder();
        if (params != null && params.size() > 0) {
            for (String key : params) {
                parms.append(key).append("=").append(Uri.encode(mParameterMap.get(key))).append("&");
            }
        }
        String parmsenc = parms.length() > 0 ? parms.substring(0, parms.length() - 1) : "";
        if (url != null && url.contains("Authenticate")) {
            final String actionURL = actionUrlnew;
            // doSearch runs before doneLoading. For a "TGT" URL it stores the locale, units,
            // currency and tokens before calling webAuthenticateConform, so a restart in
            // doneLoading reads the new values.
            new SearchRunnable(ac, 1) {
                Response res = null;
                boolean restart = false;

                @Override
                protected void doneLoading() {
                    // A requested restart skips every dialog and reinitializes the app.
                    if (restart) {
                        ProjectUtil.restartApp(ac);
                        return;
                    }
                    com.lorranix.android.xml.Error e = res != null ? res.getError() : null;
                    String message = res != null ? res.getMessage() : null;
                    // No response is shown as a connection error. A response with no error marks
                    // the current session as the secure login session and refreshes the home
                    // screen after OK. A response with an error clears the secure session. Every
                    // path finishes the activity after OK.
                    if (res == null) {
                        doAlertDialog(ac.getString(R.string.connection_error), ac, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ac.finish();
                            }
                        });
                    } else if (e == null) {
                        DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;

                        FlurryLogger.logFlurryEvent("01- Account Login", "Authentication Response", message != null ? message : "");

                        doAlertDialog(message != null ? message : ac.getString(R.string.successful_login), ac, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                refreshHomeScreen(res, ac);
                                ac.finish();
                            }
                        });
                    } else if (e != null) {
                        DataProvider.SECURE_LOGIN_SESSION_ID = null;
                        FlurryLogger.logFlurryEvent("01- Account Login", "Authentication Response", e.getErrorMessage());
                        doAlertDialog(e.getErrorMessage(), ac, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ac.finish();
                            }
                        });
                    }
                }

                @Override
                protected void doSearch() {
                    if (url.contains("TGT")) {
                        String tgt = mParameterMap.get("tgt");
                        String st = mParameterMap.get("st");
                        String locale = mParameterMap.get("locale");
                        String units = mParameterMap.get("units");
                        String currency = mParameterMap.get("currency");
                        // restart is read here and acted on later, in doneLoading.
                        restart = Boolean.parseBoolean(mParameterMap.get("restart"));
                        if (locale != null) {
                            ProjectUtil.updatePrefStringParam(ac.getApplicationContext(), ProjectUtil.LOCALE_STRING_CONF, locale);
                            ProjectUtil.updateAppLocale(locale, ac.getApplicationContext());
                        }
                        if (units != null) {
                            ProjectUtil.updatePrefStringParam(ac.getApplicationContext(), ProjectUtil.UNITS_STRING_CONF, units);
                        }
                        if (currency != null) {
                            ProjectUtil.updatePrefStringParam(ac.getApplicationContext(), ProjectUtil.CURRENCY_STRING_CONF, currency);
                        }
                        if (tgt != null) {
                            ProjectUtil.updatePrefStringParam(appContext, ProjectUtil.TGT, tgt);
                        }
                        if (st != null) {
                            ProjectUtil.updatePrefStringParam(appContext, ProjectUtil.ST, st);
                        }

                    }
                    // actionURL comes from the "action" parameter, and parmsenc carries every
                    // parameter, including the tokens.
                    res = SearchProvider.getInstance().webAuthenticateConform(actionURL, parmsenc);
                }
            }.go();
        } else if (types != null && types.length > 0) {
            // Types are handled in order, so one link can open several screens. LOGOUT returns
            // after starting its work, which skips any later types.
            for (int i = 0; i < types.length; i++) {
                if ("LOGIN".equalsIgnoreCase(types[i])) {
                    // The whole parameter map is stored as a query string in
                    // DataProvider.SERVER_PARAMS before the ProAuthenticate screen opens.
                    DataProvider.SERVER_PARAMS = mapToQueryString(mParameterMap);
                    Map<String, Object> filters = new HashMap<String, Object>();
                    filters.put("from", "Deep Linking");
                    ac.startActivity(getIntentForFilterString(ac, "ProAuthenticate", filters));
                } else if ("REGISTER".equalsIgnoreCase(types[i])) {
                    DataProvider.SERVER_PARAMS = mapToQueryString(mParameterMap);
                    Map<String, Object> filters = new HashMap<String, Object>();
                    filters.put("from", "Deep Linking");
                    // REGISTER differs from LOGIN only by the extra opento = 1.
                    filters.put("opento", 1);
                    ac.startActivity(getIntentForFilterString(ac, "ProAuthenticate", filters));
                } else if ("LISTING_DETAILS".equalsIgnoreCase(types[i])) {
                    // Fetches the single property in the background and opens its details as a
                    // one-item PlaceResults; a missing or empty propertyid does nothing.
                    String id = mParameterMap.get("propertyid");
                    if (id != null && id.length() > 0) {
                        final Property pinfo = new Property(false);
                        pinfo.setId(id);
                        new SearchRunnable(ac, 1, ac.getString(R.string.fetch_property)) {
                            PlaceResults results = null;

                            @Override
                            protected void doneLoading() {
                                if (results != null)
                                    ProjectUtil.showPropertyDetails(ac, results, 0);
                            }

                            @Override
                            protected void doSearch() {
                                pinfo.forwardFill();
                                results = new PlaceResults();
                                results.init(1, 1, 7, 1);
                                results.setTotalProperties(1);
                                int count = pinfo.getImageCount();
                                // The first image, when there is one, becomes the thumbnail.
                                String thumbNail = count > 0 ? pinfo.getImageUrl(0) : null;
                                pinfo.setThumbnail(thumbNail);
                                results.setBrand(pinfo.getBrand());
                                results.addPlace(pinfo);
                            }

                        }.go();

                    }
                } else if ("SEARCH_OFFICE_AGENT".equalsIgnoreCase(types[i])) {
                    new SearchRunnable(ac, 1, ac.getString(
                            R.string.retreving_search_settings), false) {
                        Response r = null;
                        final Map<String, Object> params = new HashMap<String, Object>();

                        @Override
                        protected void doneLoading() {
                            // A clean response and one carrying an error both open the
                            // office/agent search screen, but only the clean one passes the cached
                            // screen XML through DataDictionary. A null response shows a
                            // server-issue alert.
                            if (r != null) {
                                if (r.getError() == null) {
                                    DataDictionary.getInstance()
                                            .putData("officeagentScreenXML", r);
                                    params.put("chacheParam", "officeagentScreenXML");
                                    sendIntentWithFilters(ac, "OfficeAgentSearch", params, false);
                                } else {
                                    sendIntentWithFilters(ac, "OfficeAgentSearch", params, false);
                                }
                            } else {
                                doAlertDialog(ac.getString(R.string.temp_server_issue), ac, false);
                            }
                        }

                        @Override
                        protected void doSearch() {
                            String guidnew = ProjectUtil.getGuid(ac);
                            int appId = ProjectUtil.getSignatureAppId(ac);
                            r = SearchProvider.getInstance()
                                    .reterivingOfficeAgentSearchScreen(guidnew, appId);
                        }

                    }.go();

                } else if ("LOGOUT".equalsIgnoreCase(types[i])) {
                    new SearchRunnable(ac, 1, ac.getString(R.string.logout)) {
                        Response r = null;

                        @Override
                        protected void doSearch() {
                            // The server logout runs in doSearch, and preferences are cleared only
                            // after the user confirms the reply.
                            r = SearchProvider.getInstance().logOutSSO();
                        }

                        @Override
                        protected void doneLoading() {
                            if (r != null) {
                                // After the user confirms, the session tokens and profile
                                // preferences are cleared, the app locale falls back to the device
                                // locale ("en_US" becomes "en-US"), and the app restarts. A null
                                // response shows the last DataProvider error, if there is one.
                                doAlertDialog(r.getMessage(), ac, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        DataProvider.SECURE_LOGIN_SESSION_ID = null;
                                        removePrefParam(appContext, TGT);
                                        removePrefParam(appContext, ST);
                                        removePrefParam(appContext, LOCALE_STRING_CONF);
                                        removePrefParam(appContext, UNITS_STRING_CONF);
                                        removePrefParam(appContext, CURRENCY_STRING_CONF);
                                        updateAppLocale(ProjectUtil.getDeviceLocale().toString().replace('_', '-'), appContext);
                                        restartApp(ac);
                                    }
                                });
                            } else {
                                String error = DataProvider.getLastError();
                                if (error != null && error.length() > 0) {
                                    doAlertDialog(error, ac, false);
                                }
                            }
                        }
                    }.go();
                    return;
                } else if ("UPDATE_PROFILE".equalsIgnoreCase(types[i])) {
                    // Stores the tokens directly; a missing "tgt" or "st" is passed as null, which
                    // removes that preference. The locale change is applied to resources only
                    // together with a restart.
                    String locale = mParameterMap.get("locale");
                    String units = mParameterMap.get("units");
                    String currency = mParameterMap.get("currency");
                    boolean restart = Boolean.parseBoolean(mParameterMap.get("restart"));
                    updatePrefStringParam(ac, ProjectUtil.TGT, mParameterMap.get("tgt"));
                    updatePrefStringParam(ac, ProjectUtil.ST, mParameterMap.get("st"));
                    DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
                    if (locale != null) {
                        updatePrefStringParam(ac.getApplicationContext(), ProjectUtil.LOCALE_STRING_CONF, locale);
                    }
                    if (units != null) {
                        updatePrefStringParam(ac.getApplicationContext(), ProjectUtil.UNITS_STRING_CONF, units);
                    }
                    if (currency != null) {
                        updatePrefStringParam(ac.getApplicationContext(), ProjectUtil.CURRENCY_STRING_CONF, currency);
                    }
                    if (restart) {
                        if (locale != null) {
                            updateAppLocale(locale, ac.getApplicationContext());
                        }
                        restartApp(ac);
                    }
                }
            }
        } else if (url != null && url.contains("TGT")) {
            // Same token storage as UPDATE_PROFILE, without the profile settings.
            updatePrefStringParam(ac, TGT, mParameterMap.get("tgt"));
            updatePrefStringParam(ac, ST, mParameterMap.get("st"));
            DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
        }
    }

    /**
     * Applies a login response to the cached home state. The splash color is saved whenever it is
     * present. With a main menu, groups are marked, the response's branding (or the current home
     * branding) becomes the home brand, and the cached login response takes the new menu,
     * authentication and branding; act is then finished and true is returned. The branding must be
     * a HomeBrandInfo for the cast to succeed.
     */
    public static boolean refreshHomeScreen(Response resp, AppActivity act) {

        BrandingInfo info = resp != null ? resp.getBrinfo() : null;
        String splashBackGndColor = info != null ? info.getSplashBackgroundColor() : null;
        if (splashBackGndColor != null) {
            updatePrefStringParam(act, SPLASH_BG_PARAM, splashBackGndColor);
        }
        MainMenu mainmenu = resp != null ? resp.getMainMenu() : null;
        if (mainmenu != null) {
            rePhraceResponse(resp);
            BrandingInfo newBrinfo = resp.getBrinfo();
            newBrinfo = newBrinfo != null ? newBrinfo : SearchProvider.getHomeBrand()
                    .getBrinfoXmlObject();
            SearchProvider.getInstance();
            SearchProvider.setHomeBrand(new BrandingInformation(newBrinfo));
            Response homeResp = SearchProvider.getInstance().getLoginServerResp();
            homeResp.setMainMenu(mainmenu);
            homeResp.setAuthenticate(resp.getAuthenticate());
            homeResp.setBrinfo((HomeBrandInfo) newBrinfo);
            act.finish();
            return true;
        }
        return false;
    }

    /* =========================
     * FILE MANAGEMENT FUNCTIOSN
     * =========================
     */

    /**
     * Query the status of the 'shared' or 'external' storage - that is, the storage which is available for other apps to see and use.
     * Returns true if external storage for read and write is available.
     *
     * @return boolean
     */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else {
            mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Write GUID Value to External Storage
     *
     * @param c         {@link android.content.Context}
     * @param guidValue GUID to store
     */
    public static void writeGuidToExternalStorage(Context c, String guidValue) {
        // Stores the guid at <external storage>/.realestate/<package>/data.important, creating the
        // folder when needed and overwriting any earlier file. Failures are logged and otherwise
        // ignored.
        String appName = c.getPackageName();

        File extStorageDir = Environment.getExternalStorageDirectory();
        File extStoragePath = new File(extStorageDir, ProjectUtil.EXTGUID_BASE_DIR + appName);
        if (isExternalStorageWritable() && (extStoragePath.isDirectory() || extStoragePath.mkdirs())) {
            File newfile = new File(extStoragePath, ProjectUtil.EXTGUID_FILE_NAME);
            FileOutputStream fs;
            try {
                fs = new FileOutputStream(newfile);
                PrintWriter pw = new PrintWriter(fs);
                pw.println(guidValue);
                pw.flush();
                pw.close();
                fs.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "******* File not found.");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "******* This was an IOException.");
            }
        }
    }

    /**
     * Read and return GUID value from External Storage
     *
     * @return the stored GUID, or null when it can not be read
     */
    public static String readGuidFromExternalStorage(AppActivity c) {
        // Reads the first line of the file that writeGuidToExternalStorage wrote. A missing file
        // gives null, and so does an empty one, since readLine returns null there.
        String appName = c.getApplicationContext().getPackageName();
        File extStorageDir = Environment.getExternalStorageDirectory();
        File extStoragePath = new File(extStorageDir, ProjectUtil.EXTGUID_BASE_DIR + appName);
        File extAppFile = new File(extStoragePath, ProjectUtil.EXTGUID_FILE_NAME);

        FileInputStream fs;
        InputStreamReader reader;
        BufferedReader br;
        String guidValue = null;
        try {
            fs = new FileInputStream(extAppFile);
            reader = new InputStreamReader(fs);
            br = new BufferedReader(reader, 8192);
            guidValue = br.readLine();
            Log.i(TAG, "Found an old guid:" + guidValue + " At :" + extAppFile);
            reader.close();
            fs.close();
            br.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "couldn't find file!");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return guidValue;
    }

    /**
     * Remove the GUID File
     *
     * @param c {@link AppActivity}
     */
    public static void removeGUIDFromDevice(AppActivity c) {
        // Deletes the guid file; a missing file or any exception is only logged.
        try {
            String appName = c.getApplicationContext().getPackageName();
            File extStorageDir = Environment.getExternalStorageDirectory();
            File extStoragePath = new File(extStorageDir, ProjectUtil.EXTGUID_BASE_DIR + appName);
            File extAppFile = new File(extStoragePath, ProjectUtil.EXTGUID_FILE_NAME);
            boolean deletedFile = false;
            Log.i(TAG, "Deleting GUID file:" + extAppFile.getAbsolutePath());
            deletedFile = extAppFile.delete();
            Log.i(TAG, "Deleting GUID " + (deletedFile ? "Successfully" : "Failed"));
        } catch (Exception e) {
            Log.e(TAG, "Error removing the GUID ", e);
            // Failed do not take any action.
        }
    }

    /**
     * The system locale, which updateAppLocale does not change because it updates only this app's
     * resources.
     */
    public static Locale getDeviceLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * For example, Locale("pt", "BR") gives "pt-br".
     */
    public static String getAppLocale() {
        return appLocale.toString().toLowerCase().replace('_', '-');
    }

    /**
     * Accepts "lang" or "lang-COUNTRY". "pt-BR" gives Locale("pt", "BR"), and any parts after the
     * second are ignored. The resources' configuration is updated, and appLocale is kept for
     * getAppLocale. Newer platforms use setLocale; older ones set the public locale field.
     */
    public static void updateAppLocale(String lang, Context c) {
        String[] langParts = lang.split("-");
        Locale locale = langParts.length > 1 ? new Locale(langParts[0],
                langParts[1]) : new Locale(langParts[0]);
        Resources res = c.getResources();
        // Change locale settings in the application Resource
        Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
        appLocale = locale;
        res.updateConfiguration(conf, null);
    }

    /**
     * Lazily builds one shared client with 30 s connect, write and read timeouts, no automatic
     * retry on connection failure, and the platform's http.agent value as the User-Agent.
     */
    public static OkHttpClient getOkHttpInstance() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(false).addInterceptor(new UserAgentInterceptor(System.getProperty("http.agent"))).build();
        }
        return okHttpClient;
    }

    /**
     * Looks up the platform's status_bar_height dimension; gives 0 when it is not found.
     */
    public static int getStatusBarHeight(Context c) {
        int result = 0;
        int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Maps a crop position name to the gravity code that PositionedCrop takes: BOTTOM_LEFT 6,
     * BOTTOM_RIGHT 4, TOP_LEFT 0, and TOP_RIGHT keeps the starting 2. NONE, any other name, and
     * null give 8.
     */
    public static PositionedCrop getPositionedCrop(Context c, String cropPos) {
        int gravity = 2;
        if (cropPos != null) {
            switch (cropPos) {
                case "BOTTOM_LEFT":
                    gravity = 6;
                    break;
                case "BOTTOM_RIGHT":
                    gravity = 4;
                    break;
                case "TOP_LEFT":
                    gravity = 0;
                    break;
                case "TOP_RIGHT":
                    break;
                case "NONE":
                default:
                    gravity = 8;
                    break;
            }
        } else {
            gravity = 8;
        }
        return new PositionedCrop(c, gravity);
    }

    /**
     * Annuity payment written as (1 - 1/(1 - g)) * r * P, with g = (1 + r)^n, which equals r * P *
     * g / (g - 1). For 100000 at 12% over 1 year, r = 0.01, g = 1.1268 and the payment is about
     * 8884.88. A 0% rate makes g exactly 1, so the division gives infinity and the result is NaN.
     */
    public static double calculateMonthlyPayment(double loanAmount, double interestRate, int loanTermYears) {
        double monthlyInterestRate = (interestRate / 12 / 100);
        int numberOfMonths = loanTermYears * 12;
        double onePlusInterestRate = 1.0d;
        for (int i = 0; i < numberOfMonths; i++) {
            onePlusInterestRate *= 1 + monthlyInterestRate;
        }
        double result = (1.0d - 1.0d / (1.0d - onePlusInterestRate)) * monthlyInterestRate * loanAmount;
        return result;
    }

    /**
     * Inverse of setAreaViewDataType; any other number gives "".
     */
    public static String getAreaView(int areaViewDataType) {
        String areaView = "";
        switch (areaViewDataType) {
            case 0:
                areaView = "FOR_SALE";
                break;
            case 1:
                areaView = "FOR_RENT";
                break;
            case 2:
                areaView = "PANORAMIO";
                break;
            case 3:
                areaView = "WIKI";
                break;
            case 4:
                areaView = "STATS";
                break;
            default:
                areaView = "";
                break;
        }
        return areaView;
    }

    /**
     * Fixed class name of the in-app web view activity that the area and internal web view intents
     * target.
     */
    public static String getWebViewActivityClass() {
        return "com.lorranix.android.search.SAWebView";
    }
}
