/*
 * Shows one listing from a cached result set as a detail screen, with moves to neighbouring
 * listings and actions to share, save, contact, map, sort, refine and add open houses to a
 * calendar. onCreate looks up the PlaceResults stored in DataDictionary under the key given in the
 * "chacheParam" extra and picks the listing by position. It then calls
 * continuePropertyScreenBuilding, which fills the header bar, navigation buttons, photo pager,
 * open-house strip, price fields and the server-described sections, in that order. Server-backed
 * actions put their work in SearchRunnable.doSearch, which fills fields of the anonymous subclass
 * that doneLoading then reads. IterateListener moves the listing's PlaceIterator and rebuilds the
 * whole screen, replacing _currentProperty and _brandConfig on each move.
 */
package com.lorranix.android.results.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.lorranix.android.lib.R;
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
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detail activity for a single listing. onClick, previousImage, nextImage and bigPhoto are public
 * and take a View, which is the signature Android needs for click handlers named in a layout's
 * onClick attribute.
 */
public class ResultDetailV2 extends AppActivity implements IResultDetail {

	protected RequestManager glide;
	/**
	 * Direction codes for IterateListener. Its onClick tests only for NEXT, so any other value,
	 * including PREVIOUS, steps backwards.
	 */
	protected static final int PROPERTY_ITERATOR_NEXT = 5;
	protected static final int PROPERTY_ITERATOR_PREVIOUS = 6;
	private final static String TAG = "ResultDetailV2";
	private static final int RE_AUTHENTICATE_ACTION = 2;
	/**
	 * Set in continuePropertyScreenBuilding from the brand's colours, or from the app's colour
	 * resources when the listing has no brand.
	 */
	int backgroundColor;
	int textColor;
	/**
	 * Result set read from DataDictionary in onCreate. It is null when nothing is cached under the
	 * key, in which case no listing is resolved and checkError stops the build.
	 * initNaviationButtons, showInMap, onSave and onRefine read it.
	 */
	PlaceResults results = null;
	/**
	 * Index of the place within results. currentUnit is the index of a unit inside a Location when
	 * that place holds several units.
	 */
	int currentPosition = 0;
	int currentUnit = 0;
	private ViewPager viewPager = null;
	private BrandingInformation _brandConfig;
	private boolean showBigPhoto;
	/**
	 * Next id for a collapsible section. addSectionTitle returns the current value and then
	 * increments it, and nothing resets it. Rebuilding after a move therefore goes on from the
	 * last value, so 99 and 100 on the first listing are followed by 101 on the next.
	 */
	int currentId = 99;
	
	
	/**
	 * Built once with the activity and handed to the navigation buttons on every rebuild.
	 */
	IterateListener itPrevious = new IterateListener(PROPERTY_ITERATOR_PREVIOUS, this);
	IterateListener itNext =new  IterateListener(PROPERTY_ITERATOR_NEXT,this);
	
	
	protected Property _currentProperty;
	protected SearchProvider searchprovider = null;
	protected PagerAdapter adapter;

