/*
 * Shows one real-estate listing in full and lets the user act on it. onCreate finds a shared
 * PlaceResults in DataDictionary by the intent's cache key, picks the listing by search and unit
 * position, and hands it to continuePropertyScreenBuilding. That method resets the layout and
 * fills the upper block, the navigation bar, the indicators and a stack of collapsible sections.
 * The previous and next listeners move the listing's PlaceIterator and rebuild the whole screen
 * the same way, so currentDisplayProperty names the listing last built. The share, calendar, save,
 * refine, sort, map and call actions read that property and the shared results; each fetch runs in
 * a SearchRunnable whose doSearch stores a result in a field that doneLoading then uses.
 */
package com.lorranix.android.results.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Property Details is the main class for Properties Information
 * 
 *         All the listing information is displayed here
 * 
 */
public class PropertyDetails extends AppActivity implements IResultDetail {

    private static final String TAG = "PropertyDetails";
    /**
     * Brand of the listing last built, or null when that listing has no brand; reassigned on every
     * rebuild, so after previous/next it follows the new listing rather than the one first opened.
     */
    private BrandingInformation _brandConfig;
    /**
     * Search type read from the intent (0 when absent); passed back to
     * ProjectUtil.callSearchResults when the user re-sorts.
     */
    private int searchType;
    /**
     * Listing currently on screen; set only after checkError accepts a property, so a failed
     * rebuild leaves the previous listing in place.
     */
    Property currentDisplayProperty = null;
    /**
     * Results shared through DataDictionary under the intent's cache key; the map, save and refine
     * actions put or read the same object, and the navigation label reads its total.
     */
    PlaceResults results = null;
    /**
     * Each listener is created once and re-attached to the freshly inflated buttons on every
     * rebuild, so its direction code is fixed for the life of the activity.
     */
    IterateListener itPrevious = new IterateListener(PROPERTY_ITERATOR_PREVIOUS,
            this);
    IterateListener itNext = new IterateListener(PROPERTY_ITERATOR_NEXT, this);
    /**
     * Request code used when a locked header section sends the user to the login screen.
     */
    private static final int RE_AUTHENTICATE_ACTION = 2;
    /**
     * Shared provider used for every network fetch on this screen; onCreate creates it from the
     * Application when no instance exists yet.
     */
    protected SearchProvider searchprovider = null;

    /**
     * Direction codes for IterateListener; any value other than PROPERTY_ITERATOR_NEXT is treated
     * as "previous".
     */
    protected static final int PROPERTY_ITERATOR_NEXT = 5;
    protected static final int PROPERTY_ITERATOR_PREVIOUS = 6;
    /**
     * Index of the place in results and, when that place is a Location, the index of the unit
     * inside it; both are read only while the activity is being created.
     */
    int currentPosition = 0;
    int currentUnit = 0;

