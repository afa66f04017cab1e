/*
 * Shows the full details of one property listing, taken from a cached result set or from a
 * property handed over statically, and offers actions on it: map and comparable sales, photos,
 * refine, save, contact, navigation and sharing. onCreate resolves the property and, when it still
 * needs data, fetches it through a SearchRunnable before setupResultScreen builds the header bar
 * and list adapter. setupResultScreen runs again after every step that changes or reloads the
 * property: moving to the next or previous listing, and sharing by text, email, Facebook or
 * Twitter. A worker thread downloads thumbnails into a synchronized map that the adapter redraws
 * from on the UI thread. A second thread fetches comparable sales and reports back through a
 * Handler, gated by a shared flag.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.mapper.SearchMapper;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceIterator;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.PropertyAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultDetail extends AppActivity implements AdapterView.OnItemClickListener,IResultDetail {
	
	
	// Menu item constants
	private static final int MENU_AREA = 5;
	private static final int MENU_HOME = 4;
	protected static final int MENU_REFINE = 2;
	protected static final int MENU_SAVE = 1;
	protected static final int MENU_SMS = 3;
	private static final int MENU_MAP = 0;
	protected static final int MENU_VIEW = 6;
	private static final int MENU_PHOTO = 7;
	/**
	 * Public codes for the two ways of sending a listing.
	 */
	public static final int TEXT_THIS_PROPERTY = 1;
	public static final int EMAIL_THIS_PROPERTY = 0;
	/**
	 * Type codes that IterateListener stores to pick the direction in which the result iterator
	 * moves.
	 */
	protected static final int PROPERTY_ITERATOR_NEXT = 5;
	protected static final int PROPERTY_ITERATOR_PREVIOUS = 6;
	private static final int MENU_NAV = 8;
	protected static final int MENU_CALL = 9;
	protected Property _currentProperty;
	/**
	 * Shown when the intent names no results: SearchMapper sets it before opening this screen by class.
	 */
	private static Property tempProperty;
	protected PlaceResults results;
	protected ListView _catlist;
	protected Button _goRefineView;
	protected Button _goSaveView;
	protected Button _goMapView;
	protected Button _prevProperty;

	protected Button _nextProperty;
	protected int currentPosition;
	private int currentUnit;
	protected LinearLayout toggleLayout;
	protected View _callButton;
	protected View _headerBar;
	protected SearchProvider _server;
	/**
	 * Checked in onDestroy.
	 */
	protected boolean _cleanupFlag = true;
	private int searchType;
	/**
	 * Worker thread for the current comparable-sales request, kept so its results can be read
	 * after it signals CompHandler.
	 */
	private compGetter _comps;
	/**
	 * Set when a comp request starts and cleared by the Back key or by the first message handled,
	 * so a result arriving after the user backs out is ignored.
	 */
	private boolean _compFlag = false;
	private CompHandler _compHandler;
	/**
	 * Comparable sales loaded from list row 5; cached until IterateListener moves to another
	 * property.
	 */
	PlaceResults soldNearBy;
	protected BrandingInformation _brandConfig = null;
	/**
	 * Thumbnails keyed by image index. The download thread writes to it while the UI thread reads
	 * it, hence the synchronized wrapper.
	 */
	final Map<Integer, Bitmap> _displayImgs = Collections
			.synchronizedMap(new HashMap<Integer, Bitmap>());
	/**
	 * Volatile because onPause, onRestart and the thread's own restart logic read and replace it
	 * from different call paths.
	 */
	volatile Thread imageDoanloader = null;
	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(ProjectUtil.isAppKilled(this)){
			return;
		}
		// Intent extras give the starting position; a saved bundle wins so re-creation returns to
		// the same listing and unit.
		currentPosition = getIntent().getIntExtra("searchpos", 0);
		currentUnit = getIntent().getIntExtra("unitpos", 0);
		if (saveBundle != null) {
			currentPosition = saveBundle.getInt("searchpos", currentPosition);
			currentUnit = saveBundle.getInt("unitpos", currentUnit);
		}
		String cacheId = getIntent().getStringExtra("chacheParam");
		searchType = getIntent().getIntExtra("searchtype", 0);
		// "chacheParam" names the DataDictionary entry holding the result set; an unknown key
		// leaves results null and falls through to tempProperty.
		results = (PlaceResults) DataDictionary.getInstance().getData(cacheId);
		_server = SearchProvider.getInstance();
		if(_server == null)
			_server = SearchProvider.getInstance(getApplicationContext());

		AbstractPlace p = null;
		if (results != null)
			p = results.getPlace(currentPosition);

		// A Property row is shown directly; a Location row groups units and currentUnit picks one
		// of them. For example, searchpos 3 and unitpos 2 show unit 2 of place 3.
		if (p != null && p instanceof Property) {
			_currentProperty = (Property) p;
		} else if (p != null && p instanceof Location) {
			_currentProperty = (Property) p.getPlace(currentUnit);
		} else {
			_currentProperty = tempProperty;
		}

		SearchRunnable loader = new SearchRunnable(this) {
			@Override
			protected void doSearch() {
				_currentProperty.selfGetData();
			}

			@Override
			protected void doneLoading() {
				setupResultScreen();
			}
		};

		// Without a property nothing is set up and the activity stays blank.
		if (_currentProperty == null)
			return;

		// Incomplete listings are fetched in the background first; setupResultScreen then runs in
		// doneLoading once the data is present.
		if (_currentProperty.needsData()) {
			loader.setSplashText((String) getResources().getText(
					R.string.splash_text));
			loader.go();
		} else {
			setupResultScreen();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the position of the listing on screen is stored, so re-creation shows it again.
		saveListingPosition(outState, _currentProperty);
	}
	
	/**
	 * Must be called before this activity starts without a cached result set, because onCreate
	 * reads the static field only on that path.
	 */
	public static void setProperty(Property currentProperty){
		tempProperty = currentProperty;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops thumbnail downloads while the screen is not visible; onRestart starts them again.
		if (imageDoanloader != null && imageDoanloader.isAlive()) {
			imageDoanloader.interrupt();
		}

	}

	/**
	 * checks if any error has to be reported and clears it
	 * 
	 * @return true if there was error
	 */
	protected boolean checkErrorConditions(Property property) {
		// A global error from the data layer takes precedence: it is shown with goBack true, so
		// confirming it closes the activity. The property's own error flag is then reset and the
		// property marked incomplete, so it is refetched next time.
		String errorCondition = DataProvider.getLastError();

		if (errorCondition != null && errorCondition.length() > 0) {
			doAlertDialog(errorCondition, true);
			if (property !=null && property.dataError()) {
				property.clearError();
				property.setComplete(false);

			}
			return true;

		}
		// Without a global error, a property that itself reports a data error gets the generic
		// fetch failure message, again closing the screen on OK.
		if (property == null || property.dataError()) {
			doAlertDialog(getString(R.string.failed_fetch_property), true);
			if (property.dataError()) {
				property.clearError();
				property.setComplete(false);

			}
			return true;

		}
		return false;
	}

	protected void setupResultScreen() {
		// Replacing the content view discards the previous header and list, which is why the
		// header bar is added again right after.
		setContentView(R.layout.result_detail);

		_brandConfig = _currentProperty != null ? _currentProperty.getBrand() : null;

		if (_brandConfig == null)// Load market branding
		{
			_brandConfig = SearchProvider.getHomeBrand();
		}
		addHeaderBar(true);

		// The header is added before the error check so the branded bar is visible behind the
		// error dialog.
		if (checkErrorConditions(_currentProperty))
			return;

		_catlist = (ListView) findViewById(R.id.DetailList);
		// Thumbnail downloading is started or restarted before the adapter exists; its UI updates
		// skip the adapter if it is not yet attached.
		backgroundImageGet(this);
		initHeaderButtons(this);

		// The adapter gets separate next and previous listeners plus a gallery listener that opens
		// the full screen photo view.
		PropertyAdapter ada = new PropertyAdapter(this, _currentProperty,
				new IterateListener(PROPERTY_ITERATOR_NEXT, this),
				new IterateListener(PROPERTY_ITERATOR_PREVIOUS, this),
				new GalleryListener(), _brandConfig);

		_catlist.setOnItemClickListener(this);
		_catlist.setVerticalScrollBarEnabled(false);
		_catlist.setBackgroundColor(_brandConfig != null ? _brandConfig
				.getBackgroundColor() : Color.BLACK);
		_catlist.setAdapter(ada);
		// A cache color hint of 0 keeps the list from drawing a solid color behind items while
		// scrolling.
		_catlist.setCacheColorHint(0);
		_catlist.setDividerHeight(0);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back clears the comp flag so a comp result that arrives later is dropped by CompHandler.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && _compFlag)
			_compFlag = false;
		return super.dispatchKeyEvent(event);
	}

	private void doComps(boolean map) {
		// Comparable sales are fetched only when the comp name matches this label, ignoring case;
		// otherwise the map opens with just the current property.
		boolean compFlag = "Similar Sold Homes"
				.equalsIgnoreCase(_currentProperty.getCompName());
		if (compFlag) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.search_text));
			pd.show();
			_comps = new compGetter(pd, map);
			_comps.start();
			_compHandler = new CompHandler();
		} else {
			doneMapView();
		}
	}

	/**
	 * Joins comp lines, each surrounded by newlines; for example, ["A", "B"] becomes "\nA\n\nB\n".
	 * An empty or missing result shows an error without closing the screen.
	 */
	private void displayComps() {
		String res[] = _comps != null ? _comps.getResult() : null;
		if (res == null || res.length == 0) {
			doAlertDialog(getString(R.string.no_comps_error), false);
			return;
		}
		DialogInterface.OnClickListener myCallBack = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < res.length; i++) {
			sb.append("\n");
			sb.append(res[i]);
			sb.append("\n");
		}
		AlertDialog.Builder bld = new AlertDialog.Builder(this)
				.setCancelable(false);
		bld.setTitle(_currentProperty.getCompName());
		bld.setMessage(sb.toString());
		bld.setNeutralButton(R.string.btn_ok, myCallBack);
		AlertDialog ad = bld.create();
		ad.show();
	}

	private void doneMapView() {
		// Builds a map result set with a copy of the current property first and the comps after
		// it. With 3 comps the set is initialized to 4, 4, 1 and the comps' last page, then gets 4
		// places; with no comps it is 1, 1, 1, 1 holding only the property.
		PlaceResults rs = _comps != null ? _comps.getResultSet() : null;
		Property p = new Property(false);
		p.copyFrom(_currentProperty);
		PlaceResults results = new PlaceResults();
		if (rs != null)
			results.init(rs.placeCount() + 1, rs.placeCount() + 1, 1, rs
					.getLastPage());
		else
			results.init(1, 1, 1, 1);
		results.setPlaceCoordinates(p.getLatitude(), p.getLongitude());
		results.addPlace(p);
		int i = rs != null ? rs.placeCount() : 0;
		for (int j = 0; j < i; j++)
			results.addPlace(rs.getPlace(j));
		// SearchMapper reads its data from these static setters, so they must be called before the
		// intent is sent.
		SearchMapper.setResultSet(results, _currentProperty);
		SearchMapper.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(this,
				"com.lorranix.android.mapper.SearchMapper",
				"searchtype", searchType);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false suppresses the menu while a server call from SearchRunnable is running.
		if (SearchRunnable.isServerCallActive)
			return false;
		return true;
	}

	/**
	 * Builds the options menu; no menu is shown while a server call is active.
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (SearchRunnable.isServerCallActive) {
			return false;
		}
		menu.add(0, MENU_CALL, 1, "Contact").setIcon(R.drawable.menu_call);
        // A build flag stored as a string resource enables the Area item; users who have logged in
        // fewer than three times also get a toast pointing it out.
        if(Boolean.parseBoolean(getString(R.string.is_c21_build))){
        	menu.add(0, MENU_AREA, 1, "Area").setIcon(R.drawable.area);
        	if(RatingAppUtil.getLoginCount(this) < 3){
        		Toast toast = Toast.makeText(this, getResources().getString(R.string.area_toast_prompt), Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
        	}
        }
		menu.add(0, MENU_REFINE, 3, "Refine").setIcon(R.drawable.menu_refine);
		// Save is offered only when the current application allows it; Navigate only when
		// turn-by-turn navigation is available on the device.
		if(ProjectUtil.isSaveEnabled(SearchProvider.getInstance().getApplication()))
			menu.add(0, MENU_SAVE, 4, "Save").setIcon(R.drawable.menu_save);
		if (ProjectUtil.isTurnByTurnNavAvailable(this))
			menu.add(0, MENU_NAV, 6, "Navigate").setIcon(R.drawable.navigation);
		menu.add(0, MENU_SMS, 5, "Share").setIcon(R.drawable.menu_sms);
		return true;
	}// onCreateOptionsMenu ends

	/**
	 * Default menu handling
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItemSelection(item.getItemId());
	}

	public void onClick(View source) {
		// Header and list buttons route here by view id; other ids are ignored.
		int id = source.getId();
		if (id == R.id.saveButton)
			doSaveProp();
		else if (id == R.id.navigationButton) {
		  ProjectUtil.triggerNavigation(this, _currentProperty);
		}// if condition
		else if (id == R.id.shareButton) {
			displaySendInfoDialog(this, _currentProperty.getBrand(),
					_currentProperty);
		}
	}

	/**
	 * Returns true for every id it handles and false otherwise, so unknown menu ids fall through
	 * to the default handling.
	 */
	protected boolean handleOptionsItemSelection(int item) {
		switch (item) {
		case MENU_MAP:
			doComps(true);
			return true;
		case MENU_REFINE:
			onRefine();
			return true;
		case MENU_SAVE:
			doSaveProp();
			return true;
		case MENU_SMS:
			displaySendInfoDialog(this, _currentProperty.getBrand(),
					_currentProperty);
			return true;
		case MENU_HOME:
			ProjectUtil.goHome(this);
			return true;
		case MENU_AREA:
			handleArea();
			return true;
		case MENU_VIEW:
			String[] _myStringItems = {"Map View", "Photo View"};
			int[] _images = { R.drawable.menu_map, R.drawable.photo_view };

			// without pictures only the map view is offered
            if(_currentProperty.getImageCount()<1){
            	_myStringItems = new String[] { "Map View" };
    			_images = new int[] { R.drawable.menu_map};
            }

			DialogInterface.OnClickListener _myHandler = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0 :
						handleOptionsItemSelection(MENU_MAP);
						break;
					case 1 :
						handleOptionsItemSelection(MENU_PHOTO);
						break;
					default:
						break;
					}
				}
			};
			ProjectUtil.displayViewTypes("Show Property In", -1, this,
					_myStringItems, _images, _myHandler);
			return true;
		case MENU_PHOTO:
			switchToPhoto();
			return true;
		case MENU_NAV:
				  ProjectUtil.triggerNavigation(this, _currentProperty);
			return true;
		case MENU_CALL:
			ProjectUtil.displayContactDialog(this,
					_currentProperty.getBrand(), _currentProperty, "P");
			return true;
		}// switch ends
		return false;
	}

	protected void handleArea() {
		// The shared location parameters must hold this listing's address before the area dialog
		// uses them.
		setLocationParams();
		ProjectUtil.setAreaViewDataType(_server.getApplication());
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected","Area");
		ProjectUtil.displayAreaViewDialog(this,
				ProjectUtil.getAreaViewDataType(), 0);
	}

	/**
	 * Refine settings are fetched in the background and handed over under the DataDictionary key
	 * "refineParams", which the "chacheParam" extra names; the result returns under request code
	 * 101.
	 */
	private void onRefine() {
		new SearchRunnable(this) {
			RefineSettings refine = null;

			@Override
			protected void doSearch() {
				refine = _server.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				Intent refineIntent = new Intent();
				refineIntent.setClassName(ResultDetail.this,
						"com.lorranix.android.search.RefineSearch");
				refineIntent.putExtra("searchtype", searchType);
				refineIntent.putExtra("searchparams",
						(Serializable) results.getSearchParameters());
				refineIntent.putExtra("chacheParam", "refineParams");
				DataDictionary.getInstance()
						.putData("refineParams", refine);
				startActivityForResult(refineIntent, 101);

			}
		}.go();
	}

	/**
	 * PhotoView reads the property and branding from static setters set before the intent; this
	 * screen then finishes.
	 */
	private void switchToPhoto() {		
		PhotoView.setResultSet(_currentProperty);
		PhotoView.setBrandConfig(_brandConfig);
		ProjectUtil.sendIntent(ResultDetail.this, "com.lorranix.android.results.PhotoView",
										"searchtype", searchType);
		finish();
	}

	/**
	 * Fetches the SMS text for this listing and brand in the background, rebuilds the screen, then
	 * hands the text to the SMS composer.
	 */
	void doSms() {
		new SearchRunnable(this) {
			private String textMsg = "";

			@Override
			protected void doSearch() {
				textMsg = _server
						.getSmsMsg(_currentProperty.getPropertyId(),
								"1234567", _brandConfig.getBrandCode());
			}

			@Override
			protected void doneLoading() {
				setupResultScreen();
				ProjectUtil.sendSMS(ResultDetail.this, textMsg);
			}
		}.go();

	}//doSMS()

	protected void doSaveProp() {
		    // When saving favourites requires a secure login and the current session id differs
		    // from the secure login session id (ignoring case), the user is sent to authentication
		    // instead of saving.
		    boolean isSaveFavSecured = ProjectUtil.isSaveFavSecured(SearchProvider.getInstance().getLoginServerResp());
    		if(! DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID) && isSaveFavSecured ){
    			FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used","Save- PropertyDetails");
    			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", null, false);
    		}else{
			// SaveSearch reads the property from its static setter; savetype 0 with the property
			// id as saveid opens the save screen for this listing.
			SaveSearch.setSaveName(null, _currentProperty);
			ProjectUtil.sendIntent(this,"com.lorranix.android.search.SaveSearch","savetype",0,"saveid",_currentProperty.getPropertyId());
    		}
	}//doSaveProp() ends

	/**
	 * 
	 * @param parent
	 *            the activity configuring its top bar.
	 */
	protected void initHeaderButtons(Activity parent) {

		// Reuses the bar that addHeaderBar attached when there is one; otherwise it inflates a
		// detached bar, whose call button is not shown on screen.
		if (_headerBar == null) {
			_headerBar = (ViewGroup) View.inflate(this, R.layout.header_bar, null);
		}

		if (_callButton == null) {
			_callButton = _headerBar.findViewById(R.id.TopBarCall);
		}
		final Activity p = parent;
		if (_callButton != null) {
			_callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The contact dialog is built from the property's own brand, with "P" as its
					// mode code.
					ProjectUtil.displayContactDialog(p,
							_currentProperty.getBrand(), _currentProperty, "P");
				}
			});
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PropertyAdapter ada = (PropertyAdapter) _catlist.getAdapter();
		final PropertyAdapter adapter = ada;

		final String compName = _currentProperty.getCompName();
		// The adapter records the tapped row before any branch, so every path ends by redrawing
		// it.
		adapter.setClickSelection(position);
		
		//C21Build
		if(Boolean.parseBoolean(getString(R.string.is_c21_build)) && position == (ada.getCount()-2)){
			setLocationParams();
			ProjectUtil.setAreaViewDataType("STATS");
			ProjectUtil.sendIntent(this, "com.lorranix.android.results.GroupMenu","AREA_MENU_TYPE",1);
		}///C21 Build ends
		else if (position == 5 && compName != null && compName.length() > 0) {
			SearchRunnable splash = new SearchRunnable(
					this,
					1,
					getString(R.string.loading)) {

				@Override
				protected void doneLoading() {

					adapter.setCompareProp(soldNearBy);
					adapter.notifyDataSetChanged();
				}

				@Override
				protected void doSearch() {
					soldNearBy = _server.getCompList(_currentProperty
							.getPropertyId());
				}
			};

			if (soldNearBy == null) {
				splash.setSplashText(getString(R.string.loading));
				splash.go();

			}// if
			else {

				adapter.notifyDataSetChanged();

			}

		}// if
		else {

			adapter.notifyDataSetChanged();

		}/* else */

	}

	protected void doBigScreen(int index) {
		// Listings without images ignore gallery taps.
		if (_currentProperty.hasImages()) {
			PhotoShow.setProperty(_currentProperty);
			ProjectUtil.sendIntent(this, "com.lorranix.android.results.PhotoShow",
								"searchtype", searchType,
								"position", index);
		}
	}
	protected void backgroundImageGet(Activity parent) {
		// Starts a downloader if none is running. If one is alive, it is interrupted, the cache is
		// cleared and this method recurses, and the recursive call starts a fresh thread because
		// the field is now null.
		if (imageDoanloader == null || !imageDoanloader.isAlive()) {
			final Activity _parent = parent;
			imageDoanloader = new Thread() {

				@Override
				public void run() {
					if (_currentProperty != null) {

						final int count = _currentProperty.getImageCount();

						// The loop checks for interruption before each image so onPause or a
						// restart stops it between downloads.
						for (int i = 0; i < count && !isInterrupted(); i++) {
							// Indices that already have a bitmap are skipped, so a restarted
							// thread downloads only the missing ones.
							if (_displayImgs.size() > i
									&& _displayImgs.get(i) != null) {
								continue;

							}
							String imgUrl = _currentProperty.getImageUrl(i);
							if (imgUrl == null) {
								continue;
							}
							StringBuilder url = new StringBuilder(imgUrl);
							// Requests half the device width at a 4:3 ratio and quality 0.5; for
							// example, a device width of 480 gives width 240 and height 180.
							url.append("&height=").append(
									(int) ((ProjectUtil.DEVICE_WIDTH / 2) * .75f));
							url.append("&width=").append(
									ProjectUtil.DEVICE_WIDTH / 2);
							url.append("&quality=").append(
									"0.5");
							Bitmap bmp = DataProvider.downloadBitmap(url
									.toString());
							// A failed download falls back to the no-photo image scaled to the
							// same size, so the adapter still gets an entry for that index.
							if (bmp == null && ProjectUtil.NO_PHOTO != null) {
								bmp = Bitmap
										.createScaledBitmap(
												ProjectUtil.NO_PHOTO,
												ProjectUtil.DEVICE_WIDTH / 2,
												(int) ((ProjectUtil.DEVICE_WIDTH / 2) * .75f),
												false);
							}
							// An interrupted thread stores nothing, so a cleared cache is not
							// refilled with stale images.
							if (!isInterrupted()) {
								_displayImgs.put(i, bmp);
								// Adapter updates must run on the UI thread; each image is pushed
								// as soon as it arrives.
								_parent.runOnUiThread(new Runnable() {

									public void run() {

										PropertyAdapter ada = null;
										if (_catlist != null)
											ada = (PropertyAdapter) _catlist
													.getAdapter();

										if (ada != null) {
											ada.updatePictures(_displayImgs);

										}

									}
								});

							}

						}

						// A final refresh after the loop covers the case where every image was
						// already cached and no per-image update ran.
						if (!isInterrupted()) {
							_parent.runOnUiThread(new Runnable() {

								public void run() {
									PropertyAdapter ada = null;
									if (_catlist != null)
										ada = (PropertyAdapter) _catlist
												.getAdapter();

									if (ada != null && _displayImgs != null)
										ada.updatePictures(_displayImgs);

								}
							});

						}

					}

				}
			};
			imageDoanloader.start();
		} else if (imageDoanloader != null) {
			imageDoanloader.interrupt();
			imageDoanloader = null;
			_displayImgs.clear();
			backgroundImageGet(parent);

		}
	}

	/**
	 * alert dialog utilized for displaying errors. App finishes with back key
	 * after shutting down.
	 * 
	 * @param msg
	 *            message to be displayed.
	 */
	protected void doAlertDialog(String msg, final boolean goBack) {
		// Shows a non-cancelable error dialog whose OK button closes the activity only when goBack
		// is true.
		final ResultDetail handle = this;
		DialogInterface.OnClickListener myCallBack = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (goBack)
					((Activity) handle).finish();
			}
		};

		AlertDialog.Builder bld = new AlertDialog.Builder(this)
				.setCancelable(false);
		bld.setIcon(R.drawable.icon);
		bld.setTitle(getString(R.string.error_title));
		bld.setMessage(msg);
		bld.setNeutralButton(R.string.btn_ok, myCallBack);
		AlertDialog ad = bld.create();
		ad.show();

	}

	protected void addHeaderBar(boolean contact) {

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.HeaderBar);

		// Set header layout
		if (layout != null) {

			// setupResultScreen sets the layout again on each step, so each layout gets its own bar.
			_headerBar = (RelativeLayout) View.inflate(this,
					R.layout.header_bar, null);

			RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			_headerBar.setLayoutParams(layoutParam);

			// Branding falls back to the home brand when the property has none, the same rule
			// setupResultScreen applies.
			_brandConfig = _currentProperty != null ? _currentProperty.getBrand() : null;

			if (_brandConfig == null) {
				_brandConfig = SearchProvider.getHomeBrand();
			}

			if (_brandConfig != null && _headerBar != null) {

				_headerBar.setBackgroundColor(_brandConfig.getHeaderColor());
				Bitmap headerImage = _brandConfig.getHeaderImage();
				BitmapDrawable image = null;
				if (headerImage != null)
					image = new BitmapDrawable(getResources(), headerImage);

				// Without a brand header image the bundled login header drawable is used, so a
				// drawable is always available here.
				if (image == null) {
					Bitmap iconBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.login_header);
					image = new BitmapDrawable(getResources(), iconBitmap);

				}

				if (image != null) {
					((ImageView) _headerBar.findViewById(R.id.headerimage)).setImageDrawable(image);

				}

				// The bar height is the image's minimum height plus 10 pixels; a 40 pixel image
				// gives a 50 pixel bar.
				RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						image.getMinimumHeight()+10);
				layout.addView(_headerBar, rl);
			}

			_callButton = _headerBar.findViewById(R.id.TopBarCall);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (_callButton != null) {
				// The call button is shown only when the caller asks for contact; it is hidden but
				// still takes its space otherwise.
				if (contact) {
					_callButton.setVisibility(View.VISIBLE);
				} else {
					_callButton.setVisibility(View.INVISIBLE);
				}
			}
			layout.setVisibility(View.VISIBLE);
		}

	}
	
	@Override
	public void onLowMemory() {
	super.onLowMemory();
	CrashReporter.Log("LOW MEMORY CALLED");	
	}

	/**
	 * Opens the full screen photo show at the clicked gallery position.
	 */
	public class GalleryListener implements AdapterView.OnItemClickListener {

		public GalleryListener() {

		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			doBigScreen(position);
		}

	}

	/**
	 * Moves to the next or previous property of the result iterator.
	 */
	class IterateListener implements View.OnClickListener {
		private final Activity _parent;
		private final int _type;

		public IterateListener(int id, Activity parent) {

			_parent = parent;
			_type = id;

		}

		public void onClick(View v) {
			final PlaceIterator iter = _currentProperty.getIterator();
			// The splash text is assembled from string resources, choosing the next or previous
			// wording from _type.
			String opDescription = getString(R.string.retrieving_str)
					+ (_type == PROPERTY_ITERATOR_NEXT ? getString(R.string.next_str)
							: getString(R.string.previous_str))
					+ getString(R.string.property_str);

			SearchRunnable switchIter = new SearchRunnable(_parent,
					1, opDescription) {
				@Override
				protected void doSearch() {
					// The iterator moves off the UI thread because fetching the neighbouring
					// listing may need a server call.
					if (_type == PROPERTY_ITERATOR_NEXT) {
						iter.next();
					} else {
						iter.previous();
					}
				}

				@Override
				protected void doneLoading() {
					AbstractPlace p = (AbstractPlace) iter.current();
					// If the iterator returns nothing, the old property stays and the screen is
					// rebuilt unchanged; otherwise the thumbnail cache is cleared first so no
					// images from the previous listing are shown.
					if (p != null) {
						if (_displayImgs != null)
							_displayImgs.clear();
						_currentProperty = (Property) p;
					}
					CrashReporter.Log("navigate to " + _currentProperty.getStreet());
					setupResultScreen();
				}
			};
			switchIter
					.setSplashText((String) getResources()
							.getText(R.string.splash_text));
			switchIter.go();
			// Clearing the cached comps makes row 5 fetch them again for the new property.
			soldNearBy = null;

		}/* onClick */

	}/* ListenerClass */

	@Override
	public void onStart() {
		super.onStart();
		// Analytics session for this screen; 1800000 ms means a return within 30 minutes continues
		// the same session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(1800000); 
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (_cleanupFlag) {


			Property p = _currentProperty;

		}

	}

	/**
	 * Setup the reference.
	 */
	@Override
	public void onRestart() {
		// Restarts the thumbnail download that onPause stopped and re-attaches the header bar and
		// its call button.
		super.onRestart();
		backgroundImageGet(this);
		addHeaderBar(true);
		initHeaderButtons(this);
	}

	/**
	 * Clears the shared search-area location, then copies this listing's street, zip, city and
	 * state into it; does nothing without a property.
	 */
	public void setLocationParams(){

		if(_currentProperty != null){
			ProjectUtil.clearSALocationParams();
			ProjectUtil.saLocation.setStreet(_currentProperty.getStreet());
			ProjectUtil.saLocation.setZip(_currentProperty.getZip());
			ProjectUtil.saLocation.setCity(_currentProperty.getCity());
			ProjectUtil.saLocation.setState(_currentProperty.getState());
		}
	}
	public void displaySendInfoDialog(final Activity activity,
			BrandingInformation brandConfig,
			final Property currentProperty) {
		// The item list changes with the device and application: text message only when calling is
		// available, and Facebook and Twitter unless the application is RECENTLY_SOLD.
		final List<String> items = new ArrayList<String>();
		String brand = brandConfig != null ? brandConfig.getBrandName() : null;
		ProjectUtil projectUtil = new ProjectUtil();
		if(ProjectUtil.isCallAvailable(this.getApplicationContext())){
			items.add(getString(R.string.text_message));
		}
		items.add(getString(R.string.email_str));
		
		if(!"RECENTLY_SOLD".equalsIgnoreCase(_server.getApplication())){
			items.add(getString(R.string.facebook_str));
			items.add(getString(R.string.twitter_str));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
			builder.setTitle(R.string.share_this_property);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton(R.string.cancel_str, null);
			
		final String bname = brand;
			builder.setItems(items.toArray(new String[] {}),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.cancel();
							// Choices are matched by caption, not index, because positions shift;
							// for example, without call support, index 0 is Email.
							String caption = items.get(item);
							if (getString(R.string.text_message).equals(caption)) {
								FlurryLogger.logFlurryEvent("01-Property Details", "Share","Text Message");
								FlurryLogger.logFlurryEvent("01-Share by Screen", "Text","Property Details");
								// The brand summary event is logged only when a brand name is
								// known.
								if(bname != null){
									FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Text",bname);
								}
								doSms();
							} else if (getString(R.string.email_str)
									.equals(caption)) {
								FlurryLogger.logFlurryEvent("01-Property Details", "Share","Email");
								FlurryLogger.logFlurryEvent("01-Share by Screen", "Email","Property Details");
								if(bname != null){
									FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Email",bname);
								}
								doEmail();
							} else if(getString(R.string.facebook_str).equals(caption)){
								FlurryLogger.logFlurryEvent("01-Property Details", "Share","Facebook");
								FlurryLogger.logFlurryEvent("01-Share by Screen", "Facebook","Property Details");
								if(bname != null){
									FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Facebook",bname);
								}
								postToFaceBook();
							} else if(getString(R.string.twitter_str).equals(caption)){
								FlurryLogger.logFlurryEvent("01-Property Details", "Share","Twitter");
								FlurryLogger.logFlurryEvent("01-Share by Screen", "Twitter","Property Details");
								if(bname != null){
									FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps","Twitter",bname);
								}
								postToTwitter();	
							}
						}
					});

			AlertDialog alert = builder.create();
	
		alert.show();
	}
	
	
	/**
	 * Asks the server for the Twitter share text for this listing and brand ("T") and posts only
	 * when text came back; the screen is rebuilt either way.
	 */
	private void postToTwitter() {
  	  new SearchRunnable(this){
  		  
  		  String text = null;

  		 
			@Override
			protected void doSearch() {
				Response r = _server.getSMSSharingData(_currentProperty.getPropertyId(), "T", _brandConfig.getBrandCode());
				text = r != null ? r.getMessage() : null;
				
			}

			@Override
			protected void doneLoading() {
				if( text != null ){
					ProjectUtil.postToTwitter(ResultDetail.this, text);
				}
				setupResultScreen();
			}
  	
         }.go();
    }
    
    /**
     * Same pattern as postToTwitter with code "F", passing the share message and link to Facebook
     * when a share record came back.
     */
    private void postToFaceBook() {
   	  new SearchRunnable(this){
   		  
   		  Share share = null;
   		 
 			@Override
 			protected void doSearch() {
 				Response response = _server.getEmailSharingData(_currentProperty.getPropertyId(), "F", _brandConfig.getBrandCode());
 				share = response != null ? response.getShare() : null;
 				
 			}

 			@Override
 			protected void doneLoading() {
 				if( share != null ){
 					ProjectUtil.postToFacebook(ResultDetail.this, share.getMessage(), share.getUrl());
 				} 
 				setupResultScreen();
 			}
   	
          }.go();
     }
    
    private void openBrowser(final String url){
		// Runs on the UI thread so it can be called from background code; the URL is encoded
		// before parsing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectUtil.encode(url)));
				startActivity(intent);
			}
		});
	}

	protected void doEmail() {
		// Fetches a prefilled email for this listing and brand. The email chooser opens even if
		// the fetch fails, just without recipient, body or subject.
		new SearchRunnable(this) {

			private Email frndEmail = null;

			@Override
			protected void doSearch() {
				Response response = _server.getFriendEmailListing(
						_currentProperty.getPropertyId(), _brandConfig.getBrandCode());
				if (response != null) {
					frndEmail = response.getEmail();
				}
			}

			@Override
			protected void doneLoading() {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("application/octet-stream");
				if (frndEmail != null) {
					emailIntent.putExtra(Intent.EXTRA_EMAIL, frndEmail
							.getTo());
					emailIntent.putExtra(Intent.EXTRA_TEXT,
							frndEmail.getBody());
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							frndEmail.getSubject());
				}

				setupResultScreen();
				ProjectUtil.showEmailClientOptions(ResultDetail.this, emailIntent, false);
			}

		}.go();
	}

	protected void configureBrand(BrandingInformation brand) {

	}

	/**
	 * Created in doComps on the UI thread, so handleMessage and the dialogs it opens run there.
	 */
	private class CompHandler extends Handler {

		public void handleMessage(Message msg) {
			// Acts only while a comp request is pending; message 0 shows the comp list, any other
			// opens the map.
			if (_compFlag) {
				_compFlag = false;
				if (msg.what == 0)
					displayComps();
				else
					doneMapView();
			}

		}

	}

	/**
	 * Fetches comps off the UI thread: a place set for the map, which sends message 1, or text
	 * lines, which sends message 0. It then dismisses the progress dialog.
	 */
	private class compGetter extends Thread {
		private final ProgressDialog pd;
		private String[] retval;
		private boolean map;
		private PlaceResults rs;

		compGetter(ProgressDialog pd, boolean map) {
			this.pd = pd;
			this.map = map;

			// The constructor raises the shared flag so CompHandler accepts the result this thread
			// will send.
			_compFlag = true;
		}

		@Override
		public void run() {
			if (map) {
				rs = _server.getCompList(_currentProperty.getPropertyId());
				_compHandler.sendEmptyMessage(1);

			} else {
				retval = _server.getCompProperties(_currentProperty
						.getPropertyId());
				_compHandler.sendEmptyMessage(0);

			}
			pd.dismiss();
		}// run ends

		public String[] getResult() {
			// Returns a copy so callers cannot alter the thread's stored result.
			return retval.clone();
		}// getResult

		public PlaceResults getResultSet() {
			return rs;
		}// getResultSet ends

	}

}
