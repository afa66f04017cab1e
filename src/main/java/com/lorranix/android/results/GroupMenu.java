/*
 * Shows a menu of area pages as a list and opens the chosen page in a web view activity. onCreate
 * builds the menu from an embedded XML response unless the static curMenu already holds one. When
 * the menu type is 1, reOrganizeMenu flattens it so that each group row is followed by its items,
 * and the result is bound to EfficientAdapter. A tap goes through onItemClick to onClickAction.
 * That method either starts another GroupMenu instance for a non-empty sub menu, passing it
 * through curMenu, or calls handleActions, which builds the page URL from the item and the current
 * location.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance lists one Menu. Nested menus are shown by stacking further instances of this same
 * activity, each reading its menu from curMenu in onCreate.
 */
public class GroupMenu extends AppActivity implements AdapterView.OnItemClickListener
{

	/**
	 * Static, so it is shared by every instance. onClickAction sets it just before the new
	 * instance's onCreate runs, and onStop and onDestroy clear it. The lifecycle calls the old
	 * instance's onStop only after the new one has been created, so the handover is not lost, and
	 * a later fresh launch rebuilds the menu from XML.
	 */
	private static Menu curMenu = null; // Used by the sub menu ui screens to
										// display it contents

	// menu item action types
	private static final int GPS_SEARCH_ACTION = 1;
	/**
	 * Codes returned by getActionType for a menu item's type string. Zero means an unknown type.
	 */
	private static final int ADVANCE_SEARCH_ACTION = 2;
	private static final int WEB_VIEW_ACTION = 3;
	private static final int SAVED_FAVORITES_ACTION = 4;
	private static final int CALL_ACTION = 5;
	private static final int SETTINGS_ACTION = 6;
	private static final int MAP_SEARCH_ACTION = 7;
	private static final int ADDRESS_SEARCH_ACTION = 8;
	private static final int COMMUNITY_SEARCH_ACTION = 9;
	private static final int ZIP_SEARCH_ACTION = 10;
	private static final int LISTING_NUMBER_SEARCH_ACTION = 11;
	private static final int HOT_PICKS_ACTION = 12;
	private static final int FEEDBACK_ACTION = 13;

	/**
	 * Set in onCreate. onStart refreshes the brand only once this is non-null, which is after
	 * onCreate has got past the killed-app check.
	 */
	protected SearchProvider _server;
	// list item layout
	public static final int ITEM_WIDTH = 420;
	/**
	 * Row layout values used by EfficientAdapter.getView for ordinary rows. Group header rows
	 * override the size, padding and height.
	 */
	public static final int LIST_FONT_SIZE = 25;
	public static final int LIST_FONT_PADDING = 11;
	public static final int LIST_ITEM_HEIGHT = 55;


	/**
	 * Option menu item ids. They are also passed as the order argument, so Area sorts before Home.
	 */
	private static final int MENU_AREA = 1;
	private static final int MENU_HOME = 2;


	private BrandingInformation _brandConfig = null;

