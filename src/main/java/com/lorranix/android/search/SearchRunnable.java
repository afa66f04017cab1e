package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.AdProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for a background server call. go() shows a progress dialog or splash, runs doSearch() on a
 * worker thread under a one-minute watchdog, then posts doneLoading() to the thread that called
 * go().
 */
public abstract class SearchRunnable implements View.OnClickListener {
	private Timer			_watchdogTimer;
	public boolean			running;

	private boolean _isError = false;

	// Set once this instance's watchdog fires; a new instance does not clear it.
	private volatile boolean _timedOut = false;

	private final Activity	_parentHandle;
	private Handler			_mainCallback;

	private static final int TIMEOUT = 60000;	//1min timeout
	private String _splashText;
	// Space reserved for other splash elements when computing the ad height.
	private static final int MISC_HEIGHT = 100;

	/**
	 * Static, so cancelSplash() from anywhere stops every pending search from posting doneLoading;
	 * each new instance sets it back to true.
	 */
	private static boolean	_allowFinish;

	private static boolean	_allowMenu;

	private int splashScrType = 0;

	private ProgressDialog pd;
	
	private boolean cancelable = false;
	
	//indicates whether server call is in progress
	public static boolean isServerCallActive = false;
	
	//indicates that no splash or progress dialog is shown for the server call
	public static final int SPLASH_TYPE_NONE = 2;
	
	//indicates that the server call will be shown with a custom advertisement splash
	public static final int SPLASH_TYPE_SPLASH = 0;
	public static final int SPLASH_TYPE_AD = 0;

	//indicates that the server call will be shown with a default progress dialog
	public static final int SPLASH_TYPE_AJAX = 1;
	
	private AdProvider ad;
	
	//determines whether the activity can be killed by this 
	//class if an error happens
	private boolean alowClose = true;
	
	public String	loadingText;

	public SearchRunnable(Activity parentHandle) {
		this(parentHandle,SPLASH_TYPE_AJAX,parentHandle.getString(R.string.loading),true);
	}
	
	
	public SearchRunnable(Activity parentHandle,int splashScreenType){
		this(parentHandle,splashScreenType,parentHandle.getString(R.string.loading),true);
	}
	
	public SearchRunnable(Activity parentHandle,int splashScreenType, String loadingDialogMessage){
		this(parentHandle,splashScreenType,loadingDialogMessage,true);
	}

	public SearchRunnable(Activity parentHandle,int splashScreenType, String loadingDialogMessage,boolean allowClose) {
		_parentHandle = parentHandle;
		// Re-enables finishing for all searches, undoing any earlier cancelSplash().
		_allowFinish = true;
		this.splashScrType = splashScreenType;
		this.loadingText = loadingDialogMessage;
		this.ad= AdProvider.peek();
		this.alowClose = allowClose;
	}

	public boolean isRunning() {
		return running;
	}

	public void setSplashText(String txt){
		_splashText = txt;
	}

	public static void cancelSplash() {
		_allowFinish = false;
	}

	public void setCancelable(boolean isCancelable){
		cancelable = isCancelable;
	}

