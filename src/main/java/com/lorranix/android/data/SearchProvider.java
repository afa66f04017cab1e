/*
 * Builds request URLs for a property-listing server (login, searches, refine settings, saved
 * favorites, sharing, branding) and sends them through the request helpers inherited from
 * DataProvider. Replies come back either as an XML Document for _serverParser or as a Response
 * returned to the caller. Search criteria live in instance fields set by the setters, plus a
 * static map of extra parameters; doSearch reads them to build the URL for the chosen search type.
 * Most actions put the session id from _jsessionid into the path. Login clears that id and caches
 * its own URL, and page 0 of a search caches its URL. When the server answers with status "02001",
 * the ensure… helpers replay the cached login, some of them also replay the cached search, and
 * then retry the call.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.LoginSplashImage;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Callback;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchProvider extends DataProvider {
	/**
	 * Search type codes for search, searchAll and doSearch; each selects the server action and
	 * location parameters. getPropertyInformation also compares its resultPerPage argument with
	 * HOME_SCR_SEARCH.
	 */
	public static final int SEARCH_GPS = 0;
	public static final int SEARCH_MAP = 1;
	public static final int SEARCH_ADDRESS = 2;
	public static final int SEARCH_COMMUNITY = 3;
	public static final int SEARCH_HOTPICKS = 4;
	public static final int SEARCH_ZIPCODE = 5;
	public static final int SEARCH_NUMBER = 6;
	public static final int SEARCH_SAVED = 7;
	public static final int SEARCH_MAP_RESEARCH = 8;
	public static final int SEARCH_REPEATSEARCHASBROKERSHOWCASE = 9;
	public static final int SEARCH_ADVANCED_GPS = 10;
	public static final int SEARCH_CUSTOM_LOCATION = 11;

	public static final int SEARCH_MAP_ADDRESS = 12;
	public static final int SEARCH_MAP_POINT = 13;
	public static final int SEARCH_MAP_DRAW = 14;
	public static final int IMMEDIATE_SEARCH = 15;
	public static final int HOME_SCR_SEARCH = 16;
	
	/**
	 * These values match the searchType codes documented on getCommunityList: cities 0, states 1,
	 * neighborhoods 2, school districts 3.
	 */
	public static final int AJAX_CITYLIST = 0;
	public static final int AJAX_STATELIST = 1;
	public static final int AJAX_HOODLIST = 2;
	public static final int AJAX_DISTRICTLIST = 3;
	
	/**
	 * ServerCache keys. Page 0 of a search is cached under SEARCH_TAG and the login URL under
	 * LOGIN_TAG; the session-recovery code reads both back. The literal "lastServerAction" is
	 * written when a replayed search returns status 03002.
	 */
	public static final String SEARCH_TAG = "Search";
	public static final String LOGIN_TAG = "Login";
	public static final String LAST_SEARCH_ACTION = "lastServerAction";
	
	public static final int LOCATION_UPDATE_INTERVAL = 60000;
	public static final int LOCATION_UPDATE_MIN_DIST = 0;

	/**
	 * Replaced by every call to either Context overload below, so it always holds the most
	 * recently built provider.
	 */
	private static SearchProvider _instance = null;
	
	private String searchState;
	private String searchCity;
	private String searchZip;
	private String searchStreet;
	private String searchHouseNumber;
	private String searchNeighborhood;
	private String searchCountry;
	private String _savedSearchName;
	private String listingNumber;
	private boolean featuredListings = false;
	/**
	 * Map bounds, set by setResearchCoords and read only by the SEARCH_MAP_RESEARCH branch, which
	 * appends them as raw doubles.
	 */
	protected double _neLat;
    protected double _neLon;
    protected double _swLat;
    protected double _swLon;
	/**
	 * Label to SortOption. It stays null until a successful page-0 search; each page-0 search
	 * replaces it with an empty map, which the parser then fills.
	 */
	private Map<String, SortOption> _sortOptions;
	/**
	 * Fallback coordinates given to setPlaceCoordinates when the search branch did not read a
	 * device location.
	 */
	protected static double _latitude;
	protected static double _longitude;
	/**
	 * Read by getSavedProperty, keyed by property id.
	 */
	private Map<String,Property> _savedProps = new HashMap<String,Property>();
    /**
     * SEARCH_MAP_POINT uses only the first point; SEARCH_MAP_DRAW sends every point through
     * getOrdinals.
     */
    private List<LatLng> geoPoints=null;
    
    private Response serverResp;
	
	public List<LatLng> getGeoPoints() {
		return geoPoints; 
	}

	public void setGeoPoints(List<LatLng> geoPoints) {
		this.geoPoints = geoPoints;
	}

	/**
	 * Returns the response stored by the last loginActionNew call, or whatever was passed to
	 * setServerResp.
	 */
	public Response getLoginServerResp() {
		return serverResp;
	}

	public void setServerResp(Response serverResp) {
		this.serverResp = serverResp;
	}

	protected static final String TAG = "SearchProvider";

	/**
	 * Static, so all instances share it. The constructor replaces it with a new empty map, which
	 * means building a new provider drops every extra parameter already set. Each entry is
	 * appended verbatim as key=value to searches, refine requests and the office agent list.
	 */
	public static Map<String, String> _searchParams;
	
	
	/**
	 * Resetting the refine fields to empty strings lets makeAddressParams and doSearch call
	 * length() on them without null checks.
	 */
	private SearchProvider(Context context){
		super(context);
		_searchParams = new HashMap<String, String>();
		resetRefineParameters();
	}
	
	/**
	 * Every call builds a fresh provider, so earlier address fields, sort options and extra
	 * parameters are lost. initDataProvider runs only while _baseUrl is still null, in practice on
	 * the first call.
	 */
	public static synchronized SearchProvider getInstance(Context context) {
		_instance = new SearchProvider(context);
		
		if(_baseUrl == null) {
			initDataProvider(context);
		}
		
		return _instance;
	}
	
	/**
	 * Behaves exactly like getInstance(Context): a new provider, plus data-provider setup the
	 * first time.
	 */
	public static synchronized SearchProvider reloadLocationServices(Context context) {
		
		_instance = new SearchProvider(context);
		
		if(_baseUrl == null) {
			initDataProvider(context);
		}

		return _instance;
	}
	
	/**
	 * Returns null until one of the Context overloads has run.
	 */
	public static synchronized SearchProvider getInstance() {
		return _instance;
	}
	/**
	 * Registration sends the stored "sauseremail" preference as the email. loginNew passes null
	 * instead, so no emailAddress parameter is added.
	 */
	public Response registerNew(String phoneNumber, String clientVersion,
			String deviceId, int deviceHeight, int deviceWidth) {
		return loginActionNew("Register.action", phoneNumber, clientVersion, deviceId, deviceHeight, deviceWidth, ProjectUtil.readPrefStringParam(appContext, "sauseremail"));
	}
	
	public Response loginNew(String phoneNumber, String clientVersion,
			String deviceId, int deviceHeight, int deviceWidth) {
		
		return loginActionNew("Login.action", phoneNumber, clientVersion, deviceId, deviceHeight, deviceWidth, null);
	}
	
	
	/**
	 * Passes empty guid and userName, which the full overload then leaves out of the query.
	 */
	private Response loginActionNew(String actionName, String phoneNumber,
			String clientVersion, String deviceId, int deviceHeight, int deviceWidth, String email) {
			
		
		return loginActionNew(actionName, "", phoneNumber, "", email, clientVersion, deviceId, deviceHeight, deviceWidth);
		
	}
	public Response loginActionNew(String actionName, String guid, String phoneNumber, String userName, String email,
			String clientVersion, String deviceId, int deviceHeight, int deviceWidth) {
		_jsessionid = "";
		_lastErrorMsg = "";
		_applicationCode = "FOR_SALE";
		ChannelProvider.getInstance().reset();
		AdProvider.cleanAds();
		
		Location l = GPSManager.getCurrentLocation();
		
		StringBuilder query = new StringBuilder("?");
		if(email != null && email.length()>0){
			
			query.append("emailAddress=");
			query.append(email);
			query.append("&");
		}
		
		if(guid != null && guid.length() > 0){
			
			query.append("guid=");
			query.append(guid);
			query.append("&");
		}
		
		
		if(phoneNumber!=null && phoneNumber.length()>0){
			query.append("phone=");
			query.append(phoneNumber);
			query.append("&");
		}
		
		if (userName != null && userName.length() > 0) {
			query.append("userName=").append(userName).append("&");
		}
		
		if(deviceId != null && deviceId.length() > 0){
			query.append("deviceId=");
			query.append(deviceId);
			query.append("&");
			
		}
		
		Response resp = getServerResponseNew(actionName,
				query.append("os=").append(Build.VERSION.RELEASE).append("&").append("deviceType=Android").append("&"), 
					"clientVersion="
					, clientVersion, "&carrier="
					, URLEncoder.encode(getCarrier()), "&height="
					, Integer.valueOf(deviceHeight), "&width="
					, Integer.valueOf(deviceWidth), "&modelName="
					, Build.MODEL, "&sigapp=", Integer.valueOf(ProjectUtil
							.getSignatureAppId(null)), "&latitude="
					, (l != null ? Double.valueOf(l.getLatitude()) : ""),
					"&longitude=",
					(l != null ? Double.valueOf(l.getLongitude()) : ""));
		
		// The URL cached under LOGIN_TAG is replayed by reExecute when a later call gets 02001. It
		// always lists emailAddress, guid, phone and userName, even when empty or null, and has no
		// deviceId, os or deviceType, so it differs from the request just sent.
		cashServerURL(LOGIN_TAG, "Login.action", "?emailAddress=", email,"&guid=" ,guid, "&phone=", phoneNumber, "&userName=", userName,"&clientVersion=", clientVersion, "&carrier=", URLEncoder.encode(getCarrier()), "&height=", deviceHeight, "&width=", deviceWidth, "&modelName=", Build.MODEL, "&sigapp=", ProjectUtil.getSignatureAppId(null), "&latitude=", (l != null ? l.getLatitude() : ""),
	    		"&longitude=", (l != null ? l.getLongitude() : ""));
		// downloadSplash prefetches any splash image and sets _homeBrand when the response carries
		// brinfo.
		serverResp = resp;
		downloadSplash(serverResp);
		ProjectUtil.rePhraceResponse(resp);
		// A null response, meaning a failed request, leaves the previous _homeBrand in place.
		if (resp != null) {
			_homeBrand = new BrandingInformation(resp.getBrinfo());
		}
		return resp;
	}


	public void setResearchCoords(double neLat, double neLon, double swLat, double swLon){
		_neLat = neLat;
        _neLon = neLon;
        _swLat = swLat;
        _swLon = swLon;
	}
	
	/**
	 * Nulls become "". City, street and country go through encodeString, while state, zip and
	 * house number are stored raw. Neighborhood and listing number are left unchanged.
	 */
	public void setAddressInformation(String state, String city, String street, 
			String number, String zip, String country) {
		state = state == null? "" : state;
		zip = zip == null? "" : zip;
		number = number == null? "" : number;
		street = street == null? "" : street;
		city = city == null? "" : city;
		country = country == null? "" : country;
		searchState = state;
		searchZip = zip;
		searchHouseNumber = number;
		searchStreet = street;
		searchCity = city;
		searchCountry = country;
		searchCity = encodeString(searchCity);
		searchStreet = encodeString(searchStreet);
		searchCountry = encodeString(searchCountry);
	}
	
	/**
	 * The key becomes the parameter name exactly as given; doSearch writes "&" + key + "=" +
	 * value. Removal only matches a key spelled the same way, and the custom-location branch
	 * removes keys that include a leading '&'.
	 */
	public void setAdvancedSearchParams(String key, String value) {
		_searchParams.put(key, value);
	}
	
	public String removeAdvancedSearchParams(String key) {
		return _searchParams.remove(key);
	}
	
	public Map<String, String> getSearchParams(){
		return _searchParams;
	}
	public void clearAdvancedSearchParams() {
		_searchParams.clear();
	}
	
	/**
	 * The caller's map object replaces the static one, so later puts, removes and clears change
	 * the caller's map.
	 */
	public void setSearchParams(Map<String, String> params) {
		_searchParams = params;
	}
	
	public String getAdvancedSearchParams(String key) {
		return _searchParams.get(key);
	}
	
	/**
	 * Same null and encoding handling as setAddressInformation, but the neighborhood is encoded
	 * too. Zip is not cleared here, and makeAddressParams prefers a zip over state and city, so a
	 * zip left from an earlier address search still wins in a community search.
	 */
	public void setCommunityInformation(String state, String city, String neighborhood, String country) {
		state = state == null? "" : state;
		neighborhood = neighborhood == null? "" : neighborhood;
		city = city == null? "" : city;
		country = country == null? "" : country;
		searchState = state;
		searchCity = city;
		searchNeighborhood = neighborhood;
		searchCountry = country;
		searchCity = encodeString(searchCity);
		searchNeighborhood = encodeString(searchNeighborhood);
		searchCountry = encodeString(searchCountry);
	}
	
	public void setFeaturedListings(boolean featuredListings) {
		this.featuredListings = featuredListings;
	}
	
	/**
	 * A null number becomes "", so SEARCH_NUMBER sends "listingNumber=" with nothing after it.
	 */
	public void setListingNumber(String number) {
		number = number == null? "" : number;
		this.listingNumber = number;
	}
	
	public void setSavedSearchName(String name) {
		name = name == null? "" : name;
		_savedSearchName = name;
	}
	public String getSavedSearchName(){
		return _savedSearchName;
	}
	
	/**
	 * Country, saved-search name, map bounds, geo points, the featured flag and extra parameters
	 * are all kept.
	 */
	public final void resetRefineParameters() {
		searchState = "";
		searchCity = "";
		searchZip = "";
		searchStreet = "";
		searchHouseNumber = "";
		searchNeighborhood = "";
		listingNumber = "";
	}
	
	/**
	 * A non-empty zip wins. Zip "78701" gives "&zip=78701"; with no zip, state "TX" and city
	 * "Austin" give "&state=TX&city=Austin", and all-empty fields give "&state=&city=".
	 */
	private String makeAddressParams() {
		StringBuilder builder = new StringBuilder();
		
		if (searchZip.length() > 0) {
			builder.append("&zip=");
			builder.append(searchZip);
		}
		else {
			builder.append("&state=");
			builder.append(searchState);
			builder.append("&city=");
			builder.append(searchCity);
		}
		
		return builder.toString();
	}
	
	public Map<String, SortOption> getSortOptions() {
		return _sortOptions;
	}
	
	/**
	 * Keys come out in HashMap iteration order, not the order the server sent them. The array is
	 * empty before any page-0 search.
	 */
	public String[] getDisplaySortOptions() {
		
		if (_sortOptions == null)
			return new String[0];
		
		Object[] keys = _sortOptions.keySet().toArray();
		String[] sortOptions = new String[keys.length];
		for (int i=0; i<keys.length; i++) {
			sortOptions[i] = (String)keys[i];
		}
		return sortOptions;
	}
	
	/**
	 * Sets the inherited _currentSort, which doSearch appends as sortType. An unknown label, or no
	 * options yet, leaves the current sort unchanged.
	 */
	public void setSortOption(String option) {
		
		if (_sortOptions != null) {
			if (_sortOptions.containsKey(option)) {
				_currentSort = _sortOptions.get(option);
			}
		}
	}
	
	/**
	 * Returns the first option whose own isCorrentSort flag is set, in map iteration order. It
	 * does not read _currentSort, so it reflects the server's flag rather than setSortOption.
	 */
	public SortOption getCurrentSortOption() {
		if (_sortOptions != null) {
			for(Map.Entry<String, SortOption> currentEntry : _sortOptions.entrySet() ) {
				SortOption currentSort = currentEntry.getValue();
				if (currentSort.isCorrentSort()) {
					return currentSort;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sends city and state as stored, so the city is already encoded and the state is raw.
	 */
	public Map<String, String[]> doMortgageSearch(){
		Document doc = getServerResponse("FindLenders.action;jsessionid="
				, _jsessionid, "?city=", searchCity, 
				"&state=", searchState);
		Map<String, String[]> lenders = _serverParser.parseMortgageList(doc);
		return lenders;
	}
	
	/**
	 * Same query as doMortgageSearch, but parsed as a broker list.
	 */
	public Map<String, String[]> doBrokerSearch() {
		Document doc = getServerResponse("FindRealtors.action;jsessionid="
				, _jsessionid, "?city=", searchCity, 
				"&state=", searchState);
		Map<String, String[]> brokers = _serverParser.parseBrokerList(doc);
		return brokers;
	}

	/**
	 * The rows of a community list screen, by its search type: 1 states ("TX,Texas"), 0 cities of the
	 * chosen state ("Austin,0,1": school district and neighborhood flags), 2 neighborhoods and 3 school
	 * districts of the chosen city. Null when the server fails.
	 */
	public String[] getCommunityList(int searchType) {
		// Search type, state and city are always sent, even when empty.
		Document doc = getServerResponse("CommunityList.action;jsessionid="
				, _jsessionid, "?searchtype=", searchType, "&state=", searchState,
				"&city=", searchCity);
		if (doc == null)
			return null;
		// Each <item> element's text becomes one row, in document order.
		NodeList items = doc.getElementsByTagName("item");
		String[] rows = new String[items.getLength()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = items.item(i).getTextContent();
		}
		return rows;
	}
	
	/**
	 * A resultPerPage of 0 adds no page-size parameter unless searchData carries its own result
	 * size.
	 */
	public void search(int searchType, int page, PlaceResults searchData) {
		search(searchType, page, searchData, 0);
	}

	public void search(int searchType, int page, PlaceResults searchData, int resultPerPage) {
		doSearch(searchType, page, searchData, resultPerPage);
	}
	
	/**
	 * -1 is the marker doSearch turns into returnAll=true when searchData has no result size.
	 */
	public void searchAll(int searchType, PlaceResults searchData) {
		doSearch(searchType, 0, searchData, -1);
	}
	
	/**
	 * Builds "<Action>.action;jsessionid=<id>?<params>" for the type, then appends extra
	 * parameters, page, page size and sort. ensureSessionSearch sends it with session recovery,
	 * page 0 URLs are cached, and results are parsed into searchData. searchData is dereferenced
	 * on both result paths, so callers must pass one.
	 */
	private void doSearch(int searchType, int page, 
			PlaceResults searchData, int resultPerPage) {
		StringBuilder query = new StringBuilder();
		Location currentLocation = null;
		LatLng ll = null;
		switch (searchType) {
		// These cases read latitude straight from GPSManager's location with no null check, unlike
		// SEARCH_ADVANCED_GPS, so a location must already exist.
		case SEARCH_GPS: //get last location from GPSManager
		case SEARCH_MAP: 
		case SEARCH_HOTPICKS: 
			currentLocation = GPSManager.getCurrentLocation();
			query.append("GpsSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?latitude=");
			query.append(currentLocation.getLatitude());
			query.append("&longitude=");
			query.append(currentLocation.getLongitude());
			break;
		case SEARCH_ADVANCED_GPS:
			currentLocation = GPSManager.getCurrentLocation();
			query.append("GpsSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?latitude=");
			query.append(currentLocation != null ? currentLocation.getLatitude() : "");
			query.append("&longitude=");
			query.append(currentLocation != null ? currentLocation.getLongitude() : "");
			break;
		// When saLocation holds both coordinates it searches by GPS and drops the address-type
		// extra keys so they are not appended below. Otherwise it sends a bare AddressSearch, and
		// the address comes only from extra parameters.
		case SEARCH_CUSTOM_LOCATION:
			String lat = ProjectUtil.saLocation.getLat();
			String lon = ProjectUtil.saLocation.getLon();
			if(lat != null && lat.length() > 0 && lon != null && lon.length() > 0){
				query.append("GpsSearch.action");
				query.append(";jsessionid=");
				query.append(_jsessionid);
				query.append("?latitude=");
				query.append(lat);
				query.append("&longitude=");
				query.append(lon);
				removeAdvancedSearchParams("fullAddress");
	    		removeAdvancedSearchParams("address");
	        	removeAdvancedSearchParams("&city");
	        	removeAdvancedSearchParams("&state");
	        	removeAdvancedSearchParams("&zip");
				break;
			} else {
				query.append("AddressSearch.action");
				query.append(";jsessionid=");
				query.append(_jsessionid);
				query.append("?");
			}
			break;
		// The first parameter follows "?" with a leading '&'. A neighborhood is added only when
		// non-empty.
		case SEARCH_COMMUNITY:
			query.append("CommunitySearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			query.append("&featuredListings=");
			query.append(Boolean.toString(featuredListings));
			query.append(makeAddressParams());
			String hood = searchNeighborhood;
			if (hood.length() > 0) {
				query.append("&neighborhood=");
				query.append(hood);
			}
			break;
		// Has no fields of its own; the address comes only from _searchParams appended below.
		case SEARCH_ADDRESS:
			query.append("AddressSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			break;
		// House number and street are followed by zip, or by state and city when there is no zip.
		case SEARCH_MAP_ADDRESS:
			query.append("AddressSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?number=");
			query.append(searchHouseNumber);
			query.append("&street=");
			query.append(searchStreet);
			query.append(makeAddressParams());
			break;
		case SEARCH_ZIPCODE:
			query.append("ZipSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			query.append(makeAddressParams());
			break;
		case SEARCH_NUMBER:
			query.append("ListingNumberSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?listingNumber=");
			query.append(this.listingNumber);
			break;
		case SEARCH_SAVED:
			query.append("PerformSavedSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?name=");
			query.append(_savedSearchName);
			break;
		case SEARCH_MAP_RESEARCH:
			query.append("MapSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?northEastLatitude=");
			query.append(_neLat);
			query.append("&northEastLongitude=");
			query.append(_neLon);
			query.append("&southWestLatitude=");
			query.append(_swLat);
			query.append("&southWestLongitude=");
			query.append(_swLon);
			break;
		case SEARCH_REPEATSEARCHASBROKERSHOWCASE:
			query.append("RepeatSearchAsBrokerShowcase.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			break;
		// A null or empty geoPoints list sends empty latitude and longitude.
		case SEARCH_MAP_POINT:
			query.append("MapPointSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			if(geoPoints != null && geoPoints.size() > 0)
				ll = geoPoints.get(0);
			query.append("latitude=");
			query.append(ll!= null ? ll.latitude : "");
			query.append("&");
			query.append("longitude=");
			query.append(ll!= null ? ll.longitude : "");
			break;
		case SEARCH_MAP_DRAW:
			query.append("MapDrawSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			// Every drawn point is sent as one comma-separated ordinates value.
			String ordinates = getOrdinals();
			query.append("ordinates=");
			query.append(ordinates);
			break;
		case IMMEDIATE_SEARCH:
			query.append("ImmediateSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?");
			break;
		// Same coordinate handling as the GPS branch, so a current location is required, but it
		// calls MainMenuSearch.
		case HOME_SCR_SEARCH:
			currentLocation = GPSManager.getCurrentLocation();
			query.append("MainMenuSearch.action");
			query.append(";jsessionid=");
			query.append(_jsessionid);
			query.append("?latitude=");
			query.append(currentLocation.getLatitude());
			query.append("&longitude=");
			query.append(currentLocation.getLongitude());
			break;
		}
		//append other selected settings
		Set<String> keys = _searchParams.keySet();
		for (String key : keys) {
			query.append("&");
			query.append(key);
			query.append("=");
			query.append(_searchParams.get(key));
		}

		// Page size rule: searchData's result size if above 0, else resultPerPage if above 0, else
		// returnAll when -1; 0 adds nothing. A searchAll call whose searchData reports 25 still
		// sends "&resultsPerPage=25".
		query.append("&page=");
        query.append(page);
        if (searchData != null && searchData.getResultSize() > 0) {
        	query.append("&resultsPerPage=" + searchData.getResultSize());
        }
        else if (resultPerPage > 0) 
        	query.append("&resultsPerPage=" + resultPerPage);
        else if (resultPerPage == -1)
        	query.append("&returnAll=true");
        
        if (_currentSort != null) {
        	query.append("&sortType=");
        	query.append(_currentSort.getValue());
        }
		// Cleared first, so the status checked inside ensureSessionSearch comes from this request.
		_lastErrorMsg = "";
		_lastStatusCode = "";
		Document doc = ensureSessionSearch(page, query.toString());
		// Only the first page is cached under SEARCH_TAG, which is the URL the session-recovery
		// paths replay.
		if(page < 1)
			cashServerURL(SEARCH_TAG, query.toString());
		if (doc == null) {
			searchData.setError();
		}
		else {
			searchData.setError(false);
			// Page 0 starts a new sort map; later pages parse into the existing one.
			if (page == 0) {
				_sortOptions = new HashMap<String, SortOption>();
			}
			_serverParser.parseSearch(doc, searchData, page, searchType, _sortOptions);
			searchData.setCurrentPage(page);
			// Device coordinates are used when the branch read a location (GPS, advanced GPS, home
			// screen); otherwise the static fallbacks.
			searchData.setPlaceCoordinates(currentLocation != null ? currentLocation.getLatitude() : _latitude, currentLocation != null ? currentLocation.getLongitude() : _longitude);
			searchData.setBrand(_serverParser.parseBrandingInfo(doc));
			// A new AdProvider per successful search parses ads from the same document and queues
			// them with pushAd.
			AdProvider adProvider = new AdProvider(appContext);
			adProvider.parseAd(doc);
			AdProvider.pushAd(adProvider);
		}
	}

	/**
	 * Uses the application code set by the last login or setApplication.
	 */
	public void doOkHttpGet(AppActivity appActivity, StringBuilder query, Callback callBack) {
		doOkHttpWithApplicationCode(_applicationCode, appActivity, query, callBack);
	}

	/**
	 * Appends to the caller's StringBuilder, so the builder still holds these parameters
	 * afterwards. Adds applicationType if non-blank, device coordinates when known, platform and
	 * schemaVersion. The logged URL is encoded once, and the request uses that string passed
	 * through encode again. enqueue runs the request asynchronously, and OkHttp invokes callBack
	 * on its own worker thread.
	 */
	public void doOkHttpWithApplicationCode(String applicationCode, AppActivity appActivity, StringBuilder query, Callback callBack) {

		if (applicationCode != null && applicationCode.trim().length() > 0) {
			query.append("&applicationType=");
			query.append(applicationCode);
		}
		Location currentLocation = GPSManager.getCurrentLocation();
		if (currentLocation != null) {
			query.append("&deviceLat=");
			query.append(currentLocation.getLatitude());
			query.append("&deviceLon=");
			query.append(currentLocation.getLongitude());
		}
		query.append("&platform=Android");
		query.append("&schemaVersion=");
		query.append(ProjectUtil.SCHEMA_VERSION);
		String encodedURL = ProjectUtil.encode(query.toString());
		CrashReporter.logCrashLyticsLog("OkHttp Network Activity");
		CrashReporter.logCrashLyticsLog(encodedURL);
		Log.i("URL", encodedURL);
		
		// An empty string replaces a missing preference because OkHttp's header() rejects null
		// values.
		String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt") != null ? ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt") : "" ;
		encodedURL = ProjectUtil.encode(encodedURL);

		Request request = new Request.Builder()
				.url(encodedURL)
				.header("X-LORRANIX-API-KEY", appActivity.getString(R.string.sa_api_key))
				.header("X-LORRANIX-TGT", tgt)
				.header("Accept-Language", ProjectUtil.getAppLocale())
				.build();

		Log.d(TAG, "doOkHttpWithApplicationCode: do okhttp with app code");
		ProjectUtil.getOkHttpInstance().newCall(request).enqueue(callBack);
	}

    /**
     * Flattens the points to "lat,lon,lat,lon" and drops the final comma. Points (1.0,2.0) and
     * (3.0,4.0) give "1.0,2.0,3.0,4.0"; a null list gives "".
     */
    private String getOrdinals() {
        StringBuilder builder = new StringBuilder();
        if(geoPoints != null) {

            for (LatLng latLng : geoPoints) {
                builder.append(latLng.latitude);
                builder.append(",");
                builder.append(latLng.longitude);
                builder.append(",");
            }
            return builder.subSequence(0, builder.length() - 1).toString();
        }
        return "";
    }

	/**
	 * Concatenates params into one URL and sends it. Status 03002 yields null. On 02001 it replays
	 * the cached login. For page 0 it swaps the new session id into the URL and retries. For later
	 * pages it first replays the cached search, whose URL carries a <SESSIONID> placeholder, so
	 * the server has the result set again before the retry. If the login replay fails, the
	 * original document is returned.
	 */
	protected Document ensureSessionSearch(int page, Object...params) {
		StringBuilder url = new StringBuilder();
		for (Object object : params) {
			url.append(object);
		}
		Document doc = super.getServerResponse(url.toString());
		
		if ("03002".equals(_lastStatusCode) ) {
			return null;
		}
		if(_lastStatusCode != null && _lastStatusCode.equals("02001") ){
			if (page < 1) {
				// if the last call was a search page 0 we know there was a login call
				if (reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
					
					// Example: "GpsSearch.action;jsessionid=OLD?latitude=1" becomes
					// "GpsSearch.action;" + "jsessionid=NEW" + "?latitude=1", copied from the
					// first "?" after the id.
					int index = url.indexOf("jsessionid");
					if (index > 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(url.substring(0, index));
						sb.append("jsessionid=");
						sb.append(_jsessionid);
						sb.append(url.substring(url.indexOf("?", index)));
						url = sb;
					}
					return ensureSessionSearch(page, url.toString());
				}
			}
			else if (reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
				
				// else the app was launched by a trigger and the last call was 
				// jumping straight to page X. Re-execute last call instead.
				String cachedSearch = ServerCache.getCachedURL(SEARCH_TAG);
				reExecute(cachedSearch.replace("<SESSIONID>", "jsessionid=" + _jsessionid));
				
				if ("03002".equals(_lastStatusCode) ) {
					ServerCache.cacheServerURL("lastServerAction", cachedSearch);
					return null;
				}
				
				int index = url.indexOf("jsessionid");
				if (index > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append(url.substring(0, index));
					sb.append("jsessionid=");
					sb.append(_jsessionid);
					sb.append(url.substring(url.indexOf("?", index)));
					url = sb;
				}
				return ensureSessionSearch(page, url.toString());
			}
			
		}
		
		return doc;
	}
	/**
	 * The address is encoded before sending; a failed request gives an empty array, not null.
	 */
	public String[] getAddressMatches(String address) {
		address = encodeString(address);
		Document doc = getServerResponse("StandardizeAddress.action;jsessionid="
				, _jsessionid, "?address=", address);
		if (doc == null)
			return new String[0];
		return _serverParser.parseAddressList(doc);
	}
	
	 /**
	  * The address is sent as given, without encodeString. Returns null when the response or its
	  * addresses are missing.
	  */
	 public List<Address> getAddressMatchesNew(String address) {
                
	        Response response = getServerResponseNew("StandardizeAddress.action;jsessionid=", _jsessionid,
					"?address=", address);
	        
	        if (response == null) {
	            return null;
	        } else {
	            Addresses addrs = response.getAddresses();
	            if (addrs == null) {
					return null;
				} else {
					return addrs.getAddressList();
				}
	        }
	    }

	/**
	 * Coordinates come first without a leading '&'. With no location the query starts "?&state=".
	 * State, city and zip are added only when non-empty.
	 */
	public RefineSettings getRefineSettings() {
		StringBuilder query = new StringBuilder();
		query.append("?");
		Location currentLocation = GPSManager.getCurrentLocation();
		if (currentLocation != null) {
			query.append("latitude=");
			query.append(currentLocation.getLatitude());
			query.append("&longitude=");
			query.append(currentLocation.getLongitude());
		}
		if (searchState != null && searchState.length() > 0) {
			query.append("&state=");
			query.append(searchState);
		}
		if (searchCity != null && searchCity.length() > 0) {
			query.append("&city=");
			query.append(searchCity);
		}
		if (searchZip != null && searchZip.length() > 0) {
			query.append("&zip=");
			query.append(searchZip);
		}
		Document doc = ensureLoginAndSearch("RefineSettings.action;", query.toString());
		RefineSettings settings = _serverParser.parseRefineOptions(doc);
		return settings;
	}
	
	/**
	 * On 02001 it replays the login and the cached search, then retries. The URL is rebuilt from
	 * _jsessionid on each call, so the retry carries the new session id. A replayed search
	 * answered with 03002 returns null.
	 */
	private Document ensureLoginAndSearch(String action, String query) {
		Document doc = super.getServerResponse(new StringBuilder(action).append("jsessionid=").append(_jsessionid).append(query).toString());
		
		if (_lastStatusCode != null && _lastStatusCode.equals("02001") ) {
			// if the app was launched by a trigger and the last call was 
			// jumping straight to page X. Re-execute last call instead.
			if (reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
				String cachedSearch = ServerCache.getCachedURL(SEARCH_TAG);
				reExecute(cachedSearch.replace("<SESSIONID>", "jsessionid=" + _jsessionid));
				
				if ("03002".equals(_lastStatusCode) ) {
					ServerCache.cacheServerURL("lastServerAction", cachedSearch);
					return null;
				}
				
				return ensureLoginAndSearch(action, query);
			}
		}
		
		return doc;
	}
	
	/**
	 * Sends only the extra parameters, with re-login but no search replay.
	 */
	public RefineSettings getAdvancedSettings() {
		StringBuilder query = new StringBuilder();
		query.append("?");
		
		Set<String> keys = _searchParams.keySet();
		for (String key : keys) {
			query.append("&");
			query.append(key);
			query.append("=");
			query.append(_searchParams.get(key));
		}
		
		Document doc = ensureLoginAction("RefineSettings.action;", query.toString());
		RefineSettings settings = _serverParser.parseRefineOptions(doc);
		return settings;
	}
	
	/**
	 * params is inserted raw after countryList, and the extra parameters follow.
	 */
	public Response getAdvancedSettingsWithCountryList(String params) {
		StringBuilder query = new StringBuilder();
		query.append("?countryList=INTERNATIONAL");
		if (params!=null) {
			query.append("&"+params);
		} else {
			query.append("");
		}
		Set<String> keys = _searchParams.keySet();
		for (String key : keys) {
			query.append("&");
			query.append(key);
			query.append("=");
			query.append(_searchParams.get(key));
		}
		return ensureLoginActionNew("RefineSettings.action;", query.toString());
		
	}

	/**
	 * Builds the settings from a fixed JSON literal, with no server call: search type, address
	 * bar, price range, baths, beds, property type, status, toggles, sizes and distance. Returns
	 * null if parsing fails.
	 */
	public JSONObject getAdvancedSettingsNew(String countryList) {
		try {
			JSONObject tempJson = new JSONObject("{\"refineSettings\": {\"refineOptions\": [{\"refineOption\": [{\"key\": \"FOR_SALE\",\"value\": \"For Sale\",\"_selected\": \"true\"},{\"key\": \"FOR_RENT\",\"value\": \"For Rent\"},{\"key\": \"MLS_ID\",\"value\": \"MLS#\"}],\"_label\": \"Search Type:\",\"_name\": \"applicationType\",\"_type\": \"DATA_TYPE\",\"_displayType\": \"LINEAR_BUTTONS\"},{\"_international\": \"true\",\"_label\": \"Address, City State, or Zip\",\"_name\": \"address\",\"_type\": \"SEARCH_BAR\",\"_displayType\": \"INPUT_FIELD\"},{\"refineOption\": [{\"key\": \"100\",\"value\": \"$100\"},{\"key\": \"1000\",\"value\": \"$1,000\"},{\"key\": \"5000\",\"value\": \"$5,000\",\"_selected\": \"true\"},{\"key\": \"10000\",\"value\": \"$10,000\"},{\"key\": \"20000\",\"value\": \"$20,000\"},{\"key\": \"25000\",\"value\": \"$25,000\"},{\"key\": \"50000\",\"value\": \"$50,000\"},{\"key\": \"100000\",\"value\": \"$100,000\",\"_selected\": \"true\"},{\"key\": \"5000000000\",\"value\": \"$5,000,000,000\"}],\"_label\": \"Price Range\",\"_name\": \"priceRange\",\"_type\": \"PRICE\",\"_displayType\": \"DOUBLE_SLIDER\"},{\"refineOption\": [{\"key\": \"0\",\"value\": \"Any\"},{\"key\": \"1\",\"value\": \"1+\"},{\"key\": \"2\",\"value\": \"2+\",\"_selected\": \"true\"},{\"key\": \"3\",\"value\": \"3+\"},{\"key\": \"4\",\"value\": \"4+\"},{\"key\": \"5\",\"value\": \"5+\"}],\"_label\": \"Baths:\",\"_name\": \"baths\",\"_type\": \"BATHS\",\"_displayType\": \"LINEAR_BUTTONS\"},{\"refineOption\": [{\"key\": \"0\",\"value\": \"Any\"},{\"key\": \"1\",\"value\": \"1+\"},{\"key\": \"2\",\"value\": \"2+\"},{\"key\": \"3\",\"value\": \"3+\",\"_selected\": \"true\"},{\"key\": \"4\",\"value\": \"4+\"},{\"key\": \"5\",\"value\": \"5+\"}],\"_label\": \"Beds:\",\"_name\": \"beds\",\"_type\": \"BEDS\",\"_displayType\": \"LINEAR_BUTTONS\"},{\"refineOption\": [{\"key\": \"0\",\"value\": \"All\"},{\"key\": \"1\",\"value\": \"Single Family\",\"_selected\": \"true\"},{\"key\": \"2\",\"value\": \"Condo \\/ Townhouse\"},{\"key\": \"3\",\"value\": \"Multi Family\",\"_selected\": \"true\"},{\"key\": \"4\",\"value\": \"Commercial\"},{\"key\": \"5\",\"value\": \"Lot \\/ Land\"}],\"_label\": \"Type:\",\"_name\": \"propertyType\",\"_type\": \"PROPERTY_TYPE\",\"_displayType\": \"MULTI_SELECT_DROPDOWN\"},{\"refineOption\": [{\"key\": \"\",\"value\": \"All\"},{\"key\": \"1\",\"value\": \"Active\",\"_selected\": \"true\"},{\"key\": \"2\",\"value\": \"Pending\",\"_selected\": \"true\"}],\"_label\": \"Status:\",\"_name\": \"statuses\",\"_type\": \"STATUS\",\"_displayType\": \"MULTI_SELECT_DROPDOWN\"},{\"refineOption\": {\"key\": \"A\",\"value\": \"\",\"_selected\": \"true\"},\"_label\": \"Open Houses:\",\"_name\": \"openHouses\",\"_type\": \"OPEN_HOUSE\",\"_displayType\": \"TOGGLE_BUTTON\"},{\"refineOption\": {\"key\": \"D\",\"value\": \"\"},\"_label\": \"Price Change:\",\"_name\": \"priceChanges\",\"_type\": \"PRICE_CHANGE\",\"_displayType\": \"TOGGLE_BUTTON\"},{\"refineOption\": {\"key\": \"true\",\"value\": \"\",\"_selected\": \"true\"},\"_label\": \"New Listing:\",\"_name\": \"newListings\",\"_type\": \"NEW_LISTING\",\"_displayType\": \"TOGGLE_BUTTON\"},{\"refineOption\": [{\"key\": \"0\",\"value\": \"Any\"},{\"key\": \"500\",\"value\": \"500+ sq ft\",\"_selected\": \"true\"}],\"_label\": \"Home Size:\",\"_name\": \"minHomeSize\",\"_type\": \"HOME_SIZE\",\"_displayType\": \"SLIDER\"},{\"refineOption\": [{\"key\": \"0\",\"value\": \"Any\"},{\"key\": \"0.25\",\"value\": \".25+ acres\",\"_selected\": \"true\"},{\"key\": \"100\",\"value\": \"100+ acres\"}],\"_label\": \"Lot Size:\",\"_name\": \"minLotSize\",\"_type\": \"LOT_SIZE\",\"_displayType\": \"SLIDER\"},{\"refineOption\": [{\"key\": \"Any\",\"value\": \"Any\"},{\"key\": \"10.0\",\"value\": \"10\",\"_selected\": \"true\"}],\"_label\": \"Distance:\",\"_name\": \"distance\",\"_type\": \"SEARCH_DISTANCE\",\"_displayType\": \"SINGLE_SELECT_DROPDOWN\"}],\"_version\": \"1.0\"}}");
			return tempJson;
		}catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	public RefineSettings getAdvancedSettingsWithoutParams() {
		StringBuilder query = new StringBuilder();
		query.append("?");

		Document doc = ensureLoginAction("RefineSettings.action;", query.toString());
		RefineSettings settings = _serverParser.parseRefineOptions(doc);
		return settings;
	}

	/**
	 * The URL is rebuilt from _jsessionid on each attempt, so the retry after a successful login
	 * replay uses the new session.
	 */
	private Response ensureLoginActionNew(String action, String query) {
		Response response = super.getServerResponseNew(new StringBuilder(action).append("jsessionid=").append(_jsessionid).append(query).toString());
		if (_lastStatusCode != null && _lastStatusCode.equals("02001") ) {
			// session expired: log in again and retry the same action
			if (reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
				return ensureLoginActionNew(action, query);
			}
		}
		return response;
	}
	
	/**
	 * XML counterpart of ensureLoginActionNew, with the same re-login and retry rule.
	 */
	private Document ensureLoginAction(String action, String query) {
		Document doc = super.getServerResponse(new StringBuilder(action).append("jsessionid=").append(_jsessionid).append(query).toString());
		
		if (_lastStatusCode != null && _lastStatusCode.equals("02001") ) {
			// session expired: log in again and retry the same action
			if (reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
				return ensureLoginAction(action, query);
			}
		}
		
		return doc;
	}
	
	/**
	 * Double.parseDouble throws NumberFormatException for non-numeric text and
	 * NullPointerException for null.
	 */
	public Address getAddressByLocInfo(String lat, String lon) {
		return getAddressByLocInfo(Double.parseDouble(lat), Double.parseDouble(lon));
	}
	
	/**
	 * Longitude is sent before latitude. Returns null when the request fails.
	 */
	public Address getAddressByLocInfo(double lat, double lon) {
		StringBuilder query = new StringBuilder();
		query.append("?longitude=");
		query.append(lon);
		query.append("&latitude=");
		query.append(lat);
		
		Response response = getServerResponseNew("ReverseGeocode.action;jsessionid=", 
				_jsessionid, query.toString());
		return response!=null ? response.getAddr() : null;
		
	}
	/**
	 * Status and error are cleared after the request, so later checks of _lastErrorMsg do not see
	 * this call's failure. A failed request gives an empty PlaceResults, and branding is still
	 * parsed from the null document.
	 */
	public PlaceResults getCompList(String propId) {
		Document doc = getServerResponse("GetCompsForProperty.action;jsessionid="
				, _jsessionid, "?propId=", propId);
		_lastErrorMsg = "";
		_lastStatusCode = "";
		PlaceResults sqldb = null;
		if (doc == null) {
			sqldb = new PlaceResults();
		}
		else {
			sqldb = _serverParser.parseComps(doc);
			sqldb.setCurrentPage(0);
		}
		sqldb.setBrand(_serverParser.parseBrandingInfo(doc));
		return sqldb;
	}
	/**
	 * Each comp becomes multi-line text: the street plus an optional unit, then city, state and
	 * zip, then sale price, sold date, type, year built and distance lines, each only when
	 * present. Every place is cast to Property.
	 */
	public String[] getCompProperties(String propId) {
		PlaceResults placeResults = getCompList(propId);
		String[] compList = new String[placeResults.placeCount()];
		for (int i=0; i<placeResults.placeCount(); i++) {
			Property prop = (Property)placeResults.getPlace(i);
			StringBuilder placeInfo = new StringBuilder(prop.getStreet());
			if (prop.getUnit().length() > 0) {
				placeInfo.append(" " + appContext.getString(R.string.units_str) + " ");
				placeInfo.append(prop.getUnit());
			}
			placeInfo.append("\n");
			placeInfo.append(prop.getCity());
			placeInfo.append(" ");
			placeInfo.append(prop.getState());
			placeInfo.append(" ");
			placeInfo.append(prop.getZip());
			if (prop.getPrice() != null) {
				placeInfo.append("\n" + appContext.getString(R.string.sale_price_str));
				placeInfo.append(" " + prop.getPrice());
			}
			String soldDate = prop.findValueFromKey("Sale Date");
			if(soldDate != null) {
				placeInfo.append("\n" + appContext.getString(R.string.sold_str));
				placeInfo.append(" " + soldDate);
			}
			String type = prop.findValueFromKey("Type");
			if (type != null) {
				placeInfo.append("\n");
				placeInfo.append(type);
			}
			String yearBuilt = prop.findValueFromKey("Year Built");
			if (yearBuilt != null) {
				placeInfo.append("\n" + appContext.getString(R.string.year_built_str));
				placeInfo.append(" " + yearBuilt);
			}
			String distance = prop.findValueFromKey("Distance");
			if (distance != null) {
				placeInfo.append("\n" + appContext.getString(R.string.dist_str));
				placeInfo.append(" " + distance);
			}
			compList[i] = placeInfo.toString();
		}
		return compList;
	}
	
	/**
	 * resultPerPage is only compared with HOME_SCR_SEARCH (16) to add searchOrigin=MAIN, so
	 * callers pass a search type code there. On 02001 it replays the login and the cached search,
	 * then calls itself again. Returns null when the request fails.
	 */
	public Property getPropertyInformation(String listingId, int resultPerPage) {
		StringBuilder builder = new StringBuilder("PropertySearch.action");
		builder.append(";jsessionid=");
		builder.append(_jsessionid);
		builder.append("?propId=");
		builder.append(listingId);
		builder.append("&clientVersion=");
		builder.append(ProjectUtil.getAppVersion(null));
		if(resultPerPage == HOME_SCR_SEARCH)
			builder.append("&searchOrigin=MAIN");
		Document doc = super.getServerResponse(builder.toString());
		
		if(_lastStatusCode != null && _lastStatusCode.equals("02001") ) {
			// if the app was launched by a trigger and the last call was 
			// jumping straight to page X. Re-execute last call instead.
			if (reExecute(ServerCache.getCachedURL(LOGIN_TAG))) {
				
				String cachedSearch = ServerCache.getCachedURL(SEARCH_TAG);
				reExecute(cachedSearch.replace("<SESSIONID>", "jsessionid=" + _jsessionid));
				
				if ("03002".equals(_lastStatusCode) ) {
					ServerCache.cacheServerURL("lastServerAction", cachedSearch);
					return null;
				}
				
				return getPropertyInformation(listingId, resultPerPage);
			}
		}
		

		Property prop = null;
		if(doc != null){
			// Only the first <property> element is parsed, and the listing id is passed along with
			// it.
			NodeList nodes = doc.getElementsByTagName("property");
			prop = _serverParser.parsePropertyInformation(
				nodes.item(0), listingId);
			prop.setBrand(_serverParser.parseBrandingInfo(doc));
		}
		return prop;
	}
	
	/**
	 * Requests one location's properties by index and page, with the same 02001 replay as
	 * getPropertyInformation. A null document gives an empty array.
	 */
	public Property[] getLocationView(AbstractPlace searchData, int index, int page, int resultsPerPage) {
		Document doc = getServerResponse("Location.action;jsessionid=", 
				_jsessionid, "?locationIndex=", index, 
				"&page=", page);
		
		if(_lastStatusCode != null && _lastStatusCode.equals("02001") ){
            if(reExecute(ServerCache.getCachedURL(LOGIN_TAG))){

            	String cachedSearch = ServerCache.getCachedURL(SEARCH_TAG);
				reExecute(cachedSearch.replace("<SESSIONID>", "jsessionid=" + _jsessionid));
				
				if ("03002".equals(_lastStatusCode) ) {
					ServerCache.cacheServerURL("lastServerAction", cachedSearch);
					return null;
				}
                return getLocationView(searchData, index, page, resultsPerPage);
            }
        }
		
		Log.i("PHONE NUMBER", searchData.getAddress());
		searchData.setBrand(_serverParser.parseBrandingInfo(doc));
		NodeList nodes = doc != null ? doc.getElementsByTagName("property") : null;
		int count = nodes != null ? nodes.getLength() : 0;
		Property[] props = new Property[count];
		for (int i=0; i<count; i++) {
			props[i] = _serverParser.parsePropertyInformation(
					nodes.item(i), "");
			// With more than one property, each is replaced by its full record from
			// getPropertyInformation, one extra request apiece; a single property keeps its parsed
			// form.
			if(nodes.getLength() > 1){
				props[i] = getPropertyInformation(props[i].getPropertyId(),resultsPerPage);
			}
		}
		
		return props;
	}
	
	/**
	 * msg is sent as the saved name with origin "P". The reply's message text is returned.
	 */
	public String saveProperty(String propId, String msg, String agentId) {
		Document doc = getServerResponse("SaveListing.action;jsessionid="
				, _jsessionid, "?name=", msg, 
				"&propId=", propId, "&brandCode="+agentId, "&origin=P");
		String message = _serverParser.getMessage(doc);
		return message;
	}
	
	/**
	 * Saves the server-side current search for this session under name, with origin "SR".
	 */
	public String saveCurrentSearch(String name, String agentId) {
		Document doc = getServerResponse("SaveSearch.action;jsessionid="
				, _jsessionid, "?name=", name, "&brandCode="+agentId, "&origin=SR");
		String message = _serverParser.getMessage(doc);
		return message;
	}
	
	/**
	 * Type 1 deletes a saved search and type 0 a saved listing; any other type, or null, returns
	 * the localized problem text without a request. setApplication receives the favorite's data
	 * type before sending.
	 */
	public String deleteFav(SavedSearches fav) {
		StringBuffer query = new StringBuffer();
		if(fav == null)
			return appContext.getString(R.string.problem_deleting);
		if(fav.getType() == 1)
			query.append("DeleteSearch.action;");
		else if(fav.getType() == 0)
			query.append("DeleteListing.action;");
		else
			return appContext.getString(R.string.problem_deleting);
		query.append("jsessionid=").append(_jsessionid).append("?name=").append(fav.getSearchName());
		setApplication(fav.getDataType());
		Document doc = getServerResponse(query);
		return  _serverParser.getMessage(doc);
	}
	
	/**
	 * A null argument returns a fixed English message without a request.
	 */
	public String deleteListing(String listingId, String dataType) {
		StringBuffer query = new StringBuffer();
		if(listingId == null || dataType == null)
			return "Problem in Deleting Saved Listing";
		query.append("DeleteListing.action;");
		query.append("jsessionid=").append(_jsessionid).append("?name=").append(listingId);
		setApplication(dataType);
		Document doc = getServerResponse(query);
		return  _serverParser.getMessage(doc);
	}
	
	/**
	 * A null argument returns the localized problem text without a request.
	 */
	public String deleteSearch(String searchId, String dataType) {
		StringBuffer query = new StringBuffer();
		if(searchId == null || dataType == null)
			return appContext.getString(R.string.problem_delete_search);
		query.append("DeleteSearch.action;");
		query.append("jsessionid=").append(_jsessionid).append("?name=").append(searchId);
		setApplication(dataType);
		Document doc = getServerResponse(query);
		return _serverParser.getMessage(doc);
	}
	
	   /**
	    * Lists favorites for every application type.
	    */
	   public Response getSavedSearchListNew() {
	        return getServerResponseNew("SavedFavorites.action;jsessionid=",
	                                    _jsessionid, "?applicationType=ALL");
	    }
	
	   /**
	    * params becomes favType, and JSON output is turned off.
	    */
	   public Response getSavedSearchListNew(String params) {
	        return getServerResponseNew("SavedFavorites.action;jsessionid=",
	                                    _jsessionid, "?favType="+params,
	                                    "&showJSON=false");
	    }
		   
		/**
		 * Returns null for an unknown id.
		 */
		public Property getSavedProperty(String id){
			if(_savedProps.containsKey(id)){
				return _savedProps.get(id);
			}
			return null;
		}

		/**
		 * A non-empty last error is returned in place of the text. Otherwise returns the first
		 * <message> node's value, or "" when there is none.
		 */
		public String getSmsMsg(String propId,String phone, String leadBrand) {
			Document doc = getServerResponse("GetTextListingBody.action;jsessionid="
					, _jsessionid, "?leadBrand=", leadBrand, "&propId=", propId, "&toPhone=", phone);
			if(_lastErrorMsg != null && _lastErrorMsg.length() > 0)
				return _lastErrorMsg;
			NodeList smsBlock = doc.getElementsByTagName("message");
			if(smsBlock.getLength() > 0){
				if(smsBlock.item(0) == null)
					return "";
				return getNodeValue(smsBlock.item(0));
			}
			return "";
		}
		
 /**
  * Sends saLocation's URL form plus the device width and height.
  */
 public Response doLocationAction(String action){
		Response smsBlock;
	    smsBlock = getServerResponseNew("LocationSearch.action;jsessionid="
				, _jsessionid, "?" + ProjectUtil.saLocation.toURLString()
				+"&width="+ProjectUtil.DEVICE_WIDTH
				+"&height="+ProjectUtil.DEVICE_HEIGHT);
		return smsBlock;
	}
		
		public Response getFriendEmailListing(String propId, String leadBrand){
			Response friendListing = getServerResponseNew("GetEmailListingFriend.action;jsessionid="
					, _jsessionid,"?leadBrand="+leadBrand, "&propId="+propId);
			return friendListing;
		}
		
		public Response getEmailSharingData(String propId, String share, String leadBrand){
			Response emailBlock = getServerResponseNew("GetEmailListingBody.action;jsessionid="
					, _jsessionid, "?leadBrand="+leadBrand+"&propId="+propId+"&shareType="+share);
			return emailBlock;
		}
		
		public Response getSMSSharingData(String propId, String share, String leadBrand){
			Response smsBlock = getServerResponseNew("GetTextListingBody.action;jsessionid="
					, _jsessionid, "?leadBrand="+leadBrand+"&propId="+propId+"&shareType="+share);
			return smsBlock;
		}
		
		
		public Response getAppSharingData(String guid, String deviceId){
			Response smsBlock = getServerResponseNew("ShareApp.action;jsessionid="
					, _jsessionid, "?guid="+guid+"&shareType="+deviceId);
			return smsBlock;
		}
		
		public Response getBrokerEmailListing(String propId, String leadBrand){
			return getBrokerEmailListing(propId,null, leadBrand);
		}
		
		/**
		 * params is appended with a leading '&' only when non-null.
		 */
		public Response getBrokerEmailListing(String propId, String params, String leadBrand){
			Response emailBlock = getServerResponseNew("GetEmailListingBroker.action;jsessionid="
					, _jsessionid,"?leadBrand="+leadBrand, "&propId="+propId, params != null?"&"+params:"");
			return emailBlock;
		}
		
		/**
		 * Non-empty email, phone and deviceId are added, each followed by '&', and additional is
		 * inserted raw. Example: phone "555" and additional "x=1" give
		 * "?phone=555&x=1&clientVersion=…&sigapp=…".
		 */
		public Response getRequestGUID(String phoneNumber, String email, String deviceId, String clientVersion, String additional){
			
			StringBuilder query = new StringBuilder("?");
			if(email != null && email.length() > 0){
				query.append("emailAddress=");
				query.append(email);
				query.append("&");
			}
			
			if(phoneNumber != null && phoneNumber.length() > 0){
				query.append("phone=");
				query.append(phoneNumber);
				query.append("&");
			}
			
			if(deviceId != null && deviceId.length() > 0){
				query.append("deviceId=");
				query.append(deviceId);
				query.append("&");
			}
			if(additional != null && additional.length() > 0){
				query.append(additional);
				query.append("&");
			}
			
			Response service = getServerResponseNew("GetGuid.action",
					query, "clientVersion="
					,clientVersion,
					"&sigapp=", Integer.valueOf(ProjectUtil
							.getSignatureAppId(null))
					);
			
			return service;
		}
		
		public Response getBrokerListing(String query){
			Response emailListingBroker = getServerResponseNew("GetEmailBroker.action;jsessionid="
					, _jsessionid,"?", query);
			return emailListingBroker;
		}
		
		/**
		 * Joins the non-empty arguments with '&', and substring(1) drops the leading one. ("a=1",
		 * null, "b=2") gives "TrackLead.action;jsessionid=ID?a=1&b=2"; with no non-empty arguments
		 * the URL ends at "?".
		 */
		public Response trackLead(String... track){
			StringBuilder push = new StringBuilder("TrackLead.action;jsessionid=");
			push.append(_jsessionid);
			push.append("?");
			StringBuilder query = new StringBuilder();
			for (String pushParams : track) {
				if(pushParams != null && pushParams.length() > 0){
					query.append("&");
					query.append(pushParams);
				}
			}
			
			if(query.length() > 0){
				push.append(query.substring(1));
			}
			
			Response response = getServerResponseNew(push.toString());
			return response;
		}
		
		/**
		 * The URL lists a, b, c in that order, while the method takes b first.
		 */
		public Response priorityLogin(String b, String a, String c){
			Response priorityLogin = getServerResponseNew("MRISAuthenticate.action;jsessionid="
					, _jsessionid, "?", "a="+a,"&b="+b,"&c="+c);
			ProjectUtil.rePhraceResponse(priorityLogin);
			return priorityLogin;
		}
		
		/**
		 * Parses the document's first child node, its root element.
		 */
		public Property parseProperty(Document doc, String agentId){
			Node childNode = doc.getChildNodes().item(0);
			Property prop = _serverParser.parsePropertyInformation(childNode, agentId);
			return prop;
		}

	/******************* Post Login Code *************/


	public Response getOfficeAgentList(String url, Map<String, Object> params){
		StringBuilder builder = new StringBuilder(_baseUrl);

		builder.append(url);
		builder.append(";jsessionid=");
		builder.append(_jsessionid);
		builder.append("?");

		Set<String> keys = params.keySet();
		for(String key : keys){
			builder.append(key);
			builder.append("=");
			builder.append(params.get(key));
			builder.append("&");
		}
		//append other selected settings
		keys = _searchParams.keySet();
		for (String key : keys) {
			builder.append(key);
			builder.append("=");
			builder.append(_searchParams.get(key));
			builder.append("&");
		}

		
		if(SERVER_PARAMS != null && SERVER_PARAMS.trim().length()>0)
			builder.append(SERVER_PARAMS);
        builder.append("&schemaVersion=");
        builder.append(ProjectUtil.SCHEMA_VERSION);

		Response officeAgentList = getServerResponseNew(builder);
		if(officeAgentList == null)
			officeAgentList = new Response();
		if(_lastErrorMsg != null && _lastErrorMsg.length() > 0){
			com.lorranix.android.xml.Error e = new com.lorranix.android.xml.Error();
			e.setErrorMessage(_lastErrorMsg);
			e.setStatusCode(_lastStatusCode);
		}
		return officeAgentList;
	}
	/**
	 * queryParams is inserted raw. A passthrough pair is added only when both key and value are
	 * non-empty.
	 */
	public Response initiateServerActionWithPassthrough(String url, String queryParams, Map<String, String> passthroughParams){
		StringBuilder queryBuilder = new StringBuilder(url);
		queryBuilder.append(";jsessionid=");
		queryBuilder.append(_jsessionid);
		queryBuilder.append("?");
		queryBuilder.append(queryParams);
		Set<Map.Entry<String, String>> passthroughEntries = passthroughParams.entrySet();
		for (Map.Entry<String, String> entry: passthroughEntries) {
			String key = entry.getKey();
			String value = entry.getValue();
			if(key != null && key.length() > 0 && value != null && value.length() > 0) {
				queryBuilder.append("&");
				queryBuilder.append(key);
				queryBuilder.append("=");
				queryBuilder.append(value);
			}
		}
		return getServerResponseNew(queryBuilder.toString());
	}
	
	/**
	 * Full URL from _baseUrl. downloadSplash prefetches the splash image and updates branding from
	 * the reply.
	 */
	public Response brandUser(String code, String deviceId, String guid, int signatureAppId) {
		StringBuilder brandBuilder = new StringBuilder(_baseUrl + "RebrandUser.action;")
		.append("jsessionid=").append(_jsessionid).append("?")
		.append("guid=").append(guid)
		.append("&textCode=").append(code).append("&sigapp=").append(signatureAppId)
		.append("&deviceId=").append(deviceId)
		.append("&height=").append(ProjectUtil.DEVICE_HEIGHT)
		.append("&width=").append(ProjectUtil.DEVICE_WIDTH)
		;
		Response brandResponse = getServerResponseNew(brandBuilder.toString());
		downloadSplash(brandResponse);
		return brandResponse;
	}

	/**
	 * Each level of the response may be null. The image is prefetched through Glide at the device
	 * size. The "splashimg" preference keeps the URL with its timestamp but without size, so a new
	 * lastModified value changes the stored URL. _homeBrand changes only when brinfo is present.
	 */
	private void downloadSplash(Response brandResponse) {
		MainMenu mainMenu = brandResponse != null ? brandResponse.getMainMenu() : null;
		LoginSplashImage splash = mainMenu != null ? mainMenu.getLoginSplashImage() : null;
		if(splash != null){
			Glide.with(appContext).load(splash.getImageURL()+"&timestamp=" + splash.getLastModifed() + "&height=" + ProjectUtil.DEVICE_HEIGHT + "&width=" +ProjectUtil.DEVICE_WIDTH).downloadOnly(ProjectUtil.DEVICE_WIDTH, ProjectUtil.DEVICE_HEIGHT);
			ProjectUtil.updatePrefStringParam(appContext, "splashimg", splash.getImageURL()+"&timestamp=" + splash.getLastModifed());
		}
		ProjectUtil.rePhraceResponse(brandResponse);
		if (brandResponse != null && brandResponse.getBrinfo() != null) {
			_homeBrand = new BrandingInformation(brandResponse.getBrinfo());
		}
	}


    /**
     * Sends no session id. code is appended raw after '&', so it must already be formatted as
     * key=value parameters.
     */
    public Response reBrandUserWithEchoParams(String code, String deviceId, String guid, int signatureAppId) {
        StringBuilder brandBuilder = new StringBuilder(_baseUrl + "RebrandUser.action?")
        .append("guid=").append(guid).append("&"+code).append("&sigapp=").append(signatureAppId)
        .append("&deviceId=").append(deviceId)
        .append("&height=").append(ProjectUtil.DEVICE_HEIGHT)
        .append("&width=").append(ProjectUtil.DEVICE_WIDTH)
        ;
        Response brandResponse = getServerResponseNew(brandBuilder.toString());
        downloadSplash(brandResponse);
        return brandResponse;
    } 
    
    /**
     * params is inserted raw after the session id, and splash and branding handling follows.
     */
    public Response webAuthenticateConform(String url, String params){
		Response		resp = getServerResponseNew(url+";jsessionid=", _jsessionid, "?", params);
		downloadSplash(resp);
		return resp;
	}
    
	/**
	 * The url argument is sent as the guid parameter.
	 */
	public Response reterivingOfficeAgentSearchScreen(String url, int signatureAppId) {
		StringBuilder searchScreenBuilder = new StringBuilder(_baseUrl);
		searchScreenBuilder.append("OfficeAgentRefine.action;")
		.append("jsessionid=").append(_jsessionid).append("?")
		.append("guid=").append(url).append("&sigapp=").append(signatureAppId);
		
		Response searchScreenResponse = getServerResponseNew(searchScreenBuilder.toString());
		return searchScreenResponse;
	}
	
		/**
		 * propId is added only when non-null, and deviceId is sent as origin.
		 */
		public Response getTextBroker(String propId, String leadBrand, String number, String deviceId ){
			Response textResponse = getServerResponseNew("GetTextBroker.action;jsessionid=", 
					_jsessionid, "?leadBrand="+leadBrand,
					"&to="+number
					,propId!=null? "&propId="+propId:""
					,"&origin="+deviceId
					);
			
			return textResponse;
		}
		
	/**
	 * The session id is followed by "?" with no parameters.
	 */
	public Response logOutSSO(){
		Response response = getServerResponseNew("InvalidateTGT.action;jsessionid=", 
				_jsessionid+"?");
		
		return response;
	}
	public Response getInternationalCoverage(int sigId) {
		Response internationalCoverageResponse = getServerResponseNew("InternationalLocations.action;jsessionid=", 
				_jsessionid+"?", "sigId="+sigId);
		return internationalCoverageResponse;
	}
	
	/**
	 * Always returns an empty string, so the carrier parameter at login is sent empty.
	 */
	public String getCarrier() {
        String area = "";
        return area;
    }
}
