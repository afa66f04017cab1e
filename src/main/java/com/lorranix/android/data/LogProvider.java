/*
 * Reports app activity two ways. Instance methods send phone and support call tracking requests
 * through the inherited getServerResponse, using the inherited _jsessionid. The static
 * LogFlurryEvent1 sends a named event with optional string parameters to FlurryAgent. The public
 * String constants are event name texts. The server methods need a LogProvider built with a
 * Context, whereas LogFlurryEvent1 needs no instance.
 */
package com.lorranix.android.data;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class is for any Logging or Tracing system for the SADK Framework Any
 * data that needs to be outsourced to Interfaces should do it via this.
 * 
 */
public class LogProvider extends DataProvider {
    private final static String TAG = "LogProvider";

    /**
     * When one of these is passed as the event of LogFlurryEvent1, the string text is what gets
     * sent, not the constant name. Editing the text reports under a new event name, while renaming
     * the constant changes nothing sent.
     */
    public final static String EVENT_SPLASH_DISPLAY = "Interstitial Splash Display";
    public final static String EVENT_WEBVIEW_DISPLAY = "Interstitial Web View Display";
    public final static String EVENT_WEBVIEW_CLICK = "Interstitial Web View Click";
    public final static String EVENT_SPLASH_CLICK = "Interstitial Splash Click";
    public final static String EVENT_HOME_BUTTON = "Home Button Click";
    
    public final static String SAVE_PROP_VIEW = "Save Listings Clicked";
    public final static String SAVE_SEARCHES_VIEW = "Save Searches Clicked";
    public final static String EXPLORE_AREA_VIEW = "Explore Area From Main Menu Display";
    
    public final static String EVENT_SEARCH_EXEC = "Search Execution";
    public final static String EVENT_REFINE_EXEC = "Refine Execution";    
    public final static String EVENT_PROP_DETAIL = "Property Detail Display";    
    
    public final static String EVENT_COMPARE_PROPS_CLICK = "Similarly Sold Homes Click";
    public final static String EVENT_ADDITIONAL_FEATURES_CLICK = "Additional Features Click";
    
    public final static String EVENT_SEARCH_CLICK = "Search Click";
    public final static String EVENT_REFINE_BUTTON = "Refine Button Click";
    public final static String EVENT_LOCATION = "Location Click";
    public final static String EVENT_PROPERTY = "Property Click";
    public final static String EVENT_NEXT_PROP = "Next Property Click";
    public final static String EVENT_PREV_PROP = "Previous Property Click";
    public final static String EVENT_MORE_RESULTS = "Load More Locations";
    public final static String EVENT_MORE_PROPS = "Load More Properties";
    public final static String EVENT_TEXT_PROP = "Text Listing Clicked";
    public final static String EVENT_TEXT_PROP_DONE = "Text Listing Executed";
    public final static String EVENT_CALL_CLICK = "Call Button Click";
    
    public final static String EVENT_APP_CLICK ="Application Click";
    public final static String EVENT_CHAN_CLICK ="Channel Click";
    public final static String EVENT_AREA_STATS ="Area Stats Menu";
    public final static String EVENT_SAVE_FAV ="Saved Favorites";
    public final static String EVENT_ADVANCE_SEARCH ="Advanced Search";
    
    public final static String EVENT_SAVE_SEARCH_CLICK ="Save Search";
    public final static String EVENT_SAVE_LISTING_CLICK ="Save Listing";
    public final static String EVENT_SAVE_SEARCH_EXEC ="Save Search Execution";
    public final static String EVENT_SAVE_LISTING_EXEC ="Save Listing Execution";
   
    
    public final static String EVENT_SEARCH_AREA = "Search Area";
    
    public final static String EVENT_SORT_CLICK ="Sort Result Click" ;
    
    public final static String EVENT_PHOTO_VIEW = "Photo View Click";
    public final static String EVENT_PHOTO_BIG_VIEW = "Big picture View Click";
    
    public final static String EVENT_CALL_CONFIRM = "Call Confirm";
    public final static String EVENT_CALL_DECLINE = "Call Decline";
    public final static String EVENT_EMAIL_CONFIRM = "Email confirm";
    public final static String EVENT_AREA_BUTTON = "Area Button";
    
    public final static String EVENT_NEXT_PROP_DONE = "Next Property Loaded";
    public final static String EVENT_PREV_PROP_DONE = "Previous Property Loaded";
    public final static String EVENT_LIST_VIEW = "List View";
    public final static String EVENT_MAP_VIEW = "Map View";
    
    
    
    /**
     * Hands the Context to DataProvider; nothing else is set up here.
     */
    public LogProvider(Context pContext) {
        super(pContext);

    }

    public void LogPhoneCall(String tel, String propId, String callType, String sourceApp, String message) {

    	// The pieces are passed in request order: the action path with a jsessionid path parameter
    	// taken from the inherited session field, then the phoneNumber, propId, callType, origin
    	// and leadBrand query parameters. The message argument is sent as origin and sourceApp as
    	// leadBrand.
    	getServerResponse("TrackPropertyCall.action;jsessionid=", _jsessionid, "?phoneNumber=", tel, 
    			"&propId=", propId, "&callType=", callType, "&origin=", message,"&leadBrand=",sourceApp);
    }

    public void LogSupportCall(String tel, String sourceApp, String message) {

    	// Same shape as LogPhoneCall but with no propId and callType fixed to S, so the values
    	// after it are origin, taken from message, and leadBrand, taken from sourceApp.
    	getServerResponse("TrackSupportCall.action;jsessionid=", _jsessionid, "?phoneNumber=", tel, "&callType=S", 
    			 "&origin=", message,"&leadBrand=",sourceApp);
    }

    public void LogCrashReport(String error, String busLog, String appSettingsLog) {
    }
    
    /**
     * Sends a Flurry event; objs holds alternating parameter keys and values.
     */
    public static void LogFlurryEvent1(String event,Object... objs){
		// objs must alternate key and value and have even length. An odd count makes objs[i+1] run
		// past the end and throw ArrayIndexOutOfBoundsException, and an element that is not a
		// String throws ClassCastException. A repeated key keeps its last value because put
		// overwrites. For example, objs = {"zip","12345","type","buy"} builds {zip=12345,
		// type=buy}.
		Map<String,String> parm = new HashMap<String,String>();
		
		for(int i=0;i<objs.length;i+=2){
			parm.put((String)objs[i], (String)objs[i+1]);
		}
		

		// With no pairs, the event is sent without a parameter map, so an empty objs reports a
		// bare event rather than one carrying an empty map.
		if(parm.isEmpty())
			FlurryAgent.onEvent(event);
		else
			FlurryAgent.onEvent(event,parm);

	}

}
