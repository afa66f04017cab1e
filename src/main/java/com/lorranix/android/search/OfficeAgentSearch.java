/*
 * Drives a two-tab search screen for agents and offices, where each tab collects a name plus an
 * address or the current location. onCreate wires the tabs and buttons, onSearch checks the
 * entries and builds a parameter map, and fetchServerData sends it to the agent or office action
 * chosen by the current tab. A response with several candidate addresses opens a picker, whose
 * choice rewrites the map and searches again. Any other successful response is stored in the
 * shared data dictionary and handed to the results screen. The location from the GPS callbacks and
 * the active address field are state shared across these steps.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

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
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab index 0 is the agent tab and 1 is the office tab throughout; the "mode" extra, the current
 * tab and the choice of search action all follow that numbering.
 */
public class OfficeAgentSearch extends AppActivity implements GPSCallback,TabHost.OnTabChangeListener,View.OnClickListener{
	/**
	 * Request code that onActivityResult checks to recognise the reply from the voice activity.
	 */
	private final static int VOICE_RECO_REQUEST_CODE = 0;
	private GPSManager gpsManager = null;
	/**
	 * Holds the latest fix from onGPSUpdate or listenGPS; onSearch reads it only when the address
	 * field holds the current-location text.
	 */
	private Location curentLocation = null;
	/**
	 * Points at the address field of the active tab; onTabChanged swaps it so voice and location
	 * results land in the visible tab.
	 */
	private EditText addressField = null;
	protected SearchProvider server = null;
	/**
	 * Holds the address picker currently shown; its item listener cancels it before searching
	 * again.
	 */
	protected AlertDialog dialog = null;
	TabHost tabHost = null;
	private int mode = 0;
	/**
	 * Page size, sent as "resultsize" with every search.
	 */
	private int resultSize = 10;
    /**
     * Receives the permission results that onRequestPermissionsResult forwards, so the listener
     * passed in listenGPS learns the outcome.
     */
    RequestPermissionHandler mRequestPermissionHandler;
	/* Method call by Android to check for low memory. */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		CrashReporter.Log("LOW MEMORY CALLED");
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Opens the analytics session that onStop closes; a session resumed within 30*60*1000 =
	    // 1,800,000 ms (30 minutes) counts as the same one.
	    FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));
	    FlurryAgent.setContinueSessionMillis(30*60*1000);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	 public void onResume() {
	  super.onResume();
	  // Location updates run only while the activity is in the foreground; onPause stops them and
	  // removes the callback again.
	  gpsManager.startListening(getApplicationContext());
	  gpsManager.setGPSCallback(this);
	 }

	 @Override
	 public void onPause() {
	  super.onPause();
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
		finish();
	}
	
	@Override
    public void onRestart() {
	 super.onRestart();
	}

	@Override
	public void onGPSUpdate(Location location) {
		// Only stores the fix and leaves the field text unchanged, so a search uses it only if the
		// field already shows the current-location text.
		curentLocation = location;
	}

	// Called when the activity is created; builds the agent and office tabs.
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the helper reports the app as killed, onCreate returns before any view is set, and
		// every step below is skipped.
		if(ProjectUtil.isAppKilled(OfficeAgentSearch.this))return;
		this.setContentView(R.layout.agent_office_home);
		server = SearchProvider.getInstance();
		gpsManager = new GPSManager();
        mRequestPermissionHandler=new RequestPermissionHandler();
		tabHost = (TabHost) findViewById(R.id.tabhost1);

		/*
		 * Location
		 */
		View mLoction = findViewById(R.id.tab1).
				findViewById(R.id.GPSLocator);
		// Both tabs carry locator and voice buttons with the same ids, so onClick handles each
		// pair alike without knowing which tab was tapped.
		mLoction.setOnClickListener(this);
		mLoction = findViewById(R.id.tab2).
				findViewById(R.id.GPSLocator);
		mLoction.setOnClickListener(this);
		
		View mSearch = findViewById(R.id.agentSearch);
		mSearch.setOnClickListener(this);
		mSearch = findViewById(R.id.officeSearch);
		mSearch.setOnClickListener(this);
		/*
		 * Voice reco
		 */
		View mVoice = findViewById(R.id.tab1). findViewById(R.id.voiceReco);
		mVoice.setOnClickListener(this); 
		mVoice = findViewById(R.id.tab2).
		findViewById(R.id.voiceReco);
		mVoice.setOnClickListener(this);
		
		 // Finds the first AddrField in the layout; onTabChanged later repoints it to the active
		 // tab's field.
		 addressField = (EditText) findViewById(R.id.AddrField);
		
		tabHost.setup();
		TabHost.TabSpec agentSpec = tabHost.newTabSpec("AGENT").setIndicator(
				getLayout(getString(R.string.agent_str)))
				.setContent(R.id.tab1);	
		
		TabHost.TabSpec officeSpec = tabHost.newTabSpec("OFFICE")
		.setIndicator(getLayout(getString(R.string.office_str)))
				.setContent(R.id.tab2);
		tabHost.addTab(agentSpec);
		tabHost.addTab(officeSpec);
		
		final TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		// Only the two tabs just added are sized; the title lookup uses the platform's title id,
		// and an indicator without such a view is skipped.
		for (int i = 0; i<2; i++) {
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
			TextView tv = (TextView) tw.getChildAt(i).findViewById(android.R.id.title); 
			if(tv==null) continue;
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextSize(25);
		}			
		tabHost.setOnTabChangedListener(this);
		// The "mode" extra picks the starting tab and defaults to 0, the agent tab.
		mode=getIntent().getIntExtra("mode", 0);
		
		tabHost.setCurrentTab(mode);
		setTabColor();
		addHeaderBar();

	}

	
	/* Build the tab indicator view with the given title */ 
	private View getLayout(String title)
	{
		// The indicator is inflated from tabs_header, and its R.id.title view is the one
		// setTabColor restyles on each tab change.
		View texView =View.inflate(this, R.layout.tabs_header,null);
		((TextView)texView.findViewById(R.id.title)).setText(title);
		return texView;
		
	}
	
	
	/**
	 * Gives the tab at the current index bold text and the selected background, and all other tabs
	 * plain text and the unselected background; the text is black either way.
	 */
	private void setTabColor() {
		if(tabHost==null)return;
		TextView tv = null;
		int tabCount = tabHost.getTabWidget().getChildCount();
		final TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		for(int i=0;i<tabCount;i++){
			tv = (TextView) tw.getChildAt(i).findViewById(R.id.title);
		  if(i == tabHost.getCurrentTab()){
		    tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(Color.BLACK);
           tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_style_select);

		  }else{
			tv.setTypeface(Typeface.DEFAULT);
			tv.setTextColor(Color.BLACK);
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_style_unselect);

		  }
		}
	}
	
	/**
	 * Applies the home brand's header colour and image to the header bar, using the bundled
	 * login_header image when the brand has none; without a header bar or a brand nothing changes.
	 */
	protected void addHeaderBar(){
		 ViewGroup vg = ((ViewGroup)findViewById(R.id.HeaderBar));
		 if(vg ==null)return;
		 BrandingInformation bi = SearchProvider.getHomeBrand();
		 if(bi !=null){
			 vg.setBackgroundColor(bi.getHeaderColor());
			 Drawable header =null;
			 Bitmap b = bi.getHeaderImage();
			 if(b!=null)
				header  = new BitmapDrawable(getResources(), b);
			 if(header ==null){
				 b = BitmapFactory.decodeResource(getResources(), R.drawable.login_header);
				 header  = new BitmapDrawable(getResources(), b);
			 }
			 if(header !=null){
				 ImageView logo = ((ImageView)vg.findViewById(R.id.headerimage));
				 logo.setImageDrawable(header);
			 }
		 }
	}
	/*
	 * Handles clicks on the voice, location and search buttons.
	 */
			
	public void onClick(View view) {
		
		// Dispatches by view id alone; the voice and locator ids occur in both tabs, and the two
		// search buttons both lead to onSearch.
		int id = view.getId();

		if(id == R.id.voiceReco)
		{
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice");
			listenVoice(view);
		} 
		else if (id == R.id.GPSLocator)
		{
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Location");
			listenGPS(view);
		}
		else if (id == R.id.agentSearch || id==R.id.officeSearch)
		 {
		      onSearch(view);
		  }
	}
	
	/**
	 * The anonymous SearchRunnable keeps serverResponse as shared state: doSearch fills it and
	 * doneLoading acts on it. An error message takes priority, an address list opens the picker,
	 * and otherwise the results screen is started.
	 */
	protected void fetchServerData(final Map<String,Object> searchParams) {
		SearchRunnable sr = new SearchRunnable(this, 1, 
				getString(R.string.retrieving_str) 
				
		) {
			Response serverResponse =null;
    		@Override
    		protected void doneLoading()
    		{
				// A null response ends here with nothing shown to the user.
				if(serverResponse ==null)return;
				String errormessage=serverResponse.getError()!=null?serverResponse.getError().getErrorMessage():null;
    			if(errormessage!=null && errormessage.length()>0){
    				OfficeAgentSearch.this.showError(errormessage);
    				return;
    			}
				Addresses addressList= serverResponse!=null?serverResponse.getAddresses():null;
				if(addressList!=null){
					// several matching addresses: let the user pick one
					setupaaAddressSelectionScreen(addressList,searchParams);
				}else{
					int agentOffice = tabHost.getCurrentTab();
					searchParams.put("mode", agentOffice);
					// This value matches the key under which the response is put into the data
					// dictionary two lines below.
					searchParams.put("chacheParam", "agentofficeResults");
					Intent agentOfficeResults = ProjectUtil.getIntentForFilterString(OfficeAgentSearch.this, "OfficeAgentSearchResult", 
							searchParams);
					DataDictionary.getInstance().putData("agentofficeResults", serverResponse);
					OfficeAgentSearch.this.startActivity(agentOfficeResults);
				}
    		}
    		@Override
    		protected void doSearch()
    		{
    			// Tab 1 queries the office action; any other index queries the agent action.
    			if(tabHost.getCurrentTab() ==1){
    				serverResponse = server.getOfficeAgentList("OfficeSearch.action", searchParams);
    			}else{
    				serverResponse = server.getOfficeAgentList("AgentSearch.action", searchParams);
    			}
    		}
    	};
    	sr.go();
	}
	protected void showError(String errormessage) {
		ProjectUtil.doAlertDialog(errormessage, this, false);
	}
	/**
	 * Shows a non-cancelable list of candidate addresses, and nothing at all when the list is null
	 * or empty. Picking one rewrites searchParams in place and calls fetchServerData again, which
	 * can open another picker.
	 */
	private void setupaaAddressSelectionScreen(Addresses addressList, final Map<String,Object> searchParams) {
		
		List<Address> al = addressList!=null?addressList.getAddressList():null;
		
		if(al !=null && al.size()>0){
			
			View addressView = View.inflate(this, R.layout.address_selection_screen, null);

			ListView lv = (ListView) addressView.findViewById(R.id.addressList);

			lv.setAdapter(new MultiAddressAdapter(al));
			
			//Set the callback.
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			    @Override 
			    public void onItemClick(AdapterView<?> myAdapter,  
			                            View myView, int position, long mylng) { 
			    	Address curobj = (Address) myAdapter.getItemAtPosition(position);
			    	
			    	dialog.cancel();

			    	// Drops the coordinates and the free-text address so the next search goes by
			    	// the picked address's parts only.
			    	searchParams.remove("latitude");
			    	searchParams.remove("longitude");
			    	searchParams.remove("address");
			    	
			    	String str = curobj.getStreet();
			    	
			    	String zip = curobj.getZip();
			    	
			    	String cty = curobj.getCity();
			    	
			    	String st = curobj.getState();
			    	StringBuilder sb = new StringBuilder();
					sb.append(str);
					sb.append(", ");
					sb.append(cty);
					sb.append(",");
					sb.append(st);
					sb.append(" ");
					sb.append(zip);
					String hside =null;
					String street=null;
			    	String temp[] = null;
			    	if(str !=null && str.trim().length()>0) temp = str.split(" ");
			    	if(temp !=null && temp.length>0)
			    	{
			    		// a leading numeric token is the house number, otherwise "0"
			    		hside=temp[0].matches("^\\d+$")?temp[0]:"0";
			    		
			    		
			    		// For "12 Main St", temp[0] is "12", so number becomes "12" and street
			    		// becomes "Main St", but the street parameter below still gets the full
			    		// "12 Main St". For "Main St", there are no leading digits, so number is
			    		// "0" and street is the trimmed line. replace removes every occurrence of
			    		// the number, not only the leading one.
			    		street = temp[0].matches("^\\d+$")?str.replace(temp[0],""):str;
			    		street = street.trim();
			    	}else{
			    		street=null;
			    	}
			    	//number
			    		if(hside!=null && hside.length()>0)
			    			searchParams.put("number", hside);
			    		else
			    			searchParams.remove("number");
			    	
			    	//zip
			    		if(zip !=null && zip.length()>0)
			    			searchParams.put("zip", zip);
			    		else
			    			searchParams.remove("zip");
			    	//street name: the trimmed line when no house number was found, otherwise the full line
			    		if((street!=null && street.length()>0)||(str!=null &&str.length()>0))
			    		searchParams.put("street", ("0".equalsIgnoreCase(hside))?street:str);
			    		else
			    			searchParams.remove("street");
			    	//city
			    		if(cty !=null && cty.length()>0)
			    			searchParams.put("city", cty);
			    		else
			    			searchParams.remove("city");
			    	//state
				    	if(st !=null && st.length()>0)
				    		searchParams.put("state", st);
				    	else
				    		searchParams.remove("state");
				 //after populating the parms call the server
			    	fetchServerData(searchParams);
			        
			    } 
			    
			}); 
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
				
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.select_address);
				builder.setView(addressView);
				builder.setCancelable(false);

				// Cancel only closes the picker; searchParams keep their values and no search is
				// made.
				builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				 dialog = builder.create();
				dialog.show();
		}
	}

	/**
	 * Builds a fresh parameter map from the active tab. The agent tab needs a first name, a last
	 * name, an address or coordinates, and the office tab needs an office name, an address or
	 * coordinates. Otherwise an alert shows the tab's message and no request is sent.
	 */
	private void onSearch(View v) {
		FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Office Agent Search");
		if(tabHost==null)return;
		String err = null;

    	Map<String,Object> searchParams = new HashMap<String,Object>();
        int agentOffice = tabHost.getCurrentTab();
    	/*
		 * get location parameters.
		 */
        	String AddrString = ProjectUtil.textFromEntry(addressField);
		// Did user click current location?
		String lati = "";
		String longi = "";

		// The comparison ignores case. With no fix yet, latitude, longitude and address all end up
		// empty, so the search then passes only if a name was entered.
		if (this.getString(R.string.current_location).equalsIgnoreCase(AddrString))
		{
			if (curentLocation != null)
			{
				lati = "" + curentLocation.getLatitude();
				longi = "" + curentLocation.getLongitude();
			}
			AddrString = "";
		}
		

		if(agentOffice ==0){
		//param for agent
    	View tab1 = findViewById(R.id.tab1);
        EditText fNameEdit = (EditText)tab1.findViewById(R.id.fName);

        EditText lNameEdit = (EditText)tab1.findViewById(R.id.lName);
        
        String fName = ProjectUtil.textFromEntry(fNameEdit);
        String lName = ProjectUtil.textFromEntry(lNameEdit);
        
        if(fName !=null && fName.length()>0){
        	searchParams.put("fName", fName);
        } 
        if(lName !=null && lName.length()>0){
        	searchParams.put("lName", lName);
        } 
        
        StringBuilder htrackStr = new StringBuilder();
        // Any single non-empty input passes. For a first name and an address, htrackStr becomes
        // "First Name, Address" once the trailing comma is deleted.
        if((lati!=null && lati.length()>=1) || (longi!=null && longi.length()>=1) || (AddrString !=null && AddrString.length()>=1) || (fName !=null && fName.length()>=1) || (lName !=null && lName.length()>=1)){
        	
            if(fName !=null && fName.length()>0){
            	htrackStr.append("First Name,");
            } 
            if(lName !=null && lName.length()>0){
            	htrackStr.append(" Last Name,");
            } 
            if(AddrString !=null && AddrString.length()>0){
            	htrackStr.append(" Address,");
            } 
            if(lati!=null && lati.length()>0 && longi!=null && longi.length()>0){
            	htrackStr.append(" Location,");
            } 
            if(htrackStr.length()>0) htrackStr.deleteCharAt(htrackStr.length()-1);
        }else{
        	err = getString(R.string.enter_first_name_last_or_address);
        }

        }else{
        	//param for office
        	View tab2 = findViewById(R.id.tab2);
            EditText offNameEdit = (EditText)tab2.findViewById(R.id.officeName);
            String offName = ProjectUtil.textFromEntry(offNameEdit);
        	
            if(offName !=null &&offName.length()>0)searchParams.put("officename",offName);
            
            // Same check for the office tab; an office name alone, an address alone or the
            // coordinates alone are each enough.
            if((lati!=null && lati.length()>=1) || (AddrString !=null && AddrString.length()>=1) || (longi!=null && longi.length()>=1) || (offName !=null && offName.length()>=1)){
            	StringBuilder htrackStr = new StringBuilder();
            	
            	if(offName !=null && offName.length()>0){
            		htrackStr.append("Office Name,");
            	} 
            	if(AddrString !=null && AddrString.length()>0){
            		htrackStr.append(" Address,");
            	} 
            	if(lati!=null && lati.length()>0 && longi!=null && longi.length()>0){
            		htrackStr.append(" Location,");
            	} 
            	if(htrackStr.length()>0) htrackStr.deleteCharAt(htrackStr.length()-1);
            }
            else err =getString(R.string.office_name_or_address);
        }
        
        
        // These shared parameters are added for both tabs, but the map is sent only when the check
        // above found no error.
        if(AddrString!=null && AddrString.length()>0)searchParams.put("address",AddrString);
        if(lati!=null && lati.length()>0)searchParams.put("latitude",lati);
        if(longi!=null && longi.length()>0)searchParams.put("longitude",longi);
        // The page size goes in as an Integer, startindex "1" asks for the first page, and
        // showJSON is stored as a Boolean.
        searchParams.put("resultsize",resultSize);
        searchParams.put("startindex","1");
        searchParams.put("showJSON",false);

        //if all good call the server here:
        if(err==null){
        	fetchServerData(searchParams);
        }else{
        	ProjectUtil.doAlertDialog(err, this, false);
        }
	}
	
	/**
	 * Starts the voice recognition activity by class name; its reply comes back through
	 * onActivityResult under VOICE_RECO_REQUEST_CODE.
	 */
	public void listenVoice(View view)
	{
		Intent intent = new Intent();

		intent.setClassName(
				OfficeAgentSearch.this, 
				"com.lorranix.android.util.VoiceRecognitionActivity");

		startActivityForResult(intent, VOICE_RECO_REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Only a successful voice reply is used. Its "RETPARAM" extra must be a serialized
		// Address, whose display text replaces the active address field.
		if(requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK)
		{
			Address addr = (Address)intent.getSerializableExtra("RETPARAM");
			addressField.setText(addr.getDisplayAddress());
		}
	}
	
	public void listenGPS(View view)
	{

        // Without coarse location permission, the handler asks first with request code 102 and
        // runs the same lookup in onSuccess; a refusal leaves the field as it was.
        if(!RequestPermissionHandler.isPermissionGranted(this,Manifest.permission.ACCESS_COARSE_LOCATION)){
            List<RequestPermissionHandler.PermissionAndExplanation> permissionWithExplanationList = new ArrayList<>();
            permissionWithExplanationList.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.developer_request_gps_access), getString(R.string.developer_assist_gps_setting)));

            mRequestPermissionHandler.requestPermission(this, permissionWithExplanationList, 102, new RequestPermissionHandler.RequestPermissionListener() {
                @Override
                public void onSuccess() {
                    // Takes the last known fix at once instead of waiting for onGPSUpdate. The
                    // field shows the current-location text only when a fix exists, and onSearch
                    // looks for exactly that text.
                    curentLocation = gpsManager.getBestLastKnownLocation(OfficeAgentSearch.this);
                    if(curentLocation != null)
                    {
                        addressField.setText(R.string.current_location);
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }else{
            curentLocation = gpsManager.getBestLastKnownLocation(this);
            if(curentLocation != null)
            {
                addressField.setText(R.string.current_location);
            }
        }

	}
	 @Override 
	    public void onAttachedToWindow() { 
	            super.onAttachedToWindow(); 
	            Window window = getWindow(); 
	            // Requests a 32-bit RGBA window format for this screen.
	            window.setFormat(PixelFormat.RGBA_8888); 
	    } 

	@Override
	public void onTabChanged(String tabId) {
		// Restyles the tabs first, then carries the address text over from the tab being left, so
		// both tabs share one entry.
		setTabColor();
		String entryStr;
		if ("AGENT".equalsIgnoreCase(tabId)) {
			// get the address entered in the office screen, and copy to agent
			EditText offName = (EditText)findViewById(R.id.tab2).findViewById(R.id.AddrField);
			entryStr = ProjectUtil.textFromEntry(offName);
			// addressField is repointed here, so later voice and location results go to the agent
			// tab's field.
			addressField = (EditText)findViewById(R.id.tab1).findViewById(R.id.AddrField);
			addressField.setText(entryStr);
		} else if ("OFFICE".equalsIgnoreCase(tabId)) {
			BrandingInformation bi = SearchProvider.getHomeBrand();
			int level = (bi!=null?bi.getBrandLevel():0); 
			// Brand levels 2 and 3 skip the office form: its content is hidden and the results
			// screen opens directly in mode 1 with no search parameters. Without a brand, the
			// level counts as 0 and the form stays.
			if (level ==2 || level ==3){
				View tab2 = findViewById(R.id.tab2);
				tab2.setVisibility(View.GONE);
				Intent serarchIntnet = ProjectUtil.getIntentForFilterString(this, "OfficeAgentSearchResult", null);
			    serarchIntnet.putExtra("mode", 1);
			    startActivity(serarchIntnet);
			}	else{	
				// get the address entered in the agent screen, and copy to office
				EditText agentAddr = (EditText)findViewById(R.id.tab1).findViewById(R.id.AddrField);
				entryStr = ProjectUtil.textFromEntry(agentAddr);
				addressField = (EditText)findViewById(R.id.tab2).findViewById(R.id.AddrField);
				addressField.setText(entryStr);
			}
		}
	}
}
