/*
 * Runs a two-tab screen for searching agents and offices, whose tab titles, refine filters and
 * country lists come from a Response looked up in DataDictionary under the key passed in the
 * launching intent. onCreate wires both tabs and builds SingleSelect filters into refineParams.
 * onTabChanged then repoints the shared addressField at the visible tab's entry, carrying its text
 * and enabled state across. A location can be typed, taken from the last known GPS fix, spoken
 * through a voice activity, or picked as a city through country and city dialogs that record the
 * country code in the flag view's tag. onSearch turns names, location and refine choices into a
 * parameter map, and fetchServerData queries the agent or office endpoint through a
 * SearchRunnable. A reply listing addresses opens a pick dialog that queries again; any other
 * successful reply is cached and the results activity started.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.adapters.MultiAddressAdapter;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.widget.SingleSelect;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.AgentOfficeRefines;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.OfficeagentRefines;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicOfficeAgentSearch extends AppActivity implements GPSCallback ,OnTabChangeListener,android.view.View.OnClickListener{
	/**
	 * Modes are compared with the integer parsed from the AGENT_OFFICE_SEARCH app config; the
	 * three name-only modes hide the location row in onTabChanged and change the empty-input error
	 * text in onSearch.
	 */
	private static final int SCREEN_MODE_NONE=0,SCREEN_MODE_OFFICE_ONLY=5,SCREEN_MODE_AGENT_ONLY=3,SCREEN_MODE_AGENT_OFFICE=7,SCREEN_MODE_AGENT_NAME_ONLY=2,SCREEN_MODE_OFFICE_NAME_ONLY=4,SCREEN_MODE_AGENT_OFFICE_NAME_ONLY=6;
	/**
	 * Request code for the voice activity started by listenVoice, matched again in
	 * onActivityResult.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;
	int txtColor;
	int bgColor;
	private int overlayColor;
	private int highLitedColor;
	private BrandingInformation brandConfig;
	/**
	 * Created in onCreate; onResume and onPause start and stop its listening around the activity
	 * being in the foreground.
	 */
	private GPSManager gpsManager=null;
	/**
	 * Written by onGPSUpdate, setupCountrySelection and listenGPS; onSearch turns it into latitude
	 * and longitude when the current-location text is entered.
	 */
	private Location curentLocation = null;
	/**
	 * Reassigned by onTabChanged to the visible tab's address entry, so listenGPS, the voice
	 * result and onSearch always act on the current tab.
	 */
	private EditText addressField = null;
	protected SearchProvider server=null;
	protected AlertDialog dialog=null;
	TabHost tabHost=null;
	private int mode=SCREEN_MODE_NONE;
	/**
	 * Sent as the resultsize parameter of every query.
	 */
	private int resultSize=10;
	 /**
	  * May be null when nothing is cached under the intent key; then both filter layouts and both
	  * flag views are hidden.
	  */
	 Response officeAgentScr=null;
	 /**
	  * Holds the filter widgets built for each tab under the keys "agent" and "office", in the
	  * order of the refine options.
	  */
	 Map<String,List<SingleSelect>> refineParams=new HashMap<String, List<SingleSelect>>();
	 /**
	  * Stays at SCREEN_MODE_NONE, showing both tabs with location rows, unless the app config
	  * supplies a number.
	  */
	 private Integer screenModeInt=SCREEN_MODE_NONE;	
	 RequestPermissionHandler mRequestPermissionHandler;
	/* (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // 1800000 ms is 30 minutes, so a return within that time continues the same analytics
        // session.
        FlurryAgent.setContinueSessionMillis(1800000L);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding lets the handler run the success or failure listener registered in listenGPS.
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		// The callback is set after listening starts; onPause clears it so onGPSUpdate is not
		// delivered while paused.
		gpsManager.setGPSCallback(this);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		finish();
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	@Override
	public void onGPSUpdate(Location location) {
		// Only the latest fix is kept; onSearch reads it when the search is sent.
		curentLocation=location;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The extra key is spelled "chacheParam" and must match what the caller used when storing
		// the Response.
		String cachekey=getIntent().getStringExtra("chacheParam");
		officeAgentScr =(Response) DataDictionary.getInstance().getData(cachekey);		
		// A killed app returns before any layout is set, so nothing below runs.
		if(ProjectUtil.isAppKilled(this))
			return;
		setContentView(R.layout.dyn_agent_office_home);
		brandConfig = SearchProvider.getHomeBrand();
		bgColor=
				Color.WHITE;
		txtColor=Color.BLACK;
		overlayColor=Color.WHITE;
		highLitedColor=Color.BLACK;
		server=SearchProvider.getInstance();
		gpsManager=new GPSManager();
		mRequestPermissionHandler=new RequestPermissionHandler();
		// create the TabHost that will contain the Tabs
		tabHost = (TabHost)findViewById(R.id.tabhost1);
		// Both tabs reuse the same child ids, so every lookup is scoped to the tab container first
		// to reach the right copy.
		findViewById(R.id.tab1).findViewById(R.id.GPSLocator).setOnClickListener(this);
		findViewById(R.id.tab2).findViewById(R.id.GPSLocator).setOnClickListener(this);
		findViewById(R.id.tab1).findViewById(R.id.search).setVisibility(View.GONE);
		findViewById(R.id.tab2).findViewById(R.id.search).setVisibility(View.GONE);
		Button leftButton = (Button)findViewById(R.id.tab1).findViewById(R.id.agentSearch);
		leftButton.setBackgroundDrawable(ProjectUtil.getButtonDrawable(highLitedColor, overlayColor));
		leftButton.setTextColor(txtColor);
		Button rightButton=(Button)findViewById(R.id.tab2).findViewById(R.id.officeSearch);
		rightButton.setBackgroundDrawable(ProjectUtil.getButtonDrawable(highLitedColor, overlayColor));
		rightButton.setTextColor(txtColor);
		findViewById(R.id.agentSearch).setOnClickListener(this);
		findViewById(R.id.officeSearch).setOnClickListener(this);
		findViewById(R.id.tab1).findViewById(R.id.voiceReco).setOnClickListener(this);
		findViewById(R.id.tab2).findViewById(R.id.voiceReco).setOnClickListener(this);
		addressField=(EditText) findViewById(R.id.addressField);
		findViewById(R.id.linearLayout2).setBackgroundColor(bgColor);
		// Filters are built from officeAgentScr, which must already be read above; a null response
		// hides the filter layouts instead.
		addDynAgentFilters((ViewGroup)findViewById(R.id.tab1).findViewById(R.id.agentDynFilters));
		addDynOfficeFilters((ViewGroup)findViewById(R.id.tab2).findViewById(R.id.officeDynFilters));
		// Must follow the GPSManager creation, since it reads the last known location at once.
		setupCountrySelection();
		tabHost.setup();
		TabSpec spec1; 
		TabSpec spec2;
		String title1=getString(R.string.agent_str);
		String title2=getString(R.string.office_str);
		// Tab titles default to the agent and office strings and are replaced by the titles from
		// the response when its refines exist.
		if(officeAgentScr!=null){
			OfficeagentRefines refinesforAgentandOffice= officeAgentScr!=null ? officeAgentScr.getOfficeagentRefines():null;
			AgentOfficeRefines refinesForAgent= refinesforAgentandOffice!=null ?refinesforAgentandOffice.getAgentSearch() : null;			
			AgentOfficeRefines refinesForOffice=refinesforAgentandOffice!=null ?refinesforAgentandOffice.getOfficeSearch() : null;
			if(refinesForAgent!=null)
				title1=refinesForAgent.getTitle();
			if(refinesForOffice!=null)
				title2=refinesForOffice.getTitle();
		}
		spec1=tabHost.newTabSpec("AGENT").setIndicator(getLayout(title1)).setContent(R.id.tab1);
		tabHost.addTab(spec1);
		spec2=	tabHost.newTabSpec("OFFICE").setIndicator(getLayout(title2)).setContent(R.id.tab2);
		tabHost.addTab(spec2);
		String screenAppConfig=ProjectUtil.APP_CONFIG.getValue("AGENT_OFFICE_SEARCH");
		// The config value, when non-empty, must be a decimal integer string; new Integer parses
		// it and throws NumberFormatException otherwise.
		if(screenAppConfig!=null && screenAppConfig.length()>0)
			screenModeInt=new Integer(screenAppConfig);
		Intent mIntent=getIntent();
		int searchMode=mIntent.getIntExtra("mode",0);
		// Intent mode 19 forces the agent-only layout and 18 the office-only layout, alongside the
		// config modes.
		boolean agentOnly=screenModeInt==SCREEN_MODE_AGENT_ONLY || screenModeInt==SCREEN_MODE_AGENT_NAME_ONLY|| searchMode==19;
		boolean officeOnly=screenModeInt==SCREEN_MODE_OFFICE_ONLY || screenModeInt==SCREEN_MODE_OFFICE_NAME_ONLY || searchMode==18;
		int start=0;
		boolean agentNameOnly=false;
		// Example: config "3" makes agentOnly true, so start is 0 and the office tab is hidden;
		// config "5" gives start 1, hiding the agent tab and selecting the office tab. If both
		// flags were true, the agent branch wins.
		if(agentOnly){
			start=0;
			agentNameOnly=true;
		}else if(officeOnly){
			start=1;
		}else{
			start=0;
		}
		TextView agentLabel=(TextView) findViewById(R.id.tab1).findViewById(R.id.agentLabel); 
		Button agentSearchButton=(Button)findViewById(R.id.tab1).findViewById(R.id.agentSearch);
		agentLabel.setText(getString(R.string.find_an_str) +" "+title1);
		agentLabel.setTextColor(txtColor);
		agentSearchButton.setText(getString(R.string.search_for_str)+" "+title1);
		
		TextView officeLabel=(TextView) findViewById(R.id.tab2).findViewById(R.id.officeLabel); 
		officeLabel.setText(getString(R.string.find_an_str) +" "+title2);
		officeLabel.setTextColor(txtColor);
		( (EditText)findViewById(R.id.tab2).findViewById(R.id.officeName)).setHint(title2+" "+getString(R.string.name_short_str) + ": "+ getString(R.string.all_str));
		( (Button)findViewById(R.id.tab2).findViewById(R.id.officeSearch)).setText(getString(R.string.search_for_str)+" "+title2);
		( (EditText)findViewById(R.id.tab1).findViewById(R.id.fName)).setHint(getString(R.string.first_name) + ": "+ getString(R.string.all_str));
		( (EditText)findViewById(R.id.tab1).findViewById(R.id.lName)).setHint(getString(R.string.last_name) + ": "+ getString(R.string.all_str));
		((Button)findViewById(R.id.tab1).findViewById(R.id.agentSearch)).setText(getString(R.string.search_for_str)+" "+title1);
		tabHost.getTabWidget().getChildAt(0).setVisibility(start==1?View.GONE:View.VISIBLE);
		tabHost.getTabWidget().getChildAt(1).setVisibility(agentNameOnly==true?View.GONE:View.VISIBLE);
		tabHost.setCurrentTab(start);
		TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		// Forces wrap_content sizing on every tab indicator; the null check is needed because the
		// custom indicator from getLayout may not contain android.R.id.title.
		for(int i=0; i<tabHost.getTabWidget().getTabCount(); i++)
		{
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			TextView title = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			if (title != null) {
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setTextSize(25);
			}
		}
		// The listener is attached after setCurrentTab, so the initial selection does not fire it;
		// the explicit onTabChanged call binds addressField and its listeners for the starting
		// tab.
		tabHost.setOnTabChangedListener(this);
		setTabColor();
		addHeaderBar();
		String currentTabTag=tabHost.getCurrentTabTag();
		onTabChanged(currentTabTag);
	}
	private void setupCountrySelection() {
		// Uses only the last known fix; if none exists, the country preselection below is skipped.
		curentLocation = gpsManager.getBestLastKnownLocation(this.getApplicationContext());
		if(curentLocation !=null){
			String deviceCountryCode=ProjectUtil.getDeviceCountryCode(this, curentLocation);
			// Only a non-US device country switches a tab to the city picker, and only if that
			// tab's refines list the country, since fillLocation ignores a null country.
			if(deviceCountryCode!=null && !"US".equalsIgnoreCase(deviceCountryCode)){
				OfficeagentRefines officeAgentSearch=officeAgentScr!=null ? officeAgentScr.getOfficeagentRefines():null;
				AgentOfficeRefines agentSearch=officeAgentSearch!=null ? officeAgentSearch.getAgentSearch():null;
				AgentOfficeRefines officeSearch=officeAgentSearch!=null ? officeAgentSearch.getOfficeSearch():null;
				Country agentCountry=agentSearch!=null ? agentSearch.getCountryByCode(deviceCountryCode) : null;
				Country officeCountry=officeSearch!=null ? officeSearch.getCountryByCode(deviceCountryCode) : null;
				fillLocation(agentCountry, (ViewGroup)findViewById(R.id.tab1));
				fillLocation(officeCountry, (ViewGroup)findViewById(R.id.tab2));
			}
		}
		// Without a response there are no country lists, so both flag views are hidden; otherwise
		// each tab's flag opens the country list from its own refines.
		if(officeAgentScr==null){
			findViewById(R.id.tab1).findViewById(R.id.countrySelect).setVisibility(View.GONE);
			findViewById(R.id.tab2).findViewById(R.id.countrySelect).setVisibility(View.GONE);
		}
		else{
			final OfficeagentRefines officeAgentSearch=officeAgentScr.getOfficeagentRefines();
			findViewById(R.id.tab1).findViewById(R.id.countrySelect).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final AgentOfficeRefines refines = officeAgentSearch!=null ? officeAgentSearch.getAgentSearch():null;
					setupCountryRefines(refines);
				}
			});
	
			findViewById(R.id.tab2).findViewById(R.id.countrySelect).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final AgentOfficeRefines refines = officeAgentSearch!=null?officeAgentSearch.getOfficeSearch():null;
					setupCountryRefines(refines);
				}
			});
		}
	}
	
	/**
	 * Replaces free address entry and the GPS button with a tap-to-select-city label and shows the
	 * country's flag; setCountryFlag also stores the code in the flag's tag, which onSearch reads.
	 */
	private void fillLocation(final Country country,ViewGroup parent){
		if(country!=null){
			EditText addressField=(EditText)parent.findViewById(R.id.addressField);
			View gps=parent.findViewById(R.id.GPSLocator);
			addressField.setVisibility(View.GONE);
			gps.setVisibility(View.GONE);
			TextView selectedCity=(TextView)parent.findViewById(R.id.selectedCity);
			selectedCity.setVisibility(View.VISIBLE);
			selectedCity.setText(R.string.tap_select_city);
			selectedCity.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callCityList(country);
					
				}
			});
			ImageView flag= (ImageView)parent.findViewById(R.id.countrySelect);
			setCountryFlag(country.getCode(), flag);
		}
	}
	
	/**
	 * Builds one DataHolder(code, name) per country; null refines or a missing country list shows
	 * no dialog.
	 */
	private void setupCountryRefines(AgentOfficeRefines refines) {
		List<Country> countryList = refines!=null ? refines.getCountryList() : null;
		if(countryList !=null){
			final ArrayList<DataHolder> items=new ArrayList<DataHolder>();
			for(Country c : countryList){
				String name=c.getName();
				String code=c.getCode();
				items.add(new DataHolder(code, name));
			}
			displayCountrySelection(refines, items, getString(R.string.select_country_str));
		}
	}
	/**
	 * Shows a non-cancelable list of countries with flags. Picking US or a null code restores free
	 * address entry on both tabs; any other code chains into callCityList for that country.
	 */
	public void displayCountrySelection(final AgentOfficeRefines refines,final ArrayList<DataHolder> contriesFlags,String title) {
		
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		 ArrayAdapter<DataHolder> adapter=new ArrayAdapter<DataHolder>(this,android.R.layout.select_dialog_item,android.R.id.text1,contriesFlags){
			 @Override
			 public View getView(int position, View convertView, ViewGroup parent) {
			    View view = super.getView(position, convertView, parent);
			    TextView textView = (TextView) view.findViewById(android.R.id.text1);
			    textView.setText(contriesFlags.get(position).getName());
			    // Flags are loaded from assets/flags/<code in lowercase>.png; a missing file
			    // leaves the row without an icon.
			    String fileName=contriesFlags.get(position).getValue() + ".png";
			    Bitmap b=getBitmapFromAsset(fileName.toLowerCase());
			    if(b!=null){
			    	 Drawable d=new BitmapDrawable(getResources(),b);
					 d.setBounds(0,0,ProjectUtil.getPixels(60),ProjectUtil.getPixels(60));
					 textView.setCompoundDrawables(d, null, null, null);
			    }else{
			    	 textView.setCompoundDrawables(null, null, null, null);
			    }
			    DisplayMetrics metrics = getResources().getDisplayMetrics();
			    // Converts 25 dp to pixels with rounding, e.g. density 2.0 gives 25*2+0.5 = 50.5,
			    // cast to 50.
			    int padding_Dp = (int)(25*metrics.density + 0.5f);
			    textView.setCompoundDrawablePadding(padding_Dp);
			    return view;
			 }
		 	
		 };
	 
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			 
	        @Override
	        public void onClick(DialogInterface alert, int position) {
	         
			String countryCode=contriesFlags.get(position).getValue();
			// setCountryFlag(null) hides both flags and clears their tags, so onSearch sends the
			// address as a US address.
			if(countryCode==null || "US".equals(countryCode)){
				setCountryFlag(countryCode);
				EditText agentAddress=(EditText)findViewById(R.id.tab1).findViewById(R.id.addressField);
				EditText officeAddress=(EditText)findViewById(R.id.tab2).findViewById(R.id.addressField);
				View agentGPS=findViewById(R.id.tab1).findViewById(R.id.GPSLocator);
				View officeGPS=findViewById(R.id.tab2).findViewById(R.id.GPSLocator);
				agentAddress.setText("");
				officeAddress.setText("");
				agentAddress.setEnabled(true);
				officeAddress.setEnabled(true);
				agentAddress.setTextColor(Color.BLACK);
				officeAddress.setTextColor(Color.BLACK);
				agentAddress.setVisibility(View.VISIBLE);
				officeAddress.setVisibility(View.VISIBLE);
				agentGPS.setVisibility(View.VISIBLE);
				officeGPS.setVisibility(View.VISIBLE);
			}else{
				// The code comes from the same refines that built the list, so getCountryByCode
				// finds the country for callCityList.
				callCityList(refines.getCountryByCode(countryCode));
			}
	         alert.dismiss();
	        }
	    });
		builder.create().show();
	}
	/**
	 * Shows the country's cities. A pick writes the city into both tabs' address fields, disables
	 * them, hides GPS and the select-city label, and sets both flags to the country code, so
	 * onSearch sends city plus country.
	 */
	private void callCityList(final Country country){

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(
					this).setCancelable(false);
			builder.setTitle(R.string.select_city_str);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton(R.string.cancel_str, null);
			 ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.select_dialog_item,android.R.id.text1,country.getCityList()){
				 @Override
				 public View getView(int position, View convertView, ViewGroup parent) {
				    View view = super.getView(position, convertView, parent);
				    TextView textView = (TextView) view.findViewById(android.R.id.text1);
				    textView.setText(country.getCityList().get(position));
					// Long city names are kept to one line and cut with an ellipsis at the end.
					textView.setSingleLine();
					textView.setEllipsize(TruncateAt.END);
				    return view;
				 }
			 	
			 };
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				 
		        @Override
		        public void onClick(DialogInterface alert, int position) {
	
		        	
					EditText agentAddress=(EditText)findViewById(R.id.tab1).findViewById(R.id.addressField);
					EditText officeAddress=(EditText)findViewById(R.id.tab2).findViewById(R.id.addressField);
					View agentGPS=findViewById(R.id.tab1).findViewById(R.id.GPSLocator);
					View officeGPS=findViewById(R.id.tab2).findViewById(R.id.GPSLocator);
					TextView selectedCityTab1=(TextView)findViewById(R.id.tab1).findViewById(R.id.selectedCity);
					TextView selectedCityTab2=(TextView)findViewById(R.id.tab2).findViewById(R.id.selectedCity);
					selectedCityTab1.setVisibility(View.GONE);
					selectedCityTab2.setVisibility(View.GONE);
					agentAddress.setEnabled(false);
					officeAddress.setEnabled(false);
					agentAddress.setVisibility(View.VISIBLE);
					officeAddress.setVisibility(View.VISIBLE);
					agentGPS.setVisibility(View.GONE);
					officeGPS.setVisibility(View.GONE);
					agentAddress.setTextColor(txtColor);
					officeAddress.setTextColor(txtColor);
					agentAddress.setText(country.getCityList().get(position));
					officeAddress.setText(country.getCityList().get(position));
					String cntry=country.getCode();
					setCountryFlag(cntry);
					alert.dismiss();
			         }
			    });
				builder.create().show();
}
	/**
	 * Rebuilds the office filter area with one SingleSelect per refine option and stores them
	 * under "office". When the response has no option list, the layout stays visible and no key is
	 * stored, so onSearch adds no office refines.
	 */
	private void addDynOfficeFilters(ViewGroup parent) {
		if(officeAgentScr==null){
			findViewById(R.id.tab2).findViewById(R.id.officeFiltersLayout).setVisibility(View.GONE);
			return;
		}
		else
			findViewById(R.id.tab2).findViewById(R.id.officeFiltersLayout).setVisibility(View.VISIBLE);
		OfficeagentRefines tmp= officeAgentScr.getOfficeagentRefines();
		AgentOfficeRefines officeoptions=null;
		officeoptions = tmp!=null ? tmp.getOfficeSearch() :null;	
		List<RefineOptions> refineOptionsList=officeoptions!=null ?officeoptions.getRefineOptionsList():null;
		if(refineOptionsList!=null){
			List<SingleSelect> sslist=new ArrayList<SingleSelect>();
			 // Clears whatever the layout held so only the generated filters remain.
			 parent.removeAllViews();
			 for(RefineOptions optns : refineOptionsList){
				SingleSelect ss=new SingleSelect(this, optns, txtColor);
				parent.addView(ss);
				sslist.add(ss);
			}
			 refineParams.put("office",sslist);
		}
	}
	/**
	 * Same as the office variant, for the agent tab's options, stored under "agent".
	 */
	private void addDynAgentFilters(ViewGroup parent) {
	if(officeAgentScr==null){
		findViewById(R.id.tab1).findViewById(R.id.agentFiltersLayout).setVisibility(View.GONE);
		return;
	}
	else
		findViewById(R.id.tab1).findViewById(R.id.agentFiltersLayout).setVisibility(View.VISIBLE);
	OfficeagentRefines officeAgentSearch=officeAgentScr.getOfficeagentRefines();
	AgentOfficeRefines agentoptions = officeAgentSearch !=null ? officeAgentSearch.getAgentSearch() :null; 
	List<RefineOptions> refineOptionsList=agentoptions!=null ?agentoptions.getRefineOptionsList():null;
	if(refineOptionsList!=null){
		List<SingleSelect> sslist=new ArrayList<SingleSelect>();
		 parent.removeAllViews();
		 for(RefineOptions optns : refineOptionsList){
			SingleSelect ss=new SingleSelect(this, optns, txtColor);
			parent.addView(ss);
			sslist.add(ss);
		}
		refineParams.put("agent", sslist);
	}
}private View getLayout(String title) {
		View tabview = View.inflate(this, R.layout.tabs_header, null);
		TextView tv = (TextView) tabview.findViewById(R.id.title);
		tv.setText(title);
		return tabview;
	}
