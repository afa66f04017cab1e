/*
 * Binds listing rows for a results list. getView inflates or reuses a row, then either blanks a
 * restricted listing behind a placeholder thumbnail (populateEmptyView) or fills in its price,
 * address, ID, display blocks, status, distance, courtesy and indicator views (populateLayout).
 * Thumbnails and icons load through Glide, with width parameters appended to the image URLs. An
 * open-house indicator makes its row clickable: handleAction lists the formatted schedules in a
 * dialog, and a chosen schedule goes to getShareDataAndPosttoCalendar, which fetches sharing text
 * in a SearchRunnable before addAndOpenCalender launches a calendar edit intent.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SAListingsAdapter extends ListingsAdapter {

    /**
     * Log tag used when an open-house start time fails to parse in handleAction.
     */
    private final static String TAG = "SAListingAdapter";

    /**
     * Passes everything to ListingsAdapter, which supplies the mResults, mResultsUI, mBrand and
     * LIST_ITEMS_ID members used below.
     */
    public SAListingsAdapter(AbstractPlace location, BrandingInformation brand,
                             Activity parent, int listItemsId, RequestManager requestManager) {
        super(location, brand, parent, listItemsId, requestManager);
    }

    /**
     * Populates the view. This is called every time a new view is displayed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever visibility its previous listing left, so each branch below
        // must reset what the other one changes.
        if (convertView == null) {
            convertView = View.inflate(mResultsUI, LIST_ITEMS_ID, null);
        }
        // A null place leaves the row as inflated or as last bound.
        AbstractPlace listing = mResults.getPlace(position);
        if (listing == null)
            return convertView;
        // A restricted listing shows only the placeholder unless the current session id matches
        // DataProvider.SECURE_LOGIN_SESSION_ID, compared ignoring case.
        if (listing.isRestricted()
                && !DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
            populateEmptyView(position, convertView);
        } else {
            // populateEmptyView hides these two layouts, so a row recycled from a restricted
            // listing would stay blank without making them visible again here.
            View v = convertView.findViewById(R.id.listinginfoLayout);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            v = convertView.findViewById(R.id.notificationLayout);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
            populateLayout(position, convertView);
        }
        return convertView;
    }

    /**
     * Hides the listing's details and loads only a placeholder image into the thumbnail, taking
     * the image from the results' parent when the results are a Location and from the results
     * themselves otherwise.
     */
    protected void populateEmptyView(int position, View convertView) {
        ImageView thumbnail = convertView.findViewById(R.id.ResultThumbnail);
        Image placeHolderImg = null;
        if (mResults instanceof Location) {
            // A Location whose _parent is null leaves placeHolderImg null, so the thumbnail is
            // cleared.
            AbstractPlace location = mResults._parent;
            if (location != null) {
                placeHolderImg = (((PlaceResults) location).getPlaceHolderImage());
            }
        } else {
            placeHolderImg = (((PlaceResults) mResults).getPlaceHolderImage());
        }

        // Width is half the device width (1080 gives width=540). The last-modified timestamp
        // changes the URL, and so Glide's cache key, whenever the placeholder image changes.
        // Without a placeholder image the url stays null and Glide clears the thumbnail.
        String url = placeHolderImg == null ? null : placeHolderImg.getImageURL() + "&width=" + (ProjectUtil.DEVICE_WIDTH / 2)+"&timestamp="+placeHolderImg.getLastModifed();
        // String.valueOf logs a missing URL as "null" instead of throwing.
        Log.i("Image Download", String.valueOf(url));
        convertView.findViewById(R.id.listingProviderIndicator).setVisibility(View.GONE);
        convertView.findViewById(R.id.listinginfoLayout).setVisibility(View.GONE);
        convertView.findViewById(R.id.notificationLayout).setVisibility(View.GONE);
        convertView.findViewById(R.id.courtesyLayout).setVisibility(View.GONE);
        convertView.findViewById(R.id.openHouseLayout).setVisibility(View.GONE);

        // The progress bar is hidden on both success and failure; returning false from each
        // callback lets Glide go on to set the image or error on the target as usual.
        Glide.with(mResultsUI).load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnail);
    }

    /**
     * Fills a normal row from the listing's display attributes, display blocks and indicators;
     * each optional view is shown with its value or set to GONE, because the row may be reused
     * from any other listing.
     */
    protected void populateLayout(int position, View convertView) {
        TextView priceText = convertView.findViewById(R.id.price);
        TextView pricePercent = convertView.findViewById(R.id.pricePercentage);
        View priceChangeLayout = convertView.findViewById(R.id.pricePercentageLayout);
        TextView streetText = convertView.findViewById(R.id.street);
        TextView cityStateText = convertView.findViewById(R.id.cityState);
        TextView listingId = convertView.findViewById(R.id.listingId);
        TextView bedsText = convertView.findViewById(R.id.beds);
        TextView bathText = convertView.findViewById(R.id.baths);
        TextView acresText = convertView.findViewById(R.id.lotSize);
        View lotSizeLayout = convertView.findViewById(R.id.lotSizeLayout);
        TextView distanceText = convertView.findViewById(R.id.distance);
        TextView listStatus = convertView.findViewById(R.id.propertyStatus);
        View distanceLayout = convertView.findViewById(R.id.distanceLayout);
        View openHouseLayout = convertView.findViewById(R.id.openHouseLayout);
        TextView openHouseText = convertView.findViewById(R.id.openHouseText);
        TextView newListingText = convertView.findViewById(R.id.newListingText);
        TextView listingProviderIndicatorText = convertView.findViewById(R.id.listingProviderIndicator);
        View listerCourtesyLayout = convertView.findViewById(R.id.courtesyLayout);
        TextView listerLabel = convertView.findViewById(R.id.ResultLister);
        ImageView brLogo = convertView.findViewById(R.id.ResultBRLogo);
        ImageView thumbnail = convertView.findViewById(R.id.ResultThumbnail);

        // Hide the indicators while the view is reloaded.
        newListingText.setVisibility(View.GONE);
        // This view is checked for null here and again in the indicator loop, while the views
        // beside it are used without a check.
        if (listingProviderIndicatorText != null) {
            listingProviderIndicatorText.setVisibility(View.GONE);
        }
        openHouseLayout.setVisibility(View.GONE);

        priceChangeLayout.setVisibility(View.GONE);

        // Bound listings are read again from mResults by position instead of being passed in from
        // getView.
        AbstractPlace listing = (AbstractPlace) mResults.getPlace(position);
        if (listing == null)
            return;

        // The thumbnail URL asks for half the device width and a quality of 0.5; with no thumbnail
        // URL the load gets a null model.
        String url = listing.getThumbnailUrl() != null ? listing.getThumbnailUrl() + "&width=" + (ProjectUtil.DEVICE_WIDTH / 2)+"&quality=0.5" : null;
        Log.i("Image Download", String.valueOf(url));

        PositionedCrop positionedCrop = ProjectUtil.getPositionedCrop(mResultsUI, listing.getShowWatermark());
        // Disk caching is turned off for thumbnails, the crop depends on the listing's watermark
        // flag, and a null URL shows the no_photo drawable as the fallback.
        Glide.with(mResultsUI).load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(positionedCrop)
                .fallback(R.drawable.no_photo).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Whatever the outcome, the row's progress bar is hidden; false keeps Glide's own
                // handling of the result.
                convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                convertView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnail);

        // When the listing has no display attributes, price, beds, baths, sqft, acres, status and
        // listing ID are all null, so their views are hidden below.
        final DisplayAttributes displayAttr = listing.getDisplayAttr();
        String priceDisplay = (displayAttr != null ? displayAttr.getDisplayPrice() : null);
        String beds = (displayAttr != null ? displayAttr.getBeds() : null);
        String baths = (displayAttr != null ? displayAttr.getBaths() : null);
        String sqft = (displayAttr != null ? displayAttr.getSqft() : null);
        String acres = (displayAttr != null ? displayAttr.getAcres() : null);
        String status = (displayAttr != null ? displayAttr.getListingstatus() : null);
        final ListingId lId = (displayAttr != null ? displayAttr.getListingid() : null);
        String distance = listing.getDistanceDisplay();
        String address = listing.getStreet();
        String cityStateZip = listing.getCity() + ", " + listing.getState();
        String mlsNum = null;
        if (lId != null) {
            // With label "ID" and value "42" this gives "ID 42 ", trailing space included.
            mlsNum = lId.getLabel() + " " + lId.getValue() + " ";
        }

        if (address != null) {
            streetText.setText(address);
            streetText.setVisibility(View.VISIBLE);
        } else {
            streetText.setVisibility(View.GONE);
        }

        if (cityStateZip != null) {
            cityStateText.setText(cityStateZip);
            cityStateText.setVisibility(View.VISIBLE);
        } else {
            cityStateText.setVisibility(View.GONE);
        }

        if (priceDisplay != null) {
            priceText.setText(priceDisplay);
            priceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setVisibility(View.GONE);
        }

        if (mlsNum != null) {
            listingId.setText(mlsNum);
            listingId.setVisibility(View.VISIBLE);
        } else {
            // Without a listing ID the line shows the place count instead, for example 3 places
            // gives "3 " followed by the units string; zero hides it.
            int units;
            units = listing != null ? listing.getTotalPlaces() : 0;
            if (units > 0) {
                listingId.setText(units + " " + mResultsUI.getString(R.string.units_str));
                listingId.setVisibility(View.VISIBLE);
            } else {
                listingId.setVisibility(View.GONE);
            }
        }

        DisplayBlocks displayBlocks = listing.getDisplayBlocks();
        ViewGroup basicInfoLayout = convertView.findViewById(R.id.basicInfoLayout);
        // Blocks are inflated on each bind, so the layout is cleared first to stop a recycled
        // row from collecting extra blocks or keeping them for a listing without blocks.
        basicInfoLayout.removeAllViews();
        if (displayBlocks != null) {

            Collection<DisplayBlock> displayBlocksList = displayBlocks.getDisplayBlocks();
            int displayBlockSize = displayBlocksList != null ? displayBlocksList.size() : 0;
            if (displayBlockSize > 0) {
                for (DisplayBlock displayBlock : displayBlocksList) {
                    // Each block gets its own inflated row holding an icon or label and a value.
                    View v = View.inflate(mResultsUI,
                            R.layout.property_display_block_v1, null);
                    TextView labelText = v.findViewById(R.id.label);
                    TextView valueText = v.findViewById(R.id.value);
                    ImageView icon = v.findViewById(R.id.icon);

                    Image iconImg = displayBlock.getIcon();
                    String imgUrl = iconImg != null ? iconImg.getImageURL() : null;

                    // A non-empty icon URL shows the icon in place of the label text; the same
                    // pixel value is used for width and height, so the icon is requested square.
                    if (imgUrl != null && imgUrl.length() > 0) {
                        int pixel = ProjectUtil.getPixels(25);
                        imgUrl = imgUrl + "&width=" + pixel + "&height=" + pixel;
                        Glide.with(mResultsUI).load(imgUrl).into(icon);
                        icon.setVisibility(View.VISIBLE);
                        labelText.setVisibility(View.GONE);
                    } else {
                        icon.setVisibility(View.GONE);
                        labelText.setVisibility(View.VISIBLE);
                        labelText.setText(displayBlock.getLabel());
                    }

                    valueText.setText(displayBlock.getValue());
                    basicInfoLayout.addView(v);
                }
            }
        }
        if (status != null) {
            listStatus.setText(status);
            listStatus.setVisibility(View.VISIBLE);
        } else {
            listStatus.setVisibility(View.GONE);
        }
        // An empty distance string hides the whole distance layout, not just its text.
        if (distance != null && distance.length() > 0) {
            distanceText.setText(distance);
            distanceLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLayout.setVisibility(View.GONE);
        }

        String lister = listing.getLister();
        if (lister != null && lister.length() > 0) {
            listerLabel.setText(lister);
            listerCourtesyLayout.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so a recycled row never keeps a previous
            // lister's name.
            listerLabel.setText("");
            listerCourtesyLayout.setVisibility(View.GONE);
        }

        // This check comes after the lister check so that a disclaimer logo can show the courtesy
        // layout again even when there is no lister.
        if (listing.isShowDisclimerInSearch() && listing.getDisclaimerLogo() != null) {
            brLogo.setImageBitmap(listing.getDisclaimerLogo());
            brLogo.setVisibility(View.VISIBLE);
            listerCourtesyLayout.setVisibility(View.VISIBLE);
        } else {
            brLogo.setVisibility(View.GONE);
        }

        /*
         * Use the short indicators; if there are none, fall back to the long indicators.
         */
        Indicators indicators = listing.getShortIndicators();
        // The long indicators are used only when getShortIndicators returns null; a non-null short
        // set with an empty list shows no indicators.
        if (indicators == null)
            indicators = listing.getLongIndicators();
        Collection<Indicator> indicatorList = (indicators != null) ? indicators.getIndicators() : null;
        if (indicatorList != null && indicatorList.size() > 0) {
            // Indicators are matched by type ignoring case, and a later indicator of the same type
            // overwrites an earlier one's text; unknown types are ignored.
            for (final Indicator indicator : indicatorList) {
                String indicatorType = indicator.getType();
                if ("NL".equalsIgnoreCase(indicatorType)) {
                    newListingText.setText(indicator.getMessage());
                    newListingText.setVisibility(View.VISIBLE);
                } else if ("WLL".equalsIgnoreCase(indicatorType)) {
                    if(listingProviderIndicatorText != null) {
                        listingProviderIndicatorText.setText(indicator.getMessage());
                        listingProviderIndicatorText.setVisibility(View.VISIBLE);
                    }
                } else if ("PR".equalsIgnoreCase(indicatorType)) {
                    // The percent change gets a "%" suffix (for example "5" shows "5%"), and a
                    // direction of "D" picks the price_down image, any other value price_up.
                    priceChangeLayout.setVisibility(View.VISIBLE);
                    PriceChange pchange = indicator.getPchange();
                    String prevprice = pchange.getPreviousPrice();
                    pricePercent.setText(pchange.getPercentChange() + "%");
                    ImageView v = priceChangeLayout.findViewById(R.id.priceChangeIndicatorImage);
                    v.setImageResource("D".equalsIgnoreCase(pchange.getChangeDirection()) ? R.drawable.price_down : R.drawable.price_up);
                    priceChangeLayout.invalidate();
                } else if ("OH".equalsIgnoreCase(indicatorType)) {
                    // The text is the indicator message, a colon, then the first schedule's
                    // display from getOpenHouseDisplay.
                    openHouseText.setText(indicator.getMessage() + ": " + getOpenHouseDisplay(indicator));
                    openHouseLayout.setVisibility(View.VISIBLE);
                    // The click listener is set again on each bind, replacing the one from the
                    // row's previous listing.
                    openHouseLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a Property opens the dialog, since
                            // getShareDataAndPosttoCalendar later casts the listing to Property.
                            if (listing instanceof Property) {
                                handleAction(indicator, listing);
                            }
                        }
                    });
                }
            }

        }
    }


    /**
     * Returns the display text of the first schedule only, or an empty string when the indicator
     * has no schedules.
     */
    protected String getOpenHouseDisplay(Indicator ind) {
        List<OpenHouseSchedules> schedules = ind.getSchedules();
        int schedulesSize = schedules != null ? schedules.size() : 0;
        if (schedulesSize > 0) {
            for (OpenHouseSchedules schedule : schedules) {
                return schedule.getDisplay();
            }
        }
        return "";
    }


    /**
     * Builds a dialog with one entry per schedule of the indicator; the entry picked is passed to
     * getShareDataAndPosttoCalendar along with the indicator message as the event title.
     */
    protected void handleAction(Indicator ind, final AbstractPlace listing) {


        FlurryLogger.logFlurryEvent("01-Property Details", "Selected", "Open House");

        // The dialog is not cancelable, so it closes only through the cancel button or by picking
        // a schedule.
        AlertDialog.Builder builder = new AlertDialog.Builder(mResultsUI).setCancelable(false);
        builder.setTitle(mResultsUI.getString(R.string.add_to_cal));

        builder.setInverseBackgroundForced(true);

        builder.setNegativeButton(mResultsUI.getString(R.string.cancel_str), null);
        final String message = ind.getMessage();
        final List<OpenHouseSchedules> schedules = ind.getSchedules();

        int schedulesSize = schedules != null ? schedules.size() : 0;
        // The array is sized to match the schedules, so dialog position which maps straight to
        // schedules.get(which).
        final String oh[] = new String[schedulesSize];
        int index = 0;
        if (schedules != null) for (final OpenHouseSchedules oh1 : schedules) {
            String start = oh1.getStartTime();
            String display = start;
            try {
                // Start times are parsed as yyyy-MM-dd HH:mm in the default locale and shown as
                // weekday, month and day, "at", then 12-hour time with an am/pm marker.
                SimpleDateFormat d = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
                SimpleDateFormat d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String p = "";
                Date date = d1.parse(start);
                // Schedules of type "B" get the broker-open string and " -" in front of the
                // formatted time.
                if ("B".equalsIgnoreCase(oh1.getType())) {
                    p = mResultsUI.getString(R.string.broker_open_str) + " -";
                }

                display = p + d.format(date);
            } catch (ParseException e) {
                Log.i(TAG, "Unable to parse:" + start);
            } finally {
                // Filling the entry in finally means every schedule gets an entry even when
                // parsing fails, which keeps oh aligned with schedules.
                oh[index++] = display;
            }
        }
        // With no schedules there are no entries and no dialog is shown.
        if (index > 0) {
            builder.setAdapter(new TextArrayAdapter(mResultsUI, android.R.layout.select_dialog_item, oh), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OpenHouseSchedules selectedOpenHouse = schedules.get(which);
                    getShareDataAndPosttoCalendar((Property) listing, message, selectedOpenHouse);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Shows the schedule strings in the dialog's item layout, each centered on a default button
     * background.
     */
    class TextArrayAdapter extends ArrayAdapter<String> {

        TextArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled item view is reused; otherwise the item layout is inflated with no
            // parent.
            View view = convertView;
            if (view == null) {
                view = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
            }

            TextView labelText = view.findViewById(android.R.id.text1);
            labelText.setGravity(Gravity.CENTER_HORIZONTAL);
            labelText.setBackgroundResource(android.R.drawable.btn_default);
            labelText.setText(getItem(position));
            return view;


        }
    }

    /**
     * Loads the e-mail sharing data in the background, then adds the open house to the calendar.
     *
     * @param listing
     */
    private void getShareDataAndPosttoCalendar(final Property listing, final String message, final OpenHouseSchedules schedule) {
        // doSearch fetches the e-mail sharing data and doneLoading hands the result to
        // addAndOpenCalender; go() starts the run.
        new SearchRunnable(mResultsUI, 1, mResultsUI.getString(R.string.loading)) {
            Share share = null;

            @Override
            protected void doSearch() {
                // The brand code is passed when a brand is set, otherwise null.
                Response emailShare = SearchProvider.getInstance().getEmailSharingData(listing.getPropertyId(), "O", mBrand != null ? mBrand.getBrandCode() : null);
                // A null response leaves share null, and the calendar event is then built without
                // the share message or URL.
                share = emailShare != null ? emailShare.getShare() : null;
            }

            @Override
            protected void doneLoading() {
                addAndOpenCalender(listing, message, schedule, share);
            }
        }.go();
    }

    /**
     * Opens the calendar's event editor prefilled with the open house; begin and end times are the
     * parsed schedule times in epoch milliseconds.
     */
    private void addAndOpenCalender(final Property listing, final String message, final OpenHouseSchedules schedule, Share share) {
        try {
            FlurryLogger.logFlurryEvent("01-Open House", "Where", "Property Details");
            SimpleDateFormat d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            Log.i("Start Date", schedule.getStartTime() + ":" + d1.parse(schedule.getStartTime()).toString());
            // The start time is parsed with the same yyyy-MM-dd HH:mm pattern as in handleAction.
            intent.putExtra("beginTime", d1.parse(schedule.getStartTime()).getTime());
            intent.putExtra("allDay", false);
            String remarks = schedule.getRemarks();
            // Non-empty remarks get two newlines and "Note: " in front of them; empty or null
            // remarks add nothing.
            if (remarks != null && remarks.length() > 0)
                remarks = "\n\nNote: " + remarks;
            String _message = share != null ? share.getMessage() : null;
            String url = share != null ? share.getUrl() : null;
            // The share message and URL are joined with no separator, so message "M", URL "U" and
            // remarks "R" give "MU", two newlines, then "Note: R".
            intent.putExtra("description", (_message != null ? _message : "") + "" + (url != null ? url : "") + (remarks != null ? remarks : ""));
            intent.putExtra("eventLocation", listing.getAddress());
            Log.i("End Date", schedule.getStartTime() + ":" + d1.parse(schedule.getEndTime()).toString());
            intent.putExtra("endTime", d1.parse(schedule.getEndTime()).getTime());
            intent.putExtra("title", message);
            mResultsUI.startActivity(intent);
        } catch (ParseException e1) {
            CrashReporter.Log(CrashReporter.getStackTrace(e1));
        }
    }

}
