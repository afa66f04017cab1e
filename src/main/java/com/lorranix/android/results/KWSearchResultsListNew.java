/*
 * Shows property search results as a list and fills each row with a listing's price, address,
 * indicator badges, thumbnail and facts. setupResultsList builds or refreshes the adapter from the
 * shared results, attaches the footer and click handler, then hands the adapter to the list view.
 * Rows are drawn by the inner adapter's populateLayout, which reads places from the outer results.
 * A row with no thumbnail queues its position, and the thread from downloadInNewThread pops
 * positions, downloads them and asks the UI thread to redraw. Refine and save open other screens
 * by intent, and save first needs a secure session.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.enhancedui.adapter.AdvancedUISearchListAdapter;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class KWSearchResultsListNew extends SearchResultsListNew
{

	@Override
	protected void setupResultsList()
	{
		ListView list = (ListView) this.findViewById(R.id.searchList);
		// When error conditions hold, nothing below runs, so the list gets no adapter, footer or
		// click listener.
		if (checkErrorConditions())
			return;
		// The adapter is built once; later calls keep the same instance and only swap in the new
		// results.
		if (adapter == null)
			adapter = new KWSearchResultListNewAdapter(this, results, results.getBrand());
		else
			((AdvancedUISearchListAdapter) adapter).setPlaceResults(results);
		// With no results the home brand is used, and the command bar styling below depends on it.
		brandConfig = results == null ? SearchProvider.getHomeBrand() : results.getBrand();

		// The footer is refreshed before it is attached to the list.
		updateFooterView();
		

		list.addFooterView(footerView);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id)
			{
				handleItemSelect(i);
			}

		});
		

		footerView.setFocusableInTouchMode(false);
		list.setAdapter(adapter);
		// Scroll position is restored only after the adapter is set, so the saved position maps
		// onto the new rows.
		list.setSelection(currentPosition);
		list.setCacheColorHint(Color.TRANSPARENT);
		
		if (brandConfig != null)
		    findViewById(R.id.commandBar).setBackgroundResource(R.drawable.command_bar_bg);
	}
	
	@Override
	protected void onRefine()
	{
	    CrashReporter.logCrashLyticsLog("Refining results");

	    FlurryLogger.logFlurryEvent(FLURRY_LOG_TAG, "Selected", "Refine");

	    HashSet<Integer> flag = new HashSet<Integer>();
        flag.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras carry the current view, search type and search parameters of these results to
        // the advanced search screen.
        Map<String, Object> key_valueBundle = new HashMap<String, Object>();
        key_valueBundle.put("defaultView", CURRENT_VIEW);
        key_valueBundle.put("searchType", results.getSearchType());
        key_valueBundle.put("searchparams", results.getSearchParameters());

        // The categories are the app package name plus the configured search screen template, or
        // "0" when the config has no value.
        List<String> catList = new ArrayList<String>();
        catList.add(this.getPackageName());
        String advSerachScreenTemplate = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        catList.add(advSerachScreenTemplate == null ? "0" : advSerachScreenTemplate);
        ProjectUtil.sendIntentWithFiltersAndCategory(KWSearchResultsListNew.this,
                "AdvancedSearch", key_valueBundle, null, catList, false);
	}
	
	@Override
	protected void onSave()
	{  
	    CrashReporter.logCrashLyticsLog("Save Search");
	    // A session id that differs from the secure login id, ignoring case, means no secure
	    // login, so the login screen opens and nothing is saved; a match runs the base save.
	    if (!DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID))
	    {
	        FlurryLogger.logFlurryEvent("01- Login to User Account", "Where Used", "Save- Search Results");
	        ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", null, false);
	    }
	    else
	        super.onSave();
	}
	
	class KWSearchResultListNewAdapter extends AdvancedUISearchListAdapter
    {

        public KWSearchResultListNewAdapter(Activity act, PlaceResults c, BrandingInformation brInfo)
        {
            super(act, c, brInfo);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row still shows the previous place's data, so populateLayout must set or
            // hide every field; a fresh row is inflated only when none is given.
            View v = convertView;
            if (v == null)
            {
                v = View.inflate(act, R.layout.advanced_ui_location_list_item, null);
            }

            this.populateLayout(position, v);

            return v;
        }

        @Override
        protected void populateLayout(int position, View v)
        {
            ViewGroup thumbLayout = (ViewGroup) v.findViewById(R.id.ResultThumbnailLayout);

            //text lay out will be the size of thumbnail
            int size = (int) (ProjectUtil.getPropertyIconSize() * 1.3);

            ViewGroup.LayoutParams params = thumbLayout.getLayoutParams();
            params.height = size;
            params.width = size;

            ImageView thumb = (ImageView) v.findViewById(R.id.ResultThumbnail);

            View progressLayout = v.findViewById(R.id.progressBarLayout);

            TextView pt = (TextView) v.findViewById(R.id.price);
            TextView pto = (TextView) v.findViewById(R.id.oldprice);
            TextView st = (TextView) v.findViewById(R.id.street);
            TextView csz = (TextView) v.findViewById(R.id.cityState);

            TextView lidt = (TextView) v.findViewById(R.id.listingId);
            TextView bbt = (TextView) v.findViewById(R.id.bedsbathsText);
            TextView act = (TextView) v.findViewById(R.id.acerage);
            TextView lt = (TextView) v.findViewById(R.id.ResultLister);
            ImageView brLogo = (ImageView) v.findViewById(R.id.ResultBRLogo);
            TextView distanceDisplay = (TextView) v.findViewById(R.id.ResultDistance);

          
            TextView tvTemp = (TextView) v.findViewById(R.id.indicatorText);
            // Local Indicator variables
            String tvIndicatorString = null;
            Collection<Indicator> tempListCollection = null;

            AbstractPlace place = results.getPlace(position);
            String price = place.getPrice();
           
            Indicators indicatorObjects = place.getShortIndicators();

			if (indicatorObjects != null)
				tempListCollection = indicatorObjects.getIndicators();

			// Defint OpenHouse View container
			View ohSchedulelayout = v.findViewById(R.id.openHouselayout);
			View luxuryImageContainer = v.findViewById(R.id.luxury);
			// All optional sections start hidden so a recycled row does not keep the previous
			// place's badges; only a matching indicator below shows them again.
			ohSchedulelayout.setVisibility(View.GONE);
			tvTemp.setVisibility(View.GONE);
			luxuryImageContainer.setVisibility(View.GONE);
			pto.setVisibility(View.GONE);
			
			// Collects the messages of PR and NL indicators, separated by the platform line
			// separator, for the single indicator text view.
			StringBuilder sb = new StringBuilder();

			if ((tempListCollection != null) && (tempListCollection.size() > 0))
			{
				for (Indicator temp : tempListCollection)
				{
					if ("PR".equalsIgnoreCase(temp.getType()))
					{
					    // A PR indicator shows its message and, when a previous price exists, that
					    // price formatted and struck through; without one the old price stays
					    // hidden.
					    pto.setVisibility(View.VISIBLE);
						PriceChange pc = temp.getPchange();

						tvIndicatorString = null;
						if ((pc != null) && (pc.getPreviousPrice() != null))
							tvIndicatorString = pc.getPreviousPrice();

						sb.append(sb.length() > 0 ? System.getProperty("line.separator") : "");
						sb.append(temp.getMessage());

						if (tvIndicatorString != null)
						{		
							pto.setText(ProjectUtil.formatePrice(tvIndicatorString));
						
							pto.setPaintFlags(pto.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
							pto.setVisibility(View.VISIBLE);
						}
						else
							pto.setVisibility(View.GONE);

					}
					else if ("NL".equalsIgnoreCase(temp.getType()))
					{
						sb.append(sb.length() > 0 ? System.getProperty("line.separator") : "");
						sb.append(temp.getMessage());
					}
					else if ("OH".equalsIgnoreCase(temp.getType()))
					{
						BrandingInformation _brandinformatin = SearchProvider.getHomeBrand();
						BrandingInfo _brand = null;
						String BCOLOR = null;
						if(_brandinformatin!=null)
							_brand= _brandinformatin.getBrinfoXmlObject();
						if(_brand!=null)
							BCOLOR = _brand.getHighlightedColor();
						// The highlight color comes from the home brand's info when present,
						// otherwise from the app header color; Color.parseColor throws
						// IllegalArgumentException on a string it cannot parse.
						int qcolor = BCOLOR !=null ? Color.parseColor(BCOLOR) : getResources().getColor(R.color.app_header_background);
						// Applying branding
						ohSchedulelayout.setVisibility(View.VISIBLE);
						ohSchedulelayout.findViewById(R.id.sLine1).setBackgroundColor(qcolor);
						ohSchedulelayout.findViewById(R.id.calendarIcon).setBackgroundColor(qcolor);

						TextView msg = (TextView) ohSchedulelayout.findViewById(R.id.openhouseMessage);
						TextView time = (TextView) ohSchedulelayout.findViewById(R.id.openhouseTime);
						msg.setTextColor(qcolor);
						msg.setText(temp.getMessage());
						
						// Only the first schedule is shown, so an OH indicator needs at least one
						// schedule or get(0) throws.
						time.setText(((OpenHouseSchedules) temp.getSchedules().get(0)).getDisplay());
					}
					else if("LX".equalsIgnoreCase(temp.getType()))
					{
						luxuryImageContainer.setVisibility(View.VISIBLE);
					}
				}

				// The text view shows only when a PR or NL indicator added text; with no
				// indicators it stays hidden from the reset above.
				if (sb.length() > 0)
				{
					tvTemp.setText(sb.toString());
					tvTemp.setVisibility(View.VISIBLE);
				}
				else tvTemp.setVisibility(View.GONE);

			}

			// Download the thumbnail if it is not loaded yet
			Bitmap thumbnail = place.getThumbnail();

			// A missing thumbnail shows the downloading placeholder and spinner and queues this
			// position; once the background thread gets data it calls notifyDataSetChanged, which
			// redraws the visible rows.
			if (thumbnail == null)
			{
				thumb.getLayoutParams().height = size;
				thumb.getLayoutParams().width = size;
				thumb.setImageBitmap(ProjectUtil.RES_DOWNLOADING);

				if (progressLayout != null)
					progressLayout.setVisibility(View.VISIBLE);

				downloadCurrentImage(position);
			}
			else
			{
				thumb.getLayoutParams().height = size;
				thumb.getLayoutParams().width = size;
				thumb.setImageBitmap(place.getThumbnail());

				if (progressLayout != null)
					progressLayout.setVisibility(View.GONE);
			}
			
			pt.setText(price);
			
			st.setText(place.getStreet());

			String city = place.getCity();
			String state = place.getState();
			// A null city or state is joined as the text "null", because string concatenation
			// converts it that way.
			csz.setText(city + ", " + state);

			String beds = null;
			String baths = null;
			String sqft = null;
			String description = null;
			String acres = null;

			DisplayAttributes da = place.getDisplayAttr();
			ListingId lid = da != null ? da.getListingid() : null;
			beds = da != null ? da.getBeds() : null;
			baths = da != null ? da.getBaths() : null;
			sqft = da != null ? da.getSqft() : null;
			description = place != null ? place.getDescription() : null;

			// The description is cut before the first "Listing" and then before "MLS #"; for
			// example "Cozy home MLS # 123" becomes "Cozy home ".
			if (description != null)
			{
				int end = description.indexOf("Listing");
				if (end > -1)
				{
					description = description.substring(0, end);
				}
				end = description.indexOf("MLS #");
				if (end > -1)
				{
					description = description.substring(0, end);
				}
			}

			acres = da != null ? da.getAcres() : null;
			
			if (lid != null)
            {
                String label = lid.getLabel();
                // A non-empty label gets a trailing space, otherwise "Listing ID: " is used; label
                // "MLS#" and value "42" give "MLS# 42".
                label = label != null && label.length() > 0 ? label + " " : "Listing ID: ";
                lidt.setText(label + lid.getValue());
                lidt.setVisibility(View.VISIBLE);
            }
            else 
            {
                // With no listing id the text is cleared so a recycled row does not show the
                // previous id.
                lidt.setText("");
                lidt.setVisibility(View.VISIBLE);
            }
			
			// Present parts are joined by a comma and two spaces, e.g. beds 3, baths 2, sqft 1500
			// give "3 <beds>,  2 <baths>,  1500 <sqft>" with the resource strings.
			StringBuilder bbtb = new StringBuilder();
			if (beds != null)
			{
				bbtb.append(beds != null ? beds + " " + getString(R.string.beds_str) : "");
			}
			if (baths != null)
			{
				bbtb.append(bbtb.length() > 0 ? ",  " : "");
				bbtb.append(baths + " " + getString(R.string.baths_str));
			}
			if (sqft != null)
			{
				bbtb.append(bbtb.length() > 0 ? ",  " : "");
				bbtb.append(sqft + " " + getString(R.string.sqft));
			}
			if (bbtb.length() > 0)
			{
				bbt.setText(bbtb.toString());
				bbt.setVisibility(View.VISIBLE);
			}
			else if (description != null && description.length() > 0)
			{
				bbt.setText(description);
				bbt.setVisibility(View.VISIBLE);
			}
			else
				bbt.setVisibility(View.GONE);

			if (acres != null)
			{
				act.setText(acres + " " + getString(R.string.acre_str));
				act.setVisibility(View.VISIBLE);
			}
			else
				act.setVisibility(View.GONE);

			String lister = null;
			String listingstatus = null;
			String finallister = null;

			lister = place != null ? place.getLister() : null;
			da = place != null ? place.getDisplayAttr() : null;
			listingstatus = da != null ? da.getListingstatus() : null;
			// A listing status replaces the lister text, formatted as the status string, a colon
			// and the status.
			finallister = listingstatus != null ? (getString(R.string.status_str) + ": " + listingstatus) : null;
			lister = finallister != null ? finallister : lister;

			if (lister != null)
			{
				lt.setText(lister);
				lt.setVisibility(View.VISIBLE);
			}
			else
				lt.setVisibility(View.GONE);

			// display disclaimersLogo
			if (place.isShowDisclimerInSearch() && place.getDisclaimerLogo() != null)
			{
				brLogo.setImageBitmap(place.getDisclaimerLogo());
				brLogo.setVisibility(View.VISIBLE);
			}
			else
				brLogo.setVisibility(View.GONE);

			// IMPLEMENT DISTANCE DISPLAY ACTION
			String distance = null;
			distance = place.getDistanceDisplay();
			// A non-empty distance is shown followed by ". " and the away string; otherwise the
			// text is cleared but the view keeps its visibility.
			if (distance != null && distance.length() > 0)
			{
				distanceDisplay.setText(distance + ". " + getString(R.string.away_str));
			}
			else
				distanceDisplay.setText(null);
        }

        @Override
        protected void downloadInNewThread()
        {
            // Inside the anonymous Thread, this is the thread, so the adapter is captured here for
            // locking and for notifyDataSetChanged.
            final KWSearchResultListNewAdapter thisAdapter = this;

            largeImageDownloadThread = new Thread()
            {
                @Override
                public void run()
                {
                    byte[] data = null;
                    AbstractPlace p = null;

                    // Thumbnails are requested at twice the pixel size of 120, with 0 passed as
                    // the second size.
                    int size = (int) (ProjectUtil.getPixels(120) * 2);
                    int semiAdjustibleWidthSize = 0;

                    // The loop ends when the thread is interrupted or when the request queue is
                    // found empty.
                    while (!this.isInterrupted())
                    {
                        int i;
                        // Requests are popped under the adapter's lock; on an empty queue the
                        // shared thread field is cleared only if it still points to this thread,
                        // so a newer thread's reference is kept.
                        synchronized (thisAdapter)
                        {
                            if (imageDownloadRequest.isEmpty())
                            {
                                if (largeImageDownloadThread == this)
                                    largeImageDownloadThread = null;
                                break;
                            }
                            i = (Integer) imageDownloadRequest.pop();
                        }
                        // A position no longer inside the current results is skipped, because the
                        // results may have changed since it was queued.
                        p = results != null && results.placeCount() > i ? results.getPlace(i) : null;
                        data = p != null ? p.downloadThumbnail(size, semiAdjustibleWidthSize) : null;

                        if (data != null)
                        {
                            // No refresh is posted after an interrupt, and notifyDataSetChanged
                            // runs through runOnUiThread because Android views must be touched on
                            // the UI thread.
                            if (!this.isInterrupted())
                            {
                                act.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        thisAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            };

            // The thread starts at once and keeps running until the queue is empty or it is
            // interrupted.
            largeImageDownloadThread.start();
        }

    }


}
