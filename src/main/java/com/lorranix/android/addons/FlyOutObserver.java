/*
 * Drives a home screen's navigation drawer for a HomeActivity: it wires the drawer and its menu
 * list, fills and colours the drawer header from branding data, and routes contact taps to call,
 * email or text actions. buildMenuItems assigns mDrawerLayout, so onBackPressed, closeMenu and
 * openMenu do nothing until it has run. updateFlyoutHeader picks a header layout by brand level.
 * For level 1 it needs a location, taken from the constructor or later from setCurrentLocation,
 * and it fires a lead-info request. That request's response is parsed on the UI thread, restyles
 * the header and stores its branding on the header view's tag, which onContact later reads. Glide
 * loads every remote image.
 */
package com.lorranix.android.addons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.MenuAdapter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MenuItem;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.simpleframework.xml.core.Persister;

public class FlyOutObserver {

	/**
	 * Created in buildMenuItems before buildListMenu attaches it to the list, so that order must
	 * be kept or the list gets a null click listener.
	 */
	MenuAction actionListener = null;
	/**
	 * The home brand, read once at construction; used for the menu and header styling, and as the
	 * fallback wherever no lead-specific branding exists.
	 */
	BrandingInformation _brandConfig = null;
	/**
	 * Stays null until buildMenuItems looks it up, which is why every drawer method checks it
	 * first.
	 */
	protected DrawerLayout mDrawerLayout;
	HomeActivity act;
	SearchProvider _server = null;
	/**
	 * The hosting activity's class name, used as the log tag when a lead-info response fails to
	 * parse.
	 */
	private final String TAG;
	/**
	 * Only the first location is kept: setCurrentLocation ignores later values once this is
	 * non-null.
	 */
	Location currentLocation = null;
	/**
	 * Set when a brand-level-1 header was requested before any location was known, so
	 * setCurrentLocation knows to finish it.
	 */
	private boolean headerIncomplete = false;

	/**
	 * Glide.with(activity) ties image requests to the activity's lifecycle; the field initializer
	 * for glide runs before this body, so this assignment is what stays.
	 */
	public FlyOutObserver(HomeActivity act2, SearchProvider _search, Location location) {
		this._brandConfig = SearchProvider.getHomeBrand();
		this.act = act2;
		this._server = _search;
		this.TAG = act.getClass().getName();
		this.currentLocation = location;
		glide = Glide.with(act);
	}

	/**
	 * Accepts a location only while none is stored; if updateFlyoutHeader left a level-1 header
	 * waiting, it sends the lead-info request once and clears the flag so it is not sent again.
	 */
	public void setCurrentLocation(Location location) {
		if (currentLocation == null) {
			currentLocation = location;
			if (headerIncomplete) {
				buildHeaderFlyOutForLocation(currentLocation);
				headerIncomplete = false;
			}
		}
	}

	/**
	 * Returns true when it consumed the back press by closing an open start-side drawer, and false
	 * so the activity handles the press normally.
	 */
	public boolean onBackPressed() {
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawers();
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires the activity's content view to already contain drawer_layout and menuList, since
	 * both are found through the activity.
	 */
	public void buildMenuItems(List<MenuItem> menuList) {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			// Per-listener flag: the GPS alert is shown at most once, on the first opening that
			// finds GPS off; while GPS stays on, every opening checks again.
			boolean showGPSAlert = true;

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (showGPSAlert) {
					if (!ProjectUtil.isGPSEnabled(act)) {
						ProjectUtil.showGPSDisabledAlertToUser(act);
						showGPSAlert = false;
					}
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});

		// Must exist before buildListMenu runs, because that method passes it to
		// setOnItemClickListener.
		actionListener = new MenuAction();
		buildListMenu(menuList);
	}

