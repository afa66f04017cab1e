/*
 * Shows one property listing taken from a cached search result set and lets the user page to
 * neighbouring listings, browse photos, add an open house to the calendar, and share, save or map
 * the listing. onCreate looks up the PlaceResults cached in DataDictionary under the intent's key
 * and picks the place at the current position, or a unit inside a Location. It passes that place
 * to continuePropertyScreenBuilding, which inflates the layout and runs the header, navigation,
 * photo, open-house, basic-info and dynamic-content builders in that order. The dynamic section is
 * built from the property's Header, SubHeader and ContentHeader tree, and tappable titles are tied
 * to their collapsible content through ids taken from the shared currentId counter. Network-backed
 * actions run through SearchRunnable: they fetch in doSearch and update the UI in doneLoading,
 * reading the shared currentDisplayProperty, results and _brandConfig fields.
 */
package com.lorranix.android.results.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceIterator;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.IResultDetail;
import com.lorranix.android.results.PicPageAdapter;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyDetailsV2 extends AppActivity implements IResultDetail{
	
	/**
	 * Glide request manager bound to this activity in onCreate; every remote image on the screen
	 * (section icons, action images, display-block icons, header image) is loaded through it.
	 */
	private RequestManager glide;

	/**
	 * Search type from the intent extra "searchtype" (default 0); passed back to callSearchResults
	 * after a sort option is picked.
	 */
	private int searchType;
	/**
	 * Type codes given to IterateListener; only PROPERTY_ITERATOR_NEXT is tested there, so any
	 * other value moves to the previous listing.
	 */
	protected static final int PROPERTY_ITERATOR_NEXT = 5 ;
	protected static final int PROPERTY_ITERATOR_PREVIOUS = 6;
	
	private static final String TAG = "PropertyDetails";

	/**
	 * Set true in onPause and false in onResume, so it reflects whether the activity is currently
	 * paused.
	 */
	private boolean showBigPhoto;	

	/**
	 * Brand background colour, or the app default when the property has no brand; recomputed for
	 * each listing shown and applied to the disclaimer block.
	 */
	int backgroundColor;
	private static final int RE_AUTHENTICATE_ACTION = 2;
	/**
	 * Brand text colour, or the app default; used for the disclaimer text.
	 */
	int textColor;
    /**
     * Listing now on screen; assigned only after checkError passes, and read by the photo, share,
     * save, map, call and next/previous handlers.
     */
    Property currentDisplayProperty=null;
    /**
     * Result set fetched from DataDictionary in onCreate; when nothing is cached under the key, no
     * place is picked and no layout is built.
     */
    PlaceResults results=null;
    
    /**
     * Both listeners are created once and reused for every listing; initNaviationButtons attaches
     * them only when a neighbour exists in that direction.
     */
    IterateListener itPrevious = new IterateListener(PROPERTY_ITERATOR_PREVIOUS,this);
	IterateListener itNext = new IterateListener(PROPERTY_ITERATOR_NEXT,this);
	
    protected SearchProvider searchprovider=null; 
    /**
     * Index of the place within results; read from the intent, then overridden by saved state.
     */
    int currentPosition=0;
    /**
     * Unit index inside a Location result, used only when the place at currentPosition is a
     * Location.
     */
    int currentUnit=0;
    
    /**
     * Brand of the listing on screen, or null; supplies the header image and the brand code sent
     * with sharing requests.
     */
    private BrandingInformation _brandConfig;
    
    protected PagerAdapter adapter;
    private ViewPager viewPager=null;
    
    /**
     * Row shading flag for name/value rows: flipped after every table or indented-list row and
     * reset to true after each sub-header, so every sub-section starts with a shaded row.
     */
    private boolean tableBkg = true;
    /**
     * Next id handed out by addSubSectionTitle; it starts at 99 and only grows, also across
     * listings, so each title and its content layout share an id no other title on the screen
     * uses.
     */
    int currentId = 99;
    
    
	/**
	 * Resolves which listing to show from the intent, saved state and cached results, then builds
	 * the screen for it.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When ProjectUtil.isAppKilled reports true, the rest of setup is skipped and no content
		// view is set.
		if(ProjectUtil.isAppKilled(this)){
			return;
		}
		// Android requires window features to be requested before setContentView, which is called
		// later in continuePropertyScreenBuilding.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    currentPosition = getIntent().getIntExtra("searchpos", 0);
	    currentUnit = getIntent().getIntExtra("unitpos", 0);
	    // Saved values take precedence over intent extras; a missing key falls back to the intent
	    // value already held.
	    if(savedInstanceState != null){
	    	currentPosition = savedInstanceState.getInt("searchpos", currentPosition);
	    	currentUnit = savedInstanceState.getInt("unitpos", currentUnit);
	    }
		String chacheParam = getIntent().getStringExtra("chacheParam");
	    searchType = getIntent().getIntExtra("searchtype", 0);
		results = (PlaceResults)DataDictionary.getInstance().getData(chacheParam);
		
		searchprovider = SearchProvider.getInstance();
		// When the no-argument lookup returns null, the provider is obtained with the application
		// instead.
		if(searchprovider == null){
			searchprovider = SearchProvider.getInstance(getApplication());
		}
		glide =  Glide.with(this);
		AbstractPlace place = null;
		if (results!=null){
			place = results.getPlace(currentPosition);
		}
		// A Property is shown directly; for a Location the unit at currentUnit is cast to
		// Property. When no place is found, nothing is built.
		if(place!=null && place instanceof Property){
			continuePropertyScreenBuilding((Property)place);
		}else if(place!=null && place instanceof Location){
			continuePropertyScreenBuilding((Property)place.getPlace(currentUnit));
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the displayed listing's position through saveListingPosition so a recreated
		// activity can find it again.
		Log.i("Restore", "onSaveInstanceState: "+toString());
		saveListingPosition(outState, currentDisplayProperty);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("Restore", "onRestoreInstanceState: "+toString());
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Builds or rebuilds the whole screen for one listing; it runs at start-up and again after
	 * each next/previous move. setContentView replaces the previous layout, so every builder below
	 * starts from fresh views. The brand colours must be set before updateDynamicContent, because
	 * getDisclaimerView reads backgroundColor and textColor.
	 */
	private void continuePropertyScreenBuilding(Property ap){
		// On an error, a dialog is shown and the screen is left as it was, without changing
		// currentDisplayProperty.
		if(checkError(ap)){
			return;
		}
		setContentView(R.layout.kw_property_details_v2);
		_brandConfig = ap!=null ? ap.getBrand() : null;
		backgroundColor = _brandConfig!=null ? _brandConfig.getBackgroundColor() : getResources().getColor(R.color.app_background);
		textColor = _brandConfig!=null ? _brandConfig.getTextColor() :  getResources().getColor(R.color.app_text_color);
		
		currentDisplayProperty = ap;
		CrashReporter.logCrashLyticsLog("Currently viewing listing: "+currentDisplayProperty.getAddress());
		
		View root = findViewById(R.id.screenArea);
		root.setBackgroundColor(Color.WHITE);
		addHeaderBar(ap);
		
		initNaviationButtons(ap);
		
		setupPhoto(ap);
		setupOpenHouse(ap);
		setupBasicDisplay(ap);
		updateDynamicContent(ap);
		
	}

	/**
	 * Fills the dynamic area in a fixed order: the pre-approval ("PA") card, then the header
	 * sections, then the disclaimer at the bottom.
	 */
	private void updateDynamicContent(Property ap) {
		ViewGroup group = (ViewGroup) findViewById(R.id.dynamicDetailLayout);
		updateActionField(group, ap);
		updateHeadersData(group, ap);
		updateDisclimer(group, ap);
		
	}
	
	/**
	 * Walks the headers in order. A "display" header adds a section title and remembers its id,
	 * and an "action" header adds an action row. The sub-headers of every header except "PA" go
	 * into a container carrying the remembered id, so the title toggles them. The "PA" header is
	 * skipped here because updateActionField renders it.
	 */
	private void updateHeadersData(ViewGroup group, Property ap) {
		PropertyData propertyData = ap.getPropertyData();
		if(propertyData == null){
			return;
		}
		List<Header> headersList = propertyData.getHeaders();
		
		// An action header does not change this id, so its sub-headers' container reuses the id of
		// the last display title, or 0 when no display title came before.
		int sectionTitleId = 0;
		for(Header header : headersList){
			
			if("display".equalsIgnoreCase(header.getType())){
				String title = header.getDisplayName();
				sectionTitleId = addSectionTitle(group, title);
			}else if("action".equalsIgnoreCase(header.getType())&&(!header.getCode().equalsIgnoreCase("PA"))){
				addActionHeader(group, header.getActionItem());
			}
			
			if(header.getCode().equalsIgnoreCase("PA")){
				continue;
			}
			
			List<SubHeader> subHeaderList = header.getSubHeaders();
			updateSubHeaders(group, subHeaderList,sectionTitleId);		
		}
	}

	private int addSectionTitle(ViewGroup group, String title) {
		Log.d("PropertyDetails", "addSectionTitle: title: "+title);
		return addSubSectionTitle(group, title, null);
	}
	
	/**
	 * Builds a tappable title row, with an optional remote icon on the left, and reserves one id
	 * from currentId. Example: with currentId at 99 the row is tagged 99, 99 is returned and
	 * currentId becomes 100. The caller must give the content layout that id; otherwise a tap
	 * finds no view and does nothing.
	 */
	private int addSubSectionTitle(ViewGroup group, String title, Image img) {
		
		Log.d("PropertyDetails", "addSubSectiontitle: title: "+title);
		
		String imageURL = img != null ? img.getImageURL() : null;
		  
		LinearLayout sectionHeader = new LinearLayout(this);
		int tempCurrentId = currentId;
		currentId = currentId +1;
		if (imageURL!=null){
			sectionHeader.setOrientation(LinearLayout.HORIZONTAL);
			ImageView imageView = new ImageView(this);
			int imageSize = ProjectUtil.getPixels(30);
			// The icon URL carries the requested pixel size and the image's last-modified value as
			// query parameters, so a changed image produces a different URL.
			imageURL = imageURL+"?width="+imageSize+"&height="+imageSize+"&timestamp="+img.getLastModifed();
			Log.i("URL", imageURL);
			glide.load(imageURL).override(imageSize, imageSize).into(imageView);
			LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imgParams.gravity= Gravity.CENTER_VERTICAL;

			imgParams.setMargins(0, 0, ProjectUtil.getPixels(8), 0);
			sectionHeader.addView(imageView,imgParams);
		}
		TextView textView = new TextView(this);
		// This pixel value is used as vertical padding of the title and horizontal padding of the
		// row; the text size is set separately to 20 sp.
		int textSize = ProjectUtil.getPixels(10);
			textView.setText(title);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(0, textSize, 0, textSize);
			textView.setTextSize(20);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.WRAP_CONTENT), LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		sectionHeader.setPadding(textSize, 0, textSize, 0);
		sectionHeader.addView(textView,textParams);
		// the tag holds the id of the content layout this title toggles
		sectionHeader.setTag(tempCurrentId);

		sectionHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// findViewById searches the activity's content view, so it only finds the content
				// layout once that layout is attached; a null result is ignored.
				View contentView = findViewById((Integer) v.getTag());
				if(contentView == null){
					return;
				}
				if(contentView.getVisibility()==View.GONE){
					contentView.setVisibility(View.VISIBLE);
				}else{
					contentView.setVisibility(View.GONE);
				}
			}
		});
		
		group.addView(sectionHeader,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return tempCurrentId;
	}

	/**
	 * Inflates an action row showing the item's text and a remote image; tapping it opens
	 * actionvalue according to the item type.
	 */
	private void addActionHeader(ViewGroup group, ActionItem actionItem) {
		if (actionItem == null)
			return;
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View actionHeader = inflater.inflate(R.layout.property_detail_action_section, null, false);
		
		String displaytext = actionItem.getDisplaytext();
		String actionvalue = actionItem.getActionvalue();
		String contentType = actionItem.getType();
		String imageURL = actionItem.getImage().getImageURL();

		TextView textView = (TextView) actionHeader.findViewById(R.id.section_title);
		textView.setText(displaytext);
		
		ImageView icon = (ImageView) actionHeader.findViewById(R.id.action);
		
		// Final copies so the click listener can capture the values.
		final String type = contentType;
		final String actionvalues = actionvalue;
				
		actionHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Action Value "+actionvalues);
				Log.i(TAG, "Action Type "+type);
				// "WEBVIEW" opens the in-app web view with a header, "WEBVIEW_NO_HEADER" opens it
				// without one, and "BROWSER" opens the external browser; any other type does
				// nothing.
				if("WEBVIEW".equalsIgnoreCase(type)){
					ProjectUtil.openInternalWebView(PropertyDetailsV2.this, actionvalues,false,true);
				}else if("WEBVIEW_NO_HEADER".equalsIgnoreCase(type)){
					ProjectUtil.openInternalWebView(PropertyDetailsV2.this, actionvalues,false,false);
				}else if("BROWSER".equalsIgnoreCase(type)){
					ProjectUtil.openBrowser(PropertyDetailsV2.this, actionvalues);
				}
			}
		});

		int height = ProjectUtil.getPixels(30);
		int width = ProjectUtil.getPixels(120);
		// Requests the image at 120x30 converted to pixels; the same size is passed to override so
		// Glide decodes at that size.
		imageURL = imageURL + "?height=" + height + "&width=" + width;

		glide.load(imageURL).override(width, height).into(icon);
		
		group.addView(actionHeader);
		
	}

	
	/**
	 * Creates one vertical container whose id is the section title's id, so tapping that title
	 * toggles the whole container. A null list adds nothing, leaving the title with no target.
	 */
	private void updateSubHeaders(ViewGroup group, List<SubHeader> subHeaderList, int sectionTitleId) {
		if(subHeaderList==null){
			return;
		}
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setId(sectionTitleId);
		for(SubHeader subHeader : subHeaderList){
			
			// Sub-headers of type "action" are only logged; no view is added for them.
			if("action".equalsIgnoreCase(subHeader.getType())) {
				 Log.d(TAG, "updateSubHeaders: this should be an action");
			} else if(subHeader.getDisplayName() != null){
				// A named sub-header gets its own title row and a content layout carrying that
				// title's id, so it can be collapsed separately from its section.
				int subSectionTitleId = addSubSectionTitle(linearLayout, subHeader.getDisplayName(),subHeader.getDisplayImage());
				LinearLayout llayout = new LinearLayout(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				llayout.setId(subSectionTitleId);
				llayout.setOrientation(LinearLayout.VERTICAL);
				// Only named sub-sections can start hidden; the outer section container starts
				// visible.
				int visibility = subHeader.isExpanded() ? View.VISIBLE : View.GONE ;
				llayout.setVisibility(visibility);
				List<ContentHeader> contentHeaderList = subHeader.getContentHeader();
				if(contentHeaderList != null && contentHeaderList.size() > 0){
					for(ContentHeader contentHeader : contentHeaderList){
						updateContent(llayout,contentHeader);
					}
				}
				
				linearLayout.addView(llayout,params);
				
			}else{
				// Unnamed sub-headers place their content rows directly in the section container.
				updateContentHeader(linearLayout,subHeader.getContentHeader());
			}
			tableBkg = true;
		}
		group.addView(linearLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds every content header of the list to the group in order; a null list is only logged.
	 */
	private void updateContentHeader(ViewGroup group, List<ContentHeader> contentHeaderList) {
		if(contentHeaderList != null){
			for(ContentHeader contentHeader : contentHeaderList){
				updateContent(group,contentHeader);
			}
		}else{
			Log.d(TAG, "updateContentHeader: contentHeaderList is null");
		}
		
	}

	/**
	 * Renders one content header according to its display style. "paragraph" shows only the first
	 * string. "table" adds one shaded or plain row per map entry. "indented list" joins all
	 * strings into one row labelled with the header's display name. Any other style is only
	 * logged.
	 */
	private void updateContent(ViewGroup group, ContentHeader contentHeader) {
		ContentData cdata = null;
		if(contentHeader != null){
			cdata = contentHeader.getCdata();
		}
		if(cdata == null){
			return;
		}
		String contentDisplayStyle = cdata.getDisplayStyle();
		if ("paragraph".equalsIgnoreCase(contentDisplayStyle)){
			Log.d(TAG, "updateContent: paragraph");
			if(cdata.getContentData() != null && cdata.getContentData().size() > 0){
				addParagraphSection(group, cdata.getContentData().get(0));	
			}
		}else if ("table".equalsIgnoreCase(contentDisplayStyle)){
			Log.d(TAG, "updateContent: table");
			Map<String,String> tableContent = cdata.getlvContentDate();
			if(tableContent != null){
				// Rows appear in whatever iteration order the Map returned by getlvContentDate
				// has.
				for (Map.Entry<String, String> entry : tableContent.entrySet())
				{
					int padding = ProjectUtil.getPixels(5);
					final View nameValueUI = buildSingleNameValueUI(entry.getKey(), entry.getValue(), tableBkg);
					nameValueUI.setPadding(0, padding, 0, padding);
					group.addView(nameValueUI);
					tableBkg = !tableBkg;
				}
			}
		}else if("indented list".equalsIgnoreCase(cdata.getDisplayStyle())){
			Log.d(TAG, "updateContent: indented list");
			String key = contentHeader.getDisplayName();
			List<String> valueList = cdata.getContentData();
			if(valueList == null){
				return;
			}
			StringBuilder combinedData = new StringBuilder();
			String newLine = System.getProperty("line.separator");
			for(String value: valueList){
				combinedData.append(value);
				combinedData.append(newLine);
			}
			// Drops the trailing separator. On Android the separator is "\n", so ["A","B"] becomes
			// "A\nB\n" and then "A\nB".
			combinedData.setLength(combinedData.length()-1);
			int padding = ProjectUtil.getPixels(5);
			final View nameValueUI = buildSingleNameValueUI(key, combinedData.toString(), tableBkg);
			nameValueUI.setPadding(0, padding, 0, padding);
			tableBkg = !tableBkg;
			group.addView(nameValueUI);
		}else{
			Log.d(TAG, "updateContent: unsupported ->"+ contentDisplayStyle);
		}
		Log.d(TAG, "updateContent: contentData: "+cdata.getContentData());
	}

	/**
	 * Adds a text block with a show more/less toggle; a null paragraph adds nothing.
	 */
	private void addParagraphSection(ViewGroup group, String contentData) {
		
		if(contentData != null){
			View view = View.inflate(this, R.layout.text_with_more, null);
			final TextView tv = (TextView) view.findViewById(R.id.propertyDescription);
			final TextView btShowmore = (TextView) view.findViewById(R.id.btShowmore);
			
			tv.setText(contentData);
			
			btShowmore.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current button label decides the direction: when it reads show_more the
					// text expands to unlimited lines, otherwise it collapses back to 4 lines.
					if (btShowmore.getText().toString().equalsIgnoreCase(getString(R.string.show_more))) {
						tv.setMaxLines(Integer.MAX_VALUE);
						btShowmore.setText(R.string.show_less);
					} else {
						tv.setMaxLines(4);
						btShowmore.setText(R.string.show_more);
					}
				}
			});
			tv.setTextColor(Color.BLACK);
			
			group.addView(view);
		}
	}

	/**
	 * Renders the "PA" header as a card with up to three texts, each hidden when null. Tapping the
	 * card toggles a long text, and the button opens the action by type. Nothing is added when the
	 * header or its action item is missing.
	 */
	private void updateActionField(ViewGroup group, final Property ap) {
		final Header h = getHeaderByCode("PA", ap);
		if(h == null){
			return;
		}
		final View v  = View.inflate(this,R.layout.kw_details_pre_approval, null);
		final ActionItem ac= h.getActionItem();
		if(ac!=null){
		final TextView text1 = (TextView) v.findViewById(R.id.text1);
		final TextView text2 = (TextView) v.findViewById(R.id.text2);
		final Button text3 = (Button) v.findViewById(R.id.actionButton);
		String strtext1 = ac.getDisplaytext();
		String strtext2 = ac.getDisplaytext2();
		String strtext3 = ac.getDisplaytext3();
		if(strtext1!=null){
			text1.setText(strtext1);
			text1.setVisibility(View.VISIBLE);
		}else{
			text1.setVisibility(View.GONE);
		}
		if(strtext2!=null){
			text2.setText(strtext2);
			text2.setVisibility(View.VISIBLE);
		}else{
			text2.setVisibility(View.GONE);
		}
		if(strtext3!=null){
			text3.setText(strtext3);
			text3.setVisibility(View.VISIBLE);
		}else{
			text3.setVisibility(View.GONE);
		}
		View mainView = v.findViewById(R.id.layout1);
		mainView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final TextView tv = (TextView) v.findViewById(R.id.longText);
				// The long text is taken from the first string of the first content header of the
				// first sub-header; each step is null-checked, and when no string is found the
				// text stays hidden.
				if(tv.getVisibility()!=View.VISIBLE){
					List<SubHeader> sbHeader = h.getSubHeaders();
					SubHeader firstSubheader = sbHeader!=null && sbHeader.size()>0 ? sbHeader.get(0) : null;
					List<ContentHeader> ch = firstSubheader!=null ? firstSubheader.getContentHeader() : null;
					ContentHeader chValue = ch!=null && ch.size()>0 ? ch.get(0) : null;
					List<String> cdata = chValue!=null && chValue.getCdata()!=null ? chValue.getCdata().getContentData() : null;
					String value = cdata!=null && cdata.size()>0 ? cdata.get(0) : null;
					if(value!=null){
						tv.setText(value);
						tv.setVisibility(View.VISIBLE);
					}
				}else{
					tv.setVisibility(View.GONE);
				}
				
			}
		});
		text3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if("WEBVIEW".equalsIgnoreCase(ac.getType())) {
					ProjectUtil.openInternalWebView(PropertyDetailsV2.this, ac.getActionvalue(),false,true);
				} else if("WEBVIEW_NO_HEADER".equalsIgnoreCase(ac.getType())) {
					ProjectUtil.openInternalWebView(PropertyDetailsV2.this, ac.getActionvalue(),false,false);
				} else if("BROWSER".equalsIgnoreCase(ac.getType())) {
					ProjectUtil.openBrowser(PropertyDetailsV2.this, ac.getActionvalue());
				}
				
			}

		});
		// Full width with a 20 (converted) bottom margin to separate the card from the sections
		// below.
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		l.bottomMargin =ProjectUtil.getPixels(20);
		group.addView(v,l);
		}
	}
	
	/**
	 * Adds a shaded, full-width row with an empty label and value.
	 */
	private void addEmptyLine(ViewGroup group) {
		
		final View nameValueUI = buildSingleNameValueUI("", "", true);
		group.addView(nameValueUI,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	

	/**
	 * Builds one label/value row: the grey right-aligned label takes 40% of
	 * ProjectUtil.DEVICE_WIDTH and the black value takes 55%. Example: with a width of 1080 the
	 * columns are 432 and 594 pixels. bkgFlag adds the light grey shading.
	 */
	private View buildSingleNameValueUI(String value1, String value2, boolean bkgFlag) {
		LinearLayout nameValueLayout = new LinearLayout(this);
		int padding = ProjectUtil.getPixels(10);
		nameValueLayout.setOrientation(LinearLayout.HORIZONTAL);
		nameValueLayout.setPadding(padding, 0, padding, 0);
		
		if (bkgFlag) {
			nameValueLayout.setBackgroundColor(0xFFF4F4F6);
		}
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (ProjectUtil.DEVICE_WIDTH * 0.4),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (ProjectUtil.DEVICE_WIDTH * 0.55),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		TextView tv1 = new TextView(this);
		tv1.setTextColor(0xFF616161);
		tv1.setText(value1);
		tv1.setPadding(0, 0, padding, 0);
		tv1.setGravity(Gravity.RIGHT);
		nameValueLayout.addView(tv1, params1);
		
		TextView tv2 = new TextView(this);
		tv2.setTextColor(Color.BLACK);
		tv2.setText(value2);
		nameValueLayout.addView(tv2, params2);
	
		return nameValueLayout;
	}

	/**
	 * Returns the first header whose code matches case-insensitively, or null when there is no
	 * property data, no headers or no match.
	 */
	private Header getHeaderByCode(String code,Property ap){
		Header h=null;
		PropertyData pdata = ap.getPropertyData();
		List<Header> headers = pdata!=null? pdata.getHeaders() : null;
		int index=headers!=null ? headers.size() :0;
		if(index>0){
		for(Header h_t:headers){
			if(code.equalsIgnoreCase(h_t.getCode())){
				h = h_t;
				break;
			}
	}
	}
		return h;
		
}
	/**
	 * Shows the open-house banner for "OH" indicators, preferring long indicators over short ones.
	 * The banner starts hidden and appears only when an OH indicator has at least one schedule. It
	 * shows the indicator message and the first schedule's display text, and a tap opens the
	 * schedule picker. With several such indicators, the last one sets the text and click handler.
	 */
	private void setupOpenHouse(final Property currentProp) {
		final View container = findViewById(R.id.openHouselayout);
		container.setVisibility(View.GONE);

		Indicators inds = currentProp.getLongIndicators()!=null ? currentProp.getLongIndicators():currentProp.getShortIndicators();
		if(inds != null){
			List<Indicator> indList = inds.getIndicators();
			for(final Indicator ind : indList){
				String type = ind.getType();
				if ("OH".equals(type)){
					List<OpenHouseSchedules> schList = ind.getSchedules();
					OpenHouseSchedules sch = null;
					if(schList != null && schList.size() > 0){
						sch = schList.get(0);
					}
					if(sch != null){
						int backgroundColor;
						if(currentProp != null){
							String color = SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor();
							backgroundColor = Color.parseColor(color);
						}else{
							backgroundColor = getResources().getColor(R.color.app_header_background);
						}
						container.setVisibility(View.VISIBLE);
						TextView text= (TextView) container.findViewById(R.id.openhouseMessage);
						final TextView text1= (TextView) container.findViewById(R.id.openhouseTime);
						container.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								handleAction(ind,currentProp);
							}
						});
						
						text.setText(ind.getMessage());
						text1.setText(sch.getDisplay());
					}

				}
			}
		}
	}
	
	/**
	 * Binds the listing's photos through PicPageAdapter and hides the pager when there are none.
	 */
	private void setupPhoto(Property ap) {
		viewPager = (ViewPager) findViewById(R.id.photos);
		adapter = new PicPageAdapter(this, ap);
		if (adapter.getCount()>0){
			viewPager.setVisibility(View.VISIBLE);
		}else{
			viewPager.setVisibility(View.GONE);
		}
		viewPager.setAdapter(adapter);
	}
	
	/**
	 * ViewPager clamps the index, so at the first or last photo the page stays where it is.
	 */
	public void previousImage(View v){
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
	}
	
	public void nextImage(View v){
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
	}
	
	/**
	 * Opens the full-screen gallery at the page now shown.
	 */
	public void bigPhoto(View v){
		
		doBigScreen(viewPager.getCurrentItem());
	}
	

	/**
	 * Returns true and shows an alert when building must stop. A pending DataProvider error
	 * message takes priority; otherwise a null property or one with a data error shows the generic
	 * fetch-failure text. In both cases a property with a data error has its error cleared and is
	 * marked incomplete.
	 */
	private boolean checkError(Property ap) {
		String lastmessage = DataProvider.getLastError();
		if(lastmessage!=null && lastmessage.length()>0){
			ProjectUtil.doAlertDialog(lastmessage, this,true);
			if(ap!=null && ap.dataError()){
				ap.clearError();
				ap.setComplete(false);
			}
			return true;
		}
		if(ap==null || ap.dataError()){
			ProjectUtil.doAlertDialog(getString(R.string.failed_fetch_property), this,true);
			if(ap!=null && ap.dataError()){
			     ap.clearError();
			     ap.setComplete(false);
			}
			return true;
		}
	return false;
	}

	/**
	 * Passes the listing to the PhotoShow screen through DataDictionary under "details", together
	 * with the key and the starting photo index; it does nothing when there is no listing or it
	 * has no images.
	 */
	protected void doBigScreen(int showImage) {
		if(currentDisplayProperty==null || !currentDisplayProperty.hasImages()){
			return;
		}
		CrashReporter.logCrashLyticsLog("Show Big photo Gallery");
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("searchtype", SearchResults.getSearchType());
		params.put("pos", showImage);
		DataDictionary.getInstance().putData("details", currentDisplayProperty);
		params.put("chacheParam","details");
		ProjectUtil.sendIntentWithFilters(this, "PhotoShow", params, false);
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Photo Gallery");
	}
	
	/**
	 * Offers the indicator's schedules as a list and, on a pick, adds that open house to the
	 * calendar. Start times are parsed as "yyyy-MM-dd HH:mm" and shown as "EEE, MMM d 'at' hh:mm
	 * aaa", prefixed "Broker Open -" for type "B". A start time that fails to parse is shown as
	 * received. The dialog appears only when at least one schedule exists.
	 */
	protected void handleAction(final Indicator ind,final Property curProperty) {
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Open House");
		CrashReporter.logCrashLyticsLog("Click on OpenHouse");
		AlertDialog.Builder alert  = new AlertDialog.Builder(this).setCancelable(false);
		alert.setTitle(R.string.add_to_cal);
		alert.setInverseBackgroundForced(true);
		alert.setNegativeButton(R.string.cancel_str, null);
		final String message = ind.getMessage(); 
		 final List<OpenHouseSchedules> scheduleList = ind.getSchedules();
		 // The array is sized to the list and filled in the same order, so the picked index
		 // `which` maps directly back into scheduleList.
		 String[] scheduleStr = new String[scheduleList !=null ? scheduleList.size():0];
		 int schIndex = 0;
		 SimpleDateFormat formattedTime = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
		 SimpleDateFormat parseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		 if(scheduleList != null) for(OpenHouseSchedules sch : scheduleList){
			String startTime = ((OpenHouseSchedules) sch).getStartTime();
			String postfix = "B".equalsIgnoreCase(sch.getType()) ? "Broker Open -" : "";
			try{
			Date time = parseTime.parse(startTime);
			scheduleStr[schIndex++] = postfix + formattedTime.format(time);
			}catch(ParseException e){
				Log.i(TAG, "Unable to parse:"+startTime);
				scheduleStr[schIndex++] = startTime;
			}
		}
	
		if(schIndex>0){
			alert.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, scheduleStr) {
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	            	if(convertView == null){
	            		convertView= View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
	            	}
                    final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setBackgroundResource(android.R.drawable.btn_default);
                    tv.setText(getItem(position));
                    return convertView;
	            }
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenHouseSchedules sch = scheduleList.get(which);
					getShareDataAndPosttoCalendar(curProperty,message,sch);
					}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Fetches the share data (type "O") in the background, then opens the calendar editor with it;
	 * a null response leaves the share part of the description empty.
	 */
	private void getShareDataAndPosttoCalendar(final Property ap,final String title,final OpenHouseSchedules sch) {
		CrashReporter.logCrashLyticsLog("Adding open house to calender");
		SearchRunnable searchRunnable = new SearchRunnable(PropertyDetailsV2.this,1, getString(R.string.loading)) 
		{
			Share s = null;
			@Override
			protected void doSearch() {
				Response r = searchprovider.getEmailSharingData(ap.getPropertyId(), "O",currentBrandCode());
				s = r!=null?r.getShare():null;
			}

			@Override
			protected void doneLoading() {
				addAndOpenCalender(ap,title,sch,s);
			}
		};
		searchRunnable.go();
	}

	/**
	 * Opens the calendar's event editor (ACTION_EDIT with the event item MIME type), pre-filled
	 * with begin and end times as epoch milliseconds, the listing address, the title and a
	 * description. Times are parsed in the device's default time zone.
	 */
	private void addAndOpenCalender(Property ap,String title,OpenHouseSchedules sch, Share s) {
		CrashReporter.logCrashLyticsLog("Creating Calendar event");
		// If either time fails to parse, the exception is reported, no calendar editor opens and a
		// short message is shown.
		try{
			FlurryLogger.logFlurryEvent("01-Open House", "Where", "Property Details");
			SimpleDateFormat parseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent intent = null;
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");

			String endTime = sch.getEndTime();
			String startTime = sch.getStartTime();
			String remarks = sch.getRemarks();
			Log.i("Start Date",startTime+":"+parseTime.parse(startTime).toString());
			intent.putExtra("beginTime", parseTime.parse(startTime).getTime());
			intent.putExtra("allDay", false);
			if(remarks!=null && remarks.length()>0){
				remarks = "\n\nNote: "+remarks;
			}else{
				remarks = "";
			}
			String shareMsg = s!=null?s.getMessage():null;
			shareMsg = shareMsg!=null ? shareMsg : "";
			String shareURL = s!=null?s.getUrl():null;
			shareURL = shareURL!=null ? shareURL : "";
			// Example: message "M", URL "U" and remarks "R" give "MU\n\nNote: R"; missing parts
			// become empty strings.
			String descrptionString = shareMsg+"" +shareURL+remarks;
			intent.putExtra("description",descrptionString);
			intent.putExtra("eventLocation", ap.getAddress());
			Log.i("End Date",startTime+":"+parseTime.parse(endTime).toString());
			intent.putExtra("endTime", parseTime.parse(endTime).getTime());
			intent.putExtra("title",title );
			startActivity(intent);
		}catch(ParseException pe){
			CrashReporter.Log(CrashReporter.getStackTrace(pe));
			CrashReporter.logCrashLyticsException(pe);
			Toast.makeText(this, R.string.open_house_calendar_error, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Appends the disclaimer block, with 5 (converted) horizontal padding, as the last item of the
	 * dynamic area.
	 */
	private void updateDisclimer(ViewGroup parent,Property ap) {
		String disclimer = ap.getDisclaimer();
		Bitmap brlogo = ap.getDisclaimerLogo();
		View disclimerView = getDisclaimerView(disclimer, brlogo);
		int padding = ProjectUtil.getPixels(5);
		disclimerView.setPadding(padding, 0, padding, 0);
		parent.addView(disclimerView);
	}
	
	/**
	 * Inflates the disclaimer view in brand colours, renders the text as HTML with tappable links
	 * through LinkMovementMethod, and shows the brand logo only when a bitmap exists.
	 */
	protected ViewGroup getDisclaimerView(String discimer,Bitmap brlogo) {
		int imageSize = ProjectUtil.getPropertyIconSize()/2;
		ViewGroup discClimerView = (ViewGroup) View.inflate(PropertyDetailsV2.this,R.layout.disclimer_view,null);
		discClimerView.setBackgroundColor(backgroundColor);
		// Text that is null or shorter than 10 characters is replaced by an empty string; for
		// example, a 9-character disclaimer is not shown.
		discimer = discimer!=null && discimer.length()>=10 ? discimer.trim() : "";
		
		TextView discText = (TextView) discClimerView.findViewById(R.id.discText);
		ProjectUtil.loadHTMLIntoTextView(discText, discimer, this);
		discText.setTextColor(textColor);
		discText.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		if(brlogo!=null){
			ImageView brlogo_view = (ImageView) discClimerView.findViewById(R.id.brlogo);
			brlogo_view.setImageBitmap(brlogo);
		}
		return discClimerView;
	}
	/**
	 * Fills the top summary: the new-listing badge, the struck-through old price, the price, the
	 * display blocks and the address.
	 */
	private void setupBasicDisplay(Property ap) {
		TextView price = (TextView) findViewById(R.id.price);
		TextView address = (TextView) findViewById(R.id.address);
		TextView beds = (TextView) findViewById(R.id.beds);
		TextView baths = (TextView) findViewById(R.id.baths);
		
		final TextView newListing = (TextView) findViewById(R.id.newListing);
		final CustomTextView oldprice = (CustomTextView)findViewById(R.id.oldprice);
		newListing.setVisibility(View.GONE);
		oldprice.setVisibility(View.GONE);

		Indicators inds = ap.getLongIndicators()!=null ? ap.getLongIndicators():ap.getShortIndicators();
		if(inds!=null){
			List<Indicator> indList =inds.getIndicators(); 
			for(Indicator ind:indList){
				String type = ind.getType();
				// "NL" is matched case-sensitively and "PR" case-insensitively; a PR indicator
				// shows the previous price with a strike.
				if("NL".equals(type)){ //New Listing
					newListing.setText(ind.getMessage());
					newListing.setVisibility(View.VISIBLE);
				}else if("PR".equalsIgnoreCase(type)){
					oldprice.setVisibility(View.VISIBLE);
					oldprice.addStrike = true;
					oldprice.setText(ProjectUtil.formatePrice(ind.getPchange().getPreviousPrice())+" ");
					oldprice.invalidate();
				}
			}
		}
		String priceStr  = null;
		String bedsStr = null;
		String bathStr = null;
		String addressStr = ap.getAddress();
			
		DisplayAttributes displayAttr = ap.getDisplayAttr();
		
		if (displayAttr!=null) {
			priceStr = displayAttr.getDisplayPrice();
		}
		if(displayAttr!=null){
			bedsStr = displayAttr.getBeds();
		}
		if(displayAttr!=null){
			bathStr = displayAttr.getBaths();
		}

		// Price and address rows are hidden when their value is missing.
		if (priceStr!=null) {
			price.setText(priceStr);
			price.setVisibility(View.VISIBLE);
		} else {
			price.setVisibility(View.GONE);
		}
		
		
		
		// Rebuilds the basic-info strip with one inflated block per DisplayBlock; an icon replaces
		// the text label when one is present.
		DisplayBlocks detailDispBlock = ap.getDetailDisplayBlock();
		if(detailDispBlock != null){
			ViewGroup basicInfolayout = (ViewGroup) findViewById(R.id.basicInfoLayout);
			basicInfolayout.removeAllViews();
			Collection<DisplayBlock> allBasicDisplayAttributes = detailDispBlock.getDisplayBlocks();
			int listSize = 0;
			if(allBasicDisplayAttributes != null){
				listSize = allBasicDisplayAttributes.size();
			}
			if(listSize >0){
				Iterator<DisplayBlock> iterator = allBasicDisplayAttributes.iterator();
				// A do-while is valid here because listSize > 0 guarantees at least one element
				// for the first next().
				do {
					DisplayBlock disp = iterator.next();
					View basicAttrLayout = View.inflate(this,R.layout.property_display_block_v1,null);
					TextView label = (TextView)basicAttrLayout.findViewById(R.id.label); 
					TextView value = (TextView)basicAttrLayout.findViewById(R.id.value);
					
					ImageView iconIV = (ImageView)basicAttrLayout.findViewById(R.id.icon);
					Image icon = disp.getIcon();
					String iconURL = icon!=null ? icon.getImageURL() : null;
					if(iconURL!=null && iconURL.length() > 0){
						int height = ProjectUtil.getPixels(25);
						// Size parameters are appended to the icon URL as 25 (converted) pixels.
						iconURL+="&width="+height+"&height="+height;
						
						glide.load(iconURL).into(iconIV);
						iconIV.setVisibility(View.VISIBLE);
						label.setVisibility(View.GONE);
					}else{
						iconIV.setVisibility(View.GONE);
						label.setVisibility(View.VISIBLE);
						label.setText(disp.getLabel());
						label.setTextColor(Color.BLACK);
					}
					value.setTextColor(Color.BLACK);
					value.setText(disp.getValue());
					// separator is shown between blocks only
					if(iterator.hasNext() ){
						basicAttrLayout.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
					}else{
						basicAttrLayout.findViewById(R.id.textView1).setVisibility(View.GONE);
					}
					basicInfolayout.addView(basicAttrLayout);
				} while (iterator.hasNext());
				basicInfolayout.setVisibility(View.VISIBLE);
			}
		}
		
		if(addressStr!=null){
			address.setText(addressStr);
			address.setVisibility(View.VISIBLE);
		}else{
			address.setVisibility(View.GONE);
		}

	}

	/**
	 * Hides the previous/next controls at the ends of the result list; INVISIBLE keeps their
	 * space. Each control gets its listener only when a neighbour exists in that direction.
	 */
	private void initNaviationButtons(Property ap) {
		int iconSize = ProjectUtil.getPropertyIconSize()/6;
		View previous = findViewById(R.id.preiousPropertyLayout);
		View next = findViewById(R.id.nextPropertyLayout);
		TextView curPossition = (TextView) findViewById(R.id.curPossition);
		if(ap.getIterator().isFirst()){
			previous.setVisibility(View.INVISIBLE);
		}else{
			previous.setVisibility(View.VISIBLE);
			previous.setOnClickListener(itPrevious);
		}
		if(ap.getIterator().isLast()){
			next.setVisibility(View.INVISIBLE);
		}else{
			next.setVisibility(View.VISIBLE);
			next.setOnClickListener(itNext);
		}
		// getMyCountIndex is zero-based. Example: index 4 of 120 results reads "5 of 120
		// listings", with the words taken from string resources.
		String  navigationDisplay = (ap.getMyCountIndex()+1)+" "+getString(R.string.of_str)+" "+results.getTotalProperties()+" "+getString(R.string.listings_str);
		curPossition.setText(navigationDisplay);
	}
	
	/**
	 * Colours the header bar with the listing's brand and sets up the header image (tap to
	 * contact) and the map action; nothing happens when the layout has no header bar or the
	 * listing has no brand.
	 */
	protected void addHeaderBar(final Property curProperty){
		ViewGroup headerBar = (ViewGroup) findViewById(R.id.HeaderBar);
		if(headerBar ==null){
			return;
		}
		BrandingInformation info = (curProperty!=null) ? curProperty.getBrand() : null;
		if(info != null){
			headerBar.setBackgroundColor(info.getHeaderColor());
			// _brandConfig was assigned from the same listing in continuePropertyScreenBuilding
			// before this method runs.
			String headerImageUrl = _brandConfig.getHeaderImageUrl();
			if(headerImageUrl!=null  && headerImageUrl.length()>0){
				ImageView headerImageView = (ImageView) headerBar.findViewById(R.id.headerImage);
				// DiskCacheStrategy.NONE keeps this image out of Glide's disk cache.
				glide.load(headerImageUrl).diskCacheStrategy(DiskCacheStrategy.NONE).fallback(R.drawable.login_header).into(headerImageView);
				headerImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleCall(curProperty);
					}
				});
			}
			View action = findViewById(R.id.headerAction);
			action.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showInMap();
				}
			});
		}
	}
	
	/**
	 * Returns to the combined results screen in map view (defaultView 2), positioned on the
	 * listing's top-level place. It passes results through DataDictionary and clears the
	 * activities above that screen before finishing this one.
	 */
	protected void showInMap(){
		CrashReporter.logCrashLyticsLog("Clicked Show on MAP");
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Map");
		// getParent maps a unit inside a Location to the Location, whose index is the one in the
		// result list.
		int position = getParent(currentDisplayProperty)._myIndex;
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("defaultView", 2);
		params.put("searchtype", results.getSearchType());
		params.put("position", position);
		params.put("chacheParam", "searchresults");
		Intent intent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	// walks up to the place whose parent is the result list
	private AbstractPlace getParent(AbstractPlace current){
		if(current == null){
			return current;
		}
		// Example: unit to Location to PlaceResults returns the Location; a Property directly
		// under PlaceResults returns itself.
		AbstractPlace parent = current._parent;
		if(parent != null){
			if(parent instanceof PlaceResults)
				return current;
			else
				return getParent(parent);
		}else{
			return current;
		}
	}

	/**
	 * Dispatches the bottom-bar buttons by view id; other ids are ignored.
	 */
	public void onClick(View v) {
	    int id  = v.getId();
		if (id==R.id.callButton){
			handleCall();
		} else if (id==R.id.sortButton){
			showSortDialog();
		} else if (id==R.id.refineButton){
			onRefine();
		} else if (id==R.id.shareButton){
			shareProperty();
		} else if (id==R.id.saveButton){
			onSave();
		} else if (id==R.id.navigationButton){
			navigate();
		}
		
	}
	
	public void shareProperty(){
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Share");
		final BrandingInformation info = currentDisplayProperty.getBrand();
		displaySendInfoDialog(this, info, currentDisplayProperty);
	}
	
	/**
	 * Builds the share options: text message only when the device can place calls, email always,
	 * and Facebook and Twitter unless the application is "RECENTLY_SOLD". These are shown in a
	 * bottom sheet, and the chosen option runs the matching fetch-and-share method.
	 */
	public void displaySendInfoDialog(Activity activity, final BrandingInformation info, final Property ap) {

		final List<Holder> items = new ArrayList<Holder>();
		final String bname = info != null ? info.getBrandName() : null;
		
		boolean callAvailable = new ProjectUtil().isCallAvailable(getApplicationContext());
		if (callAvailable) {
			items.add(new Holder(getString(R.string.text_message), R.drawable.text_broker_v2));
		}
		items.add(new Holder(getString(R.string.email_str), R.drawable.email_broker_v2));
		
		if (!"RECENTLY_SOLD".equalsIgnoreCase(searchprovider.getApplication())) {
			items.add(new Holder(getString(R.string.facebook_str), R.drawable.popup_facebook));
			items.add(new Holder(getString(R.string.twitter_str), R.drawable.popup_twitter));
		}		
		
		View view = View.inflate(this, R.layout.contact_title_view_v2, null);
		
		TextView txtView = (TextView) view.findViewById(R.id.titleMessage);
		txtView.setText(R.string.share_this_property);
		
		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
		ListView dialogList = (ListView) view.findViewById(R.id.contactOptions);
			dialogList.setAdapter(new ArrayAdapter<Holder>(this,R.layout.simple_image_text_item,R.id.textView1,items) {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// super.getView inflates the row layout; the title and icon are then set from
					// the Holder, and the icon is indented by a third of the device width.
					View view =  super.getView(position, convertView, parent);
					Holder h = items.get(position);

					TextView text = (TextView)view.findViewById(R.id.textView1);
					ImageView image = (ImageView)view.findViewById(R.id.imageView1);
					text.setSingleLine();
					text.setEllipsize(TextUtils.TruncateAt.END);
					text.setText(h.getTitle());
					image.setImageResource(h.getImageId());
					LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) image.getLayoutParams();
					lay.setMargins(ProjectUtil.DEVICE_WIDTH/3, 0, 0, 0);
					return view;
				}
			});

		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int which,
					long itemId) {
				// The sheet is closed before the chosen share action starts.
				bottomSheetDialog.cancel();
				String item = items.get(which).getTitle();
				// The choice is identified by comparing its title with the string resources, so
				// the option titles must stay distinct.
				if (getString(R.string.text_message).equals(item)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Text Message");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Text", "Property Details");
					if(bname != null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Text", bname);
					}
					doSms(ap);
				} else if (getString(R.string.email_str).equals(item)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Email");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Email", "Property Details");
					if(bname != null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Email", bname);
					}
					doEmail(ap);
				}else if (getString(R.string.facebook_str).equals(item)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Facebook");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Facebook", "Property Details");
					if(bname != null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Facebook", bname);
					}
					postToFaceBook(ap);
				}else if (getString(R.string.twitter_str).equals(item)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share", "Twitter");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Twitter", "Property Details");
					if(bname != null){
						FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Twitter", bname);
					}
					postToTwitter(ap);
				}
				
			}
		});
		view.findViewById(R.id.cancelContact).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bottomSheetDialog.cancel();
			}
		});
		 bottomSheetDialog.setContentView(view);
		 BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());
		 // The peek height is in pixels; 2000 lets the sheet open to its full content height on
		 // most screens.
		 mBehavior.setPeekHeight(2000);
		 bottomSheetDialog.show();
		
	}

	/**
	 * Brand code sent with sharing requests; null when the listing has no brand.
	 */
	private String currentBrandCode() {
		return _brandConfig != null ? _brandConfig.getBrandCode() : null;
	}

	/**
	 * Fetches the share text (type "T") in the background and posts to Twitter only when a message
	 * came back.
	 */
	private void postToTwitter(final Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Twitter.");
		SearchRunnable searchRunnable = new SearchRunnable(PropertyDetailsV2.this,1, getString(R.string.fetch_info)) 
		{
			String text = null;
			@Override
			protected void doSearch() {
				Response r = searchprovider.getSMSSharingData(p.getPropertyId(), "T",currentBrandCode());
				text = r!=null ? r.getMessage() : null;
			}

			@Override
			protected void doneLoading() {
				if(text!=null){
					ProjectUtil.postToTwitter(PropertyDetailsV2.this, text);
				}
			}
			
		};
		searchRunnable.go();
	}

	/**
	 * Fetches share data (type "F") and posts its message and URL to Facebook only when share data
	 * came back.
	 */
	private void postToFaceBook(final Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Facebook.");
		SearchRunnable searchRunnable = new SearchRunnable(PropertyDetailsV2.this,1, getString(R.string.fetch_info)) 
		{
			Share s = null;
			@Override
			protected void doSearch() {
				Response r = searchprovider.getEmailSharingData(p.getPropertyId(), "F",currentBrandCode());
				s = r!=null?r.getShare():null;
			}

			@Override
			protected void doneLoading() {
				if(s!=null){
					String url = s.getUrl();
					ProjectUtil.postToFacebook(PropertyDetailsV2.this, s.getMessage(),url);
				}
			}
			
		};
		searchRunnable.go();
	}

	/**
	 * Fetches the prepared friend email and opens the email client chooser; when nothing came
	 * back, the chooser opens with empty recipient, subject and body.
	 */
	protected void doEmail(final Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via email.");
		SearchRunnable searchRunnable = new SearchRunnable(PropertyDetailsV2.this,1, getString(R.string.fetch_info)) 
		{
			private Email frndEmail = null;
		
			@Override
			protected void doSearch() {
				Response r = searchprovider.getFriendEmailListing(p.getPropertyId(), currentBrandCode());
				if(r!=null){
					frndEmail = r.getEmail();
				}
			}

			@Override
			protected void doneLoading() {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("application/octet-stream");
				if(frndEmail!=null){
					emailIntent.putExtra(Intent.EXTRA_EMAIL,frndEmail.getTo());
					emailIntent.putExtra(Intent.EXTRA_TEXT, frndEmail.getBody());
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, frndEmail.getSubject());
				
				}
				ProjectUtil.showEmailClientOptions(PropertyDetailsV2.this, emailIntent,false);
			}
			
		};
		searchRunnable.go();
	}

	
	/**
	 * Fetches an SMS text for the listing, sending the device's phone number and brand code, and
	 * then opens the SMS composer with it.
	 */
	void doSms(final Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Text.");
		SearchRunnable searchRunnable = new SearchRunnable(PropertyDetailsV2.this, 1, getString(R.string.fetch_info)) {
			private String textMsg = "";
			@Override
			protected void doSearch() {
				textMsg = searchprovider.getSmsMsg( p.getPropertyId(),ProjectUtil.getDevicePhoneNumber(PropertyDetailsV2.this),currentBrandCode());
			}
			
			@Override
			protected void doneLoading() {
				ProjectUtil.sendSMS(PropertyDetailsV2.this, textMsg);
			}
		};
		searchRunnable.go();
	}
	
	/**
	 * Starts navigation or directions to the displayed listing through ProjectUtil.
	 */
	public void navigate(){
		CrashReporter.logCrashLyticsLog("Clicked on Navigate.");
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Directions/Navigation");
		ProjectUtil.triggerNavigation(this, currentDisplayProperty);
	}
	
	/**
	 * The user counts as logged in only when the session id equals the secure-login id; otherwise
	 * the authentication screen opens and the save is not carried out. Positions are passed as for
	 * onCreate: a unit in a Location sends the Location's index and the unit index, and any other
	 * listing sends its own index with unitpos -1.
	 */
	private void onSave(){
		CrashReporter.logCrashLyticsLog("Clicked on Save.");
		boolean logedin = DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID);
		if(!logedin){
			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate",null, false);
			return;
		}
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Save");
		FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Property", "Property Details");
		BrandingInformation info = currentDisplayProperty!=null ? currentDisplayProperty.getBrand() : null;
		String brand = info!=null ? info.getBrandName():null;
		if(brand!=null){
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Save Property",brand);
		}
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String,Object> params = new HashMap<String,Object>();
		if(currentDisplayProperty._parent instanceof Location){
			params.put("searchpos", currentDisplayProperty._parent._myIndex);
			params.put("unitpos", currentDisplayProperty._myIndex);
		}else{
			params.put("searchpos", currentDisplayProperty._myIndex);
			params.put("unitpos", -1);
		}
		params.put("chacheParam", "searchresults");
		ProjectUtil.sendIntentWithFilters(this, "SaveProperty",params, false);
		
	
	}
	/**
	 * Chooses the refine screen from the "ADVANCED_SEARCH_SCREEN_TEMPLATE" setting. When it is
	 * missing or "0", refine settings are fetched and RefineSearch is opened; otherwise
	 * AdvancedSearch is opened with the package name and the template as intent categories.
	 */
	private void onRefine(){
		CrashReporter.logCrashLyticsLog("Clicked on refine.");
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Refine");
		
		String template = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
		if(template == null || "0".equalsIgnoreCase(template)){
			
		SearchRunnable searchRunnable = new SearchRunnable(PropertyDetailsV2.this, 1, getString(R.string.retreving_search_settings)) {
			RefineSettings refineSettings = null;
			@Override
			protected void doSearch() {
				refineSettings = searchprovider.getRefineSettings();
			}
			
			@Override
			protected void doneLoading() {
				Intent i = new Intent();
				i.setClassName(PropertyDetailsV2.this, "com.lorranix.android.search.RefineSearch");
				String application = searchprovider.getApplication();
				// The "SHOWCASE" application is sent as "FOR_SALE"; other application names pass
				// through unchanged.
				i.putExtra("dataType",("SHOWCASE".equalsIgnoreCase(application)) ? "FOR_SALE" : application);
				i.putExtra("searchtype", SearchResults.getSearchType());
				i.putExtra("searchparams", (Serializable)results.getSearchParameters());
				i.putExtra("chacheParam","refineParams");
				DataDictionary.getInstance().putData("refineParams",refineSettings);
				startActivity(i);
				
			}
		};
		
		searchRunnable.go();
		
		}else{
				Set<Integer> parentIds = new HashSet<Integer>();
				parentIds.add(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("defaultView", -1);
				params.put("searchType", results.getSearchType());
				List<String> categorys = new ArrayList<String>();
				categorys.add(getPackageName());
				categorys.add(template);
				ProjectUtil.sendIntentWithFiltersAndCategory(this, "AdvancedSearch", params, null, categorys, false);
		}
		
	}
	
	/**
	 * Lists the provider's sort options. A pick stores the option on the shared provider and
	 * reopens the search results with the saved default view, so the new order applies there.
	 */
	private void showSortDialog(){
		CrashReporter.logCrashLyticsLog("Clicked on Sort");
		final String[] items = searchprovider.getDisplaySortOptions();
		AlertDialog.Builder alert  = new AlertDialog.Builder(this).setCancelable(false);
		alert.setTitle(R.string.sort_results);
		final int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		alert.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	searchprovider.setSortOption(items[item]);
		    	FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Sort");
		    	FlurryLogger.logFlurryEvent("01-Property Details", "Sort", items[item]);
		    	CrashReporter.logCrashLyticsLog("Picked Sort option:"+items[item]);
		    	ProjectUtil.callSearchResults(PropertyDetailsV2.this, searchType, defaultView);
		    }
		});
		alert.setNegativeButton(R.string.cancel_str,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		} );
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}


	private void handleCall() {
		handleCall(currentDisplayProperty);
	}
	
	/**
	 * Opens the contact dialog for the given listing's brand with contact type "P".
	 */
	protected void handleCall(Property ap) {
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Contact");
		ProjectUtil.displayContactDialog(this, ap.getBrand(), ap,"P");
	}

	/**
	 * Moves to the adjacent listing. The iterator step runs inside SearchRunnable's doSearch, and
	 * afterwards the screen is rebuilt with iter.current(); a null current listing leaves the
	 * screen unchanged.
	 */
	class IterateListener implements OnClickListener {
		private final int _type;
		private final Activity _parent;
		
		public IterateListener(int type,Activity parent) {
			_parent = parent;
			_type = type;
		}
		
		public void onClick(View v) {
			// The iterator is taken from the listing on screen when the click happens.
			final PlaceIterator iter = currentDisplayProperty.getIterator();
			// The progress text is built from resources, for example "Retrieving next property".
			new SearchRunnable(_parent,1, getString(R.string.retrieving_str)+" "+getString(_type==PROPERTY_ITERATOR_NEXT ? R.string.next_str:R.string.previous_str)+" "+getString(R.string.property_str)) {
				@Override
				protected void doSearch() {
					if(_type == PROPERTY_ITERATOR_NEXT ){
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Next Property");
						CrashReporter.logCrashLyticsLog("Clicked Next Property");
						
						iter.next();
					}else{
						FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Previous Property");
						CrashReporter.logCrashLyticsLog("Clicked Prev Property.");
						
						iter.previous();
					}
					
				}

				@Override
				protected void doneLoading() {
					Property ap = (Property)iter.current();
					if(ap!=null){
						CrashReporter.Log("navigate to "+ap.getStreet());
						continuePropertyScreenBuilding(ap);
					}
					
				}
				
			}.go();
		}
	}
	/**
	 * Shows the menu hint toast while the stored login count is below 3; for example, a count of 2
	 * shows it and 3 does not.
	 */
	public void onScreenDone() {
		showToast();
	}
	
	protected void showToast(){
		int logincount = RatingAppUtil.getLoginCount(this);
		if(logincount<3){
			Toast.makeText(this, getResources().getString(R.string.menu_prompt), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// setContinueSessionMillis(1800000) is 30 minutes: a Flurry session resumed within that
		// time after onStop continues instead of starting a new one.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(1800000);
		
	 }
	 @Override
	 public void onStop() {
	     super.onStop();
	     FlurryAgent.onEndSession(this);
	 }

	 
	@Override
	public void onResume() {
		super.onResume();
		showBigPhoto = false;
		
	}	
	
	/**
	 * One share option: its display title, which also serves as the dispatch key, and its drawable
	 * id.
	 */
	class Holder{
		String title;
		public String getTitle(){
			return title;
		}
		public int getImageId(){
			return imageId;
		}
		int imageId;
		public Holder(String title,int imageId){
			this.title = title;
			this.imageId = imageId;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		showBigPhoto = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
