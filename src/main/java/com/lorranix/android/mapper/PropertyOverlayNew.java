/*
 * Turns place results into one map marker per place and shows one shared detail bubble for the
 * tapped marker. The constructor fills the item list and then calls populate, after which
 * ItemizedOverlay reads items through size and createItem. onTap fills the bubble and either shows
 * a cached thumbnail or starts fetchThumbnail. fetchThumbnail downloads on a worker thread and
 * posts the bitmap only while the bubble still shows that place, as recorded in
 * CombinedResultScreen.currentLocationIndex. The street view button loads a hidden page that
 * reports back through JavascriptCheck.
 */
package com.lorranix.android.mapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.results.enhancedui.CombinedResultScreen;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.ArrayList;

/**
 * definition of how the overlays on the map are displayed and are handled
 * when pressed. the overlays will either be the place's map icon or a house
 * icon when no map icon is given
 */
public class PropertyOverlayNew extends ItemizedOverlay<PropertyOverLayItem> {

	/**
	 * Items are kept in the same order as places, so a marker index is also a place index for
	 * getPlace.
	 */
	private ArrayList<PropertyOverLayItem> mOverlays = new ArrayList<PropertyOverLayItem>();
	private Drawable _houseIcon;
	private SearchMapper mapper;
	private PropertyBubble panel = null;
	/**
	 * Map centre and zoom are recorded on ACTION_DOWN and compared on ACTION_UP; zoom stays -1
	 * until the first touch.
	 */
	private GeoPoint startPoint = null;
	private int zoom = -1;
	private PlaceResults places = null;
	private Bitmap _downloadingImg;

	public PropertyOverlayNew(PlaceResults results, SearchMapper mapper) {
		// No default marker is passed; each item supplies its own drawable, which createItem
		// bounds.
		super(null);
		this.mapper = mapper;
		panel = new PropertyBubble(R.layout.map_prop_bubble_new, SearchMapper._mapper, this.mapper);
		this.places = results;
		_houseIcon = (mapper.getResources().getDrawable(R.drawable.house));
		_downloadingImg = ProjectUtil.RES_DOWNLOADING;
		int w = ProjectUtil.getPropertyIconSize();
		// The placeholder keeps a 4:3 shape: an icon size of 100 gives a 100 by 75 bitmap.
		int h = (int)(0.75f * w);
		_downloadingImg = Bitmap.createScaledBitmap(_downloadingImg, w, h, false);
		// The item list must be filled before populate, which asks size and createItem for every
		// item.
		setPropertyOverLayItemList();
		populate();
	}

	public void setPropertyOverLayItemList() {

		int size = places.placeCount();
		for (int i = 0; i < size; i++) {

			AbstractPlace place = places.getPlace(i);
			
			// Degrees become integer microdegrees, e.g. 37.5 becomes 37500000; the cast drops any
			// digits past the sixth decimal.
			GeoPoint point = new GeoPoint((int) (place.getLatitude() * 1E6),
					(int) (place.getLongitude() * 1E6));

			BitmapDrawable bkgImg = place.getMapIcon() != null ? new BitmapDrawable(mapper.getResources(),
					place.getMapIcon()) : null;

			PropertyOverLayItem spot = new PropertyOverLayItem(point,
					_houseIcon, bkgImg, mapper);
			mOverlays.add(spot);
		}
	}

