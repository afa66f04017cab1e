/*
 * Runs the app's launch screen. It first sets up shared static state (database, server client,
 * screen metrics, client variables and crash handlers), then asks for location and phone-state
 * permissions, and then reads stored identity values. From there it chooses one of three server
 * flows: requesting a GUID, registering, or logging in. Each flow is a SearchRunnable started with
 * go(): its doSearch makes up to three server calls and keeps the result in the task's own field,
 * and its doneLoading then reads that field. The activity fields mGuid, mPhoneNumber, mEmail,
 * mDeviceID, mAppVersion, mParameterMap and mServer are shared by all the tasks. Calls run in this
 * order: loadOnCreate, permission callback, continueWithNetworkCheck, onloadData, then getGuid
 * leading to continueToRegistration, or continueToLogin leading to openHomeScreen.
 */
package com.lorranix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import me.leolin.shortcutbadger.ShortcutBadger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.BrandProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.BuildConfig;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.util.RequestPermissionHandler;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppLauncher extends AppActivity implements GPSCallback {

	protected final static String TAG = "AppLauncher";

	/**
	 * Identity values sent with every server call. The device id and app version are read in
	 * loadOnCreate, phone and email come from prefs or the device, and mGuid comes from prefs or
	 * from getGuid.
	 */
	private String mGuid, mPhoneNumber, mEmail, mDeviceID, mAppVersion;

	private SearchProvider mServer;

	/**
	 * Parameters of the launching URI. continueToLogin reads its "type" entry and turns the whole
	 * map back into a referrer query string.
	 */
	private Map<String, String> mParameterMap;
    private GPSManager mGpsManager;

    /**
     * Kept in a field so that onRequestPermissionsResult reaches the same handler that issued
     * requests 101 and 102.
     */
    RequestPermissionHandler mRequestPermissionHandler;

	/**
	 * this runs before onCreate
	 */
	public AppLauncher() {
		// Set while the object is constructed, before onCreate; initParams later sets it to
		// "RUNNING".
		DataProvider.APPLICATION_STATE = "STARTING";
	}

    /**
     * clean-up
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

    /*
     * initializes the app and loads the splash
     *
	 * (non-Javadoc)
	 * @see com.lorranix.android.AppActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ProjectUtil.initApp(this);
		loadOnCreate();
	}

	private void loadOnCreate() {
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		initCrashLytics();
		// initilize and load variables
		initParams();

		// read Device_ID
		mDeviceID = ProjectUtil.getDeviceID(this);

		// read App-Version
		mAppVersion = ProjectUtil.getAppVersion(this);

        // onGPSUpdate has an empty body, so the location obtained through this manager is not
        // acted on in this activity.
        mGpsManager = new GPSManager();

		// doing Stuff
		mServer = SearchProvider.getInstance();
		// Falls back to the context-taking factory when the no-argument getInstance has no
		// instance to return.
		if (mServer == null) {
			mServer = SearchProvider.getInstance(getApplicationContext());
		}

		// The launching URI's encoded query is split into parameters first; getQueryMap then
		// decodes each value once. With no URI data, the map is built from null.
		Uri applinkQ = getIntent().getData();
		String query = null;
		if (applinkQ != null) {
			query = applinkQ.getEncodedQuery();
		}
		mParameterMap = ProjectUtil.getQueryMap(query);

		// Must run before any login or registration task, because those send DEVICE_HEIGHT and
		// DEVICE_WIDTH and build splash image URLs from them.
		updateDeviceMetrics();
		printExtras(getIntent());

		// Location is requested with code 102. Both outcomes go on to the network check, so a
		// denial only skips the last-known-location lookup.
		final List<RequestPermissionHandler.PermissionAndExplanation> permissions = new ArrayList<>();
		permissions.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, null));
		mRequestPermissionHandler = new RequestPermissionHandler();
		mRequestPermissionHandler.requestPermission(this, permissions, 102, new RequestPermissionHandler.RequestPermissionListener() {
			@Override
			public void onSuccess() {
				continueWithNetworkCheck();
                mGpsManager.getBestLastKnownLocation(AppLauncher.this);
			}
			@Override
			public void onFailed() {
				continueWithNetworkCheck();
			}
		});
	}

	/**
	 * Tries the device for the phone number only when the "phonenumberstatus" flag is unset and
	 * the stored phone is null or at most 5 characters long. For example, a stored "12345" (5
	 * characters) triggers the lookup, while "123456" goes straight to onloadData.
	 */
	public void continueWithNetworkCheck() {
		// DONT run this offline
		if (!checkConnections()) {
			ProjectUtil.doAlertDialog(getString(R.string.no_connection), this, true);
		} else {
			boolean phonenumber = ProjectUtil.readPrefBoolParam(this, "phonenumberstatus");
			mPhoneNumber = ProjectUtil.readPrefStringParam(this, "phone");
			mEmail = ProjectUtil.readPrefStringParam(this, "email");

			if (!phonenumber && (mPhoneNumber == null || mPhoneNumber.length() <= 5)) {
				if (RequestPermissionHandler.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
					mPhoneNumber = ProjectUtil.getPhoneNumber(this);
					// A missing number becomes "", so later server calls receive an empty string
					// instead of null.
					if (mPhoneNumber == null) {
						mPhoneNumber = "";
					}
					mEmail = ProjectUtil.getDeviceEmail(this);
					// Only values longer than 5 characters are saved. The status flag is still set
					// to true afterwards, so a short or empty phone number is not looked up again
					// on the next launch.
					if (mEmail != null && mEmail.length() > 5) {
						ProjectUtil.updatePrefStringParam(this, "email", mEmail);
					}
					if (mPhoneNumber != null && mPhoneNumber.length() > 5)
						ProjectUtil.updatePrefStringParam(this, "phone", mPhoneNumber);
					ProjectUtil.updatePrefBoolParam(this, "phonenumberstatus", true);
					onloadData();
				} else {
					// Phone-state permission is requested with code 101, together with a privacy
					// explanation. On denial, onloadData proceeds with whatever phone and email
					// were read from prefs.
					final List<RequestPermissionHandler.PermissionAndExplanation> permissions = new ArrayList<>();
					permissions.add(new RequestPermissionHandler.PermissionAndExplanation(getString(R.string.phone_per_title), Manifest.permission.READ_PHONE_STATE, getString(R.string.privacy_note)));
					mRequestPermissionHandler.requestPermission(this, permissions, 101, new RequestPermissionHandler.RequestPermissionListener() {
						@Override
						public void onSuccess() {
							mPhoneNumber = ProjectUtil.getPhoneNumber(AppLauncher.this);
							if (mPhoneNumber == null) {
								mPhoneNumber = "";
							}
							mEmail = ProjectUtil.getDeviceEmail(AppLauncher.this);
							if (mEmail != null && mEmail.length() > 5) {
								ProjectUtil.updatePrefStringParam(AppLauncher.this, "email", mEmail);
							}
							if (mPhoneNumber != null && mPhoneNumber.length() > 5)
								ProjectUtil.updatePrefStringParam(AppLauncher.this, "phone", mPhoneNumber);
							ProjectUtil.updatePrefBoolParam(AppLauncher.this, "phonenumberstatus", true);
							onloadData();
						}

						@Override
						public void onFailed() {
							onloadData();
						}
					});
				}
			} else {
				onloadData();
			}
		}
	}

	/**
	 * Passes the result on so the handler can call the listener registered for that request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Exceptions thrown during crash-reporter setup are logged and swallowed, so launch continues
	 * without it.
	 */
	public void initCrashLytics(){
		try{
			if(BuildConfig.enableCrashlytics) {
				Fabric.with(this, new Crashlytics());
			}
		}
		catch (Exception e){
            Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Does not store the new intent; instead it reruns the whole launch sequence from
	 * loadOnCreate.
	 */
	@Override
	public void setIntent(Intent newIntent) {
		loadOnCreate();
	}
	/**
	 * Clears the launcher badge. When the intent carries extras, it also lowers the stored
	 * "notificationcount" by one and logs each key and value.
	 */
	private void printExtras(Intent intent){
		ShortcutBadger.with(getApplicationContext()).count(0);
		Bundle extra = intent != null ? intent.getExtras() : null;
		if (extra != null) {
			int nc = ProjectUtil.readPrefIntParam(getApplicationContext(), "notificationcount");
			ProjectUtil.updatePrefIntParam(getApplicationContext(), "notificationcount", nc-1);
			for (String key : extra.keySet()) {
				Log.i("NotificationService", key + "=" + extra.get(key) + "\n");
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		printExtras(intent);
	}

	/**
	 * couple of checks
	 *
	 * @return boolean
	 */
	private boolean checkConnections() {
		return checkNetworkConnections();
	}

	/**
	 * checks if the connection is okay
	 *
	 * @return boolean
	 */
	private boolean checkNetworkConnections() {
		return isConnected();
	}

	/**
	 * Chooses the flow. A GUID with accepted terms goes to login, no GUID goes to getGuid (which
	 * then registers), and a GUID without accepted terms goes to registration.
	 */
	private void onloadData() {
		// Resets the shared rating-dialog flag before each data load.
		ProjectUtil.isRateDialogueShown = false;
		// check guid status and write to file if necessary
		mGuid = ProjectUtil.getGuid(this, true);

		Boolean termsOfUse = ProjectUtil.readPrefBoolParam(this, "terms");

		// determine view to be loaded
		if (mGuid != null && termsOfUse) {
			// continue to login
			continueToLogin();
		} else if (mGuid == null) {
			// continue to registration
			getGuid();
		} else {
			// continue to registration ( from Guid )
			continueToRegistration();
		}
	}

	/**
	 * Login task. doSearch works out a referrer, optionally re-brands the user, then logs in.
	 * doneLoading stores branding values and either opens the home screen or shows an error.
	 */
	private void continueToLogin() {
		final Activity parent = this;
		SearchRunnable task = new SearchRunnable(this, 0, getString(R.string.loading)) {
			Response loginResponse = null;
			String echo = null;

			protected void setupSplash() {
				parent.setContentView(R.layout.splash);
				String selectedColor = ProjectUtil.readPrefStringParam(parent, "splashbg");
				AppLauncher.this.findViewById(R.id.splashviewLayout).setBackgroundColor(selectedColor != null ? Color.parseColor(selectedColor) : AppLauncher.this.getResources().getColor(R.color.app_background));
				((TextView) AppLauncher.this.findViewById(R.id.SplashText)).setText(R.string.loading);

				ImageView v = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);
				final String url = ProjectUtil.readPrefStringParam(parent, "splashimg");
				if (v != null) {
					// The image size is the screen height minus the status bar, plus the width.
					// For example, height 1920, status bar 72 and width 1080 give
					// "&height=1848&width=1080".
					final String completeURL = url + "&height=" + (ProjectUtil.DEVICE_HEIGHT - ProjectUtil.getStatusBarHeight(AppLauncher.this.getApplicationContext())) + "&width=" + ProjectUtil.DEVICE_WIDTH;
					Log.i("Image Download - Login:", completeURL);
					Glide.with(parent).load(completeURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(v);
					final ImageView vh = v;
					// A second Glide load fetches the same URL as a Bitmap and sets it on the view
					// as a BitmapDrawable once it is ready.
					Glide.with(parent).load(completeURL).asBitmap().into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
							Drawable d = new BitmapDrawable(parent.getResources(), bitmap);
							vh.setImageDrawable(d);
						}
					});
				}
			}

			// echo holds REFERRER as read at the start of doSearch. If it was null then but is set
			// now, login is restarted so the new referrer is sent; otherwise a null response shows
			// an error dialog.
			protected void doneLoading() {
				// re-do the call
				String referrer = ProjectUtil.readPrefStringParam(parent, "REFERRER");
				if (null == echo && null != referrer) {
					continueToLogin();
					return;
				} else if (loginResponse == null) {
					Log.i(TAG, "Login failed.. Check the error log");
					ProjectUtil.doAlertDialog(AppLauncher.this.getString(R.string.unexpected_error), parent, true);
					return;
				}

				Log.i(TAG, "Login Successful.. Going to HomeScreen");
				BrandingInfo brinfo = loginResponse != null ? loginResponse.getBrinfo() : null;
				String selectedColor = brinfo != null ? brinfo.getSplashBackgroundColor() : null;
				if (selectedColor != null) {
					ProjectUtil.updatePrefStringParam(parent, "splashbg", selectedColor);
				}
				if (null != echo) {
					ProjectUtil.clearPrefParam(parent, "REFERRER");
				}
				// The last-modified timestamp is appended so that a changed image gets a new URL,
				// and Glide's URL-keyed disk cache then fetches it again.
				String splashImage = loginResponse.getMainMenu().getLoginSplashImage().getImageURL();
				if (splashImage != null) {
					splashImage += "&timestamp=" + loginResponse.getMainMenu().getLoginSplashImage().getLastModifed();
					ProjectUtil.updatePrefStringParam(parent, "splashimg", splashImage);
				}

				// App launched event
				String brName = "";
				if (loginResponse.getBrinfo() != null)
					brName = loginResponse.getBrinfo().getName();
				FlurryLogger.logFlurryEvent("01-1st Installs & Upgrade", "App Launch", brName);
				FlurryLogger.logFlurryEvent("01-App Sessions", "App Sessions All Users", brName);
				// The extra session event is logged only when a stored SECURE_SESSION value is
				// longer than 10 characters.
				String secureSession = ProjectUtil.readPrefStringParam(parent, "SECURE_SESSION");
				if (secureSession != null && secureSession.length() > 10) {
					FlurryLogger.logFlurryEvent("01-App Sessions", "App Session Totals -All Pro Users", brName);
				}

				// An authenticated response copies the current _jsessionid into
				// SECURE_LOGIN_SESSION_ID, and an unauthenticated one clears it. When there is no
				// Authenticate block, the value is left as it was.
				Authenticate auth = loginResponse.getAuthenticate();
				if (auth != null) {
					if (auth.isAuthenticated()) {
						DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
					} else {
						DataProvider.SECURE_LOGIN_SESSION_ID = null;
					}
				}

				openHomeScreen();
			}

			@Override
			protected void doSearch() {
                // Intent extras (minus the browser application id) are joined as "key=value&". For
                // example, {textcode=AB, x=1} gives "textcode=AB&x=1&", in keySet order.
                StringBuilder intent_referrer = null;
				Bundle extras = AppLauncher.this.getIntent().getExtras();
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				if (extras != null) {
					intent_referrer = new StringBuilder();
					extras.remove("com.android.browser.application_id");
					for (String key : extras.keySet()) {
						intent_referrer.append(key).append("=").append(extras.get(key)).append("&");
					}
				}
				String referrer = ProjectUtil.mapToQueryString(mParameterMap);
				Log.i(TAG, "referrer from intents: " + intent_referrer);
				Log.i(TAG, "referrer from non intents: " + referrer);
                Log.i(TAG, "referrer from install: " + echo);

				// Referrer priority: the intent string if it contains "textcode" or "bcode"
				// (case-insensitive); otherwise the URI parameter string; and, if that is null,
				// the stored install referrer echo.
				if (intent_referrer != null && (intent_referrer.toString().toLowerCase().contains("textcode") || intent_referrer.toString().toLowerCase().contains("bcode")))
					referrer = intent_referrer.toString();
                if(referrer == null && echo != null)
                    referrer = echo;

                // "type" is split on commas, and each entry equal to RE_BRAND triggers one
                // re-brand call. type=RE_BRAND,OTHER makes one call; RE_BRAND listed twice makes
                // two.
                String argType = null;
                if (mParameterMap != null) {
                    argType = mParameterMap.get("type");
                }

                String[] types = null;
                if (argType != null){
                    types = argType.split(",");
                }

                if(types != null && types.length > 0) {
                    for (int i=0; i < types.length;i++) {
                        if ("RE_BRAND".equalsIgnoreCase(types[i])) {
                            if (referrer != null) {
                                int sigAppId = ProjectUtil.getSignatureAppId(null);
                                mServer.reBrandUserWithEchoParams(referrer, mDeviceID, mGuid, sigAppId);
                            }
                        }
                    }
                } else {
                    // Without a type parameter, re-branding happens only when the referrer
                    // mentions "textcode" or "bcode".
                    if (referrer != null && (referrer.toLowerCase().contains("textcode") || referrer.toLowerCase().contains("bcode"))) {
                        int sigAppId = ProjectUtil.getSignatureAppId(null);
                        mServer.reBrandUserWithEchoParams(referrer, mDeviceID, mGuid, sigAppId);
                    }
                }

				// Up to three login attempts, stopping at the first non-null response; if all
				// three return null, loginResponse stays null and doneLoading shows an error.
				for (int i = 0; i < 3; i++) {
                    if (loginResponse != null) break;
					Log.i(TAG, "login user:" + (i + 1));
					loginResponse = mServer.loginActionNew("Login.action", mGuid, mPhoneNumber, "", mEmail, mAppVersion, mDeviceID, ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
				}
			}
		};
		task.go();
	}

	/**
	 * registers the user and continues to the home screen with the terms of use
	 */
	private void continueToRegistration() {
		final Activity parent = this;
		SearchRunnable task = new SearchRunnable(this, 0, getString(R.string.loading)) {
			Response registrationResponse = null;
			String echo = null;

			protected void setupSplash() {
				parent.setContentView(R.layout.splash);
				String selectedColor = ProjectUtil.readPrefStringParam(parent, "splashbg");
				String imgUrl = ProjectUtil.readPrefStringParam(parent, "splashimg");
				AppLauncher.this.findViewById(R.id.splashviewLayout).setBackgroundColor(selectedColor != null ? Color.parseColor(selectedColor) : AppLauncher.this.getResources().getColor(R.color.app_background));
				ImageView v = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);
				((TextView) AppLauncher.this.findViewById(R.id.SplashText)).setText(R.string.loading);

				if (v != null) {
					// Uses the same URL and height formula as the login splash.
					final String completeURL = imgUrl + "&height=" + (ProjectUtil.DEVICE_HEIGHT - ProjectUtil.getStatusBarHeight(AppLauncher.this.getApplicationContext())) + "&width=" + ProjectUtil.DEVICE_WIDTH;
					Log.i("Image Download - Reg:", completeURL);
					Glide.with(parent).load(completeURL).diskCacheStrategy(DiskCacheStrategy.ALL).into(v);
					final ImageView vh = v;
					Glide.with(parent).load(completeURL).asBitmap().into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
							Drawable d = new BitmapDrawable(parent.getResources(), bitmap);
							vh.setImageDrawable(d);
						}
					});
				}
			}

			protected void doneLoading() {
				// re-do the call
				String referrer = ProjectUtil.readPrefStringParam(parent, "REFERRER");
				if (null == echo && null != referrer) {
					continueToLogin();
					return;
				} else if (registrationResponse == null) {
					Log.i(TAG, "Registration failed.. Check the error log");
                    ProjectUtil.doAlertDialog(AppLauncher.this.getString(R.string.unexpected_error), parent, true);
					return;
				}

				Log.i(TAG, "Registration Successful.. Going to HomeScreen");
				BrandingInfo brinfo = registrationResponse != null ? registrationResponse.getBrinfo() : null;
				String selectedColor = brinfo != null ? brinfo.getSplashBackgroundColor() : null;
				if (selectedColor != null) {
					ProjectUtil.updatePrefStringParam(parent, "splashbg", selectedColor);
				}
				// Unlike the login splash, the new image is also loaded into the view here at
				// once, sized with the full DEVICE_HEIGHT without subtracting the status bar.
				String splashImage = registrationResponse.getMainMenu().getLoginSplashImage().getImageURL();
				if (splashImage != null) {
					splashImage += "&timestamp=" + registrationResponse.getMainMenu().getLoginSplashImage().getLastModifed();
					ProjectUtil.updatePrefStringParam(parent, "splashimg", splashImage);
					ImageView v = (ImageView) AppLauncher.this.findViewById(R.id.SplashView);
					String completeURL = splashImage
							+ "&height=" + ProjectUtil.DEVICE_HEIGHT
							+ "&width="  + ProjectUtil.DEVICE_WIDTH;
					Glide.with(parent).load(completeURL).fallback(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.ALL).into(v);
				}

				if (null != echo) {
					ProjectUtil.clearPrefParam(parent, "REFERRER");
				}
				openHomeScreenWithTermsOfUse();
			}

			@Override
			protected void doSearch() {
				// Registration retries up to three times and stops at the first non-null response;
				// REFERRER is read first so doneLoading can detect a referrer that arrived during
				// the calls.
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				for (int i = 0; i < 3; i++) {
					if (registrationResponse != null) {
						break;
					}
					Log.i(TAG, "Registering user:" + (i + 1));
					registrationResponse = mServer.loginActionNew("Register.action", mGuid, mPhoneNumber, "", mEmail, mAppVersion, mDeviceID, ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
				}
			}
		};
		task.go();
	}
	
	/**
	 * Differs from openHomeScreen only in calling showHomeWithTermsOfUse with true. App config is
	 * taken from the response mServer kept from its last login call, not from the task's own
	 * response, and a new AppConfig replaces a missing one.
	 */
	private void openHomeScreenWithTermsOfUse() {
		if (isServerResponseOK()) {
			// setAppConfig
			AppConfig configurations = mServer.getLoginServerResp().getAppConfig();
			if (configurations == null)
				configurations = new AppConfig();
			ProjectUtil.APP_CONFIG = configurations;
			BrandProvider.getInstance().updateLoginSplash(this);	// force login splash, in case
			RatingAppUtil.handleAppVersionChange(this);
			RatingAppUtil.updateLoginCount(this);	// update login count for rating dialog
			ProjectUtil.showHomeWithTermsOfUse(this, true, getIntent().getData());
		} else {
			ProjectUtil.doAlertDialog(DataProvider.getLastError(), this, true);
		}
	}

	/**
	 * checks if the last server response carried no error code
	 *
	 * @return true if no error code was reported
	 */
	protected boolean isServerResponseOK() {
		// A null error code, or one shorter than 2 characters, counts as success. For example,
		// null or "0" passes, while "E1" shows the last error.
		String code = DataProvider.getLastErrorCode();
		return (null == code || code.length() < 2) ? true : false;
	}

	/**
	 * opens the home screen, or shows the last error if the server reported one
	 */
	protected void openHomeScreen() {
		if (isServerResponseOK()) {
			// setAppConfig
			AppConfig configurations = mServer.getLoginServerResp().getAppConfig();
			if (configurations == null)
				configurations = new AppConfig();
			ProjectUtil.APP_CONFIG = configurations;
			BrandProvider.getInstance().updateLoginSplash(this);	// force login splash, in case
			RatingAppUtil.handleAppVersionChange(this);
			RatingAppUtil.updateLoginCount(this);
			ProjectUtil.showHome(this, getIntent().getData());
		} else {
			ProjectUtil.doAlertDialog(DataProvider.getLastError(), this, true);
		}
	}

	/*
	 * requests a new GUID from the server and continues to registration
	 * 
	 */
	private void getGuid() {
		// Requests a GUID using task mode 1 instead of 0. doneLoading accepts it only if it is
		// longer than 5 characters, then saves it to prefs and external storage before
		// registering.
		SearchRunnable task = new SearchRunnable(this, 1, getString(R.string.loading)) {
			Response res = null;
			String echo = null;

			protected void doneLoading() {
				if (mGuid != null && mGuid.length() > 5) {
					if (null != echo) {
						ProjectUtil.clearPrefParam(AppLauncher.this, "REFERRER");
					}
					ProjectUtil.updatePrefStringParam(AppLauncher.this.getApplicationContext(), "guid", mGuid);
					ProjectUtil.writeGuidToExternalStorage(AppLauncher.this.getApplicationContext(), mGuid);
					continueToRegistration();
				} else {
					ProjectUtil.doAlertDialog(AppLauncher.this.getString(R.string.unexpected_error), AppLauncher.this, true);
				}
			}// end of doneloading

			protected void doSearch() {
				// Waits 500 ms before the first request, then reads REFERRER so it is passed to
				// getRequestGUID.
				SystemClock.sleep(500);
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");

				// The loop stops at the first non-null GUID even if it is 5 characters or fewer;
				// doneLoading then rejects that GUID with an error dialog.
				for (int i = 0; i < 3; i++) {
					if (mGuid != null)
						break;
					res = mServer.getRequestGUID(mPhoneNumber, mEmail, mDeviceID, mAppVersion, echo);
					mGuid = res != null ? res.getGuid() : null;
					Log.i(TAG, "GUID:" + mGuid);
				}
			}
		};
		task.go();
	}

	/**
	 *@return boolean if there the device is connected to the internet.
	 */
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network means offline. Both CONNECTED and CONNECTING count as online, so a
		// connection still being set up passes the check.
		NetworkInfo net = cm.getActiveNetworkInfo();
		if (net == null) {
			return false;
		}
		NetworkInfo.State network = net.getState();
		if (network == NetworkInfo.State.CONNECTED
				|| network == NetworkInfo.State.CONNECTING) {
			return true;
		}
		return false;
	}


	/**
	 * Sets up the shared statics that later calls depend on. The database instance must exist
	 * before the version check, because an upgrade resets its SQL cache.
	 */
	private void initParams() {
		ProjectUtil.initilizeSize(getString(R.string.home_template));
        ProjectUtil.loadSigAppId(this);
		mServer = SearchProvider.getInstance();
		if (mServer == null) {
			mServer = SearchProvider.getInstance(getApplicationContext());
		}

        // Load data dictionaries
		DataDictionary.initiate();

		// init the replacement device-specific vars
		DataProvider.clientVariables.put("{protocol}", getApplicationContext().getPackageName());

		// clear the cached server URLs
		ServerCache.clearURLsCash();

		// initialize schemaVersion
		ProjectUtil.SCHEMA_VERSION = getString(R.string.schema);

		ProjectUtil.RES_DOWNLOADING = BitmapFactory.decodeResource(getResources(), R.drawable.downloading_new);
		ProjectUtil.NO_PHOTO = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);

		// Initialize the database.
		DBhelper.instanciateDefaultInstace(this);
		if (ProjectUtil.isNewVersion(getApplicationContext())) {
			DBhelper.getDefaultInstace().resetSQLCache(); // clear the SQL cache after an upgrade
			// The stored version code is synced after the cache reset, so the next launch of the
			// same version does not reset it again.
			ProjectUtil.syncVersionCode(this);
		}

		// Set default theme if its null
		if(ProjectUtil.readPrefIntParam(this, "default_view_new", -1) == -1) {
			ProjectUtil.updatePrefIntParam(this, "default_view_new", Integer.parseInt(getString(R.string.default_view)));
		}

		DataProvider.APPLICATION_STATE = "RUNNING";

		// expose the stored agent id as a client variable
		String agentID = ProjectUtil.readPrefStringParam(this, "agentid");
		// {AGENTID} is added only when an agent id is stored; otherwise no such entry is put.
		if(agentID != null)
			DataProvider.clientVariables.put("{AGENTID}", agentID);

		startCrashLogging();
	}

	/**
	 * The current default uncaught-exception handler is passed into the CrashReporter that
	 * replaces it, along with the connectivity manager and application context.
	 */
	protected void startCrashLogging(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Connect the crash reporter to the default Java UncaughtExceptionHandler:
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(currentHandler, connectivityManager, getApplicationContext()));
	}

	/**
	 * Screen size in inches is worked out before the swap, so it does not depend on orientation.
	 * For example, 1080 by 1920 pixels at 420 dpi on both axes gives x ≈ 2.571 and y ≈ 4.571, so
	 * sqrt(6.61 + 20.90) ≈ 5.245.
	 */
	private void updateDeviceMetrics() {
		// calculate and set common metrics, making sure that larger dim is always considered the height
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        ProjectUtil.DEVICE_WIDTH = metrics.widthPixels;
        ProjectUtil.DEVICE_HEIGHT = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float x = (float)metrics.widthPixels/xdpi;
        float y = (float)metrics.heightPixels/ydpi;
        ProjectUtil.SCREE_SIZE_IN_INCHES = Math.sqrt((x*x) + (y*y));
        if (ProjectUtil.DEVICE_WIDTH > ProjectUtil.DEVICE_HEIGHT) {
            // An in-place XOR swap keeps the larger side as the height. For example, landscape
            // width 1920 and height 1080 become width 1080 and height 1920 after the three steps.
            ProjectUtil.DEVICE_WIDTH ^= ProjectUtil.DEVICE_HEIGHT;
            ProjectUtil.DEVICE_HEIGHT ^= ProjectUtil.DEVICE_WIDTH;
            ProjectUtil.DEVICE_WIDTH ^= ProjectUtil.DEVICE_HEIGHT;
        }
        // Publishes the normalized size and the device model as the {height}, {width} and {model}
        // placeholders, next to {protocol} and {AGENTID} from initParams.
        DataProvider.clientVariables.put("{height}", String.valueOf(ProjectUtil.DEVICE_HEIGHT));
        DataProvider.clientVariables.put("{width}",String.valueOf(ProjectUtil.DEVICE_WIDTH));
        DataProvider.clientVariables.put("{model}", Build.MODEL);
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Location updates are ignored in this activity.
     */
    @Override
    public void onGPSUpdate(Location location) {}

}
