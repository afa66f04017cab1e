/*
 * Hosts a WebView that loads a URL from the launching intent with session and locale headers,
 * shows a loading dialog and progress bar while pages load, and turns special links into native
 * actions. onCreate configures the view, clears session cookies and starts the load; the chrome
 * client drives the progress bar and answers geolocation prompts and JavaScript alerts with
 * dialogs. The nested SAWebViewClient sends tel, mailto, sms, market and app-package links to
 * intents or app handlers, runs a background rebranding request for links containing "Rebrand",
 * and finishes the activity for "exitwebview". The isCanceled flag, set in onPause and cleared in
 * onResume, stops the loading dialog from being shown or dismissed and the rebrand request from
 * starting while the activity is paused.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SAWebView extends AppActivity {

	public static final String TAG = "WebView";

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes, handed to FlurryAgent as the continue-session
	 * window in onStart.
	 */
	private static final int FLURRY_MILLIS = 30 * 60 * 1000;

	protected BrandingInformation _brandConfig = null;
	protected boolean showArea = false;
	protected boolean showHeader = true;
	boolean popupMenu;
	protected SearchProvider server = null;
	protected int viewType;

	/**
	 * True between onPause and onResume; checked before showing or dismissing the loading dialog
	 * and before starting the rebrand request.
	 */
	private boolean isCanceled = false;

	ProgressBar progressBar;
	WebView webView;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, and the dialog theme, when
		// showAsDialog asks for it, is likewise applied before the layout is inflated.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		boolean showAsDialog = getIntent().getBooleanExtra("showAsDialog",
				false);
		if (showAsDialog) {
			setTheme(android.R.style.Theme_Dialog);
		}
		setContentView(R.layout.sa_webview);

		_brandConfig = SearchProvider.getHomeBrand();
		server = SearchProvider.getInstance();
		viewType = ProjectUtil.getAreaViewDataType();

		String url = getIntent().getStringExtra("url");
		url = ProjectUtil.replaceclientVaiables(url);
		showArea = getIntent().getBooleanExtra("area", false);
		showHeader = getIntent().getBooleanExtra("header", true);
		if (showHeader) {
			addHeaderBar();
		} else {
			findViewById(R.id.HeaderBar).setVisibility(View.GONE);
		}
		String popup = getIntent().getStringExtra("popup");

		Log.i("URL", "" + url);
		CrashReporter.logCrashLyticsLog(url);
		// popupMenu stays false unless this extra is present; Boolean.parseBoolean yields true
		// only for "true" in any case, and onCreateOptionsMenu shows nothing without it.
		if (popup != null) {
			popupMenu = Boolean.parseBoolean(popup);
		}
		webView = ((WebView) findViewById(R.id.webview));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		webView.setInitialScale(100);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The page starts hidden; the chrome client and onPageFinished make it visible once
		// loading completes.
		webView.setVisibility(View.INVISIBLE);
		setChromeClient(webView);
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setMessage(getString(R.string.loading));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		webView.setWebViewClient(new SAWebViewClient(this));
		webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		// Down and up touches pull focus to the WebView; returning false leaves the event for the
		// WebView's own handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Session cookies are dropped before the first load while persistent cookies are kept.
		removeOldSessionCookie();

		webView.requestFocusFromTouch();

		// The stored tgt and st values become custom headers only when present, and
		// Accept-Language always carries the app locale. These headers go with this first load
		// only; the loadUrl call in shouldOverrideUrlLoading passes none.
		Map<String, String> reqHeaders = new HashMap<String, String>();
		String tgt = ProjectUtil.readPrefStringParam(
				ProjectUtil.appContext, "tgt");
		String st = ProjectUtil.readPrefStringParam(
				ProjectUtil.appContext, "st");
		if (tgt != null) {
			reqHeaders.put("X-LORRANIX-TGT", tgt);
		}
		if (st != null) {
			reqHeaders.put("X-LORRANIX-ST", st);
		}
		// Send the Locale header as well
		reqHeaders.put("Accept-Language", ProjectUtil.getAppLocale());

		webView.loadUrl(url, reqHeaders);
	}

	/**
	 * createInstance must exist before sync is called; sync pushes the cookie removal to storage.
	 */
	private void removeOldSessionCookie() {
		CookieSyncManager cookieSyncMngr = CookieSyncManager
				.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieSyncMngr.sync();
	}

	protected void setChromeClient(WebView view) {

		// The client is installed on the webView field, not the view parameter. At 100 percent the
		// bar hides and the page shows; any lower value shows the bar and sets the page GONE, so a
		// page is visible only after a full load.
		webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
					webView.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(ProgressBar.VISIBLE);
					webView.setVisibility(View.GONE);
				}
			}

			// Permission for Geo Location
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				new AlertDialog.Builder(SAWebView.this)
						.setMessage(origin)
						.setPositiveButton(R.string.dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The third argument false means the answer is not
										// retained, so the next request from the same origin
										// prompts again; cancelling the dialog counts as a
										// refusal.
										callback.invoke(origin, true, false);
									}
								})
						.setNegativeButton(R.string.dialog_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										callback.invoke(origin, false, false);
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										callback.invoke(origin, false, false);
									}
								}).create().show();
			}

			// onAlert from JS
			public boolean onJsAlert(android.webkit.WebView view, String url,
					String message, final JsResult result) {
				new AlertDialog.Builder(SAWebView.this)
						.setTitle(getString(R.string.message_str))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				// Returning true tells the WebView the alert is handled here; result.confirm on OK
				// lets the page's script continue, and the dialog cannot be cancelled, so OK is
				// the only way out.
				return true;
			}
		});

		// The geolocation database path is the app's own data directory, built from the package
		// name.
		webView.getSettings().setGeolocationDatabasePath(
				"/data/data/" + getApplicationContext().getPackageName());

	}

	/**
	 * Chooses a light or dark back arrow to suit the header color, then loads the branding master
	 * image, or the plain image when there is no master. The last-modified value is appended as a
	 * timestamp parameter, so the URL differs for each version of the image. With no image the URL
	 * stays null and Glide shows the bundled login header through fallback. The local _brandConfig
	 * here shadows the field.
	 */
	protected void addHeaderBar() {
		ViewGroup hdview = (ViewGroup) findViewById(R.id.HeaderBar);
		if (hdview != null) {
			BrandingInformation _brandConfig = SearchProvider.getHomeBrand();
			if (_brandConfig != null) {
				View headerBackView = findViewById(R.id.headerBackAction);
				if (headerBackView != null
						&& headerBackView instanceof ImageView) {
					if (ProjectUtil.isDarkColor(_brandConfig.getHeaderColor()))
						((ImageView) headerBackView)
								.setImageResource(R.drawable.header_back);
					else
						((ImageView) headerBackView)
								.setImageResource(R.drawable.header_back_dark);
				}
				hdview.setBackgroundColor(_brandConfig.getHeaderColor());
				String imgURL = null;
				BrandingInfo binfo = _brandConfig.getBrinfoXmlObject();
				BrandInfoImage headerImage = null;
				if (binfo != null) {
					headerImage = binfo.getMasterImage();
				}
				if (headerImage == null && binfo != null) {
					headerImage = binfo.getImage();
				}
				if (headerImage != null) {
					String timeStamp = headerImage.getLastModifed();
					imgURL = headerImage.getImageURLWithHeightAndWidth()
							+ "&timestamp=" + timeStamp;
				}
				ImageView imageView = (ImageView) hdview
						.findViewById(R.id.headerimage);
				Log.i("URL", "" + imgURL);
				Glide.with(this).load(imgURL).fallback(R.drawable.login_header)
						.into(imageView);
			}
			// The header bar becomes visible even when no brand is configured.
			hdview.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
	}

	@Override
	public void onPause() {
		super.onPause();
		isCanceled = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isCanceled = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// Detect when the back button is pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Back key pressed
			webView.goBack();
			return true;

		}

		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu appears unless the popup extra was true.
		if (!popupMenu) {
			return false;
		}

		if (showArea) {

			menu.add(0, 2, 0, "Area").setIcon(R.drawable.area);
			// The Area hint toast shows only while the login count is below 3, that is for counts
			// 0, 1 and 2.
			int counter = RatingAppUtil.getLoginCount(this);
			if (counter < 3) {
				Toast toast = Toast.makeText(this,
						getResources().getString(R.string.area_toast_prompt),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		menu.add(0, 1, 0, "Home").setIcon(R.drawable.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Item ids match those added in onCreateOptionsMenu: 2 is Area and 1 is Home; any other id
		// returns false.
		switch (item.getItemId()) {

		case 2:
			ProjectUtil.setAreaViewDataType(ProjectUtil.getAreaView(viewType));
			ProjectUtil.displayAreaViewDialog(SAWebView.this, viewType, 0);
			return true;

		case 1:
			ProjectUtil.goHome(SAWebView.this);
			return true;
		}

		return false;

	}

	class SAWebViewClient extends WebViewClient {

		Activity act;
		/**
		 * Set after the first page finishes, so history is cleared once and that first finished
		 * page becomes the bottom of the back stack for onKeyDown.
		 */
		private boolean historyCleared = false;

		public SAWebViewClient(Activity act) {
			this.act = act;
		}

		/**
		 * Asks the user whether to continue despite the SSL error.
		 */
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(act);
			int errorID = R.string.sslerr_generic;
			Log.i(TAG, "SSL Error:" + error.toString());
			// Error codes not listed here keep the generic message.
			switch (error.getPrimaryError()) {
			case SslError.SSL_DATE_INVALID:
				errorID = R.string.sslerr_dateinvalid;
				break;
			case SslError.SSL_EXPIRED:
				errorID = R.string.sslerr_expired;
				break;
			case SslError.SSL_IDMISMATCH:
				errorID = R.string.sslerr_idmismatch;
				break;
			case SslError.SSL_NOTYETVALID:
				errorID = R.string.sslerr_notyetvalid;
				break;
			case SslError.SSL_UNTRUSTED:
				errorID = R.string.sslerr_untrusted;
				break;
			}
			dialog.setTitle(com.lorranix.android.lib.R.string.sslerr_dialog_title);
			dialog.setMessage(errorID);
			dialog.setPositiveButton(R.string.dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The handler gets exactly one answer: yes proceeds with the load,
							// while no and cancelling the dialog both cancel it.
							handler.proceed();
						}
					});
			dialog.setNegativeButton(R.string.dialog_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					handler.cancel();
				}
			});
			dialog.create().show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("WebURL:", url);
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				act.startActivity(intent);
				return true;
			}

			if (url.startsWith("mailto:") || url.startsWith("sms:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				act.startActivity(intent);
				return true;
			}

			// Web links load in this same view without the session headers sent in onCreate.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				view.loadUrl(url);
				return false;

			}
			String scheme = Uri.parse(url).getScheme();
			// Market Url - For any app
			if (scheme.equals("market")) {
				// The text after the first '?' is parsed as query parameters; with no '?', indexOf
				// gives -1 and the whole URL is parsed.
				String chracteristics = url.substring(url.indexOf("?") + 1);
				Map<String, String> filters = ProjectUtil
						.getQueryMap(chracteristics);
				ProjectUtil.processExtraData(url, filters, SAWebView.this);
				return true;
			}
			// App feature URL
			if (url.startsWith(getApplicationContext().getPackageName())) {

				Uri uri = Uri.parse(url);
				String queryStr = null;
				if (uri != null) queryStr = uri.getQuery();
				// Rebuilds the query as key=value pairs, each value URI-encoded and joined by '&',
				// then drops the trailing '&', so {q=a b} becomes "q=a%20b"; pair order follows
				// the map's key set.
				StringBuilder parms = new StringBuilder();
				if (queryStr != null) {
					Log.i(TAG, queryStr);
				}
				if (url != null) {
					Log.i(TAG, url);
				}
				Map<String, String> params = ProjectUtil.getQueryMap(url);
				Set<String> set = null;
				if (params != null)
					set = params.keySet();
				if (set != null && set.size() > 0) {
					for (String string : set) {
						parms.append(string);
						parms.append("=");
						parms.append(Uri.encode(params.get(string)));
						parms.append("&");
					}
				}
				String parmsenc = parms.length() > 0
						? parms.substring(0, parms.length() - 1) : "";
				// action names the endpoint for the rebrand request and is null when the URL has
				// no action parameter.
				String actionURL = params != null ? params.get("action") : "";
				if (url.contains("Rebrand")) {
					// doneLoading covers three outcomes: no response shows a connection error, a
					// response without an error shows its message (or the login success text) and
					// refreshes the home screen, and an error clears the secure session id and
					// shows its message. Each dialog finishes the activity when dismissed.
					SearchRunnable runnable = new SearchRunnable(
							SAWebView.this, 1) {
						Response res = null;

						@Override
						protected void doneLoading() {
							com.lorranix.android.xml.Error error = null;
							if (res != null) {
								error = res.getError();
							}
							String msg = null;
							if (res != null)
								msg = res.getMessage();
							if (res == null) {
								ProjectUtil.doAlertDialog(
										getString(R.string.connection_error),
										SAWebView.this,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												SAWebView.this.finish();
											}
										});
								return;
							} else if (error == null) {
								FlurryLogger
										.logFlurryEvent(
												"01- Bio Page Branding",
												"Bio Page Branding Response",
												msg != null ? msg : "");
								ProjectUtil
										.doAlertDialog(
												msg == null ? getString(R.string.successful_login)
														: msg,
												SAWebView.this,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
														ProjectUtil
																.refreshHomeScreen(
																		res,
																		SAWebView.this);
														SAWebView.this.finish();
													}
												});
								return;
							} else if (error != null) {
								DataProvider.SECURE_LOGIN_SESSION_ID = null;
								FlurryLogger
										.logFlurryEvent(
												"01- Bio Page Branding",
												"Bio Page Branding Response",
												error.getErrorMessage());
								ProjectUtil
										.doAlertDialog(
												error.getErrorMessage(),
												SAWebView.this,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
														SAWebView.this.finish();
													}
												});
								return;
							}
						}

						@Override
						protected void doSearch() {
							res = SAWebView.this.server.webAuthenticateConform(actionURL,
									parmsenc);

						}
					};

					// While paused the request is not started, yet the link is still consumed by
					// returning true.
					if (!isCanceled) {
						if (pd.isShowing()) {
							pd.dismiss();
						}
						runnable.go();
					}
					return true;
				}
				// Any other app-package link goes to processExtraData with its parsed parameters.
				if (url.contains("exitwebview")) {
					SAWebView.this.finish();
					return true;
				} else {
					ProjectUtil.processExtraData(url, params, SAWebView.this);
					return true;
				}
			}

			return false;

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if ((pd != null) && !isCanceled)
				pd.show();
		}

		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "Page finished: " + url);
			if (pd != null && !isCanceled) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
			if (!historyCleared) {
				view.clearHistory();
				historyCleared = true;
			}
			progressBar.setVisibility(ProgressBar.GONE);
			// The page is shown again 100 ms after finishing; TimerTask runs off the UI thread, so
			// the visibility change is posted back with runOnUiThread.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.setVisibility(View.VISIBLE);
						}
					});
				}
			}, 100l);
		}
	}

}
