/*
 * Builds a home screen with a slide-out drawer menu and its branded header, an address search
 * field with an optional country, province and city picker, and a gallery of nearby listings that
 * scrolls by itself. continueBuildingUI loads the home brand into _brandConfig, and setupScreen
 * then inflates the layout and runs addHeaderBar, showMenuItems and setupAddressField, all of
 * which read that brand. Listings come from getNextPage, which is started on resume or on a GPS
 * update and fills the shared results field. onResume and the search callback both build the
 * gallery adapter from results, and they share the scroll Timer with stopScroll. Country picks
 * reach serverInputs through a chain of dialogs, and the city spinner's tag records which of those
 * dialogs a later tap reopens.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineSettings;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.results.adapters.SAListingsAdapter;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.simpleframework.xml.core.Persister;

public class HomeScreen7 extends HomeActivity {

	int textColor;
	int backgroundColor;
	/**
	 * Stays null until the first search creates it; getNextPage, onResume and onGPSUpdate treat
	 * null as "no search yet", while handleItemSelect, the scroll task and showInList read the
	 * places from it.
	 */
	PlaceResults results = null;
	/**
	 * Created once by getNextPage and then reused; its isRunning check keeps a second run from
	 * starting while one is in flight.
	 */
	SearchRunnable searchThread = null;
	/**
	 * Non-null only while auto-scroll is active. setupScroll creates a Timer only when this is
	 * null, and stopScroll cancels it and clears it, so a touch, a pause or a details tap stops
	 * scrolling until setupScroll runs again.
	 */
	Timer scroll = null;
	private RefineSettings cities = null;
	private Spinner citySpinner;
	/**
	 * Adapter for the listing gallery; it is rebuilt around the current results each time the
	 * gallery is shown.
	 */
	SAListingsAdapter ga = null;
	private DrawerLayout mDrawerLayout;
	/**
	 * Click handler for the drawer list; it must exist before buildListMenu runs, because
	 * buildListMenu attaches it to the list.
	 */
	MenuAction actionListener = null;
	/**
	 * Set when a brand-level-1 header needs the current location but none is known yet;
	 * onGPSUpdate sees it, rebuilds the drawer header once a location arrives, then clears it.
	 */
	private boolean headerIncomplete = false;

	@Override
	protected void continueBuildingUI() {
		// The brand must be loaded before setupScreen, because every builder it calls reads
		// colors, images or contact data from _brandConfig.
		_brandConfig = SearchProvider.getHomeBrand();
		setupScreen();
	}

	public void setupScreen() {
		// The layout has to be inflated first; every findViewById below depends on it.
		setContentView(R.layout.home_layout_7);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// showGPSAlert belongs to this listener, so the disabled-GPS alert appears at most once
		// per setupScreen call. The flag is cleared only when the alert is actually shown, so
		// opening the drawer while GPS is on leaves it armed for a later opening with GPS off.
		mDrawerLayout.setDrawerListener(new DrawerListener() {
			boolean showGPSAlert = true;
			@Override
			public void onDrawerStateChanged(int newState) {}
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			@Override
			public void onDrawerOpened(View drawerView) {
				if(showGPSAlert){
					if(!ProjectUtil.isGPSEnabled(HomeScreen7.this)){
						ProjectUtil.showGPSDisabledAlertToUser(HomeScreen7.this);
						showGPSAlert = false;
					}
				}
			}
			@Override
			public void onDrawerClosed(View drawerView) {}
		});
		// The screen area and the drawer share one background: the brand background color passed
		// through ProjectUtil.adjustAlpha with 34.
		int backcolor2 = ProjectUtil.adjustAlpha(_brandConfig.getBackgroundColor(),34);
		ProjectUtil.adjustAlpha(_brandConfig.getHeaderTextColor(),221);
		findViewById(R.id.screenArea).setBackgroundColor(backcolor2);
		findViewById(R.id.leftDrawerScreen).setBackgroundColor(backcolor2);
		// The header bar comes first, then the drawer list and flyout header from showMenuItems,
		// then the address field.
		addHeaderBar();
		showMenuItems();
		setupAddressField();

	}
	private void setupAddressField() {
		Button searchButton = (Button) findViewById(R.id.search);
		final EditText textInput = (EditText) findViewById(R.id.addressField);
		searchButton.setTextColor(Color.WHITE);
		// Typing swaps the voice button for the search button. Clearing the text swaps them back
		// only while the field is visible, so after a non-US country hides the field, the search
		// button that displayCountrySelection showed stays up. afterTextChanged separately swaps
		// the GPS locator for the clear button.
		textInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if ((s != null) && (s.length() > 0)) {
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
				} else if (textInput.getVisibility() != View.GONE) {
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() > 0) {
					findViewById(R.id.GPSLocator).setVisibility(View.GONE);
					findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.GPSLocator).setVisibility(View.VISIBLE);
					findViewById(R.id.ClearAddr).setVisibility(View.GONE);
				}
			}
		});
		textInput.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Both a hardware Enter key and the keyboard's search action start onSearch(null).
				// The event is null for many keyboard actions, hence the null check. Returning
				// false leaves the default editor handling in place.
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					onSearch(null);
				}
				return false;
			}
		});
		// Boolean.parseBoolean is true only for a case-insensitive "true", so a missing or other
		// value hides the country selector.
		String internationalAppLevel = ProjectUtil.APP_CONFIG
				.getValue("INTERNATIONAL_APP");
		boolean isInternational = Boolean.parseBoolean(internationalAppLevel);
		final View countrySelect = findViewById(R.id.countrySelect);
		if (isInternational) {
			countrySelect.setVisibility(View.VISIBLE);
		} else {
			countrySelect.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Gallery galleryView = (Gallery) findViewById(R.id.propGallery);
		// With no results yet this starts the first search; otherwise it rebuilds the gallery from
		// the results already held, for example when coming back from a details screen.
		if (results == null) {
			getNextPage();
		} else {
			int position = 0;
			// When the last search found no places, only the progress bar is hidden and the
			// gallery is left as it was.
			if (results.getTotalPlaces() < 1) {
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			} else if ((galleryView != null)) {
				findViewById(R.id.background_image_view).setVisibility(
						View.GONE);
				// The selection is read before the new adapter replaces the old one, so it can be
				// restored below.
				position = galleryView.getSelectedItemPosition();
				ga = new SAListingsAdapter(results, _brandConfig, this,
						R.layout.home_location_item_v3, glide) {
					@Override
					protected void populateLayout(int position, final View view) {
						// Returns early, leaving the recycled view untouched, when there are no
						// results or no place at this position.
						AbstractPlace loc = mResults != null ? mResults
								.getPlace(position) : null;
						if ((mResults == null) || (loc == null))
							return;

						String price = null;
						if (loc != null) {
							DisplayAttributes da = loc.getDisplayAttr();
							if (da != null) {
								price = da.getDisplayPrice();
							}
						}
						final TextView street = (TextView) view
								.findViewById(R.id.street);
						TextView cityState = (TextView) view
								.findViewById(R.id.cityState);
						TextView zip = (TextView) view.findViewById(R.id.zip);

						TextView priceText = (TextView) view
								.findViewById(R.id.price);
						final ImageView image = (ImageView) view
								.findViewById(R.id.ResultThumbnail);
						String streetText = loc.getStreet();
						String cityStateText = loc.getCity() + ", "
								+ loc.getState();
						String zipText = loc.getZip();
						if (streetText != null) {
							street.setText(streetText);
							street.setVisibility(View.VISIBLE);
						} else
							street.setVisibility(View.GONE);
						if (cityStateText != null) {
							cityState.setText(cityStateText);
							cityState.setVisibility(View.VISIBLE);
						} else
							cityState.setVisibility(View.GONE);
						if (price != null) {
							priceText.setText(price);
							priceText.setVisibility(View.VISIBLE);
						} else
							priceText.setVisibility(View.GONE);

						if (zipText != null) {
							zip.setText(zipText);
							zip.setVisibility(View.VISIBLE);
						} else
							zip.setVisibility(View.GONE);

						// The / binds tighter than +, so the requested width is half the device
						// width. With a 1080x1920 screen the suffix is
						// "&width=540&height=1920&quality=0.5". A null thumbnail URL gives Glide a
						// null model, and it shows the no_photo fallback.
						String imageUrl = loc.getThumbnailUrl() != null ? loc.getThumbnailUrl()
								+ "&width="
								+ ProjectUtil.DEVICE_WIDTH
								/ 2
								+ "&height="
								+ ProjectUtil.DEVICE_HEIGHT
								+ "&quality=0.5" : null;
						Log.i("Image Download", "" + imageUrl);
						PositionedCrop positionedCrop = ProjectUtil
								.getPositionedCrop(getApplicationContext(),
										loc.getShowWatermark());
						// Thumbnails skip the disk cache. PositionedCrop comes from ProjectUtil
						// using the place's watermark flag. Both listener callbacks hide the
						// item's spinner, and returning false lets Glide set the image or error
						// drawable itself.
						Glide.with(getApplicationContext())
								.load(imageUrl)
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new BitmapTransformation[] { positionedCrop })
								.fallback(R.drawable.no_photo)
								.listener(new RequestListener<String, GlideDrawable>() {							
							@Override
							public boolean onException(Exception e, String arg1, Target<GlideDrawable> arg2, boolean arg3) {
								view.findViewById(R.id.progressBarLayout)
								.setVisibility(View.GONE);
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable arg0, String arg1,
									Target<GlideDrawable> arg2, boolean arg3, boolean arg4) {
								view.findViewById(R.id.progressBarLayout)
								.setVisibility(View.GONE);
								return false;
							}
						}).into(image);
					}
				};
				galleryView.setAdapter(ga);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				galleryView.setVisibility(View.VISIBLE);
				findViewById(R.id.propGalleryLayout).setBackgroundResource(
						android.R.color.transparent);
				// The first advance comes after 5000 ms and then repeats every 3000 ms; if a Timer
				// already exists, the call does nothing.
				setupScroll(5000);
				// Any touch stops auto-scroll. Returning false still lets the gallery handle the
				// touch as a fling or a click.
				galleryView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						stopScroll();
						return false;
					}
				});
				galleryView.setAdapter(ga);
				// A tapped listing opens its details through handleItemSelect, which may first
				// fetch missing data.
				galleryView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						handleItemSelect(position);
					}
				});
				galleryView.invalidate();
				// Position 0 is the default after setAdapter, so only a later position needs
				// restoring.
				if (position > 0)
					galleryView.setSelection(position);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				findViewById(R.id.propGalleryLayout).setBackgroundResource(
						android.R.color.transparent);
				galleryView.setVisibility(View.VISIBLE);
				setupScroll(5000);
				galleryView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						stopScroll();
						return false;
					}
				});
			}
		}

	}

	@Override
    public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when no drawer is open.
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)){
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	private void showMenuItems() {
		// Drawer items come from the login server response. The items of menu segment "2" are
		// used, and without a response or a menu a null list goes to buildListMenu.
		Response loginResp = _server.getLoginServerResp();
		List<MenuItem> menuList = null;
		Menu mainMenu = null;
		if (loginResp != null) {
			mainMenu = loginResp.getMainMenu().getMenu();
		}
		menuList = (mainMenu != null) ? mainMenu
				.getMenuItemsBySegment("2") : null;

		// Must be created before buildListMenu, which hands actionListener to the ListView.
		actionListener = new MenuAction();
		actionListener = new MenuAction();

		buildListMenu(menuList);
	}

	private void buildHomeScreenMenuItems(List<com.lorranix.android.xml.MenuItem> menuItems) {
		// The six grid cells are filled row by row from the first six items. With four items, for
		// example, r1c1 to r2c1 get items and r2c2 and r2c3 become invisible. Items beyond the
		// sixth are not shown.
		final View r1c1 = findViewById(R.id.r1c1);
		final View r1c2 = findViewById(R.id.r1c2);
		final View r1c3 = findViewById(R.id.r1c3);
		final View r2c1 = findViewById(R.id.r2c1);
		final View r2c2 = findViewById(R.id.r2c2);
		final View r2c3 = findViewById(R.id.r2c3);
		int index = 0;
		final int menuSize = menuItems.size();
		MenuItem menuItem1 = null;
		MenuItem menuItem2 = null;
		MenuItem menuItem3 = null;
		MenuItem menuItem4 = null;
		MenuItem menuItem5 = null;
		MenuItem menuItem6 = null;

		LinearLayout.LayoutParams layoutParams = null;
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ProjectUtil.getPixels(1.0F));

		// tableRow2 gets a full-width height of ProjectUtil.getPixels(1.0F).
		findViewById(R.id.tableRow2).setLayoutParams(layoutParams);
		if (index < menuSize) {
			menuItem1 = menuItems.get(index++);
		}
		if (index < menuSize) {
			menuItem2 = menuItems.get(index++);
		}
		if (index < menuSize) {
			menuItem3 = menuItems.get(index++);
		}
		if (index < menuSize) {
			menuItem4 = menuItems.get(index++);
		}
		if (index < menuSize) {
			menuItem5 = menuItems.get(index++);
		}
		if (index < menuSize) {
			menuItem6 = menuItems.get(index++);
		}
		populateMenuItem(r1c1, menuItem1);
		populateMenuItem(r1c2, menuItem2);
		populateMenuItem(r1c3, menuItem3);
		populateMenuItem(r2c1, menuItem4);
		populateMenuItem(r2c2, menuItem5);
		populateMenuItem(r2c3, menuItem6);
	}

	private void populateMenuItem(final View menuUI, final MenuItem menuData) {
		// A null item, or an item without an icon URL, makes its cell INVISIBLE rather than GONE,
		// so the cell keeps its space and the grid stays aligned.
		if (menuData != null) {

			// A click logs the item name to Flurry and to the crash log, then runs the item's
			// action through onClickActionWithoutLog.
			menuUI.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String actionstr = menuData.getName();
					FlurryLogger.logFlurryEvent("01-Grid Menu", "Menu Items",
							actionstr);
					CrashReporter
					.logCrashLyticsLog("Menu Icon:" + actionstr
							+ " pressed.");
					onClickActionWithoutLog(menuData, actionstr);
				}
			});
			ImageView menuImage = (ImageView) menuUI.findViewById(R.id.menuImage);
			// Icons are square at a fifth of the device width. On a 1080-pixel-wide device that is
			// 216, giving "&height=216&width=216&t=" plus the icon's last-modified value, so a
			// changed icon produces a new URL and a new Glide cache key.
			int width = ProjectUtil.DEVICE_WIDTH / 5;
			menuImage.getLayoutParams().width = width;
			menuImage.getLayoutParams().height = width;
			IconImage menuIconImg = menuData.getIcon();
			String menuIcon = null;
			if (menuIconImg != null)
				menuIcon = menuIconImg.getImageURL();

			if (menuIcon != null) {
				menuIcon += "&height=" + width + "&width=" + width;
				menuIcon += "&t=" + menuIconImg.getLastModifed();
			}
			Log.i("Image Download", "" + menuIcon);
			if (menuIcon != null) {
				// Both listener callbacks hide the cell's spinner; returning false lets Glide
				// place the image or error drawable.
				glide.load(menuIcon).listener(new RequestListener<String, GlideDrawable>() {						
					@Override
					public boolean onException(Exception e, String arg1, Target<GlideDrawable> arg2, boolean arg3) {
						menuUI.findViewById(R.id.progressBarLayout)
						.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable arg0, String arg1,
							Target<GlideDrawable> arg2, boolean arg3, boolean arg4) {
						menuUI.findViewById(R.id.progressBarLayout)
						.setVisibility(View.GONE);
						return false;
					}
				}).into(menuImage);
				menuUI.setVisibility(View.VISIBLE);
			} else
				menuUI.setVisibility(View.INVISIBLE);
		} else {
			menuUI.setVisibility(View.INVISIBLE);
		}
	}
	private void buildListMenu(List<MenuItem> MenuItems) {
		final ListView menuList = (ListView) findViewById(R.id.menuList);

		// Builds each drawer row from its MenuItem. The item is stored as the row's tag, and
		// MenuAction reads it back on click.
		final MenuAdapter menuAdapter = new MenuAdapter(MenuItems, this,
				R.layout.home_menu_list_item) {

			@Override
			protected View populateView(int position, View view, ViewGroup parent) {

				final MenuItem menuItem = (MenuItem) getItem(position);
				TextView menuText = (TextView) view.findViewById(R.id.menuItem);
				final ImageView menuIcon = (ImageView) view.findViewById(R.id.menuIcon);
				final View progressLayout = view.findViewById(R.id.progressLayout);

				menuText.setText(menuItem.getName());
				menuText.setTextColor(_brandConfig.getTextColor2());
				Image menuImage = null;
				if (menuItem != null)
					menuImage = menuItem.getImage();
				view.setTag(menuItem);
				// The icon stays hidden while the row spinner shows, and both Glide callbacks swap
				// them. Items without an image hide both, so the row shows only text.
				menuIcon.setVisibility(View.INVISIBLE);
				if (menuImage != null) {
					int menuImageWidth = getResources()
							.getDimensionPixelSize(
									R.dimen.flyout_home_screen_menu_item_image_width);
					int menuImageHeight = getResources()
							.getDimensionPixelSize(
									R.dimen.flyout_home_screen_menu_item_image_height);
					menuIcon.getLayoutParams().width = menuImageWidth;
					menuIcon.getLayoutParams().height = menuImageHeight;
					// The icon URL carries the item's last-modified value as timeStamp, so an
					// updated image gets a new URL.
					String menuIconURL = menuImage.getImageURLWithHeightAndWidth();
					menuIconURL += "&timeStamp=" + menuImage.getLastModifed();
					Log.i("URL", menuIconURL);

					Glide.with(getApplicationContext())
					.load(menuIconURL)
					.listener(
							new RequestListener<String, GlideDrawable>() {								
								@Override
								public boolean onException(Exception e, String arg1, Target<GlideDrawable> arg2, boolean arg3) {									
									progressLayout.setVisibility(View.GONE);
									menuIcon.setVisibility(View.VISIBLE);							
									return false;
								}

								@Override
								public boolean onResourceReady(GlideDrawable arg0, String arg1,
										Target<GlideDrawable> arg2, boolean arg3,
										boolean arg4) {
									progressLayout.setVisibility(View.GONE);
									menuIcon.setVisibility(View.VISIBLE);									
									return false;
								}
							}).into(menuIcon);
				} else {
					progressLayout.setVisibility(View.GONE);
					menuIcon.setVisibility(View.GONE);
				}
				StateListDrawable sd = new StateListDrawable();
				sd.addState(new int[] { android.R.attr.stateNotNeeded },
						new ColorDrawable(0xeeeeee));
				// The row background is a state list whose pressed state uses the brand header
				// color.
				sd.addState(new int[] { android.R.attr.state_pressed },
						new ColorDrawable(_brandConfig.getHeaderColor()));
				view.setBackgroundDrawable(sd);

				return view;
			}

		};
		menuList.setAdapter(menuAdapter);
		// The shared MenuAction handles row clicks, and the list takes the brand's second
		// background color.
		menuList.setOnItemClickListener(actionListener);
		menuList.setBackgroundColor(_brandConfig.getBackgroundColor2());
		// The ImageView and the URL end up with the header_width dimension as their width and the
		// header_height dimension as their height; only the local names run the other way.
		int width = getResources().getDimensionPixelSize(
				R.dimen.home_scr_flyout_header_height);
				int height = getResources().getDimensionPixelSize(
						R.dimen.home_scr_flyout_header_width);
		View header = View.inflate(this, R.layout.header_bar_no_back, null);
		header.setBackgroundColor(_brandConfig.getHeaderColor());
		BrandingInfo brinfo = null;
		if (_brandConfig != null)
			brinfo = _brandConfig.getBrinfoXmlObject();
		Image main = brinfo != null ? brinfo.getMasterImage() : null;
		String url = "";
		if (main != null) {
			url = main.getImageURL();
			url = url + "&width=" + height + "&height="
					+ width;
		}
		ImageView headerImg = (ImageView) header.findViewById(R.id.headerimage);
		if (url != null) {
			Log.i("Image Download", url);
			// DiskCacheStrategy.ALL keeps both the downloaded header image and its resized version
			// on disk.
			glide.load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(headerImg);
		}
		headerImg.getLayoutParams().width = height;
		headerImg.getLayoutParams().height = width;

		// The header is added as a footer with isSelectable false, so tapping it never reaches
		// MenuAction.
		menuList.addFooterView(header, null, false);
		// Fills the drawer header separately from the footer built above.
		updateFlyoutHeader();
	}

	private void updateFlyoutHeader() {
		// Brand level picks one of two header layouts: agentPhotoLayout for level 4 and for level
		// 1 (which is filled later from a server lookup), and brandingHeaderLayout with the
		// brand's master image for every other level. Both layouts are hidden first so only the
		// chosen one shows. The shared button styling below then applies to whichever layout was
		// chosen.
		int width = getResources().getDimensionPixelSize(
				R.dimen.home_scr_flyout_header_height);
				int height = getResources().getDimensionPixelSize(
						R.dimen.home_scr_flyout_header_width);
		BrandingInfo brinfo = null;
		if (_brandConfig != null)
			brinfo = _brandConfig.getBrinfoXmlObject();
		ContactInfo contactInfo = _brandConfig.getContactInfo();
		Image main = brinfo != null ? brinfo.getMasterImage() : null;
		String url = "";
		if (main != null) {
			url = main.getImageURL();
			url = url + "&width=" + height + "&height="
					+ width;
		}
		final View headerLayout = findViewById(R.id.home_left_drawer_header);
		headerLayout.setBackgroundColor(_brandConfig.getBackgroundColor2());
		TextView agentName = (TextView) headerLayout.findViewById(R.id.agentName);

		ImageView agentImage = (ImageView) headerLayout
				.findViewById(R.id.agentPhoto);
		findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
		findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
		View header = null;
		// Brand level 4: agent branding
		if (_brandConfig.getBrandLevel() == 4) {

			header = findViewById(R.id.agentPhotoLayout);
			header.setVisibility(View.VISIBLE);
			if (contactInfo != null) {
				agentName.setText(contactInfo.getName());
				String agentPhotoURL = null;
				Image agentImg = contactInfo.getAgentPhoto();
				agentPhotoURL = agentImg != null ? agentImg.getImageURL()
						: null;

						// The photo is requested at getPixels(180) per side but shown in a
						// getPixels(90) square, so the download has twice the on-screen
						// resolution.
						if ((agentPhotoURL != null) && (agentPhotoURL.length() > 0)) {
							agentPhotoURL += "&height=" + ProjectUtil.getPixels(180)
									+ "&width=" + ProjectUtil.getPixels(180);
							Log.i("Image Download", agentPhotoURL);
							glide.load(agentPhotoURL).into(agentImage);
							int width2 = ProjectUtil.getPixels(90f);
							int height2 = width2;
							agentImage.getLayoutParams().width = width2;
							agentImage.getLayoutParams().height = height2;
						} else {
							agentImage
							.setImageResource(R.drawable.no_agent_photo);
						}
			} else {
				// Without contact info, the brand name and a placeholder photo stand in for the
				// agent.
				agentName.setText(brinfo.getName());
				agentImage.setImageResource(R.drawable.no_agent_photo);
			}

		// Brand level 1: lead info is looked up for the current location
		} else if (_brandConfig.getBrandLevel() == 1) {
			header = findViewById(R.id.agentPhotoLayout);
			header.setVisibility(View.VISIBLE);
			// Name and photo are cleared until processGetLeadInfoResponse fills them from the
			// server answer.
			agentImage.setImageDrawable(new ColorDrawable(0));
			agentName.setText("");
			if (curentLocation != null) {
				// The request is DataProvider._baseUrl plus GetLeadInfo.action with the device
				// guid, signature app id, fixed origin and output flags, and the current latitude
				// and longitude.
				StringBuilder request = new StringBuilder(
						DataProvider._baseUrl).append(
								"GetLeadInfo.action?")
								.append("outputType=LESS").append(
										"&guid=" + ProjectUtil.getGuid(this));
				request.append("&sigapp="
						+ ProjectUtil.getSignatureAppId(this));
				request.append("&origin=MAIN&showJSON=false");
				request.append("&latitude="
						+ curentLocation.getLatitude());
				request.append("&longitude="
						+ curentLocation.getLongitude());
				// On failure the header falls back to the home brand, as for an answer that cannot
				// be parsed.
				okhttp3.Callback loginTasklistener= new okhttp3.Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								processGetLeadInfoResponse(null, headerLayout);
							}
						});
					}
					@Override
					public void onResponse(Call call, final okhttp3.Response response) throws IOException {
						Log.d(TAG, "onResponse: okhttp response received");
						// The body is read on OkHttp's callback thread; only the view update is
						// posted to the UI thread.
						final String xmlString = response.body().string();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								processGetLeadInfoResponse(xmlString, headerLayout);
							}
						});
					}
				};
				// The request is asynchronous, so this method carries on and styles the buttons of
				// the agent layout while the lookup is still running.
				_server.doOkHttpGet(this, request, loginTasklistener);
			} else {
				// With no location yet, the lookup is put off; onGPSUpdate calls this method again
				// when a location arrives.
				headerIncomplete = true;
			}
		} else {
			header = findViewById(R.id.brandingHeaderLayout);
			header.setVisibility(View.VISIBLE);
			ImageView headerImage = (ImageView) header
					.findViewById(R.id.headerImage);
			glide.load(url).into(headerImage);
		}

		Button contact = (Button) header.findViewById(R.id.contact);
		Button email = (Button) header.findViewById(R.id.email);
		Button text = (Button) header.findViewById(R.id.text);

		contact.setTextColor(_brandConfig.getHeaderTextColor());
		email.setTextColor(_brandConfig.getHeaderTextColor());
		text.setTextColor(_brandConfig.getHeaderTextColor());
		agentName.setTextColor(_brandConfig.getHeaderTextColor());
		int headColor = _brandConfig.getHeaderColor();
		// Light boxes go on a dark header color and dark boxes on a light one, keeping the buttons
		// visible against the header.
		if (ProjectUtil.isDarkColor(headColor)) {
			header.findViewById(R.id.contactLayout).setBackgroundResource(
					R.drawable.white_box);
			header.findViewById(R.id.emailLayout).setBackgroundResource(
					R.drawable.white_box);
			header.findViewById(R.id.textLayout).setBackgroundResource(
					R.drawable.white_box);
		} else {
			header.findViewById(R.id.contactLayout).setBackgroundResource(
					R.drawable.black_box);
			header.findViewById(R.id.emailLayout).setBackgroundResource(
					R.drawable.black_box);
			header.findViewById(R.id.textLayout).setBackgroundResource(
					R.drawable.black_box);
		}

		// Show Contact or Call Us.
		String contactNumber = null;
		// The contact's phone wins over the brand number, and the contact row shows only when the
		// chosen number is non-empty.
		ContactInfo contactIfo = (_brandConfig != null) ? _brandConfig
				.getContactInfo() : null;
				contactNumber = (contactIfo != null) ? contactIfo.getPhone() : null;

				if (contactNumber == null)
					contactNumber = _brandConfig.getBrandNumber();
				View contactLayout = header.findViewById(R.id.contactLayout);
				contactLayout.setVisibility((contactNumber != null)
						&& (contactNumber.length() > 0) ? View.VISIBLE : View.GONE);
				// The text row needs all three: brand level 4, AGENT_CONTACT_SMS equal to "true"
				// in any case, and a non-empty number.
				if ((_brandConfig.getBrandLevel() == 4)
						&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG
								.getValue("AGENT_CONTACT_SMS"))
						&& (contactNumber != null) && (contactNumber.length() > 0)) {
					header.findViewById(R.id.textLayout).setVisibility(
							View.VISIBLE);
				} else
					header.findViewById(R.id.textLayout).setVisibility(View.GONE);
	}
	private void processGetLeadInfoResponse(final String xmlString, final View headerLayout){
		// Parses the lead-info XML with Simple's Persister into a Response and wraps its branding
		// in a new BrandingInformation. The contact's phone overrides the brand phone only when it
		// is longer than 9 characters: a 7-character "5551234" is not stored in the brand, but
		// contactNumber still holds it and still decides whether the contact row shows. A
		// non-empty email or name likewise replaces the brand's values.
		Persister xmlParser = new Persister();
		TextView agentName;
		String contactNumber = null;
		BrandingInfo brinfo = null;
		BrandingInformation brandingInfo = null;
		String agentTitle = null;
		View header = null;
		try {
			Response responseXML = xmlParser.read(Response.class, xmlString);
			brinfo = responseXML.getBrinfo();
			brandingInfo = new BrandingInformation(brinfo);
			ContactInfo contactIfo = brandingInfo.getContactInfo();
			contactNumber = (contactIfo != null) ? contactIfo.getPhone()
					: null;
					String contactInfoEmail = (contactIfo != null) ? contactIfo
							.getEmail() : null;
							if ((contactNumber != null) && (contactNumber.length() > 9))
								brandingInfo.setBrandPhone(contactNumber);
							if ((contactInfoEmail != null) && (contactInfoEmail.length() > 0))
								brandingInfo.setEmail(contactInfoEmail);
							agentTitle = (contactIfo != null) ? contactIfo.getName()
									: null;
									if ((agentTitle != null) && (agentTitle.length() > 0)) {
										brandingInfo.setBrandName(agentTitle);
										agentName = (TextView) headerLayout
												.findViewById(R.id.agentName);
										agentName.setText(agentTitle);
										agentName.setTextColor(brandingInfo
												.getTextColor2());
									}
									findViewById(R.id.agentPhotoLayout).setVisibility(
											View.GONE);
									findViewById(R.id.brandingHeaderLayout).setVisibility(
											View.GONE);
									// The level here is the looked-up brand's level, not the home
									// brand's. Without an agent photo in the answer, the ImageView
									// keeps the blank drawable set by updateFlyoutHeader.
									if (brandingInfo.getBrandLevel() == 4) {
										header = findViewById(R.id.agentPhotoLayout);
										header.setVisibility(View.VISIBLE);
										ImageView agentImage = (ImageView) header
												.findViewById(R.id.agentPhoto);
										Image agentImg = (contactIfo != null) ? contactIfo
												.getAgentPhoto() : null;
										if (agentImg != null) {
											String agentPhotoURL = agentImg.getImageURL();
											if (agentPhotoURL != null) {
												agentPhotoURL += "&height=" + ProjectUtil.getPixels(180f)
														+ "&width=" + ProjectUtil.getPixels(180f);
												Log.i("Image Download", agentPhotoURL);
												glide.load(agentPhotoURL).into(agentImage);
											} else {
												agentImage
												.setImageResource(R.drawable.icon);
											}
										}
									} else {
										header = findViewById(R.id.brandingHeaderLayout);
										header.setVisibility(View.VISIBLE);
										int width = getResources().getDimensionPixelSize(
												R.dimen.home_scr_flyout_header_height);
										int height = getResources().getDimensionPixelSize(
												R.dimen.home_scr_flyout_header_width);
										Image brdImg = (brinfo != null) ? brinfo
												.getMasterImage() : null;
												String headImgUrl = (brdImg == null) ? null : brdImg
														.getImageURL();
												ImageView headerImage = (ImageView) header
														.findViewById(R.id.headerImage);
												String headerImageUrl = null;
												if (headImgUrl != null) {
													// The header image is requested at twice its display
													// size. If the header_width dimension is 300 and
													// header_height is 120, the suffix is
													// "&width=600&height=240".
													headerImageUrl = headImgUrl + "&width=" + 2 * height
															+ "&height=" + 2 * width;
												}
												if(headerImageUrl == null){
													// When the answer's branding has no master image
													// URL, the master image held by the new
													// BrandingInformation's own XML object is tried
													// next.
													BrandingInfo brInfo= brandingInfo.getBrinfoXmlObject();
													Image main = brInfo != null ? brInfo.getMasterImage() : null;
													if (main != null) {
														headerImageUrl = main.getImageURL();
														headerImageUrl = headerImageUrl + "&width=" + (2*height) + "&height="
																+ (2*width);

													}else
														headerImageUrl = "";
												}

												glide.load(headerImageUrl).into(headerImage);
									}

		} catch (Exception e) {
			// Any exception while parsing or building the header lands here. A BrandingInformation
			// already built from the answer is kept; otherwise the home brand stands in. The
			// branding layout then shows that brand's header image bitmap.
			Log.i(TAG, e.toString());
			if (brandingInfo == null)
				brandingInfo = _brandConfig;
			findViewById(R.id.agentPhotoLayout).setVisibility(
					View.GONE);
			header = findViewById(R.id.brandingHeaderLayout);
			header.setVisibility(View.VISIBLE);
			int width = getResources().getDimensionPixelSize(
					R.dimen.home_scr_flyout_header_height);
			int height = getResources().getDimensionPixelSize(
					R.dimen.home_scr_flyout_header_width);
			ImageView headerImage = (ImageView) header
					.findViewById(R.id.headerImage);
			headerImage.getLayoutParams().width = height;
			headerImage.getLayoutParams().height = width;
			headerImage.setImageBitmap(brandingInfo.getHeaderImage());

		}
		Button contact = (Button) header.findViewById(R.id.contact);
		Button email = (Button) header.findViewById(R.id.email);
		Button text = (Button) header.findViewById(R.id.text);

		// This shared styling uses the looked-up brand's second text color. The box choice tests
		// its second background color, where updateFlyoutHeader tests the header color.
		contact.setTextColor(brandingInfo.getTextColor2());
		email.setTextColor(brandingInfo.getTextColor2());
		text.setTextColor(brandingInfo.getTextColor2());
		if (ProjectUtil.isDarkColor(brandingInfo.getBackgroundColor2())) {
			header.findViewById(R.id.contactLayout).setBackgroundResource(
					R.drawable.white_box);
			header.findViewById(R.id.emailLayout).setBackgroundResource(
					R.drawable.white_box);
			header.findViewById(R.id.textLayout).setBackgroundResource(
					R.drawable.white_box);
		} else {
			header.findViewById(R.id.contactLayout).setBackgroundResource(
					R.drawable.black_box);
			header.findViewById(R.id.emailLayout).setBackgroundResource(
					R.drawable.black_box);
			header.findViewById(R.id.textLayout).setBackgroundResource(
					R.drawable.black_box);
		}
		// Show Contact or Call Us.
		if (contactNumber == null)
			contactNumber = brandingInfo.getBrandNumber();
		View ll = header
				.findViewById(R.id.contactLayout);
		ll.setVisibility((contactNumber != null)
				&& (contactNumber.length() > 0) ? View.VISIBLE : View.GONE);
		if ((brandingInfo.getBrandLevel() == 4)
				&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG
						.getValue("AGENT_CONTACT_SMS")) && (contactNumber != null)
						&& (contactNumber.length() > 0)) {
			ll = header.findViewById(R.id.textLayout);
			ll.setVisibility(View.VISIBLE);
		} else {
			ll = header.findViewById(R.id.textLayout);
			ll.setVisibility(View.GONE);
		}
		// The header view's tag holds the brand now in effect; onContact reads it so the contact
		// actions reach the looked-up brand instead of the home brand.
		headerLayout.setTag(brandingInfo);
	}
	public void onContact(View view) {
		// With a null view the id stays -1, which matches no button, so the contact dialog opens.
		int id = -1;
		if (view != null)
			id = view.getId();

		// The drawer header's tag is used only when it holds a BrandingInformation, as set by
		// processGetLeadInfoResponse; otherwise the home brand is used.
		Object objBrand = findViewById(R.id.home_left_drawer_header).getTag();
		BrandingInformation brand = objBrand != null
				&& objBrand instanceof BrandingInformation ? (BrandingInformation) objBrand
						: _brandConfig;
		ContactInfo contactIfo = brand != null ? brand.getContactInfo() : null;
		String contactNumber = (contactIfo != null) ? contactIfo.getPhone()
				: null;
				if (contactNumber == null)
					contactNumber = brand.getBrandNumber();

				// The call, email and text buttons each start their own action, and any other
				// view, such as the header bar from addHeaderBar, opens the combined contact
				// dialog.
				if (id == R.id.contact)
					ProjectUtil.doPhoneCall(contactNumber, null, this, brand, "F");
				else if (id == R.id.email) {
					String contactInfoEmail = brand.getEmail();
					ProjectUtil.emailRealtor(this, null, "etype=I",
							contactInfoEmail, "0", brand, "F");
				} else if (id == R.id.text) {
					ProjectUtil.textRealtor(this, null, brand, "F");
				} else {
					ProjectUtil.displayContactDialog(this, brand, null,
							"etype=I","F");
				}
	}
	private void setupScroll(int delay) {
		// The TimerTask runs on the Timer's own thread, so the gallery is moved only inside
		// runOnUiThread.
		TimerTask updateValues = new TimerTask() {
			@Override
			public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Gallery galleryView = (Gallery) findViewById(R.id.propGallery);
							// With 10 places, last becomes 9. Below position 9 the right key moves
							// the gallery one item on; at position 9 the selection is first reset
							// to 0 and then the key is sent.
							int position = galleryView.getSelectedItemPosition();
							int last = results != null ? results.getTotalPlaces()
									: 0;
							if (position >= --last)
								galleryView.setSelection(0);
							galleryView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,null);
						}
					});
			}
		};
		// Only one Timer runs at a time: a first run after delay milliseconds, then one every 3000
		// ms.
		if (scroll == null) {
			scroll = new Timer();
			scroll.scheduleAtFixedRate(updateValues, delay, 3000);
		}

	}

	private void stopScroll() {
		if (scroll != null) {
			// A cancelled Timer cannot take new tasks, so the field is cleared and setupScroll
			// builds a fresh one next time.
			scroll.cancel();
			scroll = null;
		}
	}

	public void closeMenu(View v) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawers();
		}
	}
	public void showDetails(View v) {
		// Auto-scroll stops first so the selection cannot move on before it is read.
		stopScroll();
		Gallery galleryView = (Gallery) findViewById(R.id.propGallery);
		int position = galleryView.getSelectedItemPosition();		
		handleItemSelect(position);
	}
	public void openMenu(View v) {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
	}

	protected void handleItemSelect(final int position) {
		// Positions past the loaded count are ignored. A place that still needs data is filled by
		// forwardFill inside a SearchRunnable's doSearch, and its details open from doneLoading
		// once the fill is done; complete places open at once.
		if (position < results.getTotalPlaces()) {
			final AbstractPlace place = results
					.getPlace(position);
			CrashReporter.logCrashLyticsLog("Details : Selected Listing:" + place.getAddress());
			if ((place != null) && place.needsData()) {
				SearchRunnable getLoc = new SearchRunnable(this,
						1,
						getString(R.string.fetch_property)) {
					@Override
					protected void doSearch() {
						place.forwardFill();
					}
					@Override
					protected void doneLoading() {
						showDetails(position, place);
					}
				};
				getLoc.go();
			} else if (place != null) {
				showDetails(position, place);
			}
		}
	}

	public void showDetails(int position, AbstractPlace place) {
		FlurryLogger.logFlurryEvent("01- Dynamic Interactive Window",
				"Selected", "Details");
		// Properties open the property details screen with the whole result set and position. Any
		// other place is stored in DataDictionary under "locationlist", and that key goes as
		// "chacheParam" to the AdvancedUIPropertyList screen.
		if (place instanceof Property) {
			ProjectUtil.showPropertyDetails(this,
					results, position);
		} else {
			DataDictionary.getInstance().putData(
					"locationlist", place);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("searchpos", position);
			params.put("chacheParam",
					"locationlist");
			ProjectUtil.sendIntentWithFilters(this,
					"AdvancedUIPropertyList", params, false);
		}
	}
	@Override
	protected void addHeaderBar() {
		ViewGroup group = (ViewGroup) findViewById(R.id.homeHeader);
		setHeaderImage(group);
		// A tap anywhere on the header bar reaches onContact with the header group, whose id
		// matches no contact button, so the contact dialog opens.
		group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContact(v);
			}
		});
	}

	protected void setHeaderImage(final ViewGroup group) {
		// Nothing is loaded without the header group or a brand.
		if ((group == null) || (_brandConfig == null)) {
			return;
		}
		BrandingInfo brInfo= _brandConfig.getBrinfoXmlObject();
		// The master image is preferred, with the plain branding image as second choice. A null
		// URL makes Glide show the login_header fallback. The timestamp parameter changes the URL,
		// and so the cache key, when the image changes.
		BrandInfoImage headerImg = brInfo != null ? brInfo.getMasterImage() : null;
		if ((headerImg == null) && (brInfo != null))
			headerImg = brInfo.getImage();
		ImageView headerimage = (ImageView) group.findViewById(R.id.headerimage);
		String headerImageUrl = headerImg != null ? headerImg.getImageURLWithHeightAndWidth() + "&timestamp=" + headerImg.getLastModifed() : null;
		Log.i("URL", "" + headerImageUrl);
		glide.load(headerImageUrl).fallback(R.drawable.login_header).into(headerimage);
	}

	private void getNextPage() {
		if (searchThread == null) {
			// Built once and kept in searchThread; later calls only restart it.
			searchThread = new SearchRunnable(this, 2,
					"", false) {

				@Override
				protected void doSearch() {
					// With no fix yet, the best last-known location from gpsManager is tried. If
					// there is still none, doSearch returns with results unchanged, and
					// doneLoading then hides the progress bar and the gallery.
					if ((curentLocation == null) && (gpsManager != null))
						curentLocation = gpsManager
						.getBestLastKnownLocation(HomeScreen7.this);
					if (curentLocation == null)
						return;
					// The first search asks for page 0 into a new PlaceResults; later ones ask for
					// the next page after getCurrentPage and add into the same object.
					int page = 0;
					if (results == null)
						results = new PlaceResults();
					else
						page = results.getCurrentPage() + 1;
					_server.search(16, page,
							results, resultsPerPage);
				}

				@Override
				protected void doneLoading() {
					// An error or an empty result hides the progress bar and makes the gallery
					// INVISIBLE, so it keeps its space in the layout.
					if ((results == null) || results.isError()
							|| (results.getTotalPlaces() <= 0)) {
						findViewById(R.id.progressBar).setVisibility(
								View.GONE);
						findViewById(R.id.propGallery).setVisibility(
								View.INVISIBLE);
					} else {
						Gallery galleryView = (Gallery) findViewById(R.id.propGallery);
						// The current selection is read before the new adapter is set and restored
						// only when it is above 0.
						int position = 0;
						if (galleryView != null)
							position = galleryView.getSelectedItemPosition();
						ga = new SAListingsAdapter(results, _brandConfig,
								HomeScreen7.this,
								R.layout.home_location_item_v3,glide) {
							@Override
							protected void populateLayout(int position, final View view) {
								AbstractPlace loc = mResults != null ? mResults
										.getPlace(position) : null;
										if ((mResults == null) || (loc == null))
											return;
										String price = null;
										if (loc != null) {
											DisplayAttributes da = loc.getDisplayAttr();
											if (da != null) {
												price = da.getDisplayPrice();
											}
										}
										final TextView street = (TextView) view
												.findViewById(R.id.street);
										TextView cityState = (TextView) view
												.findViewById(R.id.cityState);
										TextView zip = (TextView) view.findViewById(R.id.zip);

										TextView priceText = (TextView) view
												.findViewById(R.id.price);
										final ImageView image = (ImageView) view
												.findViewById(R.id.ResultThumbnail);
										String streetText = loc.getStreet();
										String cityStateText = loc.getCity() + ", "
												+ loc.getState();
										String zipText = loc.getZip();
										if (streetText != null) {
											street.setText(streetText);
											street.setVisibility(View.VISIBLE);
										} else
											street.setVisibility(View.GONE);
										if (cityStateText != null) {
											cityState.setText(cityStateText);
											cityState.setVisibility(View.VISIBLE);
										} else
											cityState.setVisibility(View.GONE);
										if (price != null) {
											priceText.setText(price);
											priceText.setVisibility(View.VISIBLE);
										} else
											priceText.setVisibility(View.GONE);

										if (zipText != null) {
											zip.setText(zipText);
											zip.setVisibility(View.VISIBLE);
										} else
											zip.setVisibility(View.GONE);

										// This adapter asks for the full device size. On a
										// 1080x1920 screen that gives
										// "&width=1080&height=1920&quality=0.5", twice the width
										// onResume's adapter asks for.
										String imageUrl = loc.getThumbnailUrl() != null ? loc.getThumbnailUrl()
												+ "&width="
												+ ProjectUtil.DEVICE_WIDTH
												+ "&height="
												+ ProjectUtil.DEVICE_HEIGHT
												+ "&quality=0.5" : null;
										Log.i("Image Download", "" + imageUrl);
										PositionedCrop positionedCrop = ProjectUtil
												.getPositionedCrop(mResultsUI,
														loc.getShowWatermark());
										Glide.with(mResultsUI)
										.load(imageUrl)
										.diskCacheStrategy(DiskCacheStrategy.NONE)
										.transform(new BitmapTransformation[] { positionedCrop })
										.fallback(R.drawable.no_photo)
										.listener(new RequestListener<String, GlideDrawable>() {								
											@Override
											public boolean onException(Exception e, String arg1, Target<GlideDrawable> arg2, boolean arg3) {
												view.findViewById(R.id.progressBarLayout)
												.setVisibility(View.GONE);
												
												return false;
											}

											@Override
											public boolean onResourceReady(GlideDrawable arg0, String arg1,
													Target<GlideDrawable> arg2, boolean arg3, boolean arg4) {
												view.findViewById(R.id.progressBarLayout)
												.setVisibility(View.GONE);
												
												return false;
											}
										}).into(image);
									}
						};

						galleryView.setAdapter(ga);
						galleryView
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								handleItemSelect(position);
							}
						});

						findViewById(R.id.progressBar).setVisibility(View.GONE);
						galleryView.setVisibility(View.VISIBLE);
						findViewById(R.id.propGalleryLayout).setBackgroundResource(
								android.R.color.transparent);
						findViewById(R.id.background_image_view).setVisibility(
								View.GONE);
						if (position > 0)
							galleryView.setSelection(position);
						// Starts auto-scroll after 5000 ms unless a Timer is already running; any
						// touch on the gallery stops it.
						setupScroll(5000);
						galleryView.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								stopScroll();
								return false;
							}
						});
					}
				}
			};
		}
		// Repeated calls from onResume and onGPSUpdate do not start a second search while one is
		// running.
		if ((searchThread != null) && !searchThread.isRunning())
			searchThread.go();
	}

	protected void showInList(int position) {
		// Results are passed through DataDictionary under "searchresults", with "chacheParam"
		// naming that key. CLEAR_TOP reuses an existing CombinedResultScreen in the back stack,
		// closing the screens above it.
		if (results != null) {
			AbstractPlace place = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + place.getAddress());
			DataDictionary dataDictionary = DataDictionary.getInstance();
			dataDictionary.putData("searchresults",results);
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("defaultView", 0);
			params.put("searchtype", 0);
			params.put("position", position);
			params.put("chacheParam", "searchresults");
			Intent intent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", params);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	protected void showInMap(int position) {
		// Same hand-off as showInList; only the defaultView value differs, 2 instead of 0.
		if (results != null) {
			AbstractPlace place = results.getPlace(position);
			CrashReporter.logCrashLyticsLog("Map : Selected Listing:" + place.getAddress());
			DataDictionary dataDictionary = DataDictionary.getInstance();
			dataDictionary.putData("searchresults",results);
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("defaultView", 2);
			params.put("searchtype", 0);
			params.put("position", position);
			params.put("chacheParam", "searchresults");
			Intent intent = ProjectUtil.getIntentForFilterString(this, "CombinedResultScreen", params);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Auto-scroll stops while the screen is hidden; onResume starts it again when it rebuilds
		// the gallery.
		stopScroll();
	}

	@Override
	public void onGPSUpdate(Location loc) {
		// The newest fix replaces curentLocation. The first fix starts a search if none has
		// produced results yet, and a header put off for lack of location is rebuilt once.
		curentLocation = loc;
		if (results == null) {
			getNextPage();
		}
		if(headerIncomplete){
			updateFlyoutHeader();
			headerIncomplete = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onCountryClick(View view) {
		new SearchRunnable(this, 1,
				getString(R.string.loading_countries)) {
			@Override
			protected void doSearch() {
				// The refine settings are fetched only once; later taps reuse them and go straight
				// to the country dialog.
				if (refineSettings == null) {
					refineSettings = _server
							.getInternationalCoverage(ProjectUtil
									.getSignatureAppId(HomeScreen7.this))
							.getRefineSettings();
				}

			}
			@Override
			protected void doneLoading() {
				setupCountrySelection();
			}
		}.go();
	}

	protected void setupCountrySelection() {
		// resources is set here because displayCountrySelection reads its display density for row
		// padding.
		resources = getResources();
		if (refineSettings != null) {
			// The country list whose application type is FOR_SALE (in any case) is chosen, with
			// the first list as fallback. An empty list, or one without countries, ends the method
			// with no dialog.
			List<CountryList> listCountryList = refineSettings.getCountryList();
			CountryList countryList = listCountryList.size() > 0 ? listCountryList
					.get(0) : null;
					for (CountryList cLIndex : listCountryList) {
						String appType = cLIndex.getApplicationType();
						if ("FOR_SALE".equalsIgnoreCase(appType)) {
							countryList = cLIndex;
							break;
						}
					}
					List<Country> countries = countryList != null ? countryList
							.getCountryList() : null;

					if (countries == null) {
						return;
					}
					findViewById(R.id.citySpinner).setOnTouchListener(
							new SpinnerClicked());
					final String cityInt = getString(R.string.select_str) + " "
							+ countryList.getLabel();
					((Spinner) findViewById(R.id.citySpinner))
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						// A spinner selection turns its shown text white and swaps the voice
						// button for the search button.
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							TextView textView = (TextView) parent.getChildAt(0);
							if (textView != null) {
								textView.setTextColor(Color.WHITE);
								findViewById(R.id.search).setVisibility(View.VISIBLE);
								findViewById(R.id.voiceReco).setVisibility(View.GONE);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					displayCountrySelection(cityInt, countryList);
		}
	}

	@SuppressWarnings("deprecation")
	protected void showProvinceList(final ProvinceStateList provinceStateList) {
		// A null province list clears the spinner's adapter, and no dialog opens.
		if (provinceStateList == null) {
			((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false);
		String provinceInt = getString(R.string.select_str) + " "
				+ provinceStateList.getLabel();
		builder.setTitle(provinceInt);

		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		// The dialog can only be left by Cancel or a pick. Cancel enables the spinner again with
		// an empty adapter.
		builder.setNegativeButton(getString(R.string.cancel_str),
				new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				ArrayList<String> cityList = new ArrayList<String>();
				SearchableAdapter adapter = new SearchableAdapter(
						HomeScreen7.this, cityList);
				citySpinner.setAdapter(adapter);
			}
		});
		final List<ProvienceState> provinces = provinceStateList
				.getProvienceList();
		ListAdapter adapter = new ArrayAdapter<ProvienceState>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				provinces) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView textView = (TextView) v.findViewById(android.R.id.text1);
				textView.setText(provinces.get(position).getName());

				return v;
			}
		};
		builder.setAdapter(adapter, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The province code is stored in serverInputs under the list's name, then the city
				// dialog opens with that province's cities.
				serverInputs.put(provinceStateList.getName(), provinces.get(
						which).getCode());
				dialog.dismiss();
				callCityList(provinces.get(which).getCityList());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	protected void callCityList(List<String> cityList) {
		// With no city list, nothing opens and the spinner keeps its state.
		if (cityList == null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false);
		View dialogView = View.inflate(this, R.layout.city_list_dialague, null);
		final ListView listView = (ListView) dialogView.findViewById(R.id.list);
		dialogView.findViewById(R.id.list).setBackgroundColor(
				_brandConfig.getBackgroundColor());

		((TextView) dialogView.findViewById(R.id.searchBox))
		.setHintTextColor(_brandConfig.getHeaderColor());

		dialogView.findViewById(R.id.titleLayout).setBackgroundColor(
				0xff9e9e9e);

		((TextView) dialogView.findViewById(R.id.title))
		.setTextColor(_brandConfig.getHeaderTextColor());
		((TextView) dialogView.findViewById(R.id.title)).setTypeface(
				null, Typeface.BOLD);
		listView.setCacheColorHint(0);
		listView.setBackgroundColor(Color.WHITE);
		ArrayList<String> list = new ArrayList<String>(cityList);
		// The dialog list and the spinner share one adapter, so a position tapped in the filtered
		// list matches the same position in the spinner. The filter gets the typed text in upper
		// case.
		final SearchableAdapter adapter = new SearchableAdapter(this, list);
		final EditText et = (EditText) dialogView.findViewById(R.id.searchBox);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String txt = s.toString();
				adapter.getFilter().filter(txt.toUpperCase());
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		et.setSingleLine();
		et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str),
				new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});
		citySpinner.setAdapter(adapter);
		// The tag lets SpinnerClicked reopen this city dialog on the next tap.
		citySpinner.setTag(cityList);
		listView.setAdapter(adapter);
		builder.setView(dialogView);
		final AlertDialog alert = builder.create();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				alert.dismiss();
				citySpinner.setSelection(position);
				TextView textView = (TextView) citySpinner.getSelectedView();
				textView.setTextColor(Color.WHITE);
				String selectedItem = citySpinner.getSelectedItem().toString();
				// The select_city prompt is not stored as a city; any real city goes into
				// serverInputs under "city".
				if (!getString(R.string.select_city).equals((selectedItem)))
					serverInputs.put("city", citySpinner.getSelectedItem()
							.toString());
			}
		});
		alert.show();
		// Clearing these flags lets the dialog's search box take focus and bring up the soft
		// keyboard, which the following soft-input mode then opens.
		alert.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void displayCountrySelection(String message,
			final CountryList countryList) {
		final List<Country> countries = countryList.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false);
		builder.setTitle(message);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), null);
		ListAdapter adapter = new ArrayAdapter<Country>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				countries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				final TextView textView = (TextView) v.findViewById(android.R.id.text1);
				textView.setText(countries.get(position).getName());

				// Flags are read from assets as flags/<code>.png in lower case, so code "CA" loads
				// flags/ca.png. A missing flag shows the row without an icon.
				String flag = countries.get(position).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(flag.toLowerCase());
				if (bitmap != null) {
					Drawable dr = new BitmapDrawable(getResources(), bitmap);
					int size = ProjectUtil.getPixels(60);
					dr.setBounds(0, 0, size, size);
					textView.setCompoundDrawables(dr, null, null, null);
				} else
					textView.setCompoundDrawables(null, null, null, null);
				// 25 dp is turned into pixels and rounded; at density 2.0 that gives 50.
				int padding = (int) (25 * resources.getDisplayMetrics().density + 0.5f);
				textView.setCompoundDrawablePadding(padding);
				return v;
			}
		};
		builder.setAdapter(adapter, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The old province parameter and the city are removed before the new country code
				// goes in, so values from an earlier country are not sent with the new one.
				countryCode = countries.get(which).getCode();

				if (provinceParam != null) serverInputs.remove(provinceParam);
				serverInputs.remove("city");
				serverInputs.put(countryList.getName(), countryCode);
				ImageView imageView = (ImageView) findViewById(R.id.countrySelect);
				String flag = countries.get(which).getCode() + ".png";
				Bitmap bitmap = getBitmapFromAsset(flag.toLowerCase());
				if (bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				} else
					imageView.setVisibility(View.INVISIBLE);
				dialog.dismiss();
				// A null country code or "US" brings back the free-text address field. Any other
				// country hides it, shows search, and opens the province dialog when provinces
				// exist, otherwise the city dialog when cities exist. In both cases the spinner's
				// tag is set so a later tap reopens the same step.
				if ((countryCode != null) && !"US".equals(countryCode)) {
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					ProvinceStateList provinceList = countries.get(which)
							.getProvinceStateList();
					List<String> cityList = countries.get(which).getCityList();
					if ((provinceList != null)
							&& (provinceList.getProvienceList().size() > 0)) {
						provinceParam = provinceList.getName();
						showProvinceList(provinceList);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						spinner.setTag(countries.get(which)
								.getProvinceStateList());
					} else if ((cityList != null) && (cityList.size() > 0)) {
						callCityList(cityList);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						spinner.setTag(cityList);
					}
				} else {
					TextView etext = ((TextView) findViewById(R.id.addressField));
					etext.setText("");
					etext.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private Bitmap getBitmapFromAsset(String flag) {
		// A flag missing from assets throws IOException, and the method returns null. The stream
		// is closed whether or not decoding succeeds, and BitmapFactory returns null for data it
		// cannot decode.
		AssetManager assets = getAssets();
		InputStream is = null;
		try {
			is = assets.open("flags/" + flag);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public class SpinnerClicked implements OnTouchListener {
		/**
		 * Acts only on ACTION_DOWN and picks the dialog from the spinner's tag. A
		 * ProvinceStateList reopens the province dialog, a List the city dialog, and no tag starts
		 * country loading. Returning true consumes the touch, so the spinner's own dropdown does
		 * not open; a tag of another type is logged and the touch is left to the spinner.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Object obj = v.getTag();
				if (obj instanceof ProvinceStateList)
					showProvinceList((ProvinceStateList) obj);
				else if (obj instanceof List<?>)
					callCityList((List<String>) obj);
				else if (obj == null)
					onCountryClick(null);
				else{
					Log.i(TAG, "Un expected Data " + obj);
					return false;
				}
				return true;
			}
			return false;
		}
	}




	class MenuAction implements AdapterView.OnItemClickListener {
		/**
		 * Reads the MenuItem that populateView stored as the row's tag, logs it as a
		 * hamburger-menu event and to the crash log, then runs its action.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			MenuItem menuItem = (MenuItem) view.getTag();
			String actionstr = menuItem.getName();
			FlurryLogger.logFlurryEvent("01-Hamburger Menu", "Menu Items",
					actionstr);
			CrashReporter
			.logCrashLyticsLog("Menu Icon:" + actionstr
					+ " pressed.");
			onClickActionWithoutLog(menuItem, actionstr);
		}
	}
}