	private void buildListMenu(List<MenuItem> menuList) {
		ListView menuListVw = (ListView) findViewById(R.id.menuList);

		// Each row shows the item's name and, when the item has an image, an icon loaded by Glide;
		// rows without an image hide both icon and progress views.
		MenuAdapter adapter = new MenuAdapter(menuList, act, R.layout.home_menu_list_item) {
			@Override
			protected View populateView(int position, View canvas, ViewGroup parent) {
				MenuItem menuItem = (MenuItem) getItem(position);
				TextView textView = ((TextView) canvas.findViewById(R.id.menuItem));
				ImageView iconImg = (ImageView) canvas.findViewById(R.id.menuIcon);
				View progressLayout = (View) canvas.findViewById(R.id.progressLayout);
				textView.setText(menuItem.getName());
				textView.setTextColor(_brandConfig.getTextColor2());

				Image img = null;
				if (menuItem != null) {
					img = menuItem.getImage();
				}
				// The row view carries its MenuItem so MenuAction can recover the item from the
				// clicked view instead of from the adapter position.
				canvas.setTag(menuItem);
				// The icon stays invisible while loading; both listener callbacks show it and hide
				// the progress view, and return false so Glide still sets the loaded or fallback
				// drawable itself.
				iconImg.setVisibility(View.INVISIBLE);

				if (img != null) {
					iconImg.getLayoutParams().width = FlyOutObserver.this.getResources().getDimensionPixelSize(
							R.dimen.flyout_home_screen_menu_item_image_width);
					iconImg.getLayoutParams().height = FlyOutObserver.this.getResources().getDimensionPixelSize(
							R.dimen.flyout_home_screen_menu_item_image_height);

					// Appending the image's last-modified value changes the URL string whenever
					// the image changes, so Glide treats it as a new request rather than reusing
					// an older cached copy.
					String urlStr = img.getImageURLWithHeightAndWidth()
							+ "&timeStamp=" + img.getLastModifed();
					Log.i("URL", urlStr);

					glide.load(urlStr).fallback(R.drawable.no_photo)
							.listener(new RequestListener<String, GlideDrawable>() {
								@Override
								public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
									iconImg.setVisibility(View.VISIBLE);
									progressLayout.setVisibility(View.GONE);
									return false;
								}

								@Override
								public boolean onResourceReady(GlideDrawable resource, String model,
															   Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
									iconImg.setVisibility(View.VISIBLE);
									progressLayout.setVisibility(View.GONE);
									return false;
								}
							})
							.into(iconImg);
				} else {
					progressLayout.setVisibility(View.GONE);
					iconImg.setVisibility(View.GONE);
				}

				StateListDrawable drawableList = new StateListDrawable();
				drawableList.addState(new int[] { android.R.attr.stateNotNeeded }, new ColorDrawable(0xeeeeee));
				// The pressed state of a row takes the brand's header colour.
				drawableList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(_brandConfig.getHeaderColor()));
				canvas.setBackgroundDrawable(drawableList);

				return canvas;
			}
		};

		menuListVw.setAdapter(adapter);
		menuListVw.setOnItemClickListener(actionListener);
		menuListVw.setBackgroundColor(_brandConfig.getBackgroundColor2());

		_brandConfig.getContactInfo();
		// The footer image is requested at twice its layout size for sharpness; for example
		// dimensions of 200 by 80 pixels produce &width=400&height=160.
		int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
		View footerImage = View.inflate(act, R.layout.header_bar_no_back, null);
		footerImage.setBackgroundColor(_brandConfig.getHeaderColor());

		BrandingInfo branding = null;
		if (_brandConfig != null) {
			branding = _brandConfig.getBrinfoXmlObject();
		}

		Image brandImage = null;
		if (branding != null) {
			brandImage = branding.getMasterImage();
		}
		String urlStr = "";
		if (brandImage != null) {
			urlStr = brandImage.getImageURL() + "&width=" + (width * 2) + "&height=" + (height * 2);
		}
		// The view ID here is headerimage in the inflated header_bar_no_back layout, not the
		// drawer header's headerImage.
		ImageView menuBtn = (ImageView) footerImage.findViewById(R.id.headerimage);
		if (urlStr != null) {
			Log.i("Image Download", urlStr);
			glide.load(urlStr).into(menuBtn);
		}
		menuBtn.getLayoutParams().width = (int) width;
		menuBtn.getLayoutParams().height = (int) height;

		// Added with isSelectable false, so taps on the footer never reach MenuAction.
		menuListVw.addFooterView(footerImage, null, false);
	}

	/**
	 * Hides both header layouts, then shows one by brand level: 4 shows agent name and photo, 1
	 * clears them and waits for lead info by location, and any other level shows the brand's
	 * master image. The chosen layout then gets button colours and contact-row visibility.
	 */
	public void updateFlyoutHeader() {
		int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
		int width = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
		BrandingInfo branding = null;
		if (_brandConfig != null) {
			branding = _brandConfig.getBrinfoXmlObject();
		}
		ContactInfo brandContact = _brandConfig.getContactInfo();
		Image brandImage = null;
		if (branding != null) {
			brandImage = branding.getMasterImage();
		}
		String urlStr = "";
		if (brandImage != null) {
			urlStr = brandImage.getImageURL() + "&width=" + width + "&height=" + height;
		}
		View header = findViewById(R.id.home_left_drawer_header);
		header.setBackgroundColor(_brandConfig.getHeaderColor());
		TextView agentNameText = (TextView) header.findViewById(R.id.agentName);
		ImageView agentPhotoImg = (ImageView) header.findViewById(R.id.agentPhoto);
		ImageView backBtn = null;
		findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
		findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);
		// On a light header the dark close icon is used so it contrasts with the background, and
		// on a dark header the plain one.
		if (!ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
			backBtn = (ImageView) header.findViewById(R.id.menu_close);
			backBtn.setImageResource(R.drawable.close_draw_indicator_dark); 
		} else {
			backBtn = (ImageView) header.findViewById(R.id.menu_close);
			backBtn.setImageResource(R.drawable.close_draw_indicator); 
		}
		View headerLayout = null;
		if (_brandConfig.getBrandLevel() == 4) {
			headerLayout = findViewById(R.id.agentPhotoLayout);
			headerLayout.setVisibility(View.VISIBLE);

			if (brandContact != null) {
				agentNameText.setText(brandContact.getName());
				String imgUrl = null;
				if (brandContact.getAgentPhoto() != null) {
					imgUrl = brandContact.getAgentPhoto().getImageURL();
				}

				if (imgUrl != null && imgUrl.length() > 0) {
					// The photo is requested with getPixels(180) but laid out at getPixels(90), so
					// the download has twice the display value in each dimension.
					urlStr = imgUrl + "&height=" + ProjectUtil.getPixels(180) + "&width=" + ProjectUtil.getPixels(180);
					Log.i("Image Download", urlStr);
					glide.load(urlStr).into(agentPhotoImg);
					agentPhotoImg.getLayoutParams().width = ProjectUtil.getPixels(90);
					agentPhotoImg.getLayoutParams().height = ProjectUtil.getPixels(90);
				} else {
					agentPhotoImg.setImageResource(R.drawable.no_agent_photo);
				}
			} else {
				agentNameText.setText(branding.getName());
				agentPhotoImg.setImageResource(R.drawable.no_agent_photo);
			}
		} else if (_brandConfig.getBrandLevel() == 1) {
			headerLayout = findViewById(R.id.agentPhotoLayout);
			headerLayout.setVisibility(View.VISIBLE);
			// Photo and name are cleared here; buildHeaderFlyOutForLocation fills the header later
			// from the server's branding.
			agentPhotoImg.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			agentNameText.setText("");
			if (currentLocation != null) {
				buildHeaderFlyOutForLocation(currentLocation);
			} else {
				// Deferred: setCurrentLocation completes the header when the first location
				// arrives.
				headerIncomplete = true;
			}
		} else {
			headerLayout = findViewById(R.id.brandingHeaderLayout);
			headerLayout.setVisibility(View.VISIBLE);
			ImageView headerImage = (ImageView) findViewById(R.id.headerImage);
			// Here urlStr is the master image at plain header size, not doubled, or the empty
			// string when the brand has no master image.
			glide.load(urlStr).into(headerImage);
		}
		Button contactBtn = (Button) headerLayout.findViewById(R.id.contact);
		Button emailBtn = (Button) headerLayout.findViewById(R.id.email);
		Button textBtn = (Button) headerLayout.findViewById(R.id.text);
		contactBtn.setTextColor(_brandConfig.getHeaderTextColor());
		emailBtn.setTextColor(_brandConfig.getHeaderTextColor());
		textBtn.setTextColor(_brandConfig.getHeaderTextColor());
		agentNameText.setTextColor(_brandConfig.getHeaderTextColor());

		if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor())) {
			headerLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
			headerLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
			headerLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
		} else {
			headerLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
			headerLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
			headerLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
		}

		ContactInfo contactInfo = null;
		if (_brandConfig != null) {
			contactInfo = _brandConfig.getContactInfo();
		}
		// The contact's phone wins, else the brand number; the contact row shows only for a
		// non-empty phone, and the text row also needs brand level 4 and AGENT_CONTACT_SMS set to
		// "true" in any letter case.
		String phone = null;
		if (contactInfo != null)
			phone = contactInfo.getPhone();
		if (phone == null) {
			phone = _brandConfig.getBrandNumber();
		}
		headerLayout.findViewById(R.id.contactLayout).setVisibility((phone != null && phone.length() > 0) ? View.VISIBLE : View.GONE);
		if (_brandConfig.getBrandLevel() == 4
				&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS")) && phone != null
				&& phone.length() > 0) {
			headerLayout.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
		} else {
			headerLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a GET URL with the session ID as a path parameter plus device guid, signature app ID
	 * and coordinates, and sends it through the search provider. OkHttp runs these callbacks off
	 * the main thread, so both hand work to runOnUiThread, because processGetLeadInfoResponse
	 * changes views.
	 */
	private void buildHeaderFlyOutForLocation(Location location) {
		final View headerView = findViewById(R.id.home_left_drawer_header);
		StringBuilder getLeadInfoQueryString = new StringBuilder(DataProvider._baseUrl).append("GetLeadInfo.action;jsessionid=")
				.append(DataProvider._jsessionid).append("?outputType=LESS").append("&guid=")
				.append(ProjectUtil.getGuid(act)).append("&sigapp=").append(ProjectUtil.getSignatureAppId(act))
				.append("&origin=MAIN&showJSON=false").append("&latitude=").append(location.getLatitude())
				.append("&longitude=").append(location.getLongitude());
		Callback callback = new Callback() {
			@Override
			public void onFailure(final Call call, IOException e) {
				e.printStackTrace();
				// With no response to parse, processGetLeadInfoResponse falls back to the home brand.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processGetLeadInfoResponse(null, headerView);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read here, on the callback thread, because string() performs network
				// I/O that must not run on the UI thread.
				String responseString = response.body().string();
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processGetLeadInfoResponse(responseString, headerView);
					}
				});
			}
		};
		_server.doOkHttpGet(act, getLeadInfoQueryString, callback);
	}

	/**
	 * Both helpers delegate to the activity, so IDs are looked up across the activity's whole
	 * content view.
	 */
	private Resources getResources() {
		return act.getResources();
	}

	private View findViewById(final int resId) {
		return act.findViewById(resId);
	}

	/**
	 * Parses the lead-info XML with a SimpleXML Persister into branding and restyles the header
	 * from it. Any exception in the try block, parsing or view work alike, goes to the catch,
	 * which shows a header image bitmap from the lead branding if one was built, else from the
	 * home brand. Styling after the try/catch applies in both cases.
	 */
	private void processGetLeadInfoResponse(final String responseString,
			final View headerView) {

		Persister serialiser = new Persister();
		com.lorranix.android.xml.Response response = null;
		BrandingInfo branding = null;
		BrandingInformation brandConfig = null;
		String phone = null;
		View headerLayout = null;
		try {
			response = serialiser.read(com.lorranix.android.xml.Response.class, responseString);
			branding = response.getBrinfo();
			brandConfig = new BrandingInformation(branding);

			String email = null;

			ContactInfo brandContact = brandConfig.getContactInfo();

			if (brandContact != null)
				phone = brandContact.getPhone();
			if (brandContact != null)
				email = brandContact.getEmail();
			// A phone replaces the brand phone only when longer than 9 characters; for example a
			// 7-character "5551234" is not stored but still stays in phone, so it still decides
			// whether the contact row shows below.
			if (phone != null && phone.length() > 9) {
				brandConfig.setBrandPhone(phone);
			}
			if (email != null && email.length() > 0) {
				brandConfig.setEmail(email);
			}
			String name = null;
			if (brandContact != null)
				name = brandContact.getName();
			if (name != null && name.length() > 0) {
				brandConfig.setBrandName(name);
				// The name is written into the header passed in from the request, with the lead
				// branding's text colour.
				TextView agentNameText = (TextView) headerView.findViewById(R.id.agentName);
				agentNameText.setText(name);
				agentNameText.setTextColor(brandConfig.getTextColor2());
			}

			// Both layouts are hidden first so exactly one of them is visible after the branch
			// below.
			View parentLayout = findViewById(R.id.agentPhotoLayout);

			parentLayout.setVisibility(View.GONE);
			findViewById(R.id.brandingHeaderLayout).setVisibility(View.GONE);

			if (brandConfig.getBrandLevel() == 4) {
				headerLayout = findViewById(R.id.agentPhotoLayout);
				headerLayout.setVisibility(View.VISIBLE);
				Image fullAgentImage = null;
				if (brandContact != null) {
					fullAgentImage = brandContact.getAgentPhoto();
				}

				ImageView agentPhoto = (ImageView) headerLayout.findViewById(R.id.agentPhoto);
				if (fullAgentImage != null) {
					String urlStr = fullAgentImage.getImageURL();
					if (urlStr != null) {
						urlStr = urlStr + "&height=" + ProjectUtil.getPixels(180) + "&width="
								+ ProjectUtil.getPixels(180);
						Log.i("Image Download", urlStr);
						glide.load(urlStr).into(agentPhoto);
					} else {
						// A photo object with no URL shows the app icon; with no photo at all, the
						// ImageView keeps whatever it already showed.
						agentPhoto.setImageResource(R.drawable.icon);
					}
				}
			} else {
				headerLayout = findViewById(R.id.brandingHeaderLayout);
				headerLayout.setVisibility(View.VISIBLE);

				int height = getResources().getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
				int width = getResources()
						.getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);
				Image brandImage = null;
				if (branding != null)
					brandImage = branding.getMasterImage();
				String urlStr = null;
				if (brandImage != null)
					urlStr = brandImage.getImageURL();
				// Doubled size as in the footer; if the response's master image gives no URL, the
				// image held by the branding built from that response is tried, and the empty
				// string is loaded when neither exists.
				if (urlStr != null)
					urlStr = urlStr + "&width=" + (width * 2) + "&height=" + (height * 2);

				if (urlStr == null) {
					BrandingInfo brandingInfo = null;
					Image image = null;
					if (brandConfig != null) {
						brandingInfo = brandConfig.getBrinfoXmlObject();
					}
					if (brandingInfo != null)
						image = brandingInfo.getMasterImage();
					if (image != null)
						urlStr = image.getImageURL()
								+ "&width=" + (width * 2)
								+ "&height=" + (height * 2);
					else
						urlStr = "";
				}
				ImageView headerImage = (ImageView) headerLayout.findViewById(R.id.headerImage);
				glide.load(urlStr).into(headerImage);
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			findViewById(R.id.agentPhotoLayout).setVisibility(View.GONE);
			headerLayout = findViewById(R.id.brandingHeaderLayout);
			headerLayout.setVisibility(View.VISIBLE);

			int height = getResources()
					.getDimensionPixelSize(R.dimen.home_scr_flyout_header_height);
			int width = getResources()
					.getDimensionPixelSize(R.dimen.home_scr_flyout_header_width);

			ImageView headerImage = (ImageView) headerLayout.findViewById(R.id.headerImage);
			headerImage.getLayoutParams().width = (int) width;
			headerImage.getLayoutParams().height = (int) height;
			// the response could not be parsed: fall back to the home brand
			if (brandConfig == null) {
				// brandConfig is already set when the failure came after its construction; only a
				// failure before that falls back to the home brand.
				brandConfig = _brandConfig;
			}
			headerImage.setImageBitmap(brandConfig.getHeaderImage());
		}
		// Runs after both the success and the failure path, using whichever branding was settled
		// on, so header colour, close icon and buttons always match it.
		headerView.setBackgroundColor(brandConfig.getHeaderColor());
		if (!ProjectUtil.isDarkColor(brandConfig.getHeaderColor())) {
			ImageView backBtn = (ImageView) headerView.findViewById(R.id.menu_close);
			backBtn.setImageResource(R.drawable.close_draw_indicator_dark); 
		} else {
			ImageView backBtn = (ImageView) headerView.findViewById(R.id.menu_close);
			backBtn.setImageResource(R.drawable.close_draw_indicator); 
		}
		Button contactBtn = (Button) headerLayout.findViewById(R.id.contact);
		Button emailBtn = (Button) headerLayout.findViewById(R.id.email);
		Button textBtn = (Button) headerLayout.findViewById(R.id.text);
		contactBtn.setTextColor(brandConfig.getHeaderTextColor());
		emailBtn.setTextColor(brandConfig.getHeaderTextColor());
		textBtn.setTextColor(brandConfig.getHeaderTextColor());
		if (ProjectUtil.isDarkColor(brandConfig.getHeaderColor())) {
			headerLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.white_box);
			headerLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.white_box);
			headerLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.white_box);
		} else {
			headerLayout.findViewById(R.id.contactLayout).setBackgroundResource(R.drawable.black_box);
			headerLayout.findViewById(R.id.emailLayout).setBackgroundResource(R.drawable.black_box);
			headerLayout.findViewById(R.id.textLayout).setBackgroundResource(R.drawable.black_box);
		}
		// A phone too short to be stored above still wins here over the brand number.
		if (phone == null) {
			phone = brandConfig.getBrandNumber();
		}
		headerLayout.findViewById(R.id.contactLayout).setVisibility((phone != null && phone.length() > 0) ? View.VISIBLE
				: View.GONE);
		if (brandConfig.getBrandLevel() == 4 && "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS"))
				&& phone != null && phone.length() > 0) {
			headerLayout.findViewById(R.id.textLayout).setVisibility(View.VISIBLE);
		} else {
			headerLayout.findViewById(R.id.textLayout).setVisibility(View.GONE);
		}
		// onContact reads this tag, so contact actions use the lead-specific branding once a
		// response was processed.
		headerView.setTag(brandConfig);
	}

	/* The click listener for ListView in the navigation drawer */
	class MenuAction implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's tag was set in populateView; the tap is logged to analytics and the crash
			// log, then handed to the activity.
			MenuItem mItem = (MenuItem) view.getTag();
			String title = mItem.getName();
			FlurryLogger.logFlurryEvent("01-Hamburger Menu", "Menu Items", title);
			CrashReporter.logCrashLyticsLog("Menu Icon:"+title+" pressed.");
			act.onClickActionWithoutLog(mItem, title);
		}
	}

	/**
	 * With a null view the ID stays -1 and no branch matches, so the contact dialog opens; the
	 * same happens for any view other than the contact, email and text buttons, such as the
	 * homeHeader group.
	 */
	public void onContact(View v) {
		int viewID = -1;
		if (v != null)
			viewID = v.getId();
		BrandingInformation brandConfig = null;
		// The header's tag holds lead-specific branding stored by processGetLeadInfoResponse;
		// before that it is empty and the home brand is used.
		Object obj = findViewById(R.id.home_left_drawer_header).getTag();
		if (obj != null && obj instanceof BrandingInformation)
			brandConfig = (BrandingInformation) obj;
		else
			brandConfig = _brandConfig;
		ContactInfo brandContact = null;
		if (brandConfig != null)
			brandContact = brandConfig.getContactInfo();

		String phone = null;
		if (brandContact != null)
			phone = brandContact.getPhone();
		if (phone == null)
			phone = brandConfig.getBrandNumber();

		if (viewID == R.id.contact) {
			ProjectUtil.doPhoneCall(phone, null, act, brandConfig, "F");
		} else if (viewID == R.id.email) {
			ProjectUtil.emailRealtor(act, null, "etype=I", brandConfig.getEmail(), "0", brandConfig, "F");
		} else if (viewID == R.id.text) {
			ProjectUtil.textRealtor(act, null, brandConfig, "F");
		} else {
			ProjectUtil.displayContactDialog(act, brandConfig, null, "etype=I", "F");
		}
	}

	/**
	 * Does nothing until buildMenuItems has found the drawer.
	 */
	public void closeMenu(View v) {
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawers();
	}

	/**
	 * Opens the left drawer; like closeMenu it is a no-op before buildMenuItems.
	 */
	public void openMenu(View v) {
		if (mDrawerLayout != null)
			mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * Tapping anywhere on the home header passes the group itself to onContact, whose ID matches
	 * no button, so the full contact dialog opens.
	 */
	protected void addHeaderBar() {
		ViewGroup viewgroup = (ViewGroup) findViewById(R.id.homeHeader);
		setHeaderImage(viewgroup);
		viewgroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onContact(v);
			}
		});
	}

	/**
	 * Uses the home brand's header bitmap, or the bundled login_header image when the brand has
	 * none; nothing happens when the header or the home brand is null.
	 */
	protected void setHeaderImage(ViewGroup header) {
		if (header != null && _brandConfig != null) {
			Bitmap headerimg = null;
			BitmapDrawable drawable = null;
			headerimg = _brandConfig.getHeaderImage();
			if (headerimg != null)
				drawable = new BitmapDrawable(getResources(), headerimg);
			if (drawable == null) {
				drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
						R.drawable.login_header));
			}
			if (drawable != null) {
				ImageView image = (ImageView) header.findViewById(R.id.headerimage);
				image.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Declared last but assigned in the constructor; every image load in this class goes through
	 * it.
	 */
	RequestManager glide = null;
}