	@Override
	protected PropertyOverLayItem createItem(int i) {

		// Sets the drawable's bounds so its bottom centre sits on the item's point; the state
		// argument makes no difference to which drawable comes back.
		boundCenterBottom(mOverlays.get(i).getMarker(0));
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	/** downloads the thumbnail in the background and retries while the bubble shows this place */
	protected void fetchThumbnail(final int index) {
		// Runs the download off the UI thread; it exits without posting anything when the results
		// are empty or in error, or have no place at this index.
		Thread tin = new Thread() {
			public void run() {
				if (places == null || places.isEmpty() || places.isError()) {
					return;
				}
				 
				AbstractPlace place = places.getPlace(index);
				if (place == null) {
					return;
				}
				places.getPlace(index).downloadThumbnail();

				final Bitmap bmp = place.getThumbnail();
				// the map screen may have been destroyed while this thread downloaded
				final MapView map = SearchMapper._mapper;
				if (map == null) {
					return;
				}
				// View changes must happen on the UI thread, so the result is posted to the map
				// view.
				map.post(new Runnable() {
					public void run() {
						// Drops the result when the bubble was closed or another place was tapped
						// meanwhile; this also ends the retry chain for an abandoned place.
						if (!panel.isVisible || CombinedResultScreen.currentLocationIndex != index) {
							return;
						}
						ImageView im = (ImageView) panel.getView().findViewById(
								R.id.thumb);
						ViewGroup vg = (ViewGroup) panel.getView()
								.findViewById(R.id.progressBarLayout);
						if (bmp != null) {
							im.setVisibility(View.VISIBLE);
							vg.setVisibility(View.GONE);
							im.setImageBitmap(bmp);
							
						} else {
							im.setImageBitmap(_downloadingImg);
							vg.setVisibility(View.VISIBLE);
							// a null result is fetched again a second later, while the bubble
							// still shows this place.
							map.postDelayed(new Runnable() {
								public void run() {
									fetchThumbnail(index);
								}
							}, 1000);
						}

					}
				});

			}
		};
		tin.start();
		
	}

	/** displays the bubble when the user selects from the overlay */
	@Override
	protected boolean onTap(int i) {

		FlurryLogger.logFlurryEvent("01-Search Results Map View",
				"Selected",
				"View Basic Info Bubble");

		// Returning false leaves the tap unhandled by this overlay when no place exists at the
		// index.
		AbstractPlace place = places.getPlace(i);
		if (place == null) {
			return false;
		}

		// This is the shared index that fetchThumbnail compares against before it updates the
		// bubble.
		CombinedResultScreen.currentLocationIndex = i;
		View mapsPropDetailView = panel.getView();
		int s = ProjectUtil.getPropertyListFontHeight();

		TextView priceView = (TextView) mapsPropDetailView
				.findViewById(R.id.priceLine);
		DisplayAttributes da = place != null ? place.getDisplayAttr() : null;
		String price = da != null ? da.getDisplayPrice() : null;
		// A missing price shows as empty text rather than a stale value from the last tapped
		// place.
		price = price == null ? "" : price;
		priceView.setText(price);
		priceView.setTextSize(s);

		TextView addressView = (TextView) mapsPropDetailView
				.findViewById(R.id.addressLine);
		addressView.setText(place.getStreet());
		addressView.setTextSize(s);

		TextView cityStateView = (TextView) mapsPropDetailView
				.findViewById(R.id.cityStateLine);
		cityStateView.setText(place.getCity() + ", " + place.getState());
		cityStateView.setTextSize(s);

		String runner1 = place.getDescription();
		// Line breaks go in before known markers, e.g. "Condo Listing Id: 12" becomes "Condo" and
		// "Listing Id: 12" on two lines.
		if (runner1 != null && runner1.contains(" Listing Id:")) {
			runner1 = runner1.replace(" Listing Id:", "\nListing Id:");
		}
		
		if (runner1 != null && runner1.contains(" MLS #:")) {
			runner1 = runner1.replace(" MLS #:", "\nMLS #:");
		}
		
		if (runner1 != null && runner1.contains("listings (")) {
			runner1 = runner1.replace("listings (", "listings \n(");
		}
		
		TextView propTypeView = (TextView) mapsPropDetailView
				.findViewById(R.id.propTypeLine);
		propTypeView.setText(runner1);
		propTypeView.setTextSize(s);
		
		// A non-null status replaces the lister, e.g. "Active" is shown as "Status: Active".
		String runner2 = da!=null?da.getListingstatus():null;
		if (runner2!=null) {
			runner2 = "Status: " + runner2;
		}
		
		TextView courtesyLine = (TextView) mapsPropDetailView
				.findViewById(R.id.courtesyLine);
		courtesyLine.setText(runner2!=null && runner2.length() > 0 ? runner2
				: place.getLister());
		courtesyLine.setTextSize(s-3);

		TextView distanceView = (TextView) mapsPropDetailView
				.findViewById(R.id.distance);
		distanceView.setText(place.getDistanceDisplay());
		distanceView.setTextSize(s);

		// link to jump to property's details, on click.
		ImageButton detailsView = (ImageButton) mapsPropDetailView
				.findViewById(R.id.details);

		ImageButton streetViewBtn = (ImageButton) mapsPropDetailView
				.findViewById(R.id.streetView);
		View streetViewLayout = mapsPropDetailView
				.findViewById(R.id.streetViewLayout);

		ImageButton navigateBtn = (ImageButton) mapsPropDetailView
				.findViewById(R.id.navigateBtn);
		View navigateBtnLayout = mapsPropDetailView
				.findViewById(R.id.navigateBtnLayout);

		// The details button and the description segment both open the same place selection.
		detailsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mapper.handleLocationSelection(i, place);
			}

		});

		ViewGroup descp = (ViewGroup) mapsPropDetailView
				.findViewById(R.id.propertyViewSeg);
		descp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mapper.handleLocationSelection(i, place);

			}

		});

		// The street view row is always shown; availability is only checked once the button is
		// pressed.
		streetViewLayout.setVisibility(View.VISIBLE);
		streetViewBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// hidden page checks for street view and reports back via JavascriptCheck
				WebView webView = new WebView(mapper);
				// JavaScript must be enabled so the page's script can call the object registered
				// under the name Android.
				webView.setVisibility(View.INVISIBLE);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.addJavascriptInterface(new JavascriptCheck(mapper,
						place), "Android");
				webView.setWebViewClient(new WebViewClient() {

					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						Toast.makeText(mapper, "Loading StreetView",
								Toast.LENGTH_SHORT).show();
						super.onReceivedError(view, errorCode, description,
								failingUrl);
					}
				});

				FlurryLogger.logFlurryEvent("01-Search Results Map View",
						"Selected",
						"Street View");
				Toast.makeText(mapper, "Loading StreetView",
						Toast.LENGTH_SHORT).show();
				webView.loadDataWithBaseURL("www.listings.example",
						mapper.getString(R.string.html_streetview,
								place.getLatitude(), place.getLongitude()),
						"text/html", "UTF-8", "www.listings.example");

			}
		});

		// Without turn-by-turn navigation the row is GONE, so it takes no space in the bubble.
		if (ProjectUtil.isTurnByTurnNavAvailable(mapper)) {
			navigateBtnLayout.setVisibility(View.VISIBLE);
			navigateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryLogger.logFlurryEvent("01-Search Results Map View",
							"Selected",
							"Directions/Navigation");
					ProjectUtil.triggerNavigation(mapper, place);
				}

			});
		} else {
			navigateBtnLayout.setVisibility(View.GONE);
		}

		final ImageView im = (ImageView) mapsPropDetailView.findViewById(R.id.thumb);
		final ViewGroup vg = (ViewGroup) mapsPropDetailView.findViewById(R.id.progressBarLayout);
		final Bitmap bitmap = place.getThumbnail();
		if (bitmap != null) {
			im.setVisibility(View.VISIBLE);
			vg.setVisibility(View.GONE);
			im.setImageBitmap(bitmap);
			// A cached thumbnail is sized like the placeholder: width at icon size and height
			// three quarters of it.
			int h = (int)(0.75f * ProjectUtil.getPropertyIconSize());
			int w = ProjectUtil.getPropertyIconSize();
			im.getLayoutParams().height = h;
			im.getLayoutParams().width = w;
			
		} else {
			// Without a cached thumbnail the placeholder and progress layout stay visible until
			// fetchThumbnail delivers a bitmap.
			im.setImageBitmap(_downloadingImg);
			vg.setVisibility(View.VISIBLE);
			fetchThumbnail(i);
		}

		// add bubble to the map view
		GeoPoint point = mOverlays.get(i).getPoint();
		panel.show(point);

		return (true);
	}

	/**
	 * refreshes the map after a pan or zoom and hides the bubble when the map
	 * was tapped without moving
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		mapper.userPanned();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startPoint = SearchMapper._mapper.getMapCenter();
			zoom = SearchMapper._mapper.getZoomLevel();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A zoom change between press and release is handled as a zoom; otherwise the map
			// position is refreshed.
			int _currZoom = SearchMapper._mapper.getZoomLevel();
			if (zoom != _currZoom) {
				mapper.onZoomControllClick();
			} else {
				mapper.refreshMapPosition();
			}

			GeoPoint endPoint = SearchMapper._mapper.getMapCenter();
			double deltaDist = mapper.distanceinPixel(startPoint, endPoint);
			// A centre shift under 5 pixels counts as a tap on the map, which closes an open
			// bubble.
			if (deltaDist < 5.0) {
				if (panel.isVisible) {
					panel.hide();
				}

			}

		}
		// Returning false lets the map keep handling panning and taps.
		return false;
	}

	/**
	 * Swaps the results that onTap and fetchThumbnail read by index; mOverlays keeps the items
	 * built in the constructor, so indexes must still line up.
	 */
	public void reset(PlaceResults places) {
		this.places = places;
	}

	public void hide() {

		panel.hide();
	}

	/**
	 * This object is exposed to the hidden street view page, whose script calls hasStreetview or
	 * hasNotStreetview; those methods are marked JavascriptInterface so the script can reach them.
	 */
	public class JavascriptCheck {
		private final Context context;
		private final AbstractPlace place;

		public JavascriptCheck(Context globalContext, AbstractPlace place) {
			context = globalContext;
			this.place = place;
		}

		@JavascriptInterface
		public void echo() {
			Log.d("Streetview Checker", "javascript called");
		}

		@JavascriptInterface
		public void hasStreetview() {
			pushStreetviewState(true);
		}

		@JavascriptInterface
		public void hasNotStreetview() {
			pushStreetviewState(false);
		}

		private void pushStreetviewState(boolean isSetByJavascript) {
			Log.d("Streetview Checker", "is Available: " + isSetByJavascript);

			if (isSetByJavascript) {

				final String _streetviewBaseUrl = "google.streetview:";
				// Builds a google.streetview URI with the place's coordinates in cbll and fixed
				// view parameters; ACTION_VIEW lets an installed handler open it.
				final String url = _streetviewBaseUrl + "cbll="
						+ place.getLatitude() + ","
						+ place.getLongitude() + "&cbp=1,99.56,,1,-5.27&mz=21";
				Log.i("URL", url);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(i);
			} else {
				Toast.makeText(context,
						"Sorry Streetview not available for this address",
						Toast.LENGTH_LONG).show();
			}
		}

	}

}