	public void go() {

		// Show the progress dialog or splash, then start a watchdog
		// that reports a timeout if the search takes too long
		if(splashScrType==SPLASH_TYPE_AJAX){
			pd = ProgressDialog.show(_parentHandle, "", loadingText, true, cancelable);

			// Swallows the search key while the dialog is up; every other key passes through.
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
						return true;					
					return false;
				}
			});
		}
		else if(splashScrType==SPLASH_TYPE_SPLASH || splashScrType==SPLASH_TYPE_SPLASH ){
			setupSplash();

		}

		_isError = false;

		// Static: the menu stays blocked app-wide until a search thread reaches its finally block.
		_allowMenu = false;

		// Created on the calling thread, so go() must run on the UI thread; the watchdog and
		// finishSearch post their work back through this Handler.
		_mainCallback = new Handler();
		_watchdogTimer = new Timer();
		// Fires once after TIMEOUT (60000 ms) unless cancelled by the search finishing,
		// showErrorDialog or an ad click.
		_watchdogTimer.schedule(new watchdog(), TIMEOUT);

		// Start the thread for the search
		Thread searchThread = new searchRunner();

		if(splashScrType==SPLASH_TYPE_AJAX)
			pd.show();
		searchThread.start();
	}

	public static boolean allowMenu() {
		return _allowMenu;
	}

	public boolean error() {
		return _isError;
	}

	private class watchdog extends TimerTask {
		@Override
		public void run() {

			// The search timed out. Log a message and display a
			// dialog
			// with the error
			Runnable doPostRunnable = new Runnable() {
				public void run() {
					if(splashScrType!=SearchRunnable.SPLASH_TYPE_NONE)
						showErrorDialog(_parentHandle.getString(R.string.timeout_error), null);
					if(pd!=null)
						pd.dismiss();
					// Keeps a search that returns after the timeout from also posting doneLoading.
					_allowFinish = false;
					if(alowClose)
						_parentHandle.finish();
				}
			};

			CrashReporter.Log("time out in search thread");
			_timedOut = true;

			_mainCallback.post(doPostRunnable);
		}
	}

	protected abstract void doneLoading();

	protected abstract void doSearch();

	private class searchRunner extends Thread {
		@Override
		public void run() {
			try {
				long adTime;
				long timeTaken;
				isServerCallActive = true;
				running = true;
				// Minimum time the splash stays up; 3000 ms when there is no ad.
				if ( ad != null) {
					adTime = ad.getAdTime();
				} else {
					adTime = 3000;
				}
				long startTime = SystemClock.elapsedRealtime();
				doSearch();
				long endTime = SystemClock.elapsedRealtime();
				timeTaken = endTime - startTime;
				// Only for the splash: sleeps out the rest of adTime. Example: adTime 3000, search
				// 1200 ms gives a 1800 ms sleep.
				if (timeTaken < adTime && splashScrType==SPLASH_TYPE_SPLASH) {
					long timeToSleep = adTime - timeTaken;
					sleep(timeToSleep);
				}
			} 
			catch (Exception ex) {
				// Catch any errors
				_isError = true;
				Log.e("Search Runnable", " Exception", ex);
			}
			finally{
				_watchdogTimer.cancel();
				_allowMenu = true;
			}
			//Make sure all exception handling is done within doSearch
			String errorCode = DataProvider.getLastErrorCode();
			// Code "02001" re-runs the cached login URL; on success the whole run repeats on this
			// same thread, otherwise the session error screen leads to the login activity. Any
			// other result posts doneLoading only while _allowFinish is still true and this search
			// has not timed out.
			if(errorCode != null && errorCode.equals("02001")){
				if(SearchProvider.getInstance().reExecute(ServerCache.getCachedURL("Login"))){
					run();
				}else{
					isServerCallActive = false;
					running = false;
					showErrorDialog(_parentHandle.getString(R.string.session_error), ProjectUtil.getLoginActionClass(_parentHandle.getApplicationContext()));
				}
			}
			else if(_allowFinish && !_timedOut)
				finishSearch();
			if(splashScrType==SPLASH_TYPE_AJAX)
				pd.dismiss();
		}

		private void finishSearch(){
			Runnable doPostRunnable = new Runnable() {
				public void run() {
					try {
						doneLoading();
					} catch (Exception ex) {
						// The activity is finished, if allowed, before the error screen starts.
						// The server's last error is shown, or the general message when it is null
						// or empty.
						if(alowClose)
							_parentHandle.finish();
						Log.d("AppActivity", ex.toString());
						ex.printStackTrace();
						CrashReporter.Log("Exception in Search Runnable "+CrashReporter.getStackTrace(ex));
						String errorMsg = DataProvider.getLastError();
						if (errorMsg == null || errorMsg.length() < 1)
							errorMsg = _parentHandle.getString(R.string.general_exception_error);
						showErrorDialog(errorMsg, null);
					}
				}
			};

			// Cleared before posting, so isRunning() is already false when doneLoading runs.
			isServerCallActive = false;
			running = false;
			_mainCallback.post(doPostRunnable);
		}
	}

	/**
	 * Replaces the activity's whole content with the splash layout. An inline ad goes into a
	 * WebView; otherwise an image is shown.
	 */
	protected void setupSplash(){

		_parentHandle.setContentView(R.layout.splash);
		if(ad!=null && ad.hasInlineAd()){
			setWebView();
		}
		else{
			setImageView();
		}

		if(_splashText != null){
			TextView text = (TextView) _parentHandle.findViewById(R.id.SplashText);
			text.setText(_splashText);
		}
	}

	private void setImageView(){
		ImageView img;
		String splashUrl = ProjectUtil.readPrefStringParam(_parentHandle,"splashimg");
		if(splashUrl != null)
			splashUrl += "&height="+(ProjectUtil.DEVICE_HEIGHT-75)+"&width="+ProjectUtil.DEVICE_WIDTH;
		img = (ImageView) _parentHandle.findViewById(R.id.SplashView);
		Glide.with(_parentHandle).load(splashUrl).fallback(R.drawable.splash).into(img);
		img.setOnClickListener(this);

		if(ad!=null && ad.hasImageAd()){
			ad.logAdvertisementShow(false);
		}
		else {
			// This code tracks the viewing of the splash screen.
			new Thread() {
				@Override
				public void run() {
					SearchProvider.getInstance().getServerResponse("TrackAdvertisementView.action;jsessionid=", DataProvider._jsessionid, "?id=0");
				}
			}.start();
		}
	}
	
	private void setWebView(){
		final WebView adView = new WebView(_parentHandle){

			// Once the view has been touched, a later change of window focus is logged as an ad
			// click.
			private boolean touched =false;
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				touched=true;
				return super.onTouchEvent(event);
			}

			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus) {
				super.onWindowFocusChanged(hasWindowFocus);
				if(touched && ad!=null)
					ad.logAdvertisementClick(true);
			}
		};

		final ImageView img = (ImageView) _parentHandle.findViewById(R.id.SplashView);

		img.setBackgroundDrawable(new BitmapDrawable(_parentHandle.getResources(), ad!=null?ad.getImageAd(_parentHandle):null));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		adView.setLayoutParams(lp);

		adView.setWebViewClient(new WebViewClient() {	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// tel: and mailto: go to the dialer and mail apps. http(s) loads in this view.
				// Returning false lets the WebView load any other scheme itself.
				if (url.startsWith("tel:")) {
			        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			        _parentHandle.startActivity(intent);
			        return true;
			    } else if (url.startsWith("mailto:")) {
			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        _parentHandle.startActivity(intent);
			        return true;
			    } else if (url.startsWith("http:") || url.startsWith("https:")) {
			        view.loadUrl(url);
			    }

				return false;
			}
		});

		RelativeLayout rl = (RelativeLayout)_parentHandle.findViewById(R.id.SplashLayout);
		rl.addView(adView);

		if(ad!=null){
			ad.logAdvertisementShow(true);
		}

		_parentHandle.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Raw ad HTML is preferred; the ad URL is loaded only when there is no HTML.
				if(ad!=null && ad.getAdHtml()==null)
					adView.loadUrl(ad.getAdUrl());	
				else if(ad!=null)
					adView.loadData(ad.getAdHtml(), "text/html", "UTF8");
			}
		});

	}

	/**
	 * Height left for an ad. Example: 800 screen - 40 bar - 60 text - 100 = 600. View heights are
	 * 0 until layout has run.
	 */
	private int getAdHeight(){
		RelativeLayout rl = (RelativeLayout)_parentHandle.findViewById(R.id.SplashLayout);

		int progressBarHeight = rl.findViewById(R.id.ProgressBar01).getHeight();
		int splashTextHeight = rl.findViewById(R.id.SplashText).getHeight();
		int screenHeight = _parentHandle.getWindowManager().getDefaultDisplay().getHeight();
		return screenHeight-progressBarHeight-splashTextHeight-MISC_HEIGHT;

	}

	/**
	 * Show an error dialog with the given message string
	 * 
	 * @param message Error message
	 * @param next Activity to continue with, or null
	 */
	protected void showErrorDialog(String message, String next) {

		// Mark this run as failed
		_isError = true;

		// Stop the watchdog timer
		_watchdogTimer.cancel();

		// Set the extras in the error message
		Log.d("AppActivity", "Error in Search Runnable");
		// "message" is always set; "next" only when a follow-up activity class is given. The
		// parent activity is not finished here.
		Intent intent = new Intent();
		intent.setClass(_parentHandle, ErrorAction.class);
		intent.putExtra("message", message);
		if(next != null)
			intent.putExtra("next", next);
		_parentHandle.startActivity(intent);
	}

	/**
	 * Acts only for an image ad that has a click URL. It stops doneLoading from running, stops the
	 * watchdog, then opens the URL with a VIEW intent.
	 */
	public void onClick(View v) {
		if(ad!=null && ad.hasImageAd() && ad.getClickUrl()!=null){
			ad.logAdvertisementClick(false);
			_allowFinish = false;
			_watchdogTimer.cancel();
			if(alowClose)
				_parentHandle.finish();
			String url = ad.getClickUrl();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			_parentHandle.startActivity(intent);
		}

	}

}
