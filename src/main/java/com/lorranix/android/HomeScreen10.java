/*
 * Builds a branded home screen with a header bar, a flyout menu, a grid of menu icons and a
 * swipeable listing gallery. setupScreen lays out the screen and splits the login server's main
 * menu between the flyout and the grid. getNextPage runs a location-based search through a
 * reusable SearchRunnable, and its completion either shows a placeholder or hands the results to
 * updateListings, which installs a HomeListingAdapter on the ViewPager. A Timer then advances the
 * gallery until a touch, onPause or opening a listing stops it. Opening a listing may first fill
 * in the place's data on a SearchRunnable before showing details.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.addons.FlyOutObserver;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen with a header bar, a flyout menu, a menu grid and an
 * auto-scrolling listing gallery.
 */
public class HomeScreen10 extends HomeActivity {

	/**
	 * Replaced on every updateListings call; the scroll task reads its page count, so the timer
	 * must only start after this is set.
	 */
	protected PagerAdapter adapter;
	int backgroundColor, textColor;
	private Spinner citySpinner;

	/**
	 * Stays null until the first doSearch creates it, and later pages are appended into the same
	 * object. onResume and onGPSUpdate treat null as "no search has produced results yet" and
	 * start one.
	 */
	PlaceResults results = null;
	/**
	 * Built once on the first getNextPage call and then reused, so repeated calls restart the same
	 * search instead of creating parallel ones.
	 */
	SearchRunnable searchThread = null;
	/**
	 * Non-null only while an auto-scroll timer is live; setupScroll checks it to avoid starting a
	 * second timer.
	 */
	Timer scroll = null;
	private RefineSettings cities = null;
	private ViewPager viewPager = null;
	/**
	 * Created in initBehaviours during setupScreen; onBackPressed uses it without a null check, so
	 * setupScreen must have run before a back press.
	 */
	FlyOutObserver flyOutObserver = null;

	protected void continueBuildingUI() {
		// The home brand must be loaded first because setupScreen, the header and the menu grid
		// all read colours and images from _brandConfig.
		_brandConfig = SearchProvider.getHomeBrand();
		setupScreen();
	}

	private void initBehaviours(){
		flyOutObserver = new FlyOutObserver(this, _server, curentLocation);
	}


	/**
	 * Setup Screen
	 *
	 */
	public void setupScreen() {
		setContentView(R.layout.home_layout_10);
		
		// The same alpha-adjusted background colour is applied to both the main area and the left
		// drawer so they match.
		int screenBackground = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor(), 34);
		ProjectUtil.adjustAlpha(_brandConfig.getHeaderTextColor(), 221);
		findViewById(R.id.screenArea).setBackgroundColor(screenBackground);
		findViewById(R.id.leftDrawerScreen).setBackgroundColor(screenBackground);
		
		addHeaderBar();

		initBehaviours();
		
		// With no login response, or no main menu in it, both item lists stay null; the flyout and
		// the grid are still called and receive null.
		Response resp = _server.getLoginServerResp();
		MainMenu mainMenu = null;
		Menu _menu = null;
		List<MenuItem> _menuItem = null;
		List<MenuItem> _homeScreenMenu = null;

		if (resp != null) {
			mainMenu = resp.getMainMenu();
			_menu = mainMenu != null ? mainMenu.getMenu() : null;
		}

		if (_menu != null){
			//Right side panel
			_menuItem = _menu.getMenuItemsBySegment("2");
		}
		
		if (_menu != null){
			//Left side panel
			_homeScreenMenu = _menu.getMenuItemsBySegment("1");
		}

		// Segment "2" items go to the flyout and segment "1" items to the home grid.
		flyOutObserver.buildMenuItems(_menuItem);
		buildHomeScreenMenuItems(_homeScreenMenu);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		viewPager = (ViewPager) findViewById(R.id.propGallery);

		// Three cases: no results yet starts a search; an empty result shows the placeholder
		// image; otherwise the adapter is rebuilt, which also restarts the auto-scroll that
		// onPause stopped.
		if (results == null){
			getNextPage();
		}

