/*
 * Renders a loaded page of place search results as list rows, adding a "next page" row when fewer
 * places are loaded than the total, and a disclaimer row after them. getView chooses the row kind
 * from the position relative to placeCount and builds property rows from each place's display
 * attributes, address and description. A property row without a thumbnail shows a placeholder and
 * pushes its position onto imageDownloadRequest. One background worker at a time pops positions
 * from that stack, newest first, downloads each thumbnail and posts notifyDataSetChanged to the UI
 * thread so the rows are rebuilt. The adapter's synchronized methods guard the stack and the
 * worker field together.
 */
package com.lorranix.android.results.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Stack;

public class SearchResultsAdapter extends AbstractResultAdapter {

	/**
	 * Source of places, counts and disclaimer; setPlaceResults can replace it, and the worker
	 * thread reads it for each request.
	 */
	protected AbstractPlace results;
	/**
	 * Placeholder thumbnail, scaled once on first use and then reused for every row still waiting
	 * for an image.
	 */
	private Bitmap _downloadingBitmap;

	/**
	 * The current download worker, or null once it has found the queue empty; a new worker is
	 * started only when this is null or dead.
	 */
	protected Thread largeImageDownloadThread = null;
	/**
	 * Row positions waiting for a thumbnail download; downloadCurrentImage pushes them and the
	 * worker pops them, so the last requested position is fetched first.
	 */
	public Stack<Integer> imageDownloadRequest = new Stack<Integer>();
	/**
	 * Used by the worker to post list refreshes onto the UI thread.
	 */
	protected Activity act = null;

	public SearchResultsAdapter(final Activity act, final AbstractPlace results,
			final BrandingInformation _currentBrand) {
		this.results = results;
		this._currentBrand = _currentBrand;
		this.act = act;
		// Colours come from the brand when one is given, otherwise from the app's default colour
		// resources.
		this.bgColor = (_currentBrand != null) ? _currentBrand
				.getBackgroundColor() : act.getResources().getColor(
				R.color.app_background);
		this.textColor = (_currentBrand != null) ? _currentBrand
				.getTextColor() : act.getResources().getColor(
				R.color.app_text_color);
	}

	public void setPlaceResults(PlaceResults results) {
		this.results = results;
	}

	@Override
	public int getCount() {

		// Example: 10 places loaded of 25 total, with a disclaimer, gives 10 + 1 + 1 = 12 rows:
		// positions 0–9 are places, 10 is the next-page row and 11 is the disclaimer.
		int count = results.placeCount();
		if (results.getDisclaimer() != null) {
			count += 1;
		}

		if (results.placeCount() < results.getTotalPlaces())
			count += 1; // this is for "next page"
		return count;
	}

