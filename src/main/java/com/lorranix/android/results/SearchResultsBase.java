/*
 * An abstract base screen for search results that loads a shared or cached result set, then leaves
 * layout to subclasses through continueBuildingUI. onCreate resolves the results, the selected
 * position and the page size, and builds the UI only when results were found. The menu, the button
 * clicks and the header image all route to a small set of actions: contact, refine, sort, share
 * and save. Sharing and sorting open bottom-sheet lists of Holder rows, and each share channel
 * fetches its message text through a SearchRunnable before handing it to a platform helper.
 * Analytics and crash-log breadcrumbs are recorded along each path.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SortOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SearchResultsBase extends ResultsActivity implements ISearchResults{
    /**
     * Screen-mode constants kept beside CURRENT_VIEW, which is forwarded as the default view when
     * refining and when a sort re-runs the search.
     */
    public static final int LIST_VIEW_ID = 0;
    public static final int MAP_VIEW_ID = 2;
    /**
     * Sort-option values that showSortDialog recognises; any option whose value matches none of
     * these three gets no row in the sort sheet.
     */
    public static final String PRICE_DESCENDING = "PRICE_DESCENDING";
    public static final String PRICE_ASCENDING = "PRICE_ASCENDING";
    public static final String DISTANCE_ASCENDING = "DISTANCE_ASCENDING";

    protected SearchProvider searchprovider = null;
    /**
     * Index of the place the actions apply to; call, share and save all read it, and handleShare
     * treats any value of -1 or below as 0.
     */
    protected int currentPosition = 0;
    protected int searchType = 0;
    /**
     * Page size sent with re-run searches; onCreate replaces it with the results_per_page string
     * resource and keeps 10 if that resource is not a number.
     */
    protected int RESULT_SIZE = 10;
    protected int CURRENT_VIEW;
    /**
     * Screen name used as the event name or parameter in the analytics calls, so the events from
     * each subclass stay apart.
     */
    protected String FLURRY_LOG_TAG;
    protected RequestManager glide;
    /**
     * Set by addHeaderBar; currentBrandCode prefers it over the brand of the result set.
     */
    protected BrandingInformation brandConfig;

    protected PlaceResults results = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns right after the superclass call when the app is reported killed, so no fields
        // are filled and no UI is built.
        if (ProjectUtil.isAppKilled(this)) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The results and position shared through CombinedResultScreen's static fields take
        // priority; with no shared results the search type becomes -1 until the intent fallback
        // below replaces it.
        currentPosition = CombinedResultScreen.currentLocationIndex;
        results = CombinedResultScreen.searchResults;    
        searchType = results != null ? results.getSearchType() : -1;

        // The singleton accessor is tried first; only when it yields null is the provider created
        // from the application context.
        searchprovider = SearchProvider.getInstance();
        if (searchprovider == null) {
            searchprovider = SearchProvider.getInstance(getApplicationContext());
        }

        String restlP = getString(R.string.results_per_page);

        try {
            RESULT_SIZE = Integer.parseInt(restlP);
        } catch (NumberFormatException nfe) {
            RESULT_SIZE = 10;
        }

        if (results == null) {
            // no shared results, fall back to the ones cached under the intent's key
            currentPosition = getIntent().getIntExtra("position", -1);
            searchType = getIntent().getIntExtra("searchtype", 0);
            String chacheParam = getIntent().getStringExtra("chacheParam");
            results = (PlaceResults) DataDictionary.getInstance().getData(chacheParam);
        }
        
        // Glide has to be ready before continueBuildingUI, because subclasses may call
        // addHeaderBar, which loads the header image through it.
        glide = Glide.with(this);          
        //only once we test for results should we try to display anything.
        if (results != null) {
           // With no results, from either source, the screen stays blank; subclasses must not
           // expect continueBuildingUI to run.
           continueBuildingUI();
        }
    }
    /**
     * this gets called if there are results to display
     * 
     */
    protected abstract void continueBuildingUI();
    
    /**
     * Styles the HeaderBar view from the result set's branding; it does nothing when the layout
     * has no header or the results carry no brand.
     */
    protected void addHeaderBar() {
        ViewGroup header = (ViewGroup) findViewById(R.id.HeaderBar);
        if (header != null) {
            brandConfig = results!= null? results.getBrand():null;
            if (brandConfig != null) {
            	View hdr_back =  findViewById(R.id.headerBackAction);
                if( hdr_back != null && hdr_back instanceof ImageView ){
                   	// A dark header colour gets the light back arrow and a light colour gets the
                   	// dark arrow, so the icon stays visible against the brand colour.
                   	if (ProjectUtil.isDarkColor(brandConfig.getHeaderColor())) 
                   		((ImageView)hdr_back).setImageResource(R.drawable.header_back);
                   	else
                   		((ImageView)hdr_back).setImageResource(R.drawable.header_back_dark);
                    	}
               header.setBackgroundColor(brandConfig.getHeaderColor());
               String headerURL = brandConfig.getHeaderImageUrl();
					ImageView headerImage = ((ImageView) header
							.findViewById(R.id.headerImage));
					if (headerURL != null && headerURL.length() > 0) {
						// Disk caching is turned off, so the brand header image is fetched again
						// instead of being read from an old cached copy; login_header is shown if
						// the URL resolves to null.
						glide.load(headerURL).diskCacheStrategy(DiskCacheStrategy.NONE).fallback(R.drawable.login_header).into(headerImage);
						// Tapping the brand image opens the same contact dialog as the call
						// button.
						headerImage.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                        	handleCall(currentPosition);
	                        }
	                    });
					}
            }
        }
    }
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // While a server call is running no menu is offered at all, which keeps a second search or
      // action from starting over it.
      if ((SearchRunnable.isServerCallActive)) {
         return false; // no search until done!
      }
        // Item ids match the switch in handleOptionsItemSelection: 0 contact, 1 refine, 2 sort, 4
        // save, 3 share; the order argument puts save (order 4) ahead of share (order 5).
        menu.add(0, 0, 1, "").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_contact_off,70,70));
        menu.add(0, 1, 2, "").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_refine_off,70,70));
        menu.add(0,2, 3, "").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_sort_off,70,70));
        menu.add(0, 4, 4, "").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_save_off,70,70));
        menu.add(0, 3, 5, "").setIcon(ProjectUtil.resizeImage(getApplicationContext(),R.drawable.btn_share_off,70,70));
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        return handleOptionsItemSelection(menu.getItemId());
    }

    /**
     * Shared by the options menu and any subclass caller; it returns false for an unknown id so
     * the event can still be handled elsewhere.
     */
    protected boolean handleOptionsItemSelection(int id) {
        switch (id) {
        case 0:
            handleCall(currentPosition);
            return true;
        case 1:
            onRefine();
            return true;
        case 2:
            showSortDialog();
            return true;
        case 3:
            handleShare(currentPosition );
            return true;
        case 4:
            onSave();
            return true;
        }
        return false;
    }

    /**
     * Click target for the layout buttons; it maps each button id to the same actions as the menu,
     * and navigation goes to onNavigate, which does nothing here.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.callButton) {
            this.handleCall(currentPosition);
        } else if (id == R.id.sortButton) {
            this.showSortDialog();
        } else if (id == R.id.refineButton) {
            this.onRefine();
        } else if (id == R.id.shareButton) {
                this.handleShare(currentPosition);
        } else if (id == R.id.saveButton) {
                this.onSave();
        } else if (id == R.id.navigationButton) {
            this.onNavigate();
        }
    }
    protected void onNavigate(){
        
    }
    
    /**
     * default action - share the top location record when no position is given
     */
    public void handleShare(final int position){
        CrashReporter.logCrashLyticsLog("Share results");
        // A position of -1 or lower falls back to the first place in the results.
        final AbstractPlace ap = results.getPlace(position <=-1?0:position);
        if (ap != null) {
            // A place that still lacks detail is filled first: the runnable's doSearch calls
            // forwardFill and doneLoading then shares the filled place.
            if (ap.needsData()) {
                new SearchRunnable(this, 1, this.getString(R.string.fetch_property)) {

                    @Override
                    protected void doneLoading() {
                        shareProperty(ap);
                    }

                    @Override
                    protected void doSearch() {
                        ap.forwardFill();
                    }
                }.go();
            } else {
               shareProperty(ap);
            }
        }
    }
    /** 
     * share the property behind the place, can be a location or prop type, so need to cast it to one or the other
     * @param place
     */
    public void shareProperty(AbstractPlace place) {
        final Property p;
        // A Location is not itself a Property, so its first child place is cast and shared; any
        // other place type leads to no dialog.
        if (place instanceof Property) {
           p = (Property) place;
        } else if( place instanceof Location ){
            p = (Property) place.getPlace(0);
         } else {
            p = null;
        }
        if (p != null) {
            FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Share");
            displaySendInfoDialog(this, p.getBrand(), p);
        }
    }

	/**
	 * Builds a bottom sheet of share channels for one property and dispatches the tapped row to
	 * doSms, doEmail, postToFaceBook or postToTwitter.
	 */
	public void displaySendInfoDialog(final Activity activity, final BrandingInformation brandInfo, final Property property) { // displays
																				// the
																				// Send
																				// Info
																				// Screen
		final List<Holder> itemList = new ArrayList<Holder>();
		String tmp = null;
		if (brandInfo != null) {
			tmp = brandInfo.getBrandName();
		}
		// Copied into a final local so the click listener can log the brand; brand events are
		// skipped when there is no branding.
		final String bname = tmp;
		// The text-message row appears only when the device can place calls, so the row positions
		// shift and rows must be matched by title rather than index.
		if (new ProjectUtil().isCallAvailable(getApplicationContext())) {
			itemList.add(new Holder(getString(R.string.text_message),
					R.drawable.text_broker_v2));
		}
		itemList.add(new Holder(this
				.getString(R.string.email_str),
				R.drawable.email_broker_v2));
		// social sharing is not offered for recently sold listings
		if (!"RECENTLY_SOLD".equalsIgnoreCase(searchprovider
				.getApplication())) {
			itemList.add(new Holder(this
					.getString(R.string.facebook_str), R.drawable.popup_facebook));
			itemList.add(new Holder(this
					.getString(R.string.twitter_str), R.drawable.popup_twitter));
		}
		final View titleView = View.inflate(this,
				R.layout.contact_title_view_v2, null);
		((TextView) titleView.findViewById(R.id.titleMessage))
				.setText(R.string.share_search);
		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
		final ListView lv = (ListView) titleView.findViewById(R.id.contactOptions);

		lv.setAdapter(new ArrayAdapter<Holder>(this,
				R.layout.simple_image_text_item, R.id.textView1, itemList) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				Holder items = this.getItem(position);
				TextView tv = (TextView) v.findViewById(R.id.textView1);
				ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(items.getTitle());
				iv.setImageResource(items.getImageId());
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv
						.getLayoutParams();
				// Indents each icon by a third of the device width, for example 360 px on a 1080
				// px wide screen, which pushes icon and label toward the middle.
				lp.setMargins((ProjectUtil.DEVICE_WIDTH / 3), 0, 0, 0);
				
				return v;
			}

		});
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					final int pos, long id) {
				// The sheet is closed before the chosen action starts its fetch, so the progress
				// UI is not hidden behind it.
				bottomSheetDialog.cancel();
				final String itemTitle = itemList.get(pos).getTitle();
				// Rows are told apart by comparing titles with the same string resources used to
				// build them, so two channels must never share a title string.
				if (SearchResultsBase.this.getString(R.string.text_message)
						.equals(itemTitle)) {
					// Each channel logs three events: per screen, share-by-screen, and per brand
					// when a brand name is known.
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG,
							"Share", "Text Message");
					FlurryLogger.logFlurryEvent(
							"01-Share by Screen",
							"Text", FLURRY_LOG_TAG);
					if (bname != null)
						FlurryLogger.logFlurryEvent(
								"01 - Share Summary Linked/Brand Apps",
								"Text", bname);
					doSms(property);
				} else if (SearchResultsBase.this.getString(R.string.email_str)
						.equals(itemTitle)) {
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG,
							"Share", "Email");
					FlurryLogger.logFlurryEvent(
							"01-Share by Screen",
							"Email", FLURRY_LOG_TAG);
					if (bname != null)
						FlurryLogger.logFlurryEvent(
								"01 - Share Summary Linked/Brand Apps",
								"Email", bname);
					doEmail(property);
				} else if (SearchResultsBase.this.getString(R.string.facebook_str)
						.equals(itemTitle)) {
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG,
							"Share", "Facebook");
					FlurryLogger.logFlurryEvent(
							"01-Share by Screen",
							"Facebook", FLURRY_LOG_TAG);
					if (bname != null)
						FlurryLogger.logFlurryEvent(
								"01 - Share Summary Linked/Brand Apps",
								"Facebook", bname);
					postToFaceBook(property);
				} else if (SearchResultsBase.this.getString(R.string.twitter_str)
						.equals(itemTitle)) {
					FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG,
							"Share", "Twitter");
					FlurryLogger.logFlurryEvent(
							"01-Share by Screen",
							"Twitter", FLURRY_LOG_TAG);
					if (bname != null)
						FlurryLogger.logFlurryEvent(
								"01 - Share Summary Linked/Brand Apps",
								"Twitter", bname);
					postToTwitter(property);
				} 
			}
		});
		titleView.findViewById(R.id.cancelContact).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bottomSheetDialog.cancel();
					}
				});

		bottomSheetDialog.setContentView(titleView);
		BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior
				.from((View) titleView.getParent());
		// A peek height of 2000 px is set on the sheet's parent view, which can only exist after
		// setContentView, so the collapsed sheet shows the whole list on typical screens.
		mBottomSheetBehavior.setPeekHeight(2000);
		bottomSheetDialog.show();
	}

	/**
	 * A row model pairing a label with a drawable id; the share and sort sheets both use it, and
	 * in the sort sheet the label also serves as the sort option key.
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
			super();
			this.title = title;
			this.imageId = imageId;
		}
	}

    
    /**
     * Builds a VIEW intent from the encoded URL and starts it on the UI thread, so it can be
     * called from a background step.
     */
    private void openBrowser(final String targetUrl) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectUtil.encode(targetUrl)));
				startActivity(browse);
			}
		});
		
	}

    private void postToTwitter(final Property property) {
       final Activity act = this; 
            CrashReporter.logCrashLyticsLog("Share Property:"+property.getAddress()+ " on Twitter");
            // The sharing text is fetched in doSearch; doneLoading posts only when the response
            // had a message, otherwise nothing is shown.
            new SearchRunnable(this, 1, this.getString(R.string.fetch_info)) {
                String bodyMsg = null;
                @Override
                protected void doSearch() {
                	Response resp = searchprovider.getSMSSharingData(property.getPropertyId(),"T",currentBrandCode());
                	bodyMsg = resp != null ? resp.getMessage() : null;
                   }

                @Override
                protected void doneLoading() {
                	if (bodyMsg != null )
                    {
						ProjectUtil.postToTwitter(act, bodyMsg);
                    }
                }
            }.go();
    }

    private void postToFaceBook(final Property property) {
       final Activity activity = this;
            CrashReporter.logCrashLyticsLog("Share Property:"+property.getAddress()+ " on Facebook");
            new SearchRunnable(this, 1, this.getString(R.string.fetch_info)) {
               Share s = null;
                @Override
                protected void doSearch() {
                	// Facebook asks the email sharing endpoint with the "F" code and needs the
                	// response's Share part for both message and link; a null response or missing
                	// Share skips posting.
                	Response resp = searchprovider.getEmailSharingData(property.getPropertyId(),"F",currentBrandCode());
                	s = resp != null ? resp.getShare() : null;
                }

                @Override
                protected void doneLoading() {
                	 if (s != null) {
                		 ProjectUtil.postToFacebook(activity, s.getMessage(), s.getUrl());
                     }
                }
            }.go();
    }

   
    protected void doEmail(final Property property) {
      final Activity activity = this;
            CrashReporter.logCrashLyticsLog("Share Property:"+property.getAddress()+ " via Email");
            // Unlike the social channels, the email chooser opens even when the fetch failed; the
            // recipient, body and subject extras are just left unset.
            new SearchRunnable(this, 1, this.getString(R.string.fetch_info)) {
               private Email frndEmail = null;
                @Override
                protected void doSearch() {
                	Response resp = searchprovider.getFriendEmailListing(property.getPropertyId(), currentBrandCode());
                	if(resp != null){
                		frndEmail = resp.getEmail();
                	}
                	
                }
               
                @Override
                protected void doneLoading() {
                	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The generic octet-stream type is set on the send intent, and
                    // showEmailClientOptions then presents the choice of client.
                    emailIntent.setType("application/octet-stream");
                    if(frndEmail != null){
                    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, frndEmail.getTo() );
                    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, frndEmail.getBody());
                    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, frndEmail.getSubject());
                    }
                    ProjectUtil.showEmailClientOptions(activity, emailIntent, false);
                }
            }.go();
    }

    void doSms(final Property property) {
        final Activity activity = this;
        CrashReporter.logCrashLyticsLog("Share Property:"+property.getAddress()+ " via Text");
        new SearchRunnable(this, 1, this.getString(R.string.fetch_info)) {
           // Starts as an empty string, and doneLoading sends whatever the fetch stored here; the
           // request includes the device's own phone number.
           private String textMsg = "";
            @Override
            protected void doSearch() {
                textMsg = searchprovider.getSmsMsg(property.getPropertyId(),ProjectUtil.getDevicePhoneNumber(activity), currentBrandCode());
            }
            @Override
            protected void doneLoading() {
            	ProjectUtil.sendSMS(activity,textMsg);
            }
        }.go();

    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    }
    private String currentBrandCode() {
        // Prefers the brand cached by addHeaderBar and falls back to the result set's brand; the
        // value is null when neither exists, and onSave then omits the brandCode extra.
        BrandingInformation brand = brandConfig != null ? brandConfig : (results != null ? results.getBrand() : null);
        return brand != null ? brand.getBrandCode() : null;
    }
    protected void onSave() {
    	CrashReporter.logCrashLyticsLog("Save Search");
    	// When the server requires a secure session for saving and the current session id differs
    	// from the secure login session id, the user goes to ProAuthenticate instead of saving.
    	boolean isServerSideSecured = ProjectUtil.isSaveFavSecured(SearchProvider.getInstance().getLoginServerResp());
    	boolean serverCheck = DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID);
    	if( !serverCheck && isServerSideSecured){
    		FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", "Save- Search Results");
        	   ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", null, false);
        }else{
	    FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Save");
	    FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Search", "Search Results List");
	     String brand = null;
	     BrandingInformation brandInfo = results != null ? results.getBrand(): null;
	     if (brandInfo != null) {
	         brand = brandInfo.getBrandName();
	     }
	     if(brand !=null){
	      FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Saved Search", brand);
	     }
	 	     final DataDictionary dict = DataDictionary.getInstance();
	 	     // The results are parked in DataDictionary under "searchresults", and only that key
	 	     // travels in the intent, not the results themselves.
	 	     dict.putData("searchresults", results); // save results to mem storage
	 	     Map<String, Object> params = new HashMap<String, Object>();
	 	     // The current position and, when known, the brand code are sent with the key so the
	 	     // save screen works on the same place and brand.
	 	     params.put("searchpos", currentPosition);
	 		 String brandCode = currentBrandCode();
	 		 if (brandCode != null) {
	 		     params.put("brandCode", brandCode);
	 		 }
	 		 params.put("chacheParam", "searchresults");
	
	        ProjectUtil.sendIntentWithFilters(this, "SaveSearch", params, false);
       }
    }

    /**
     * Reopens the advanced search screen pre-filled with the current search type, its parameters
     * and the current view as defaultView.
     */
    protected void onRefine() {
        FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Refine");
        CrashReporter.logCrashLyticsLog("Refining results");
        Set<Integer> flags = new HashSet<Integer>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("defaultView", CURRENT_VIEW);
        extras.put("searchType",results.getSearchType());
        extras.put("searchparams", results.getSearchParameters());
        List<String> cats = new ArrayList<String>();
        cats.add(getPackageName());
        // The template value from the app config is added as a second intent category next to the
        // package name; with no configured value "0" is used.
        String asScreenTemplate = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        if (asScreenTemplate == null ){
        	asScreenTemplate = "0";
        }
        cats.add(asScreenTemplate); 
       ProjectUtil.sendIntentWithFiltersAndCategory(this, "AdvancedSearch", extras, null, cats, false);
    }

    public void showSortDialog() {
       CrashReporter.logCrashLyticsLog("Sorting results");
        // Option keys are the display titles; each key's SortOption value decides its icon, and
        // options with any other value are dropped from the list.
        Set<String> keys = searchprovider.getSortOptions().keySet();

        final List<Holder> options = new ArrayList<Holder>(keys.size());
        SortOption opt = null;
       
            for (String key : keys) {
                opt = searchprovider.getSortOptions().get(key);
                if(DISTANCE_ASCENDING.equalsIgnoreCase(opt.getValue())){
                	options.add(new Holder(key,R.drawable.popup_distance_asc));
                }else if( PRICE_ASCENDING.equalsIgnoreCase(opt.getValue())){
                	options.add(new Holder(key,R.drawable.popup_price_asc));
                }else if( PRICE_DESCENDING.equalsIgnoreCase(opt.getValue())){
                	options.add(new Holder(key,R.drawable.popup_price_desc));
                }
            }

		View titleView = View.inflate(this,
				R.layout.contact_title_view_v2, null);
		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
		((TextView) titleView.findViewById(R.id.titleMessage))
				.setText(R.string.sort_by);
		final ListView lv = (ListView) titleView.findViewById(R.id.contactOptions);
		lv.setAdapter(new ArrayAdapter<Holder>(this,
				R.layout.simple_image_text_item, R.id.textView1, options) {

			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				Holder items = this.getItem(position);
				TextView tv = (TextView) v.findViewById(R.id.textView1);
				ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
				
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(items.getTitle());
				iv.setImageResource(items.getImageId());
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv
						.getLayoutParams();
				// Sort rows use a smaller indent than share rows: a tenth of the device width, for
				// example 108 px on a 1080 px screen.
				lp.setMargins((ProjectUtil.DEVICE_WIDTH / 10), 0, 0, 0);
				
				return v;
			}

		});
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					final int pos, long id) {
				bottomSheetDialog.cancel();
				
                if( pos<0 || pos > options.size() ){
                    return;
                }
                
                // The tapped title is the provider's sort option key, so setting it and then
                // calling callSearchResults with the current view and page size re-runs the search
                // in the new order.
                searchprovider.setSortOption(options.get(pos).getTitle());
                FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Sort");
                FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Sort",options.get(pos).getTitle());
                CrashReporter.logCrashLyticsLog("Selected Sort:"+options.get(pos).getTitle());
                ProjectUtil.callSearchResults(SearchResultsBase.this, results.getSearchType(), CURRENT_VIEW, RESULT_SIZE);
			}
		});
		titleView.findViewById(R.id.cancelContact).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bottomSheetDialog.cancel();
					}
				});

		bottomSheetDialog.setContentView(titleView);
		BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior
				.from((View) titleView.getParent());
		mBottomSheetBehavior.setPeekHeight(2000);
		bottomSheetDialog.show();
    }
    
    /**
     * Opens the branded contact dialog with the "SR" source tag; the index argument is not read,
     * and nothing happens when there are no results.
     */
    protected void handleCall(int index) {
        CrashReporter.logCrashLyticsLog("Contact Realtor");
        FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Contact");
        if (results == null)
            return;
        BrandingInformation curBrand = results.getBrand();
        ProjectUtil.displayContactDialog (this, curBrand, null,  "SR");
    }
    
    /**
     * Override this check for a selection of conditions, return TRUE if we exit after an error
     * 
     * @return
     */
    protected boolean checkErrorConditions() {
        // The error text and status code come from the provider's last request, so this check must
        // follow the load it is judging.
        String error = DataProvider.getLastError();
        String errorCode = DataProvider.getLastStatusCode();
        // The first branch runs when there is no usable error text (null or a single character) or
        // when the results exist without an error flag; a server error message is shown only when
        // it exists and the results are missing or flagged.
        if (error == null || error.length() <= 1 || (results != null && !results.isError())) {
            // Missing or flagged results with no server text get the general error; results that
            // exist but hold nothing get the no-results message; both return true so the caller
            // can stop building the screen.
            if ((results == null || results.isError())) {
                String errorString = this.getString(R.string.general_search_error);
                ProjectUtil.doAlertDialog(errorString, this, true);
                return true;
            } else if (results.isEmpty()) {
                String errorString = this.getString(R.string.no_results_error);
                ProjectUtil.doAlertDialog(errorString, this, true);
                return true;
            }
        } else {
        	// Only status code "01006" uses the yes/no dialog; every other error text gets the
        	// plain alert.
        	if("01006".equals(errorCode)){
        		doAlertDialogSplMsg(error, true);
        	}else{
        		ProjectUtil.doAlertDialog(error, this, true);
        	}
            return true;
        }
        return false;
    }
    
    /**
     * Show Special Error Message
     * @param msg
     * @param pause
     */    
    protected void doAlertDialogSplMsg(String msg, final boolean pause) {

        // With pause set, Yes runs a new search with type 9 and the current page size, and No
        // finishes this screen; with pause unset, both buttons only close the dialog.
        final DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                if (pause) {
                    ProjectUtil.callSearchResults(SearchResultsBase.this, 9, RESULT_SIZE);
                }
            }
        };

        final DialogInterface.OnClickListener noOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                if (pause) {
                    finish();
                }
            }
        };
        // The dialog cannot be cancelled, so it is closed only through Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(getString(R.string.error_title));
        builder.setMessage(msg);
        builder.setNeutralButton(getString(R.string.dialog_yes), yesOnClickListener);
        builder.setNegativeButton(getString(R.string.dialog_no), noOnClickListener);
        builder.create().show();
    }
    
    public void onScreenDone(){
        showToast();
    }
    

  /**
   * The menu hint toast appears while the login count is below 3, so on counts 0, 1 and 2.
   */
  protected void showToast() {
       int count = RatingAppUtil.getLoginCount(this);
       if(count < 3){
       Toast.makeText(this, getResources().getString(R.string.menu_prompt),Toast.LENGTH_LONG).show();
       }
  }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keeps the last server action URL from ServerCache in the saved state under SEARCH_URL.
        out.putString("SEARCH_URL", ServerCache.getCachedURL("lastServerAction"));
    }
    /**
     * Logs the restore and restores the saved state.
     * 
     * @param in
     */
    @Override
    protected void onRestoreInstanceState(Bundle in) {
        Log.i("Restore", "onRestoreInstanceState: " + this.toString());
        super.onRestoreInstanceState(in);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, this.getString(R.string.flurry_key));
        // A session resumed within 30 × 60 × 1000 = 1,800,000 ms (30 minutes) continues the same
        // analytics session rather than starting a new one.
        FlurryAgent.setContinueSessionMillis(30 * 60 * 1000); // 30 mins to new log
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the session started in onStart, so each visible period of the screen is one start
        // and end pair.
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