		else if (results.getTotalPlaces() < 1){
			findViewById(R.id.background_image_view).setVisibility(View.VISIBLE);
			findViewById(R.id.background_image_view).setBackgroundResource(R.drawable.home_listings_placeholder);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
		else {
			if (viewPager != null)
				updateListings(results);
		}
	}
	
	@Override
	public void onBackPressed(){
		// The flyout gets the first chance to consume the back press; the activity only handles it
		// when the flyout returns false.
		if (!flyOutObserver.onBackPressed())
			super.onBackPressed();
	}
	
	/**
	 * Update menu items of the HomeScreen
	 *
	 */
	private void buildHomeScreenMenuItems(final List<MenuItem> mainMenu){
		ViewGroup menuRegion = (ViewGroup) findViewById(R.id.menuItems);
		findViewById(R.id.menuItemsLayout).setBackgroundColor(_brandConfig.getBackgroundColor2());
		// Clearing first keeps repeated calls from duplicating icons; a null list leaves the
		// region empty.
		menuRegion.removeAllViews();

		if (mainMenu != null)
		for (MenuItem menuData : mainMenu) {
			View menuUI = View.inflate(HomeScreen10.this,
					R.layout.home_menu_item_v3, null);
			populateMenuItem(menuUI, menuData);
			menuRegion.addView(menuUI);
		}
	}
	
