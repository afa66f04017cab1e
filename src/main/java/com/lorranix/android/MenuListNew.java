/*
 * Shows the app's home menu as a list and dispatches each tapped entry to a search, web page,
 * call, share, login or nested menu screen. The menu tree comes from the static curMenu, which is
 * filled from the login response's main menu when empty. Taps flow from onItemClick through
 * onClickAction, which either starts authentication, opens a submenu in a new home activity, or
 * calls handleActions; handleActions maps the item's type string to an action code with
 * getActionType and switches on it. Row icons missing from cache are fetched by one background
 * worker that drains a shared queue and redraws the list on the UI thread. GPS updates are
 * received only between onResume and onPause.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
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
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MenuListNew extends HomeActivity implements AdapterView.OnItemClickListener, GPSCallback {

	protected SearchProvider _server;
	public static final int LIST_FONT_PADDING = 11;
	/**
	 * Read once when the class loads and applied to every ordinary row; group rows override it
	 * with 18.
	 */
	public static final int LIST_FONT_SIZE = ProjectUtil.getMenuFontHeight();

	// actions for menu items
	private static final int FIRST_AUTHENTICATE_ACTION = 1;
	private static final int APP_EXIT = 1;
	private static final int APP_SETTINGS = 2;
	private static final int RE_AUTHENTICATE_ACTION = 2;
	private static final int ADVANCE_SEARCH_ACTION = 2;
	private static final int WEB_VIEW_ACTION = 3;
	private static final int SAVED_FAVORITES_ACTION = 4;
	private static final int CALL_ACTION = 5;
	private static final int SETTINGS_ACTION = 6;
	private static final int MAP_SEARCH_ACTION = 7;
	private static final int ADDRESS_SEARCH_ACTION = 8;
	private static final int GPS_SEARCH_ACTION = 1;
	private static final int COMMUNITY_SEARCH_ACTION = 9;
	private static final int ZIP_SEARCH_ACTION = 10;
	private static final int LISTING_NUMBER_SEARCH_ACTION = 11;
	private static final int HOT_PICKS_ACTION = 12;
	private static final int FEEDBACK_ACTION = 13;
	private static final int LOCATION_SEARCH_ACTION = 15;
	private static final int OFFICE_SEARCH=16;
	private static final int AUTHENTICATE=17;
	private static final int OFFICE_ONLY_SEARCH=18;
	private static final int AGENT_ONLY_SEARCH=19;
	private static final int EXTERNAL_WEB_VIEW=20;
	private static final int REBRAND=21;
	/**
	 * Static, so the menu chosen here is the one the next home activity builds from. onClickAction
	 * sets it to a submenu before starting that activity. onDestroy and a successful first
	 * authentication reset it to null, so the next build reads the menu from the login response
	 * again.
	 */
	public static Menu curMenu = null;
	private BrandingInformation _brandConfig = null;
	private static final int IMMEDIATE_SEARCH=22;
	private static final int WEB_VIEW_NO_HEADER = 23;
	private static final int APP_SHARE = 24; 
	
	/**
	 * Starts from GPSManager's static location. It is replaced by onGPSUpdate and by the last
	 * known location that the GPS-based actions read.
	 */
	private Location curentLocation =	GPSManager.getCurrentLocation();
	/**
	 * Loaded lazily by the adapter on the first getView call and shared by all rows.
	 */
	private Typeface menuFont = null;
	/**
	 * Non-null only while a download worker is running. It is read and cleared under this
	 * activity's monitor, the same lock that downloadCurrentImage holds.
	 */
	private Thread largeImageDownloadThread = null;
	private Queue<Image> imageDownloadQueue = new ConcurrentLinkedQueue<Image>();
	
	/**
	 * Attached to the header bar in addHeaderBar to count touches.
	 */
	private DevHack devh = new DevHack();

	/**
	 * Paints the header with the home brand's color and image, falling back to the bundled
	 * login_header drawable when the brand has no header image. With no brand, the header keeps
	 * its layout defaults.
	 */
	@Override
	protected void addHeaderBar() {
		ViewGroup headerLayout = (ViewGroup) findViewById(R.id.HeaderBar);
		headerLayout.setOnTouchListener(devh);
		if (headerLayout != null) {
			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null) {
				int headerColor = _brandConfig.getHeaderColor();
				headerLayout.setBackgroundColor(headerColor);
				Bitmap bmp = _brandConfig.getHeaderImage();
				BitmapDrawable bmpDrawable = null;
				if (bmp != null){
					
					bmpDrawable = new BitmapDrawable(getResources(),bmp);
				}	
				if (bmpDrawable == null) {
					bmpDrawable = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
				}
				if(bmpDrawable != null){
					ImageView brandImageView = (ImageView) headerLayout.findViewById(R.id.headerimage);	
					brandImageView.setImageDrawable(bmpDrawable);
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // Sets Flurry's continue-session window to 30 minutes, so a return to the app within that
        // window continues the same session.
        FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);
        if (_server != null)
        	_brandConfig=_server.getHomeBrand();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Listening stops and the callback is detached here, and onResume reattaches both, so
		// onGPSUpdate is not called while the activity is paused.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing curMenu after finishing means the next home screen rebuilds its menu from the
		// login response.
		finish();
		curMenu = null;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	protected void continueBuildingUI() {
		setContentView(R.layout.home_screen);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.homeScreenLayout);
		// Uses whatever _brandConfig holds at this point; addHeaderBar refreshes it just below.
		if (_brandConfig != null)
			relativeLayout.setBackgroundColor(_brandConfig.getBackgroundColor());
		
		addHeaderBar();
		_server = SearchProvider.getInstance();
		
		// With neither a menu nor a server there is nothing to list, so only an error dialog is
		// shown and no list is bound.
		if (curMenu == null && _server == null) {
			doAlertDialog(getString(R.string.general_exception_error), false);
		}
		else {
			if (curMenu == null && _server != null) {
				Response loginServerObj = _server.getLoginServerResp();
				MainMenu mainMenu = null;
				if (loginServerObj != null) {
					mainMenu = loginServerObj.getMainMenu();
				}
				curMenu = (mainMenu != null) ? mainMenu.getMenu() : null;
				// Menu type 1 is reorganized before display and type 0 is shown as is. A missing
				// menu or any other type, such as 2, sends the user to the error screen with the
				// login activity as the next step, and the method returns before building the
				// list.
				if (curMenu != null && curMenu.getMenuType() == 1) {
					ProjectUtil.reOrganizeMenu(curMenu);
				}
				else if (curMenu == null || curMenu.getMenuType() != 0) {
					ProjectUtil.getIntentForFilterString(this,
							"LoginShim", null);
					showErrorDialog(getString(R.string.session_error),ProjectUtil.getLoginActionClass(getApplicationContext()));
					return;
				}
			}

			RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			ListView listView = (ListView) findViewById(R.id.listView);

			EfficientAdapter adapter = new EfficientAdapter(this,
					curMenu);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setCacheColorHint(0);
			GradientDrawable gradientDrawable = null;
			
			// Starts from the app background color. A brand menu background color, when present,
			// replaces it.
			int color = MenuListNew.this.getResources().getColor(R.color.app_background);
			if (_brandConfig != null) {
				BrandingInfo brinfo = _brandConfig.getBrinfoXmlObject();
				String menuColor = null;
				if(brinfo != null)
				menuColor=brinfo.getMenuBackgroundColor();
				if(menuColor != null){
					color = Color.parseColor(menuColor);
				}
				// Divider fades in and out of the grid border color
				String gridBordrColor = (brinfo != null) ? brinfo.getGridBorderColor() : null;
				int borderColor=0;
				// A null or blank grid border color leaves borderColor at 0, which is fully
				// transparent, so the divider becomes invisible.
				if(gridBordrColor != null && gridBordrColor.trim().length() > 0){
					borderColor=Color.parseColor(gridBordrColor);
				}
				// The gradient has 20 stops: transparent at each end with 18 border-color stops
				// between, drawn bottom-left to top-right. Alpha 112 of 255 draws it at about 44
				// percent opacity, 2 pixels high.
				gradientDrawable =new GradientDrawable(GradientDrawable.Orientation.BL_TR,new int[] {0,borderColor,borderColor, borderColor,borderColor, borderColor,
		                  borderColor, borderColor,borderColor, borderColor,borderColor, borderColor,
		                  borderColor, borderColor,borderColor, borderColor,borderColor, borderColor,
		                  borderColor,0}); 
				 gradientDrawable.setAlpha(112);
				 listView.setDivider(gradientDrawable);
				 listView.setDividerHeight(2);
				
			}
			listView.setBackgroundColor(color);
			listView.setLayoutParams(contentLayoutParams);

			// The static flag limits the rating prompt to one showing per process, even though
			// every home screen build reaches this check.
			if(RatingAppUtil.isRatingAvailable(this) == true && ProjectUtil.isRateDialogueShown == false){
					ProjectUtil.isRateDialogueShown = true;
                    new RatingAppUtil(MenuListNew.this).handleRatingProcess();
            }
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
	}

	@Override
	protected void showErrorDialog(final String errgotten, String intent) {

		Class errorClass = ErrorAction.class;
		Intent data = new Intent();
		data.setClass(this, errorClass);
		data.putExtra("message", errgotten);
		if (intent != null)
			data.putExtra("next", intent);
		startActivity(data);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Settings is added with order FIRST and Exit with FIRST + 1, so Settings is listed first.
		menu.add(0, APP_EXIT, android.view.Menu.FIRST + 1, "Exit").setIcon(R.drawable.exit);
		menu.add(0, APP_SETTINGS, android.view.Menu.FIRST, "Settings").setIcon(R.drawable.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
			case APP_EXIT:
				// Runs this class's onDestroy, which finishes the activity and clears curMenu.
				onDestroy();
				return true;
			case APP_SETTINGS:
				Intent i = new Intent();
				// The settings screen is started by its class name string, not by a class
				// reference.
				i.setClassName(this, "com.lorranix.android.login.SettingsActivity");
				startActivity(i);
				return true;
		}
		return false;
	}

	@Override
	protected void onClickAction(com.lorranix.android.xml.MenuItem item) {
		FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", item.getName());
		if (item.isAuthenticate() && !(DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID))) {

			String dataType = item.getDataType();
			// The item's parameters and data type are stored before the login screen starts, so
			// the server already holds them when authentication completes.
			DataProvider.SERVER_PARAMS = item.getParameters();
			if (_server != null)
				_server.setApplication(dataType);
			Intent intent = ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", null);
			FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "Menu Option - Home Screen");
			// Request code 2 is not handled in onActivityResult, which acts only on code 1, so
			// returning from this login leaves this screen as it is.
			startActivityForResult(intent, 2);
		}
		else {
			Menu res = item.getMenu();
			if (res != null && res.getMenuItems().size() > 0) {
				// The new home activity is resolved by the "Home" action plus the template and
				// package categories. curMenu is set first so that the new instance lists the
				// submenu.
				Intent intent = new Intent("Home");
				intent.addCategory(getString(R.string.home_template));
				intent.addCategory(getPackageName());
				curMenu = res;
				// The new home screen builds only from a virgin menu.
				_server.getLoginServerResp().getMainMenu().setVirgin(true);
				startActivity(intent);
			}
			else
				handleActions(item);
		}
	}

	/**
	 * The enqueue and the worker-alive check run under the same lock the worker takes before its
	 * final empty-queue check. An image added while a worker is alive is therefore always polled
	 * by that worker; otherwise a new worker is started.
	 */
	private synchronized void downloadCurrentImage(final EfficientAdapter adapter, Image image) {

		if (largeImageDownloadThread != null && largeImageDownloadThread.isAlive()) {
			imageDownloadQueue.offer(image);
		}
		else {
			imageDownloadQueue.offer(image);
			downloadInNewThread(adapter);
		}

	}

	/**
	 * Starts the single worker thread that drains imageDownloadQueue. Callers must hold the
	 * activity's monitor, which both synchronized methods do.
	 */
	private synchronized void downloadInNewThread(final EfficientAdapter adapter) {
		largeImageDownloadThread = new Thread(new Runnable() {
			public void run() {
				// One worker drains the queue. Each image is taken off the queue and tried once, and
				// the worker clears its reference under the lock when it finds the queue empty.
				while (true) {
					Image image;
					synchronized (MenuListNew.this) {
						image = imageDownloadQueue.poll();
						if (image == null) {
							largeImageDownloadThread = null;
							return;
						}
					}

					// getView reads the same image with false. When this call yields a bitmap, the
					// list is redrawn on the UI thread so getView can pick the bitmap up.
					if (image.getImageBitMap(true) != null) {
						runOnUiThread(new Runnable() {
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


	@Override
	protected void handleActions(com.lorranix.android.xml.MenuItem item) {
		// An unrecognized type becomes 0, which matches no case below, so only the clearing steps
		// run.
		int actionType = getActionType(item.getMenuType());
		BrandingInformation brandInfo = null;
		// The login result comes back with request code 1. On RESULT_OK, onActivityResult clears
		// curMenu, goes home and finishes this screen.
		if (actionType == AUTHENTICATE) {
			String dataType = item.getDataType();
			DataProvider.SERVER_PARAMS = item.getParameters();
			if (_server != null)
				_server.setApplication(dataType);
			Intent intent = ProjectUtil.getIntentForFilterString(this, "ProAuthenticate", null);
			FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "All Status request- Home Screen");
			startActivityForResult(intent, 1);
		}
		else {
			String dataType = item.getDataType();
			DataProvider.SERVER_PARAMS = item.getParameters();
			if (_server != null)
				_server.setApplication(dataType);
			// Every non-login action, including ones with no case in the switch, first resets
			// advanced and refine search state held by the server and by AdvancedSearch.
			_server.clearAdvancedSearchParams();
			_server.resetRefineParameters();
			AdvancedSearch.cleanBeforeCallingIntent();
			switch (actionType) {
				// Both codes need GPS enabled and a last known location. They then run search type
				// 0 in the user's saved default view; IMMEDIATE_SEARCH below does the same with
				// type 15.
				case GPS_SEARCH_ACTION:
				case HOT_PICKS_ACTION:
					if (GPSManager.isGPSEnabled(getApplicationContext())) {
						curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
						if (curentLocation == null) {
							doAlertDialog(getString(R.string.gps_error_text), false);
							return;
						}
						else {
							int defaultViewNew = ProjectUtil.readPrefIntParam(this, "default_view_new");
							ProjectUtil.callSearchResults(this, 0, defaultViewNew);
						}
					}
					else {
						GPSManager.buildAlertMessageNoGps(this);
						return;
					}

					break;
				case ADVANCE_SEARCH_ACTION:
				case ADDRESS_SEARCH_ACTION:
					AdvancedSearch.cleanRetainedValues();
					List<String> categories = new ArrayList<String>();
					categories.add(getPackageName());
					String defaultTemplate = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
					// The categories select the advanced-search activity for this package and
					// template; template "0" is used when the config has no value.
					categories.add(defaultTemplate == null ? "0" : defaultTemplate);
					ProjectUtil.sendIntentWithFiltersAndCategory(this,"AdvancedSearch", null, null, categories, false);
					break;
				case WEB_VIEW_ACTION:
				case WEB_VIEW_NO_HEADER:
					String url = item.getWebView();
					// A null or blank URL shows the general error instead of opening an empty
					// page.
					if (url != null && url.trim().length() > 0) {
						Intent intent = new Intent();
						intent.setClassName(this, ProjectUtil.getWebViewActivityClass());
						intent.putExtra("url", url);
						intent.putExtra("popup", "true");
						intent.putExtra("area", false);
						// The header extra is true only for WEB_VIEW_ACTION, so WEB_VIEW_NO_HEADER
						// opens the same page without a header.
						intent.putExtra("header", (actionType == WEB_VIEW_ACTION) ? true : false);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					else {
						doAlertDialog(getString(R.string.general_exception_error), false);
						return;
					}
					break;
				case SAVED_FAVORITES_ACTION:
					handleSavedSearch();
					break;
				case CALL_ACTION:
					// The phone number comes from the home brand's contact info. When the brand,
					// its contact info or the phone is missing, the tap does nothing.
					brandInfo = DataProvider.getHomeBrand();
					ContactInfo info = null;
					if (brandInfo != null)
						info = brandInfo.getContactInfo();
					String str = null;
					if (info != null)
						str = info.getPhone();
					if (str != null)
						doPhoneCall(str);
					break;
				case MAP_SEARCH_ACTION:
					if (GPSManager.isGPSEnabled(getApplicationContext())) {
						curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
						if (curentLocation == null) {
							doAlertDialog(getString(R.string.gps_error_text), false);
							return;
						}
						else {
							ProjectUtil.sendIntent(this, "com.lorranix.android.mapper.SearchMapper", "searchtype", 1);
						}
					}
					else {
						GPSManager.buildAlertMessageNoGps(this);
						return;
					}

					break;
				case COMMUNITY_SEARCH_ACTION:
					ProjectUtil.sendIntent(this, "com.lorranix.android.search.CommunitySearch", "searchtype", 1);
					break;
				case ZIP_SEARCH_ACTION:
					ProjectUtil.sendIntent(this, "com.lorranix.android.search.ZipSearch");
					break;
				case LISTING_NUMBER_SEARCH_ACTION:
					ProjectUtil.sendIntent(this, "com.lorranix.android.search.ListingSearch");
					break;
				case LOCATION_SEARCH_ACTION:
					NeighborhoodSearch.cleanRetainedValues();
					NeighborhoodSearch.cleanBeforeCallingIntent();
					// The application set from dataType above is cleared here. dataType is still
					// passed to the neighborhood screen as its "searchType" extra.
					_server.setApplication("");
					ProjectUtil.sendIntent(this, "com.lorranix.android.search.NeighborhoodSearch", "searchType", dataType);
					break;
				case FEEDBACK_ACTION:
					ProjectUtil.sendEmail(this, _brandConfig);
					break;
				case OFFICE_SEARCH:
				case AGENT_ONLY_SEARCH:
				case OFFICE_ONLY_SEARCH:
					Map<String, Object> map = new HashMap<String, Object>();
					// Only OFFICE_ONLY_SEARCH sends mode 1. OFFICE_SEARCH and AGENT_ONLY_SEARCH
					// both send mode 0 to the same screen.
					if (actionType == OFFICE_ONLY_SEARCH)
						map.put("mode", 1);
					else
						map.put("mode", 0);
					invokeOfficeAgentSearch(map);
					break;
				case EXTERNAL_WEB_VIEW:
					String browserUrl = item.getWebView();
					if (browserUrl != null && browserUrl.trim().length() > 0) {
						ProjectUtil.openInExternalBrowser(this, browserUrl);
					}
					else {
						doAlertDialog(getString(R.string.general_exception_error), false);
						return;
					}
					break;
				case IMMEDIATE_SEARCH:
					if (GPSManager.isGPSEnabled(getApplicationContext())) {
						curentLocation = gpsManager.getBestLastKnownLocation(getApplicationContext());
						if (curentLocation == null) {
							doAlertDialog(getString(R.string.gps_error_text), false);
							return;
						}
						else {
							int defView = ProjectUtil.readPrefIntParam(this, "default_view_new");
							ProjectUtil.callSearchResults(this, 15, defView);
						}
					}
					else {
						GPSManager.buildAlertMessageNoGps(this);
						return;
					}
					break;

				case REBRAND:
					// Reuses the map variable declared in the office-search case, which is in
					// scope across the whole switch.
					map = new HashMap<String, Object>();
					map.put("from", "From Home");
					ProjectUtil.sendIntentWithFilters(this, "BrandUser", map, false);
					break;
				case APP_SHARE:
					handleAppShare();
					break;				
			}
		}

	}

	private void handleAppShare() {
		// The dialog's click index is looked up in this same list, so labels and positions stay
		// aligned even when the text-message option is left out. For example, without telephony,
		// index 2 is "Email".
		final List<String> options = new ArrayList<String>();
		new ProjectUtil();
		boolean isTelephoneAvailable = ProjectUtil.isCallAvailable(getApplicationContext());
		options.add("Facebook");
		options.add("Twitter");
		if (isTelephoneAvailable) options.add("Text Message");
		options.add("Email");
		AlertDialog.Builder doAlert = new AlertDialog.Builder(this).setCancelable(false);
		doAlert.setTitle("Share This App");
		doAlert.setInverseBackgroundForced(true);
		doAlert.setNegativeButton("Cancel", null);
		doAlert.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				final String label = (String)options.get(which);
				getShareMessageAndPost(label);
			}
		});

		AlertDialog alert = doAlert.create();
		alert.show();
	}

	private void getShareMessageAndPost(final String label) {
		// Fetches the share content for the chosen channel from the server, then posts it by that
		// channel.
		final String guid = ProjectUtil.getGuid(this);
		new SearchRunnable(this, 1,
				getString(R.string.loading), false) {

			Email email = null;
			Share share = null;

			// doSearch fills email and share. If both are still null here, the server's last error
			// is shown and nothing is posted.
			protected void doneLoading() {
				if (email==null && share==null) {
					ProjectUtil.doAlertDialog(SearchProvider.getLastError(), MenuListNew.this, false);
					
				}
				else {
					if ("Text Message".equals(label)) {
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Text Message");
						shareViaSMS(share);
					}
					else if ("Email".equals(label)) {
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Email");
						shareViaEmail(email);						
					}
					else if ("Facebook".equals(label)) {
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Facebook");
						shareViaFacebook(share);

					}
					else if ("Twitter".equals(label)) {
						FlurryLogger.logFlurryEvent("01- Share App", "Share", "Twitter");
						shareViaTwitter(share);
					}
				}
			}

			protected void doSearch() {
				String shareType = "";
          
             // Maps the label to the server's share type code: T, E, F or W. Any other label sends
             // an empty type.
             if("Text Message".equals(label))
                     shareType = "T";
             else if("Email".equals(label))   
                     shareType = "E";
             else if("Facebook".equals(label))   
                     shareType = "F";
             else if("Twitter".equals(label))  
                     shareType = "W";
                     
				Response response = _server.getAppSharingData(guid,shareType);

				if (response != null) {
					email = response.getEmail();
					share = response.getShare();
				}
			}
		}.go();

	}

	private void shareViaSMS(Share share) {
		// Sends nothing when there is no share or its message is empty; the Twitter and Facebook
		// helpers below follow the same rule.
		String data = null;
		if (share != null)
			data = share.getMessage();

		if (data != null && data.length() > 0)
			ProjectUtil.sendSMS(this, data);
	}

	private void shareViaTwitter(Share share) {
		String tweet = null;
		if (share != null)
			tweet = share.getMessage();
		if (tweet != null && tweet.length() > 0)
			ProjectUtil.postToTwitter(this, tweet);
	}

	private void shareViaFacebook(Share share) {
		String data = null;
		if (share != null)
			data = share.getMessage();

		if (data != null && data.length() > 0)
			ProjectUtil.postToFacebook(this, data, share.getUrl());
	}

	private void shareViaEmail(Email email) {
		if (email != null) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// Sets the subject, body and recipients from the server's email object and lets the
			// user pick a mail client.
			emailIntent.setType("application/octet-stream");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, email.getTo());
			emailIntent.putExtra(Intent.EXTRA_TEXT, email.getBody());
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
			ProjectUtil.showEmailClientOptions(this, emailIntent, false);
		}
	}

	private void invokeOfficeAgentSearch(final Map<String, Object> params) {
		// Fetches the office/agent search screen definition with the device guid and signature app
		// id before opening the search screen.
		new SearchRunnable(this, 1,
				getString(R.string.retreving_search_settings), false) {
			Response obj = null;

			protected void doneLoading() {
				if (obj != null) {
					// A response without an error is cached in DataDictionary under
					// "officeagentScreenXML", and that key is passed as "chacheParam". A response
					// with an error still opens the screen, but without the key. A null response
					// shows a server-issue dialog.
					if (obj.getError() == null) {
						DataDictionary.getInstance().putData("officeagentScreenXML", obj);
						params.put("chacheParam", "officeagentScreenXML");
						ProjectUtil.sendIntentWithFilters(MenuListNew.this,"OfficeAgentSearch", params, false);
						
					}
					else {
						ProjectUtil.sendIntentWithFilters(MenuListNew.this,"OfficeAgentSearch", params, false);
					}

				}
				else {
					doAlertDialog(getString(R.string.server_issue), false);
				}
			}

			protected void doSearch() {
				String id = ProjectUtil.getGuid(MenuListNew.this);
				int appID =ProjectUtil.getSignatureAppId(MenuListNew.this);
				obj = _server.reterivingOfficeAgentSearchScreen(id, appID);
			}
		}.go();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return for request code 1, the login started from handleActions,
		// rebuilds the home flow.
		if (resultCode == RESULT_OK && requestCode == FIRST_AUTHENTICATE_ACTION) {
			curMenu = null;
			ProjectUtil.goHome(this);
			finish();
		}
	}

	private void handleSavedSearch() {
		// Loads the saved favorites. It shows a message when there are none; otherwise it caches
		// the response as "favResults" and opens the saved-search list.
		new SearchRunnable(this, 1,
				getString(R.string.fetch_fav), false) {

			Response responseObj = null;

			@Override
			protected void doSearch() {
				responseObj = _server.getSavedSearchListNew();
			}

			@Override
			protected void doneLoading() {

				if (getFavCount(responseObj) < 1) {
					doAlertDialog(getString(R.string.no_saves_error),
							false);
				}
				else {
					DataDictionary.getInstance().putData("favResults",
							responseObj);
					Map<String, Object> favParams = new HashMap<String, Object>();
					favParams.put("chacheParam", "favResults");
					Intent intent = ProjectUtil.getIntentForFilterString(MenuListNew.this, "SavedSearchList", favParams);
					startActivity(intent);
				}
			}
		}.go();
	}

	/**
	 * Adds saved properties and saved searches, treating any null level as zero. For example, 3
	 * properties and no search list give 3.
	 */
	private int getFavCount(Response res) {
		SavedData savedData = null;

		if (res != null)
			savedData = res.getSaveddata();
		List<SavedProperty> listings = null;
		if (savedData != null)
			listings = savedData.getPropertiesList();

		List<SavedSearch> searches = null;
		if (savedData != null)
			searches = savedData.getSearchList();
		int savedSize = 0;
		if (listings != null)
			savedSize = listings.size();
		if (searches != null)
			savedSize = savedSize + searches.size();

		return savedSize;
	}

	@Override
	protected int getActionType(String menuType) {

		if ("AUTHENTICATE".equalsIgnoreCase(menuType)) {
			return AUTHENTICATE;
		}
		if ("GPS_SEARCH".equalsIgnoreCase(menuType)) {
			return GPS_SEARCH_ACTION;
		}
		else if ("ADVANCED_SEARCH".equalsIgnoreCase(menuType)) {
			return ADVANCE_SEARCH_ACTION;
		}
		else if ("LOCATION_SEARCH".equalsIgnoreCase(menuType)) {
			return LOCATION_SEARCH_ACTION;
		}
		else if ("WEB_VIEW".equalsIgnoreCase(menuType)) {
			return WEB_VIEW_ACTION;
		}
		else if ("FAVORITES".equalsIgnoreCase(menuType)) {
			return SAVED_FAVORITES_ACTION;
		}
		else if ("CALL".equalsIgnoreCase(menuType)) {
			return CALL_ACTION;
		}
		else if ("SETTINGS".equalsIgnoreCase(menuType)) {
			// SETTINGS_ACTION has no case in handleActions, so a SETTINGS item starts nothing
			// there.
			return SETTINGS_ACTION;
		}
		else if ("MAP_SEARCH".equalsIgnoreCase(menuType)) {
			return MAP_SEARCH_ACTION;
		}
		else if ("ADDRESS_SEARCH".equalsIgnoreCase(menuType)) {
			return ADDRESS_SEARCH_ACTION;
		}
		else if ("COMMUNITY_SEARCH".equalsIgnoreCase(menuType)) {
			return COMMUNITY_SEARCH_ACTION;
		}
		else if ("ZIP_SEARCH".equalsIgnoreCase(menuType)) {
			return ZIP_SEARCH_ACTION;
		}
		else if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuType)) {
			return LISTING_NUMBER_SEARCH_ACTION;
		}
		else if ("HOT_PICKS".equalsIgnoreCase(menuType)) {
			return HOT_PICKS_ACTION;
		}
		else if ("FEEDBACK".equalsIgnoreCase(menuType)) {
			return FEEDBACK_ACTION;
		}
		else if ("OFFICE_SEARCH".equalsIgnoreCase(menuType)) {
			return OFFICE_SEARCH;
		}
		else if ("AGENT_ONLY_SEARCH".equalsIgnoreCase(menuType)) {
			return AGENT_ONLY_SEARCH;
		}
		else if ("OFFICE_ONLY_SEARCH".equalsIgnoreCase(menuType)) {
			return OFFICE_ONLY_SEARCH;
		}
		else if ("BROWSER".equalsIgnoreCase(menuType)) {
			return EXTERNAL_WEB_VIEW;
		}
		else if ("REBRAND".equalsIgnoreCase(menuType)) {
			return REBRAND;
		}
		else if ("IMMEDIATE_SEARCH".equalsIgnoreCase(menuType)) {
			return IMMEDIATE_SEARCH;
		}
		else if ("WEB_VIEW_NO_HEADER".equalsIgnoreCase(menuType)) {
			return WEB_VIEW_NO_HEADER;
		}
		else if ("SHARE_APP".equalsIgnoreCase(menuType)) {
			return APP_SHARE;
		}		
		return 0;
	}

	/**
	 * With goBack true, pressing OK also finishes this activity.
	 */
	protected void doAlertDialog(final String message, final boolean goBack) {
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
				if (goBack)
					finish();
			}
		};
		AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.error_title));
		builder.setMessage(message);
		builder.setNeutralButton(getString(R.string.btn_ok), ocl);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	long id) {
		View selectedView = view;
		// getView tags each row's root layout with its menu item, which is the view passed in
		// here.
		com.lorranix.android.xml.MenuItem item = (com.lorranix.android.xml.MenuItem) selectedView.getTag();
		onClickAction(item);
	}

	/**
	 * Builds every row anew on each getView call, with an icon when one is cached. It tracks in
	 * downloadToken the positions whose icon fetch has already been queued.
	 */
	class EfficientAdapter extends BaseAdapter {
		private MenuListNew con;
		private Menu res;
		private Set<Integer> downloadToken = null;

		public EfficientAdapter(MenuListNew act, Menu menu) {
			this.con = act;
			res = menu;
			downloadToken = new HashSet<Integer>();
		}

		public int getCount() {
			// Requires a non-null menu.
			return res.getMenuItems().size();
		}

		public Object getItem(int position) {
			return res.getMenuItems().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
		ViewGroup parent) {

			if (con.menuFont == null) {
				con.menuFont = Typeface.createFromAsset(con.getAssets(),
						"fonts/mainmenu_font.otf");
			}

			LinearLayout linearLayout = new LinearLayout(con);
			TextView textView = new TextView(con);
			ImageView imageView = new ImageView(con);

			linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL);
			imageView.setLayoutParams(imageViewLayoutParams);
			imageView.setPadding(10, 0, 0, 0);

			Image mainIcon = null;
			com.lorranix.android.xml.MenuItem currentMenuItem = (com.lorranix.android.xml.MenuItem) res.getMenuItems()
					.get(position);

			textView.setText(currentMenuItem.getName());

			mainIcon = (currentMenuItem != null) ? currentMenuItem.getImage() : null;
			// A cached icon is shown at half its size: for example, a 96x64 bitmap gets a 48x32
			// image view.
			Bitmap mainItemImage = (mainIcon != null) ? mainIcon.getImageBitMap(false) : null;
			if (mainItemImage != null) {
				imageView.getLayoutParams().width = mainItemImage.getWidth() / 2;
				imageView.getLayoutParams().height = mainItemImage.getHeight() / 2;
				imageView.setImageBitmap(mainItemImage);
				// Clearing the token lets the row request a fresh download if its cached bitmap is
				// gone on a later call.
				downloadToken.remove(position);
			}
			else if (!downloadToken.contains(position) && mainIcon != null) {
				// icon not cached yet: fetch it in the background once per row
				downloadToken.add(position);
				downloadCurrentImage(this, mainIcon);
			}
			linearLayout.setBackgroundColor(DataProvider.getHomeBrand()
			.getBackgroundColor());
			textView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(10, 11, 0, 11);
			textView.setTextSize(LIST_FONT_SIZE);
			// Build.VERSION.SDK is a numeric string. The custom font is applied only above API
			// level 3.
			if ((con.menuFont != null) && (Integer.parseInt(Build.VERSION.SDK) > 3))
				textView.setTypeface(con.menuFont);
			textView.setTextColor(DataProvider.getHomeBrand().getTextColor());

			// Group rows are styled as non-clickable section labels: smaller bold text aligned to
			// the bottom.
			if ("MENU_GROUP".equalsIgnoreCase(currentMenuItem.getMenuType())) {
				textView.setClickable(false);
				textView.setFocusable(false);
				textView.setFocusableInTouchMode(false);
				textView.setTextSize(18);
				/*Prefixes alpha 0x70 to make the text color semi-transparent*/
				textView.setTextColor(Color.parseColor(DataProvider.getHomeBrand().getBrinfoXmlObject().getMenuTextColor().replace("#","#70")));
				// The group row's background uses the brand menu background color, the same value
				// continueBuildingUI uses for the list background.
				textView.setBackgroundColor(Color.parseColor(DataProvider.getHomeBrand().getBrinfoXmlObject().getMenuBackgroundColor()));
				textView.setPadding(10, 0, 0, 0);
				textView.setGravity(Gravity.BOTTOM);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
			}


			// The image view is added only once a bitmap is available. Rows still waiting for an
			// icon show text alone until the download triggers a redraw.
			if (mainItemImage != null) {
				imageView.setPadding(10, 0, 0, 0);
				linearLayout.addView(imageView);
			}
			linearLayout.addView(textView);

			linearLayout.setTag(currentMenuItem);
			return linearLayout;
		}


	}


	protected void doPhoneCall(String str) {

		// Passes "M" as the last argument along with the brand config.
		ProjectUtil.doPhoneCall(str, null, this, _brandConfig,"M");
	}

	@Override
	public void onGPSUpdate(Location location) {
		// Only stores the location; the GPS actions in handleActions read their own last known
		// location when tapped.
		this.curentLocation = location;

	}
	
	// Every tenth touch on the header bar asks for the developer password
	class DevHack implements View.OnTouchListener {
		/**
		 * Counts ACTION_DOWN events on the header bar for the life of this activity.
		 */
		int downtimes =0;
		boolean topcorner;
		boolean bottomcorner;
		boolean leftcorner;
		boolean rightcorner;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			downtimes+=1;
			
			// Touches 10, 20, 30 and so on open the password prompt.
			if(downtimes%10==0){
				AlertDialog.Builder builder = new AlertDialog.Builder(MenuListNew.this).setCancelable(false);
				builder.setTitle("Developer Access");
				
				final EditText tx = new EditText(MenuListNew.this);
				tx.setTransformationMethod(PasswordTransformationMethod.getInstance());
				tx.setHint("Password");
				builder.setView(tx);
				builder.setNeutralButton("Enter", new DialogInterface.OnClickListener() 
				{
				     public void onClick(DialogInterface dialog, int which) 
		      {
					     String tempstring=ProjectUtil.textFromEntry(tx);
					     dialog.cancel();
					     // A matching entry opens DevHackActivity; any other entry just closes the
					     // dialog.
					     if (tempstring.equals(getString(R.string.devPassword)))
					     {
					     	ProjectUtil.sendIntent(MenuListNew.this,"com.lorranix.android.DevHackActivity");
					     }
		      }
		    });



					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
					     public void onClick(DialogInterface dialog, int which) 
					     {
						     dialog.cancel();
					    }
				});      
				builder.show();
	       }
	}
	// Returning false leaves the touch unconsumed, so the header still receives its normal touch
	// handling.
	return false;
   }

	}	
	
}