	// provide a view for an adapter
	public View getView(int position, View convertview, ViewGroup parent) {
		// The next-page row, when present, sits right after the last place and pushes the
		// disclaimer down one position.
		if (results.placeCount() < results.getTotalPlaces()) {
			if (position == results.placeCount()) // this is the next page link
				return this.getNavView(parent.getContext());
			else if (position == results.placeCount() + 1) // this is disclaimer
				// info for the
				// property list at
				// the end of the
				// list
				return getDisclaimerView(results.getDisclaimer(),
						results.getDisclaimerLogo(), parent.getContext());
		} else {
			// With every place loaded there is no next-page row, so any position past the places
			// is the disclaimer.
			if (position >= results.placeCount()) // this is disclaimer info for
				// the property list at the
				// end of the list
				return getDisclaimerView(results.getDisclaimer(),
						results.getDisclaimerLogo(), parent.getContext());
		}

		return this.getPropertyView(position, convertview, parent.getContext());
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed, so click handling has to work from the position
		// alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Get the link to the next page
	 * 
	 * @param context
	 *            the context to create the view in
	 * @return a view representing the nav link
	 */
	private View getNavView(Context context) {
		// Built fresh on every call; convertview is not reused for this row.
		RelativeLayout rl = new RelativeLayout(context);
		int listfont_height = ProjectUtil.getPropertyListFontHeight();
		// create the left and right hand side text widgets
		TextView propCounter = new TextView(context);
		propCounter.setTextSize(listfont_height);
		propCounter.setText(results.getTotalPlaces() + " "
				+ context.getString(R.string.available_str));
		propCounter.setTextColor(textColor);
		// The id exists so the spacer and the right-hand text below can anchor their
		// RelativeLayout rules to this view.
		propCounter.setId(23498);
		rl.addView(propCounter);

		TextView spacer = new TextView(context);
		spacer.setTextSize(listfont_height);
		spacer.setTextColor(textColor);
		spacer.setId(92873);

		RelativeLayout.LayoutParams rspacer = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		rspacer.addRule(RelativeLayout.BELOW, propCounter.getId());
		rl.addView(spacer, rspacer);

		RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Places the "more properties" text to the right of the counter, filling the remaining
		// width, with the text pushed to the right edge.
		rl2.addRule(RelativeLayout.RIGHT_OF, propCounter.getId());

		TextView moreprop1 = new TextView(context);
		moreprop1.setTextSize(listfont_height);
		moreprop1.setText(context.getString(R.string.more_properties));
		moreprop1.setTextColor(textColor);
		moreprop1.setGravity(Gravity.RIGHT);
		rl.addView(moreprop1, rl2);

		// formatting
		rl.setBackgroundColor(bgColor);
		rl.setPadding(10, 5, 10, 5);

		return rl;
	}

	/**
	 * Gets an individual item view.
	 * 
	 * @param position
	 *            the position of this item
	 * @param convertview
	 *            the view to reuse if possible
	 * @param context
	 *            the current context
	 * @return the view for the cell
	 */
	private View getPropertyView(int position, View convertview, Context context) {

		View rowView = convertview;

		// The list may hand back a next-page or disclaimer view, which has no thumbnail, so only a
		// recycled property row is reused and anything else gets a freshly inflated layout.
		if (convertview == null
				|| convertview.findViewById(R.id.ResultThumbnail) == null) {
			rowView = View.inflate(context, R.layout.individual_result, null);
		}
		int listfont_height = ProjectUtil.getPropertyListFontHeight();
		// get the references
		ImageView thumb = (ImageView) rowView.findViewById(R.id.ResultThumbnail);
		ImageView brlogo = (ImageView) rowView.findViewById(R.id.ResultBRLogo);
		TextView description = (TextView) rowView.findViewById(R.id.ResultDescription);
		TextView body = (TextView) rowView.findViewById(R.id.ResultBody);
		TextView lister = (TextView) rowView.findViewById(R.id.ResultLister);
		TextView distance = (TextView) rowView.findViewById(R.id.ResultDistance);
		View progressBarLayout = rowView.findViewById(R.id.progressBarLayout);

		description.setTextSize(listfont_height);
		body.setTextSize(listfont_height);
		lister.setTextSize(listfont_height);
		distance.setTextSize(listfont_height);

		// get the listing
		AbstractPlace listing = results.getPlace(position);

		// set the image to contents
		if (_downloadingBitmap == null) {
			Bitmap temp = ProjectUtil.RES_DOWNLOADING;
			int size = ProjectUtil.getPropertyIconSize();
			// The height is three quarters of the icon size; for example, a size of 80 gives an 80
			// × 60 placeholder.
			_downloadingBitmap = Bitmap.createScaledBitmap(temp, size, (int) (size * 0.75f), false);
		}

		Bitmap thumbnail = listing.getThumbnail();
		// A missing thumbnail shows the placeholder and the progress indicator and queues this
		// position; the row is rebuilt when the worker posts notifyDataSetChanged.
		if (thumbnail == null) {
			thumb.setImageBitmap(_downloadingBitmap);
			if(progressBarLayout!=null){
				progressBarLayout.setVisibility(View.VISIBLE);
			}
			downloadCurrentImage(position);
		} else {
			thumb.setImageBitmap(thumbnail);
			if(progressBarLayout!=null){
				progressBarLayout.setVisibility(View.GONE);
			}
		}

		// DATA PULL
		DisplayAttributes attr = null;
		if (listing != null) {
			attr = listing.getDisplayAttr();
		}

		String price = null;
		if (attr != null) {
			price = attr.getListingstatus();
		}

		// Create the listing status information
		String listingStatus = null;
		// The lister line shows the status string followed by the listing status when the display
		// attributes carry one, otherwise the place's lister.
		if (price != null) {
			listingStatus = context.getString(R.string.status_str) + " "
					+ price;
		}

		// Create the price information
		if (attr != null) {
			price = attr.getDisplayPrice();
		} else {
			price = "";
		}

		description.setText(price);

		description.setTypeface(Typeface.DEFAULT_BOLD);
		description.setTextColor(textColor);

		// Create the lister information
		if (listingStatus != null && listingStatus.length() > 0)
			lister.setText(listingStatus);
		else
			lister.setText(listing.getLister());

		lister.setTextColor(textColor);

		distance.setText(listing.getDistanceDisplay());
		distance.setTextColor(textColor);

		// Cleared first so a recycled row never keeps the logo of the listing it showed before.
		brlogo.setImageDrawable(null);
		if (listing.isShowDisclimerInSearch()) {
			if (listing.getDisclaimerLogo() != null) {
				brlogo.setImageBitmap(listing.getDisclaimerLogo());
			}
		}
		StringBuilder bodyBuilder = new StringBuilder();
		bodyBuilder
				.append(listing.getStreet())
				.append(", ")
				.append(listing.getCity())
				.append(", ").append(listing.getState()).append("\n");

		String disc = listing.getDescription();
		// Only an occurrence after the first character triggers the change, and replace then moves
		// every "Listing" onto its own line; for example, "3 beds Listing by X" becomes "3 beds
		// \nListing by X".
		if (disc != null && disc.indexOf("Listing") > 0) {
	    	disc = disc.replace("Listing", "\nListing");
		}
		bodyBuilder.append(disc);

		body.setText(bodyBuilder.toString());
		body.setTextColor(textColor);
		rowView.setBackgroundColor(bgColor);
		return rowView;
	}

	protected synchronized void downloadCurrentImage(int i) {
		// The request is always queued; a worker is started only when none is running, since a
		// live worker keeps popping until the stack is empty.
		if (largeImageDownloadThread != null
				&& largeImageDownloadThread.isAlive()) {
			imageDownloadRequest.push(i);
		} else {
			imageDownloadRequest.push(i);
			downloadInNewThread();
		}
	}

	public synchronized void interruptImgDownloadThread() {
		if (largeImageDownloadThread != null
				&& largeImageDownloadThread.isAlive()) {
			// The worker checks its interrupted flag only between downloads, so the current
			// download finishes; positions left on the stack stay queued for the next worker.
			largeImageDownloadThread.interrupt();
		}
	}

	/**
	 * The next queued position for the worker, or -1 when none is left; the worker that finds the
	 * queue empty lets go of largeImageDownloadThread, so the next request starts a new one.
	 */
	protected synchronized int nextDownloadRequest() {
		if (imageDownloadRequest.isEmpty()) {
			if (largeImageDownloadThread == Thread.currentThread()) {
				largeImageDownloadThread = null;
			}
			return -1;
		}
		return imageDownloadRequest.pop();
	}

	protected synchronized void downloadInNewThread() {
		final SearchResultsAdapter thisObject = this;
		largeImageDownloadThread = new Thread() {
			@Override
			public void run() {
				// Each pass takes one position through nextDownloadRequest, which also clears the
				// worker field when nothing is left, so leaving the loop needs no further
				// bookkeeping.
				while (!isInterrupted()) {

					final int i = nextDownloadRequest();
					if (i < 0) {
						break;
					}

					int MAX_IMAGE_SIZE = ProjectUtil.getPropertyIconSize();

					final byte[] data = results.getPlace(i).downloadThumbnail(
							MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);

					// Only a non-null result longer than 10 bytes, downloaded while not
					// interrupted, triggers a refresh, which is posted through the activity so the
					// adapter change reaches the list on the UI thread.
					if (data != null && data.length > 10 && !isInterrupted()) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								thisObject.notifyDataSetChanged();
							}
						});
					}

				}
			}
		};
		largeImageDownloadThread.start();

	}

}