/**
 * Marks the selected tab with the black_box background and bold text and gives the others
 * half-transparent gray; it runs on creation and on every tab change.
 */
private void setTabColor() {
    TextView tv=null;
	if (tabHost == null)
		return;
    for(int i=0;i<tabHost.getTabWidget().getTabCount();i++)
	{
    	 TabWidget tabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
    	 tv = (TextView) tabWidget.getChildAt(i).findViewById(R.id.title);
		if (i == tabHost.getCurrentTab()) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextColor(txtColor);
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.black_box);
		} else {
			tv.setTypeface(Typeface.DEFAULT);
			tv.setTextColor(txtColor);
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(ProjectUtil.adjustAlpha(Color.GRAY, 0.5f));
		}
	}

}
/**
 * Colors the header from the brand config and loads its image; it does nothing if the layout has
 * no header or no brand is set.
 */
protected void addHeaderBar() {
	ViewGroup headerLayout = (ViewGroup) findViewById(R.id.HeaderBar);
	if ((headerLayout == null) || (brandConfig == null))
		return;
	View v=findViewById(R.id.headerBackAction);
	if(v!=null && (v instanceof ImageView)){
		// The back icon variant is chosen by whether the header color is dark, so the icon
		// contrasts with it.
		if(ProjectUtil.isDarkColor(brandConfig.getHeaderColor())){
			((ImageView)v).setImageResource(R.drawable.header_back);
		}else{
			((ImageView)v).setImageResource(R.drawable.header_back_dark);
		}
	}
	headerLayout.setBackgroundColor(brandConfig.getHeaderColor());

	BrandInfoImage image = null;
	String imageURL = null;
	BrandingInfo brInfo = brandConfig.getBrinfoXmlObject();
	if (brInfo != null)
		image = brInfo.getMasterImage();
	// The master image is preferred; the plain image is the fallback.
	if ((image == null) && (brInfo != null))
		image = brInfo.getImage();
	if (image != null)
		imageURL = image.getImageURLWithHeightAndWidth() + "&timestamp="
				+ image.getLastModifed();

	ImageView headerImageView = (ImageView) headerLayout
			.findViewById(com.lorranix.android.lib.R.id.headerimage);
	Log.i("URL",String.valueOf(imageURL));
	Glide.with(this).load(imageURL).fallback(R.drawable.login_header).into(headerImageView);
}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==com.lorranix.android.lib.R.id.voiceReco){
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice");
			listenVoice(v);
		}else if(id==R.id.GPSLocator){
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Location");
			listenGPS(v);
		}else if(id==R.id.agentSearch || id==R.id.officeSearch){
				onSearch(v);
		}
	}
	/**
	 * doSearch posts to the endpoint for the current tab and keeps the reply; doneLoading then
	 * acts on it. A null reply does nothing, and a reply with an error message shows an alert.
	 */
	protected void fetchServerData(final Map<String,Object> searchParams){
		
		SearchRunnable sr=new SearchRunnable(this, 1, getString(R.string.retrieving_str), false){
			Response serverResponse=null;
			@Override
			protected void doneLoading() {
				if(serverResponse!=null) {
					String errorMessage =  serverResponse.getError()!=null ? serverResponse.getError().getErrorMessage() :null;
					Intent mIntent = null;
					if((errorMessage!=null) && (errorMessage.length() >0))
						showError(errorMessage);
					else {
						// An address list in the reply means the location was ambiguous; the user
						// picks one and the query is sent again with the same map.
						Addresses addressSelect= serverResponse!=null ? serverResponse.getAddresses() : null;
						if(addressSelect!=null){
							setupaaAddressSelectionScreen(addressSelect,searchParams);
							return;
						}else{
							int currentTab=tabHost.getCurrentTab();
							// The results screen receives the tab index as mode and reads the
							// reply cached under "agentofficeResults".
							searchParams.put("mode", currentTab);
							searchParams.put("chacheParam", "agentofficeResults");
							mIntent=ProjectUtil.getIntentForFilterString(DynamicOfficeAgentSearch.this, "OfficeAgentSearchResult", searchParams);
							DataDictionary.getInstance().putData("agentofficeResults", serverResponse);
							startActivity(mIntent);
						}
					}
				}
			}
			@Override
			protected void doSearch() {
				int currentTab=tabHost.getCurrentTab();
				// Tab index 1 is the office tab; any other index uses the agent endpoint.
				if(currentTab ==1)
					serverResponse=server.getOfficeAgentList("OfficeSearch.action", searchParams);
				else
					serverResponse=server.getOfficeAgentList("AgentSearch.action", searchParams);
			}
		};
			sr.go();
	}
	
	protected void showError(String errorMessage) {
		ProjectUtil.doAlertDialog(errorMessage,DynamicOfficeAgentSearch.this,false);
		
	}
	/**
	 * Shows the candidate addresses in a non-cancelable dialog, kept in the dialog field so a pick
	 * can close it; an empty or missing list shows nothing.
	 */
	private void setupaaAddressSelectionScreen(Addresses addressSelect,final Map<String,Object>searchParams) {
		List<Address> addresslist=addressSelect!=null?addressSelect.getAddressList():null;
		int size=addresslist!=null?addresslist.size():0;
		if(size>0){
			View dialogView=View.inflate(this, R.layout.address_selection_screen, null);
			ListView addressList=(ListView)dialogView.findViewById(R.id.addressList);
			ListAdapter adapter=new MultiAddressAdapter(addresslist);
			addressList.setAdapter(adapter);
			addressList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Address addr = (Address) parent.getItemAtPosition(position);
					dialog.cancel();
					// The coordinates and free address are dropped so the repeated query uses only
					// the structured fields of the chosen address.
					searchParams.remove("latitude");
					searchParams.remove("longitude");
					searchParams.remove("address");
					String street=addr.getStreet();
					String streetZip=addr.getZip();
					String streetCity=addr.getCity();
					String streetState=addr.getState();
					String streetGeoLocation = street+", "+streetCity+","+streetState+" "+streetZip;
					String number=null;
					String streetName=null;
					String tmpStreetArray[]=null;
					if(street!=null && street.trim().length()>0) {
						tmpStreetArray = street.split(" ");
					}
					// a purely numeric first word is taken as the house number
					if(tmpStreetArray!=null && tmpStreetArray.length>0){
						// Example: "12 Main St" gives number "12" and streetName "Main St"; "Main
						// St" gives number "0" and streetName "Main St".
						number=tmpStreetArray[0].matches("^\\d+$")?tmpStreetArray[0]:"0";
						streetName=tmpStreetArray[0].matches("^\\d+$")?street.replace(tmpStreetArray[0], ""):street;
						streetName=streetName.trim();
					}
					if(number!=null && number.length()>0)	
						searchParams.put("number",number);
					else searchParams.remove("number");
					
					// With number "0" the street is sent without a house number; otherwise the
					// full street, e.g. "12 Main St" with number "12".
					if(streetName!=null && streetName.length()>0 || street!=null && street.length()>0)	
						searchParams.put("street",("0".equalsIgnoreCase(number))?streetName : street);
					else searchParams.remove("street");
					if(streetZip!=null && streetZip.length()>0)	
						searchParams.put("zip",streetZip);
					else searchParams.remove("zip");
					if(streetCity!=null && streetCity.length()>0)	
						searchParams.put("city",streetCity);
					else searchParams.remove("city");
					if(streetState!=null && streetState.length()>0)	
						searchParams.put("state",streetState);
					else searchParams.remove("state");
					// Reuses the same map, so names, refines and paging from the first query carry
					// over.
					fetchServerData(searchParams);
				}
			});
			AlertDialog.Builder builder=new AlertDialog.Builder(this).setCancelable(false);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.select_address);
			builder.setView(dialogView);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel_str,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
			dialog=builder.create();
			dialog.show();
			
		}
	}
	/**
	 * Validates the current tab's input and sends the query, or shows an error when neither a name
	 * nor a location is given.
	 */
	private void onSearch(View v) {
		
		// The view is the address EditText when triggered by the keyboard search action, so the
		// keyboard is hidden first.
		if(v instanceof EditText) {
			EditText textEntered = (EditText)v;
			textEntered.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(textEntered.getWindowToken(), 0);
		}
		FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Office Agent Search");
		if(tabHost!=null){
			Map<String,Object> searchParams=new HashMap<String, Object>();
			String errorMessage=null;
			int currentTab=tabHost.getCurrentTab();
			String address="";
			String latitude="";
			String longitude ="";
			address=ProjectUtil.textFromEntry(addressField);
			ImageView countrySelect=(ImageView)findViewById(R.id.countrySelect);
			// The tag set by setCountryFlag holds the chosen country code; null means no country,
			// so the address is sent as a US address.
			String countryCode=(String) countrySelect.getTag();
			// The current-location text placed by listenGPS stands for the GPS fix: coordinates
			// are sent when a fix is known, and the address text is dropped.
			if(getString(R.string.current_location).equalsIgnoreCase(address)) {
				address="";
				if(curentLocation!=null){
					latitude=curentLocation.getLatitude()+"";
					longitude=curentLocation.getLongitude()+"";
				}
			}
			if(currentTab==0) {
				View agentView=findViewById(R.id.tab1);
				EditText firstNameField =(EditText)agentView.findViewById(R.id.fName);
				EditText lastNameField =(EditText)agentView.findViewById(R.id.lName);
				String firstName=ProjectUtil.textFromEntry(firstNameField);
				String lastName=ProjectUtil.textFromEntry(lastNameField);
				
				if(firstName!=null && firstName.length()>0) {
					searchParams.put("fName", firstName);
				}
				if(lastName!=null && lastName.length()>0) {
					searchParams.put("lName", lastName);
				}
				StringBuilder sb=new StringBuilder();
				// No coordinates, address, first name or last name gives an error; in the
				// name-only modes the message asks for a name only.
				if (!((latitude!=null && latitude.length()>= 1) || (longitude!=null && longitude.length() >= 1) || 
						(address!=null && address.length()>= 1) ||
						(firstName!=null && firstName.length()>= 1) || (lastName!=null && lastName.length()>= 1))) {
					if (screenModeInt==SCREEN_MODE_AGENT_NAME_ONLY || screenModeInt==SCREEN_MODE_AGENT_OFFICE_NAME_ONLY)
						errorMessage = getString(R.string.enter_first_or_last_name);
					else
						errorMessage = getString(R.string.enter_first_name_last_or_address);
				}else{
					if(firstName!=null && firstName.length()>0)
						sb.append("First Name,");
					if(lastName!=null && lastName.length()>0)
						sb.append(" Last Name,");
					if(address!=null && address.length()>0)
						sb.append(" Address,");
					if(latitude!=null && latitude.length()>0 && longitude!=null && longitude.length()>0 )
						sb.append(" Location,");
					if(sb.length()>0){
						sb=sb.deleteCharAt(sb.length()-1);
					}
					
				}
				if(refineParams!=null){
					// Adds the agent tab's filter selections; a missing "agent" entry adds
					// nothing.
					updateDynamicRefines(refineParams.get("agent"),searchParams);
				}
				
			} else {
				View officeView=findViewById(R.id.tab2);
				EditText nameField =(EditText)officeView.findViewById(R.id.officeName);
				String officeName=ProjectUtil.textFromEntry(nameField);
				
				if(officeName!=null && officeName.length()>0) {
					searchParams.put("officename", officeName);
				}
				// The office tab needs an office name or a location; the name-only modes again ask
				// for a name only.
				if (!((latitude!=null && latitude.length()>= 1) ||(longitude!=null && longitude.length()>= 1) || (address!=null && address.length()>= 1) || 
						(officeName!=null && officeName.length()>= 1))) {
					if (screenModeInt==SCREEN_MODE_OFFICE_NAME_ONLY||screenModeInt==SCREEN_MODE_AGENT_OFFICE_NAME_ONLY)
						errorMessage = getString(R.string.enter_office_name);
					else
						errorMessage = getString(R.string.office_name_or_address);
				}else{
					StringBuilder sb=new StringBuilder();
					if(officeName!=null && officeName.length()>0)
						sb.append("Office Name,");
					if(address!=null && address.length()>0)
						sb.append(" Address,");
					if(latitude!=null && latitude.length()>0 && longitude!=null && longitude.length()>0 )
						sb.append(" Location,");
					if(sb.length()>0){
						sb=sb.deleteCharAt(sb.length()-1);
					}
					
				}
				if(refineParams!=null){
					updateDynamicRefines(refineParams.get("office"),searchParams);
				}
			}
			if(address!=null && address.length()>0){
				// Outside the US the entry holds a picked city, so it is sent as city with the
				// country code.
				if(countryCode!=null && !"US".equalsIgnoreCase(countryCode)){//Non US Address
					searchParams.put("city", address);
					searchParams.put("country", countryCode);
				}else{ //US Address
					searchParams.put("address",address);
				}
			}
			if(latitude!=null && latitude.length()>0)	
				searchParams.put("latitude",latitude);
			if(longitude!=null && longitude.length()>0)
				searchParams.put("longitude",longitude);
			// Every new search asks for the first page, starting at index "1".
			searchParams.put("resultsize", resultSize);
			searchParams.put("startindex","1");
			searchParams.put("showJSON",false);
			if(errorMessage==null){
				fetchServerData(searchParams);
			} else {
				ProjectUtil.doAlertDialog(errorMessage,DynamicOfficeAgentSearch.this,false);
			}	
		}
	}
	/**
	 * Puts each filter's server parameter with its selected value; a later filter with the same
	 * parameter overwrites an earlier one.
	 */
	private void updateDynamicRefines(List<SingleSelect> singleSelectlist,Map<String,Object>searchParams) {
		if(singleSelectlist!=null) {
			for(SingleSelect dr:singleSelectlist) 
				searchParams.put(dr.getserverParameter(), dr.getSelected().getValue());
		}
	}
	public void listenVoice(View b)
    {
        Intent myIntent = new Intent();
        // The voice activity is started by class name; its result arrives in onActivityResult.
        myIntent.setClassName(this,"com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(myIntent, VOICE_RECO_REQUEST_CODE);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        
        // Only a successful result with the voice request code is used; the returned Address is
        // shown in the current tab's address field.
        if(requestCode==VOICE_RECO_REQUEST_CODE && resultCode==RESULT_OK)
        {
        	Address addr = (Address)returnedIntent.getSerializableExtra("RETPARAM");
        	addressField.setText(addr.getDisplayAddress());
        }
        
        
    }
	public void listenGPS(View b) {
		// Asks for coarse location with an explanation when it is not granted. Once granted, the
		// last known fix is read and the current-location text written, which onSearch turns into
		// coordinates. Without a fix the field stays unchanged.
		if( !RequestPermissionHandler.isPermissionGranted(this,Manifest.permission.ACCESS_COARSE_LOCATION)){
			List<RequestPermissionHandler.PermissionAndExplanation> lstPAE = new ArrayList<RequestPermissionHandler.PermissionAndExplanation>();

			String deniedExplanation = getString(R.string.developer_request_gps_access);

			String goToSettingsExplanation =  getString(R.string.developer_assist_gps_setting);

			lstPAE.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title),	Manifest.permission.ACCESS_COARSE_LOCATION, deniedExplanation, goToSettingsExplanation));

			mRequestPermissionHandler.requestPermission(this, lstPAE, 102, new RequestPermissionHandler.RequestPermissionListener() {
				@Override
				public void onSuccess() {
					curentLocation = gpsManager.getBestLastKnownLocation(DynamicOfficeAgentSearch.this);
					if(curentLocation !=null){
						addressField.setText(R.string.current_location);
					}
				}

				@Override
				public void onFailed() {

				}
			});
		} else {
			curentLocation = gpsManager.getBestLastKnownLocation(this);
			if(curentLocation !=null){
				addressField.setText(R.string.current_location);
			}
		}
	}
	
	/**
	 * Does nothing until onCreate has set addressField.
	 */
	public void clearAddress(View b){
		if(addressField!=null)
			addressField.setText("");
		
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	@Override
	public void onTabChanged(String tabId) {
		setTabColor();
		View loctionLinearlayout=null;
		if("AGENT".equalsIgnoreCase(tabId)){
			String location=ProjectUtil.textFromEntry((EditText)findViewById(R.id.tab2).findViewById(R.id.addressField));
			boolean enabled=((EditText)findViewById(R.id.tab2).findViewById(R.id.addressField)).isEnabled();
			loctionLinearlayout=findViewById(R.id.tab1).findViewById(R.id.locationlinearLayout);
			addressField = (EditText) findViewById(R.id.tab1).findViewById(R.id.addressField);
			
			addressField.setText(location);
			addressField.setEnabled(enabled);
			addressField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
		        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		        	if(actionId == EditorInfo.IME_ACTION_SEARCH){
		        		onSearch(v);
		        	}
		        	return false;
		        }
			});
			
		} else if("OFFICE".equalsIgnoreCase(tabId)){
			String location=ProjectUtil.textFromEntry((EditText)findViewById(R.id.tab1).findViewById(R.id.addressField));
			boolean enabled=((EditText)findViewById(R.id.tab1).findViewById(R.id.addressField)).isEnabled();
			loctionLinearlayout=findViewById(R.id.tab2).findViewById(R.id.locationlinearLayout);
			addressField = (EditText) findViewById(R.id.tab2).findViewById(R.id.addressField);
			addressField.setText(location);
			addressField.setEnabled(enabled);
			addressField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
		        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		        	if(actionId == EditorInfo.IME_ACTION_SEARCH){
		        		onSearch(v);
		        	}
		        	return false;
		        }
			});
		}
		// Name-only modes hide the location row and return before the watcher is attached.
		if(screenModeInt!=SCREEN_MODE_AGENT_OFFICE_NAME_ONLY && screenModeInt!=SCREEN_MODE_OFFICE_NAME_ONLY && screenModeInt!=SCREEN_MODE_AGENT_NAME_ONLY){
			loctionLinearlayout.setVisibility(View.VISIBLE);
		}
		else{
			loctionLinearlayout.setVisibility(View.GONE);
			return;
		}
		final View gps=loctionLinearlayout.findViewById(R.id.GPSLocator);
		final View clear=loctionLinearlayout.findViewById(R.id.ClearAddr);
		
		// Shows the clear button and hides GPS while the field has text, and the reverse when it
		// is empty.
		addressField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//not used
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Not used
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					clear.setVisibility(View.VISIBLE);
					gps.setVisibility(View.GONE);
				}
				else{
					clear.setVisibility(View.GONE);
					gps.setVisibility(View.VISIBLE);
				}
			}
		});
	
	}
	
	/**
	 * Pairs a country code (value) with its display name; toString returns the name so the default
	 * ArrayAdapter text is readable.
	 */
	class DataHolder{
		String name="";
		String value="";
		public DataHolder(String value, String name){
			this.value=value;
			this.name=name;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return name;
		}
	}
	/**
	 * Opens flags/<filename> from the assets; a missing or unreadable file prints the exception
	 * and returns null, and the stream is closed in finally either way.
	 */
	private Bitmap getBitmapFromAsset(String filename) {
		AssetManager am = this.getAssets();
		InputStream is = null;
	    Bitmap bitmap=null;
		try {
			is=am.open("flags/" + filename);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	/**
	 * Applies the same country to both tabs' flag views, keeping their tags in step.
	 */
	private void setCountryFlag(String countryCode) {
		ImageView flag1= (ImageView)findViewById(R.id.tab1).findViewById(R.id.countrySelect);
		ImageView flag2= (ImageView)findViewById(R.id.tab2).findViewById(R.id.countrySelect);
		setCountryFlag(countryCode, flag1);
		setCountryFlag(countryCode, flag2);
	}
	private void setCountryFlag(String countryCode,ImageView flag1) {
		// The tag is set before the null check, so a null code also clears the stored country; a
		// code without a flag asset keeps its tag but hides the view.
		flag1.setTag(countryCode);
		if(countryCode==null){
			flag1.setVisibility(View.INVISIBLE);
			return;
		}
		String fileName=countryCode.toLowerCase() + ".png";
	    Bitmap b=getBitmapFromAsset(fileName.toLowerCase());
	    if(b!=null){
	    	// The flag is scaled to a square of ProjectUtil.getPixels(60) on each side.
	    	Bitmap b1 = Bitmap.createScaledBitmap(b,ProjectUtil.getPixels(60),ProjectUtil.getPixels(60), true);
	    	flag1.setImageBitmap(b1);
			flag1.setVisibility(View.VISIBLE);
	    }else{
	    	flag1.setVisibility(View.INVISIBLE);
	    }
	}
}
