/*
 * Shows one set of place search results in a tab container with three child screens (list, map and
 * photo), switched by image buttons instead of the built-in tab strip. onCreate fetches the cached
 * PlaceResults from DataDictionary with the intent's key and stores it in the static searchResults
 * field. It then applies brand colours and the header image, and either stops at an error dialog
 * or builds the tabs. onTabChanged keeps the button images, filter text, tab styling and analytics
 * events in step with the current tab. toggleHeader animates the header bar open or closed and
 * clears any pending timed close.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for tab changes, registered in setupTabs, and for clicks on the list,
 * map, photo, more and call buttons.
 */
public class CombinedResultScreen extends TabActivity implements TabHost.OnTabChangeListener,
		View.OnClickListener {

	/**
	 * Set in onCreate only after the app-killed check passes, so onStart uses a null value here to
	 * skip re-branding an activity that never finished setting up.
	 */
	protected SearchProvider _server;
	private TabHost tabHost = null;
	private BrandingInformation _brandConfig = null;
	/**
	 * The timer task and timer together form the pending header auto-close; toggleHeader cancels
	 * both and sets both to null.
	 */
	private TimerTask animationTask;
	private Timer animationTimer;
	protected View _headerBar;

	protected int searchType;
	protected int defaultView;
	/**
	 * Handed to every child screen under the "position" key.
	 */
	private int initialPosition = 0;

	/**
	 * Analytics event name of the tab shown before the current change; it stays empty until the
	 * first tab change, so that change logs nothing.
	 */
	private String prevEventTAB = "";
	private String nextEventTAB = "";
	/**
	 * Static, so every instance shares it and the most recent onCreate replaces it; onStart,
	 * addHeaderBar and the call button all read the brand and places from here.
	 */
	public static PlaceResults searchResults;
	/**
	 * Index of the place the call button acts on; this class only reads it.
	 */
	public static int currentLocationIndex = 0;

	public static final int REFINE_SETTINGS_FROM_RESULTS_REQUEST_CODE = 101;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 30 * 60 * 1000 = 1,800,000 ms, so returning to the app within 30 minutes continues the
		// same analytics session.
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);

		// Re-derives the brand on each start and falls back to the home brand when the results
		// carry none.
		if (_server != null) {
			_brandConfig = (searchResults != null) ? searchResults.getBrand()
					: null;
			if (_brandConfig == null)
				_brandConfig = SearchProvider.getHomeBrand();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen with the header collapsed reopens it; toggleHeader with true also
		// cancels any timed close.
		final View tabPullDown = findViewById(R.id.tabPullDown);
		final View header = findViewById(R.id.HeaderBar);
		if (header != null) {
			if (header.getVisibility() != View.VISIBLE) {
				toggleHeader(tabPullDown, header, true);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Returning here leaves every field unset and sets no content view, which is why onStart
		// checks _server for null.
		if (ProjectUtil.isAppKilled(CombinedResultScreen.this))
			return;
		
		_server = SearchProvider.getInstance();

		String chacheParam = (String) getIntent().getStringExtra("chacheParam");

		// If the key finds nothing, searchResults is null, and checkErrorConditions later shows
		// the general search error.
		searchResults = (PlaceResults) DataDictionary.getInstance().getData(chacheParam);
		_brandConfig = (searchResults != null) ? searchResults.getBrand() : null;
		if (_brandConfig == null)
			_brandConfig = SearchProvider.getHomeBrand();

		searchType = getIntent().getIntExtra("searchtype", 0);
		// -1 marks a missing extra, which falls back to the stored "default_view_new" preference;
		// setupTabs treats 2 as map, 1 as photo and anything else as list.
		defaultView = getIntent().getIntExtra("defaultView", -1);
		initialPosition = getIntent().getIntExtra("position", 0);
		if (defaultView == -1)
			defaultView = ProjectUtil
					.readPrefIntParam(this, "default_view_new");

		// The layout must be in place before addHeaderBar and the findViewById calls below.
		setContentView(R.layout.enhanced_search_result_main);

		addHeaderBar();

		// addHeaderBar has just reassigned _brandConfig from searchResults without the home-brand
		// fallback, so at this point it is null whenever the results carry no brand, and the app
		// background colour is used.
		int bgColor = (_brandConfig != null) ? _brandConfig
				.getBackgroundColor() : this.getResources().getColor(
				R.color.app_background);
		int commandBarBgColor = (_brandConfig != null) ? _brandConfig
				.getHeaderColor() : getResources().getColor(
				R.color.app_background);

		final View activityScreen = findViewById(R.id.activityScreen);
		final View commandBar = findViewById(R.id.commandBar); 
				
		activityScreen.setBackgroundColor(bgColor);
		// The header colour is used for the command bar only when isDarkColor reports it as dark;
		// otherwise the bar is opaque black (0xff000000).
		if (!ProjectUtil.isDarkColor(commandBarBgColor)) {
			commandBar.setBackgroundColor(0xff000000);
		} else {
			commandBar.setBackgroundColor(commandBarBgColor);
		}

		// stop here if the search failed or returned nothing
		if (this.checkErrorConditions())
			return;
		
		// The map default gets the detailed filter text, matching what onTabChanged does for tab2.
		this.updateFiltersDisplay(defaultView == 2);
		this.setupTabs();
	}

	/**
	 * Wrapper to perform all actions needed to update display of the filters
	 *   
	 * @param showDetailsFlag
	 */
	private void updateFiltersDisplay(boolean showDetailsFlag) {
		TextView txtBox = (TextView) findViewById(R.id.filterText);
		if (txtBox != null) {
			
			// The text comes from the current search provider's filters; a null or empty result
			// hides the text box entirely (GONE) rather than leaving a blank line.
			String displayText = ProjectUtil.getFilterText(_server, showDetailsFlag);

			txtBox.setTextSize( ProjectUtil.getPixels(14.0F) );				
			if ((displayText != null) && (displayText.length() > 0 )) {
				txtBox.setText(displayText);
				txtBox.setVisibility(View.VISIBLE);
			}
			else {
				txtBox.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns true once it has shown a dialog or launched the login screen, which tells onCreate
	 * not to build tabs. Checks run in order: provider error or status, then missing or failed
	 * results, then empty results.
	 */
	protected boolean checkErrorConditions() {
		final String error = DataProvider.getLastError();
		final String statusCode = DataProvider.getLastStatusCode();
				

	    // Because && binds tighter than ||, this reads as (error longer than one char) OR (status
	    // code longer than one char). For example, an empty error with status "01006" still enters
	    // this branch.
	    if ( (error != null) && (error.length() > 1) || ( (statusCode != null) && (statusCode.length() > 1) ) ){
	    	
	    	// This status shows no dialog here: it logs an analytics event and opens the
	    	// ProAuthenticate screen with the pro_session_expired message.
	    	if (("03002").equals(statusCode)) {
	    		String flurryEventValue = "Search Results- Restore Session";
	    		FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", flurryEventValue);
	    		
	    		Map<String, Object> params = new HashMap<String, Object>();
		    	String localeStr = getString(R.string.pro_session_expired);
		    	params.put("message", localeStr );
				
				// Display the "ProAuthenticate" login dialog box.
		    	ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", params, true); 
	    	}
	    	else if ( ("01006").equals(statusCode)) {
	    		// Shows a Yes/No dialog; Yes closes this screen and calls callSearchResults(this,
	    		// 9, -1), while No only closes it.
	    		doAlertDialogSplMsg(error, true);
	    	}
	    	else {
	    		doAlertDialog(error, true);
	    	}
	        return true;
	    }
		else if (searchResults == null || searchResults.isError()) {
		  	doAlertDialog(getString(R.string.general_search_error), true);
	        return true;
		} else if (searchResults.isEmpty()) {
		  	doAlertDialog(getString(R.string.no_results_error), true);
		  	return true;
	    }

    	return false;
	}

	/**
	 * OK cancels the dialog and, when goBack is true, finishes this activity. Because the dialog
	 * is not cancelable, the back key cannot dismiss it, so OK is the only way out.
	 */
	protected void doAlertDialog(String msg, final boolean goBack) {
		
		final Context handle = this;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (goBack) ((Activity) handle).finish();
			}
		};
				
		doAlertDialog(getString(R.string.error_title), msg, okListener);

	}

	protected void doAlertDialogSplMsg(String msg, final boolean goBack) {
		
		final Context handle = this;
		DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (goBack){
					((Activity) handle).finish();
					ProjectUtil.callSearchResults(CombinedResultScreen.this, 9, -1);
				}
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (goBack){
					((Activity) handle).finish();
				}
			}
		};


		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);

		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.error_title));
		builder.setMessage(msg);
		builder.setNeutralButton(getString(R.string.dialog_yes),defaultListener);
		builder.setNegativeButton(getString(R.string.dialog_no),cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();     
	}
	
	
	/**
	 * Builds a non-cancelable dialog with the app icon and a single neutral OK button that runs
	 * okListener.
	 */
	protected void doAlertDialog(String title, String msg,
			DialogInterface.OnClickListener okListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);

		builder.setIcon(R.drawable.icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.btn_ok, okListener);
		AlertDialog dialog = builder.create();
		dialog.show();     
	}

	
	/**
	 * Recomputes _brandConfig from searchResults alone, with no home-brand fallback. When there is
	 * a brand it applies the header colour and image, using the login_header drawable when the
	 * brand has no image. Without a brand the header keeps its layout defaults.
	 */
	protected void addHeaderBar() {
		ViewGroup headerBar = (ViewGroup) findViewById(R.id.HeaderBar);
		if (headerBar != null) {
			_brandConfig = (searchResults != null) ? searchResults.getBrand()
					: null;
		
			// Fall back to the default header image if the brand has none.
			if (_brandConfig != null) {
				headerBar.setBackgroundColor(_brandConfig.getHeaderColor());	
				
				
			    Bitmap headerImage = _brandConfig.getHeaderImage();
			    BitmapDrawable defaultHeaderImage = null;
				 if (headerImage != null) {
					 defaultHeaderImage = new BitmapDrawable(getResources(), headerImage);
				 }
				 if (defaultHeaderImage == null) {
					 defaultHeaderImage = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
				 }
				 if (defaultHeaderImage != null) {
					ImageView headerImageView = (ImageView) headerBar.findViewById(R.id.headerimage);
					headerImageView.setImageDrawable(defaultHeaderImage);	
				 }
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Eliminates color banding
		window.setFormat(PixelFormat.RGBA_8888);
	}


	private void setupTabs() {
		
		View tabPullDown = findViewById(R.id.tabPullDown);

		tabHost = getTabHost();
		tabHost.getTabWidget().setVisibility(View.VISIBLE);

		// The same searchtype and position parameters go into the list, gallery and map intents,
		// each resolved by its filter name.
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("searchtype", searchType);
		
		params.put("position", initialPosition);

		Intent transList = ProjectUtil.getIntentForFilterString(
				this, "SearchResultsList", params);
		Intent transGallery = ProjectUtil.getIntentForFilterString(
				this, "SearchResultsGallery", params);
		Intent transMap = ProjectUtil.getIntentForFilterString(
				this, "SearchResultsMap", params);


		/** Setting up tabs **/
		TabHost.TabSpec tabMap, tabList, tabGallery;

		// Tags "tab1"/"tab2"/"tab3" must match onTabChanged, and the addTab order (list 0, map 1,
		// gallery 2) must match the indexes used in onClick and below; reordering either breaks
		// tab switching.
		tabList = tabHost.newTabSpec("tab1").setIndicator(getLayout("List"))
				.setContent(transList);

		tabMap = tabHost.newTabSpec("tab2").setIndicator(getLayout("Map"))
				.setContent(transMap);

		tabGallery = tabHost.newTabSpec("tab3")
				.setIndicator(getLayout("Photo")).setContent(transGallery);
		final TabWidget tWidget = (TabWidget) tabHost
				.findViewById(android.R.id.tabs);
		// The strip and each indicator are hidden, so the image buttons are the only way to change
		// tabs.
		tWidget.setVisibility(View.GONE);

		tabHost.addTab(tabList);
		tabHost.addTab(tabMap);
		tabHost.addTab(tabGallery);
		
		final int count = tWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			View tabWidget = tWidget.getChildAt(i);
			tabWidget.setVisibility(View.INVISIBLE);
			TextView tv = (TextView) tabWidget.findViewById(android.R.id.title);
			if (tv != null) {
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setTextSize(15);
			}
		}
		
		// Registered after addTab, so the automatic selection of the first added tab never reaches
		// onTabChanged. For the list default, setCurrentTab(0) hits an already current tab and
		// also fires nothing, which is why the button image is set directly here.
		tabHost.setOnTabChangedListener(this);

		// Load the images for changing the tab views
		final ImageView imgList = (ImageView) findViewById(R.id.listButton);
		final ImageView imgMap = (ImageView) findViewById(R.id.mapButton);
		final ImageView imgPhoto = (ImageView) findViewById(R.id.photoButton);

		// open the view chosen as default - LIST unless map or photo is set
		if (defaultView == 2) {
			imgMap.setImageResource(R.drawable.btn_map_on);
			tabHost.setCurrentTab(1);
		} else if (defaultView == 1) {
			tabHost.setCurrentTab(2);
			imgPhoto.setImageResource(R.drawable.btn_photo_on);
		} else {
			imgList.setImageResource(R.drawable.btn_list_on);
			tabHost.setCurrentTab(0);
		}

		setTabColor();

		final View header = findViewById(R.id.HeaderBar);
		// Opens the header when it is not visible and closes it otherwise.
		tabPullDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				toggleHeader(tabPullDown, header, header.getVisibility() != View.VISIBLE);
			}

		});

	}

	private void scheduleClose() {
		final View tabPullDown = findViewById(R.id.tabPullDown);
		final View header = findViewById(R.id.HeaderBar);
		if (header.getVisibility() == View.VISIBLE) {
			// Close it
			tabPullDown.setVisibility(View.GONE);
			if (animationTask == null) {
				animationTask = new TimerTask() {

					@Override
					public void run() {
						// Perform UI operations
						runOnUiThread(new Runnable() {
							public void run() {
								android.view.animation.Animation.AnimationListener listener = new Animation.AnimationListener() {
									public void onAnimationEnd(
											Animation animation) {
										header.setVisibility(View.GONE);
										tabPullDown.setVisibility(View.VISIBLE);
									}

									public void onAnimationRepeat(
											Animation animation) {
									}

									public void onAnimationStart(
											Animation animation) {
									}

								};
								animateView(header, listener,
										R.anim.animate_to_close);
							}
						});
					}

				};
			}
			if (animationTimer == null) {
				animationTimer = new Timer();
				animationTimer.schedule(animationTask, 3000);
				tabPullDown.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						toggleHeader(tabPullDown, header, header
								.getVisibility() != View.VISIBLE);
					}
				});
			}
		} else {
			tabPullDown.setVisibility(View.VISIBLE);
		}

	}

	private View getLayout(String str) {
		final View view = View.inflate(this, R.layout.search_results_tabs_header,
				null);
		TextView tv;
		tv = (TextView) view.findViewById(R.id.title);
		tv.setText(str);
		return view;
	}

	/**
	 * Loads the animation resource by id and starts it on the view; the listener's callbacks make
	 * the actual visibility changes.
	 */
	private void animateView(final View view,
			android.view.animation.Animation.AnimationListener listener, int id) {
		Animation anim;
		anim = AnimationUtils.loadAnimation(this, id);
		view.startAnimation(anim);
		anim.setAnimationListener(listener);
	}

	/**
	 * The selected tab gets bold text and the select background, the others plain text and the
	 * unselect background; text is black either way. Indicators without a title view are skipped.
	 */
	private void setTabColor() {
		if (tabHost == null)
			return;
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			final TabWidget tWidget = (TabWidget) tabHost
					.findViewById(android.R.id.tabs);
			TextView tv = (TextView) tWidget.getChildAt(i).findViewById(
					R.id.title);
			if (tv == null)
				continue;

			if (i == tabHost.getCurrentTab()) {
				// Selected Tabs
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setTextColor(Color.BLACK);
				tabHost.getTabWidget().getChildAt(i)
						.setBackgroundResource(R.drawable.tab_style_select);
			} else {
				tv.setTypeface(Typeface.DEFAULT);
				tv.setTextColor(Color.BLACK);
				tabHost.getTabWidget().getChildAt(i)
						.setBackgroundResource(R.drawable.tab_style_unselect);
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		setTabColor();

		// Load the images for changing the tab views
		final View imgList = findViewById(R.id.listButton);
		final View imgMap = findViewById(R.id.mapButton);
		final View imgPhoto = findViewById(R.id.photoButton);

		// Revert all the active buttons to non-selctable mode.
		((ImageView) imgList).setImageResource(R.drawable.btn_list_off);
		((ImageView) imgMap).setImageResource(R.drawable.btn_map_off);
		((ImageView) imgPhoto).setImageResource(R.drawable.btn_photo_off);
		
		// Flurry Event Logging
		String Tab_Name = "";
		
		if ("tab1".equalsIgnoreCase(tabId)) {
			Tab_Name = "List";
			nextEventTAB = "01-Search Results List View";
			((ImageView) imgList).setImageResource(R.drawable.btn_list_on);
			this.updateFiltersDisplay(false);
		} else if ("tab2".equalsIgnoreCase(tabId)) {
			Tab_Name = "Map";
			((ImageView) imgMap).setImageResource(R.drawable.btn_map_on);
			nextEventTAB = "01-Search Results Map View";	
			// map view shows the wider filter text
			this.updateFiltersDisplay(true);
		} else if ("tab3".equalsIgnoreCase(tabId)) {
			this.updateFiltersDisplay(false);
			Tab_Name = "Photo/Gallery";
			nextEventTAB = "01-Search results Photo/Gallery View";
			((ImageView) imgPhoto).setImageResource(R.drawable.btn_photo_on);
		}	
		
		if (prevEventTAB != null && prevEventTAB.length() > 0) {
			FlurryLogger.logFlurryEvent(prevEventTAB, "Selected", "Change in View");
			FlurryLogger.logFlurryEvent(prevEventTAB, "Change in View", Tab_Name);
		}
		prevEventTAB = nextEventTAB;
	}

	
	public void onClick(final View view) {
		int viewId = view.getId();
		
		if (viewId == R.id.listButton) {
			this.tabHost.setCurrentTab(0);
		} else if (viewId == R.id.mapButton) {
			this.tabHost.setCurrentTab(1);
		} else if (viewId == R.id.photoButton) {
			this.tabHost.setCurrentTab(2);
		} else if (viewId == R.id.moreButton) {
			// sendKeyDownUpSync may not run on the main thread, so the MENU key press is injected
			// from a new thread.
			new Thread(new Runnable() {
				public void run() {
					final Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				}
			}).start();
		} else if (viewId == R.id.callButton) {
			// list view
			if (this.tabHost.getCurrentTab() == 0) { 
				// On the list tab, a fully loaded place uses its own brand. Otherwise the dialog
				// falls back to the results' brand and the first place, or to null when there are
				// no places.
				final AbstractPlace ap = searchResults.getPlace(currentLocationIndex);
				if (ap != null && !ap.needsData()) {
					ProjectUtil.displayContactDialog(this, ap.getBrand(), ap, "SR");					
				} else {
					ProjectUtil.displayContactDialog(this, searchResults.getBrand(), (searchResults != null && searchResults.placeCount() > 0) ? searchResults.getPlace(0) : null, "SR");
				}
			} 
			else {
				final AbstractPlace ap = searchResults.getPlace(currentLocationIndex);
				// On the map or photo tab, a place that still needs data is filled by forwardFill
				// in doSearch, and the contact dialog opens in doneLoading. In both branches the
				// place's brand wins over the results' brand.
				if ( ap != null && ap.needsData()) {

					// load the place details before showing its contacts
					(new SearchRunnable(this, 1, 
						getString(R.string.fetch_property)) {
						@Override
						protected void doneLoading() {
							final BrandingInformation brand = CombinedResultScreen.searchResults.getBrand(); 
							final BrandingInformation brand2 = ap.getBrand();
							final BrandingInformation bi = brand2 != null ? brand2 : brand;
							ProjectUtil.displayContactDialog(CombinedResultScreen.this, bi, ap, "SR");
						}
						@Override
						protected void doSearch() {
							ap.forwardFill();
						}
					}).go();
					
				} else {
					final BrandingInformation brand = searchResults.getBrand(); 
					final BrandingInformation brand2 = ap != null ? ap.getBrand() : null;
					final BrandingInformation bi = brand2 != null ? brand2 : brand;
					ProjectUtil.displayContactDialog(this, bi, ap, "SR");
				}
			}
			
		}

	}

	/**
	 * Animates the header bar open or closed and cancels any pending auto-close.
	 * 
	 * @param tabPullDown
	 * @param header
	 * @param visible
	 */
	protected void toggleHeader(final View tabPullDown, final View header,
			boolean visible) {
		// The animation depends on the header's current visibility: hidden plays animate_to_open,
		// shown plays animate_to_close. m_visible decides the end state instead. For example, a
		// visible header with visible=false plays the close animation, then becomes GONE and gets
		// the "open" icon. Cancelling the timer afterwards stops any scheduled auto-close from
		// collapsing the header again.
		final boolean m_visible = visible;
		// Open/CLose it
		android.view.animation.Animation.AnimationListener listener = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				final ImageView expand = (ImageView) tabPullDown
						.findViewById(R.id.tabPullDownbtn);
				if (!m_visible) {
					expand.setBackgroundResource(R.drawable.open);
					header.setVisibility(View.GONE);
				} else {
					expand.setBackgroundResource(R.drawable.hide);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				// Makes the header visible as the animation starts, so an opening animation is
				// drawn instead of running on a GONE view.
				if (header.getVisibility() != View.VISIBLE) {
					header.setVisibility(View.VISIBLE);
				}
			}
		};
		animateView(header, listener,
				(header.getVisibility() != View.VISIBLE ? R.anim.animate_to_open
						: R.anim.animate_to_close));
		if (animationTask != null) {
			animationTask.cancel();
		}
		animationTask = null;
		// A cancelled Timer cannot schedule again, so both fields are cleared to null; any later
		// close then has to build new ones.
		if (animationTimer != null) {
			animationTimer.cancel();
		}
		animationTimer = null;
	}

}