	/**
	 * Colours the header bar with the brand header colour and shows the brand header image. When
	 * the brand has no image, it falls back to the bundled login_header drawable. Nothing is done
	 * when the layout has no header bar or there is no home brand.
	 */
	protected void addHeaderBar()
	{
		final ViewGroup bar = (ViewGroup) findViewById(R.id.HeaderBar);
		if (bar != null)
		{
			_brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig == null)
			{
				return;
			}
			bar.setBackgroundColor(_brandConfig.getHeaderColor());
			Bitmap bmap = _brandConfig.getHeaderImage();
			BitmapDrawable bmapDrawable = null;
			if (bmap != null)
			{
				bmapDrawable = new BitmapDrawable(getResources(), bmap);
			}
			if (bmapDrawable == null)
			{
				bmapDrawable = new BitmapDrawable(getResources(),
						BitmapFactory.decodeResource(getResources(), R.drawable.login_header));
			}
			if (bmapDrawable != null)
			{
				ImageView bar_image = (ImageView) bar.findViewById(R.id.headerimage);
				bar_image.setImageDrawable(bmapDrawable);
			}
		}
	}

	public void onLowMemory()
	{
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}

	/**
	 * 30 × 60 × 1000 = 1,800,000 ms. This is the gap within which a returning user continues the
	 * same analytics session.
	 */
	private static final int FLURRY_MILLIS = 30 * 60 * 1000; // 30 minutes

	@Override
	public void onStart()
	{
		super.onStart();
		// Starts the analytics session with the key from resources. onStop ends it, so each
		// visible period of this activity counts as a session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
		if (_server != null)
		{
			_brandConfig = SearchProvider.getHomeBrand();
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Clearing here happens after a newly started instance has already read curMenu in its
		// onCreate.
		curMenu = null;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		curMenu = null;
		finish();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// Re-reads the home brand in case it changed while this activity was stopped.
		_brandConfig = SearchProvider.getHomeBrand();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Requesting the no-title feature must happen before setContentView, which is why it comes
		// first.
		super.onCreate(savedInstanceState);
		// No Titles!
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Returns before any layout or menu is built when the app is considered killed.
		if (ProjectUtil.isAppKilled(this))
		{
			return;
		}

		setContentView(R.layout.home_screen);
		
		_server = SearchProvider.getInstance();
		_brandConfig = SearchProvider.getHomeBrand();
		// Without a home brand, the screen is left with the bare layout and no list.
		if (_brandConfig == null)
		{
			return;
		}
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.homeScreenLayout);
		// Intent extra choosing the menu. 0 (also the default when absent) gives Area Overview and
		// Area Schools groups; any other value gives only Area Schools.
		final int menuType = this.getIntent().getIntExtra("AREA_MENU_TYPE", 0);

		layout.setBackgroundColor(_brandConfig.getBackgroundColor());
		addHeaderBar();
		Response resp = null;
		// A non-null curMenu means a parent instance handed over a sub menu, so the embedded XML
		// is only parsed for the top-level screen.
		if (curMenu == null)
		{
			if(menuType == 0)
			{
				// Embedded response parsed locally instead of fetched. Each group holds web-view
				// items whose webView value is a page path with a trailing query separator, so
				// location parameters can be appended later.
				resp = ProjectUtil
				.bypassServerAction("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> <response xmlns=\"http://www.lorranix.com/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.lorranix.com/sa sa.xsd \"><mainMenu><menu><menuItem><menuId>1</menuId><name>Area Overview</name><shortName>Overview</shortName><type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Population</name><shortName>Population</shortName><type>WEB_VIEW</type><webView>StatsPopulation.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Annual Income</name><shortName>Annual Income</shortName><type>WEB_VIEW</type><webView>StatsIncome.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Ethnicity</name><shortName>Ethnicity</shortName><type>WEB_VIEW</type><webView>StatsEthnicity.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Recently Sold Homes</name><shortName>Recently Sold Homes</shortName><type>WEB_VIEW</type><webView>StatsSoldHomes.jsp?</webView></menuItem><menuItem><menuId>2</menuId><name>Education</name><shortName>Education</shortName><type>WEB_VIEW</type><webView>StatsEducation.jsp?</webView></menuItem></menu></menuItem><menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName><type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Elementary Schools</name><shortName>Elementary Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Elementary&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem></menu> </menuItem></menu></mainMenu></response>");
			}
			else
			{
				resp = ProjectUtil.bypassServerAction("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> <response xmlns=\"http://www.lorranix.com/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.lorranix.com/sa sa.xsd \"><mainMenu><menu><menuItem><menuId>1</menuId><name>Area Schools</name><shortName>Area Schools</shortName><type>MENU_GROUP</type><menu><menuItem><menuId>2</menuId><name>Elementary Schools</name><shortName>Elementary Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Elementary&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>Middle Schools</name><shortName>Middle Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=Junior High&amp;</webView></menuItem><menuItem><menuId>2</menuId><name>High Schools</name><shortName>High Schools</shortName><type>WEB_VIEW</type><webView>Schools.jsp?level=High School&amp;</webView></menuItem></menu> </menuItem></menu></mainMenu></response>");
			}
					
			MainMenu mainMenu = null;
			if (resp != null)
				mainMenu = resp.getMainMenu();

			curMenu = (mainMenu != null) ? mainMenu.getMenu() : null;
		}

		// An unparseable response ends here. The dialog's OK button finishes the activity because
		// goBack is true.
		if (curMenu == null)
		{
			doAlertDialog(getString(R.string.general_exception_error), true);
			return;
		}
		// Menu type 1 asks for the flattened form, where group names appear as header rows among
		// their items.
		if (curMenu.getMenuType() == 1)
		{
			reOrganizeMenu(curMenu);
		}

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new EfficientAdapter(GroupMenu.this, curMenu));
		listView.setOnItemClickListener(GroupMenu.this);
		// The 1-pixel padding on every side shows the list background as a border around the whole
		// list.
		listView.setPadding(1, 1, 1, 1); // These set the border on all sides of
		// the entire list
		listView.setCacheColorHint(Color.TRANSPARENT);
		// The blue default is used when the branding gives no menu background colour.
		int menuBg = Color.parseColor("#202F87");

		String listBgColorString = "#202F87"; // default blue
		if (_brandConfig != null)
		{
			BrandingInfo bInfo = _brandConfig.getBrinfoXmlObject();
			if (bInfo != null)
			{
				listBgColorString = bInfo.getMenuBackgroundColor();
			}
			if (listBgColorString != null)
			{
				menuBg = Color.parseColor(listBgColorString);
			}
			else
			{
				menuBg = Color.parseColor("#202F87");
			}

			final String matchBg = (bInfo != null) ? bInfo.getGridBorderColor() : null;
			// A divider is only drawn when the brand supplies a non-blank grid border colour. It
			// is then 2 pixels high.
			if ((matchBg != null) && (matchBg.trim().length() > 0))
			{
				final ColorDrawable bgD = new ColorDrawable(Color.parseColor(matchBg));
				if (bgD != null)
				{
					listView.setDivider(bgD);
					listView.setDividerHeight(2);
				}
			}
		}
		listView.setBackgroundColor(menuBg); // background color for any part of
		// the list not covered with
		// items
		listView.setLayoutParams(params);

	}


	/**
	 * Flattens one level of nesting in place. For example, [Area Schools{Elementary, Middle,
	 * High}] becomes [Area Schools, Elementary, Middle, High], and the group item loses its sub
	 * menu. The isReorganizeDone flag makes later calls on the same Menu do nothing, so items are
	 * never duplicated.
	 */
	private void reOrganizeMenu(final Menu menu)
	{
		final List<MenuItem> newmenuList = new ArrayList<MenuItem>();
		if ((menu.getMenuType() == 1) && (!menu.isReorganizeDone()))
		{

			for (final MenuItem currMenuItem : menu.getMenuItems())
			{
				final Menu subMenu = currMenuItem.getMenu();
				Iterator<MenuItem> iter = null;
				// Detaching the sub menu means a tap on a group header reaches handleActions
				// instead of opening a new screen. There, the type MENU_GROUP maps to 0 and
				// nothing happens.
				currMenuItem.setMenu(null);
				newmenuList.add(currMenuItem);

				List<MenuItem> subMenuList = null;
				if (subMenu != null)
				{
					subMenuList = subMenu.getMenuItems();
				}
				if (subMenuList != null)
				{
					iter = subMenuList.iterator();
				}

				if (iter != null)
				{
					while (iter.hasNext())
					{
						final MenuItem newMenuItem = iter.next();
						newmenuList.add(newMenuItem);

					}
				}

			}

			// A menu with no items keeps its original list.
			if (newmenuList.size() > 0)
			{
				menu.setMenuItems(newmenuList);
			}
			menu.setReorganizeDone(true);

		}

	}

	// onClickAction
	private void onClickAction(final MenuItem menuItem)
	{
		// A sub menu with no items is treated like a leaf and goes to handleActions.
		final Menu subMenu = menuItem.getMenu();
		if ((subMenu != null) && (subMenu.getMenuItems().size() > 0))
		{
			final Intent i = new Intent();
			// startActivity only queues the launch, so setting curMenu on the next line still
			// happens before the new instance's onCreate reads it.
			i.setClass(this, GroupMenu.class);
			startActivity(i);
			curMenu = subMenu;

		}
		else
		{
			handleActions(menuItem);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(final android.view.Menu menu)
	{
		// While a server call is running, returning false keeps the options menu from being shown.
		if (SearchRunnable.isServerCallActive)
		{
			return false;
		}
		

		// The Area option appears only when the boolean string resource is_c21_build parses as
		// true.
		if(Boolean.parseBoolean(getString(R.string.is_c21_build))){
			android.view.MenuItem areaButton = menu.add(android.view.Menu.NONE, MENU_AREA, 1, "Area");
			areaButton.setIcon(R.drawable.area);
			// During the first three logins (count 0 to 2), the prompt toast is shown each time
			// the options menu is created.
			if(RatingAppUtil.getLoginCount(this)<3){
				Toast toast = Toast.makeText(this,
						getResources().getString(R.string.area_toast_prompt), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				
				toast.show();
			
			}
			
		}
		android.view.MenuItem homeButton = menu.add(android.view.Menu.NONE, MENU_HOME, 2, "Home");
		homeButton.setIcon(R.drawable.menu_home);
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	
	
	@Override
	public boolean onOptionsItemSelected(final android.view.MenuItem item)
	{
		// Delegates to handleOptionsItemSelection. Ids it does not know return false, so the
		// framework's default handling applies.
		return handleOptionsItemSelection(item.getItemId());

	}

	/**
	 * Handles menu selection callbacks.
	 * 
	 * @param itemId
	 *            = the item ID
	 * @return true if the selection was handled, false otherwise
	 */
	private boolean handleOptionsItemSelection(final int itemId)
	{
		switch (itemId)
		{
		case MENU_HOME:
			ProjectUtil.goHome(this);
			return true;
		case MENU_AREA:
			// The data type is stored first because the dialog call reads it back through
			// getAreaViewDataType.
			ProjectUtil.setAreaViewDataType("STATS");
			ProjectUtil.displayAreaViewDialog(this, ProjectUtil.getAreaViewDataType(), 0);
			return true;
		}
		return false;
	}
	/**
	 * Only a WEB_VIEW item starts an activity here. Every selection is logged to analytics with
	 * the item's name first.
	 */
	private void handleActions(final MenuItem menuItem)
	{
		String menuType = menuItem.getMenuType();
		final String itemName = menuItem.getName();
		int actionType = getActionType(menuType);

		FlurryLogger.logFlurryEvent("01-Area Stats", "Selected", itemName);
		switch (actionType)
		{
		case WEB_VIEW_ACTION:
		{
			final Intent i = new Intent();
			final String query = menuItem.getWebView();
			// The page path is appended to the data provider's base URL. The location query string
			// is added further down.
			String url = DataProvider._baseUrl + query;

                                String city = ProjectUtil.saLocation.getCity();
                                String state = ProjectUtil.saLocation.getState();
                                String zip = ProjectUtil.saLocation.getZip();

                                // Builds the title from the non-empty location parts. City C,
                                // state S and zip Z give "C,S Z"; with no state, the result is "C,
                                // Z".
                                StringBuffer headerStr = new StringBuffer();
                                if (city != null && !"".equals(city)) {
                                        headerStr.append(city).append(",");
                                }

                                if (state != null && !"".equals(state)) {
                                        headerStr.append(state);
                                }

                                if (zip != null && !"".equals(zip)) {
                                        headerStr.append(" ").append(zip);
                                }

			StringBuffer buffer = new StringBuffer((url == null) ? "" : url);
			// Only an empty URL shows the error here. goBack is false, so the menu stays open.
			if (buffer.length() <= 0)
			{
				doAlertDialog(getString(R.string.general_exception_error), false);
				return;
			}
			buffer.append(ProjectUtil.saLocation.toURLString());
			i.setClassName(this, ProjectUtil.getWebViewActivityClass());
			// The full URL, passed through ProjectUtil.encode, is sent to the web view activity
			// named by ProjectUtil, along with popup, area and title extras.
			i.putExtra("url", ProjectUtil.encode(buffer.toString()));
			i.putExtra("popup", "true");
			i.putExtra("area", true);
			i.putExtra("title", headerStr.toString());
             startActivity(i);
             break;
	    }
		}
	}

	
	/**
	 * Case-insensitive match of a menu item's type string to an action code. Any other string,
	 * including MENU_GROUP and null, gives 0.
	 */
	private int getActionType(final String menuName)
	{

		if ("GPS_SEARCH".equalsIgnoreCase(menuName))
		{
			return GPS_SEARCH_ACTION;
		}
		if ("ADVANCED_SEARCH".equalsIgnoreCase(menuName))
		{
			return ADVANCE_SEARCH_ACTION;
		}

		if ("WEB_VIEW".equalsIgnoreCase(menuName))
		{
			return WEB_VIEW_ACTION;
		}
		if ("FAVORITES".equalsIgnoreCase(menuName))
		{
			return SAVED_FAVORITES_ACTION;
		}
		if ("CALL".equalsIgnoreCase(menuName))
		{
			return CALL_ACTION;
		}
		if ("SETTINGS".equalsIgnoreCase(menuName))
		{
			return SETTINGS_ACTION;
		}
		if ("MAP_SEARCH".equalsIgnoreCase(menuName))
		{
			return MAP_SEARCH_ACTION;
		}
		if ("ADDRESS_SEARCH".equalsIgnoreCase(menuName))
		{
			return ADDRESS_SEARCH_ACTION;
		}
		if ("COMMUNITY_SEARCH".equalsIgnoreCase(menuName))
		{
			return COMMUNITY_SEARCH_ACTION;
		}
		if ("ZIP_SEARCH".equalsIgnoreCase(menuName))
		{
			return ZIP_SEARCH_ACTION;
		}
		if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuName))
		{
			return LISTING_NUMBER_SEARCH_ACTION;
		}
		if ("HOT_PICKS".equalsIgnoreCase(menuName))
		{
			return HOT_PICKS_ACTION;
		}
		if ("FEEDBACK".equalsIgnoreCase(menuName))
		{
			return FEEDBACK_ACTION;
		}
		return 0;
	}

	/**
	 * Shows a modal error dialog that cannot be dismissed with back. Its OK button closes the
	 * dialog and, when goBack is true, also finishes this activity.
	 */
	protected void doAlertDialog(final String msg, final boolean goBack)
	{
		final Activity activity = this;
		final DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int which)
			{
				dialog.cancel();
				if (goBack)
				{
					activity.finish();
				}
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(getString(R.string.error_title));
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.btn_ok, dcl);
		final AlertDialog alert = builder.create();
		alert.show();

	}

	public void onItemClick(final AdapterView<?> parent, final View row, final int pos, final long id)
	{

		// The item comes from the tag that getView sets on each row, not from the position.
		final MenuItem menuItem = (MenuItem) row.getTag();
		onClickAction(menuItem);

	}


	/**
	 * Adapts the item list of one Menu to the ListView. Positions index straight into
	 * getMenuItems, so the list must not change while it is shown.
	 */
	private static class EfficientAdapter extends BaseAdapter
	{

		private Context con;

		private Menu res;

		public EfficientAdapter(final Context con, final Menu res)
		{

			this.con = con;
			this.res = res;

		}


		public int getCount()
		{

			return res.getMenuItems().size();
			
		}


		public Object getItem(final int pos)
		{

			return res.getMenuItems().get(pos);

		}


		/**
		 * The position doubles as the id, since items have no stable id used here.
		 */
		public long getItemId(final int pos)
		{

			return pos;

		}


		/**
		 * Builds a new row for every call without reusing the view passed in. The row holds an
		 * optional bullet image, which is added only when the item's image has a bitmap, followed
		 * by the label.
		 */
		public View getView(final int pos, final View view, final ViewGroup parentView)
		{

			final LinearLayout rowLay = new LinearLayout(con);
			final TextView label = new TextView(con);
			final ImageView bulletPoint = new ImageView(con);
			rowLay.setGravity(Gravity.CENTER_VERTICAL);

			FrameLayout.LayoutParams imgViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			bulletPoint.setLayoutParams(imgViewParams);
			bulletPoint.setPadding(10, 0, 0, 0);
			final MenuItem item = res.getMenuItems().get(pos);
			// Should do something to make this text clickable
			label.setText(item.getName());
			final Image img = (item != null) ? item.getImage() : null;
			Bitmap imgBitmap = (img != null) ? img.getImageBitMap() : null;
			if (imgBitmap != null)
			{
				bulletPoint.setImageBitmap(imgBitmap);
			}

			// Ordinary rows take the brand background and text colour. Group rows replace both in
			// the block below.
			rowLay.setBackgroundColor(DataProvider.getHomeBrand().getBackgroundColor());
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setWidth(ITEM_WIDTH);
			label.setPadding(10, LIST_FONT_PADDING, 0, LIST_FONT_PADDING);
			label.setTextSize(LIST_FONT_SIZE);
			label.setTextColor(DataProvider.getHomeBrand().getTextColor());
			// Group header rows get a gradient background, a non-focusable, non-clickable, bold
			// label of size 18 and a fixed height of 24, so they read as section headings.
			if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType()))
			{
				rowLay.setBackgroundResource(R.drawable.gradient);
				// Group headers use the branding's menu text colour, or the brand text colour when
				// the branding has no XML object or no menu text colour.
				final BrandingInfo hb = DataProvider.getHomeBrand().getBrinfoXmlObject();
				final String menuText = (hb != null) ? hb.getMenuTextColor() : null;
				final int hightlightColor = (menuText != null) ? Color.parseColor(menuText)
						: DataProvider.getHomeBrand().getTextColor();
				label.setClickable(false);
				label.setFocusable(false);
				label.setFocusableInTouchMode(false);
				label.setTextSize(18);
				label.setTextColor(hightlightColor);
				label.setPadding(10, 0, 0, 0);
				label.setGravity(Gravity.BOTTOM);
				label.setHeight(24);
				label.setTypeface(Typeface.DEFAULT_BOLD);
			}
			if (imgBitmap != null)
			{
				bulletPoint.setPadding(10, 0, 0, 0);
				rowLay.addView(bulletPoint);
			}
			rowLay.addView(label);
			// onItemClick reads this tag to know which item a tapped row shows.
			rowLay.setTag(item);
			return rowLay;

		}

	}


}