	private void populateMenuItem(final View menuUI, final MenuItem menuData){
		// A null item, or one without an icon URL, is made INVISIBLE rather than GONE, so it still
		// takes its slot in the layout.
		if (menuData != null){
			menuUI.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String name = menuData.getName();
					FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items", name);
					CrashReporter.logCrashLyticsLog("Menu Icon:" + name + " pressed.");
					onClickActionWithoutLog(menuData,name);
				}
			});

			ImageView menuImage = ((ImageView) menuUI.findViewById(R.id.menuImage));
			// Icons are square at a quarter of the device width, so on a 1080 px wide device each
			// side is 270 px; the same size is sent to the server as height and width.
			int imageWidht = ProjectUtil.DEVICE_WIDTH / 4;
			menuImage.getLayoutParams().width = imageWidht;
			menuImage.getLayoutParams().height = imageWidht;
			
			int pad = ProjectUtil.getPixels(10);
			menuUI.findViewById(R.id.menuImage).setPadding(pad, pad, pad, pad);

			IconImage iconImage = menuData.getIcon();
			String url = iconImage != null ? iconImage.getImageURL() : null;
			if (url != null) {
				// The modification time makes a changed icon produce a different URL, and so a
				// different Glide cache key.
				url += "&height="+imageWidht+"&width="+imageWidht+"&t="
						+ iconImage.getLastModifed();
			}
			Log.i("Image Download", ""+url);

			if (url != null) {
				// Both callbacks hide the item's spinner, and returning false lets Glide still set
				// the image or the error state itself.
				glide.load(url).listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						menuUI.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}
				}).into(menuImage);
				menuUI.setVisibility(View.VISIBLE);
			} else {
				menuUI.setVisibility(View.INVISIBLE);
			}
		} else{
			menuUI.setVisibility(View.INVISIBLE);
		}

	}

	public void onContact(View v){
		if (flyOutObserver != null){
			flyOutObserver.onContact(v);
		}
	}
	
	private void setupScroll(final int delay){
		CrashReporter.logCrashLyticsLog("Start scrolling images:");
		// With the delay of 5000 passed by updateListings, the first advance comes after 5 s and
		// then every 3 s. Timer tasks run off the UI thread, so the page change is posted through
		// runOnUiThread.
		final long period = 3000;

		TimerTask t = new TimerTask(){
			@Override
			public void run() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						int count = adapter.getCount();
						int pos = viewPager.getCurrentItem();
						// Wraps to the first page at the end: with 4 pages on item 3, ++pos gives
						// 4, which is >= 4, so it goes to 0; on item 1 it goes to 2.
						viewPager.setCurrentItem(++pos >= count ? 0 : pos);
					}
				});
			}
		};

		// If a timer already exists, the new task is dropped and the running schedule continues.
		if (scroll == null){
			scroll = new Timer();
			scroll.scheduleAtFixedRate(t, delay, period);
		}
	}

	private void stopScroll() {
		if (scroll != null){
			// A cancelled Timer cannot be rescheduled, so the field is cleared to let setupScroll
			// create a fresh one.
			scroll.cancel();
			scroll = null;
		}
	}

	public void closeMenu(View view){
		if (flyOutObserver != null){
			flyOutObserver.closeMenu(view);
		}
	}

	public void showDetails(View view){
		if (viewPager != null){
			// Scrolling is stopped first so the gallery stays on the listing the user opened.
			stopScroll();
			handleItemSelect(viewPager.getCurrentItem());
		}
	}

	public void openMenu(View view){
		if (flyOutObserver != null){
			flyOutObserver.openMenu(view);
		}
	}

	protected void handleItemSelect(int position) {
        // Positions at or past the total place count are ignored. Places that need more data are
        // filled by forwardFill in the SearchRunnable, and details open from doneLoading;
        // otherwise details open at once.
        if (position < results.getTotalPlaces()) {
			final int searchpos = position;
            final AbstractPlace p = results.getPlace(position);
            CrashReporter.logCrashLyticsLog("Details : Selected Listing:" + p.getAddress());
            if (p != null && p.needsData()) {
                new SearchRunnable(this,
                        1,
                        "Retrieving information...") {
                    @Override
                    protected void doneLoading() {
                        showDetails(searchpos,p);
                    }

                    @Override
                    protected void doSearch() {
                        p.forwardFill();
                    }
                }.go();
            } else {
				if(p!=null){
					showDetails(searchpos,p);
				}
            }
        }
	}

	public void showDetails(int position, AbstractPlace place){
		FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window", "Selected","Details");
		// A Property opens the property details with the whole result set and its position. Any
		// other place is stored in DataDictionary under "locationlist", and that key and the
		// position are passed as filters to the list screen.
		if(place instanceof Property){
			ProjectUtil.showPropertyDetails(HomeScreen10.this, results, position);
		}else {
			//show grid / list view by the selected AbstractPlace
			DataDictionary.getInstance().putData("locationlist", place);
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("searchpos", position);
			map.put("chacheParam", "locationlist");
			ProjectUtil.sendIntentWithFilters(this,"AdvancedUIPropertyList",map, false);
			
		}
	}

	/*
     Update header bar
     * @see com.lorranix.android.HomeActivity#addHeaderBar()
     */
	@Override
	protected void addHeaderBar() {
		// Called from setupScreen and again from updateListings, so the header's image and
		// listeners are reset each time results arrive.
		ViewGroup header = (ViewGroup) findViewById(R.id.homeHeader);
		setHeaderImage(header);
		
		header.findViewById(R.id.searchIcon).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Retained search values are cleared so the search screen starts fresh; the
				// category list carries the package name and the configured template, defaulting
				// to "0".
				AdvancedSearch.cleanRetainedValues();
				List<String> list = new ArrayList<String>();
				list.add(getPackageName());
				String advancedSearchTemplate  = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				list.add(advancedSearchTemplate!=null ? advancedSearchTemplate :"0");
				ProjectUtil.sendIntentWithFiltersAndCategory(
						HomeScreen10.this, "AdvancedSearch", null, null, list, false);
			}
		});

		header.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onContact(v);
			}
		});

	}

	protected void setHeaderImage(ViewGroup header){
		if(header != null){
			String url = null;
			BrandingInformation brandingInf = null;
			// The brand comes from the results only when the signature app id is 1 and results
			// exist; otherwise, or when the results carry no brand, _brandConfig is used.
			int signature = ProjectUtil.getSignatureAppId(null );
			if(signature == 1 && results != null){
				brandingInf = results.getBrand();
			}
			
			if(brandingInf == null){
				brandingInf = _brandConfig;
			}
			if(brandingInf != null){
				header.setBackgroundColor(brandingInf.getHeaderColor());
				// Icon contrast follows the header colour: a light header gets the dark menu and
				// search icons, a dark header the white ones.
				if(!ProjectUtil.isDarkColor(brandingInf.getHeaderColor())){
					((ImageView)findViewById(R.id.menu_open)).setImageResource(R.drawable.draw_indicator_v2_dark);
					((ImageView)findViewById(R.id.searchIcon)).setImageResource(R.drawable.search_mirror);
				}else{
					((ImageView)findViewById(R.id.menu_open)).setImageResource(R.drawable.draw_indicator_v2_light);
					((ImageView)findViewById(R.id.searchIcon)).setImageResource(R.drawable.search_mirror_white);
				}
				
				// Image precedence: a ready bitmap, then the XML master image, then the plain XML
				// image, then the brand's header image URL, and finally the login_header drawable.
				// Each URL gets a timestamp from its last-modified value.
				Bitmap bIcon = brandingInf.getHeaderImage();
				BrandingInfo brandingXML = brandingInf.getBrinfoXmlObject();
				
				BrandInfoImage image = null;
				if(brandingXML != null){
					image = brandingXML.getMasterImage();
				}
				if(image == null && brandingXML != null){
					image = brandingXML.getImage();
				}
				
				ImageView headerImage = (ImageView)findViewById(R.id.headerimage);
				if (bIcon!= null) {
					headerImage.setImageBitmap(bIcon);
				} else {
					if (image != null) {
						url = image.getImageURLWithHeightAndWidth()+ "&timestamp=" + image.getLastModifed();
					}
					if (url == null && brandingInf.getHeaderImageUrl() != null) {
						url = brandingInf.getHeaderImageUrl()+ "&timestamp=" + brandingInf.getLastModified();
					}
					if (url != null) {
						Log.i("URL", url);
						glide.load(url)
								.fallback(R.drawable.login_header)
								.into(headerImage);
					} else {
						headerImage.setImageResource(R.drawable.login_header);
					}
				}
			}
		}
	}
	
	private void getNextPage() {
		if (searchThread == null){
			// The search needs a location: it uses the field or, failing that, the GPS manager's
			// best last known fix. Without either, no search runs and results stay null, so
			// doneLoading shows the placeholder and a later onGPSUpdate tries again.
			searchThread = new SearchRunnable(this, 2, "", false){

				@Override
				protected void doneLoading() {
					if (flyOutObserver != null)
						flyOutObserver.updateFlyoutHeader();

					// A missing, failed or empty result hides the spinner and the gallery and
					// shows the background image instead.
					if (results == null || results.isError() || results.getTotalPlaces() <= 0){
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						findViewById(R.id.background_image_view).setVisibility(View.VISIBLE);
						findViewById(R.id.propGallery).setVisibility(View.INVISIBLE);
					} else{
						updateListings(results);
					}
				}

				@Override
				protected void doSearch(){
					
					if(curentLocation == null && gpsManager != null){
						curentLocation = gpsManager.getBestLastKnownLocation(HomeScreen10.this);
					}
					
					if (curentLocation != null){
						int page = 0;
						
						// The first search creates the results at page 0; each later call asks for
						// currentPage + 1 into the same object.
						if (results == null){
							results = new PlaceResults();
						} else{
							page = results.getCurrentPage()+1;
						}
						_server.search(16, page, results,resultsPerPage);
					}
				}
			};
		}

		// A search that is still running is not restarted.
		if (searchThread != null && !searchThread.isRunning())
			searchThread.go();
	}

	private void updateListings(final PlaceResults results){

		if (viewPager == null)
			viewPager = (ViewPager) findViewById(R.id.propGallery);

		// The current page is read before the adapter is swapped and restored afterwards if it was
		// past 0, so a resume does not jump back to the first listing.
		int pos = viewPager.getCurrentItem();
		adapter = new HomeListingAdapter(this, results);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		findViewById(R.id.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
		findViewById(R.id.background_image_view).setVisibility(View.GONE);
		viewPager.setAdapter(adapter);
		viewPager.invalidate();
		if (pos > 0) viewPager.setCurrentItem(pos);

		// refresh header bar, the brand may come from the results
		addHeaderBar();
		// Started only after the adapter is set, because the scroll task reads its page count.
		setupScroll(5000);

		viewPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch ends auto-scrolling for good until the next updateListings; returning
				// false lets the pager still handle the swipe.
				stopScroll();
				return false;
			}
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stopping here keeps the timer from posting page changes to a paused screen; onResume
		// restarts it through updateListings.
		stopScroll();
	}
	
	@Override
	public void onGPSUpdate(Location location) {
		// A new fix starts a search only while no results exist, which covers a first search that
		// ran without a location.
		curentLocation = location;
		if (flyOutObserver != null)
			flyOutObserver.setCurrentLocation(curentLocation);
		if (results == null){
			getNextPage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Builds one page per place in the results, and a null result set gives zero pages. Each page
     * view is added to the container and returned as its own key, which isViewFromObject matches
     * by identity.
     */
    class HomeListingAdapter extends PagerAdapter {

		// Declare Variables
		private Activity _activity;
		private PlaceResults results;
		private LayoutInflater inflater;

		public HomeListingAdapter(Activity activity, PlaceResults results) {
			this._activity = activity;
			this.results = results;
		}

		@Override
		public int getCount() {
			return results != null ? results.placeCount() : 0;
		}

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View viewLayout = inflater.inflate(
                    R.layout.home_location_item_v6, container, false);

            AbstractPlace item = results.getPlace(position);
            // Thumbnails are requested at half the device width with quality 0.5; with no
            // thumbnail the URL is null and Glide shows the no_photo fallback.
            String imgUrl = item.getThumbnailUrl() != null ? item.getThumbnailUrl() + "&width="+(ProjectUtil.DEVICE_WIDTH/2) +"&quality=0.5" : null;
            Log.i("Image Download", "" + imgUrl);
            TextView street = (TextView) viewLayout.findViewById(R.id.street);
            TextView cityState = (TextView) viewLayout.findViewById(R.id.cityState);
            TextView price = (TextView) viewLayout.findViewById(R.id.price);
            ImageView imgView = (ImageView) viewLayout.findViewById(R.id.ResultThumbnail);
			TextView listingProviderIndicator = (TextView)viewLayout.findViewById(R.id.listingProviderIndicator);
			if(listingProviderIndicator != null){
				// The provider label is hidden by default and shown only for a "WLL" indicator; if
				// several match, the last one's message wins.
				listingProviderIndicator.setVisibility(View.GONE);
			}
			Indicators indis = item.getShortIndicators();
			Collection<Indicator> inds = null;
			
			if(indis != null){
				inds = indis.getIndicators();
			}

			if(inds != null && inds.size() > 0){
				for(Indicator i: inds){
					if("WLL".equalsIgnoreCase(i.getType())){
						if(listingProviderIndicator != null){
							listingProviderIndicator.setText(i.getMessage());
							listingProviderIndicator.setVisibility(View.VISIBLE);
						}
					}
				}
			}

            street.setText(item.getStreet());
            cityState.setText(item.getCity() + ", " + item.getState());
            price.setText(item.getPrice());

			// The crop used for the thumbnail depends on whether the place shows a watermark.
			PositionedCrop positionedCrop = ProjectUtil.getPositionedCrop(_activity, item.getShowWatermark());

			Glide.with(_activity).load(imgUrl)
					.fallback(R.drawable.no_photo)
					.transform(positionedCrop).listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					viewLayout.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					viewLayout.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
					return false;
				}
			}).into(imgView);

            ((ViewPager) container).addView(viewLayout);
            return viewLayout;
        }

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			((ViewPager) container).removeView((RelativeLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
