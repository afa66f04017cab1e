/*
 * Shows one listing from a cached result set as a detail screen, and lets the user move to
 * neighbouring listings, expand sections, open photos or the map, save, refine and share. onCreate
 * finds the listing in the result set stored in DataDictionary, and onResume builds the screen
 * through setupResultScreen. setupResultScreen inflates a fresh layout and derives the brand
 * colors into fields that every section builder reads afterwards. It then adds the header bar and
 * runs the error check, and only after that adds the navigation buttons, summary text, photo
 * gallery, expandable sections and restriction mask. Work that needs server data goes through
 * SearchRunnable subclasses, which split into a doSearch step that calls the server and stores the
 * reply in a field, and a doneLoading step that uses it. Several of those doneLoading steps call
 * setupResultScreen again, so the whole screen is rebuilt from _currentProperty.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceIterator;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state shared by all builders is _currentProperty, which navigation replaces, plus results,
 * _brandConfig and the color fields. The section builders dereference _currentProperty freely, so
 * they may only run after checkErrorConditions has returned false for it.
 */
public class ResultDetailNew extends ResultsActivity implements OnItemClickListener,IResultDetail{
	private static final String TAG = ResultDetailNew.class.getName();
	
	/**
	 * Direction codes for IterateListener: NEXT is 5 and PREVIOUS is 6. They are only compared
	 * with each other, so any two distinct values work.
	 */
	protected static final int PROPERTY_ITERATOR_NEXT = 5;
	protected static final int PROPERTY_ITERATOR_PREVIOUS = PROPERTY_ITERATOR_NEXT + 1;

	protected Button _prevProperty;
	protected Button _nextProperty;
	/**
	 * The result set taken from DataDictionary in onCreate. It is null when nothing was cached
	 * under the intent's key. switchToMap, onRefine and doSaveProp hand it on to other screens.
	 */
	private PlaceResults results;
	/**
	 * The listing on screen. It is set in onCreate from the intent or saved positions and replaced
	 * by IterateListener after a successful move. It stays null when no listing could be resolved.
	 */
	protected Property _currentProperty;
	protected View _callButton; 
	
    /**
     * Request code passed to startActivityForResult when a header marked AUTHENTICATE is tapped
     * without a secure session.
     */
    private static final int RE_AUTHENTICATE_ACTION = 2;
    
	/**
	 *  menu entries
	 */
	private static final int MENU_MAP = 0;
	/**
	 * Menu ids chain up from MENU_MAP = 0: SAVE 1, REFINE 2, SMS 3, HOME 4, AREA 5, VIEW 6, PHOTO
	 * 7, NAV 8, CALL 9. The same ids are the cases in handleOptionsItemSelection, so they must
	 * stay distinct.
	 */
	protected static final int MENU_SAVE = MENU_MAP + 1;
	protected static final int MENU_REFINE = MENU_SAVE + 1;
	protected static final int MENU_SMS = MENU_REFINE + 1;
	private static final int MENU_HOME = MENU_SMS + 1;
	private static final int MENU_AREA = MENU_HOME + 1;
	protected static final int MENU_VIEW = MENU_AREA + 1;
	private static final int MENU_PHOTO = MENU_VIEW + 1;
	private static final int MENU_NAV = MENU_PHOTO + 1;
	private static final int MENU_CALL = MENU_NAV + 1;
	
	/**
	 * EMAIL_THIS_PROPERTY (0) is the value handed to displayAreaViewDialog from the Area menu
	 * entry.
	 */
	public static final int EMAIL_THIS_PROPERTY = 0;
	public static final int TEXT_THIS_PROPERTY = EMAIL_THIS_PROPERTY + 1;

	protected Button _goRefineView;
	protected Button _goSaveView;
	private GalleryAdapter galleryAdapter;
	protected LinearLayout toggleLayout;
	protected boolean _cleanupFlag = true;
	protected Button _goMapView;

	/**
	 * The shared SearchProvider instance, used by every server fetch in this class.
	 */
	protected SearchProvider _server;

	/**
	 * The brand in effect. setupResultScreen sets it from the listing or falls back to the home
	 * brand, and addHeaderBar reassigns it. The sharing calls read its brand code.
	 */
	protected BrandingInformation _brandConfig = null;
	
	/**
	 * Colors set on each setupResultScreen call and read by every builder that runs after it.
	 * textColor is always black. Without a brand, highlightedBG and highlightedText are 0, which
	 * as an ARGB int is fully transparent.
	 */
	int backgroundColor;
	int textColor;
	int headerBackColor;
	int highlightedBG;
	int highlightedText;

	/**
	 * Cleared each time a previous or next move is started.
	 */
	PlaceResults soldNearBy;

	/**
	 * Background thread reference. It is volatile so that onPause, which runs on the main thread,
	 * sees the latest value before interrupting it.
	 */
	volatile Thread imageDoanloader = null;
	
