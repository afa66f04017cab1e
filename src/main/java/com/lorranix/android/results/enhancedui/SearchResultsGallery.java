/*
 * Shows one search result at a time as a full-width photo gallery above a list of expandable
 * detail sections, with previous and next buttons that move through the result set shared with
 * CombinedResultScreen. setupView rebuilds the whole screen for the current position: the header
 * and indicators, a new photo adapter, and detail sections built from a Property's server data or,
 * for a Location, as a list of unit rows. Most downloads run on two worker threads: one inside
 * PicGalleryAdapter for gallery images and one for property or location details. Each worker takes
 * positions from a stack and posts its UI work back with runOnUiThread. The open house section
 * turns a chosen schedule into a prefilled calendar event, and the options menu offers save, share
 * and contact.
 */
package com.lorranix.android.results.enhancedui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.PhotoShow;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Uses state it does not declare, such as _searchListings, position, ga, g, _server and
 * _brandConfig; this class reads and replaces that state while it renders.
 */
public class SearchResultsGallery extends PhotoView {
	/**
	 * Request code for the pro login screen, which opens when a header that needs authentication
	 * is tapped.
	 */
	private static final int RE_AUTHENTICATE_ACTION = 2;
	private static final String TAG = "SearchResultsGallery";
	/**
	 * Brand background and text colours, set in setupView before any detail section is built.
	 * Every section builder reads them, so setupView must run before any of them.
	 */
	protected int bgColor, textColor;
	/**
	 * Placeholder shown while a gallery photo loads. getView creates it once, at device width by
	 * 66 % of device width (480 x 316 on a 480-pixel screen), and every adapter instance shares it
	 * after that.
	 */
	protected Bitmap _downloadingBitmap = null;
	/**
	 * Worker that loads property details or location units. When it is null or no longer alive,
	 * the next request starts a new worker.
	 */
	private Thread propertyDownloadThread = null;
	/**
	 * Place indices waiting to be fetched. Because this is a stack, the index requested most
	 * recently is served first.
	 */
	private Stack<Integer> propertyDownloadRequest = new Stack<Integer>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void checkAndInitiateServerCall() {
		// Reuses the result set that CombinedResultScreen already holds and draws it at once. The
		// superclass path runs only when no shared set exists.
		if (CombinedResultScreen.searchResults != null) {
			_searchListings = CombinedResultScreen.searchResults;
			setupView();
		} else {
			super.checkAndInitiateServerCall();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the details worker while the screen is paused. Pending indices stay on the stack
		// and are drained by the worker that the next downloadCurrentProperty call starts.
		interruptPropertyDownloadThread();
	}



	public void onResume() {
		super.onResume();
		// Compares by reference. If another screen has replaced the shared result set, the
		// _displayImgs table and the position are reset from the shared state. A changed shared
		// index on the same set resets them as well; otherwise the existing views are kept.
		if (_searchListings != CombinedResultScreen.searchResults) {
			_searchListings = CombinedResultScreen.searchResults;
			_displayImgs = new Hashtable<>();
			position = CombinedResultScreen.currentLocationIndex;
			setupView();
		} else if (position != CombinedResultScreen.currentLocationIndex) {
			_displayImgs = new Hashtable<>();
			position = CombinedResultScreen.currentLocationIndex;
			setupView();
		}
		updateFilterDisplay();
	}
	
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA window surface, so the scaled photos are drawn with full colour
        // depth.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

	/**
	 * Gallery adapter for one place. Its positions are photo indices from 0 to getImageCount()-1;
	 * it caches the bytes of each photo by index in images, and its own worker thread fetches any
	 * index that is missing.
	 */
	class PicGalleryAdapter extends GalleryAdapter {
		AbstractPlace ap = null;
		
		private Thread largeImageDownloadThread = null;
		/**
		 * Photo indices waiting to be fetched, served newest first.
		 */
		private Stack<Integer> imageDownloadRequest = new Stack<Integer>();
		/**
		 * Written by the worker and read by getView. An index can map to null bytes when both the
		 * download and the no-photo image were unavailable; getView treats such an entry as
		 * missing.
		 */
		Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
		
		PicGalleryAdapter(AbstractPlace ap) {
			super();
			this.ap = ap;
		}

		@Override
		public int getCount() {
			// A null place gives an empty gallery.
			if (ap != null) {
				return ap.getImageCount();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through the adapter; getView builds each view straight from
			// the byte cache.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled view when one is passed in; only the image, the counter and the
			// progress state are rewritten below.
			if (v == null) {
				v = View.inflate(parent.getContext(), R.layout.photo_downloading_layout, null);
			}
			
			if (_downloadingBitmap == null) {
				Bitmap inBitmap = ProjectUtil.RES_DOWNLOADING;
				_downloadingBitmap = Bitmap.createScaledBitmap(inBitmap, ProjectUtil.DEVICE_WIDTH, (int)(ProjectUtil.DEVICE_WIDTH * 0.66), false);
			}
			
			View pbLayout = v.findViewById(R.id.progressBarLayout);
			ImageView imgView = (ImageView) v.findViewById(R.id.thumb);
			TextView imgCounter = (TextView) v.findViewById(R.id.imageCount);
			// The counter is one-based: position 0 of 12 photos shows "1 of 12".
			imgCounter.setText((position + 1) + " of " + getCount());
			
			byte[] bytes = images.get(position);
			
			// Cached bytes are decoded on every call and scaled to 10 pixels under device width by
			// 66 % of device width, e.g. 470 x 316 on a 480-pixel-wide screen.
			if (bytes != null) {
				Bitmap img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				img = Bitmap.createScaledBitmap(img, ProjectUtil.DEVICE_WIDTH - 10, (int)(ProjectUtil.DEVICE_WIDTH * 0.66), false);				
				imgView.setImageBitmap(img);
				pbLayout.setVisibility(View.GONE);
			} else {

				// Not cached yet, so the placeholder and progress bar show and the index is
				// queued. The worker's later notifyDataSetChanged leads to another getView call,
				// which finds the bytes.
				imgView.setImageBitmap(_downloadingBitmap);
				pbLayout.setVisibility(View.VISIBLE);
				downloadCurrentImage(position);
			}
			return v;
		}

		/**
		 * Both branches push the index. A new worker starts only when none is alive; a request
		 * made while the worker is busy is picked up by its loop.
		 */
		private synchronized void downloadCurrentImage(int pos) {
			if (largeImageDownloadThread != null && largeImageDownloadThread.isAlive()) {
				imageDownloadRequest.push(pos);
			} else {
				imageDownloadRequest.push(pos);				
				downloadInNewThread();
			}			
		}
		
		/**
		 * Only sets the interrupt flag. The worker tests it before taking each index and again
		 * before storing a result.
		 */
		public synchronized void interruptImgDownloadThread() {
			if (largeImageDownloadThread != null && largeImageDownloadThread.isAlive()) {
				largeImageDownloadThread.interrupt();
			}
		}
		
		/**
		 * Starts a worker that pops indices until the stack is empty or the thread is interrupted.
		 */
		private synchronized void downloadInNewThread() {
			largeImageDownloadThread = new Thread() {
				@Override
				public void run() {
					while (!isInterrupted()) {
						int pos;
						synchronized (PicGalleryAdapter.this) {
							// The field is cleared under the same lock that downloadCurrentImage
							// holds. So a request pushed after the final pop is either taken by
							// this loop or finds no live worker and starts a new one.
							if (imageDownloadRequest.isEmpty()) { if (largeImageDownloadThread == this) largeImageDownloadThread = null; break; }
							pos = imageDownloadRequest.pop();
						}
						Integer key = pos;
						
						// Skips indices that are already cached, as happens when the same photo
						// was requested twice before being served.
						if (images.get(key) == null && ap != null ) {
							String url = ap.getImageUrl(pos);
							if (url != null) {
							    // The height asked for is the device width and the width is 66 %
							    // of it. On a 480-pixel screen "&height=480&width=316&quality=0.5"
							    // is appended, so the image URL must already carry a query string.
							    int height = ProjectUtil.DEVICE_WIDTH;
							    int newWidth= (int) (height * 0.66);
							    
								url = new StringBuilder(url).append("&height=").append(height)
								.append("&width=").append(newWidth)
								.append("&quality=").append("0.5").toString();
	
								byte[] bytes = DataProvider.downloadBitmapBytes(url);
								// A failed download falls back to the bundled no-photo bitmap. It
								// is scaled to the same size and re-encoded as PNG, so the cache
								// holds encoded bytes either way.
								if (bytes == null && ProjectUtil.NO_PHOTO != null) {
								    Bitmap img = ProjectUtil.NO_PHOTO;
									img = Bitmap.createScaledBitmap(img, newWidth, height, false);
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									img.compress(Bitmap.CompressFormat.PNG, 100, baos);
									bytes = baos.toByteArray();									
								}
								// After an interrupt the result is dropped and nothing is redrawn.
								if (!isInterrupted()) {
									images.put(pos, bytes);
									runOnUiThread(new Runnable() {
										public void run() {
											ga.notifyDataSetChanged();
										}
									});
								}
							}
						}
					}
				}
				
			};
			largeImageDownloadThread.start();			
		}
	}
	
	protected View setupPicView(final AbstractPlace ap) {
		// Each place gets a new adapter, so the previous place's cached photos are discarded. The
		// same adapter also receives item clicks from the gallery.
		ga = new PicGalleryAdapter(ap);
		g = (Gallery) findViewById(R.id.photos);		
		g.setOnItemClickListener(ga);
		g.setBackgroundColor(Color.WHITE);
		g.setAdapter(ga);
		ga.notifyDataSetChanged();
		return g;
	}
	
	/**
	 * Rebuilds the detail area below the gallery from scratch. A null place leaves the area empty,
	 * and a place still missing data shows the spinner. A loaded place is filled either as
	 * property sections or as a list of units.
	 */
	private void setupDetails(int position, AbstractPlace ap) {
		View progressBar = findViewById(R.id.progressXYZ);
		View refreshView = findViewById(R.id.refresh);		
		
		ViewGroup contentView = (ViewGroup)findViewById(R.id.propertyDetails);
		contentView.removeAllViews();
		
		if (ap == null) {
			return;
		}
		
		// The download worker calls this method again for the current index once data arrives,
		// which replaces the spinner.
		if (ap.needsData()) {
			progressBar.setVisibility(View.VISIBLE);
		} else if (ap instanceof Property) {
			Property prop = (Property) ap;
			progressBar.setVisibility(View.GONE);
			fillProperty(prop, contentView);
		} else if (ap instanceof Location) {
			Location loc = (Location) ap;
			progressBar.setVisibility(View.GONE);
			fillLocation(loc, contentView);
		}
	}

	/**
	 * Lists every loaded unit of a location as a row that opens that unit's details. When the
	 * server reports more units than are loaded, a load-more button follows, and the disclaimer
	 * comes last.
	 */
	private void fillLocation(final Location loc, ViewGroup contentView) {
	    int count = loc.placeCount();
	    
	    for (int i = 0; i < count; i++) {
	        // Each place of a location is cast to Property, so a location must hold only Property
	        // entries.
	        final Property p = (Property) loc.getPlace(i);
	        View rateView = getPropertyItem(i, p);
	        rateView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                handleUnitItemClick(loc, p);
	            }
	        });
	        contentView.addView(rateView);
	    }
	    