	/**
	 * Search type from the "searchtype" extra. It is passed back to callSearchResults when the
	 * user picks a sort option.
	 */
	private int searchType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any content view is set or any field is filled, so none of the rest of
		// onCreate runs.
		if (ProjectUtil.isAppKilled(this)) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		// The intent supplies the starting positions and saved state overrides them. For example,
		// intent searchpos 3 with saved searchpos 5 opens place 5.
		currentPosition = getIntent().getIntExtra("searchpos", 0);
		currentUnit = getIntent().getIntExtra("unitpos", 0);
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("searchpos", currentPosition);
			currentUnit = savedInstanceState.getInt("unitpos", currentUnit);
		}
		String paramString = getIntent().getStringExtra("chacheParam");
		searchType = getIntent().getIntExtra("searchtype", 0);
		// The cache key arrives as an extra, so the result set is shared through DataDictionary
		// and not carried in the intent.
		results = (PlaceResults) DataDictionary.getInstance().getData(paramString);
		searchprovider = SearchProvider.getInstance();
		if (searchprovider == null) {
			searchprovider = SearchProvider.getInstance(getApplication());
		}
		// A Property is shown directly, while a Location is replaced by its unit at currentUnit.
		// For example, searchpos 2 naming a Location with unitpos 1 shows the second unit of that
		// Location.
		final AbstractPlace _currProperty = results!=null? results.getPlace(currentPosition): null;
		
		if (_currProperty != null) {
			if (_currProperty instanceof Property) {
				_currentProperty = (Property) _currProperty;
			} else if (_currProperty != null && _currProperty instanceof Location) {
				_currentProperty = (Property) ((Location) _currProperty).getPlace(currentUnit);
			}
		}
		
		// glide must exist before continuePropertyScreenBuilding, because addHeaderBar and
		// addActionHeader load images through it.
		glide = Glide.with(this);
		
		// Called even when no listing was resolved; checkError then shows the failure dialog and
		// stops the build.
		continuePropertyScreenBuilding(_currentProperty);
	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("Restore", "onSaveInstanceState: " + toString());
		// Only the position of the listing on screen is stored, so re-creation shows it again.
		saveListingPosition(outState, _currentProperty);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("Restore", "onRestoreInstanceState: " + toString());
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	/**
	 * Shared by onCreate and IterateListener. It sets the content view again on each call, so
	 * every view below is freshly inflated and filled for the given listing. _brandConfig is
	 * assigned before addHeaderBar because that method reads the header image URL from it.
	 */
	private void continuePropertyScreenBuilding(Property currentProperty) {
		// When this returns true nothing is inflated. On a first build the activity then has no
		// content view; after a move the previous listing's screen stays.
		if (checkError(currentProperty))
			return;
		
		setContentView(R.layout.result_detail_v2);
		_brandConfig = currentProperty != null? currentProperty.getBrand(): null;
		
		this.backgroundColor = _brandConfig != null ? _brandConfig
				.getBackgroundColor() : getResources().getColor(
				R.color.app_background);
		this.textColor = _brandConfig != null ? _brandConfig
				.getTextColor() : getResources().getColor(
				R.color.app_text_color);

		findViewById(R.id.commandLayout).setBackgroundColor(Color.BLACK);

		// Needed on the navigation path: the listing passed in by IterateListener becomes current,
		// so share, save, map and calendar actions act on it.
		this._currentProperty = currentProperty;
		CrashReporter.logCrashLyticsLog("Currently viewing listing: "
				+ _currentProperty.getAddress());
		findViewById(R.id.screenArea).setBackgroundColor(Color.WHITE);
		addHeaderBar(currentProperty);

		initNaviationButtons(currentProperty);
		setupPhoto(currentProperty);

		setupOpenHouse(currentProperty);
		setupBasicDisplay(currentProperty);
		
		updateDynamicContent(currentProperty);

	}

	/**
	 * Fills the scrolling detail area in order: the pre-approval block, then the header sections,
	 * then the disclaimer at the bottom.
	 */
	private void updateDynamicContent(Property currentProperty) {
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.dynamicDetailLayout);
		mainLayout.removeAllViews();
		updateActionField(mainLayout, currentProperty);

		updateHeadersData(mainLayout, currentProperty);
		updateDisclimer(mainLayout, currentProperty);

	}

	/**
	 * Walks the headers in order. A "display" header adds a collapsible title and returns that
	 * title's id. Sub-headers are added under the last id returned, so an "action" header's
	 * sub-headers join the previous display section. Example: display A (id 99), action B and
	 * display C (id 100) place A's and B's sub-headers in containers with id 99 and C's in one
	 * with id 100.
	 */
	private void updateHeadersData(ViewGroup mainLayout, Property currentProperty) {
		PropertyData propertyData = currentProperty.getPropertyData();
		if (propertyData != null) {
			List<Header> headers = propertyData.getHeaders();
			// Stays 0 until the first display header, so sub-headers before it go into a container
			// with id 0 that no title toggles.
			int propertySearch = 0;
	        for (Header h: headers)
	        {
	        	
	        	if ("display".equalsIgnoreCase(h.getType())) {
	        		propertySearch = addSectionTitle(mainLayout, h.getDisplayName());
	        		Log.d(TAG, "updateHeadersData: propertysearch " + h.getDisplayName());
	        	} else if ("action".equalsIgnoreCase(h.getType())) {
	        		
	        		addActionHeader(mainLayout, h.getActionItem());
	        	}
	        	updateSubHeaders(mainLayout, h.getSubHeaders(), propertySearch);
	        	
			}
		}

	}

	/**
	 * Adds a tappable row for a header of type "action". A tap opens actionvalue in the in-app web
	 * view with a header for WEBVIEW, without one for WEBVIEW_NO_HEADER, or in the browser for
	 * BROWSER; any other type does nothing.
	 */
	private void addActionHeader(ViewGroup mainLayout, final ActionItem actionItem) {
		if (actionItem == null)
		{
			return; // if null, does not show a header
		}
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View actionSectionTitle = layoutInflater.inflate(R.layout.property_detail_action_section, null, false);
		String displayName = actionItem.getDisplaytext();
		final String actionvalues = actionItem.getActionvalue();
		final String type = actionItem.getType();
		String imageURL = actionItem.getImage().getImageURL();
		TextView section_title = (TextView) actionSectionTitle.findViewById(R.id.section_title);
		section_title.setText(displayName);
		ImageView actionImage = (ImageView) actionSectionTitle.findViewById(R.id.action);
		actionSectionTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				Log.i(TAG, "Action Value "+actionvalues);
				Log.i(TAG, "Action Type "+type);
				if ("WEBVIEW".equalsIgnoreCase(type)) {
					ProjectUtil.openInternalWebView(ResultDetailV2.this, actionvalues, false, true);
				}else if ("WEBVIEW_NO_HEADER".equalsIgnoreCase(type)) {
					ProjectUtil.openInternalWebView(ResultDetailV2.this, actionvalues, false, false);
				}else if ("BROWSER".equalsIgnoreCase(type)) {
					ProjectUtil.openBrowser(ResultDetailV2.this, actionvalues);
				}
			}
		});
		// The image is requested at the row's pixel size. If getPixels gave 60 and 240, the URL
		// would end in "?height=60&width=240".
		int height = ProjectUtil.getPixels(30);
		int width = ProjectUtil.getPixels(120);
		String url = imageURL+"?height="+height+"&width="+width;
		glide.load(url).into(actionImage);
		mainLayout.addView(actionSectionTitle);
		
		
	}

	/**
	 * Builds one vertical container per call and gives it the section id, so the title made by
	 * addSectionTitle can find it with findViewById and toggle it. Sub-headers of type "action"
	 * are skipped. Named ones get a subtitle followed by their content, and unnamed ones show
	 * their content alone.
	 */
	private void updateSubHeaders(ViewGroup mainLayout, List<SubHeader> subHeaders, int propertySearchCode) {
		if (subHeaders != null) {
			
			LinearLayout subMainlayout = new LinearLayout(this);
			subMainlayout.setOrientation(LinearLayout.VERTICAL);
			subMainlayout.setId(propertySearchCode);
			for (SubHeader subheader : subHeaders) {
				if ("action".equalsIgnoreCase(subheader
						.getType())) {
					Log.d(TAG, "updateSubHeaders: propertysearch this is an action");
					continue;
				}
				if (subheader.getDisplayName() != null) {
					addSubSectionTitle(subMainlayout, subheader.getDisplayName());
					List<ContentHeader> contentHeaderList = subheader
							.getContentHeader();
					if (contentHeaderList != null && contentHeaderList.size() > 0) {
						for (ContentHeader contentHeader : contentHeaderList) {
							
							updateContent(subMainlayout, contentHeader);	
						}
					} 
				} else {
					// Since the subheader disname will be empty/null, then just
					// show content
					
					updateContentHeader(subMainlayout,
							subheader.getContentHeader());
				}
			}
			// Added even when every sub-header was skipped, so an empty container still takes the
			// section id.
			mainLayout.addView(subMainlayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private void updateContentHeader(ViewGroup subMainlayout,
			List<ContentHeader> contentHeaderList) {
		if (contentHeaderList != null) {
			for (ContentHeader ch : contentHeaderList) {
				updateContent(subMainlayout, ch);
			}
		} else {
			Log.d(TAG, "updateContentHeader: contentHeaderList is null");
		}

	}

	/**
	 * Renders one content block according to its display style. "paragraph" uses only the first
	 * string, "table" adds one name/value row per map entry in the map's iteration order, and
	 * "indented list" joins all strings into a single value under the content header's name. Other
	 * styles and null content add nothing.
	 */
	private void updateContent(ViewGroup subMainlayout, ContentHeader ch) {
		
		ContentData cd = null;
		if (ch != null){
			cd = ch.getCdata();
		}
		if (cd != null) {
			if ("paragraph"
					.equalsIgnoreCase(cd.getDisplayStyle())) {
				Log.d(TAG, "updateContent: paragraph");
				if (cd.getContentData() != null
						&& cd.getContentData().size() > 0)
					addParagraphSection(subMainlayout, cd.getContentData().get(0));
			} else if ("table".equalsIgnoreCase(cd
					.getDisplayStyle())) {
				Log.d(TAG, "updateContent: table");
				Map<String, String> content = cd.getlvContentDate();
				if (content != null) {
					for (Map.Entry<String, String> contentEntry : content
							.entrySet()) {
						subMainlayout.addView(buildSingleNameValueUI(
								contentEntry.getKey(),
								contentEntry.getValue()));
					}
				} else {
					Log.e(TAG, "updateContent: content is null for table elements");
				}
			}
			else if ("indented list"
					.equalsIgnoreCase(cd.getDisplayStyle())) {

				Log.d(TAG, "updateContent: indented list");
				String contentName = ch.getDisplayName();
				List<String> contentDataList = cd.getContentData();

				StringBuilder contentDataBuilder = new StringBuilder();
				String newLineChar = System.getProperty("line.separator");
				// Each item is followed by the separator, and the trim below removes one
				// character. For example, ["A","B"] with separator "\n" becomes "A\nB\n" and then
				// "A\nB".
				for (String str : contentDataList) {
					contentDataBuilder.append(str).append(newLineChar);

				}
				// drop the trailing separator, if any item was appended
				if (contentDataBuilder.length() > 0) {
					contentDataBuilder.setLength(contentDataBuilder.length() -1);
				}
				subMainlayout.addView(buildSingleNameValueUI(contentName, contentDataBuilder.toString()));
				

			}
		}

	}

	/**
	 * Adds a text block with a toggle. The toggle compares its own label with the show_more
	 * string: on a match it lifts the line limit and shows show_less, otherwise it limits the text
	 * to 4 lines and shows show_more again. The line limit before the first tap comes from the
	 * layout.
	 */
	private void addParagraphSection(ViewGroup subMainlayout, String contentPara) {
		View parent = View.inflate(this, R.layout.text_with_more, null);
		final TextView tv = (TextView) parent
				.findViewById(R.id.propertyDescription);
		tv.setText(contentPara);
		final TextView btnShowMore = (TextView) parent
				.findViewById(R.id.btShowmore);
		btnShowMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (btnShowMore.getText().toString()
						.equalsIgnoreCase(getString(R.string.show_more))) {
					tv.setMaxLines(Integer.MAX_VALUE);
					btnShowMore.setText(R.string.show_less);
				} else {
					tv.setMaxLines(4);
					btnShowMore.setText(R.string.show_more);
				}
			}
		});
		tv.setTextColor(Color.BLACK);
		subMainlayout.addView(parent);
	}

	/**
	 * Shows the block for the header whose code is "PA", if any. Each of the three texts is hidden
	 * when null. Tapping layout1 expands or collapses a long text, and the button dispatches on
	 * the action type the same way addActionHeader does.
	 */
	private void updateActionField(ViewGroup mainLayout,
			Property currentProperty) {
		final Header header = getHeaderByCode("PA", currentProperty);
		if (header != null){
			final View actionSection = View.inflate(this,
					R.layout.result_detail_pre_approval, null);
			final ActionItem actionItem = header.getActionItem();
			if (actionItem != null) {
				TextView text1 = (TextView) actionSection.findViewById(R.id.text1);
				TextView text2 = (TextView) actionSection.findViewById(R.id.text2);
				Button actionButton = (Button) actionSection
						.findViewById(R.id.actionButton);
				String actionVal1 = actionItem.getDisplaytext();
				String actionVal2 = actionItem.getDisplaytext2();
				String actionBtnLabel = actionItem.getDisplaytext3();
				if (actionVal1 != null) {
					text1.setText(actionVal1);
					text1.setVisibility(View.VISIBLE);
				} else {
					text1.setVisibility(View.GONE);
				}

				if (actionVal2 != null) {
					text2.setText(actionVal2);
					text2.setVisibility(View.VISIBLE);
				} else {
					text2.setVisibility(View.GONE);
				}

				if (actionBtnLabel != null) {
					actionButton.setText(actionBtnLabel);
					actionButton.setVisibility(View.VISIBLE);

				} else {
					actionButton.setVisibility(View.GONE);
				}
				actionSection.findViewById(R.id.layout1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						List<SubHeader> subHeaders = header.getSubHeaders();
						final TextView longText = (TextView) actionSection
								.findViewById(R.id.longText);
						if (longText.getVisibility() != View.VISIBLE) {
							// The long text is looked up on each expand: the first string of the
							// first content header of the first sub-header. When any step is
							// missing, longText stays hidden and the tap has no visible effect.
							String displayText = null;
							SubHeader subHeader = subHeaders.size() > 0?
									subHeaders.get(0): null;
							List<ContentHeader> contentHeaderList = subHeader != null? subHeader.getContentHeader(): null;
							ContentHeader contentHeader = (contentHeaderList != null && contentHeaderList.size() > 0)? 
									contentHeaderList.get(0): null;
							List<String> contentDataList = contentHeader != null? contentHeader.getCdata().getContentData(): null;
							displayText = (contentDataList != null && contentDataList.size() > 0)? 
									contentDataList.get(0): null;
							if (displayText != null) {
								longText.setText(displayText);
								longText.setVisibility(View.VISIBLE);
							}

						} else {
							longText.setVisibility(View.GONE);
						}
					}
				});
				actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						if ("WEBVIEW".equalsIgnoreCase(actionItem.getType())) {
							ProjectUtil.openInternalWebView(ResultDetailV2.this, actionItem.getActionvalue(), false, true);
						}else if ("WEBVIEW_NO_HEADER".equalsIgnoreCase(actionItem.getType())) {
							ProjectUtil.openInternalWebView(ResultDetailV2.this, actionItem.getActionvalue(), false, false);
						}else if ("BROWSER".equalsIgnoreCase(actionItem.getType())) {
							ProjectUtil.openBrowser(ResultDetailV2.this, actionItem.getActionvalue());
						}
					}
				});

				LinearLayout.LayoutParams layoutL1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Bottom margin that separates this block from the header sections added after it.
				layoutL1.bottomMargin = ProjectUtil.getPixels(20);

				mainLayout.addView(actionSection, layoutL1);
			}
		}
	}

	/**
	 * Returns the id that links this title to its content container. For example, with currentId
	 * at 99 the title is tagged 99, the field becomes 100, and updateSubHeaders later gives id 99
	 * to the container.
	 */
	private int addSectionTitle(ViewGroup mainLayout, String title) {
		
		int currentId = this.currentId++;
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View sectionTitle = layoutInflater.inflate(R.layout.property_detail_section_title, null, false);
		TextView section_title = (TextView) sectionTitle.findViewById(R.id.section_title);
		section_title.setText(title);
		sectionTitle.setTag(currentId);
		sectionTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// findViewById searches the whole activity layout, which is how the tag resolves
				// to the container that updateSubHeaders added separately.
				View layout = findViewById((Integer) v.getTag());
				if (layout.getVisibility() == View.GONE) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}
		});
		mainLayout.addView(sectionTitle);
	
		return currentId;
		
	}
	private void addSubSectionTitle(ViewGroup mainLayout, String title) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		TextView section_title = (TextView) layoutInflater.inflate(R.layout.property_detail_section_subtitle, null, false);
		section_title.setText(title);
		mainLayout.addView(section_title);
		
	}
	
	/**
	 * Adds a name/value row whose name and value are both empty, giving a blank line the height of
	 * a normal row.
	 */
	private void addEmptyLine(ViewGroup mainLayout) {
		mainLayout.addView(buildSingleNameValueUI("", ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Shared row builder for table entries, indented lists and blank lines. Each call inflates a
	 * new view, so rows are never reused.
	 */
	private View buildSingleNameValueUI(String name, String value) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View singleNameValueUI = layoutInflater.inflate(R.layout.property_detail_single_name_value, null, false);
		TextView item_title = (TextView) singleNameValueUI.findViewById(R.id.item_title);
		TextView item_content = (TextView) singleNameValueUI.findViewById(R.id.item_content);
		item_title.setText(name);
		item_content.setText(value);
		return singleNameValueUI;
	}

	/**
	 * Matches codes without regard to case and returns the first match. It returns null when the
	 * listing has no property data, no headers or no match.
	 */
	private Header getHeaderByCode(String code, Property currentProperty) {
		PropertyData propertyData = currentProperty.getPropertyData();
		List<Header> headers = propertyData != null? propertyData
				.getHeaders(): null;
		int hSize = headers != null? headers.size(): 0;
		if (hSize > 0) {
			for (Header header : headers) {
				if (code.equalsIgnoreCase(header.getCode())) {
					return header;
				}
			}
		}
		return null;
	}

	/**
	 * The strip starts hidden and is shown only for an indicator of type "OH" that has at least
	 * one schedule. Long indicators are used when present, otherwise short ones. Only the first
	 * schedule's display text appears on the strip. If several "OH" indicators qualify, the last
	 * one's text and click handler win.
	 */
	private void setupOpenHouse(final Property currentProp) {

		View openHouseL = findViewById(R.id.openHouselayout);
		openHouseL.setVisibility(View.GONE);
		 Indicators indicators =  currentProp.getLongIndicators();
		 
		if (indicators == null) {			
			indicators = currentProp.getShortIndicators();
		}
		
		
		if (indicators != null) {
			List<Indicator> indicatorList = indicators.getIndicators();
			for ( final Indicator indicator : indicatorList) {
				if ("OH".equals(indicator.getType())) {

					List<OpenHouseSchedules> openHouseSchedules = indicator
							.getSchedules();
					int listSize = openHouseSchedules != null ? openHouseSchedules.size()
							: 0;
					final OpenHouseSchedules openHouseSchedule = listSize > 0 ? openHouseSchedules
							.get(0) : null;
					
					if ( openHouseSchedule != null) {

						if (currentProp != null) {
							Color.parseColor(SearchProvider.getHomeBrand()
									.getBrinfoXmlObject().getHighlightedColor());
						} else {
							getResources().getColor(
									R.color.app_header_background);
						}

						openHouseL.setVisibility(View.VISIBLE);
						TextView openHouseMessage = (TextView) openHouseL.findViewById(R.id.openhouseMessage);
						final TextView openHouseTime = (TextView) openHouseL.findViewById(R.id.openhouseTime);
						openHouseL.setOnClickListener( new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handleAction(indicator, currentProp);
							}
						} );
						openHouseMessage.setText(indicator
								.getMessage());
						openHouseTime.setText(openHouseSchedule.getDisplay());
					}
				}
			}
		}

	}

	/**
	 * A new adapter is made on every rebuild, and the pager is hidden when it has no pages.
	 */
	private void setupPhoto(Property property) {

		viewPager = (ViewPager) findViewById(R.id.photos);

		adapter = new PicPageAdapter(this, property);
		if (adapter.getCount() > 0) {
			
			viewPager.setVisibility(View.VISIBLE);
		} else {
			viewPager.setVisibility(View.GONE);
		}
		viewPager.setAdapter(adapter);
	}

	/**
	 * ViewPager clamps out-of-range items, so stepping back from page 0, or forward from the last
	 * page, stays put.
	 */
	public void previousImage(View view) {
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
	}

	public void nextImage(View view) {
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
	}

	/**
	 * Opens the full-screen gallery at the page currently shown.
	 */
	public void bigPhoto(View view) {
		doBigScreen(viewPager.getCurrentItem());
	}

	/**
	 * Returns false, letting the build go on, only when DataProvider has no last error and the
	 * listing is non-null with no data error. Otherwise it shows an alert: the last error text if
	 * there is one, else failed_fetch_property. A listing flagged with a data error also has its
	 * error cleared and is marked not complete.
	 */
	private boolean checkError(Property currentProperty) {
		String lastErr = DataProvider.getLastError();
		if (lastErr != null && lastErr.length() > 0) {
			ProjectUtil.doAlertDialog(lastErr, this, true);
			if (currentProperty != null && currentProperty.dataError()) {
				currentProperty.clearError();
				currentProperty.setComplete(false);
			}
			return true;
		} else {
			if (currentProperty != null && !currentProperty.dataError()) {
				return false;
			} else {
				ProjectUtil.doAlertDialog(
						getString(R.string.failed_fetch_property), this, true);
				if (currentProperty != null && currentProperty.dataError()) {
					currentProperty.clearError();
					currentProperty.setComplete(false);
				}
				return true;
			}
		}
	}

	/**
	 * Does nothing unless the current listing has images. Otherwise it stores the listing under
	 * the "details" key and passes that key, the search type and the page index to the "PhotoShow"
	 * screen.
	 */
	protected void doBigScreen(int position) {

		if (_currentProperty != null && _currentProperty.hasImages()) {
			CrashReporter.logCrashLyticsLog("Show Big photo Gallery");
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("searchtype", SearchResults.getSearchType());
			filters.put("pos", position);
			DataDictionary.getInstance().putData("details", _currentProperty);
			filters.put("chacheParam", "details");
			ProjectUtil.sendIntentWithFilters(ResultDetailV2.this,
					"PhotoShow", filters, false);
			FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
					"Photo Gallery");

		}
	}

	

	/**
	 * Lists every open-house schedule of the indicator in a dialog, and choosing one starts the
	 * calendar flow. Start times in "yyyy-MM-dd HH:mm" are reformatted as weekday, month, day and
	 * 12-hour time. Schedules of type "B" get a "Broker Open -" prefix, and a time that fails to
	 * parse is shown as it stands.
	 */
	protected void handleAction(Indicator indicator,final Property curProperty) {
		try
		{
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
				"Open House");
		CrashReporter.logCrashLyticsLog("Click on OpenHouse");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);
		builder.setTitle(R.string.add_to_cal);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		final String message = indicator.getMessage();
		final List<OpenHouseSchedules> scheduleList = indicator.getSchedules();
		int listSize = scheduleList != null ? scheduleList.size() : 0;
		final String[] items = new String[listSize];
		int index = 0;
		if (scheduleList != null) for (OpenHouseSchedules schedules : scheduleList) {
			String dateStr = schedules.getStartTime();
			SimpleDateFormat smdf = new SimpleDateFormat(
					"EEE, MMM d 'at' hh:mm aaa");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				items[index] = ("B"
						.equalsIgnoreCase(schedules.getType()) ? "Broker Open -"
						: "")
						+ smdf.format(fmt.parse(dateStr)).toString();

			} catch (ParseException e) {
				Log.i("PropertyDetails", "Unable to parse:" + dateStr);
				items[index] = dateStr;
			} finally {
				// Incrementing in finally keeps items aligned with scheduleList even after a parse
				// failure, so the dialog's which index picks the matching schedule.
				index++;
			}
		}
		// With no schedules no dialog is shown, so the tap only logs.
		if (index > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, items) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Inflates a row only when none is recycled, then centres the text on a button
					// background so each schedule reads as a button.
					View view = convertView;
					if (view == null) {
						LayoutInflater inflater = (LayoutInflater) parent
								.getContext().getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(
								android.R.layout.select_dialog_item, null);
					}
					TextView tv = ((TextView) view.findViewById(android.R.id.text1));
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setBackgroundResource(android.R.drawable.btn_default);
					tv.setText(getItem(position));
					return view;
				}
			};
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenHouseSchedules schedules = scheduleList.get(which);
					
					getShareDataAndPosttoCalendar( curProperty, message, schedules);
								
					
				}
			});
			builder.create().show();
		}
		}catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Fetches share data of type "O" for the listing, then builds the calendar event in
	 * doneLoading. The event is still created when the response or its share is null; the
	 * description then holds only the note.
	 */
	private void getShareDataAndPosttoCalendar( final Property property,final String eventTitle, final OpenHouseSchedules schedules) {
		CrashReporter.logCrashLyticsLog("Adding open house to calender");
		
		final SearchRunnable runner = new SearchRunnable(this, 1,
				getString(R.string.loading)) {

			Share s = null;

			@Override
			protected void doSearch() {
				
				Response response = searchprovider.getEmailSharingData(
						property.getPropertyId(), "O", _brandConfig != null
						? _brandConfig.getBrandCode() : null);
				s = response != null ? response.getShare() : null;
				
			}

			@Override
			protected void doneLoading() {
				
				addAndOpenCalender(property, eventTitle, schedules, s);
			}
		};
		runner.go();
	}

	/**
	 * Opens the calendar's event editor with the begin and end times parsed in the device's
	 * default time zone, the address as location and the indicator message as title. The
	 * description is the share message, then the share URL, then any remarks. For example, message
	 * "Visit", no URL and remarks "Bring ID" give "Visit\n\nNote: Bring ID".
	 */
	private void addAndOpenCalender( Property property, final String eventTitle,
			OpenHouseSchedules schedules, Share share) {
		CrashReporter.logCrashLyticsLog("Creating Calendar event");
		try {
			FlurryLogger.logFlurryEvent("01-Open House", "Where",
					"Property Details");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
			calendarIntent.setType("vnd.android.cursor.item/event");
			// Each parse happens before startActivity, so a start or end time that fails to parse
			// ends in the catch below and no editor opens.
			Log.i("Start Date", schedules.getStartTime() + ":"
					+ fmt.parse(schedules.getStartTime()).toString());
			calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
					fmt.parse(schedules.getStartTime()).getTime());
			calendarIntent.putExtra(Events.ALL_DAY, false);
			String note = schedules.getRemarks();
			note = note != null && note.length() > 0 ? "\n\nNote: " + note
					: null;
			calendarIntent
					.putExtra(
							Events.DESCRIPTION,
							(share != null ? share.getMessage() == null ? ""
									: share.getMessage() : "")
									+ ""
									+ (share != null ? share.getUrl() == null ? ""
											: share.getUrl()
											: "") + (note == null ? "" : note));
			calendarIntent.putExtra(Events.EVENT_LOCATION,
					property.getAddress());
			Log.i("End Date", schedules.getStartTime() + ":"
					+ fmt.parse(schedules.getEndTime()).toString());
			calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
					fmt.parse(schedules.getEndTime()).getTime());
			calendarIntent.putExtra(Events.TITLE, eventTitle);
			startActivity(calendarIntent);
		} catch (ParseException pe) {
			CrashReporter.Log(CrashReporter.getStackTrace(pe));
			CrashReporter.logCrashLyticsException(pe);
			return;
		}

	}

	/**
	 * Adds the disclaimer last, with 5-unit side padding converted through getPixels.
	 */
	private void updateDisclimer(ViewGroup contenet, Property currentProperty) {
		String disclaimer = currentProperty.getDisclaimer();
		Bitmap brlogo = currentProperty.getDisclaimerLogo();
		ViewGroup disView = getDisclaimerView(disclaimer, brlogo);
		disView.setPadding(ProjectUtil.getPixels(5), 0,
				ProjectUtil.getPixels(5), 0);
		contenet.addView(disView);
	}

	protected ViewGroup getDisclaimerView(final String disclaimerText,
			final Bitmap brLogo) {
		ProjectUtil.getPropertyIconSize();
		ViewGroup disView = (ViewGroup) View.inflate(this,
				R.layout.disclimer_view, null);
		disView.setBackgroundColor(Color.WHITE);

		// Text that is null or shorter than 10 characters is replaced by an empty string; longer
		// text is trimmed and rendered as HTML. For example, "N/A" shows nothing.
		String displayDisclaimerText = disclaimerText != null
				&& disclaimerText.length() >= 10 ? disclaimerText.trim() : "";
		TextView disText = (TextView) disView.findViewById(R.id.discText);
		ProjectUtil.loadHTMLIntoTextView(disText, displayDisclaimerText, this);
		disText.setTextColor(Color.BLACK);
		// Without a logo, brlogo keeps whatever its layout defines.
		if (brLogo != null) {
			ImageView brImage = (ImageView) disView.findViewById(R.id.brlogo);
			brImage.setImageBitmap(brLogo);

		}
		return disView;
	}

	/**
	 * Fills the fixed summary fields. Indicator "NL" is matched with exact case and shows the
	 * new-listing message. "PR" is matched without regard to case and shows the previous price
	 * from the price change, followed by a space. Missing beds or baths show " - ", while a
	 * missing price or address hides its view.
	 */
	private void setupBasicDisplay(Property currentProperty) {
		TextView priceView = (TextView) findViewById(R.id.price);
		TextView addressView = (TextView) findViewById(R.id.address);
		TextView bedView = (TextView) findViewById(R.id.beds);
		TextView bathView = (TextView) findViewById(R.id.baths);
		TextView nlistingView = (TextView) findViewById(R.id.newListing);

		CustomTextView oldPrice = (CustomTextView) findViewById(R.id.oldprice);
		nlistingView.setVisibility(View.GONE);
		oldPrice.setVisibility(View.GONE);

		Indicators indicators = currentProperty.getLongIndicators();
		if (indicators == null)
		{
			indicators = currentProperty.getShortIndicators();
		}
		if (indicators != null) {

			List<Indicator> indicatorList = indicators.getIndicators();
			for (Indicator indicator : indicatorList) {
				if ("NL".equals(indicator
						.getType())) {
					nlistingView.setText(indicator.getMessage());
					nlistingView.setVisibility(View.VISIBLE);
				} else if ("PR".equalsIgnoreCase(indicator
						.getType())) {

					

					oldPrice.setVisibility(View.VISIBLE);
					// The flag on CustomTextView is set before the text, and invalidate then
					// forces a redraw that uses it.
					oldPrice.addStrike = true;
					oldPrice.setText(ProjectUtil.formatePrice(indicator
							.getPchange().getPreviousPrice())
							+ " ");
					oldPrice.invalidate();

				}
			}
		}

		String price = null;
		String bed;
		String bath;
		String address;

		DisplayAttributes displayAttr = currentProperty.getDisplayAttr();
		price = displayAttr != null? displayAttr.getDisplayPrice(): null;
		bed = displayAttr != null? displayAttr.getBeds(): null;
		bath = displayAttr != null? displayAttr.getBaths() : null;
		address = currentProperty.getAddress();

		if ((price != null)) {
			priceView.setText(price);
			priceView.setVisibility(View.VISIBLE);
		} else {
			priceView.setVisibility(View.GONE);
		}

		if (bed != null) {
			bedView.setText(bed);
			bedView.setVisibility(View.VISIBLE);
		} else {
			bedView.setText(" - ");
			bedView.setVisibility(View.VISIBLE);
		}

		if (bath != null) {
			bathView.setText(bath);
			bathView.setVisibility(View.VISIBLE);
		} else {
			bathView.setText(" - ");
			bathView.setVisibility(View.VISIBLE);
		}

		if (address != null) {
			addressView.setText(address);
			addressView.setVisibility(View.VISIBLE);
		} else {
			addressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the previous button on the first listing and the next button on the last. INVISIBLE
	 * keeps their space, so the counter does not move. Listeners are attached only to visible
	 * buttons. The counter is one-based, so getMyCountIndex 4 with 25 total reads "5 of 25
	 * listings".
	 */
	private void initNaviationButtons(Property currentProperty) {
		ProjectUtil.getPropertyIconSize();
		final View prev = (View) findViewById(R.id.preiousPropertyLayout);
		final View next = (View) findViewById(R.id.nextPropertyLayout);

		TextView curPossition = (TextView) findViewById(R.id.curPossition);
		PlaceIterator iter = currentProperty.getIterator();
		
		if (iter.isFirst()){
		 	prev.setVisibility(View.INVISIBLE);
		}
		else {
		 	prev.setVisibility(View.VISIBLE);
			
		 	prev.setOnClickListener(itPrevious);
		}
		
		if (iter.isLast()){
		 	next.setVisibility(View.INVISIBLE);	
		} else {
		 	next.setVisibility(View.VISIBLE);	
						 
			next.setOnClickListener(itNext);
		}

		curPossition.setText(currentProperty.getMyCountIndex() + 1 + " " + getString(R.string.of_str) + " "
				+ results.getTotalProperties() + " "
				+ getString(R.string.listings_str));
	}

	/**
	 * Styles the header bar from the listing's brand. Without a brand it shows only the default
	 * map icon and attaches no map handler. A light header colour switches the map and back icons
	 * to their dark versions. The header image loads with no disk cache and a fallback image, and
	 * tapping it opens the contact dialog.
	 */
	protected void addHeaderBar(final Property currentProp) {
		ViewGroup headerBar = (ViewGroup) findViewById(R.id.HeaderBar);
		if (headerBar != null) {
			BrandingInformation brand = currentProp != null ? currentProp
					.getBrand() : null;
			ImageView shareButton = ((ImageView) headerBar
					.findViewById(R.id.headerAction));
				shareButton.setImageResource(R.drawable.map);

			if (brand != null) {
				if (!ProjectUtil.isDarkColor(brand.getHeaderColor())) {
					shareButton.setImageResource(R.drawable.map_dark);
				}
				final View action = findViewById(R.id.headerBackAction);
				if (action != null && action instanceof ImageView) {
					if (ProjectUtil.isDarkColor(brand.getHeaderColor()))
						((ImageView) action)
								.setImageResource(R.drawable.header_back);
					else
						((ImageView) action)
								.setImageResource(R.drawable.header_back_dark);
				}

				headerBar.setBackgroundColor(brand.getHeaderColor());
				String headerImageUrl = _brandConfig.getHeaderImageUrl();
				if (headerImageUrl != null && headerImageUrl.length() > 0) {
					ImageView headerImage = (ImageView) headerBar
							.findViewById(R.id.headerImage);
					glide.load(headerImageUrl).fallback(R.drawable.login_header).diskCacheStrategy(DiskCacheStrategy.NONE).into(headerImage);
					headerImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							handleCall(currentProp);
						}
					});
				}

				findViewById(R.id.headerAction).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								showInMap();
							}
						});
			}
		}
	}

	/**
	 * Stores the result set under "searchresults" and reopens the combined results screen in map
	 * view at this listing's top-level position. It clears the activities above that screen and
	 * then finishes this one.
	 */
	protected void showInMap() {

		CrashReporter.logCrashLyticsLog("Clicked Show on MAP");
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Map");
		PlaceResults results =this.results;
		int propark =getParent( _currentProperty)._myIndex;
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("defaultView", 2);
		filters.put("searchtype", results.getSearchType());
		filters.put("position", propark);
		filters.put("chacheParam", "searchresults");
		Intent mapScreen = ProjectUtil.getIntentForFilterString(this,
				"CombinedResultScreen", filters);
		mapScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mapScreen);
		finish();

	}
	/* Walks up to the place whose parent is the search results itself */

	private AbstractPlace getParent(AbstractPlace place) {
		if (place == null) return place;
		// Example: a unit whose parent is a Location whose parent is the results returns the
		// Location, while a listing directly under the results returns itself.
		final AbstractPlace p = place._parent;
		if (p  != null)
			return (p instanceof PlaceResults)? place: getParent(p);
		else return place;
	}

	/**
	 * Dispatches bottom-bar taps by view id. Ids not listed here are ignored.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.callButton) {
			handleCall();
		} else if (id == R.id.sortButton) {
			showSortDialog();
		} else if (id == R.id.refineButton) {
			onRefine();
		} else if (id == R.id.shareButton) {
			shareProperty();
		} else if (id == R.id.saveButton) {
			onSave();
		} else if (id == R.id.navigationButton) {
			navigate();
		}
	}

	public void shareProperty() {
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Share");
		displaySendInfoDialog(this, _currentProperty.getBrand(),
				_currentProperty);

	}

	/**
	 * Builds the share options: text only when the device can place calls, email always, and
	 * Facebook and Twitter unless the application is "RECENTLY_SOLD". The chosen row is identified
	 * by comparing its title with the same string resources, so two options must not share a
	 * title.
	 */
	public void displaySendInfoDialog(final Activity parent,
			BrandingInformation brandingInformation, final Property p) {
		final List<Holder> items = new ArrayList<Holder>();
		final String bname = brandingInformation != null? brandingInformation.getBrandName(): null;

		new ProjectUtil();
		if (ProjectUtil.isCallAvailable(getApplicationContext())) {
			items.add(new Holder(getString(R.string.text_message),
					R.drawable.text_broker_v2));
		}
		items.add(new Holder(getString(R.string.email_str),
				R.drawable.email_broker_v2));

		if (!"RECENTLY_SOLD"
				.equalsIgnoreCase(searchprovider.getApplication())) {
			items.add(new Holder(getString(R.string.facebook_str),
					R.drawable.popup_facebook));
			items.add(new Holder(getString(R.string.twitter_str),
					R.drawable.popup_twitter));
		}
		View titleView = View.inflate(this, R.layout.contact_title_view_v2, null);
		((TextView)titleView.findViewById(R.id.titleMessage)).setText(R.string.share_this_property);
		
		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
		ListView rootView = (ListView) titleView.findViewById(R.id.contactOptions);
		ArrayAdapter<Holder> adapter = new ArrayAdapter<Holder>(
				this, R.layout.simple_image_text_item, R.id.textView1, items) {
			

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View layout = super.getView(position, convertView, parent);
				final Holder holder = items.get(position);

				TextView textView = (TextView) layout
						.findViewById(R.id.textView1);
				ImageView imageView = (ImageView) layout
						.findViewById(R.id.imageView1);
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setText(holder.getTitle());
				imageView.setImageResource(holder.getImageId());
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageView.getLayoutParams();
				// Indents each icon by a third of the device width so that icons and labels sit
				// toward the centre of the sheet.
				lp.setMargins(ProjectUtil.DEVICE_WIDTH/3, 0,0, 0);
				return layout;
			}
		};
		rootView.setAdapter(adapter);

		rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long argL) {
				// The sheet is cancelled before the share starts, so its work runs with the sheet
				// already closed.
				bottomSheetDialog.cancel();
				String title = items.get(arg2).getTitle();
				final Property property = p;
				if (getString(R.string.text_message).equals(title)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share",
							"Text Message");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Text",
							"Property Details");
					if (bname!=null)
					FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Text",
							bname);
					
					doSms(property);

				} else if (getString(R.string.email_str).equals(title)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share",
							"Email");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Email",
							"Property Details");
					if (bname!=null)
					FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Email",
							bname);
					doEmail(property);
				} else if (getString(R.string.facebook_str).equals(title)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share",
							"Facebook");
					FlurryLogger.logFlurryEvent("01-Share by Screen",
							"Facebook", "Property Details");
					if (bname!=null)
					FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Facebook",
							bname);
					
					postToFaceBook(property);

				} else if (getString(R.string.twitter_str).equals(title)) {
					FlurryLogger.logFlurryEvent("01-Property Details", "Share",
							"Twitter");
					FlurryLogger.logFlurryEvent("01-Share by Screen", "Twitter",
							"Property Details");
					if (bname!=null)
					FlurryLogger.logFlurryEvent("01 - Share Summary Linked/Brand Apps", "Twitter",
							bname);
					
					postToTwitter(property);

				}
			}

		});
		titleView.findViewById(R.id.cancelContact).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomSheetDialog.cancel();
			}
		});
		

		bottomSheetDialog.setContentView(titleView);
		// titleView has a parent only after setContentView, so the behaviour can be looked up only
		// after that call. The large peek height lets the sheet open to its full content.
		BottomSheetBehavior<?> bheavior = BottomSheetBehavior.from((View)titleView.getParent());
		bheavior.setPeekHeight(2000);

		bottomSheetDialog.show();
	}

	/**
	 * Fetches text of type "T" in the background. Nothing is posted when the response or its
	 * message is null.
	 */
	private void postToTwitter(Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Twitter.");
		final Property property = p;
		SearchRunnable runner = new SearchRunnable(this, 1,
				getString(R.string.fetch_info)) {

			String text = null;

			@Override
			protected void doSearch() {
				Response response = searchprovider.getSMSSharingData(
						property.getPropertyId(), "T", _brandConfig != null
								? _brandConfig.getBrandCode() : null);
				text = response != null ? response.getMessage() : null;

			}

			@Override
			protected void doneLoading() {
				if (text != null) {

					ProjectUtil.postToTwitter(ResultDetailV2.this, text);
				}
			}
		};
		runner.go();
	}

	/**
	 * Fetches share data of type "F" and posts its message and URL to Facebook. When the response
	 * or its share is null, nothing is posted.
	 */
	private void postToFaceBook(Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Facebook.");
		final Property property = p;
		SearchRunnable runner = new SearchRunnable(this, 1,
				getString(R.string.fetch_info)) {

			Share shareData = null;

			@Override
			protected void doSearch() {
				Response response = searchprovider.getEmailSharingData(
						property.getPropertyId(), "F", _brandConfig != null
								? _brandConfig.getBrandCode() : null);
				shareData = response != null ? response.getShare() : null;
			}

			@Override
			protected void doneLoading() {
				if (shareData != null) {
					String url = shareData.getUrl();
					ProjectUtil.postToFacebook(ResultDetailV2.this, shareData
							.getMessage(), url);
				}
			}

		};
		runner.go();
	}

	/**
	 * Fetches a prepared email for the listing and offers email clients. When the fetch yields
	 * nothing, the chooser still opens with an intent that has no address, subject or body.
	 */
	protected void doEmail(Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via email.");
		final Property property = p;
		SearchRunnable runner = new SearchRunnable(this, 1,
				getString(R.string.fetch_info)) {

			private Email frndEmail = null;

			@Override
			protected void doSearch() {
				Response response = searchprovider.getFriendEmailListing(
						property.getPropertyId(), _brandConfig != null ? _brandConfig.getBrandCode() : null);
				frndEmail = response != null ? response.getEmail() : null;
			}

			@Override
			protected void doneLoading() {
				Intent emailIntent = new Intent(
						Intent.ACTION_SEND);
				emailIntent.setType("application/octet-stream");
				if (frndEmail != null) {
					emailIntent.putExtra(Intent.EXTRA_EMAIL, frndEmail
							.getTo());
					emailIntent.putExtra(Intent.EXTRA_TEXT, frndEmail
							.getBody());
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							frndEmail.getSubject());
				}


				ProjectUtil.showEmailClientOptions(ResultDetailV2.this, emailIntent, false);
			}
		};
		runner.go();
	}

	void doSms(Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Text.");
		final Property property = p;
		SearchRunnable sr = new SearchRunnable(this, 1,
				getString(R.string.fetch_info)) {
			// Starts as an empty string, so sendSMS receives "" and not null when nothing is
			// assigned.
			private String textMsg = "";

			@Override
			protected void doSearch() {
				textMsg = searchprovider.getSmsMsg(property.getPropertyId(),
						ProjectUtil.getDevicePhoneNumber(ResultDetailV2.this), _brandConfig != null
								? _brandConfig.getBrandCode() : null);

			}

			@Override
			protected void doneLoading() {

				ProjectUtil.sendSMS(ResultDetailV2.this, textMsg);
			}
		};
		sr.go();
	}

	public void navigate() {
		CrashReporter.logCrashLyticsLog("Clicked on Navigate.");
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
				"Directions/Navigation");
		ProjectUtil.triggerNavigation(this, _currentProperty);
	}

	/**
	 * Goes to authentication when saving requires a secure login and the session id differs from
	 * the secure-login id. Otherwise it logs the save and opens SaveProperty with the results
	 * cached under "searchresults". A unit inside a Location sends the Location's index and the
	 * unit's index; any other listing sends its own index with unitpos -1. For example, unit 1 of
	 * the Location at 3 sends searchpos 3 and unitpos 1.
	 */
	private void onSave() {
		// This local instance shadows the field for the rest of the method.
		SearchProvider searchprovider = SearchProvider.getInstance();
		boolean secureReq = ProjectUtil.isSaveFavSecured(searchprovider
				.getLoginServerResp());

		CrashReporter.logCrashLyticsLog("Clicked on Save.");
		if (!DataProvider._jsessionid
				.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)
				&& secureReq) {
			ProjectUtil.sendIntentWithFilters(this,
					"ProAuthenticate", null, false);
		} else {

			FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
					"Save");
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen",
					"Save Property", "Property Details");
			BrandingInformation brandInfo = _currentProperty != null?
					_currentProperty.getBrand(): null;
			String brandName = brandInfo != null? brandInfo.getBrandName(): null;
			if (brandName != null) {
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary",
						"Save Property", brandName);
			}
			DataDictionary.getInstance().putData("searchresults", results);
			Map<String, Object> filters = new HashMap<String, Object>();

			
				if (_currentProperty._parent instanceof Location)
				{
					filters.put("searchpos",  _currentProperty._parent._myIndex);
					filters.put("unitpos", _currentProperty._myIndex);
				} else {
					filters.put("searchpos",  _currentProperty._myIndex);
					filters.put("unitpos",  -1);
				}

			
			filters.put("chacheParam", "searchresults");

			ProjectUtil.sendIntentWithFilters(this,
					"SaveProperty", filters, false);
		}
	}

	/**
	 * With no template, or template "0", it fetches the refine settings and opens RefineSearch,
	 * mapping the application "SHOWCASE" to "FOR_SALE". Any other template opens AdvancedSearch
	 * with the package name and template as categories and defaultView -1.
	 */
	private void onRefine() {
		CrashReporter.logCrashLyticsLog("Clicked on refine.");
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Refine");
		String template = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
		if (template==null || "0".equalsIgnoreCase(template))
		{
		final SearchRunnable runner = new SearchRunnable(this, 1,
				getString(R.string.retreving_search_settings)) {

			RefineSettings refineSettings = null;

			@Override
			protected void doSearch() {
				refineSettings = searchprovider.getRefineSettings();
			}

			@Override
			protected void doneLoading() {
				Intent refineIntent = new Intent();
				refineIntent.setClassName(ResultDetailV2.this,
						"com.lorranix.android.search.RefineSearch");
				String application = searchprovider.getApplication();
				refineIntent
						.putExtra(
								"dataType",
								"SHOWCASE".equalsIgnoreCase(application)? 
										"FOR_SALE"
										: application);
				refineIntent.putExtra("searchtype", SearchResults.getSearchType());
				refineIntent.putExtra("chacheParam", "refineParams");
				DataDictionary.getInstance().putData("refineParams",
						refineSettings);
				startActivity(refineIntent);
			}

		};
		runner.go();
		}
		else
		{
			final Set<Integer> categoryTypes = new HashSet<Integer>();
			categoryTypes.add(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("defaultView", -1);
			
			filters.put("searchType", this.results.getSearchType());
			List<String> cateList = new ArrayList<String>();
			cateList.add(this.getPackageName());
			cateList.add(template);

			ProjectUtil.sendIntentWithFiltersAndCategory(
					this, "AdvancedSearch", filters, null, cateList, false);
			
		}
	}

	/**
	 * The chosen label itself becomes the sort option. Search results then reopen with the default
	 * view read when the dialog was built, not when the item is picked.
	 */
	private void showSortDialog() {
		CrashReporter.logCrashLyticsLog("Clicked on Sort");
		final String[] items = searchprovider.getDisplaySortOptions();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);
		builder.setTitle(R.string.sort_results);
		final int defaultView = ProjectUtil.readPrefIntParam(ResultDetailV2.this,
				"default_view_new");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				searchprovider.setSortOption(items[arg1]);
				FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
						"Sort");
				FlurryLogger.logFlurryEvent("01-Property Details", "Sort",
						items[arg1]);
				CrashReporter.logCrashLyticsLog("Picked Sort option:"+items[arg1]);
				ProjectUtil.callSearchResults(ResultDetailV2.this, searchType, defaultView);
			}
		});
		builder.setNegativeButton(R.string.cancel_str,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();

	}

	private void handleCall() {
		handleCall(_currentProperty);
	}

	/**
	 * Opens the contact dialog for the given listing with mode "P". The header image passes the
	 * listing captured when the header was built.
	 */
	protected void handleCall(final Property property) {
		FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
				"Contact");
		ProjectUtil.displayContactDialog(ResultDetailV2.this,
				property.getBrand(), property, "P");
	}

	public void onScreenDone() {
		showToast();
	}

	/**
	 * The menu hint shows only while the login count is under 3, so a count of 2 shows it and 3
	 * does not.
	 */
	protected void showToast() {
		if (RatingAppUtil.getLoginCount(this) < 3)
			Toast.makeText(this,
					getResources().getString(R.string.menu_prompt),
					Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 1000 * 60 * 30 = 1,800,000 ms, so an analytics session resumed within 30 minutes counts
		// as the same session.
		FlurryAgent.setContinueSessionMillis(1000 * 60 * 30);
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
	@Override
	public void onPause() {
		super.onPause();
		showBigPhoto = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs a step of the current listing's iterator inside doSearch and rebuilds the screen in
	 * doneLoading with whatever the iterator then holds. A null current place leaves the screen
	 * unchanged.
	 */
	class IterateListener implements View.OnClickListener
	{
		private final Activity _parent;
		private final int _type;  

		public IterateListener(int type, Activity parent)
		{
			this._parent = parent;
			_type = type;
		}


		@Override
		public void onClick(final View v) {
			// The iterator comes from the listing shown at click time, so each step starts from
			// the listing the previous rebuild set.
			final PlaceIterator iter = _currentProperty.getIterator();
			String msg = getString(R.string.retrieving_str)+" "+ ((_type == ResultDetailV2.PROPERTY_ITERATOR_NEXT)?
					getString(R.string.next_str): getString(R.string.previous_str))+" "+getString(R.string.property_str);

			SearchRunnable searchC = new SearchRunnable(this._parent, 1,
					msg) {

				@Override
				protected void doSearch() {
					if (_type == ResultDetailV2.PROPERTY_ITERATOR_NEXT) {
						FlurryLogger.logFlurryEvent("01-Property Details",
								"Selected", "Next Property");
						CrashReporter.logCrashLyticsLog("Clicked Next Property");
						iter.next();
					} else {
						FlurryLogger.logFlurryEvent("01-Property Details",
								"Selected", "Previous Property");
						CrashReporter.logCrashLyticsLog("Clicked Prev Property.");
						iter.previous();
					}
				}
				@Override
				protected void doneLoading() {
					final Property curProperty = (Property) iter.current();
					if (curProperty != null)
					{

					CrashReporter.Log("navigate to " + curProperty.getStreet());
										
				  	continuePropertyScreenBuilding(curProperty);
					}
				}
			};
			searchC.go();
		}
	}

	/**
	 * Title and icon for one share option. The title also decides which action a tap runs.
	 */
	class Holder {
		String title;
		int imageId;

		public String getTitle() {
			return title;
		}

		public int getImageId() {
			return imageId;
		}

		public Holder(String title, int imageId) {
			this.title = title;
			this.imageId = imageId;
		}

	}

}