	/**
	 * Resolves which listing to show but builds no views. The layout is set later, in onResume
	 * through setupResultScreen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before any setContentView. That call happens later in
		// setupResultScreen, so this order holds.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the app was killed, the method returns at once and both results and
		// _currentProperty stay null.
		if(ProjectUtil.isAppKilled(this)){
			return;
		}
		// A missing extra gives 0, the first entry in the results and the first unit of a
		// building.
		int position = getIntent().getIntExtra("searchpos", 0);
		int unitpos = getIntent().getIntExtra("unitpos", 0);
		// Saved values override the intent extras. onSaveInstanceState stores the listing
		// currently on screen, so re-creation shows the listing reached by navigation, not the one
		// first opened.
		if(savedInstanceState != null){
			position = savedInstanceState.getInt("searchpos", position);
			unitpos = savedInstanceState.getInt("unitpos", unitpos);
		}
		// The DataDictionary key under which the caller stored the result set.
		String chacheParam = getIntent().getStringExtra("chacheParam");
		results = (PlaceResults)DataDictionary.getInstance().getData(chacheParam);

		_server = SearchProvider.getInstance();

		// A Property entry is used as it is. For a Location entry the unit index picks a unit.
		// Example: searchpos 3 holding a Location with unitpos 1 shows unit 1 of entry 3.
		AbstractPlace place = results!=null?results.getPlace(position):null;
		if(place!=null && place instanceof Property){
			_currentProperty = (Property)place;
		}else if(place!=null && place instanceof Location){
			_currentProperty = (Property)place.getPlace(unitpos);
		}
		// Returning with _currentProperty null is not fatal here. In onResume,
		// checkErrorConditions then takes its data-error branch, shows the fetch-failed dialog and
		// finishes the activity on OK.
		if(_currentProperty == null)
			return ;
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the position of the listing on screen is stored, so re-creation shows it again.
		saveListingPosition(outState, _currentProperty);
	}
	
	/**
	 * The whole screen is rebuilt on every resume, so changes made while another screen was in
	 * front, such as header expansion state stored on the model, show up on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setupResultScreen();
	}
	
	/**
	 * Stops the background thread, if any, when the screen leaves the foreground, so it does not
	 * keep running while the screen is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(imageDoanloader!=null && imageDoanloader.isAlive()){
			imageDoanloader.interrupt();
		}
	}
	
	/**
	 * Returns true when the screen must not be built, after starting login or showing an error
	 * dialog. The checks run in order. First, error code 03002 sends the user to ProAuthenticate
	 * with the session-expired message. Next, any non-empty last error message is shown. Last, a
	 * null listing or one flagged with a data error gets the fetch-failed message. Only when all
	 * three pass does it return false.
	 */
	protected boolean checkErrorConditions(Property currentProperty) {
		String error = DataProvider.getLastError();
		if("03002".equals(DataProvider.getLastErrorCode())){
			FlurryLogger.logFlurryEvent("01-Pro Login","Where Used", "Property Details- Restore Session");
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("message", getString(R.string.pro_session_expired));
			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", paramMap, false);	
			return true;
		}else if(error!=null && error.length() >0 ){
			doAlertDialog(error, true);
			// The flagged listing has its error cleared and is marked incomplete, so its
			// data-error state does not carry over to the next time it is shown.
			if(currentProperty!= null && currentProperty.dataError()){
				currentProperty.clearError();
				currentProperty.setComplete(false);
			}
			return true;
		}else if(currentProperty== null || currentProperty.dataError()) {//data error 
			doAlertDialog(getString(R.string.failed_fetch_property), true);
			if(currentProperty!= null && currentProperty.dataError()){
				currentProperty.clearError();
				currentProperty.setComplete(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the entire detail screen from _currentProperty. It runs on resume, after navigation
	 * and after several share actions.
	 */
	protected void setupResultScreen() {
		// Inflating the layout again yields an empty dynamicDetailLayout. The section builders
		// only append views, so without this a second call would duplicate every section.
		setContentView(R.layout.result_detail_new);
		_brandConfig = _currentProperty==null?null:_currentProperty.getBrand();
		// Uses the listing's own brand, or the home brand when the listing is null or has none.
		_brandConfig = _brandConfig==null?SearchProvider.getHomeBrand():_brandConfig;
		// Each color falls back separately when no brand is available. Background and header use
		// the app_background resource color, and the highlight pair becomes 0.
		backgroundColor = _brandConfig!=null?_brandConfig.getBackgroundColor2():getResources().getColor(R.color.app_background);
		textColor = Color.BLACK;
		headerBackColor = _brandConfig!=null?_brandConfig.getHeaderColor():getResources().getColor(R.color.app_background);
		highlightedBG = _brandConfig!=null?_brandConfig.getButtonsColor():0;
		highlightedText = _brandConfig!=null?_brandConfig.getButtonsTextColor():0;
		findViewById(R.id.commandLayout).setBackgroundColor(Color.BLACK);
		// The header bar is branded before the error check, so the header is styled even when an
		// error dialog follows.
		addHeaderBar();
		// On any error the builders below are skipped, since they all dereference _currentProperty
		// without null checks.
		if(checkErrorConditions(_currentProperty)){
			return;
		}
		initNaviationButtons();
		// updateBedsBath must come before updatePropertyData, because updateOpenHouseData appends
		// the price-reduced line to the price text set here.
		updateBedsBath();
		updateImageGallery();
		updatePropertyData();
		// Runs last because it may hide screenArea and basicInfoLayout after they have been
		// filled.
		checkPropertyRestrictions();
	}

	/**
	 * Hides the listing's content behind a placeholder image when the listing is restricted and
	 * the session is not the secure login session. Otherwise it restores the normal views.
	 */
	private void checkPropertyRestrictions() {
		ImageView maskImage = (ImageView)findViewById(R.id.maskImage);
		// The session comparison ignores case. A restricted listing is shown normally once
		// DataProvider._jsessionid matches the secure login session id.
		boolean isRestricted = _currentProperty!=null && _currentProperty.isRestricted()
				&& !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID);
		if(isRestricted){
			Image image = results!=null?results.getPlaceHolderImage():null;
			if(image!=null){
				// The placeholder is requested at half the device width, with a timestamp
				// parameter that changes when the image changes. Example: DEVICE_WIDTH 1080 gives
				// ?width=540&timestamp=<lastModified>.
				String url = image.getImageURL() + "?width=" +  ProjectUtil.DEVICE_WIDTH/2 
						+ "&timestamp=" + image.getLastModifed();
				Log.i("Image\u00A0Download: URL:", url);
				// Glide shows the downloading drawable when the URL model is null. The mask
				// becomes visible even when no placeholder image exists.
				Glide.with(this).load(url)
				.fallback(R.drawable.downloading_new).into(maskImage);
			}
			findViewById(R.id.screenArea).setVisibility(View.GONE);
			findViewById(R.id.basicInfoLayout).setVisibility(View.GONE);
			maskImage.setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.screenArea).setVisibility(View.VISIBLE);
			findViewById(R.id.basicInfoLayout).setVisibility(View.VISIBLE);
			maskImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks the user to log in. The View parameter lets it act as a click handler. Confirming
	 * closes the dialog and opens ProAuthenticate; cancelling only closes it.
	 */
	public void doUserLogin(View view) {
		DialogInterface.OnClickListener doLoginListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				ProjectUtil.sendIntentWithFilters(ResultDetailNew.this, "ProAuthenticate", null, false);	
			}
		};
		DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		
		ProjectUtil.doAlertDialog(getString(R.string.login_to_view), getString(R.string.message_str), this, doLoginListener, onCancelListener);
	}
	
	/**
	 * Routes taps by view id to the matching action. Ids not listed are ignored. The refine tap
	 * logs its own event before onRefine.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.saveButton){
			doSaveProp();
		}else if(id == R.id.navigationButton){
			navigate();
		}else if(id == R.id.shareButton){
			shareProperty();
		}else if(id == R.id.refineButton){
			FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Refine");
			onRefine();
		}else if(id == R.id.headerAction){
			switchToMap();
		}else if(id == R.id.moreButton){
			// simulates a press of the hardware menu key
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Instrumentation's synchronous key methods throw when called on the main
					// thread, which is why this runs on its own thread. The synthetic menu key
					// leads to onCreateOptionsMenu and onPrepareOptionsMenu.
					Instrumentation  instrumentation  = new Instrumentation();
					instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);					
				}
			}).start();
		}else if(id == R.id.callButton){
			contactAgent();
		}
		
	}
	
	/**
	 * Leaves the detail screen for the combined results screen in map mode (defaultView 2),
	 * positioned at this listing's entry, then finishes this activity.
	 */
	private void switchToMap() {
		FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Map");
		// pos is the index of the top-level entry that contains the listing. For a unit inside a
		// building this is the building's index, not the unit's.
		int pos = getParent(_currentProperty)._myIndex;
		// The result set is re-stored under "searchresults", and that same key is passed as
		// chacheParam so the next screen can read it.
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String, Object> paramMap = new HashMap<String,Object>();
		paramMap.put("defaultView", 2);
		paramMap.put("searchtype", results.getSearchType());
		paramMap.put("position", pos);
		paramMap.put("chacheParam", "searchresults");
		Intent intent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", paramMap);
		
		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the target if it is already
		// on the stack and drops the activities above it. finish() also removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Walks up the _parent chain and returns the node directly below the PlaceResults root.
	 * Example: unit → Location → PlaceResults returns the Location, and a listing whose parent is
	 * the PlaceResults returns itself. A node with no parent is returned as it is, and null
	 * returns null.
	 */
	private AbstractPlace getParent(AbstractPlace property) {
		if (property == null)
			return property;
		AbstractPlace p = property._parent;
		if(p!=null){
			if(p instanceof PlaceResults)
				return property;
			return getParent(p);
		}
		return property;
	}

	private void updatePropertyData() {
		// Sections are appended to dynamicDetailLayout in a fixed order: server headers,
		// open-house entries, the standard sections, then the disclaimer at the bottom.
		ViewGroup layout = (ViewGroup)findViewById(R.id.dynamicDetailLayout);
		updateHeadersData(layout);
		updateOpenHouseData(layout);
		updateLagecyData(layout);
		updateDisclimer(layout);	
	}
	private void updateDisclimer(ViewGroup layout) {
		// Adds the disclaimer block for the current listing as the last section.
		layout.addView(getDisclaimerView(_currentProperty.getDisclaimer(),
				_currentProperty.getDisclaimerLogo()));		
	}
	/**
	 * Builds the disclaimer block. A disclaimer that is null or shorter than 10 characters is
	 * replaced by an empty string, so "N/A" shows nothing. Longer text is trimmed and rendered as
	 * HTML with tappable links. The logo is set only when one is given.
	 */
	protected ViewGroup getDisclaimerView(String theDisc, Bitmap logo) {
		ViewGroup discView = (ViewGroup) View.inflate(this, R.layout.disclimer_view, null);
		if (theDisc != null && theDisc.length() >= 10)
		{
			theDisc = theDisc.trim();
		} else
			theDisc = "";
		TextView discText = (TextView) discView.findViewById(R.id.discText);
		ProjectUtil.loadHTMLIntoTextView(discText, theDisc, this);
		discText.setTextColor(textColor);
		discText.setMovementMethod(LinkMovementMethod.getInstance());
		if(logo!=null){
			ImageView brLogo= (ImageView)discView.findViewById(R.id.brlogo);
			brLogo.setImageBitmap(logo);
		}
		return discView;
	}
	/**
	 * The details, description and additional-info sections start expanded. The comparables
	 * section starts collapsed, so its server fetch happens only when the user opens it.
	 */
	private void updateLagecyData(ViewGroup layout) {
		updateListingDetails(layout, true);
		updateDiscription(layout, true);
		updateAdditionalInfo(layout, true);
		updateComparableProps(layout, false);
	}
	
	@Override
	public void onBackPressed() {
		// Logs the back action after the default back handling.
		super.onBackPressed();
		FlurryLogger.logFlurryEvent("01-Search Results List View","Selected", "Back");
	}
	
	/**
	 * Adds a collapsible section of comparable listings titled with the listing's comp name.
	 * Nothing is added when that name is null or empty.
	 */
	private void updateComparableProps(ViewGroup layout, boolean visibility) {
		String sectionName = _currentProperty.getCompName();
		if(sectionName == null || sectionName.length()<=0) {
			return;
		}
		final boolean open = visibility;
		final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
		final ViewGroup headerLayout = (ViewGroup)headerView.findViewById(R.id.headerLayout);
		headerLayout.setBackgroundColor(highlightedBG);
		TextView header = (TextView)headerView.findViewById(R.id.header);
		header.setTextColor(highlightedText);
		header.setText(sectionName);
		final ImageView img = (ImageView)headerView.findViewById(R.id.indicationImage);
		img.setImageDrawable(getResources().getDrawable(open?R.drawable.collapse:R.drawable.expand));
		headerLayout.setOnClickListener(new OnClickListener() {
			// flag and compareProps belong to this one listener. Its expanded state and fetched
			// data therefore last only until the next rebuild creates a new header.
			boolean flag = open;
			PlaceResults compareProps = null;
			public void onClick(View v) {
				flag = !flag;
				final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
				img.setImageDrawable(getResources().getDrawable(flag?R.drawable.collapse:R.drawable.expand));
				// Collapsing clears the rows. Expanding fetches through getCompList on first use,
				// then redraws from the cached result. A null result leaves the cache empty, so
				// the next expand fetches again.
				if(!flag){
					dataLayout.removeAllViews();
				}else{
					FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Near by Sold");
					if(compareProps==null){
						new SearchRunnable(ResultDetailNew.this,1,getString(R.string.searching_str)) {

							@Override
							protected void doneLoading() {
								updateCompareProps(dataLayout, compareProps);
							}

							@Override
							protected void doSearch() {
								PlaceResults list =	_server.getCompList(_currentProperty.getPropertyId());
								compareProps = list;
							}
						}.go();
					}else{
						updateCompareProps(dataLayout, compareProps);
					}
				}
			}
		});
		layout.addView(headerView);
	}

	/**
	 * Draws the comparable listings as a table: a title row with the first listing's logo, then
	 * one row per listing. A null or empty result adds nothing.
	 */
	private void updateCompareProps(ViewGroup dataLayout,
			PlaceResults list) {
		int size = list!=null?list.getTotalPlaces():0;
		if(size>0)
		{
			TableLayout comprIndices = new TableLayout(this);
			comprIndices.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

			TableLayout.LayoutParams tableLayoutParam = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tableLayoutParam.setMargins(ProjectUtil.getPixels(5), ProjectUtil.getPixels(5), 0, 0);

			LinearLayout titleLy = new LinearLayout(this);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lparam.gravity = Gravity.LEFT;
			titleLy.setGravity(Gravity.LEFT);
			// The logo comes from the first listing only and is scaled to getPixels(60) by
			// getPixels(15). Without a logo, the title row holds an empty ImageView.
			Bitmap disclaimerLogo = list.getPlace(0).getDisclaimerLogo();
			ImageView brandIcon = new ImageView(this);
			if(disclaimerLogo!=null){
				brandIcon.setImageBitmap(Bitmap.createScaledBitmap(disclaimerLogo, ProjectUtil.getPixels(60), ProjectUtil.getPixels(15), false));
			}
			titleLy.addView(brandIcon,lparam);
			comprIndices.addView(titleLy,tableLayoutParam);
			for(int i = 0;i<size;i++){
				// Each entry is cast to Property, so this table expects every comparable entry to
				// be a Property.
				Property p =(Property)list.getPlace(i);
				View view = getCompareProp(p);
				TableRow tr = new TableRow(this);
				tr.addView(view);
				comprIndices.addView(tr,tableLayoutParam);
			}
			dataLayout.addView(comprIndices);
		}
	}

	/**
	 * Builds one comparable listing as a small table: the address in bold, then one label/value
	 * row per pair. A null listing, or one without pairs, yields an empty table.
	 */
	private View getCompareProp(Property p) {
		TableLayout comprIndices = new TableLayout(this);
		comprIndices.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		if(p!=null && p._propInfoPairs!=null && p._propInfoPairs.size()>0){
			List<String[]> list = p._propInfoPairs;
			Iterator<String[]> it = list.iterator();
			TextView tvA = new TextView(this);
			tvA.setText(p.getAddress());
			tvA.setTextColor(textColor);
			tvA.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			tvA.setTypeface(Typeface.DEFAULT_BOLD);
			comprIndices.addView(tvA);
			while(it.hasNext()){
				String[] pair = it.next();
				TableRow tr = new TableRow(this);
				tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));				
				TextView tv1 = new TextView(this);
				tv1.setGravity(Gravity.LEFT);
				// Missing array entries become empty text. A one-element pair shows only its
				// label, and a null pair shows a blank row.
				tv1.setText(pair!=null && pair.length>0?pair[0]:"");
				tv1.setTextColor(textColor);
				tv1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1f));
				tv1.setSingleLine(false);
				tr.addView(tv1);
				TextView tv2 = new TextView(this);
				tv2.setGravity(Gravity.LEFT);
				tv2.setText(pair!=null && pair.length>1?pair[1]:"");
				tv2.setTextColor(textColor);
				TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1f);
				param.leftMargin = 4;
				tv2.setLayoutParams(param);
				tv2.setSingleLine(false);
				tr.addView(tv2);
				comprIndices.addView(tr);
			}
		}
		return comprIndices;
	}
	/**
	 * Adds the expanding "additional features" section built from _detailCategories. Nothing is
	 * added when that list is null or empty. The listener keeps its own open flag and redraws or
	 * clears the content on each tap.
	 */
	private void updateAdditionalInfo(final ViewGroup layout, boolean visibility) {
		final List<String[]> keyValue = _currentProperty._detailCategories;
		if(keyValue!=null && keyValue.size()>0){
			final boolean open = visibility;
			final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
			final ViewGroup headerLayout = (ViewGroup)headerView.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(highlightedBG);
			TextView header = (TextView)headerView.findViewById(R.id.header);
			header.setTextColor(highlightedText);
			header.setText(R.string.additional_features);
			final ImageView img = (ImageView)headerView.findViewById(R.id.indicationImage);
			final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
			img.setImageDrawable(getResources().getDrawable(open?R.drawable.collapse:R.drawable.expand));
			if(open){
				updateMultiParagraphDisplayStyle(dataLayout,keyValue);
			}else{
				dataLayout.removeAllViews();
			}
			headerLayout.setOnClickListener(new OnClickListener() {
				boolean flag = open;
				public void onClick(View v) {
					flag = !flag;
					final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
					img.setImageDrawable(getResources().getDrawable(flag?R.drawable.collapse:R.drawable.expand));
					if(flag){
						updateMultiParagraphDisplayStyle(dataLayout,keyValue);
					}else{
						dataLayout.removeAllViews();
					}
				}
			});
			layout.addView(headerView);
		}
	}
	/**
	 * Renders each category as a plain sub-heading with its lines below. Element 0 is the title
	 * and the remaining elements are lines.
	 */
	private void updateMultiParagraphDisplayStyle(ViewGroup dataLayout,
			List<String[]> keyValue) {
		if(keyValue!=null){
			for(String[] category:keyValue){
				// The description category is skipped by matching its title against the
				// property_desc string, because updateDiscription already shows it as its own
				// section.
				if(getString(R.string.property_desc).equals(category[0]))// to skip the description
					continue;
				final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
				headerView.findViewById(R.id.headerLayout);
				TextView header = (TextView)headerView.findViewById(R.id.header);
				header.setText(category[0]);
				header.setTextColor(textColor);
				headerView.findViewById(R.id.indicationImage).setVisibility(View.GONE);
				ViewGroup dataLayout1 = (ViewGroup)headerView.findViewById(R.id.dataLayout);
				LinearLayout.LayoutParams param = (LayoutParams) dataLayout1.getLayoutParams();
				param.bottomMargin = ProjectUtil.getPixels(10);
				param.leftMargin = ProjectUtil.getPixels(5);
				StringBuilder sb = new StringBuilder();
				// Lines are joined with newlines and the final newline is dropped. Example:
				// {"Heating", "Gas", "Forced air"} gives "Gas\nForced air". A category holding
				// only a title gives "".
				for(int i = 1; i<category.length;i++){
					sb.append(category[i]).append("\n");
				}
				updateParagraphDisplayStyle(dataLayout1, sb.length()>0?sb.substring(0, sb.length()-1):"");
				dataLayout.addView(headerView);
			}			
		}	
	}

	/**
	 * Shows the first detail category as the description section, whatever its title. It needs at
	 * least a title and one text element. Only category[1] is shown; any further elements are
	 * ignored.
	 */
	private void updateDiscription(final ViewGroup layout, boolean visibility) {
		// An empty category list yields null here, and then no section is added.
		final String [] category = _currentProperty._detailCategories.size()>0?_currentProperty._detailCategories.get(0):null;
		if(category!=null && category.length>1){
			final boolean open = visibility;
			final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
			final ViewGroup headerLayout = (ViewGroup)headerView.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(highlightedBG);
			TextView header = (TextView)headerView.findViewById(R.id.header);
			header.setText(category[0]);
			header.setTextColor(highlightedText);
			final ImageView img = (ImageView)headerView.findViewById(R.id.indicationImage);
			final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
			img.setImageDrawable(getResources().getDrawable(open?R.drawable.collapse:R.drawable.expand));
			LinearLayout.LayoutParams param = (LayoutParams) dataLayout.getLayoutParams();
			param.bottomMargin = ProjectUtil.getPixels(15);
			if(open){
				updateParagraphDisplayStyle(dataLayout, category[1]);
			}else{
				dataLayout.removeAllViews();
			}
			headerLayout.setOnClickListener(new OnClickListener() {
				boolean flag = open;
				public void onClick(View v) {
					flag = !flag;
					img.setImageDrawable(getResources().getDrawable(flag?R.drawable.collapse:R.drawable.expand));
					if(flag){
						updateParagraphDisplayStyle(dataLayout, category[1]);
					}else{
						dataLayout.removeAllViews();
					}
				}
			});
			layout.addView(headerView);
		}
	}
	/**
	 * Appends one full-width paragraph with a left margin of getPixels(20).
	 */
	private void updateParagraphDisplayStyle(ViewGroup dataLayout,
			String value) {
		TextView paragraph = new TextView(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param.leftMargin = ProjectUtil.getPixels(20);
		paragraph.setLayoutParams(param);
		paragraph.setTextColor(textColor);
		paragraph.setText(value);
		dataLayout.addView(paragraph);		
	}

	/**
	 * Adds the listing-details section titled by getInfoHeader. It is always added, even when
	 * there are no info pairs, in which case the expanded body stays empty.
	 */
	private void updateListingDetails(ViewGroup layout, boolean visibility) {
			final boolean open = visibility;
			final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);			
			final ViewGroup headerLayout = (ViewGroup)headerView.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(highlightedBG);
			TextView header = (TextView)headerView.findViewById(R.id.header);
			header.setTextColor(highlightedText);
			header.setText(_currentProperty.getInfoHeader());
			
			final ImageView img = (ImageView)headerView.findViewById(R.id.indicationImage);
			img.setImageDrawable(getResources().getDrawable(open?R.drawable.collapse:R.drawable.expand));
			final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
			LinearLayout.LayoutParams param = (LayoutParams) dataLayout.getLayoutParams();
			param.leftMargin = ProjectUtil.getPixels(15);
			param.bottomMargin = ProjectUtil.getPixels(15);
			// The open state only decides whether the table is drawn now. The click listener keeps
			// its own copy of that state.
			if(open){
				updateTableDisplayStyle(dataLayout ,_currentProperty._propInfoPairs);				
			}else{
				dataLayout.removeAllViews();
			}
			headerLayout.setOnClickListener(new OnClickListener() {
				boolean flag = open;
				public void onClick(View v) {
					flag = !flag;
					img.setImageDrawable(getResources().getDrawable(flag?R.drawable.collapse:R.drawable.expand));
					if(flag){
						updateTableDisplayStyle(dataLayout ,_currentProperty._propInfoPairs);					
					}else{
						dataLayout.removeAllViews();
					}
				}
			});
			layout.addView(headerView);
		}
	
	/**
	 * Renders label/value pairs as a two-column table. The value column has weight 1, so it takes
	 * the width the label column leaves. A null list adds nothing at all, while an empty list adds
	 * an empty table.
	 */
	private void updateTableDisplayStyle(ViewGroup dataLayout, List<String[]> keyValue) {
	TableLayout table = new TableLayout(this);
	table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	if(keyValue!=null){
		Iterator<String[]> it = keyValue.iterator();
		while(it.hasNext()){
			String[] pair = it.next();
			TableLayout.LayoutParams tableLayoutParam = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tableLayoutParam.setMargins(ProjectUtil.getPixels(5), ProjectUtil.getPixels(2), 0, 0);
			TableRow tr = new TableRow(this);
			tr.setLayoutParams(tableLayoutParam);
			TextView tv1 = new TextView(this);
			tv1.setGravity(Gravity.LEFT);
			tv1.setText(pair!=null && pair.length>0?pair[0]:"");
			tv1.setTextColor(textColor);
			tv1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tv1.setSingleLine(false);
			tr.addView(tv1);
			TextView tv2 = new TextView(this);
			tv2.setGravity(Gravity.LEFT);
			tv2.setText(pair!=null && pair.length>1?pair[1]:"");
			tv2.setTextColor(textColor);
			TableRow.LayoutParams param = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1f);
			param.leftMargin = 4;
			tv2.setLayoutParams(param);
			tv2.setSingleLine(false);
			tr.addView(tv2);
			table.addView(tr);
		}
		dataLayout.addView(table);
	}
	}

	/**
	 * Reads the listing's indicators, preferring the long set over the short one. It adds one
	 * expandable open-house section per OH indicator, appends the price-reduced line to the price
	 * for PR, and shows the new-listing badge for NL.
	 */
	private void updateOpenHouseData(final ViewGroup layout) {

		final Indicators longIndicators = _currentProperty.getLongIndicators()!=null?_currentProperty.getLongIndicators()
					:_currentProperty.getShortIndicators();
		View view = (View)findViewById(R.id.newListing);
		// The badge is hidden first, so it appears only when an NL indicator is present. A rebuild
		// for another listing therefore resets it.
		view.setVisibility(View.GONE);
		if(longIndicators != null){
			TextView price = (TextView)findViewById(R.id.price);
			Collection<Indicator> indicators = longIndicators.getIndicators();
			for(final Indicator item: indicators)
			{
				// Indicator types are matched case-sensitively. Types other than OH, PR and NL are
				// ignored.
				if("OH".equals(item.getType())){
					final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
					final ViewGroup headerLayout = (ViewGroup)headerView.findViewById(R.id.headerLayout);
					headerLayout.setBackgroundColor(highlightedBG);
					TextView header = (TextView)headerView.findViewById(R.id.header);
					header.setTextColor(highlightedText);
					header.setText(R.string.open_house_str);
					final ImageView img = (ImageView)headerView.findViewById(R.id.indicationImage);
					img.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
					final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
					pouplateOpenHouseTable(item, dataLayout);
					headerLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Whether the section is open is read from its child count instead of
							// a flag. A section with no schedules stays empty, so every tap runs
							// the "expand" branch.
							if(dataLayout.getChildCount()>0){
								img.setImageDrawable(getResources().getDrawable(R.drawable.expand));
								dataLayout.removeAllViews();
							}else{
								img.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
								pouplateOpenHouseTable(item, dataLayout);
							}
						}
					});
					layout.addView(headerView);
				}
				else if("PR".equals(item.getType())){
					// Adds a new line to the price text that updateBedsBath set. Each PR indicator
					// appends the line once more.
					price.setText(price.getText() + System.getProperty("line.separator") 
							+ getString(R.string.price_reduced_str));
				}else if("NL".equals(item.getType())){
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	/**
	 * Adds one row per open-house schedule. Tapping a row fetches the sharing data and then opens
	 * the calendar editor for that schedule. A null schedule list adds no rows.
	 */
	protected void pouplateOpenHouseTable(final Indicator item,
			final ViewGroup dataLayout) {
		List<OpenHouseSchedules> openHouses = item.getSchedules();
		final String summary = item.getMessage();
		int rows = openHouses!=null?openHouses.size():0;
		for(int i =0; i< rows; i++){
			final OpenHouseSchedules house = (OpenHouseSchedules)openHouses.get(i);
			View row = ViewGroup.inflate(this, R.layout.openhouse_row, null);
			((TextView) row.findViewById(R.id.header)).setText(house.getDisplay());
			row.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					getShareDataAndPosttoCalendar(_currentProperty, summary, house);				
				}
			});
			((TextView) row.findViewById(R.id.header)).setTextColor(textColor);
			row.findViewById(R.id.header).setSelected(true);
			// Every row but the last gets a separator in the text color; the last gets a
			// transparent one. Example: with 3 rows, rows 0 and 1 show separators.
			if(i!=rows -1)
				row.findViewById(R.id.seperator).setBackgroundColor(textColor);
			else
				row.findViewById(R.id.seperator).setBackgroundColor(Color.TRANSPARENT);
			dataLayout.addView(row);
		}		
	}
	/**
	 * Shows a dialog listing the indicator's schedules. Picking one adds it to the calendar
	 * through the same path as tapping a row. The dialog is only shown when there is at least one
	 * schedule.
	 */
	protected void handleAction(Indicator item) {
		FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Open House");
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false);
		builder.setTitle(R.string.add_to_cal);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);

		final String summary = item.getMessage();
		final List<OpenHouseSchedules> schedules = item.getSchedules();
		int schedulesSize = schedules!=null?schedules.size():0;
		String[] items = new String[schedulesSize];

		int j =0;
		if(schedules!=null)
		for(OpenHouseSchedules schedule: schedules){
			String orTimeString = schedule.getStartTime();
			DateFormat dateOrFormat = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
					// Start times are read as "yyyy-MM-dd HH:mm" and shown as weekday, month, day
					// "at" a 12-hour time, so 14:30 becomes 02:30 PM. A schedule of type B (case
					// ignored) gets the broker-open prefix.
					items[j] = (("B".equalsIgnoreCase(schedule.getType())?
							getString(R.string.broker_open_str) + " -":"")
							+ (dateOrFormat.format(dateFormat.parse(orTimeString))));
			}catch(ParseException e)
			{
				// An unparseable start time is shown as the raw string, so the entry still lines
				// up with its schedule.
				Log.i(TAG, "Unable to parse:" + orTimeString);
				items[j] = orTimeString;
			}
			j++;
		}
		
		if(j > 0)
		{
			// Each item is re-centred on a default button background. Item positions match the
			// schedule list order, which the click handler depends on.
			builder.setAdapter(new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, items){

				@Override
				public View getView(int position, View convertView,ViewGroup parent) {
					// Recycled rows are reused; only a missing row is inflated.
					if(convertView == null) {
						convertView = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
					}
					TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setBackgroundResource(android.R.drawable.btn_default);
					textView.setText(getItem(position));
					return convertView;
				}
			}, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped item's index, and it selects the schedule at the same
					// index.
					OpenHouseSchedules scc = schedules.get(which);
					getShareDataAndPosttoCalendar(_currentProperty, summary, scc);
				}
			});
			dialog = builder.create();
			dialog.show();
		}		
	}
	/**
	 * Fetches sharing text for the listing (request type "O", and the brand code, or null without
	 * a brand), then opens the calendar editor. The editor opens even when no sharing data came
	 * back.
	 */
	private void getShareDataAndPosttoCalendar(final Property p, final String summary, final OpenHouseSchedules scc) {
		new SearchRunnable(this, 1, getString(R.string.loading)) {
			Share shareData = null;
			@Override
			protected void doSearch() {
				Response response = _server.getEmailSharingData(p.getPropertyId(), "O", _brandConfig != null ? _brandConfig.getBrandCode() : null);
				shareData = response!=null? response.getShare():null;
			}
			
			@Override
			protected void doneLoading() {
				addAndOpenCalender(p, summary, scc, shareData);
			}
		}.go();
		
	}
	/**
	 * Opens the calendar editor prefilled with the event. Begin and end are parsed with the same
	 * pattern as the schedule data. When either fails to parse, the exception is logged, a short
	 * message is shown and no calendar screen opens.
	 */
	private void addAndOpenCalender(Property p, String summary, OpenHouseSchedules scc,Share shareData) {
		try {
			FlurryLogger.logFlurryEvent("01-Open House","Where", "Property Details");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent event = new Intent(Intent.ACTION_EDIT);
			event.setType("vnd.android.cursor.item/event");
			Log.i("Start Date", scc.getStartTime() + ":" + dateFormat.parse(scc.getStartTime()).toString());
			// Times are parsed in the device's default time zone and sent as epoch milliseconds,
			// which is what the calendar's beginTime and endTime extras take.
			event.putExtra("beginTime", dateFormat.parse(scc.getStartTime()).getTime());
			event.putExtra("allDay", false);
			String remarks = scc.getRemarks();
			// Non-empty remarks are set off by a blank line and a "Note:" prefix.
			if (remarks != null && remarks.length() > 0)
				remarks = "\n\nNote: " + remarks;
			String message = shareData!=null?shareData.getMessage():null;
			String url = shareData!=null?shareData.getUrl():null;
			message = (message == null) ? "" : message;
			url = (url == null) ? "" : url;
			remarks = (remarks == null) ? "" : remarks;
			// The description is message, then URL with no separator, then remarks, each empty
			// when missing. Example: message "Open house", URL "U", remarks "Bring ID" gives "Open
			// houseU\n\nNote: Bring ID".
			String desc = message + "" + url
					+ remarks;
			event.putExtra("description", desc);
			event.putExtra("eventLocation", p.getAddress());
			Log.i("End Date",  scc.getStartTime() + ":" + dateFormat.parse(scc.getEndTime()).toString());
			event.putExtra("endTime", dateFormat.parse(scc.getEndTime()).getTime());
			event.putExtra("title", summary);
			startActivity(event);
		} catch (ParseException e) {
			CrashReporter.Log(CrashReporter.getStackTrace(e));
			Toast.makeText(this, R.string.open_house_calendar_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Builds the server-described sections from PropertyData. Nothing is added when the listing
	 * has none. Expansion state is read from and written to each Header, so it survives the full
	 * rebuilds done by setupResultScreen.
	 */
	private void updateHeadersData(ViewGroup layout){
		PropertyData propData = _currentProperty.getPropertyData();
		if(propData==null)
			return;
		List<Header> hList = propData.getHeaders();
		for(final Header header:hList){
			final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
			headerView.setBackgroundColor(Color.WHITE);
			final ViewGroup headerLayout = (ViewGroup)headerView.findViewById(R.id.headerLayout);
			headerLayout.setBackgroundColor(highlightedBG);
			TextView headerTextView = (TextView)headerView.findViewById(R.id.header);
			headerTextView.setTextColor(highlightedText);
			headerTextView.setText(header.getDisplayName());
			final ImageView indicatorImage = (ImageView)headerView.findViewById(R.id.indicationImage);
			indicatorImage.setImageDrawable(getResources().getDrawable(header.isExpanded()?R.drawable.collapse:R.drawable.expand));
			if(header.isExpanded()){
				updateSubHeaders((ViewGroup)headerView.findViewById(R.id.dataLayout), header.getSubHeaders());
			}
			headerLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Pro Information");
					// A header requiring AUTHENTICATE does not toggle without a secure session. It
					// opens the login screen for a result with RE_AUTHENTICATE_ACTION instead.
					if("AUTHENTICATE".equals(header.getRequiredaction())
							&& !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)){
						Intent intent = ProjectUtil.getIntentForFilterString(ResultDetailNew.this, "ProAuthenticate", null);
						FlurryLogger.logFlurryEvent("01-Pro Login",
								"Where Used", "Pro Info - Property Details");
						startActivityForResult(intent, RE_AUTHENTICATE_ACTION);
					}else{
						// The new state is written to the Header before the views are redrawn, so
						// a later rebuild opens the section the same way.
						header.setExpanded(!header.isExpanded());
						ViewGroup tagretLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
						indicatorImage.setImageDrawable(getResources().getDrawable(header.isExpanded()?R.drawable.collapse:R.drawable.expand));
						if(header.isExpanded()){
							updateSubHeaders(tagretLayout, header.getSubHeaders());
						}else{
							tagretLayout.removeAllViews();
						}
					}
				}
			});
			layout.addView(headerView);
		}
	}

	/**
	 * Renders each sub-header as either an image button (type "action", case ignored) or an
	 * expandable titled subsection. A null list adds nothing.
	 */
	private void updateSubHeaders(ViewGroup headerLayoutIn,
			final List<SubHeader> subHeaders) {
		if(subHeaders!=null){
			for(final SubHeader subHeader:subHeaders){
				if("action".equalsIgnoreCase(subHeader.getType())){
					ViewGroup headerView = (ViewGroup)View.inflate(ResultDetailNew.this, R.layout.details_headers, null);
					headerView.findViewById(R.id.headerLayout);
					headerView.findViewById(R.id.header).setVisibility(View.GONE);
					headerView.findViewById(R.id.indicationImage).setVisibility(View.INVISIBLE);
					headerView.findViewById(R.id.actionImageLayout).setVisibility(View.VISIBLE);
					ImageView actionImage = (ImageView)headerView.findViewById(R.id.actionImage);
					final ActionItem actionItem = subHeader.getActionItem();
					Image img = actionItem!=null?actionItem.getImage():null;
					Bitmap bitMap = img!=null?img.getImageBitMap():null;
					if(bitMap!=null){
						// The image view takes the bitmap's own pixel size. Without a bitmap, the
						// layout size stays as it was and the image is cleared.
						actionImage.getLayoutParams().width = bitMap.getWidth();
						actionImage.getLayoutParams().height = bitMap.getHeight();
					}
					actionImage.setImageBitmap(bitMap);
					actionImage.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							String actionType = actionItem.getType();
							// Both web-view types open the internal viewer. The last argument is
							// true only for WEBVIEW, so WEB_VIEW_NO_HEADER gets false. BROWSER and
							// PHONE hand the action value to the matching helper, and any other
							// type does nothing.
							if("WEBVIEW".equalsIgnoreCase(actionType) || "WEB_VIEW_NO_HEADER".equalsIgnoreCase(actionType)){
								String rateURL = actionItem.getActionvalue();
								ProjectUtil.openInternalWebView(ResultDetailNew.this, rateURL, false, "WEBVIEW".equalsIgnoreCase(actionType));
							}else if("BROWSER".equalsIgnoreCase(actionType)){
								String rateURL = actionItem.getActionvalue();
								ProjectUtil.openBrowser(ResultDetailNew.this, rateURL);
							}else if("PHONE".equalsIgnoreCase(actionType)){
								ProjectUtil.initiateCall(actionItem.getActionvalue(), ResultDetailNew.this);
							}
						}
					});
					headerLayoutIn.addView(headerView);
				}else{
					final ViewGroup headerView = (ViewGroup)View.inflate(ResultDetailNew.this, R.layout.details_headers, null);
					headerView.findViewById(R.id.headerLayout);
					TextView header = (TextView)headerView.findViewById(R.id.header);
					header.setTextColor(textColor);
					header.setText(subHeader.getDisplayName());
					final ImageView indicatorImage = (ImageView)headerView.findViewById(R.id.indicationImage);
					indicatorImage.setImageDrawable(getResources().getDrawable(subHeader.isExpanded()?R.drawable.collapse:R.drawable.expand));
					final ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)dataLayout.getLayoutParams(); 
					layoutParams.leftMargin = ProjectUtil.getPixels(25);
					// As with headers, expansion state lives on the SubHeader and is toggled on
					// the model before the views are redrawn.
					if(subHeader.isExpanded()){
						updateContentHeader(dataLayout, subHeader.getContentHeader());
					}else{
						dataLayout.removeAllViews();
					}
					headerView.findViewById(R.id.headerLayout).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View","Selected",subHeader.getDisplayName());
							subHeader.setExpanded(!subHeader.isExpanded());
							indicatorImage.setImageDrawable(getResources().getDrawable(subHeader.isExpanded()?R.drawable.collapse:R.drawable.expand));
							if(subHeader.isExpanded()){
								updateContentHeader(dataLayout, subHeader.getContentHeader());
							}else{
								dataLayout.removeAllViews();
							}
						}
					});
					headerLayoutIn.addView(headerView);
				}
			}
		}
	}

	/**
	 * Adds each content header as a bold title with its content below. The indicator image is
	 * blanked but kept at getPixels(20) wide, so all titles start at the same indent.
	 */
	private void updateContentHeader(ViewGroup headerLayoutIn,List<ContentHeader> contentHeader) {
		if(contentHeader!=null){
			for(ContentHeader conHeader:contentHeader){
				final ViewGroup headerView = (ViewGroup)View.inflate(this, R.layout.details_headers, null);
				View headerlayout = headerView.findViewById(R.id.headerLayout);
				headerlayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				TextView header = (TextView)headerView.findViewById(R.id.header);
				header.setText(conHeader.getDisplayName());
				header.setTextColor(textColor);
				header.setTypeface(Typeface.DEFAULT_BOLD);
				ImageView indicatorImage = (ImageView)headerView.findViewById(R.id.indicationImage);
				indicatorImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				indicatorImage.getLayoutParams().width = ProjectUtil.getPixels(20);
				indicatorImage.setImageBitmap(null);
				ViewGroup dataLayout = (ViewGroup)headerView.findViewById(R.id.dataLayout);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)dataLayout.getLayoutParams(); 
				layoutParams.setMargins(ProjectUtil.getPixels(10), 0, 0, ProjectUtil.getPixels(15));
				updateContent(dataLayout, conHeader.getCdata());
				headerLayoutIn.addView(headerView);
			}
		}
	}

	private void updateContent(ViewGroup headerLayoutIn, ContentData cdata) {
		if(cdata!=null){
			// Only the "Indented List" display style is drawn, one indented TextView per string.
			// Any other style, or null content, adds nothing.
			if("Indented List".equals(cdata.getDisplayStyle())){
				List<String> indentingList = cdata.getContentData();
				for(String indentItem:indentingList){
					TextView itemTextView = new TextView(this);
					LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					linParams.setMargins(ProjectUtil.getPixels(30), ProjectUtil.getPixels(2), 0, 0);
					itemTextView.setLayoutParams(linParams);
					itemTextView.setTextColor(textColor);
					itemTextView.setText(indentItem);
					itemTextView.setLinkTextColor(textColor);
					headerLayoutIn.addView(itemTextView);
				}
			}
		}
	}

	/**
	 * Fills the photo strip from the current listing. A tap opens the full-screen viewer.
	 */
	private void updateImageGallery() {
		Gallery photos = (Gallery)findViewById(R.id.photos);
		galleryAdapter = new GalleryAdapter();
		photos.setAdapter(galleryAdapter);
		photos.setOnItemClickListener(new GalleryListener());
		// Index 1 is selected when there are at least two images, otherwise index 0.
		int selection = galleryAdapter.getCount() > 1 ? 1 : 0;
		photos.setSelection(selection, true);
	}

	private void updateBedsBath() {
		TextView street = (TextView)findViewById(R.id.address);
		TextView bedbath = (TextView)findViewById(R.id.bedbath);
		TextView price = (TextView)findViewById(R.id.price);
		// All three summary lines use textColor, which is always black.
		street.setTextColor(textColor);
		bedbath.setTextColor(textColor);
		price.setTextColor(textColor);
		// A unit is appended with '#' only when it is 1 to 5 characters. Example: "Main St"
		// with unit "12B" gives "Main St #12B". An empty or longer unit is dropped.
		String streetAddress = !TextUtils.isEmpty(_currentProperty.getUnit())
		&& _currentProperty.getUnit().length()<=5?
				_currentProperty.getStreet() + " #" + _currentProperty.getUnit():_currentProperty.getStreet();
		String listPrice = _currentProperty.getPrice();
		String bedbathStr =  _currentProperty.getBasicDisplay();
		// Each value gets two trailing spaces. The price text may gain a price-reduced line later
		// in updateOpenHouseData.
		street.setText(streetAddress + "  ");
		bedbath.setText(bedbathStr + "  ");
		price.setText(listPrice + "  ");
	}

	/**
	 * Hides the previous or next arrow at the ends of the iterator. INVISIBLE keeps the arrow's
	 * space so the layout does not shift. A listener is attached only to arrows that are shown.
	 */
	private void initNaviationButtons()
	{
		View pip = findViewById(R.id.preiousProperty);
		View nip = findViewById(R.id.nextProperty);
		if(_currentProperty.getIterator().isFirst()) {
			pip.setVisibility(View.INVISIBLE);
		}else {
			pip.setVisibility(View.VISIBLE);
			pip.setOnClickListener(itPrevious);
		}
		if(_currentProperty.getIterator().isLast()) {
			nip.setVisibility(View.INVISIBLE);
		}else {
			nip.setVisibility(View.VISIBLE);
			nip.setOnClickListener(itNext);
		}
	}
	/**
	 * One listener per direction, created with the activity and reused across rebuilds.
	 */
	IterateListener itPrevious = new IterateListener(PROPERTY_ITERATOR_PREVIOUS, this);
	IterateListener itNext = new IterateListener(PROPERTY_ITERATOR_NEXT, this);

	/**
	 * Moves the shared PlaceIterator one step in doSearch, then in doneLoading makes the new
	 * current place the displayed listing and rebuilds the screen.
	 */
	class IterateListener  implements View.OnClickListener
	{
		private final int _type;
		private final Activity _parent;
		public IterateListener(int type, Activity parent)
		{
			this._parent = parent;
			this._type = type;
		}
		public void onClick(View arg0)
		{
			// The iterator belongs to the listing shown at click time. Moving it changes what
			// iter.current() returns afterwards.
			final PlaceIterator iter = _currentProperty.getIterator();
			SearchRunnable runnable = new SearchRunnable(_parent,1,getString(R.string.retrieving_str) + getString((_type == PROPERTY_ITERATOR_NEXT?R.string.next_str:R.string.previous_str)) + getString(R.string.property_str))
			{

				@Override
				protected void doSearch() {
					if(_type == PROPERTY_ITERATOR_NEXT)	{
						FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Next Property");
						iter.next();	
					}
					else {
						FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Previous Property");
						iter.previous();	
					}
				}

				@Override
				protected void doneLoading() {
					final Property prop = (Property)iter.current();
					// Session expiry (code 03002) opens login and leaves the screen as it is.
					if("03002".equals(DataProvider.getLastErrorCode())){
						FlurryLogger.logFlurryEvent("01-Pro Login","Where Used", "Property Details- Restore Session");
						Map<String,Object> paramMap = new HashMap<String, Object>();
						paramMap.put("message", getString(R.string.pro_session_expired));
						ProjectUtil.sendIntentWithFilters(ResultDetailNew.this, "ProAuthenticate", paramMap, false);	
						return;
					}else if(prop!=null){
						// When current() returns null, the old listing is kept, but the screen is
						// still rebuilt below.
						_currentProperty = prop;
					}
					CrashReporter.Log("navigate to " + _currentProperty.getStreet());
					setupResultScreen();
				}
			};
			runnable.setSplashText((String)getResources().getText(R.string.splash_text));
			runnable.go();	
			soldNearBy = null;
		}
	};

	/**
	 * Adapter for the photo strip. Its count is the listing's image count, and getItem returns
	 * null because each view loads its image straight from the listing's URL.
	 */
	private class GalleryAdapter extends BaseAdapter
	{
		public int getCount() {
			return _currentProperty.getImageCount();
		}
		public Object getItem(int index) {
			return null;
		}
		public long getItemId(int index) {
			return index;
		}
		public View getView(int position, View view, ViewGroup parent) {
			Collection<Indicator> indicatorList = null; 
			if(view == null) {
				view = View.inflate(parent.getContext(), R.layout.photo_downloading_layout, null);
			}
			final View progressbar = view.findViewById(R.id.progressBarLayout);
			ImageView thumb = (ImageView)view.findViewById(R.id.thumb);
			ImageView markerIndicator = (ImageView)view.findViewById(R.id.markerIndicator);
			// The marker is reset on every call, so a recycled view that showed it for position 0
			// does not keep it elsewhere.
			markerIndicator.setVisibility(View.GONE);
			// Only the first photo can carry the marker. It shows when any long indicator has type
			// WLL, case ignored.
			if(position == 0) {
				Indicators indicators = _currentProperty.getLongIndicators();
				indicatorList = indicators!=null?indicators.getIndicators():null;
				if(indicatorList != null && indicatorList.size() > 0) {
					for(Indicator item: indicatorList)
					{
						if("WLL".equalsIgnoreCase(item.getType())){
							markerIndicator.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			TextView imageIndex = (TextView)view.findViewById(R.id.imageCount);
			imageIndex.setText((position+1) + " " + getString(R.string.of_str) + " " + getCount());
			// Each thumbnail box is half the device width with a 4:3 height. Example: width 1080
			// gives 540 by (int)(540*0.75f) = 405.
			thumb.getLayoutParams().width = ProjectUtil.DEVICE_WIDTH/2;
			thumb.getLayoutParams().height = (int) ((ProjectUtil.DEVICE_WIDTH/2)*0.75f);
			String imgURL = _currentProperty.getImageUrl(position);
			// The request asks for a sixth of the device width at 3:4 height and quality 0.5,
			// appended after '&'. Example: width 1080 adds &height=135&width=180. A null URL skips
			// the load and keeps the progress bar visible.
			if(imgURL != null) {
				StringBuilder builder = new StringBuilder(imgURL);
				builder.append("&height=");
				builder.append((int)((ProjectUtil.DEVICE_WIDTH/6) *0.75f));
				builder.append("&width=");
				builder.append(ProjectUtil.DEVICE_WIDTH/6);
				builder.append("&quality=");
				builder.append("0.5");
				Log.i("Image Download", builder.toString());
				// The crop transform gets the listing's watermark setting.
				PositionedCrop positionedCrop = ProjectUtil.getPositionedCrop(getApplicationContext(), _currentProperty.getShowWatermark());
				Glide.with(getApplicationContext())
				.load(builder.toString())
				.transform(positionedCrop)
				.listener(new RequestListener<String, GlideDrawable>() {

					@Override
					public boolean onException(Exception e,
							String model,
							Target<GlideDrawable> target,
							boolean isFirstResource) {
						// Both callbacks hide the spinner and return false, so Glide still handles
						// the result or error with its default behaviour.
						progressbar.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(
							GlideDrawable resource,
							String model,
							Target<GlideDrawable> target,
							boolean isFromMemoryCache,
							boolean isFirstResource) {
						progressbar.setVisibility(View.GONE);
						return false;
					}
				})
				.into(thumb);
			}else
				progressbar.setVisibility(View.VISIBLE);
			return view;

		}
	}

	/**
	 * A tap opens the full-screen viewer at the tapped position.
	 */
	public class GalleryListener implements OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			doBigScreen(position);
		}
	}

	/**
	 * Returning false keeps the options menu from opening while a server call is running.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return !SearchRunnable.isServerCallActive;
	}

	/**
	 * Builds the options menu with 70×70 icons. When a server call is active it returns false and
	 * adds nothing. The third argument sets the order: Contact and Area 1, Refine 3, Save 4, Share
	 * 5, Navigate 6, Home 7.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if(SearchRunnable.isServerCallActive)
			return false;
		menu.add(0,MENU_CALL,1,"Contact").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_contact_off,70,70));
		// The Area item exists only when this build-flag string resource parses as "true". A
		// prompt toast is shown each time the menu is built while the login count is below 3.
		if(Boolean.parseBoolean(getString(R.string.is_c21_build))){
			menu.add(0,MENU_AREA,1,"Area").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.area,70,70));
			if(RatingAppUtil.getLoginCount(this) <3){
				Toast toast = Toast.makeText(this, getResources().getString(R.string.area_toast_prompt), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}
		menu.add(0,MENU_REFINE,3,"Refine").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_refine_off,70,70));
		// Save appears only when saving is enabled for the current application, and Navigate only
		// when turn-by-turn navigation is available.
		if(ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication()))
			menu.add(0,MENU_SAVE,4,"Save").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_save_off,70,70));
		if(ProjectUtil.isTurnByTurnNavAvailable(this))
			menu.add(0,MENU_NAV,6,"Navigate").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_nav_off,70,70));
		menu.add(0,MENU_SMS,5,"Share").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_share_off,70,70));
		menu.add(0,MENU_HOME,7,"Home").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_home_off,70,70));
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}
	/**
	 * Runs the action for a menu id and returns true if it handled it. Unknown ids return false so
	 * default handling can go on. The view chooser calls it again with MENU_MAP or MENU_PHOTO.
	 */
	protected boolean handleOptionsItemSelection(int itemId) {
		switch(itemId) {
		case MENU_SMS:
			shareProperty();
			return true;
		case MENU_AREA:
			// The shared search-location fields are filled from the listing before the Area dialog
			// reads them.
			setLocationParams();
			ProjectUtil.setAreaViewDataType(_server.getApplication());
			FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Area");
			ProjectUtil.displayAreaViewDialog(this, ProjectUtil.getAreaViewDataType(),EMAIL_THIS_PROPERTY);
			return true;
		case MENU_REFINE:
			FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Refine");
			onRefine();
			return true;
		case MENU_SAVE:
			doSaveProp();
			return true;
		case MENU_HOME:
			FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Home");
			ProjectUtil.goHome(this);
			return true;
		case MENU_VIEW:
			String[] items = {"Map View","Photo View"};
			int[] images = {R.drawable.menu_map,R.drawable.photo_view};
			// Without images, only the map choice is offered, so the chooser can never pass index
			// 1 in that case.
			if(_currentProperty.getImageCount()<1){
				items = new String[]{"Map View"};
				images = new int[] {R.drawable.menu_map};
			}
			ProjectUtil.displayViewTypes("Show Property In", -1, this, items, images, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						handleOptionsItemSelection(MENU_MAP);
						break;
					case 1:
						handleOptionsItemSelection(MENU_PHOTO);
						break;
					}					
				}
			});
			return true;
		case MENU_MAP:
			switchToMap();
			return true;
		case MENU_PHOTO:
			switchToPhoto();
			return true;
		case MENU_NAV:
			navigate();
			return true;
		case MENU_CALL:
			contactAgent();
			return true;
		}
		return false;
	}
	/**
	 * Opens the share sheet for the current listing with its own brand.
	 */
	public void shareProperty() {
		FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Share");	
		displaySendInfoDialog(this, _currentProperty.getBrand(),_currentProperty);
	}
	/**
	 * Opens the contact dialog for the current listing, passing "P" as the last argument.
	 */
	public void contactAgent() {
		FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Contact");	
		ProjectUtil.displayContactDialog(this, _currentProperty.getBrand(),_currentProperty,"P");	
	}

	public void navigate() {
		FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Directions/Navigation");
		ProjectUtil.triggerNavigation(this, _currentProperty);
	}

	/**
	 * Opens refinement. When ADVANCED_SEARCH_SCREEN_TEMPLATE is null or "0", refine settings are
	 * fetched first and RefineSearch is started for result 101. Otherwise the template key becomes
	 * an intent category next to the package name for the AdvancedSearch screen.
	 */
	private void onRefine() {
		CrashReporter.logCrashLyticsLog("Clicked on refine.");
		String key = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
		if(key == null || "0".equalsIgnoreCase(key)){
			new SearchRunnable(this)
			{
				RefineSettings refineSettings = null;
				@Override
				protected void doSearch() {
					refineSettings = _server.getRefineSettings(); 	
				}

				@Override
				protected void doneLoading() {
					Intent i = new Intent();
					i.setClassName(ResultDetailNew.this, "com.lorranix.android.search.RefineSearch");
					i.putExtra("searchtype", results.getSearchType());
					i.putExtra("searchparams", (Serializable)results.getSearchParameters());
					i.putExtra("chacheParam",  "refineParams");
					// The settings reach RefineSearch through DataDictionary under "refineParams",
					// the key passed as chacheParam.
					DataDictionary.getInstance().putData("refineParams", refineSettings);
					startActivityForResult(i, 101);
				}				
			}.go();
		}else {
			FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Refine");
			Set<Integer> newFlags = new HashSet<Integer>();
			newFlags.add(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("defaultView", -1);
			paramMap.put("searchType", results.getSearchType());
			List<String> categories = new ArrayList<String>();
			categories.add(getPackageName());
			categories.add(key);
			ProjectUtil.sendIntentWithFiltersAndCategory(this, "AdvancedSearch", paramMap, null, categories,false);
		}
	}
	private void switchToPhoto()
	{
		// The listing and brand are handed to PhotoView through static setters before it starts,
		// and this screen then finishes.
		PhotoView.setResultSet(_currentProperty);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this,"com.lorranix.android.results.PhotoView","searchtype",SearchResults.getSearchType());
		finish();
	}
	/**
	 * Fetches SMS text for the listing with the brand code, rebuilds the screen, and then hands
	 * the text to the SMS composer.
	 */
	void doSms() {
		new SearchRunnable(this) {
			private String textMsg = "";
			protected void doSearch() {
				textMsg = _server.getSmsMsg(_currentProperty.getPropertyId(),"1234567",_brandConfig.getBrandCode());
			}
			protected void doneLoading() {
				setupResultScreen();
				ProjectUtil.sendSMS(ResultDetailNew.this,textMsg);
			}
		}.go();
	}
	/**
	 * Saves the listing as a favourite. When saving requires a secure login and the session is not
	 * secure, it opens login instead.
	 */
	private void doSaveProp() {
		final boolean secure = ProjectUtil.isSaveFavSecured(SearchProvider.getInstance().getLoginServerResp());
		if( !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)
				&& secure){
			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", null, false);	
		}else{
			FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Save");
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen","Save Property","Property Details");
			BrandingInformation brand = (_currentProperty!=null)?_currentProperty.getBrand():null;
			String brandName = (brand!=null)?brand.getBrandName():null;
			if(brandName!=null){
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary","Save Property",brandName);
			}
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String,Object> paramMap = new HashMap<String, Object>();
			// For a unit in a building, the building's index goes in searchpos and the unit's in
			// unitpos. Otherwise unitpos is -1. These are the same keys onCreate reads.
			if(_currentProperty._parent instanceof Location){
				paramMap.put("searchpos", _currentProperty._parent._myIndex);
				paramMap.put("unitpos", _currentProperty._myIndex);
			}else{
				paramMap.put("searchpos", _currentProperty._myIndex);
				paramMap.put("unitpos", -1);
			}
			paramMap.put("chacheParam",  "searchresults");
			ProjectUtil.sendIntentWithFilters(this, "SaveProperty", paramMap, false);
		}
	}

	/**
	 * Does nothing for a property without images. The tapped position is sent both as "pos" (the
	 * gallery's key) and as "searchpos".
	 */
	protected void doBigScreen(int position) {
		if(_currentProperty.hasImages()) {
			PhotoShow.setProperty(_currentProperty);
			Map<String,Object> paramMap = new HashMap<String, Object>();
			paramMap.put("searchtype", SearchResults.getSearchType());
			paramMap.put("pos",position);
			// The viewer gets the listing twice, through PhotoShow.setProperty and through
			// DataDictionary under "details", the key passed as chacheParam.
			DataDictionary.getInstance().putData("details", _currentProperty);
			paramMap.put("searchpos", position);
			paramMap.put("chacheParam",  "details");
			ProjectUtil.sendIntentWithFilters(this, "PhotoShow", paramMap, false);
		}
	}
	/**
	 * Shows a non-cancelable error dialog with a single OK button. When goBack is true, OK also
	 * finishes this screen.
	 */
	protected void doAlertDialog(String message, final boolean goBack) {
		final ResultDetailNew handle = this;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int arg) {
				dlg.cancel();
				if(goBack)
					handle.finish();
			}
		};
		final AlertDialog.Builder _alertDlgBd = new AlertDialog.Builder(this).setCancelable(false);
		_alertDlgBd.setIcon(R.drawable.icon);
		_alertDlgBd.setTitle(getString(R.string.error_title));
		_alertDlgBd.setMessage(message);
		_alertDlgBd.setNeutralButton(R.string.btn_ok, listener);
		AlertDialog alert = _alertDlgBd.create();
		alert.show();
	}
	/**
	 * Styles the header bar from the brand. It does nothing when the current layout has no
	 * HeaderBar.
	 */
	protected void addHeaderBar() {
		ViewGroup headerBar = (ViewGroup)findViewById(R.id.HeaderBar);
		if (headerBar!= null) {
			// Reassigns _brandConfig to the property's own brand, or to the home brand when the
			// property has none. Colors already computed from
			// the earlier value stay as they were.
			_brandConfig = _currentProperty!=null&&_currentProperty.getBrand()!=null?_currentProperty.getBrand():SearchProvider.getHomeBrand();
			if (_brandConfig != null) {
				View headerBackAction = findViewById(R.id.headerBackAction);
				// A dark header color gets the light back arrow, and a light one gets the dark
				// arrow. The map action below switches to its dark icon the same way.
				if(headerBackAction!=null && headerBackAction instanceof ImageView){
					if(ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())){
						((ImageView)headerBackAction).setImageResource(R.drawable.header_back);
					}else{
						((ImageView)headerBackAction).setImageResource(R.drawable.header_back_dark);
					}
				}
				headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				String headerImg  = _brandConfig.getHeaderImageUrl();
				ImageView headerImage = (ImageView)headerBar.findViewById(R.id.headerimage);
				// Header images skip Glide's disk cache, so the image is downloaded again on each
				// load instead of being read from the disk cache. A null model shows login_header.
				if (headerImg != null && headerImg.length() > 0) {
					Glide.with(getApplicationContext())
					.load(headerImg)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.fallback(R.drawable.login_header).into(headerImage);
				}
				if(!ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())){
					ImageView headerAction = (ImageView)headerBar.findViewById(R.id.headerAction);
					headerAction.setImageResource(R.drawable.map_dark);
				}
				View callIcon = headerBar.findViewById(R.id.call);
				if(callIcon!=null){
					// The call icon opens the contact dialog with the brand in effect when the
					// icon is tapped.
					callIcon.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							FlurryLogger.logFlurryEvent("01-Property Details","Selected", "Contact");	
							ProjectUtil.displayContactDialog(ResultDetailNew.this, _brandConfig,_currentProperty,"P");							
						}
					});
				}
			}
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
		// Only records the event in the crash log after the default handling.
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	public void onStart(){
		super.onStart();
		// Starts an analytics session on each start. A continue window of 30*60*1000 = 1,800,000
		// ms (30 minutes) lets a return within that time continue the same session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(30*60*1000);
	}
	
	public void onStop(){
		super.onStop();
		// Ends the analytics session that onStart began.
		FlurryAgent.onEndSession(this);
	}

	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// Applies header branding again when the activity comes back from the stopped state.
		addHeaderBar();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
	
	/**
	 * Resets the shared search-location fields and fills them with the listing's street, zip, city
	 * and state. With no listing, nothing changes.
	 */
	public void setLocationParams() {
		if(_currentProperty!= null){
			ProjectUtil.clearSALocationParams();
			ProjectUtil.saLocation.setStreet(_currentProperty.getStreet());
			ProjectUtil.saLocation.setZip(_currentProperty.getZip());
			ProjectUtil.saLocation.setCity(_currentProperty.getCity());
			ProjectUtil.saLocation.setState(_currentProperty.getState());
		}
	}
	
	/**
	 * Shows a bottom sheet of share options. Text is offered only when calls are available and
	 * Email always. The two social options are left out when the application is RECENTLY_SOLD. A
	 * tapped option is matched back by its title string.
	 */
	public void displaySendInfoDialog(Activity activity,BrandingInformation brandConfig,Property property){
		final List<Holder> shareOptions = new ArrayList<ResultDetailNew.Holder>();
		String brandName = brandConfig!=null?brandConfig.getBrandName():null;
		new ProjectUtil();
		if(ProjectUtil.isCallAvailable(getApplicationContext()))
			shareOptions.add(new ResultDetailNew.Holder(getString(R.string.text_message),R.drawable.text_broker_v2));
		shareOptions.add(new ResultDetailNew.Holder(getString(R.string.email_str),R.drawable.email_broker_v2));
		if(!"RECENTLY_SOLD".equalsIgnoreCase(_server.getApplication())){
			shareOptions.add(new ResultDetailNew.Holder(getString(R.string.facebook_str),R.drawable.popup_facebook));
			shareOptions.add(new ResultDetailNew.Holder(getString(R.string.twitter_str),R.drawable.popup_twitter));
		}
		View viewTemplate = View.inflate(ResultDetailNew.this, R.layout.contact_title_view_v2, null);
		TextView titleMessage = (TextView)viewTemplate.findViewById(R.id.titleMessage);
		titleMessage.setText(getString(R.string.share_this_property));
		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ResultDetailNew.this);
		ListView lv =(ListView)viewTemplate.findViewById(R.id.contactOptions);
		ArrayAdapter<Holder> adapter = new ArrayAdapter<ResultDetailNew.Holder>(this, R.layout.simple_image_text_item, R.id.textView1, shareOptions){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Holder holder = shareOptions.get(position);
				TextView textView = (TextView)view.findViewById(R.id.textView1);
				ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setText(holder.getTitle());
				imageView.setImageResource(holder.getImageId());
				LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) imageView.getLayoutParams();
				// Each icon is pushed right by a third of the device width. Example: width 1080
				// gives a 360 px left margin.
				layoutParams.setMargins(ProjectUtil.DEVICE_WIDTH/3, 0, 0, 0);
				return view;
			}
		};
		lv.setAdapter(adapter);
		// A final copy so the anonymous listener can capture the brand name.
		final String brandNameCopy = brandName;
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				bottomSheetDialog.cancel();
				// Options are matched by comparing titles with the same string resources used to
				// build them, so two options must never share a title.
				String title = shareOptions.get(position).getTitle();
				if(getString(R.string.text_message).equals(title)){
					FlurryLogger.logFlurryEvent("01-Property Details","Share", "Text Message");
					FlurryLogger.logFlurryEvent("01-Share by Screen","Text", "Property Details");
					if(brandNameCopy != null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Text", brandNameCopy);
					}
					doSms();
				}else if(getString(R.string.email_str).equals(title)){
					FlurryLogger.logFlurryEvent("01-Property Details","Share", "Email");
					FlurryLogger.logFlurryEvent("01-Share by Screen","Email", "Property Details");
					if(brandNameCopy!=null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Email", brandNameCopy);
					}
					doEmail();
				}else if(getString(R.string.facebook_str).equals(title)){
					FlurryLogger.logFlurryEvent("01-Property Details","Share", "Facebook");
					FlurryLogger.logFlurryEvent("01-Share by Screen","Facebook", "Property Details");
					if(brandNameCopy!=null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Facebook", brandNameCopy);
					}
					postToFaceBook();
				}else if(getString(R.string.twitter_str).equals(title)){
					FlurryLogger.logFlurryEvent("01-Property Details","Share", "Twitter");
					FlurryLogger.logFlurryEvent("01-Share by Screen","Twitter", "Property Details");
					if(brandNameCopy!=null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Twitter", brandNameCopy);
					}
					postToTwitter();
				}
			}
		});
		viewTemplate.findViewById(R.id.cancelContact).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomSheetDialog.cancel();
			}
		});
		bottomSheetDialog.setContentView(viewTemplate);
		// viewTemplate has a parent only after setContentView, and BottomSheetBehavior.from needs
		// that container, so this line must follow it. A 2000 px peek lets the sheet open showing
		// up to 2000 px of its content.
		BottomSheetBehavior<?> mBehavior = BottomSheetBehavior.from((View)viewTemplate.getParent());
		mBehavior.setPeekHeight(2000);
		bottomSheetDialog.show();
	}
	
	/**
	 * Fetches the sharing message (type "T") and posts it only when one came back. The screen is
	 * rebuilt either way.
	 */
	private void postToTwitter(){
		new SearchRunnable(ResultDetailNew.this) {
			String text = null;
			@Override
			protected void doSearch() {
				Response response =_server.getSMSSharingData(_currentProperty
						.getPropertyId(), "T", _brandConfig.getBrandCode());
				text = response!=null? response.getMessage():null;
			}

			@Override
			protected void doneLoading() {
				if(text!=null){
					ProjectUtil.postToTwitter(ResultDetailNew.this,text);
				}
				setupResultScreen();
			}
		}.go();		
	}
	
	/**
	 * Fetches the sharing data (type "F") and posts its message and URL only when data came back.
	 * The screen is rebuilt either way.
	 */
	private void postToFaceBook(){
		new SearchRunnable(ResultDetailNew.this) {
			Share shareData = null;
			@Override
			protected void doSearch() {
				Response response =					
					_server.getEmailSharingData(_currentProperty.getPropertyId(),"F",_brandConfig.getBrandCode());
				shareData = response!=null? response.getShare():null;
			}

			@Override
			protected void doneLoading() {
				if(shareData!=null){
					String url = shareData.getUrl();
					String messageBody = shareData.getMessage();
					ProjectUtil.postToFacebook(ResultDetailNew.this, messageBody, url);
				}
				setupResultScreen();
			}
		}.go();
	}

	/**
	 * Fetches a prepared email for the listing and opens the email client chooser. When no email
	 * data comes back, the chooser still opens with no recipient, subject or body.
	 */
	protected void doEmail() {
		new SearchRunnable(ResultDetailNew.this) {
			private Email frndEmail = null;
			@Override
			protected void doSearch() {
				Response friendEmailListing = _server.getFriendEmailListing(_currentProperty.getPropertyId(),_brandConfig.getBrandCode());
				if(friendEmailListing!=null){
					frndEmail = friendEmailListing.getEmail();
				}
			}
			@Override
			protected void doneLoading() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/octet-stream");
				if(frndEmail!=null){
					intent.putExtra(Intent.EXTRA_EMAIL, frndEmail.getTo());
					intent.putExtra(Intent.EXTRA_TEXT, frndEmail.getBody());
					intent.putExtra(Intent.EXTRA_SUBJECT, frndEmail.getSubject());
				}
				setupResultScreen();
				ProjectUtil.showEmailClientOptions(ResultDetailNew.this, intent, false);
			}
		}.go();
	}

	/**
	 * One share option: its display title, which also picks the action when tapped, and its icon's
	 * drawable id.
	 */
	class Holder{
		String title;
		int imageId;
		
		public String getTitle() {
			return title;
		}

		public int getImageId() {
			return imageId;
		}
		
		public Holder(String title, int imageId){
			this.title = title;
			this.imageId = imageId;
		}
		
	}
}