	    // getTotalPlaces is the server's count and placeCount the loaded count. For example, 10
	    // loaded of 23 adds the button.
	    if (loc.getTotalPlaces() > count) {
	    	contentView.addView(getMoreUnitsUI(loc));
	    }
	    updateDisclimer(loc, contentView);	    
	}
	
	/**
	 * Builds a centred button that fetches the next page of units in the background and then
	 * redraws the detail list.
	 */
	private View getMoreUnitsUI(final Location loc) {
		LinearLayout mainLayout = new LinearLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		int margin = ProjectUtil.getPixels(5);
		params.setMargins(margin, margin, margin, margin);
		mainLayout.setLayoutParams(params);
		mainLayout.setGravity(Gravity.CENTER);
		
		Button button = new Button(this);
		button.setText(R.string.load_more_units);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new SearchRunnable(SearchResultsGallery.this, 1, getString(R.string.loading_more_units)) {
					
					@Override
					protected void doneLoading() {
						runOnUiThread(new Runnable() {
							public void run() {
								// Rebuilds the detail list on the UI thread, so the new units
								// appear and the button shows again while units are still missing.
								setupDetails(position, loc);
							}
						});
					}
					
					@Override
					protected void doSearch() {
						// Pages are zero-based with ten units each, as the first load fetches page
						// 0. With 10 units loaded, (10-1)/10 = 0 and page 1 is requested; with 20
						// loaded, page 2.
						int pageNum = (loc.placeCount() - 1)/10;
						Log.i("PageCount:", "" + pageNum);
						Property[] props = (Property[]) _server.getLocationView(loc, position, pageNum + 1, _searchListings.getSearchType());
						if (props != null) {
							// Fetched units are appended to the location itself, so placeCount
							// grows and the next click asks for the following page.
							for (Property p : props) {
							    loc.addPlace(p);
							}
						}
					}
				}.go();
			}
		});
		mainLayout.addView(button);
		return mainLayout;
	}
	
	/**
	 * Inflates a fresh row on every call, so unit rows are never recycled.
	 */
	public View getPropertyItem(int position, Property ap) {
		View pview = View.inflate(this, R.layout.advanced_ui_location_list_item, null);
		populateLayout(ap, pview);
		return pview;
	}
	
	private void populateLayout(Property ap, View pview) {
		ViewGroup detailLayout = (ViewGroup) pview.findViewById(R.id.detailLayout);

	    // The thumbnail box is a 120-unit square converted to pixels by ProjectUtil.getPixels;
	    // both the detail layout and the image view are forced to that size.
	    int height = ProjectUtil.getPixels(120);
	    detailLayout.getLayoutParams().height = height;
	    detailLayout.getLayoutParams().width = height;
		
		ImageView imgView = (ImageView) pview.findViewById(R.id.ResultThumbnail);
		View progressBarView = pview.findViewById(R.id.progressBarLayout);
		
		TextView txtView = (TextView)pview.findViewById(R.id.price);
		TextView streetView = (TextView)pview.findViewById(R.id.street);
		TextView dispAttrView = (TextView)pview.findViewById(R.id.beds);
		TextView dispAttrViewBaths = (TextView)pview.findViewById(R.id.baths);
		TextView dispAttrViewSqft = (TextView)pview.findViewById(R.id.sqft);
		TextView resultLister = (TextView)pview.findViewById(R.id.ResultLister);
		ImageView resultBRLogo = (ImageView)pview.findViewById(R.id.ResultBRLogo);
        TextView cityState = (TextView) pview.findViewById(R.id.cityState);
        TextView resultDistance = (TextView) pview.findViewById(R.id.ResultDistance);
        TextView unit = (TextView) pview.findViewById(R.id.unit);
		
		Collection<Indicator> indicators = null;
		Indicators ind = ap.getLongIndicators();
		if (ind != null) {
			indicators = ind.getIndicators();
		}
		
		View openHouse = pview.findViewById(R.id.openHouse);
		View priceReduced = pview.findViewById(R.id.priceReduced);
		View newListing = pview.findViewById(R.id.newListing);
		
		openHouse.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);
		newListing.setVisibility(View.GONE);
		
		// Codes are matched ignoring case. PR shows the price-reduced marker and NL the
		// new-listing marker. OH shows the open-house marker with the indicator's message as its
		// text, and any other code is ignored.
		if (indicators != null && indicators.size() > 0) {
			for (Indicator indic : indicators)  {
				if ("PR".equalsIgnoreCase(indic.getType())) {
					priceReduced.setVisibility(View.VISIBLE);
				} else if ("NL".equalsIgnoreCase(indic.getType())) {
					newListing.setVisibility(View.VISIBLE);
				} else if ("OH".equalsIgnoreCase(indic.getType())) {
					openHouse.setVisibility(View.VISIBLE);
					if (openHouse instanceof TextView) {
						String message = indic.getMessage();
						
						((TextView)openHouse).setText(message);
					}
				}
			}
		}
		
		Bitmap bitmap = ap.getThumbnail();
		// A cached thumbnail is used only if its height already equals the box size. Otherwise the
		// downloading image and the progress bar show until downloadAndUpdateImage replaces them.
		if (bitmap != null && bitmap.getHeight() == height) {
			imgView.getLayoutParams().height = height;
			imgView.getLayoutParams().width = height;
			imgView.setImageBitmap(ap.getThumbnail());
			if (progressBarView != null) {
				progressBarView.setVisibility(View.GONE);
			}
		} else {
			imgView.getLayoutParams().height = height;
			imgView.getLayoutParams().width = height;
			imgView.setImageBitmap(ProjectUtil.RES_DOWNLOADING);
			
			if (progressBarView != null) {
				progressBarView.setVisibility(View.VISIBLE);
			}
			downloadAndUpdateImage(ap, imgView, progressBarView);
		}

		// List rows take the price from the place itself, while the navigation header uses the
		// display attributes' price.
		txtView.setText(ap.getPrice());
		streetView.setText(ap.getStreet());
		cityState.setText(ap.getCity() + ", " + ap.getState());
		
		DisplayAttributes da = ap.getDisplayAttr();
		String descStr = null;
		if (da == null) {
			descStr = ap.getDescription();
		}
		
        String unitStr =  null;
        if (ap != null) {
            unitStr = ap.getUnit();
        }
		String bedsStr =  null;
		if (da != null) {
			bedsStr = da.getBeds();
		}
        
        String bathsStr =  null;
        if (da != null) {
            bathsStr = da.getBaths();
        }
		
		String sqftStr =  null;
		if (da != null) {
			sqftStr = da.getSqft();
		}
		
		// The unit line is the units label, a colon and the unit: a label P and unit 4B give
		// "P:4B". A null or empty unit hides the line.
		if (unitStr != null && unitStr.length() > 0) {
		    String prefix = getString(R.string.units_str);
		    unit.setText(prefix + ":" + unitStr);
		    unit.setVisibility(View.VISIBLE);
		} else {
		    unit.setVisibility(View.GONE);
		}
			
		// Each attribute line is the value, a space and its label; beds "3" gives "3" followed by
		// the beds label. A null value hides that line.
		if (bedsStr != null) {
			bedsStr = bedsStr != null ? bedsStr +  " " +  getString(R.string.beds_str) : "";
			dispAttrView.setText(bedsStr);
			dispAttrView.setVisibility(View.VISIBLE);
		} else {
			dispAttrView.setVisibility(View.GONE);
		}			
			
		if (bathsStr != null) {
			bathsStr += " " + getString(R.string.baths_str);
			dispAttrViewBaths.setText(bathsStr);
			dispAttrViewBaths.setVisibility(View.VISIBLE);
		} else {
			dispAttrViewBaths.setVisibility(View.GONE);
		}

		if (sqftStr != null) {
			sqftStr += " " + getString(R.string.sqft);
			dispAttrViewSqft.setText(sqftStr);
			dispAttrViewSqft.setVisibility(View.VISIBLE);
		} else {
			dispAttrViewSqft.setVisibility(View.GONE);
		}			
				
		String lister = ap.getLister();
		if (lister != null) {
			resultLister.setText(lister);
			resultLister.setVisibility(View.VISIBLE);
		} else {
			resultLister.setVisibility(View.GONE);
		}

		// The brand logo appears only when the place asks for a disclaimer in search results and
		// has a logo.
		if (ap.isShowDisclimerInSearch() && ap.getDisclaimerLogo() != null) {
			resultBRLogo.setImageBitmap(ap.getDisclaimerLogo());
			resultBRLogo.setVisibility(View.VISIBLE);
		} else {
			resultBRLogo.setVisibility(View.GONE);
		}	

		String distStr =  ap.getDistanceDisplay();
		// A null distance clears the text.
		resultDistance.setText(distStr != null ? distStr : null);
		
	}
	
	/**
	 * Refetches the place's thumbnail off the UI thread at 120 by 120. Back on the UI thread it
	 * shows whatever getThumbnail returns and hides the progress bar. The views are captured, so
	 * they must still belong to the row that asked.
	 */
	protected void downloadAndUpdateImage(final Property loc, final ImageView img, final View progressBar) {
		new AsyncTask<AbstractPlace, Void, Void>() {
			@Override
			protected Void doInBackground(AbstractPlace... params) {
				int height = 120, width = 120;
				params[0].reDownloadThumbnail(height, width);			
				return null;
			}
			
			protected void onPostExecute(Void result) {
				Bitmap bitmap = loc.getThumbnail();
				
				img.setImageBitmap(bitmap);

				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}						
		}.execute(loc);
	}
	
	/**
	 * Property sections appear in this order: server-defined headers, open house entries, listing
	 * details, description, additional features, comparables and finally the disclaimer. The
	 * gallery is rebound to this property first.
	 */
	private void fillProperty(Property ap, ViewGroup contentView) {
		contentView.removeAllViews();
		View picsView = setupPicView(ap);
		
		updateHeadersData(ap, contentView);
		updateOpenHouseData(ap, contentView);
		
		updateLagecyData(ap, contentView);
		updateDisclimer(ap, contentView);
	}
	
	private void updateDisclimer(final AbstractPlace ap, final ViewGroup contentView) {
		ViewGroup disclimerLayout = (ViewGroup) View.inflate(this, R.layout.disclimer_view, null);
		contentView.addView(setupDiscView(ap, disclimerLayout));

	}

	/**
	 * Listing details, description and additional features start expanded. Comparables start
	 * collapsed, so their server call happens only on the first expand.
	 */
	private void updateLagecyData(final Property _currentProperty, ViewGroup contentView) {
		updateListingDetails(_currentProperty, contentView, true);
		
		updateDiscription(_currentProperty, contentView, true);
		
		updateAdditionalInfo(_currentProperty, contentView, true);
		
		updateComparableProps(_currentProperty, contentView, false);
	}
	
	/**
	 * Adds a collapsible comparables section, titled with the comparables name, only when that
	 * name is non-empty. Its rows are fetched on demand.
	 */
	private void updateComparableProps(final Property _currentProperty, final ViewGroup contentView, boolean expanded) {
		String compName = _currentProperty.getCompName();
		
		if (compName != null && compName.length() > 0) {
			final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
			vg.setBackgroundColor(bgColor);
			
			final ViewGroup ll = (ViewGroup) vg.findViewById(R.id.headerLayout);
			ll.setBackgroundColor(textColor);
			
			final TextView headerView = (TextView) vg.findViewById(R.id.header);
			headerView.setTextColor(bgColor);
			headerView.setText(compName);
			headerView.setTextSize(ProjectUtil.getPixels(20));
			
			final ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
			indicationImage.setImageDrawable(getResources().getDrawable(expanded ? R.drawable.collapse : R.drawable.expand));
			
			ll.setOnClickListener(new View.OnClickListener() {
				// Each listener keeps its own expanded flag and the fetched comparables, so
				// reopening the section reuses the earlier result. A null result leaves the cache
				// empty, and the next expand asks the server again.
				boolean flag = expanded;
				PlaceResults compareProps = null;
				public void onClick(View v) {
					flag = !flag;
					ViewGroup detailLyt = (ViewGroup)vg.findViewById(R.id.dataLayout);
					indicationImage.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
					if (flag) {
					    if (compareProps == null) {
					    	new SearchRunnable(SearchResultsGallery.this, 1, "Searching....") {
								@Override
								protected void doneLoading() {
									updateCompareProps(detailLyt, compareProps);
								}
	
								@Override
								protected void doSearch() {
								    compareProps = (PlaceResults) _server.getCompList(_currentProperty.getPropertyId());

								}
					    	}.go();
					    } else {
					    	updateCompareProps(detailLyt, compareProps);
					    }
					} else {
						// Collapsing removes the rendered rows but keeps the cached result.
						detailLyt.removeAllViews();
					}
			    }
			});
			contentView.addView(vg);
		}
	}

	/**
	 * Draws nothing for a null or empty result. Otherwise a logo taken from the first comparable,
	 * scaled to 60 x 15 units, heads one table row per comparable; the row count comes from
	 * getTotalPlaces.
	 */
	private void updateCompareProps(ViewGroup detailLayout, PlaceResults compProps) {
		int totalCompareProps = compProps != null ? compProps.getTotalPlaces() : 0;
		if (totalCompareProps > 0) {
			TableLayout table = new TableLayout(this);
			table.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 0, 0);
	
			LinearLayout linearLayout = new LinearLayout(this);
			LayoutParams sparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			sparams.gravity = Gravity.LEFT;
			linearLayout.setGravity(Gravity.LEFT);
			ImageView imageView = null;
	
			Bitmap bitmap = compProps.getPlace(0).getDisclaimerLogo();
			imageView = new ImageView(this);
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap,   ProjectUtil.getPixels(60),   ProjectUtil.getPixels(15), false);
				imageView.setImageBitmap(bitmap);
			}
			linearLayout.addView(imageView, sparams);
			table.addView(linearLayout, params);
			
			for (int i = 0; i < totalCompareProps; i++) {
				TableRow row = new TableRow(this);
				row.setBackgroundColor(bgColor);
	
				TableLayout layout = (TableLayout)getCompareProp((Property) compProps.getPlace(i));
				row.addView(layout);
				table.addView(row, params);
			}
			detailLayout.addView(table);
		}
	}
	
	/**
	 * Draws one comparable as a bold address above two-column label and value rows. Missing
	 * entries in a pair become empty text, and a property without pairs yields an empty table.
	 */
	private View getCompareProp(Property prop) {
		TableLayout table = new TableLayout(this);
		table.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		if (prop != null && prop._propInfoPairs != null && prop._propInfoPairs.size() > 0)  {
			Iterator<String[]> infoIter = prop._propInfoPairs.iterator();
			
			TextView addreessView = new TextView(this);
			addreessView.setText(prop.getAddress());
			addreessView.setTextSize(14);
			addreessView.setTextColor(textColor);
			addreessView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addreessView.setTypeface(Typeface.DEFAULT_BOLD);
			
			table.addView(addreessView);
			while (infoIter.hasNext()) {
				String[] pairs = (String[]) infoIter.next();
				TableRow row = new TableRow(this);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				row.setBackgroundColor(bgColor);

				TextView textView = new TextView(this);
				textView.setGravity(Gravity.LEFT);
				textView.setText(pairs != null && pairs.length > 0 ? pairs[0] : "");
				textView.setTextColor(textColor);
				textView.setTextSize(14);
				textView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				textView.setSingleLine(false);
				row.addView(textView);
				
				textView = new TextView(this);
				textView.setGravity(Gravity.LEFT);
				textView.setText(pairs != null && pairs.length > 1 ? pairs[1] : "");
				textView.setTextColor(textColor);
				textView.setTextSize(14);
				TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
				layoutParams.leftMargin = 4;
				
				textView.setLayoutParams(layoutParams);
				textView.setSingleLine(false);
				row.addView(textView);				
				table.addView(row);
			}
		}
		return table;
	}

	/**
	 * Adds the additional-features section when the property has detail categories. Its expanded
	 * state lives only in the click listener, so a rebuild returns it to the given default.
	 */
	private void updateAdditionalInfo(Property prop, ViewGroup contentView, boolean expanded) {
		List<String[]> pairs = prop._detailCategories;
		
		if (pairs != null && pairs.size() > 0) {
			ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
			vg.setBackgroundColor(bgColor);
			
			ViewGroup ll = (ViewGroup) vg.findViewById(R.id.headerLayout);
			ll.setBackgroundColor(textColor);
			
			TextView headerView = (TextView) vg.findViewById(R.id.header);
			headerView.setTextColor(bgColor);
			headerView.setText(R.string.additional_features);
			headerView.setTextSize(ProjectUtil.getPixels(20));
			
			ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
			indicationImage.setImageDrawable(getResources().getDrawable(expanded ? R.drawable.collapse : R.drawable.expand));
			
			ViewGroup vlg = (ViewGroup) vg.findViewById(R.id.dataLayout);
			if (expanded) {
				updateMultiParagraphDisplayStyle(vlg, pairs);
			} else {
				vlg.removeAllViews();
			}
			// Each tap flips the flag and either redraws the paragraphs or removes them. Redrawing
			// starts from an empty container because collapsing cleared it.
			vg.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
				boolean flag = expanded;
				public void onClick(View v) {
					flag = !flag;
					indicationImage.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
					if (flag) {
						updateMultiParagraphDisplayStyle(vlg, pairs);
					} else {
						vlg.removeAllViews();
					}
			    }
			});
			contentView.addView(vg);
		}
	}

	/**
	 * Each entry's first string is a subheading and the remaining strings are its lines. The entry
	 * whose heading equals the property-description string is skipped, because updateDiscription
	 * shows it.
	 */
	private void updateMultiParagraphDisplayStyle(ViewGroup vlg, List<String[]> pairList) {
		if (pairList != null){
			for (String[] item : pairList) {
				if(getString(R.string.property_desc).equals(item[0])) {
					continue;
				}
				final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
				vg.setBackgroundColor(bgColor);
				
				View ll = vg.findViewById(R.id.headerLayout);
				vlg.setBackgroundColor(bgColor);

				TextView headerView = (TextView) vg.findViewById(R.id.header);
				headerView.setText(item[0]);
				ll.setBackgroundColor(bgColor);
				
				headerView.setTextColor(textColor);
				headerView.setTextSize(ProjectUtil.getPixels(18));
				
				ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
				// Subheadings here cannot be collapsed; the body is always shown.
				indicationImage.setVisibility(View.GONE); // hide the arrow
				
				final ViewGroup detailLyt = (ViewGroup) vg.findViewById(R.id.dataLayout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailLyt.getLayoutParams();
				params.bottomMargin = ProjectUtil.getPixels(8);
				detailLyt.setBackgroundColor(bgColor);

				StringBuilder toDisplay = new StringBuilder();
				// Joins the remaining strings with newlines and drops the trailing one. For
				// example, {heading, "Gas", "Forced air"} gives "Gas\nForced air", and an entry
				// with only a heading gives "".
				for (int i = 1; i < item.length; i++) {
					toDisplay.append(item[i]).append('\n');
				}
				String displayStr = toDisplay.length() > 0 ? toDisplay.substring(0, toDisplay.length() - 1) : "";
				updateParagraphDisplayStyle(detailLyt, displayStr);
				vlg.addView(vg, params);
			}
		}		
	}

	/**
	 * Uses only the first detail category: its first string becomes the header and its second the
	 * body. Strings after the second are not shown, and a category with fewer than two strings
	 * adds no section.
	 */
	private void updateDiscription(final Property prop, ViewGroup contentView, boolean expanded) {
		String[] pairs = null;
		if (prop._detailCategories.size() > 0) {
			pairs = prop._detailCategories.get(0);
		}
		
		if (pairs != null && pairs.length > 1) {
			final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
			vg.setBackgroundColor(bgColor);
			
			final ViewGroup ll = (ViewGroup) vg.findViewById(R.id.headerLayout);
			ll.setBackgroundColor(textColor);
			
			final TextView headerView = (TextView) vg.findViewById(R.id.header);
			headerView.setTextColor(bgColor);
			headerView.setText(pairs[0]);
			headerView.setTextSize(ProjectUtil.getPixels(20));
			
			final ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
			indicationImage.setImageDrawable(getResources().getDrawable(expanded ? R.drawable.collapse : R.drawable.expand));
			
			final ViewGroup vlg = (ViewGroup) vg.findViewById(R.id.dataLayout);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vlg.getLayoutParams();
			params.bottomMargin = ProjectUtil.getPixels(15);
			final String[] pairArray = pairs;
			if (expanded) {
				updateParagraphDisplayStyle(vlg, pairArray[1]);
			} else {
				vlg.removeAllViews();
			}
			ll.setOnClickListener(new View.OnClickListener() {
				boolean flag = expanded;
				public void onClick(View v) {
					flag = !flag;
					indicationImage.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
					if (flag) {
						updateParagraphDisplayStyle(vlg, pairArray[1]);
					} else {
						vlg.removeAllViews();
					}
			    }
			});
			contentView.addView(vg);
		}
	}

	/**
	 * Appends one 14-point text block with a 20-unit left margin and paints the container in the
	 * brand background. Repeated calls stack more blocks, which is why every collapse clears the
	 * container first.
	 */
	private void updateParagraphDisplayStyle(ViewGroup detailLayout, String desc) {
		TextView txtView = new TextView(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = ProjectUtil.getPixels(20);
		txtView.setLayoutParams(params);
		
		detailLayout.setBackgroundColor(bgColor);
		txtView.setTextColor(textColor);
		txtView.setText(desc);
		txtView.setTextSize(14);
		detailLayout.addView(txtView);
	}

	/**
	 * Always added, with the property's info header as its title. A null pair list leaves the
	 * section body empty.
	 */
	private void updateListingDetails(final Property _currentProperty, ViewGroup contentView, boolean expanded) {
		final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
		vg.setBackgroundColor(bgColor);
		
		ViewGroup ll = (ViewGroup) vg.findViewById(R.id.headerLayout);
		ll.setBackgroundColor(textColor);

		TextView headerView = (TextView) vg.findViewById(R.id.header);
		headerView.setTextColor(bgColor);
		headerView.setText(_currentProperty.getInfoHeader());
		headerView.setTextSize(ProjectUtil.getPixels(20));
		
		final ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
		indicationImage.setImageDrawable(getResources().getDrawable(expanded ? R.drawable.collapse : R.drawable.expand));
		
		final ViewGroup vlg = (ViewGroup) vg.findViewById(R.id.dataLayout);
		// Both margins are set on the same params object fetched twice: 15 units on the left and
		// 15 units at the bottom.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vlg.getLayoutParams();
		params.leftMargin = ProjectUtil.getPixels(15);
		params = (LinearLayout.LayoutParams) vlg.getLayoutParams();
		params.bottomMargin = ProjectUtil.getPixels(15);
		if (expanded) {
			updateTableDisplayStyle(vlg, _currentProperty._propInfoPairs);
		} else {
			vlg.removeAllViews();
		}
		vg.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
			boolean flag = expanded;
			public void onClick(View v) {
				flag = !flag;
				indicationImage.setImageDrawable(getResources().getDrawable(flag ? R.drawable.collapse : R.drawable.expand));
				if (flag) {
					updateTableDisplayStyle(vlg, _currentProperty._propInfoPairs);
				} else {
					vlg.removeAllViews();
				}
		    }
		});
		contentView.addView(vg);
	}
	
	/**
	 * Builds a two-column table of label and value rows. A missing label or value in a pair
	 * becomes empty text, and a null list adds no table.
	 */
	private void updateTableDisplayStyle(ViewGroup detailLayout, List<String[]> propInfoPairs) {
		TableLayout table = new TableLayout(this);
		table.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		table.setBackgroundColor(bgColor);

		if (propInfoPairs != null) {
			for (String[] pairs : propInfoPairs) {
				
				LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(5, 2, 0, 0);
				TableRow row = new TableRow(this);
				
				row.setBackgroundColor(bgColor);
				row.setLayoutParams(params);
				
				TextView textView = new TextView(this);
				textView.setGravity(Gravity.LEFT);
				textView.setText(pairs != null && pairs.length > 0 ? pairs[0] : "");
				textView.setTextColor(textColor);
				textView.setTextSize(ProjectUtil.getPixels(14));
				textView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				textView.setSingleLine(false);
				row.addView(textView);
				
				textView = new TextView(this);
				textView.setGravity(Gravity.LEFT);
				textView.setTextSize(ProjectUtil.getPixels(14));
				textView.setText(pairs != null && pairs.length > 1 ? pairs[1] : "");
				textView.setTextColor(textColor);
				// Only the value column gets weight 1, so it takes the width that the label column
				// leaves.
				TableRow.LayoutParams newParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
				newParams.leftMargin = 4;
				textView.setLayoutParams(newParams);
				textView.setSingleLine(false);
				row.addView(textView);
				
				table.addView(row);
			}
			detailLayout.addView(table);
		}
	}	
	
	/**
	 * Prefers long indicators and falls back to short ones; with neither, no open house section is
	 * added.
	 */
	private void updateOpenHouseData(final Property _currentProperty, ViewGroup contentView) {
		Indicators ind = _currentProperty.getLongIndicators();
		if (ind == null) {
			ind = _currentProperty.getShortIndicators();
		}
		
		if (ind == null) {
			return;
		}
		
		Collection<Indicator> indis = ind.getIndicators();
		
		// Adds one header for each OH indicator; "OH" is matched case-sensitively here. These
		// headers never expand: a tap opens the schedule dialog for that indicator.
		for (final Indicator in : indis) {
			if ("OH".equals(in.getType())) {
				final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
				vg.setBackgroundColor(bgColor);
				
				final ViewGroup ll = (ViewGroup) vg.findViewById(R.id.headerLayout);
				ll.setBackgroundColor(textColor);
				
				TextView headerView = (TextView) vg.findViewById(R.id.header);
				headerView.setTextColor(bgColor);
				headerView.setText(R.string.open_house_str);
				headerView.setTextSize(ProjectUtil.getPixels(20));
				
				ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
				indicationImage.setImageDrawable(getResources().getDrawable(R.drawable.expand));
				
				vg.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						handleAction(_currentProperty, in);
				    }
				});
				contentView.addView(vg);
			}
		}
	}		

	/**
	 * The schedule picker opens when there is at least one schedule; with none, this method logs
	 * the event and shows nothing.
	 */
	protected void handleAction(final Property _currentProperty, final Indicator indicator) {
		FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Open House");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultsGallery.this);
		builder.setCancelable(false);
		builder.setTitle(R.string.add_to_cal);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		
        final String message = indicator.getMessage();
        final List<OpenHouseSchedules> scheduleList = indicator.getSchedules();
        
        // The array has one slot per schedule, filled in list order, so a dialog index maps
        // straight back to scheduleList.
        String[] schedules = new String[scheduleList != null ? scheduleList.size() : 0];
        int count = 0;
        
        if (scheduleList != null) for (final OpenHouseSchedules schedules1 : scheduleList) {
            String startTime = schedules1.getStartTime();
            SimpleDateFormat dformat = new SimpleDateFormat("EEE, MMM d 'at' " + "hh:mm aaa");
            SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                try {
                    // Broker opens (type "B") get the broker-open label and " -" before the date.
                    // The start time is parsed as yyyy-MM-dd HH:mm and shown as weekday, month,
                    // day and 12-hour time; text that fails to parse is shown as received.
                    schedules[count] = ("B".equals(schedules1.getType()) ? getString(R.string.broker_open_str) + " -" : "") + dformat.format(sformat.parse(startTime));
                } catch (ParseException e) {
                	Log.i(TAG, "Unable to parse:" + startTime);
                    schedules[count] = startTime;
                }
            } finally {
                // Incremented in finally, so count ends equal to the list size; count > 0 means
                // there is at least one schedule.
                count++;
            }
        }
        
        if (count > 0) {
        	// Items are drawn as centred rows in the default button style instead of the plain
        	// dialog list style.
        	builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, schedules) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					if (v == null) {
						v = View.inflate(parent.getContext(),  android.R.layout.select_dialog_item, null);
					}
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setBackgroundResource(android.R.drawable.btn_default);
					tv.setText(getItem(position));
					return v;
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The tapped schedule is looked up by its dialog index, then share text is
					// fetched before the calendar opens.
					OpenHouseSchedules sch = scheduleList.get(which);
					getShareDataAndPosttoCalendar(_currentProperty, message, sch);
				}
			});
            builder.create().show();
        }
	}

	/**
	 * Adds one collapsible section for each server-defined header. A property without PropertyData
	 * gets none.
	 */
	private void updateHeadersData(final Property ap, final ViewGroup contentView) {
		PropertyData pd = ap.getPropertyData();
		if (pd == null) {
			return;
		}
				
		for (final Header h : pd.getHeaders()) {
			ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
			
			vg.setBackgroundColor(bgColor);
			
			final ViewGroup ll = (ViewGroup) vg.findViewById(R.id.headerLayout);
			ll.setBackgroundColor(textColor);
			
			TextView headerView = (TextView) vg.findViewById(R.id.header);
			headerView.setTextColor(bgColor);
			headerView.setText(h.getDisplayName());
			headerView.setTextSize(ProjectUtil.getPixels(20));
			
			ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
			// Expansion state is stored on the Header model, so a header keeps its open or closed
			// state when setupDetails rebuilds the views.
			indicationImage.setImageDrawable(getResources().getDrawable(h.isExpanded() ? R.drawable.collapse : R.drawable.expand));
			
			final ViewGroup vlg = (ViewGroup) vg.findViewById(R.id.dataLayout);
			final ImageView indicationImg = indicationImage;
			
			if (h.isExpanded()) {
				updateSubHeaders(vlg, h.getSubHeaders());
			} else {
				vlg.removeAllViews();
			}
			
			vg.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Pro Information");
					// A header marked AUTHENTICATE opens the pro login screen unless the current
					// session id matches the secure login session id, compared ignoring case. In
					// that case the section stays as it was.
					if("AUTHENTICATE".equals(h.getRequiredaction()) && 
							!DataProvider._jsessionid.equalsIgnoreCase(DataProvider.SECURE_LOGIN_SESSION_ID)) {
						Intent intent = ProjectUtil.getIntentForFilterString(SearchResultsGallery.this, "ProAuthenticate", null);
						FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "Pro Info - Gallery");
						startActivityForResult(intent, RE_AUTHENTICATE_ACTION);
					} else {
						h.setExpanded(!h.isExpanded());
						
						indicationImg.setImageDrawable(getResources().getDrawable(h.isExpanded() ? R.drawable.collapse : R.drawable.expand));
						if (h.isExpanded()) {
							updateSubHeaders(vlg, h.getSubHeaders());
						} else {
							vlg.removeAllViews();
						}
					}
			    }
			});
			contentView.addView(vg);
		}
	}
		
	/**
	 * Subheaders of type "action" become tappable images. All others become collapsible titled
	 * blocks whose state is kept on the SubHeader, with a 25-unit left indent.
	 */
	private void updateSubHeaders(final ViewGroup vlg, List<SubHeader> subHeaders) {
		if (subHeaders != null) {
			for (final SubHeader sh : subHeaders) {
				if ("action".equalsIgnoreCase(sh.getType())) {
					final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
					
					vg.setBackgroundColor(bgColor);
					View ll = vg.findViewById(R.id.headerLayout);
					ll.setBackgroundColor(bgColor);
					
					View headerView = vg.findViewById(R.id.header);
					headerView.setVisibility(View.GONE);
					
					View indicationImage = vg.findViewById(R.id.indicationImage);
					indicationImage.setVisibility(View.INVISIBLE);
					
					View actionImageLayout = vg.findViewById(R.id.actionImageLayout);
					actionImageLayout.setVisibility(View.VISIBLE);
					
					ImageView actionImage= (ImageView) vg.findViewById(R.id.actionImage);
					final ActionItem action = sh.getActionItem();
					Image img = action != null ? action.getImage() : null;
					Bitmap bmp = img != null ? img.getImageBitMap() : null;
					
					if (bmp != null) {
						// The action image is sized to the bitmap's own pixel dimensions; without
						// a bitmap the layout size is left as inflated.
						actionImage.getLayoutParams().width = bmp.getWidth();
						actionImage.getLayoutParams().height = bmp.getHeight();
					}
					actionImage.setImageBitmap(bmp);
					actionImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String type = action.getType();
							// Both web-view types open the internal web view, and the last
							// argument is true only for WEBVIEW. Any action type other than these
							// four does nothing on tap.
							if ("WEBVIEW".equalsIgnoreCase(type) || "WEB_VIEW_NO_HEADER".equalsIgnoreCase(type)) {
								String url = action.getActionvalue();
								ProjectUtil.openInternalWebView(SearchResultsGallery.this, url, false, "WEBVIEW".equalsIgnoreCase(type) ? true : false); 
							} else if ("BROWSER".equalsIgnoreCase(type)) {
								String url = action.getActionvalue();
								ProjectUtil.openBrowser(SearchResultsGallery.this, url);
							} else if ("PHONE".equalsIgnoreCase(type)) {
								ProjectUtil.initiateCall(action.getActionvalue(), SearchResultsGallery.this);
							}
						}
					});
					vlg.addView(vg);
				} else {
					final ViewGroup vg = (ViewGroup) View.inflate(SearchResultsGallery.this, R.layout.details_headers, null);
					
					vg.setBackgroundColor(bgColor);
					View ll = vg.findViewById(R.id.headerLayout);
					ll.setBackgroundColor(bgColor);
					
					TextView headerView = (TextView) vg.findViewById(R.id.header);
					headerView.setTextColor(textColor);
					headerView.setText(sh.getDisplayName());
					headerView.setTextSize(ProjectUtil.getPixels(18));
					
					final ImageView indicationImage = (ImageView) vg.findViewById(R.id.indicationImage);
					indicationImage.setImageDrawable(getResources().getDrawable(sh.isExpanded() ? R.drawable.collapse : R.drawable.expand));
					
					final ViewGroup detailLyt = (ViewGroup) vg.findViewById(R.id.dataLayout);
					
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailLyt.getLayoutParams();
					params.leftMargin = ProjectUtil.getPixels(25);
					
					if (sh.isExpanded()) {
						updateContentHeader(detailLyt, sh.getContentHeader());
					} else {
						detailLyt.removeAllViews();
					}
	
					vg.findViewById(R.id.headerLayout).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", sh.getDisplayName());
							sh.setExpanded(!sh.isExpanded());
							indicationImage.setImageDrawable(getResources().getDrawable(sh.isExpanded() ? R.drawable.collapse : R.drawable.expand));
							if (sh.isExpanded()) {
								updateContentHeader(detailLyt, sh.getContentHeader());
							} else {
								detailLyt.removeAllViews();
							}
					    }
					});
					vlg.addView(vg);
				}
			}
		}
	}

	/**
	 * The container must be a LinearLayout. Each content header adds a bold title and then a
	 * vertical block of its content, indented 10 units with a 15-unit bottom margin.
	 */
	private void updateContentHeader(final ViewGroup ll, List<ContentHeader> contentHeaders) {
		if (contentHeaders != null) {
			((LinearLayout)ll).setOrientation(LinearLayout.VERTICAL);
			for (final ContentHeader ch : contentHeaders) {
				TextView contentHeader = new TextView(this);
				contentHeader.setTextColor(textColor);
				contentHeader.setTypeface(Typeface.DEFAULT_BOLD);
				contentHeader.setTextSize(ProjectUtil.getPixels(16));
				contentHeader.setText(ch.getDisplayName());
				ll.addView(contentHeader);
				
				final LinearLayout detailLayout = new LinearLayout(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(ProjectUtil.getPixels(10), 0, 0, ProjectUtil.getPixels(15));
				detailLayout.setOrientation(LinearLayout.VERTICAL);
				updateContent(detailLayout, ch.getCdata());
				ll.addView(detailLayout, params);
			}
		}
	}

	private void updateContent(final ViewGroup ll, ContentData cdata) {
		// Only the "Indented List" display style is drawn; null data or any other style adds
		// nothing under the title.
		if (cdata == null || !"Indented List".equals(cdata.getDisplayStyle())) {
			return;
		}
		
		for (String str : cdata.getContentData()) {
			final TextView contentTxtView = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(ProjectUtil.getPixels(10), ProjectUtil.getPixels(2), 0, 0);
			contentTxtView.setLayoutParams(params);
			contentTxtView.setTextColor(textColor);
			contentTxtView.setBackgroundColor(bgColor);
			contentTxtView.setTextSize(ProjectUtil.getPixels(14));
			contentTxtView.setText(str);
			ll.addView(contentTxtView);
		}
	}
	
	/**
	 * Empty bodies: these hooks add no buttons or header bar to this screen.
	 */
	public void initButtons() {}
	public void addHeaderBar(boolean addShortcuts) {}

	/**
	 * Re-inflates the whole layout on every call, so each navigation step or reload discards all
	 * views and rebuilds them for the current position.
	 */
	public void setupView() {
		setContentView(R.layout.enhanced_ui_result_gallery);
		
		// When checkErrorConditions returns true, nothing else is built and no listeners are
		// attached.
		if(checkErrorConditions()) {
		    return;
		}

		// The brand comes from the result set and falls back to the home brand. The colours fall
		// back to app resources only when both brands are null.
		_brandConfig = _searchListings != null ? _searchListings.getBrand() : null;    
		if (_brandConfig == null) {
			_brandConfig = SearchProvider.getHomeBrand();
		}
		
		updateFilterDisplay();
		bgColor = _brandConfig != null ? _brandConfig.getBackgroundColor() : getResources().getColor(R.color.app_background);
		textColor = _brandConfig != null ? _brandConfig.getTextColor() : getResources().getColor(R.color.app_text_color);
		((ViewGroup)findViewById(R.id.pictures_view_ref)).setBackgroundColor(bgColor);
		
		ViewGroup headerLayout = (ViewGroup) findViewById(R.id.screenArea);
		headerLayout.setBackgroundColor(bgColor);

		// Only places that are already loaded can be shown; a position at or beyond placeCount
		// leaves the detail area as inflated.
		if (_searchListings != null && !_searchListings.isEmpty() && _searchListings.placeCount() > position) {
			setupPropertyDisplay(_searchListings.getPlace(position));
		}
		
		initNaviationButtons();
		
		// Refresh queues the current index again and hides itself. The worker shows the button
		// again if the place still lacks data.
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadCurrentProperty(position);
				v.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fills the header, indicators, gallery and details for one place, then queues the place for
	 * download when its data is missing.
	 */
	private void setupPropertyDisplay(AbstractPlace ap) {
		updateNavigationHeader(ap);
		setupIndicatorsInNavigationHeader(ap);
		setupPicView(ap);
		setupDetails(position, ap);
		
		// Missing data is requested after the spinner is shown; the worker redraws the details
		// only if this index is still current when the data arrives.
		if (ap.needsData()) {
			downloadCurrentProperty(position);
		}	
		// Written back so that CombinedResultScreen and this screen's onResume agree on the
		// current place.
		CombinedResultScreen.currentLocationIndex = position;
	}

	/**
	 * Prefers long indicators and falls back to short ones. PR and NL are matched case-sensitively
	 * here, and other codes are ignored.
	 */
	protected void setupIndicatorsInNavigationHeader(AbstractPlace ap) {
		Indicators indicators = ap.getLongIndicators();
		View priceReduced = findViewById(R.id.priceReduced);
		View newListings = findViewById(R.id.newListings);
		
		newListings.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);
		
		if (indicators == null) {
			indicators = ap.getShortIndicators();
		}
		
		if (indicators == null) {
			return;
		}
		
		Collection<Indicator> indis = indicators.getIndicators();
		
		for (Indicator in : indis) {
			if ("PR".equals(in.getType())) {
				priceReduced.setVisibility(View.VISIBLE);
			} else if ("NL".equals(in.getType())) {
				newListings.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows or hides the previous and next controls for the current position; with no listings
	 * both keep their inflated state.
	 */
	private void initNaviationButtons() {
		View prevPropLayout = findViewById(R.id.preiousPropertyLayout);
		View nextPropLayout = findViewById(R.id.nextPropertyLayout);
		
		if (_searchListings != null && !_searchListings.isEmpty()) {
			if(position == 0){
				prevPropLayout.setVisibility(View.INVISIBLE);
			} else {
				prevPropLayout.setVisibility(View.VISIBLE);
				prevPropLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Previous Property");
						if(position > 0) {
							position--;
						}
						setupView();
					}
				});
			}
							
			// Next is hidden at the last place of the full server count, not at the last loaded
			// place.
			if(position >= _searchListings.getTotalPlaces()-1){
			    nextPropLayout.setVisibility(View.INVISIBLE);
			} else {
				nextPropLayout.setVisibility(View.VISIBLE);
				nextPropLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Next Property");
						// At the last loaded place, with more places on the server, nextPage
						// handles the move. For example, with 25 loaded of 60, position 24 calls
						// nextPage, while position 10 just advances to 11 and rebuilds.
						if (position == _searchListings.placeCount() - 1 && _searchListings.getTotalPlaces() - 1 > position)  {
							nextPage();
						} else {
						    position++;
						    setupView();
						}
					}
				});
			}
		}
	}

	/**
	 * Fills the fixed header above the gallery with address, price, attributes and distance in the
	 * brand text colour.
	 */
	protected void updateNavigationHeader(AbstractPlace ap) {
		TextView txtView = (TextView)findViewById(R.id.price);
		TextView streetView = (TextView)findViewById(R.id.street);
		TextView cityState = (TextView) findViewById(R.id.cityState);
		
		TextView dispAttrView = (TextView)findViewById(R.id.beds);
		TextView dispAttrViewBaths = (TextView)findViewById(R.id.baths);
		TextView dispAttrViewSqft = (TextView)findViewById(R.id.sqft);

		TextView resultDistance = (TextView) findViewById(R.id.ResultDistance);
		
		txtView.setTextColor(textColor);
		txtView.setTextSize(ProjectUtil.getPixels(16));
		
		streetView.setTextColor(textColor);
		cityState.setTextColor(textColor);
		dispAttrView.setTextColor(textColor);
		dispAttrView.setTextSize(ProjectUtil.getPixels(16));
		
		dispAttrViewBaths.setTextSize(ProjectUtil.getPixels(16));
		dispAttrViewBaths.setTextColor(textColor);
		
		dispAttrViewSqft.setTextSize(ProjectUtil.getPixels(16));
		dispAttrViewSqft.setTextColor(textColor);
		
		resultDistance.setTextColor(textColor);
		
		streetView.setText(ap.getStreet());
		cityState.setText(ap.getCity() + ", " + ap.getState());
		
		DisplayAttributes da = ap.getDisplayAttr();
		txtView.setText(da != null ? da.getDisplayPrice() : "");
				
		String bedsStr =  null;
		if (da != null) {
			bedsStr = da.getBeds();
		}
		
		String bathsStr =  null;
		if (da != null) {
			bathsStr = da.getBaths();
		}
		
		String sqftStr =  null;
		if (da != null) {
			sqftStr = da.getSqft();
		}

		// The description is cut before "Listing" and then before "MLS #", so "Cozy home Listing
		// by agent" becomes "Cozy home ".
		String descStr = ap != null ? ap.getDescription() : null;
		if (descStr != null) {
			int pos = descStr.indexOf("Listing");
			if (pos > -1) {
				descStr = descStr.substring(0, pos);
			}
			
			pos = descStr.indexOf("MLS #");
			if (pos > -1) {
				descStr = descStr.substring(0, pos);
			}
		}		
		
		if (bedsStr != null) {
			bedsStr = bedsStr != null ? bedsStr +  " " +  getString(R.string.beds_str) : "";
			dispAttrView.setText(bedsStr);
			dispAttrView.setVisibility(View.VISIBLE);
		} else {
			dispAttrView.setVisibility(View.GONE);
		}			
			
		if (bathsStr != null) {
			bathsStr += " " + getString(R.string.baths_str);
			dispAttrViewBaths.setText(bathsStr);
			dispAttrViewBaths.setVisibility(View.VISIBLE);
		} else {
			dispAttrViewBaths.setVisibility(View.GONE);
		}

		if (sqftStr != null) {
			sqftStr += " " + getString(R.string.sqft);
			dispAttrViewSqft.setText(sqftStr);
			dispAttrViewSqft.setVisibility(View.VISIBLE);
		} else {
			dispAttrViewSqft.setVisibility(View.GONE);
		}
		
		// The trimmed description takes over the beds line only when beds and baths are both
		// missing.
		if (bedsStr == null && bathsStr == null && descStr != null && descStr.length() > 0) {
			dispAttrView.setText(descStr);
			dispAttrView.setVisibility(View.VISIBLE);
		}		
		
		String distStr = ap.getDistanceDisplay();
		resultDistance.setText(distStr != null ? distStr : null);
	}

	/**
	 * Loads the refine settings in the background and hands them to the refine screen through
	 * DataDictionary under "refineParams"; that key is passed as the "chacheParam" extra. The
	 * screen is started with request code 101.
	 */
	protected void onRefine() {
		new SearchRunnable(this) {
			RefineSettings refineSettings = null;
			protected void doSearch() {
				refineSettings = (RefineSettings) _server.getRefineSettings();
			}
			protected void doneLoading() {
				Intent i = new Intent();
				i.setClassName(SearchResultsGallery.this, "com.lorranix.android.search.RefineSearch");
				i.putExtra("searchtype", _searchListings.getSearchType());
				i.putExtra("chacheParam", "refineParams");
				DataDictionary.getInstance().putData("refineParams", refineSettings);
				startActivityForResult(i, 101);
		}}.go();
	}

	protected void onActivityResult(int req, int res, Intent data) {
		// A successful refine leaves SHOWCASE mode by switching the server application to
		// FOR_SALE; other results are not handled here.
		if (req == 101 && res == RESULT_OK) {
			if ("SHOWCASE".equalsIgnoreCase(_server.getApplication())) {
				_server.setApplication("FOR_SALE");
			}
		}
	}

	protected void handleSelection(int position) {
		// The property is the current place (this.position), while the parameter is the tapped
		// photo index, which is passed on to PhotoShow.
		AbstractPlace ap = _searchListings.getPlace(this.position);
		FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Big Photo");
		if (ap instanceof Property) {
			PhotoShow.setProperty((Property) ap);
			sendIntent("com.lorranix.android.results.PhotoShow", "position", position);
		}
	}

	/**
	 * When a configuration change is delivered to the activity, opens the photo show for the
	 * current property, with the property index as the "position" extra. A Location opens nothing.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AbstractPlace ap = _searchListings.getPlace(position);
		CrashReporter.Log("selected item " + ap.getStreet());
		if (ap instanceof Property) {
			PhotoShow.setProperty((Property) ap);
			sendIntent("com.lorranix.android.results.PhotoShow", "position", position);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		AbstractPlace ap = _searchListings.getPlace(position);
		// Share (id 7) is removed and re-added so it appears once, and only for a property whose
		// data is loaded.
		if (ap instanceof Property && !ap.needsData()) {
			menu.removeItem(7);
			menu.add(0, 7, 4, "Share").setIcon(R.drawable.menu_sms);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is built while a server call is running; otherwise the superclass menu is used
		// without item 6.
		if (SearchRunnable.isServerCallActive) {
			return false;
		}
		
		boolean result = super.onCreateOptionsMenu(menu);
		menu.removeItem(6);

		return result;
	}
	
	/**
	 * Options are acted on for the current place: 1 saves, 7 shares a property and 10 opens the
	 * contact dialog. Other ids go to the superclass.
	 */
	protected boolean handleOptionsItemSelection(int item) {
		AbstractPlace ap = _searchListings.getPlace(position);
		switch (item) {
		case 1:
			FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Save");
			FlurryLogger.logFlurryEvent("01-Saved Favorites by Screen", "Save Property", "Search Result Photo");
			
			String brandName = _brandConfig != null ? _brandConfig.getBrandName() : null;
			if (brandName != null) {
				FlurryLogger.logFlurryEvent("01-Saved Favorites by Summary", "Save Property", brandName);
			}			
			_savedBrand = _brandConfig;			
			// A property is saved by its id with savetype 0; a location saves the whole search
			// with savetype 1.
			if (ap instanceof Property) {
				SaveSearch.setSaveName(null, ap);
				ProjectUtil.sendIntent(this, "com.lorranix.android.search.SaveSearch", "savetype", 0, 
						"saveid", ((Property) ap).getPropertyId());
			} else {
				SaveSearch.setSaveName(_searchListings, null);
				ProjectUtil.sendIntent(this, "com.lorranix.android.search.SaveSearch", "savetype", 1);
			}
			return true;
		case 7:
			FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Share");
			if (ap instanceof Property) {
				displaySendInfoDialog(this, ap.getBrand(), (Property) ap);
			}
			return true;
		case 10:
			FlurryLogger.logFlurryEvent("01-Search results Photo/Gallery View", "Selected", "Contact");
			ProjectUtil.displayContactDialog(this, ap.getBrand(), ap, "SR");
			return true;
		default:
			return super.handleOptionsItemSelection(item);
		}
	}
	
	/**
	 * Fetches the share text first so it can go into the event description. A failed fetch leaves
	 * s null, and the event is still offered without it.
	 */
	private void getShareDataAndPosttoCalendar(final Property ap, final String title, final OpenHouseSchedules sch) {
		new SearchRunnable(this, 1, getString(R.string.loading)) {
			Share s = null;
			@Override
			protected void doSearch() {
				// "O" is passed as the sharing type for the open house share text.
				Response resp =  _server.getEmailSharingData(ap.getPropertyId(), "O", _brandConfig != null ? _brandConfig.getBrandCode() : null);
				s = resp != null ? resp.getShare() : null;
			}

			@Override
			protected void doneLoading() {
				addAndOpenCalender(ap, title, sch, s);
			}
		}.go();
	}

	private void addAndOpenCalender(Property ap, String title, OpenHouseSchedules sch, Share share) {
		try {
			FlurryLogger.logFlurryEvent("01-Open House", "Where", "Gallery");
			// Start and end use the same "yyyy-MM-dd HH:mm" format as the picker. If either fails
			// to parse, the error is logged, a short message is shown and no calendar screen opens.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// ACTION_EDIT on the generic event item type opens a calendar editor prefilled from
			// the extras; beginTime and endTime are epoch milliseconds.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			Log.i("Start Date", sch.getStartTime() + ":" + dateFormat.parse(sch.getStartTime()).toString());
			intent.putExtra("beginTime", dateFormat.parse(sch.getStartTime()).getTime());
			intent.putExtra(Events.ALL_DAY, false);	
			
			// Remarks gain a blank line and a "Note: " prefix. The description is the message,
			// then the URL with no separator, then the remarks: M, U and R give "MU\n\nNote: R".
			String remarks = sch.getRemarks();
			if (remarks != null && remarks.length() > 0) {
				remarks = "\n\nNote: " + remarks;
			}
			
			String fMsg = share != null ? share.getMessage() : null;
			String fUrl = share != null ? share.getUrl() : null;

			intent.putExtra("description", 
					(fMsg == null ? "" : fMsg)
					+ "" + (fUrl == null ? "" : fUrl)
					+ (remarks == null ? "" : remarks));
			intent.putExtra("eventLocation", ap.getAddress());
			Log.i("End Date", sch.getStartTime() + ":" + dateFormat.parse(sch.getEndTime()).toString());
			intent.putExtra("endTime", dateFormat.parse(sch.getEndTime()).getTime());
			intent.putExtra("title", title);
			startActivity(intent);
		} catch (ParseException e) {
			CrashReporter.Log(CrashReporter.getStackTrace(e));
			Toast.makeText(this, R.string.open_house_calendar_error, Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Only sets the interrupt flag; the worker tests it before taking each index, so the index
	 * being processed runs to its end.
	 */
	public synchronized void interruptPropertyDownloadThread() {
		if (propertyDownloadThread != null && propertyDownloadThread.isAlive()) {
			propertyDownloadThread.interrupt();
		}
	}
	
	/**
	 * Both branches push the index. A worker is started only when none is alive; otherwise the
	 * running loop picks the index up.
	 */
	private synchronized void downloadCurrentProperty(int index) {
		if (propertyDownloadThread != null && propertyDownloadThread.isAlive()) {
			propertyDownloadRequest.push(index);
		} else {
			propertyDownloadRequest.push(index);
			downloadInNewThread();
		}
	}

	/**
	 * Starts a worker that pops place indices, loads each one, redraws the current one and
	 * prefetches the following place. It stops when the stack is empty or the thread is
	 * interrupted.
	 */
	private synchronized void downloadInNewThread() {
		propertyDownloadThread = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					int curPos;
					synchronized (SearchResultsGallery.this) {
						// The field is cleared under the same lock that downloadCurrentProperty
						// holds, so no request is left on the stack without a live worker.
						if (propertyDownloadRequest.isEmpty()) { if (propertyDownloadThread == this) propertyDownloadThread = null; break; }
						curPos = propertyDownloadRequest.pop();
					}
					final AbstractPlace ap = _searchListings.getPlace(curPos);
					
					if (ap instanceof Property && ap.needsData()) {
						Property p = (Property) ap;
						p.selfGetData();
						// Error code 03002 after a fetch sends the user to the pro login screen
						// with the session-expired message. The UI work is posted because this
						// code runs on the worker.
						if ("03002".equals(DataProvider.getLastErrorCode())) {
							runOnUiThread(new Runnable() {
								public void run() {
									FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResult Gallery- Restore Session");
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("message", getString(R.string.pro_session_expired));
									ProjectUtil.sendIntentWithFilters(SearchResultsGallery.this, "ProAuthenticate", params, false);
								}
							});
						} else if (p.dataError()) {
							// A data error gets one more attempt, with no further check of its
							// result here.
							p.selfGetData();
						}
					} else if (ap instanceof Location && ap.isEmpty()) {
						// An empty location loads page 0 of its units. A null result without the
						// session error shows a retry message.
						Property[] props = (Property[]) _server.getLocationView(ap, curPos, 0, _searchListings.getSearchType());
						if ("03002".equals(DataProvider.getLastErrorCode())) {
							runOnUiThread(new Runnable() {
								public void run() {
									FlurryLogger.logFlurryEvent("01-Pro Login", "Where Used", "SearchResult Gallery- Restore Session");
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("message", getString(R.string.pro_session_expired));
									ProjectUtil.sendIntentWithFilters(SearchResultsGallery.this, "ProAuthenticate", params, false);
								}
							});
						} else if (props != null) {
							for (Property property : props) {
								ap.addPlace(property);
							}
						} else {
							// toasts must be shown from the UI thread
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.problem_try_again, 3000).show();
								}
							});
						}
					}
					
					// Only the place on screen is redrawn. If its data is still missing, the
					// spinner gives way to the refresh button; otherwise the details are rebuilt.
					if (curPos == position) {
						final int pos = curPos;
						runOnUiThread(new Runnable() {
							public void run() {
								if (ap.needsData()) {
									findViewById(R.id.progressXYZ).setVisibility(View.GONE);
									findViewById(R.id.refresh).setVisibility(View.VISIBLE);
								} else {
									setupDetails(pos, ap);
								}
							}
						});
					}
					
					// After each index the following place is fetched the same way, without the
					// error handling above, so stepping forward to it can find its data ready.
					int nextPagePos = curPos + 1;
					if (nextPagePos < _searchListings.placeCount()) {
						AbstractPlace ap1 = _searchListings.getPlace(nextPagePos);
						if (ap1 instanceof Property && ap1.needsData()) {
							((Property)ap1).selfGetData();
						} else if (ap1 instanceof Location && ap1.isEmpty()) {
							Property[] props = (Property[]) _server.getLocationView(ap1, nextPagePos, 0, _searchListings.getSearchType());
							if (props != null) {
								for (Property property : props) {
									ap1.addPlace(property);
								}
							}
						}
					}
				}
			}
		};
		propertyDownloadThread.start();
	}
	
	protected void handleUnitItemClick(Location loc, Property unit) {
	    // Opens unit details using the location's and the unit's own stored indices into the
	    // result set.
	    ProjectUtil.showPropertyDetailsWithUnit(this, _searchListings, loc._myIndex, unit._myIndex);
	}

	private void updateFilterDisplay() {
	}
}