    /**
     * Set false on resume and true on pause, so it reflects whether the screen is in the
     * foreground.
     */
    private boolean showBigPhoto;
    /**
     * Brand or default colours for section backgrounds and text; every section builder reads these
     * fields, so they must be assigned before any section is built.
     */
    int backgroundColor;
    int textColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ProjectUtil reports the app as killed, creation stops right after super, and no
        // content view is set.
        if (ProjectUtil.isAppKilled(this))
            return;
        // A window feature must be requested before setContentView, which only happens later in
        // continuePropertyScreenBuilding.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        currentPosition = intent.getIntExtra("searchpos", 0);
        currentUnit = intent.getIntExtra("unitpos", 0);
        // Values from a saved state override the intent extras, so a re-created activity returns
        // to the saved listing rather than the one first opened.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("searchpos", currentPosition);
            currentUnit = savedInstanceState.getInt("unitpos", currentUnit);
        }
        // The cache key must match the name the caller used when it stored the results in
        // DataDictionary.
        String feedName = intent.getStringExtra("chacheParam");
        searchType = getIntent().getIntExtra("searchtype", 0);

        results = (PlaceResults) (DataDictionary.getInstance()
                .getData(feedName));
        searchprovider = SearchProvider.getInstance();
        // getInstance() can return null here; the instance is then created from the Application.
        if (searchprovider == null) {
            searchprovider = SearchProvider
                    .getInstance(getApplication());
        }

        AbstractPlace place = null;
        // If nothing is stored under the key, place stays null, neither branch below runs, and the
        // activity shows no layout.
        if (results != null) {
            place = results.getPlace(currentPosition);
        }

        if (place != null && place instanceof Property) {
            continuePropertyScreenBuilding((Property) place);
        } else if (place != null && place instanceof Location) {
            continuePropertyScreenBuilding((Property) ((Location) place)
                    .getPlace(currentUnit));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the position of the listing on screen is stored. Re-creation rebuilds the screen
        // from it and the shared DataDictionary entry.
        Log.i("Restore", "onSaveInstanceState: " + this.toString());
        saveListingPosition(outState, currentDisplayProperty);
     }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("Restore", "onRestoreInstanceState: " + this.toString());
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This function builds the UI for listing
     * @param ap => The property which needs to be displayed
     */
    private void continuePropertyScreenBuilding(final Property ap) {
        // Runs before setContentView, so on failure any earlier layout stays on screen and only
        // the alert appears.
        if (checkError(ap)) {
            return;
        }
        // Inflating the layout on each call replaces every view, so a rebuild for a new listing
        // starts fresh and sections appended to dynamicDetailLayout never pile up.
        setContentView(R.layout.kw_property_details);
        // The share, calendar and SMS helpers below read _brandConfig.getBrandCode().
        // They pass a null brand code (sent as leadBrand=null) when the property shown here has no brand.
        _brandConfig = (ap != null ? ap.getBrand() : null);
        // Colours fall back to the app resources when the listing has no brand.
        backgroundColor = (_brandConfig != null ? _brandConfig
                .getBackgroundColor() : getResources().getColor(
                        R.color.app_background));
        textColor = (_brandConfig != null ? _brandConfig.getTextColor()
                : getResources().getColor(R.color.app_text_color));

        currentDisplayProperty = ap;
        // Throws when currentDisplayProperty is null, but checkError has already rejected a null
        // property by this point.
        CrashReporter.logCrashLyticsLog("Currently viewing listing: " + currentDisplayProperty.getAddress());

        final TextView shotDescription = (TextView) findViewById(R.id.shotDescription);
        // The number of rendered lines is known only after layout, so truncation waits for the
        // first global layout pass.
        shotDescription.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // LINE_CUT is both the number of lines kept and the number of characters cut
                    // before the three dots are appended.
                    static final int LINE_CUT = 3;
                    @Override
                    public void onGlobalLayout() {
                        // layout is done, text is rendered
                        // now we can replace the text

                        shotDescription.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);

                        if (shotDescription.getLineCount() > LINE_CUT) {
                            Log.d("", "Line[" + shotDescription.getLineCount()
                                    + "]" + shotDescription.getText());

                            // getLineEnd(2) is the character offset just after the third line
                            // (lines count from 0). If that line ends at offset 150, characters 0
                            // to 146 are kept and "..." is added, so the dots replace the last
                            // three characters.
                            int lineEndIndex = shotDescription.getLayout()
                                    .getLineEnd(2);
                            String text = shotDescription.getText()
                                    .subSequence(0, lineEndIndex - LINE_CUT)
                                    + "...";
                            shotDescription.setText(text);
                            Log.d("", "NewText:" + text);
                        }
                    }
                });

        // Every builder below works on the same property and reads the colour fields set above.
        addHeaderBar(ap);
        initNaviationButtons(ap);
        setupBasicDisplay(ap);
        updateIndicators(ap);
        updateDetails(ap);
    }

    /**
     * Returns true when the screen must not be built. A pending DataProvider error is checked
     * first, so a server message wins over the generic failure text and stops the build even for a
     * good property. In both failing cases a property flagged with a data error has the flag
     * cleared and is marked incomplete.
     */
    private boolean checkError(Property ap) {
        String error = DataProvider.getLastError();
        if (error != null && error.length() > 0) {
            ProjectUtil.doAlertDialog(error, this, true);
            if (ap != null && ap.dataError()) {
                ap.clearError();
                ap.setComplete(false);
            }
            return true;
        }
        // A null property or one with a data error gets the generic failed-fetch alert.
        if (ap == null || ap.dataError()) {
            ProjectUtil.doAlertDialog(
                    getString(R.string.failed_fetch_property), this, true);
            if (ap != null && ap.dataError()) {
                ap.clearError();
                ap.setComplete(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows big gallery if ay photo is present
     */
    protected void doBigScreen() {

        // The gallery opens only for a listing with images; otherwise tapping the thumbnail does
        // nothing.
        if (currentDisplayProperty != null && currentDisplayProperty.hasImages()) {
            CrashReporter.logCrashLyticsLog("Show Big photo Gallery");

            Map<String, Object> params = new HashMap<String, Object>();
            // Uses the static search type from SearchResults, not the searchType field read from
            // this activity's intent.
            params.put("searchtype", SearchResults.getSearchType());
            // The property goes under the fixed key "details", replacing any earlier entry; the
            // same key is passed as chacheParam so the gallery can look it up.
            DataDictionary.getInstance().putData("details",
                    currentDisplayProperty);
            params.put("chacheParam", "details");
            ProjectUtil.sendIntentWithFilters(this,
                    "PhotoShow", params, false);

            FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                    "Photo Gallery");

        }
    }

    /**
     * Checks what indication is there to display (NEW, Open House, Price change)
     * @param currentProp
     */
    private void updateIndicators(final Property currentProp) {
        // Long indicators are preferred; short ones are used only when the long set is null.
        Indicators ind = currentProp.getLongIndicators();
        if (ind == null) {
            ind = currentProp.getShortIndicators();
        }

        final View newLabel = findViewById(R.id.newListing);
        final View openHouseButton = findViewById(R.id.openHouse);
        final View luxLabel=findViewById(R.id.luxury);
        
        final View openhouseItem = findViewById(R.id.openHouselayout);

        final TextView oldprice = (TextView) findViewById(R.id.oldprice);
        final TextView newprice = (TextView) findViewById(R.id.price);

        // Every indicator view starts hidden, and only the types found below make a view visible
        // again: OH, PR, NL and LX. Other types are ignored.
        oldprice.setVisibility(View.GONE);
        newLabel.setVisibility(View.GONE);
        openhouseItem.setVisibility(View.GONE);
        openHouseButton.setVisibility(View.GONE);
        luxLabel.setVisibility(View.GONE);

        if (ind != null) {
            List<Indicator> al = ind.getIndicators();

            for (final Indicator in : al) {
                // Open house: the banner shows only the first schedule, while the button lists
                // every schedule through handleAction.
                if ("OH".equals(in.getType())) {
                    OpenHouseSchedules sch = null;

                    List<OpenHouseSchedules> oh = in.getSchedules();
                    // Without at least one schedule the open-house banner and button both stay
                    // hidden.
                    if (oh != null && oh.size() > 0) {
                        sch = oh.get(0);
                    }

                    if (sch != null) {
                        // The highlight colour comes from the home brand's highlight string;
                        // Color.parseColor expects a form such as #RRGGBB.
                        int hlColorVal= currentProp != null ? Color.parseColor(SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor()) :
                        getResources().getColor(R.color.app_header_background);
                         
                         	openhouseItem.setVisibility(View.VISIBLE);                   
                         	openhouseItem.findViewById(R.id.sLine1).setBackgroundColor(hlColorVal);
                         	openhouseItem.findViewById(R.id.calendarIcon).setBackgroundColor(hlColorVal);

                         	
                            TextView msg = (TextView) openhouseItem
                                    .findViewById(R.id.openhouseMessage);
                            TextView time = (TextView) openhouseItem
                                    .findViewById(R.id.openhouseTime);
                            msg.setTextColor(hlColorVal);
                            msg.setText(in.getMessage());
                            time.setText(sch.getDisplay());
                        
                        // The click handler captures this indicator, so each open-house indicator
                        // has its own schedules behind the button.
                        openHouseButton.setVisibility(View.VISIBLE);
                        openHouseButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handleAction(in, currentProp);
								
							}
						});
                    }
                } else if ("PR".equals(in.getType())) {
                    // Price change: the previous price is shown struck through next to the current
                    // price that setupBasicDisplay puts in the price view; without a previous
                    // price nothing changes.
                    PriceChange pc = in.getPchange();
                    String oldPrice = pc != null ? pc.getPreviousPrice() : null;
                    if (oldPrice != null) {
                        oldprice.setText(ProjectUtil.formatePrice(oldPrice));
                        oldprice.setPaintFlags(oldprice.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                        oldprice.setVisibility(View.VISIBLE);
                    }
                }
                else {
                	// "NL" must match exactly, while "LX" is compared ignoring case.
                	if ("NL".equals(in.getType())) {
						newLabel.setVisibility(View.VISIBLE);
					}
                	else if("LX".equalsIgnoreCase(in.getType())){
                		luxLabel.setVisibility(View.VISIBLE);
                	}
                }
            }
        }
    }

    /**
     * Shows a dialog listing the open house schedules, so one can be added to the calendar
     * @param in
     * @param curProperty
    */
	protected void handleAction(final Indicator in,
			final Property curProperty) {
        // Builds one dialog row per open-house schedule; picking a row fetches sharing text for
        // the listing and then opens a calendar event for that schedule.
        FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Open House");
        CrashReporter.logCrashLyticsLog("Click on OpenHouse");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by back or an outside tap; only the Cancel button closes
		// it.
		builder.setCancelable(false)
		.setTitle(R.string.add_to_cal)
		.setInverseBackgroundForced(true)
		.setNegativeButton(R.string.cancel_str, null);
		final String message = in.getMessage();
		int index=0;
		final List<OpenHouseSchedules> options=in.getSchedules();
		// The array is sized to the schedule count and filled in list order, so the row index
		// `which` picked later maps straight to options.get(which).
		String[] openHouses = new String[options!= null ? options.size() : 0];
		
		if(options != null) for(OpenHouseSchedules sch : options) {
			String startTm = sch.getStartTime();
			// Start times arrive as "yyyy-MM-dd HH:mm" and are reformatted as weekday, month, day
			// "at" a 12-hour time, e.g. a start of 14:30 ends in "02:30 PM". Broker-only schedules
			// (type "B", any case) get the prefix "Broker Open -".
			SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				openHouses[index] = ("B".equalsIgnoreCase(sch.getType()) ? "Broker Open -" : "") + 
					sdf1.format(sdf.parse(startTm));
			} catch (ParseException e) {
				Log.i(TAG, "Unable to parse:" + startTm);
				openHouses[index] = startTm;
			} finally {
				// Incrementing in finally moves to the next slot whether or not parsing succeeded,
				// so no row is left empty or overwritten.
				index++;
			}
		}
		// With no schedules nothing is shown at all, not even an empty dialog.
		if(index > 0) {
			int layoutResId = android.R.layout.select_dialog_item;
			ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(this, layoutResId,openHouses ){
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		        	if(convertView == null) {
		        		convertView = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
		        	}
		        	TextView v = (TextView) convertView.findViewById(android.R.id.text1);
			        v.setGravity(Gravity.CENTER_HORIZONTAL);
			        v.setBackgroundResource(android.R.drawable.btn_default);
			        v.setText(getItem(position));
		            return convertView;
		        }
		    };
		    
			builder.setAdapter( adapter , new  DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenHouseSchedules sch = options.get(which);
					getShareDataAndPosttoCalendar(curProperty,message,sch);
				}

				
			});
			builder.create().show();
		}
	}

	/**
	 * Fetches sharing data of type "O" for the listing with the brand code, then builds the
	 * calendar event. A missing response leaves s null and the event is still created, only
	 * without the shared message and link.
	 */
	private void getShareDataAndPosttoCalendar(final Property ap,
			final String title, final OpenHouseSchedules sch) {
		CrashReporter.logCrashLyticsLog("Adding open house to calender");
        new SearchRunnable(PropertyDetails.this, 1, getString(R.string.loading)) {
            Share s = null;

            @Override
            protected void doSearch() {
                Response emailData = searchprovider
                        .getEmailSharingData(ap.getPropertyId(), "O",
                                _brandConfig != null ? _brandConfig.getBrandCode() : null);
                s = emailData != null ? emailData
                        .getShare() : null;
            }

            @Override
            protected void doneLoading() {
                addAndOpenCalender(ap, title, sch, s);
            }

        }.go();
	}
	/**
     * Adds open house to calendar (opens default CalendarApp)
     * @param ap
	* @param title
	* @param sch
	* @param s
    */
	private void addAndOpenCalender(final Property ap, String title,
			OpenHouseSchedules sch, Share s) {
        // Builds and starts an insert-event screen in a calendar app for one open-house schedule,
        // with the fetched sharing text, the schedule's note and the listing address.
        CrashReporter.logCrashLyticsLog("Creating Calendar event");

		try {
			FlurryLogger.logFlurryEvent("01-Open House", "Where",
					"Property Details");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // ACTION_EDIT with the event item type asks a calendar app to open a pre-filled new event.
        Intent calIntent = new Intent(Intent.ACTION_EDIT);

        calIntent.setType("vnd.android.cursor.item/event");

        Log.i("Start Date", sch.getStartTime() + ":"
                + sdf.parse(sch.getStartTime()).toString());
        // beginTime and endTime are epoch milliseconds; SimpleDateFormat has no zone set here, so
        // the schedule times are read in the device's default time zone.
        calIntent.putExtra("beginTime", sdf.parse(sch.getStartTime())
                .getTime());
        calIntent.putExtra("allDay", false);// boolean
        // for
        // an
        // all
        // day
        // event
        String remarks = sch.getRemarks();
        // A non-empty note is prefixed with a blank line and "Note: "; a null or empty note is
        // left as is.
        remarks = (remarks != null && remarks.length() > 0 ? "\n\nNote: "
                + remarks : remarks);

		String text = s != null ? s.getMessage() : null;
		String url = s != null ? s.getUrl() : null;

		// The description joins the shared message, the link and the note in that order, with null
		// parts written as empty.
		calIntent.putExtra(
				"description",
				new StringBuilder()
						.append(text == null ? "" : text)
						.append("")
						.append(url == null ? "" : url)
						.append(remarks == null ? "" : remarks)
						.toString());

        calIntent.putExtra("eventLocation", ap.getAddress());
        // Parsing the end time comes before startActivity. A ParseException on either time means
        // no calendar screen opens, the exception is logged and a short message is shown.
        Log.i("End Date", sch.getStartTime() + ":"
                + sdf.parse(sch.getEndTime()).toString());
        // "2012-02-12 12:00"
        calIntent.putExtra("endTime",
                sdf.parse(sch.getEndTime()).getTime());
        // The event title is the open-house indicator's message passed in from handleAction.
        calIntent.putExtra("title", title);

        startActivity(calIntent);
		} catch (ParseException e) {
			CrashReporter.Log(CrashReporter.getStackTrace(e));
            CrashReporter.logCrashLyticsException(e);
            Toast.makeText(this, R.string.open_house_calendar_error,
                    Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Update the details of a listing to UI (like header <Listing details>
	 * <Discription>....)
	 * @param ap
	 *            - Property object
	 */
	private void updateDetails(Property ap) {

        // Sections are appended in this order, which is their order on screen; only the comparable
        // listings start collapsed.
        ViewGroup vg = (ViewGroup) findViewById(R.id.dynamicDetailLayout);
        vg.setBackgroundColor(0xffc3c3c3);
        updateHeadersData(vg, ap);
        updateListingDetails(vg, ap, true);
        updateDiscription(vg, ap, true);
        updateAdditionalInfo(vg, ap, true);
        updateComparableProps(vg, ap, false);

        updateDisclimer(vg, ap);
    }

    /**
     * This function requests data for comparable splistings( recently sold)
     * @param vg - ViewGroup where the results will be shown
     * @param currentProp - property to be checked
     * @param open - True if the section should remain open (expanded) false
     *            otherwise.
     */
    private void updateComparableProps(final ViewGroup vg,
            final Property currentProp, boolean open) {

        final int density = ProjectUtil.getPropertyIconSize() / 6;

        // Without a comparable-section name no comparable section is added at all.
        String compName = currentProp.getCompName();
        if (compName != null && compName.length() > 0) {
            final ViewGroup ag = (ViewGroup) View.inflate(this,
                    R.layout.details_headers, null);
            ag.setBackgroundColor(backgroundColor);
            final ViewGroup header = (ViewGroup) ag
                    .findViewById(R.id.headerLayout);
            BrandingInformation brand = currentProp.getBrand();
            header.setBackgroundColor(brand != null ? brand.getHeaderColor()
                    : getResources().getColor(R.color.app_header_background));
            TextView t = (TextView) ag.findViewById(R.id.header);
            t.setTextColor(backgroundColor);
            t.setText(compName);
            final ImageView headerImage = (ImageView) ag
                    .findViewById(R.id.indicationImage);

            headerImage
                    .setImageDrawable(getResources().getDrawable(
                            open ? R.drawable.collapse : R.drawable.expand));
            // The listener keeps its own open flag and a cache of the fetched comparables, so each
            // header toggles independently of the others.
            header.setOnClickListener(new View.OnClickListener() {
                boolean flag = open;
                PlaceResults compareProps = null;

                @Override
                public void onClick(View v) {
                    flag = !flag;

                    final ViewGroup dataL = (ViewGroup) ag
                            .findViewById(R.id.dataLayout);
                    headerImage.setImageDrawable(getResources().getDrawable(
                            flag ? R.drawable.collapse : R.drawable.expand));

                    if (flag) {
                        FlurryLogger.logFlurryEvent("01-Property Details",
                                "Selected", "Near by Sold");
                        // The fetch runs on the first expand only; a null result leaves the cache
                        // empty, so the next expand fetches again.
                        if (compareProps == null) {// first time
                            SearchRunnable runnable = new SearchRunnable(PropertyDetails.this, 1,
                                    "Searching....") {
                                @Override
                                protected void doneLoading() {
                                    updateCompareProps(dataL, compareProps);
                                }

                                @Override
                                protected void doSearch() {
                                    compareProps = searchprovider
                                            .getCompList(currentProp
                                                    .getPropertyId());
                                }
                            };
                            CrashReporter.logCrashLyticsLog("Search nearby sold");
                            runnable.go();
                        } else {
                            updateCompareProps(dataL, compareProps);
                        }
                    } else {
                        // Collapsing removes the rows but keeps the cache, so re-expanding redraws
                        // without another request.
                        dataL.removeAllViews();
                    }
                }

            });
            vg.addView(ag);
        }
    }

    /**
     * Updates the sold Listing to UI
     * 
     * @param dataLayout
     *            - Container where sold data will be held
     * @param compareProps
     *            - Place result containing all the sold listing
     */
    private void updateCompareProps(ViewGroup dataLayout,PlaceResults compareProps) {

        // Null results or a total of zero add nothing, so an expanded section stays empty.
        int compProps = 0;
        if (compareProps != null) {
            compProps = compareProps.getTotalPlaces();
        }

        if (compProps > 0) {
            TableLayout props = new TableLayout(this);
            props.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            TableLayout.LayoutParams tP = new TableLayout.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            tP.setMargins(ProjectUtil.getPixels(5), ProjectUtil.getPixels(5), 0, 0);

            LinearLayout discLayout = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            discLayout.setGravity(Gravity.LEFT);

            // The first comparable's disclaimer logo heads the table, scaled to 60 by 15 units
            // converted through getPixels.
            Bitmap db = compareProps.getPlace(0).getDisclaimerLogo();
            ImageView discLogo = new ImageView(this);
            if (db != null) {
                discLogo.setImageBitmap(Bitmap.createScaledBitmap(db,
                        ProjectUtil.getPixels(60), ProjectUtil.getPixels(15), false));
            }

            discLayout.addView(discLogo, lp);
            props.addView(discLayout, tP);

            // One row per comparable, each cast to Property and built by getCompareProp.
            for (int i = 0; i < compProps; i++) {
                TableRow r = new TableRow(this);
                r.addView(getCompareProp((Property) compareProps.getPlace(i)));
                props.addView(r, tP);
            }

            dataLayout.addView(props);
        }

    }

    /**
     * Converts a property to view thus it can be displayed it list
     * @param property
     *            - which needs ti be displayed
     * @return view object of the property
     */

    private View getCompareProp(Property property) {
        int density = ProjectUtil.getPropertyIconSize() / 6;

        TableLayout props = new TableLayout(this);
        props.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        // A property with no info pairs yields a table holding only the divider.
        if (property != null && property._propInfoPairs != null
                && property._propInfoPairs.size() > 0) {
            // Layout: a bold address line, then one row per info pair with the key on the left and
            // the value on the right.
            Iterator<String[]> ep = property._propInfoPairs.iterator();
            TextView add = new TextView(this);
            add.setText(property.getAddress());
            add.setTextColor(textColor);
            add.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
            add.setTypeface(Typeface.DEFAULT_BOLD);
            props.addView(add);

            while (ep.hasNext()) {
                String[] vals = ep.next();

                TableRow r = new TableRow(this);
                r.setLayoutParams(new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                r.setBackgroundColor(backgroundColor);
                TextView k = new TextView(this);
                k.setGravity(Gravity.LEFT);
                // Missing array elements show as empty text; key and value both have weight 1, so
                // they split the row width equally.
                k.setText(vals != null && vals.length > 0 ? vals[0] : "");
                k.setTextColor(textColor);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                k.setLayoutParams(lp);
                k.setSingleLine(false);
                r.addView(k);

                TextView v = new TextView(this);
                v.setGravity(Gravity.LEFT);
                v.setText(vals != null && vals.length > 1 ? vals[1] : "");
                v.setTextColor(textColor);
                lp = new TableRow.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                lp.setMargins(4, 0, 0, 0);
                v.setLayoutParams(lp);
                v.setSingleLine(false);

                r.addView(v);
                props.addView(r);
            }
        }

        View divider = new View(this);
        divider.setBackgroundColor(0x66B3B3B3);

        props.addView(divider);
        // addView assigns default layout params to the divider; before that getLayoutParams() is
        // null, so the size is set only after adding.
        divider.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        divider.getLayoutParams().height = ProjectUtil.getPixels(2);

        return props;
    }

    /**
     * Updates the Additional Info section
     * @param dataDisplayLayout
     *            - Viewgroup where the values will be put
     * @param ap
     *            - Property holding the moreInfo
     * @param expanded
     *            - should expand by default
     */
    private void updateAdditionalInfo(final ViewGroup dataDisplayLayout, final Property ap,
            boolean expanded) {
        int density = ProjectUtil.getPropertyIconSize() / 6;

        // Each entry is a heading followed by its lines of text; updateDiscription uses the first
        // entry as the description.
        final List<String[]> moreInfo = ap._detailCategories;

        if (moreInfo != null && moreInfo.size() > 0) {
            final ViewGroup ag = (ViewGroup) View.inflate(this,
                    R.layout.details_headers, null);
            ag.setBackgroundColor(backgroundColor);
            final ViewGroup header = (ViewGroup) ag
                    .findViewById(R.id.headerLayout);
            // Unbranded listings use the app header colour.
            if (ap.getBrand() != null) {
                header.setBackgroundColor(ap.getBrand().getHeaderColor());
            } else {
                header.setBackgroundColor(getResources().getColor(
                        R.color.app_header_background));
            }
            TextView t = (TextView) ag.findViewById(R.id.header);
            t.setTextColor(backgroundColor);
            t.setText(R.string.additional_features);
            final ImageView headerImage = (ImageView) ag
                    .findViewById(R.id.indicationImage);
            final ViewGroup dataLayout = (ViewGroup) ag
                    .findViewById(R.id.dataLayout);

            headerImage
                    .setImageDrawable(getResources().getDrawable(
                            expanded ? R.drawable.collapse : R.drawable.expand));
            // The initial state comes from the caller; later taps toggle it, and re-expanding
            // rebuilds the sub-blocks from the same list.
            if (expanded) {
                updateMultiParagraphDisplayStyle(dataLayout, moreInfo);
            } else {
                dataLayout.removeAllViews();
            }

            header.setOnClickListener(new View.OnClickListener() {
                boolean flag = expanded;

                @Override
                public void onClick(View v) {
                    CrashReporter.logCrashLyticsLog("Click on Additional information");
                    flag = !flag;
                    final ViewGroup dataL = (ViewGroup) ag
                            .findViewById(R.id.dataLayout);
                    headerImage.setImageDrawable(getResources().getDrawable(
                            flag ? R.drawable.collapse : R.drawable.expand));
                    if (flag) {
                        updateMultiParagraphDisplayStyle(dataL, moreInfo);
                    } else {
                        dataL.removeAllViews();
                    }
                }

            });
            dataDisplayLayout.addView(ag);
        }
    }

    /**
     *Puts the additional informations in UI
     * @param viewGroup
     *            - Enclosure where the details(additional information) should
     *            be displayed
     * @param display
     *            - List containing data to be added(header <t1, t2>
     */
    private void updateMultiParagraphDisplayStyle(ViewGroup viewGroup,
            List<String[]> display) {
        int density = ProjectUtil.getPropertyIconSize() / 6;

        if (display != null) {
            Iterator<String[]> ep = display.iterator();

            while (ep.hasNext()) {
                // Turns each category entry into a heading block with its lines underneath.
                String[] vals = ep.next();
                // Skip the description entry; it is shown in the
                // upper display block
                if (getString(R.string.property_desc).equals(vals[0])) {
                    continue;
                }

                ViewGroup ag = (ViewGroup) View.inflate(this,
                        R.layout.details_headers, null);
                ag.setBackgroundColor(backgroundColor);
				ViewGroup header = (ViewGroup) ag
						.findViewById(R.id.headerLayout);
				header.setBackgroundColor(backgroundColor);
				TextView t = (TextView) ag.findViewById(R.id.header);
                t.setText(vals[0]);
				t.setTextColor(textColor);
                ImageView headerImage = (ImageView) ag
                        .findViewById(R.id.indicationImage);
                headerImage.setVisibility(View.GONE);
                ViewGroup dataLayout = (ViewGroup) ag
                        .findViewById(R.id.dataLayout);

                // The cast needs dataLayout's parent in details_headers to be a LinearLayout; the
                // margins are set before any child is added.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dataLayout
                        .getLayoutParams();

                lp.bottomMargin = ProjectUtil.getPixels(10);
                lp.leftMargin = ProjectUtil.getPixels(5);
				dataLayout.setBackgroundColor(backgroundColor);
                StringBuilder sb = new StringBuilder();
                // Lines are joined with newlines and the trailing one is cut off: {"Heating",
                // "Gas", "Forced air"} becomes "Gas\nForced air"; an entry with only a heading
                // gives "".
                for (int i = 1; i < vals.length; i++) {
                    sb.append(vals[i]);
                    sb.append("\n");
                }
                String str = (sb.length() > 0 ? sb.substring(0, sb.length() - 1)
                        : "");
                // The divider is added first, so it sits between the heading and the text.
                View divider = new View(this);
				divider.setBackgroundColor(0x66B3B3B3);
				dataLayout.addView(divider);
				divider.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				divider.getLayoutParams().height = ProjectUtil.getPixels(2);
                updateParagraphDisplayStyle(dataLayout, str);
                viewGroup.addView(ag);
            }
        }
    }

    /**
     * Property Shot discription.
     * @param discLayout
     *            - view where discription will be shown
     * @param ap
     *            - Property holding all info
     * @param expanded
     *            - should expand by default
     */
    private void updateDiscription(final ViewGroup discLayout, final Property ap,
            boolean expanded) {
        int density = ProjectUtil.getPropertyIconSize() / 6;
        // The first detail category is the description: element 0 is its title and element 1 its
        // text; fewer than two elements means no section.
        final String[] detailDescription = ap._detailCategories.size() > 0 ? ap._detailCategories
                .get(0) : null;
        if (detailDescription != null && detailDescription.length > 1) {
            final ViewGroup ag = (ViewGroup) View.inflate(this,
                    R.layout.details_headers, null);
            ag.setBackgroundColor(backgroundColor);
            final ViewGroup header = (ViewGroup) ag
                    .findViewById(R.id.headerLayout);
            if (ap.getBrand() != null) {
                header.setBackgroundColor(ap.getBrand().getHeaderColor());
            } else {
                header.setBackgroundColor(getResources().getColor(
                        R.color.app_header_background));
            }
            TextView t = (TextView) ag.findViewById(R.id.header);
            t.setText(detailDescription[0]);
            t.setTextColor(backgroundColor);
            final ImageView headerImage = (ImageView) ag
                    .findViewById(R.id.indicationImage);
            final ViewGroup dataLayout = (ViewGroup) ag.findViewById(R.id.dataLayout);
            headerImage
                    .setImageDrawable(getResources().getDrawable(
                            expanded ? R.drawable.collapse : R.drawable.expand));
            // The same cast rule as in updateMultiParagraphDisplayStyle applies; the bottom margin
            // separates this section from the next.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dataLayout
                    .getLayoutParams();
            p.bottomMargin = ProjectUtil.getPixels(15);
            dataLayout.setBackgroundColor(backgroundColor);
            if (expanded) {
                updateParagraphDisplayStyle(dataLayout, detailDescription[1]);
            } else {
                dataLayout.removeAllViews();
            }

            // The listener reuses the dataLayout found above and redraws the text on each expand.
            header.setOnClickListener(new View.OnClickListener() {
                boolean flag = expanded;

                @Override
                public void onClick(View v) {
                    CrashReporter.logCrashLyticsLog("Click on Discription");
                    flag = !flag;

                    headerImage.setImageDrawable(getResources().getDrawable(
                            flag ? R.drawable.collapse : R.drawable.expand));
                    if (flag) {
                        updateParagraphDisplayStyle(dataLayout,
                                detailDescription[1]);
                    } else {
                        dataLayout.removeAllViews();
                    }
                }

            });

            discLayout.addView(ag);
        }
    }

    /**
     * This method is used to create a multi line layout
     * @param layout
     *            - enclosure where the paragraphs will be displayed
     * @param value
     *            - the data to be displayed
     */
    private void updateParagraphDisplayStyle(ViewGroup layout, String value) {
        int density = ProjectUtil.getPropertyIconSize() / 6;
        // Adds the text as one wrapping TextView indented 20 units through getPixels.
        TextView infoItem = new TextView(this);
        final LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.leftMargin = ProjectUtil.getPixels(20);
        infoItem.setLayoutParams(blp);
        infoItem.setTextColor(textColor);
        infoItem.setText(value);

        layout.addView(infoItem);
    }

    /**
     * This function puts the listing information to the UI under the host
     * Enclosure
     * @param discLayout
     *            - which holds all the constents of a property
     * @param ap
     *            - the Property object
     * @param expanded
     *            - Flag for expanding the section
     */
    private void updateListingDetails(final ViewGroup discLayout, final Property ap,
            boolean expanded) {
        int density = ProjectUtil.getPropertyIconSize() / 6;
        // The listing-details section is always added, even when the property has no info pairs.
        final ViewGroup ag = (ViewGroup) View.inflate(this,
                R.layout.details_headers, null);
        ag.setBackgroundColor(backgroundColor);
        final ViewGroup header = (ViewGroup) ag.findViewById(R.id.headerLayout);
        if (ap.getBrand() != null) {
            header.setBackgroundColor(ap.getBrand().getHeaderColor());
        } else {
            header.setBackgroundColor(getResources().getColor(
                    R.color.app_header_background));
        }
        TextView t = (TextView) ag.findViewById(R.id.header);
        t.setTextColor(backgroundColor);
        // The section title comes from the property itself rather than a string resource.
        t.setText(ap.getInfoHeader());
        final ImageView headerImage = (ImageView) ag
                .findViewById(R.id.indicationImage);

        headerImage
                .setImageDrawable(getResources().getDrawable(
                        expanded ? R.drawable.collapse : R.drawable.expand));
        final ViewGroup dataLayout = (ViewGroup) ag.findViewById(R.id.dataLayout);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dataLayout
                .getLayoutParams();
        p.leftMargin = ProjectUtil.getPixels(15);
        p.bottomMargin = ProjectUtil.getPixels(15);

        if (expanded) {
            // The table is built from the same _propInfoPairs that getCompareProp uses for
            // comparables.
            updateTableDisplayStyle(dataLayout, ap._propInfoPairs);
        } else {
            dataLayout.removeAllViews();
        }
        header.setOnClickListener(new View.OnClickListener() {
            boolean flag = expanded;

            @Override
            public void onClick(View v) {
                flag = !flag;
				CrashReporter.logCrashLyticsLog("Clicked on Listing details");

                headerImage.setImageDrawable(getResources().getDrawable(
                        flag ? R.drawable.collapse : R.drawable.expand));
                if (flag) {
                    updateTableDisplayStyle(dataLayout, ap._propInfoPairs);
                } else {
                    dataLayout.removeAllViews();
                }
            }

        });
        discLayout.addView(ag);
    }

    /**
     * Updates the data as a vertical table
     * @param viewGroup
     *            - Enclosure which will hold the table
     * @param display
     *            - key/value pairs to be shown
     */
    private void updateTableDisplayStyle(ViewGroup viewGroup, List<String[]> display) {
        int density = ProjectUtil.getPropertyIconSize() / 6;
        TableLayout t = new TableLayout(this);
        t.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A null list adds nothing to viewGroup, not even the top divider.
        if (display != null) {
            Iterator<String[]> ep = display.iterator();

            while (ep.hasNext()) {
                // Fresh layout params per row, so no two rows share one params object.
                TableLayout.LayoutParams p = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                p.setMargins(ProjectUtil.getPixels(5), ProjectUtil.getPixels(2), 0,
                        0);
                String[] vals = ep.next();
                TableRow r = new TableRow(this);
                r.setLayoutParams(p);

                TextView k = new TextView(this);
                k.setGravity(Gravity.LEFT);
                k.setText(vals != null && vals.length > 0 ? vals[0] : "");
                k.setTextColor(textColor);
                // Both key and value are bold; their padding values are raw pixels, not converted
                // through getPixels.
                k.setTypeface(Typeface.DEFAULT_BOLD);
                k.setLayoutParams(new TableRow.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                k.setSingleLine(false);
                k.setPadding(0, 5, 0, 5);
                r.addView(k);

                TextView v = new TextView(this);
                v.setGravity(Gravity.LEFT);
                v.setText(vals != null && vals.length > 1 ? vals[1] : "");
                v.setTextColor(textColor);
                v.setTypeface(Typeface.DEFAULT_BOLD);
                // Only the value has weight 1, so the key wraps its text and the value takes the
                // rest of the row.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                lp.setMargins(4, 0, 0, 0);
                v.setLayoutParams(lp);
                v.setPadding(0, 5, 0, 5);
                v.setSingleLine(false);

                r.addView(v);
                t.addView(r);

                // A thin divider follows every row; its size is set after addView for the same
                // reason as in getCompareProp.
                View divider = new View(this);
                divider.setBackgroundColor(0x66B3B3B3);
                t.addView(divider);

                divider.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                divider.getLayoutParams().height = ProjectUtil.getPixels(2);
            }
            // This divider is added to viewGroup before the table, so it draws a line above the
            // first row.
            View divider = new View(this);
            divider.setBackgroundColor(0x66B3B3B3);
            viewGroup.addView(divider);
            divider.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            divider.getLayoutParams().height = ProjectUtil.getPixels(2);
            viewGroup.addView(t);
        }
    }

    /**
     * shows the disclaimers
     * @param ld
     *            - Enclosure which will hold the disclaimer view
     * @param ap
     *            - object holding disclaimer informations like: logo, discText
     */
    private void updateDisclimer(ViewGroup ld, Property ap) {
        // Builds the disclaimer from the listing's own text and logo and appends it as the last
        // block of the detail area.
        View disclmerView = getDisclaimerView(ap.getDisclaimer(),
                ap.getDisclaimerLogo());

        disclmerView.setPadding(ProjectUtil.getPixels(5), 0, ProjectUtil.getPixels(5), 0);
        ld.addView(disclmerView);
    }

    /**
     * Makes a disclaimer view to be put a property
     * @param disc
     * @param disImage
     * @return
     */
    protected ViewGroup getDisclaimerView(String disc, Bitmap disImage) {
        final int density = ProjectUtil.getPropertyIconSize() / 6;
        final ViewGroup disclLayout = (ViewGroup) View.inflate(this,
                R.layout.disclimer_view, null);
        disclLayout.setBackgroundColor(backgroundColor);
        // Text shorter than 10 characters is replaced by an empty string; longer text is trimmed
        // before being rendered as HTML.
        String disclimer = disc != null && disc.length() >= 10 ? disc.trim() : "";

        final TextView discText = (TextView) disclLayout
                .findViewById(R.id.discText);

        ProjectUtil.loadHTMLIntoTextView(discText, disclimer,this);
        discText.setTextColor(textColor);
        // LinkMovementMethod makes links in the rendered HTML tappable.
        discText.setMovementMethod(LinkMovementMethod.getInstance());
        // The logo view is filled only when a bitmap exists; otherwise it keeps whatever the
        // layout defines.
        if (disImage != null) {
            final ImageView brlogo = (ImageView) disclLayout
                    .findViewById(R.id.brlogo);
            brlogo.setImageBitmap(disImage);
        }
        return disclLayout;
    }

    /**
     * Adds header (professional info etc and upcoming showings etc..) of the
     * property to the details layout
     * @param discLayout
     * @param ap
     */
    private void updateHeadersData(ViewGroup discLayout, final Property ap) {
        int density = ProjectUtil.getPropertyIconSize() / 6;
        PropertyData pData = ap.getPropertyData();
        // Without PropertyData no top-level header sections are added.
        if (pData != null) {
            List<Header> headers = pData.getHeaders();
            for (final Header h : headers) {
                // Top categories i.e. Professional Info
                final ViewGroup ag = (ViewGroup) View.inflate(this,
                        R.layout.details_headers, null);
                ag.setBackgroundColor(backgroundColor);
                final ViewGroup header = (ViewGroup) ag
                        .findViewById(R.id.headerLayout);
                // Colours are inverted here: the bar uses the text colour and the title the
                // background colour.
                header.setBackgroundColor(textColor);
				TextView t = (TextView) ag.findViewById(R.id.header);
				t.setTextColor(backgroundColor);
				t.setText(h.getDisplayName());
                final ImageView headerImage = (ImageView) ag
                        .findViewById(R.id.indicationImage);
                headerImage
                        .setImageDrawable(getResources().getDrawable(
                                h.isExpanded() ? R.drawable.collapse
                                        : R.drawable.expand));
                // The expanded state lives on the Header model object, so rebuilding the same
                // Property shows each section as the user left it.
                if (h.isExpanded()) {
                    updateSubHeaders(
                            (ViewGroup) ag.findViewById(R.id.dataLayout),
                            h.getSubHeaders());
                }

                header.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CrashReporter.logCrashLyticsLog("Clicked on Header(professional info) section.");
                        FlurryLogger.logFlurryEvent("01-Property Details",
                                "Selected", "Pro Information");
                        // A section that needs AUTHENTICATE while the session is not the secure
                        // login session sends the user to login with RE_AUTHENTICATE_ACTION and
                        // leaves the section unchanged.
                        if ("AUTHENTICATE".equals(h.getRequiredaction())
                                && !DataProvider._jsessionid
                                        .equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
                            Intent j = ProjectUtil.getIntentForFilterString(
                                    PropertyDetails.this, "ProAuthenticate", null);

                            FlurryLogger.logFlurryEvent("01-Pro Login",
                                    "Where Used", "Pro Info - Property Details");

                            PropertyDetails.this.startActivityForResult(j,
                                    RE_AUTHENTICATE_ACTION);
                            return;
                        }

                        // The model flag is flipped first, so the icon and content below follow
                        // the new state.
                        h.setExpanded(!h.isExpanded());
                        final ViewGroup dataL = (ViewGroup) ag
                                .findViewById(R.id.dataLayout);
                        headerImage.setImageDrawable(getResources()
                                .getDrawable(
                                        h.isExpanded() ? R.drawable.collapse
                                                : R.drawable.expand));
                        if (h.isExpanded()) {
                            updateSubHeaders(dataL, h.getSubHeaders());
                        } else {
                            dataL.removeAllViews();
                        }
                    }

                });

                discLayout.addView(ag);
            }
        }
    }

    /**
     * This method is responsible for adding upcoming schedules, broker info
     * etc...
     * @param dataView
     * @param subHeaders
     */
    private void updateSubHeaders(ViewGroup dataView, List<SubHeader> subHeaders) {
        // Each sub-header gets its own collapsible block; like Header, its expanded state is
        // stored on the SubHeader object.
        int density = ProjectUtil.getPropertyIconSize() / 6;
        if (subHeaders != null) {
            Iterator<SubHeader> vi = subHeaders.iterator();
            while (vi.hasNext()) {
                final SubHeader sh = vi.next();
                final ViewGroup sv = (ViewGroup) View.inflate(this,
                        R.layout.details_headers, null);
                sv.setBackgroundColor(backgroundColor);
                final ViewGroup header = (ViewGroup) sv
                        .findViewById(R.id.headerLayout);
                header.setBackgroundColor(backgroundColor);
				TextView t = (TextView) sv.findViewById(R.id.header);
				t.setTextColor(textColor);
				t.setText(sh.getDisplayName());

                final ImageView headerImage = (ImageView) sv
                        .findViewById(R.id.indicationImage);

                headerImage.setImageDrawable(getResources().getDrawable(
                        sh.isExpanded() ? R.drawable.collapse
                                : R.drawable.expand));
                if (sh.isExpanded()) {
                    updateContentHeader(
                            (ViewGroup) sv.findViewById(R.id.dataLayout),
                            sh.getContentHeader());
                }
                sv.findViewById(R.id.headerLayout).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                FlurryLogger.logFlurryEvent(
                                        "01-Property Details", "Selected",
                                        sh.getDisplayName());
                                // Flipping the flag before redrawing keeps the icon and the
                                // content in step.
                                sh.setExpanded(!sh.isExpanded());
                                final ViewGroup dataL = (ViewGroup) sv
                                        .findViewById(R.id.dataLayout);
                                headerImage.setImageDrawable(getResources()
                                        .getDrawable(
                                                sh.isExpanded() ? R.drawable.collapse
                                                        : R.drawable.expand));

                                if (sh.isExpanded()) {
                                    updateContentHeader(dataL,
                                            sh.getContentHeader());
                                } else {
                                    dataL.removeAllViews();
                                }
                            }

                        });
                dataView.addView(sv);
            }
        }
    }

    /**
     * Updates the data for broker information to the UI
     * @param dataL
     * @param contentHeaders
     */
    private void updateContentHeader(final ViewGroup dataL, List<ContentHeader> contentHeaders) {
        // Content headers are always shown open: they have no click listener, and their icon is
        // cleared but keeps a 20-pixel-wide slot.
        final int density = ProjectUtil.getPropertyIconSize() / 6;
        if (contentHeaders != null) {
            Iterator<ContentHeader> vi = contentHeaders.iterator();
            while (vi.hasNext()) {
                final ContentHeader ch = vi.next();
                final ViewGroup sv = (ViewGroup) View.inflate(this,
                        R.layout.details_headers, null);
                sv.setBackgroundColor(backgroundColor);
                final View header = sv.findViewById(R.id.headerLayout);
                header.setBackgroundColor(backgroundColor);
                // The bar height wraps its text instead of the layout's fixed value, so long names
                // can span several lines.
                header.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                final TextView t = (TextView) sv.findViewById(R.id.header);
                t.setText(ch.getDisplayName());
                t.setTextColor(textColor);
                t.setTypeface(Typeface.DEFAULT_BOLD);

                final ImageView headerImage = (ImageView) sv
                        .findViewById(R.id.indicationImage);
                headerImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                headerImage.getLayoutParams().width = ProjectUtil.getPixels(20);
                headerImage.setImageBitmap(null);

                final ViewGroup dataLayout = (ViewGroup) sv
                        .findViewById(R.id.dataLayout);
                final LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dataLayout
                        .getLayoutParams();
                p.setMargins(ProjectUtil.getPixels(10), 0, 0, ProjectUtil.getPixels(15));
                // Each content header's body is filled right away, as it cannot be collapsed.
                updateContent(dataLayout, ch.getCdata());
                dataL.addView(sv);
            }
        }

    }

    private void updateContent(ViewGroup dataLayout, ContentData cdata) {
        final int density = ProjectUtil.getPropertyIconSize() / 6;
        // Only the "Indented List" style is drawn; any other style, or null data, adds nothing.
        if (cdata != null && "Indented List".equals(cdata.getDisplayStyle())) {
            List<String> dataS = cdata.getContentData();
            Iterator<String> ep = dataS.iterator();
            while (ep.hasNext()) {
                String s = ep.next();
                TextView tv = new TextView(this);
                // Each string becomes its own TextView, indented 30 units and 2 units below the
                // previous line.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(ProjectUtil.getPixels(30), ProjectUtil.getPixels(2), 0, 0);
                tv.setLayoutParams(lp);
                tv.setTextColor(textColor);
                tv.setBackgroundColor(backgroundColor);
                tv.setText(s);
                tv.setLinkTextColor(textColor);
                dataLayout.addView(tv);
            }
        }
    }

    /**
     * Fills the upper block: address, price, beds/baths, short description
     * and the thumbnail (downloaded in background if missing)
     * @param currentProp
     */
    private void setupBasicDisplay(final Property currentProp) {
        // Thumbnail size: height is 1.3 times the icon size and width half the device width, e.g.
        // icon size 100 and width 720 give a 130 by 360 slot. padding is one eighth of the height.
        final int height = (int) (ProjectUtil.getPropertyIconSize() * 1.3);
        final int width = (int) (ProjectUtil.DEVICE_WIDTH * 0.5);
        int padding = height / 8;

        TextView address = (TextView) findViewById(R.id.address);
        TextView price = (TextView) findViewById(R.id.price);
        TextView bedsBaths = (TextView) findViewById(R.id.bedsBaths);
        TextView shotDescription = (TextView) findViewById(R.id.shotDescription);

        String zip = currentProp.getZip();
        // A ZIP+4 value keeps only the part before the hyphen; a plain value is used unchanged.
        String shortZip = zip != null && zip.contains("-") ? zip.substring(0,
                zip.indexOf("-")) : zip;
        String fullAddress = currentProp.getStreet() + ", "
                + currentProp.getCity() + ", " + currentProp.getState() + " "
                + shortZip;
        String priceStr = currentProp.getPrice();

        DisplayAttributes displayAttr = currentProp != null ? currentProp
                .getDisplayAttr() : null;
        String sqft = displayAttr != null ? displayAttr.getSqft() : null;
        String beds = displayAttr != null ? displayAttr.getBeds() : null;
        String fullbaths = displayAttr != null ? displayAttr.getFullbaths() : null;
        String halfbaths = displayAttr != null ? displayAttr.getHalfbaths() : null;

        // Each present value adds a fragment. With beds 3, full baths 2, any half-bath value and
        // sqft 1500 the line reads "3 <beds>, 2+  <baths>, 1500 <sqft>"; half baths show only as
        // the "+", and a missing sqft leaves a trailing ", ".
        StringBuilder sb = new StringBuilder();
        if (beds != null) {
            sb.append(beds + " " + getString(R.string.beds_str) + ", ");
        }
        if (fullbaths != null) {
            sb.append(fullbaths + (halfbaths != null ? "+ " : "") + " "
                    + getString(R.string.baths_str) + ", ");
        }
        if (sqft != null) {
            sb.append(sqft + " " + getString(R.string.sqft));
        }

        address.setText(fullAddress);
        price.setText(priceStr);
        bedsBaths.setText(sb.toString());

        int imageCount;
        // Only a listing with its full data shows the short description and the photo count;
        // otherwise the description is INVISIBLE, keeping its space, and the count is treated as
        // 0.
        if (currentProp instanceof Property && !currentProp.needsData()) {
            String[] desc = currentProp._detailCategories.size() > 0 ? currentProp._detailCategories
                    .get(0) : null;
            if (desc != null && desc.length > 1) {
                shotDescription.setText(desc[1]);
            }
            shotDescription.setVisibility(View.VISIBLE);
            imageCount = currentProp.getImageCount();
        } else {
            shotDescription.setVisibility(View.INVISIBLE);
            imageCount = 0;
        }

        View photoThumb = findViewById(R.id.photo_thumb);
        photoThumb.getLayoutParams().width = width;
        photoThumb.getLayoutParams().height = height;

        final ImageView thumb = (ImageView) findViewById(R.id.thumb);
        final View progressBarLayout = findViewById(R.id.progressBarLayout);
        TextView imageCountView = (TextView) findViewById(R.id.imageCount);
        thumb.getLayoutParams().width = width;
        thumb.getLayoutParams().height = height;
        // Tapping the thumbnail opens the gallery through doBigScreen.
        thumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doBigScreen();
            }
        });

        Bitmap thumbnail = currentProp.getThumbnail();
        // The label reads the one_of string followed by the count, e.g. the string then "12" for
        // twelve photos.
        if (imageCount > 0) {
            imageCountView.setVisibility(View.VISIBLE);
            imageCountView.setText(getString(R.string.one_of) + imageCount);
            imageCountView.setTextColor(Color.WHITE);
        } else {
            imageCountView.setVisibility(View.GONE);
        }

        if (thumbnail != null) {
            thumb.setImageBitmap(thumbnail);
            progressBarLayout.setVisibility(View.GONE);
        } else {
            // Without a cached thumbnail, a spinner shows while the image downloads at the slot
            // size in the background; onPostExecute then sets it on the UI thread.
            progressBarLayout.setVisibility(View.VISIBLE);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    currentProp.downloadThumbnail(height, width);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Bitmap bmp = currentProp.getThumbnail();
                    // A failed download leaves the spinner visible and the thumbnail empty.
                    if (bmp != null) {
                        thumb.setImageBitmap(bmp);
                        progressBarLayout.setVisibility(View.GONE);
                    }
                }
            }.execute();
        }
    }

    /**
     * Sets up the previous/next navigation buttons and the position label
     * @param ap
     */
    private void initNaviationButtons(Property ap) {
        final int density = ProjectUtil.getPropertyIconSize() / 6;
        Button back = (Button) findViewById(R.id.preiousPropertyLayout);
        Button forwrd = (Button) findViewById(R.id.nextPropertyLayout);
        Button position = (Button) findViewById(R.id.curPossition);
        Button openHouse = (Button) findViewById(R.id.openHouse);
        Button newListing = (Button) findViewById(R.id.newListing);

        // INVISIBLE rather than GONE keeps the button's space, so the bar keeps its layout at the
        // first and last listing.
        if ((ap.getIterator()).isFirst()) {
            back.setVisibility(View.INVISIBLE);
        } else {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(itPrevious);
        }

        if ((ap.getIterator()).isLast()) {
            forwrd.setVisibility(View.INVISIBLE);
        } else {
            forwrd.setVisibility(View.VISIBLE);
            forwrd.setOnClickListener(itNext);
        }

        // The index is zero-based, so index 4 of 20 results reads "5 of 20" with the of_str word
        // between.
        position.setText((ap.getMyCountIndex() + 1) + " "
                + getString(R.string.of_str) + " "
                + results.getTotalProperties());

    }

    /**
     * Adds header bar on top of the property. _brandConfig contains enough
     * configuration information to drawn it.
     * @param p
     */
    protected void addHeaderBar(final Property p) {
        ViewGroup headBar = (ViewGroup) findViewById(R.id.HeaderBar);
        if (headBar != null) {
            // Only a branded listing gets the header colour, the header image and the map action;
            // an unbranded one keeps the layout's defaults.
            BrandingInformation brand = p != null ? p.getBrand() : null;
            if (brand != null) {
                headBar.setBackgroundColor(brand.getHeaderColor());

                String imgUrl = _brandConfig.getHeaderImageUrl();
                final ImageView iv = (ImageView) headBar
                        .findViewById(R.id.headerImage);

                if (imgUrl != null && imgUrl.length() > 0) {
                    // Glide loads the image with disk caching turned off and uses the login_header
                    // drawable as its fallback.
                    Glide.with(this)
                            .load(imgUrl)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fallback(
                                    R.drawable.login_header).into(iv);
                    // Tapping the header image opens the contact dialog for this listing.
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            handleCall(p);

                        }
                    });

                }

                View headerAction = findViewById(R.id.headerAction);
                headerAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInMap();

                    }

                });
            }
        }
    }

    /**
     * Displays the Map view
     */
	protected void showInMap() {
        CrashReporter.logCrashLyticsLog("Clicked Show on MAP");

        FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Map");
        // The map is given the index of the top-level place, so a unit maps to the building that
        // holds it.
        int position = getParent(currentDisplayProperty)._myIndex;
        DataDictionary.getInstance().putData("searchresults", results);
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("defaultView", 2);
        params.put("searchtype", results.getSearchType());
        params.put("position", position);
        params.put("chacheParam", "searchresults");
        Intent map = ProjectUtil.getIntentForFilterString(PropertyDetails.this,
                "CombinedResultScreen", params);
		// CLEAR_TOP, together with finish(), closes this screen once the map is shown.
		map.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(map);
		finish();
    }

    /**
     * Walks up the parents of a place until the one that sits directly
     * under the PlaceResults (e.g. the building a unit belongs to)
     * @param res
     * @return
     */
    private AbstractPlace getParent(AbstractPlace res) {
        // Returns the place whose parent is the PlaceResults, or the place itself when it has no
        // parent. For a unit under a Location under the results, the Location is returned; null
        // gives null.
        if (res == null) {
            return res;
        }
        AbstractPlace parent = res._parent;
        if (parent != null) {
            if (parent instanceof PlaceResults) {
                return res;
            } else {
                return getParent(parent);
            }
        } else {
            return res;
        }

    }

    public void onClick(View v) {

        // Routes a tap by view id; ids not listed here do nothing.
        int id = v.getId();
        if (id == R.id.callButton) {
            handleCall();
        } else if (id == R.id.sortButton) {
            showSortDialog();

        } else if (id == R.id.refineButton) {
            onRefine();

        } else if (id == R.id.shareButton) {
            shareProperty();

        }

        else if (id == R.id.saveButton) {
            onSave();

        }

        else if (id == R.id.navigationButton) {
            navigate();
        }
    }

    /**
     * Shows Share Dialog
     */
    public void shareProperty() {
        FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                "Share");

        displaySendInfoDialog(this, currentDisplayProperty.getBrand(),
                currentDisplayProperty);

    }

    /**
     * Pairs a share option's title with its icon resource for the rows of the share sheet.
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

        public Holder(String title, int id) {
            this.title = title;
            this.imageId = id;

        }
    }

    public void displaySendInfoDialog(Activity parent, BrandingInformation brand, final Property p) {

        // The brand name is used only to tag analytics events and may be null.
        final String bname = brand != null ? brand.getBrandName() : null;
        List<Holder> items = new ArrayList<Holder>();
        new ProjectUtil();
        // The text-message option appears only when the device can place calls.
        if (ProjectUtil.isCallAvailable(getApplicationContext())) {
        	items.add(new Holder(getString(R.string.text_message),R.drawable.text_broker_v2));  
        }
        
        // Email is always offered; Facebook and Twitter are left out when the application is
        // RECENTLY_SOLD.
        items.add(new Holder(getString(R.string.email_str),R.drawable.email_broker_v2));
        if (!"RECENTLY_SOLD"
                .equalsIgnoreCase(searchprovider.getApplication())) {
        	items.add(new Holder(getString(R.string.facebook_str),R.drawable.popup_facebook));  
        	items.add(new Holder(getString(R.string.twitter_str),R.drawable.popup_twitter)); 
        }
		
		View v = View.inflate(this, R.layout.contact_title_view_v2, null);
		TextView titleTxt = (TextView) v.findViewById(R.id.titleMessage);
        titleTxt.setText(R.string.share_this_property);

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        ListView optionsList = (ListView) v.findViewById(R.id.contactOptions);
       
		optionsList.setAdapter(new ArrayAdapter<Holder>(this,R.layout.simple_image_text_item,R.id.textView1, items) {
			  @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	                // The base adapter fills textView1 from Holder.toString(); the title and icon
	                // are then set from the Holder for this row.
	                View v = super.getView(position, convertView, parent);

	                Holder delegate = items.get(position);

	                TextView tv = (TextView) v.findViewById(R.id.textView1);
	                ImageView iv = (ImageView) v.findViewById(R.id.imageView1);

	                tv.setSingleLine();
	                tv.setEllipsize(TextUtils.TruncateAt.END);
	                tv.setText(delegate.getTitle());
	                iv.setImageResource(delegate.getImageId());
	                LinearLayout.LayoutParams blp =  (LinearLayout.LayoutParams)iv.getLayoutParams();
	                // The icon is pushed right by a third of the device width, e.g. 360 pixels on
	                // a 1080-pixel screen.
	                blp.setMargins(ProjectUtil.DEVICE_WIDTH/3, 0, 0, 0);
	                
	                return v;
	            }
		});

        optionsList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                            final View view, int position, long id) {

                      // The sheet closes before the chosen action starts.
                      mBottomSheetDialog.cancel();
                    	
                        // The choice is found by comparing titles with the string resources, so
                        // the four option strings must stay distinct.
                        String title = items.get(position).getTitle();
                        if(getString(R.string.text_message).equals(title)) {
                            FlurryLogger.logFlurryEvent("01-Property Details",
                                    "Share", "Text Message");
                            FlurryLogger.logFlurryEvent(
                                    "01-Share by Screen", "Text",
                                    "Property Details");

                            if (bname != null) {
                                FlurryLogger
                                        .logFlurryEvent("01 - Share Summary Linked/Brand Apps",
                                                "Text", bname);
                            }

                            doSms(p);
                        } else if(getString(R.string.email_str).equals(title)) {
                            FlurryLogger.logFlurryEvent("01-Property Details",
                                    "Share", "Email");
                            FlurryLogger.logFlurryEvent(
                                    "01-Share by Screen", "Email",
                                    "Property Details");

                            if (bname != null) {
                                FlurryLogger
                                        .logFlurryEvent(
                                                "01 - Share Summary Linked/Brand Apps",
                                                "Email", bname);
                            }
                            doEmail(p);
                            
                        } else if(getString(R.string.facebook_str).equals(title)){
                            FlurryLogger.logFlurryEvent("01-Property Details",
                                    "Share", "Facebook");
                            FlurryLogger.logFlurryEvent(
                                    "01-Share by Screen", "Facebook",
                                    "Property Details");

                            if (bname != null) {
                                FlurryLogger
                                        .logFlurryEvent(
                                                "01 - Share Summary Linked/Brand Apps",
                                                "Facebook", bname);
                            }
                            postToFaceBook(p);
                        }  else if(getString(R.string.twitter_str).equals(title)){
                            FlurryLogger.logFlurryEvent("01-Property Details",
                                    "Share", "Twitter");
                            FlurryLogger.logFlurryEvent(
                                    "01-Share by Screen", "Twitter",
                                    "Property Details");

                            if (bname != null) {
                                FlurryLogger
                                        .logFlurryEvent(
                                                "01 - Share Summary Linked/Brand Apps",
                                                "Twitter", bname);
                            }
                            postToTwitter(p);
                        } 
                       }


                });
        v.findViewById(R.id.cancelContact).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetDialog.cancel();

            }
        });
        // The sheet must hold the view before BottomSheetBehavior.from, because v only gets its
        // parent once it is placed in the dialog.
        mBottomSheetDialog.setContentView(v);
        /** Set the peek height so that it covers the full view when slide up**/
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(((View) v.getParent()));
        // A peek height of 2000 pixels opens the sheet at full height instead of half.
        bottomSheetBehavior.setPeekHeight(2000);
        mBottomSheetDialog.show();
    }

	private void postToTwitter(final Property p) {
		CrashReporter.logCrashLyticsLog("Clicked Share via Twitter.");

		new SearchRunnable(PropertyDetails.this, 1,
				getString(R.string.fetch_info)) {
			String text = null;
			@Override
			protected void doSearch() {
				// Fetches text of type "T" for the listing; nothing is posted when no message
				// comes back.
				Response r = searchprovider.getSMSSharingData(p.getPropertyId(),
						"T", _brandConfig != null ? _brandConfig.getBrandCode() : null);
				text = r != null ? r.getMessage() : null;
			}

			@Override
			protected void doneLoading() {
				if(text != null) {
					ProjectUtil
							.postToTwitter(PropertyDetails.this, text);
				}
			}
		}.go();

	}

	private void postToFaceBook(final Property p) {
        CrashReporter.logCrashLyticsLog("Clicked Share via Facebook.");

        new SearchRunnable(PropertyDetails.this, 1,
                getString(R.string.fetch_info)) {
            Share s = null;


            @Override
            protected void doSearch() {
                // Fetches sharing data of type "F"; both the message and the link of the share
                // object are posted, and nothing happens without a share object.
                Response fb = searchprovider
                        .getEmailSharingData(p.getPropertyId(), "F",
                                _brandConfig != null ? _brandConfig.getBrandCode() : null);
				s = fb != null ? fb.getShare() : null;
            }

            @Override
            protected void doneLoading() {
                if (s != null) {
					String url = s.getUrl();
					ProjectUtil.postToFacebook(
							PropertyDetails.this,
							s.getMessage(),
							url);
                }
            }
        }.go();

	}

    protected void doEmail(final Property p) {
        CrashReporter.logCrashLyticsLog("Clicked Share via email.");

        new SearchRunnable(PropertyDetails.this, 1,
                getString(R.string.fetch_info)) {
            private Email frndEmail = null;

            @Override
            protected void doSearch() {
                // Fetches a ready-made email for the listing with the brand code; a missing
                // response leaves frndEmail null.
                Response r = searchprovider.getFriendEmailListing(
                        p.getPropertyId(), _brandConfig != null ? _brandConfig.getBrandCode() : null);
                if (r != null) {
                    frndEmail = r.getEmail();
                }
            }

            @Override
            protected void doneLoading() {
                // The send intent is always offered to the user; without email data it has no
                // recipient, subject or body.
                Intent emailer = new Intent(Intent.ACTION_SEND);
                emailer.setType("application/octet-stream");

                if (frndEmail != null) {
                    emailer.putExtra(Intent.EXTRA_EMAIL,
                            frndEmail.getTo());
                    emailer.putExtra(Intent.EXTRA_TEXT,
                            frndEmail.getBody());
                    emailer.putExtra(Intent.EXTRA_SUBJECT,
                            frndEmail.getSubject());
                }

                ProjectUtil.showEmailClientOptions(
                        PropertyDetails.this, emailer, false);
            }
        }.go();
    }

    /**
     * Callback from IResultDetail; it only shows the menu prompt toast.
     */
    public void onScreenDone() {
        showToast();
    }

    void doSms(final Property p) {
    	CrashReporter.logCrashLyticsLog("Clicked Share via Text.");
    	
        new SearchRunnable(this, 1,
                getString(R.string.fetch_info)) {
            // The message starts empty and is replaced by whatever getSmsMsg returns for the
            // listing and the device's phone number.
            private String textMsg = "";

            @Override
            protected void doSearch() {
                textMsg = searchprovider.getSmsMsg(p.getPropertyId(),
                        ProjectUtil.getDevicePhoneNumber(PropertyDetails.this),
                        _brandConfig != null ? _brandConfig.getBrandCode() : null);
            }

            @Override
            protected void doneLoading() {
                ProjectUtil.sendSMS(PropertyDetails.this, textMsg);
            }
        }.go();
    }

    public void navigate() {
    	CrashReporter.logCrashLyticsLog("Clicked on Navigate.");
    	
        FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                "Directions/Navigation");

        // Hands the listing on screen to ProjectUtil to start directions.
        ProjectUtil.triggerNavigation(PropertyDetails.this,
                currentDisplayProperty);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Open the Save activity to save property
     */
    private void onSave() {
		CrashReporter.logCrashLyticsLog("Clicked on Save.");

        // Saving needs the secure login session; without it the user is sent to login and nothing
        // is saved.
        if (!DataProvider._jsessionid
                .equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
            ProjectUtil.sendIntentWithFilters(this,
                    "ProAuthenticate", null, false);

        } else {

            FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                    "Save");
            FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen",
                    "Save Property", "Property Details");
            BrandingInformation brand = currentDisplayProperty != null ? currentDisplayProperty
                    .getBrand() : null;
            String brandName = brand != null ? brand.getBrandName() : null;

            if (brandName != null) {
                FlurryLogger.logFlurryEvent(
                        "01-Saved Favorites by Summary", "Save Property",
                        brandName);
            }

            // The results are shared under "searchresults", and the extras below use the same
            // searchpos and unitpos names that onCreate reads.
            DataDictionary.getInstance().putData("searchresults", results);
            Map<String,Object> params = new HashMap<String, Object>();
            // A unit under a Location is saved with the Location's index and its own index; any
            // other listing gets unitpos -1.
            if( currentDisplayProperty._parent instanceof Location) {
                params.put ("searchpos",currentDisplayProperty._parent._myIndex) ;
                params.put ("unitpos",currentDisplayProperty._myIndex ) ;
            }
            else {
                params.put ("searchpos",currentDisplayProperty._myIndex ) ;
                params.put ("unitpos", -1 ) ;
            }
            params.put ("chacheParam", "searchresults") ;

            ProjectUtil.sendIntentWithFilters(this, "SaveProperty", params, false);
        }

    }

    /**
     * Shows the Advanced Search UI dynamically
     */
    private void onRefine() {
		CrashReporter.logCrashLyticsLog("Clicked on refine.");
        FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                "Refine");
        // A configured template other than "0" opens the template-based advanced search; otherwise
        // the refine settings are fetched and the built-in refine screen opens.
        String searchTemplate = ProjectUtil.APP_CONFIG
				.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        if (searchTemplate != null
				&& !("0"
                        .equalsIgnoreCase(searchTemplate))) {
            Set<Integer> flags = new HashSet<Integer>();
            flags.add(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("defaultView", -1);
            params.put("searchType", results.getSearchType());
            params.put("searchparams", results.getSearchParameters());
            List<String> categories = new ArrayList<String>();
            categories.add(getPackageName());
            categories.add(searchTemplate);
            ProjectUtil.sendIntentWithFiltersAndCategory(this,
                    "AdvancedSearch", params, null, categories, false);

        } else {
            new SearchRunnable(this, 1,
                    getString(R.string.retreving_search_settings)) {
                RefineSettings refSet = null;

                @Override
                protected void doSearch() {
                    refSet = searchprovider.getRefineSettings();
                }

                @Override
                protected void doneLoading() {
                    Intent refine = new Intent();
                    refine.setClassName(PropertyDetails.this,
                            "com.lorranix.android.search.RefineSearch");
                    String application = searchprovider
                            .getApplication();
                    // SHOWCASE is sent as FOR_SALE; any other application value is passed as is.
                    String dataType = "SHOWCASE"
                            .equalsIgnoreCase(application) ? "FOR_SALE"
                            : application;
                    refine.putExtra("dataType", dataType);
                    refine.putExtra("searchtype", SearchResults.getSearchType());
                    String cacheParam = "refineParams";
                    refine.putExtra("chacheParam", cacheParam);
                    // The fetched settings are stored under the same key that is passed as
                    // chacheParam.
                    DataDictionary.getInstance().putData("refineParams",
                            refSet);
                    startActivity(refine);
                }

            }.go();
        }

    }

    /**
     * Show different Sorting options before searching results
     */
    private void showSortDialog() {
		CrashReporter.logCrashLyticsLog("Clicked on Sort");

        final String[] items = searchprovider.getDisplaySortOptions();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);
        builder.setTitle(R.string.sort_results);

        // The stored default view is read once, when the dialog is built, and passed to the new
        // search.
        final int defView = ProjectUtil.readPrefIntParam(this,
				"default_view_new");
        builder.setItems(items, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen option is stored on the provider before the search is run again with
                // it.
                searchprovider.setSortOption(items[which]);
                FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                        "Sort");
                FlurryLogger.logFlurryEvent("01-Property Details", "Sort",
                        items[which]);
                CrashReporter.logCrashLyticsLog("Picked Sort option:" + items[which]);
                ProjectUtil.callSearchResults(PropertyDetails.this, searchType,
                        defView);
            }
        });
        builder.setNegativeButton(R.string.cancel_str,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Initiates call to the Agent
     */
    private void handleCall() {
        // Contacts the agent of the listing on screen.
        handleCall(currentDisplayProperty);
    }

    /**
     * Handle call from top portion/ contact buttons
     * @param p
     */
    protected void handleCall(final Property p) {
        FlurryLogger.logFlurryEvent("01-Property Details", "Selected",
                "Contact");
        // The "P" argument is passed to the contact dialog along with the listing's brand.
        ProjectUtil.displayContactDialog(PropertyDetails.this,
                 p.getBrand(),p,"P");
    }

	/**
	 * Moves to the previous or next listing: the move runs in doSearch, then doneLoading rebuilds
	 * the whole screen for the iterator's current place.
	 */
	class IterateListener implements View.OnClickListener {
		private final int _type;
		private final Activity _parent;

		public IterateListener(int type, Activity a) {
			this._parent = a;
			this._type = type;
		}

		@Override
        public void onClick(View v) {
            // The iterator is read at click time from the listing on screen, so every step starts
            // from the latest rebuilt property.
            final PlaceIterator iter = currentDisplayProperty.getIterator();

            new SearchRunnable(
                    _parent, 1,
                    new StringBuilder()
                            .append(getString(R.string.retrieving_str))
                            .append(_type == PROPERTY_ITERATOR_NEXT ? getString(R.string.next_str)
                                    : getString(R.string.previous_str))
                            .append(getString(R.string.property_str)).toString()) {

                @Override
                protected void doSearch() {
                    // Any type other than PROPERTY_ITERATOR_NEXT moves backwards.
                    if (_type == PROPERTY_ITERATOR_NEXT) {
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
            Property ap = (Property) iter.current();
            // A null current place leaves the screen as it was; otherwise
            // continuePropertyScreenBuilding replaces the layout and current property.
            if (ap != null) {
                CrashReporter.Log(new StringBuilder()
                        .append("navigate to ").append(ap.getStreet())
                        .toString());
                continuePropertyScreenBuilding(ap);
            }

                }

            }.go();
        }
    }

    public void onResume() {
        super.onResume();
        showBigPhoto = false;
    }

    public void onStart() {
        super.onStart();
        // Sessions resumed within 30 minutes (30 × 60 × 1000 = 1,800,000 ms) continue rather than
        // start anew.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);

    }

    public void onStop() {
        super.onStop();
        // Ends the analytics session begun in onStart.
        FlurryAgent.onEndSession(this);

    }

    public void onPause() {
        super.onPause();
        showBigPhoto = true;
    }

    /**
     * Shows the menu prompt toast while the login count is still low
     */
    protected void showToast() {

        int loginCount = RatingAppUtil.getLoginCount(this);
        // The prompt appears only for login counts 0, 1 and 2.
        if (loginCount < 3) {
            Toast.makeText(this, getResources().getString(R.string.menu_prompt),
                    Toast.LENGTH_LONG).show();
        }
    }

}
