/*
 * Shows a home screen whose menu is laid out six items per page in a two-by-three template, plus a
 * horizontally scrolling gallery of places found near the current location. On resume it reads the
 * brand colours, starts a one-time location search if none has produced results, and rebinds the
 * gallery when results already exist. When the search finishes, the gallery is sized, given a
 * PlaceAdapter, revealed in place of the placeholder and auto-scrolled by a Timer; touching it,
 * pausing or tapping a card button stops the timer. Each card's map and details buttons carry the
 * item index in their tag, which routes to the map screen or the details screen.
 */
package com.lorranix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen2 extends HomeScreen1 {

	public HomeScreen2() {
		super();
		NUMBER_OF_ITEMS_INPAGE = 6;
		VIEW_TEMPLATE = R.layout.menu_items2x3;
		HOME_TEMPLATE = R.layout.home_layout_2;
	}

	/**
	 * Shared by the search callbacks, the adapter, the scroll timer and the map and details
	 * handlers; a new search is only launched while this is still null.
	 */
	PlaceResults results = null;

	SearchRunnable searchThread = null;

	int textColor;
	int backgroundColor;

	/**
	 * Null means no auto-scroll is running; setupScroll only creates a timer when this is null,
	 * and stopScroll cancels it and resets it to null so a later setupScroll can start a fresh
	 * one.
	 */
	Timer scroll = null;

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, falling back to the app colour resources when there is no
		// brand config; PlaceAdapter applies these fields to each card it builds.
		textColor = _brandConfig != null ? _brandConfig.getTextColor()
				: getResources().getColor(R.color.app_text_color);
		backgroundColor = _brandConfig != null ? _brandConfig
				.getBackgroundColor() : getResources().getColor(
				R.color.app_background);
		initiateSearchAndShow();
		Gallery propGallery = (Gallery) findViewById(R.id.propGallery);
		// With results already loaded, a new adapter is bound on resume and the scroll that
		// onPause cancelled is restarted.
		if(results != null && propGallery != null){
			PlaceAdapter adapter = new PlaceAdapter(results);
			propGallery.setAdapter(adapter);
			propGallery.invalidate();
			setupScroll();
		}
	}

	private void initiateSearchAndShow() {
		// if there is no search thread
		if (searchThread == null) {
			// Built once and reused for later calls, so repeated resumes and GPS updates do not
			// create further search objects.
			searchThread = new SearchRunnable(this, 2,
					"", false) {

				@Override
				protected void doneLoading() {
					// A single result is not enough, so with placeCount 1 the placeholder stays
					// visible and no auto-scroll starts.
					if (results != null && !results.isError()
							&& results.placeCount() > 1) {
						// With an icon size of 100 this gives 130 for both containers, the same
						// size populateData uses for each card image.
						int height = (int) (1.3 * ProjectUtil
								.getPropertyIconSize());
						ViewGroup layout1 = (ViewGroup) findViewById(R.id.propertiesLayout);
						ViewGroup layout2 = (ViewGroup) findViewById(R.id.propGalleryLayout);
						layout1.getLayoutParams().height = height;
						layout2.getLayoutParams().height = height;
						Gallery gallery = (Gallery) findViewById(R.id.propGallery);
						PlaceAdapter adapter = new PlaceAdapter(results);
						gallery.setAdapter(adapter);
						 findViewById(R.id.placeHolderLayout).setVisibility(
						 View.GONE);
						setupScroll();
						gallery.setOnTouchListener(new View.OnTouchListener() {

							// Returning false lets the gallery still handle the touch; the scroll
							// stays stopped until the next resume or search completion.
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								stopScroll();
								return false;
							}
						});
					}
				}

				@Override
				protected void doSearch() {
					// Without a location nothing is searched and results stays null, so a later
					// onGPSUpdate can retry.
					if (curentLocation != null) {
						// Assigned before the server fills it, so results is non-null from here on
						// and later calls will not relaunch the search.
						results = new PlaceResults();
						_server.search(16, 0, results,
								resultsPerPage);
					}
				}
			};
		}

		// Uses the best last known fix when no GPS update has arrived yet.
		if (curentLocation == null && gpsManager != null) {
			curentLocation = gpsManager.getBestLastKnownLocation(this);
		}

		// now that we have a thread we start a search in curent location
		if (curentLocation != null && searchThread != null
				&& !searchThread.isRunning() && results ==null) {
			// Starts only with a location, no search in progress and no results, which keeps
			// resumes and GPS updates from stacking searches.
			searchThread.go();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here stops the timer from posting gallery moves while the screen is paused.
		stopScroll();
	}

	class PlaceAdapter extends BaseAdapter {

		PlaceResults pr = null;
		/**
		 * Captured once at construction from the results object; getCount returns this value
		 * rather than asking pr again.
		 */
		int count = 0;

		public PlaceAdapter(PlaceResults pr) {
			this.pr = pr;
			count = this.pr != null ? this.pr.placeCount() : 0;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Positions at or beyond count yield null instead of reaching into the results.
			return pr != null && count > position ? pr.getPlace(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Both bitmaps are scaled once per adapter instance on the first getView and reused for
		 * every later card.
		 */
		Bitmap _downloadingBitmap = null;
		Bitmap noImage = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				view = View.inflate(parent.getContext(),
						R.layout.home_dynamic_propertyview, null);
			}

			if (_downloadingBitmap == null) {
				Bitmap normBMD = ProjectUtil.RES_DOWNLOADING;
				// For an icon size of 100, newSize is 130 and the placeholder becomes 130 by 97,
				// because 0.75 × 130 = 97.5 is truncated.
				int newSize = (int) (1.3 * ProjectUtil.getPropertyIconSize());
				_downloadingBitmap = Bitmap.createScaledBitmap(normBMD,
						newSize, (int) (.75f * newSize), false);
			}

			if (noImage == null) {
				Bitmap bmp = BitmapFactory.decodeResource(parent
						.getResources(), R.drawable.no_photo);
				int newSize = (int) (1.3 * ProjectUtil.getPropertyIconSize());
				noImage = Bitmap
						.createScaledBitmap(bmp, newSize, newSize, false);
			}

			view.setBackgroundColor(backgroundColor);
			ViewGroup.LayoutParams viewLayoutParams = view.findViewById(R.id.viewLayout)
					.getLayoutParams();
			// Each card is stretched to the device width less 10, so one card fills the gallery at
			// a time.
			viewLayoutParams.width = ProjectUtil.DEVICE_WIDTH - 10;
			populateData(view, position);
			return view;
		}

		private void populateData(View view, int index) {
			float textSize = ProjectUtil.getPropertyIconSize() / 9;
			AbstractPlace place = pr.getPlace(index);

			TextView title = ((TextView) view.findViewById(R.id.windowTitle));
			TextView address = ((TextView) view.findViewById(R.id.addressText));
			TextView cityState = ((TextView) view
					.findViewById(R.id.cityStateText));
			TextView price = ((TextView) view.findViewById(R.id.priceText));
			TextView bedsBathsSqft = ((TextView) view.findViewById(R.id.bedsBathSizeText));
			Button goMap = ((Button) view.findViewById(R.id.goMap));
			Button goDetails = ((Button) view.findViewById(R.id.goDetails));
			goMap.setBackgroundDrawable(ProjectUtil
					.getButtonDrawable(_brandConfig));
			goDetails.setBackgroundDrawable(ProjectUtil
					.getButtonDrawable(_brandConfig));

			View progressLayout = view.findViewById(R.id.progressLayout);
			ImageView image = ((ImageView) view.findViewById(R.id.propImage));

			title.setTextSize(textSize);
			address.setTextSize(textSize);
			cityState.setTextSize(textSize);
			price.setTextSize(textSize);
			bedsBathsSqft.setTextSize(textSize);
			goMap.setTextSize(textSize);
			goDetails.setTextSize(textSize);

			title.setTextColor(textColor);
			address.setTextColor(textColor);
			cityState.setTextColor(textColor);
			price.setTextColor(textColor);
			bedsBathsSqft.setTextColor(textColor);
			
			
			// A missing place shows "N/A" for the address lines, and the display attributes are
			// then all null.
			String addressText = place != null ? place.getStreet() : "N/A";
			String cityStateText = place != null ? place.getCity()+","+place.getState() : "N/A";
			DisplayAttributes da = place != null ? place.getDisplayAttr() : null;
			String sqft = da != null ? da.getSqft() : null;
			String priceText = da != null ? da.getDisplayPrice() : null;
			String beds = da != null ? da.getBeds() : null;
			String baths = da != null ? da.getBaths() : null;

			// With beds 3, baths 2 and sqft 1500 this reads "3 <bedrooms>, 2 <baths>, 1500 <sqft>"
			// using the localized labels; each absent part is skipped.
			StringBuilder bedsBathsSqftText = new StringBuilder();
			if (beds != null)
				bedsBathsSqftText.append(beds + " " + getString(R.string.bedrooms)+", ");
			if (baths != null)
				bedsBathsSqftText.append(baths + " " + getString(R.string.baths)+", ");
			if (sqft != null)
				bedsBathsSqftText.append(sqft + " "+getString(R.string.sqft));
			
			// The card position stored here is cast back to Integer by goMap and goDetails.
			goMap.setTag(index);
			goDetails.setTag(index);

			updateIndicators(view, place);

			// download the first image asynchronously
			Bitmap bmp = getThumbImage(place);
			int newSize = (int) (1.3 * ProjectUtil.getPropertyIconSize());

			// A cached thumbnail is shown right away; otherwise the downloading placeholder and
			// progress indicator remain until the download thread triggers a refresh.
			if (bmp != null) {
				image.getLayoutParams().height = newSize;
				image.getLayoutParams().width = newSize;
				image.setImageBitmap(bmp);
				progressLayout.setVisibility(View.GONE);
			} else {
				image.getLayoutParams().height = newSize;
				image.getLayoutParams().width = newSize;
				image.setImageBitmap(_downloadingBitmap);
				progressLayout.setVisibility(View.VISIBLE);
			}

			address.setText(addressText);
			cityState.setText(cityStateText);
			bedsBathsSqft.setText(bedsBathsSqftText.toString());
			price.setText(priceText != null ? priceText: "N/A");
		}

		// returns the thumbnail if it is already in memory, otherwise starts
		// a download thread and returns null.
		private Bitmap getThumbImage(AbstractPlace ap) {
			// Returns the in-memory thumbnail, or starts a background download and returns null so
			// the caller shows the placeholder.
			Bitmap bmp = ap != null ? ap.getThumbnail() : null;
			if (bmp != null)
				return bmp;
			else
				startDownloadThread(ap);

			return null;
		}

		private void startDownloadThread(final AbstractPlace ap) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Requests a width of twice the displayed size, for example 260 for a
					// 130-pixel image.
					int height = (int) (1.3 * ProjectUtil.getPropertyIconSize());
					int width = height;
					if (ap.downloadThumbnail(width * 2, 0) != null) {
						// The refresh is posted to the UI thread, as adapter change notifications
						// must be; the rebuilt views then find the cached thumbnail.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}
	}

	private void setupScroll() {
		TimerTask scrollT = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Gallery gallery = (Gallery) findViewById(R.id.propGallery);
						// With 5 places max is 4, so from position 4 the selection is reset to 0
						// before the right-key move advances the gallery.
						int sPosition = gallery.getSelectedItemPosition();
						int max = 0;
						if (results != null)
							max = results.placeCount();
						max -= 1;

						if (sPosition >= max) {
							gallery.setSelection(0);
						}
						gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
			}
		};

		if (scroll == null) {
			scroll = new Timer();
			// The first move comes 5 seconds after setup, then one every 3 seconds.
			scroll.scheduleAtFixedRate(scrollT, 5000, 3000);
		}
	}

	private void stopScroll() {
		if (scroll != null) {
			scroll.cancel();
			scroll = null;
		}
	}

	/**
	 * Called for every card with its place; it does nothing here and exists for subclasses to
	 * override.
	 */
	protected void updateIndicators(View view, AbstractPlace ap) {
	}

	@Override
	public void onGPSUpdate(Location location) {
		curentLocation = location;
		// A location fix only triggers a search while no results exist.
		if (results == null)
			initiateSearchAndShow();
	}

	public void goMap(View v) {
		if (v != null) {
			FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window",
					"Selected", "Map");
			stopScroll();
			int index = (Integer) v.getTag();
			showResults(index);
		}
	}

	public void goDetails(View v) {
		if (v != null) {
			stopScroll();
			int index = (Integer) v.getTag();
			handleItemSelect(index);
		}
	}

	protected void showResults(int index) {
		CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + results.getPlace(index).getAddress());

		// The results object is handed over through DataDictionary under the same key that is
		// passed as the cache parameter, so the map screen can look it up.
		DataDictionary.getInstance().putData("searchresults", results);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("defaultView", 2);
		params.put("searchtype", 0);
		params.put("position", index);
		params.put("chacheParam", "searchresults");
		Intent showMap = ProjectUtil.getIntentForFilterString(this,
				"CombinedResultScreen", params);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing map screen from the back stack rather than
		// stacking another.
		showMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(showMap);
	}

	protected void handleItemSelect(int index) {
		// Indexes at or beyond the result count are ignored.
		if (index < results.placeCount()) {
			AbstractPlace p = results.getPlace(index);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:"
					+ p.getAddress());

			final int position = index;
			final AbstractPlace place = p;

			// A place that still needs data is filled by forwardFill inside a SearchRunnable, and
			// details are shown from its doneLoading; a complete place goes straight to
			// showDetails.
			if (place != null && place.needsData()){

				new SearchRunnable(this, 1,
						getString(R.string.fetch_info), false) {

					@Override
					protected void doneLoading() {
						showDetails(position, place);
					}

					@Override
					protected void doSearch() {
						place.forwardFill();
					}
				}.go();
			}
			else if (place != null){
				showDetails(position, place);
			}
		}
	}


	public void showDetails(int position, AbstractPlace selectedPlace){
		FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window",
				"Selected", "Details");
		// Properties open the details screen with the whole result set and position; other places
		// are passed alone through DataDictionary under "locationlist".
		if (selectedPlace instanceof Property) {
			ProjectUtil.showPropertyDetails(this, results, position);
		} else {
			DataDictionary.getInstance().putData("locationlist",
					selectedPlace);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("searchpos", position);
			params.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this,
					"AdvancedUIPropertyList", params, false);
		}
	}
}
