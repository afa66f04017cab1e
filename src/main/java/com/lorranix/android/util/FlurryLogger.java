/*
 * Holds the event names sent to Flurry analytics and one helper that reports an event with a
 * single key-value parameter through FlurryAgent.
 */
package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLogger
{
  /**
   * 1000 * 60 * 30 = 1,800,000 milliseconds, that is 30 minutes.
   */
  public static final int FLURRY_MILLIS=1000*60*30;
  /**
   * Each string is sent as the event name, so its exact text is what appears in Flurry reports;
   * changing it starts a separately counted event rather than renaming the old one.
   */
  public static final String INSTALL_EVENT="01-1st Installs & Upgrade";
  public static final String SESSION_EVENT="01-App Sessions";
  public static final String HOME_SCREEN_EVENT="01-Main Menu";
  public static final String HOME_FLY_OUT_MENU_EVENT= "01-Hamburger Menu";
  public static final String HOME_GRID_MENU_EVENT= "01-Grid Menu";
  public static final String RAP_LOGIN="01- Account Login";
  public static final String SEARCH_BY_COUNTRY_EVENT="01-Search By Country";
  public static final String ADVANCE_SEARCH_EVENT="01-Advanced Search";
  public static final String OPEN_HOUSE_EVENT="01-Open House";
  public static final String AREA_EVENT="01-Area";
  public static final String SEARCH_RESULT_LIST_EVENT="01-Search Results List View";
  public static final String SEARCH_RESULT_MAP_EVENT="01-Search Results Map View";
  public static final String SEARCH_RESULT_GALLERY_EVENT="01-Search results Photo/Gallery View";
  public static final String PROPERTY_DETAILS_EVENT="01-Property Details";
  public static final String CONTACT_BY_SCREEN_EVENT="01-Contact By Screen";
  public static final String SHARE_BY_SCREEN_EVENT  ="01-Share by Screen";
  public static final String REFINE_SEARCH_EVENT="01-Refine Results";
  public static final String ADV_REFINE_SEARCH_EVENT="01-Advanced Search Refine Values";
  public static final String AREA_STATS_EVENT="01-Area Stats";
  public static final String PRO_LOGIN_EVENT="01-Pro Login";
  public static final String SHARE_BY_SCREEN_BRAND="01 - Share Summary Linked/Brand Apps";
  public static final String CONTACT_BY_BRAND_EVENT="01 - Contact summary Linked/Brand Apps";  
  public static final String ADDRESS_ENTRY_EVENT="01-Single line entry";
  public static final String APPLICATION_SETTINGS_EVENT="01-Application Settings";
  public static final String FAV_BY_BRAND_EVENT="01-Saved Favorites by Summary";
  public static final String FAV_BY_NOTES_EVENT="01-Saved Favorites Notes";
  public static final String FAV_BY_SCREEN_EVENT="01-Saved Favorites by Screen";
  public static final String WOLF_NET_LOGIN="01- Login to User Account";
  public static final String WOLF_NET_REGISTER="01- Create User Account";
  public static final String SHARE_APP="01- Share App";
  public static final String DYNAMIC_INTERACTIVE_MENU="01- Dynamic Interactive Window";
  public static final String BIO_PAGE_BRANDING="01- Bio Page Branding";
  public static final String MANUAL_TEXT_BRANDING="01- Manual Branding";
  public static final String POPUP_REFINE="01- Popup Refine";
  /**
   * Each call reports one event with a single parameter; reporting several parameters on one event
   * would need a map with more entries than this helper builds.
   */
  public static void logFlurryEvent(String event,String paramkey, String paramVal)
  {
    // A fresh map per call means no parameters carry over from one event to the next.
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put(paramkey, paramVal);
    FlurryAgent.onEvent(event, parameters);
  } 
}
